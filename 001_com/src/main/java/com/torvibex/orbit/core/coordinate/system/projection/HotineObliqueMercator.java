package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.ObliqueMercatorProjection;
import org.locationtech.proj4j.proj.Projection;

/**
 * Hotine Oblique Mercator (variant A), EPSG method 9812: false easting and northing at the
 * natural origin. Parameters: 8811 latitude and 8812 longitude of the projection centre, 8813
 * azimuth of the initial line, 8814 angle from the rectified to the skew grid, 8815 scale factor,
 * 8806 false easting, 8807 false northing.
 */
public final class HotineObliqueMercator extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public HotineObliqueMercator(ParameterValueList parameters) {
        super(9812, "Hotine Oblique Mercator (variant A)", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        return configure(p, ellipsoid, true, 8806, 8807);
    }

    /** Creates the proj4j oblique Mercator of the Hotine parameters. */
    static Projection configure(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid, boolean naturalOrigin,
                                int eastingCode, int northingCode) {
        ObliqueMercatorProjection projection = new ObliqueMercatorProjection();
        projection.setEllipsoid(ellipsoid);
        projection.setProjectionLatitude(value(p, 8811, 0));
        projection.setLonC(value(p, 8812, 0));
        projection.setAlpha(value(p, 8813, 0));
        projection.setGamma(value(p, 8814, value(p, 8813, 0)));
        projection.setScaleFactor(value(p, 8815, 1));
        projection.setFalseEasting(value(p, eastingCode, 0));
        projection.setFalseNorthing(value(p, northingCode, 0));
        projection.setNoUoff(naturalOrigin);
        return projection;
    }
}
