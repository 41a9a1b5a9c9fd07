/*
 * Reports whether the device has an active, connected network, using the application context in
 * AppContextHolder.
 */
package com.dradelio.libdroid.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dradelio.libdroid.core.AppContextHolder;

/**
 * The device's connectivity.
 */
public final class NetworkMgr {

	private NetworkMgr() {
	}

	public static boolean isUp() {
		// Needs AbstractApplication.onCreate to have stored the context first.
		ConnectivityManager manager = (ConnectivityManager) AppContextHolder.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means no network is active, which counts as down.
		return info != null && info.isConnected();
	}
}
