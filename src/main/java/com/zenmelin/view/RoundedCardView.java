/*
 * A CardView that, only on API 16 through 20, clips its children to a rounded rectangle using the
 * card radius and padding. It also wraps any foreground drawable in an inset so it stays inside
 * the padding. The clip path is rebuilt when the size or radius changes, and drawChild applies it
 * before each child.
 */
package com.zenmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;

public class RoundedCardView extends CardView
{
	private static final String TAG = "RoundedCardView";

	private Path clipPath;
	private final float[] radii = new float[8];
	Drawable foreground;

	public RoundedCardView(Context context)
	{
		this(context, null);
	}

	public RoundedCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setForeground(Drawable drawable)
	{
		foreground = drawable;
		// Padding is read at call time, so later padding changes do not move the foreground inset;
		// the unwrapped drawable is kept in foreground.
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		super.setForeground(new InsetDrawable(drawable,left,top,right,bottom));
	}

	@Override public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updatePath();
	}

	@Override public void setRadius(float radius)
	{
		super.setRadius(radius);
		updatePath();
	}

	private void updatePath()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			// A zero radius clears the path, so drawChild draws children unclipped.
			if (getRadius() == 0f)
			{
				clipPath = null;
				return;
			}

			// The eight values are the x and y radii of the four corners, all set to the card
			// radius.
			radii[0] = radii[1] = getRadius();
			radii[2] = radii[3] = getRadius();
			radii[4] = radii[5] = getRadius();
			radii[6] = radii[7] = getRadius();

			clipPath = new Path();

			// Keeps the clip inside the padding. For example, width 200 with 8px padding on each
			// side spans x 8..192.
			RectF rect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			clipPath.addRoundRect(rect, radii, Path.Direction.CW);
		}
	}

	@Override protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if (clipPath != null)
			{
				canvas.clipPath(clipPath);
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}
}
