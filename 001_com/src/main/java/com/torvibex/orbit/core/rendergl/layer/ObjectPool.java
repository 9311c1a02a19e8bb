package com.torvibex.orbit.core.rendergl.layer;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * The object blocks of a layer, packed in one object format, with coordinates relative to an
 * origin in a CRS, and times relative to a time origin.
 */
public final class ObjectPool {

    private String crs;
    private OPoint3D origin;
    private int packingFormat;
    private int objectSize;
    private double timeOrigin;
    private double timeRangeMin;
    private double timeRangeMax;
    private boolean hasTimeRange;
    /** The blocks by identifier, in order of addition. */
    private final LinkedHashMap<Integer, ObjectBlock> blocks;

    /**
     * Create a pool.
     * @param crs The CRS of the origin
     * @param origin The origin of the object coordinates
     * @param packingFormat The object format (see ObjectFormat)
     * @param objectSize The object size in bytes
     */
    public ObjectPool(String crs, OPoint3D origin, int packingFormat, int objectSize) {
        this.crs = crs;
        this.origin = origin;
        this.packingFormat = packingFormat;
        this.objectSize = objectSize;
        this.timeOrigin = 0.0;
        this.blocks = new LinkedHashMap<Integer, ObjectBlock>();
    }

    /** Get the CRS of the origin. */
    public String getCRS() {
        return crs;
    }

    /** Set the CRS of the origin. */
    public void setCRS(String crs) {
        this.crs = crs;
    }

    /** Get the origin of the object coordinates. */
    public OPoint3D getOrigin() {
        return origin;
    }

    /** Set the origin of the object coordinates. */
    public void setOrigin(OPoint3D origin) {
        this.origin = origin;
    }

    /** Get the origin X. */
    public double getOriginX() {
        return origin.getX();
    }

    /** Get the origin Y. */
    public double getOriginY() {
        return origin.getY();
    }

    /** Get the origin Z. */
    public double getOriginZ() {
        return origin.getZ();
    }

    /** Get the object format. */
    public int getPackingFormat() {
        return packingFormat;
    }

    /** Get the object size in bytes. */
    public int getObjectSize() {
        return objectSize;
    }

    /**
     * Set the object format and size; blocks must be cleared and rebuilt in the new format.
     */
    public void setPackingFormat(int packingFormat, int objectSize) {
        this.packingFormat = packingFormat;
        this.objectSize = objectSize;
    }

    /** Get the time origin. */
    public double getTimeOrigin() {
        return timeOrigin;
    }

    /** Set the time origin. */
    public void setTimeOrigin(double timeOrigin) {
        this.timeOrigin = timeOrigin;
    }

    /** Set the time range of the objects. */
    public void setTimeRange(double min, double max) {
        this.timeRangeMin = min;
        this.timeRangeMax = max;
        // An empty range (such as 0..0 for data without times) is no range.
        this.hasTimeRange = (min < max);
    }

    /** Check if the objects have a time range. */
    public boolean hasTimeRange() {
        return hasTimeRange;
    }

    /**
     * Check if the time range of the objects overlaps a range (true without a time range).
     */
    public boolean hasTimeRangeOverlap(double min, double max) {
        return !hasTimeRange || (min <= timeRangeMax && max >= timeRangeMin);
    }

    /** Get the minimum object time. */
    public double getTimeRangeMin() {
        return timeRangeMin;
    }

    /** Get the maximum object time. */
    public double getTimeRangeMax() {
        return timeRangeMax;
    }

    /**
     * Add a block, replacing (and closing) one with the same identifier.
     */
    public synchronized void addBlock(ObjectBlock block) {
        ObjectBlock old = blocks.put(block.getId(), block);
        if (old != null && old != block)
            old.close();
    }

    /**
     * Find a block by identifier, or null.
     */
    public synchronized ObjectBlock findBlock(int id) {
        return blocks.get(id);
    }

    /**
     * Count the blocks.
     */
    public synchronized int countBlocks() {
        return blocks.size();
    }

    /**
     * Close and remove all blocks.
     */
    public synchronized void clearBlocks() {
        for (ObjectBlock block : blocks.values())
            block.close();
        blocks.clear();
    }

    /**
     * List the blocks.
     */
    public synchronized ArrayList<DataBlock> listDataBlocks() {
        return new ArrayList<DataBlock>(blocks.values());
    }

    /**
     * Close and remove closed blocks and the least recently used blocks above a maximum count.
     * @param viewRenderManager The render manager (for its frame time)
     * @param maxBlockCount The maximum number of blocks to keep
     * @return The number of blocks removed
     */
    public synchronized int doGarbageCollect(ViewRenderManager viewRenderManager, int maxBlockCount) {
        ArrayList<ObjectBlock> sorted = new ArrayList<ObjectBlock>(blocks.values());
        int removed = 0;
        for (ObjectBlock block : sorted)
            if (block.isClosed()) {
                blocks.remove(block.getId());
                removed++;
            }
        if (blocks.size() <= maxBlockCount)
            return removed;
        sorted = new ArrayList<ObjectBlock>(blocks.values());
        sorted.sort(Comparator.comparingDouble(ObjectBlock::getAccessTime));
        double frameTime = viewRenderManager.getFrameTime();
        for (ObjectBlock block : sorted) {
            if (blocks.size() <= maxBlockCount)
                break;
            // Blocks used in the current frame are kept.
            if (block.getAccessTime() >= frameTime)
                continue;
            blocks.remove(block.getId());
            block.close();
            removed++;
        }
        return removed;
    }
}
