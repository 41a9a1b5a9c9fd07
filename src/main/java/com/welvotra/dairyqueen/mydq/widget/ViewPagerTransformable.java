package com.welvotra.dairyqueen.mydq.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tour's pager, which moves its pages through a page transformer. The support pager applies
 * the transformer on every API level the app runs on, so nothing is added to it.
 */
public class ViewPagerTransformable extends ViewPager {

    public ViewPagerTransformable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
