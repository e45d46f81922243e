/*
 * Keeps each loaded typeface in a static map keyed by file name and shared by all callers. The
 * lock on getTypeface keeps two threads from loading the same font at once.
 */
package com.aldevex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import logging.util.Logger;

/**
 * Loads the typefaces of assets/fonts by file name, once each.
 */
public class TypefaceLoader {

    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * The typeface of assets/fonts/fontName; null when no name is given or the file cannot be loaded.
     */
    public static synchronized Typeface getTypeface(Context context, String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return null;
        }
        Typeface typeface = cache.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                // Only successful loads are cached, so a font that failed is tried again, and
                // logged again, on each later call.
                cache.put(fontName, typeface);
            } catch (RuntimeException e) {
                Logger.error("Unable to load font " + fontName, e);
            }
        }
        return typeface;
    }
}
