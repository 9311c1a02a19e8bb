package com.torvibex.orbit.core.object;

import com.torvibex.orbit.core.object.attribute.AttributeNameList;

/**
 * Tells which data of the objects an object operation needs: the spatial objects, the attribute
 * sets, and which attributes.
 */
public final class ObjectDataMask {
    private final boolean spatial;
    private final boolean attributes;
    private final AttributeNameList attributeNames;

    /**
     * @param spatial true when the spatial objects are needed
     * @param attributes true when attribute sets are needed
     * @param attributeNames the needed attributes, or null for all
     */
    public ObjectDataMask(boolean spatial, boolean attributes, AttributeNameList attributeNames) {
        this.spatial = spatial;
        this.attributes = attributes;
        this.attributeNames = attributeNames;
    }

    /** @return true when the spatial objects are needed */
    public boolean needsSpatial() {
        return spatial;
    }

    /** @return true when attribute sets are needed */
    public boolean needsAttributes() {
        return attributes;
    }

    /** @return the needed attributes, or null for all */
    public AttributeNameList getAttributeNames() {
        return attributeNames;
    }
}
