package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.proj.ObliqueStereographicAlternativeProjection;
import org.locationtech.proj4j.proj.Projection;

/**
 * Oblique Stereographic (double stereographic), EPSG method 9809, with the parameters of
 * {@link TransverseMercator}.
 */
public final class ObliqueStereographic extends ProjectionMethod {
    /** Creates the projection from its parameters. */
    public ObliqueStereographic(ParameterValueList parameters) {
        super(9809, "Oblique Stereographic", parameters);
    }

    @Override
    Projection createProjection(ParameterValueList p, org.locationtech.proj4j.datum.Ellipsoid ellipsoid) {
        return TransverseMercator.configure(new ObliqueStereographicAlternativeProjection(), p, ellipsoid);
    }
}
