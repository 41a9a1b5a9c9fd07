package com.dradelio.libdroid.debug;

import android.util.Log;

import com.dradelio.libdroid.core.CoreSettings;

/**
 * Debug assertions: a failed one throws on a debuggable build and is only logged otherwise, so the
 * caller goes on in a release build.
 */
public final class D {

	private static final String TAG = "D";

	private D() {
	}

	public static void ASSERT(boolean condition) {
		if (!condition) {
			ASSERT(new IllegalStateException("Assertion failed"));
		}
	}

	public static void ASSERT(RuntimeException failure) {
		if (CoreSettings.debug()) {
			throw failure;
		}
		Log.e(TAG, failure.getMessage(), failure);
	}
}
