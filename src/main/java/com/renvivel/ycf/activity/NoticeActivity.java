/*
 * Hosts the notice screen, an ExpandableListView fed by a NoticeAdapter that receives the retry
 * listener and whether the launch came from a push notification. It registers itself in Globals
 * under ActivityType.Notice on create and clears that entry on destroy. onPause records noticePage
 * as the last view name and onResume clears it, so onCreate restores StatusManager's last state
 * only when it runs after a pause without a resume in between. The back key is tracked on key-down
 * and acted on at key-up through navigateBack.
 */
package com.renvivel.ycf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NetworkBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.PageViewNoticeEvent;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.pages.moreview.NoticeAdapter;
import com.renvivel.ycf.utility.ViewName;
import com.pf.common.utility.Log;

import java.util.UUID;

public class NoticeActivity extends NetworkBaseActivity {
    private static final String statusManagerName = StatusManager.class.getName();
    /**
     * Generated once when the class loads and shared by every instance in the process.
     */
    public static final UUID instanceId = UUID.randomUUID();

    private ExpandableListView noticeList;
    private NoticeAdapter noticeAdapter;

    /**
     * Filled from the PushNotification and NoticeId extras; keeps these defaults when there is no
     * intent.
     */
    private boolean fromPushNotification = false;
    private String noticeId = null;

    /**
     * Retry removes the retry dialog, then builds a fresh adapter that replaces the current one.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MoreViewHelper.removeRetryDialog(Globals.ActivityType.Notice);
            setupAdapter();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        StatusManager.getInstance().setCurrentView(ViewName.noticePage);
        Globals.getInstance().putActivity(Globals.ActivityType.Notice, this);
        // The last view name is still noticePage only if onPause ran without a later onResume.
        if (Globals.getInstance().getLastViewName() == ViewName.noticePage) {
            StatusManager.getInstance().restoreLastState();
        }

        // init push notification
        if (Globals.pushEnabled
                && !Globals.baiduPushEnabled
                && !NetworkManager.isGooglePlayServicesAvailable(NoticeActivity.this)) {
            Log.e("BC_LOG", "No Google Play Services.");
        }

        Log.d("BC_LOG", "initNetworkManager");
        // Called only to initialise the network manager; the result is discarded.
        NetworkManager.getInstance();

        Intent intent = getIntent();
        if (intent != null) {
            fromPushNotification = intent.getBooleanExtra("PushNotification", false);
            noticeId = intent.getStringExtra("NoticeId");
        }

        // noticeList must be assigned before setupAdapter, which sets its adapter.
        noticeList = (ExpandableListView)findViewById(R.id.noticeExpandableListView);
        setupAdapter();
        setupTopBar();
    }

    private void setupTopBar() {
        View topBar = findViewById(R.id.general_top_bar);
        // The top bar is optional; without it there is no back handler and no title.
        if (topBar != null) {
            View backBtn = topBar.findViewById(R.id.topToolBarBackBtnContainer);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateBack();
                }
            });

            TextView title = (TextView) topBar.findViewById(R.id.moduleTitle);
            title.setText(R.string.more_notice);
        }
    }
    private void releaseResources() {

    }

    private void setupAdapter() {
        noticeAdapter = new NoticeAdapter(this, retryClickListener, fromPushNotification);
        noticeList.setAdapter(noticeAdapter);
    }
    @Override
    public void onDestroy() {
        Log.d("BC_LOG", "[onDestroy]");

        // The activity unregisters from Globals and marks the notice view seen before releasing
        // its own resources.
        Globals.getInstance().putActivity(Globals.ActivityType.Notice, null);

        MoreViewHelper.markViewSeen(NewBadgeState.BadgeViewType.NoticeView);

        releaseResources();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.d("BC_LOG", "[onStart]");

        super.onStart();

        StatusManager.getInstance().setCurrentView(ViewName.noticePage);
        StatusManager.getInstance().setActive(true);
    }

    @Override
    protected void onResume() {
        Log.d("BC_LOG", "[onResume]");

        super.onResume();

        Globals.getInstance().setLastViewName(null);

        MoreViewHelper.removeWaitingCursorIfCurrent(Globals.ActivityType.Notice);
        refreshBadge();
        new PageViewNoticeEvent().send();
    }

    @Override
    protected void onPause() {
        Log.d("BC_LOG", "[onPause]");

        Globals.getInstance().setLastViewName(ViewName.noticePage);

        super.onPause();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;

        // A first back press is tracked and consumed so that onKeyUp acts on it; repeats and other
        // keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Back navigates only when no fragment is on the back stack and the press was tracked and
        // not cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            return navigateBack();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean returnToPreviousActivity() {
        // Returns false whether or not the previous-activity extra is present.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("BaseActivity_PREVIOUS_ACTIVITY")) {

            this.getIntent().getExtras().getString("BaseActivity_PREVIOUS_ACTIVITY");
        }
        return false;
    }

    @Override
    public boolean returnToHome() {
        // Home starts the fun cam class that Globals reports.
        Intent intent = new Intent(getApplicationContext(), Globals.getFunCamClass());
        startActivity(intent);
        return true;
    }

    private void refreshBadge() {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            // Clears the new badge for notice items, and is skipped when there is no
            // NetworkManager instance.
            networkManager.getUnreadStorage().clearItemNew(NewBadgeState.BadgeItemType.NoticeItem);
        }
    }

    @Override
    protected View.OnClickListener getRetryListener() {
        return retryClickListener;
    }


}
