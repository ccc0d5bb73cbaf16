/*
 * Grows a view's layout height from zero to its content's measured height. expand() measures that
 * target, starts the animation on the view and returns it. Each frame sets the layout height to a
 * fraction of the target and requests layout. When the run ends, the target height is written and
 * the optional Callback runs.
 */
package com.zenmelin.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Callback animation for expanding a piece of content by modifying the layout height
 */
public class GrowViewAnimation extends Animation {

    private int               initialHeight;
    private View              v;
    private static final String TAG    = "GrowViewAnimation";
    private static final boolean DEBUG = false;

    GrowViewAnimation(int initialHeight, View v) {
        this.initialHeight = initialHeight;
        this.v = v;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With a 400 px target and an interpolated time of 0.25, the height is 100 px. expand sets
        // no interpolator, so the time follows Animation's default curve.
        int newHeight = (int) (initialHeight * interpolatedTime);
        v.getLayoutParams().height = newHeight;
        v.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @NonNull
    public static Animation expand(@NonNull final View v, float relative, @Nullable final Callback onEnd) {
        // The view must already have layout params and a View parent. Measuring with an
        // UNSPECIFIED height and AT_MOST the parent's width gives the full content height, which
        // becomes the target.
        v.getLayoutParams().height = 0;
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getMeasuredWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int initialHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 0;
        Animation a = new GrowViewAnimation(initialHeight, v);
        a.setDuration(2500);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                System.out.println("done expanding to " + initialHeight);
                // Written at the end so that the layout params hold the target height even if the
                // run is cut short by a cancel.
                v.getLayoutParams().height = initialHeight;
                if (onEnd != null) {
                    onEnd.animationFinished();
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(a);
        return a;
    }

    public interface Callback {

        void animationFinished();
    }
}
