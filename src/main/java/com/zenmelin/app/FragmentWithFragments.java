/*
 * Keeps a reduced-resolution snapshot of this fragment's view so that, while the view is being
 * destroyed, it still shows its last contents. On Lollipop and later, onPause flushes pending
 * child-fragment transactions and then draws the view into cachedBitmap. onResume drops that
 * snapshot again. onDestroyView uses the snapshot only if a pause was not followed by a resume.
 */
package com.zenmelin.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;

public class FragmentWithFragments extends Fragment
{
	private Bitmap cachedBitmap = null;
	
	public static Bitmap loadBitmapFromView(View view, Activity context)
	{
		if (context == null)
			return null;

		DisplayMetrics metrics = new DisplayMetrics();  
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return loadBitmapFromView(view, metrics.density);
	}
	
	public static Bitmap loadBitmapFromView(View view, float scale)
	{
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
		{
			return null;
		}
		
		// Clamping keeps the bitmap no larger than the view: with density 2.0, a 1080x1920 view
		// gives a 540x960 bitmap.
		if (scale < 1.0f)
			scale = 1.0f;
		
		Bitmap bitmap = Bitmap.createBitmap((int)(view.getWidth() / scale), (int)(view.getHeight() / scale), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		
		// Draw the view shrunk by the given factor to fit the smaller bitmap
		canvas.scale(1.0f / scale, 1.0f / scale);
		
		view.draw(canvas);
		
		return bitmap;
	}
	
	@Override
	public void onPause()
	{
		// Pending child transactions run first so the snapshot includes their views.
		getChildFragmentManager().executePendingTransactions();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			this.cachedBitmap = loadBitmapFromView(getView(), getActivity());
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		this.cachedBitmap = null;
		super.onResume();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroyView()
	{
		// Keep showing the last snapshot as background while the view is torn down
		if (this.cachedBitmap != null)
		{
			BitmapDrawable background = new BitmapDrawable(this.cachedBitmap);
			
			getView().setBackground(background);
			
			this.cachedBitmap = null;
		}
		
		super.onDestroyView();
	}
}
