package com.torletro.beautycircle.controller.fragment;

class ExploreFragment$52$2 implements Runnable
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

	ExploreFragment$52$2(ExploreFragment$52 callback, int i)
	{
		parent = callback;
		count = i;
	}

	private final ExploreFragment$52 parent;

	private final int count;

}
