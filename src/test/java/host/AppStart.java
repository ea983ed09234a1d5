/*
 * A single Robolectric test that works as a scriptable runner rather than a check: it asserts
 * nothing, and its output is the console report and the PNG files. start builds the launcher
 * activity and, optionally, a second activity from system properties, then hands each step to
 * step(). After each step, report drains state that outlives a single step (started intents, the
 * game's message list, the toast count and the latest dialog), so each report shows only what
 * happened since the one before. The static fields lastDialog and toasts carry that state from
 * report to report. A step that throws is printed, and the run goes on with the next step.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * The host's start: Robolectric plays Android. It creates the application from the manifest,
 * starts the launcher (and on it -Dactivity=class, with -Dextras=key=value,...; a number is an int extra), brings it to
 * resumed, then runs -Dsteps=click:id;type:id=text;... (see step()) the way a user would, and after each step writes a
 * PNG of the window under target/ and prints the visible views, the latest dialog and toast, the
 * activities started and the messages the game received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * A dialog that stays showing is listed only in the first report after it appears, though it
     * is drawn into every PNG while it shows.
     */
    private static Dialog lastDialog;
    /**
     * The toast count seen at the last report; a higher count means new toasts, but only the
     * latest one's text is printed, even if several appeared.
     */
    private static int toasts;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app starts at its launcher, the game's screen; other screens open on top of it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // activityClass turns the launcher intent, which may resolve to an alias, into the class
        // to build.
        Activity activity = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // When -Dactivity is given, every step and report from here on targets that second
        // activity instead of the launcher.
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            Intent intent = new Intent().setClassName(app, name);
            for (String pair : System.getProperty("extras", "").split(",")) {
                // Values of one to nine digits with an optional minus fit an int: "level=3" gives
                // int 3, "name=abc" and "id=1234567890" (ten digits) give strings, and a pair with
                // no '=' or starting with '=' is skipped, as is the empty pair from an unset
                // property.
                int eq = pair.indexOf('=');
                String value = pair.substring(eq + 1);
                if (eq > 0 && value.matches("-?\\d{1,9}")) intent.putExtra(pair.substring(0, eq), Integer.parseInt(value));
                else if (eq > 0) intent.putExtra(pair.substring(0, eq), value);
            }
            activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        }
        report(activity, "start");
        // Empty entries, such as one after a trailing ';', are skipped; each step is split only at
        // its first ':', so "type:msg=a:b" keeps "msg=a:b" as its argument.
        String[] steps = System.getProperty("steps", "").split(";");
        for (int n = 0; n < steps.length; n++) {
            String step = steps[n];
            if (step.isEmpty()) continue;
            String[] kv = step.split(":", 2);
            try {
                step(activity, kv[0], kv.length > 1 ? kv[1] : "");
                // Ten rounds of idling and 50 ms sleeps give about half a second of real time, in
                // which results posted back to the main looper from worker threads are run.
                for (int i = 0; i < 10; i++) { // lets work handed to other threads answer
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // Reflective calls in js steps wrap what the bridge throws, so the cause is
                // printed instead of the wrapper.
                System.out.println("  " + step + " threw " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // Labels are numbered from 1 and count skipped empty steps too: "click:a;;back" gives
            // step1-click and step3-back.
            report(activity, "step" + (n + 1) + "-" + kv[0]);
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // For an alias, targetActivity names the real class, which is what Class.forName needs.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        return Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
    }

    /**
     * click:id, longclick:id, type:id=text, back, wait:ms, volume:n (music volume keys),
     * broadcast:action?key=value&...; and what the web engine does for a page:
     * link:url (the page navigates: the WebViewClient decides; a page it lets load finishes) and
     * js:Name.method(a|b) (the page's script calls an interface added to the WebView).
     */
    private static void step(Activity activity, String kind, String arg) throws Exception {
        if (kind.equals("wait")) { // lets time pass on the main thread
            // Advances the main looper's clock by the given milliseconds, running the tasks that
            // fall due.
            ShadowLooper.idleMainLooper(Long.parseLong(arg), TimeUnit.MILLISECONDS);
        } else if (kind.equals("volume")) { // the volume keys: the music volume, and the settings change it makes
            ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(arg), 0);
            // The notification reaches observers registered on the volume_music setting, as a
            // device's volume keys would.
            activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        } else if (kind.equals("broadcast")) { // broadcast:action?key=value&key=value (numbers as ints)
            // "com.x.GO?count=5&name=a" sends action com.x.GO with int extra count 5 and string
            // extra name "a"; a pair without '=' throws at kv[1], and the caller prints it.
            Intent intent = new Intent(arg.split("\\?")[0]);
            if (arg.contains("?")) {
                for (String pair : arg.substring(arg.indexOf('?') + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv[1].matches("-?\\d{1,9}")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    else intent.putExtra(kv[0], kv[1]);
                }
            }
            activity.sendBroadcast(intent);
        } else if (kind.equals("back")) {
            // Both halves of the key press are sent, as a real key produces both.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (kind.equals("link") || kind.equals("js")) {
            // Takes the first WebView in a depth-first walk of the window; with none, the step
            // throws and is reported as thrown.
            WebView web = find(activity.getWindow().getDecorView(), WebView.class);
            ShadowWebView shadow = Shadows.shadowOf(web);
            if (kind.equals("link")) {
                // If the client takes over the URL, nothing loads; otherwise the URL is loaded and
                // the finished callback is called by hand for that page.
                if (!shadow.getWebViewClient().shouldOverrideUrlLoading(web, arg)) {
                    web.loadUrl(arg);
                    shadow.getWebViewClient().onPageFinished(web, arg);
                }
                System.out.println("  page at: " + shadow.getLastLoadedUrl());
                return;
            }
            // "js:Bridge.open(a|7)" looks up interface Bridge and calls open with "a" and 7 when
            // the parameter is an int; the -1 limit keeps empty arguments, so "()" gives one empty
            // argument, and every public method with that name and count is invoked.
            Object bridge = shadow.getJavascriptInterface(arg.substring(0, arg.indexOf('.')));
            String method = arg.substring(arg.indexOf('.') + 1, arg.indexOf('('));
            String inner = arg.substring(arg.indexOf('(') + 1, arg.lastIndexOf(')'));
            String[] args = inner.split("\\|", -1);
            for (Method m : bridge.getClass().getMethods()) {
                if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
                }
                m.invoke(bridge, values);
            }
        } else {
            // Any other kind targets a view by resource id name: type sets text even on a hidden
            // view, longclick and any unknown kind (so "tap:ok" clicks ok) act only when the view
            // is shown.
            String target = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            View view = activity.findViewById(activity.getResources().getIdentifier(target, "id", activity.getPackageName()));
            if (kind.equals("type")) ((TextView) view).setText(arg.substring(arg.indexOf('=') + 1));
            else if (!view.isShown()) System.out.println("  " + target + " is not shown");
            else if (kind.equals("longclick")) view.performLongClick();
            else view.performClick();
        }
    }

    /**
     * Depth-first in child order, returning the first match, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void report(Activity activity, String label) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + label + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printViews(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs are compared by identity, so a reopened dialog object is listed again.
        if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
            lastDialog = dialog;
            System.out.println("  dialog:");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        Intent started;
        // Draining the queue prints each started intent once and leaves it empty for the next
        // report.
        while ((started = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("  started: " + started + " " + started.getExtras());
        }
        // The list is read and cleared in one block holding its lock, so each report prints only
        // messages since the previous one.
        synchronized (UnityPlayer.sentMessages) {
            for (String message : UnityPlayer.sentMessages) System.out.println("  game got: " + message);
            UnityPlayer.sentMessages.clear();
        }
        // Before layout the root has zero size, and no PNG is written.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialog != null && dialog.isShowing()) { // the dialog's window, centred over the screen
                View top = dialog.getWindow().getDecorView();
                // Centring: a 1080x1920 screen and a 900x600 dialog give a shift of (90, 660).
                canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
            }
            // Written under target/ relative to the working directory, named after the activity
            // and label, and overwritten on the next run.
            File png = new File("target", activity.getClass().getSimpleName() + "-" + label + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screen: " + png.getAbsolutePath());
        }
    }

    private static void printViews(View view, String indent) {
        // isShown also checks ancestors, so a hidden view's whole subtree is left out.
        if (!view.isShown()) return;
        String id = "";
        // NO_ID and other non-positive ids are not printed; an id with no resource name throws,
        // and its number is printed instead.
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException unnamed) {
                id = String.valueOf(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof WebView ? " " + Shadows.shadowOf((WebView) view).getLastLoadedUrl() : "";
        System.out.println(indent + view.getClass().getName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent + "  ");
        }
    }
}
