package com.torletro.beautycircle.controller.fragment;

class ExploreFragment$48 extends PagingListFragment.PagingCallback
{
	@Override
	public void setLoadingState(boolean loading, boolean scrollList)
	{
	}

	@Override
	public void onPageSelected(int page)
	{
		// With no handler the people count update is dropped, not queued for later.
		if (outer.handler != null) outer.handler.post(new ExploreFragment$48$1(this, page));
	}

	ExploreFragment$48(ExploreFragment fragment)
	{
		fragment.super();
		outer = fragment;
	}

	final ExploreFragment outer;
}
