/*
 * Produces device identifiers: the Android ID, read through the current activity's content
 * resolver, and a lowercased JsonUtils.md5 hash of it. Each is cached in a static field once
 * obtained, and any call that cannot produce a value returns the "unknown" placeholder.
 */
package app.device;

import android.annotation.SuppressLint;
import android.provider.Settings;

import app.util.JsonUtils;
import app.upload.ActivityTracker;

public final class DeviceIds {

    public static String androidId = null;
    public static String hashedDeviceId = null;
    private static final String UNKNOWN_VALUE = "unknown";

    public static String getAndroidId() {

        // Without a current activity nothing is cached, so a later call retries the read.
        if (androidId == null && ActivityTracker.getCurrentActivity() != null) {
            try {
                androidId =
                        Settings.Secure.getString(ActivityTracker.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (final Exception e) {
                androidId = null;
            }
        }

        return androidId != null ? androidId : UNKNOWN_VALUE;
    }

    @SuppressLint("DefaultLocale")
    public static String getDeviceId() {

        // When the Android ID is not yet available, the placeholder is what gets hashed, and that
        // hash stays cached for later calls.
        if (hashedDeviceId == null) {
            try {
                hashedDeviceId = JsonUtils.md5(getAndroidId());
                hashedDeviceId = hashedDeviceId.toLowerCase();
            } catch (final Exception e) {
                hashedDeviceId = null;
            }
        }

        return hashedDeviceId != null ? hashedDeviceId : UNKNOWN_VALUE;
    }

    public static String getPlaceholderId() {
        return UNKNOWN_VALUE;
    }
}
