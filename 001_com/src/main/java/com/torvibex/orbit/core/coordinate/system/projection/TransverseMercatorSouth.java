/*
 * Builds the south-orientated Transverse Mercator by reusing the ordinary projection with its
 * offsets set to zero, then reversing the axes. project and unproject subtract the raw coordinates
 * from parameters 8806 and 8807, which default to 0. As a result X and Y grow the opposite way to
 * the plain projection.
 */
package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.Projection;
import org.locationtech.proj4j.proj.TransverseMercatorProjection;

/**
 * Transverse Mercator (South Orientated), EPSG method 9808: westing and southing, with the
 * parameters of {@link TransverseMercator}.
 */
public final class TransverseMercatorSouth extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public TransverseMercatorSouth(ParameterValueList parameters) {
        super(9808, "Transverse Mercator (South Orientated)", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        Projection projection = TransverseMercator.configure(new TransverseMercatorProjection(), p, ellipsoid);
        // The offsets are zeroed because project and unproject apply them after the axes are
        // reversed; if they stayed set, they would be added before the reversal and come out with
        // the wrong sign.
        projection.setFalseEasting(0);
        projection.setFalseNorthing(0);
        return projection;
    }

    @Override
    double[] project(double lon, double lat) {
        double[] xy = super.project(lon, lat);
        // With parameter 8806 at 500000 and a raw projected x of 20000, X is 500000 - 20000 =
        // 480000.
        return new double[]{value(getParameterList(), 8806, 0) - xy[0], value(getParameterList(), 8807, 0) - xy[1]};
    }

    @Override
    double[] unproject(double x, double y) {
        // The same subtraction undoes itself: 500000 - 480000 gives back the raw x of 20000 before
        // the plain inverse runs.
        return super.unproject(value(getParameterList(), 8806, 0) - x, value(getParameterList(), 8807, 0) - y);
    }
}
