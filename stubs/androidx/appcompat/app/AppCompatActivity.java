/*
 * Small replacement for AndroidX AppCompat's AppCompatActivity (an AAR that no registry here
 * serves): an Activity whose support fragment manager works over the framework's fragments.
 */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
