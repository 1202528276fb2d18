/*
 * Keeps decoded images in a size-bounded LRU cache keyed by path, loading misses through
 * EncryptionEngine and optionally replacing them with square thumbnails on a solid background.
 * getOrLoadScaled tries get first, then loads the image, optionally rebuilds it with decodeScaled
 * and squareThumbnail, and stores any non-null result with put. On each removal the cache reports,
 * it passes the key to the listener and recycles the bitmap. The sampleSize set through
 * setSampleSize decides whether loaded images become thumbnails.
 */
package app.cache;

import android.graphics.Color;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

import app.canvas.AndroidBitmap;
import app.canvas.ObjectLruCache;
import app.crypto.EncryptionEngine;

public class BitmapCache {
    public final RavArrayList keyList = new RavArrayList();

    public final RavArrayList valueList = new RavArrayList();

    public interface RemovalListener {
        void onRemoved(String key);
    }

    /**
     * Receives the key of each entry the LRU cache reports removed, before that entry's bitmap is
     * recycled.
     */
    public RemovalListener removalListener;

    public ObjectLruCache lruCache;

    /**
     * Side length in pixels of the square thumbnails getOrLoadScaled stores; 0 or less keeps
     * images at their loaded size.
     */
    public int sampleSize = 0;

    public BitmapCache(int initialMaxSize, RemovalListener listener) {
        removalListener = listener;
        lruCache = new ObjectLruCache(initialMaxSize) {
            @Override
            public int sizeOf(Object key, Object value) {
                // Weighs each entry by its bitmap's byte count rather than counting entries.
                AndroidBitmap bitmap = (AndroidBitmap)value;
                return bitmap.getByteCount();
            }

            @Override
            public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                synchronized (lruCache) {
                    AndroidBitmap oldBitmap = (AndroidBitmap) oldValue;
                    // The listener hears the key before the bitmap is recycled, and anyone still
                    // holding that bitmap must stop using it once its key is reported.
                    removalListener.onRemoved((String) key);
                    oldBitmap.recycle();
                }
            }

        };
    }

    public void put(String key, AndroidBitmap b) {
        lruCache.put(key, b);
    }

    public AndroidBitmap get(String key) {
        // Locks the same object as entryRemoved, so a lookup does not interleave with a removal
        // callback that recycles bitmaps.
        synchronized (lruCache) {
            return (AndroidBitmap) lruCache.get(key);
        }
    }

    /**
    @param path of image
    @param currentPinItem not used
    @return android bitmap, do not recycle this. it is managed by this cache
    */
    public AndroidBitmap getOrLoad(String path, Object currentPinItem) {
        // Black only matters when sampleSize is positive, as the fill around a thumbnail.
        return getOrLoadScaled(path, currentPinItem, Color.BLACK);
    }

    public AndroidBitmap getOrLoadScaled(String path, Object currentPinItem, int backColor) {
        AndroidBitmap cachedBitmap = get(path);
        if (cachedBitmap != null) {
            return cachedBitmap;
        }
        AndroidBitmap wrappedBitmap = EncryptionEngine.getBitmap(path);
        // With a positive sampleSize the plain load is discarded, and decodeScaled reads the path
        // again to build a sampleSize by sampleSize thumbnail.
        if (wrappedBitmap != null && sampleSize > 0) {
            AndroidBitmap unscaledBitmap = wrappedBitmap;
            wrappedBitmap = decodeScaled(path, sampleSize, backColor);
            unscaledBitmap.recycle();
        }
        // Failed loads are not cached, so a missing or unreadable path is loaded again on each
        // call.
        if (wrappedBitmap != null) {
            put(path, wrappedBitmap);
        }
        return wrappedBitmap;
    }


    /**
     * Returns null if the image cannot be loaded or any exception occurs, recycling whatever was
     * decoded so far; maxSize is the side of the square result.
     */
    public static AndroidBitmap decodeScaled(String path, int maxSize, int backColor) {
        AndroidBitmap returnBitmap = null;
        AndroidBitmap unscaledBitmap = null;
        try {
            unscaledBitmap = EncryptionEngine.getBitmap(path);
            if (unscaledBitmap != null) {
                AndroidBitmap thumbnail = squareThumbnail(maxSize, unscaledBitmap, backColor);
                returnBitmap = thumbnail;
                unscaledBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (unscaledBitmap != null) {
                unscaledBitmap.recycle();
            }
            if (returnBitmap != null) {
                returnBitmap.recycle();
            }
            returnBitmap = null;
        }
        return returnBitmap;
    }

    /**
     * Create a scaled bitmap with maximum size = maxSize.
     * Leave empty space around the bitmap.
     *
     * @param unscaledBitmap Bitmap to scale.
     * @param maxSize The maximum size in pixels of the bitmap
     * @return The new scaled bitmap
     */
    public static AndroidBitmap squareThumbnail(int maxSize, AndroidBitmap unscaledBitmap, int backColor) {

        AndroidBitmap scaledBitmap;

        float w = unscaledBitmap.getWidth();
        float h = unscaledBitmap.getHeight2();
        float ratio = h / w;
        // Example: a 200 by 100 image with maxSize 64 gives ratio 0.5, so w becomes 64 and h
        // becomes 32, and the scaled copy is drawn at x 0, y 16 on a 64 by 64 bitmap.
        if( w != h ) {
            if(w>h) {
                w = maxSize;
                h = w * ratio;
            } else {
                h = maxSize;
                w = h / ratio;
            }
            // Scale and put the bitmap in the middle
            AndroidBitmap preScaled = unscaledBitmap.scaledWithFilter((int)w, (int)h, true);
            scaledBitmap = new AndroidBitmap(maxSize, maxSize);
            scaledBitmap.drawBitmapAt(preScaled, (int) ((maxSize - w) / 2.0f), (int) ((maxSize - h) / 2.0f));
            preScaled.recycle();
        } else {
            // Square images are scaled straight to maxSize by maxSize with no padding.
            scaledBitmap = unscaledBitmap.scaledWithFilter((int)maxSize, (int)maxSize, true);
        }

        // Create a new empty Bitmap object
        AndroidBitmap decodedBitmapOnEmptyBackground = new AndroidBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight2());
        // Both bitmaps have the same size, so drawing at 0,0 lays the scaled image exactly over
        // this filled background.
        decodedBitmapOnEmptyBackground.fillCanvas(backColor);
        // Draw the scaled bitmap onto the filled background
        int xEmptySpace = 0;
        int yEmptySpace = 0;
        decodedBitmapOnEmptyBackground.drawBitmapAt(scaledBitmap, xEmptySpace, yEmptySpace);
        // Intermediate bitmaps are recycled, and only the returned bitmap stays live for the
        // caller.
        scaledBitmap.recycle();
        decodedBitmapOnEmptyBackground.tint(5);
        return decodedBitmapOnEmptyBackground;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }
}
