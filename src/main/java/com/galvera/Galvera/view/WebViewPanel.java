/*
 * Wires a SocialLayout's WebView to a page client, the splash's retry button and the JsBridge, so
 * that each load drives the layout. Every load starts on SPLASH, a page start stops the ping, a
 * finished page calls onPageLoaded and a failed main page calls onPageLoadFailed. release undoes
 * the wiring and belongs where the screen ends.
 */
package com.galvera.Galvera.view;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.social.ui.SocialLayout;
import app.social.ui.SplashRetryListener;
import app.upload.JsBridge;
import app.upload.PrefetchCache;
import app.upload.WebPageClient;

import org.json.JSONObject;

/**
 * The social web app in a SocialLayout: loads its pages (prefetched resources first), tells the
 * layout of each load so the splash follows it, sends web events to the page, and gives the page
 * the JsBridge under the name "galvera" while it lives.
 */
public class WebViewPanel {
    public static final String BRIDGE_NAME = "galvera";

    public final SocialLayout layout;
    public final JsBridge bridge;

    public WebViewPanel(SocialLayout layout) {
        this.layout = layout;
        bridge = new JsBridge(this);
        // The bridge is registered before any page loads, so the first page can already call it.
        layout.webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        layout.webView.setWebViewClient(new WebPageClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                WebViewPanel.this.layout.stopPing();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebViewPanel.this.layout.onPageLoaded(url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main document fails the page; a broken image or script leaves the
                // splash alone.
                if (request.isForMainFrame()) {
                    WebViewPanel.this.layout.onPageLoadFailed(request.getUrl().toString());
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A null from the cache lets the WebView fetch the URL over the network as usual.
                return PrefetchCache.interceptRequest(url);
            }
        });
        layout.splashScreen.retryListener = new SplashRetryListener() {
            @Override
            public void onRetry() {
                // Puts the splash back before reloading, so a retry goes through the same path as
                // loadUrl.
                WebViewPanel.this.layout.applyState(SocialLayout.OverlayState.SPLASH);
                WebViewPanel.this.layout.webView.reload();
            }
        };
    }

    public void loadUrl(String url) {
        // The splash is applied first, so it covers the WebView until the client reports the
        // outcome to the layout.
        layout.applyState(SocialLayout.OverlayState.SPLASH);
        layout.webView.loadUrl(url);
    }

    /** Sends a web event to the page. */
    public void sendWebEvent(String event, JSONObject data) {
        layout.webView.sendWebEvent(event, data);
    }

    public void setDisableMenuSwipe(boolean disable) {
        layout.disableMenuSwipe = disable;
    }

    public void release() {
        layout.stopPing();
        layout.webView.removeJavascriptInterface(BRIDGE_NAME);
        bridge.release();
    }
}
