/*
 * Connects an asset object's linked point clouds file and its resource reference map, producing
 * LinkPointCloud entries. updateLinks loads the file into the held AssetPointClouds and storeLinks
 * writes that state back, so getLinks reflects whatever was last loaded or changed there. getLinks
 * builds a new list on every call, pairing each point cloud with the path found under its resource
 * id. getPathOrbitResource searches that list by name.
 */
package com.torvibex.app.ext.asset_inventory.point_cloud;

import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.model.LinkPointCloud;
import com.torvibex.tool.asset.AssetPointCloud;
import com.torvibex.tool.asset.AssetPointClouds;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LinkPointClouds {

    private AssetObject assetObject;
    private AssetPointClouds assetPointClouds;

    public LinkPointClouds(AssetObject assetObject) {
        this.assetObject = assetObject;
        // One AssetPointClouds instance is kept for the object's lifetime, so loads and stores all
        // go through the same in-memory state.
        assetPointClouds = new AssetPointClouds();
    }

    /**
     * Loads the details of the point cloud from the linked point clouds file
     */
    public void updateLinks() {
        assetPointClouds.updatePointClouds(assetObject.getLinkedPointCloudsFile());
    }

    /**
     * Stores the details of the point cloud in the linked point clouds file
     */
    public void storeLinks() {
        assetPointClouds.storePointClouds(assetObject.getLinkedPointCloudsFile());
    }

    /**
     * Returns the list of linked point clouds
     */
    public ArrayList<LinkPointCloud> getLinks() {

        ArrayList<LinkPointCloud> linkPointClouds = new ArrayList<>();
        ArrayList<AssetPointCloud> pointClouds = assetPointClouds.getPointClouds();

        // With no point clouds the reference map is never read and an empty list is returned.
        if (pointClouds.size() > 0) {
            // The map is raw, which is why the value below is cast to String; a value of another
            // type would throw ClassCastException.
            LinkedHashMap referenceResources = assetObject.getResourceReferences();
            for (int i=0; i<pointClouds.size(); i++) {
                AssetPointCloud assetPointCloud = pointClouds.get(i);

                String pathOrbitResource = null;
                if (referenceResources != null) {
                    // If the map is null or has no entry for the id, the path stays null, so a
                    // LinkPointCloud can carry a null path.
                    pathOrbitResource = (String)referenceResources.getOrDefault(assetPointCloud.getOrbitResourceId(), null);
                }

                linkPointClouds.add(new LinkPointCloud(assetPointCloud, pathOrbitResource));
            }
        }

        return linkPointClouds;
    }


    /**
     * Rebuilds the list and returns the path of the first entry whose name equals the given one;
     * with duplicate names the earliest point cloud wins. The result is null both when no name
     * matches and when the match has no path.
     */
    public String getPathOrbitResource(String name) {
        ArrayList<LinkPointCloud> linkPointClouds = getLinks();

        for (int i = 0; i < linkPointClouds.size(); i++) {
            LinkPointCloud linkPointCloud = linkPointClouds.get(i);

            if (linkPointCloud.getName().equals(name)) {
                return linkPointCloud.getPathOrbitResource();
            }
        }

        return null;
    }

}
