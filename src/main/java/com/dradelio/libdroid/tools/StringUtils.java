/*
 * Static checks where null stands for no text, plus a join helper.
 */
package com.dradelio.libdroid.tools;

import java.util.Collection;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isBlank(String value) {
		// trim strips characters up to space, so " \t" is blank while "a" is not.
		return value == null || value.trim().length() == 0;
	}

	public static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

	public static boolean equals(String first, String second) {
		// Two nulls are equal, but null and "" are not.
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Joins the items' string forms with the separator.
	 */
	public static String explode(Collection<?> items, String separator) {
		StringBuilder builder = new StringBuilder();
		if (items != null) {
			boolean first = true;
			// With [1, 2, 3] and ", " the result is "1, 2, 3". A null item appends "null", and
			// null or empty items give "".
			for (Object item : items) {
				if (!first) {
					builder.append(separator);
				}
				builder.append(item);
				first = false;
			}
		}
		return builder.toString();
	}
}
