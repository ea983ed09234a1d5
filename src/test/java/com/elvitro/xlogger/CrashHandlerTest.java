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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void aCrashAfterInitIsWrittenToTheLog() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            CrashHandler.GetInstance().S_Init(null, null);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom in the game");
            });
            crashing.start();
            crashing.join();
            File log = new File(game.getExternalFilesDir("crash_log"), "crash.trace.txt");
            String report = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(report, report.contains("App Version: 1.0_1"));
            assertTrue(report, report.contains("java.lang.IllegalStateException: boom in the game"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void uiThreadEventsReachTheMainActivity() {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        final Activity[] seen = new Activity[1];
        Message msg = Message.obtain();
        MainThreadTools.S_UITherahEvent(msg, new IActivityCallback() {
            @Override
            public void onCallback(Activity activity, Message message) {
                seen[0] = activity;
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(game, seen[0]);
    }
}
