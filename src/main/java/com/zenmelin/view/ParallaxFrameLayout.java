package com.zenmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * Frame layout that draws its children shifted down by half the scroll offset of the nearest
 * vertically scrollable ancestor. The children therefore move at half the scroll speed.
 */
public class ParallaxFrameLayout extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener
{
	private static final boolean DEBUG = false;
	private static final String TAG    = "ParallaxFrameLayout";
	View container;

	public ParallaxFrameLayout(Context context)
	{
		super(context);
	}

	public ParallaxFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * ScrollView and NestedScrollView always count, even when their content fits. Other views
	 * count only on API 14+, and only while they can currently scroll up or down.
	 */
	public static boolean canScrollVertically(View container)
	{
		if (container instanceof ScrollView || container instanceof NestedScrollView)
			return true;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return container.canScrollVertically(1) || container.canScrollVertically(-1);
		}

		return false;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Walk up to the nearest vertically scrollable ancestor view
		ViewParent   scroll = getParent();
		boolean isView;
		// isView turns false once the walk passes the root, where the parent is no longer a View.
		// In that case container stays null and no listener is added.
		while ((isView = scroll instanceof View) && !canScrollVertically((View) scroll))
		{
			scroll = scroll.getParent();
		}
		if (isView)
		{
			container = (View) scroll;
			container.getViewTreeObserver().addOnScrollChangedListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (container != null)
			container.getViewTreeObserver().removeOnScrollChangedListener(this);

		container = null;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// The shift is half the ancestor's scrollY, clamped to 0..own measured height. For
		// example, scrollY 300 and height 200 give a shift of 150. The canvas is restored after
		// each child, so the shift does not add up over children and later drawing.
		int saveCount = canvas.save();
		canvas.translate(0, null!=container?Math.max(0, Math.min(container.getScrollY()/2, getMeasuredHeight())):0);
		boolean b = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(saveCount);
		return b;
	}

	/**
	 * The shift is computed at draw time, so every scroll in the window just requests a redraw.
	 */
	@Override
	public void onScrollChanged()
	{
		invalidate();
	}
}
