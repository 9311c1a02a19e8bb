package com.torvibex.app.ext.photolocator.util.kml.geometry;

import com.torvibex.app.ext.photolocator.util.kml.KMLObject;

/**
 * A KML geometry, held by a placemark.
 */
public abstract class Geometry extends KMLObject {
}
