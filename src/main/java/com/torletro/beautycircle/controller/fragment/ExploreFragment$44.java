package com.torletro.beautycircle.controller.fragment;

class ExploreFragment$44 extends PagingListFragment.PagingCallback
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
		if (outer.handler != null) outer.handler.post(new ExploreFragment$44$1(this, page));
	}

	ExploreFragment$44(ExploreFragment fragment)
	{
		fragment.super();
		outer = fragment;
	}

	final ExploreFragment outer;
}
