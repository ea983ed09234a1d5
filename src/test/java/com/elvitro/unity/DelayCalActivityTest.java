/*
 * Drives the delay-calibration screen under Robolectric and checks its prompt text and
 * start-button visibility as the music volume, the headset plug state and the calibration-done
 * broadcast change. The open helper sets the volume before the activity is built, so the screen's
 * first prompt already reflects it, and then waits for a cached audio file to be written. Each
 * test reads the prompt through prompt and pushes events either as a content-resolver notification
 * or as a broadcast. It idles the main looper after each event so queued handlers run before the
 * assertions.
 */
package com.elvitro.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.elvitro.nursery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DelayCalActivityTest {
    /**
     * Volume set on this application-level audio service is what the screen's prompts respond to
     * in these tests, as the assertions below show.
     */
    private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    private DelayCalActivity open(int volume) throws Exception {
        // The volume is set before setup so the first prompt is computed from it: 10 gives the
        // normal prompt and 2 gives the volume prompt in the tests below.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        DelayCalActivity screen = Robolectric.buildActivity(DelayCalActivity.class).setup().get();
        File audio3 = new File(UnityUtil.getCacheDirectory(screen), "audio3.mp3");
        // Polls at most 100 times at 10 ms, about one second, until audio3.mp3 in the cache
        // directory has content; if it never fills, the screen is returned anyway.
        for (int i = 0; i < 100 && audio3.length() == 0; i++) Thread.sleep(10);
        return screen;
    }

    private static String prompt(DelayCalActivity screen) {
        return ((TextView) screen.findViewById(R.id.delay_text)).getText().toString();
    }

    @Test
    public void calibrationRunsAndClosesOnItsBroadcast() throws Exception {
        DelayCalActivity screen = open(10);
        assertEquals(screen.getString(R.string.delay_text_normal), prompt(screen));
        screen.findViewById(R.id.btn_delay_cal).performClick();
        assertEquals(screen.getString(R.string.delay_text_ing), prompt(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_right).getVisibility());
        // A volume change during the run leaves it running, with no button to start another.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        // Setting the volume is followed by a notification on the volume_music settings URI, the
        // signal these tests use for a volume change; idling the looper then lets the screen
        // react.
        screen.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.delay_text_ing), prompt(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_delay_cal).getVisibility());
        screen.sendBroadcast(new Intent("message_broadcastreceiver_action_delay_cal"));
        ShadowLooper.idleMainLooper();
        // After the done broadcast the prompt becomes a fixed literal string rather than one of
        // the delay_text resources.
        assertEquals("声音已校准", prompt(screen));
        assertFalse(screen.isFinishing());
        // The screen is still open right after the broadcast and is finishing only once two
        // seconds of posted time have run on the main looper.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void promptAsksToUnplugTheHeadsetAndToRaiseTheVolume() throws Exception {
        DelayCalActivity screen = open(2);
        View button = screen.findViewById(R.id.btn_delay_cal);
        assertEquals(screen.getString(R.string.delay_text_volume), prompt(screen));
        assertEquals(View.INVISIBLE, button.getVisibility());
        // A headset plug broadcast with state 1 replaces the low-volume prompt with the headset
        // prompt; state 0 brings the volume prompt back.
        screen.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.delay_text_headset), prompt(screen));
        screen.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.delay_text_volume), prompt(screen));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        screen.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        ShadowLooper.idleMainLooper();
        // Raising the volume from 2 to 12 gives the normal prompt and makes the start button
        // visible again.
        assertEquals(screen.getString(R.string.delay_text_normal), prompt(screen));
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
