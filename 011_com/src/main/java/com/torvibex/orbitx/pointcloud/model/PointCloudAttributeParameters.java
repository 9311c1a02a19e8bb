package com.torvibex.orbitx.pointcloud.model;

/**
 * Parameters of a computed point attribute that is read from an attribute file.
 */
public final class PointCloudAttributeParameters {

    /** The attribute file name. */
    private final String attributeFileName;

    /** Creates the parameters for an attribute file. */
    public PointCloudAttributeParameters(String attributeFileName) {
        this.attributeFileName = attributeFileName;
    }

    public String getAttributeFileName() { return attributeFileName; }

    @Override
    public String toString() {
        return "Attribute file '" + attributeFileName + "'";
    }
}
