/*
 * Gives each task built on this base its own NativeBridge instance, created when the task is
 * constructed.
 */
package com.renvivel.ycf.pages.librarypicker;

import android.os.AsyncTask;

import com.torletro.youcammakeup.jniproxy.NativeBridge;

abstract class NativeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    final NativeBridge nativeProxy = new NativeBridge();
}
