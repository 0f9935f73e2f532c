package com.torletro.beautycircle.controller.fragment;

class ExploreFragment$52 extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
		// Unlike the follow-list callback, this makes no activity-alive check before posting.
		if (outer.headerView != null) {
			outer.headerView.post(new ExploreFragment$52$1(this, loading));
		}
	}

	@Override
	public void onPageSelected(int count)
	{
		// Count changes always go through the handler, and are skipped when it is null.
		if (outer.handler != null) outer.handler.post(new ExploreFragment$52$2(this, count));
	}

	ExploreFragment$52(ExploreFragment fragment)
	{
		fragment.super();
		outer = fragment;
	}

	final ExploreFragment outer;
}
