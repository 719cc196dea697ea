/*
 * A FrameLayout that draws the theme's selectable-item background as its foreground, so a touch
 * ripple appears over whatever child it wraps.
 */
package com.evdenex.anti_lost.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Wraps one row and shows the platform's touch ripple (?android:attr/selectableItemBackground)
 * as its foreground.
 */
public class MaterialRippleLayout extends FrameLayout {

    public MaterialRippleLayout(Context context) {
        this(context, null);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute is resolved against the context's theme; index 0 is the only requested
        // attribute, and recycle returns the array for reuse.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        setForeground(typedArray.getDrawable(0));
        typedArray.recycle();
    }
}
