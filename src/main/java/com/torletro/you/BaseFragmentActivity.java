package com.torletro.you;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the module's screens that host fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
