/*
 * Keeps one lazily made wrapper over a private preferences file named after the package, built
 * from the application instance, and reads and writes boolean values through it.
 */
package com.elvitro.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvitro.music.IMusicApplication;

/**
 * The app's own preferences.
 */
public class PreferencesHelper {
    private static PreferencesHelper instance;
    private final SharedPreferences preferences;

    private PreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that threads racing on the first call still make only one instance.
     */
    public static synchronized PreferencesHelper getInstance() {
        if (instance == null) {
            instance = new PreferencesHelper(IMusicApplication.getInstance());
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
