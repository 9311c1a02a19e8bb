package com.torvibex.tool.image.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Waits for AWT images to be loaded.
 */
public final class Tracker {

    private Tracker() {
    }

    /**
     * Starts loading an image and waits until it is loaded, or its loading failed.
     * @param image the image, may be null.
     */
    public static void trackImage(Image image) {
        if (image == null) return;
        final Object lock = new Object();
        final int done = ImageObserver.ALLBITS | ImageObserver.FRAMEBITS | ImageObserver.ERROR | ImageObserver.ABORT;
        ImageObserver observer = new ImageObserver() {
            @Override
            public boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
                if ((flags & done) == 0) return true;
                synchronized (lock) {
                    lock.notifyAll();
                }
                return false;
            }
        };
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        synchronized (lock) {
            while (!toolkit.prepareImage(image, -1, -1, observer)) {
                if ((toolkit.checkImage(image, -1, -1, null) & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) return;
                try {
                    lock.wait(100);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
