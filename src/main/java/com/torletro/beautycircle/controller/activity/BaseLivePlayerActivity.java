/*
 * Abstract base for live-player screens. It inflates the layout given by the subclass right after
 * the base setup and ignores trigger callbacks.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.model.BCMTriggerParam;

public abstract class BaseLivePlayerActivity extends BaseArcMenuActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());
    }

    protected abstract int getLayoutResId();

    public void onTrigger(BCMTriggerParam param) {
        // Triggers are ignored here.
    }
}
