/*
 * A null collection counts as empty, just like an empty one.
 */
package com.dradelio.libdroid.tools;

import java.util.Collection;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
