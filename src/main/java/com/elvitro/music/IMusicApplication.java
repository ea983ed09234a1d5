/*
 * Application subclass that sets up process-wide services at startup and offers static helpers for
 * the SIM country and device identifiers. onCreate stores the singleton, and getDeviceInfo,
 * getAndroidId and getDevicesId all read that field, so they must be called only after onCreate
 * has run. attachBaseContext installs MultiDex before onCreate runs. isMainProcess lets callers
 * tell the main process from other processes of the same app.
 */
package com.elvitro.music;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import app.upload.ActivityTracker;

import com.elvitro.shortvideo.ShortVideoUtils;
import com.elvitro.xlogger.xlog.XLog;
import com.mob.MobApplication;
import com.pingplusplus.android.Pingpp;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import d.e.a.a.DeviceIds;
import d.e.a.a.OaidListener;

import java.util.Locale;

public class IMusicApplication extends MobApplication {
    private static final String TAG = "IMusicApplication";
    public static String PICTURE_DIR = "sdcard/JChatDemo/pictures/";
    private static volatile IMusicApplication instance;
    public static Context context;

    /**
     * Returns the SIM's country ISO code and falls back to the default locale's country when it is
     * null or empty, for example on a device without a SIM.
     */
    public static String getDeviceInfo() {
        TelephonyManager tm = (TelephonyManager) instance.getSystemService(TELEPHONY_SERVICE);
        String countryIso = tm.getSimCountryIso();
        return TextUtils.isEmpty(countryIso) ? Locale.getDefault().getCountry() : countryIso;
    }

    /**
     * Uses the Android ID when DeviceIds yields a non-empty one, otherwise a value from
     * DeviceIds.getRandomId.
     */
    public static String getAndroidId() {
        String androidId = DeviceIds.getAndroidId(instance);
        if (TextUtils.isEmpty(androidId)){
            androidId = DeviceIds.getRandomId();
        }
        return androidId;
    }

    /**
     * The builder is returned as it stands when requestOaid returns, so the result holds an OAID
     * or random id only if a listener callback has already run by then; otherwise it is empty.
     */
    public static String getDevicesId() {
        final StringBuilder uniqueId = new StringBuilder();
        DeviceIds.requestOaid(instance, new OaidListener() {
            @Override
            public void onOAIDGetComplete(String result) {
                uniqueId.append(result);
                // An OAID that arrives null or empty is replaced by a random id, so a completed
                // callback always leaves a value in the builder.
                if (TextUtils.isEmpty(uniqueId.toString())){
                    uniqueId.append(DeviceIds.getRandomId());
                }
            }

            @Override
            public void onOAIDGetError(Exception exception) {
                uniqueId.append(DeviceIds.getRandomId());
            }
        });

        return uniqueId.toString();
    }

    public static IMusicApplication getInstance() {
        return instance;
    }

    private void initPicasso() {
        // Picasso's memory cache gets one eighth of the heap limit in bytes; for example, a 256 MB
        // limit gives a 32 MB cache.
        int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 8);
        Picasso picasso = new Picasso.Builder(this)
                .memoryCache(new LruCache(memoryClass))
                .indicatorsEnabled(false)
                .defaultBitmapConfig(Bitmap.Config.RGB_565)
                .build();
        Picasso.setSingletonInstance(picasso);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so the base context is attached, and before onCreate, so classes from
        // secondary dex files are available to the startup code.
        MultiDex.install(this);
    }

    /**
     * check if the current process is the main process
     *
     * @return true is the main process,else false
     */
    public boolean isMainProcess() {
        final int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The first process whose pid matches decides the answer; a process whose name differs
        // from the package name, such as a ":remote" one, gives false, as does an empty list.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return getApplicationInfo().packageName.equals(processInfo.processName);
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        XLog.init(true);
        // Set before the rest of the setup, so the static helpers and MainActivity.toastMsg can
        // use it from here on.
        instance = this;
        // The video-sharing SDK needs to know the current activity.
        ActivityTracker.register(this);
        ShortVideoUtils.init(this);//视频编辑
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        initPicasso();

        Pingpp.DEBUG = false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
