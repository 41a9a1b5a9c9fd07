package com.welvotra.dairyqueen.mydq.service;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Global layout listeners on a view's tree.
 */
public class OnGlobalLayoutListenerHelper {

	/**
	 * The listener stays registered, so it runs on every layout pass of the view's tree.
	 */
	public static void addOnGlobalLayoutListener(View view,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}
}
