/*
 * Animates a view's layout width from its current width to a target width by rewriting the view's
 * layout params on every animation frame.
 */
package com.welvotra.dairyqueen.mydq.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class WidthAnimation extends Animation {
    private View view;
    private int toWidth;
    private int fromWidth;

    @Override
    protected void applyTransformation(float inInterpolatedTime, Transformation inTransformation) {
        // Linear step: going from 200 to 0 at time 0.5 gives 200 + (int) -100.0 = 100, and the
        // cast truncates any fraction toward zero.
        int width = fromWidth + (int) ((toWidth - fromWidth) * inInterpolatedTime);
        view.getLayoutParams().width = width;
        view.requestLayout();
    }

    public void animate(View inView, int inWidth) {
        // The start width is read when animate is called, and view must be assigned before
        // startAnimation because applyTransformation dereferences it.
        fromWidth = inView.getWidth();
        toWidth = inWidth;
        view = inView;
        view.startAnimation(this);
    }

    @Override
    public boolean willChangeBounds() {
        // Returns true because each frame changes the view's width and so its bounds.
        return true;
    }
}
