package com.priterex.replaykit.interfaces;

/**
 * The recorder's events, as ScreenRecorderController and the handler report them.
 */
public interface IRecordingListener {
    void onInitialiseSuccess();

    void onInitialiseFailed(String error);

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingAvailable(String path);

    void onRecordingFailed(String error);

    void onPreviewSaveSuccess();

    void onPreviewSaveFailed(String error);
}
