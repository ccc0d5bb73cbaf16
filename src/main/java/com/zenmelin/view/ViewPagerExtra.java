package com.zenmelin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Better ViewPager.
 * <p/>
 * <ul>
 * <li>Can be disabled for user input.
 * <li>Ignores exceptions thrown while intercepting touch events.
 * <li>Duration scale able
 * </ul>
 *
 */
public class ViewPagerExtra extends ViewPager
{
	private static final String TAG = "ViewPagerExtra";
	private static final boolean DEBUG = false;

	/**
	 * Paging enabled flag. If set to false, no user input will be handled.
	 */
	private boolean enabled;
	private boolean onlySwipeOnSides;

	private ScrollerCustomDuration mScroller = null;

	/**
	 * Swaps ViewPager's private scroller for one with a scalable duration, keeping ViewPager's own
	 * interpolator. If reflection fails, the exception is dropped and mScroller stays null, so
	 * setScrollDurationFactor does nothing.
	 */
	private void setup()
	{
		this.enabled = true;
		this.onlySwipeOnSides = false;
		try
		{
			Class<?> viewpager = ViewPager.class;
			Field scroller = viewpager.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = viewpager.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);

			mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
			scroller.set(this, mScroller);
		}
		catch (Exception e)
		{
		}
	}

	public ViewPagerExtra(Context context)
	{
		super(context);
		setup();
	}

	public ViewPagerExtra(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!enabled)
		{
			return false;
		}
		// With an empty adapter, touches are not consumed.
		if (getAdapter() != null && getAdapter().getCount() <= 0)
			return false;

		// Reports the event as handled whatever super returns, so the pager keeps getting the
		// gesture.
		super.onTouchEvent(event);
		return true;
	}

	// Children may only scroll in the middle half of the pager
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		// Middle half is 5/20 to 15/20 of the width: for 400 px, x from 100 to 300.
		if (x < 5 * getWidth() / 20 || x > 15 * getWidth() / 20)
			return false;
		return super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(@NonNull MotionEvent event)
	{
		boolean result = false;
		if (!enabled)
		{
			return false;
		}

		// Leave touches in the middle half to the children
		if (onlySwipeOnSides)
		{
			if (event.getX() >= 5 * getWidth() / 20 && event.getX() <= 15 * getWidth() / 20)
				return false;
		}
		try
		{
			// An exception thrown here counts as not intercepting.
			result = super.onInterceptTouchEvent(event);
		}
		catch (Exception ignore)
		{
		}

		return result;

	}

	/**
	 * Enable or disable swiping tabs
	 *
	 * @param enabled true to allow swiping
	 */
	public void setPagingEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * When on, touches starting in the middle half go to the children; only the outer quarters
	 * start a swipe.
	 */
	public void setOnlySwipeOnSides(boolean on)
	{
		this.onlySwipeOnSides = on;
	}

	public void setScrollDurationFactor(double scrollFactor)
	{
		if (mScroller != null)
			mScroller.setScrollDurationFactor(scrollFactor);
	}

	private static class ScrollerCustomDuration extends Scroller
	{

		private double mScrollFactor = 1;

		@SuppressWarnings("SameParameterValue")
		public ScrollerCustomDuration(Context context)
		{
			super(context);
		}

		public ScrollerCustomDuration(Context context, Interpolator interpolator)
		{
			super(context, interpolator);
		}

		@SuppressLint("NewApi")
		public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel)
		{
			super(context, interpolator, flywheel);
		}

		/**
		 * Set the factor by which the duration will change
		 */
		public void setScrollDurationFactor(double scrollFactor)
		{
			mScrollFactor = scrollFactor;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration)
		{
			// Factor 2 turns 250 ms into 500 ms; the cast truncates, and 0 gives an instant
			// scroll.
			super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
		}

	}
}
