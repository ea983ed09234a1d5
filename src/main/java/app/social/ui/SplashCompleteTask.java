/*
 * Runs on the UI thread once resetSplash posts it, putting the layout back behind its splash
 * screen.
 */
package app.social.ui;

public final class SplashCompleteTask implements Runnable {
    public final SocialLayout socialLayout;

    public SplashCompleteTask(SocialLayout socialLayout) {
        this.socialLayout = socialLayout;
    }

    @Override
    public final void run() {
        this.socialLayout.applyState(SocialLayout.OverlayState.SPLASH);
        PanelView splashScreen = this.socialLayout.splashScreen;
        if (splashScreen != null) {
            splashScreen.show();
            // Comes after applyState, which sets LOADING, so TIMEOUT is the state left showing.
            this.socialLayout.splashScreen.showState(SplashScreen.SplashState.TIMEOUT);
        }
    }
}
