/*
 * A NestedScrollView that leaves touches over a map child to that child, forwards move events
 * inside a chosen scrolling child to it, and reports scroll changes to a listener. It also ignores
 * focus requests from RecyclerViews. The map is found by id on each measure pass or on setMapId.
 * After every scroll and layout, the map is asked to recompute its transparent region.
 */
package com.zenmelin.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.common.R;

public class ScrollViewExtra extends NestedScrollView
{
	private static final boolean DEBUG = false;
	private static final String TAG    = "ScrollViewExtra";
	View scrollingChild;
	ViewGroup map;
	boolean handleMap = false;
	float x,y;
	/**
	 * Searched with findViewById, which looks at this view and its descendants.
	 */
	int mapId = R.id.map;
	private ScrollViewListener scrollViewListener = null;

	public ScrollViewExtra(Context context)
	{
		super(context);
		scrollingChild = null;
	}

	public ScrollViewExtra(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollViewExtra(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener)
	{
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null)
		{
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
		// After each scroll the map's transparent region is requested again, so it follows the
		// map's new position.
		if(null!=map && map instanceof ViewGroup)
			map.requestTransparentRegion(map);

	}

	int[] location = new int[2];
	boolean doNotInterceptMove = false;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Each flag stays true only through a run of move events; any other action resets it to
		// false.
		doNotInterceptMove &= ev.getAction()==MotionEvent.ACTION_MOVE;
		canScrollFirst &= ev.getAction()==MotionEvent.ACTION_MOVE;
		if(doNotInterceptMove)
		{
			return false;
		}
		// When map handling is on and the map is shown, a touch whose raw screen point lies inside
		// the map's on-screen rectangle, edges included, is never intercepted, so the map receives
		// the gesture.
		if (handleMap && null != map && map.isShown())
		{
			map.getLocationOnScreen(location);
			if (location[0] <= ev.getRawX() && ev.getRawX() <= location[0] + map.getWidth() &&
					location[1] <= ev.getRawY() && ev.getRawY() <= location[1] + map.getHeight())
			{
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean ret = false;
		// Forward move events that fall inside the scrolling child to it
		if (null != scrollingChild && scrollingChild.isShown() && ev.getAction()==MotionEvent.ACTION_MOVE)
		{
			scrollingChild.getLocationOnScreen(location);
			if (location[0]<=ev.getRawX()&&ev.getRawX()<=location[0]+scrollingChild.getWidth()&&location[1]<=ev.getRawY()&&ev.getRawY()<=location[1]+scrollingChild.getHeight())
			{
				// The child's result is only ORed in; this view still handles the same event.
				ret = scrollingChild.onTouchEvent(ev);
			}
		}

		// The non-short-circuit | runs super.onTouchEvent in every case, even when the child
		// already consumed the event.
		return super.onTouchEvent(ev)|ret;
	}

	@Override
	public void requestLayout()
	{
		super.requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if(null!=map && map instanceof ViewGroup)
			map.requestTransparentRegion(map);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setupMap();
	}

	private void setupMap()
	{
		// Runs on every measure pass, so a replaced map view is picked up; map is null when no
		// descendant has the id.
		map = findViewById(mapId);
	}

	public void setMapId(int mapId){
		this.mapId = mapId;
		setupMap();
	}

	public interface ScrollViewListener
	{
		void onScrollChanged(ScrollViewExtra scrollView,
	    int x, int y, int oldx, int oldy);
	}

	public void setScrollingChild(View scrollingChild){
		this.scrollingChild = scrollingChild;
	}

	public void setMapEnabled(boolean handleMap){
		this.handleMap = handleMap;
	}

	boolean canScrollFirst = false;
	@Override
	public void requestChildFocus(View child, View focused)
	{
		// A focus request for a RecyclerView is dropped, so this view does not scroll to it as it
		// would for a normal child focus request.
		if(focused instanceof RecyclerView){
			return;
		}
		else{
			super.requestChildFocus(child, focused);
		}
	}
}
