/*
 * Forwards the Checkable calls to a CheckableItem child with id R.id.check, so the container
 * reports and changes that child's checked state.
 */
package com.zenmelin.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.zenmelin.common.R;

public class CheckableContainer extends FrameLayout implements Checkable {

    CheckableItem item;

    public CheckableContainer(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks the child up on each call until it is found, then keeps it. With no such child,
     * isChecked is false and setChecked and toggle do nothing.
     */
    private void find() {
        if (item == null) {
            item = (CheckableItem) findViewById(R.id.check);
        }
    }

    @Override
    public boolean isChecked() {
        find();
        return (item != null && item.isChecked());
    }

    @Override
    public void setChecked(boolean checked) {
        find();
        if (item != null) {
            item.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        find();
        if (item != null) {
            item.toggle();
        }
    }
}
