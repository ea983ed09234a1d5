/*
 * Small replacement for AndroidX's Fragment (an AAR that no registry here serves): the
 * framework's own fragment.
 */
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
