package com.galvera.Galvera.communication;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.upload.ActivityResultHandler;

/**
 * Carries an SDK screen's result back to its handler when the screen was opened from an
 * activity that is no SDK screen.
 */
public class ActivityResultReceiver extends ResultReceiver {
    private final ActivityResultHandler handler;

    public ActivityResultReceiver(Handler handler, ActivityResultHandler resultHandler) {
        super(handler);
        this.handler = resultHandler;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (handler != null) {
            handler.onResult(resultCode, null, resultData);
        }
    }
}
