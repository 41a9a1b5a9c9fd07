/*
 * Reads a whole InputStream into a String.
 */
package com.dradelio.libdroid.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String asString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The loop ends when read returns -1. The finally block closes the stream even when a
			// read throws.
			while ((count = in.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
			// The bytes are decoded once, at the end, so a character split across buffers stays
			// whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
