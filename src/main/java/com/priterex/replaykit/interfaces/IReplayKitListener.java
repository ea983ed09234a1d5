/*
 * Pairs each recorder step with a success or failure callback, each failure carrying an error
 * text; the preview also reports opening, closing and sharing.
 */
package com.priterex.replaykit.interfaces;

/**
 * The game's side of screen recording: each recorder event.
 */
public interface IReplayKitListener {
    void onInitialiseSuccess();

    void onInitialiseFailed(String error);

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingAvailable(String filepath);

    void onRecordingFailed(String error);

    void onPreviewOpened();

    void onPreviewClosed();

    void onPreviewSaveSuccess();

    void onPreviewSaveFailed(String error);

    void onPreviewShared(boolean isSuccessful);
}
