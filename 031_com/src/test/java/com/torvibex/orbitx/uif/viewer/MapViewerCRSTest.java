package com.torvibex.orbitx.uif.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The CRS a 3D view takes from the data it shows: the data's own when it is in metres, the UTM
 * zone of its centre when it is in degrees (a GeoJSON file in WGS 84).
 */
class MapViewerCRSTest {

    @Test
    void dataInDegreesIsSeenInTheUTMZoneOfItsCentre() {
        ArrayList<CRSSpatialBounds> bounds = new ArrayList<CRSSpatialBounds>();
        bounds.add(new CRSSpatialBounds("4326", SpatialBounds.fromXYZ(4.400, 51.200, 5, 4.402, 51.201, 15)));
        assertEquals("32631", MapViewer.determineViewCRS(bounds, null));
        bounds.set(0, new CRSSpatialBounds("31370", SpatialBounds.fromXYZ(150000, 200000, 5, 150030, 200030, 15)));
        assertEquals("31370", MapViewer.determineViewCRS(bounds, null));
    }

    @Test
    void aDataSetWithoutBoundsFirstInTheListGivesNoZone() {
        ArrayList<CRSSpatialBounds> bounds = new ArrayList<CRSSpatialBounds>();
        bounds.add(new CRSSpatialBounds("4326", new SpatialBounds()));
        bounds.add(new CRSSpatialBounds("4326", SpatialBounds.fromXYZ(4.880, 52.370, 0, 4.882, 52.371, 10)));
        assertEquals("32631", MapViewer.determineViewCRS(bounds, null));
    }
}
