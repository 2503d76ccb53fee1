package net.valvarex.android.stylitics.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads each font from the assets once and keeps it for the life of the process. A missing asset
 * throws, which the custom views catch.
 */
public class Typefaces {

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context ctx, String assetPath) {
        synchronized (cache) {
            Typeface tf = cache.get(assetPath);
            if (tf == null) {
                tf = Typeface.createFromAsset(ctx.getAssets(), assetPath);
                cache.put(assetPath, tf);
            }
            return tf;
        }
    }
}
