/*
 * A FrameLayout that clips its children to a rounded rectangle on API 16 and above. The radius is
 * read once from the RoundedImageView radius attribute. onSizeChanged builds the path inside the
 * padding, and drawChild applies it before drawing each child.
 */
package com.zenmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zenmelin.common.R;

public class RoundedFrameLayout extends FrameLayout
{
	private static final String TAG = "RoundedFrameLayout";

	private Path clipPath;
	private final float[] radii;

	public RoundedFrameLayout(Context context)
	{
		this(context, null);
	}

	public RoundedFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		final int radius;
		try
		{
			// Defaults to 0 when the attribute is absent, which gives square corners.
			radius = a.getDimensionPixelSize(R.styleable.RoundedImageView_radius, 0);
		}
		finally
		{
			a.recycle();
		}
		radii = new float[8];
		// All four corners get the same x and y radius.
		radii[1] = radii[0] = radius;
		radii[3] = radii[2] = radius;
		radii[5] = radii[4] = radius;
		radii[7] = radii[6] = radius;
	}

	@Override public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		clipPath = new Path();

		RectF rect = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
		clipPath.addRoundRect(rect, radii, Path.Direction.CW);
	}

	@Override protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// Below API 16 the children draw without any clip.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			canvas.clipPath(clipPath);
		}
		return super.drawChild(canvas, child, drawingTime);
	}
}
