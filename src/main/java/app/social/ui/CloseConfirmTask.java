/*
 * Timer task that ends the close-confirmation window, carrying the top bar plus the state and
 * label text saved before the prompt.
 */
package app.social.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

public final class CloseConfirmTask extends TimerTask {

    public final SocialTopBar topBar;
    public final SocialTopBar.ComponentState previousState;
    public final String previousText;

    public CloseConfirmTask(final SocialTopBar topBar, final SocialTopBar.ComponentState previousState, final String previousText) {
        this.topBar = topBar;
        this.previousState = previousState;
        this.previousText = previousText;
    }

    /**
     * Runs on the Timer's own thread, so the view changes are posted to the main looper.
     */
    @Override
    public void run() {
        (new Handler(Looper.getMainLooper())).post(new RevertStateTask(this));
    }
}
