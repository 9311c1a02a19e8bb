/*
 * Common base for the KML geometry elements: each subclass names its element and adds its own
 * children around the base serialize and deserialize calls, while the table built here maps a tag
 * name to the subclass that reads it.
 */
package com.torvibex.orbitx.kml.geometry;

import com.torvibex.orbitx.kml.DefaultKMLElement;

import java.util.HashMap;

public abstract class Geometry extends DefaultKMLElement {

    public Geometry() {
        super(null);
    }

    /**
     * MultiGeometry hands this map to ReadUtilities when reading nested geometries; a fresh map is
     * built on every call, so callers may edit it freely.
     */
    public static HashMap<String, String> getSubtypeMap() {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("LineString", LineString.class.getCanonicalName());
        res.put("LinearRing", LinearRing.class.getCanonicalName());
        res.put("Point", Point.class.getCanonicalName());
        res.put("Polygon", Polygon.class.getCanonicalName());
        res.put("MultiGeometry", MultiGeometry.class.getCanonicalName());
        res.put("Track", Track.class.getCanonicalName());
        res.put("MultiTrack", MultiTrack.class.getCanonicalName());
        return res;
    }


}
