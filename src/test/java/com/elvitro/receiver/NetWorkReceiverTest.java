/*
 * Checks the connectivity receiver. Each CONNECTIVITY_ACTION broadcast must send OnNetWorkChanged
 * to the game exactly once and show a toast for the new state: disconnected, mobile, or Wi-Fi with
 * the network's extra info. broadcast sets the mobile, Wi-Fi and active network infos, clears the
 * game's messages, sends the broadcast, idles the looper, checks the one message and returns the
 * latest toast text.
 */
package com.elvitro.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvitro.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetWorkReceiverTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

    private String broadcast(NetworkInfo mobile, NetworkInfo wifi, NetworkInfo active) {
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(active);
        UnityPlayer.sentMessages.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so the toast and message only exist after
        // idling.
        ShadowLooper.idleMainLooper();
        // Comparing with a one-item list proves each change sends a single message, not repeated
        // ones.
        assertEquals(Collections.singletonList("NativeBridgeHelper.OnNetWorkChanged()"), UnityPlayer.sentMessages);
        return ShadowToast.getTextOfLatestToast();
    }

    private static NetworkInfo network(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // The quoted extra info is what the Wi-Fi toast shows, quotes included.
        shadowOf(info).setExtraInfo("\"home\"");
        return info;
    }

    @Test
    public void theLauncherTellsTheGameAndTheUserOfEachChange() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        NetworkInfo mobileOn = network(ConnectivityManager.TYPE_MOBILE, true);
        NetworkInfo mobileOff = network(ConnectivityManager.TYPE_MOBILE, false);
        NetworkInfo wifiOn = network(ConnectivityManager.TYPE_WIFI, true);
        NetworkInfo wifiOff = network(ConnectivityManager.TYPE_WIFI, false);
        // With no active network the toast reports disconnection, even though infos for both types
        // are set.
        assertEquals("网络已断开", broadcast(mobileOff, wifiOff, null));
        // An active mobile network gives the mobile toast; the Wi-Fi info, though set, is
        // disconnected.
        assertEquals("已连接移动网络", broadcast(mobileOn, wifiOff, mobileOn));
        assertEquals("已连接WiFi(\"home\")", broadcast(mobileOff, wifiOn, wifiOn));
    }
}
