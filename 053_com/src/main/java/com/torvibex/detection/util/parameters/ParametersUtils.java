/*
 * Turns detector settings into typed values with fixed defaults. One method parses a
 * comma-separated list of class ids and ranges into a deduplicated array. The others each read a
 * single key, either from the request parameters PropertiesUtils returns for a detector feature
 * type or from a parameter map the caller passes in. A missing map or key returns the default
 * directly; otherwise the value's text is parsed by Numbers, with the same default passed as
 * fallback. Nothing is cached, so every call looks the parameters up again.
 */
package com.torvibex.detection.util.parameters;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import java.util.ArrayList;
import java.util.TreeMap;

public class ParametersUtils {

    /**
     * Get an array with the class ids to use to classify
     */
    public static Integer[] getClassificationClasses(String classIDs) {
        //
        // Check
        //
        if(classIDs == null || classIDs.trim().length() == 0) {
            // Null, empty or blank input means no classification classes, signalled by null rather
            // than an empty array.
            return null;
        }

        //
        // Split the string
        //
        String[] groups = Strings.split(classIDs, ",");
        // Groups are separated by commas; each group is either one id or a min-max range.
        if(groups == null || groups.length == 0) {
            return null;
        }

        //
        // Read values
        //
        ArrayList<Integer> values = new ArrayList<Integer>();
        // Example: "1, 3-5, 3" gives the groups 1, 3-5 and 3. The 1 is added, the range adds 5, 4
        // and 3 in that order, and the last 3 is already present, so the result is [1, 5, 4, 3],
        // in insertion order rather than sorted.
        for(int i=0; i<groups.length; i++) {
            //
            // Get group
            //
            String group = groups[i].trim();

            //
            // Split the group
            //
            String[] range = Strings.split(group, "-");
            if(range == null || range.length == 0) {
                // A group that splits into nothing is skipped.
                continue;
            }

            //
            // Add single value
            //
            if(range.length == 1) {
                int value;
                // -1 is passed as the fallback, so non-numeric text is dropped by the check below,
                // as is any negative id.
                value = Numbers.getInteger(range[0].trim(), -1);
                if(value < 0) {
                    continue;
                }
                // Duplicates are skipped, so each id appears only once in the result.
                if(!values.contains(value)) {
                    values.add(value);
                }
                continue;
            }

            //
            // Add values of range
            //
            if(range.length == 2) {
                // Both bounds use -1 as fallback, so an unreadable bound fails the check below.
                int minValue = Numbers.getInteger(range[0].trim(), -1);
                int maxValue = Numbers.getInteger(range[1].trim(), -1);
                // Ranges with equal or reversed bounds, such as 4-4 or 5-3, are ignored entirely
                // rather than treated as one id or swapped.
                if(minValue < 0 || maxValue < 0 || maxValue <= minValue) {
                    continue;
                }
                // Ids are added from the top of the range down, including both bounds; 3-5 adds 5,
                // 4, 3.
                for(int j=maxValue; j>=minValue; j--) {
                    if(!values.contains(j)) {
                        values.add(j);
                    }
                }
                // Groups that split into three or more parts match neither case and are skipped
                // without notice.
                continue;
            }
        }

        //
        // Create class ids array
        //
        if(values.size() == 0) {
            // If every group was rejected the result is null, the same as for blank input.
            return null;
        }

        //
        // Return class ids array
        //
        return values.toArray(new Integer[]{});
    }

    /**
     * Get the number of lines used by the MultipleRidgeDetector
     */
    public static int getNumberOfLinesRidge() {
        // Reads the ridge feature type's parameters; 3 is returned when the map or key is missing
        // and is also the fallback passed to Numbers.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_RIDGE);
        if(requestParameters == null) {
            return 3;
        }
        Object valueObject = requestParameters.get("multipleridgedetector.number_of_lines");
        if(valueObject == null) {
            return 3;
        }
        return Numbers.getInteger(valueObject.toString(), 3);
    }

    /**
     * Get the default width of the search area in line of sight guardrailDetector
     */
    public static double getSearchAreaWidthGuardrail() {
        // The guardrail search-area width comes from the guardrail feature type's parameters, with
        // 0.5 for a missing map or key and as the parse fallback.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_GUARDRAIL);
        if(requestParameters == null) {
            return 0.5;
        }
        Object valueObject = requestParameters.get("guardraildetector.search_area_width");
        if(valueObject == null) {
            return 0.5;
        }
        return Numbers.getDouble(valueObject.toString(), 0.5);
    }

    /**
     * Get the default height of the search area in line of sight guardrailDetector
     */
    public static double getSearchAreaHeightGuardrail() {
        // Same lookup as the width under its own key, with the same 0.5 default, so the two differ
        // only if configured separately.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_GUARDRAIL);
        if(requestParameters == null) {
            return 0.5;
        }
        Object valueObject = requestParameters.get("guardraildetector.search_area_height");
        if(valueObject == null) {
            return 0.5;
        }
        return Numbers.getDouble(valueObject.toString(), 0.5);
    }

    /**
     * Get the default length of the crosswalk
     */
    public static double getLengthCrosswalk() {
        // Crosswalk length defaults to 3, parsed as a double, unlike the integer ridge line count.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_CROSSWALK);
        if(requestParameters == null) {
            return 3;
        }
        Object valueObject = requestParameters.get("crosswalkdetector.default_length");
        if(valueObject == null) {
            return 3;
        }
        return Numbers.getDouble(valueObject.toString(), 3);
    }

    /**
     * Get the size desired between the stripes
     */
    public static double getSpaceSizeCrosswalk() {
        // The gap between stripes defaults to 0.5 and is read from the crosswalk parameters.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_CROSSWALK);
        if(requestParameters == null) {
            return 0.5;
        }
        Object valueObject = requestParameters.get("crosswalkdetector.space_size");
        if(valueObject == null) {
            return 0.5;
        }
        return Numbers.getDouble(valueObject.toString(), 0.5);
    }

    /**
     * Get the size of the stripes desired
     */
    public static double getStripeSizeCrosswalk() {
        // The stripe size defaults to 0.5 and is read from the same crosswalk parameter map under
        // its own key.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_CROSSWALK);
        if(requestParameters == null) {
            return 0.5;
        }
        Object valueObject = requestParameters.get("crosswalkdetector.stripe_size");
        if(valueObject == null) {
            return 0.5;
        }
        return Numbers.getDouble(valueObject.toString(), 0.5);
    }

    /**
     * Include the embedded rail in the output
     */
    public static boolean checkEmbeddedRail() {
        // The rail flags that follow all read the rail feature type's parameters and default to
        // false, so each output stays off unless its key parses as true.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_RAIL);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("raildetector.get_embedded_rail");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Print the central line of the rail in the output
     */
    public static boolean checkPrintCentralRailLine() {
        // Central-line output flag, off unless set.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_RAIL);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("raildetector.print_central_line");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Print the central line of the rail in the output as points
     */
    public static boolean checkPrintCentralRailLineAsPoints() {
        // Separate key from the plain central-line flag, so the two can be enabled independently.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_RAIL);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("raildetector.print_central_line_as_points");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Print the left line of the rail in the output
     */
    public static boolean checkPrintLeftRail() {
        // Left-rail output flag, off by default.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_RAIL);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("raildetector.print_rail_left");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Print the right line of the rail in the output
     */
    public static boolean checkPrintRightRail() {
        // Right-rail output flag, read independently of the left one.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_RAIL);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("raildetector.print_rail_right");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Print the central line of the pipeline in the output as points
     */
    public static boolean checkPrintCentralPipelineAsPoints() {
        // Reads the pipeline feature type's parameters rather than the rail ones; off by default.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_PIPELINE);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("pipelinedetector.print_central_line_as_points");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Create one operation per feature in the output
     */
    public static boolean createSelectionPerFeature(String featureTypePath) {
        // Unlike the other getters, the caller chooses the feature type, and the same key name is
        // read from whichever detector's parameters that path selects.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(featureTypePath);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("detector.create_ops_each");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Get the desired width of the boxes created by the box detector
     */
    public static double getBoxWidth() {
        // Box width defaults to 0.2 and is read from the box feature type's parameters.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_BOX);
        if(requestParameters == null) {
            return 0.2;
        }
        Object valueObject = requestParameters.get("boxdetector.width");
        if(valueObject == null) {
            return 0.2;
        }
        return Numbers.getDouble(valueObject.toString(), 0.2);
    }
    /**
     * Get the desired height of the boxes created by the box detector
     */
    public static double getBoxHeight() {
        // Height falls back to 0.8, distinct from the width's 0.2.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_BOX);
        if(requestParameters == null) {
            return 0.8;
        }
        Object valueObject = requestParameters.get("boxdetector.height");
        if(valueObject == null) {
            return 0.8;
        }
        return Numbers.getDouble(valueObject.toString(), 0.8);
    }

    /**
     * @return  True if the selection of the box detector should be highlighted
     */
    public static boolean boxHighlightSelection() {
        // Highlighting stays off unless the box parameters enable it.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_BOX);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("boxdetector.highlight_selection");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * @return  True if the cable detector should be applied
     */
    public static boolean applyCableDetector() {
        // Read from the pole attachment parameters, not from the cable feature type, so this flag
        // is configured with the pole attachment settings.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_POLE_ATTACHMENT);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("poleattachments.apply_cable_detector");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Extend the cables beyond the poles
     */
    public static boolean extendCables() {
        // Cable flags come from the cable feature type's parameters and default to false.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_CABLE);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("cabledetector.extend_cables_beyond_poles");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Detect parallel cables
     */
    public static boolean detectParallelCables() {
        // Separate cable key, also off by default.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_CABLE);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("cabledetector.detect_parallel_cables");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Keep the ground
     */
    public static boolean keepGround() {
        // Ground flags default to false and come from the ground feature type's parameters.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_GROUND);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("grounddetector.keep_ground");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Advanced ground setting are used
     */
    public static boolean advancedSettings() {
        // Same ground parameters under their own key, so advanced settings can be enabled without
        // keeping the ground.
        TreeMap<String, Object> requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_GROUND);
        if(requestParameters == null) {
            return false;
        }
        Object valueObject = requestParameters.get("grounddetector.advanced_settings");
        if(valueObject == null) {
            return false;
        }
        return Numbers.getBoolean(valueObject.toString(), false);
    }

    /**
     * Get if all hits have to be reported
     * @param clashParameters parameters
     */
    public static boolean allHits(TreeMap<String, Object> clashParameters) {
        //
        // check
        //
        if(clashParameters == null) {
            // All hits are reported by default: a null map, a missing key and the parse fallback
            // all give true, the reverse of the other boolean settings.
            return true;
        }

        //
        // get value
        //
        Object object;
        object = clashParameters.get("clashdetector.flag_all_hits");
        if(object == null) {
            return true;
        }

        //
        // return
        //
        return Numbers.getBoolean(object.toString(), true);
    }

    /**
     * Report near hits
     */
    public static boolean nearHitsInclude(TreeMap<String, Object> clashParameters) {
        //
        // check
        //
        if(clashParameters == null) {
            // From here on the settings come from a map the caller supplies rather than from
            // PropertiesUtils; near hits are excluded unless the key enables them.
            return false;
        }

        //
        // get value
        //
        Object object;
        object = clashParameters.get("clashdetector.near_hits_include");
        if(object == null) {
            return false;
        }

        //
        // return
        //
        return Numbers.getBoolean(object.toString(), false);
    }

    /**
     * Report watch list
     */
    public static boolean watchListInclude(TreeMap<String, Object> clashParameters) {
        //
        // check
        //
        if(clashParameters == null) {
            // Watch-list entries are excluded unless the key enables them.
            return false;
        }

        //
        // get value
        //
        Object object;
        object = clashParameters.get("clashdetector.watch_list_include");
        if(object == null) {
            return false;
        }

        //
        // return
        //
        return Numbers.getBoolean(object.toString(), false);
    }

    /**
     * Get if the bottom has to be cut
     */
    public static boolean cutBottom(TreeMap<String, Object> clashParameters) {
        //
        // check
        //
        if(clashParameters == null) {
            // Cutting the bottom is off for a null map, a missing key or an unreadable value.
            return false;
        }

        //
        // get value
        //
        Object object;
        object = clashParameters.get("clashdetector.cut_bottom");
        if(object == null) {
            return false;
        }

        //
        // return
        //
        return Numbers.getBoolean(object.toString(), false);
    }

    /**
     * Get the criterion for a near hit
     */
    public static double getNearHitsMargin(TreeMap<String, Object> clashParameters) {
        //
        // check
        //
        if(clashParameters == null) {
            // The near-hit margin defaults to 0.5, while the watch-list margin below defaults to
            // 1, so with defaults the watch-list margin is the larger of the two.
            return 0.5d;
        }

        //
        // get value
        //
        Object object;
        object = clashParameters.get("clashdetector.near_hits_margin");
        if(object == null) {
            return 0.5d;
        }

        //
        // return
        //
        return Numbers.getDouble(object.toString(), 0.5d);
    }

    /**
     * Get the criterion for do a warning
     */
    public static double getWatchListMargin(TreeMap<String, Object> clashParameters) {
        //
        // check
        //
        if(clashParameters == null) {
            // Returns 1 for a null map, a missing key or an unreadable value.
            return 1d;
        }

        //
        // get value
        //
        Object object;
        object = clashParameters.get("clashdetector.watch_list_margin");
        if(object == null) {
            return 1d;
        }

        //
        // return
        //
        return Numbers.getDouble(object.toString(), 1d);
    }

    /**
     * Get the maximum distance for the depth image creator
     */
    public static double getDepthImageDistanceMax(TreeMap<String, Object> depthImageParameters) {
        //
        // check
        //
        if(depthImageParameters == null) {
            // The maximum distance defaults to 50 and is read from the depth-image map passed in.
            return 50d;
        }

        //
        // get value
        //
        Object object;
        object = depthImageParameters.get("depth_image_creator.distance_max");
        if(object == null) {
            return 50d;
        }

        //
        // return
        //
        return Numbers.getDouble(object.toString(), 50d);
    }

    /**
     * Get the maximum interpolated value for the depth image creator
     */
    public static double getDepthImageInterpolatedValueMax(TreeMap<String, Object> depthImageParameters) {
        //
        // check
        //
        if(depthImageParameters == null) {
            // The maximum interpolated value defaults to 40, below the default maximum distance of
            // 50.
            return 40d;
        }

        //
        // get value
        //
        Object object;
        object = depthImageParameters.get("depth_image_creator.interpolated_value_max");
        if(object == null) {
            return 40d;
        }

        //
        // return
        //
        return Numbers.getDouble(object.toString(), 40d);
    }
}
