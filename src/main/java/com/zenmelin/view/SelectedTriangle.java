/*
 * Draws a white, shadowed shape at the right edge: a strip just past the edge and a small triangle
 * that slides left when active and back out when inactive. setActive changes the target offset.
 * Each onDraw moves current one pixel toward that target and invalidates again, so the slide
 * advances one pixel per frame until it arrives. The path is rebuilt on each draw and reset
 * afterward.
 */
package com.zenmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

public class SelectedTriangle extends View
{
	boolean active = false;
	/**
	 * Triangle offset in pixels, from -12 (fully beyond the right edge) to 12 (fully inside); it
	 * starts at -12.
	 */
	int current = -12;
	Path path = new Path();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	boolean triggered;

	public SelectedTriangle(@NonNull Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setStrokeWidth(0);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		// A black shadow with a 10px blur is drawn around every filled shape.
		paint.setShadowLayer(10,0,0,Color.BLACK);
		triggered = false;
		this.setDrawingCacheEnabled(false);

	}

	Point point0_draw;
	Point point1_draw;
	Point point2_draw;
	Point point3_draw;
	Point point4_draw;
	Point point5_draw;
	Point point6_draw;
	static final int paddingRight = 0;

	@Override
	protected void onDraw(@NonNull final Canvas canvas)
	{
		animateStep();
		path.setFillType(Path.FillType.EVEN_ODD);

		// A 12px-wide rectangle running from the right edge outward, extending 12px above and
		// below the view.
		path.moveTo(getWidth()+paddingRight, -12);
		path.lineTo(getWidth()+paddingRight, getHeight()+12);
		path.lineTo(getWidth()+12, getHeight()+12);
		path.lineTo(getWidth()+12, -12);
		path.lineTo(getWidth()+paddingRight, -12);
		// The triangle's base is at x = width+12-current and its apex at width-current, spanning
		// 24px centered vertically. For example, with width 24 and current 12, the base is at 24
		// and the apex at 12.
		path.moveTo(getWidth()+paddingRight+12-current, getHeight()/2-12);
		path.lineTo(getWidth()+paddingRight-current, getHeight()/2);
		path.lineTo(getWidth()+paddingRight+12-current, getHeight()/2+12);
		path.lineTo(getWidth()+paddingRight+12-current, getHeight()/2-12);
		path.close();
		canvas.drawPath(path,paint);
		path.reset();
	}

	private int measureWidth(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);


		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told how big to be
			result = specSize;
		}
		else
		{
			// Preferred width plus padding
			result = 24 + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST)
			{
				// Use the AT_MOST size as given
				result = specSize;
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told how big to be
			result = specSize;
		}
		else
		{
			// Preferred height plus padding
			result = 48 + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST)
			{
				// Use the AT_MOST size as given
				result = specSize;
			}
		}
		return result;
	}

	public void setActive(boolean active)
	{
		this.active = active;
		this.setDrawingCacheEnabled(false);
		invalidate();
	}

	int target(){
		// The target is 12 when active and -12 when inactive.
		return active?12:-12;
	}

	void animateStep(){
		if(current!=target()){
			// Steps one pixel per draw, so a full slide from -12 to 12 takes 24 frames.
			current += (current>target())?-1:1;
			invalidate();
			requestLayout();
			// Allows only one pending reset at a time; the flag is cleared 15 ms after it is set.
			if(!triggered){
				triggered = true;
				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						triggered = false;
					}
				},15);
			}
		}
	}

	private int getPreferredSize()
	{
		return 48;
	}
}
