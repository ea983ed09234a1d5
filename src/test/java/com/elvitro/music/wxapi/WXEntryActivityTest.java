/*
 * Checks the WeChat callback screen. The intent is addressed to an entry named under the
 * application id, and the test checks that this name resolves to WXEntryActivity. Command type 3
 * opens the game activity and finishes. Command type 4 shows its extInfo text as a toast, or
 * nothing when no extInfo is given.
 */
package com.elvitro.music.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.elvitro.unity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent the callback arrives with, including the command type and the optional
     * extInfo extra. It asserts the resolved target before building the activity, so a broken
     * manifest alias fails here first.
     */
    private WXEntryActivity callBack(int command, String extInfo) {
        // WeChat calls <applicationId>.wxapi.WXEntryActivity.
        Intent intent = new Intent().setComponent(new ComponentName(app, "com.elvitro.nursery.wxapi.WXEntryActivity"))
                .putExtra("_wxapi_command_type", command);
        if (extInfo != null) intent.putExtra("_wxappextendobject_extInfo", extInfo);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(WXEntryActivity.class.getName(), target.activityInfo.targetActivity);
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void weChatRequestsOpenTheAppOrShowItsInfo() {
        WXEntryActivity entry = callBack(3, null);
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
        callBack(4, "lesson=7");
        assertEquals("lesson=7", ShadowToast.getTextOfLatestToast());
        // Clearing toasts first makes the null check below apply only to the last call.
        ShadowToast.reset();
        callBack(4, null);
        assertNull(ShadowToast.getLatestToast());
    }
}
