/*
 * Pairs a coordinate path with a resource id and converts the pair into a MapObject.
 */
package com.torvibex.orbitx.publisher.publics.model;

import dalratra.mapping3d.sdk.viewer.CoordinatePath;
import dalratra.mapping3d.sdk.viewer.MapObject;

public class SimplifiedTrajectory {

    public CoordinatePath path;
    public String resourceId;

    /**
     * Create a simplified trajectory
     *
     * @param path The trajectory
     * @param resourceId The resource ID
     */
    public SimplifiedTrajectory(CoordinatePath path, String resourceId) {
        this.resourceId = resourceId;
        this.path = path;
    }

    /**
     * Each call builds a new MapObject typed TYPE_FOOTPRINT whose spatial line is this same path
     * object, not a copy.
     */
    public MapObject toMapObject() {
        MapObject trajectory = new MapObject();
        trajectory.objectType = MapObject.TYPE_FOOTPRINT;
        trajectory.spatialLine = this.path;
        trajectory.resourceId = this.resourceId;
        return trajectory;
    }

}
