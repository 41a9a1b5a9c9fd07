package com.dradelio.libdroid.core;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own. AbstractApplication sets
 * it when the application is created.
 */
public final class AppContextHolder {

	private static volatile Context appContext;

	private AppContextHolder() {
	}

	public static Context getAppContext() {
		return appContext;
	}

	static void setAppContext(Context context) {
		appContext = context;
	}
}
