package com.torletro.you;

import android.app.Activity;

/**
 * Base of the module's plain screens.
 */
public class BaseActivity extends Activity {
}
