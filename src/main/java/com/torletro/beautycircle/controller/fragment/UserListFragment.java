/*
 * Shows a list of brand or editorial accounts, chosen by the "UserListType" intent extra, both as
 * a horizontal header panel and as a full-screen grid popup, and shows a post list for those
 * accounts below them. onCreateView builds the post adapter first, then the two user adapters that
 * take it as their source, and then calls loadUsers. loadUsers fetches the accounts, stores them
 * as JSON in the cache database, and falls back to that cached copy on a network error. applyUsers
 * then fills the panel and the grid and passes the account ids to the post adapter. Follow changes
 * reported through RefreshManager are kept in the static followedStates map and cause reloadUsers
 * to run on the next onResume.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.controller.adapter.BrandSelectionListener;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.adapter.UserListAdapter;
import com.torletro.beautycircle.controller.clflurry.BrandPageTracker;
import com.torletro.beautycircle.controller.clflurry.BrandPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.EditorialPageViewEvent;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Date;

/**
 * The inherited adapter is always built as a BrandSelectionListener in onCreateView, which is why
 * the code here casts it to that type throughout.
 */
public class UserListFragment extends PostListBaseFragment {
    private HorizontalGridView userListPanel;
    private UserListAdapter panelAdapter;
    private ViewGroup userGridPopup;
    private GridView userGridView;
    private UserListAdapter gridAdapter;
    private NetworkUser.UserListType listType;
    private ArrayList<UserInfo> users;
    /**
     * Holds the ids in the same order as users, and is handed to the post adapter by applyUsers.
     */
    private Long[] userIds;
    /**
     * Set by followListener and read in onResume; only a successful reloadUsers clears it, so a
     * failed reload is tried again on the next resume.
     */
    private boolean followChanged;
    /**
     * Static, so every instance shares it and it outlives this fragment; it maps a user id to the
     * last follow state reported, and refresh() clears it.
     */
    static LongSparseArray<Boolean> followedStates = new LongSparseArray<>();

    /**
     * Forces a post refresh when the signed-in account changes; the refresh itself runs in
     * onResume, or whenever the base class checks forcedRefresh.
     */
    private final AccountManager.AccountChangeListener accountListener =
            new AccountManager.AccountChangeListener() {
                @Override
                public void onAccountChanged(UserInfo i) {
                    Log.debug();
                    if (adapter != null) {
                        adapter.forcedRefresh = true;
                    }
                }
            };

    /**
     * Header panel clicks open the tapped profile; the only difference from gridItemClickListener
     * is that this one sets sourcePage to "brand_page".
     */
    private final AdapterView.OnItemClickListener panelItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    final UserInfo user = (UserInfo) view.getTag();
                    if (user != null) {
                        if (listType == NetworkUser.UserListType.BRAND) {
                            new BrandPageViewEvent("click_brand", ((BrandSelectionListener) adapter).getTrackingInfo());
                        }
                        else if (listType == NetworkUser.UserListType.EDITORIAL) {
                            new EditorialPageViewEvent("click_editor", ((BrandSelectionListener)adapter).getTrackingInfo());
                        }
                        BrandPageTracker.sourcePage = "brand_page";
                        Intents.openUserProfile(getActivity(), user.id, MeTabItem.MeListMode.Unknown);
                    }
                }
            };

    /**
     * Grid popup clicks do the same as panel clicks but set sourcePage to "brand_page_all", so
     * tracking can tell which view the profile was opened from.
     */
    private final android.widget.AdapterView.OnItemClickListener gridItemClickListener =
            new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                    final UserInfo user = (UserInfo) view.getTag();
                    if (user != null) {
                        if (listType == NetworkUser.UserListType.BRAND) {
                            new BrandPageViewEvent("click_brand", ((BrandSelectionListener) adapter).getTrackingInfo());
                        }
                        else if (listType == NetworkUser.UserListType.EDITORIAL) {
                            new EditorialPageViewEvent("click_editor", ((BrandSelectionListener)adapter).getTrackingInfo());
                        }
                        BrandPageTracker.sourcePage = "brand_page_all";
                        Intents.openUserProfile(getActivity(), user.id, MeTabItem.MeListMode.Unknown);
                    }
                }
            };

    private final RefreshManager.RefreshListener followListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh(Bundle bundle) {
            Log.debug("FollowChange");
            if (bundle != null) {
                // Bundle returns false and 0 for missing keys, so a bundle without "userId"
                // records a state for id 0.
                boolean followed = bundle.getBoolean("followFlag");
                long userId = bundle.getLong("userId");
                followedStates.put(userId, followed);
            }
            // Reload later in onResume().
            followChanged = true;
        }
    };


    private final PostActionListener adapterListener = new PagingListFragment.PagingCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        BaseActivity act = (BaseActivity)getActivity();
        // getSerializableExtra returns null when the extra is absent; listType then matches
        // neither type, so no title is set and an empty type list is sent.
        listType = (NetworkUser.UserListType) act.getIntent().getSerializableExtra("UserListType");

        setupViews(inflater, mainView, R.layout.bc_view_header_userlist, R.layout.bc_view_footer);

        // Must be created before the user adapters, because setSource on both of them takes this
        // adapter.
        adapter = new BrandSelectionListener(getActivity(), listView, R.layout.bc_view_item_discover_list, null, adapterListener);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);

        userListPanel = (HorizontalGridView) headerView.findViewById(R.id.bc_user_list_panel);
        panelAdapter = new UserListAdapter(getActivity(), R.layout.bc_view_item_publications, R.id.bc_publications_name);
        userListPanel.setAdapter(panelAdapter);
        panelAdapter.setListType(listType);
        panelAdapter.setSource((BrandSelectionListener) adapter);

        userGridPopup = (ViewGroup) mainView.findViewById(R.id.bc_user_grid_popup);
        userGridPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPopupVisible(false);
            }
        });
        userGridView = (GridView) userGridPopup.findViewById(R.id.bc_user_grid_view);
        gridAdapter = new UserListAdapter(getActivity(), R.layout.bc_view_item_publications, R.id.bc_publications_name);
        userGridView.setAdapter(gridAdapter);
        gridAdapter.setListType(listType);
        gridAdapter.setSource((BrandSelectionListener) adapter);

        // Runs after all three adapters exist, because applyUsers fills them when the result
        // arrives.
        loadUsers(act);
        setCreatePostOptions(mainView, true, false, false);

        setEmptyView(mainView, 0, true);
        // Both listeners are removed again in onDestroy; without that, the static managers would
        // keep this fragment reachable.
        AccountManager.addAccountChangeListener(accountListener);
        RefreshManager.followRefreshEvent.addListener(followListener);
        attachToBottomBar();
        return mainView;
    }

    /**
     * Sets the title and type filter from listType, then fetches the accounts asynchronously;
     * applyUsers runs with either the network result or the cached copy.
     */
    private void loadUsers(BaseActivity act) {
        ArrayList<String> typeList = new ArrayList<>();
        if (listType == NetworkUser.UserListType.EDITORIAL) {
            act.setTopBarTitle(R.string.bc_discovery_editorial);
            typeList.add("Publisher");
            ((BrandSelectionListener)adapter).setListType(NetworkUser.UserListType.EDITORIAL);
        }
        else if (listType == NetworkUser.UserListType.BRAND) {
            act.setTopBarTitle(R.string.bc_brands_title);
            typeList.add("Brand");
            ((BrandSelectionListener)adapter).setListType(NetworkUser.UserListType.BRAND);
        }
        setRefreshing(true);

        NetworkUser.listByType(AccountManager.getCurrentUserId(), 0, 999, typeList)
            .then(new PromisedTask.PromisedTaskCallback() {
                // Follow overrides are applied before the list is cached, so the cached copy and
                // the shown list agree.
                protected void handleResult(NetworkCommon.ListResponse<UserInfo> data) {
                    if (data != null && data.results != null) {
                        applyFollowStates(data.results);

                        NetworkUser.ListFollowingResult.Users cache =
                                new NetworkUser.ListFollowingResult.Users();

                        cache.results = data.results;
                        cache.totalSize = data.totalSize;

                        Cache model = new Cache();
                        // The key joins listType and the current user id, so each account type and
                        // each signed-in user gets its own cache entry, and onError reads the
                        // entry of the same type and user.
                        model.id = cacheKey();
                        model.type = "NetworkUser.listByType";
                        model.lastModified = new Date(System.currentTimeMillis());
                        model.data = cache.toString();

                        DatabaseManager.getCacheDao().save(model);
                        applyUsers(data.results);
                    } else {
                        // A null response or a null result list is treated as a failure, the same
                        // as a network error.
                        reject(new PromisedTask.TaskError().setCode(-2147483645));
                    }
                }

                private String cacheKey() {
                    return "NetworkUser.listByType_" + listType + "_" + AccountManager.getCurrentUserId();
                }

                @Override
                protected void onError(int error) {
                    // If there is no cache entry or it does not parse, the panel and grid stay as
                    // they were; refreshing is switched off either way.
                    super.onError(error);

                    // Fall back to the cached list
                    Cache model = DatabaseManager.getCacheDao().getCache(cacheKey());
                    if (model != null) {
                        NetworkUser.ListFollowingResult.Users cache =
                                Model.modelFromJsonString(NetworkUser.ListFollowingResult.Users.class, model.data);
                        if (cache != null) {
                            applyUsers(cache.results);
                        }
                    }
                    setRefreshing(false);
                }

                @Override
                protected void onDone(Object result) {
                    handleResult((NetworkCommon.ListResponse<UserInfo>) result);
                }

                // Shared by the success and cache paths: replaces the user list, rebuilds userIds,
                // refills both user adapters and starts the post adapter.
                private void applyUsers(ArrayList<UserInfo> users) {

                    UserListFragment.this.users = users;
                    final int userCount = UserListFragment.this.users.size();

                    userIds = new Long[UserListFragment.this.users.size()];
                    for (int i = 0; i < userCount; i++) {
                        userIds[i] = UserListFragment.this.users.get(i).id;
                    }

                    panelAdapter.clear();
                    panelAdapter.addAll(UserListFragment.this.users);
                    userListPanel.setOnItemClickListener(panelItemClickListener);

                    gridAdapter.clear();
                    gridAdapter.addAll(UserListFragment.this.users);
                    gridAdapter.setListType(listType);
                    // Only the grid is sorted by display name; the header panel keeps the server's
                    // order.
                    gridAdapter.sort(UserInfo.comparatorOfDisplayName);
                    userGridView.setOnItemClickListener(gridItemClickListener);

                    if (adapter instanceof BrandSelectionListener) {
                        ((BrandSelectionListener) adapter).setUserIds(userIds);
                        // Unpausing before refresh lets the post adapter load with the ids just
                        // set.
                        adapter.setPaused(false);
                        adapter.refresh();
                    }

                    FragmentActivity act = UserListFragment.this.getActivity();
                    // With 5 or more accounts a SEE_ALL button is added to the top bar; with 4 or
                    // fewer, the header panel alone is shown.
                    if (userCount >= 5 && act instanceof PostListActivity) {
                        // Add the top bar button that opens the full list
                        ((PostListActivity)act).getTopBarFragment().setRightButton(
                                -503316480, TopBarFragment.TopBarFlag.DEFAULT,
                                0, TopBarFragment.TopBarButton.SEE_ALL);

                    }
                }
            });
    }

    /**
     * Overrides the server's isFollowed with locally reported states. Example: if followedStates
     * holds {42: true} and the server returns user 42 with isFollowed false, the user is shown as
     * followed. Users without an entry keep the server value.
     */
    private void applyFollowStates(ArrayList<UserInfo> userInfoList) {
        if (followedStates.size() > 0) {
            for (UserInfo userInfo : userInfoList) {
                if (followedStates.indexOfKey(userInfo.id) >= 0) {
                    userInfo.isFollowed = followedStates.get(userInfo.id);
                }
            }
        }
    }

    /**
     * Lighter than loadUsers: no title change, no cache write or fallback, and userIds and the
     * post adapter are left as they are; only the users list and the two user adapters are
     * refreshed.
     */
    private void reloadUsers() {
        ArrayList<String> typeList = new ArrayList<>();
        if (listType == NetworkUser.UserListType.EDITORIAL) {
            typeList.add("Publisher");
        }
        else if (listType == NetworkUser.UserListType.BRAND) {
            typeList.add("Brand");
        }

        NetworkUser.listByType(AccountManager.getCurrentUserId(), 0, 999, typeList)
                .then(new PromisedTask.PromisedTaskCallback() {
                    protected void handleResult(NetworkCommon.ListResponse<UserInfo> data) {
                        if (data != null && data.results != null) {
                            followChanged = false;
                            users = data.results;
                            applyFollowStates(users);

                            panelAdapter.clear();
                            panelAdapter.addAll(users);

                            gridAdapter.clear();
                            gridAdapter.addAll(users);
                            gridAdapter.sort(UserInfo.comparatorOfDisplayName);
                        } else {
                            reject(new PromisedTask.TaskError().setCode(-2147483645));
                        }
                    }

                    @Override
                    protected void onDone(Object result) {
                        handleResult((NetworkCommon.ListResponse<UserInfo>) result);
                    }
                });
    }

    /**
     * Order matters: an expired adapter is flagged first, so the forcedRefresh check below
     * refreshes it in the same resume; the user list is then reloaded if a follow change came in.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (listType == NetworkUser.UserListType.BRAND) {
            new BrandPageViewEvent("show",((BrandSelectionListener)adapter).getTrackingInfo());
        }
        else if (listType == NetworkUser.UserListType.EDITORIAL) {
            new EditorialPageViewEvent("show",((BrandSelectionListener)adapter).getTrackingInfo());
        }

        if (adapter != null && adapter.isRefreshExpired()) {
            adapter.forcedRefresh = true;
            Log.debug("Set ForcedRefresh by refresh expired.");
        }
        if (adapter != null && adapter.forcedRefresh) {
            adapter.refresh();
        }
        if (followChanged) {
            reloadUsers();
        }
    }

    /**
     * Clears the follow overrides so the server's states are used again. If the post adapter has
     * no data, the user list is fetched again, and applyUsers refreshes the adapter; otherwise
     * only the base refresh runs.
     */
    public void refresh() {
        followedStates.clear();
        if (adapter.isDataEmpty()) {
            loadUsers((BaseActivity)getActivity());
        } else {
            super.refresh();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreateView.
        AccountManager.removeAccountChangeListener(accountListener);
        RefreshManager.followRefreshEvent.removeListener(followListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // A result for this request code reloads the post adapter's data; other codes are left
            // to the base class.
            case 48148: {
                // Reload the list
                if (adapter != null) {
                    adapter.reloadData();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Switches the grid popup between visible and gone, based on its current visibility.
     */
    public void togglePopup() {
        if (userGridPopup.getVisibility() == View.VISIBLE) {
            setPopupVisible(false);
        } else {
            setPopupVisible(true);
        }
    }

    /**
     * Keeps the top bar's popup state in step with the popup. Whichever user view is about to show
     * is notified first, so it redraws any follow states changed while it was hidden.
     */
    private void setPopupVisible(boolean visible) {
        BaseActivity act = (BaseActivity) getActivity();
        if (act != null) {
            TopBarFragment topBarFragment = act.getTopBarFragment();
            if (topBarFragment != null) {
                topBarFragment.setPopupShown(visible);
            }
        }
        if (visible) {
            if (listType == NetworkUser.UserListType.BRAND) {
                new BrandPageViewEvent("see_all",((BrandSelectionListener)adapter).getTrackingInfo());
            } else if (listType == NetworkUser.UserListType.EDITORIAL) {
                new EditorialPageViewEvent("see_all",((BrandSelectionListener)adapter).getTrackingInfo());
            }
            gridAdapter.notifyDataSetChanged();
            userGridPopup.setVisibility(View.VISIBLE);
        } else {
            panelAdapter.notifyDataSetChanged();
            userGridPopup.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean consumesBack() {
        boolean consume = false;
        if (userGridPopup.getVisibility() == View.VISIBLE) {
            consume = true;
            setPopupVisible(false);
        } else {
            if (listType == NetworkUser.UserListType.BRAND) {
                new BrandPageViewEvent("back",((BrandSelectionListener)adapter).getTrackingInfo());
            } else if (listType == NetworkUser.UserListType.EDITORIAL) {
                new EditorialPageViewEvent("back",((BrandSelectionListener)adapter).getTrackingInfo());
            }
        }
        return consume;
    }
}
