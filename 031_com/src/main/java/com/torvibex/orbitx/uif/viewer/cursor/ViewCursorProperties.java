package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;

/**
 * 
 * Measure widget properties.
 * 
 */
public final class ViewCursorProperties implements Hover3DPreferences.ChangeListener {
	/** POINT CLOUD MEASURE - Measure the closest point. */
	public final static int MEASURE_TYPE_CLOSEST_POINT = 0;

	/**
	 * POINT CLOUD MEASURE - Compute the intersection with a horizontal plane of the current
	 * elevation.
	 */
	public final static int MEASURE_TYPE_FLAT_SURFACE_INTERSECTION = 1;

	/**
	 * POINT CLOUD MEASURE - Searches the ridges and corners intersection. A set of planes are
	 * created from ridges and corners and the closest intersection of these planes is chosen.
	 */
	public final static int MEASURE_TYPE_RIDGES_CORNERS_INTERSECTION = 2;

	/**
	 * POINT CLOUD MEASURE - Search the ground using the DEM and project the picked point to this
	 * ground point.
	 */
	public final static int MEASURE_TYPE_DEM_INTERSECTION = 3;

	/**
	 * POINT CLOUD MEASURE - Search the ground using the DEM and project the picked point to this
	 * vertical line intersection.
	 */
	public final static int MEASURE_TYPE_FORWARD_INTERSECTION = 4;

	/**
	 * POINT CLOUD MEASURE - Create a set of surfaces planes (ortho to the navigation plane) to
	 * compute the intersection to the surface.
	 */
	public final static int MEASURE_TYPE_REFERENCE_PLANES_INTERSECTION = 5;

	/**
	 * POINT CLOUD MEASURE - Use classified points to compute the intersection with a
	 * ground/horizontal plane.
	 */
	public final static int MEASURE_TYPE_GROUND_SURFACE_INTERSECTION = 6;

	/**
	 * Selects the position of the nearest intersection with a mesh.
	 */
	public final static int MEASURE_TYPE_MESH_INTERSECTION = 7;

	/** Displays a mark above the point in the azimuth up vector direction. */
	public final static int MEASURE_TYPE_FLOATING_MARK = 8;

	/** Displays a 3D measurement mark above the point in the azimuth up vector direction. */
	public final static int MEASURE_TYPE_3D_MEASUREMENT = 9;

	/** Default, Is Hover visible. */
	public final static boolean DEFAULT_SHOW_HOVER = true;

	/** Default, minimum Hover size. */
	public final static int DEFAULT_MIN_SIZE = 5;

	/** Default, maximum Hover size. */
	public final static int DEFAULT_MAX_SIZE = 25;

	/** Default, maximum distance between elements in Search Area. */
	public final static double DEFAULT_CLUSTER_GAP_SIZE = 0.1;

	/** Default, minimum number of points in Search Area. */
	public final static int DEFAULT_MIN_POINT_COUNT = 5;

	/** Default, minimum distance between Cursor center and candidate points. */
	public final static double DEFAULT_MIN_CURSOR_DISTANCE = 0.01;

	/** Default, Hover Color. */
	public final static Color DEFAULT_COLOR = Color.YELLOW;

	/** Default, Hover transparency. */
	public final static double DEFAULT_TRANSPARENCY = 0.6;

	/** Default, visibility of points used to measure. */
	public final static boolean DEFAULT_SHOW_USED_POINTS = false;

	/** Default, visibility of search area. */
	public final static boolean DEFAULT_SHOW_SEARCH_RADIUS = false;

	/** Default, visibility of reference plane inclination. */
	public final static boolean DEFAULT_SHOW_PLANE_INCLINATION = false;

	/** Default, visibility of dot product between the parent surface plane and the normal vector. */
	public final static boolean DEFAULT_SHOW_POINT_DEVIATION = false;

	/** Default, measure technique. */
	public final static int DEFAULT_MEASURE_TECHNIQUE = MEASURE_TYPE_3D_MEASUREMENT;

	/** Default, Snap to ridges and corners. */
	public final static boolean DEFAULT_SNAP_TO_RIDGE_OR_CORNER = false;

	/** Is Hover visible. */
	private boolean visible = true;

	/** Minimum Hover size. */
	private int minimumSize = DEFAULT_MIN_SIZE;

	/** Maximum Hover size. */
	private int maximumSize = DEFAULT_MAX_SIZE;

	/** Maximum distance between elements in Search Area. */
	private double clusterGapSize = DEFAULT_CLUSTER_GAP_SIZE;

	/** Minimum number of points in Search Area. */
	private int minimumPointCount = DEFAULT_MIN_POINT_COUNT;

	/** Minimum distance between cursor center and candidate points. */
	private double minimumCursorDistance = DEFAULT_MIN_CURSOR_DISTANCE;

	/** Hover Color. */
	private Color color = DEFAULT_COLOR;

	/** Hover transparency. */
	private double transparency = DEFAULT_TRANSPARENCY;

	/** Display points used to measure. */
	private boolean showPoints = DEFAULT_SHOW_USED_POINTS;

	/** Display search area. */
	private boolean showSearchArea = DEFAULT_SHOW_SEARCH_RADIUS;

	/** Closest Point technique. */
	private boolean snap = false;

	/** Ridges and Corners technique. */
	private boolean cursorGeometry = false;

	/** Display reference plane inclination. */
	private boolean showPlaneInclination = true;

	/** Display point deviation. */
	private boolean showPointDeviation = true;

	/** Measure technique. */
	private int measureTechnique = DEFAULT_MEASURE_TECHNIQUE;

	/** Snap to ridges and corners. */
	private boolean snapToRidgeOrCorner = false;

	/** Builds a default view cursor properties container. */
	public ViewCursorProperties() {
	}

	/**
	 * Checks if the Hover is visible.
	 * 
	 * @return true if visible, false if not
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Sets the Hover visibility.
	 * 
	 * @param visible
	 *            is visible
	 */
	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns the minimum Hover size in pixels.
	 * 
	 * @return the minimum Hover size in pixels
	 */
	public final int getMinimumSize() {
		return minimumSize;
	}

	/**
	 * Sets the minimum Hover size in pixels.
	 * 
	 * @param minimumSize
	 *            the minimum Hover size in pixels
	 */
	public final void setMinimumSize(int minimumSize) {
		// Not compared with the maximum size. Keeping the minimum at or below the maximum is up to
		// the caller.
		this.minimumSize = minimumSize;
	}

	/**
	 * Returns the maximum Hover size in pixels.
	 * 
	 * @return the maximum Hover size in pixels
	 */
	public final int getMaximumSize() {
		return maximumSize;
	}

	/**
	 * Sets the maximum Hover size in pixels.
	 * 
	 * @param maximumSize
	 *            the maximum Hover size in pixels
	 */
	public final void setMaximumSize(int maximumSize) {
		// Not compared with the minimum size either, so the two setters can be called in any
		// order.
		this.maximumSize = maximumSize;
	}

	/**
	 * Returns the maximum distance between elements in Search Area.
	 * 
	 * @return the maximum distance between elements in Search Area
	 */
	public final double getClusterGapSize() {
		return clusterGapSize;
	}

	/**
	 * Sets the maximum distance between elements in Search Area.
	 * 
	 * @param clusterGapSize
	 *            the maximum distance between elements in Search Area
	 */
	public final void setClusterGapSize(double clusterGapSize) {
		// Zero or negative gaps are not rejected.
		this.clusterGapSize = clusterGapSize;
	}

	/**
	 * Returns the minimum number of points in Search Area.
	 * 
	 * @return the minimum number of points in Search Area
	 */
	public final int getMinimumPointCount() {
		return minimumPointCount;
	}

	/**
	 * Sets the minimum number of points in Search Area.
	 * 
	 * @param minimumPointCount
	 *            the minimum number of points in Search Area
	 */
	public final void setMinimumPointCount(int minimumPointCount) {
		// Zero or negative counts are not rejected.
		this.minimumPointCount = minimumPointCount;
	}

	/**
	 * Returns the minimum distance between cursor center and candidate points.
	 * 
	 * @return the minimum distance between cursor center and candidate points
	 */
	public final double getMinimumCursorDistance() {
		return minimumCursorDistance;
	}

	/**
	 * Sets the minimum distance between cursor center and candidate points.
	 * 
	 * @param minimumCursorDistance
	 *            the minimum distance between cursor center and candidate points
	 */
	public final void setMinimumCursorDistance(double minimumCursorDistance) {
		this.minimumCursorDistance = minimumCursorDistance;
	}

	/**
	 * Returns the Hover Color.
	 * 
	 * @return the Hover Color
	 */
	public final Color getColor() {
		return color;
	}

	/**
	 * Sets the Hover Color.
	 * 
	 * @param color
	 *            the Hover Color.
	 */
	public final void setColor(Color color) {
		// A null is stored as given. There is no fallback to DEFAULT_COLOR here.
		this.color = color;
	}

	/**
	 * Returns the Hover transparency, between 0 and 1.
	 * 
	 * @return the Hover transparency, between 0 and 1
	 */
	public final double getTransparency() {
		return transparency;
	}

	/**
	 * Sets the Hover transparency, between 0 and 1.
	 * 
	 * @param transparency
	 *            the Hover transparency, between 0 and 1
	 */
	public final void setTransparency(double transparency) {
		// Stored unclamped. The 0 to 1 range is kept only if callers keep it.
		this.transparency = transparency;
	}

	/**
	 * Checks if points used to measure are displayed.
	 * 
	 * @return true if points used to measure are displayed.
	 */
	public final boolean getShowPoints() {
		return showPoints;
	}

	/**
	 * Display points used to measure.
	 * 
	 * @param showPoints
	 *            true to display points used to measure
	 */
	public final void setShowPoints(boolean showPoints) {
		this.showPoints = showPoints;
	}

	/**
	 * Checks if search area is displayed.
	 * 
	 * @return true if search area is displayed.
	 */
	public final boolean getShowSearchArea() {
		return showSearchArea;
	}

	/**
	 * Display search area.
	 * 
	 * @param showSearchArea
	 *            true to display search area.
	 */
	public final void setShowSearchArea(boolean showSearchArea) {
		this.showSearchArea = showSearchArea;
	}

	/**
	 * Checks if snapping technique is used.
	 * 
	 * @return true if snapping technique is used.
	 */
	public final boolean getSnap() {
		return snap;
	}

	/**
	 * Sets the snapping technique.
	 * 
	 * @param snap
	 *            true to activate snapping technique.
	 */
	public final void setSnap(boolean snap) {
		// preferencesChanged overwrites this flag from the measure technique, so a value set here
		// lasts only until the next preference change.
		this.snap = snap;
	}

	/**
	 * Checks if cursor geometry technique is used.
	 * 
	 * @return true if cursor geometry technique is used.
	 */
	public final boolean getCursorGeometry() {
		return cursorGeometry;
	}

	/**
	 * Sets the cursor geometry to compute the intersection with the geometry.
	 * 
	 * @param cursorGeometry
	 *            true to activate cursor geometry technique.
	 */
	public final void setCursorGeometry(boolean cursorGeometry) {
		// Like snap, this flag is overwritten by preferencesChanged from the measure technique.
		this.cursorGeometry = cursorGeometry;
	}

	/**
	 * Checks if plane inclination is displayed.
	 * 
	 * @return true if plane inclination is displayed.
	 */
	public final boolean getShowPlaneInclination() {
		return showPlaneInclination;
	}

	/**
	 * Display reference plane inclination.
	 * 
	 * @param showPlaneInclination
	 *            true to display reference plane inclination.
	 */
	public final void setShowPlaneInclination(boolean showPlaneInclination) {
		this.showPlaneInclination = showPlaneInclination;
	}

	/**
	 * Checks if point inclination and neighbor points are displayed.
	 * 
	 * @return true if point inclination and neighbor points are displayed.
	 */
	public final boolean getShowPointDeviation() {
		return showPointDeviation;
	}

	/**
	 * Display point deviation and neighborhood to analyze the topology.
	 * 
	 * @param showPointDeviation
	 *            true to display point deviation.
	 */
	public final void setShowPointDeviation(boolean showPointDeviation) {
		this.showPointDeviation = showPointDeviation;
	}

	/**
	 * Returns the measure technique.
	 * 
	 * @return the measure technique.
	 */
	public final int getMeasureTechnique() {
		return measureTechnique;
	}

	/**
	 * Sets the measure technique.
	 * 
	 * @param measureTechnique
	 *            the measure technique.
	 */
	public final void setMeasureTechnique(int measureTechnique) {
		// Any int is stored without a range check. The static predicates and getMeasureLabel treat
		// a value outside 0 to 9 as matching no technique.
		this.measureTechnique = measureTechnique;
	}

	/**
	 * Checks if Snap to ridge or corner mode is activated.
	 * 
	 * @return true if Snap to ridge or corner mode is activated.
	 */
	public final boolean getSnapToRidgeOrCorner() {
		return snapToRidgeOrCorner;
	}

	/**
	 * Sets if the mouse will be snapped to the nearest ridge or corner;
	 * 
	 * @param snapToRidgeOrCorner
	 *            if true, the mouse will be snapped.
	 */
	public final void setSnapToRidgeOrCorner(boolean snapToRidgeOrCorner) {
		// Set independently of the technique, so it can be true while the technique is something
		// other than ridges and corners.
		this.snapToRidgeOrCorner = snapToRidgeOrCorner;
	}

	/**
	 * Returns true if the measure technique is "Closest Point".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "Closest Point".
	 */
	public static boolean isClosestPoint(int measureTechnique) {
		// Static, so a raw technique code can be tested without an instance.
		return measureTechnique == MEASURE_TYPE_CLOSEST_POINT;
	}

	/**
	 * Returns true if the measure technique is "Flat Surface Intersection".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "Flat Surface Intersection".
	 */
	public static boolean isFlatSurfaceIntersection(int measureTechnique) {
		return measureTechnique == MEASURE_TYPE_FLAT_SURFACE_INTERSECTION;
	}

	/**
	 * Returns true if the measure technique is "Ridges and Corners Intersection".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "Ridges and Corners Intersection".
	 */
	public static boolean isRidgesAndCornersIntersection(int measureTechnique) {
		return measureTechnique == MEASURE_TYPE_RIDGES_CORNERS_INTERSECTION;
	}

	/**
	 * Returns true if the measure technique is "DEM Intersection".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "DEM Intersection".
	 */
	public static boolean isDEMIntersection(int measureTechnique) {
		return measureTechnique == MEASURE_TYPE_DEM_INTERSECTION;
	}

	/**
	 * Returns true if the measure technique is "Forward Intersection".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "Forward Intersection".
	 */
	public static boolean isForwardIntersection(int measureTechnique) {
		return measureTechnique == MEASURE_TYPE_FORWARD_INTERSECTION;
	}

	/**
	 * Returns true if the measure technique is "Reference Planes Intersection".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "Reference Planes Intersection".
	 */
	public static boolean isReferencePlanesIntersection(int measureTechnique) {
		return measureTechnique == MEASURE_TYPE_REFERENCE_PLANES_INTERSECTION;
	}

	/**
	 * Returns true if the measure technique is "Ground Surface Intersection".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "Ground Surface Intersection".
	 */
	public static boolean isGroundSurfaceIntersection(int measureTechnique) {
		return measureTechnique == MEASURE_TYPE_GROUND_SURFACE_INTERSECTION;
	}

	/**
	 * Returns true if the measure technique is "Mesh Intersection".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "Mesh Intersection".
	 */
	public static boolean isMeshIntersection(int measureTechnique) {
		return measureTechnique == MEASURE_TYPE_MESH_INTERSECTION;
	}

	/**
	 * Returns true if the measure technique is "Floating Mark".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "Floating Mark".
	 */
	public static boolean isFloatingMark(int measureTechnique) {
		return measureTechnique == MEASURE_TYPE_FLOATING_MARK;
	}

	/**
	 * Returns true if the measure technique is "3D Measurement".
	 * 
	 * @param measureTechnique The measure technique value.
	 * @return true if the measure technique is "3D Measurement".
	 */
	public static boolean is3DMeasurement(int measureTechnique) {
		return measureTechnique == MEASURE_TYPE_3D_MEASUREMENT;
	}

	/**
	 * @param measureTechnique The measure technique value.
	 * 
	 * @return Label associated to the measure technique.
	 */
	public static String getMeasureLabel(int measureTechnique) {
		// The codes are distinct, so the order of these tests does not change the result. Each
		// call pairs a resource key with an English label as the second argument.
		if (is3DMeasurement(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.3d_measurement", "3D Measurement");
		} else if (isMeshIntersection(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.mesh_intersection",
					"Mesh Intersection");
		} else if (isClosestPoint(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.closest_point",
					"Point Cloud Closest Point");
		} else if (isFlatSurfaceIntersection(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.flat_surface_intersection",
					"Point Cloud Flat Surface Intersection");
		} else if (isRidgesAndCornersIntersection(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.ridges_corners",
					"Point Cloud Ridges and Corners");
		} else if (isDEMIntersection(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.dem_intersection",
					"DEM Intersection");
		} else if (isForwardIntersection(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.forward_intersection",
					"Forward Intersection");
		} else if (isReferencePlanesIntersection(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.reference_planes_intersection",
					"Reference Planes Intersection");
		} else if (isGroundSurfaceIntersection(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.ground_surface_intersection",
					"Ground Surface Intersection");
		} else if (isFloatingMark(measureTechnique)) {
			return Settings.getLanguage("torvibex.preferences.hover.floating_mark", "Floating Mark");
		} else {
			// Any code outside 0 to 9 gives an empty string rather than null.
			return "";
		}
	}

	/**
	 * Applies a full set of hover preferences in one call. Color is not among the arguments, so
	 * whatever setColor stored is kept. Snap and cursor geometry are not passed in either; they
	 * are derived from the measure technique.
	 */
	@Override
	public final void preferencesChanged(boolean visible, int minimumSize, int maximumSize,
			double clusterGapSize, int minimumPointCount, double minimumCursorDistance,
			double transparency, boolean showPoints, boolean showSearchArea,
			boolean showPlaneInclination, boolean showPointDeviation, int measureTechnique,
			boolean snapToRidgeOrCorner) {
		// Nothing is cross-checked here. A minimum size above the maximum, or a transparency
		// outside 0 to 1, is stored as given.
		setVisible(visible);
		setMinimumSize(minimumSize);
		setMaximumSize(maximumSize);
		setClusterGapSize(clusterGapSize);
		setMinimumPointCount(minimumPointCount);
		setMinimumCursorDistance(minimumCursorDistance);
		setTransparency(transparency);
		setShowPoints(showPoints);
		setShowSearchArea(showSearchArea);
		setShowPlaneInclination(showPlaneInclination);
		setShowPointDeviation(showPointDeviation);
		// Snap is true only for technique 0 (closest point), and cursor geometry only for
		// technique 2 (ridges and corners). With technique 9 both become false; with technique 2,
		// snap is false and cursor geometry is true. Every setter here is a plain assignment, so
		// setting these before the technique itself does not change the result.
		setSnap(isClosestPoint(measureTechnique));
		setCursorGeometry(isRidgesAndCornersIntersection(measureTechnique));
		setMeasureTechnique(measureTechnique);
		setSnapToRidgeOrCorner(snapToRidgeOrCorner);
	}
}
