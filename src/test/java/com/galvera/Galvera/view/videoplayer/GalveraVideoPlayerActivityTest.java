/*
 * Robolectric tests that drive the video player screen from start to finish. openVideo resumes the
 * game activity, writes a 10 s MP4 and registers that length with ShadowMediaPlayer, asks
 * AppOpenRequests to open the player, and then builds the player activity from the intent the game
 * started. The tests check the player's states and the timing of its controls overlay. They also
 * check that analytics events reach a local ApiServer while it runs and land in the failed-events
 * file once it has stopped, and that the controls react only to current, enabled states. Time
 * moves only when the main looper is idled by fixed amounts, so every visibility assertion rests
 * on the controls' own delays.
 */
package com.galvera.Galvera.view.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import app.model.FileCache;
import app.social.ui.AppOpenRequests;
import app.upload.AnalyticsSession;
import app.webapp.WebAppConfig;

import com.elvitro.unity.UnityPlayerActivity;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.server.ApiServer;

import host.Mp4Maker;
import host.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GalveraVideoPlayerActivityTest {

    /** Without a file the video JSON has no video or thumbnail files at all. */
    private static JSONObject video(File dir, String file) throws Exception {
        // The ids 12 and 3 are the values that the later assertions on the player's video and on
        // the analytics play event expect.
        JSONObject video = new JSONObject().put("id", 12).put("game_id", 3).put("title", "My song").put("base_url", dir.getPath() + "/");
        // With a file name, only a "high" entry is given and thumbnail_files is an empty object;
        // the third test passes null to get a video with nothing to load.
        return file == null ? video : video.put("video_files", new JSONObject().put("high", file)).put("thumbnail_files", new JSONObject());
    }

    /** The game opens a 10 s video in the player. */
    private static GalveraVideoPlayerActivity openVideo() throws Exception {
        // The game activity must be resumed first, because the player is opened from it and the
        // test reads the next activity it started.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // 10000 matches the duration registered with the shadow media player below and the 10000
        // that getDuration is expected to return.
        File clip = Mp4Maker.make(new File(game.getCacheDir(), "clip.mp4"), 10000);
        // The device's decoder: the file is 10 s long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // With OpenType.NEW_ACTIVITY the request ends in a started activity, and the idle lets any
        // work posted by the request run before that intent is read.
        AppOpenRequests.openVideoPlayer(video(clip.getParentFile(), "clip.mp4"), AppOpenRequests.OpenType.NEW_ACTIVITY, null);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(game).getNextStartedActivity();
        // Robolectric does not launch started activities itself, so the captured intent is
        // replayed into a new activity that is brought to resumed; the following idle runs what
        // the player posted while being set up.
        GalveraVideoPlayerActivity screen = Robolectric.buildActivity(GalveraVideoPlayerActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void aVideoPlaysWithControlsThatFadeInAndOut() throws Exception {
        GalveraVideoPlayerActivity screen = openVideo();
        GalveraVideoPlayerView player = screen.player;
        // READY before any click, with the controls visible, is the expected state of a freshly
        // loaded video.
        assertEquals(PlayerState.READY, player.state);
        assertEquals(12, player.getVideo().id);
        assertEquals(10000, player.getDuration());
        View overlay = screen.controls.getContentView();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // After play, 1300 ms of main-looper time gives the label "1 / 10 s" with the controls
        // still up; after a further 2000 ms they are gone, so they hide between 1.3 s and 3.3 s
        // after play.
        screen.controls.playButton.performClick();
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertEquals(PlayerState.PLAYING, player.state);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("1 / 10 s", screen.controls.position.getText().toString());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
        // A tap fades the controls in; another fades them out.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1f, overlay.getAlpha(), 0f);
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
        // A second click on the same button pauses, and pausing brings the controls back without
        // any tap.
        screen.controls.playButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PlayerState.PAUSED, player.state);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void playerEventsReachTheAnalyticsServerOrTheFailedFile() throws Exception {
        // The server is created and pointed at before the screen opens, so the events from play
        // and pause are sent to it.
        ApiServer server = new ApiServer();
        server.pointAt(WebAppConfig.productionUrls);
        GalveraVideoPlayerActivity screen = openVideo();
        // play and pause are called on the player directly, not through the controls.
        screen.player.play();
        screen.player.pause();
        // Each flush is a request of its own, so they may arrive in any order.
        Wait.until(() -> server.analyticsEvents().toString().contains("\"play\"") && server.analyticsEvents().toString().contains("\"pause\""));
        // Only the play event's fields are checked: videoId 12 and gameId 3 from video(), and a
        // session_key equal to the current AnalyticsSession id.
        JSONObject play = server.analyticsEvents().stream().filter(event -> "play".equals(event.optString("eventType"))).findFirst().get();
        assertEquals(12, play.getInt("videoId"));
        assertEquals(3, play.getInt("gameId"));
        assertEquals(AnalyticsSession.getSessionId(), play.getString("session_key"));
        // With the server stopped, the seek event cannot be delivered; it is expected in
        // FAILED_EVENTS_FILE under the analytics directory, as the first element of a JSON array.
        server.stop();
        screen.player.seekTo(4000);
        File failed = new File(FileCache.getAnalyticsDir() + AnalyticsSession.FAILED_EVENTS_FILE);
        Wait.until(failed::exists);
        assertEquals("seek", new JSONArray(FileCache.readFile(failed.getPath(), false)).getJSONObject(0).getString("eventType"));
    }

    @Test
    public void controlsFollowOnlyTheirEnabledStatesAndDropStaleEvents() throws Exception {
        // The player activity is built directly from an intent holding only the videoData JSON as
        // a string, with no game activity and a base_url of /none.
        GalveraVideoPlayerActivity screen = Robolectric.buildActivity(GalveraVideoPlayerActivity.class,
                new Intent().putExtra("videoData", video(new File("/none"), null).toString())).setup().get();
        ShadowLooper.idleMainLooper();
        // A video with no file to play leaves the player in ERROR, with its controls shown.
        assertEquals(PlayerState.ERROR, screen.player.state);
        View overlay = screen.controls.getContentView();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // An event for a state the player has already left is dropped.
        screen.controls.onStateChanged(screen.player, PlayerState.PLAYING);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Once ERROR is disabled, a real ERROR event hides the overlay instead of showing it;
        // enabling the state again makes the same event show it.
        screen.controls.disableState(PlayerState.ERROR);
        screen.controls.onStateChanged(screen.player, PlayerState.ERROR);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, overlay.getVisibility());
        screen.controls.enableState(PlayerState.ERROR);
        screen.controls.onStateChanged(screen.player, PlayerState.ERROR);
        ShadowLooper.idleMainLooper();
        assertTrue(overlay.getVisibility() == View.VISIBLE);
    }
}
