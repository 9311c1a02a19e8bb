package com.torvibex.app.ext.mapping.util;

import com.torvibex.orbit.core.coordinate.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a georeference file: the transform type ("2D" or "3D"), the fitting method,
 * the CRS of the points and the source and target points, paired by index.
 */
public final class GeoreferenceObject {

    /** The transform type, "2D" or "3D". */
    private final String type;
    /** The fitting method. */
    private final String method;
    /** The CRS of the points. */
    private final String crs;
    /** The source points. */
    private final List<Coordinate> sourceList = new ArrayList<Coordinate>();
    /** The target points. */
    private final List<Coordinate> targetList = new ArrayList<Coordinate>();

    /**
     * Creates a georeference without points.
     * @param type the transform type, "2D" or "3D"
     * @param method the fitting method
     * @param crs the CRS of the points
     */
    public GeoreferenceObject(String type, String method, String crs) {
        this.type = type;
        this.method = method;
        this.crs = crs;
    }

    /**
     * Get the transform type.
     * @return "2D" or "3D"
     */
    public String getType() {
        return type;
    }

    /**
     * Get the fitting method.
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * Get the CRS of the points.
     * @return the CRS
     */
    public String getCRS() {
        return crs;
    }

    /**
     * Add a source point.
     * @param coordinate the point, may be null for an unreadable point
     */
    public void addToSourceList(Coordinate coordinate) {
        sourceList.add(coordinate);
    }

    /**
     * Add a target point.
     * @param coordinate the point, may be null for an unreadable point
     */
    public void addToTargetList(Coordinate coordinate) {
        targetList.add(coordinate);
    }

    /**
     * Get the source points.
     * @return the source points, in the order added
     */
    public List<Coordinate> getSourceList() {
        return sourceList;
    }

    /**
     * Get the target points.
     * @return the target points, in the order added
     */
    public List<Coordinate> getTargetList() {
        return targetList;
    }
}
