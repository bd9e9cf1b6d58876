// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), whose detectors work only inside the Google Play services app.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

/** A decoded barcode: its text, its format and where it is in the frame. */
public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    public static final int PRODUCT = 5;
    public static final int TEXT = 7;
    public static final int URL = 8;

    public String rawValue;
    public String displayValue;
    public int format;
    public int valueFormat;
    public Point[] cornerPoints;

    public Barcode(String rawValue, int format, int valueFormat, Point[] cornerPoints) {
        this.rawValue = rawValue;
        // Always a copy of rawValue in this stub; the real detector can give a human-readable form
        // that differs from the raw text.
        this.displayValue = rawValue;
        this.format = format;
        this.valueFormat = valueFormat;
        this.cornerPoints = cornerPoints;
    }

    public Rect getBoundingBox() {
        Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (Point point : cornerPoints) {
            box.union(point.x, point.y);
        }
        return cornerPoints.length == 0 ? new Rect() : box;
    }
}
