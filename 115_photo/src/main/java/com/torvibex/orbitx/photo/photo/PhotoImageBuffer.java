package com.torvibex.orbitx.photo.photo;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * A photo image held in memory: one ARGB pixel array per camera buffer, row by row, of the camera
 * size.
 */
public final class PhotoImageBuffer extends PhotoImage {
    private int[][] pixelBuffers;

    /**
     * @param pixelBuffers The ARGB pixels of each camera buffer (each at least width * height).
     * @param projection The projection of the photo.
     */
    public PhotoImageBuffer(int[][] pixelBuffers, PhotoProjection projection) {
        super(projection);
        final PhotoCamera camera = projection.getCamera();
        if (pixelBuffers.length != camera.getBufferCount()) {
            throw new IllegalArgumentException("PhotoImageBuffer : Expected " + camera.getBufferCount() + " pixel buffers, not " + pixelBuffers.length);
        }
        for (int[] pixels : pixelBuffers) {
            if (pixels.length < camera.getWidth() * camera.getHeight()) {
                throw new IllegalArgumentException("PhotoImageBuffer : A pixel buffer of " + pixels.length + " pixels is too small for " + camera.getWidth() + "x" + camera.getHeight());
            }
        }
        this.pixelBuffers = pixelBuffers;
    }

    /**
     * @return The pixel buffers (shared).
     */
    public int[][] getPixelBuffers() {
        return pixelBuffers;
    }

    /**
     * @return A pixel buffer (shared).
     */
    public int[] getPixelBuffer(int index) {
        return pixelBuffers[index];
    }

    @Override
    public Object[] getPixelAccess(ProgressMonitor monitor) {
        final Object[] access = new Object[pixelBuffers.length];
        System.arraycopy(pixelBuffers, 0, access, 0, access.length);
        return access;
    }

    /**
     * @return An empty cursor: pixels in memory need no reading state.
     */
    @Override
    public Object[] getPixelCursor() {
        return new Object[pixelBuffers.length];
    }

    /**
     * The pixels stay in memory; the access only refers to them.
     */
    @Override
    public void closePixelAccess(Object[] access) {
        java.util.Arrays.fill(access, null);
    }

    @Override
    int getBufferWidth(Object[] access, int buffer) {
        return getWidth();
    }

    @Override
    int getBufferHeight(Object[] access, int buffer) {
        return getHeight();
    }

    @Override
    int getBufferPixel(Object[] access, Object[] cursor, int buffer, int x, int y) {
        return ((int[]) access[buffer])[y * getWidth() + x];
    }

    @Override
    public PhotoImageBuffer toBuffered() {
        return this;
    }

    /**
     * Drops the pixel buffers.
     */
    @Override
    public void close() {
        pixelBuffers = new int[0][];
    }

    /**
     * @return An image drawing into a pixel buffer.
     */
    private BufferedImage wrap(int index) {
        final int w = getWidth(), h = getHeight();
        final DirectColorModel model = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000);
        final DataBufferInt data = new DataBufferInt(pixelBuffers[index], w * h);
        final WritableRaster raster = Raster.createWritableRaster(new SinglePixelPackedSampleModel(data.getDataType(), w, h, model.getMasks()), data, null);
        return new BufferedImage(model, raster, false, null);
    }

    /**
     * @return An image of a pixel buffer, sharing its pixels: drawing in it changes the buffer.
     */
    public BufferedImage asBufferedImage(int index) {
        return wrap(index);
    }

    /**
     * Paints a mask over every buffer: the mask image is stretched over the buffer and drawn
     * with its own transparency.
     */
    public void drawMask(BufferedImage mask) {
        for (int i = 0; i < pixelBuffers.length; i++) {
            final Graphics2D g = wrap(i).createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(mask, 0, 0, getWidth(), getHeight(), null);
            }
            finally {
                g.dispose();
            }
        }
    }

    /**
     * Paints a segmentation image (labels, 0 for the background) over a buffer: every pixel with
     * a label gets the color, blended with the photo.
     *
     * @param fileName The segmentation image file, stretched over the buffer.
     * @param index The buffer.
     * @param color The color of the segmented pixels.
     * @param transparency How much of the photo shows through, from 0 (none) to 1 (all).
     */
    public void drawSegmentation(String fileName, int index, Color color, double transparency) throws Exception {
        final BufferedImage segmentation = ImageReadManager.readBufferedImage(fileName);
        if (segmentation == null) {
            throw new RuntimeException("PhotoImageBuffer : Unable to read segmentation image '" + fileName + "'");
        }
        final int w = getWidth(), h = getHeight();
        final int sw = segmentation.getWidth(), sh = segmentation.getHeight();
        final int[] pixels = pixelBuffers[index];
        final double t = Math.max(0.0, Math.min(1.0, transparency));
        int count = 0;
        for (int y = 0; y < h; y++) {
            final int sy = Math.min(sh - 1, (int) ((y + 0.5) * sh / h));
            for (int x = 0; x < w; x++) {
                final int sx = Math.min(sw - 1, (int) ((x + 0.5) * sw / w));
                if ((segmentation.getRGB(sx, sy) & 0x00FFFFFF) == 0) continue;
                final int argb = pixels[y * w + x];
                final int r = (int) Math.round(t * ((argb >> 16) & 0xFF) + (1 - t) * color.getRed());
                final int gr = (int) Math.round(t * ((argb >> 8) & 0xFF) + (1 - t) * color.getGreen());
                final int b = (int) Math.round(t * (argb & 0xFF) + (1 - t) * color.getBlue());
                pixels[y * w + x] = (argb & 0xFF000000) | (r << 16) | (gr << 8) | b;
                count++;
            }
        }
        Message.print("PhotoImageBuffer", "Drew " + count + " segmented pixels of '" + fileName + "'");
    }

    /**
     * Draws markers of known world directions, to check the projection: crosses on the horizon
     * every 30 degrees of pan (red for north) and at 45 degrees up and down, labelled with their
     * pan and tilt.
     */
    public void drawTestMarkers() {
        final OPoint3D position = projection.getPosition();
        final OPoint3D world = OPoint3D.create();
        final BufferPixelPosition pixel = BufferPixelPosition.create();
        final int size = Math.max(4, getWidth() / 100);
        final Graphics2D[] graphics = new Graphics2D[pixelBuffers.length];
        try {
            for (int i = 0; i < graphics.length; i++) {
                graphics[i] = wrap(i).createGraphics();
                graphics[i].setStroke(new BasicStroke(Math.max(1, size / 4)));
                graphics[i].setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size)));
                graphics[i].setComposite(AlphaComposite.Src);
            }
            for (int tilt = -45; tilt <= 45; tilt += 45) {
                for (int pan = 0; pan < 360; pan += 30) {
                    final double p = Math.toRadians(pan), t = Math.toRadians(tilt);
                    world.setXYZ(position.getX() + Math.cos(t) * Math.sin(p), position.getY() + Math.cos(t) * Math.cos(p), position.getZ() + Math.sin(t));
                    if (!projection.getPixelPositionWorld(world, pixel, true)) continue;
                    final Graphics2D g = graphics[pixel.buffer];
                    g.setColor(((pan == 0) && (tilt == 0)) ? Color.RED : Color.YELLOW);
                    g.drawLine(pixel.ix - size, pixel.iy, pixel.ix + size, pixel.iy);
                    g.drawLine(pixel.ix, pixel.iy - size, pixel.ix, pixel.iy + size);
                    g.drawString(pan + "/" + tilt, pixel.ix + size, pixel.iy - size);
                }
            }
        }
        finally {
            for (Graphics2D g : graphics) {
                if (g != null) g.dispose();
            }
        }
    }

    /**
     * Creates a spherical panorama of a photo: the panorama sits at the photo position, looks
     * north without tilt and roll, and has its forward direction at its centre.
     *
     * @param source The photo.
     * @param width The panorama width, 0 for the width that keeps the source resolution.
     * @param height The panorama height, 0 for half the width.
     * @param monitor The progress monitor, or null.
     * @return The panorama.
     */
    public static PhotoImageBuffer createNormalizedPanoramaSphericImage(PhotoImage source, int width, int height, ProgressMonitor monitor) throws Exception {
        final PhotoCamera sourceCamera = source.getCamera();
        if (width <= 0) {
            // The same pixels per degree as the source
            width = (int) Math.round(sourceCamera.getWidth() * 360.0 / sourceCamera.getFOV());
        }
        if (height <= 0) {
            height = width / 2;
        }
        final PhotoProjection sourceProjection = source.getProjection();
        final PanoramaCamera camera = new PanoramaCamera(sourceCamera.getName(), 0, width, height, 0.5, 0.5);
        final PhotoProjection projection = new PhotoProjection(camera, sourceProjection.getPositionCRS(), sourceProjection.getPosition(), 0, 0, 0);
        Message.print("PhotoImageBuffer", "Creating spherical panorama " + width + "x" + height + " of " + sourceProjection);

        final int[] pixels = new int[width * height];
        final Object[] access = source.getPixelAccess(monitor);
        try {
            final Object[] cursor = source.getPixelCursor();
            final OPoint3D direction = OPoint3D.create();
            final BufferPixelPosition position = BufferPixelPosition.create();
            final OPoint3D origin = sourceProjection.getPosition();
            if (monitor != null) {
                monitor.newTask("Creating spherical panorama", 0, height);
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    projection.getDirectionWorld(0, x + 0.5, y + 0.5, direction);
                    direction._add(origin);
                    if (sourceProjection.getPixelPositionWorld(direction, position, true)) {
                        pixels[y * width + x] = source.getPixelColor(access, cursor, position);
                    }
                }
                if ((monitor != null) && monitor.shouldCancel()) {
                    throw new RuntimeException("PhotoImageBuffer : The creation of the spherical panorama was cancelled");
                }
                if (monitor != null) {
                    monitor.position(y + 1);
                }
            }
        }
        finally {
            source.closePixelAccess(access);
        }
        return new PhotoImageBuffer(new int[][] { pixels }, projection);
    }
}
