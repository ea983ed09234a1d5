/*
 * Holds static lookup tables for the web app. URL maps are keyed by environment and chosen through
 * WebAppSettings, and size tables per screen class are chosen by DeviceInfo's diagonal. Pixel
 * conversions read the current activity's display metrics and return 0 without an activity. Static
 * blocks run in textual order, so each table must be filled before a later block reads or clones
 * it.
 */
package app.webapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import app.device.DeviceInfo;
import app.upload.ActivityTracker;
import app.webapp.WebAppSettings.Environment;

import java.util.HashMap;

/**
 * Web app configuration: URLs per environment and sizes per screen class.
 */
public final class WebAppConfig {

	/**
	 * Converts dp to pixels using the current activity's display metrics.
	 *
	 * @param dp
	 *            Fixed size
	 */
	public static int dpToPixels(int dp) {
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = ActivityTracker.getCurrentActivity();
		if (activity != null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// applyDimension multiplies dp by the density and the cast truncates: 45 dp at density
			// 2.625 gives 118.125, so 118.
			int dpAsPixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
			return dpAsPixels;
		} else {
			return 0;
		}
	}

	public static Handler createMainHandler() {
		// Runnables posted to this handler run on the main (UI) thread.
		return new Handler(Looper.getMainLooper());
	}

	/**
	 * Initialized by its declaration, which runs before the static block below puts into it;
	 * moving the declaration under that block would leave it null there.
	 */
	public static HashMap<WebAppSettings.Environment, HashMap<String, String>> urlsByEnvironment = new HashMap<WebAppSettings.Environment, HashMap<String, String>>();

	public static HashMap<String, String> productionUrls = null;
	public static HashMap<String, String> devUrls = null;
	static {
		if (productionUrls == null) {
			productionUrls = new HashMap<String, String>();
			productionUrls.put("kGalveraBaseWebUrlKey",
					"https://m.videohub.example");
			productionUrls.put("kGalveraDefaultPathKey", "/feed");
			productionUrls
					.put("kGalveraFacebookAppId", "YOUR_FACEBOOK_APP_ID");
			productionUrls.put("kGalveraSocnetURLKey",
					"https://videohub.example/apiv2/auth/connect");
			productionUrls.put("kGalveraAppAPIURLKey",
					"https://videohub.example/");
			productionUrls.put("kGalveraAPIURLKey",
					"https://api.videohub.example/");
			productionUrls.put("kGalveraAccessTokenURLKey",
					"https://videohub.example/apiv2/auth/oauth/access_token");
			productionUrls.put("kGalveraAuthURLKey",
					"https://m.videohub.example/newconnect");
			productionUrls.put("kGalveraTosURLKey",
					"https://videohub.example/terms-of-service");
			productionUrls.put("kGalveraPrivacyPolicyURLKey",
					"https://videohub.example/privacy-policy");
			productionUrls.put("kGalveraAnalyticsBaseWebUrlKey",
					"https://videohub.example");
			productionUrls.put("kGalveraLoginDomainKey", "videohub.example");

			// Both maps hold identical entries, so the chosen environment does not change what
			// getUrl returns.
			urlsByEnvironment.put(Environment.PRODUCTION, productionUrls);
		}

		if (devUrls == null) {
			devUrls = new HashMap<String, String>();
			devUrls.put("kGalveraBaseWebUrlKey", "https://m.videohub.example");
			devUrls.put("kGalveraDefaultPathKey", "/feed");
			devUrls.put("kGalveraFacebookAppId", "YOUR_FACEBOOK_APP_ID");
			devUrls.put("kGalveraSocnetURLKey",
					"https://videohub.example/apiv2/auth/connect");
			devUrls.put("kGalveraAppAPIURLKey", "https://videohub.example/");
			devUrls.put("kGalveraAPIURLKey", "https://api.videohub.example/");
			devUrls.put("kGalveraAccessTokenURLKey",
					"https://videohub.example/apiv2/auth/oauth/access_token");
			devUrls.put("kGalveraAuthURLKey",
					"https://m.videohub.example/newconnect");
			devUrls.put("kGalveraTosURLKey",
					"https://videohub.example/terms-of-service");
			devUrls.put("kGalveraPrivacyPolicyURLKey",
					"https://videohub.example/privacy-policy");
			devUrls.put("kGalveraAnalyticsBaseWebUrlKey",
					"https://videohub.example");
			devUrls.put("kGalveraLoginDomainKey", "videohub.example");
			urlsByEnvironment.put(Environment.DEV, devUrls);
		}
	}

	/**
	 * Fetch the url based on the currect environment
	 */
	public static String getUrl(String urlKey) {
		Environment currentEnv = Environment.PRODUCTION;
		// DEV is used only when WebAppSettings reports the dev environment; otherwise PRODUCTION.
		if (WebAppSettings.isDevEnvironment())
			currentEnv = Environment.DEV;

		HashMap<String, String> environmentUrls = null;
		if (urlsByEnvironment != null
				&& urlsByEnvironment.containsKey(currentEnv)) {
			environmentUrls = urlsByEnvironment.get(currentEnv);
		}

		String result = null;
		if (environmentUrls != null && environmentUrls.containsKey(urlKey)) {
			result = environmentUrls.get(urlKey);
		}
		// Null when the key is absent from the chosen environment's map.
		return result;
	}

	/**
	 * Returns the scaled height of an element for different screen sizes
	 */
	public static int scaledDpToPixels(int dp) {
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = ActivityTracker.getCurrentActivity();
		if (activity != null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int dpAsPixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, getScaledDp(dp), metrics);
			return dpAsPixels;
		} else {
			return 0;
		}
	}

	public static SparseArray<Number> smallScreenSizes = null;
	public static SparseArray<Number> mediumScreenSizes = null;
	public static SparseArray<Number> largeScreenSizes = null;
	public static SparseArray<Number> xlargeScreenSizes = null;
	public static SparseArray<Number> defaultSizes = null;
	static {
		if (defaultSizes == null) {
			defaultSizes = new SparseArray<Number>();
			defaultSizes.put(1,
					50);
			defaultSizes.put(
					2001, 38);
			defaultSizes.put(
					2002, 58);
			defaultSizes
					.put(4003,
							50);
			defaultSizes.put(
					7001, 365);
		}

		if (smallScreenSizes == null) {
			// defaultSizes is filled earlier in this block, so the small, large and xlarge tables
			// start as copies of it.
			smallScreenSizes = defaultSizes.clone();
		}

		if (mediumScreenSizes == null) {
			mediumScreenSizes = new SparseArray<Number>();
			mediumScreenSizes.put(
					1, 50);
			mediumScreenSizes.put(
					2001, 28);
			mediumScreenSizes.put(
					2002, 44);
			mediumScreenSizes.put(
					4003, 40);
			mediumScreenSizes.put(
					7001, 296);
		}

		if (largeScreenSizes == null) {
			largeScreenSizes = defaultSizes.clone();
		}

		if (xlargeScreenSizes == null) {
			xlargeScreenSizes = defaultSizes.clone();
		}
	}

	/**
	 * Returns a value on a scale for different screen sizes.
	 */
	public static int getScaledDp(int dp) {
		double diag = DeviceInfo.getScreenDiagonal();

		SparseArray<Number> lut = null;

		// Bands: at most 3.7 inches is small, up to 5.0 is medium, up to 7.3 is large, and
		// anything larger is xlarge. A diagonal of -1 (no metrics) picks the small table.
		if (diag <= 3.7d) {
			lut = smallScreenSizes;
		} else if (diag > 3.7d && diag < 5.0d) {
			lut = mediumScreenSizes;
		} else if (diag >= 5.0d && diag < 7.3) {
			lut = largeScreenSizes;
		} else if (diag >= 7.3) {
			lut = xlargeScreenSizes;
		}

		// A key missing from the chosen table falls back to defaultSizes. The key must be one that
		// defaultSizes holds (1, 2001, 2002, 4003 or 7001), or get returns null and intValue
		// throws NullPointerException.
		if (lut.get(dp) == null) {
			lut = defaultSizes;
		}

		// Example: a 4.5-inch diagonal with key 2001 reads the medium table and returns 28, while
		// a 6.0-inch diagonal reads the default copy and returns 38.
		return lut.get(dp).intValue();
	}
}
