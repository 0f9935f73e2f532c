package com.torletro.beautycircle.controller.fragment;

import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.LifecycleChecks;

class ExploreFragment$49 extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
		// No visibility update is posted once the activity is no longer alive, or when there is no
		// header view.
		if (outer.headerView != null && LifecycleChecks.forActivity(outer.getActivity()).isAlive()) {
			outer.headerView.post(new ExploreFragment$49$1(this, loading));
		}
	}

	@Override
	public void onPageSelected(int count)
	{
		// Only follower and following lists react to the count. Any other list type leaves
		// everything unchanged.
		if (userListType == NetworkUser.UserListType.FOLLOWER) {
			if (outer.handler != null) outer.handler.post(new ExploreFragment$49$2(this, count));
			// The cached userInfo count is written at once, while the label update is posted and
			// runs later.
			if (outer.userInfo != null) outer.userInfo.followerCount = count;
			if (outer.isSelf) {
				// For the user's own profile only the follower count is passed; the following
				// argument is null.
				AccountManager.setFollowCounts(Integer.valueOf(count), null);
			}
		} else if (userListType == NetworkUser.UserListType.FOLLOWING) {
			if (outer.handler != null) outer.handler.post(new ExploreFragment$49$3(this, count));
			if (outer.userInfo != null) outer.userInfo.followingCount = count;
			if (outer.isSelf) {
				// Mirror of the follower case: only the following count is passed and the follower
				// argument is null.
				AccountManager.setFollowCounts(null, Integer.valueOf(count));
			}
		}
	}

	ExploreFragment$49(ExploreFragment fragment, NetworkUser.UserListType userlisttype)
	{
		fragment.super();
		outer = fragment;
		userListType = userlisttype;
	}

	final ExploreFragment outer;

	final NetworkUser.UserListType userListType;
}
