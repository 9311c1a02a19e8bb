package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.Projection;

/**
 * Krovak (North Orientated), EPSG method 1041: easting and northing, the negated westing and
 * southing of {@link KrovakObliqueConformalConic}, with its parameters.
 */
public final class KrovakObliqueConformalConicEN extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public KrovakObliqueConformalConicEN(ParameterValueList parameters) {
        super(1041, "Krovak (North Orientated)", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        return KrovakObliqueConformalConic.configure(p, ellipsoid);
    }

    @Override
    double[] project(double lon, double lat) {
        double[] en = super.project(lon, lat);
        return new double[]{en[0] - value(getParameterList(), 8806, 0), en[1] - value(getParameterList(), 8807, 0)};
    }
}
