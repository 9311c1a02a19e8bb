package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.Projection;
import org.locationtech.proj4j.proj.TransverseMercatorProjection;

/**
 * Transverse Mercator read from well-known text (EPSG method 9807), with the parameters of
 * {@link TransverseMercator}.
 */
public final class TransverseMercator2 extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public TransverseMercator2(ParameterValueList parameters) {
        super(9807, "Transverse Mercator", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        return TransverseMercator.configure(new TransverseMercatorProjection(), p, ellipsoid);
    }
}
