package c.o;

import android.content.Context;

/**
 * Multidex install. The runtimes this app runs on (ART on API 21 and later, and the JVM under
 * Robolectric) load every dex file of the APK themselves, so there is nothing to do.
 */
public class DexHelper {
    public static void install(Context context) {
    }
}
