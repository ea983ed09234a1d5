/*
 * Callback reporting only whether a login attempt succeeded.
 */
package app.social;

public interface LoginListener {
	
    public void onLoginResult(boolean succeeded);

}
