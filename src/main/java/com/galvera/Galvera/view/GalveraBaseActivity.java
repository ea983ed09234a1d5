package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.social.ui.ActivityLauncher;

/**
 * Base of the SDK's screens: messages from AppOpenRequests, the web view panel, results handed
 * back to the callbacks ActivityLauncher keeps, and one way to finish with a result, which also
 * answers through the "GalveraResultReceiver" extra when the opener is no SDK screen.
 */
public class GalveraBaseActivity extends Activity {
    public static final String RESULT_RECEIVER = "GalveraResultReceiver";

    protected WebViewPanel webViewPanel;

    /** Hands a message (50001 social path, 50002 sharing modal, 50003 video, 50004 editor) on. */
    public void sendMessage(final int what, final Bundle data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMessage(what, data);
            }
        });
    }

    protected void onMessage(int what, Bundle data) {
    }

    public WebViewPanel getWebViewPanel() {
        return webViewPanel;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityLauncher.dispatchActivityResult(requestCode, resultCode, data, data == null ? null : data.getExtras());
    }

    public void finishWithResultCode(int resultCode, Bundle data) {
        Intent result = new Intent();
        if (data != null) {
            result.putExtras(data);
        }
        setResult(resultCode, result);
        ResultReceiver receiver = getIntent().getParcelableExtra(RESULT_RECEIVER);
        if (receiver != null) {
            receiver.send(resultCode, data);
        }
        finish();
    }
}
