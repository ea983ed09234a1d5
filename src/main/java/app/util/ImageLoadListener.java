package app.util;

import android.graphics.Bitmap;

public interface ImageLoadListener {
    /** On the main thread; image is null when it could not be loaded. */
    void onImageLoaded(String url, Bitmap image);
}
