/*
 * Asks the user for screen-capture consent as soon as the fragment is created, then hands the
 * system's answer to the listener and removes itself. The listener has to be set before the result
 * comes back; if it is still null, the fragment is removed and the answer is dropped.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;

/**
 * Asks the user to let the app capture the screen, and hands the grant on.
 */
public class ScreenRecorderPermissionFragment extends Fragment {
    public static final int REQUEST_CODE = 7302;
    private IScreenRecorderPermissionRequestCallback listener;

    public void setListener(IScreenRecorderPermissionRequestCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager projections = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projections.createScreenCaptureIntent(), REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Removal happens before the listener check, so the fragment is taken off even when nobody
        // is listening.
        getFragmentManager().beginTransaction().remove(this).commit();
        if (listener == null) {
            return;
        }
        // A cancelled dialog gives a result other than RESULT_OK, and a missing Intent is also
        // treated as a denial, because the grant needs that Intent.
        if (resultCode == Activity.RESULT_OK && data != null) {
            listener.onScreenRecordingPermissionGranted(data);
        } else {
            listener.onScreenRecordingPermissionDenied("SCREEN_CAPTURE_PERMISSION_UNAVAILABLE");
        }
    }
}
