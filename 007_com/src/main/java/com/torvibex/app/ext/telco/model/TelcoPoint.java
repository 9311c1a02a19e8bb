package com.torvibex.app.ext.telco.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;

public final class TelcoPoint {
    
    private String id;
    private CRSCoordinate point;
    
    /**
     * Constructeur.
     * @param id
     * @param coord
     */
    public TelcoPoint(String id, CRSCoordinate coord) {
        this.id = id;
        this.point = coord;
    }
    
    public String getId() {
        return id;
    }
    
    public CRSCoordinate getPoint() {
        return point;
    }
    
    /**
     * Delegates to the stored coordinate, so a point built with a null coordinate throws here and
     * in getTransformedPoint.
     */
    public String getCRS() {
        return point.getCRS();
    }
    
    /**
     * Retourne le point transformé dans le nouveau crs.
     * @param crs cible
     * @return
     */
    public Coordinate getTransformedPoint(String crs) {
        return point.transformTo(crs).getCoordinate();
    }
    
}
