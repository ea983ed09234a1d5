/*
 * Keeps an analytics session id for the whole process and a queue of pending events. The queue is
 * sent as one POST, and a batch that fails to send is saved to a file in the analytics directory.
 * The static initializer runs initSession when the class is first used. ActivityTracker's pause,
 * resume and close callbacks toggle sessionActive, which decides whether initSession deletes that
 * file.
 */
package app.upload;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.GalveraLog;
import app.model.FileCache;
import app.model.RequestParams;
import app.webapp.WebAppConfig;

/**
 * The analytics session: its id, and the events (RequestParams) made and not yet sent, which
 * flushEvents posts to the analytics server at EVENTS_PATH.
 */
public final class AnalyticsSession {

	public static final String EVENTS_PATH = "/analytics/events";
	public static final String FAILED_EVENTS_FILE = "/failed_analytics_events.json";

	/**
	 * Every access in this class synchronizes on the list itself.
	 */
	public static final ArrayList<RequestParams> events = new ArrayList<RequestParams>();

	public interface SessionMode {
		int MODE_DEFAULT = 2;
	}


	public static String sessionId;

	public static boolean sessionActive;

	static {
		// Runs when the class loads, so sessionId is set before any caller can read it.
		initSession();
	}

	public static void regenerateSessionId() {
		sessionId = UUID.randomUUID().toString();
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void addEvent(RequestParams event) {
		synchronized (events) {
			events.add(event);
		}
	}

	/**
	 * Posts the queued events as {"events": [...]} and empties the queue; events that fail to send
	 * are added to the failed-events file.
	 */
	public static void flushEvents() {
		// Copying and clearing inside one lock gives each queued event to a single flush; events
		// added later wait for the next flush.
		final JSONArray batch = new JSONArray();
		synchronized (events) {
			for (RequestParams event : events) {
				batch.put(new JSONObject(event.params));
			}
			events.clear();
		}
		// An empty queue sends no request.
		if (batch.length() == 0) {
			return;
		}
		JSONObject body = new JSONObject();
		try {
			body.put("events", batch);
		} catch (JSONException impossible) {
		}
		GalveraRequest.send(GalveraRequest.HttpMethod.POST, WebAppConfig.getUrl("kGalveraAnalyticsBaseWebUrlKey") + EVENTS_PATH, body, new StringListener() {
			@Override
			public void onSuccess(Object response) {
			}

			@Override
			public void onProgress(long completed) {
			}

			@Override
			public void onFailure(Exception e) {
				GalveraLog.logWarning("Analytics events not sent: " + e.getMessage());
				String path = FileCache.getAnalyticsDir() + FAILED_EVENTS_FILE;
				String saved = FileCache.readFile(path, false);
				try {
					// New failures are appended to earlier ones; for example, a file holding 3
					// events plus a failed batch of 2 is rewritten with 5.
					JSONArray failed = saved == null ? new JSONArray() : new JSONArray(saved);
					for (int i = 0; i < batch.length(); i++) {
						failed.put(batch.get(i));
					}
					FileCache.writeFile(path, failed.toString());
				} catch (JSONException unreadable) {
					// If the file content is not a JSON array, it is replaced by this batch alone.
					FileCache.writeFile(path, batch.toString());
				}
			}
		});
	}

	public static void initSession() {
		// The id then lasts for the whole process; only regenerateSessionId replaces it.
		if (sessionId == null) {
			regenerateSessionId();
		}
		if (!sessionActive) {
			//Remove failed analyticsEvents from previous session
			String failedUrl = FileCache.getAnalyticsDir();
			failedUrl += FAILED_EVENTS_FILE;
			if (failedUrl != null && FileCache.exists(failedUrl)) {
				FileCache.deleteFileByPath(failedUrl);
			}
		}
		// Resetting the flag means the next call deletes the file unless markActive runs in
		// between.
		sessionActive = false;
	}

	public static void markActive() {
		sessionActive = true;
	}

	public static void markInactive() {
		sessionActive = false;
	}
}
