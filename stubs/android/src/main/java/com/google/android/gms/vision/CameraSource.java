// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), whose detectors work only inside the Google Play services app.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;
import com.google.android.gms.common.images.Size;
import java.io.IOException;

/**
 * The camera: while started it hands the picture of the image file that the device names (system property
 * "camera", an absolute path) to its detector, frame after frame at the requested rate, on a thread of its own. Without that
 * property the camera sees nothing.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;
    /** The system property naming the picture file. */
    public static final String PICTURE_PROPERTY = "camera";

    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private Size requestedSize = new Size(1024, 768);
    private float fps = 30f;
    private Thread frames;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start() throws IOException {
        return start(null);
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (frames != null) return this;
        String file = System.getProperty(PICTURE_PROPERTY, "");
        byte[] bytes = file.isEmpty() ? new byte[0] : java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file));
        Bitmap picture = file.isEmpty() ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (!file.isEmpty() && picture == null) {
            throw new IOException("Cannot read the camera picture " + file);
        }
        if (picture != null) {
            requestedSize = new Size(picture.getWidth(), picture.getHeight());
            long pause = (long) (1000 / Math.max(1f, fps));
            frames = new Thread(() -> {
                for (int id = 0; !Thread.currentThread().isInterrupted(); id++) {
                    detector.receiveFrame(new Frame(picture, id));
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "camera-source");
            frames.setDaemon(true);
            frames.start();
        }
        return this;
    }

    public synchronized void stop() {
        if (frames != null) {
            frames.interrupt();
            frames = null;
        }
    }

    public void release() {
        stop();
    }

    public Size getPreviewSize() {
        return requestedSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedSize = new Size(width, height);
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.fps = fps;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
