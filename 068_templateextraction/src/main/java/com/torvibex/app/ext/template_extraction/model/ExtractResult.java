package com.torvibex.app.ext.template_extraction.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

/**
 * A point found by a template extraction: its number in the results, its match score (the
 * percentage of the template inside the point cloud, as text, "/" when unknown) and its position
 * with the coordinate system it is in.
 */
public final class ExtractResult {

    private final String id;
    private final String match;
    private final CRSCoordinate coordinate;

    /**
     * @param id         the number of the result, shown in the results table
     * @param match      the match score as text
     * @param coordinate the position found
     */
    public ExtractResult(String id, String match, CRSCoordinate coordinate) {
        this.id = id;
        this.match = match;
        this.coordinate = coordinate;
    }

    /**
     * @return the number of the result
     */
    public String getId() {
        return id;
    }

    /**
     * @return the match score as text
     */
    public String getMatch() {
        return match;
    }

    /**
     * @return the coordinate system of the position
     */
    public String getCRS() {
        return coordinate.getCRS();
    }

    /**
     * The position in a coordinate system.
     *
     * @param crs the coordinate system wanted, or null for the one the position is in
     * @return the position
     */
    public Coordinate getCoordinate(String crs) {
        if ((crs == null) || crs.equals(coordinate.getCRS())) {
            return coordinate.getCoordinate();
        }
        return coordinate.transformTo(crs).getCoordinate();
    }

    /**
     * @return the position as a point with its coordinate system, for drawing
     */
    public CRSSpatialObject getSpatialObject() {
        return new CRSSpatialObject(coordinate.getCRS(), SpatialPoint.create(CoordinateModel.CM_3D, coordinate.getCoordinate()));
    }

    @Override
    public String toString() {
        return id + " (" + match + ")";
    }
}
