/*
 * Horizontal scroll view with a flag that, when off, makes both touch hooks report they did not
 * handle the event.
 */
package com.welvotra.dairyqueen.mydq.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView whose touch scrolling can be switched off; scrolling from code still works.
 */
public class LockableHorizontalScrollView extends HorizontalScrollView {

    private boolean scrollingEnabled = true;

    public LockableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, the short-circuit skips super entirely, so no drag is tracked and touches
        // go through to the children.
        return scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here also declines the rest of the gesture.
        return scrollingEnabled && super.onTouchEvent(event);
    }
}
