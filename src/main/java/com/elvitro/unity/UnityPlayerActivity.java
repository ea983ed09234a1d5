package com.elvitro.unity;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.elvitro.receiver.NetWorkReceiver;
import com.unity3d.player.UnityPlayer;
import com.video.capture.IVideoProcess;

/**
 * The launcher: hosts the game's player view. The web, pay, share and network flows report back
 * to the game through it, each as a message to the game's "NativeBridgeHelper" object. The camera
 * preview for the game runs on it.
 */
public class UnityPlayerActivity extends Activity implements IVideoProcess {
    private static final String BRIDGE = "NativeBridgeHelper";
    public static UnityPlayerActivity instance;
    public UnityPlayer mUnityPlayer;
    private final NetWorkReceiver netWorkReceiver = new NetWorkReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        UnityPlayer.currentActivity = this;
        instance = this;
        // A manifest entry for this broadcast reaches no app that targets API 24 or later.
        registerReceiver(netWorkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(netWorkReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void openUnity(String json) {
        UnityPlayer.UnitySendMessage(BRIDGE, "OnOpenUnity", json);
    }

    public static void payResultToUnity(String result) {
        UnityPlayer.UnitySendMessage(BRIDGE, "OnPayResult", result);
    }

    public static void h5payResultToUnity(String result) {
        UnityPlayer.UnitySendMessage(BRIDGE, "OnH5PayResult", result);
    }

    public static void payFeedbackToUnity(String feedback) {
        UnityPlayer.UnitySendMessage(BRIDGE, "OnPayFeedback", feedback);
    }

    public static void netWorkChanged() {
        UnityPlayer.UnitySendMessage(BRIDGE, "OnNetWorkChanged", "");
    }
}
