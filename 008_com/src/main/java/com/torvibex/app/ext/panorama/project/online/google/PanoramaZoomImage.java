package com.torvibex.app.ext.panorama.project.online.google;

import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

/**
 * The image of a panorama of a street panorama service, at the size of a zoom level, built from
 * the service's tiles ("?output=tile&amp;panoid=id&amp;zoom=z&amp;x=col&amp;y=row"). Zoom level
 * z (1 to the number of levels) is the full image divided by 2^(levels - z). A level read is
 * drawn (scaled) over the whole buffer, so the buffer handed out first is refined in place by the
 * later levels.
 */
public final class PanoramaZoomImage {

    /**
     * Told when a level has been drawn into the image.
     */
    public interface Listener {

        /**
         * A zoom level has been drawn.
         *
         * @param image The image.
         */
        void updatedImageData(PanoramaZoomImage image);
    }

    private final PanoramaDetails details;
    private final int zoom;
    private final IntBufferImage buffer;

    /**
     * Create the image of a panorama, at the size of a zoom level; it is black until a level is
     * read.
     *
     * @param details The panorama.
     * @param zoom    The zoom level of the image size.
     */
    public PanoramaZoomImage(PanoramaDetails details, int zoom) {
        this.details = details;
        this.zoom = Math.max(1, Math.min(zoom, details.d()));
        int width = Math.max(1, levelWidth(this.zoom));
        this.buffer = new IntBufferImage(IntBufferImage.TYPE_RGB, new int[width * Math.max(1, width / 2)], width, Math.max(1, width / 2));
    }

    /* The image width of a zoom level. */
    private int levelWidth(int level) {
        return this.details.getImageWidth() >> (this.details.d() - level);
    }

    /**
     * @return The image buffer (refined in place as levels are read).
     */
    public IntBufferImage a() {
        return this.buffer;
    }

    /**
     * Read the tiles of a zoom level and draw them over the image.
     *
     * @param downloader The downloader.
     * @param serviceUrl The service URL (up to the '?').
     * @param level      The zoom level.
     * @param listener   Told when the level is drawn, or null.
     * @throws Exception If a tile cannot be read.
     */
    public void a(URLDownloader downloader, String serviceUrl, int level, Listener listener) throws Exception {
        int width = Math.max(1, levelWidth(level));
        int height = Math.max(1, width / 2);
        int tileWidth = this.details.getTileWidth();
        int tileHeight = this.details.getTileHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            for (int row = 0; row * tileHeight < height; row++) {
                for (int column = 0; column * tileWidth < width; column++) {
                    String url = serviceUrl + "?output=tile&panoid=" + URLEncoder.encode(this.details.a(), "UTF-8")
                        + "&zoom=" + level + "&x=" + column + "&y=" + row;
                    BufferedImage tile = ImageIO.read(new ByteArrayInputStream(PanoramaDetails.download(downloader, url)));
                    if (tile == null) {
                        throw new Exception("No tile image at '" + url + "'");
                    }
                    g.drawImage(tile, column * tileWidth, row * tileHeight, null);
                }
            }
        } finally {
            g.dispose();
        }
        draw(image);
        Message.print("PanoramaZoomImage", "Read zoom level " + level + " (" + width + "x" + height + ") of '" + this.details.a() + "'");
        if (listener != null) {
            listener.updatedImageData(this);
        }
    }

    /* Draw a level scaled over the buffer. */
    private void draw(BufferedImage level) {
        BufferedImage scaled = level;
        if (level.getWidth() != this.buffer.getWidth() || level.getHeight() != this.buffer.getHeight()) {
            scaled = new BufferedImage(this.buffer.getWidth(), this.buffer.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(level, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            g.dispose();
        }
        int[] pixels = this.buffer.getIntBuffer();
        synchronized (this.buffer) {
            scaled.getRGB(0, 0, scaled.getWidth(), scaled.getHeight(), pixels, 0, scaled.getWidth());
        }
    }

    /**
     * Reads the levels above the preview (2 to the image's level) in the background.
     */
    public final class Downloader implements Runnable {

        private final URLDownloader downloader;
        private final String serviceUrl;
        private final int lastLevel;
        private final Listener listener;

        /**
         * Create the download.
         *
         * @param downloader The downloader.
         * @param serviceUrl The service URL.
         * @param lastLevel  The last level to read.
         * @param listener   Told after each level, or null.
         */
        public Downloader(URLDownloader downloader, String serviceUrl, int lastLevel, Listener listener) {
            this.downloader = downloader;
            this.serviceUrl = serviceUrl;
            this.lastLevel = Math.min(lastLevel, zoom);
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                for (int level = 2; level <= this.lastLevel; level++) {
                    a(this.downloader, this.serviceUrl, level, this.listener);
                }
            } catch (Exception e) {
                Message.printError("PanoramaZoomImage", e, "Error while reading the zoom levels of '" + details.a() + "'");
            }
        }
    }
}
