/*
 * Static helpers that the screen recorder uses around finished videos. They choose the folder a
 * recording goes in, copy a file, and delete a file together with its media store row. They also
 * let the media scanner list a video and share it through a content URI from the app's
 * FileProvider. Single runtime permission requests are passed on to PermissionRequestFragment. No
 * state is kept between calls.
 */
package com.priterex.replaykit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Files, the media store, permissions and sharing for the screen recorder.
 */
public final class Helper {
    private Helper() {
    }

    /** Removes the file and its media store entry. */
    public static void deleteFileFromMediaStore(Context context, File file) {
        // Deletes every row whose DATA column equals the absolute path before the file itself. The
        // result of file.delete() is ignored.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        if (file.exists()) {
            file.delete();
        }
    }

    /** The authority of the app's FileProvider, as the manifest declares it. */
    public static String getFileProviderAuthoityName(Context context) {
        // The authority is the package name plus ".fileprovider", so "com.example.game" gives
        // "com.example.game.fileprovider". It has to match the manifest's provider, or
        // getUriForFile in shareVideo throws.
        return context.getPackageName() + ".fileprovider";
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // getApplicationLabel returns a CharSequence, which String.valueOf turns into a String.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    /** The shared movies folder of the app (public), or its own movies folder. */
    public static String getRecordingsFolder(Context context, boolean shared) {
        File base = shared ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                : context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // The app label is used as the subfolder, so a label "Racer" gives ".../Movies/Racer". The
        // folder is not created here.
        return new File(base, getApplicationName(context)).getAbsolutePath();
    }

    public static boolean copyFile(File source, File destination) {
        // Try-with-resources closes both streams on success and on failure. Opening the output
        // truncates an existing destination. Any IOException, including a missing source, returns
        // false, and the destination may be left partly written.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop. A 20000-byte file is
            // copied as 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Lets the gallery list the file. */
    public static void scanMedia(Context context, String path) {
        // The MIME type is always video/mp4. The scan runs asynchronously, and with a null
        // callback its completion is not reported.
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"video/mp4"}, null);
    }

    /** Asks for one permission, telling the user why first when it is missing. */
    public static void requestPermission(Context context, String permission, String rationale, IPermissionRequestCallback callback) {
        // The toast is shown only when the permission is missing and the context is an Activity.
        // The request below is sent in every case.
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && context instanceof Activity) {
            Toast.makeText(context, rationale, Toast.LENGTH_LONG).show();
        }
        // The single permission goes in a mutable ArrayList because requestPermissions takes a
        // list.
        PermissionRequestFragment.requestPermissions(context, new ArrayList<>(Collections.singletonList(permission)), callback);
    }

    /** Offers the video to other apps through the system's share sheet. */
    public static void shareVideo(Context context, String path, String title, String message) {
        // FileProvider throws IllegalArgumentException for a path outside the roots the provider
        // is configured with.
        Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthoityName(context), new File(path));
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, message)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant is also set on the chooser so that it carries through to the app the user
        // picks.
        Intent chooser = Intent.createChooser(share, title).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
