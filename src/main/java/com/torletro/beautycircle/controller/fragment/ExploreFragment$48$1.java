package com.torletro.beautycircle.controller.fragment;

/**
 * Posted by onPageSelected so that updatePeopleCount runs on the handler with the reported page.
 */
class ExploreFragment$48$1 implements Runnable
{
	@Override
	public void run()
	{
		parent.outer.updatePeopleCount(page);
	}

	ExploreFragment$48$1(ExploreFragment$48 callback, int i)
	{
		parent = callback;
		page = i;
	}

	private final ExploreFragment$48 parent;

	private final int page;

}
