package com.torvibex.app.ext.backdrop.publics;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.message.Message;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * The backdrop of the 3D views: a spherical panorama photo (equirectangular, the horizon in the
 * middle row, north in the middle column) drawn around the eye behind everything else. The pixels
 * of the last backdrop read are kept, so each frame only places them at the eye.
 */
public final class Backdrop {

    private static final String MODULE = "Backdrop";

    /* The last backdrop read: its file, size and pixels. */
    private static String cachedFile;
    private static long cachedModified;
    private static int cachedWidth;
    private static int cachedHeight;
    private static int[] cachedPixels;

    private Backdrop() {
    }

    /**
     * The backdrop photo of a file, as a panorama seen from a point.
     *
     * @param fileName The backdrop photo file (null for none).
     * @param crs      The coordinate system of the point.
     * @param origin   The point the backdrop surrounds (the eye).
     * @return The backdrop image, or null when there is no backdrop or its file cannot be read.
     */
    public static PhotoImageBuffer getBackdrop(String fileName, String crs, OPoint3D origin) {
        if (fileName == null) {
            return null;
        }
        int[] pixels;
        int width;
        int height;
        synchronized (Backdrop.class) {
            if (!load(fileName)) {
                return null;
            }
            pixels = cachedPixels;
            width = cachedWidth;
            height = cachedHeight;
        }
        PanoramaCamera camera = new PanoramaCamera(new File(fileName).getName(), 0, width, height, 0.5, 0.5);
        PhotoProjection projection = new PhotoProjection(camera, crs, origin, 0.0, 0.0, 0.0);
        return new PhotoImageBuffer(new int[][] {pixels}, projection);
    }

    /**
     * Forgets the backdrop pixels kept.
     */
    public static synchronized void clearCache() {
        cachedFile = null;
        cachedPixels = null;
    }

    /* Reads the pixels of a file unless they are kept already; false when it cannot be read. */
    private static boolean load(String fileName) {
        File file = new File(fileName);
        if (fileName.equals(cachedFile) && file.lastModified() == cachedModified && cachedPixels != null) {
            return true;
        }
        try {
            BufferedImage image = ImageReadManager.readBufferedImage(fileName);
            if (image == null) {
                Message.printError(MODULE, "No reader for backdrop '" + fileName + "'");
                return false;
            }
            cachedWidth = image.getWidth();
            cachedHeight = image.getHeight();
            cachedPixels = image.getRGB(0, 0, cachedWidth, cachedHeight, null, 0, cachedWidth);
            cachedFile = fileName;
            cachedModified = file.lastModified();
            return true;
        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while reading backdrop '" + fileName + "'");
            clearCache();
            return false;
        }
    }
}
