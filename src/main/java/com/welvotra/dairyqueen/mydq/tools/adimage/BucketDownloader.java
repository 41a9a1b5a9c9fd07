/*
 * Downloads every image of an ad bucket, writes them as PNG files under external storage and
 * reports their relative paths, or a failure, to a subclass. download() starts one asynchronous
 * load per image. Each loaded bitmap goes into a shared map keyed by URL. Once the map holds as
 * many entries as the bucket has images, saving is posted to the handler's thread. Saving walks
 * the bucket's image list in order, so file names follow list order rather than load order.
 * Subclasses supply onComplete and onFailed.
 */
package com.welvotra.dairyqueen.mydq.tools.adimage;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.welvotra.dairyqueen.mydq.model.gateway.AdBucket;
import com.welvotra.dairyqueen.mydq.model.gateway.AdImage;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.network.AsyncImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BucketDownloader {

    /**
     * Folder under the external storage root that holds the saved images; saveImages appends the
     * bucket's image type to it, and BucketHelper puts its marker file here.
     */
    public static final String AD_IMAGE_FOLDER = "/adImages/";

    private static final String TAG = BucketDownloader.class.getSimpleName();

    /**
     * Loaded bitmaps keyed by image URL; the map's size is what decides that every image has
     * arrived.
     */
    private final Map<String, Bitmap>   bitmaps = new HashMap<String, Bitmap>();
    /**
     * Shared by all instances and measured once; zero means not yet measured.
     */
    private static int screenWidth = 0;

    private final AdBucket              adBucket;

    /**
     * Bound to the looper of the thread that constructs the downloader, so saving and per-image
     * failures run on that thread.
     */
    private final Handler               handler = new Handler();

    public BucketDownloader(AdBucket adBucket_) {
        adBucket = adBucket_;
    }

    public void download() {
        downloadBucket();
    }

    /**
     * Returns the width passed to the image loader and caches it in the static field; on API level
     * 13 or lower it is half the display width, e.g. 800 px gives 400.
     */
    private int getScreenWidth() {
        if (screenWidth == 0) {
            if (Build.VERSION.SDK_INT <= 13) {
                screenWidth = AppContextHolder.getAppContext().getResources().getDisplayMetrics().widthPixels / 2;
            } else {
                screenWidth = AppContextHolder.getAppContext().getResources().getDisplayMetrics().widthPixels;
            }
        }

        return screenWidth;
    }

    private void downloadBucket() {
        // With no bucket or no images nothing is loaded, and onFailed runs at once on the caller's
        // thread.
        if (adBucket == null || adBucket.getImages() == null || adBucket.getImages().isEmpty()) {
            onFailed(adBucket);
        } else {
            for (final AdImage adImage : adBucket.getImages()) {

                final AsyncImageLoader.Visitor visitor = new AsyncImageLoader.Visitor() {

                    @Override
                    public Bitmap visit(Bitmap image) {
                        if (image != null) {
                            bitmaps.put(adImage.getUrl(), image);
                            // Saving starts only when the count of stored bitmaps equals the
                            // bucket's image count, e.g. the third of three successful loads
                            // triggers it.
                            if (bitmaps.size() == adBucket.getImages().size()) {
                                saveImagesI();
                            }
                        } else {
                            // A null bitmap means that load failed; the failure is reported
                            // through the handler rather than from the loader's callback.
                            onFailedI(adBucket);
                        }

                        return null;
                    }

                    @Override
                    public void postVisit() {
                    }

                };

                com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.load(adImage.getUrl(), null, getScreenWidth(), null,
                        visitor);

            }
        }
    }

    private void saveImagesI() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                saveImages();
            }
        });
    }

    /**
     * Any exception while writing, including an IOException, turns into onFailed instead of
     * onComplete.
     */
    private void saveImages() {
        try {
            List<String> paths = saveImages(adBucket, bitmaps);
            onComplete(adBucket, paths);

        } catch (Exception e) {
            onFailed(adBucket);
        }
    }

    /**
     * Writes each bitmap as 0.png, 1.png and so on, in bucket order, into the external storage
     * folder; for image type T the returned paths are "/adImages/T/0.png", "/adImages/T/1.png",
     * each relative to the storage root.
     */
    private List<String> saveImages(AdBucket adBucket, Map<String, Bitmap> bitmaps) throws IOException {
        List<String> filePaths = new ArrayList<String>();
        int i = 0;
        String relativeDirPath = AD_IMAGE_FOLDER + adBucket.getImageType();
        String absoluteDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + relativeDirPath;
        File dir = new File(absoluteDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        for (AdImage adImage : adBucket.getImages()) {
            Bitmap bitmap = bitmaps.get(adImage.getUrl());
            final String fileName = Integer.toString(i) + ".png";
            saveBitmap(bitmap, dir, fileName);
            // Each bitmap is recycled once written, so the bitmaps in the map can't be drawn after
            // saving.
            bitmap.recycle();
            filePaths.add(relativeDirPath + "/" + fileName);
            i++;
        }

        return filePaths;
    }

    /**
     * Replaces any existing file of the same name. The stream is closed even when compression or
     * flush throws, and the exception still reaches the caller.
     */
    private void saveBitmap(Bitmap bitmap, File dir, String fileName) throws IOException {
        File file = new File(dir, fileName);

        if (file.exists()) {
            file.delete();
        }

        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    private void onFailedI(final AdBucket adBucket) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                onFailed(adBucket);
            }
        });
    }

    public abstract void onFailed(AdBucket adBucket);

    public abstract void onComplete(AdBucket adBucket, List<String> paths);
}
