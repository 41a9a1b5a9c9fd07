package com.dradelio.libdroid.network;

/**
 * Sends an operation in the background and hands the reply body to the callback (which may be null)
 * on the main thread.
 */
public interface Request {

	void execute(NetworkOperation operation, RequestCallback callback);
}
