/*
 * Checks that the package's launch intent resolves to UnityPlayerActivity, and that creating and
 * destroying the activity sets and clears its static instance and UnityPlayer.currentActivity. A
 * second test calls the activity's bridge methods and compares UnityPlayer's recorded messages,
 * each written as NativeBridgeHelper.Method(argument), in call order.
 */
package com.elvitro.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    @Test
    public void appStartsToItsLauncher() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        // Setup places the same activity object in two static fields; destroy must clear instance
        // again.
        assertSame(controller.get(), UnityPlayerActivity.instance);
        assertSame(controller.get(), UnityPlayer.currentActivity);
        controller.destroy();
        assertNull(UnityPlayerActivity.instance);
    }

    @Test
    public void callsIntoTheGameReachUnitySendMessage() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // sentMessages is static, so it is cleared after setup to leave only the five calls made
        // below.
        UnityPlayer.sentMessages.clear();
        activity.openUnity("{\"scene\":1}");
        UnityPlayerActivity.payResultToUnity("0-100-alipay");
        UnityPlayerActivity.h5payResultToUnity("5");
        // The argument is passed through unchanged, query string included.
        UnityPlayerActivity.payFeedbackToUnity("http://pay.example/?a=1&reason=5");
        // A call with no argument gives empty parentheses in the recorded message.
        UnityPlayerActivity.netWorkChanged();
        assertEquals(Arrays.asList(
                "NativeBridgeHelper.OnOpenUnity({\"scene\":1})",
                "NativeBridgeHelper.OnPayResult(0-100-alipay)",
                "NativeBridgeHelper.OnH5PayResult(5)",
                "NativeBridgeHelper.OnPayFeedback(http://pay.example/?a=1&reason=5)",
                "NativeBridgeHelper.OnNetWorkChanged()"), UnityPlayer.sentMessages);
    }
}
