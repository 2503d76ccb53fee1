package net.valvarex.android.stylitics.util;

import android.content.Context;

import java.io.File;

/**
 * The disk cache of the former image fetcher: one folder in the app's cache directory. Only
 * clearing it is still needed.
 */
public class ImageCache {

    private final File mDiskCacheDir;

    public ImageCache(ImageCacheParams params) {
        mDiskCacheDir = params.diskCacheDir;
    }

    /** Deletes every file in the cache folder. */
    public void clearCache() {
        File[] files = mDiskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static class ImageCacheParams {

        public File diskCacheDir;

        public ImageCacheParams(Context ctx, String diskCacheDirectoryName) {
            diskCacheDir = new File(ctx.getCacheDir(), diskCacheDirectoryName);
        }
    }
}
