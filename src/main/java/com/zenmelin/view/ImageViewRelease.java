/*
 * An ImageView that provides the three standard view constructors, so it can be built in code or
 * inflated from XML, with or without a default style attribute.
 */
package com.zenmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewRelease extends ImageView {
    public ImageViewRelease(Context context) {
        super(context);
    }

    public ImageViewRelease(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewRelease(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only delegates to ImageView, so detaching behaves as it does in the base class.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
