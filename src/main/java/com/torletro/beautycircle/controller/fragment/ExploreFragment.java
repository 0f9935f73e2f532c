package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.UserProfileActivity;
import com.torletro.beautycircle.controller.adapter.PfCircleDetailListAdapter;
import com.torletro.beautycircle.controller.adapter.PfCloudPhotoAdapter;
import com.torletro.beautycircle.controller.adapter.PfProductListAdapter;
import com.torletro.beautycircle.controller.adapter.PfUserListAdapter;
import com.torletro.beautycircle.controller.adapter.PfUserRecommendListAdapter;
import com.torletro.beautycircle.controller.adapter.ProfileLooksAdapter;
import com.torletro.beautycircle.controller.adapter.UserPostGridAdapter;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.PromisedTask;

/**
 * A user's profile page ("Me" for the signed-in user): the header with the avatar, name and the
 * follower, following, product and feature counts, and tabs that list the user's posts, looks,
 * circles, products, people, followers, following and product features, and on the user's own
 * page the cloud album's photos and the account settings. Each list reports its
 * size through its paging callback, which updates the header's counts.
 */
public class ExploreFragment extends PagingListFragment {
    Handler handler;
    UserInfo userInfo;
    boolean isSelf;
    private long userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_fragment_explore, container, false);
        handler = new Handler(Looper.getMainLooper());
        Intent intent = getActivity().getIntent();
        // A typed list (the week's stars, celebrities, an event's selected users, recommendations) has no profile header.
        NetworkUser.UserListType listType = (NetworkUser.UserListType) intent.getSerializableExtra("UserListType");
        setupViews(inflater, rootView, listType == null ? R.layout.bc_view_explore_header : null, R.layout.bc_view_footer);
        Long self = AccountManager.getCurrentUserId();
        userId = intent.getLongExtra("UserId", self != null ? self : -1L);
        isSelf = self != null && self == userId;
        if (listType != null) {
            setEmptyView(rootView, R.string.bc_explore_empty, true);
            adapter = listType == NetworkUser.UserListType.RECOMMENDATION
                    ? new PfUserRecommendListAdapter(getActivity(), listView, R.layout.bc_view_item_user_list, new PagingCallback(), null, false)
                    : new PfUserListAdapter(getActivity(), listView, R.layout.bc_view_item_user_list, userId, intent.getLongExtra("TargetId", -1L),
                            listType, new PagingCallback(), null);
            adapter.reset();
            return rootView;
        }
        bindTab(R.id.explore_tab_posts, Tab.POSTS);
        bindTab(R.id.explore_tab_looks, Tab.LOOKS);
        bindTab(R.id.explore_tab_circles, Tab.CIRCLES);
        bindTab(R.id.explore_tab_products, Tab.PRODUCTS);
        bindTab(R.id.explore_tab_people, Tab.PEOPLE);
        bindTab(R.id.explore_tab_followers, Tab.FOLLOWERS);
        bindTab(R.id.explore_tab_following, Tab.FOLLOWING);
        bindTab(R.id.explore_tab_features, Tab.FEATURES);
        bindTab(R.id.explore_tab_photos, Tab.PHOTOS);
        // The signed-in user's own page: the cloud album and the account settings.
        headerView.findViewById(R.id.explore_tab_photos).setVisibility(isSelf ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.explore_settings).setVisibility(isSelf ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.explore_settings).setOnClickListener(v -> startActivity(new Intent(getActivity(), UserProfileActivity.class)));
        setEmptyView(rootView, R.string.bc_explore_empty, true);
        loadUserInfo();
        showTab(Tab.POSTS);
        return rootView;
    }

    private enum Tab {
        POSTS, LOOKS, CIRCLES, PRODUCTS, PEOPLE, FOLLOWERS, FOLLOWING, FEATURES, PHOTOS
    }

    private void bindTab(int id, final Tab tab) {
        View view = headerView.findViewById(id);
        view.setOnClickListener(v -> showTab(tab));
    }

    /** The list of the tab, under the header; its callback keeps the header's count. */
    private void showTab(Tab tab) {
        switch (tab) {
            case POSTS:
                UserPostGridAdapter posts = new UserPostGridAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, new PostsCallback(this));
                posts.formatCount(userId);
                adapter = posts;
                break;
            case LOOKS:
                adapter = new ProfileLooksAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, userId, new LooksCallback(this));
                break;
            case CIRCLES:
                adapter = new PfCircleDetailListAdapter(getActivity(), listView, userId, 1, new CirclesCallback(this));
                break;
            case PRODUCTS:
                adapter = new PfProductListAdapter(getActivity(), listView, R.layout.bc_view_item_product_list, new ProductsCallback(this), "profile");
                break;
            case PEOPLE:
                adapter = new PfUserRecommendListAdapter(getActivity(), listView, R.layout.bc_view_item_user_list,
                        new PeopleCallback(this), null, false);
                break;
            case FOLLOWERS:
                adapter = new PfUserListAdapter(getActivity(), listView, R.layout.bc_view_item_user_list, userId, -1L,
                        NetworkUser.UserListType.FOLLOWER, new FollowListCallback(this, NetworkUser.UserListType.FOLLOWER), null);
                break;
            case FOLLOWING:
                adapter = new PfUserListAdapter(getActivity(), listView, R.layout.bc_view_item_user_list, userId, -1L,
                        NetworkUser.UserListType.FOLLOWING, new FollowListCallback(this, NetworkUser.UserListType.FOLLOWING), null);
                break;
            case FEATURES:
                PfProductListAdapter features = new PfProductListAdapter(getActivity(), listView, R.layout.bc_view_item_product_list, new FeaturesCallback(this), "profile");
                features.setSortType("feature");
                adapter = features;
                break;
            case PHOTOS:
                adapter = new PfCloudPhotoAdapter(getActivity(), listView, R.layout.bc_view_item_cloud_photo, userId, new PagingCallback());
                break;
        }
        adapter.reset();
    }

    /** The user's profile, shown in the header and kept for the counts. */
    private void loadUserInfo() {
        NetworkUser.queryUserInfo(userId, AccountManager.getCurrentUserId(), AccountManager.getAccountToken())
                .then(new PromisedTask.PromisedTaskCallback<UserInfo>() {
                    @Override
                    protected void onDone(UserInfo info) {
                        userInfo = info;
                        if (info == null || headerView == null) {
                            return;
                        }
                        ((TextView) headerView.findViewById(R.id.explore_display_name)).setText(info.displayName);
                        ((TextView) headerView.findViewById(R.id.explore_description)).setText(info.description);
                        if (info.avatarUrl != null) {
                            Glide.with(ExploreFragment.this).load(info.avatarUrl).into((ImageView) headerView.findViewById(R.id.explore_avatar));
                        }
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).setTitleText(info.displayName);
                        }
                        updateFollowerCount(info.followerCount != null ? info.followerCount : 0);
                        updateFollowingCount(info.followingCount != null ? info.followingCount : 0);
                    }
                });
    }

    private void setCount(int id, int count) {
        if (headerView != null) {
            ((TextView) headerView.findViewById(id)).setText(String.valueOf(count));
        }
    }

    private void setCountVisibility(int id, int visibility) {
        if (headerView != null) {
            headerView.findViewById(id).setVisibility(visibility != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    void updateFollowerCount(int count) { setCount(R.id.explore_follower_count, count); }
    void updateFollowingCount(int count) { setCount(R.id.explore_following_count, count); }
    void updateProductCount(int count) { setCount(R.id.explore_product_count, count); }
    void updatePeopleCount(int count) { setCount(R.id.explore_people_count, count); }
    void updateFeatureCount(int count) { setCount(R.id.explore_feature_count, count); }

    /** 0 hides the count while its list loads; any other value shows it. */
    void updateFollowerVisibility(int visibility) { setCountVisibility(R.id.explore_follower_count, visibility); }
    void updateFollowingVisibility(int visibility) { setCountVisibility(R.id.explore_following_count, visibility); }
    void updateFeatureVisibility(int visibility) { setCountVisibility(R.id.explore_feature_count, visibility); }

/**
 * Paging callback that ignores both loading-state and page-count notifications.
 */
static class PostsCallback extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
	}

	@Override
	public void onPageSelected(int count)
	{
	}

	PostsCallback(ExploreFragment fragment)
	{
		fragment.super();
	}
}

static class ProductsCallback extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
	}

	@Override
	public void onPageSelected(int page)
	{
		// The update is queued on the handler. With no handler it is dropped and nothing is
		// retried.
		if (outer.handler != null) outer.handler.post(new ProductCountUpdate(this, page));
	}

	ProductsCallback(ExploreFragment fragment)
	{
		fragment.super();
		outer = fragment;
	}

	final ExploreFragment outer;
}

/**
 * Posted by onPageSelected so that updateProductCount runs on the handler with the reported page.
 */
static class ProductCountUpdate implements Runnable
{
	@Override
	public void run()
	{
		parent.outer.updateProductCount(page);
	}

	ProductCountUpdate(ProductsCallback callback, int page)
	{
		parent = callback;
		this.page = page;
	}

	private final ProductsCallback parent;

	private final int page;

}

/**
 * Paging callback whose loading-state and page-count notifications both do nothing.
 */
static class LooksCallback extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
	}

	@Override
	public void onPageSelected(int count)
	{
	}

	LooksCallback(ExploreFragment fragment)
	{
		fragment.super();
	}
}

/**
 * Paging callback whose loading-state and page-count notifications both do nothing.
 */
static class CirclesCallback extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
	}

	@Override
	public void onPageSelected(int count)
	{
	}

	CirclesCallback(ExploreFragment fragment)
	{
		fragment.super();
	}
}

static class PeopleCallback extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
	}

	@Override
	public void onPageSelected(int page)
	{
		// With no handler the people count update is dropped, not queued for later.
		if (outer.handler != null) outer.handler.post(new PeopleCountUpdate(this, page));
	}

	PeopleCallback(ExploreFragment fragment)
	{
		fragment.super();
		outer = fragment;
	}

	final ExploreFragment outer;
}

/**
 * Posted by onPageSelected so that updatePeopleCount runs on the handler with the reported page.
 */
static class PeopleCountUpdate implements Runnable
{
	@Override
	public void run()
	{
		parent.outer.updatePeopleCount(page);
	}

	PeopleCountUpdate(PeopleCallback callback, int page)
	{
		parent = callback;
		this.page = page;
	}

	private final PeopleCallback parent;

	private final int page;
}

static class FollowListCallback extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
		// No visibility update is posted once the activity is no longer alive, or when there is no
		// header view.
		if (outer.headerView != null && LifecycleChecks.forActivity(outer.getActivity()).isAlive()) {
			outer.headerView.post(new FollowVisibilityUpdate(this, loading));
		}
	}

	@Override
	public void onPageSelected(int count)
	{
		// Only follower and following lists react to the count. Any other list type leaves
		// everything unchanged.
		if (userListType == NetworkUser.UserListType.FOLLOWER) {
			if (outer.handler != null) outer.handler.post(new FollowerCountUpdate(this, count));
			// The cached userInfo count is written at once, while the label update is posted and
			// runs later.
			if (outer.userInfo != null) outer.userInfo.followerCount = count;
			if (outer.isSelf) {
				// For the user's own profile only the follower count is passed; the following
				// argument is null.
				AccountManager.setFollowCounts(Integer.valueOf(count), null);
			}
		} else if (userListType == NetworkUser.UserListType.FOLLOWING) {
			if (outer.handler != null) outer.handler.post(new FollowingCountUpdate(this, count));
			if (outer.userInfo != null) outer.userInfo.followingCount = count;
			if (outer.isSelf) {
				// Mirror of the follower case: only the following count is passed and the follower
				// argument is null.
				AccountManager.setFollowCounts(null, Integer.valueOf(count));
			}
		}
	}

	FollowListCallback(ExploreFragment fragment, NetworkUser.UserListType listType)
	{
		fragment.super();
		outer = fragment;
		userListType = listType;
	}

	final ExploreFragment outer;
	final NetworkUser.UserListType userListType;
}

static class FollowVisibilityUpdate implements Runnable
{
	@Override
	public void run()
	{
		if (parent.userListType == NetworkUser.UserListType.FOLLOWER) {
			// Follower visibility gets 0 while loading and 1 once loading ends.
			parent.outer.updateFollowerVisibility(loading ? 0 : 1);
		} else if (parent.userListType == NetworkUser.UserListType.FOLLOWING) {
			// Following visibility gets 0 only while loading with no known nonzero following
			// count. Otherwise it gets 1, so a cached count keeps it shown during reloads.
			parent.outer.updateFollowingVisibility(!loading || (parent.outer.userInfo != null && parent.outer.userInfo.followingCount != null && parent.outer.userInfo.followingCount != 0) ? 1 : 0);
		}
	}

	FollowVisibilityUpdate(FollowListCallback callback, boolean loading)
	{
		parent = callback;
		this.loading = loading;
	}

	private final FollowListCallback parent;
	private final boolean loading;
}

static class FollowerCountUpdate implements Runnable
{
	@Override
	public void run()
	{
		// Runs through the handler so the follower count label changes on that thread.
		parent.outer.updateFollowerCount(count);
	}

	FollowerCountUpdate(FollowListCallback callback, int count)
	{
		parent = callback;
		this.count = count;
	}

	private final FollowListCallback parent;
	private final int count;
}

static class FollowingCountUpdate implements Runnable
{
	@Override
	public void run()
	{
		// Runs through the handler so the following count label changes on that thread.
		parent.outer.updateFollowingCount(count);
	}

	FollowingCountUpdate(FollowListCallback callback, int count)
	{
		parent = callback;
		this.count = count;
	}

	private final FollowListCallback parent;
	private final int count;
}

static class FeaturesCallback extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
		// Unlike the follow-list callback, this makes no activity-alive check before posting.
		if (outer.headerView != null) {
			outer.headerView.post(new FeatureVisibilityUpdate(this, loading));
		}
	}

	@Override
	public void onPageSelected(int count)
	{
		// Count changes always go through the handler, and are skipped when it is null.
		if (outer.handler != null) outer.handler.post(new FeatureCountUpdate(this, count));
	}

	FeaturesCallback(ExploreFragment fragment)
	{
		fragment.super();
		outer = fragment;
	}

	final ExploreFragment outer;
}

static class FeatureVisibilityUpdate implements Runnable
{
	@Override
	public void run()
	{
		// The visibility argument is 0 while loading and 1 once loading ends.
		parent.outer.updateFeatureVisibility(loading ? 0 : 1);
	}

	FeatureVisibilityUpdate(FeaturesCallback callback, boolean loading)
	{
		parent = callback;
		this.loading = loading;
	}

	private final FeaturesCallback parent;
	private final boolean loading;
}

static class FeatureCountUpdate implements Runnable
{
	@Override
	public void run()
	{
		// Without userInfo nothing changes at all, not even the label. The raw count doubles as
		// the visibility value, so a count of 0 passes 0.
		if (parent.outer.userInfo != null) {
			parent.outer.userInfo.productFeatureCount = count;
			parent.outer.updateFeatureCount(count);
			parent.outer.updateFeatureVisibility(count);
		}
	}

	FeatureCountUpdate(FeaturesCallback callback, int count)
	{
		parent = callback;
		this.count = count;
	}

	private final FeaturesCallback parent;
	private final int count;
}
}
