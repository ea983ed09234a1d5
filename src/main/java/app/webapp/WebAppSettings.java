package app.webapp;

import android.app.Activity;
import android.os.Build;

import app.device.DeviceIds;
import app.device.DeviceInfo;
import app.device.GalveraLog;
import app.model.SignatureUtils;
import app.model.WebviewTheme;
import app.upload.ActivityTracker;

import com.galvera.Galvera.communication.facebook.FacebookLoginActivity;

import org.json.JSONObject;

/**
 * The webapp settings from bits and pieces of the SDK that are not specific to
 * the User.
 */
public final class WebAppSettings {

	/**
	 * Platform constant.
	 */
	public static final class PlatformConstants {

		public static final int VALUE = 1;

		protected PlatformConstants() {

		}

	}

	/**
	 * Device constants.
	 */
	public static final class DeviceConstants {

		public static final int FIRST = 1;
		public static final int SECOND = 2;
		public static final int THIRD = 3;
		public static final int FOURTH = 4;

		protected DeviceConstants() {

		}

	}

	public enum Environment {
		PRODUCTION, DEV
	}

	public static boolean isDebug = true;
	public static int currentDevice = DeviceConstants.FIRST;
	/**
	 * Both constants are 1, so this comparison is false and the environment is PRODUCTION unless
	 * reassigned.
	 */
	public static Environment environment = PlatformConstants.VALUE != DeviceConstants.FIRST ? Environment.DEV
			: Environment.PRODUCTION;

	/**
	 * Return if we are dealing with dev environment
	 */
	public static boolean isDevEnvironment() {
		// True only when environment is DEV.
		return environment != null && environment == Environment.DEV;
	}

	/**
	 * Builds the settings JSON passed to the web app.
	 */
	public static JSONObject buildSettingsJson() {

		final JSONObject settings = new JSONObject();

		String keyHash = null;
		String packageName = null;
		String installerPackage = null;
		boolean sandbox = true;

		final Activity activity = ActivityTracker.getCurrentActivity();

		// Detect release/debug signing
		try {
			sandbox = !SignatureUtils.isDebugSigned(activity);
		} catch (final Exception e) {
		}

		// Signing key hash and build package name.
		try {
			keyHash = SignatureUtils.getSignatureHash(activity);
		} catch (final Exception e1) {
		}

		try {
			packageName = SignatureUtils.getPackageName(activity);
		} catch (final Exception e1) {
		}

		try {
			installerPackage = SignatureUtils.getInstallerPackage(activity);
		} catch (final Exception e1) {
		}

		try {
			settings.put("version", "1");
			settings.put("build", "1600");

			// Platform and device.
			settings.put("platform", "android");

			// A failure in any put below skips the remaining keys. The partly filled object is
			// still returned.
			settings.put("platformVersion", Build.VERSION.SDK_INT);
			settings.put("deviceType", DeviceInfo.getDeviceModel() + ";"
					+ DeviceInfo.getScreenLayout());

			settings.put("tablet", DeviceInfo.isTablet());
			settings.put("webview", true);
			settings.put("standaloneApp", isStandaloneApp());
			settings.put("sandbox", sandbox);
			settings.put("jailbroken", DeviceInfo.isJailbroken());

			// Features on native side.
			settings.put("hasRespondsTo", true);

			settings.put("hasNativeAuth", true);

			// UI
			settings.put("hasNativePlayer", true);
			settings.put("hasNativeTopBar", true);
			settings.put("hasNativeTopBarActionButton", true);
			settings.put("nativeTopBarHeightLandscape",
					WebAppConfig.dpToPixels(45));
			settings.put("nativeTopBarHeightPortrait",
					WebAppConfig.dpToPixels(45));
			settings.put("hasNativeTopBarOverlay", true);

			// Authentication
			settings.put("hasOAuth2", false);

			settings.put("hasSessionSupport", true);

			// device identifier info
			settings.put("canUseAdvertisingTracking", true);

			settings.put("deviceId", DeviceIds.getDeviceId());
			settings.put("openUDID", DeviceIds.getPlaceholderId());
			settings.put("odin1", DeviceIds.getPlaceholderId());
			settings.put("unhashedAdvertisingIndentifier",
					DeviceIds.getPlaceholderId());
			settings.put("advertisingIdentifier", DeviceIds.getPlaceholderId());
			settings.put("macAddress", DeviceIds.getPlaceholderId());

			// With a null clientId, org.json's put removes the key, so clientId is left out.
			settings.put("clientId", ClientKeys.clientId);

			// Check if native Facebook SDK is available
			settings.put("hasFacebookSDK",
					FacebookLoginActivity.isFacebookSdkAvailable());

			// Theme and UI
			final JSONObject json = WebviewTheme.toJson(WebviewTheme.getColors());
			if (json != null) {
				settings.put("theme", json.toString());
			}

			// client identifiers
			if (keyHash != null)
				settings.put("keyHash", keyHash);
			if (packageName != null)
				settings.put("packageName", packageName);
			if (installerPackage != null)
				settings.put("installerPackageName", installerPackage);

		} catch (final Exception e) {
			GalveraLog.logError("Error while creating webapp settings: ");
			e.printStackTrace();

		}

		return settings;
	}

	/**
	 * Determine if use the standalone mode.
	 */
	public static boolean isStandaloneApp() {
		final Activity activity = ActivityTracker.getCurrentActivity();

		// Matches any package name containing this text, not only an exact match.
		return activity != null
				&& activity.getComponentName().getPackageName() != null
				&& activity.getComponentName().getPackageName()
						.contains("com.videohub.videohubapp");
	}
}
