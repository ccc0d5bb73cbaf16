/*
 * Wraps the context's ImageCache for a RecyclerView, passing loads and cancels through. While the
 * view scrolls it blocks high-quality loading, and it unblocks it once the view is idle. State
 * changes are coalesced through at most one pending post, and run applies the latest state. A
 * listener given to setOnScrollListener is forwarded every scroll event.
 */
package com.zenmelin.image;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

class ImageCacheRecyclerViewWrapper extends ImageCache.List implements View.OnAttachStateChangeListener, Runnable {

	private static final String TAG="ImageCacheRecyclerViewW";

	ImageCache parent = null;
	RecyclerView.OnScrollListener onScrollListener=null;

	@Override
	void cancel(ImageView imageView) {
		parent.cancel(imageView);
	}

	@Override
	public void blockHighQuality() {
		parent.blockHighQuality();
	}

	@Override
	public void unblockHighQuality() {
		parent.unblockHighQuality();
	}

	ImageCacheRecyclerViewWrapper(RecyclerView recyclerView) {
		super();
		parent = ImageCache.from(recyclerView.getContext());
		// scrollListener is set by its field initializer, which runs after super() and before this
		// line, so it is non-null here.
		recyclerView.removeOnScrollListener(scrollListener);
		recyclerView.addOnScrollListener(scrollListener);
	}

	@Override
	public void onDestroyView() {
		// Forcing the idle state makes run unblock high-quality loading if it was blocked.
		currentlyAnimating = false;
		run();
	}

	@Override
	public void loadImage(final ImageCache.ImageSpec spec, final ImageView imageView,
						  final boolean animateNow, final boolean animateLater, final ImageCache.StatusUpdate run, int targetWidth, int targetHeight, final boolean crop) {
		parent.loadImage(spec, imageView, animateNow, animateLater, run, targetWidth, targetHeight, crop);
	}


	private boolean animating = false;
	private boolean currentlyAnimating = false;
	private boolean dispatched = false;

  /**
   * Records whether the view is moving, and posts run only when that state differs from the one
   * last applied and no post is pending.
   */
  RecyclerView.OnScrollListener scrollListener=new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			currentlyAnimating = newState != RecyclerView.SCROLL_STATE_IDLE;
			if (currentlyAnimating!=animating) {
				if (!dispatched) {
					recyclerView.post(ImageCacheRecyclerViewWrapper.this);
					dispatched = true;
				}
			}
			if (onScrollListener!=null) onScrollListener.onScrollStateChanged(recyclerView,newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (onScrollListener!=null) onScrollListener.onScrolled(recyclerView,dx,dy);
		}
	};

	public void setOnScrollListener(RecyclerView.OnScrollListener scroller) {
		onScrollListener = scroller;
	}

	@Override
	public void run() {
		if (animating != currentlyAnimating) {
			animating = currentlyAnimating;
			if (animating) {
				parent.blockHighQuality();
			} else {
				parent.unblockHighQuality();
			}
		}

		// Cleared last, so the next change of state posts again.
		dispatched = false;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		onDestroyView();
	}
}
