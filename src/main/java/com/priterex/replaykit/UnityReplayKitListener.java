/*
 * Turns each recording and preview callback into a UnitySendMessage call on the Unity game object
 * ReplayKitInternal. Each callback maps to a method name beginning with OnReplayKit, and its
 * detail, such as an error, a file path or a flag, travels as the string argument.
 */
package com.priterex.replaykit;

import android.util.Log;

import com.elvitro.xlogger.xlog.XLog;
import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IReplayKitListener;

public class UnityReplayKitListener implements IReplayKitListener {

    /**
     * Must match the name of the Unity scene object that defines the OnReplayKit methods.
     */
    public final static String NativeGameObjectName = "ReplayKitInternal";
    private final String TAG = "UnityReplayKitListener";

    private void SendMessage(String methodName, String message) {
        Log.d(TAG, "[Method : " + methodName + "] [Message : " + message + "]");
        UnityPlayer.UnitySendMessage(NativeGameObjectName, methodName, message);
    }

    @Override
    public void onInitialiseFailed(String error) {
        // A null error becomes an empty string, so Unity always receives a string argument.
        SendMessage("OnReplayKitInitialiseFailed", (error == null ? "" : error));
    }

    @Override
    public void onInitialiseSuccess() {
        SendMessage("OnReplayKitInitialiseSuccess", "");
    }

    @Override
    public void onPreviewClosed() {
        SendMessage("OnReplayKitPreviewClosed", "");
    }

    @Override
    public void onPreviewOpened() {
        SendMessage("OnReplayKitPreviewOpened", "");
    }
    @Override
    public void onPreviewSaveFailed(String error) {
        SendMessage("OnReplayKitPreviewSaveFailed", error);
    }

    @Override
    public void onPreviewSaveSuccess() {
        SendMessage("OnReplayKitPreviewSaveSuccess", "");
    }

    @Override
    public void onPreviewShared(boolean isSuccessful) {
        // The flag is sent as the text "true" or "false".
        SendMessage("OnReplayKitPreviewShared", (isSuccessful ? "true" : "false"));
    }

    @Override
    public void onRecordingAvailable(String filepath) {
        XLog.e("xcrash:"," filepath =="+filepath);
        SendMessage("OnReplayKitRecordingAvailable", filepath);
    }

    @Override
    public void onRecordingFailed(String error) {
        // A null error becomes "Unknown Error" here, whereas onInitialiseFailed sends an empty
        // string.
        SendMessage("OnReplayKitRecordingFailed", (error == null ? "Unknown Error" : error));
    }

    @Override
    public void onRecordingStarted() {
        SendMessage("OnReplayKitRecordingStarted", "");
    }

    @Override
    public void onRecordingStopped() {
        SendMessage("OnReplayKitRecordingStopped", "");
    }
}
