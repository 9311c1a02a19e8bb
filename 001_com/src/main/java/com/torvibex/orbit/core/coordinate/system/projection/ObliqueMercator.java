package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.Projection;

/**
 * Hotine Oblique Mercator (variant B), EPSG method 9815: easting and northing at the projection
 * centre (8816 and 8817), otherwise the parameters of {@link HotineObliqueMercator}.
 */
public final class ObliqueMercator extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public ObliqueMercator(ParameterValueList parameters) {
        super(9815, "Hotine Oblique Mercator (variant B)", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        return HotineObliqueMercator.configure(p, ellipsoid, false, 8816, 8817);
    }
}
