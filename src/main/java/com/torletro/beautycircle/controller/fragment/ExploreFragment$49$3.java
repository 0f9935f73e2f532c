package com.torletro.beautycircle.controller.fragment;

class ExploreFragment$49$3 implements Runnable
{
	@Override
	public void run()
	{
		// Runs through the handler so the following count label changes on that thread.
		parent.outer.updateFollowingCount(count);
	}

	ExploreFragment$49$3(ExploreFragment$49 callback, int i)
	{
		parent = callback;
		count = i;
	}

	private final ExploreFragment$49 parent;

	private final int count;

}
