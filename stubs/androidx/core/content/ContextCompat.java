/*
 * Stand-in for AndroidX core's ContextCompat (an AAR, which this Maven build does not unpack onto
 * its class path; FileProvider beside it stands in for the same AAR): the members the app calls,
 * over the framework's own Context methods.
 */
package androidx.core.content;

import android.content.Context;

import java.io.File;

public final class ContextCompat {
    private ContextCompat() {
    }

    /** The app's external files folders for a type ("" for their roots), the primary one first. */
    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
