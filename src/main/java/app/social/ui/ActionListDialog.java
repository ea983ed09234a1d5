/*
 * List dialog without a system title. Buttons are inflated one by one through addButton, and every
 * click or cancel is reported to the single public listener. A cancel button and a back-press
 * cancel both call onActionSelected with the current action, while other buttons call
 * onItemSelected with their position. Callers set action and listener directly on the public
 * fields.
 */
package app.social.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;

import app.model.ActionSheetData;

public final class ActionListDialog extends Dialog {

	public ActionSheetData action = null;
	public ActionListener listener = null;
	public LinearLayout buttonContainer = null;
	public TextView titleView = null;

	public interface ActionListener {
		public void onActionSelected(ActionSheetData action);

		public void onItemSelected(int index);
	}

	public ActionListDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.galvera_action_list);
		buttonContainer = (LinearLayout) findViewById(R.id.actionlistButtonContainer);
		// Clears whatever the layout holds, so only buttons from addButton appear.
		buttonContainer.removeAllViews();
		titleView = (TextView) findViewById(R.id.actionListTitle);
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onActionSelected(action);
				}
			}
		});
	}

	/**
	 * position is both the index sent to the listener and the insert index in the container, so it
	 * may not exceed the current button count.
	 */
	public void addButton(int position, String title, boolean isCancelButton, boolean isDestructiveButton) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Button button = (Button) inflater.inflate(R.layout.galvera_action_list_button, null);

		button.setText(title);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		int buttonBackground = R.drawable.galvera_action_list_option;
		// Destructive wins over cancel when both flags are set.
		if (isDestructiveButton) {
			buttonBackground = R.drawable.galvera_action_list_destructive;
		} else if (isCancelButton) {
			buttonBackground = R.drawable.galvera_action_list_cancel;
		}
		button.setBackgroundResource(buttonBackground);

		// This cast holds because the params set above are LinearLayout params.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		layoutParams.setMargins(2, 2, 2, 2);

		button.setOnClickListener(new ActionButtonClickListener(this, isCancelButton, this, position, title));

		buttonContainer.addView(button, position);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

}
