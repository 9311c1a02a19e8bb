/*
 * Collects the content of one context scene in four lists (photos, cameras, point clouds and
 * meshes) plus an optional positioning level. Photos and point clouds are filled one by one
 * through their add methods. Each getter hands back the live list, so a caller that adds to or
 * clears it changes the scene itself. The photo bounds are not stored but derived from the photo
 * centers each time they are asked for.
 */
package com.torvibex.detection.insight.scene.model;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;

/**
 * The content of a context scene: photos with their cameras, point clouds and meshes.
 */
public final class ContextScene {

    private final ArrayList<ScenePhoto> photos = new ArrayList<ScenePhoto>();
    private final ArrayList<SceneDevice> devices = new ArrayList<SceneDevice>();
    private final ArrayList<ScenePointCloud> pointClouds = new ArrayList<ScenePointCloud>();
    private final ArrayList<SceneMesh> meshes = new ArrayList<SceneMesh>();
    /**
     * Stays null until setPositioningLevel is called.
     */
    private String positioningLevel = null;

    public ContextScene() {
    }

    public final void addPhoto(ScenePhoto photo) {
        photos.add(photo);
    }

    public final boolean hasPhotoCollection() {
        return !photos.isEmpty();
    }

    public final ArrayList<ScenePhoto> getPhotoCollection() {
        return photos;
    }

    /**
     * The bounds of the photo centers, in the CRS of the first center. Null when no photo has a
     * center.
     */
    public final CRSSpatialBounds getPhotoCollectionCRS() {
        // The CRS is taken from the first photo that has a center; photos without a center are
        // skipped and add nothing to the bounds.
        String crs = null;
        SpatialBounds bounds = new SpatialBounds();
        for (ScenePhoto photo : photos) {
            if (photo.getCenter() == null) {
                continue;
            }
            if (crs == null) {
                crs = photo.getCenter().getCRS();
            }
            // Every center, the first included, is transformed into that CRS before being added,
            // so centers given in different systems land in one frame; for example centers in X, Y
            // and X give bounds in X.
            bounds.addCoordinate(photo.getCenter().transformTo(crs).getCoordinate());
        }
        // No photos, or no photo with a center, leaves crs null.
        if (crs == null) {
            return null;
        }
        return new CRSSpatialBounds(crs, bounds);
    }

    /**
     * The positioning level of the photos, or null.
     */
    public final String getPositioningLevel() {
        return positioningLevel;
    }

    public final void setPositioningLevel(String positioningLevel) {
        this.positioningLevel = positioningLevel;
    }

    public final ArrayList<SceneDevice> getDevices() {
        return devices;
    }

    public final void addPointCloud(ScenePointCloud pointCloud) {
        pointClouds.add(pointCloud);
    }

    public final boolean hasPointCloudCollection() {
        return !pointClouds.isEmpty();
    }

    public final ArrayList<ScenePointCloud> getPointCloudCollection() {
        return pointClouds;
    }

    public final boolean hasMeshCollection() {
        return !meshes.isEmpty();
    }

    public final ArrayList<SceneMesh> getMeshCollection() {
        return meshes;
    }
}
