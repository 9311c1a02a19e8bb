package com.torvibex.app.ext.feature_detection.surface;

/**
 * Keys of the flat surface detector's settings (in the parameter map and on the command line).
 */
public class ParamsDefinition {

    /** Size of the cells the surface is grown by (m). */
    public static final String WINDOW = "window";
    /** Largest distance of a surface point from the plane of its cell (m). */
    public static final String MARGIN = "margin";
    /** Largest angle between the plane of a cell and that of the start (degrees). */
    public static final String DIFFANGLE = "diffangle";
    /** Least share of the points of a cell that lie on its plane (%). */
    public static final String PERCENTAGE = "percentage";
    /** True to give every point of the surface, false for one point a cell. */
    public static final String ALLPOINTS = "allpoints";
    /** The point cloud (command line). */
    public static final String SOURCE = "source";
    /** The file the surface points are written to (command line). */
    public static final String TARGET = "target";
    /** A file whose first point is where the surface starts (command line). */
    public static final String USERSELECTION = "selection";

    public static final double WINDOW_DEFAULT = 0.5;
    public static final double MARGIN_DEFAULT = 0.05;
    public static final double DIFFANGLE_DEFAULT = 10.0;
    public static final double PERCENTAGE_DEFAULT = 80.0;
    public static final boolean ALLPOINTS_DEFAULT = true;
    /** Largest distance of the surface from its start (m). */
    public static final double EXTENT_MAX = 25.0;
}
