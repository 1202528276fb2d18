/*
 * Abstract pixel source with a manual reference count and a rotate helper that reads every pixel,
 * remaps it 90 degrees clockwise and returns a new bitmap. Each prepare call should be matched by
 * one release; the release that brings the count to zero recycles the buffer.
 */
package com.garvarix.passwallet.common;

import app.canvas.AndroidBitmap;

public abstract class ImageBuffer {
    public abstract int getWidth();

    public abstract int getHeight2();

    public abstract void getPixels(int[] pxColor, int i, int width, int i2, int i3, int width2, int height);

    public abstract void recycle();

    public int refCount = 0;

    public void release() {
        refCount--;
        if (refCount == 0)
            recycle();
    }

    public void prepare() {
        refCount++;
    }

    public int getRefCount() {
        return refCount;
    }

    public final int indexOf(int x, int y, int width) {
        return x + y * width;
    }

    // Only direction 1 (90 degrees clockwise) is supported
    public AndroidBitmap rotate(int direction) {
        int[] src = new int[getWidth() * getHeight2()];
        getPixels(src, 0, getWidth(), 0, 0, getWidth(), getHeight2());

        int[] dest = new int[getWidth() * getHeight2()];
        int width = 0, height = 0;
        if (direction == 1) {
            width = getHeight2();
            height = getWidth();
        }

        for (int srcY = 0; srcY < getHeight2(); ++srcY) {
            for (int srcX = 0; srcX < getWidth(); ++srcX) {
                int srcIndex = indexOf(srcX, srcY, getWidth());

                int destIndex = 0;
                if (direction == 1) {
                    // A source row becomes a destination column counted from the right, and a
                    // source column becomes a destination row. In a 2x3 source, pixel (0,0) lands
                    // at x 2, y 0 of the 3-wide result.
                    int destX = width - srcY - 1;
                    destIndex = indexOf(destX, srcX, width);
                }

                dest[destIndex] = src[srcIndex];
            }
        }

        AndroidBitmap res = new AndroidBitmap(width, height);
        res.setPixels(dest, 0, width, 0, 0, width, height);
        return res;
    }

}
