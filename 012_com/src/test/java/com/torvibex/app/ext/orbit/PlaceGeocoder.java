package com.torvibex.app.ext.orbit;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbitx.geocode.model.GeocodeResult;
import com.torvibex.orbitx.geocode.model.InformationObject;
import com.torvibex.orbitx.geocode.publics.I_Geocoder;

import java.util.Properties;

/**
 * The geocoder of the test server: it knows one street, "Main Street", at the point its
 * parameters "x" and "y" give (CRS 31370).
 */
public final class PlaceGeocoder implements I_Geocoder {

    private double x, y;

    @Override
    public void open(Properties properties) {
        x = Double.parseDouble(properties.getProperty("x"));
        y = Double.parseDouble(properties.getProperty("y"));
    }

    @Override
    public GeocodeResult geocode(InformationObject address) {
        if ("Main Street".equals(address.getValue("street"))) {
            return GeocodeResult.found(address.getIdentifier(), new CRSCoordinate("31370", new Coord2dDouble(x, y)), "Main Street", 1);
        }
        return GeocodeResult.notFound(address.getIdentifier(), "unknown street");
    }

    @Override
    public void close() {
    }
}
