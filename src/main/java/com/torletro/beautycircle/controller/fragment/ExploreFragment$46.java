package com.torletro.beautycircle.controller.fragment;

/**
 * Paging callback whose loading-state and page-count notifications both do nothing.
 */
class ExploreFragment$46 extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
	}

	@Override
	public void onPageSelected(int count)
	{
	}

	ExploreFragment$46(ExploreFragment fragment)
	{
		fragment.super();
	}
}
