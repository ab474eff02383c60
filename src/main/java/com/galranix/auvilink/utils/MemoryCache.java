package com.galranix.auvilink.utils;

import android.graphics.Bitmap;

import java.util.WeakHashMap;

/**
 * 内存缓存策略
 *
 */
public class MemoryCache {
    //防止内存泄露,使用弱引用(WeakReference)
    private WeakHashMap<String, Bitmap> cache = new WeakHashMap<String, Bitmap>();
    private static final String TAG = "MemoryCache";

    /**
     * Returns null for a null key, for a miss, or once the entry's key has been collected.
     */
    public Bitmap get(String key) {
        Bitmap bitmap = null;
        if (key != null) {
            bitmap = cache.get(key);
        }
        return bitmap;
    }

    /**
     * Null or empty keys and null bitmaps are ignored.
     */
    public void put(String key, Bitmap bitmap) {
        if (key != null && !"".equals(key)) {
            if (bitmap != null) {
                cache.put(key, bitmap);
                LogUtils.d(TAG, "size of memory cache: " + cache.size());
            }
        }
    }

    public void clear() {
        cache.clear();
    }
}
