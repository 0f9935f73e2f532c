package com.pf.common.android;

import android.app.IntentService;
import android.content.Intent;

/**
 * An IntentService that hands on only real intents: the null one a restarted service gets is
 * dropped.
 */
public abstract class NonNullIntentService extends IntentService {
    public NonNullIntentService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent != null) {
            onHandleIntent2(intent);
        }
    }

    protected abstract void onHandleIntent2(Intent intent);
}
