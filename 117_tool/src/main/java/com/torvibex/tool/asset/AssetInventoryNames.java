package com.torvibex.tool.asset;

/**
 * Names used by the asset inventory.
 */
public final class AssetInventoryNames {

    protected static final String PROPERTY_OBJECT_ID_ATTRIBUTE_NAME = "ObjectIdAttributeName";
    protected static final String PROPERTY_DATASETNAME = "DataSetName";
    protected static final String PROPERTY_VERSION = "Version";
    protected static final String DIR_DATA = "data";
    protected static final String DIR_REFERENCES = "references";
    protected static final String DIR_DOCUMENTS = "documents";
    protected static final String OAR_FILENAME = "orbit_asset_resource.oar";
    protected static final String RESOURCES_FILENAME = "resources.ini";
    protected static final String SNAPSHOTS_FILENAME = "snapshots.xml";
    protected static final String DOCUMENTS_FILENAME = "documents.xml";
    protected static final String POINTCLOUDS_FILENAME = "pointclouds.xml";
    protected static final String SPATIAL_ATTRIBUTES_FILENAME = "spatial_attributes.ovf";
    /**
     * Six is the digit count of DATA_SUB_DIR_MAX (999999), so every value from DATA_SUB_DIR_MIN up
     * to the max fits a six-character name.
     */
    protected static final int DATA_SUB_DIR_LENGTH = 6;
    protected static final int DATA_SUB_DIR_MIN = 0;
    protected static final int DATA_SUB_DIR_MAX = 999999;
    /**
     * Three is likewise the digit count of DATA_ID_DIR_MAX (999). This range starts at 1, not 0.
     */
    protected static final int DATA_ID_DIR_LENGTH = 3;
    protected static final int DATA_ID_DIR_MIN = 1;
    protected static final int DATA_ID_DIR_MAX = 999;
    protected static final String IMG_FORMAT = "jpg";
    protected static final String PC_FORMAT = "opc";
    protected static final String PC_SELECTION_FORMAT = "ops";

    /**
     * Get the appropriate prefix for the specified name.
     *
     * @param name The name.
     * @return The prefix.
     */
    public static String getPrefixName(String name) {
        // Every per-name prefix below is built on this one. For example, "site" gives "site_", and
        // getMeasurePrefixName("site") gives "site_measure".
        return name + "_";
    }

    /**
     * Get the appropriate prefix for measurement files for the specified name.
     *
     * @param name The name.
     * @return The prefix.
     */
    public static String getMeasurePrefixName(String name) {
        return getPrefixName(name) + "measure";
    }

    /**
     * Get the appropriate prefix for texture files for the specified name.
     *
     * @param name The name.
     * @return The prefix.
     */
    public static String getTexturePrefixName(String name) {
        return getPrefixName(name) + "texture";
    }

    /**
     * Get the appropriate prefix for snapshots files for the specified name.
     *
     * @param name The name.
     * @return The prefix.
     */
    public static String getSnapshotPrefixName(String name) {
        return getPrefixName(name) + "snapshot";
    }

    /**
     * Get the appropriate prefix for object files for the specified name.
     *
     * @param name The name.
     * @return The prefix.
     */
    public static String getObjectPrefixName(String name) {
        return getPrefixName(name) + "object";
    }

    /**
     * Get the appropriate prefix for point cloud files for the specified name.
     *
     * @param name The name.
     * @return The prefix.
     */
    public static String getPointCloudPrefixName(String name) {
        return getPrefixName(name) + "pointcloud";
    }

    /**
     * Get the appropriate prefix for snapshot names in the whole resource.
     *
     * @return The prefix.
     */
    public static String getWriteOptionsPrefixNameSnapshots() {
        // Unlike the other prefixes, this one does not depend on a name and has no trailing
        // underscore.
        return "snapshots";
    }

}
