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
            Class<?> picasso = Class.forName("com.squareup.picasso.Picasso", true, sandbox);
            Field singleton = picasso.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
