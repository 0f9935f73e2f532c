/*
 * Builds the search tab: a header with a search button, an invite entry, a category grid, a
 * horizontal strip of trending keywords and a recommended-users row, placed above a list of circle
 * types. The views are wired on the first tab selection. refresh then starts the trending-keyword,
 * recommended-user and network circle-type loads, and also a cached circle-type load when the list
 * is empty. Both circle-type paths fetch shop tiles and end in applyCircleTypes, which splits the
 * types between the header grid and the list. The needsReload2 flag gates refresh: it is cleared
 * once types are applied and set again on account change or view destruction. Successful network
 * results are saved to a database cache keyed by the fragment's class name, so a later empty start
 * can show cached types first.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.SelectCategoryActivity;
import com.torletro.beautycircle.controller.adapter.PfCircleTypeListAdapter;
import com.torletro.beautycircle.controller.adapter.TopKeywordAdapter;
import com.torletro.beautycircle.controller.clflurry.InviteFriendsEvent;
import com.torletro.beautycircle.controller.clflurry.VideoWall;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Tile;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.model.network.TileApi;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.FeatureStubs;
import com.torletro.beautycircle.utility.LiveStubs;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HtmlUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PfPageSearchFragment extends PagingListFragment {
    private android.app.Activity activity;
    private View rootView;
    /**
     * Guards initViews so adapters and listeners are created once per view. onDestroyView resets
     * it so a recreated view is wired again.
     */
    private boolean viewsInitialized;
    private GridView categoryGrid;
    private SelectCategoryActivity.CategoryAdapter categoryAdapter;

    private HorizontalGridView trendingTagGrid;
    private TopKeywordAdapter trendingTagAdapter;

    private View recommendView;
    /**
     * Passed to the trending-keyword request, which asks for the first page of 10 keywords.
     */
    final int pageSize = 10;
    final int pageNumber = 1;

    public PfPageSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_pf_search, container, false);
        // The header layout passed here holds the category grid, the trending tag strip and the
        // recommend row that initViews later finds through headerView.
        setupViews(inflater, rootView, R.layout.bc_view_pf_search_header, R.layout.bc_view_pf_small_padding_footer);
        // Kept as a field for the click listeners and loaders. It is never cleared in this class
        // when the fragment detaches.
        activity = getActivity();
        attachToBottomBar();
        // Adds the t10dp padding on the left and right only; top and bottom padding are zero.
        listView.setPadding(ResourceUtils.getDimensionPixelSize(R.dimen.t10dp), 0, ResourceUtils.getDimensionPixelSize(R.dimen.t10dp), 0);
        return rootView;
    }

    protected void initViews() {
        if (viewsInitialized) {
            return;
        }
        viewsInitialized = true;
        rootView.findViewById(R.id.search_top_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intents.openSearch(activity, true, null, false, "search");
            }
        });
        View bcInviteFriend = rootView.findViewById(R.id.bc_invite_friend);
        if (bcInviteFriend != null) {
            bcInviteFriend.setOnClickListener(inviteClickListener);
        }

        // The inherited list adapter is created here. refresh does nothing while it is null, so
        // initViews must run before the first refresh, and onTabSelected keeps that order.
        adapter = new PfCircleTypeListAdapter(activity, listView, R.layout.bc_view_item_category_search);
        adapter.setFooterLayout(R.layout.bc_view_pf_small_padding_footer);

        categoryGrid = (GridView) headerView.findViewById(R.id.bc_search_tutorial_review);
        categoryAdapter = new SelectCategoryActivity.CategoryAdapter(activity, R.layout.bc_view_item_category_search,
                R.id.sharein_category_text, R.id.search_category_img);
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
                // Routes by defaultType: HOW-TO opens the circle type, FAKE_SHOP opens the shop
                // and FAKE_LIVE starts the live service. Every entry that applyCircleTypes and
                // addLiveType put in this grid has one of these three values.
                CircleType circleType = categoryAdapter.getItem(position);
                if (circleType != null) {
                    if ("HOW-TO".equals(circleType.defaultType)) {
                        Intents.openCircleType(activity, circleType.circleTypeName, circleType.id, circleType.defaultType, false, false, false, null);
                    } else if ("FAKE_SHOP".equals(circleType.defaultType)) {
                        Intents.openShopType(activity, circleType, "bc_search");
                    } else if ("FAKE_LIVE".equals(circleType.defaultType)) {
                        VideoWall.setTrendingSource("BC_Search");
                        LiveStubs.startLiveService(getActivity());
                    }
                }
            }
        });

        trendingTagGrid = (HorizontalGridView) headerView.findViewById(R.id.bc_search_trending_tag);
        trendingTagAdapter = new TopKeywordAdapter(activity, R.layout.bc_view_item_trending_tag, R.id.bc_trending_tag_text);
        trendingTagGrid.setAdapter(trendingTagAdapter);

        recommendView = headerView.findViewById(R.id.bc_view_search_recommend_outter);

        // Registered here and removed in onDestroyView, so each registration pairs with one
        // viewsInitialized cycle.
        AccountManager.addListener(accountListener);
    }

    @Override
    public void onDestroyView() {
        AccountManager.removeListener(accountListener);
        viewsInitialized = false;
        // Forces a full reload on the next tab selection after the view is rebuilt.
        needsReload2 = true;
        super.onDestroyView();
    }

    private final View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Login is required first. Only on success is the invite event recorded with page
            // source "search" and post creation opened; failure and cancel show debug text only.
            AccountManager.requireLogin(getActivity(), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String accountTokenId) {
                    InviteFriendsEvent.pageSource = "search";
                    new InviteFriendsEvent("plus_btn", null);
                    Intents.openCreatePostFrom(getActivity(), "search");
                }

                @Override
                public void onFailure() {
                    ToastUtils.showDebugText("Get AccountToken Fail");
                }

                @Override
                public void onCancel() {
                    ToastUtils.showDebugText("Get AccountToken Cancel");
                }
            });
        }
    };

    @Override
    public void onTabSelected(int tabPosition) {
        super.onTabSelected(tabPosition);
        // initViews must come first because refresh needs the adapter it creates.
        initViews();
        refresh();
    }

    /**
     * True until circle types have been applied once. It stops refresh from refetching when the
     * user returns to the tab.
     */
    private boolean needsReload2 = true;

    public void refresh() {
        // Does nothing before initViews (adapter null) or after a successful load until something
        // sets needsReload2 again.
        if (adapter != null && needsReload2) {
            setRefreshing(true);
            loadTrendingTags();
            loadRecommendUsers();
            // The cache is read only when the list is empty, so a first start can show stored
            // types while the network request is still running. Both results go through
            // applyCircleTypes.
            if (adapter.isEmpty()) {
                loadCachedCircleTypes();
            }
            loadCircleTypes();
        }
    }

    private void loadCircleTypes() {
        CircleType.fetchAllTypes().then(new PromisedTask.PromisedTaskCallback<NetworkCommon.ListResponse<CircleType>>() {
            @Override
            protected void onDone(NetworkCommon.ListResponse<CircleType> result) {
                onCircleTypes(result);
            }

            protected void onCircleTypes(final NetworkCommon.ListResponse<CircleType> circleTypes) {
                // A null or empty response is rejected rather than cached, so an existing
                // non-empty cache entry is kept.
                if (circleTypes == null || circleTypes.results == null || circleTypes.results.isEmpty()) {
                    reject(new PromisedTask.TaskError().setCode(-2147483647));
                } else {
                    // id comes from getCacheKey, the fragment's class name. type is this
                    // callback's own class name. data is CircleTypeListCacheData in string form,
                    // which loadCachedCircleTypes parses back with modelFromJsonString.
                    Cache cache = new Cache();
                    cache.id = getCacheKey();
                    cache.lastModified = new java.util.Date(System.currentTimeMillis());
                    cache.type = this.getClass().getName();
                    cache.data = new CircleTypeListCacheData(circleTypes).toString();
                    DatabaseManager.getCacheDao().save(cache);

                    // Tiles are requested only after the types succeed, and the types travel with
                    // the tile request.
                    loadTiles(circleTypes);
                }
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                setRefreshing(false);
            }
        });
    }

    private void loadTiles(final NetworkCommon.ListResponse<CircleType> circleTypes) {
        // Success, error and cancel all end in applyCircleTypes, with null tiles on failure, so a
        // tile failure never blocks the circle types from being shown.
        TileApi.listTile(TileApi.shopTileLarge).then(new PromisedTask.PromisedTaskCallback<NetworkCommon.ListResponse<Tile>>() {
            @Override
            protected void onDone(NetworkCommon.ListResponse<Tile> tiles) {
                onTiles(tiles);
            }

            protected void onTiles(NetworkCommon.ListResponse<Tile> tiles) {
                applyCircleTypes(circleTypes, tiles);
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                applyCircleTypes(circleTypes, null);
            }

            protected void onCancelled() {
                super.onCancelled();
                applyCircleTypes(circleTypes, null);
            }
        });
    }

    /**
     * With ApiClient available, types whose defaultType is HOW-TO, MY_REVIEWS, BEAUTY_PRODUCTS or
     * FAKE_SHOP leave the list. For example, [HOW-TO A, MY_REVIEWS B, BEAUTY_PRODUCTS C, other D]
     * gives a grid of A and shop B (plus a live entry if supported) and a list of D only. Without
     * ApiClient the header title and grid are hidden and every type goes to the list.
     */
    private void applyCircleTypes(NetworkCommon.ListResponse<CircleType> circleTypes, NetworkCommon.ListResponse<Tile> tiles) {
        if (circleTypes != null && circleTypes.results != null) {
            // Cleared as soon as a non-null list arrives, whether it came from the cache or the
            // network.
            needsReload2 = false;
            final TextView header1 = (TextView) headerView.findViewById(R.id.bc_search_header1);
            if (header1 != null) {
                header1.setVisibility(ApiClient.isAvailable() ? View.VISIBLE : View.GONE);
            }
            categoryGrid.setVisibility(ApiClient.isAvailable() ? View.VISIBLE : View.GONE);

            // A copy, so removing the header types does not change the response's own list.
            Collection<CircleType> actualTypes = new ArrayList<>(circleTypes.results);
            if (ApiClient.isAvailable()) {
                List<CircleType> headerTypes = new ArrayList<>();
                // The grid is cleared on every apply, so a cached apply followed by a network
                // apply does not repeat grid entries.
                categoryAdapter.clear();
                for (CircleType ct : circleTypes.results) {
                    // A null defaultType is switched on as an empty string. Types not listed here
                    // stay in the list only.
                    switch (ct.defaultType == null ? "" : ct.defaultType) {
                        case "HOW-TO":
                            headerTypes.add(ct);
                            categoryAdapter.add(ct);
                            break;
                        case "MY_REVIEWS":
                            headerTypes.add(ct);
                            // Shown in the header as the shop entry, using the first tile image.
                            if (!PackageUtils2.isBeautyCircleBuild()) {
                                String url = null;
                                // The image comes from the first tile's first URL. It stays null
                                // when tiles are missing, empty or have no URLs.
                                if (tiles != null && tiles.results != null && !tiles.results.isEmpty()) {
                                    List<String> urls = tiles.results.get(0).imgUrls;
                                    if (!CollectionUtils.isEmpty(urls)) {
                                        url = urls.get(0);
                                    }
                                }
                                // toShopType changes ct in place and returns it, so the response's
                                // own entry also becomes FAKE_SHOP.
                                final CircleType shopType = toShopType(ct, url);
                                categoryAdapter.add(shopType);
                            }
                            break;
                        case "BEAUTY_PRODUCTS":
                            headerTypes.add(ct);
                            break;
                        case "FAKE_SHOP":
                            headerTypes.add(ct);
                            categoryAdapter.add(ct);
                            break;
                    }
                }
                // The live entry is appended after the server types, so it is the last grid item.
                addLiveType();
                actualTypes.removeAll(headerTypes);
            }

            adapter.beginUpdate();
            for (CircleType ct : actualTypes) {
                // In a beauty circle build, FAKE_SHOP and APP_TUTORIALS are never listed. This
                // mostly matters when ApiClient is unavailable, because otherwise FAKE_SHOP has
                // already been removed above.
                if (PackageUtils2.isBeautyCircleBuild()) {
                    if ("FAKE_SHOP".equals(ct.defaultType)
                            || "APP_TUTORIALS".equals(ct.defaultType)) {
                        continue;
                    }
                }
                ((PfCircleTypeListAdapter) adapter).addType(ct);
            }
            adapter.endUpdate();
        }
        // Runs even when circleTypes or its results are null, so the refreshing indicator always
        // stops here.
        setRefreshing(false);
    }

    /**
     * Only MY_REVIEWS types are changed, and only while activity is set. The name becomes the shop
     * string, and the image is replaced only when url is non-empty and parses to a non-empty Uri;
     * a parse exception is printed and the old image is kept.
     */
    private CircleType toShopType(CircleType ct, String url) {
        if (activity != null && "MY_REVIEWS".equals(ct.defaultType)) {
            ct.defaultType = "FAKE_SHOP";
            ct.circleTypeName = activity.getString(R.string.bc_userinfo_shop);
            try {
                if (!TextUtils.isEmpty(url) && !HtmlUtils.isEmpty(Uri.parse(url))) {
                    ct.imgUrl = Uri.parse(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ct;
    }

    /**
     * A client-side entry with only a name and FAKE_LIVE, which the grid click handler routes to
     * the live service. It is skipped when the point system is unsupported or no activity is
     * attached.
     */
    private void addLiveType() {
        Activity activity = getActivity();
        if (FeatureStubs.isPointSystemSupported() && activity != null) {
            CircleType type = new CircleType();
            type.circleTypeName = activity.getResources().getString(R.string.bc_discovery_live);
            type.defaultType = "FAKE_LIVE";
            categoryAdapter.add(type);
        }
    }

    /**
     * Yields null when no cache row exists, the data does not parse, or its results are empty;
     * onCachedTypes then does nothing. A non-empty cached list goes through loadTiles like a
     * network result.
     */
    private void loadCachedCircleTypes() {
        new PromisedTask<Void, Void, NetworkCommon.ListResponse<CircleType>>() {
            @Override
            protected NetworkCommon.ListResponse<CircleType> run(Void param) {
                NetworkCommon.ListResponse<CircleType> types = null;
                Cache cache = DatabaseManager.getCacheDao().getCache(getCacheKey());
                if (cache != null) {
                    CircleTypeListCacheData data = Model.modelFromJsonString(CircleTypeListCacheData.class, cache.data);
                    if (data != null && data.results != null && !data.results.isEmpty()) {
                        types = new NetworkCommon.ListResponse<>();
                        types.results = data.results;
                        types.totalSize = data.totalSize;
                    }
                }
                return types;
            }
        }.start(null).then(new PromisedTask.PromisedTaskCallback<NetworkCommon.ListResponse<CircleType>>() {
            @Override
            protected void onDone(NetworkCommon.ListResponse<CircleType> result) {
                onCachedTypes(result);
            }

            protected void onCachedTypes(NetworkCommon.ListResponse<CircleType> types) {
                if (types != null && types.results != null && !types.results.isEmpty()) {
                    loadTiles(types);
                }
            }
        });
    }

    /**
     * The same key is used for saving and reading, so only one cache row exists for this screen.
     */
    private String getCacheKey() {
        return this.getClass().getName();
    }

    /**
     * The stored form of a circle-type response, holding only results and totalSize.
     */
    private static class CircleTypeListCacheData extends Model {
        public ArrayList<CircleType> results;
        public Integer totalSize;

        public CircleTypeListCacheData() {
        }

        CircleTypeListCacheData(NetworkCommon.ListResponse<CircleType> response) {
            this.results = response.results;
            this.totalSize = response.totalSize;
        }
    }

    private void loadTrendingTags() {
        NetworkPost.listTopKeywords(AccountManager.getToken(), pageSize, pageNumber).then(new PromisedTask.PromisedTaskCallback<ArrayList<Post.TopKeyword>>() {
            @Override
            protected void onDone(ArrayList<Post.TopKeyword> topKeywords) {
                onTopKeywords(topKeywords);
            }

            protected void onTopKeywords(ArrayList<Post.TopKeyword> topKeywords) {
                showTrendingTags(topKeywords);
            }
        });
    }

    private void showTrendingTags(Collection<Post.TopKeyword> topKeywordCollection) {
        // Results are dropped once the cached activity is no longer alive.
        if (!LifecycleChecks.forActivity(activity).isAlive()) {
            return;
        }
        // A count of zero hides both the title and the strip but leaves the outer container
        // visible.
        final int itemCount = topKeywordCollection.size();
        if (headerView == null) {
            Log.error("mHeaderView null");
            return;
        }
        ViewGroup trendingTagHeaderOutter = (ViewGroup) headerView.findViewById(R.id.bc_view_search_trending_tag_header_outter);
        if (trendingTagHeaderOutter == null) {
            return;
        }
        trendingTagHeaderOutter.setVisibility(View.VISIBLE);
        View trendingTagHeadr = trendingTagHeaderOutter.findViewById(R.id.bc_trending_tag);
        View trendingTagGridOutter = trendingTagHeaderOutter.findViewById(R.id.bc_search_trending_tag);
        trendingTagHeadr.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);
        trendingTagGridOutter.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);

        if (itemCount == 0) {
            Log.info("No data, hide the trending tag view.");
        } else {
            trendingTagAdapter.clear();
            trendingTagAdapter.addAll(topKeywordCollection);
            // The click listener is attached only once keywords have arrived.
            trendingTagGrid.setOnItemClickListener(trendingTagClickListener);
        }
    }

    /**
     * Unlike refresh, ignores needsReload2, never reads the cache and does not turn on the
     * refreshing indicator.
     */
    public void reloadAll() {
        loadTrendingTags();
        loadRecommendUsers();
        loadCircleTypes();
    }

    /**
     * Left empty, so no further pages are ever requested for the list.
     */
    @Override
    public void onLoadNext() {
    }

    private final AdapterView.OnItemClickListener trendingTagClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The keyword is read from the clicked view's tag, not from the adapter. A missing
            // tag, or one that is empty after trimming, opens nothing.
            String trendingTag = (String) view.getTag();
            if (trendingTag != null) {
                trendingTag = trendingTag.trim();
                if (!trendingTag.isEmpty()) {
                    Intents.openSearch(activity, true, trendingTag, false, "trending_tag");
                }
            }
        }
    };

    private void loadRecommendUsers() {
        // Nothing to do before initViews has found the recommend row.
        if (recommendView == null) {
            return;
        }
        Long userId = AccountManager.getUserId();
        // A logged-out user has no id, so the row is hidden.
        if (userId == null) {
            recommendView.setVisibility(View.GONE);
            return;
        }
        // Asks the "search" source for up to three recommended users.
        NetworkUser.listRecommendUsers("search", userId, null, 3).then(new PromisedTask.PromisedTaskCallback<NetworkUser.RecommandUserResult>() {
            @Override
            protected void onDone(NetworkUser.RecommandUserResult result) {
                onRecommend(result);
            }

            protected void onRecommend(NetworkUser.RecommandUserResult result) {
                // The row is shown only with at least two users; one user leaves its visibility as
                // it was. With three users, min(3, 3) fills all three avatars. Uri.EMPTY is mapped
                // to null so the avatar is cleared.
                if (result != null && result.results != null && result.results.size() > 1 &&
                        LifecycleChecks.forFragment(PfPageSearchFragment.this).isAlive()) {
                    final int[] idList = new int[]{R.id.recom_avatar1, R.id.recom_avatar2, R.id.recom_avatar3};
                    recommendView.setVisibility(View.VISIBLE);
                    for (int i = 0; i < Math.min(idList.length, result.results.size()); i++) {
                        ImageView imageView = (ImageView) recommendView.findViewById(idList[i]);
                        Uri uri = result.results.get(i).avatar_url;
                        if (Uri.EMPTY.equals(uri)) {
                            uri = null;
                        }
                        imageView.setImageURI(uri);
                        imageView.setVisibility(View.VISIBLE);
                    }
                    recommendView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intents.openUserList(activity, NetworkUser.UserListType.RECOMMENDATION, null, null);
                        }
                    });
                }
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                // Errors are shown only when the host is a BaseActivity.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showError(errorCode);
                }
            }
        });
    }

    /**
     * An account change marks the data stale. If the fragment is visible and resumed, it reloads
     * at once without the cache or the refreshing indicator; otherwise the next refresh picks it
     * up.
     */
    private final AccountManager.AccountChangeListener accountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.debug();
            needsReload2 = true;
            if (isVisible() && isResumed()) {
                loadTrendingTags();
                loadRecommendUsers();
                loadCircleTypes();
            }
        }
    };
}
