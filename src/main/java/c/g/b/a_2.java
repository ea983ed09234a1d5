package c.g.b;

import android.content.Context;

import java.io.File;

/**
 * The app's external files folders for a type ("" for their roots), the primary one first.
 */
public class a_2 {
    public static File[] f(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
