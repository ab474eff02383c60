package com.galranix.auvilink.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 内存缓存策略
 *
 */
public class MemoryCache {
    // The bitmaps are held by SoftReference, so the cache never keeps memory from being reclaimed.
    private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
    private static final String TAG = "MemoryCache";

    /**
     * Returns null for a null key, for a miss, or once the entry's bitmap has been collected.
     */
    public Bitmap get(String key) {
        Bitmap bitmap = null;
        if (key != null) {
            SoftReference<Bitmap> ref = cache.get(key);
            bitmap = ref == null ? null : ref.get();
        }
        return bitmap;
    }

    /**
     * Null or empty keys and null bitmaps are ignored.
     */
    public void put(String key, Bitmap bitmap) {
        if (key != null && !"".equals(key)) {
            if (bitmap != null) {
                cache.put(key, new SoftReference<Bitmap>(bitmap));
                LogUtils.d(TAG, "size of memory cache: " + cache.size());
            }
        }
    }

    public void clear() {
        cache.clear();
    }
}
