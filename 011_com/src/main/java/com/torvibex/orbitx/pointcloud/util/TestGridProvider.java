/*
 * Generates a regular test grid of points on demand from a properties file and never stores the
 * points. open loads the properties, and the constructor reads the origin, the counts and the
 * spacing. nextPoint then derives every point from the single counter next, so rewind, skipPoints
 * and close only move that counter. Points come with X varying fastest, then Y, then the Z layer.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileSystem;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * A generated point cloud for tests: a ".testgrid" file (properties) describes a regular grid of
 * points with keys origin.x, origin.y, origin.z (default 0), count.x, count.y, count.z (default 1)
 * and spacing (default 1). Point i gets intensity i mod 65536, a color from its grid position, the
 * GPS time 1.0e9 + i and the classification (grid layer z) mod 256.
 */
public final class TestGridProvider implements PointCloudProvider {

    /**
     * The order matters: nextPoint passes its values to setAttributes in this same order, color,
     * intensity, time, classification.
     */
    private static final PointAttribute[] ATTRIBUTES = { StandardAttributes.COLOR, StandardAttributes.INTENSITY,
                                                         StandardAttributes.GPS_TIME, StandardAttributes.CLASSIFICATION };

    private final double x0;
    private final double y0;
    private final double z0;
    private final int nx;
    private final int ny;
    private final int nz;
    private final double spacing;

    /** The next point. */
    private long next;

    private TestGridProvider(Properties p) {
        this.x0 = Numbers.getDouble(p.getProperty("origin.x"), 0.0);
        this.y0 = Numbers.getDouble(p.getProperty("origin.y"), 0.0);
        this.z0 = Numbers.getDouble(p.getProperty("origin.z"), 0.0);
        // A count of 0 makes the point count 0, so nextPoint returns null before it divides by nx.
        this.nx = Numbers.getInteger(p.getProperty("count.x"), 1);
        this.ny = Numbers.getInteger(p.getProperty("count.y"), 1);
        this.nz = Numbers.getInteger(p.getProperty("count.z"), 1);
        this.spacing = Numbers.getDouble(p.getProperty("spacing"), 1.0);
        this.next = 0;
    }

    /** True for an existing ".testgrid" file. */
    public static boolean canOpen(String fileName) {
        return fileName.toLowerCase().endsWith(".testgrid") && FileSystem.exists(fileName);
    }

    /** Reads the grid description. */
    public static TestGridProvider open(String fileName) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(fileName);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return new TestGridProvider(p);
    }

    @Override
    public void close() {
        // Moving the counter to the end makes later nextPoint calls return null until rewind.
        next = getPointCountEstimate();
    }

    @Override
    public void rewind() {
        next = 0;
    }

    @Override
    public PointCloudReader hasReader() { return null; }

    @Override
    public PointAttribute[] getPointAttributes() { return ATTRIBUTES; }

    @Override
    public boolean hasPointData(String name) { return PointAttribute.hasAttributeName(ATTRIBUTES, name); }

    /**
     * The cast to long comes before the multiplications, so a grid of 100000 by 100000 does not
     * overflow int.
     */
    @Override
    public long getPointCountEstimate() { return (long) nx * ny * nz; }

    @Override
    public CloudPoint nextPoint() {
        if (next >= getPointCountEstimate()) return null;
        long i = next++;
        // Example: with nx=3 and ny=2, i=7 gives ix=7%3=1, iy=(7/3)%2=0 and iz=7/6=1.
        int ix = (int) (i % nx);
        int iy = (int) ((i / nx) % ny);
        int iz = (int) (i / ((long) nx * ny));
        // Each grid index is scaled to 0..255 into the red, green and blue bytes, for example ix=1
        // of nx=3 gives 127. Math.max(1, n-1) avoids a division by zero when a count is 1, and
        // then that channel is 0.
        int color = ((ix * 255 / Math.max(1, nx - 1)) << 16) | ((iy * 255 / Math.max(1, ny - 1)) << 8)
                    | (iz * 255 / Math.max(1, nz - 1));
        CloudPoint p = CloudPoint.create(0, x0 + ix * spacing, y0 + iy * spacing, z0 + iz * spacing, color,
                                         (int) (i % 65536));
        p.setIndex(i);
        AttributeValue time = new AttributeValue();
        time.setFloat8(1.0e9 + i);
        AttributeValue intensity = new AttributeValue();
        intensity.setInt2(p.getIntensity());
        AttributeValue classification = new AttributeValue();
        // The layer wraps at 256, so layer 300 gets class 44.
        classification.setInt1(iz % 256);
        p.setAttributes(ATTRIBUTES, new AttributeValue[] { AttributeValue.createColor(color), intensity, time,
                                                           classification });
        return p;
    }

    @Override
    public long skipPoints(long skip) {
        // The skip is clamped to the points left and never goes below 0. For example, with 10
        // points, next=8 and skip=5, 2 are skipped, and a negative skip skips none.
        long skipped = Math.max(0, Math.min(skip, getPointCountEstimate() - next));
        next += skipped;
        return skipped;
    }
}
