package net.valvarex.android.stylitics.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * The display options the screens give Universal Image Loader, and its cache helpers.
 */
public class ImageLoaderHelper {

    /**
     * emptyRes shows while loading, for an empty URL and on failure (0 shows nothing). A null
     * config keeps UIL's default ARGB_8888.
     */
    public static DisplayImageOptions.Builder getDisplayOptionsDefaultBuilder(int emptyRes, Bitmap.Config bmpConfig,
            boolean cacheOnDisk) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(emptyRes)
                .showImageForEmptyUri(emptyRes)
                .showImageOnFail(emptyRes)
                .cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk)
                .considerExifParams(true);
        if (bmpConfig != null) {
            builder.bitmapConfig(bmpConfig);
        }
        return builder;
    }

    public static DisplayImageOptions getDisplayOptionsDefault(int emptyRes) {
        return getDisplayOptionsDefaultBuilder(emptyRes, null, true).build();
    }

    /** Half the memory per pixel, for grids and large photos. */
    public static DisplayImageOptions getDisplayOptionsRGB565(int emptyRes) {
        return getDisplayOptionsDefaultBuilder(emptyRes, Bitmap.Config.RGB_565, true).build();
    }

    public static DisplayImageOptions getDisplayOptionsRGB565() {
        return getDisplayOptionsRGB565(0);
    }

    /**
     * Displays the URL unless the view already shows it, so a list row that is bound again does
     * not flash its placeholder.
     */
    public static void loadImageOnce(ImageLoader imageLoader, DisplayImageOptions options, String url, ImageView imageView) {
        if (url != null && url.equals(imageView.getTag()) && imageView.getDrawable() != null) {
            return;
        }
        imageView.setTag(url);
        imageLoader.displayImage(url, imageView, options);
    }

    /** Drops the image from the memory and the disk cache, so it is downloaded again. */
    public static void removeFromCache(ImageLoader imageLoader, String url) {
        if (!TextUtils.isEmpty(url)) {
            MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
        }
    }

    /** Drops the decoded image from memory only; the next display reads it from disk. */
    public static void removeFromMemoryCache(ImageLoader imageLoader, String url) {
        if (!TextUtils.isEmpty(url)) {
            MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
        }
    }

    /**
     * The decoder the application's ImageLoader configuration uses: UIL's own, with its logging
     * switched on or off.
     */
    public static class CustomImageDecoder extends BaseImageDecoder {

        public CustomImageDecoder(boolean loggingEnabled) {
            super(loggingEnabled);
        }
    }
}
