package com.torvibex.app.ext.clearance_checker.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Numbers;

/**
 * One clearance found by the analysis: the lowest clearance point of a cluster (or of an area or
 * line of interest), the ground below it, and the clearance between them.
 */
public final class ClearanceResult {

    private final String id;
    private final String crs;
    private final Coordinate clearanceCoordinate;
    private final Coordinate groundCoordinate;
    private final double zRange;

    /**
     * @param id The feature id the detector gave the result (also the id of its selection files).
     * @param crs The CRS of the coordinates.
     * @param clearanceCoordinate The lowest clearance point.
     * @param groundCoordinate The ground below it.
     * @param zRange The clearance (height above the ground).
     */
    public ClearanceResult(String id, String crs, Coordinate clearanceCoordinate, Coordinate groundCoordinate, double zRange) {
        this.id = id;
        this.crs = crs;
        this.clearanceCoordinate = clearanceCoordinate;
        this.groundCoordinate = groundCoordinate;
        this.zRange = zRange;
    }

    /** @return The id of the result, as the detector numbers its files. */
    public String getIdLong() {
        return id;
    }

    /** @return The id shown beside the result in the views. */
    public String getIdShort() {
        return "#" + id;
    }

    /** @return The CRS of the result. */
    public String getCRS() {
        return crs;
    }

    /**
     * @param targetCRS A CRS.
     * @return The lowest clearance point in that CRS.
     */
    public Coordinate getCoordinate(String targetCRS) {
        if (targetCRS == null || targetCRS.equals(crs)) return clearanceCoordinate;
        return new CRSCoordinate(crs, clearanceCoordinate).transformTo(targetCRS).getCoordinate();
    }

    /** @return The clearance in metres. */
    public double getZRange() {
        return zRange;
    }

    /** @return The clearance as shown (two decimals and the unit). */
    public String getZ_Range() {
        return Numbers.doubleToString(zRange, 2) + " m";
    }

    /** @return The lowest clearance point. */
    public CRSSpatialObject getSpatialPoint() {
        return new CRSSpatialObject(crs, SpatialPoint.create(CoordinateModel.CM_3D, clearanceCoordinate));
    }

    /** @return The line from the ground to the lowest clearance point. */
    public CRSSpatialObject getSpatialLine() {
        return new CRSSpatialObject(crs, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {groundCoordinate, clearanceCoordinate}, false))));
    }
}
