package host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for each test in one JVM, where a device starts a new
 * process: clear the library singletons that the application sets once per process.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
            // Before the first test there is no main looper yet, and nothing has been set either.
            if (Class.forName("android.os.Looper", true, sandbox).getMethod("getMainLooper").invoke(null) == null) return;
            clear(sandbox, "com.squareup.picasso.Picasso", "singleton");
            clear(sandbox, "app.upload.ActivityTracker", "instance");
            clear(sandbox, "app.upload.ActivityTracker", "currentActivityRef");
            clear(sandbox, "com.priterex.replaykit.ReplayKitHandler", "INSTANCE");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(ClassLoader sandbox, String className, String field) throws ReflectiveOperationException {
        Field singleton = Class.forName(className, true, sandbox).getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
