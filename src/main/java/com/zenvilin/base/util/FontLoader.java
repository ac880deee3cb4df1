/*
 * Loads four custom typefaces from the app's font assets on demand and caches them in static
 * fields for the life of the process. Each getter loads its font only while its field is null. If
 * loading throws, it stores Typeface.DEFAULT instead, so a failed font is not retried and callers
 * never get null.
 */
package com.zenvilin.base.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {

    /**
     * These stay null until their getter first runs. Because they are public, a caller can also
     * assign them, which the getters then return without reloading.
     */
    public static Typeface condensed, thin, ultraLight, regular;

    public static Typeface getCondensed(Context context) {
        if (condensed == null) {
            try {
                condensed = Typeface.createFromAsset(context.getAssets(), "fonts/AN-Cn.otf");
            } catch(RuntimeException e) {
                condensed = Typeface.DEFAULT;
            }
        }
        return condensed;
    }

    public static Typeface getThin(Context context) {
        if (thin == null) {
            try {
                thin = Typeface.createFromAsset(context.getAssets(), "fonts/AS-Thin.otf");
            } catch(RuntimeException e) {
                thin = Typeface.DEFAULT;
            }
        }
        return thin;
    }

    public static Typeface getRegular(Context context) {
        if (regular == null) {
            try {
                regular = Typeface.createFromAsset(context.getAssets(), "fonts/AN-Regular.otf");
            } catch(RuntimeException e) {
                regular = Typeface.DEFAULT;
            }
        }
        return regular;
    }
    public static Typeface getUltraLight(Context context) {
        if (ultraLight == null) {
            try {
                ultraLight = Typeface.createFromAsset(context.getAssets(), "fonts/AN-UltLt.otf");
            } catch(RuntimeException e) {
                ultraLight = Typeface.DEFAULT;
            }
        }
        return ultraLight;
    }
}
