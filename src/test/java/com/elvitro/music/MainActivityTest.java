/*
 * Exercises the main demo screen: its share buttons, the pay button and the video seek and play
 * controls. The share test wraps the activity's platformActionListener, so each platform result is
 * first recorded in a queue and then passed to the original listener. Because of that, the success
 * toast can still be checked.
 */
package com.elvitro.music;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.elvitro.nursery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets a freshly built and set-up activity, because JUnit makes a new test instance
     * per method.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void eachShareButtonSharesToItsPlatform() throws Exception {
        // The capacity of five matches the five buttons; add throws if more results arrive than
        // the queue can hold.
        final BlockingQueue<String> shared = new ArrayBlockingQueue<>(5);
        final PlatformActionListener toasts = activity.platformActionListener;
        activity.platformActionListener = new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                // Each record joins the platform name with the imagePath the share reported, so
                // the loop can check both in one string.
                shared.add(platform.getName() + " " + result.get("imagePath"));
                // Forwarding to the original listener keeps its success toast, which is checked
                // after the loop.
                toasts.onComplete(platform, action, result);
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                shared.add("error " + platform.getName());
            }

            @Override
            public void onCancel(Platform platform, int action) {
            }
        };
        // Each row pairs a button's id name with the platform its click must share to; the id is
        // found by name with getIdentifier.
        String[][] expected = {{"btn_test1", "SinaWeibo"}, {"btn_test6", "QZone"}, {"btn_test22", "Wechat"},
                {"btn_test23", "WechatMoments"}, {"btn_test24", "QQ"}};
        for (String[] button : expected) {
            activity.findViewById(activity.getResources().getIdentifier(button[0], "id", activity.getPackageName())).performClick();
            // poll waits up to five seconds and returns null on timeout, so a missing callback
            // fails the comparison instead of hanging the test.
            assertEquals(button[1] + " /storage/emulated/0/Pictures/26.jpg", shared.poll(5, TimeUnit.SECONDS));
        }
        // The toast is posted to the main looper, so it only shows after the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payAnswersUnpaidIntoTheDialog() {
        activity.findViewById(R.id.btn_pay).performClick();
        // Idling runs the posted pay result, which is what puts the dialog on screen.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("fail", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void seekMovesTheVideoToTheTypedValue() {
        // Before the video is prepared there is no position to read, and no number is no seek.
        activity.findViewById(R.id.tv_get).performClick();
        activity.btnSeek.performClick();
        assertEquals(0, activity.videoview.getCurrentPosition());
        activity.editText.setText("1500");
        activity.btnSeek.performClick();
        assertEquals(1500, activity.videoview.getCurrentPosition());
        // After the seek, the video button starts playback, and its label changes to the pause
        // text.
        activity.btn_video.performClick();
        assertEquals(true, activity.videoview.isPlaying());
        assertEquals("暂停", activity.btn_video.getText().toString());
    }
}
