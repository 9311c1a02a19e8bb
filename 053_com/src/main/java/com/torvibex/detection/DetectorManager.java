package com.torvibex.detection;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseRequest;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Static registry of detector class names, plus lookups keyed on the feature type strings below.
 * Detectors are kept as names, not instances. Every lookup loads the class and builds a fresh
 * instance, so no detector state survives between calls.
 */
public final class DetectorManager {

    /**
     * Feature type keys. These strings are compared with equals() against detector feature types
     * and data set data types, so changing a value breaks matching for anything that stores or
     * returns the old string. The fields are public and not final. FEATURETYPES took the values
     * once, when the class was initialised, so reassigning a field later does not change the
     * array.
     */
    public static String FEATURETYPE_CABLE = "cable";

    public static String FEATURETYPE_POLE = "pole";

    public static String FEATURETYPE_RAIL = "rail";

    public static String FEATURETYPE_RIDGE = "ridge";

    public static String FEATURETYPE_ROAD_MARK = "road mark";

    public static String FEATURETYPE_SURFACE = "surface";

    public static String FEATURETYPE_TRAFFIC_SIGN = "traffic sign";

    public static String FEATURETYPE_ROAD_CLEARANCE = "road clearance";

    public static String FEATURETYPE_FEATURE_WINDOW = "FeatureWindow";

    public static String FEATURETYPE_FENCE = "fence";

    public static String FEATURETYPE_BREAKLINE = "breakline";

    public static String FEATURETYPE_MULTIPLE_RIDGE = "multiple_ridge";

    public static String FEATURETYPE_TEMPLATE_3D = "template_3D";

    public static String FEATURETYPE_TEMPLATE_2D = "template_2D";

    public static String FEATURETYPE_CROSSWALK = "crosswalk";

    public static String FEATURETYPE_GUARDRAIL = "guardrail";

    public static String FEATURETYPE_RUTTING = "rutting";

    public static String FEATURETYPE_WALL = "wall";

    public static String FEATURETYPE_POLE_ATTACHMENT = "pole_attachment";

    public static String FEATURETYPE_MULTIPLE_CABLE = "multiple_cable";

    public static String FEATURETYPE_TREE = "tree";

    public static String FEATURETYPE_LIGHT_CONE = "light_cone";

    public static String FEATURETYPE_CLASH_DETECTION = "clash_detection";

    public static String FEATURETYPE_BOX = "box";

    public static String FEATURETYPE_ANTENNA = "antenna";

    public static String FEATURETYPE_POINT_CLOUD_CHANGE = "point_cloud_change";

    public static String FEATURETYPE_PIXEL_COORDINATE_CONVERT = "pixel_coordinate_convert";

    public static String FEATURETYPE_ROOFTOP = "rooftop";

    public static String FEATURETYPE_PIPELINE = "pipeline";

    public static String FEATURETYPE_VOLUME = "volume";

    public static String FEATURETYPE_GROUND = "ground";

    public static String FEATURETYPE_IMAGE_COVERAGE = "image_coverage";

    public static String FEATURETYPE_CONTOUR_LINE = "contour_line";

    public static String FEATURETYPE_REFLECTOR = "reflector";

    public static String FEATURETYPE_SNAPSHOT = "snapshot";

    public static String FEATURETYPE_VOXEL_FROM_POINTCLOUD = "voxel_from_pointcloud";

    public static String FEATURETYPE_SEGMENTATION_CONVERT = "segmentation_convert";

    public static String FEATURETYPE_CROSS_SECTION = "cross_section";

    public static String FEATURETYPE_SEED_POINT = "seed_point";

    public static String FEATURETYPE_DEPTH_IMAGE = "depth_image";

    public static String FEATURETYPE_LINE_OF_SIGHT = "line_of_sight";

    // List the listed feature types
    public static String[] FEATURETYPES = new String[]{
            FEATURETYPE_CABLE,
            FEATURETYPE_POLE,
            FEATURETYPE_RAIL,
            FEATURETYPE_RIDGE,
            FEATURETYPE_ROAD_MARK,
            FEATURETYPE_TRAFFIC_SIGN,
            FEATURETYPE_ROAD_CLEARANCE,
            FEATURETYPE_FEATURE_WINDOW,
            FEATURETYPE_FENCE,
            FEATURETYPE_BREAKLINE,
            FEATURETYPE_TEMPLATE_3D,
            FEATURETYPE_TEMPLATE_2D,
            FEATURETYPE_CROSSWALK,
            FEATURETYPE_GUARDRAIL,
            FEATURETYPE_RUTTING,
            FEATURETYPE_WALL,
            FEATURETYPE_POLE_ATTACHMENT,
            FEATURETYPE_TREE,
            FEATURETYPE_LIGHT_CONE,
            FEATURETYPE_CLASH_DETECTION,
            FEATURETYPE_BOX,
            FEATURETYPE_ANTENNA,
            FEATURETYPE_POINT_CLOUD_CHANGE,
            FEATURETYPE_PIXEL_COORDINATE_CONVERT,
            FEATURETYPE_ROOFTOP,
            FEATURETYPE_PIPELINE,
            FEATURETYPE_GROUND,
            FEATURETYPE_IMAGE_COVERAGE,
            FEATURETYPE_CONTOUR_LINE,
            FEATURETYPE_REFLECTOR,
            FEATURETYPE_VOXEL_FROM_POINTCLOUD,
            FEATURETYPE_SEGMENTATION_CONVERT,
            FEATURETYPE_CROSS_SECTION,
            FEATURETYPE_SEED_POINT,
            FEATURETYPE_LINE_OF_SIGHT
    };

    /**
     * Ordered, duplicate-free list of class names. Every access locks on this list. Order matters:
     * findDetector returns the first match, so registration order decides which of two detectors
     * for the same type wins.
     */
    private static ArrayList<String> detectors = new ArrayList<String>();

    /**
     * Starts false. isSemiAutomatedAvailable returns true only when its license request succeeds
     * and this flag has also been set to true.
     */
    public static boolean CAN_USE_SEMI_AUTOMATED = false;

    /**
     * Constructor is not visible.
     */
    private DetectorManager() {
    }

    /**
     * Check if the detector is ready to use as a preset configuration.
     *
     * @param featureType Feature type
     * @return If the detector is to use
     */
    public static boolean readyToUseAsPresetConfiguration(String featureType) {
        // Check the feature type
        // A debug mode
        boolean readyToUse_Debug = false;
        // When the debug setting reads as true, every feature type counts as ready, ahead of the
        // list below. With it off, a null featureType throws NullPointerException at the first
        // equals call.
        readyToUse_Debug = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, null), false);
        if (readyToUse_Debug == true)
            return true;

        // Cable
        if (featureType.equals(FEATURETYPE_CABLE))
            return true;

        // Rail
        if (featureType.equals(FEATURETYPE_RAIL))
            return true;

        // Ridge
        if (featureType.equals(FEATURETYPE_RIDGE))
            return true;

        // Road mark
        if (featureType.equals(FEATURETYPE_ROAD_MARK))
            return true;

        // Fence
        if (featureType.equals(FEATURETYPE_FENCE))
            return true;

        // Breakline
        if (featureType.equals(FEATURETYPE_BREAKLINE))
            return true;

        // Crosswalk
        if (featureType.equals(FEATURETYPE_CROSSWALK))
            return true;

        // Guard rail
        if (featureType.equals(FEATURETYPE_GUARDRAIL))
            return true;

        // Pole Attachment
        if (featureType.equals(FEATURETYPE_POLE_ATTACHMENT))
            return true;

        // Tree
        if (featureType.equals(FEATURETYPE_TREE))
            return true;

        // Box
        if (featureType.equals(FEATURETYPE_BOX))
            return true;

        // Antenna
        if (featureType.equals(FEATURETYPE_ANTENNA))
            return true;

        // Pipeline
        if (featureType.equals(FEATURETYPE_PIPELINE))
            return true;

        // Traffic sign
        if (featureType.equals(FEATURETYPE_TRAFFIC_SIGN))
            return true;

        // Pole
        if (featureType.equals(FEATURETYPE_POLE))
            return true;

        // Types not named above, such as surface or volume, are not ready as presets.
        return false;
    }

    /**
     * Check if the detector is not ready to use in the preference panel.
     *
     * @param beta        Beta flag passed to the startup check
     * @param featureType Feature type
     * @return If the detector is not ready to use
     */
    public static boolean notReadyToUseInPreferencePanelDetectors(boolean beta, String featureType) {
        // Check the feature type
        // A debug mode
        boolean readyToUse_Debug = false;
        // The same debug setting works the other way here: with it on, no detector is hidden from
        // the preference panel.
        readyToUse_Debug = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, null), false);
        if (readyToUse_Debug == true)
            return false;

        // Each match below hides that detector from the preference panel. A null featureType
        // throws NullPointerException here.
        if (featureType.equals(FEATURETYPE_SURFACE))
            return true;

        if (featureType.equals(FEATURETYPE_ROAD_CLEARANCE))
            return true;

        if (featureType.equals(FEATURETYPE_FEATURE_WINDOW))
            return true;

        if (featureType.equals(FEATURETYPE_TEMPLATE_3D))
            return true;

        if (featureType.equals(FEATURETYPE_RUTTING))
            return true;

        if (featureType.equals(FEATURETYPE_WALL))
            return true;

        if (featureType.equals(FEATURETYPE_LIGHT_CONE))
            return true;

        // Clash detection
        if (featureType.equals(FEATURETYPE_CLASH_DETECTION))
            return true;

        // Point cloud change detection
        if (featureType.equals(FEATURETYPE_POINT_CLOUD_CHANGE))
            return true;

        // Pixel coordinate conversion
        if (featureType.equals(FEATURETYPE_PIXEL_COORDINATE_CONVERT))
            return true;

        // Rooftop
        if (featureType.equals(FEATURETYPE_ROOFTOP))
            return true;

        // Volume generation
        if (featureType.equals(FEATURETYPE_VOLUME))
            return true;

        // Image coverage
        if (featureType.equals(FEATURETYPE_IMAGE_COVERAGE))
            return true;

        // Contour lines generation
        if (featureType.equals(FEATURETYPE_CONTOUR_LINE))
            return true;

        // Reflector
        if (featureType.equals(FEATURETYPE_REFLECTOR)) {
            // Check if the reflector extension is enabled
            if (Start.isStartupBeta(beta, "Reflectors Analysis extension")) {
                // Enabled
                return false;
            }
            // The reflector detector is shown only when the beta startup check passes; the beta
            // flag matters for no other type.
            return true;
        }

        // Point cloud to voxel
        if (featureType.equals(FEATURETYPE_VOXEL_FROM_POINTCLOUD))
            return true;

        // Segmentation conversion
        if (featureType.equals(FEATURETYPE_SEGMENTATION_CONVERT))
            return true;

        // Cross section
        if (featureType.equals(FEATURETYPE_CROSS_SECTION))
            return true;

        // Seed point
        if (featureType.equals(FEATURETYPE_SEED_POINT))
            return true;

        // Line of sight
        if (featureType.equals(FEATURETYPE_LINE_OF_SIGHT))
            return true;

        // Any type not named above, including unknown strings, is shown.
        return false;
    }

    /**
     * Check if the detector always needs to be added.
     *
     * @param featureType Feature type
     * @return If the detector needs to be always added
     */
    public static boolean alwaysBeAdded(String featureType) {
        // Check the feature type
        if (featureType.equals(FEATURETYPE_BOX))
            return true;

        // Only box and ground return true, and matching is exact and case-sensitive.
        if (featureType.equals(FEATURETYPE_GROUND)) {
            return true;
        }

        return false;
    }

    /**
     * Check if the semi-automated module is available or not.
     *
     * @return If the semi-automated module is available or not
     */
    public static boolean isSemiAutomatedAvailable() {
        // Check if semi-auto is available or not
        try {
            // The request object is discarded. Only whether the constructor throws matters: if it
            // throws, the exception is swallowed and false is returned.
            new LicenseRequest("289", "Semi-Automated Detector", null);
            // A successful license request is not enough; the public flag must also be true.
            if (CAN_USE_SEMI_AUTOMATED) {
                return true;
            }

            return false;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Get the semi-automated module license
     *
     * @return Semi-automated license
     */
    public static LicenseRequest getSemiAutomatedLicenseRequest() {
        // Returns null instead of throwing when the request fails, so callers must check for null.
        try {
            LicenseRequest lr = new LicenseRequest("289", "Detection Semi-Automated", null);

            return lr;
        } catch (Exception e) {
            Message.printWarning("DetectorManager", "Failed to load the license of the 'Detection Semi-Automated'");
        }
        return null;
    }

    /**
     * Check if the full-automated detection is available
     *
     * @return If the full-automated module is available or not
     */
    public static boolean isFullAutomatedAvailable() {
        // Check if full-auto is available or not
        try {
            // Availability depends only on whether the constructor throws; unlike the
            // semi-automated check, no flag applies.
            new LicenseRequest("289", "Full-Automated Detector", null);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Get a full-automated detector license.
     *
     * @param featureName Name of the licensed feature
     * @return Full-automated detector license
     */
    public static LicenseRequest getFullAutomatedLicenseRequest(String featureName) {
        try {
            // featureName is passed through as given. A failure logs a warning and yields null.
            LicenseRequest lr = new LicenseRequest("289", featureName, null);

            return lr;
        } catch (Exception e) {
            Message.printWarning("DetectorManager", "Failed to load the license of the '" + featureName + "'");
        }
        return null;
    }

    /**
     * Check if the user has the 'manage' license
     *
     * @return If the user has the 'manage' license
     */
    public static boolean canManage() {
        // Checked against a different code than the detection licenses. Only whether the
        // constructor throws decides the result.
        try {
            // Check if we have the manage permission
            new LicenseRequest("217", "Manage", null);

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Add a detector.
     *
     * @param className Class name of the detector
     */
    public static void addDetector(String className) {
        // Null names are dropped, so the registry never holds null and Class.forName in the
        // lookups never receives null.
        if (className == null)
            return;
        synchronized (detectors) {
            // A name that is already registered keeps its first position, so registering it again
            // never changes lookup order.
            if (!detectors.contains(className)) {
                detectors.add(className);
            }
        }
    }

    /**
     * Remove a detector.
     *
     * @param className Class name of the detector
     */
    public static void removeDetector(String className) {
        if (className == null)
            return;
        synchronized (detectors) {
            // Removing a name that is not registered does nothing.
            detectors.remove(className);
        }
    }

    /**
     * Check if a detector is included.
     *
     * @param className Class name of the detector
     * @return If the detector is included
     */
    public static boolean hasDetector(String className) {
        // hasDetector(null) is false because null is never stored.
        synchronized (detectors) {
            return detectors.contains(className);
        }
    }

    /**
     * Clear the list of detectors.
     */
    public static void clearDetectors() {
        synchronized (detectors) {
            detectors.clear();
        }
    }

    /**
     * List all detectors.
     *
     * @return Class name of all detectors
     */
    public static String[] listDetectors() {
        synchronized (detectors) {
            // Returns a copy, so callers iterate without holding the lock while others add or
            // remove names.
            return detectors.toArray(new String[0]);
        }
    }

    /**
     * Get the feature detector based on its type and detection method.
     *
     * @param featureType  Feature type
     * @param detectMethod Detection method
     * @return Feature detector
     */
    public static FeatureDetector getFeatureDetector(String featureType, String detectMethod) {
        try {
            Message.print("DetectorManager", "Get feature detector with type '" + featureType + "' and " +
                    "method '" + detectMethod + "'");
            FeatureDetector featureDetector = null;
            // Look all the detectors
            featureDetector = findDetector(featureType, detectMethod);

            // No one
            if (featureDetector == null) {
                // The same error and null result follow both when nothing matches and when loading
                // a detector fails, so callers cannot tell the two apart.
                Message.printError("DetectorManager", "No feature detector found!");
            }

            return featureDetector;
        } catch (Exception e) {
            // One class that fails to load or instantiate aborts the whole search, even if a later
            // detector would have matched.
            Message.printError("DetectorManager", e, "Error while get feature detector from type '" +
                    featureType + "'.");
        }
        return null;
    }

    /**
     * Look for a detector based on the feature type and detection method.
     *
     * @param featureType  Feature type
     * @param detectMethod Detection method
     * @return Feature detector
     */
    public static FeatureDetector findDetector(String featureType, String detectMethod) throws Exception {
        // Iterates a snapshot, so names registered during the search are not seen. Each class is
        // instantiated through its no-argument constructor on every call. A class without an
        // accessible one throws and ends the search. The first match in registration order wins.
        for (String className : listDetectors()) {
            // Get the type
            Class clazz = Class.forName(className);
            // Create an instance
            Object object = clazz.newInstance();
            // Registered classes that do not implement FeatureDetector are still instantiated,
            // then skipped.
            if (object instanceof FeatureDetector) {
                FeatureDetector featureDetector = (FeatureDetector) object;
                // Check the feature type
                if (featureDetector.canDetectFeatures(featureType, detectMethod)) {
                    return featureDetector;
                }
            }
        }
        return null;
    }

    /**
     * Get all the detectors.
     *
     * @return Array of detectors
     */
    public static ArrayList<FeatureDetector> getDetectors() throws Exception {
        // This local list hides the static registry field of the same name.
        ArrayList<FeatureDetector> detectors = new ArrayList<FeatureDetector>();
        // Returns new instances on every call. If any entry fails to load, the method throws and
        // returns nothing.
        for (String className : listDetectors()) {
            // Get the type
            Class clazz = Class.forName(className);
            // Create an instance
            Object object = clazz.newInstance();
            if (object instanceof FeatureDetector) {
                FeatureDetector featureDetector = (FeatureDetector) object;
                // Add the detector
                detectors.add(featureDetector);
            }
        }
        return detectors;
    }

    /**
     * Check if a detector exists for a specific class name.
     *
     * @param className Class name of the detector
     * @return Feature detector if found
     */
    public static FeatureDetector isAutomatedDetector(String className) throws Exception {
        // No name
        if (className == null)
            return null;
        // Get the type
        Class clazz = Class.forName(className);

        // Check the constructor
        boolean validType = false;
        // getConstructors lists only public constructors. A class whose no-argument constructor is
        // not public is rejected here with null instead of failing in newInstance. The class does
        // not need to be registered.
        for (Constructor constructor : clazz.getConstructors()) {
            // Check if the constructor is 'empty'
            if (constructor.getParameterTypes().length == 0) {
                validType = true;
                break;
            }
        }
        // Not a valid constructor
        if (!validType) {
            return null;
        }
        // Create an instance
        Object object = clazz.newInstance();
        // The constructor has already run, with any side effects, even when the object turns out
        // not to be a detector.
        if (object instanceof FeatureDetector) {
            FeatureDetector featureDetector = (FeatureDetector) object;
            // Check the feature type
            if (featureDetector.canDetectFeatures(featureDetector.getFeatureType(), "automated")) {
                return featureDetector;
            }
        }

        return null;
    }

    /**
     * Check if a semi-automated detector exists for a specific feature type.
     *
     * @param featureType Feature type
     * @return Feature detector if found
     */
    public static FeatureDetector isSemiAutomatedDetection(String featureType) throws Exception {
        // No feature type
        if (featureType == null)
            return null;
        // Look for the detector
        return DetectorManager.findDetector(featureType, "semi_automated");
    }

    /**
     * Check if an automated detector exists for a specific feature type.
     *
     * @param featureType Feature type
     * @return Feature detector if found
     */
    public static FeatureDetector isAutomatedDetection(String featureType) throws Exception {
        // No feature type
        if (featureType == null)
            return null;
        // Look for the detector
        return DetectorManager.findDetector(featureType, "automated");
    }

    /**
     * Get the spatial type associated with a feature type.
     *
     * @param featureType Feature type
     * @param defaultType Default type
     * @return Spatial type
     */
    public static int getSpatialType(String featureType, int defaultType) {
        // Null, unknown types and the types with an explicit defaultType branch all return the
        // caller's default. The fixed codes below do not depend on the default.
        if (featureType == null)
            return defaultType;

        if (FEATURETYPE_CABLE.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_POLE.equals(featureType)) {
            return 1;
        } else if (FEATURETYPE_RAIL.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_RIDGE.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_ROAD_MARK.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_SURFACE.equals(featureType)) {
            return defaultType;
        } else if (FEATURETYPE_TRAFFIC_SIGN.equals(featureType)) {
            return 1;
        } else if (FEATURETYPE_ROAD_CLEARANCE.equals(featureType)){
            return defaultType;
        } else if (FEATURETYPE_FEATURE_WINDOW.equals(featureType)) {
            return defaultType;
        } else if (FEATURETYPE_FENCE.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_BREAKLINE.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_MULTIPLE_RIDGE.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_TEMPLATE_3D.equals(featureType)) {
            return defaultType;
        } else if (FEATURETYPE_TEMPLATE_2D.equals(featureType)) {
            return defaultType;
        } else if (FEATURETYPE_CROSSWALK.equals(featureType)) {
            return 6;
        } else if (FEATURETYPE_GUARDRAIL.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_RUTTING.equals(featureType)) {
            return defaultType;
        } else if (FEATURETYPE_WALL.equals(featureType)) {
            return 6;
        } else if (FEATURETYPE_POLE_ATTACHMENT.equals(featureType)) {
            return 1;
        } else if (FEATURETYPE_MULTIPLE_CABLE.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_TREE.equals(featureType)) {
            return 1;
        } else if (FEATURETYPE_LIGHT_CONE.equals(featureType)) {
            return 1;
        } else if (FEATURETYPE_CLASH_DETECTION.equals(featureType)) {
            return defaultType;
        } else if (FEATURETYPE_ANTENNA.equals(featureType)) {
            return 5;
        } else if (FEATURETYPE_ROOFTOP.equals(featureType)) {
            return 6;
        } else if (FEATURETYPE_PIPELINE.equals(featureType)) {
            return 5;
        }

        return defaultType;
    }

    /**
     * Get the possible spatial types for the detection
     *
     * @param featureType Feature type
     * @return Possible spatial types
     */
    public static Integer[] getPossibleSpatialTypes(String featureType) {
        // Check the object
        if (featureType == null)
            return null;

        // Only rail offers a choice. It lists the code getSpatialType returns for it first, then
        // the alternative: rail gives {5, 1}, and getSpatialType returns 5. Every other type
        // returns null rather than an empty array.
        if (FEATURETYPE_RAIL.equals(featureType)) {
            return new Integer[]{5, 1};
        }

        return null;
    }

    /**
     * Check if a detector exists for a specific feature type.
     *
     * @param featureType Feature type
     * @return Feature detector if found
     */
    public static FeatureDetector findDetector(String featureType) throws Exception {
        // Look for the detector
        for (String className : DetectorManager.listDetectors()) {
            // Get the type
            Class clazz = Class.forName(className);
            // Create an instance
            Object object = clazz.newInstance();
            if (object instanceof FeatureDetector) {
                FeatureDetector featureDetector = (FeatureDetector) object;
                // Only getFeatureType is compared; the detection method is ignored, unlike in
                // findDetector(String, String). A null featureType matches nothing. A detector
                // whose getFeatureType returns null throws NullPointerException.
                if (featureDetector.getFeatureType().equals(featureType)) {
                    return featureDetector;
                }
            }
        }
        return null;
    }

    /**
     * Find the detector and get its name.
     *
     * @param featureType Feature type
     * @return Detector name
     */
    public static String findDetectorName(String featureType) throws Exception {
        // Find detector
        FeatureDetector detector = findDetector(featureType);
        if (detector != null)
            return detector.getName();
        // Falls back to the literal "No name", while the feature name lookups fall back to the
        // type string itself.
        return "No name";
    }

    /**
     * Find the detector and get its feature name.
     *
     * @param featureType Feature type
     * @return Detector feature name
     */
    public static String findFeatureName(String featureType) throws Exception {
        // Find detector
        FeatureDetector detector = findDetector(featureType);
        if (detector != null)
            return detector.getFeatureName();
        // With no detector registered for "pole", this returns "pole".
        return featureType;
    }

    /**
     * Find the detector and get its features name.
     *
     * @param featureType Feature type
     * @return Detector features name
     */
    public static String findFeaturesName(String featureType) throws Exception {
        // Find detector
        FeatureDetector detector = findDetector(featureType);
        if (detector != null)
            return detector.getFeaturesName();
        return featureType;
    }

    /**
     * Get the features name from  the data set.
     *
     * @param dataSet Data set
     * @return Features name related with the description
     */
    public static String getNameContentType(I_DataSet dataSet) {
        // Check the data set
        if (dataSet == null)
            return null;
        // Check if the data set is closed
        if (dataSet.isClosed())
            return null;
        // Any failure during the lookup, including class loading, is swallowed and gives null, the
        // same as finding no matching detector.
        try {
            // Get the description
            DataSetDescription description = dataSet.getDataSetDescription();
            // No description
            if (description == null)
                return null;
            // Get the type
            String containType = description.getDataType();
            // No type
            if (containType == null) {
                return null;
            }
            // Find the detector
            FeatureDetector featureDetector = DetectorManager.findDetector(containType);
            // Return its name
            if (featureDetector != null) {
                // The data set's data type is matched against detector feature types, so data
                // types must use the FEATURETYPE strings to be named here.
                return featureDetector.getFeaturesName();
            }
        } catch (Exception e) {

        }
        return null;
    }
}
