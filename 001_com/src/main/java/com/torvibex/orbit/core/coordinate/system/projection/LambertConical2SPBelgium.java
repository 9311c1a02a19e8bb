package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.Projection;

/**
 * Lambert Conic Conformal (2SP Belgium), EPSG method 9803: the 2SP projection with the cone
 * angle reduced by 29.2985 arc-seconds, that is the result turned about the apex of the cone.
 */
public final class LambertConical2SPBelgium extends ProjectionMethod {
    /** The Belgian correction, in radians. */
    private static final double CORRECTION = Math.toRadians(29.2985 / 3600.0);

    /** Creates the projection from its parameters. */
    public LambertConical2SPBelgium(ParameterValueList parameters) {
        super(9803, "Lambert Conic Conformal (2SP Belgium)", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        return LambertConical2SP.configure(p, ellipsoid);
    }

    private double[] apex() {
        return super.project(value(getParameterList(), 8822, 0), Math.PI / 2);
    }

    private static double[] turn(double[] xy, double[] apex, double angle) {
        double dx = xy[0] - apex[0], dy = xy[1] - apex[1];
        double c = Math.cos(angle), s = Math.sin(angle);
        return new double[]{apex[0] + dx * c - dy * s, apex[1] + dx * s + dy * c};
    }

    @Override
    double[] project(double lon, double lat) {
        return turn(super.project(lon, lat), apex(), CORRECTION);
    }

    @Override
    double[] unproject(double x, double y) {
        double[] xy = turn(new double[]{x, y}, apex(), -CORRECTION);
        return super.unproject(xy[0], xy[1]);
    }
}
