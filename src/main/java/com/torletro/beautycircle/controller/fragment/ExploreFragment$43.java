package com.torletro.beautycircle.controller.fragment;

/**
 * Paging callback that ignores both loading-state and page-count notifications.
 */
class ExploreFragment$43 extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
	}

	@Override
	public void onPageSelected(int count)
	{
	}

	ExploreFragment$43(ExploreFragment fragment)
	{
		fragment.super();
	}
}
