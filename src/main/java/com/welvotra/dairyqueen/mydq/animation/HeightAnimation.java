/*
 * Animates a view's layout height from its current height to a target height by rewriting the
 * view's layout params on every animation frame.
 */
package com.welvotra.dairyqueen.mydq.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    private View view;
    private int toHeight;
    private int fromHeight;

    @Override
    protected void applyTransformation(float inInterpolatedTime, Transformation inTransformation) {
        // Linear step: going from 100 to 300 at time 0.25 gives 100 + (int) 50.0 = 150, and the
        // cast truncates any fraction.
        int height = fromHeight + (int) ((toHeight - fromHeight) * inInterpolatedTime);
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

    public void animate(View inView, int inHeight) {
        // The start height is read when animate is called, and view must be assigned before
        // startAnimation because applyTransformation dereferences it.
        fromHeight = inView.getHeight();
        toHeight = inHeight;
        view = inView;
        view.startAnimation(this);
    }

    @Override
    public boolean willChangeBounds() {
        // Returns true because each frame changes the view's height and so its bounds.
        return true;
    }
}
