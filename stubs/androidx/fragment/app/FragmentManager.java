/*
 * Small replacement for AndroidX's FragmentManager (an AAR that no registry here serves), over
 * the framework's own fragment manager.
 */
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
