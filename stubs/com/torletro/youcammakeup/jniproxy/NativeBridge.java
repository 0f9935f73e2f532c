package com.torletro.youcammakeup.jniproxy;

import android.graphics.BitmapFactory;

/**
 * Stand-in for the engine's per-task native bridge (a native decode context). Without a native
 * decoder it only lets a decode be cancelled through the Bitmap options it hands on.
 */
public class NativeBridge {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    /** Applies this bridge's state to the decode options. */
    public void applyTo(BitmapFactory.Options options) {
        if (cancelled) options.requestCancelDecode();
    }
}
