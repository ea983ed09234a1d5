package view.browser;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.galvera.Galvera.view.browser.BrowserActivity;

/**
 * The bridge for communication with dynamic pages.
 */
public class BrowserBridge {
    /** The parent browser activity. **/
    public BrowserActivity browser;

    /**
     * Instantiates a new browser bridge.
     *
     * @param browser the parent browser activity
     */
    public BrowserBridge(BrowserActivity browser) {
        this.browser = browser;
    }

    /**
     * Called from Javascript with an optional data string.
     *
     * @param data the optional data string
     */
    @JavascriptInterface
    public void close(final String data) {
        // JavaScript interface methods are called off the UI thread, so the result is built and
        // the activity finished on the UI thread.
        browser.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle result = new Bundle();
                // Sends the intent's id back, or 0 when none was passed. Data may be null, and
                // end_url is the page shown at close time.
                result.putInt("id", browser.getIntent().getIntExtra("id", 0));
                result.putString("data", data);
                result.putString("end_url", browser.browserView.webView.getUrl());
                browser.finishWithResultCode(BrowserActivity.RESULT_CLOSED, result);
            }
        });
    }

}
