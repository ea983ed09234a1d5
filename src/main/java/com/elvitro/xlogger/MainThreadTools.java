/*
 * Reaches the running activities through reflection on the platform's ActivityThread, caches the
 * last one as the main activity, and uses it to run callbacks on the UI thread. S_GetAllActivitys
 * reads the private activity map. S_GetMainActivity picks from that list and stores the result in
 * the shared static o_mainActivity. S_UITherahEvent posts a callback through that activity.
 */
package com.elvitro.xlogger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主线程包装函数类
 */
public class MainThreadTools {
    /**
     * Set by S_GetMainActivity and reused while it is not destroyed.
     */
    public static Activity o_mainActivity;
    public static String TAG = "C_MainThreadTools";


    public static List<Activity> S_GetAllActivitys() {
        List<Activity> ls_activity = new ArrayList<Activity>();
        try {
            // Reads the private mActivities map of the current ActivityThread and each record's
            // activity field. Any reflection failure is printed, and whatever was collected so far
            // is returned, possibly an empty list.
            @SuppressLint("PrivateApi")
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method activityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            activityThreadMethod.setAccessible(true);
            Object activityThread = activityThreadMethod.invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Map.Entry entry : activities.entrySet()) {
                Object value = entry.getValue();
                Field activityField = value.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                ls_activity.add((Activity) activityField.get(value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ls_activity;
    }

    /**
     * 获取主activity（已缓存的, 否则取activity列表中的最后一个）; a destroyed one is looked up again.
     */
    public static Activity S_GetMainActivity() {
        Log.e(TAG, "当前线程：" + Thread.currentThread().getName());
        if (o_mainActivity != null && !o_mainActivity.isDestroyed())
            return o_mainActivity;
        List<Activity> ls_activity = S_GetAllActivitys();
        Activity lastActivity = null;
        Log.e(TAG, "当前线程activity栈size：" + ls_activity.size());
        // Walks the whole list only to log it and keep the last element in the map's iteration
        // order. An empty list leaves null, which is cached as well.
        for (int i = 0; i < ls_activity.size(); i++) {
            Log.e(TAG, "Activity列表___" + i + "_________" + ls_activity.get(i).getLocalClassName());
            lastActivity = ls_activity.get(i);
        }
        o_mainActivity = lastActivity;
        if (lastActivity == null)
            Log.e(TAG, "严重错误..........o_mainActivity==null............" + ls_activity.size());
        return lastActivity;
    }

    /**
     * 主动进入UI线程
     */
    public static void S_UITherahEvent(Message msg, final IActivityCallback callback) {
        final Activity activity = MainThreadTools.S_GetMainActivity();
        // Without an activity there is no UI thread to enter; S_GetMainActivity has logged it.
        if (activity == null) return;

        Log.e(TAG, "进入UI线程.............当前Activity............" + activity.getClass().getName());

        // runOnUiThread runs the callback at once when already on the UI thread and otherwise
        // posts it. The activity and msg are captured for the callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onCallback(activity, msg);
            }
        });
    }


}
