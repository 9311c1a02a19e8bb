package com.torvibex.app.ext.telco.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;

/**
 * Holds an id with a source and a target coordinate. Each coordinate keeps its own CRS, and the
 * fields are set only by the constructor.
 */
public final class TelcoLine {
    
    private String id;
    private CRSCoordinate point1;
    private CRSCoordinate point2;
    
    /**
     * Constructeur.
     * @param id de la ligne.
     * @param coord1 coordonnées de la source.
     * @param coord2 coordonnées de la cible.
     */
    public TelcoLine(String id, CRSCoordinate coord1, CRSCoordinate coord2) {
        this.id = id;
        this.point1 = coord1;
        this.point2 = coord2;
    }
    
    public String getId() {
        return id;
    }
    
    public CRSCoordinate getPoint1() {
        return point1;
    }
    
    public CRSCoordinate getPoint2() {
        return point2;
    }
    
    /**
     * Retourne la ligne transformé dans un autre CRS.
     * @param crs
     * @return
     */
    public SpatialLine getTransformedLine(String crs) {
        // Both ends are transformed again on every call. The result is a 3D line with two
        // vertices, from point1 to point2.
        Coordinate coord0 = point1.transformTo(crs).getCoordinate();
        Coordinate coord1 = point2.transformTo(crs).getCoordinate();
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(coord0);
        path.lineTo(coord1);
        SpatialLine line = new SpatialLine(path);
        return line;
    }
    
}
