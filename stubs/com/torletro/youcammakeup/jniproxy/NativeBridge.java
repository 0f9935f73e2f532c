// Stand-in for the engine's per-task native bridge (a native decode context).
package com.torletro.youcammakeup.jniproxy;

import android.graphics.BitmapFactory;

/**
 * Stand-in for the engine's per-task native bridge (a native decode context). With no native
 * decoder behind it, it leaves the decode options as they are.
 */
public class NativeBridge {
    /** Applies this bridge's state to the decode options. */
    public void applyTo(BitmapFactory.Options options) {
    }
}
