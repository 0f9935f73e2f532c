package com.torletro.beautycircle.controller.fragment;

import com.torletro.beautycircle.model.network.NetworkUser;

class ExploreFragment$49$1 implements Runnable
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

	ExploreFragment$49$1(ExploreFragment$49 callback, boolean flag)
	{
		parent = callback;
		loading = flag;
	}

	private final ExploreFragment$49 parent;

	private final boolean loading;

}
