package com.torvibex.app.ext.asset_inventory.photo;

import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.model.LinkPhoto;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.tool.asset.AssetSnapshot;
import com.torvibex.tool.asset.AssetSnapshots;

import java.util.ArrayList;

/**
 * Class that allows to connect the photos of the asset
 */
public class LinkPhotos {

    private AssetObject assetObject;
    private AssetSnapshots assetSnapshots;

    public LinkPhotos(AssetObject assetObject) {
        this.assetObject = assetObject;
        assetSnapshots = new AssetSnapshots();
    }

    /**
     * Loads the details of the photos from the linked snapshots file
     */
    public void updateLinks() {
        // Reads the asset's linked snapshots file; getLinks reflects that file only after this has
        // run.
        assetSnapshots.updateSnapshots(assetObject.getLinkedSnapshotsFile());
    }

    /**
     * Stores the details of the photos in the linked snapshots file
     */
    public void storeLinks() {
        // Writes the current snapshot details back to the same file that updateLinks reads.
        assetSnapshots.storeSnapshots(assetObject.getLinkedSnapshotsFile());
    }


    /**
     * Returns the list of linked photos
     */
    public ArrayList<LinkPhoto> getLinks() {

        // A new list is built on every call, so adding to or removing from it leaves the stored
        // snapshots unchanged.
        ArrayList<LinkPhoto> linkPhotos = new ArrayList<>();
        ArrayList<AssetSnapshot> photos = assetSnapshots.getSnapshots();

        for (int i=0; i<photos.size(); i++) {
            linkPhotos.add(new LinkPhoto(photos.get(i)));
        }

        return linkPhotos;
    }


    /**
     * Returns the coordinate of the first link whose name equals the given name, or null when none
     * matches. Each call rebuilds the whole link list.
     */
    public CRSCoordinate getCoordinateLinkPhoto(String name) {
        ArrayList<LinkPhoto> photos = getLinks();

        for (int i = 0; i < photos.size(); i++) {
            LinkPhoto linkPhoto = photos.get(i);

            if (linkPhoto.getName().equals(name)) {
                return linkPhoto.getCoordinate();
            }
        }

        return null;
    }

}
