package com.torvibex.app.ext.feature_detection.geo_calibration;

/**
 * Definition of the parameters of the geo-calibration: the keys of the calibration settings and
 * the command line arguments.
 */
public class ParamsDefinition {

    /** The width of a calibration mark (m). */
    protected static String MARK_WIDTH = "geocalibration.mark_width";
    /** The height (length) of a calibration mark (m). */
    protected static String MARK_HEIGHT = "geocalibration.mark_height";
    /** The radius around a calibration point in which its mark is searched (m). */
    protected static String NEIGHBOURHOOD = "geocalibration.neighbourhood";
    /** The lowest intensity of the points of a valid mark. */
    protected static String REFLECTIVITY_THRESHOLD = "geocalibration.reflectivity_threshold";
    /** The number of points inside a mark above which its quality is not lowered. */
    protected static String REF_NUM_PTS_INSIDE = "geocalibration.reference_points_inside";

    /** Argument: the point cloud. */
    protected static String SOURCE = "source";
    /** Argument: the vector file of the calibration points. */
    protected static String CALIBRATIONPTS = "calibrationpoints";
    /** Argument: the file the calibrated marks are written to. */
    protected static String TARGET = "target";
}
