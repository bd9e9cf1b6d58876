// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), whose detectors work only inside the Google Play services app.
package com.google.android.gms.vision;

import android.util.SparseArray;
import java.util.ArrayList;
import java.util.List;

/** Hands each frame to several detectors. */
public class MultiDetector extends Detector<Object> {
    private final List<Detector<?>> detectors = new ArrayList<>();

    private MultiDetector() {
    }

    @Override
    public SparseArray<Object> detect(Frame frame) {
        SparseArray<Object> all = new SparseArray<>();
        for (Detector<?> detector : detectors) {
            SparseArray<?> found = detector.detect(frame);
            for (int i = 0; i < found.size(); i++) {
                all.append(found.keyAt(i), found.valueAt(i));
            }
        }
        return all;
    }

    @Override
    public void receiveFrame(Frame frame) {
        for (Detector<?> detector : detectors) {
            detector.receiveFrame(frame);
        }
    }

    @Override
    public boolean isOperational() {
        for (Detector<?> detector : detectors) {
            if (!detector.isOperational()) return false;
        }
        return true;
    }

    @Override
    public void release() {
        for (Detector<?> detector : detectors) {
            detector.release();
        }
        detectors.clear();
    }

    public static class Builder {
        private final MultiDetector detector = new MultiDetector();

        public Builder add(Detector<?> detector) {
            this.detector.detectors.add(detector);
            return this;
        }

        public MultiDetector build() {
            // An empty builder gives a working MultiDetector here, unlike Mobile Vision, whose
            // build throws a RuntimeException when no detector was added.
            return detector;
        }
    }
}
