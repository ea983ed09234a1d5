/*
 * Stand-in for Mob's MobApplication (ShareSDK's application base class), a social sharing
 * service that is not available here: a plain Application.
 */
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
