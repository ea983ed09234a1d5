/*
 * Drives a login through the Facebook SDK and reaches every SDK class by name through reflection,
 * so missing classes turn into null or false results rather than link errors. startLogin launches
 * this activity with type "login". onCreate then builds or reuses a session, registers a proxy
 * status callback and opens the session for reading. Any other type reopens a session from a token
 * and permission list passed in the intent. State changes come back through
 * FacebookSessionCallback, which calls finishWithToken or reopenSession. The session and
 * statusCallback fields are shared across these steps, and the caller gets back a Bundle holding
 * the token, expiry and scopes.
 */
package com.galvera.Galvera.communication.facebook;

import com.galvera.Galvera.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.galvera.Galvera.view.GalveraBaseActivity;

import app.upload.ActivityResultHandler;
import app.upload.ActivityTracker;
import app.upload.GalveraRequest;
import app.upload.JsonObjectListener;
import app.social.LoginListener;
import app.social.SocialAuthCallback;
import app.webapp.WebAppConfig;
import app.social.ui.ActivityLauncher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginActivity extends GalveraBaseActivity {
	/**
	 * Passed to the session's onActivityResult in place of the request code the activity actually
	 * receives.
	 */
	private static final int REQUEST_AUTHORIZE = 64206;
	/**
	 * Cleared in onDestroy; FacebookSessionCallback reads it through isActive and ignores state
	 * reports once it is false.
	 */
	public boolean active = true;
	/**
	 * Set when onCreate starts a fresh login or when the callback first reopens a session. Once it
	 * is true, an opened session finishes with its token instead of being reopened again.
	 */
	public boolean loginStarted = false;
	/**
	 * Session built by this activity; when non-null it takes precedence over the SDK's global
	 * active session in getActiveSession.
	 */
	public Object session;
	/**
	 * Proxy registered with the session; non-null makes addStatusCallback return at once instead
	 * of registering a second one.
	 */
	public Object statusCallback;

	/**
	 * Filled by finishWithToken just before the result is returned.
	 */
	public String accessToken;
	public long expiresAt;
	public String scopes;

	/**
	 * Reads a static int field from a generated resource class by name, e.g. R.string's app_id.
	 * Returns -1 if the field is missing or unreadable.
	 */
	public static int getResourceId(Class<?> layoutOrString, String name) {
		int resourceId = -1;
		try {
			java.lang.reflect.Field idField = layoutOrString.getField(name);
			if (idField != null) {
				resourceId = idField.getInt(null);
			}
		} catch (Exception e) {
		}
		return resourceId;
	}

	/**
	 * Reads the id from the manifest meta-data. A missing meta-data bundle surfaces as a
	 * NullPointerException and, like an unknown package, yields null.
	 */
	public final String getAppId() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			return bundle.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Lookup order is WebAppConfig, then the app's own "app_id" string,
	 * then manifest meta-data. The first non-null value wins; the result is null if all three
	 * fail.
	 */
	public final String resolveAppId() {
		String appId = WebAppConfig.getUrl("kGalveraFacebookAppId");
		if (appId != null) {
			return appId;
		}

		int resourceId = getResourceId(R.string.class, "app_id");
		if (resourceId != -1) {
			appId = getResources().getString(resourceId);
		}

		if (appId == null) {
			appId = getAppId();
		}

		return appId;
	}

	/**
	 * Resolves an enum constant through the enum's static valueOf(String). A missing class gives
	 * null, and an unknown constant name makes valueOf throw, which invokeStatic also turns into
	 * null.
	 */
	public static Object enumValue(String className, String name) {
		Object value = null;
		Class<?> enumClass = null;
		try {
			enumClass = Class.forName(className);
			value = invokeStatic(enumClass, "valueOf", name);
		} catch (NoClassDefFoundError e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
		return value;
	}

	public static Class<?> loadClass(String className) {
		Class<?> clazz;
		try {
			clazz = Class.forName(className);
		} catch (NoClassDefFoundError e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
		return clazz;
	}

	/**
	 * Matches a public static method on the runtime class of the first argument only, so it suits
	 * one-argument methods whose parameter type is exactly that class. Any failure, including
	 * being called with no arguments, is printed and yields null.
	 */
	public static Object invokeStatic(Class<?> callee, String methodName, Object... params) {
		try {
			// only the type of the first parameter is used for the lookup
			Class<?>[] paramTypes = new Class[1];
			paramTypes[0] = params[0].getClass();
			java.lang.reflect.Method method = callee.getMethod(methodName, paramTypes);
			return method.invoke(null, params);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same single-argument lookup as invokeStatic, but on an instance. Returns whether
	 * the call completed without throwing and discards the method's own return value.
	 */
	public static boolean invokeMethodQuietly(Object callee, String methodName, Object... params) {
		try {
			// only the type of the first parameter is used for the lookup
			Class<?>[] paramTypes = new Class[1];
			paramTypes[0] = params[0].getClass();
			java.lang.reflect.Method method = callee.getClass().getMethod(methodName, paramTypes);
			method.invoke(callee, params);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Matches a public method on the exact runtime classes of all arguments, so a call with no
	 * arguments, such as build or getPermissions, finds the zero-parameter method. An exception
	 * thrown inside the target is unwrapped and printed, and every failure returns null.
	 */
	public static Object invokeMethod(Object callee, String methodName, Object... params) {
		Object returnValue = null;
		try {
			Class<?>[] paramTypes = new Class[params.length];
			for (int i = 0, ii = 0; i < params.length; ++i, ++ii) {
				paramTypes[ii] = params[i].getClass();
			}
			java.lang.reflect.Method method = callee.getClass().getMethod(methodName, paramTypes);
			returnValue = method.invoke(callee, params);
		} catch (InvocationTargetException e) {
			e.getTargetException().printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	/**
	 * Creates a new session and opens it with the given access token.
	 */
	public final Object openSession(String accessToken) {
		// Builds a session with the resolved app id and stores it as the current session. It then
		// opens that session with a token made from the given string; the open call itself
		// receives a null callback. Any reflective failure yields null.
		Object sdkSession = null;
		try {
			Class<?> builderClass = loadClass("com.facebook.Session$Builder");

			Object builder = null;
			try {
				java.lang.reflect.Constructor<?> builderConstructor = builderClass.getConstructor(Context.class);
				builder = builderConstructor.newInstance(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (builder == null) {
				return null;
			}

			boolean statusCheck;
			statusCheck = invokeMethodQuietly(builder, "setApplicationId", resolveAppId());
			if (!statusCheck) {
				return null;
			}

			sdkSession = invokeMethod(builder, "build");
			session = sdkSession;
			// Must follow the assignment to session, because addStatusCallback registers on
			// whatever getActiveSession returns.
			addStatusCallback();

			java.lang.reflect.Method openMethod = loadClass("com.facebook.Session")
					.getMethod("open",
							loadClass("com.facebook.AccessToken"),
							loadClass("com.facebook.Session$StatusCallback")
					);
			Object accessToken1 = createAccessToken(accessToken);
			Object statusCallback1 = null;
			openMethod.invoke(sdkSession, accessToken1, statusCallback1);

		} catch (InvocationTargetException e) {
			e.getTargetException().printStackTrace();
			sdkSession = null;
		} catch (Exception e) {
			e.printStackTrace();
			sdkSession = null;
		}
		return sdkSession;
	}


	/**
	 * Runs the same builder steps as openSession without opening. On success the new session
	 * becomes the one getActiveSession returns; null means the builder, app id or build step
	 * failed.
	 */
	public final Object createSession() {
		Object sdkSession;
		Class<?> builderClass;
		builderClass = loadClass("com.facebook.Session$Builder");

		Object builder = null;
		try {
			java.lang.reflect.Constructor<?> builderConstructor = builderClass.getConstructor(Context.class);
			builder = builderConstructor.newInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (builder == null) {
			return null;
		}

		boolean statusCheck;
		// A null app id makes the lookup fail on its first argument, so this returns false and no
		// session is built.
		statusCheck = invokeMethodQuietly(builder, "setApplicationId", resolveAppId());
		if (!statusCheck) {
			return null;
		}

		sdkSession = invokeMethod(builder, "build");
		if (sdkSession == null) {
			return null;
		}

		session = sdkSession;

		return sdkSession;
	}

	/**
	 * Wraps FacebookSessionCallback in a dynamic proxy implementing the SDK's StatusCallback
	 * interface and adds it to the current session. Returns true when a callback already exists,
	 * and false on any failure, including having no current session.
	 */
	public final boolean addStatusCallback() {
		Object activeSession = getActiveSession();
		try {
			if (statusCallback != null) {
				// already added
				return true;
			}

			Object mdStatusCallback = null;
			Class<?> statusCallbackClass = loadClass("com.facebook.Session$StatusCallback");
			if (statusCallbackClass != null) {
				mdStatusCallback = Proxy
						.newProxyInstance(statusCallbackClass.getClassLoader(), new Class[]{statusCallbackClass},
								new FacebookSessionCallback(this));
				statusCallback = mdStatusCallback;
			}

			java.lang.reflect.Method addMethod = activeSession.getClass().getMethod("addCallback", loadClass("com.facebook.Session$StatusCallback"));
			addMethod.invoke(activeSession, mdStatusCallback);
		} catch (InvocationTargetException e) {
			e.getTargetException().printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Removes the proxy from the current session and clears the field, so a later
	 * addStatusCallback builds a new one. Returns false, leaving the field set, if there is no
	 * session or the call fails.
	 */
	public final boolean removeStatusCallback() {
		Object activeSession = getActiveSession();
		Object statusCallbackObj = statusCallback;
		try {
			java.lang.reflect.Method addCallbackMethod = activeSession.getClass().getMethod("removeCallback", loadClass("com.facebook.Session$StatusCallback"));
			addCallbackMethod.invoke(activeSession, statusCallbackObj);
			statusCallback = null;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Prefers the session built by this activity; otherwise asks the SDK class for its global
	 * active session, which may be null.
	 */
	public final Object getActiveSession() {
		if (session != null) {
			return session;
		}

		Class<?> sessionClass = loadClass("com.facebook.Session");
		if (sessionClass == null) {
			return null;
		}

		try {
			java.lang.reflect.Method getActiveSessionMethod = sessionClass.getMethod("getActiveSession");
			Object rv = getActiveSessionMethod.invoke(null);
			return rv;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Treats a missing session as closed, so that onCreate builds one. Otherwise reads
	 * getState().isClosed(), and returns false if the state cannot be read.
	 */
	public final boolean isSessionClosed() {
		Object activeSession = getActiveSession();
		if (activeSession == null) {
			return true;
		}

		try {
			java.lang.reflect.Method getStateMethod = activeSession.getClass().getMethod("getState");
			Object sessionState = getStateMethod.invoke(activeSession);

			java.lang.reflect.Method isClosedMethod = sessionState.getClass().getMethod("isClosed");
			Object rv = isClosedMethod.invoke(sessionState);

			if (rv != null && rv instanceof Boolean) {
				return (Boolean) rv;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * A missing session or a failed reflective call counts as not opened.
	 */
	public final boolean isSessionOpened() {
		Object activeSession = getActiveSession();
		if (activeSession == null) {
			return false;
		}

		try {
			java.lang.reflect.Method isOpenedMethod = activeSession.getClass().getMethod("isOpened");
			Object rv = isOpenedMethod.invoke(activeSession);

			if (rv != null && rv instanceof Boolean) {
				return (Boolean) rv;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Builds an open request bound to this activity, which onCreate passes to openForRead. Returns
	 * null if the class or constructor is missing.
	 */
	public final Object newOpenRequest() {
		Class<?> requestClass = loadClass("com.facebook.Session$OpenRequest");
		if (requestClass == null) {
			return null;
		}

		try {
			Object rv = requestClass.getConstructor(Activity.class).newInstance(this);
			return rv;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Wraps the permission names in a list for the SDK's new-permissions request; reopenSession
	 * passes the intent's permissions array.
	 */
	public final Object newPermissionsRequest(String[] permissions) {
		Class<?> requestClass = loadClass("com.facebook.Session$NewPermissionsRequest");
		if (requestClass == null) {
			return null;
		}
		final List permissionsList = Arrays.asList(permissions);
		try {
			java.lang.reflect.Constructor<?> requestConstructor = requestClass.getConstructor(Activity.class, List.class);
			Object rv = requestConstructor.newInstance(this, permissionsList);

			return rv;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sets the fixed read permission list on an open request. Returns false if the request has no
	 * setPermissions(List) method or the call throws.
	 */
	public static boolean setReadPermissions(Object request) {
		final String[] permissions = {"public_profile"};

		try {
			java.lang.reflect.Method setPermissionsMethod = request.getClass().getMethod("setPermissions", List.class);
			final List permissionsList = Arrays.asList(permissions);
			setPermissionsMethod.invoke(request, permissionsList);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Wraps an existing token string in an SDK token with null expiry and permission arguments and
	 * the WEB_VIEW source. Returns null on failure, including a missing class.
	 */
	public static Object createAccessToken(String accessToken) {
		Class<?> tokenClass = loadClass("com.facebook.AccessToken");
		try {
			java.lang.reflect.Method createFromExistingAccessTokenMethod = tokenClass.getMethod("createFromExistingAccessToken",
					String.class, Date.class, Date.class, loadClass("com.facebook.AccessTokenSource"), List.class);
			Object rv = createFromExistingAccessTokenMethod
					.invoke(null, accessToken, null, null, enumValue("com.facebook.AccessTokenSource", "WEB_VIEW"), null);
			return rv;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Expects an opened session and copies its token, expiry as epoch milliseconds and granted
	 * permissions into the result Bundle. Scopes become one comma-joined string, e.g.
	 * [public_profile, email] gives "public_profile,email", which startLogin hands to its
	 * callback. The same list also goes out as a string array.
	 */
	public final void finishWithToken() {
		Object session = getActiveSession();

		accessToken = (String) invokeMethod(session, "getAccessToken");
		expiresAt = ((Date) invokeMethod(session, "getExpirationDate")).getTime();

		Bundle resultData = new Bundle();
		resultData.putString("access_token", accessToken);
		resultData.putLong("expires_at", expiresAt);
		scopes = TextUtils.join(",", (List<String>) invokeMethod(session, "getPermissions"));
		resultData.putString("scopes", scopes);
		List<String> permissions = (List<String>) invokeMethod(session, "getPermissions");
		resultData.putStringArray("permissions", permissions.toArray(new String[0]));

		finishWithResultCode(Activity.RESULT_OK, resultData);
	}


	/**
	 * Serves the non-login path and is also reached from the status callback, taking the token and
	 * permissions from the launching intent. With no current session it opens one from the token.
	 * Otherwise it attaches the status callback and asks the current session for those permissions
	 * as publish permissions, so the outcome comes back through the callback.
	 */
	public final void reopenSession() {
		Intent intent = getIntent();
		String accessToken = intent.getStringExtra("access_token");
		String[] permissions = intent.getStringArrayExtra("permissions");
		Object request = newPermissionsRequest(permissions);
		if (request == null) {
			return;
		}

		Object activeSession = getActiveSession();
		if (activeSession == null) {
			openSession(accessToken);
			return;
		}

		addStatusCallback();
		invokeMethodQuietly(activeSession, "requestNewPublishPermissions", request);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Class<?> sessionClass = loadClass("com.facebook.Session");
			Method onActivityResultMethod = sessionClass.getMethod("onActivityResult",
					Activity.class, int.class, int.class, Intent.class);
			onActivityResultMethod.invoke(getActiveSession(), this, REQUEST_AUTHORIZE, resultCode, data);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.getTargetException().printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// startLogin sets the type "login"; any other value takes the reopen path.
		String type = getIntent().getStringExtra("type");
		if (type.equals("login")) {
			// Marks the login, so the status callback finishes with the token on open instead of
			// reopening for more permissions.
			loginStarted = true;
			Object session;
			// createSession stores the new session in the field, so the checks below act on it.
			if (isSessionClosed()) {
				session = createSession();
				if (session == null) {
					Bundle resultData = new Bundle();
					resultData.putString("error", "Could not construct new active session");
					finishWithResultCode(Activity.RESULT_CANCELED, resultData);
					return;
				}
			}

			// An already opened session is returned at once without starting a login.
			if (isSessionOpened()) {
				finishWithToken();
				return;
			}

			// Registered before openForRead, so state changes from the open reach
			// FacebookSessionCallback.
			addStatusCallback();

			// Each step below runs only if the previous one succeeded. The first failure skips the
			// rest and finishes with RESULT_CANCELED.
			boolean sessionOk = true;
			Object request = newOpenRequest();
			if (request == null) {
				sessionOk = false;
			}

			if (sessionOk) {
				Object defaultAudience = enumValue("com.facebook.SessionDefaultAudience", "FRIENDS");
				if (defaultAudience == null) {
					sessionOk = false;
				} else {
					sessionOk = invokeMethodQuietly(request, "setDefaultAudience", defaultAudience);
				}
			}

			if (sessionOk) {
				Object loginBehavior = enumValue("com.facebook.SessionLoginBehavior", "SSO_WITH_FALLBACK");
				if (loginBehavior == null) {
					sessionOk = false;
				} else {
					sessionOk = invokeMethodQuietly(request, "setLoginBehavior", loginBehavior);
				}
			}

			if (sessionOk) {
				sessionOk = setReadPermissions(request);
			}

			if (sessionOk) {
				Object activeSession = getActiveSession();
				if (activeSession == null) {
					sessionOk = false;
				} else {
					sessionOk = invokeMethodQuietly(activeSession, "openForRead", request);
				}
			}

			// On success nothing finishes here; the activity stays up until the status callback
			// reports a state.
			if (!sessionOk) {
				Bundle resultData = new Bundle();
				resultData.putString("error", "Could not open active session");
				finishWithResultCode(Activity.RESULT_CANCELED, resultData);
			}
		} else {
			reopenSession();
		}
	}


	@Override
	public void onDestroy() {
		// Unregistering and clearing active make any later callback a no-op through isActive.
		removeStatusCallback();
		active = false;
		super.onDestroy();
	}

	public static boolean isActive(FacebookLoginActivity activity) {
		return activity.active;
	}

	/**
	 * True only when the SDK's cancellation exception class exists and the exception is an
	 * instance of it; a null exception gives false.
	 */
	public static boolean isUserCancelled(Exception exception) {
		Class<?> canceledExceptionClass = loadClass("com.facebook.FacebookOperationCanceledException");
		if (canceledExceptionClass != null) {
			return canceledExceptionClass.isInstance(exception);
		} else {
			return false;
		}
	}

	/**
	 * True only when every permission in the intent's permissions extra appears in the session's
	 * granted list. With no such extra, as in a startLogin launch, it returns false.
	 */
	public static Boolean hasRequestedPermissions(FacebookLoginActivity activity, Object facebookSession) {
		String[] permissions = activity.getIntent().getStringArrayExtra("permissions");
		if (permissions == null) {
			return false;
		}

		final List grantedPermissions = (List) invokeMethod(
				facebookSession, "getPermissions");

		for (String permission : permissions) {
			if (grantedPermissions.indexOf(permission) == -1) {
				return false;
			}
		}

		return true;
	}

	public static boolean isLoginStarted(FacebookLoginActivity activity) {
		return activity.loginStarted;
	}

	public static boolean markLoginStarted(FacebookLoginActivity activity) {
		activity.loginStarted = true;
		return true;
	}

	/**
	 * These static wrappers let FacebookSessionCallback reach the activity's state and steps.
	 */
	public static void reopenSession(FacebookLoginActivity activity) {
		activity.reopenSession();
	}

	public static void finishWithToken(FacebookLoginActivity activity) {
		activity.finishWithToken();
	}

	public static Object callMethod(Object callee, String methodName, Object[] params) {
		return invokeMethod(callee, methodName, params);
	}

	/**
	 * Tests for the SDK by whether its session class can be loaded.
	 */
	public static boolean isFacebookSdkAvailable() {
		return loadClass("com.facebook.Session") != null;
	}

	/**
	 * Asks the server whether the SDK is enabled for the current game. A missing field, an
	 * unparsable value or a failed request all report false to the listener.
	 */
	public static void checkFacebookSdkEnabled(final LoginListener listener) {
		GalveraRequest.send(GalveraRequest.HttpMethod.GET, "/games/current?fields=facebook_sdk_enabled", null, new JsonObjectListener() {
			@Override
			public final void onProgress(long value) {
			}

			@Override
			public final void onSuccess(Object response) {
				JSONObject json = (JSONObject) response;
				json.toString();
				try {
					boolean sdkEnabled = json.has("facebook_sdk_enabled") && json.getBoolean("facebook_sdk_enabled");
					listener.onLoginResult(sdkEnabled);
				} catch (JSONException e) {
					listener.onLoginResult(false);
				}
			}

			@Override
			public final void onFailure(Exception e) {
				listener.onLoginResult(false);
			}
		});
	}


	/**
	 * Launches this activity with type login from the activity ActivityTracker reports as current,
	 * then maps its result. RESULT_OK passes the token, expiry and scopes to onLoginSuccess, and
	 * RESULT_CANCELED wraps the error string in an exception for onLoginFailure. Any other code is
	 * ignored.
	 */
	public static void startLogin(final SocialAuthCallback callback) {
		Intent intent = new Intent(ActivityTracker.getCurrentActivity(), FacebookLoginActivity.class);
		intent.putExtra("type", "login");
		ActivityLauncher.startActivityWithCallback(intent, new ActivityResultHandler() {
			@Override
			public final void onResult(int resultCode, Intent intent, Bundle resultData) {
				switch (resultCode) {
					case Activity.RESULT_OK:
						callback.onLoginSuccess(SocialAuthCallback.SocialNetwork.FACEBOOK, resultData.getString("access_token"), resultData.getLong("expires_at"), resultData.getString("scopes"));
						break;
					case Activity.RESULT_CANCELED:
						callback.onLoginFailure(SocialAuthCallback.SocialNetwork.FACEBOOK, new Exception(resultData.getString("error")));
						break;
				}
			}
		});
	}
}
