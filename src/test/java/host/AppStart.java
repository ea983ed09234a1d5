package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's start: Robolectric plays Android. It creates the application from the manifest,
 * starts the launcher (or -Dactivity=class, with -Dextras=key=value,...), brings it to resumed,
 * then runs -Dsteps=click:id,type:id=text,... the way a user would, and after each step writes a
 * PNG of the window under target/ and prints the visible views, the latest dialog and toast, the
 * activities started and the messages the game received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        report(activity, "start");
        int n = 0;
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            String[] kv = step.split(":", 2);
            String target = kv[1], text = null;
            if (kv[0].equals("type")) {
                text = target.substring(target.indexOf('=') + 1);
                target = target.substring(0, target.indexOf('='));
            }
            View view = activity.findViewById(activity.getResources().getIdentifier(target, "id", app.getPackageName()));
            if (text != null) ((TextView) view).setText(text);
            else view.performClick();
            ShadowLooper.idleMainLooper();
            report(activity, "step" + (++n) + "-" + kv[0] + "-" + target);
        }
    }

    private static void report(Activity activity, String label) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + label + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printViews(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        Intent started;
        while ((started = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("  started: " + started + " " + started.getExtras());
        }
        synchronized (UnityPlayer.sentMessages) {
            for (String message : UnityPlayer.sentMessages) System.out.println("  game got: " + message);
            UnityPlayer.sentMessages.clear();
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", activity.getClass().getSimpleName() + "-" + label + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screen: " + png.getAbsolutePath());
        }
    }

    private static void printViews(View view, String indent) {
        if (!view.isShown()) return;
        String id = "";
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException unnamed) {
                id = String.valueOf(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent + "  ");
        }
    }
}
