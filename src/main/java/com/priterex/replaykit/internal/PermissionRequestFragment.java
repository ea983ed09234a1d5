/*
 * Narrows the requested permissions to those still missing. If any remain, it adds a headless
 * fragment that asks for them in onCreate. When the answer arrives, the fragment removes itself
 * and calls one of the callback's two methods.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;

import java.util.ArrayList;

/**
 * Asks the user for runtime permissions from an invisible fragment and reports the answer once.
 */
public class PermissionRequestFragment extends Fragment {
    private static final int REQUEST_CODE = 7301;
    private String[] permissions;
    private IPermissionRequestCallback callback;

    /** Grants at once when nothing is missing. */
    public static void requestPermissions(Context context, ArrayList<String> permissions, IPermissionRequestCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onPermissionGrant();
            return;
        }
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        fragment.callback = callback;
        ((Activity) context).getFragmentManager().beginTransaction().add(fragment, "permissions").commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] results) {
        // Every requested permission must come back granted; an interrupted request returns empty
        // results, so the length check turns it into a deny.
        boolean granted = results.length == requested.length;
        for (int result : results) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The fragment removes itself before the callback runs, so a callback that asks again adds
        // a fresh fragment.
        getFragmentManager().beginTransaction().remove(this).commit();
        if (granted) {
            callback.onPermissionGrant();
        } else {
            callback.onPermissionDeny();
        }
    }
}
