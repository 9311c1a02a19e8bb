package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * Renders point clouds into images: top views (the color, the intensity and the height of the
 * highest point of each cell) and spherical panoramas seen from positions (the color of the
 * nearest point in each direction).
 */
final class PointCloudRendering {

    private PointCloudRendering() {
    }

    /**
     * The top view images of a point cloud: RGB, intensity (gray) and height (gray, from the
     * lowest to the highest point), of the highest point in each cell.
     */
    static final class TopView {
        /** The images: RGB, intensity, height. */
        final BufferedImage[] images;
        /** The pixel to world transform. */
        final AffineTransform transform;

        TopView(BufferedImage[] images, AffineTransform transform) {
            this.images = images;
            this.transform = transform;
        }
    }

    /**
     * Render the top view images of a point cloud.
     *
     * @param provider  The points (read twice: bounds, then cells).
     * @param pixelSize The size of a cell in the point cloud's units.
     * @param maxSize   The largest image side (the cell size grows to keep within it).
     * @param monitor   The progress monitor (cancellation), or null.
     * @return The images, or null when the point cloud has no points.
     * @throws Exception If the points cannot be read.
     */
    static TopView renderTopView(PointCloudProvider provider, double pixelSize, int maxSize, ProgressMonitor monitor) throws Exception {
        /* The bounds of the points. */
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        provider.rewind();
        CloudPoint point;
        long count = 0;
        while ((point = provider.nextPoint()) != null) {
            minX = Math.min(minX, point.getX());
            maxX = Math.max(maxX, point.getX());
            minY = Math.min(minY, point.getY());
            maxY = Math.max(maxY, point.getY());
            minZ = Math.min(minZ, point.getZ());
            maxZ = Math.max(maxZ, point.getZ());
            count++;
        }
        if (count == 0) {
            return null;
        }
        double size = Math.max(pixelSize, Math.max(maxX - minX, maxY - minY) / maxSize);
        int width = (int) Math.floor((maxX - minX) / size) + 1;
        int height = (int) Math.floor((maxY - minY) / size) + 1;

        /* The highest point of each cell. */
        double[] top = new double[width * height];
        Arrays.fill(top, -Double.MAX_VALUE);
        int[] colors = new int[width * height];
        int[] intensities = new int[width * height];
        int maxIntensity = 1;
        provider.rewind();
        long read = 0;
        while ((point = provider.nextPoint()) != null) {
            if (monitor != null && (++read % 100000) == 0 && monitor.shouldCancel()) {
                return null;
            }
            int column = (int) Math.floor((point.getX() - minX) / size);
            int row = (int) Math.floor((maxY - point.getY()) / size);
            int cell = row * width + column;
            if (point.getZ() > top[cell]) {
                top[cell] = point.getZ();
                colors[cell] = point.getColor();
                intensities[cell] = point.getIntensity();
                maxIntensity = Math.max(maxIntensity, point.getIntensity());
            }
        }

        /* The images (cells without point stay black). */
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        BufferedImage intensity = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        BufferedImage heights = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        double range = Math.max(1e-9, maxZ - minZ);
        for (int cell = 0; cell < top.length; cell++) {
            if (top[cell] == -Double.MAX_VALUE) {
                continue;
            }
            int x = cell % width;
            int y = cell / width;
            rgb.setRGB(x, y, colors[cell] & 0xFFFFFF);
            intensity.setRGB(x, y, gray(255.0 * intensities[cell] / maxIntensity));
            heights.setRGB(x, y, gray(1.0 + 254.0 * (top[cell] - minZ) / range));
        }
        AffineTransform transform = new AffineTransform(size, 0.0, 0.0, -size, minX, maxY);
        return new TopView(new BufferedImage[] { rgb, intensity, heights }, transform);
    }

    /* A gray pixel of a level (0..255). */
    private static int gray(double level) {
        int value = Math.max(0, Math.min(255, (int) Math.round(level)));
        return (value << 16) | (value << 8) | value;
    }

    /**
     * Write a georeferenced image (its CRS in its descriptor).
     *
     * @param file      The image file (its extension chooses the format).
     * @param image     The image.
     * @param transform The pixel to world transform.
     * @param crs       The CRS, or null.
     * @throws Exception If it cannot be written.
     */
    static void writeGeoImage(File file, BufferedImage image, AffineTransform transform, String crs) throws Exception {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Properties properties = new Properties();
        ImageWriteManager.setTransform(properties, transform);
        WriteStatus status = ImageWriteManager.write(file.getPath(), image, properties, null);
        if (status != null && status.getErrorCode() != 0) {
            throw new Exception("Cannot write '" + file + "': " + status);
        }
        if (crs != null) {
            DataSetCRS.setResourceCRS(file.getPath(), crs);
        }
        Message.print("PointCloudRendering", "Wrote '" + file + "' (" + image.getWidth() + "x" + image.getHeight() + ")");
    }

    /**
     * Render spherical panoramas (2:1, north at the left edge, the horizon in the middle) of a
     * point cloud seen from positions: each pixel has the color of the nearest point within the
     * radius in its direction.
     *
     * @param provider  The points.
     * @param positions The positions (x, y, z) in the point cloud's CRS.
     * @param radius    The largest distance of a point.
     * @param width     The width of the panoramas.
     * @param monitor   The progress monitor (cancellation), or null.
     * @return The panoramas, in the order of the positions.
     * @throws Exception If the points cannot be read.
     */
    static BufferedImage[] renderPanoramas(PointCloudProvider provider, double[][] positions, double radius, int width,
                                           ProgressMonitor monitor) throws Exception {
        int height = width / 2;
        BufferedImage[] images = new BufferedImage[positions.length];
        float[][] depths = new float[positions.length][];
        for (int i = 0; i < positions.length; i++) {
            images[i] = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            depths[i] = new float[width * height];
            Arrays.fill(depths[i], Float.MAX_VALUE);
        }
        provider.rewind();
        CloudPoint point;
        long read = 0;
        double radius2 = radius * radius;
        while ((point = provider.nextPoint()) != null) {
            if (monitor != null && (++read % 100000) == 0 && monitor.shouldCancel()) {
                break;
            }
            for (int i = 0; i < positions.length; i++) {
                double dx = point.getX() - positions[i][0];
                double dy = point.getY() - positions[i][1];
                double dz = point.getZ() - positions[i][2];
                double distance2 = dx * dx + dy * dy + dz * dz;
                if (distance2 > radius2 || distance2 == 0.0) {
                    continue;
                }
                /* Pan from the north, clockwise; tilt from the horizon, up. */
                double pan = Math.atan2(dx, dy);
                double tilt = Math.atan2(dz, Math.sqrt(dx * dx + dy * dy));
                int x = (int) Math.floor(((pan / (2.0 * Math.PI)) + 1.0) % 1.0 * width) % width;
                int y = Math.min(height - 1, (int) Math.floor((0.5 - tilt / Math.PI) * height));
                int pixel = y * width + x;
                float distance = (float) Math.sqrt(distance2);
                if (distance < depths[i][pixel]) {
                    depths[i][pixel] = distance;
                    images[i].setRGB(x, y, point.getColor() & 0xFFFFFF);
                }
            }
        }
        return images;
    }
}
