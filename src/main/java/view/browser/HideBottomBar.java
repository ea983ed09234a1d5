package view.browser;

import android.view.View;

/**
 * A Runnable to hide the bottom toolbar.
 */
public final class HideBottomBar implements Runnable {

    /** The browser view. **/
    public final BrowserView browserView;

    /**
     * Instantiates a new runnable to hide the bottom toolbar.
     *
     * @param browserView the browser view
     */
    public HideBottomBar(BrowserView browserView) {
        this.browserView = browserView;
    }

    @Override
    public void run() {
        // GONE also frees the bar's layout space. Run this on the UI thread, because it changes a
        // view directly.
        browserView.bottomBar.contentView.setVisibility(View.GONE);
    }

}
