/*
 * Connects page JavaScript to native handlers. trigger parses an event's JSON data and calls the
 * matching EXT_ method of a WebEventListener by reflection. The constructor registers that
 * listener with the media, session, account and A/B test registries. release undoes each
 * registration and detaches the listener.
 */
package app.upload;

import android.webkit.JavascriptInterface;

import app.auth.SessionManager;
import app.device.GalveraLog;
import app.video.trim.MediaRegistry;

import com.galvera.Galvera.view.WebViewPanel;

import java.lang.reflect.Method;

import org.json.JSONTokener;

public class JsBridge {

	public WebViewPanel view = null;

	public WebEventListener listener = null;

	public JsBridge(WebViewPanel view) {
		this.view = view;
		// With no view, no listener is made or registered, and trigger then finds handlers but
		// runs none.
		if (view != null) {
			listener = new WebEventListener(view);
			MediaRegistry.addListener(listener);
			SessionRegistry.addListener(listener);
			SessionManager.addListener(listener);
			SessionManager.addObserver(listener);
			AbTestManager.addListener(listener);
		}
	}

	public void release() {
		MediaRegistry.removeListener(listener);
		SessionRegistry.removeListener(listener);
		SessionManager.removeListener(listener);
		SessionManager.removeObserver(listener);
		AbTestManager.removeListener(listener);
		// No view means no listener, and a second release finds it gone.
		if (listener != null) {
			listener.detach();
		}
		listener = null;
	}

	@JavascriptInterface
	public void setDisableMenuSwipe(boolean disableMenuSwipe) {
		if (view != null) {
			view.setDisableMenuSwipe(disableMenuSwipe);
		}
	}

	@JavascriptInterface
	public boolean trigger(String eventType, String data) {
		if (eventType==null) {
			return false;
		}
		if (eventType.equals("ap_convert")) {
			return false;
		}
		Object params = null;
		if (data != null) {
			try {
				// nextValue yields a JSONObject, JSONArray, String, Boolean, number or
				// JSONObject.NULL, and its runtime class selects the overload below.
				params = new JSONTokener(data).nextValue();
			} catch (NullPointerException err) {
				GalveraLog.logInfo("Problems creating parameter object from data: " + data + ", " + err.getMessage());
				return false;
			} catch (Exception e) {
				GalveraLog.logInfo("Problems creating parameter object from data: " + data + ", " + e.getMessage());
				return false;
			}
		}
		Method m = null;
		try {
			if (params == null) {
				m = WebEventListener.class.getDeclaredMethod("EXT_" + eventType);
			} else {
				// getDeclaredMethod matches the exact runtime class and only methods declared on
				// WebEventListener itself. For example, data "{}" finds EXT_pong(JSONObject),
				// while "5" parses to an Integer, finds no match and returns false.
				m = WebEventListener.class.getDeclaredMethod("EXT_" + eventType, params.getClass());
			}
		} catch (Exception e) {
			GalveraLog.logWarning("Could not find implementation for: " + eventType + ", " + (params == null ? "null" : params.getClass().toString()));
			return false;
		}
		// After release the listener is null, so an existing handler reports true without running.
		if (m==null || listener==null) {
			return true;
		}
		try {
			// Handlers without data take no argument
			if (params == null) {
				m.invoke(listener);
			} else {
				m.invoke(listener, params);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			GalveraLog.logError("Error invoking implementation method for webapp event: " + eventType + ", " + e.getMessage());
			return false;
		}
	}
}
