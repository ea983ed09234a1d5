/*
 * Replaces date and text inputs in a GalveraWebView page with native Android pickers. The injected
 * scripts catch focus on those fields, blur them and give each request a number. They then call
 * everyplayinput.datePicker or everyplayinput.textInput, which match this class's methods. The
 * Java side opens a DatePickerDialog or a text-input activity and answers by running
 * window['datepicker_cb_<n>'] or window['textinput_cb_<n>']. That page callback writes the value
 * back and deletes itself. The text script is split in two so a caller's button label can be
 * placed between the halves.
 */
package app.upload;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;

import app.model.StringEscaper;
import app.social.ui.ActivityLauncher;

import com.galvera.Galvera.view.GalveraTextInputActivity;
import com.galvera.Galvera.view.GalveraWebView;

import org.json.JSONObject;

public class InputBridge {

	/**
	 * Supplies the dialog's context and runs each answer as JavaScript in the page.
	 */
	public GalveraWebView webView;

	public InputBridge(GalveraWebView webView) {
		this.webView = webView;
	}

	/**
	 * Date inputs are blurred and replaced by the native picker, whose months run 0 to 11. A
	 * stored month 03 is sent as 2 and written back zero-padded as 03. data-focused="1" stops a
	 * second picker opening while one is open; a cancelled picker calls back with no date, which
	 * only clears it.
	 */
	public static String datePickerScript = "document.body.addEventListener('focus', function (e) { if (window.ieDateInputDisabled) { return; } var target = e.target; if (target.tagName.toLowerCase() != 'input' || target.getAttribute('type') !== 'date') { return; } e.preventDefault(); e.stopPropagation(); if (target.getAttribute('data-focused') == '1') { return; }  target.setAttribute('data-focused', '1'); target.blur(); var value = target.value; var parts = value.split('-'); if (parts.length < 3) { var curdate = new Date(); parts = [curdate.getFullYear(), curdate.getMonth(), curdate.getDate()]; } else { parts[1] = Number(parts[1]) - 1; } var y = Number(parts[0]); var m = Number(parts[1]); var d = Number(parts[2]); window.next_date_picker_id = window.next_date_picker_id || 0; id = window.next_date_picker_id++; everyplayinput.datePicker(id, y, m, d); console.log('write opening ' + id); window['datepicker_cb_' + id] = function (year, month, day) { delete window['datepicker_cb_' + id]; if (arguments.length) { month++; if (month < 10) { month = '0' + month;  } if (day < 10) { day = '0' + day; } target.value = year + '-' + month + '-' + day; } target.setAttribute('data-focused', '0');  } }, true);";

	/**
	 * Listens on body in the capture phase for focus on a textarea or a listed input type.
	 * window.ieTextInputDisabled or data-disable-ie="1" leaves the field to the browser. The
	 * string stops inside a single-quoted literal that is the fallback action label.
	 */
	public static String textInputScript = "document.body.addEventListener('focus', function (e) { if (window.ieTextInputDisabled) { return; } var target = e.target; if (target.tagName.toLowerCase() != 'input' && target.tagName.toLowerCase() != 'textarea') { return; } if (target.tagName.toLowerCase() == 'input' && ['text', 'password', 'email', 'numer'].indexOf(target.type) == -1) { return; } e.preventDefault(); e.stopPropagation(); if (target.getAttribute('data-focused') == '1' || target.getAttribute('data-disable-ie') == '1') { return; }  target.setAttribute('data-focused', '1'); target.blur(); var type = 'text'; if (target.tagName.toLowerCase() == 'textarea') { type = 'textarea' } else if (target.type != null) { type = target.type; } var value = target.value; window.next_text_input_id = window.next_text_input_id || 0; id = window.next_text_input_id++; everyplayinput.textInput(id, value || '', type, target.getAttribute('placeholder') || '', target.getAttribute('data-action-label') || '";

	/**
	 * Begins with the quote and bracket that close the label literal and the textInput call. The
	 * callback also stores the result code in data-last-exit-code and fires a change event, so
	 * page listeners see the new value.
	 */
	public static String textInputScriptTail = "'); console.log('write opening ' + id); window['textinput_cb_' + id] = function (input, resultCode) { delete window['textinput_cb_' + id]; target.setAttribute('data-last-exit-code', resultCode); target.value = input; target.setAttribute('data-focused', '0'); var evt; if (window.Event) { evt = new Event('change'); } else {evt = document.createEvent('HTMLEvents'); evt.initEvent('change', false, true);} target.dispatchEvent(evt);  } }, true);";

	/**
	 * buttonLabel ends up inside a single-quoted JavaScript string, so it must not contain an
	 * unescaped single quote or backslash, or the script will not parse.
	 */
	public static String wrapTextInputScript(String buttonLabel) {
		return textInputScript + buttonLabel + textInputScriptTail;
	}

	@JavascriptInterface
	public void datePicker(final String pickerId, final int year, final int month, final int day) {
		DatePickerDialog picker = new DatePickerDialog(webView.getContext(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				InputBridge.this.webView.executeJavascript(String.format("window[%s](%d,%d,%d);", JSONObject.quote("datepicker_cb_" + pickerId), year, month, day));
			}
		}, year, month, day);
		picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// With no arguments, the script only resets data-focused and leaves the field's
				// value unchanged.
				InputBridge.this.webView.executeJavascript(String.format("window[%s]();", JSONObject.quote("datepicker_cb_" + pickerId)));
			}
		});
		picker.show();
	}

	@JavascriptInterface
	public void textInput(final String pickerId, final String text, final String type, final String placeholder, final String buttonText) {
		// The field's text, placeholder, input type and button label are passed to the text-input
		// activity as extras.
		Intent intent = ActivityLauncher.intentFor(ActivityLauncher.IntentType.TEXT_INPUT);
		intent.putExtra("text", text);
		intent.putExtra("hint", placeholder);
		intent.putExtra("type", type);
		intent.putExtra("button", buttonText);
		ActivityLauncher.startActivityWithCallback(intent, new ActivityResultHandler() {
			@Override
			public void onResult(int resultCode, Intent intent, Bundle extras) {
				String resultString;
				// RESULT_UNCHANGED returns the original text.
				if (resultCode == GalveraTextInputActivity.RESULT_UNCHANGED) {
					resultString = text;
				} else if (extras.containsKey("input")) {
					resultString = extras.getString("input");
				} else {
					resultString = "";
				}
				// Escaping keeps quotes in typed text from ending the single-quoted literal the
				// result is placed in.
				resultString = StringEscaper.escape(resultString);
				// The page callback receives the text and the activity's result code, for example
				// window["textinput_cb_0"]('abc', resultCode).
				InputBridge.this.webView.executeJavascript(String.format("window[%s]('%s', %d);", JSONObject.quote("textinput_cb_" + pickerId), resultString, resultCode));
			}
		});
	}
}
