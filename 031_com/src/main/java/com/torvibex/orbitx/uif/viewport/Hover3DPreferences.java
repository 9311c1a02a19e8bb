/*
 * Reads the "hover" preference package of a PreferenceManager and delivers its values either to
 * registered listeners or through one static getter per key. The constructor registers this object
 * with the manager, and packageChanged for "hover" re-reads the whole package for each listener in
 * both lists. A new listener also gets the current values at once when it is added. Each static
 * getter registers a default with putDefault, reads the key, and returns that same default if any
 * exception occurs. Each literal default is written out in the push method, the getter's
 * putDefault and its catch block, so changing one default means changing every copy.
 */
package com.torvibex.orbitx.uif.viewport;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;

import java.util.ArrayList;
import java.util.List;

public class Hover3DPreferences implements PreferenceManager.ChangeListener {

	/**
	 * Receives thirteen values in one call, in the exact order pushPreferences reads them. The
	 * measure technique value is also sent through ChangeListener2, so a listener implementing
	 * both interfaces receives it twice.
	 */
	public interface ChangeListener {
		/**
		 * 
		 * @param showHover
		 * @param minSize
		 * @param maxSize
		 * @param clusterGapSize
		 * @param minPointCount
		 * @param minCursorDistance
		 * @param transparency
		 * @param showUsedPoints
		 * @param showSearchRadius
		 * @param showPlaneInclination
		 * @param showPointDeviation
		 * @param measureTechnique
		 * @param measureSnapToRidgeOrCorner
		 */
		public abstract void preferencesChanged(boolean showHover,
				int minSize, int maxSize, double clusterGapSize,
				int minPointCount, double minCursorDistance,
				double transparency, boolean showUsedPoints,
				boolean showSearchRadius, boolean showPlaneInclination,
				boolean showPointDeviation, int measureTechnique,
				boolean measureSnapToRidgeOrCorner);
	}

	/**
	 * Receives the ten remaining values in the order pushPreferences2 reads them. It is called
	 * separately from ChangeListener, never in the same call.
	 */
	public interface ChangeListener2 {
		/**
		 * 
		 * @param measureLinearReferencing
		 * @param measureFixedDistanceLength
		 * @param measureCenterZRange
		 * @param boxSizeCenterZRange
		 * @param measureCatenaryStraightLine
		 * @param automaticallyCopyToFeature
		 * @param copyMultipleParts
		 * @param limitToPointCloudSelection
		 * @param focusToFurthestEndOfMeasurement 
		 * @param measureTechnique
		 */
		public abstract void preferencesChanged(
				boolean measureLinearReferencing, double measureFixedDistanceLength,
				boolean measureCenterZRange, double boxSizeCenterZRange,
				boolean measureCatenaryStraightLine, boolean automaticallyCopyToFeature,
				boolean copyMultipleParts, boolean limitToPointCloudSelection,
				boolean focusToFurthestEndOfMeasurement, int measureTechnique);
	}

	/**
	 * Each constant is a key inside the "hover" package. Renaming a string means values stored
	 * under the old name are no longer read, and both the pushed value and the getter fall back to
	 * their defaults.
	 */
	public static final String SHOW_HOVER = "ShowHover";
	public static final String MIN_SIZE = "MinSize";
	public static final String MAX_SIZE = "MaxSize";
	public static final String CLUSTER_GAP_SIZE = "ClusterGapSize";
	public static final String MIN_POINT_COUNT = "MinPointCount";
	public static final String MIN_CURSOR_DISTANCE = "MinCursorDistance";
	public static final String TRANSPARENCY = "Transparency";
	public static final String SHOW_USED_POINTS = "ShowUsedPoints";
	public static final String SHOW_SEARCH_RADIUS = "ShowSearchRadius";
	public static final String SHOW_PLANE_INCLINATION = "ShowPlaneInclination";
	public static final String SHOW_POINT_DEVIATION = "ShowPointDeviation";
	public static final String MEASURE_TECHNIQUE = "MeasureTechnique";
	public static final String MEASURE_LINEAR_REFERENCING = "MeasureLinearReferencing";
	public static final String MEASURE_FIXED_DISTANCE_LENGTH = "MeasureFixedDistanceLength";
	public static final String MEASURE_CENTER_Z_RANGE = "MeasureCenterZRange";
	public static final String MEASURE_BOX_SIZE_CENTER_Z_RANGE = "MeasureBoxSizeCenterZRange";
	public static final String MEASURE_SNAP_TO_RIDGE_OR_CORNER = "MeasureSnapToRidgeOrCorner";
	public static final String MEASURE_CATENARY_STRAIGHT_LINE = "MeasureCatenaryStraightLine";
	public static final String MEASURE_AUTOMATICALLY_COPY_TO_FEATURE = "MeasureAutomaticallyCopyToFeature";
	public static final String MEASURE_COPY_MULTIPLE_PARTS = "MeasureCopyMultipleParts";
	public static final String MEASURE_LIMIT_TO_POINT_CLOUD_SELECTION = "MeasureLimitToPointCloudSelection";
	public static final String MEASURE_FOCUS_TO_FURTHEST_END_OF_MEASUREMENT = "MeasureFocusToFurthestEndOfMeasurement";
	/**
	 * These two defaults are shared by pushPreferences2 and the matching static getters. Every
	 * other default is a literal repeated at each use.
	 */
	public static final double FIXED_DISTANCE_LENGTH = 2.0;
	public static final double BOX_SIZE_CENTER_Z_RANGE = 1.0;
	
	/**
	 * May be null. In that case nothing is registered, listeners can still be added but never
	 * receive values, and every static call made with a null manager falls into its catch block.
	 */
	private PreferenceManager preferenceManager;

	/**
	 * Listeners are called in insertion order and each list is kept separately. The add methods do
	 * not check for duplicates, so a listener added twice is called twice per change.
	 */
	private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	private List<ChangeListener2> changeListeners2 = new ArrayList<ChangeListener2>();

	/**
	 * Registering here is what routes packageChanged events to this object. A null manager skips
	 * the registration quietly.
	 */
	public Hover3DPreferences(PreferenceManager preferenceManager) {
		this.preferenceManager = preferenceManager;
		if (this.preferenceManager != null) {
			this.preferenceManager.addChangeListener(this);
		}
	}

	/**
	 * The new listener receives the current values during this call, before it returns, but only
	 * if the manager and its "hover" package both exist. Otherwise its first values arrive with
	 * the next packageChanged for "hover".
	 */
	public void addChangeListener(ChangeListener changeListener) {
		changeListeners.add(changeListener);
		// Immediately send the current preferences if available
		pushPreferences(changeListener);
	}
	
	/**
	 * List.remove drops only the first matching entry and does nothing if the listener is absent.
	 * A listener added twice must be removed twice.
	 */
	public void removeChangeListener(ChangeListener changeListener) {
		changeListeners.remove(changeListener);
	}
	
	/**
	 * Behaves like addChangeListener, with the same immediate push, but for the second group of
	 * values.
	 */
	public void addChangeListener2(ChangeListener2 changeListener2) {
		changeListeners2.add(changeListener2);
		// Immediately send the current preferences if available
		pushPreferences2(changeListener2);
	}

	public void removeChangeListener2(ChangeListener2 changeListener2) {
		changeListeners2.remove(changeListener2);
	}
	
	/**
	 * Adding or removing packages triggers no push. Listeners are refreshed only through
	 * packageChanged.
	 */
	@Override
	public void packageAdded(PreferenceManager manager, String packageName) {
	}

	@Override
	public void packageRemoved(PreferenceManager manager, String packageName) {
	}

	/**
	 * Push the current preferences to the specified change listener
	 * 
	 * @param changeListener
	 */
	private void pushPreferences(ChangeListener changeListener) {
		// With no manager this returns without calling the listener and without logging.
		if (preferenceManager != null) {
			// The package is fetched again on every push, so the values reflect the manager's
			// state at this moment. A null package skips the call silently.
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			if (preferences != null) {
				// The arguments are positional and must follow the interface's parameter order.
				// Swapping two adjacent booleans or two ints would still compile but hand values
				// to the wrong parameters. The technique default of 9 must stay equal to the one
				// in pushPreferences2 and getMeasureTechnique.
				changeListener.preferencesChanged(
						preferences.getBoolean(SHOW_HOVER, true),
						preferences.getInt(MIN_SIZE, 5),
						preferences.getInt(MAX_SIZE, 25),
						preferences.getDouble(CLUSTER_GAP_SIZE, 0.1),
						preferences.getInt(MIN_POINT_COUNT, 5),
						preferences.getDouble(MIN_CURSOR_DISTANCE, 0.01),
						preferences.getDouble(TRANSPARENCY, 0.6),
						preferences.getBoolean(SHOW_USED_POINTS, false),
						preferences.getBoolean(SHOW_SEARCH_RADIUS, false),
						preferences.getBoolean(SHOW_PLANE_INCLINATION, false),
						preferences.getBoolean(SHOW_POINT_DEVIATION, false),
						preferences.getInt(MEASURE_TECHNIQUE, 9),
						preferences.getBoolean(MEASURE_SNAP_TO_RIDGE_OR_CORNER, false));
				// The log line runs only after the listener returns. If the listener throws, the
				// exception leaves this method, nothing is logged, and packageChanged stops before
				// the remaining listeners.
				Message.print("Hover3DPreferences", "Dispatching change to " + changeListener.getClass().getCanonicalName());
			}
		}
	}

	/**
	 * Push the current preferences to the specified change listener
	 * 
	 * @param changeListener2
	 */
	private void pushPreferences2(ChangeListener2 changeListener2) {
		// As in pushPreferences, a missing manager or package means the listener is simply not
		// called.
		if (preferenceManager != null) {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			if (preferences != null) {
				// The argument order must match ChangeListener2.preferencesChanged. The two double
				// defaults come from the shared constants and not from literals.
				changeListener2.preferencesChanged(
						preferences.getBoolean(MEASURE_LINEAR_REFERENCING, false),
						preferences.getDouble(MEASURE_FIXED_DISTANCE_LENGTH, FIXED_DISTANCE_LENGTH),
						preferences.getBoolean(MEASURE_CENTER_Z_RANGE, false),
						preferences.getDouble(MEASURE_BOX_SIZE_CENTER_Z_RANGE, BOX_SIZE_CENTER_Z_RANGE),
						preferences.getBoolean(MEASURE_CATENARY_STRAIGHT_LINE, false),
						preferences.getBoolean(MEASURE_AUTOMATICALLY_COPY_TO_FEATURE, false),
						preferences.getBoolean(MEASURE_COPY_MULTIPLE_PARTS, false),
						preferences.getBoolean(MEASURE_LIMIT_TO_POINT_CLOUD_SELECTION, false),
						preferences.getBoolean(MEASURE_FOCUS_TO_FURTHEST_END_OF_MEASUREMENT, false),
						preferences.getInt(MEASURE_TECHNIQUE, 9));
				Message.print("Hover3DPreferences", "Dispatching change to " + changeListener2.getClass().getCanonicalName());
			}
		}
	}

	@Override
	public void packageChanged(PreferenceManager manager, String key) {
		// The key argument holds the package name and must be non-null, because calling equals on
		// null throws. Changes to any other package are ignored. For example, a change to "hover"
		// with two ChangeListeners and one ChangeListener2 produces three reads of the package and
		// three calls.
		if (key.equals("hover")) {
			// Push the changes to all listeners
			for (ChangeListener changeListener : changeListeners) {
				// Each listener triggers its own read of the package, so two listeners in the same
				// loop can see different values if the package changes in between.
				pushPreferences(changeListener);
			}
			// Push the changes to all listeners
			for (ChangeListener2 changeListener2 : changeListeners2) {
				// Every ChangeListener has been called before the first ChangeListener2.
				pushPreferences2(changeListener2);
			}
		}
	}

	/**
	 * Changes to single keys are ignored here. Listeners learn about them only if the manager also
	 * reports packageChanged for "hover".
	 */
	@Override
	public void packageKeyChanged(PreferenceManager manager, String packageName,
			String keyName) {
	}
	
	/**
	 * Shared pattern for all static getters: register the default with putDefault, then read the
	 * key without a fallback argument. Any exception is logged and the same default is returned.
	 * For example, a null manager throws NullPointerException at getPackage, so this returns 9. A
	 * null package throws at putDefault, with the same result.
	 */
	public static int getMeasureTechnique(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			// This static path writes a default into the package, which pushPreferences never
			// does. Calling a getter therefore changes package state before the read.
			preferences.putDefault(MEASURE_TECHNIQUE, 9);
			return preferences.getInt(MEASURE_TECHNIQUE);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'measure-technique'");
			return 9;
		}
	}
	
	/**
	 * The default true matches the value pushPreferences uses for SHOW_HOVER.
	 */
	public static boolean showHover(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(SHOW_HOVER, true);
			return preferences.getBoolean(SHOW_HOVER);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'show hover'");
			return true;
		}
	}
	
	/**
	 * The defaults are 5 for the minimum and 25 for the maximum. No code here checks that the
	 * stored minimum is at most the maximum.
	 */
	public static int getMinSize(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MIN_SIZE, 5);
			return preferences.getInt(MIN_SIZE);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'min size'");
			return 5;
		}
	}

	public static int getMaxSize(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MAX_SIZE, 25);
			return preferences.getInt(MAX_SIZE);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'max size'");
			return 25;
		}
	}

	/**
	 * The default 0.1 is repeated in pushPreferences and in the catch block below.
	 */
	public static double getClusterGapSize(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(CLUSTER_GAP_SIZE, 0.1);
			return preferences.getDouble(CLUSTER_GAP_SIZE);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'cluster gap size'");
			return 0.1;
		}
	}

	/**
	 * The default is 5, the same number as MIN_SIZE, but the two keys are independent.
	 */
	public static int getMinPointCount(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MIN_POINT_COUNT, 5);
			return preferences.getInt(MIN_POINT_COUNT);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'min point count'");
			return 5;
		}
	}

	public static double getMinCursorDistance(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MIN_CURSOR_DISTANCE, 0.01);
			return preferences.getDouble(MIN_CURSOR_DISTANCE);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'min cursor distance'");
			return 0.01;
		}
	}

	/**
	 * The default 0.6 matches pushPreferences. No range check is applied to the stored value.
	 */
	public static double getTransparency(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(TRANSPARENCY, 0.6);
			return preferences.getDouble(TRANSPARENCY);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'transparency'");
			return 0.6;
		}
	}

	/**
	 * This and the following boolean getters all default to false, as in the push methods.
	 */
	public static boolean showUsedPoints(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(SHOW_USED_POINTS, false);
			return preferences.getBoolean(SHOW_USED_POINTS);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'show used points'");
			return false;
		}
	}

	public static boolean showSearchRadius(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(SHOW_SEARCH_RADIUS, false);
			return preferences.getBoolean(SHOW_SEARCH_RADIUS);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'show search radius'");
			return false;
		}
	}
	
	public static boolean showPlaneInclination(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(SHOW_PLANE_INCLINATION, false);
			return preferences.getBoolean(SHOW_PLANE_INCLINATION);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'show plane inclination'");
			return false;
		}
	}

	public static boolean showPointDeviation(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(SHOW_POINT_DEVIATION, false);
			return preferences.getBoolean(SHOW_POINT_DEVIATION);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'show point dediation'");
			return false;
		}
	}
	
	/**
	 * This value is delivered to listeners through ChangeListener2, not ChangeListener.
	 */
	public static boolean measureLinearReferencing(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_LINEAR_REFERENCING, false);
			return preferences.getBoolean(MEASURE_LINEAR_REFERENCING);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'measure linear referencing'");
			return false;
		}
	}
	
	/**
	 * The default comes from FIXED_DISTANCE_LENGTH, so the putDefault value and the catch fallback
	 * always agree: 2.0.
	 */
	public static double getFixedDistanceLength(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_FIXED_DISTANCE_LENGTH, FIXED_DISTANCE_LENGTH);
			return preferences.getDouble(MEASURE_FIXED_DISTANCE_LENGTH);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'fixed distance length'");
			return FIXED_DISTANCE_LENGTH;
		}
	}
	
	/**
	 * This flag pairs with getBoxSizeCenterZRange, which reads MEASURE_BOX_SIZE_CENTER_Z_RANGE.
	 * The two are read independently.
	 */
	public static boolean measureCenterZRange(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_CENTER_Z_RANGE, false);
			return preferences.getBoolean(MEASURE_CENTER_Z_RANGE);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'measure center Z-range'");
			return false;
		}
	}
	
	public static boolean measureCatenaryStraightLine(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_CATENARY_STRAIGHT_LINE, false);
			return preferences.getBoolean(MEASURE_CATENARY_STRAIGHT_LINE);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'measure catenary straight line'");
			return false;
		}
	}
	
	public static boolean automaticallyCopyToFeature(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_AUTOMATICALLY_COPY_TO_FEATURE, false);
			return preferences.getBoolean(MEASURE_AUTOMATICALLY_COPY_TO_FEATURE);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'automatically copy to feature'");
			return false;
		}
	}
	
	public static boolean copyMultipleParts(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_COPY_MULTIPLE_PARTS, false);
			return preferences.getBoolean(MEASURE_COPY_MULTIPLE_PARTS);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'copy multiple parts'");
			return false;
		}
	}

	/**
	 * Same pattern. Any exception, including a missing package, yields false.
	 */
	public static boolean limitToPointCloudSelection(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_LIMIT_TO_POINT_CLOUD_SELECTION, false);
			return preferences.getBoolean(MEASURE_LIMIT_TO_POINT_CLOUD_SELECTION);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'limit to point cloud selection'");
			return false;
		}
	}

	/**
	 * The key and the default false match the last boolean pushPreferences2 reads.
	 */
	public static boolean focusToFurthestEndOfMeasurement(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_FOCUS_TO_FURTHEST_END_OF_MEASUREMENT, false);
			return preferences.getBoolean(MEASURE_FOCUS_TO_FURTHEST_END_OF_MEASUREMENT);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'focus to furthest end of measurement'");
			return false;
		}
	}

	
	/**
	 * The default comes from BOX_SIZE_CENTER_Z_RANGE, giving 1.0 both as the registered default
	 * and on failure.
	 */
	public static double getBoxSizeCenterZRange(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_BOX_SIZE_CENTER_Z_RANGE, BOX_SIZE_CENTER_Z_RANGE);
			return preferences.getDouble(MEASURE_BOX_SIZE_CENTER_Z_RANGE);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'box size center Z-range'");
			return BOX_SIZE_CENTER_Z_RANGE;
		}
	}
	
	/**
	 * Reads MEASURE_SNAP_TO_RIDGE_OR_CORNER, which pushPreferences sends as its last argument,
	 * with the same default false.
	 */
	public static boolean useSnapToRidgeOrCorner(PreferenceManager preferenceManager) {
		try {
			PreferencePackage preferences = preferenceManager.getPackage("hover");
			preferences.putDefault(MEASURE_SNAP_TO_RIDGE_OR_CORNER, false);
			return preferences.getBoolean(MEASURE_SNAP_TO_RIDGE_OR_CORNER);
		}
		catch (Exception e) {
			Message.printError("Hover3DPreferences", e, "Error while get 'snap to ridge or corner'");
			return false;
		}
	}
	
}
