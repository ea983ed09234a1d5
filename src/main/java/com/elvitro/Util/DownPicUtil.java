/*
 * downPic() runs save() on a new thread and hands its result to the callback on that same thread:
 * the saved file's absolute path, or null on any failure. save() either decodes a base64 data URL
 * or streams the download into a file in saveDir.
 */
package com.elvitro.Util;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves a picture from the web, or from a data URL, into a folder, off the main thread.
 */
public class DownPicUtil {

    public static void downPic(final String url, final String saveDir, final SavePictureInterface callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onSaved(save(url, saveDir));
            }
        }).start();
    }

    private static String save(String url, String saveDir) {
        File dir = new File(saveDir);
        // The result of mkdirs() is not checked; a folder that cannot be made shows up as a
        // failure when the file is opened.
        dir.mkdirs();
        try {
            // The type is the text between the first "/" and the first ";", so
            // "data:image/png;base64,..." gives a ".png" file named by the current time in
            // milliseconds.
            if (url.startsWith("data:")) {
                // data:image/png;base64,<bytes>
                String type = url.substring(url.indexOf('/') + 1, url.indexOf(';'));
                File file = new File(dir, System.currentTimeMillis() + "." + type);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT));
                }
                return file.getAbsolutePath();
            }
            // The file takes the last segment of the URL path, e.g. "/img/cat.jpg" gives
            // "cat.jpg"; an empty path or "/" gives a time-named ".jpg". An existing file of that
            // name is overwritten.
            String name = new File(new URL(url).getPath()).getName();
            File file = new File(dir, name.isEmpty() ? System.currentTimeMillis() + ".jpg" : name);
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Every failure is logged and reaches the callback as null.
            LogG.re("downPic " + url + ": " + e);
            return null;
        }
    }
}
