/*
 * Reads device facts (screen size, network type, system features, permissions, installed packages
 * and root indicators), mostly through the activity returned by ActivityTracker. Display metrics,
 * screen diagonal and screen layout are cached in static fields, with -1 or null meaning not read
 * yet. The static initializer tries to load metrics when the class loads. If no activity exists
 * then, getScreenDiagonal retries on each call until metrics appear. isTablet, isSmallDevice and
 * WebAppConfig's size tables all depend on that diagonal.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import app.upload.ActivityTracker;

import java.io.File;

public final class DeviceInfo {

    /**
     * Starts at -1 and is recomputed on every getScreenDiagonal call once display metrics exist.
     */
    public static double screenDiagonal = -1;
    /**
     * Stays -1 until a current activity is present, then holds the configuration's screenLayout
     * bits for good.
     */
    public static int screenLayout = -1;
    public static DisplayMetrics displayMetrics = null;

    static {
        // No activity may exist at class load; displayMetrics then stays null and later calls load
        // it instead.
        initDisplayMetrics();
    }

    public static final boolean hasSystemFeature(final Context context, final String name) {
        final FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo info : features) {
            // Entries with a null name, which the platform uses for OpenGL ES version entries, are
            // skipped.
            if (info.name != null && info.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isPackageInstalled(String packagename) {
        boolean found = false;
        Activity activity = ActivityTracker.getCurrentActivity();

        // With no current activity the answer is false, the same as for a package that is not
        // installed.
        if (activity != null) {
            PackageManager packageManager = activity.getPackageManager();
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, and only that
                // exception is caught.
                packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                found = true;
            } catch (PackageManager.NameNotFoundException e) {
                found = false;
            }
        }
        return found;
    }

    // check if the layout is tablet size or not
    public static boolean isTablet() {
        double diag = getScreenDiagonal();
        // With no display metrics the diagonal is -1, so the device does not count as a tablet.
        return (diag > 6.7d ? true : false);
    }

    public static final boolean hasPermission(final Context context, final String name) {
        final PackageManager pm = context.getPackageManager();
        final int ret = pm.checkPermission(name, context.getPackageName());
        return ret == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isSmallDevice() {
        // True when the diagonal is at most 5.4 inches: 5.0 gives true, 6.0 gives false, and -1
        // (no metrics) gives true.
        return !(isTablet() || getScreenDiagonal() > 5.4d);
    }

    public static boolean hasFastConnection() {
        NetworkInfo info = getActiveNetworkInfo();
        // A null result covers no activity, no connectivity service, no active network and a
        // failed lookup.
        if (info == null) {
            return false;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // GPRS, EDGE, CDMA, 1xRTT and iDEN count as slow; the listed 3G, HSPA, eHRPD and LTE
            // types count as fast; any unlisted subtype falls to false.
            switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            default:
                return false;
            }
        } else {
            return false;
        }
    }

    public static double getScreenDiagonal() {

        // Retries loading metrics in case no activity existed when the class loaded.
        initDisplayMetrics();

        if (hasDisplayMetrics()) {
            // widthPixels and densityDpi are both ints, so the quotient is taken in double: 1080 /
            // 420 gives 2.57 inches, not 2.
            double widthIn = Math.pow((double) displayMetrics.widthPixels / displayMetrics.densityDpi, 2);
            double heightIn = Math.pow((double) displayMetrics.heightPixels / displayMetrics.densityDpi, 2);
            double scrdiag1 = Math.sqrt(widthIn + heightIn);

            // xdpi and ydpi are floats, so this division is floating point without a cast.
            widthIn = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
            heightIn = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
            double scrdiag2 = Math.sqrt(widthIn + heightIn);

            screenDiagonal = (scrdiag1 + scrdiag2) / 2;
        }

        // fallback if everything else fails
        if (hasDisplayMetrics() && screenDiagonal == -1) {

            screenDiagonal = 4.5;
        }

        // Without metrics this returns whatever is cached, which is -1 until a diagonal has been
        // computed once.
        return screenDiagonal;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getScreenLayout() {

        Activity activity = ActivityTracker.getCurrentActivity();

        // Read only while an activity exists; until then -1 is returned.
        if (activity != null && screenLayout == -1) {
            screenLayout = activity.getResources().getConfiguration().screenLayout;
        }

        return screenLayout;
    }

    public static boolean hasFrontCamera() {
        // This and the next three methods dereference the current activity directly, so one must
        // be present when they are called.
        return hasSystemFeature(ActivityTracker.getCurrentActivity().getBaseContext(), PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean hasMicrophone() {
        return hasSystemFeature(ActivityTracker.getCurrentActivity().getBaseContext(), PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean hasRecordAudioPermission() {
        return hasPermission(ActivityTracker.getCurrentActivity().getBaseContext(), "android.permission.RECORD_AUDIO");
    }

    public static boolean hasCameraPermission() {
        return hasPermission(ActivityTracker.getCurrentActivity().getBaseContext(), "android.permission.CAMERA");
    }

    public static boolean isJailbroken() {
        boolean isRooted = false;

        if (Build.TAGS != null) {
            // A build tagged "test-keys" was signed with test keys rather than release keys.
            isRooted = Build.TAGS.contains("test-keys");
        }

        if (!isRooted) {
            // Another method, checks whether Superuser.apk is installed:

            try {
                File file = new File("/system/app/Superuser.apk");
                // A second check looks for a file at a fixed system path; an exception such as a
                // SecurityException counts as not rooted.
                if (file.exists()) {
                    isRooted = true;
                }
            } catch (Exception e) {
                isRooted = false;
            }
        }

        return isRooted;
    }

    public static void initDisplayMetrics() {
        // Once metrics with a positive width or height are loaded, this does nothing, so the
        // activity is queried at most until that first success.
        if (!hasDisplayMetrics()) {
            final Activity activity = ActivityTracker.getCurrentActivity();

            // Check if we have an activity available with a window manager and a default display.
            if (activity != null && activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null) {
                displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }
        }
    }

    /**
     * Tests if the current display metrics contain sane values for the width and height of the display.
     * 
     * @return True if current display metrics contain valid information, false otherwise.
     */
    public static boolean hasDisplayMetrics() {
        if (displayMetrics == null) {
            return false;
        }

        // Metrics count as valid when either width or height is positive, so a zero-filled object
        // is treated as missing and gets reloaded.
        if (displayMetrics == null || (displayMetrics.widthPixels > 0 || displayMetrics.heightPixels > 0)) {
            return true;
        }

        return false;
    }

    public static NetworkInfo getActiveNetworkInfo() {
        final Activity activity = ActivityTracker.getCurrentActivity();
        if (activity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getSystemService can return null, which is passed on as no network info.
            if (connectivityManager == null) {
                return null;
            }
            NetworkInfo result = null;
            try {
                // Without ACCESS_NETWORK_STATE this call throws; the exception is logged as a
                // warning and null is returned.
                result = connectivityManager.getActiveNetworkInfo();
            } catch (Exception e) {
                GalveraLog.logWarning("Could not fetch active network info, maybe you are missing ACCESS_NETWORK_STATE permissions.");
                result = null;
            }
            return result;
        }
        return null;
    }
}
