package com.torvibex.orbitx.publisher.publics.model;

import dalratra.mapping3d.sdk.viewer.AList;
import dalratra.mapping3d.sdk.viewer.Coordinate;

/**
 * coordinates starts as an empty list and the string fields start null. toString shows none of the
 * fields.
 */
public class Footprint {

    /**
     * A footprint: a list of coordinates with a direction,
     * belonging to a resource and a photo.
     */

    public AList<Coordinate> coordinates = new AList<Coordinate>("C");

    public String direction = null;
    public String resourceId = null;
    public String photoId = null;

    public String toString() {
	return "[Footprint]";
    }
}
