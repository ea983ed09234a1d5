/*
 * Picks an A/B test alternative for each test id and caches it, and posts selections to the app
 * API. getSelection fills the cache from selectAlternative once per id. selectAlternative reads
 * the preset selections map and checks reported before posting. A failed post reaches
 * SelectionCallback, which schedules a RetryTask that calls sendSelection and so posts again. All
 * state is held in static maps and a static list shared by every caller.
 */
package app.upload;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.RequestParams;
import app.webapp.WebAppConfig;

public final class AbTestManager {

	public static String identity;

	public static HashMap<String, String> selections = new HashMap<String, String>();

	public static HashMap<String, Boolean> reported = new HashMap<String, Boolean>();

	public static HashMap<String, String> cache = new HashMap<String, String>();

	public static ArrayList<AbTestListener> listeners = new ArrayList<AbTestListener>();

	public static String getSelection(String testId) {
		// The first call for an id fixes the answer, so a later change to selections does not
		// reach that id while it stays in cache.
		if (!cache.containsKey(testId)) {
			cache.put(testId, selectAlternative(testId));
		}
		return cache.get(testId);
	}

	public static void addListener(AbTestListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(AbTestListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Posts again without reading or changing cache or reported.
	 */
	public static void sendSelection(String testId, String alternative) {
		postSelection(testId, alternative);
	}

	// Used to report a selection.
	public static String selectAlternative(String testId) {
		// An id missing from selections gets "control" and posts nothing.
		String alternative = "control";
		if (selections.containsKey(testId)) {
			alternative = selections.get(testId);
			if (!isReported(testId)) {
				postSelection(testId, alternative);
				RequestParams event = new RequestParams();
				event.put("eventType", "selection");
				event.put("identity", identity);
				event.put("testId", testId);
				event.put("alternative", alternative);
				AnalyticsSession.flushEvents();
			}
		}
		return alternative;
	}

	public static void postSelection(String testId, String alternative) {
		String apiUrl = WebAppConfig.getUrl("kGalveraAppAPIURLKey");
		String path = String.format("abtest/tests/%s/selections", testId);
		// apiUrl is joined to the path with no separator, so it must end with a slash; for
		// example, test id t1 gives <apiUrl>abtest/tests/t1/selections.
		String url = apiUrl + path;
		JSONObject post = new JSONObject();
		try {
			post.put("identity", identity);
			post.put("selection", alternative);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The callback keeps the test id and the alternative so a retry can repeat this exact
		// post.
		GalveraRequest.send(GalveraRequest.HttpMethod.POST, url, post, new SelectionCallback(testId, alternative));
	}

	public static boolean isReported(String testId) {
		// An id absent from reported counts as reported, so only an explicit false entry lets
		// selectAlternative post.
		boolean isReported = true;
		if (reported.containsKey(testId)) {
			isReported = reported.get(testId);
		}
		return isReported;
	}
}
