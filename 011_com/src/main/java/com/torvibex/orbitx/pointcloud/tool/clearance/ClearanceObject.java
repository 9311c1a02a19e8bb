package com.torvibex.orbitx.pointcloud.tool.clearance;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.awt.Color;
import java.util.ArrayList;

/**
 * A group of point cloud points found by a clearance check: points inside the clearance shape
 * ("Hit"), near it ("Near") or on the watch list ("Watch"), with the attributes a user gives it
 * while reviewing (status, classification).
 */
public final class ClearanceObject {

    private String type;
    private String sequence;
    private String number;
    private String status;
    private String classification;
    private String crs;
    private double distance;
    private Color overlayColor;
    private boolean maximumIsReached;
    private final ArrayList<CloudPoint> points;

    /** Creates an empty object of a type. */
    public ClearanceObject(String type) {
        this.type = type;
        this.points = new ArrayList<CloudPoint>();
    }

    /** Adds a point. */
    public void add(CloudPoint point) { points.add(point); }

    /** The live list of points. */
    public ArrayList<CloudPoint> getList() { return points; }

    /** The bounds of the points. */
    public SpatialBounds getSpatialBounds() {
        SpatialBounds bounds = new SpatialBounds();
        for (CloudPoint p : points) bounds.addXYZ(p.getX(), p.getY(), p.getZ());
        return bounds;
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /** The identifier of the object in its run (also its file name). */
    public String getSequence() { return sequence; }
    public void setSequence(String sequence) { this.sequence = sequence; }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getClassification() { return classification; }
    public void setClassification(String classification) { this.classification = classification; }

    /** The CRS of the points. */
    public String getCRS() { return crs; }
    public void setCRS(String crs) { this.crs = crs; }

    /** The smallest distance of the points to the clearance shape (0 for hits). */
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public Color getOverlayColor() { return overlayColor; }
    public void setOverlayColor(Color overlayColor) { this.overlayColor = overlayColor; }

    /** True when the object has more points than are kept. */
    public boolean maximumIsReached() { return maximumIsReached; }
    public void setMaximumIsReached(boolean maximumIsReached) { this.maximumIsReached = maximumIsReached; }

    @Override
    public String toString() {
        return "ClearanceObject " + sequence + " (" + type + ", " + points.size() + " points)";
    }
}
