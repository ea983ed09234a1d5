/*
 * Runnable that makes the top bar's menu button visible; it changes a view, so it must run on the
 * main thread.
 */
package app.social.ui;

import android.view.View;

public final class ShowViewTask implements Runnable {

    public final SocialTopBar topBar;

    public ShowViewTask(SocialTopBar topBar) {
        this.topBar = topBar;
    }

    @Override
    public void run() {
        topBar.menuButton.setVisibility(View.VISIBLE);
    }
}
