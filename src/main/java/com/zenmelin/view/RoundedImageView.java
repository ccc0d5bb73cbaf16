/*
 * Rounds an image's corners in one of three modes fixed at construction. There is no rounding on
 * API 15 and below, and a clip path on API 16+ screens denser than 240dpi. In all other cases the
 * image is drawn once into an offscreen bitmap, then painted through a shader into a rounded
 * rectangle. onSizeChanged builds the clip path or drops the cached bitmap, and invalidate also
 * drops the bitmap, so the next onDraw renders it again.
 */
package com.zenmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.zenmelin.common.R;

/**
 * Image view that rounds the corners of an image.
 */
public class RoundedImageView extends ImageView
{
	private final boolean disableRounding;
	private final boolean useFastMethod;
	/**
	 * Radius in pixels, used for every corner of the clip path and for both axes of drawRoundRect.
	 */
	int radius;
	Paint paint = null;
	private Bitmap bitmap;
	RectF rect;
	private Path clipPath;

	public RoundedImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		radius = 0;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		try
		{
			radius = a.getDimensionPixelSize(R.styleable.RoundedImageView_radius, 0);
		}
		finally
		{
			a.recycle();
		}

		// Rounding is disabled on Android API 15 and below.
		disableRounding = Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

		// Clip with a path on devices denser than 240dpi running API 16 or newer.
		useFastMethod =
				context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public RoundedImageView(final Context context)
	{
		this(context, null);
	}

	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// No point doing this if we're not rounding.
		if (disableRounding)
		{
			return;
		}

		if (useFastMethod)
		{
			clipPath = new Path();

			RectF rect = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
			float[] radii = new float[8];
			radii[1] = radii[0] = radius;
			radii[3] = radii[2] = radius;
			radii[5] = radii[4] = radius;
			radii[7] = radii[6] = radius;
			clipPath.addRoundRect(rect, radii, Path.Direction.CW);

			return;
		}

		// Clearing paint makes onDraw rebuild the bitmap at the new size, and recycling frees the
		// old pixels first.
		paint = null;

		if (bitmap != null)
		{
			bitmap.recycle();
		}

		bitmap = null;
	}

	@Override
	public void invalidate()
	{
		super.invalidate();

		// No point doing this if we're not rounding.
		if (disableRounding)
		{
			return;
		}

		if (useFastMethod) {
			return;
		}

		// Dropping the cache makes the next onDraw render the image afresh instead of reusing the
		// previous bitmap.
		paint = null;

		if (bitmap != null)
		{
			bitmap.recycle();
		}

		bitmap = null;
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		if (disableRounding)
		{
			super.onDraw(canvas);
			return;
		}

		if (useFastMethod)
		{
			canvas.clipPath(clipPath);
			super.onDraw(canvas);
			return;
		}

		if (paint == null)
		{
			// The bitmap matches the canvas size; ARGB_4444 stores each pixel in two bytes.
			bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas offscreenCanvas = new Canvas(bitmap);

			// Draw the view to the offscreen canvas.
			super.onDraw(offscreenCanvas);

			// CLAMP extends edge pixels beyond the bitmap, and rect covers the whole bitmap, so
			// the rounded rectangle cuts only the bitmap's own corners.
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint = new Paint();
			paint.setShader(shader);
			paint.setAntiAlias(true);
			rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		// Draw the cached bitmap with rounded corners.
		canvas.drawColor(Color.TRANSPARENT);
		// Because the paint carries the bitmap shader, only the part of the image inside the
		// rounded rectangle is drawn.
		canvas.drawRoundRect(rect, radius, radius, paint);
	}
}
