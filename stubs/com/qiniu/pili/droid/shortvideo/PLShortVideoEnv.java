/*
 * Stand-in for the Qiniu short-video SDK's environment setup: the replacement classes in this
 * package need no native set-up, so init only keeps the application context.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLShortVideoEnv {
    static Context context;

    public static void init(Context context) {
        PLShortVideoEnv.context = context;
    }
}
