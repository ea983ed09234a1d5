/*
 * Opens the system share chooser for one video. It builds an ACTION_SEND intent of type video/mp4
 * that carries the parsed URI as its stream extra and grants read and write URI access. The intent
 * is wrapped in a chooser and handed to ActivityLauncher.
 */
package app.share;

import android.content.Intent;
import android.net.Uri;

import app.social.ui.ActivityLauncher;

public final class VideoShare {

    /**
     * Share video - user can select application to share to.
     *
     * @param videoUri Video URI.
     */
    public static void shareVideo(String videoUri) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("video/mp4");
        sharingIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = Uri.parse(videoUri);
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        Intent intent = Intent.createChooser(sharingIntent, "Choose destination :");
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ActivityLauncher.launchActivity(intent);
	}
}
