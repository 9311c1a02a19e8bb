package com.torvibex.orbit.core.object.attribute;

/**
 * An attribute set row together with the id of the object it belongs to.
 */
public final class AttributeSetHolder {
    private final long objectId;
    private final AttributeSet attributeSet;

    /**
     * @param objectId the object id
     * @param attributeSet the attribute set row
     */
    public AttributeSetHolder(long objectId, AttributeSet attributeSet) {
        this.objectId = objectId;
        this.attributeSet = attributeSet;
    }

    /** @return the object id */
    public long getObjectId() {
        return objectId;
    }

    /** @return the attribute set row */
    public AttributeSet getAttributeSet() {
        return attributeSet;
    }
}
