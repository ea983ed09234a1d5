/*
 * Logs debug and error lines under the MusicPlayer tag; the two-argument e also records the
 * throwable's stack trace.
 */
package com.elvitro.musicplayer.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "MusicPlayer";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
