package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.tool.layout.ItemHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of the parameters that could be applied to the map.
 */
public class ParamsDefinition {

    /**
     * The width of the rectangle on which the road marks should be found
     */
    protected static String SEARCH_MARGIN = "roadmarkdetector.search_margin";

    /**
     * The maximum width of a road mark
     */
    protected static String MAX_WIDTH_MARK = "roadmarkdetector.max_width_mark";

    /**
     * The minimum width of a road mark
     */
    protected static String MIN_WIDTH_MARK = "roadmarkdetector.min_width_mark";

    /**
     * The length of the mini-segments
     */
    protected static String MINISEG_LENGTH = "roadmarkdetector.minseg_length";

    /**
     * The margin of the mini-segments
     */
    protected static String MINISEG_GROUND_MARGIN = "roadmarkdetector.miniseg_ground_margin";

    /**
     * The horizontal step between two road marks.
     */
    protected static String HORIZ_STEP = "roadmarkdetector.horiz_step";

    /**
     * The percentage of the maximum point intensity in order to detect a road mark
     */
    protected static String PERCENT_MAX_INTENSITY = "roadmarkdetector.percent_max_intensity";

    /**
     * The spacial resolution of the original point cloud
     */
    protected static String POINTCLOUD_PIXEL_SIZE = "detector.pointcloud_pixel_size";

    /**
     * The percentage of the maximal number of points in a mini-segment.
     */
    protected static String PERCENT_MAX_PTS = "roadmarkdetector.percent_max_pts";

    /**
     * The maximum number of mini-segments belonging to a dashed road mark
     */
    protected static String MAX_NULLS = "roadmarkdetector.max_nulls";

    /**
     * The maximum distance between two road marks belonging to a solid line
     */
    protected static String MAX_DIST_NULL = "roadmarkdetector.max_dist_null";

    /**
     * The distance to take into account in the creation of the road marks from intensity image
     */
    protected static String DIST_POINTS_LINE = "detector.line_dist_points";

    /**
     * The smoothing distance to be taken into account in the creation of the road marks from intensity image
     */
    protected static String SMOOTHING = "detector.line_smoothing";

    /**
     * A boolean to define if we want to return segments when dashed line is detected
     */
    protected static String RETURN_DASHED_SEGMENTS = "roadmarkdetector.return_dashed_segments";

    /**
     * The code defining the center point of each mini-segment.
     */
    protected static int POINT_OPTION_CENTER = 0;

    /**
     * The code defining the top-left point of each mini-segment.
     */
    protected static int POINT_OPTION_LEFT = 1;

    /**
     * The code defining the top-right point of each mini-segment.
     */
    protected static int POINT_OPTION_RIGHT = 2;

    /**
     * A boolean to define if we want to display the left line of the road marks.
     */
    protected static String PRINT_LEFT_LINE = "roadmarkdetector.print_left_line";

    /**
     * A boolean to define if we want to display the center line of the road marks.
     */
    protected static String PRINT_CENTER_LINE = "roadmarkdetector.print_center_line";

    /**
     * A boolean to define if we want to display the right line of the road marks.
     */
    protected static String PRINT_RIGHT_LINE = "roadmarkdetector.print_right_line";

    /**
     * A boolean to define if we want to use a manual definition of the road mark
     */
    protected static String USE_FIXED_MARK_WIDTH = "roadmarkdetector.use_fixed_mark_width";

    /**
     * The width of the fixed road mark
     */
    protected static String FIXED_MARK_WIDTH = "roadmarkdetector.fixed_mark_width";

    /**
     * A boolean to define if we want to automatically calculate the road mark width.
     */
    protected static String CALCULATED_MARK_WIDTH = "roadmarkdetector.calculated_mark_width";

    /**
     * The number of segments to calculate the width.
     */
    protected static String CALCULATED_N_SEGMENTS = "roadmarkdetector.calculated_n_segments";

    /**
     * The percentage of points used to define the intensity of the road mark.
     */
    protected static String CALCULATED_PERCENT_POINTS = "roadmarkdetector.calculated_percent_points";

    /**
     * The specification of the classification classes applied to be included in the analysis.
     */
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";

    /**
     * The specification of the classification classes applied to be excluded from the analysis.
     */
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    /**
     * A string with the class or list of classes defining the point cloud to analyze.
     */
    protected static String POINT_CLOUD_SELECTION = "detector.point_cloud_selection";

    /**
     * Gets the selectable point options of each mini-segment.
     * @return A list with the center, left and right options.
     */
    protected static List<ItemHolder> getPointOptions() {
        //the list
        List<ItemHolder> options = new ArrayList<ItemHolder>();

        //the parameters
        options.add(new ItemHolder(POINT_OPTION_CENTER, "Center"));
        // Each ItemHolder pairs a POINT_OPTION code with its label. The options are added in code
        // order, center 0, left 1, right 2, so an option's position in the list equals its code.
        // Keep that order if codes are added or changed, since code that reads the list by index
        // relies on it.
        options.add(new ItemHolder(POINT_OPTION_LEFT, "Left"));
        // The codes are non-final statics. Reassigning one elsewhere changes what this list
        // reports, but not the order.
        options.add(new ItemHolder(POINT_OPTION_RIGHT, "Right"));

        //we return the list
        return options;
    }
}
