/*
 * Stand-in for AndroidX's MultiDex (an AAR, which this Maven build does not unpack onto its class
 * path). The runtimes this app runs on (ART on API 21 and later, and the JVM under Robolectric)
 * load every dex file of the APK themselves, so install has nothing to do.
 */
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
