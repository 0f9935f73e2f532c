package com.renvivel.ycf.pages.librarypicker.photozoompage.kernel;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The AsyncTask of the image loaders, with a two-thread executor for thumbnails beside the
 * platform's serial and pooled ones.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
