package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.KrovakProjection;
import org.locationtech.proj4j.proj.Projection;

/**
 * Krovak, EPSG method 9819: southing and westing. Parameters: 8811 latitude of the projection
 * centre, 8833 longitude of origin, 1036 co-latitude of the cone axis, 8818 latitude of the
 * pseudo standard parallel, 8819 scale factor on it, 8806 false easting, 8807 false northing.
 */
public final class KrovakObliqueConformalConic extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public KrovakObliqueConformalConic(ParameterValueList parameters) {
        super(9819, "Krovak", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        return configure(p, ellipsoid);
    }

    /** Creates the proj4j Krovak projection, whose easting and northing are negative westing and southing. */
    static Projection configure(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        KrovakProjection projection = new KrovakProjection();
        projection.setEllipsoid(ellipsoid);
        projection.setProjectionLatitude(value(p, 8811, Math.toRadians(49.5)));
        projection.setProjectionLongitude(value(p, 8833, Math.toRadians(24.0 + 50.0 / 60.0)));
        projection.setAlpha(value(p, 1036, Math.toRadians(30.28813972222222)));
        projection.setProjectionLatitude1(value(p, 8818, Math.toRadians(78.5)));
        projection.setScaleFactor(value(p, 8819, 0.9999));
        projection.setFalseEasting(0);
        projection.setFalseNorthing(0);
        return projection;
    }

    @Override
    double[] project(double lon, double lat) {
        double[] en = super.project(lon, lat);
        // Westing and southing are the negated easting and northing, plus the false origin.
        return new double[]{-en[0] + value(getParameterList(), 8806, 0), -en[1] + value(getParameterList(), 8807, 0)};
    }
}
