/*
 * A FrameLayout that saves and restores only its own view state and skips its children's. wrap()
 * places a view inside a new one, so that view's state is left out of the hierarchy's saved state.
 */
package com.zenmelin.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * FrameLayout which does not save or restore the state of its children.
 */
class NoSaveStateFrameLayout extends FrameLayout {
    public NoSaveStateFrameLayout(Context context) {
        super(context);
    }

    public NoSaveStateFrameLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSaveStateFrameLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    static ViewGroup wrap(@NonNull View child) {
        ViewGroup frameLayout = new NoSaveStateFrameLayout(child.getContext());
        // The wrapper takes over the child's layout params so that it fits where the child was
        // placed, and the child is set to fill the wrapper. The child must not already have a
        // parent, or addView throws.
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params != null) {
            frameLayout.setLayoutParams(params);
        }
        child.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameLayout.addView(child);
        return frameLayout;
    }

    @Override
    protected void dispatchSaveInstanceState(@NonNull SparseArray<Parcelable> container) {
        // Self only: child states are neither written here nor read back by
        // dispatchRestoreInstanceState.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(@NonNull SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
