package com.dradelio.libdroid.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * Build settings read once from the installed package when the application is created.
 */
public final class CoreSettings {

	private static boolean debug;
	private static String version = "";

	private CoreSettings() {
	}

	static void init(Context context) {
		debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// "versionName.versionCode", e.g. "3.2.57", as the app's drawer footer shows it.
			version = info.versionName + "." + info.versionCode;
		} catch (Exception e) {
			// The version stays empty when the package info is unavailable.
		}
	}

	/**
	 * True on a debuggable build: debug hosts and request logging.
	 */
	public static boolean debug() {
		return debug;
	}

	public static String getVersion() {
		return version;
	}
}
