package net.valvarex.android.stylitics.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;

/**
 * The former image fetcher, kept for the settings screen to clear its caches; Universal Image
 * Loader now loads the images.
 */
public class ImageFetcher {

    private ImageCache mImageCache;

    /**
     * @param imageSize the size the fetcher scaled its images to; nothing is fetched any more
     */
    public ImageFetcher(Context ctx, int imageSize) {
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    public void clearCache() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }
}
