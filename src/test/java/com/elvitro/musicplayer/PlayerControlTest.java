/*
 * Tests the music player used by the game. MusicService plays a JSON song list in repeat, single
 * or random mode, and PlayerControl binds to it and passes its events on to a PlayerEventListener.
 * Setup writes three empty files, registers their lengths (3000, 4000 and 5000 ms) with
 * ShadowMediaPlayer, and registers the service's binder for bindService, so PlayerControl binds to
 * this same instance. Playback time only moves when the main looper is idled, which lets each step
 * be timed exactly. PlayerControl is a singleton, so after each test it is unbound and its
 * callback cleared.
 */
package com.elvitro.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import com.elvitro.musicplayer.service.MusicService;
import com.elvitro.musicplayer.ui.MusicNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private MusicService service;
    private IMusicPlayer player;
    private String songs;

    @Before
    public void startTheService() throws Exception {
        // The service's static fields keep their values from test to test, so the action is reset
        // and repeat mode restored before each one.
        MusicService.MUSIC_CURRENT_ACTION = -1;
        MusicService.MUSIC_CURRENT_MODE = MusicService.MUSIC_PLAY_MODE_REPEAT;
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < 3; i++) {
            File file = new File(app.getCacheDir(), "song" + i + ".mp3");
            new FileOutputStream(file).close();
            // The device's decoder would find these lengths in the files.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000 + 1000 * i, 0));
            // The songs get ids 10, 11 and 12, so the first entry is {"id":10,"title":"Song
            // 0","artist":"Class","url":"<cache>/song0.mp3"}.
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(10 + i).append(",\"title\":\"Song ").append(i)
                    .append("\",\"artist\":\"Class\",\"url\":\"").append(file.getPath()).append("\"}");
        }
        songs = json.append("]").toString();
        service = Robolectric.buildService(MusicService.class).create().get();
        // player calls the service's binder directly in the same process, bypassing PlayerControl.
        player = IMusicPlayer.Stub.asInterface(service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
    }

    @After
    public void unbind() {
        PlayerControl.getInstance().unBind();
        PlayerControl.getInstance().setCallback(null);
    }

    /**
     * Each callback is logged as a short string, so a test can compare the whole order of events
     * as one list.
     */
    private PlayerEventListener recorder() {
        return new PlayerEventListener() {
            public void OnCompletionCallback() { events.add("completion"); }
            public void OnIndexChangedCallback(int index) { events.add("index " + index); }
            public void OnErrorCallback(int what, String extra) { events.add("error " + what + " " + extra); }
            public void OnStateChangedCallback(int state) { events.add("state " + state); }
        };
    }

    /**
     * Advances the main looper by the given time, which runs any playback progress or completion
     * that falls due within it.
     */
    private static void play(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void theGamePlaysAListThroughTheService() throws Exception {
        PlayerControl control = PlayerControl.getInstance();
        control.setCallback(recorder());
        control.create(app, songs);
        // Idling lets the bind requested by create connect before play is called.
        ShadowLooper.idleMainLooper();
        control.play();
        play(10);
        assertTrue(control.isPlaying());
        assertEquals(10, control.getCurrentId());
        // PlayerControl reports seconds: the 3000 ms song gives a duration of 3.
        assertEquals(3, control.getDuration());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Song 0", shadowOf(notifications).getNotification(MusicNotification.NOTIFICATION_ID).extras.getString("android.title"));

        control.playNext();
        // Right after playNext the new song is not yet prepared, so the duration reads 0 until the
        // looper runs.
        assertEquals(0, control.getDuration());
        play(10);
        assertEquals(4, control.getDuration());
        control.seek(2);
        play(10);
        assertEquals(2, control.getCurrentTimePlayed());
        control.pause();
        assertFalse(control.isPlaying());
        control.play();
        // Resumed at 2 s, another 2500 ms passes the 4 s end of song 1, so repeat mode moves on to
        // index 2.
        play(2500);
        assertEquals(2, control.getCurrentIndex());
        assertEquals("Song 2", shadowOf(notifications).getNotification(MusicNotification.NOTIFICATION_ID).extras.getString("android.title"));
        // Index 5 is past the three-song list, so no song id is found and -1 is returned.
        control.playWithIndex(5);
        assertEquals(-1, control.getCurrentId());
        // The order follows the steps above: the start of song 0, the move to song 1 with pause
        // and play, the completion into song 2, then index 5.
        assertEquals(List.of("state 0", "index 1", "state 2", "state 1", "state 0", "index 2", "completion", "index 5", "state 0"), events);

        control.onActivityStarted(null);
        // free removes the notification that playback put up.
        control.free();
        assertEquals(null, shadowOf(notifications).getNotification(MusicNotification.NOTIFICATION_ID));
    }

    @Test
    public void aScreenClosedWithoutPlayingStillLetsTheServiceGo() {
        PlayerControl control = PlayerControl.getInstance();
        control.create(app, songs);
        ShadowLooper.idleMainLooper();
        control.free();
        // Even with nothing played, free unbinds its connection and drops the service reference.
        assertEquals(List.of(control.mServiceConnection), shadowOf(app).getUnboundServiceConnections());
        assertEquals(null, control.getMusicPlayerService());
    }

    @Test
    public void playModesPickTheNextSong() throws Exception {
        player.action(MusicService.MUSIC_ACTION_SET_LIST, songs);
        // In repeat mode, next from the last index (2) wraps round to 0.
        player.action(MusicService.MUSIC_ACTION_PLAY, "2");
        player.action(MusicService.MUSIC_ACTION_NEXT, "");
        assertEquals(0, player.getCurrentIndex());
        // Play-mode constants go through the same action call as commands. In single mode, song 0
        // ends after 3000 ms and stays at index 0.
        player.action(MusicService.MUSIC_PLAY_MODE_SINGLE, "");
        play(10);
        play(3000);
        assertEquals(0, player.getCurrentIndex());
        assertEquals("Song 0", player.getCurrentSongInfo().title);
        player.action(MusicService.MUSIC_PLAY_MODE_RANDOM, "");
        for (int i = 0; i < 10; i++) {
            player.action(MusicService.MUSIC_ACTION_NEXT, "");
            // In random mode every next lands on a valid index, 0 to 2, in each of ten tries.
            assertTrue(player.getCurrentIndex() >= 0 && player.getCurrentIndex() < 3);
        }
        // A permanent loss of audio focus stops the song; the next play still plays.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        player.action(MusicService.MUSIC_ACTION_PLAY, "1");
        play(10);
        // The service reports milliseconds: 4000 is song 1's registered length.
        assertEquals(4000, player.getDuration());
        assertTrue(player.isPlaying());
    }

    @Test
    public void serviceEventCodesReachTheGamesListener() throws Exception {
        PlayerControl.getInstance().setCallback(recorder());
        // Registering PlayerControl's own listener with the service sends its events to the
        // recorder without a bind.
        player.registerListener(PlayerControl.getInstance().mPlayerListener);
        player.action(MusicService.MUSIC_ACTION_SET_LIST, songs);
        player.action(MusicService.MUSIC_ACTION_PLAY, "0");
        // 3010 ms plays song 0 past its 3000 ms end, so index 1 and a completion follow.
        play(3010);
        // A song the player cannot open is reported, and nothing counts as playing.
        File lost = new File(app.getCacheDir(), "lost.mp3");
        // addException makes setting this path fail, and the error is reported as 1, -1004:
        // MediaPlayer's unknown error with its I/O extra.
        ShadowMediaPlayer.addException(DataSource.toDataSource(lost.getPath()), new IOException("cannot open"));
        player.action(MusicService.MUSIC_ACTION_SET_LIST, "[{\"id\":9,\"title\":\"Lost\",\"url\":\"" + lost.getPath() + "\"}]");
        player.action(MusicService.MUSIC_ACTION_PLAY, "0");
        assertFalse(player.isPlaying());
        assertEquals(List.of("index 0", "state 0", "index 1", "completion", "error 1 -1004", "index 0", "state 0"), events);
    }
}
