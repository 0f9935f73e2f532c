/*
 * Shows a paged list of posts for one event, with a slide show of campaign banners in the header.
 * Creating the view reads the event, locale, type and shop-mode extras from the host activity's
 * intent, then builds an EventPostListAdapter from them and loads a campaign group into the
 * header's ad panel. The adapter's forcedRefresh flag is shared state: the account listener and an
 * expired refresh window set it, and onResume reloads when it is set. Impressions are reset on
 * pause and logged on resume, and the account listener is added in onCreateView and removed in
 * onDestroy.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.EventPostListAdapter;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.model.CampaignGroup;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.SlideShowView;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

public class DiscoverFragment2 extends PostListBaseFragment {

    private Long eventId;
    private String locale;
    public String typeName;
    public boolean shopMode;
    private String sourceType;
    private String sourceId;
    public boolean enableHeader;
    private CampaignGroup campaignGroup;
    private SlideShowView adPanel;

    /**
     * Marks the adapter for a forced reload when the signed-in account changes; the reload itself
     * happens in the next onResume, not here.
     */
    private final AccountManager.AccountChangeListener accountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo user) {
            Log.debug();
            if (adapter != null) {
                adapter.forcedRefresh = true;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        setupViews(inflater, view, R.layout.bc_view_header_discover, R.layout.bc_view_footer);
        // The ad panel lives in the discover header that setupViews inflates, so it can only be
        // looked up after that call.
        adPanel = (SlideShowView) headerView.findViewById(R.id.bc_discover_ad_panel);

        // readIntent builds the adapter and starts the campaign load, so it needs listView and
        // adPanel from the lines above.
        readIntent(getActivity().getIntent());

        setCreatePostOptions(view, true, false, false);
        setEmptyView(view, 0, true);

        AccountManager.addAccountChangeListener(accountListener);
        initViews();
        return view;
    }

    public void readIntent(Intent intent) {
        // Without a list view there is nothing to bind, so neither the adapter nor the campaign is
        // set up.
        if (listView == null) {
            return;
        }

        // With a null intent the fields keep their earlier values; when the extra is absent,
        // eventId becomes 0.
        if (intent != null) {
            eventId = intent.getLongExtra("eventId", 0);
            locale = intent.getStringExtra("locale");
            typeName = intent.getStringExtra("typeName");
            shopMode = intent.getBooleanExtra("IsShopMode", false);
            sourceType = intent.getStringExtra("SourceType");
            sourceId = intent.getStringExtra("SourceId");
        }

        setupAdapter();
        loadCampaign(adPanel);
    }

    private void setupAdapter() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The event id is passed twice, as a Long and as its string form, e.g. 1234 and
            // "1234".
            adapter = new EventPostListAdapter(
                    activity,
                    listView,
                    R.layout.bc_view_item_discover_list,
                    eventId,
                    locale,
                    sourceType,
                    eventId.toString(),
                    adapterListener
            );
            adapter.setFooterLayout(R.layout.bc_view_pf_footer);
            ((EventPostListAdapter) adapter).enableShopLook();
            // Auto-loading is off and one reload starts here; later reloads come from onResume
            // when forcedRefresh is set.
            adapter.setAutoLoad(false);
            adapter.reload();
            // The value is copied after reload, so changes to this fragment's enableHeader after
            // this point do not reach the adapter.
            adapter.enableHeader = enableHeader;
        } else {
            Log.error("getActivity() null");
        }
    }

    /**
     * Applies one color to both the event banner tint and the list background; refreshView redraws
     * the rows so the new tint shows.
     */
    public void applyBackgroundColor(int color) {
        if (adapter != null && adapter instanceof EventPostListAdapter) {
            ((EventPostListAdapter) adapter).setBannerTint(color);
            adapter.refreshView();
        }
        if (listView != null) {
            listView.setBackgroundColor(color);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears recorded impressions on pause; onResume logs them again after any reload.
        if (adapter != null) {
            ((EventPostListAdapter) adapter).resetImpressions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // An expired refresh window forces a reload in the same way an account change does.
            if (adapter.isRefreshExpired()) {
                Log.debug("Set ForcedRefresh by refresh expired.");
                adapter.forcedRefresh = true;
            }

            // Set by the account listener or an expired refresh window; without it, resuming does
            // not reload.
            if (adapter.forcedRefresh) {
                adapter.reload();
            }

            ((EventPostListAdapter) adapter).logImpressions();
        }
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountChangeListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // For this request code the rows are redrawn from the current data without reloading.
        case 48148:
            if (adapter != null) {
                adapter.refreshView();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Field initializers run at construction, so this listener already exists when setupAdapter
     * passes it to the adapter.
     */
    private final PostActionListener adapterListener = new PagingListFragment.PagingCallback();

    private void loadCampaign(final SlideShowView slideShow) {
        if (slideShow == null) {
            return;
        }

        // A group that was already fetched and has at least one campaign is reused; a missing or
        // empty group triggers a new fetch.
        if (campaignGroup == null
            || campaignGroup.campaigns == null
            || campaignGroup.campaigns.isEmpty()) {
            // Shop mode always uses "shopthelook"; otherwise typeName "nail" gives
            // "specialevent_ycn", "makeup" gives "specialevent_ymk", and any other or empty type
            // falls back to "shopthelook". For example, shopMode false with typeName "makeup"
            // fetches "specialevent_ymk".
            String groupName = "shopthelook";
            if (!shopMode && !TextUtils.isEmpty(typeName) && typeName.equals("nail"))
                groupName = "specialevent_ycn";
            else if (!shopMode && !TextUtils.isEmpty(typeName) && typeName.equals("makeup"))
                groupName = "specialevent_ymk";

            CampaignGroup.getGroupByName(groupName).then(new PromisedTask.PromisedTaskCallback() {
                @Override
                public void onDone(Object result) {
                    onGroupLoaded((CampaignGroup) result);
                }

                public void onGroupLoaded(CampaignGroup result) {
                    // The fetched group is cached, so later calls skip the request unless it has
                    // no campaigns.
                    campaignGroup = result;
                    slideShow.setCampaignGroup(getActivity(), campaignGroup);
                }

                @Override
                public void onError(int errorCode) {
                    // On failure the slide show gets a null group and campaignGroup stays unset,
                    // so the next call retries the fetch.
                    slideShow.setCampaignGroup(getActivity(), null);
                }
            });
        } else if (slideShow.needsUpdate()) {
            // With a cached group, the panel is rebound only when it reports that it needs an
            // update.
            slideShow.setCampaignGroup(getActivity(), campaignGroup);
        }
    }

}
