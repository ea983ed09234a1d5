package com.video.capture;

/**
 * Tells the game of each camera frame drawn into its texture, and of the end of a recording.
 */
public interface OnFrameAvailableCallback {
    void onFrameAvailable();

    void onRecordFinish(boolean success);
}
