/*
 * A callback handed an activity together with a message for it.
 */
package com.elvitro.xlogger;

import android.app.Activity;
import android.os.Message;

public interface IActivityCallback {
    void onCallback(Activity activity, Message msg);
}
