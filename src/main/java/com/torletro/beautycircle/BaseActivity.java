package com.torletro.beautycircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torletro.beautycircle.controller.fragment.BaseTabFragment;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Base of the beauty-circle screens: the default layout with its top bar, the busy and progress
 * indicators, the error messages, back handling, the source that opened the screen, and a refresh
 * on resume after the account changed.
 */
public class BaseActivity extends FragmentActivity {
    private static final String TOP_BAR_TAG = "BcTopBar";
    private static final String KEY_SOURCE_TYPE = "BcSourceType";
    private static final String KEY_SOURCE_ID = "BcSourceId";
    private static final String KEY_NEEDS_REFRESH = "BcNeedsRefresh";
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /** The user's country, and the source type of the screen last opened, for the events. */
    public static String m_CountryCode = Locale.getDefault().getCountry();
    public static String m_SourceType;

    /** Whether the screen shows the top bar; each name is one screen's way to hide it. */
    protected boolean titleVisible = true, titleBarVisible = true, actionBarVisible = true;
    /** Whether setContentView puts the layout under the top bar; each name turns it off. */
    protected boolean useDefaultLayout = true, useDefaultTopBar = true, autoSetupTopBar = true;
    /** Whether the screen asks for the GDPR consent on resume (a deep link asks for itself). */
    protected boolean baseCheckEnabled = true, baseFlowEnabled = true;
    /** Whether the screen is one of the main pages rather than one opened from them. */
    protected boolean isMainPage = true;
    /** refreshUi runs on resume when the account changed and the screen wants it. */
    protected boolean needsRefresh, autoRefreshEnabled = true;
    protected long resumeTime;
    protected String sourceType, sourceId, referrer, campaign;

    private TopBarFragment topBar;
    private ProgressDialog busyDialog;

    /** Runs after the developer switched the server: the screen shows the other server's data. */
    public final Runnable serverPickerListener = new Runnable() {
        @Override
        public void run() {
            recreate();
        }
    };

    public final Runnable serverChangedCallback = serverPickerListener;

    private final AccountManager.AccountChangeListener accountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            needsRefresh = true;
        }
    };

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager.addAccountChangeListener(accountListener);
        sourceType = getIntent().getStringExtra("SourceType");
        sourceId = getIntent().getStringExtra("SourceId");
        referrer = getIntent().getStringExtra("referrer");
        campaign = getIntent().getStringExtra("referrerCampaign");
        if (sourceType != null) {
            m_SourceType = sourceType;
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        if (!(useDefaultLayout && useDefaultTopBar && autoSetupTopBar)) {
            super.setContentView(layoutResId);
            return;
        }
        super.setContentView(R.layout.bc_activity_base);
        LayoutInflater.from(this).inflate(layoutResId, (ViewGroup) findViewById(R.id.bc_content_container), true);
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TOP_BAR_TAG) == null) {
            fm.beginTransaction().add(R.id.bc_top_bar_container, getTopBarFragment(), TOP_BAR_TAG).commitNow();
        }
        if (!(titleVisible && titleBarVisible && actionBarVisible)) {
            getTopBarFragment().hide();
        }
    }

    /** The screen's top bar; one that is not shown keeps its settings all the same. */
    public TopBarFragment getTopBarFragment() {
        if (topBar == null) {
            TopBarFragment added = (TopBarFragment) getSupportFragmentManager().findFragmentByTag(TOP_BAR_TAG);
            topBar = added != null ? added : new TopBarFragment();
        }
        return topBar;
    }

    public TopBarFragment getTopBar() { return getTopBarFragment(); }
    public TopBarFragment getTitleBar() { return getTopBarFragment(); }

    /** Sets up the screen's views after its layout is set: the top bar. */
    protected void initViews() {
        initTopBar();
    }

    /** The top bar in its usual look (back and title), and shown unless the screen hid it. */
    public void initTopBar() {
        getTopBarFragment().setDefaultStyle();
        if (titleVisible && titleBarVisible && actionBarVisible) {
            getTopBarFragment().show();
        }
    }

    public void initTopBar(String title) {
        initTopBar();
        setTitleText(title);
    }

    public void setupTopBar() { initTopBar(); }
    public void setupTopBar(String title) { initTopBar(title); }
    public void initTopBarButtons() { initTopBar(); }

    public void setTitleText(String title) {
        getTopBarFragment().setTitleText(title);
    }

    public void setTitleText(int titleRes) { setTitleText(getString(titleRes)); }
    public void setTopBarTitle(String title) { setTitleText(title); }
    public void setTopBarTitle(int titleRes) { setTitleText(titleRes); }
    public void setTitleResource(int titleRes) { setTitleText(titleRes); }
    public void setTitleRes(int titleRes) { setTitleText(titleRes); }
    public void setTopBarTitleResource(int titleRes) { setTitleText(titleRes); }
    public void setHeaderTitle(String title) { setTitleText(title); }
    public void updateTopBarTitle(String title) { setTitleText(title); }

    /** The top bar's back button goes back. */
    public void onLeftBtnClick(View v) {
        handleBack();
    }

    public void onRightBtnClick(View v) {
    }

    public void onRightSubBtnClick(View v) {
    }

    /** Developer mode was just turned on: the developer screen opens. */
    public void onDeveloperModeEnabled() {
        startActivity(new android.content.Intent(this, com.torletro.beautycircle.controller.activity.DeveloperActivity.class));
    }

    /** The bottom bar's add tab was selected or left; a screen that shows something for it overrides these. */
    public void onAddTabSelected() {
    }

    public void onAddTabDeselected() {
    }

    /** Whether new notifications wait; a screen that shows it overrides this. */
    public void setAlertVisible(boolean visible) {
    }

    /** Closes the screen; a screen that goes back in its own way overrides it. */
    protected boolean handleBack() {
        finish();
        return true;
    }

    /** The link that a share from this screen carries, tagged with its source; none by default. */
    public String buildShareUrl(String sourceType) {
        return null;
    }

    /** The share's own link, or else this screen's. */
    public String buildShareLink(com.torletro.beautycircle.utility.ShareOutUtils.ShareInfo info, String sourceType) {
        return info.link != null ? info.link : buildShareUrl(sourceType);
    }

    private boolean inBackPressed;

    /**
     * Back goes to handleBackPressed first; when that leaves it, the screen goes back. A back that
     * handleBackPressed itself asks for is the plain one.
     */
    @Override
    public void onBackPressed() {
        if (inBackPressed) {
            handleBack();
            return;
        }
        inBackPressed = true;
        try {
            if (!handleBackPressed()) {
                handleBack();
            }
        } finally {
            inBackPressed = false;
        }
    }

    /**
     * Back on a screen that handles back itself; false leaves it to handleBack. A shown page that
     * takes the press (an open pop-up closes) keeps the screen.
     */
    protected boolean handleBackPressed() {
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof BaseTabFragment && page.isVisible()
                    && ((BaseTabFragment) page).consumesBack()) {
                return true;
            }
        }
        return handleBack();
    }

    /** Leaves the join screens. */
    protected boolean exitRegistration() {
        finish();
        return true;
    }

    /** Closes the screen with the result it has set. */
    protected boolean finishWithResult() {
        finish();
        return true;
    }

    /** The source (type and campaign) that opened this screen, for the events sent from it. */
    public void updateSource(String type, String campaign) {
        this.sourceType = type;
        this.campaign = campaign;
        if (type != null) {
            m_SourceType = type;
        }
    }

    /** A cancellable busy indicator; cancelling it calls the listener. */
    public void showCancelableBusyIndicator(DialogInterface.OnCancelListener listener) {
        if (busyDialog == null || !busyDialog.isIndeterminate()) {
            hideBusyIndicator();
            busyDialog = new ProgressDialog(this);
            busyDialog.setIndeterminate(true);
            busyDialog.setMessage(getString(R.string.bc_busy_message));
        }
        busyDialog.setCancelable(listener != null);
        busyDialog.setOnCancelListener(listener);
        if (!isFinishing()) {
            busyDialog.show();
        }
    }

    public void showBusyIndicator() {
        showCancelableBusyIndicator(null);
    }

    public void hideBusyIndicator() {
        if (busyDialog != null && busyDialog.isShowing()) {
            busyDialog.dismiss();
        }
    }

    public void showWaiting() { showBusyIndicator(); }
    public void showWaitingDialog() { showBusyIndicator(); }
    public void hideWaiting() { hideBusyIndicator(); }
    public void hideWaitingDialog() { hideBusyIndicator(); }

    /** A progress dialog for an upload; cancel goes to the listener, and done runs when it reaches 1. */
    public void showProgress(String title, float fraction, DialogInterface.OnClickListener cancel, Runnable done) {
        if (busyDialog == null || busyDialog.isIndeterminate()) {
            hideBusyIndicator();
            busyDialog = new ProgressDialog(this);
            busyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            busyDialog.setIndeterminate(false);
            busyDialog.setMax(100);
            busyDialog.setCancelable(false);
        }
        busyDialog.setTitle(title);
        if (cancel != null) {
            busyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bc_dialog_button_cancel), cancel);
        }
        busyDialog.setProgress(Math.round(fraction * 100));
        if (!isFinishing() && !busyDialog.isShowing()) {
            busyDialog.show();
        }
        if (fraction >= 1f && done != null) {
            done.run();
        }
    }

    public void showProgress() { showBusyIndicator(); }
    public void hideProgress() { hideBusyIndicator(); }

    /** The screen is done: it closes. */
    protected boolean onClose() {
        finish();
        return true;
    }

    public void startProgress() {
        showProgress(null, 0f, null, null);
    }

    /** The progress, in percent, of a page that is loading. */
    public void updateProgress(int percent) {
        if (busyDialog != null && busyDialog.isShowing()) {
            busyDialog.setProgress(percent);
        }
    }

    public void onLoadProgress(int percent) { updateProgress(percent); }

    /** Tells the user that a request failed, with the server's status. */
    public void showError(int errorCode) {
        if (errorCode != 0) {
            showMessage(getString(R.string.bc_error_network_off) + NetworkUser.ErrorCode.formatCode(errorCode));
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** The network-error dialog; closing it closes the screen when finishOnClose. */
    public void showNetworkErrorDialog(final boolean finishOnClose) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bc_error_network_off)
                .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnClose) {
                            finish();
                        }
                    }
                })
                .show();
    }

    public void showErrorDialog(DialogInterface.OnCancelListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bc_error_network_off)
                .setOnCancelListener(listener)
                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                .show();
    }

    /** Puts back what onSaveInstanceState kept of this screen: its source and pending refresh. */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            sourceType = savedInstanceState.getString(KEY_SOURCE_TYPE, sourceType);
            sourceId = savedInstanceState.getString(KEY_SOURCE_ID, sourceId);
            needsRefresh = savedInstanceState.getBoolean(KEY_NEEDS_REFRESH, needsRefresh);
        }
    }

    protected void restoreInstanceState(Bundle savedInstanceState) { restoreState(savedInstanceState); }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SOURCE_TYPE, sourceType);
        outState.putString(KEY_SOURCE_ID, sourceId);
        outState.putBoolean(KEY_NEEDS_REFRESH, needsRefresh);
    }

    /** Shows the data again after the account changed. */
    protected void refreshUi() {
    }

    /** Frees what the screen holds; runs when it is destroyed. */
    protected void releaseResources() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = new WeakReference<Activity>(this);
        resumeTime = System.currentTimeMillis();
        if (baseCheckEnabled && baseFlowEnabled) {
            com.torletro.beautycircle.utility.GdprManager.showGdprDialogIfNeeded(this);
        }
        if (needsRefresh && autoRefreshEnabled) {
            needsRefresh = false;
            refreshUi();
        }
    }

    @Override
    protected void onDestroy() {
        AccountManager.removeAccountChangeListener(accountListener);
        hideBusyIndicator();
        releaseResources();
        super.onDestroy();
    }
}
