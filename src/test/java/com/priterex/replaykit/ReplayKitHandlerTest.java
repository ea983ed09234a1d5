/*
 * Robolectric tests of the screen-recording bridge between the game and Android. The first test
 * takes ReplayKitHandler through one take: initialise, start recording, hand the consent result to
 * its fragment, then feed it a recording file directly, since no screen can be captured, and check
 * preview, saving to the gallery, a failed save, sharing and discarding. The second calls each
 * UnityReplayKitListener callback in turn and checks the exact message string the game gets for
 * each. Both read those messages from the static list UnityPlayer.sentMessages, which each test
 * clears first so only its own messages are seen.
 */
package com.priterex.replaykit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elvitro.unity.UnityPlayerActivity;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReplayKitHandlerTest {

    @Test
    public void theGameRecordsTheScreenAndPreviewsSharesAndDiscardsTheRecording() throws Exception {
        // The game activity must be resumed before the handler is used: the consent fragment is
        // looked up in its fragment manager, and the activities it starts are read from it.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.sentMessages.clear();
        ReplayKitHandler replay = ReplayKitHandler.getInstance();
        // The handler is the single instance from getInstance; initialise comes before the
        // availability check and startRecording.
        replay.initialise();
        assertTrue(replay.isRecordingApiAvailable());
        replay.startRecording(false, 2, 1f);
        // The idle lets the handler attach its ScreenRecorderPermissionFragment to the content
        // view and start the consent activity for a result, which the next assertion finds.
        ShadowLooper.idleMainLooper();
        // The user allows the screen capture in the system's dialog.
        ScreenRecorderPermissionFragment consent = (ScreenRecorderPermissionFragment) game.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shadowOf(game).getNextStartedActivityForResult() != null);
        // The result is handed straight to the fragment with its REQUEST_CODE and RESULT_OK, the
        // path a device takes once the user accepts.
        consent.onActivityResult(ScreenRecorderPermissionFragment.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        // Robolectric has no screen to capture: the projection is where the device takes over.
        assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed(SCREEN_CAPTURE_UNAVAILABLE)",
                UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));

        // The recorder's file, as the controller reports it when it stops.
        File take = new File(game.getExternalFilesDir("Movies"), "replay-1.mp4");
        // The four bytes make a non-empty file at the path the recorder would report.
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        // Calling onRecordingAvailable directly stands in for the controller and is what makes a
        // preview available.
        replay.onRecordingAvailable(take.getPath());
        assertTrue(replay.isPreviewAvailable());
        assertTrue(replay.previewRecording());
        ShadowLooper.idleMainLooper();
        // The preview opens ACTION_VIEW on a content URI from the file provider, where the
        // external files Movies folder maps to external_files/Movies/replay-1.mp4.
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.elvitro.nursery.fileprovider/external_files/Movies/replay-1.mp4"), view.getData());
        // With the file in place, saving reports success as the latest message.
        replay.savePreviewRecordingToGallery("My take");
        assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveSuccess()", UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
        // A recording whose file has gone leaves no empty entry in the gallery.
        assertTrue(take.renameTo(new File(take.getPath() + ".moved")));
        replay.savePreviewRecordingToGallery("Lost take");
        assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveFailed(SAVE_FAILED)", UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
        assertEquals(1, shadowOf(game.getContentResolver()).getDeletedUris().size());
        assertTrue(new File(take.getPath() + ".moved").renameTo(take));
        replay.sharePreviewRecording("My take", "Look");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivity().getAction());
        // Discarding returns true, deletes the file and leaves no preview available.
        assertTrue(replay.discardRecording());
        assertFalse(take.exists());
        assertFalse(replay.isPreviewAvailable());
    }

    @Test
    public void eachEventReachesTheGameUnderItsName() {
        // The list is static, so messages from earlier work are cleared before counting.
        UnityPlayer.sentMessages.clear();
        UnityReplayKitListener game = new UnityReplayKitListener();
        game.onInitialiseSuccess();
        // The two null reasons are handled differently: onInitialiseFailed(null) sends empty
        // parentheses, while onRecordingFailed(null) sends "Unknown Error".
        game.onInitialiseFailed(null);
        game.onRecordingStarted();
        game.onRecordingStopped();
        // The path is passed through verbatim, and onPreviewShared(true) sends the boolean as
        // "true".
        game.onRecordingAvailable("/x/replay.mp4");
        game.onRecordingFailed(null);
        game.onPreviewOpened();
        game.onPreviewClosed();
        game.onPreviewSaveSuccess();
        game.onPreviewSaveFailed("SAVE_FAILED");
        game.onPreviewShared(true);
        assertEquals(Arrays.asList(
                "ReplayKitInternal.OnReplayKitInitialiseSuccess()",
                "ReplayKitInternal.OnReplayKitInitialiseFailed()",
                "ReplayKitInternal.OnReplayKitRecordingStarted()",
                "ReplayKitInternal.OnReplayKitRecordingStopped()",
                "ReplayKitInternal.OnReplayKitRecordingAvailable(/x/replay.mp4)",
                "ReplayKitInternal.OnReplayKitRecordingFailed(Unknown Error)",
                "ReplayKitInternal.OnReplayKitPreviewOpened()",
                "ReplayKitInternal.OnReplayKitPreviewClosed()",
                "ReplayKitInternal.OnReplayKitPreviewSaveSuccess()",
                "ReplayKitInternal.OnReplayKitPreviewSaveFailed(SAVE_FAILED)",
                "ReplayKitInternal.OnReplayKitPreviewShared(true)"), UnityPlayer.sentMessages);
    }
}
