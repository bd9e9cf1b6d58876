// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), whose detectors work only inside the Google Play services app.
package com.google.android.gms.vision;

import android.util.SparseArray;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One tracker per tracking id, made by the factory: onNewItem for a new id, then onUpdate for every item of the
 * frame; onMissing for a tracked id not in the frame, onDone after more than 3 such frames in a row.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> factory;
    private final Map<Integer, Tracker<T>> trackers = new HashMap<>();
    private final Map<Integer, Integer> gaps = new HashMap<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            if (!trackers.containsKey(id)) {
                Tracker<T> tracker = factory.create(items.valueAt(i));
                tracker.onNewItem(id, items.valueAt(i));
                trackers.put(id, tracker);
            }
        }
        Iterator<Map.Entry<Integer, Tracker<T>>> tracked = trackers.entrySet().iterator();
        while (tracked.hasNext()) {
            Map.Entry<Integer, Tracker<T>> entry = tracked.next();
            if (items.get(entry.getKey()) != null) {
                gaps.remove(entry.getKey());
                continue;
            }
            entry.getValue().onMissing(detections);
            int gap = gaps.getOrDefault(entry.getKey(), 0) + 1;
            gaps.put(entry.getKey(), gap);
            if (gap > MAX_GAP_FRAMES) {
                entry.getValue().onDone();
                gaps.remove(entry.getKey());
                tracked.remove();
            }
        }
        for (int i = 0; i < items.size(); i++) {
            trackers.get(items.keyAt(i)).onUpdate(detections, items.valueAt(i));
        }
    }

    @Override
    public synchronized void release() {
        for (Tracker<T> tracker : trackers.values()) {
            tracker.onDone();
        }
        trackers.clear();
        gaps.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
