/*
 * Starts app screens from whatever activity ActivityTracker reports as current, and routes their
 * results back to registered handlers. intentFor maps an IntentType to an activity class.
 * startActivityWithCallback launches it and, when a handler is given, stores that handler under a
 * fresh request code in pendingCallbacks. dispatchActivityResult later looks the code up, removes
 * it and calls the handler. All state is static and shared across callers. Helpers also launch
 * another installed package, list activities matching an intent and report whether the sharing
 * modal is showing.
 */
package app.social.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.galvera.Galvera.communication.ActivityResultReceiver;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.GalveraTextInputActivity;
import com.galvera.Galvera.view.SharingModalActivity;
import com.galvera.Galvera.view.SocialActivity;
import com.galvera.Galvera.view.auth.AuthActivity;
import com.galvera.Galvera.view.auth.OAuthActivity;
import com.galvera.Galvera.view.browser.BrowserActivity;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerActivity;

import app.device.DeviceInfo;
import app.device.GalveraLog;
import app.upload.ActivityResultHandler;
import app.upload.ActivityTracker;

import java.util.List;

/**
 * ActivityLauncher - The framework for launching activities
 */
public final class ActivityLauncher {
    /**
     * Screens intentFor can build; VIEW has no case and yields no intent.
     */
    public enum IntentType {
        SOCIAL,
        SHARING_MODAL,
        VIDEO_PLAYER,
        VIDEO_EDITOR,
        BROWSER,
        VIEW,
        AUTH,
        ADD_CONNECTION,
        TEXT_INPUT
    }

    // Last request code handed out; starts from 0
	public static int requestCounter = 0;

	/*
	 * Call-backs for started activities, keyed by request code. The request codes are always increasing.
	 */
	public static SparseArray<ActivityResultHandler> pendingCallbacks = new SparseArray<ActivityResultHandler>();


    /**
     * Returns null when there is no current activity, so callers must check. Types with no case
     * here, such as VIEW, leave the class null and also give null.
     */
    public static Intent intentFor(IntentType type) {

        Class<?> activityClass = null;

        switch (type) {
            case SOCIAL:
                activityClass = SocialActivity.class;
                break;
            case SHARING_MODAL:
                activityClass = SharingModalActivity.class;
                break;
            case VIDEO_PLAYER:
                activityClass = GalveraVideoPlayerActivity.class;
                break;
            case VIDEO_EDITOR:
                activityClass = GalveraVideoEditorActivity.class;
                break;
            case BROWSER:
                activityClass = BrowserActivity.class;
                break;
            case AUTH:
                activityClass = AuthActivity.class;
                break;
            case ADD_CONNECTION:
                activityClass = OAuthActivity.class;
                break;
            case TEXT_INPUT:
                activityClass = GalveraTextInputActivity.class;
                break;
            default:
                GalveraLog.logInfo("Unhandled intentType: " + type);
                break;
        }

        Activity activity = ActivityTracker.getCurrentActivity();
        Intent intent = null;

        if (activity != null && activityClass != null) {
            intent = new Intent(activity.getBaseContext(), activityClass);
            // Every intent built here asks the system to skip the transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        return intent;
    }

    /**
     * No handler is passed, so no request code is taken and no result is routed back.
     */
    public static void launchActivity(Intent intent) {
        ActivityTracker.getCurrentActivity();
        ActivityLauncher.startActivityWithCallback(intent, null);
    }

    /**
     * Outside GalveraBaseActivity, results come back through a ResultReceiver extra. The parcel
     * round trip puts a plain ResultReceiver into the intent that forwards over Binder to the
     * original, so the receiving side needs no custom class.
     */
    public static void startActivityWithCallback(Intent intent, ActivityResultHandler callback) {
        final Activity activity = ActivityTracker.getCurrentActivity();
        if (!(activity instanceof GalveraBaseActivity)) {
            // Posting through the main looper makes the handler run on the main thread when a
            // result arrives.
            ResultReceiver resultReceiver = new ActivityResultReceiver(new Handler(Looper.getMainLooper()), callback);
            Parcel parcel = Parcel.obtain();
            resultReceiver.writeToParcel(parcel, 0);

            // Rewinds so the copy is read from the bytes just written; the parcel is then returned
            // to the pool.
            parcel.setDataPosition(0);
            ResultReceiver receiverCopy = ResultReceiver.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            intent.putExtra("GalveraResultReceiver", receiverCopy);
        }

        if (callback != null) {
            // Pre-increment, so the first code is 1 and each handler gets a new one.
            final int rc = ++requestCounter;

            // Registered before the start call, so the code is already stored when the result
            // comes back.
            pendingCallbacks.put(rc, callback);

            try {
                if (activity instanceof Activity) {
                    activity.startActivityForResult(intent, requestCounter);
                } else {
                    // A null current activity fails the instanceof test and ends here with only a
                    // log line, while the handler stays in pendingCallbacks.
                    GalveraLog.logError("Context is not an instance of Activity");
                }

            } catch (ActivityNotFoundException anfe) {
                GalveraLog.logError("Could not find activity: " + anfe.getMessage());
            } catch (Exception e) {
                GalveraLog.logError("Error starting activity: " + e.getMessage());
            }
        } else {
            try {
                // With a null current activity this throws a NullPointerException, which the
                // generic catch logs.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                GalveraLog.logError("Could not find activity: " + anfe.getMessage());
            } catch (Exception e) {
                GalveraLog.logError("Error starting activity: " + e.getMessage());
            }
        }
    }

    /**
     * Returns false when no handler is stored under requestCode.
     */
    public static boolean dispatchActivityResult(int requestCode, int resultCode, Intent data, Bundle extras) {
        ActivityResultHandler cb = pendingCallbacks.get(requestCode);

        // no such callback found
        if (cb == null) {
            return false;
        }

        // call the callback
        pendingCallbacks.remove(requestCode);
        cb.onResult(resultCode, data, extras);

        return true;
    }

    public static boolean launchPackage(final String packageName) {
        // An installed package and a current activity are both required; otherwise the result is
        // false.
        boolean pkgSanitized = DeviceInfo.isPackageInstalled(packageName);
        final Activity activity = ActivityTracker.getCurrentActivity();
        if (pkgSanitized && activity != null) {
            PackageManager manager = activity.getPackageManager();
            final Intent intent = manager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // The start is posted to the UI thread, so true means a launch intent was found,
                // not that the activity has started.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });

                return true;
            }
        }

        return false;
    }

    public static List<ResolveInfo> queryActivities(Intent intent) {
        final Activity activity = ActivityTracker.getCurrentActivity();
        // Gives null, not an empty list, when there is no activity or no intent.
        if (activity == null || intent == null) {
            return null;
        }

        PackageManager manager = activity.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 268500992);
        return list;
    }

    public static boolean isSharingModalOpen()
    {
        Activity activity = ActivityTracker.getCurrentActivity();
        // A sharing modal that is already finishing counts as closed.
        if (activity != null
                && activity instanceof SharingModalActivity
                && !activity.isFinishing()) {
            return true;
        } else {
            return false;
        }
    }


}
