package com.dradelio.libdroid.network;

/**
 * Receives the reply body of a Request.
 */
public abstract class RequestCallback {

	public final void execute(String response) {
		onCompletion(response);
	}

	protected abstract void onCompletion(String response);
}
