package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.LambertConformalConicProjection;
import org.locationtech.proj4j.proj.Projection;

/**
 * Lambert Conic Conformal (1SP), EPSG method 9801. Parameters: 8801 latitude of natural origin,
 * 8802 longitude of natural origin, 8805 scale factor, 8806 false easting, 8807 false northing.
 */
public final class LambertConical1SP extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public LambertConical1SP(ParameterValueList parameters) {
        super(9801, "Lambert Conic Conformal (1SP)", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        LambertConformalConicProjection projection = new LambertConformalConicProjection();
        projection.setEllipsoid(ellipsoid);
        double lat0 = value(p, 8801, 0);
        projection.setProjectionLatitude(lat0);
        projection.setProjectionLatitude1(lat0);
        projection.setProjectionLatitude2(lat0);
        projection.setProjectionLongitude(value(p, 8802, 0));
        projection.setScaleFactor(value(p, 8805, 1));
        projection.setFalseEasting(value(p, 8806, 0));
        projection.setFalseNorthing(value(p, 8807, 0));
        return projection;
    }
}
