package com.torvibex.orbitx.photo.photo;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * The image of a photo with its projection: one pixel buffer per buffer of the camera (one, or
 * six for a cube panorama). The stored buffers may have another size than the camera; camera
 * pixels are scaled onto them. Pixels are read through a pixel access (the opened buffers) and a
 * pixel cursor (what the reading of one thread keeps), with nearest or bicubic interpolation and
 * a gamma correction.
 */
public abstract class PhotoImage {
    /** Nearest pixel interpolation. */
    static final int INTERPOLATION_NEAREST = 0;
    /** Bicubic interpolation. */
    static final int INTERPOLATION_BICUBIC = 1;

    protected final PhotoProjection projection;
    private int[] gammaTable;
    private int pixelInterpolationMethod;

    /**
     * @param projection The projection of the photo.
     */
    protected PhotoImage(PhotoProjection projection) {
        if (projection == null) {
            throw new IllegalArgumentException("PhotoImage : The projection is null");
        }
        this.projection = projection;
        this.gammaTable = null;
        this.pixelInterpolationMethod = INTERPOLATION_NEAREST;
    }

    public final PhotoProjection getProjection() {
        return projection;
    }

    public final PhotoCamera getCamera() {
        return projection.getCamera();
    }

    /**
     * @return The camera width in pixels.
     */
    public final int getWidth() {
        return projection.getCamera().getWidth();
    }

    /**
     * @return The camera height in pixels.
     */
    public final int getHeight() {
        return projection.getCamera().getHeight();
    }

    /**
     * Sets the gamma of the colors read: each channel c becomes 255 * (c / 255) ^ (1 / gamma).
     *
     * @param gamma The gamma, 1 for none.
     */
    public final void setGammaCorrection(float gamma) {
        if (gamma <= 0f) {
            throw new IllegalArgumentException("PhotoImage : Invalid gamma " + gamma);
        }
        if (gamma == 1.0f) {
            this.gammaTable = null;
        }
        else {
            final int[] table = new int[256];
            for (int i = 0; i < 256; i++) {
                table[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, 1.0 / gamma));
            }
            this.gammaTable = table;
        }
    }

    /**
     * @param method 0 for the nearest pixel, 1 for bicubic interpolation.
     */
    public final void setPixelInterpolationMethod(int method) {
        if ((method != INTERPOLATION_NEAREST) && (method != INTERPOLATION_BICUBIC)) {
            throw new IllegalArgumentException("PhotoImage : Invalid pixel interpolation method " + method);
        }
        this.pixelInterpolationMethod = method;
    }

    /**
     * Opens the pixel buffers for reading.
     *
     * @param monitor The progress monitor, or null.
     * @return The pixel access, one entry per buffer.
     */
    public abstract Object[] getPixelAccess(ProgressMonitor monitor) throws Exception;

    /**
     * @return A new pixel cursor, one entry per buffer; each thread reading pixels uses its own.
     */
    public abstract Object[] getPixelCursor();

    /**
     * Closes a pixel access.
     */
    public abstract void closePixelAccess(Object[] access);

    /**
     * @return The stored width of a buffer.
     */
    abstract int getBufferWidth(Object[] access, int buffer);

    /**
     * @return The stored height of a buffer.
     */
    abstract int getBufferHeight(Object[] access, int buffer);

    /**
     * @return The ARGB color of a stored pixel, which must lie in the buffer.
     */
    abstract int getBufferPixel(Object[] access, Object[] cursor, int buffer, int x, int y);

    /**
     * @return The photo as pixel buffers in memory (this image when it is one).
     */
    public abstract PhotoImageBuffer toBuffered() throws Exception;

    /**
     * Releases the image.
     */
    public abstract void close();

    /**
     * Gives the color at a position of the camera image.
     *
     * @param access The pixel access.
     * @param cursor The pixel cursor.
     * @param position The position (see PhotoProjection.getPixelPositionWorld).
     * @return The ARGB color, 0 (transparent) for an invalid position.
     */
    public final int getPixelColor(Object[] access, Object[] cursor, BufferPixelPosition position) {
        if (!position.isValid()) {
            return 0;
        }
        final int buffer = position.buffer;
        final int w = getBufferWidth(access, buffer), h = getBufferHeight(access, buffer);
        // Camera pixel to stored pixel, with pixel centres at whole numbers
        final double x = position.fx * w / getWidth() - 0.5, y = position.fy * h / getHeight() - 0.5;
        int argb;
        if (pixelInterpolationMethod == INTERPOLATION_BICUBIC) {
            argb = interpolateBicubic(access, cursor, buffer, w, h, x, y);
        }
        else {
            argb = getBufferPixel(access, cursor, buffer, clamp((int) Math.floor(x + 0.5), w), clamp((int) Math.floor(y + 0.5), h));
        }
        final int[] table = gammaTable;
        if (table != null) {
            argb = (argb & 0xFF000000) | (table[(argb >> 16) & 0xFF] << 16) | (table[(argb >> 8) & 0xFF] << 8) | table[argb & 0xFF];
        }
        return argb;
    }

    private static int clamp(int i, int size) {
        return Math.max(0, Math.min(size - 1, i));
    }

    /**
     * Catmull-Rom bicubic interpolation of the 4x4 stored pixels around a position.
     */
    private int interpolateBicubic(Object[] access, Object[] cursor, int buffer, int w, int h, double x, double y) {
        final int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        final double[] wx = cubicWeights(x - x0), wy = cubicWeights(y - y0);
        final double[] sum = new double[4];
        for (int j = 0; j < 4; j++) {
            final int py = clamp(y0 - 1 + j, h);
            for (int i = 0; i < 4; i++) {
                final int argb = getBufferPixel(access, cursor, buffer, clamp(x0 - 1 + i, w), py);
                final double weight = wx[i] * wy[j];
                sum[0] += weight * ((argb >>> 24) & 0xFF);
                sum[1] += weight * ((argb >> 16) & 0xFF);
                sum[2] += weight * ((argb >> 8) & 0xFF);
                sum[3] += weight * (argb & 0xFF);
            }
        }
        return (channel(sum[0]) << 24) | (channel(sum[1]) << 16) | (channel(sum[2]) << 8) | channel(sum[3]);
    }

    private static double[] cubicWeights(double t) {
        final double t2 = t * t, t3 = t2 * t;
        return new double[] {
            0.5 * (-t3 + 2 * t2 - t),
            0.5 * (3 * t3 - 5 * t2 + 2),
            0.5 * (-3 * t3 + 4 * t2 + t),
            0.5 * (t3 - t2) };
    }

    private static int channel(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    /**
     * Bilinear interpolation of an ARGB array, with pixel centres at whole numbers.
     *
     * @return The color, 0 (transparent) for a position beyond the outer pixel edges.
     */
    static int interpolateBilinear(int[] pixels, int width, int height, double x, double y) {
        if ((x < -0.5) || (y < -0.5) || (x > width - 0.5) || (y > height - 0.5)) {
            return 0;
        }
        final int x0 = clamp((int) Math.floor(x), width), y0 = clamp((int) Math.floor(y), height);
        final int x1 = clamp(x0 + 1, width), y1 = clamp(y0 + 1, height);
        final double fx = Math.max(0.0, Math.min(1.0, x - x0)), fy = Math.max(0.0, Math.min(1.0, y - y0));
        final int c00 = pixels[y0 * width + x0], c10 = pixels[y0 * width + x1], c01 = pixels[y1 * width + x0], c11 = pixels[y1 * width + x1];
        int argb = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            final double v = (1 - fx) * (1 - fy) * ((c00 >>> shift) & 0xFF) + fx * (1 - fy) * ((c10 >>> shift) & 0xFF)
                    + (1 - fx) * fy * ((c01 >>> shift) & 0xFF) + fx * fy * ((c11 >>> shift) & 0xFF);
            argb |= channel(v) << shift;
        }
        return argb;
    }

    /**
     * Draws the photo into a view, as seen from the photo position: each view pixel takes the
     * photo pixel of its direction. View pixels without photo pixel are left unchanged.
     *
     * @param view The view.
     * @param buffer The color buffer of the view.
     */
    public final void render(ViewProjection view, ColorBuffer buffer) throws Exception {
        renderPixels(view, Double.NaN, buffer);
    }

    /**
     * Draws the photo into a view as if it lay on a horizontal plane at a distance below the view
     * origin: each view ray is cut with the plane and the point found is projected into the photo.
     *
     * @param view The view.
     * @param distance The height of the view origin above the plane.
     * @param buffer The color buffer of the view.
     */
    public final void renderWorld(ViewProjection view, double distance, ColorBuffer buffer) throws Exception {
        renderPixels(view, distance, buffer);
    }

    private void renderPixels(ViewProjection view, double distance, ColorBuffer buffer) throws Exception {
        final Object[] access = getPixelAccess(null);
        try {
            final Object[] cursor = getPixelCursor();
            final OLine3D ray = OLine3D.create();
            final OPoint3D world = OPoint3D.create();
            final BufferPixelPosition position = BufferPixelPosition.create();
            final OPoint3D photoPosition = projection.getPosition();
            final double planeZ = view.getOrigin().getZ() - distance;
            for (int by = 0; by < buffer.getHeight(); by++) {
                for (int bx = 0; bx < buffer.getWidth(); bx++) {
                    final int vx = bx + buffer.getOffsetX(), vy = by + buffer.getOffsetY();
                    view.pixelToWorld(vx + 0.5, vy + 0.5, ray);
                    final OPoint3D p0 = ray.getPoint0(), p1 = ray.getPoint1();
                    if (Double.isNaN(distance)) {
                        // The direction of the view ray, from the photo position
                        world.setXYZ(photoPosition.getX() + p1.getX() - p0.getX(), photoPosition.getY() + p1.getY() - p0.getY(), photoPosition.getZ() + p1.getZ() - p0.getZ());
                    }
                    else {
                        final double dz = p1.getZ() - p0.getZ();
                        final double t = (planeZ - p0.getZ()) / dz;
                        if ((dz == 0.0) || (t <= 0.0)) continue;
                        ray.getPointTo(t, world);
                    }
                    if (!projection.getPixelPositionWorld(world, position, true)) continue;
                    buffer.setColor(vx, vy, getPixelColor(access, cursor, position));
                }
            }
        }
        finally {
            closePixelAccess(access);
        }
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + ":" + getWidth() + "x" + getHeight() + "," + projection + "]";
    }
}
