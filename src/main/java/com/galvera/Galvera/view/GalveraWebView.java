package com.galvera.Galvera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.upload.TitleChromeClient;
import app.upload.TitleListener;
import app.upload.WebViewListener;
import app.upload.WebPageClient;

import org.json.JSONObject;

/**
 * The SDK's web view: scripts run on the UI thread whichever thread asks, a script's value comes
 * back bare (true, not "true"), and web events reach the page as DOM events.
 */
public class GalveraWebView extends WebView {

    public enum WebViewType {
        AUTH, SOCIAL, BROWSER
    }

    public WebViewType webViewType = WebViewType.SOCIAL;
    private final TitleChromeClient chromeClient = new TitleChromeClient();
    private WebViewListener listener;
    private WebViewClient client;

    @SuppressLint("SetJavaScriptEnabled")
    public GalveraWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebChromeClient(chromeClient);
    }

    public void setWebViewType(WebViewType type) {
        webViewType = type;
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
        chromeClient.listener = listener;
        if (client instanceof WebPageClient) {
            ((WebPageClient) client).listener = listener;
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        this.client = client;
        if (client instanceof WebPageClient) {
            ((WebPageClient) client).listener = listener;
        }
        super.setWebViewClient(client);
    }

    /** Runs a script in the page now; pages call it again on each load. */
    public void injectScript(String script) {
        executeJavascript(script);
    }

    public void executeJavascript(final String script) {
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    /** Runs a script and hands its value to the listener without JSON quotes. */
    public void evaluateScript(final String script, final TitleListener result) {
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        result.onTitle(value);
                    }
                });
            }
        });
    }

    /** Sends a web event to the page as a DOM event with the data as its detail. */
    public void sendWebEvent(String event, JSONObject data) {
        executeJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event) + ", {detail: " + data + "}));");
    }
}
