/*
 * Called by the splash screen when its retry button is clicked.
 */
package app.social.ui;

public interface SplashRetryListener {
	public void onRetry();
}
