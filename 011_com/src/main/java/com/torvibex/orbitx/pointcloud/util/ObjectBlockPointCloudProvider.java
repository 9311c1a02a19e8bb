/*
 * Turns the display blocks of a point cloud layer back into points. The pool's packing format
 * fixes, once in the constructor, which optional attributes follow the three position floats of
 * each packed point, and from that the stride. nextPoint walks the blocks in list order and
 * decodes one packed point at a time, adding the pool origin to positions and the time origin to
 * GPS times. The block and point cursors are the only mutable state: close moves the cursor past
 * the end, and rewind resets it.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudDataModel;
import com.torvibex.tool.buffers.Float32Buffer;
import com.torvibex.tool.buffers.Int8Buffer;

import java.util.ArrayList;

/**
 * Provides the points packed in the display blocks of a point cloud layer (those in view): the
 * positions, and the color, intensity, GPS time and classification that the pool format holds.
 */
public final class ObjectBlockPointCloudProvider implements PointCloudProvider {

    private final ArrayList<ObjectBlock> blocks;
    /**
     * Positions are packed as float offsets from this origin, so adding it gives back full
     * coordinates.
     */
    private final OPoint3D origin;
    private final double timeOrigin;
    private final double maxIntensity;
    private final boolean hasRGB;
    private final boolean hasIntensity;
    private final boolean hasTime;
    private final boolean hasClass;

    /** Stride of a packed point, in floats. */
    private final int stride;

    /**
     * The attributes appear in the same fixed order as their packed floats: color, intensity, GPS
     * time, classification.
     */
    private final PointAttribute[] attributes;

    /** The current block and the next point in it. */
    private int block;
    private int point;

    /** Provides the points of the blocks of a data model's pool. */
    public ObjectBlockPointCloudProvider(PointCloudDataModel dataModel, ArrayList<ObjectBlock> blocks) {
        ObjectPool pool = dataModel.getObjectPool();
        int format = pool.getPackingFormat();
        this.blocks = blocks;
        this.origin = pool.getOrigin();
        this.timeOrigin = pool.getTimeOrigin();
        this.maxIntensity = dataModel.getMaxIntensity();
        this.hasRGB = ObjectFormat.hasAttribute(format, 4096);
        this.hasIntensity = ObjectFormat.hasAttribute(format, 8192);
        this.hasTime = ObjectFormat.hasAttribute(format, 16384);
        this.hasClass = ObjectFormat.hasAttribute(format, 131072);
        // One float for each optional attribute present: with all four present a point takes 7
        // floats, and with none it takes 3.
        this.stride = 3 + (hasRGB ? 1 : 0) + (hasIntensity ? 1 : 0) + (hasTime ? 1 : 0) + (hasClass ? 1 : 0);
        ArrayList<PointAttribute> list = new ArrayList<PointAttribute>();
        if (hasRGB) list.add(StandardAttributes.COLOR);
        if (hasIntensity) list.add(StandardAttributes.INTENSITY);
        if (hasTime) list.add(StandardAttributes.GPS_TIME);
        if (hasClass) list.add(StandardAttributes.CLASSIFICATION);
        this.attributes = list.toArray(new PointAttribute[0]);
        this.block = 0;
        this.point = 0;
    }

    @Override
    public void close() {
        // Moves the cursor past the last block so nextPoint returns null. Nothing is released, and
        // rewind makes the points readable again.
        block = blocks.size();
    }

    @Override
    public void rewind() {
        block = 0;
        point = 0;
    }

    @Override
    public PointCloudReader hasReader() { return null; }

    @Override
    public PointAttribute[] getPointAttributes() { return attributes; }

    @Override
    public boolean hasPointData(String name) { return PointAttribute.hasAttributeName(attributes, name); }

    @Override
    public long getPointCountEstimate() {
        long n = 0;
        // Closed blocks are counted too, although nextPoint skips them.
        for (ObjectBlock b : blocks) n += b.getObjectCount();
        return n;
    }

    @Override
    public CloudPoint nextPoint() {
        // Moves past closed blocks and blocks whose points are used up, starting at point 0 of the
        // next block.
        while (block < blocks.size() && (blocks.get(block).isClosed() || point >= blocks.get(block).getObjectCount())) {
            block++;
            point = 0;
        }
        if (block >= blocks.size()) return null;
        ObjectBlock b = blocks.get(block);
        // A float view over only the block's used points, objectCount times stride floats.
        Float32Buffer data = new Float32Buffer(b.getBlockData(), 0, b.getObjectCount() * stride);
        int f = point * stride;
        CloudPoint p = new CloudPoint();
        p.setX(origin.getX() + data.get(f));
        p.setY(origin.getY() + data.get(f + 1));
        p.setZ(origin.getZ() + data.get(f + 2));
        f += 3;
        AttributeValue[] values = new AttributeValue[attributes.length];
        int a = 0;
        if (hasRGB) {
            Int8Buffer bytes = new Int8Buffer(b.getBlockData(), 0, b.getObjectCount() * stride * 4);
            // The color is the first three bytes of its float slot. For f = 3 that means bytes 12,
            // 13 and 14, read as red, green and blue.
            int rgb = ((bytes.get(4 * f) & 0xff) << 16) | ((bytes.get(4 * f + 1) & 0xff) << 8) | (bytes.get(4 * f + 2) & 0xff);
            p.setColor(rgb);
            values[a++] = AttributeValue.createColor(rgb);
            f++;
        }
        if (hasIntensity) {
            // The packed value is scaled by the model's maximum intensity and rounded. With 0.5
            // and a maximum of 255, 127.5 rounds to 128.
            int intensity = (int) Math.round(data.get(f++) * maxIntensity);
            p.setIntensity(intensity);
            values[a] = new AttributeValue();
            values[a++].setInt2(intensity);
        }
        if (hasTime) {
            float t = data.get(f++);
            values[a] = new AttributeValue();
            // A packed time of 0 stays 0; any other time is relative to the pool's time origin.
            values[a++].setFloat8(t == 0.0f ? 0.0 : t + timeOrigin);
        }
        if (hasClass) {
            values[a] = new AttributeValue();
            values[a].setInt1((int) data.get(f));
        }
        p.setAttributes(attributes, values);
        // The index is the point's position within its block, so it restarts at 0 in each block.
        p.setIndex(point);
        point++;
        return p;
    }

    @Override
    public long skipPoints(long skip) {
        long skipped = 0;
        while (skipped < skip && nextPoint() != null) skipped++;
        return skipped;
    }
}
