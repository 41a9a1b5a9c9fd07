/*
 * Bitmaps are kept in an access-ordered LinkedHashMap bounded at construction, and each method is
 * synchronized on the cache.
 */
package com.dradelio.libdroid.network;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe in-memory cache that drops the least recently used image past maxEntries.
 */
public class SimpleImageCache implements AsyncImageLoader.Cache {

	private final Map<String, Bitmap> images;

	public SimpleImageCache(final int maxEntries) {
		// The true flag orders entries by access, so a get moves an entry to the tail.
		images = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				// Checked after each put: with maxEntries 2, a third put drops the least recently
				// used entry.
				return size() > maxEntries;
			}
		};
	}

	@Override
	public synchronized Bitmap getImageForUrl(String url) {
		Bitmap image = images.get(url);
		// A recycled bitmap is reported as a miss but stays in the map.
		return image == null || image.isRecycled() ? null : image;
	}

	@Override
	public synchronized void setImageForUrl(String url, Bitmap image) {
		images.put(url, image);
	}

	@Override
	public synchronized void evict(String url) {
		images.remove(url);
	}
}
