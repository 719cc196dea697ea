/*
 * A ViewPager subclass that adds no behaviour; its two constructors allow creation from code and
 * inflation from XML.
 */
package com.evdenex.anti_lost.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's page container.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
