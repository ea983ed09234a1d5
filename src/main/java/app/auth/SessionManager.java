package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.model.User;
import app.social.ui.ActivityLauncher;
import app.upload.ActivityResultHandler;
import app.upload.SessionStore.SessionObserver;
import app.upload.ActivityTracker;
import app.upload.GalveraRequest;
import app.upload.JsonObjectListener;
import app.webapp.ClientKeys;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONObject;

/**
 * <p>
 * Manages user login session 
 * </p>
 */
public final class SessionManager {
    
    /** Global session listeners */
    public static ArrayList<SessionListener> sessionListeners = new ArrayList<>();
    /** Global session observers */
    public static ArrayList<SessionObserver> observers = new ArrayList<>();
    /** Global session instance */
    public static AccessSession current;

    /**
     * <p>
     * Create new current session. Used from inside callbacks. Saves and notifies listeners
     * </p>
     * @param session AccessSession instance
     */
    public static void setSession(AccessSession session) {
        // Current is set before notifying, so listeners that read getSession() see the new
        // session. Saving comes last.
        current = session;
        // A null error makes notifyListeners call onSession rather than onError.
        notifyListeners(null);
        saveSession();
    }

    /**
     * <p>
     * Add a new session observer.
     * </p>
     * @param observer SessionObserver instance
     */
    public static void addObserver(SessionObserver observer) {
        observers.add(observer);
    }

    /**
     * <p>
     * Remove a session observer.
     * </p>
     * @param observer SessionObserver instance
     */
    public static void removeObserver(SessionObserver observer) {
        observers.remove(observer);
    }

    /**
     * <p>
     * Add a new session listener. Listeners returning true when notified of session data/error are removed.
     * </p>
     * @param listener SessionListener instance
     */
    public static void addListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    /** 
     * <p>
     * Remove a given session listener.
     * </p>
     * @param listener SessionListener instance
     */
    public static void removeListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    /** 
     * <p>
     * Notify all listeners either about current session or error. Removes listeners
     * that return true from the notification
     * </p>
     * @param error An exception
     */
    public static void notifyListeners(Exception error) {
        synchronized (sessionListeners) {
            // Removal goes through the iterator, so listeners returning true can be dropped
            // mid-loop without a ConcurrentModificationException.
            final ListIterator<SessionListener> listeners = sessionListeners.listIterator();

            while (listeners.hasNext()) {
                final SessionListener l = listeners.next();

                final boolean remove;
                if (error != null) {
                    remove = l.onError(error);
                }
                else {
                    remove = l.onSession(current);
                }
                if (remove) {
                    listeners.remove();
                }
            }
        }
    }
    
    /**
     * <p> 
     * Start login session. Notifies given listener if session is already started.
     * Starts authorization activity
     * </p>
     * @param listener SessionListener instance
     */
    public static void login(SessionListener listener) {
        final AccessSession current = currentSession();
        if (current != null) {
            // An existing session is reported at once. The listener is not registered, and its
            // return value is ignored.
            listener.onSession(current);
            return;
        }

        // Registered before the auth activity starts, so the result callback chain can reach it
        // through notifyListeners.
        addListener(listener);

        final Intent authIntent = ActivityLauncher.intentFor(ActivityLauncher.IntentType.AUTH);
        authIntent.putExtra("client_secret", ClientKeys.clientSecret);
        authIntent.putExtra("client_id", ClientKeys.clientId);
        authIntent.putExtra("redirect_uri", ClientKeys.clientKey);

        ActivityLauncher.startActivityWithCallback(authIntent, new AuthResultCallback());
    }

    /**
     * <p>
     * Check for current login state
     * </p>
     * @return boolean true if current session is set (logged in), false otherwise
     */
    public static boolean isLoggedIn() {
        return current != null;
    }

    /**
     * <p>
     * Replace current session without saving or notifying.
     * </p>
     * @param session AccessSession instance to set as current
     * @return current AccessSession instance
     */
    public static AccessSession replaceSession(AccessSession session) {
        // UserInfoCallback uses this before setSession. Nothing is saved and no listener is told.
        current = session;
        return session;
    }
    
    /**
     * <p>
     * Save current session to shared preferences
     * </p>
     */
    public static void saveSession() {
        final String data;
        if (isLoggedIn()) {
            data = current.toJson().toString();
        }
        else {
            // When logged out, an empty string overwrites any earlier saved session.
            data = "";
        }

        // A current activity is needed to reach the preferences.
        final Activity a = ActivityTracker.getCurrentActivity();
        
        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously and blocks until the value
        // is stored.
        final SharedPreferences.Editor prefs = a.getSharedPreferences("EpAccountPrefsFile", 0).edit();
        prefs.putString("data", data);
        prefs.commit();
    }

    /**
     * <p>
     * Return current access session, if any
     * </p>
     * 
     * @return AccessSession
     */
    public static AccessSession getSession() {
        return current;
    }

    /**
     * <p>
     * Return current access session, if any
     * </p>
     * 
     * @return AccessSession
     */
    public static AccessSession currentSession() {
        return current;
    }

    /** Fetch user info with the given access token and set it as the current session */
    public static void fetchUser(String accessToken, ArrayList<String> scopes) {
        // The token is sent as a query parameter of the /me request, and the reply arrives in
        // UserInfoCallback.
        final String userUrl = GalveraRequest.buildUrl("/me", "access_token", accessToken);
        final UserInfoCallback callback = new UserInfoCallback(accessToken, scopes);
        
        GalveraRequest.send(GalveraRequest.HttpMethod.GET, userUrl, null, callback);
    }

    /**
     * <p>
     * Handle user info callbacks after auth
     * </p>
     */
    public static final class UserInfoCallback implements JsonObjectListener {
        private final String accessToken;
        private final ArrayList<String> scopes;

        public UserInfoCallback(String accessToken, ArrayList<String> scopes) {
            this.accessToken = accessToken;
            this.scopes = scopes;
        }

        @Override
        public void onSuccess(Object data) {
            final JSONObject jData = (JSONObject)data;
            // The session holds the scopes the token was granted. setSession then notifies
            // listeners and saves it.
            replaceSession(new AccessSession(new User(jData), accessToken, scopes));
            SessionManager.setSession(currentSession());
        }

        @Override
        public void onFailure(Exception exception) {
            SessionManager.notifyError(exception);
        }

        @Override
        public void onProgress(long progress) { }
    }

    public static void notifyError(Exception error) {
        notifyListeners(error);
    }

    /** 
     * <p>
     * Handle result from Authorization activity to start and fetch current user info. If token request succeeded, fetch user info
     * and set it as current session.
     * </p>
     */
    public static final class AuthResultCallback implements ActivityResultHandler {
        @Override
        public void onResult(int result, Intent intent, Bundle data) {
            // 2 means the "data" bundle entry holds the token JSON, and 1 means authorization
            // failed. Any other code except RESULT_CANCELED is ignored, so registered listeners
            // get no notification.
            switch (result) {
                case 2:
                    final String sessionData = data.getString("data");
                    try {
                        final JSONObject json = new JSONObject(sessionData);
                        final String accessToken = json.getString("access_token");

                        // A missing "scope" key throws here and fails the login even though the
                        // token was already read.
                        final String scopeStr = json.getString("scope");
                        final String[] scopeList = scopeStr.split(",");

                        final ArrayList<String> scopes = new ArrayList<String>();
                        for (final String scope : scopeList) {
                            scopes.add(scope);
                        }

                        fetchUser(accessToken, scopes);
                    }
                    catch (final Exception e) {
                        // Any parse failure reaches listeners as an error.
                        e.printStackTrace();
                        notifyError(e);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    notifyError(new Exception("Auth canceled"));
                    break;
                case 1:
                    notifyError(new Exception("Auth failed, invalid clientId/secret/redirectUri?"));
                    break;
                default:
                    break;
            }
        }
    }
}
