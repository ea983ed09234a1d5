package com.galvera.Galvera.view;

import android.os.Bundle;

import app.social.ui.SocialLayout;

/**
 * The sharing modal: the web app's sharing page (extra "url") in the social screen, without the
 * side menu; extra "flags" 32 shows it full screen; message 50002 reloads it.
 */
public class SharingModalActivity extends SocialActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getIntent().getIntExtra("flags", 0) & 32) != 0) {
            layout.applyMode(SocialLayout.LayoutMode.FULLSCREEN);
        }
        layout.topBar.hideMenuButton();
    }

    @Override
    protected void onMessage(int what, Bundle data) {
        if (what == 50002) {
            webViewPanel.loadUrl(getIntent().getStringExtra("url"));
        }
    }
}
