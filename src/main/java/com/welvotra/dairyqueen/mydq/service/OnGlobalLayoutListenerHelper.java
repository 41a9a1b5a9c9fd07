package com.welvotra.dairyqueen.mydq.service;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Global layout listeners on a view's tree.
 */
public class OnGlobalLayoutListenerHelper {

	/**
	 * Runs the listener once, on the first layout pass that gives the view its size, and then
	 * removes it.
	 */
	public static void addOnGlobalLayoutListener(final View view,
			final ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (view.getHeight() > 0) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					listener.onGlobalLayout();
				}
			}
		});
	}
}
