package com.torvibex.toolx.image.ext.tiff;

import java.util.Arrays;

/**
 * One key of the GeoTIFF key directory: its id, where its value is stored (0 in the key itself,
 * else the id of the tag holding it), the value count and offset, and the values.
 */
public final class GeoTag {

    private final int keyId;
    private final int location;
    private final int count;
    private final int offset;
    private final Object[] values;

    /**
     * @param keyId    the GeoTIFF key id
     * @param location 0 when the value is the offset itself, else the id of the tag holding it
     * @param count    the number of values
     * @param offset   the value, or the index of the first value in the holding tag
     * @param values   the values
     */
    GeoTag(int keyId, int location, int count, int offset, Object[] values) {
        this.keyId = keyId;
        this.location = location;
        this.count = count;
        this.offset = offset;
        this.values = values;
    }

    @Override
    public String toString() {
        return "GeoTag[" + keyId + ",location=" + location + ",count=" + count + ",offset=" + offset + ","
                + Arrays.toString(values) + "]";
    }
}
