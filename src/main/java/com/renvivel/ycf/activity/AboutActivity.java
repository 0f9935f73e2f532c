/*
 * Shows the About screen: a top bar with a back button and a hidden tap target, the installed
 * version name, a newer store version on Google Play builds, and a legal information row that
 * opens a dialog. The back key and the back button both end in goBack. The taps that open test
 * settings are counted in static fields, so every instance of this screen shares that state.
 */
package com.renvivel.ycf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.SelectorViews;
import com.renvivel.ycf.utility.StoreUtils;
import com.renvivel.ycf.utility.VersionUtils;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.about.AboutLegalDialog;
import com.renvivel.ycf.widgetpool.about.BuildInfo;
import com.pf.common.android.DeveloperMode;

public class AboutActivity extends BaseActivity {
    /**
     * Fragment tag under which DialogManager shows the legal dialog.
     */
    private static final String LEGAL_DIALOG = "LegalDialog";
    /**
     * Tap count and first-tap time for versionTapListener; as statics, they are shared by all
     * instances of the activity.
     */
    static int tapCount = 0;
    static long firstTapTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupTopBar must run after setContentView because it looks up views in the inflated
        // layout.
        setContentView(R.layout.activity_about);
        setupTopBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current view is cleared while this screen is in front, and set to aboutPage when it
        // pauses.
        Globals.getInstance().setCurrentView(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentView(ViewName.aboutPage);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        // Only the first down event of a back press is tracked and consumed; key repeats and other
        // keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            event.startTracking();
            handle = true;
        } else
            handle = super.onKeyDown(keyCode, event);
        return handle;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handle = false;

        // Goes back only on the release of a tracked, uncanceled back press with an empty fragment
        // back stack; any other release goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking()
                && !event.isCanceled()) {
            goBack();
            handle = true;
        } else
            handle = super.onKeyUp(keyCode, event);
        return handle;
    }

    @Override
    public boolean openSettings() {
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        return true;
    }

    private void setupTopBar() {
        View topBar = findViewById(R.id.general_top_bar);
        // Top-bar wiring is skipped if the layout has no bar, but the version and legal rows are
        // bound either way.
        if (topBar != null) {
            topBar.findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(backClickListener);
            TextView textView = (TextView) topBar.findViewById(R.id.moduleTitle);
            textView.setText(R.string.AboutPage_About);
            ImageView imageView = (ImageView) topBar.findViewById(R.id.zoomTopToolBarBackCameraContainer);
            // The image is transparent but visible, so it works as an invisible tap target for
            // versionTapListener.
            imageView.setImageResource(R.color.transparent);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(versionTapListener);
        }

        // bindGoto returns the row's text view, which then shows the installed version name; this
        // row gets no click listener.
        TextView textView = SelectorViews.bindGoto(findViewById(R.id.currentVersionBtn), R.string.about_page_current_version, null);
        String currentVersion = BuildInfo.getVersionName();
        textView.setText(currentVersion);

        if (Globals.isGoogleStore()) {
            showLatestVersion(currentVersion);
        }
        SelectorViews.bindGoto(findViewById(R.id.legalInfoBtn), R.string.about_page_legal_information, legalClickListener);
    }

    private void showLatestVersion(String currentVersion) {

        // A null or empty stored value means no latest version is known, and the latest-version
        // row is left untouched.
        String latestVersion = PreferenceHelper.getAboutLatestVersion();
        if (latestVersion != null && !latestVersion.isEmpty()) {
            // The row is bound, filled and shown only when isNewerVersion reports the stored
            // version as newer than the installed one.
            if (VersionUtils.isNewerVersion(currentVersion, latestVersion)) {
                TextView textView = SelectorViews.bindGoto(findViewById(R.id.latestVersionBtn), R.string.about_page_latest_version, latestVersionClickListener);
                textView.setText(latestVersion);
                findViewById(R.id.latestVersionBtn).setVisibility(View.VISIBLE);
            }
        }
    }

    private View.OnClickListener latestVersionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens this app's package in the store with an empty campaign string.
            StoreUtils.openInStoreWithCampaign(AboutActivity.this, BuildInfo.getPackageName(), "");
        }
    };

    private View.OnClickListener legalClickListener = new View.OnClickListener() {
        // The listener holds one dialog and reuses it on later clicks; it makes a new one when
        // none exists yet or when the held one is visible.
        private AboutLegalDialog legalDialog = null;

        @Override
        public void onClick(View v) {
            if (legalDialog == null || legalDialog.isVisible()) {
                legalDialog = new AboutLegalDialog();
            }
            DialogManager.showDialogFragment(getFragmentManager(), legalDialog, LEGAL_DIALOG);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    // Five taps within three seconds (or one tap in developer mode) open the test settings
    protected View.OnClickListener versionTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long nowTap = System.currentTimeMillis();
            // The first tap of a counting window records its time.
            if (firstTapTime == 0) {
                firstTapTime = nowTap;
            }
            // More than 3000 ms after the first tap, both fields are zeroed; this tap then counts
            // as 1, and because firstTapTime stays 0, the next tap starts a new window.
            if (nowTap - firstTapTime > 3000) {
                firstTapTime = 0;
                tapCount = 0;
            }
            // In developer mode every tap opens test settings and the counter is left unchanged.
            if (DeveloperMode.isEnabled()) {
                openTestSettings(v);
            } else {
                tapCount++;
                // Example: taps at 0, 400, 800, 1200 and 1600 ms give counts 1 to 5; the fifth tap
                // opens test settings and resets the count but keeps firstTapTime.
                if (tapCount >= 5) {
                    tapCount = 0;
                    openTestSettings(v);
                }
            }
        }
    };

    /**
     * The clicked view is unused; the activity is started with the application context.
     */
    private void openTestSettings(View view) {
        startActivity(new Intent(getApplicationContext(), TestSettingActivity.class));
    }

}
