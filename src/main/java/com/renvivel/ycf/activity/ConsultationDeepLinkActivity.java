/*
 * On first resume, routes a launch: an intent with a data URI goes to ActionUrlHelper, one without
 * a BrandId extra opens FunCamActivity, and either way the screen closes. Otherwise it reads
 * BrandId, Server and Activate (default true), strips them from the intent and starts consultation
 * mode with a retry action that opens FunCamActivity. In that branch the activity stays open
 * behind the splash layout.
 */
package com.renvivel.ycf.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.utility.ActionUrlHelper;

/**
 * The deep link entry for consultation
 */
public class ConsultationDeepLinkActivity extends NewBaseActivity {
    /**
     * A plain field, so it only stops repeated resumes of this instance; a recreated activity runs
     * the routing again.
     */
    private boolean launched;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!launched) {
            launched = true;
            openConsultation();
        }
    }

    private void openConsultation() {
        final FunCamLauncher funCamLauncher = new FunCamLauncher(this);
        final Intent intent = getIntent();
        // A ycp:// link (from a web page or another app) is turned into its screen and extras by
        // ActionUrlHelper; a consultation link comes back here with its BrandId.
        if (intent != null && intent.getData() != null) {
            ActionUrlHelper.startActivityByActionUrl(intent.getDataString(), this);
            finish();
            return;
        }
        if (intent == null || !intent.hasExtra("BrandId")) {
            // Received bad request
            funCamLauncher.run();
            finish();
            return;
        }

        final String brandId = intent.getStringExtra("BrandId");
        final String server = intent.getStringExtra("Server");
        final boolean checkServer = intent.getBooleanExtra("Activate", true);
        // After this the stored intent no longer carries these three extras.
        intent.removeExtra("BrandId");
        intent.removeExtra("Server");
        intent.removeExtra("Activate");

        final ConsultationModeUnit.Builder builder = new ConsultationModeUnit.Builder(this, this)
                .setRetryAction(new FunCamLauncher(this))
                .setBrandId(brandId)
                .setServerName(server)
                .setCheckServer(checkServer);

        builder.buildAndStart();
    }

    private static final class FunCamLauncher implements Runnable {
        private final Context context;

        private FunCamLauncher(Context context) {
            // Holding the application context lets the retry runnable live without keeping the
            // activity; starting from that context is why FLAG_ACTIVITY_NEW_TASK is added below.
            this.context = context.getApplicationContext();
        }

        @Override
        public void run() {
            final Intent intent = new Intent(context, FunCamActivity.class);
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
