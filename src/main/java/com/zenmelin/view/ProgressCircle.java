/*
 * Draws a circular progress ring: an arc in the primary color for the completed share, a thinner
 * grey arc for the rest, and a text label centered over both. onMeasure works out padding that
 * centers a square inside the view. onSizeChanged turns that padding and the progress into the two
 * cached arc paths, and onDraw only strokes those paths and the text. setProgress clamps the value
 * and rebuilds the paths through onSizeChanged, so the padding from the latest measure pass must
 * already be in place.
 */
package com.zenmelin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zenmelin.common.R;

public class ProgressCircle extends View
{
	private static final boolean DEBUG = false;
	private static final String TAG    = "ProgressCircle";

	Paint paintEnabled,paintDisabled,paintFont;
	private static final int SPACE_BETWEEN = 4;
	int strokeWidth;
	Path pathEnabled = new Path();
	Path pathDisabled = new Path();
	/**
	 * Progress and label both start at 60 and "60%", but they are set separately, so setProgress
	 * leaves the text unchanged.
	 */
	int progress = 60;
	String text = "60%";
	private int paddingH;
	private int paddingV;

	@SuppressLint("NewApi")
	public ProgressCircle(@NonNull Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The enabled stroke is 6dp and the disabled stroke 3dp; half of the enabled width also
		// insets the arc rectangle in onSizeChanged.
		strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
		int strokeWidthDisabled = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
		int colorInt = context.getResources().getColor(R.color.primary);
		paintEnabled = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintEnabled.setStrokeWidth(strokeWidth);
		paintEnabled.setColor(colorInt);
		paintEnabled.setStyle(Paint.Style.STROKE);

		paintFont = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFont.setColor(Color.BLACK);
		float textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
		paintFont.setTextSize(textSize);
		paintFont.setTypeface(Typeface.SANS_SERIF);
		paintFont.setStyle(Paint.Style.FILL);

		paintDisabled = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintDisabled.setStrokeWidth(strokeWidthDisabled);
		paintDisabled.setColor(0xFFAAAAAA);
		paintDisabled.setStyle(Paint.Style.STROKE);

		pathEnabled.setFillType(Path.FillType.EVEN_ODD);
		pathDisabled.setFillType(Path.FillType.EVEN_ODD);
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas)
	{
		canvas.drawPath(pathEnabled,paintEnabled);
		canvas.drawPath(pathDisabled,paintDisabled);
		if(null!=text){
			Rect bounds = new Rect();
			paintFont.getTextBounds(text,0,text.length(),bounds);
			// Centers the text on the view: x is the middle minus half the text's bounds width,
			// and the baseline is the middle plus half the bounds height.
			canvas.drawText(text,getMeasuredWidth()/2-bounds.width()/2,getMeasuredHeight()/2+bounds.height()/2,paintFont);
		}

	}

	private int chooseDimension(int measureSpec, int preferredSize)
	{
		int mode = MeasureSpec.getMode(measureSpec);
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY)
		{
			return MeasureSpec.getSize(measureSpec);
		}
		else
		{
			return preferredSize;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		// The ring's square side is the shorter dimension, and the leftover space is split evenly
		// on both sides. For example, 300x200 gives length 200, paddingH 50 and paddingV 0.
		int length = Math.min(h,w);
		paddingH = (w-length)/2;
		paddingV = (h-length)/2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Angle 272 lies just clockwise of the top (270). The enabled arc sweeps 352*progress/100
		// degrees clockwise from there. The disabled arc starts 4 degrees earlier at 268 and
		// sweeps backward for the rest, which leaves small gaps at both joins. For progress 60,
		// integer division gives sweeps of 211 and -140, so the arcs end near 123 and 128 degrees.
		int from = 272;
		// Insets the arc rectangle by half the stroke so the stroke stays inside the view.
		float x = strokeWidth / 2.0f;
		pathEnabled.reset();
		pathEnabled.addArc(new RectF(x+paddingH, x+paddingV, w-x-paddingH, h-x-paddingV), from, 352*progress/100);
		pathDisabled.reset();
		pathDisabled.addArc(new RectF(x+paddingH, x+paddingV, w-x-paddingH, h-x-paddingV), from-4, -352*(100-progress)/100);
	}

	public void setProgress(int progress)
	{
		// Clamps to 0..100; for example, 130 becomes 100 and -5 becomes 0.
		progress = Math.min(100, Math.max(0,progress));
		this.progress = progress;
		// Calls onSizeChanged directly to rebuild both arcs from the current measured size and the
		// new progress.
		onSizeChanged(getMeasuredWidth(),getMeasuredHeight(),0,0);
		invalidate();
	}

	public void setText(String text)
	{
		this.text = text;
		invalidate();
	}
}
