/*
 * Bundles the settings of a closest-photo search: which photo kinds to return, the growing radii
 * to try, how candidates are ranked, optional direction, tag and time filters, and where the
 * search is centred. createForRenderMode derives a set from the render mode and the workspace
 * sorting choices, and createForView adds the viewer's oblique direction. applyOverrides lets
 * properties replace the search center and algorithm, and copy gives a separate object to adjust
 * further.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import java.util.Properties;

public class FindClosestPhotoParameters {

    // Constants
    public static final int[] SearchDistancesStreetlevel = new int[]{3, 9, 27, 81, 243, 729};
    /**
     * Aerial radii double from 25 to 12800, while street-level radii triple from 3 to 729; both
     * lists are ascending.
     */
    public static final int[] SearchDistancesAerial = new int[]{25, 50, 100, 200, 400, 800, 1600, 3200, 6400, 12800};

    /**
     * Closest photo determined by similar pixel coordinates.
     */
    public static int FIND_CLOSER_PHOTO_PIXEL_DISTANCE = 1;

    /**
     * Closest photo determined by (2D) spatial distance from view/focus.
     */
    public static int FIND_CLOSER_PHOTO_SPATIAL_DISTANCE = 3;

    /**
     * Closest photo determined by angular closeness to the current view/focus direction.
     */
    public static int FIND_CLOSER_PHOTO_ANGULAR_DISTANCE = 4;

    /**
     * These are the values accepted in searchCenter; the constructor picks the focus value.
     */
    public static String SEARCH_CENTER_FOCUS = "focus";
    public static String SEARCH_CENTER_FOCUS_AND_VIEW = "focus_and_view";
    public static String SEARCH_CENTER_VIEW = "view";

    /**
     * Left null by the constructor and by createForRenderMode.
     */
    public CRSCoordinate viewPosition = null;
    public boolean returnSphericals = false;
    public boolean returnPlanars = false;
    /**
     * Iteratively extend searching radius until at least x photos are found.
     */
    public int minPhotos = 0;
    /**
     * Minimum search radius.
     */
    public int minDistance2D = 0;
    /**
     * Maximum number of relevant photos.
     */
    public int relevantPhotosMax = 10;
    /**
     * Defines iterative radius test.
     */
    public int[] searchDistances2D = SearchDistancesStreetlevel;
    /**
     * Defines how to scan the growing iterative radius defined through searchDistances2D.
     */
    public int findCloserPhotoAlgorithm = FIND_CLOSER_PHOTO_SPATIAL_DISTANCE;
    public String directionFilter = null;
    public String tagFilter = null;
    public TimePeriod timeFilter = null;
    /**
     * Search center mode, one of the SEARCH_CENTER_* values.
     */
    public String searchCenter;
    /**
     * Do not return photo objects which do not have 'current focus' in their image frame.
     */
    public boolean requireFocusVisible = false;
    /**
     * Hint for Streetlevel images.
     */
    public boolean isStreetlevel = false;
    /**
     * Used when filter is applied on group resources, indicate that group and children must verify filter condition.
     */
    public boolean tagFilterApplyOnResourceGroupChildren = false;
    /**
     * Used when filter is applied on group resources, indicate that group and children must verify filter condition.
     */
    public boolean timeFilterApplyOnResourceGroupChildren = false;

    /**
     * Creates a copy.
     */
    public FindClosestPhotoParameters copy() {
        // The copy is shallow: the searchDistances2D array, viewPosition and timeFilter are shared
        // with the source, so changing an element of that array affects both objects.
        FindClosestPhotoParameters p = new FindClosestPhotoParameters();
        p.viewPosition = viewPosition;
        p.returnSphericals = returnSphericals;
        p.returnPlanars = returnPlanars;
        p.minPhotos = minPhotos;
        p.minDistance2D = minDistance2D;
        p.relevantPhotosMax = relevantPhotosMax;
        p.searchDistances2D = searchDistances2D;
        p.findCloserPhotoAlgorithm = findCloserPhotoAlgorithm;
        p.directionFilter = directionFilter;
        p.tagFilter = tagFilter;
        p.timeFilter = timeFilter;
        p.requireFocusVisible = requireFocusVisible;
        p.isStreetlevel = isStreetlevel;
        p.tagFilterApplyOnResourceGroupChildren = tagFilterApplyOnResourceGroupChildren;
        p.timeFilterApplyOnResourceGroupChildren = timeFilterApplyOnResourceGroupChildren;
        p.searchCenter = searchCenter;
        return (p);
    }

    /**
     * Print to string.
     */
    @Override
    public String toString() {
        // The trace leaves out viewPosition, searchCenter and both ApplyOnResourceGroupChildren
        // flags.
        StringBuilder s = new StringBuilder();
        s.append("FindClosestPhotoParameters[");
        s.append("returnSphericals=" + returnSphericals + ",");
        s.append("returnPlanars=" + returnPlanars + ",");
        s.append("minPhotos=" + minPhotos + ",");
        s.append("minDistance2D=" + minDistance2D + ",");
        s.append("relevantPhotosMax=" + relevantPhotosMax + ",");
        s.append("searchDistances2D=" + formatIntArray(searchDistances2D) + ",");
        s.append("findCloserPhotoAlgorithm=" + findCloserPhotoAlgorithm + ",");
        s.append("directionFilter=" + directionFilter + ",");
        s.append("tagFilter=" + tagFilter + ",");
        s.append("timeFilter=" + timeFilter + ",");
        s.append("requireFocusVisible=" + requireFocusVisible + ",");
        s.append("isStreetlevel=" + isStreetlevel);
        s.append("]");
        return (s.toString());
    }

    /**
     * Formats int array for traces.
     */
    private static String formatIntArray(int[] list) {
        // Each entry becomes its decimal text before joining, so {3, 9, 27} prints as [3,9,27].
        String[] l = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            l[i] = "" + list[i];
        }
        return ("[" + Strings.join(l, ",") + "]");
    }

    /**
     * Constructor.
     */
    public FindClosestPhotoParameters() {
        // Field initializers run first, so a new object starts with the spatial algorithm,
        // street-level radii, at most 10 relevant photos and a focus-centred search.
        searchCenter = SEARCH_CENTER_FOCUS;
    }

    public void applyOverrides(Properties overrides) {
        if (overrides != null) {
            // Only keys that are present change a field; an absent key leaves the current value.
            if (overrides.getProperty("searchCenter", null) != null) {
                searchCenter = overrides.getProperty("searchCenter");
            }
            if (overrides.getProperty("findCloserPhotoAlgorithm", null) != null) {
                // The current algorithm is passed to Numbers.getInteger as the fallback for the
                // property text.
                findCloserPhotoAlgorithm = Numbers.getInteger(overrides.getProperty("findCloserPhotoAlgorithm"), findCloserPhotoAlgorithm);
            }
        }
    }

    /**
     * Creates FindClosestPhotoParameters for a render mode.
     */
    public static FindClosestPhotoParameters createForRenderMode(M3DWorkspace workspace, String renderMode) {
        FindClosestPhotoParameters parameters = new FindClosestPhotoParameters();
        // The three planar modes need the focus in frame and return planars only; uav also asks
        // for at least 3 photos.
        if (Strings.equals(renderMode, "photo_streetlevel") || Strings.equals(renderMode, "photo_uav") || Strings.equals(renderMode, "photo_oblique")) {
            parameters.requireFocusVisible = true;
            parameters.returnSphericals = false;
            parameters.returnPlanars = true;
            if (Strings.equals(renderMode, "photo_uav")) {
                parameters.minPhotos = 3;
                // Sorting for uav, oblique and street-level each comes from its own workspace
                // setting.
                parameters.findCloserPhotoAlgorithm = workspace.getPlanarUAVSortingMethod();
            }
            if (Strings.equals(renderMode, "photo_oblique")) {
                parameters.findCloserPhotoAlgorithm = workspace.getPlanarObliqueSortingMethod();
            }
        }
        if (Strings.equals(renderMode, "photo_spherical")) {
            parameters.requireFocusVisible = false;
            parameters.returnSphericals = true;
            parameters.returnPlanars = false;
        }
        // Aerial modes switch to the doubling radii.
        if (Strings.equals(renderMode, "photo_uav") || Strings.equals(renderMode, "photo_oblique")) {
            parameters.searchDistances2D = SearchDistancesAerial;
        }
        // This check runs after the aerial one, so any mode that RenderModes counts as
        // street-level ends up with street-level radii and the hint set.
        if (RenderModes.isStreetlevelPhotoMode(renderMode)) {
            parameters.isStreetlevel = true;
            parameters.searchDistances2D = SearchDistancesStreetlevel;
        }
        if (Strings.equals(renderMode, "photo_streetlevel")) {
            parameters.findCloserPhotoAlgorithm = workspace.getPlanarStreetlevelSortingMethod();
        }
        // Oblique keeps the constructor's focus center, and every other mode, unknown ones
        // included, takes the workspace search center mode. For example, photo_uav ends with
        // planars only, focus required, minPhotos 3, workspace UAV sorting, aerial radii unless
        // RenderModes treats it as street-level, and the workspace center.
        if (Strings.equals(renderMode, "photo_oblique") == false) {
            parameters.searchCenter = workspace.getSearchCenterMode();
        }
        return (parameters);
    }

    /**
     * Creates FindClosestPhotoParameters for view mode.
     */
    public static FindClosestPhotoParameters createForView(M3DWorkspace workspace, MapViewer mapViewer) {
        FindClosestPhotoParameters p = FindClosestPhotoParameters.createForRenderMode(workspace, mapViewer.getRenderMode());
        // For oblique viewing, the direction filter is read from the viewer's ObliqueDirection
        // property.
        if (mapViewer != null && Strings.equals(mapViewer.getRenderMode(), "photo_oblique")) {
            p.directionFilter = (String) mapViewer.getProperty("ObliqueDirection");
        }
        return (p);
    }
}
