package com.renvivel.ycf.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.utility.Log;

import java.util.concurrent.Callable;

public class FetchAdvertisingId {
    public static ListenableFuture<String> fetchAdvertisingId(Context context){
        // The application context keeps the background task from holding an Activity.
        final Context appContext = context.getApplicationContext();
        final ListenableFutureTask<String> listenableFutureTask = ListenableFutureTask.create(new Callable<String>() {
            @Override
            public String call() {
                return fetchId();
            }

            public String fetchId() {
                String tempAdvertisingId = "";
                try {
                    // This call blocks and is rejected on the main thread, so it runs on the
                    // thread pool.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    if (adInfo != null) {
                        tempAdvertisingId = adInfo.getId();
                    }
                } catch (Throwable e) {
                    Log.d("FetchAdvertisingId", "fetch", e);
                }
                return tempAdvertisingId;
            }
        });


        AsyncTask.THREAD_POOL_EXECUTOR.execute(listenableFutureTask);
        return listenableFutureTask;

    }
}
