package app.util;

import android.app.Activity;

import app.upload.ActivityTracker;

/**
 * Leaves the SDK's screen that is in front.
 */
public final class AppCloser {
    private AppCloser() {
    }

    public static void close() {
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
