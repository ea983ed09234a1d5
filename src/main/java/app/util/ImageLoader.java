/*
 * Each call starts its own thread, which downloads and decodes the image and then posts the result
 * through a main-looper handler to the listener.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from the web off the main thread and hands it over on the main thread.
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    public static void loadImage(final String url, final ImageLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;
                try (InputStream in = new URL(url).openStream()) {
                    image = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    image = null;
                }
                final Bitmap loaded = image;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageLoaded(url, loaded);
                    }
                });
            }
        }, "image").start();
    }
}
