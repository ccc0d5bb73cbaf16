/*
 * Wraps the context's ImageCache for an AbsListView, passing loads and cancels straight through.
 * It also turns scroll state into block and unblock calls for high-quality loading. State changes
 * are coalesced: at most one post to the list is pending, and run applies only the latest state.
 * The constructor takes over the list's scroll listener slot, so a listener set with
 * setOnScrollListener is forwarded every event.
 */
package com.zenmelin.image;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

class ImageCacheListViewWrapper extends ImageCache.List implements View.OnAttachStateChangeListener, AbsListView.OnScrollListener, Runnable {

	private static final String TAG="ImageCacheListViewWrapper";

	ImageCache parent = null;
	AbsListView.OnScrollListener onScrollListener=null;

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

	ImageCacheListViewWrapper(AbsListView listView) {
		super();
		parent = ImageCache.from(listView.getContext());
		listView.setOnScrollListener(this);
	}

	@Override
	public void onDestroyView() {
		// Forcing the idle state makes run unblock high-quality loading if scrolling had blocked
		// it.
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

	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
		currentlyAnimating = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		// No post is made when the state flips back before run applies it.
		if (currentlyAnimating!=animating) {
			if (!dispatched) {
				view.post(this);
				dispatched = true;
			}
		}
		if (onScrollListener!=null) onScrollListener.onScrollStateChanged(view,scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (onScrollListener!=null) onScrollListener.onScroll(view,firstVisibleItem,visibleItemCount,totalItemCount);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener scroller) {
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
