/*
 * Creates the ad image folder and an empty .nomedia file in it when that file is missing, which
 * tells Android's media scanner to leave the saved ad images out of galleries.
 */
package com.welvotra.dairyqueen.mydq.tools.adimage;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class BucketHelper {

    private static final String NO_MEDIA_FILE_NAME = ".nomedia";

    public static void hideAdImages() {
        File adImagesFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + BucketDownloader.AD_IMAGE_FOLDER);
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + BucketDownloader.AD_IMAGE_FOLDER + NO_MEDIA_FILE_NAME);

        if (!file.exists()) {
            try {
                adImagesFolder.mkdirs();
                // An IOException only prints a stack trace; the caller is not told.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
