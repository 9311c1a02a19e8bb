/*
 * Holds one row of clearance output: identifying text fields (sequence, number, meter, type), a
 * status, the matched cloud points, their spatial bounds, a flag for whether a maximum was
 * reached, and a classification name. Every value is fixed by the constructor except status, which
 * setStatus can replace. No getter copies or validates what it returns.
 */
package com.torvibex.app.ext.clash_detection.model;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;

public final class ClearanceResult {

    private String sequence;
    private String number;
    private String meter;
    private String type;
    private String status;
    /**
     * The list is kept and handed out by reference, so a change made through getCloudPoints() is
     * seen by every holder of this result.
     */
    private ArrayList<CloudPoint> cloudPoints;
    private SpatialBounds spatialBounds;
    /**
     * Read back unchanged by isMaximumReached(); nothing here computes it.
     */
    private boolean maximumReached;
    private String classification;

    public ClearanceResult(String sequence, String number, String meter, String type, String status,
            ArrayList<CloudPoint> cloudPoints, SpatialBounds spatialBounds, boolean maximumReached, String classification) {
        this.sequence = sequence;
        this.number = number;
        this.meter = meter;
        this.type = type;
        this.status = status;
        this.cloudPoints = cloudPoints;
        this.spatialBounds = spatialBounds;
        this.maximumReached = maximumReached;
        this.classification = classification;
    }

    public final String getSequence() {
        return sequence;
    }

    public final String getNumber() {
        return number;
    }

    public final String getMeter() {
        return meter;
    }

    public final String getType() {
        return type;
    }

    public final String getStatus() {
        return status;
    }

    /**
     * Status is the only field that can change after construction.
     */
    public final void setStatus(String status) {
        this.status = status;
    }

    public final ArrayList<CloudPoint> getCloudPoints() {
        return cloudPoints;
    }

    public final SpatialBounds getSpatialBounds() {
        return spatialBounds;
    }

    public final boolean isMaximumReached() {
        return maximumReached;
    }

    public final String getClassification() {
        return classification;
    }
}
