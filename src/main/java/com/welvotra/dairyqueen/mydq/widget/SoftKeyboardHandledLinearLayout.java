package com.welvotra.dairyqueen.mydq.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells when the soft keyboard shows or hides, judged from its own height in a
 * window that resizes for the keyboard (adjustResize).
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow(int keyboardHeight);

        void onSoftKeyboardHide(int keyboardHeight);
    }

    /** A height change below this share of the screen height is not taken as the keyboard. */
    private static final float MIN_KEYBOARD_SHARE = 0.15f;

    private SoftKeyboardVisibilityChangeListener listener;
    private boolean keyboardShown = false;

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int change = oldHeight - height;
        int minChange = (int) (getResources().getDisplayMetrics().heightPixels * MIN_KEYBOARD_SHARE);
        // The first layout (old height 0) and width changes, such as a rotation, are not the keyboard.
        if (listener == null || oldHeight == 0 || width != oldWidth || Math.abs(change) < minChange) {
            return;
        }
        if (change > 0 && !keyboardShown) {
            keyboardShown = true;
            listener.onSoftKeyboardShow(change);
        } else if (change < 0 && keyboardShown) {
            keyboardShown = false;
            listener.onSoftKeyboardHide(-change);
        }
    }
}
