package com.torvibex.app.ext.asset_inventory.model;

import com.torvibex.tool.asset.AssetPointCloud;

/**
 * A  simple utility object for a case to manage a link point cloud
 */
public final class LinkPointCloud {

    /**
     * The name of the point cloud file
     */
    private String name;

    /**
     * The created date time
     */
    private String created;

    /**
     *The path to the orbit resource associated (can be null)
     */
    private String pathOrbitResource;




    /**
     * The constructor by default
     *
     * @param name The name of the point cloud file
     * @param created The created date time
     * @param pathOrbitResource The path to the orbit resource associated (can be null)
     */
    public LinkPointCloud(String name, String created, String pathOrbitResource){
        // pathOrbitResource may be null when no Orbit resource is associated. Callers must check
        // for that before using it.
        this.name=name;
        this.created=created;
        this.pathOrbitResource=pathOrbitResource;
    }

    /**
     * The constructor from an asset point cloud
     * @param pointCloud The asset point cloud
     * @param pathOrbitResource The path to the orbit resource associated (can be null)
     */
    public LinkPointCloud(AssetPointCloud pointCloud, String pathOrbitResource){
        // Only the name and creation time come from the point cloud. The resource path is supplied
        // separately and may be null.
        this.name=pointCloud.getName();
        this.created=pointCloud.getCreated();
        this.pathOrbitResource=pathOrbitResource;
    }


    /**
     * Get the name of the point cloud file
     * @return  The name of the point cloud file
     */
    public final String getName(){
        return this.name;
    }


    /**
     * Get the created date time
     * @return The created date time
     */
    public final String getCreated(){
        return this.created;
    }

    /**
     * Get the path to the orbit resource associated (can be null)
     * @return The path to the orbit resource associated (can be null)
     */
    public final String getPathOrbitResource(){
        return this.pathOrbitResource;
    }
}
