/*
 * Holds one decoded bitmap with its scale and size. It can drop to a weak reference and back, so
 * an evicted image is reused until the collector reclaims it. The drawable is built lazily and
 * only from a strongly held bitmap.
 */
package com.zenmelin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

class ImageInfo {
	private Bitmap bitmap;
	WeakReference<Bitmap> weakBitmap;

	final int scale;
	final int width;
	final int height;
	final int size;
	private Drawable drawable;

	public ImageInfo(Bitmap bitmap, int scale, int width, int height) {
		super();
		this.bitmap = bitmap;
		this.scale = scale;
		this.width = width;
		this.height = height;
		// Byte size used by the LRU budget; zero for a null bitmap.
		this.size = bitmap==null?0:(bitmap.getRowBytes()*bitmap.getHeight());
	}

	@Override
	public String toString() {
		if (bitmap == null)
			return "[null]";
		return "[" + bitmap.getWidth() + "x" + bitmap.getHeight() + "@" + scale + "]";
	}

	public void makeWeak() {
		weakBitmap = new WeakReference<>(bitmap);
		bitmap = null;
		drawable = null;
	}

	public boolean isWeakValid() {
		return weakBitmap!=null && weakBitmap.get()!=null;
	}

	/**
	 * Returns false once the weak bitmap has been collected; the weak reference is cleared either
	 * way.
	 */
	public boolean makeStrong() {
		if (weakBitmap != null) {
			bitmap = weakBitmap.get();
			weakBitmap = null;
		}
		return bitmap != null;
	}

	public int getSize() {
		return size;
	}

	public Drawable getDrawable(Context context) {
		if (drawable==null && bitmap!=null) {
			bitmap.prepareToDraw();
			drawable = new BitmapDrawable(context.getResources(),bitmap);
		}
		return drawable;
	}
}
