/*
 * Holds a checked flag and, each time it is displayed, copies it to a child CheckBox with
 * android.R.id.checkbox, to the view's selected state and to an optional CheckedListener.
 * setSelected is routed into setChecked, so a selection set from outside becomes the checked
 * state.
 */
package com.zenmelin.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * Checkable container that mirrors its state to an optional child CheckBox and notifies a listener.
 */
public class CheckableItem extends FrameLayout implements Checkable {

    private static final String TAG = "CheckableItem";

    CheckedListener listener;
    boolean checked = false;

    public CheckableItem(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(CheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Calls super.setSelected so that the overridden setSelected, which leads back to setChecked,
     * is not entered again.
     */
    public void displayChecked() {
        CheckBox cb = findViewById(android.R.id.checkbox);
        if (cb != null) {
            cb.setChecked(checked);
        }
        super.setSelected(checked);
        if (listener != null) {
            if (checked) {
                listener.checked(this);
            } else {
                listener.unchecked(this);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        setChecked(selected);
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change displays and notifies, so setting the same value twice calls the
        // listener once.
        if (this.checked != checked) {
            this.checked = checked;
            displayChecked();
        }
    }

    @Override
    public void toggle() {
        // Always flips the flag and notifies, unlike setChecked.
        this.checked = !this.checked;
        displayChecked();
    }

    /**
     * Receives each change made through setChecked or toggle, along with the item that changed.
     */
    public interface CheckedListener {

        void checked(CheckableItem checkableItem);

        void unchecked(CheckableItem checkableItem);
    }
}
