/*
 * Watches activity lifecycle events to keep a weak reference to the last resumed activity and to
 * detect when a Galvera screen opens or closes over the host app. Each callback first reports
 * itself to GalveraNativeBridge. Create and destroy then use isGalveraActivity, which compares the
 * given activity with the current one, to send OPEN or CLOSE to the bridge and flush queued
 * analytics. Pause, resume and close drive AnalyticsSession's active flag. register must be called
 * with the Application for any callback to run.
 */
package app.upload;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.model.RequestParams;
import app.util.GalveraBridge;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.view.GalveraBaseActivity;

import java.lang.ref.WeakReference;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {


	/**
	 * Event codes for dispatch; TAB_INDEX, TITLE and SIZE carry arguments and the others carry
	 * none.
	 */
	public interface ActivityEvent {
		int OPEN = 1;
		int CLOSE = 2;
		int TAB_INDEX = 3;
		int PAUSE = 4;
		int RESUME = 5;
		int SIZE = 6;
		int NO_ACTION = 7;
		int TITLE = 8;
	}

	/**
	 * Set by the first register call; once it is set, later register calls return at once.
	 */
	public static ActivityTracker instance;
	/**
	 * Holds the current activity
	 */
	public static WeakReference<Activity> currentActivityRef = null;

	/**
	 * While this is null, dispatch drops every event.
	 */
	public static GalveraBridge bridge;

	public static void setCurrentActivity(Activity currentActivity) {

		if (currentActivityRef != null) {
			// Clearing the old WeakReference makes anyone still holding that reference object see
			// null rather than the previous activity.
			currentActivityRef.clear();
		}

		// A weak reference, so the tracker does not keep a finished activity from being garbage
		// collected.
		currentActivityRef = new WeakReference<Activity>(currentActivity);
	}

	public static Activity getCurrentActivity() {
		if (currentActivityRef != null) {
			return currentActivityRef.get();
		}
		return null;
	}

	public static void register(Application application) {
		if (instance != null) {
			// A second registration would add the callbacks again, and each lifecycle event would
			// then be handled twice.
			return;
		}
		instance = new ActivityTracker();
		application.registerActivityLifecycleCallbacks(instance);
	}


	/**
	 * True only when activity is a GalveraBaseActivity and the last resumed activity is not. Then the launcher
	 * test always holds, since one of the two package checks is true. With no live current
	 * activity the answer is false.
	 */
	public static boolean isGalveraActivity(Activity activity) {
		if (currentActivityRef != null && currentActivityRef.get() != null) {
			String currentActivityPackageName = currentActivityRef.get().getPackageName();
			boolean isCurrentActivityGalveraBaseActivity = currentActivityRef.get() instanceof GalveraBaseActivity;
			boolean isCurrentActivityLauncher = currentActivityRef.get().isTaskRoot() ||
					currentActivityPackageName.equalsIgnoreCase("com.galvera.everyplayapp") ||
					(!currentActivityPackageName.equalsIgnoreCase("com.galvera.everyplayapp") && !(currentActivityRef.get() instanceof GalveraBaseActivity));
			if (!isCurrentActivityGalveraBaseActivity && isCurrentActivityLauncher) {
				if (activity instanceof GalveraBaseActivity) {
					return true;
				}
			}

		}
		return false;
	}

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Checked against the last resumed activity, so a GalveraBaseActivity created from another activity counts
		// as opening.
		boolean isGalveraActivity = isGalveraActivity(activity);
		GalveraNativeBridge.onActivityEvent(false, false, "onActivityCreated", activity.getClass().getName(), activity);
		if (isGalveraActivity) {
			ActivityTracker.dispatch(ActivityEvent.OPEN);
			RequestParams analyticsData = new RequestParams();
			analyticsData.put("eventType", "openGalvera");
			AnalyticsSession.flushEvents();
		}
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
		// Destroying a GalveraBaseActivity while another GalveraBaseActivity is current sends no CLOSE.
		boolean isGalveraActivity = isGalveraActivity(activity);
		GalveraNativeBridge.onActivityEvent(false, false, "onActivityDestroyed", activity.getClass().getName(), activity);
		if (isGalveraActivity) {
			ActivityTracker.dispatch(ActivityEvent.CLOSE);
			RequestParams analyticsData = new RequestParams();
			analyticsData.put("eventType", "closeGalvera");
			AnalyticsSession.flushEvents();
			// After a close the flag is false, so the next resume's initSession deletes the
			// failed-events file unless a pause sets the flag first.
			AnalyticsSession.markInactive();
		}
	}

	@Override
	public final void onActivityPaused(Activity activity) {
		GalveraNativeBridge.onActivityEvent(false, false, "onActivityPaused", activity.getClass().getName(), activity);
		// Pause sets the flag that the next resume's initSession reads; while it is set, that call
		// keeps the failed-events file.
		AnalyticsSession.markActive();
	}

	/**
	 * Payload events read args by position: TAB_INDEX needs an Integer in args[0], TITLE needs a
	 * String in args[0], and SIZE needs Integer width and height in args[0] and args[1]. A wrong
	 * type skips the bridge call, too few args throw ArrayIndexOutOfBoundsException, and NO_ACTION
	 * or an unknown code does nothing.
	 */
	public static void dispatch(int event, Object... args) {
		if (bridge != null) {
			switch (event) {
				case ActivityEvent.OPEN:
					bridge.open();
					break;
				case ActivityEvent.CLOSE:
					bridge.close();
					break;
				case ActivityEvent.RESUME:
					bridge.resume();
					break;
				case ActivityEvent.PAUSE:
					bridge.pause();
					break;
				case ActivityEvent.TAB_INDEX:
					if (args[0] instanceof Integer) {
						Integer index = (Integer) args[0];
						bridge.setTabIndex(index);
					}
					break;
				case ActivityEvent.NO_ACTION:
					break;
				case ActivityEvent.TITLE:
					if (args[0] instanceof String) {
						String title = (String) args[0];
						bridge.setTitle(title);
					}
					break;
				case ActivityEvent.SIZE:
					if (args[0] instanceof Integer && args[1] instanceof Integer) {
						// Auto-unboxing turns the checked Integer values into plain ints.
						int width = (Integer) args[0];
						int height = (Integer) args[1];
						bridge.setSize(width, height);
					}
					break;
			}
		}
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		GalveraNativeBridge.onActivityEvent(false, false, "onActivityResumed", activity.getClass().getName(), activity);
		// Within this class only resume sets the current activity, so isGalveraActivity compares
		// against the last resumed one.
		setCurrentActivity(activity);
		// initSession ends by setting sessionActive to false, so each resume uses up the flag set
		// by the pause before it.
		AnalyticsSession.initSession();
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public final void onActivityStarted(Activity activity) {
		GalveraNativeBridge.onActivityEvent(false, false, "onActivityStarted", activity.getClass().getName(), activity);
	}

	@Override
	public final void onActivityStopped(Activity activity) {
	}
}
