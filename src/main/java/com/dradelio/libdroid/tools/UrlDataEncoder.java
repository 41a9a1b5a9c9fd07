/*
 * Turns a string map into a form-encoded string, in the map's iteration order.
 */
package com.dradelio.libdroid.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class UrlDataEncoder {

	private UrlDataEncoder() {
	}

	/**
	 * "k1=v1&k2=v2", URL-encoded as UTF-8; a null value is sent empty.
	 */
	public static String encodeData(Map<String, String> data) {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				if (builder.length() > 0) {
					builder.append('&');
				}
				// URLEncoder writes a space as + and & as %26, so the key "a b" with the value
				// "x&y" gives a+b=x%26y.
				builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(StringUtils.emptyIfNull(entry.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		return builder.toString();
	}
}
