// Stand-in for Google Play services Vision / the camera (see README): while started, shows its
// detector the picture in the image file named by the system property standin.camera.image, five
// frames a second on its own frame thread.
package com.google.android.gms.vision;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {
    public static final String IMAGE_PROPERTY = "standin.camera.image";

    private final Detector<?> detector;
    private Thread frameThread;
    private volatile boolean running;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * Ignored in this stub, so frames keep the image file's own size; the real builder asks
         * the camera for a preview near this size.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        /**
         * Ignored here; the real builder sets the camera's focus mode from it.
         */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    /**
     * The holder is ignored, so no preview is drawn, unlike the real source, which shows the
     * camera picture on it.
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (frameThread != null) {
            return this;
        }
        running = true;
        frameThread = new Thread(this::sendFrames, "standin-camera");
        frameThread.setDaemon(true);
        frameThread.start();
        return this;
    }

    private void sendFrames() {
        while (running) {
            detector.receiveFrame(picture());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** What the camera sees now: the image named by the setting, or nothing. */
    private static BufferedImage picture() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            return ImageIO.read(new File(path));
        } catch (IOException e) {
            Log.i("INFO", "Camera stand-in cannot read [" + path + "]: " + e);
            return null;
        }
    }

    public synchronized void stop() {
        running = false;
        if (frameThread != null) {
            frameThread.interrupt();
            if (frameThread != Thread.currentThread()) {
                try {
                    frameThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            frameThread = null;
        }
    }

    public void release() {
        stop();
    }
}
