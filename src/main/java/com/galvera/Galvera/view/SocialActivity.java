/*
 * Shows the social web app inside a SocialLayout and drives it through a WebViewPanel that lives
 * from onCreate to onDestroy.
 */
package com.galvera.Galvera.view;

import android.os.Bundle;
import android.view.View;

import app.social.ui.SocialLayout;
import app.webapp.WebAppConfig;

/**
 * The social web app's screen: extra "url" is the page to open; message 50001 opens another
 * path of the web app here.
 */
public class SocialActivity extends GalveraBaseActivity {
    public SocialLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new SocialLayout(this);
        setContentView(layout.contentView);
        // The top bar's close button ends the screen as cancelled, with an empty result bundle.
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
        if (what == 50001) {
            // The message's path is appended as it is to the base web URL from WebAppConfig.
            webViewPanel.loadUrl(WebAppConfig.getUrl("kGalveraBaseWebUrlKey") + data.getString("path"));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the layout's ping and detaches the bridge before the activity is torn down.
        webViewPanel.release();
        super.onDestroy();
    }
}
