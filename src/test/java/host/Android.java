package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.galvera.Galvera.communication.upload.UploadService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * What Android does between the app's screens when Robolectric plays it: it opens the screen an
 * activity started, hands a finished screen's result back, runs the uploads the app hands to its
 * service, and delivers a finger's drag.
 */
public final class Android {
    private Android() {
    }

    /** The screen the activity started last, created and resumed; null when it started none. */
    public static Activity openStarted(Activity from) throws ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished screen's result to the activity that started it for one. */
    public static void returnResult(Activity opener, Activity finished) {
        ShadowActivity.IntentForResult request = shadowOf(opener).getNextStartedActivityForResult();
        shadowOf(opener).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Runs each upload the app has handed to UploadService, on a worker thread as the service does. */
    public static void runUploads(Application app) {
        Intent upload;
        while ((upload = shadowOf(app).getNextStartedService()) != null) {
            if (!UploadService.class.getName().equals(upload.getComponent().getClassName())) {
                continue;
            }
            final Intent job = upload;
            UploadService service = Robolectric.buildService(UploadService.class, job).create().get();
            new Thread(() -> service.onHandleIntent(job)).start();
        }
    }

    /** A finger put down at the view's top left corner, moved dx pixels to the right and lifted. */
    public static void drag(View view, float dx) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float x = action == MotionEvent.ACTION_DOWN ? 1 : 1 + dx;
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
