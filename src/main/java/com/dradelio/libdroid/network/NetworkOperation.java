package com.dradelio.libdroid.network;

import java.util.Map;

/**
 * What a Request sends: method, body or query data, content type and extra headers.
 */
public interface NetworkOperation {

	byte[] getData();

	String getContentType();

	/**
	 * May be null.
	 */
	Map<String, String> getExtraHeaders();

	/**
	 * True when the data may be written to the debug log.
	 */
	boolean isHumanReadable();

	String getRequestMethod();
}
