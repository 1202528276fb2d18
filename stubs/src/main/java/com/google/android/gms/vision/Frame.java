// Stand-in for Google Play services Vision (com.google.android.gms.vision.Frame): an image given
// either as a Bitmap or as NV21 camera preview bytes.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Frame {
    private Bitmap bitmap;
    private ByteBuffer imageData;
    private int width;
    private int height;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : width;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : height;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * The format argument is ignored here; Vision's builder rejects formats other than NV16,
         * NV21 and YV12 with IllegalArgumentException.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
