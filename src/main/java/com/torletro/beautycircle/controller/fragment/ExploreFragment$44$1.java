package com.torletro.beautycircle.controller.fragment;

/**
 * Posted by onPageSelected so that updateProductCount runs on the handler with the reported page.
 */
class ExploreFragment$44$1 implements Runnable
{
	@Override
	public void run()
	{
		parent.outer.updateProductCount(page);
	}

	ExploreFragment$44$1(ExploreFragment$44 callback, int i)
	{
		parent = callback;
		page = i;
	}

	private final ExploreFragment$44 parent;

	private final int page;

}
