package com.torletro.beautycircle.controller.fragment;

class ExploreFragment$52$1 implements Runnable
{
	@Override
	public void run()
	{
		// The visibility argument is 0 while loading and 1 once loading ends.
		parent.outer.updateFeatureVisibility(loading ? 0 : 1);
	}

	ExploreFragment$52$1(ExploreFragment$52 callback, boolean flag)
	{
		parent = callback;
		loading = flag;
	}

	private final ExploreFragment$52 parent;

	private final boolean loading;

}
