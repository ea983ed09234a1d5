/*
 * Handles calls made on the dynamic StatusCallback proxy that FacebookLoginActivity registers with
 * the SDK session, turning each session state report into an outcome for that activity. Reports
 * arriving after the activity is destroyed are ignored.
 */
package com.galvera.Galvera.communication.facebook;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class FacebookSessionCallback implements InvocationHandler {
	private final FacebookLoginActivity activity;

	public FacebookSessionCallback(FacebookLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().equalsIgnoreCase("call")) {
			Object session = args[0];
			Object sessionState = args[1];
			Exception exception = (Exception) args[2];

			if (FacebookLoginActivity.isActive(activity)) {
				Bundle resultData;
				if (FacebookLoginActivity.isUserCancelled(exception)) {
					resultData = new Bundle();
					resultData.putString("error", "User cancelled");
					activity.finishWithResultCode(Activity.RESULT_CANCELED, resultData);
				} else if (exception != null) {
					resultData = new Bundle();
					resultData.putString("error", exception.toString());
					activity.finishWithResultCode(Activity.RESULT_CANCELED, resultData);
				} else {
					String sessionStateStr = (String) FacebookLoginActivity
							.callMethod(sessionState, "name", new Object[0]);

					if (sessionStateStr == null) {
						resultData = new Bundle();
						resultData.putString("error",
								"Could not read session state");
						activity.finishWithResultCode(Activity.RESULT_CANCELED,
								resultData);

					} else if (sessionStateStr.equalsIgnoreCase("OPENED")
							|| sessionStateStr.equalsIgnoreCase("OPENED_TOKEN_UPDATED")) {
						// Reopens once for the intent's permissions when they are not all granted
						// and no login has been marked. Otherwise, e.g. after a startLogin launch
						// where loginStarted is already true, it finishes with the token. Any
						// other state name leaves the activity waiting.
						if (!FacebookLoginActivity.hasRequestedPermissions(activity,
								session) && !FacebookLoginActivity.isLoginStarted(activity)) {
							FacebookLoginActivity.markLoginStarted(activity);
							FacebookLoginActivity.reopenSession(activity);

						} else {
							FacebookLoginActivity.finishWithToken(activity);
						}

					}

				}

			}

		}

		return null;
	}


}
