/*
 * Forwards the incoming intent, with its extras, action and type and CHECK_GDPR set to true, to
 * EditViewActivity, and records the cross-source extras for analytics. It finishes itself either
 * 600 ms later or when stopped, whichever comes first; finishRunnable's flag lets finish run only
 * once.
 */
package com.renvivel.ycf.activity;

import android.content.Intent;
import android.os.Bundle;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.clflurry.BaseFlurryEvent;

public final class PhotoEditorActivity extends NewBaseActivity {

    private final Runnable finishRunnable = new Runnable() {
        private boolean finished;

        @Override
        public void run() {
            if (!finished) {
                finish();
                finished = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate.
        Globals.runPendingAndClearView();

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        Intent editIntent = new Intent(getApplicationContext(), EditViewActivity.class).putExtras(getIntent());
        editIntent.putExtra("CHECK_GDPR", true);
        editIntent.setAction(intent.getAction());
        editIntent.setType(intent.getType());
        startActivity(editIntent);

        Globals.postDelayedToMainThread(finishRunnable, 600L);

        recordCrossSource(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the pending delayed post, then finishes at once.
        Globals.removeFromMainThread(finishRunnable);
        finishRunnable.run();
    }

    private static void recordCrossSource(Intent intent) {
        if (intent != null) {
            // Either extra may be null; the values are passed on as read.
            BaseFlurryEvent.setSessionSource(intent.getStringExtra("CrossType"), intent.getStringExtra("CrossId"));
        }
    }

}
