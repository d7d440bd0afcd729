/*
 * Builds the Universal Image Loader settings. The loader configuration is built once and cached
 * for the process; display options are built anew on each call from one placeholder resource.
 */
package com.melmelin.mapp.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Universal Image Loader settings shared by every screen.
 */
public class InitImageLoader {
    /**
     * Filled on the first getImgConfig call and reused afterwards.
     */
    private static ImageLoaderConfiguration mConfig;

    /**
     * One configuration per process; ImageLoader.init ignores later calls anyway.
     */
    public static ImageLoaderConfiguration getImgConfig(Context context) {
        if (mConfig == null) {
            // Built from the application context, so no Activity passed in is kept. Threads run at
            // priority 3 (5 minus 2). The disk cache holds 50 MB, that is 52,428,800 bytes, under
            // MD5 file names. LIFO loads the newest requests first, and memory keeps one size per
            // image.
            mConfig = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
        }
        return mConfig;
    }

    /**
     * Display options with the placeholder shown while loading, for an empty URL and on failure.
     */
    public static DisplayImageOptions getOptions(int placeholderResId) {
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
