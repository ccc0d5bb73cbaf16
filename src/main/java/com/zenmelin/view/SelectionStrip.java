/*
 * Draws a strip just past the view's right edge, filled with the theme background color and
 * shadowed in the primary text color, with a triangular arrow at a vertical position. The arrow
 * sits at y plus yStep. setPosition moves it at once. setPositionOffset sets yStep and starts
 * SelectionStripAnimation, which shrinks yStep to zero so the arrow slides back to y. setActive
 * shifts the arrow in or out horizontally and setOutOfScreen hides it, and each of these turns off
 * the drawing cache and invalidates.
 */
package com.zenmelin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SelectionStrip extends View
{
	private static final boolean DEBUG = false;
	private static final String TAG = "GrowView";
	final float scale;

	final int unit;

	final static int paddingRight = 0;

	Paint paint;

	boolean outOfScreen;
	boolean active;
	boolean triggered;

	/**
	 * The arrow is drawn at y + yStep, and yStep is the part the animation decays to zero.
	 */
	int y;
	int yStep;

	static final int SPEED = 10;

	@NonNull
	Path path = new Path();

	/**
	 * Horizontal shift of the arrow, set from target(): unit pulls its tip unit pixels into the
	 * view, while -unit pushes it wholly past the strip.
	 */
	int current;

	int target()
	{
		if (active)
			return unit;
		else
			return -unit;
	}

	private void doAnimate()
	{
		if (getAnimation() != null)
		{
			getAnimation().cancel();
		}
		Animation a = new SelectionStripAnimation(yStep);
		// Four milliseconds per dp travelled, so a 100 px offset at density 2.0 lasts 200 ms.
		a.setDuration((int) (4 * Math.abs(yStep) / scale));
		a.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
				setDrawingCacheEnabled(false);
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				setDrawingCacheEnabled(true);
			}
		});
		a.setStartTime(Animation.START_ON_FIRST_FRAME);
		startAnimation(a);
	}

	public void setPosition(int y)
	{
		this.y = y;
		setDrawingCacheEnabled(false);
		invalidate();
	}

	public void setPositionOffset(int y)
	{
		this.yStep = y;
		doAnimate();
		setDrawingCacheEnabled(false);
		invalidate();
	}

	public int getPosition()
	{
		return y + yStep;
	}

	public void setOutOfScreen(boolean outOfScreen)
	{
		this.outOfScreen = outOfScreen;
		setDrawingCacheEnabled(false);
		invalidate();
	}

	@Override
	protected void onDraw(@NonNull final Canvas canvas)
	{
		path.setFillType(Path.FillType.EVEN_ODD);
		// Rectangle from x = getWidth() to getWidth() + unit, reaching unit pixels above and below
		// the view.
		path.moveTo(getWidth() + paddingRight, -unit);
		path.lineTo(getWidth() + paddingRight, getHeight() + unit);
		path.lineTo(getWidth() + unit, getHeight() + unit);
		path.lineTo(getWidth() + unit, -unit);
		path.lineTo(getWidth() + paddingRight, -unit);

		int drawY = y + yStep;

		// Cut the selection arrow out of the strip
		if (!outOfScreen)
		{
			// With unit 24 and current 24 the triangle is (w, drawY-24), (w-24, drawY), (w,
			// drawY+24), so under EVEN_ODD it fills outside the rectangle; with current -24 it
			// lies from w+24 to w+48, right of the rectangle.
			path.moveTo(getWidth() + paddingRight + unit - current, drawY - unit);
			path.lineTo(getWidth() + paddingRight - current, drawY);
			path.lineTo(getWidth() + paddingRight + unit - current, drawY + unit);
			path.lineTo(getWidth() + paddingRight + unit - current, drawY - unit);
		}
		path.close();

		canvas.drawPath(path, paint);
		// The path field is reused on every frame, so it is cleared after each draw or the next
		// frame would add to it.
		path.reset();

	}

	public void setActive(boolean active)
	{
		this.active = active;
		// Jumps straight to the new offset; only the vertical move is animated.
		current = target();
		setDrawingCacheEnabled(false);
		invalidate();
	}

	public class SelectionStripAnimation extends Animation
	{

		private int initial;

		SelectionStripAnimation(int initial)
		{
			this.initial = initial;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			// yStep runs from initial down to 0: with initial 100, t = 0.5 gives 50.
			yStep = (int) (initial * (1 - interpolatedTime));
			invalidate();
		}

		@Override
		public boolean willChangeBounds()
		{
			return false;
		}
	}

	@SuppressLint("NewApi")
	public SelectionStrip(@NonNull Context context, AttributeSet attrs)
	{
		super(context, attrs);

		scale = getResources().getDisplayMetrics().density;
		unit = (int) (12 * scale + 0.5f);

		outOfScreen = false;
		active = true;

		current = target();
		y = 0;
		yStep = 0;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(0);

		TypedValue typedValue = new TypedValue();
		int colorBackground = 0;
		if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true))
			colorBackground = context.getResources().getColor(typedValue.resourceId);

		int textColorPrimary = 0;
		if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true))
			textColorPrimary = context.getResources().getColor(typedValue.resourceId);


		paint.setColor(colorBackground);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setShadowLayer(6 * scale, 0, 0, textColorPrimary);

		triggered = false;
		// Shadow layers need software rendering
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
}
