/*
 * Caches decoded images in memory for ImageViews and tracks which views wait on each spec.
 * loadImage clears the view, with an optional fade-out, and then shows any cached image. If that
 * image is missing or too small, the view joins the RelatedRequests kept for its spec in active,
 * and only the first waiter starts a background load. loadedImage caches each result, draws it
 * into every waiting view, and then either asks the loader for a larger version or drops the spec
 * from active. Images pushed out of the LRU are made weak and parked in usedImagesMap, where
 * getCachedImageInfo and handleOnStart can revive them if the bitmap still exists.
 */
package com.zenmelin.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenmelin.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ImageCacheImpl extends ImageCache implements ImageLoaded {
	private static final int SECONDS_UNTIL_RETRY = 15;
	private static final String TAG = "ImageCache";


	static final boolean DEBUG = false;
	static final boolean DEBUG_ANIMATION_TIMING = false;
	static final boolean DEBUG_TIMING = false;

	/**
	 * Right-shift amounts for the first low-quality load: a shift of 2 divides each target side by
	 * 4, and 3 divides it by 8.
	 */
	private static final int LOWER_QUALITY_LARGE = 2;
	private static final int LOWER_QUALITY_SMALL = 3;
	private static final int LOWER_QUALITY_CROP = 2;

	/**
	 * Strong cache, sized in bytes through ImageInfo.getSize; entries it drops move weakly into
	 * usedImagesMap.
	 */
	LruCache<ImageSpec, ImageInfo> memoryCache;
	/**
	 * Display size in pixels; requested target sizes are clamped to it.
	 */
	int maxWidth;
	int maxHeight;
	int lowerQuality;
	Context cxt;
	ImageLoader backgroundLoader;

	Handler handlerMain = new Handler(Looper.getMainLooper());

	@Override
	public Handler callOn() {
		return handlerMain;
	}

	final long fadeDuration;

	/**
	 * All views waiting on one spec, sharing a single loader request.
	 */
	static class RelatedRequests {
		ImageSpec spec;
		ImageLoader.LoaderRequest loaderRequest;
		ArrayList<ImageRequest> imageRequests = new ArrayList<>();

		public RelatedRequests(ImageSpec spec) {
			super();
			this.spec = spec;
		}
	}

	/**
	 * One view's wait on a spec, with the size and crop mode that view needs.
	 */
	static class ImageRequest {
		RelatedRequests relatedRequests;
		ImageView imageView;
		int targetWidth;
		int targetHeight;
		boolean crop;

		StatusUpdate run;
		boolean animateNow;
		boolean animateLater;

		public ImageRequest(RelatedRequests relatedRequests, ImageView imageView, int targetWidth, int targetHeight,
				boolean crop, boolean animateNow, boolean animateLater, StatusUpdate run) {
			super();
			this.relatedRequests = relatedRequests;
			this.imageView = imageView;
			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;
			this.crop = crop;
			this.animateNow = animateNow;
			this.animateLater = animateLater;
			this.run = run;
		}
	}

	/**
	 * Images evicted from memoryCache, held weakly; one can be revived while its bitmap has not
	 * been collected.
	 */
	HashMap<ImageSpec, ImageInfo> usedImagesMap = new HashMap<>();
	/**
	 * Specs with a load in flight; a spec leaves once no waiting view needs a better image.
	 */
	HashMap<ImageSpec, RelatedRequests> active = new HashMap<>();

	/**
	 * Receives a decoded image, or null on failure; a non-null image is cached even when no view
	 * is waiting for it.
	 */
	@Override
	public void loadedImage(final ImageSpec imageSpec, final ImageInfo imageInfo) {
		RelatedRequests relatedRequests;
		if (imageInfo!=null) {
			memoryCache.put(imageSpec,imageInfo);
		}
		relatedRequests = active.get(imageSpec);

		if (relatedRequests == null) {
			return;
		}

		// On failure, each callback may name a fallback spec through ici, and loadedImage loads it
		// after the callback returns; a fallback equal to the failed spec is ignored so the same
		// load is not repeated.
		if (imageInfo == null) {
			Log.e(TAG, "got empty image: " + imageSpec);
			active.remove(imageSpec);
			for (ImageRequest req : relatedRequests.imageRequests) {
				ImageCacheInterfaceObject ici = new ImageCacheInterfaceObject();
				if (req.run != null) {
					req.run.onError(req.relatedRequests.spec, ici);
					if (ici.spec != null && !ici.spec.equals(imageSpec))
						loadImage(ici.spec, req.imageView, req.animateLater, req.animateLater, ici.run==null?req.run:ici.run, req.targetWidth,
							req.targetHeight, req.crop);
				}
			}
			return;
		}

		for (ImageRequest req : relatedRequests.imageRequests) {
				// A view with no drawable was cleared by hide and fades in; a view already showing
				// a lower-quality version just has its drawable swapped.
				if (req.imageView.getDrawable() == null) {
					show(req.imageView, req.animateLater);
				}
				req.imageView.setImageDrawable(imageInfo.getDrawable(cxt));
		}

		boolean reload = false;

		int targetWidth = 0;
		int targetHeight = 0;

		boolean crop = false;
		// A scale above 1 marks a downsampled image. A reload is needed if cropping needs either
		// side larger, or if fitting needs both sides larger. Example: a 200x150 image and a
		// 400x100 target reload only when cropping. The break leaves the maxima covering the
		// waiters up to that one.
		if (imageInfo.scale > 1)
			for (ImageRequest req : relatedRequests.imageRequests) {
				targetWidth = Math.max(targetWidth, req.targetWidth);
				targetHeight = Math.max(targetHeight, req.targetHeight);
				if (req.crop)
					crop = true;
				if ((req.crop && (req.targetWidth > imageInfo.width || req.targetHeight > imageInfo.height))
						|| (!req.crop && req.targetWidth > imageInfo.width && req.targetHeight > imageInfo.height)) {
					reload = true;
					break;
				}
			}

		if (reload) {
			// The spec stays in active, so the larger result returns here to the same views.
			relatedRequests.loaderRequest = backgroundLoader.load(imageSpec, targetWidth, targetHeight, crop, false);
		}
		else
			active.remove(relatedRequests.spec);
		// loaded(true) marks the final image; loaded(false) means a better one is still coming.
		for (ImageRequest req : relatedRequests.imageRequests)
			if (req.run != null)
				req.run.loaded(!reload);
	}


	/**
	 * The budget is one screen of RGB565 pixels (2 bytes each, at least 512 kB), multiplied by 1
	 * to 5 by memory class. Example: a 1080x1920 display gives 4,147,200 bytes, and a memory class
	 * of 192 gives 16,588,800.
	 */
	protected ImageCacheImpl(final Context context, int diskCacheSize, long fadeDuration) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		maxWidth = display.getWidth();
		maxHeight = display.getHeight();

		float dpi = context.getResources().getDisplayMetrics().density;

		boolean is_low_dpi = dpi > 240;

		lowerQuality = is_low_dpi ? LOWER_QUALITY_SMALL : LOWER_QUALITY_LARGE;

		cxt = context.getApplicationContext();
		this.fadeDuration = fadeDuration;

		int maxCacheSize = Math.max(maxWidth * maxHeight * 2, 512 * 1024);
		// The heap limit in MB caps the device memory class, so the smaller of the two picks the
		// multiplier.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
		int memClass = Math.min(
				((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass(), maxMemory);

		// One to five screens of RGB565 pixel data (at least 512kB each), depending on available memory
		if (memClass >= 256)
			maxCacheSize *= 5;
		else if (memClass >= 128)
			maxCacheSize *= 4;
		else if (memClass >= 64)
			maxCacheSize *= 3;
		else if (memClass >= 48)
			maxCacheSize *= 2;

		Log.i(TAG, "memory: " + memClass + "MB, using " + (maxCacheSize / 1024) + "kB for ImageCache (one screen of RGB565 pixel data is "+(Math.max(maxWidth * maxHeight * 2, 512 * 1024) / 1024)+"kb)");

		memoryCache = new LruCache<ImageSpec, ImageInfo>(maxCacheSize) {
			@Override
			protected int sizeOf(ImageSpec key, ImageInfo value) {
				return value.getSize();
			}

			@Override
			protected void entryRemoved(boolean evicted, ImageSpec key, ImageInfo oldValue, ImageInfo newValue) {
				// Replacing an entry with the same object moves nothing; any other removal,
				// evictAll included, weakens the old image and parks it.
				if (oldValue!=newValue) {
					oldValue.makeWeak();
					usedImagesMap.put(key, oldValue);
				}
			}
		};
		backgroundLoader = new ImageLoader(context, diskCacheSize, this);
	}

	/**
	 * The fade defaults to the platform short animation time, but never below 100 ms.
	 */
	protected ImageCacheImpl(Context context, int diskCacheSize) {
		this(context.getApplicationContext(), diskCacheSize, Math.max(context.getResources().getInteger(android.R.integer.config_shortAnimTime), 100));
	}

	/**
	 * Removes only the first request belonging to that view.
	 */
	private void removeFromRelatedRequests(RelatedRequests related, ImageView imageView) {
		if (related == null)
			return;
		for (int i = 0; i < related.imageRequests.size(); i++)
			if (related.imageRequests.get(i).imageView == imageView) {
				related.imageRequests.remove(i);
				return;
			}
	}

	/**
	 * The view's tag holds the spec it last asked for; the background load is cancelled only when
	 * no other view still waits on that spec.
	 */
	@Override
	public void cancel(ImageView imageView) {
		ImageSpec spec = (ImageSpec) imageView.getTag(R.id.image_cache);
		imageView.setTag(R.id.image_cache, null);
		if (spec == null)
			return;

		RelatedRequests related = active.get(spec);
		removeFromRelatedRequests(related, imageView);

		if (related != null && related.imageRequests.size() == 0) {
			backgroundLoader.cancel(related.loaderRequest);
			active.remove(related.spec);
		}
	}

	@Override
	public void blockHighQuality() {
		backgroundLoader.blockLowPriority();
	}

	@Override
	public void unblockHighQuality() {
		backgroundLoader.unblockLowPriority();
	}

	/**
	 * evictAll routes every entry through entryRemoved, so images become weak in usedImagesMap
	 * instead of vanishing, and gc can then reclaim unreferenced bitmaps.
	 */
	public void handleOnLowMemory() {
		memoryCache.evictAll();
		System.gc();
	}

	/**
	 * Number of started components; the memory cache is emptied when this count reaches zero.
	 */
	private int activeCount = 0;

	public void handleOnStop() {
		activeCount--;
		if (activeCount > 0)
			return;
		handleOnLowMemory();
	}

	public void handleOnStart() {
		// Only the first start revives parked images.
		if (activeCount++ > 0)
			return;

		Iterator<Map.Entry<ImageSpec, ImageInfo>> i = usedImagesMap.entrySet().iterator();
		// A fresh map is swapped in first because memoryCache.put can evict entries, and
		// entryRemoved writes into usedImagesMap; iterating the old map avoids modifying it during
		// the loop.
		usedImagesMap = new HashMap<>();
		while (i.hasNext()) {
			Map.Entry<ImageSpec, ImageInfo> entry = i.next();

			ImageInfo value = entry.getValue();

			// Entries whose bitmap has been collected are dropped here.
			if (value.makeStrong()) {
				memoryCache.put(entry.getKey(), value);
			}
		}
	}

	/**
	 * Records the spec and callback that an onError handler asks for, so that loadedImage can
	 * start the fallback load afterwards.
	 */
	static class ImageCacheInterfaceObject implements ImageCacheInterface {

		ImageSpec spec;
		StatusUpdate run;

		@Override
		public void loadImage(ImageSpec spec, StatusUpdate run) {
			this.spec = spec;
			this.run = run;
		}
	}

	@Override
	public void loadImage(final ImageSpec spec, final ImageView imageView, final boolean animateNow,
			final boolean animateLater, final StatusUpdate run, int requestedWidth, int requestedHeight, final boolean crop) {
		if (imageView == null) {
			return;
		}

		// Targets are clamped to the display, so oversized requests never ask the loader for more
		// than one screen.
		final int targetWidth = Math.min(requestedWidth, maxWidth);
		final int targetHeight = Math.min(requestedHeight, maxHeight);

		// Asking again for the same spec skips the cancel and the fade-out, and the runnable runs
		// at once.
		final boolean alreadyRequested=spec.equals(imageView.getTag(R.id.image_cache));
		if (!alreadyRequested) {
			cancel(imageView); // cancel reads the tag, so it must run before setTag
			imageView.setTag(R.id.image_cache, spec);
		}

		final Runnable runnable=new Runnable() {
			@Override
			public void run() {
				ImageInfo imageInfo=getCachedImageInfo(spec);
				Drawable drawable=imageInfo!=null?imageInfo.getDrawable(cxt):null;
				boolean needMoreInfo = true;

				if (drawable != null) {
					imageView.setImageDrawable(drawable);
					show(imageView, animateNow);

					// Scale 1 is full resolution. Otherwise this is loadedImage's rule seen from
					// the other side: cropping needs both sides to reach the target, while fitting
					// needs only one.
					if (imageInfo.scale == 1)
						needMoreInfo = false;
					else
						needMoreInfo = (crop && (imageInfo.width < targetWidth || imageInfo.height < targetHeight))
								|| (!crop && (imageInfo.width < targetWidth && imageInfo.height < targetHeight));
				}

				if (!needMoreInfo) {
					return;
				}

				RelatedRequests related = active.get(spec);
				boolean wasActive = related != null;
				if (related == null) {
					related = new RelatedRequests(spec);
					active.put(spec, related);
				} else if (alreadyRequested) {
					removeFromRelatedRequests(related, imageView);
				}

				ImageRequest req = new ImageRequest(related, imageView, targetWidth, targetHeight, crop, animateNow, animateLater, run);
				related.imageRequests.add(req);

				// Only the first waiter starts a load; later waiters share it.
				if (!wasActive) {
					if (imageInfo == null) {
						// start with a lower quality version, a better one is loaded once it arrives
						int lowerQualityWidth = targetWidth >> (crop ? LOWER_QUALITY_CROP : lowerQuality);
						int lowerQualityHeight = targetHeight >> (crop ? LOWER_QUALITY_CROP : lowerQuality);

						related.loaderRequest = backgroundLoader
								.load(spec, lowerQualityWidth, lowerQualityHeight, crop, true);
					} else {
						// A cached but too-small image skips the low-quality step.
						related.loaderRequest = backgroundLoader.load(spec, targetWidth, targetHeight, crop, false);
					}
				}

			}
		};

		if (alreadyRequested) {
			runnable.run();
		} else {
			hide(imageView,animateNow,runnable);
		}
	}

	/**
	 * Checks the LRU first, then the parked weak entry; that entry is put back into the LRU if its
	 * bitmap survives and is dropped if it does not.
	 */
	ImageInfo getCachedImageInfo(ImageSpec spec) {
		ImageInfo imageInfo = memoryCache.get(spec);

		if (imageInfo != null)
			return imageInfo;

		imageInfo = usedImagesMap.get(spec);
		if (imageInfo == null)
			return null;

		if (!imageInfo.makeStrong()) {
			usedImagesMap.remove(spec);
			return null;
		}

		memoryCache.put(spec, imageInfo);
		return imageInfo;
	}

	/**
	 * Fades out only when asked, when the view shows something and is on screen, and when
	 * withEndAction exists. The duration scales with current alpha, so a half-visible view fades
	 * in half the time. after runs once the drawable is cleared.
	 */
	private void hide(final ImageView iv, boolean animate, final Runnable after) {
		iv.animate().cancel();
		if (animate && iv.getDrawable() != null && iv.isShown() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			iv.animate().alpha(0).setDuration((long) (fadeDuration * iv.getAlpha()))
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						iv.setImageDrawable(null);
						after.run();
					}
				});
		} else {
			iv.setAlpha(0f);
			iv.setImageDrawable(null);
			after.run();
		}
	}

	/**
	 * With a fade of 200 ms or less, alpha first jumps by 0.1 so the image appears at once. The
	 * fade time scales with the remaining transparency: at alpha 0.4, a 300 ms fade takes 180 ms.
	 */
	private void show(ImageView imageView, boolean animate) {
		imageView.animate().cancel();
		if (animate) {
			if (fadeDuration <= 200)
				imageView.setAlpha(Math.min(imageView.getAlpha() + 0.1f, 1f));
			if (imageView.getAlpha() < 1f) {
				imageView.animate().alpha(1f).setDuration((long) (fadeDuration * (1f - imageView.getAlpha())));
				return;
			}
		} else {
			imageView.setAlpha(1f);
		}
	}

}
