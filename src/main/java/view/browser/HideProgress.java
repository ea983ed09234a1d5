package view.browser;

import android.view.View;

/**
 * A Runnable to hide the progress bar.
 */
public final class HideProgress implements Runnable {

    /** The browser view. **/
    public final BrowserView browserView;

    /**
     * Instantiates a new runnable to hide the progress bar.
     *
     * @param dialog the browser view
     */
    public HideProgress(BrowserView dialog) {
        this.browserView = dialog;
    }

    @Override
    public void run() {
        // GONE removes the indicator from layout as well as from sight. Run this on the UI thread,
        // like ShowProgress.
        browserView.progressBar.setVisibility(View.GONE);
    }

}
