package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValue;
import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.Projection;
import org.locationtech.proj4j.proj.TransverseMercatorProjection;

/**
 * Transverse Mercator (EPSG method 9807). Parameters: 8801 latitude of natural origin, 8802
 * longitude of natural origin, 8805 scale factor, 8806 false easting, 8807 false northing.
 */
public final class TransverseMercator extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public TransverseMercator(ParameterValueList parameters) {
        super(9807, "Transverse Mercator", parameters);
    }

    /**
     * Creates the projection.
     *
     * @param lat0 latitude of origin in radians
     * @param lon0 central meridian in radians
     * @param k0 scale factor on the central meridian
     * @param falseEasting false easting in metres
     * @param falseNorthing false northing in metres
     */
    public static TransverseMercator create(double lat0, double lon0, double k0, double falseEasting, double falseNorthing) {
        ParameterValueList list = new ParameterValueList();
        list.add(new ParameterValue(8801, lat0, null));
        list.add(new ParameterValue(8802, lon0, null));
        list.add(new ParameterValue(8805, k0, null));
        list.add(new ParameterValue(8806, falseEasting, null));
        list.add(new ParameterValue(8807, falseNorthing, null));
        return new TransverseMercator(list);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        return configure(new TransverseMercatorProjection(), p, ellipsoid);
    }

    /** Sets the Transverse Mercator parameters on a proj4j projection. */
    static Projection configure(Projection projection, ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        projection.setEllipsoid(ellipsoid);
        projection.setProjectionLatitude(value(p, 8801, 0));
        projection.setProjectionLongitude(value(p, 8802, 0));
        projection.setScaleFactor(value(p, 8805, 1));
        projection.setFalseEasting(value(p, 8806, 0));
        projection.setFalseNorthing(value(p, 8807, 0));
        return projection;
    }
}
