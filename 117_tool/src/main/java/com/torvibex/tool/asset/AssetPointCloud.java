package com.torvibex.tool.asset;

/**
 * Structure for point cloud data.
 */
public final class AssetPointCloud {

    /** The name of the point cloud. */
    private String name;

    /** The creation date of the point cloud. */
    private String created;

    /** The resource id of the point cloud. */
    private String orbitResourceId;

    /**
     * Constructor for configuring the point cloud structure.
     * 
     * @param pointCloudName
     *            The name of the point cloud.
     * @param created
     *            The creation date of the point cloud.
     * @param orbitResourceId
     *            The resource id of the point cloud.
     */
    public AssetPointCloud(String pointCloudName, String created, String orbitResourceId) {

        // Values are stored as given, with no checks. Only the name and the resource id can change
        // afterwards; the creation date is fixed here.
        this.name = pointCloudName;
        this.created = created;
        this.orbitResourceId = orbitResourceId;
    }

    /**
     * Get the point cloud name.
     * 
     * @return The point cloud name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Set the point cloud name.
     * 
     * @param name
     *            The point cloud name.
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Get the point cloud creation date.
     * 
     * @return The point cloud creation date.
     */
    public final String getCreated() {
        return created;
    }

    /**
     * Get the point cloud resource id.
     * 
     * @return The point cloud resource id.
     */
    public final String getOrbitResourceId() {
        return orbitResourceId;
    }

    /**
     * Set the point cloud resource id.
     * 
     * @param orbitResourceId
     *            The point cloud resource id.
     */
    public final void setOrbitResourceId(String orbitResourceId) {
        // A null id is allowed. AssetPointClouds then leaves out the ORBIT_RESOURCE_ID element
        // when storing, so it reads back as null.
        this.orbitResourceId = orbitResourceId;
    }
}
