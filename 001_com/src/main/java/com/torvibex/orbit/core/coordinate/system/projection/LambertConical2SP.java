package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.LambertConformalConicProjection;
import org.locationtech.proj4j.proj.Projection;

/**
 * Lambert Conic Conformal (2SP), EPSG method 9802. Parameters: 8821 latitude of false origin,
 * 8822 longitude of false origin, 8823 and 8824 standard parallels, 8826 easting and 8827
 * northing at the false origin.
 */
public final class LambertConical2SP extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public LambertConical2SP(ParameterValueList parameters) {
        super(9802, "Lambert Conic Conformal (2SP)", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        return configure(p, ellipsoid);
    }

    /** Creates the proj4j projection of the two-parallel parameters. */
    static Projection configure(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        LambertConformalConicProjection projection = new LambertConformalConicProjection();
        projection.setEllipsoid(ellipsoid);
        projection.setProjectionLatitude(value(p, 8821, 0));
        projection.setProjectionLongitude(value(p, 8822, 0));
        projection.setProjectionLatitude1(value(p, 8823, 0));
        projection.setProjectionLatitude2(value(p, 8824, value(p, 8823, 0)));
        projection.setScaleFactor(1.0);
        projection.setFalseEasting(value(p, 8826, 0));
        projection.setFalseNorthing(value(p, 8827, 0));
        return projection;
    }
}
