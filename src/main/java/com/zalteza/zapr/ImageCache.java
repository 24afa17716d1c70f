package com.zalteza.zapr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds bitmaps that are no longer shown, so later decodes can reuse their memory.
 */
public class ImageCache {

    /**
     * Bitmaps offered for reuse. Safe across threads; iterate only while holding its lock.
     */
    public Set<SoftReference<Bitmap>> mReusableBitmaps =
            Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    public ImageCache() {
    }

    /**
     * Makes the next decode with these options mutable and, when the cache holds a bitmap big
     * enough for it, takes that bitmap out of the cache as options.inBitmap. The options must
     * already hold the image's outWidth and outHeight from an earlier decode.
     */
    public static void addInBitmapOptions(BitmapFactory.Options options, ImageCache cache) {
        options.inMutable = true;
        if (cache != null) {
            Bitmap inBitmap = cache.getBitmapFromReusableSet(options);
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }

    /**
     * Removes and returns the first reusable bitmap that fits the decode, or null. Entries that
     * were cleared, recycled or are not mutable are dropped on the way.
     */
    private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        synchronized (mReusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap item = iterator.next().get();
                if (item == null || item.isRecycled() || !item.isMutable()) {
                    iterator.remove();
                } else if (canUseForInBitmap(item, options)) {
                    iterator.remove();
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * From API 19 any bitmap with enough allocated bytes fits; before that only one of exactly
     * the same size, decoded without sampling.
     */
    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        // inSampleSize is 0 when the caller never set it, which means 1.
        int sampleSize = Math.max(1, options.inSampleSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int width = options.outWidth / sampleSize;
            int height = options.outHeight / sampleSize;
            int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
            return byteCount <= candidate.getAllocationByteCount();
        }
        return candidate.getWidth() == options.outWidth
                && candidate.getHeight() == options.outHeight
                && sampleSize == 1;
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        // ARGB_8888, and anything unknown counted at its size.
        return 4;
    }
}
