/*
 * Stand-in for the Facebook SDK 3.x Session (a sign-in service, not available here), with the
 * members FacebookLoginActivity reaches by reflection. No one signs in to Facebook here:
 * openForRead opens the session for the requested permissions with a token made on the spot, on
 * the main thread half a second later, where the SDK's login dialog would be answered; a login
 * dialog closed with RESULT_CANCELED before that (onActivityResult) fails it with
 * FacebookOperationCanceledException. Each state change goes to the status callbacks.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {
    static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
    public static final long LOGIN_DIALOG_MILLIS = 500;
    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<>();
    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private AccessToken token;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAccessToken() {
        return token == null ? null : token.token;
    }

    public Date getExpirationDate() {
        return token == null ? null : token.expires;
    }

    public List<String> getPermissions() {
        return token == null ? new ArrayList<String>() : new ArrayList<>(token.permissions);
    }

    public void openForRead(final OpenRequest request) {
        // This stub makes the opened session the active one. In the SDK, opening a session leaves
        // the active session unchanged until Session.setActiveSession is called.
        activeSession = this;
        change(SessionState.OPENING, null);
        // No login dialog or Facebook app is shown. After LOGIN_DIALOG_MILLIS, the stub grants the
        // requested permissions with a made-up token.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == SessionState.OPENING) {
                    token = new AccessToken(UUID.randomUUID().toString(), new Date(System.currentTimeMillis() + TOKEN_LIFETIME), request.permissions);
                    change(SessionState.OPENED, null);
                }
            }
        }, LOGIN_DIALOG_MILLIS);
    }

    public void open(AccessToken accessToken, StatusCallback callback) {
        activeSession = this;
        if (callback != null) {
            addCallback(callback);
        }
        token = accessToken;
        change(SessionState.OPENED, null);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        List<String> permissions = getPermissions();
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        token = new AccessToken(token.token, token.expires, permissions);
        change(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The stub ignores requestCode and data and only handles a cancel while opening. The SDK
        // checks the request code and reads the login result from data.
        if (state == SessionState.OPENING && resultCode == Activity.RESULT_CANCELED) {
            change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted."));
            return true;
        }
        return false;
    }

    private void change(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        List<String> permissions = new ArrayList<>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<>(permissions);
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<>(permissions);
        }
    }
}
