// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), whose detectors work only inside the Google Play services app.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.nio.ByteBuffer;

/** One camera picture: its bitmap and its grey (luminance) plane. */
public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Bitmap bitmap;
    private final Metadata metadata = new Metadata();

    Frame(Bitmap bitmap, int id) {
        this.bitmap = bitmap;
        metadata.width = bitmap.getWidth();
        metadata.height = bitmap.getHeight();
        metadata.id = id;
        // Stamped with the wall clock here, while the real frame takes the timestamp set with
        // Frame.Builder.setTimestampMillis.
        metadata.timestampMillis = System.currentTimeMillis();
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ByteBuffer getGrayscaleImageData() {
        int[] pixels = new int[metadata.width * metadata.height];
        bitmap.getPixels(pixels, 0, metadata.width, 0, 0, metadata.width, metadata.height);
        ByteBuffer grey = ByteBuffer.allocate(pixels.length);
        for (int pixel : pixels) {
            grey.put((byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000));
        }
        grey.rewind();
        return grey;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int id;
        private long timestampMillis;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        /**
         * Always ROTATION_0 here; the real metadata gives the rotation set with
         * Frame.Builder.setRotation.
         */
        public int getRotation() {
            return ROTATION_0;
        }
    }
}
