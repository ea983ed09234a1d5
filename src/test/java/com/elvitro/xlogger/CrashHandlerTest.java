/*
 * Tests two parts of the xlogger package with a UnityPlayerActivity running. The first installs
 * the crash handler through S_Init and lets a background thread throw. It then reads the trace
 * file written under the activity's external crash_log directory and checks what the listener
 * passed to S_Init received. The second sends UI events through MainThreadTools and checks they
 * reach the current UnityPlayerActivity, including a new one made after the first is destroyed.
 */
package com.elvitro.xlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.Message;

import com.elvitro.unity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void aCrashAfterInitIsWrittenToTheLog() throws Exception {
        // The process-wide default handler is saved here and put back in the finally block, so
        // whatever S_Init installs does not outlive this test.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // External storage is reported as mounted before init, since the trace is read from the
        // activity's external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final String[] heard = new String[1];
        try {
            // The listener joins the message and the level with a space, which gives the expected
            // "boom in the game 4".
            CrashHandler.GetInstance().S_Init((msg, level, detail) -> heard[0] = msg + " " + level, null);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom in the game");
            });
            crashing.start();
            // join returns only after the thread has ended with its uncaught exception, so the
            // file is read after the crash has been handled.
            crashing.join();
            File log = new File(game.getExternalFilesDir("crash_log"), "crash.trace.txt");
            String report = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(report, report.contains("App Version: 1.0_1"));
            assertTrue(report, report.contains("java.lang.IllegalStateException: boom in the game"));
            assertEquals("boom in the game 4", heard[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void uiThreadEventsReachTheMainActivity() {
        final Activity[] seen = new Activity[1];
        IActivityCallback callback = new IActivityCallback() {
            @Override
            public void onCallback(Activity activity, Message message) {
                seen[0] = activity;
            }
        };
        // With no activity there is no UI thread to enter yet.
        MainThreadTools.o_mainActivity = null;
        MainThreadTools.S_UITherahEvent(Message.obtain(), callback);
        ActivityController<UnityPlayerActivity> first = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        MainThreadTools.S_UITherahEvent(Message.obtain(), callback);
        // The event is delivered through the main looper; idling runs it before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(first.get(), seen[0]);
        // The game's activity made again: the destroyed one is not kept.
        first.pause().stop().destroy();
        // A fresh activity after the first was destroyed; the next event must reach this one.
        UnityPlayerActivity again = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        MainThreadTools.S_UITherahEvent(Message.obtain(), callback);
        ShadowLooper.idleMainLooper();
        assertEquals(again, seen[0]);
    }
}
