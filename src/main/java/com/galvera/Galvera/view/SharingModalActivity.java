package com.galvera.Galvera.view;

import android.os.Bundle;
import android.view.View;

import app.social.ui.SocialLayout;

/**
 * The sharing modal: the web app's sharing page (extra "url"); extra "flags" 32 shows it full
 * screen; message 50002 reloads it.
 */
public class SharingModalActivity extends GalveraBaseActivity {
    public SocialLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new SocialLayout(this);
        if ((getIntent().getIntExtra("flags", 0) & 32) != 0) {
            layout.applyMode(SocialLayout.LayoutMode.FULLSCREEN);
        }
        setContentView(layout.contentView);
        layout.topBar.hideMenuButton();
        layout.topBar.closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResultCode(RESULT_CANCELED, new Bundle());
            }
        };
        webViewPanel = new WebViewPanel(layout);
        webViewPanel.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onMessage(int what, Bundle data) {
        if (what == 50002) {
            webViewPanel.loadUrl(getIntent().getStringExtra("url"));
        }
    }

    @Override
    protected void onDestroy() {
        webViewPanel.release();
        super.onDestroy();
    }
}
