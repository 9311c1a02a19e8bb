package com.torvibex.orbit.core.rendergl;

/**
 * A block of loaded layer data, with the time it was last used.
 */
public abstract class DataBlock {

    /** The frame time of the last use. */
    private double accessTime;

    /**
     * Create a block.
     * @param accessTime The frame time of creation
     */
    protected DataBlock(double accessTime) {
        this.accessTime = accessTime;
    }

    /**
     * Get the size of the block data in bytes.
     */
    public abstract long getBlockDataSize();

    /**
     * Get the frame time of the last use.
     */
    public double getAccessTime() {
        return accessTime;
    }

    /**
     * Set the frame time of the last use.
     */
    public void setAccessTime(double accessTime) {
        this.accessTime = accessTime;
    }
}
