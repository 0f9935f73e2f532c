/*
 * Shows a two-tab post feed, makeup ("YMK") and nails ("YCN"), under a header that holds a
 * campaign slideshow, an animated tab underline and a horizontal brand strip, with a brand grid
 * popup over the feed. onCreateView picks the first tab from the "tab" intent extra. Each tab
 * click switches the adapter source, loads posts, moves the underline, reloads the ad and
 * refetches brands. salonType is the shared state that picks the brand keyword in loadBrands, so
 * it must be set before loadBrands runs. Account changes and refresh expiry only mark the adapter
 * for a forced refresh, which onResume then carries out.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.BrandSelectionListener;
import com.torletro.beautycircle.controller.adapter.LookSalonPostListAdapter;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.adapter.UserListAdapter;
import com.torletro.beautycircle.controller.clflurry.LooksalonPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.model.CampaignGroup;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.SlideShowView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

public class LookSalonFragment extends PostListBaseFragment {
    /**
     * A null argument flips the current visibility, and true or false forces it. Showing notifies
     * the popup grid adapter so it redraws; hiding notifies the header strip adapter instead.
     */
    private void togglePopup(Boolean enable) {
        if ((enable == null)? (userGridPopup.getVisibility() != View.VISIBLE) : enable) {
            userGridAdapter.notifyDataSetChanged();
            userGridPopup.setVisibility(View.VISIBLE);
        } else {
            brandsAdapter.notifyDataSetChanged();
            userGridPopup.setVisibility(View.GONE);
        }
    }

    private ViewGroup userGridPopup;
    private GridView userGridView;
    private UserListAdapter userGridAdapter;

    private final PostActionListener itemListener = new PagingCallback();

    private View toolBarSelector;
    private TextView makeupText, nailsText;
    /**
     * tab ends up as "makeup" or "nail" after a click, or holds the raw intent extra, which may be
     * null, and is passed on when a brand page is opened. salonType is always "YMK" or "YCN" once
     * onCreateView has run.
     */
    public String tab, salonType;

    /**
     * Set up post list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        BaseActivity activity = (BaseActivity)getActivity();
        Intent intent = activity.getIntent();
        // Reset first so that a missing intent or extra leaves tab null, which selects the makeup
        // branch below.
        tab = null;
        if (intent != null) {
            tab = intent.getStringExtra("tab");
        }

        setupViews(inflater, v, R.layout.bc_view_header_look_salon, R.layout.bc_view_footer);
        if (headerView != null) {
            adPanel = (SlideShowView) headerView.findViewById(R.id.bc_look_salon_ad_panel);

            toolBarSelector = headerView.findViewById(R.id.SalonToolBarSelector);
            makeupText = (TextView) headerView.findViewById(R.id.bc_looks_makeup_text);
            headerView.findViewById(R.id.bc_look_tab_makeup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tab = "makeup";
                    // The click can only fire after onCreateView has assigned the
                    // LookSalonPostListAdapter below, so this check guards against a different
                    // adapter type rather than a missing one.
                    if (adapter instanceof LookSalonPostListAdapter) {
                        new LooksalonPageViewEvent("show", "YMK",
                                ((LookSalonPostListAdapter)adapter).trackingId, campaignLoaded, 0L);
                        salonType = "YMK";

                        ((LookSalonPostListAdapter)adapter).setSource("YMK");
                        adapter.loadMore();

                        updateTabIndicator(false);
                    }
                    // The ad and brands reload even when the adapter check fails; loadBrands then
                    // uses whatever salonType was set before.
                    loadCampaignAd(getActivity(), adPanel, "ymk_look", "LookSalonMKD");
                    loadBrands();
                }
            });

            nailsText = (TextView) headerView.findViewById(R.id.bc_looks_nails_text);
            headerView.findViewById(R.id.bc_look_tab_nails).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tab = "nail";
                    if (adapter instanceof LookSalonPostListAdapter) {
                        new LooksalonPageViewEvent("show", "YCN",
                                ((LookSalonPostListAdapter)adapter).trackingId, campaignLoaded, 0);
                        salonType = "YCN";

                        ((LookSalonPostListAdapter)adapter).setSource("YCN");
                        adapter.loadMore();

                        updateTabIndicator(true);
                    }
                    loadCampaignAd(getActivity(), adPanel, "ycn_look", "LookSalonMKD");
                    loadBrands();
                }
            });

            brandsList = (HorizontalGridView) headerView.findViewById(R.id.bc_looks_brands_list);
            brandsAdapter = new UserListAdapter(getActivity(), R.layout.bc_view_item_publications, R.id.bc_publications_name);
            brandsList.setAdapter(brandsAdapter);
            brandsAdapter.setListType(NetworkUser.UserListType.BRAND);
            brandsAdapter.setSource((BrandSelectionListener)adapter);
        }
        adapter = new LookSalonPostListAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, itemListener);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);

        // Any value other than "nail", including null, starts on the makeup tab.
        if ("nail".equals(tab)) {
            salonType = "YCN";
            ((LookSalonPostListAdapter)adapter).setSource("YCN");
            updateTabIndicator(true);
            loadCampaignAd(getActivity(), adPanel, "ycn_look", "LookSalonMKD");
        } else {
            salonType = "YMK";
            ((LookSalonPostListAdapter)adapter).setSource("YMK");
            updateTabIndicator(false);
            loadCampaignAd(getActivity(), adPanel, "ymk_look", "LookSalonMKD");
        }

        // Auto loading is turned off, so this single explicit loadMore fetches the first page.
        adapter.setAutoLoadEnabled(false);
        adapter.loadMore();

        userGridPopup = (ViewGroup) v.findViewById(R.id.bc_user_grid_popup);
        // Tapping the popup's own background, outside the grid items, closes it.
        userGridPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePopup(false);
            }
        });
        userGridView = (GridView) userGridPopup.findViewById(R.id.bc_user_grid_view);
        userGridAdapter = new UserListAdapter(getActivity(), R.layout.bc_view_item_publications, R.id.bc_publications_name);
        userGridView.setAdapter(userGridAdapter);
        userGridAdapter.setListType(NetworkUser.UserListType.BRAND);

        // Runs after salonType was set above, so the first brand query matches the starting tab.
        loadBrands();
        activity.setTitleText(R.string.bc_discovery_look);

        setCreatePostOptions(v, true, false, false);
        setEmptyView(v, 0, true);
        // Registered here and removed in onDestroy; the listener only sets forceRefresh, and the
        // reload happens in the next onResume.
        AccountManager.addAccountChangeListener(mAccountListener);
        attachToBottomBar();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 1 when no account is signed in
        int eventFormatValue = AccountManager.getAccountToken() == null ? 1 : 0;
        if ("YMK".equals(((LookSalonPostListAdapter)adapter).getSource())) {
            new LooksalonPageViewEvent("show", "YMK",
                    0L, campaignLoaded || eventFormatValue != 0, 0L);
        } else {
            new LooksalonPageViewEvent("show", "YCN",
                    0L, campaignLoaded || eventFormatValue != 0, 0L);
        }
        // An expired refresh is turned into forceRefresh, so the check after it reloads for either
        // cause: expiry or an earlier account change.
        if (adapter != null && adapter.isRefreshExpired()) {
            adapter.forceRefresh = true;
            Log.debug("Set ForcedRefresh by refresh expired.");
        }
        if (adapter != null && adapter.forceRefresh) {
            adapter.loadMore();
        }
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountChangeListener(mAccountListener);
        super.onDestroy();
    }

    /**
     * Returns the adapter's trackingId, or 0 when the adapter is not a LookSalonPostListAdapter.
     */
    public long getUserId() {
        long trackingId = 0;
        if (adapter instanceof LookSalonPostListAdapter) {
            trackingId = ((LookSalonPostListAdapter) adapter).trackingId;
        }
        return trackingId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // When request 48148 returns, the whole feed is reloaded, whatever the resultCode.
            case 48148:
                if (adapter != null) {
                    adapter.reload();
                }
                break;
        }
    }

    @Override
    public boolean consumesBack() {
        boolean consumed = false;
        if (userGridPopup.getVisibility() == View.VISIBLE) {
            togglePopup(false);
            consumed = true;
        }
        return consumed;
    }

    /**
     * Update the 'tab' indicator.
     * @param isNail Indicates the current selected tab: Nails vs. Makeups.
     */
    private void updateTabIndicator(final boolean isNail) {
        // The underline needs all three views, so a header without them skips the indicator.
        if (toolBarSelector == null || makeupText == null || nailsText == null) {
            return;
        }
        int sw = toolBarSelector.getWidth();
        final int sh = nailsText.getWidth();
        // A width of 0 means the view has not been laid out yet. A one-shot layout listener
        // removes itself and retries with the same tab. The checks run nails label, then makeup
        // label, then selector, so each retry waits on the next unmeasured view.
        if (sh == 0) {
            nailsText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateTabIndicator(isNail);
                }
            });
            return;
        }
        int mh = makeupText.getWidth();
        if (mh == 0) {
            makeupText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateTabIndicator(isNail);
                }
            });
            return;
        }
        if (sw == 0) {
            toolBarSelector.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateTabIndicator(isNail);
                }
            });
            return;
        }

        // The underline is scaled to the wider label and centred under the chosen tab. Example:
        // selector 100px, nails 60px, makeup 80px gives target 80 and scaleX 0.8; a tab at left
        // 200 with width 160 gives translateX 200 + 80 - 40 = 240. Divisions are integer.
        int targetWidth = Math.max(sh, mh);
        View tab = (View) (isNail ? nailsText : makeupText).getParent();
        float scaleX = (float) targetWidth / sw;
        float translateX = tab.getLeft() + tab.getWidth() / 2 - targetWidth / 2;

        makeupText.setSelected(!isNail);
        nailsText.setSelected(isNail);

        toolBarSelector.animate().cancel();
        // With the pivot at the left edge, scaling keeps the left side fixed, so translateX places
        // that left edge directly.
        toolBarSelector.setPivotX(0);
        toolBarSelector.setScaleX(scaleX);
        // Once visible, the underline slides over 200 ms. The first placement jumps straight into
        // position, then shows the underline, so it never animates in from the origin.
        if (toolBarSelector.getVisibility() == View.VISIBLE) {
            toolBarSelector.animate().translationX(translateX).setDuration(200).start();
        } else {
            toolBarSelector.setScaleX(scaleX);
            toolBarSelector.setTranslationX(translateX);
            toolBarSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set to true only when the signed-out campaign group loads, and never reset in this class; it
     * feeds the page-view events.
     */
    private boolean campaignLoaded = false;

    private SlideShowView adPanel;
    /**
     * Signed-out users first get the named group. A null group goes through the same onError path
     * as a failure: the default campaign is requested, then the panel is cleared for now.
     * Signed-in users get the default campaign directly.
     */
    private void loadCampaignAd(final Activity activity, final SlideShowView slideShow, final String defaultCampaign, final String groupName) {
        if (AccountManager.getAccountToken() == null) {
            CampaignGroup.getGroupByName(groupName).then(new PromisedTask.PromisedTaskCallback<CampaignGroup>() {
                @Override
                public void onDone(CampaignGroup group) {
                    if (group == null) {
                        onError(-2147483647);
                    } else {
                        slideShow.setCampaign(activity, group);
                        // Marks the shared Register source with "mkd" when the named group is
                        // shown.
                        Register.sources = "mkd";
                        campaignLoaded = true;
                    }
                }
                @Override
                public void onError(int errorCode) {
                    loadAd(activity, slideShow, defaultCampaign);
                    slideShow.setCampaign(activity, null);
                }
            });
        } else {
            loadAd(activity, slideShow, defaultCampaign);
        }
    }

    /**
     * Does nothing when the panel is null; a failed load clears the panel rather than leaving the
     * previous campaign.
     */
    private void loadAd(final Activity activity, final SlideShowView slideShow, String campaign) {
        if (slideShow != null) {
            CampaignGroup.getGroupByName(campaign).then(new PromisedTask.PromisedTaskCallback<CampaignGroup>() {
                @Override
                public void onDone(CampaignGroup campaignGroup) {
                    slideShow.setCampaign(activity, campaignGroup);
                }
                @Override
                public void onError(int errorCode) {
                    slideShow.setCampaign(activity, null);
                }
            });
        }
    }

    /**
     * Load brands data from server.
     */
    private void loadBrands() {
        // Each list holds a single item, so the joined strings carry no commas: "Brand" and the
        // current salonType.
        final ArrayList<String> criterion = new ArrayList<>();
        criterion.add("Brand");
        final ArrayList<String> keywords = new ArrayList<>();
        keywords.add(salonType);

        // The adapter's brandId is given the salon type before the request, so it follows the
        // current tab even if the request fails.
        brandsAdapter.brandId = salonType;

        NetworkUser.listUsers(android.text.TextUtils.join(",", criterion), android.text.TextUtils.join(",", keywords), AccountManager.getCurrentUserId(), 0, 999).then(new PromisedTask.PromisedTaskCallback<NetworkCommon.ListResponse<UserInfo>>() {
            @Override
            protected void onDone(NetworkCommon.ListResponse<UserInfo> response) {
                // A missing response or result list rejects the task with an error code, and the
                // brand views keep their previous contents.
                if (response != null && response.results != null) {
                    ArrayList<UserInfo> results = response.results;
                    showBrands(results);
                } else {
                    reject(new PromisedTask.TaskError().setCode(-2147483645));
                }
            }
        });
    }

    /**
     * Create view on the brands list.
     * @param brands Show the brand view when the data of brands conform the conditions.
     */
    private void showBrands(List<UserInfo> brands) {
        final int count = brands.size();
        if (headerView == null) {
            Log.error("mHeaderView null");
            return;
        }
        View brandsOuter = headerView.findViewById(R.id.bc_looks_brands_outer);
        // An empty result hides the whole brand section and leaves both adapters as they were.
        if (count == 0) {
            if (brandsOuter != null) {
                brandsOuter.setVisibility(View.GONE);
            }
            Log.info("No data, hide the Brands view.");
            return;
        }

        // Both adapters get the same brands. The header strip keeps server order, while the popup
        // grid is sorted by display name.
        brandsAdapter.clear();
        brandsAdapter.addAll(brands);
        brandsList.setOnItemClickListener(brandClickListener);

        userGridAdapter.clear();
        userGridAdapter.addAll(brands);
        userGridAdapter.setListType(NetworkUser.UserListType.BRAND);
        userGridAdapter.sort(UserInfo.comparatorOfDisplayName);
        userGridView.setOnItemClickListener(brandItemClickListener);

        if (brandsOuter != null) {
            brandsOuter.setVisibility(View.VISIBLE);
            View brandsHeader = brandsOuter.findViewById(R.id.bc_looks_brands_header);
            View brandSeeAll = brandsOuter.findViewById(R.id.bc_looks_brands_see_all);
            // With 5 or more brands, tapping the header toggles the popup and the "see all" view
            // shows. With fewer, the header click is cleared and "see all" is hidden, so a tab
            // switch can turn the popup entry off again.
            if (count >= 5) {
                brandsHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        togglePopup(null);
                    }
                });
                if (brandSeeAll != null) {
                    brandSeeAll.setVisibility(View.VISIBLE);
                }
            } else {
                brandsHeader.setOnClickListener(null);
                if (brandSeeAll != null) {
                    brandSeeAll.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Listen brand clicks event **/
    private final AdapterView.OnItemClickListener brandClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserInfo brand = (UserInfo) view.getTag();
            if (brand != null) {
                if ("YMK".equals(((LookSalonPostListAdapter)adapter).getSource())) {
                    new LooksalonPageViewEvent("brand", "YMK",
                            0L, false, brand.id);
                } else {
                    new LooksalonPageViewEvent("brand", "YCN",
                            0L, false, brand.id);
                }

                Intents.showUserPage(getActivity(), brand.id, MeTabItem.MeListMode.Look, tab);
            }
        }
    };

    /** Listen brand clicks event of pop-up window **/
    private final android.widget.AdapterView.OnItemClickListener brandItemClickListener = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            UserInfo brand = (UserInfo) view.getTag();
            if (brand != null) {
                if ("YMK".equals(((LookSalonPostListAdapter)adapter).getSource())) {
                    new LooksalonPageViewEvent("brand", "YMK",
                            0L, false, brand.id);
                } else {
                    new LooksalonPageViewEvent("brand", "YCN",
                            0L, false, brand.id);
                }
                Intents.showUserPage(getActivity(), brand.id, MeTabItem.MeListMode.Look, tab);
            }
        }
    };
    
    /**
     * Horizontal strip in the header; it exists only when headerView was found in onCreateView.
     */
    private HorizontalGridView brandsList;

    /** Brands list adapter. */
    private UserListAdapter brandsAdapter;

    /** The listener for account changes */
    private final AccountManager.AccountChangeListener mAccountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(final UserInfo user) {
            Log.debug();
            if (adapter != null) {
                adapter.forceRefresh = true;
            }
        }
    };
}
