package com.zalteza.zapr;

/**
 * Used to store the memcache copy of images which will be used across the app.
 */
public class ImageCacheStore {

    private static ImageCache cache;

    /**
     * Returns the cache instance, creating one if one did not exist.
     */
    static public ImageCache getImageCache() {
        // Created on the first call; later calls return the same shared instance.
        if (cache == null) {
            cache = new ImageCache();
        }
        return cache;
    }

}
