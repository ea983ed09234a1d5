package com.priterex.replaykit.interfaces;

import android.content.Intent;

public interface IScreenRecorderPermissionRequestCallback {
    /** data is the screen-capture grant, for MediaProjectionManager.getMediaProjection. */
    void onScreenRecordingPermissionGranted(Intent data);

    void onScreenRecordingPermissionDenied(String message);
}
