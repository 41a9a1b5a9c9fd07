package com.dradelio.libdroid.network;

import android.graphics.Bitmap;

import java.net.HttpURLConnection;

/**
 * The parts of an image loader that its users plug in: a memory cache, a persistent store and a
 * visitor of each loaded image.
 */
public final class AsyncImageLoader {

	private AsyncImageLoader() {
	}

	/**
	 * In-memory cache; called from worker threads.
	 */
	public interface Cache {

		Bitmap getImageForUrl(String url);

		void setImageForUrl(String url, Bitmap image);

		void evict(String url);
	}

	/**
	 * Persistent store; called from worker threads.
	 */
	public interface Store {

		Bitmap getImageForUrl(String url);

		/**
		 * @param connection the connection the image came from, or null when it was set directly.
		 */
		void setImageForUrl(String url, Bitmap image, HttpURLConnection connection);

		void evict(String url);
	}

	public abstract static class Visitor {

		/**
		 * Runs on the worker thread with the loaded image (null when none was loaded) and returns
		 * the image to show.
		 */
		public abstract Bitmap visit(Bitmap image);

		/**
		 * Runs on the main thread once the image is applied.
		 */
		public void postVisit() {
		}
	}
}
