/*
 * Error logging that stays off until init(true) is called, since the flag starts false; e(msg)
 * uses the XLog tag, and a null message prints as null.
 */
package com.elvitro.xlogger.xlog;

import android.util.Log;

/**
 * The app's error log; init(false) silences it.
 */
public class XLog {
    private static final String TAG = "XLog";
    private static boolean enabled;

    public static void init(boolean enable) {
        enabled = enable;
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
