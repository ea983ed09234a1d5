/*
 * Static helpers for views: sequential view ids, colour tinting of bitmaps, removal from the
 * parent view deferred to the main thread, and setting a background by reflection with the method
 * chosen by API level.
 */
package app.social.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.device.GalveraLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public final class ViewUtils {

    /**
     * Shared counter starting at 10000, so the first generated id is 10001; AtomicInteger keeps
     * ids unique across threads.
     */
    public static AtomicInteger idGenerator = new AtomicInteger(10000);

    public static int generateViewId() {
        return idGenerator.incrementAndGet();
    }

    /**
     * Returns null for a null source; otherwise draws the source into a new ARGB_8888 bitmap of
     * the same size through a LightingColorFilter that multiplies each RGB channel by the matching
     * channel of color.
     */
    public static Bitmap tintBitmap(Bitmap sourceBitmap, int color) {
        if (sourceBitmap != null) {
            Bitmap baseBitmap = sourceBitmap;
            Bitmap resultBitmap = Bitmap.createBitmap(baseBitmap.getWidth(),
                    baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            paint.setColorFilter(new LightingColorFilter(color, 1));
            canvas.drawBitmap(baseBitmap, 0, 0, paint);
            return resultBitmap;
        }
        return null;
    }

    /**
     * Posts the removal only if the view is attached right now; the removal itself happens later
     * on the main thread.
     */
    public static void removeFromParent(View view) {
        if (view != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            if (view.getParent() != null) {
                handler.post(new ViewUtils.RemoveViewTask(view));
            }
        }
    }

    public static void setBackgroundBitmap(View view, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        setBackgroundCompat(view, drawable);
    }

    /**
     * The method is looked up by name at run time, so the call works on every API level; if the
     * lookup or call fails, the problem is only logged and the background stays unchanged.
     */
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground is only available from API level 16 on
        String backgroundMethodName;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            backgroundMethodName = "setBackgroundDrawable";
        } else {
            backgroundMethodName = "setBackground";
        }
        try {
            Method method = View.class.getMethod(backgroundMethodName, Drawable.class);
            method.invoke(view, drawable);
        } catch (Exception e) {
            GalveraLog.logInfo("Couldn't run: " + backgroundMethodName);
        }
    }

    public static final class RemoveViewTask implements Runnable {

        /**
         * A weak reference, so a waiting removal task does not keep the view from being
         * garbage-collected.
         */
        public WeakReference<View> viewRef = null;

        public RemoveViewTask(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void run() {
            // Skips the removal if the view has already been collected; if it was detached in the
            // meantime, the removal throws and the exception is caught and logged below.
            if (viewRef != null && viewRef.get() != null) {
                try {
                    ((ViewGroup) viewRef.get().getParent()).removeView(viewRef.get());
                } catch (Exception e) {
                    GalveraLog.logInfo("Error while removing view from it's parent: " + e.getMessage());
                }
            }
        }
    }
}
