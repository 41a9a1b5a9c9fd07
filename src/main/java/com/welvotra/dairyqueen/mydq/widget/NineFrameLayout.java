package com.welvotra.dairyqueen.mydq.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout animated through nineoldandroids' ViewPropertyAnimator; from API 11 on, which the
 * app requires, that animator drives the view's own properties, so no proxy is needed.
 */
public class NineFrameLayout extends FrameLayout {

    public NineFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
