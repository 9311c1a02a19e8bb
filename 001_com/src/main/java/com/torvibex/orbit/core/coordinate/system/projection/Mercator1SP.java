package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.MercatorProjection;
import org.locationtech.proj4j.proj.Projection;

/**
 * Mercator (variant A), EPSG method 9804. Parameters: 8801 latitude of natural origin (0), 8802
 * longitude of natural origin, 8805 scale factor, 8806 false easting, 8807 false northing. The
 * spherical form of the same formulas on the semi-major axis is the Popular Visualisation Pseudo
 * Mercator (EPSG method 1024).
 */
public final class Mercator1SP extends ProjectionMethod {
    private final boolean spherical;

    /** Creates the projection from its parameters. */
    public Mercator1SP(ParameterValueList parameters) {
        this(parameters, false);
    }

    private Mercator1SP(ParameterValueList parameters, boolean spherical) {
        super(spherical ? 1024 : 9804, spherical ? "Popular Visualisation Pseudo Mercator" : "Mercator (variant A)", parameters);
        this.spherical = spherical;
    }

    /** Creates the Popular Visualisation Pseudo Mercator, the spherical form on the semi-major axis. */
    public static Mercator1SP createPseudoMercator(ParameterValueList parameters) {
        return new Mercator1SP(parameters, true);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        MercatorProjection projection = new MercatorProjection();
        if (spherical) {
            double a = ellipsoid.getEquatorRadius();
            projection.setEllipsoid(new org.locationtech.proj4j.datum.Ellipsoid("sphere", a, a, 0, "sphere"));
        } else {
            projection.setEllipsoid(ellipsoid);
        }
        projection.setProjectionLongitude(value(p, 8802, 0));
        projection.setScaleFactor(value(p, 8805, 1));
        projection.setFalseEasting(value(p, 8806, 0));
        projection.setFalseNorthing(value(p, 8807, 0));
        return projection;
    }
}
