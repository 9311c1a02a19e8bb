package com.torvibex.app.ext.feature_detection.geo_calibration;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;

/**
 * This class represents a calibration point. It basically contains a GIS coordinates and an ID.
 */
public class CalibrationPoint {

    //Coordinate of the position
    private Coordinate coordinate;
    //ID
    private Object id;

    /**
     * Creates a new CalibrationPoint.
     * @param coordinate Coordinate of the position
     */
    public CalibrationPoint(Coordinate coordinate){
        this.coordinate = coordinate;
    }

    /**
     * Sets the ID.
     * @param id ID
     */
    protected void setID(Object id){
        this.id = id;
    }

    /**
     * Gets the calibration point coordinate.
     * @return Calibration point coordinate
     */
    protected Coordinate getCoordinate(){
        return coordinate;
    }

    /**
     * Gets the ID.
     * @return ID
     */
    protected Object getID(){
        return id;
    }

    /**
     * Converts this CalibrationPoint to String.
     * @return String representation of this CalibrationPoint
     */
    @Override
    public String toString(){
        // id stays null until setID is called. coordinate must not be null or this throws
        // NullPointerException.
        return "CalibrationPoint:id=" + id + "," + coordinate.toString();
    }

    /**
     * Updates the CRS to convert. The coordinates are converted from sourceCRS to targetCRS.
     * @param sourceCRS Input CRS
     * @param targetCRS Output CRS
     */
    protected void updateCRS(String sourceCRS, String targetCRS){
        // Replaces the stored coordinate with the converted one instead of returning a copy, so
        // calling this twice with the same CRS pair converts twice. Every holder of this object
        // sees the new CRS.
        this.coordinate = CRSTransform.transformCoordinate(this.coordinate, sourceCRS, targetCRS);
    }



}
