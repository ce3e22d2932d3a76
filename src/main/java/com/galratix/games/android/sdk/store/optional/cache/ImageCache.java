/*
 * In-memory LRU bitmap cache keyed by URL and sized in kilobytes, serving as Volley's ImageLoader
 * cache.
 */
package com.galratix.games.android.sdk.store.optional.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * 画像のメモリキャッシュ。
 */
public class ImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    /**
     * @param sizeKb キャッシュの最大サイズ(KB)
     */
    public ImageCache(int sizeKb) {
        super(sizeKb);
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        // For example, a 400x300 ARGB_8888 bitmap is 480,000 bytes and counts as 468. Anything
        // under 1 KB counts as 0.
        return bitmap.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
