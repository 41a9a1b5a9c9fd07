/*
 * Attaches a global-layout callback to a view's tree observer and routes each layout pass to an
 * abstract listener, which keeps the view and the observer callback it needs to detach itself
 * later.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class LayoutTools {

    /**
     * A null listener registers nothing; otherwise the callback fires on every global layout pass
     * until unregister is called, not just once.
     */
    public static void setLayoutChangeListener(final View view, final OnLayoutChangedListener onLayoutChangedListener) {
        if (onLayoutChangedListener != null) {
            onLayoutChangedListener.view = view;
            onLayoutChangedListener.onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    onLayoutChangedListener.onLayoutChanged(view);
                }
            };

            view.getViewTreeObserver().addOnGlobalLayoutListener(onLayoutChangedListener.onGlobalLayoutListener);
        }
    }


    public static abstract class OnLayoutChangedListener {

        private View view;
        private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

        public abstract void onLayoutChanged(View view);

        /**
         * Clears the stored view and callback even when nothing was registered, so a second call
         * does nothing. Below Jelly Bean only the older removeGlobalOnLayoutListener exists, hence
         * the version branch.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public final void unregister() {
            if ((view != null) && (onGlobalLayoutListener != null)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                }
            }
            view = null;
            onGlobalLayoutListener = null;
        }
    }
}
