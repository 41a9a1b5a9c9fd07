package com.dradelio.libdroid.core;

import android.app.Application;

/**
 * Base application: makes the application context and the build settings available to the
 * library before the subclass sets up its services.
 */
public abstract class AbstractApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppContextHolder.setAppContext(getApplicationContext());
		CoreSettings.init(this);
	}
}
