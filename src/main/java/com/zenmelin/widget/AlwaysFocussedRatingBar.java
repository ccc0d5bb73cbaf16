/*
 * Rating bar that always reports itself focused and passes only focus gains to the superclass, so
 * its focused drawable state stays on after focus moves to another view or the window loses focus.
 */
package com.zenmelin.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;

public class AlwaysFocussedRatingBar extends AppCompatRatingBar
{

	public AlwaysFocussedRatingBar(Context context)
	{
		super(context);
	}

	public AlwaysFocussedRatingBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AlwaysFocussedRatingBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// Ignores loss of focus
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		// A loss is dropped here, so the superclass never runs its focus-loss handling for this
		// view.
		if (gainFocus)
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	// Ignores loss of window focus
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if (hasWindowFocus)
			super.onWindowFocusChanged(hasWindowFocus);
	}

	// Forces the android:state_focused to be true
	@Override
	public boolean isFocused()
	{
		return true;
	}
}
