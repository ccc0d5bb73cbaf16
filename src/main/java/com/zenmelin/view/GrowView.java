/*
 * Animates this layout from its current size to its content's natural size, and shows a checked
 * state through a child found by R.id.selection. expand() measures the content to find a target
 * size and starts a GrowViewAnimation. Each frame of that animation writes currentWidth and
 * currentHeight and requests layout, and onMeasure reports those values instead of the measured
 * size while animating is set. When the animation ends, or stop() is called, the Callback is told,
 * and callbackCalled keeps one run from reporting twice.
 */
package com.zenmelin.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.zenmelin.common.R;

/**
 * LinearLayout implementation which allows view expansion/retraction animations
 */
public class GrowView extends LinearLayout implements Checkable {

    /**
     * animating switches onMeasure between recording the size and overriding it. callbackCalled
     * prevents a second animationFinished when both stop() and the animation end fire for one run.
     */
    private boolean animating, callbackCalled;
    static final int MINBETWEEN = 16;
    static final double SPEED = 0.25;
    /**
     * speedMultiplier is ydpi / 1000. speed is growth in pixels per millisecond and turns a size
     * change into a duration.
     */
    double speedMultiplier;
    double speed;
    private int currentHeight, currentWidth;
    private static final String TAG = "GrowView";
    private static final boolean DEBUG = false;
    @Nullable
    Callback callback = null;
    boolean checked = false;

    public GrowView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        display.getMetrics(metrics);
        // With ydpi 480 the multiplier is 0.48 and speed is 0.25 * 0.48 = 0.12 px/ms, so the
        // growth rate in inches is the same on any density.
        speedMultiplier = (metrics.ydpi / 1000.0);
        speed = SPEED * speedMultiplier;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // While animating, the size set by the last frame replaces whatever the children measured.
        // Otherwise the measured size is stored as the start size of the next expand.
        if (animating) {
            setMeasuredDimension(currentWidth, currentHeight);
        } else {
            currentHeight = getMeasuredHeight();
            currentWidth = getMeasuredWidth();
        }
    }

    public void expand() {
        ViewParent parent = getParent();
        if (parent instanceof View) {
            expand((View) parent);
        }
    }

    /**
     * Returns without animating when the view has no layout params yet.
     */
    public void expand(@NonNull View parent) {

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            return;
        }

        // A dimension that is not MATCH_PARENT is treated as wrapping and grows to its content. A
        // MATCH_PARENT dimension keeps its current size.
        expand(layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT, layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT, parent);
    }

    /**
     * A wrapped side is measured UNSPECIFIED so that its content reports its full size. Any other
     * side is measured AT_MOST the parent's measured size.
     */
    private void expand(boolean wrapWidth, boolean wrapHeight, @NonNull View parent) {

        // Note, this measures just for calculating the animation target size.
        super.onMeasure(wrapWidth ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), MeasureSpec.AT_MOST), wrapHeight ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), MeasureSpec.AT_MOST));
        // Set before the first frame so that the layout passes requested by frames report the
        // animated size rather than the measured one.
        animating = true;
        int newHeight = wrapHeight ? getMeasuredHeight() : currentHeight;
        int newWidth = wrapWidth ? getMeasuredWidth() : currentWidth;

        Animation a;
        // The else branch casts any attached animation to GrowViewAnimation, so no other animation
        // may be set on this view.
        if ((a = getAnimation()) == null) {
            a = new GrowViewAnimation(currentWidth, newWidth, currentHeight, newHeight);
            a.setStartTime(Animation.START_ON_FIRST_FRAME);
            a.setInterpolator(new LinearInterpolator());
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(@NonNull Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    // Posted so that the callback runs from the message queue rather than inside
                    // the animation end. If stop() already reported this run, callbackCalled drops
                    // it.
                    GrowView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!callbackCalled) {
                                callbackCalled = true;
                                if (callback != null) {
                                    callback.animationFinished();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // A running animation is restarted from the current size toward the new one rather
            // than replaced. reset() alone, as cancel() would end the new run through the listener.
            a.reset();
            GrowViewAnimation g = (GrowViewAnimation) a;
            g.initialWidth = currentWidth;
            g.width = newWidth - currentWidth;
            g.initialHeight = currentHeight;
            g.height = newHeight - currentHeight;
        }
        // Cleared here so that each new run, including a restarted one, reports completion again.
        callbackCalled = false;
        // Uses the longer of the two sides at speed px/ms. With speed 0.12, a 240 px height change
        // and a 60 px width change give max(2000, 500) = 2000 ms, and an unchanged size gives 0
        // ms.
        a.setDuration(Math.max((int) (Math.abs(newHeight - currentHeight) / speed), (int) (Math.abs(newWidth - currentWidth) / speed)));
        startAnimation(a);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Shows the state on the child found by R.id.selection when that child is present, then
     * redraws. Unlike CheckableItem, setChecked here redisplays even when the value is unchanged.
     */
    public void displayChecked() {
        SelectedTriangle st = findViewById(R.id.selection);
        if (st != null) {
            st.setActive(checked);
        }
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        displayChecked();
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
        displayChecked();
    }

    /**
     * These set the start size without requesting layout. The next measure made while not
     * animating overwrites them with the measured size.
     */
    public void setHeight(int height) {
        currentHeight = height;
    }

    public void setWidth(int width) {
        currentWidth = width;
    }

    /**
     * Requests layout, but onMeasure replaces these values with the measured size unless an
     * animation is running, in which case the next frame overwrites them.
     */
    public void setSize(int width, int height) {
        currentWidth = width;
        currentHeight = height;
        requestLayout();
    }

    /**
     * relative is scaled by the same density factor as SPEED, so 0.5 on a 480 dpi screen gives
     * 0.24 px/ms. It only affects the durations of later expand calls.
     */
    public void setSpeed(double relative) {
        speed = relative * speedMultiplier;
    }

    /**
     * An inner class, so each frame can write the enclosing view's currentWidth and currentHeight.
     * Its fields hold start sizes and signed deltas, which expand rewrites when it restarts a
     * running animation.
     */
    public class GrowViewAnimation extends Animation {
        private int initialHeight;
        private int height;
        private int initialWidth;
        private int width;

        GrowViewAnimation(int initialWidth, int finalWidth, int initialHeight, int finalHeight) {
            super();
            this.initialHeight = initialHeight;
            this.height = finalHeight - initialHeight;
            this.initialWidth = initialWidth;
            this.width = finalWidth - initialWidth;
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Grows linearly from the start size by the delta: a height of 100 growing to 300 has
            // a delta of 200, so at time 0.5 it is 200. A negative delta shrinks the view.
            currentHeight = (int) (height * interpolatedTime) + initialHeight;
            currentWidth = (int) (width * interpolatedTime) + initialWidth;
            requestLayout();
        }
    }

    /**
     * Reports completion first, then cancels the animation. Cancelling ends the run through
     * onAnimationEnd, whose posted callback is then skipped because callbackCalled is already
     * true.
     */
    public void stop() {
        if (!callbackCalled) {
            callbackCalled = true;
            if (callback != null) {
                callback.animationFinished();
            }
        }
        Animation a = getAnimation();
        if (a != null) {
            a.cancel();
        }
    }

    public interface Callback {

        void animationFinished();
    }
}
