package com.torvibex.app.ext.feature_detection.contour_lines;

import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Feature detector creating contour lines from a point cloud.
 */

public class ContourLinesDetector extends StandardDetector implements FeatureDetector {

    // type of feature detected by this detector
    protected static String FEATURE_TYPE = DetectorManager.FEATURETYPE_CONTOUR_LINE;
    // detection method name of this detector
    protected static String DETECTION_METHOD = "automated";

    /**
     * Module tag passed to Message.print for this detector's log lines; keep it as is so log
     * output stays consistent.
     */
    public static String MODULE = "ContourLinesDetetor";
    /**
     * Replaced with a fresh Params by initParams at construction and at the start of every
     * detectObjects run.
     */
    protected Params params;
    /**
     * Stays null until detectObjects passes its dataset check, so getIntermediateResults can only
     * be called after such a run.
     */
    private Detector detector;

    /**
     * Constructor of the class.
     */
    public ContourLinesDetector() {
        // Params must exist right after construction because the property list getters read it
        // before any detection has run.
        initParams();
    }

    /**
     * Initializes all parameters with default param.
     */
    private void initParams() {
        params = new Params();
    }

    /**
     * Returns the name of this detector.
     *
     * @return the name of this detector.
     */
    public String getName() {
        return Settings.getLanguage("feature_detection.contour_lines.name", "Contour Lines Detector");
    }

    /**
     * Returns the name of the detected features, in singular form.
     *
     * @return the name of the detected features, in singular form.
     */
    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.contour_lines.feature_name", "Contour Line");
    }

    /**
     * Returns the name of the detected features, in plural form.
     *
     * @return the name of the detected features, in plural form.
     */
    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.contour_lines.features_name", "Contour Lines");
    }

    /**
     * Returns the feature type name.
     *
     * @return the feature type name
     */
    public String getFeatureType() {
        return FEATURE_TYPE;
    }

    /**
     * Returns detection property list for this feature detector ( given by initialized parameter )
     *
     * @return detection property list for this feature detector
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        // The preference panel uses the measure-function property list, which is a different list
        // from getDetectionPropertyList.
        return params.getDetectionPropertyListMeasureFunction();
    }

    /**
     * Returns detection property list for this feature detector ( given by initialized parameter )
     *
     * @return detection property list for this feature detector
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

    /**
     * Returns the attribute definitions of the detected features; none for this detector.
     *
     * @return null
     */
    public AttributeDefinition[] getAttributeDefinitionList(int model) {
        // Returns null rather than an empty array, so callers have to handle null.
        return null;
    }

    @Override
    public boolean canDetectFeatures(String featureType, String detectionMethod) {
        // compare feature type and detection method
        if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals(detectionMethod, DETECTION_METHOD)) {
            // Both the feature type and the detection method must match; a matching type with
            // another method is refused.
            return true;
        }
        return false;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMethod, ArrayList<I_DataSet> dataSetList, Object resource, String workingDir, Map<String, Object> preferences, Map<String, Object> detectorParam, ProgressMonitor progressMonitor) throws Exception {

        // This entry point produces no DetectedFeature list; the contour lines are created in
        // detectObjects instead.
        return null;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object resource, String workingDir, Map<String, Object> preferences, Map<String, Object> detectorParam, ProgressMonitor progressMonitor) throws Exception {

        return null;
    }


    /**
     * Allows the detector to return intermediate information like point cloud, bounding boxes etc.
     *
     * @param detectedFeatures                 list of the detected features
     * @param detectedFeatureBoundingBoxes     list of bounding-box-rings of the detected features
     * @param detectedFeatureBoundingBoxLines  list of points filled by the contour lines detector
     * @param extractedPointCloud              list of lines
     * @param detectedFeatureUndefinedOutlines list of the detected undefined features ( for visualization )
     * @return CRS in which the above geometries are given
     */
    @Override
    public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures, ArrayList<SpatialInformationObject> detectedFeatureBoundingBoxes, ArrayList<SpatialPoint> detectedFeatureBoundingBoxLines, ArrayList<SpatialLine> extractedPointCloud, ArrayList<SpatialArea> detectedFeatureUndefinedOutlines) {

        // Only detectedFeatureBoundingBoxLines is filled; the other lists are left unchanged and
        // their geometries are given in DETECTOR_CRS.
        detector.getIntermediateResults(detectedFeatureBoundingBoxLines);
        return DETECTOR_CRS;
    }


    @Override
    public boolean displayProgressbar() {
        return true;
    }

    /**
     * Returns a list of all the specific attachments of the detector, which
     * will have to be added when the dataset is converted in
     * opc to be used by the detector, from a certain resource.
     *
     * @return the attachments of the detector
     */
    public ArrayList<AttachmentObject> getAttachments(File workingDir) {
        // This detector declares no extra attachments.
        return null;
    }


    /**
     * Creates the contour lines for each given dataset.
     *
     * @param feature_type            type of the feature
     * @param detection_method        detection method
     * @param dataSetList             datasets to process
     * @param outputDatasetProperties detection parameters
     * @param outputDataSetResource   additional parameters
     * @param progressMonitor         progress monitor
     * @return A boolean stating whether it has been successful or not.
     * @throws Exception
     */
    @Override
    public boolean detectObjects(String feature_type, String detection_method, ArrayList<I_DataSet> dataSetList, Map<String, Object> outputDatasetProperties, Map<String, Object> outputDataSetResource, ProgressMonitor progressMonitor) throws Exception {

        // Resets parameters before reading new ones, so values from an earlier run cannot carry
        // over into this one.
        initParams();
        // Stored before any work begins; in debug runs it is null.
        setProgressMonitor(progressMonitor);

        // retrieve the detection parameters and set them to the params object
        params.setDetectionParameters(outputDatasetProperties);

        // check that there is at least one dataset
        if (!DEBUG && (dataSetList == null || dataSetList.size() == 0)) {
            // In DEBUG mode this check is skipped because main passes a null dataset list.
            Message.print(MODULE, "No dataset found.");
            // Returns before a new Detector is built, so any detector from a previous run is kept.
            return false;
        }

        // init the detector itself
        detector = new Detector(this);

        try {
        // The debug path ignores dataSetList and reads the static DEBUG_pointcloud instead.
        if (DEBUG) {

            // extract the global point cloud CRS and the point cloud.
            setPointCloudAndLocalCRS(DEBUG_pointcloud);

            // Must follow setPointCloudAndLocalCRS, which makes the point cloud and its CRS
            // current for the detector.
            detector.createContourLines();

        } else {

            // loop on each dataset as the detection can be applied to each one of them
            for (int i = 0; i < dataSetList.size(); i++) {

                // extract the global point cloud CRS and the point cloud.
                setPointCloudAndLocalCRS(dataSetList.get(i).getDataSetName());

                // One Detector instance is reused for every dataset, and each call works on the
                // point cloud set just before it.
                detector.createContourLines();

            }
        }

        } finally {
            // close the point cloud
            closePointCloud();
        }

        return true;
    }


    @Override
    public boolean createSelectionFile(I_DataSet dataSet, File workingDir, SpatialBox box, ViewDefinition viewDefinition, Map<String, Object> parameters, ProgressMonitor progressMonitor) throws Exception {
        // Selection files are not supported by this detector; it always reports false.
        return false;
    }

    @Override
    public boolean clearGround(File currentDatasetFolder, File workingDir, ViewDefinition viewDefinition, Map<String, Object> parameters, ProgressMonitor progressMonitor) throws Exception {
        // Ground clearing is not supported by this detector; it always reports false.
        return false;
    }

    /**
     * These are static, so they are shared by every instance; only main sets them.
     */
    protected static boolean DEBUG = false;
    protected static String DEBUG_pointcloud;
    protected static String DEBUG_target;

    /**
     * Main function for performing contour lines detection using a debug point cloud.
     *
     * @param args arguments list
     */
    public static void main(String[] args) {
        // Must be set before detectObjects runs so that the null dataset list is accepted.
        DEBUG = true;

        // initialize the TorviBex environment using the arguments
        try {
            Arguments arguments;
            // The environment is initialized before any detector is constructed or run.
            Start.init(arguments = new Arguments(args));

            // debug point cloud and result folder
            String folderPath = "D:\\DEV\\52 contour lines\\1.1\\fr_annot\\sample\\point_cloud.opc";

            DEBUG_pointcloud = "D:\\DEV\\52 contour lines\\1.1\\fr_annot\\sample\\point_cloud.opc";

            Map<String, Object> outputDatasetProperties = new TreeMap<>();
            // The result folder is passed under TARGET_DIR_PATH and is picked up by
            // params.setDetectionParameters.
            outputDatasetProperties.put(Params.TARGET_DIR_PATH, "D:\\DEV\\52 contour lines\\1.1\\fr_annot\\sample\\result");
            Map<String, Object> outputDataSetResource = new TreeMap<>();

            FeatureDetector featureDetector = new ContourLinesDetector();
            // The null feature type, dataset list and progress monitor are accepted here only
            // because DEBUG is true.
            featureDetector.detectObjects(null, "automated", null, outputDatasetProperties, outputDataSetResource, null);


            // we are done
            Start.exit(0);


        } catch (Exception e) {
            // Any failure ends the process with exit code 1, while success exits with 0.
            e.printStackTrace();
            // error while running the test
            Start.exit(1);
        }

    }

}
