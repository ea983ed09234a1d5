package view.browser;

import android.view.View;

/**
 * A Runnable to show the progress bar.
 */
public final class ShowProgress implements Runnable {

    /** The browser view. **/
    public final BrowserView browserView;

    /**
     * Instantiates a new runnable to show the progress bar.
     *
     * @param browserView the browser view
     */
    public ShowProgress(BrowserView browserView) {
        this.browserView = browserView;
    }

    @Override
    public void run() {
        // This changes a view directly, so post it to the UI thread instead of running it from a
        // background thread.
        browserView.progressBar.setVisibility(View.VISIBLE);
    }

}
