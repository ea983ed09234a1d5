package com.elvitro.Util;

import android.util.Log;

import com.elvitro.musiclass.BuildConfig;

/**
 * dv: debug trace, kept out of release builds; re: errors, always logged.
 */
public class LogG {
    private static final String TAG = "LogG";

    public static void dv(String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, String.valueOf(msg));
        }
    }

    public static void re(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
