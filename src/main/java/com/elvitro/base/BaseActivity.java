package com.elvitro.base;

import android.app.Activity;

/**
 * Base of the app's own full-screen tool screens.
 */
public class BaseActivity extends Activity {
}
