package app.upload;

import org.json.JSONObject;

import app.auth.AccessSession;
import app.auth.SessionListener;
import app.upload.SessionStore.SessionObserver;
import app.model.TopBar;
import app.video.trim.MediaListener;
import app.video.trim.RecordingSession;

import com.galvera.Galvera.view.WebViewPanel;

/**
 * Forwards session and recording callbacks to the web view as named events; the upload and
 * remaining callbacks do nothing. Page events reach its EXT_ handlers through JsBridge.trigger.
 */
public class WebEventListener implements SessionListener, SessionObserver, MediaListener, AbTestListener, UploadCallback {

	public TopBar     connection = null;
	public WebViewPanel view       = null;

	public WebEventListener(WebViewPanel view) {
		this.view = view;
	}

	@Override
	public void onProjectAdded(final RecordingSession project) {
	}

	@Override
	public void onProjectChanged(final RecordingSession project) {
		// The event name is unique per recording session, e.g. id 7 sends "session:7".
		sendEvent("session:" + project.id, project.toUploadJson());
	}

	@Override
	public void onProjectRemoved(final RecordingSession project) {
	}

	@Override
	public void onSessionStarted(UploadSession session) {
	}

	@Override
	public void onSessionComplete(UploadSession session) {
	}

	@Override
	public void onItemProgress(UploadItem item) {
	}

	@Override
	public void onItemComplete(UploadItem item) {
	}

	@Override
	public void onItemFailed(UploadItem item, Exception e) {
	}

	@Override
	public boolean onError(Exception e) {
		return false;
	}

	@Override
	public boolean onSession(AccessSession session) {
		sendEvent("account_store_did_change", session.toJson());
        return false;
	}

	/** The page's answer to the layout's "ping": the page is alive, so the ping count starts again. */
	public void EXT_pong() {
		if (view != null) {
			view.layout.pingPending = false;
			view.layout.pingSent = false;
		}
	}

	public void EXT_pong(JSONObject data) {
		EXT_pong();
	}

	public final void sendEvent(String eventType, JSONObject data) {
		if (view != null) {
			view.sendWebEvent(eventType, data);
		}
	}

	/**
	 * After detach, sendEvent drops every event because view is null.
	 */
	public void detach() {
		view = null;
		if (connection != null) {
			synchronized (connection) {
				connection = null;
			}
		}
	}
}
