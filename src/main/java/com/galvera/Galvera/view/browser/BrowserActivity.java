/*
 * Runs a WebView browser configured from the launching intent's extras. It finishes with
 * RESULT_CLOSED, carrying the id and the URL that matched end_prefix, or with RESULT_CANCELLED,
 * carrying only the id. The bottom bar sends its buttons to onAction. The web view reports titles,
 * errors and finished loads through the WebViewListener methods, which keep the top bar label, the
 * progress indicator and the back and forward buttons current.
 */
package com.galvera.Galvera.view.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.galvera.Galvera.view.GalveraBaseActivity;

import app.model.TopBar;
import app.upload.WebViewListener;
import app.upload.WebPageClient;
import view.browser.BrowserBridge;
import view.browser.BrowserControls;
import view.browser.BrowserView;
import view.browser.HideBottomBar;
import view.browser.HideProgress;
import view.browser.ShowProgress;

/**
 * The in-app browser: extras "url", "flags" (32 full screen), "show_toolbar", "id",
 * "closeButtonText" and "end_prefix". Its page closes it through BrowserBridge (result 50006
 * with id, data and end URL); reaching a URL under end_prefix closes it the same way with no
 * data; the close button or back key cancels it (50005).
 */
public class BrowserActivity extends GalveraBaseActivity implements BrowserControls.ButtonListener, WebViewListener {
    public static final int RESULT_CLOSED = 50006;
    public static final int RESULT_CANCELLED = 50005;

    public BrowserView browserView;
    /**
     * Kept as a field so that onTitleChanged can change only the label and apply the whole content
     * again.
     */
    public TopBar topBarContent = new TopBar(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getIntent().getIntExtra("flags", 0) & 32) != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        browserView = new BrowserView(this);
        setContentView(browserView.contentView);
        String closeText = getIntent().getStringExtra("closeButtonText");
        topBarContent.centerType = TopBar.CenterType.LABEL;
        topBarContent.centerText = "";
        // Without closeButtonText the action button stays hidden, and the close listener and back
        // key are left to cancel.
        topBarContent.showActionButton = closeText != null;
        topBarContent.actionButtonEnabled = true;
        topBarContent.actionButtonText = closeText;
        topBarContent.actionButtonId = "close";
        browserView.topBar.applyContent(topBarContent);
        browserView.topBar.hideMenuButton();
        // The action button and the close control both cancel with the same result.
        browserView.topBar.actionListener = browserView.topBar.closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        };
        browserView.bottomBar.listener = this;
        // The toolbar shows unless the intent passes false explicitly.
        if (!getIntent().getBooleanExtra("show_toolbar", true)) {
            new HideBottomBar(browserView).run();
        }
        browserView.webView.setWebViewType(com.galvera.Galvera.view.GalveraWebView.WebViewType.BROWSER);
        browserView.webView.addJavascriptInterface(new BrowserBridge(this), "browser");
        browserView.webView.setWebViewClient(new WebPageClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // end_prefix is read on each navigation. A matching URL is not loaded: returning
                // true stops the WebView from following it, and the screen finishes instead.
                // Example: with prefix P, a navigation to P followed by a query finishes with that
                // whole URL as end_url.
                String end = getIntent().getStringExtra("end_prefix");
                if (end != null && url.startsWith(end)) {
                    Bundle result = new Bundle();
                    result.putInt("id", getIntent().getIntExtra("id", 0));
                    result.putString("end_url", url);
                    finishWithResultCode(RESULT_CLOSED, result);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                browserView.contentView.post(new ShowProgress(browserView));
                super.onPageStarted(view, url, favicon);
            }
        });
        browserView.webView.setListener(this);
        browserView.webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void cancel() {
        Bundle result = new Bundle();
        // The id defaults to 0 when the intent carries none, so in that case the caller gets 0
        // back.
        result.putInt("id", getIntent().getIntExtra("id", 0));
        finishWithResultCode(RESULT_CANCELLED, result);
    }

    @Override
    public void onBackPressed() {
        // Back never steps through the page history; it cancels, and super is not called, so the
        // screen closes only through finishWithResultCode.
        cancel();
    }

    @Override
    public void onAction(int action) {
        WebView web = browserView.webView;
        switch (action) {
            case BrowserControls.ButtonAction.ACTION_BACK:
                // Back and forward do nothing at the ends of the history.
                if (web.canGoBack()) web.goBack();
                break;
            case BrowserControls.ButtonAction.ACTION_FORWARD:
                if (web.canGoForward()) web.goForward();
                break;
            case BrowserControls.ButtonAction.ACTION_REFRESH:
                web.reload();
                break;
            case BrowserControls.ButtonAction.ACTION_SHARE:
                // Shares the current URL as plain text through the system chooser, with no chooser
                // title.
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, web.getUrl());
                startActivity(Intent.createChooser(share, null));
                break;
            default:
                break;
        }
    }

    @Override
    public void onTitleChanged(String title) {
        topBarContent.centerText = title;
        browserView.topBar.applyContent(topBarContent);
    }

    @Override
    public void onError(String message) {
        // A failed load only clears the progress indicator; the bottom bar buttons keep their last
        // state.
        browserView.contentView.post(new HideProgress(browserView));
    }

    @Override
    public void onPageLoaded(String url) {
        browserView.contentView.post(new HideProgress(browserView));
        // Full opacity marks a button that can act and 0.3 one that cannot; both are read again
        // after each finished page.
        browserView.bottomBar.setBackAlpha(browserView.webView.canGoBack() ? 1f : 0.3f);
        browserView.bottomBar.setForwardAlpha(browserView.webView.canGoForward() ? 1f : 0.3f);
    }
}
