package com.telvorio.api.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from assets, each loaded once and then shared, since every load reads the font file
 * again.
 */
public class TypefaceCache {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface get(AssetManager assets, String assetName) {
        synchronized (cache) {
            Typeface typeface = cache.get(assetName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(assets, assetName);
                cache.put(assetName, typeface);
            }
            return typeface;
        }
    }
}
