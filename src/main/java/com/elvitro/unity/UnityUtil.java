package com.elvitro.unity;

import android.content.Context;
import android.content.pm.PackageManager;

import com.elvitro.Util.ToastUtil;
import com.elvitro.music.IMusicApplication;

import java.io.File;

/**
 * Helpers the game's side and the app's screens call without a context of their own.
 */
public class UnityUtil {

    public static void toastMsg(String msg) {
        ToastUtil.shortToast(IMusicApplication.getInstance(), msg);
    }

    public static void toastMsg(int resId) {
        toastMsg(IMusicApplication.getInstance().getString(resId));
    }

    public static void toastMsgLong(String msg) {
        ToastUtil.longToast(IMusicApplication.getInstance(), msg);
    }

    public static void toastMsgLong(int resId) {
        toastMsgLong(IMusicApplication.getInstance().getString(resId));
    }

    public static String getVersionName() {
        Context context = IMusicApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The external cache folder, or the internal one where there is no external storage. */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
