package app.upload;

import java.util.UUID;

import app.model.FileCache;

public final class AnalyticsSession {

	public interface SessionMode {
		int MODE_DEFAULT = 2;
	}


	public static String sessionId;

	public static boolean sessionActive;

	static {
		// The session id is created once, when the class loads.
		initSession();
	}

	public static void regenerateSessionId() {
		sessionId = UUID.randomUUID().toString();
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void flushEvents() {
	}

	public static void initSession() {
		if (sessionId == null) {
			regenerateSessionId();
		}
		// The failed-events file is kept only if markActive ran since the last init; every init
		// then clears the flag again.
		if (!sessionActive) {
			//Remove failed analyticsEvents from previous session
			String failedUrl = FileCache.getAnalyticsDir();
			failedUrl += "/failed_analytics_events.json";
			if (failedUrl != null && FileCache.exists2(failedUrl)) {
				FileCache.deleteFileByPath(failedUrl);
			}
		}
		sessionActive = false;
	}

	public static void markActive() {
		sessionActive = true;
	}

	public static void markInactive() {
		sessionActive = false;
		int sessionMode = SessionMode.MODE_DEFAULT;
	}
}
