/*
 * Stand-in for the Ping++ payment SDK (a billing service, not rebuilt here). It never takes a
 * payment: every charge is answered unpaid, the way the SDK answers, through the calling
 * activity's onActivityResult with REQUEST_CODE_PAYMENT, RESULT_OK and the extras pay_result,
 * error_msg and extra_msg.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class Pingpp {
    public static boolean DEBUG = false;
    public static int REQUEST_CODE_PAYMENT = 1010;

    public static void createPayment(final Activity activity, String charge) {
        final Intent data = new Intent();
        try {
            new JSONObject(charge);
            data.putExtra("pay_result", "fail");
        } catch (JSONException | NullPointerException e) {
            data.putExtra("pay_result", "invalid");
            data.putExtra("error_msg", "invalid_charge");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onResult.setAccessible(true);
                    onResult.invoke(activity, REQUEST_CODE_PAYMENT, Activity.RESULT_OK, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
