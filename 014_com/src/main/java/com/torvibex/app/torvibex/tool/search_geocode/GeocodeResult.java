package com.torvibex.app.torvibex.tool.search_geocode;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;

/**
 * A place found by a geocode search: its position and, when known, its extent.
 */
public final class GeocodeResult {

    private final String label;
    private final String value;
    private final CRSCoordinate coordinate;
    private final CRSSpatialBounds bounds;

    /**
     * @param label what the place is (for example "Location")
     * @param value the searched value that found it
     * @param coordinate the position of the place
     * @param bounds the extent of the place (may be null)
     */
    public GeocodeResult(String label, String value, CRSCoordinate coordinate, CRSSpatialBounds bounds) {
        this.label = label;
        this.value = value;
        this.coordinate = coordinate;
        this.bounds = bounds;
    }

    /**
     * @return the position of the place
     */
    public CRSCoordinate getCoordinate() {
        return coordinate;
    }

    /**
     * @return the extent of the place, or null when unknown
     */
    public CRSSpatialBounds getBounds() {
        return bounds;
    }

    @Override
    public String toString() {
        return label + " '" + value + "' at " + coordinate;
    }
}
