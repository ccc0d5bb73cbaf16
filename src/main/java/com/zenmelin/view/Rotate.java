/*
 * Advances a ViewPagerExtra automatically, reposting itself on the pager every five seconds. It
 * stops for good once a page it did not move to is selected. The first run only records the
 * current page, and each later run steps to the next one. The static rotate methods create the
 * runner and start it by posting it.
 */
package com.zenmelin.view;

import android.support.v4.view.ViewPager;

public class Rotate implements ViewPager.OnPageChangeListener, Runnable
{
	boolean first = true;
	boolean cancel = false;
	int current = 0;
	ViewPagerExtra viewPager;
	int max = Integer.MAX_VALUE;
	private static final long DELAY = 5000;

	public Rotate(ViewPagerExtra viewPagerExtra)
	{

		viewPager = viewPagerExtra;
	}

	public Rotate(ViewPagerExtra viewPagerExtra, int max)
	{
		viewPager = viewPagerExtra;
		this.max = max;
	}

	public static Rotate rotate(ViewPagerExtra viewPager)
	{
		Rotate rotate = new Rotate(viewPager);
		viewPager.post(rotate);
		return rotate;
	}

	public static Rotate rotate(ViewPagerExtra viewPager, int max)
	{
		Rotate rotate = new Rotate(viewPager,max);
		viewPager.post(rotate);
		return rotate;
	}

	@Override
	public void run()
	{
		if(cancel)
			return;
		// An empty pager has no page to move to, so it only records the current page.
		if (!first && viewPager.getAdapter().getCount() > 0)
		{
			// The next page wraps at the adapter count and then at max. For example, with 5 pages,
			// max 3 and current item 3, (4 % 5) % 3 gives 1.
			current = (viewPager.getCurrentItem() + 1) % viewPager.getAdapter().getCount() % max;

			// Sets the duration factor to 8 only around this programmatic move, then returns it to
			// 1.
			viewPager.setScrollDurationFactor(8);
			viewPager.setCurrentItem(current);
			viewPager.setScrollDurationFactor(1);
		}
		else
		{
			current = viewPager.getCurrentItem();
		}
		first = false;
		viewPager.setOnPageChangeListener(this);
		viewPager.postDelayed(this, DELAY);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
		// Any selected page other than the one this runner moved to sets cancel. The next run then
		// returns without reposting, so rotation ends.
		if(position!=current)
			cancel = true;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}
}
