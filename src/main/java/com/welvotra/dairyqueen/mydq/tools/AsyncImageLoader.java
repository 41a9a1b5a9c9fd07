/*
 * Fills ImageViews with bitmaps looked up by URL. It tries the optional memory cache first, then
 * the optional persistent store, and only then downloads over HTTP through a single shared queue.
 * load first cancels any task the view already holds. On a hit it answers at once; on a miss it
 * queues a Task and tags that Task onto the view. The head of the queue runs, and each Task
 * removes itself when it finishes or is cancelled, then starts the next. Downloaded images are
 * written back to both tiers. An optional Visitor can transform the bitmap and is told through
 * postVisit when the request ends.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.network.AsyncImageLoader.Cache;
import com.dradelio.libdroid.network.AsyncImageLoader.Store;
import com.dradelio.libdroid.network.AsyncImageLoader.Visitor;
import com.dradelio.libdroid.tools.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * AsyncImageLoader - Enable asynchronous, queued loading of images
 * into an ImageView.
 *
 * The loader will cancel a request if a new arrives to the same view - even
 * before the request to view has started.
 *
 * Optionally a visitor can process the image before the view is
 * attached with it.
 *
 * Lets you optionally specify a max width/height to scale to when downloading a
 * picture. This prevents allocating a wrong size of memory and the time used to
 * scale it on the UI thread.
 */
public final class AsyncImageLoader {

    /**
     * Mark limit for the bounded decode. The header pass must read no more than these bytes, or
     * the reset before the full decode fails and no bitmap is returned.
     */
    private static final int MAX_IMAGE_HEADER_SIZE = 10 * 2048;

    /**
     * Holds pending and running tasks for all loads; index 0 is the one startNextTask launches. It
     * has no locking, and the AsyncTask callbacks that change it run on the main thread.
     */
    private static final ArrayList<Task> queue = new ArrayList<Task>();
    /**
     * Both tiers are optional and set through setCache/setStore; a null tier is skipped on every
     * read and write.
     */
    private static Cache cache;
    private static Store store;

    public static void load(String url, ImageView imgView,
            Integer requiredWidth, Integer requiredHeight) {
        load(url, imgView, requiredWidth, requiredHeight, null, false);
    }

    public static void load(String url, ImageView imgView) {
        load(url, imgView, null, null, null, false);
    }

    public static void loadHighPriority(String url, ImageView imgView) {
        load(url, imgView, null, null, null, true);
    }

    public static void load(String url, ImageView imgView,
            Visitor visitor) {
        load(url, imgView, null, null, visitor, false);
    }

    public static void load(String url, ImageView imgView,
            Integer requiredWidth, Integer requiredHeight, Visitor visitor) {
        load(url, imgView, requiredWidth, requiredHeight, visitor, false);
    }

    public static void load(String url, ImageView imgView,
            Integer requiredWidth, Integer requiredHeight, Visitor visitor, boolean highPriority) {

        // Cancelling first means a view reused for another URL never receives the earlier image,
        // even when the new request hits the cache or has an empty url.
        cancelTaskOnView(imgView);

        // An empty url still completes the visitor sequence: visit receives null and postVisit
        // runs, but the view keeps its current image.
        if (StringUtils.isEmpty(url)) {
            if (visitor != null) {
                visitor.visit((Bitmap) null);
                visitor.postVisit();
            }
            return;
        }

        // This synchronous lookup checks the memory cache before the store, and a hit skips the
        // queue entirely.
        Bitmap image = null;
        if (image == null && cache != null) {
            image = cache.getImageForUrl(url);
        }
        if (image == null && store != null) {
            image = store.getImageForUrl(url);
        }

        // On a hit the visitor's output, not the raw bitmap, is displayed, and postVisit runs
        // after setImageBitmap, in the same order as onPostExecute.
        if (image != null) {
            if (visitor != null) {
                image = visitor.visit(image);
            }
            if (imgView != null) {
                imgView.setImageBitmap(image);
            }
            if (visitor != null) {
                visitor.postVisit();
            }
        } else {
            // Requests made from this path carry null headers, so downloads add no extra request
            // properties.
            request(url, imgView, requiredWidth, requiredHeight, visitor, null, highPriority);
        }
    }

    private static void request(String url, ImageView imgView,
            Integer requiredWidth, Integer requiredHeight, Visitor visitor, Map<String, String> headers, boolean highPriority) {

        Task task = new Task(url, imgView, requiredWidth, requiredHeight, visitor, headers);

        // The tag lets a later load on the same view find this task and cancel it.
        if (imgView != null) {
            setTaskOnView(imgView, task);
        }
        // A high-priority task goes to index 0, so startNextTask executes it at once even while
        // the previous head may still be running. Normal tasks wait at the tail.
        if (highPriority) {
            queue.add(0, task);
        } else {
            queue.add(task);
        }
        startNextTask();
    }

    public static void setCache(com.dradelio.libdroid.network.AsyncImageLoader.Cache cache) {
        AsyncImageLoader.cache = cache;
    }

    public static void setStore(com.dradelio.libdroid.network.AsyncImageLoader.Store store) {
        AsyncImageLoader.store = store;
    }

    /**
     * Removes the URL from both tiers, so the next load for it downloads again.
     */
    public static void evict(final String url) {
        if (cache != null) {
            cache.evict(url);
        }
        if (store != null) {
            store.evict(url);
        }
    }

    /**
     * Seeds both tiers with a bitmap; the store receives a null connection because no HTTP
     * response exists for this image.
     */
    public static void update(String url, Bitmap image) {
        if (cache != null) {
            cache.setImageForUrl(url, image);
        }
        if (store != null) {
            store.setImageForUrl(url, image, null);
        }
    }

    /**
     * Marks the view's task cancelled and clears the tag. An unstarted task leaves the queue
     * inside cancel; a running one leaves later in onCancelled.
     */
    private static void cancelTaskOnView(ImageView imgView) {
        if (imgView != null) {
            Task task = (Task) imgView.getTag(R.id.asyncImageLoaderTask);
            if (task != null) {
                task.cancel();
                imgView.setTag(R.id.asyncImageLoaderTask, null);
            }
        }
    }

    private static void setTaskOnView(ImageView imgView, Task task) {
        imgView.setTag(R.id.asyncImageLoaderTask, task);
    }

    /**
     * Only an unstarted head is executed. The isStarted guard prevents a second execute on the
     * same AsyncTask, which would throw.
     */
    private static void startNextTask() {
        if (!queue.isEmpty()) {
            Task nextTask = queue.get(0);
            if (!nextTask.isStarted()) {
                nextTask.execute();
            }
        }
    }

    /**
     * Returns a power-of-two sample size for BitmapFactory. It doubles while both halved
     * dimensions, divided by the current size, still exceed the target. Example: 2000x1000 to
     * 300x150 halves to 1000x500; size goes 1→2 (1000>300, 500>150), then 2→4 (500>300, 250>150),
     * then stops because 250 is not >300. The result is 4, which decodes to 500x250.
     */
    public static int calculateInSampleSize(int width, int height,
            Integer requiredWidth, Integer requiredHeight) {

        int size = 1;

        if (requiredHeight == null && requiredWidth == null) {
            size = 1;
        } else if (requiredHeight == null) {
            size = calculateInSampleSize(width, height, requiredWidth,
                    requiredWidth * height / width);
        } else if (requiredWidth == null) {
            size = calculateInSampleSize(width, height,
                    requiredHeight * width / height, requiredHeight);
        } else {
            requiredHeight = (requiredHeight == null) ? Integer.MAX_VALUE
                    : requiredHeight;
            requiredWidth = (requiredWidth == null) ? Integer.MAX_VALUE
                    : requiredWidth;
            // No downsampling happens unless the source exceeds the target on at least one side.
            if (height > requiredHeight || width > requiredWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while ((halfHeight / size) > requiredHeight
                        && (halfWidth / size) > requiredWidth) {
                    size *= 2;
                }
            }
        }
        return size;
    }

    /**
     * One queued download for one view. started records that execute was called; cancelled records
     * a cancel made through this class, kept alongside AsyncTask's own flag.
     */
    private static class Task extends AsyncTask<Void, Integer, Bitmap> {

        /**
         * Shared by all tasks and filled from resources when the first Task is built; 0 means it
         * has not been loaded yet.
         */
        private static int readTimeout = 0;
        private final String url;
        private final ImageView imgView;
        private final Integer requiredHeight;
        private final Integer requiredWidth;
        private final Visitor visitor;
        private final Map<String, String> headers;
        private boolean started;
        private boolean cancelled;

        public Task(String url, ImageView imgView,
                Integer requiredWidth, Integer requiredHeight, Visitor visitor, Map<String, String> headers) {
            this.url = url;
            this.imgView = imgView;
            this.requiredHeight = requiredHeight;
            this.requiredWidth = requiredWidth;
            this.visitor = visitor;
            this.headers = headers;
            this.started = false;
            this.cancelled = false;
            init();
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * Sets both cancel flags and interrupts a running download. An unstarted task is removed
         * from the queue here because no AsyncTask callback will ever fire for it.
         */
        public void cancel() {
            cancelled = true;
            cancel(true);
            if (!started) {
                queue.remove(this);
            }
        }

        /**
         * started is set before execute, so startNextTask cannot launch this task a second time.
         */
        private void execute() {
            started = true;
            execute((Void) null);
        }

        private Bitmap decodeStream(InputStream inputStream) {
            if (requiredHeight == null && requiredWidth == null) {
                return BitmapFactory.decodeStream(inputStream);
            } else {
                return decodeStreamWithBounds(inputStream);
            }
        }

        /**
         * Decodes the same stream twice. A bounds-only pass reads the header inside the marked
         * buffer to get outWidth/outHeight. Then reset rewinds the stream and the full decode
         * applies inSampleSize. If reset throws, the result is null.
         */
        private Bitmap decodeStreamWithBounds(InputStream inputStream) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, MAX_IMAGE_HEADER_SIZE);
            Bitmap bitmap = null;

            bufferedInputStream.mark(MAX_IMAGE_HEADER_SIZE);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bufferedInputStream, null, options);

            options.inSampleSize = calculateInSampleSize(options.outWidth,
                    options.outHeight, requiredWidth, requiredHeight);
            try {
                bufferedInputStream.reset();
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(bufferedInputStream, null,
                        options);
            } catch (IOException e) {
            }
            return bitmap;
        }

        /**
         * Opens the connection with the task's headers and the shared read timeout. On HTTP 302
         * with a non-empty Location header, it reconnects to that URL recursively. Any exception
         * yields null, which doInBackground treats as a failed download.
         */
        private HttpURLConnection connect(String resourceUrl) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(resourceUrl);
                connection = (HttpURLConnection) url.openConnection();
                if (headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                connection.setReadTimeout(readTimeout);
                connection.setDoInput(true);
                connection.connect();

                // Only 302 is followed here; any other status is returned unchanged, and
                // doInBackground checks it for 200.
                if (connection.getResponseCode() == 302) {
                    String newUrl = connection.getHeaderField("Location");

                    if (!StringUtils.isEmpty(newUrl)) {
                        connection.disconnect();
                        connection = connect(newUrl);
                    }
                }

            } catch (Exception e) {
                connection = null;
            }
            return connection;
        }

        /**
         * Checks both tiers again, because a task earlier in the queue may already have fetched
         * the same URL; the download happens only on a miss. A decoded bitmap is stored in both
         * tiers before the visitor runs, so the tiers hold the unmodified image. The visitor also
         * runs with null when the connection or decode fails, but not after an exception or a
         * cancel.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap image = null;

            if (cache != null) {
                image = cache.getImageForUrl(url);
            }
            if (image == null && store != null) {
                image = store.getImageForUrl(url);
            }

            if (image == null) {
                try {
                    HttpURLConnection connection = connect(url);
                    if (connection != null) {
                        InputStream inputStream = null;
                        try {
                            if (connection.getResponseCode() == 200) {
                                inputStream = connection.getInputStream();
                                image = decodeStream(inputStream);

                                if (image != null) {
                                    if (cache != null) {
                                        cache.setImageForUrl(url, image);
                                    }
                                    if (store != null) {
                                        store.setImageForUrl(url, image, connection);
                                    }
                                }
                            }
                        } finally {
                            // The stream and the connection are released in finally, even if
                            // decoding throws.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            connection.disconnect();
                        }
                    }
                    // Cancellation is checked only after the network work; a cancelled task
                    // returns null without calling the visitor.
                    if (isCancelled()) {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
            final Bitmap visitedImage = (visitor != null) ? visitor.visit(image) : image;
            return visitedImage;
        }

        /**
         * Runs on the main thread. The task leaves the queue and the next one starts before the
         * view is touched. The image is set only when it is non-null and no cancel occurred; the
         * view tag is cleared and postVisit runs in every case.
         */
        @Override
        protected void onPostExecute(Bitmap image) {
            queue.remove(this);
            startNextTask();
            if (imgView != null) {
                if (!this.cancelled && !isCancelled()) {
                    if (image != null) {
                        imgView.setImageBitmap(image);
                    }
                }
                setTaskOnView(imgView, null);
            }

            if (visitor != null) {
                visitor.postVisit();
            }
        }

        /**
         * Runs instead of onPostExecute for a cancelled task, so the view and the visitor are left
         * alone and only the queue advances.
         */
        @Override
        protected void onCancelled() {
            queue.remove(this);
            startNextTask();
        }

        /**
         * Reads network_readTimeout into the static field once; this requires AppContextHolder to
         * already hold the application context.
         */
        private void init() {
            if (readTimeout == 0) {
                final Context context = AppContextHolder.getAppContext();
                readTimeout = context.getResources().getInteger(R.integer.network_readTimeout);
            }
        }

    }

}
