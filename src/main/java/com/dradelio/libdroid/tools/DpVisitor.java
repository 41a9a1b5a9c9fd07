package com.dradelio.libdroid.tools;

import com.dradelio.libdroid.core.AppContextHolder;

public final class DpVisitor {

	private DpVisitor() {
	}

	/**
	 * Density-independent pixels to pixels on this screen, rounded.
	 */
	public static int toPixels(float dp) {
		return Math.round(dp * AppContextHolder.getAppContext().getResources().getDisplayMetrics().density);
	}
}
