package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

/**
 * The messages given with an annotation that could not be converted.
 */
public class ErrorMessages {

    /** Points were found along the ray of the pixel, but no object. */
    public static final String NO_CLUSTERS = "No object found: the points along the pixel ray form no cluster.";

    /** No object lies within the largest search distance. */
    public static final String NO_OBJECT_IN_DISTANCE = "No object found within the search distance.";

    /** The photo of the annotation has no projection. */
    public static final String NO_PHOTO = "The photo of the annotation was not found.";

    /** The pixel bounds see no points. */
    public static final String NO_POINTS_IN_BOUNDS = "No points seen inside the pixel bounds.";
}
