package com.torvibex.orbitx.driver.ovf;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * The header of an OVF file of version 4: the header of {@link OVFHeader2} and a model table,
 * 80 bytes a model: its id, offset, length and object count as longs, then the minimum and
 * maximum X, Y and Z of its bounds as doubles (0 and -1 on every axis for invalid bounds).
 */
public final class OVFHeader4 extends OVFHeader2 {

    /** Size of one entry of the model table in bytes. */
    static final int ENTRY_SIZE = 80;

    private final long[] modelIds;
    private final long[] modelOffsets;
    private final long[] modelLengths;
    private final long[] modelObjectCounts;
    private final SpatialBounds[] modelBounds;

    /**
     * The arrays are kept, not copied, so a writer can fill them after making the header.
     *
     * @param name Name of the file, for messages
     * @param version Format version
     * @param flags Header flags
     * @param modelIds Id of each model
     * @param modelOffsets File offset of each model
     * @param modelLengths Length in bytes of each model
     * @param modelObjectCounts Object count of each model
     * @param modelBounds Bounds of each model
     */
    public OVFHeader4(String name, int version, int flags, long[] modelIds, long[] modelOffsets, long[] modelLengths,
            long[] modelObjectCounts, SpatialBounds[] modelBounds) {
        super(name, version, flags, modelIds.length);
        this.modelIds = modelIds;
        this.modelOffsets = modelOffsets;
        this.modelLengths = modelLengths;
        this.modelObjectCounts = modelObjectCounts;
        this.modelBounds = modelBounds;
    }

    @Override
    public int getModelCount() {
        return modelIds.length;
    }

    /** @return Id of a model */
    public long getModelId(int index) {
        return modelIds[index];
    }

    /** @return File offset of a model */
    public long getModelOffset(int index) {
        return modelOffsets[index];
    }

    /** @return Length in bytes of a model */
    public long getModelLength(int index) {
        return modelLengths[index];
    }

    /** @return Object count of a model */
    public long getModelObjectCount(int index) {
        return modelObjectCounts[index];
    }

    /** @return Bounds of a model */
    public SpatialBounds getModelBounds(int index) {
        // modelBounds[i] is replaced by the writer, so the array is read at each call.
        return modelBounds[index];
    }
}
