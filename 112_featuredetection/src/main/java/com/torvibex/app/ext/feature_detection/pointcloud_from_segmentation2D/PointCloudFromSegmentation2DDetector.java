/*
 * Runs a detector that fills Params from a parameter map and calls a Detector once per point
 * cloud, either on one fixed cloud or on each data set in turn. detectObjects is the only path
 * that does work: the detectFeatures overloads, getIntermediateResults and getAttachments return
 * null, and createSelectionFile and clearGround return false. main is a command-line job that
 * builds the parameter map from its arguments, sets the static fixed-cloud flag and path, and then
 * calls detectObjects.
 */
package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.detection.detector.model.ImageSegmentation;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PointCloudFromSegmentation2DDetector extends StandardDetector implements FeatureDetector {

    // Module name for printout
    protected static String MODULE = "PointCloudFromSegmentation2DDetector";

    // Automated type recognition
    protected static String FEATURE_TYPE =                      DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT;

    /**
     * canDetectFeatures accepts only this method name together with FEATURE_TYPE.
     */
    protected static String DETECTION_METHOD =                  "automated";

    // Parameters for the detection algorithm
    protected Params params;

    /**
     * Constructor: initialization
     */
    public PointCloudFromSegmentation2DDetector() {
        // Parameters
        initParams();
    }

    /**
     * Initialization of the parameters
     */
    private void initParams() {
        // Parameters
        params = new Params();
    }

    /**
     * Each of the three name getters looks up its text by language key through Settings, with the
     * English text as the fallback.
     */
    @Override
    public String getName() {
        return Settings.getLanguage(
                "feature_detection.pointcloud_from_segmentation2d.name",
                "Point Cloud from Segmentation 2D");
    }

    @Override
    public String getFeatureName() {
        return Settings.getLanguage(
                "feature_detection.pointcloud_from_segmentation2d.feature_name",
                "Point Cloud from Segmentation 2D");
    }

    @Override
    public String getFeaturesName() {
        return Settings.getLanguage(
                "feature_detection.pointcloud_from_segmentation2d.features_name",
                "Point Clouds from Segmentation 2D");
    }

    @Override
    public String getFeatureType() {
        return FEATURE_TYPE;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        // Params.getDetectionPropertyListMeasureFunction returns null, so this detector adds
        // nothing to the preference panel.
        return params.getDetectionPropertyListMeasureFunction();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // The defaults shown come from the current params. After a detectObjects run they are that
        // run's values, not the reset() defaults.
        return params.getDetectionPropertyList();
    }

    @Override
    public AttributeDefinition[] getAttributeDefinitionList(int pDatasetIndex) {
        return null;
    }

    @Override
    public boolean canDetectFeatures(String pFeatureType, String pDetectionMethod) {
        // Both strings must match; any other type or method, null included, gives false.
        if (Strings.equals(pFeatureType, FEATURE_TYPE)
                && Strings.equals(pDetectionMethod, DETECTION_METHOD)) {
            return true;
        }
        return false;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(
            String pFeatureType,
            String pDetectionMethod,
            ArrayList<I_DataSet> pDataSetList,
            Object pSegmentationLibrary,
            String pOutputDataSetNamePrefix,
            Map<String, Object> pParameters,
            Map<String, Object> pSystemInfo,
            ProgressMonitor pProgressMonitor) throws Exception {
        // Yields no features; results come only from detectObjects.
        return null;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(
            String pFeatureType,
            I_DataSet pDataSet, Object pSegmentationLibrary,
            String pDetectionMethodName,
            Map<String, Object> pParameters,
            Map<String, Object> pSystemInfo,
            ProgressMonitor pProgressMonitor) throws Exception {
        return null;
    }

    @Override
    public String getIntermediateResults(
            ArrayList<DetectedFeature> pDetectionResults,
            ArrayList<SpatialInformationObject> pObjectList,
            ArrayList<SpatialPoint> pPointList,
            ArrayList<SpatialLine> pLineList,
            ArrayList<SpatialArea> pAreaList) {
        return null;
    }

    @Override
    public boolean displayProgressbar() {
        return true;
    }

    @Override
    public ArrayList<AttachmentObject> getAttachments(File pTempDir) {
        return null;
    }

    @Override
    public boolean detectObjects(String pFeatureType, String pDetectionMethod,
                                 ArrayList<I_DataSet> pDataSetList,
                                 Map<String, Object> pHashMapSelectedVersions,
                                 Map<String, Object> pParameters,
                                 ProgressMonitor pProgressMonitor) throws Exception {
        // Start time
        long startTime = System.currentTimeMillis();

        // Initialise the module parameter
        initParams();

        // Set the parameters and initialize the process
        setProgressMonitor(pProgressMonitor);
        // The selected-versions map is what gets parsed, and pParameters is never read. main
        // passes its parameter map in this position. Keys that are absent or unparsable keep the
        // defaults that initParams just set up, because Params wraps each read in its own
        // try/catch.
        params.setDetectionParameters(pHashMapSelectedVersions);

        // A single Detector is shared by every point cloud below, and the point cloud is swapped
        // in before each call.
        Detector detector = new Detector(this);
        // The static flag overrides the data set list, so pDataSetList can be null here. This is
        // the case when main calls this method.
        if (useFixedPointCloud) {
            setPointCloudAndLocalCRS(fixedPointCloudPath);
            detector.getPointcloudSegmentations();
        }
        else {
            // Without the fixed path, each data set name is loaded as the point cloud in turn, so
            // pDataSetList must be non-null.
            for (int i = 0; i < pDataSetList.size(); i++) {
                setPointCloudAndLocalCRS(pDataSetList.get(i).getDataSetName());
                detector.getPointcloudSegmentations();
            }
        }

        // The inherited pointCloud is closed once, after all runs. It stays null if no cloud was
        // loaded, for example when the data set list is empty.
        if (pointCloud != null) pointCloud.close();
        else Message.print(MODULE, "No point cloud received.");

        // Print out the processing time
        Message.print(
                MODULE,
                "Processing time: " + ((double) (System.currentTimeMillis()-startTime))/1000 + " seconds." );

        // Cancellation
        if (monitorCancel()) {
            // Both exits return true, so the caller cannot tell a cancellation from a finish.
            // Cancelling only skips finishTaskMonitorFinal.
            return true;
        }

        // Finish the monitor task
        finishTaskMonitorFinal();

        return true;
    }

    @Override
    public boolean createSelectionFile(I_DataSet pDataSet, File pFile,
                                       SpatialBox pSelectionBox,
                                       ViewDefinition pView,
                                       Map<String, Object> pParameters,
                                       ProgressMonitor pProgressMonitor)
            throws Exception {
        return false;
    }

    @Override
    public boolean clearGround(File pInputFile, File pOutputFile, ViewDefinition pView,
                               Map<String, Object> pParameters,
                               ProgressMonitor pProgressMonitor)
            throws Exception {
        return false;
    }

    /**
     * These are static, so once main sets them, every instance in the JVM takes the fixed-cloud
     * branch.
     */
    private static boolean useFixedPointCloud = false;
    private static String fixedPointCloudPath;

    /**
     * Job: the points of a point cloud labelled in the 2D segmentations of mapping photos.
     * Arguments: -project:orbit_mm_run.omr [-pointcloud:cloud.opc (the project's)]
     * -segmentations:photo1=photo1_seg_0.png;photo2=photo2_seg_0.png (photo names as the project
     * lists them, segmentation images named *_seg_N) -labels:0=background,2=sign [-index:N (0)]
     * -target:directory [-pointcloud_from_segmentation2d.* parameters]. Missing inputs are reported.
     */
    public static void main(String[] args) {
        // The flag must be set before detectObjects, or that call would loop over its null data
        // set list.
        useFixedPointCloud = true;

        int exitCode = 0;
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            long startTime = System.currentTimeMillis();
            String project = arguments.getValue("project");
            String target = arguments.getValue("target");
            String pairs = arguments.getValue("segmentations");
            String labels = arguments.getValue("labels");
            // All four arguments are required. If any is missing, a usage message is printed and
            // the exit code is 1.
            if (project == null || target == null || pairs == null || labels == null) {
                Message.printError(MODULE, "Needs -project -segmentations -labels -target");
                Start.exit(1);
                return;
            }
            // The -pointcloud argument wins. Otherwise the project's own point cloud file is used.
            fixedPointCloudPath = arguments.has("pointcloud") ? arguments.getValue("pointcloud")
                    : MobileMapping.openProject(project).getPointCloudFile();

            List<ImageSegmentation> segmentations = new ArrayList<>();
            for (String pair : pairs.split(";")) {
                // The limit of 2 splits only at the first '=', so "photo1=a=b.png" gives the file
                // "a=b.png". A pair without '=' throws at index 1 and ends the job with code 1.
                String[] photoAndFile = pair.split("=", 2);
                PhotoProjection photo = Utils.getPhotoByName(project, photoAndFile[0]);
                // A photo the project does not list is reported and skipped. The array passed on
                // may therefore be shorter than the pairs given, or empty.
                if (photo == null) {
                    Message.printError(MODULE, "Photo not found in the project: " + photoAndFile[0]);
                    continue;
                }
                segmentations.add(new ImageSegmentation(photo, new String[] {photoAndFile[1]}));
            }
            // The segmentation index defaults to 0 when -index is absent, and a non-numeric index
            // throws NumberFormatException.
            SegmentationConfigObject config = new SegmentationConfigObject(Integer.parseInt(arguments.getValue("index", "0")), "segmentation");
            for (String label : labels.split(",")) {
                String[] idAndName = label.split("=", 2);
                // "0=background,2=sign" adds label 0 named "background" and label 2 named "sign",
                // with spaces trimmed. A non-numeric id, or an entry without '=', makes the job
                // exit with 1.
                config.addLabel(Integer.parseInt(idAndName[0].trim()), idAndName[1].trim());
            }
            ArrayList<SegmentationConfigObject> configs = new ArrayList<>();
            configs.add(config);

            Map<String, Object> pParameters = new TreeMap<>();
            for (String key : new String[] {Params.MAX_SEARCH_DISTANCE, Params.SELECT_BY_LINE_OF_SIGHT, Params.CLASSES_OF_INTEREST,
                    Params.OBJECT_THICKNESS, Params.LINE_OF_SIGHT_RADIUS, Params.GET_CLUSTERS, Params.CLUSTER_DISTANCE, Params.CLUSTER_PTS_MIN,
                    Params.GET_GROUND_OUTLINE, Params.GET_3D_OUTLINE}) {
                // Only the listed keys are copied from the arguments. The cluster ground filter
                // (false), distance to ground (0.5), outline step (0.2), fit rectangle (false) and
                // pixel size (0.0) therefore always keep their Params defaults here. Target CRS
                // and extension directory stay null.
                if (arguments.has(key)) pParameters.put(key, arguments.getValue(key));
            }
            pParameters.put(Params.IMAGE_SEGMENTATIONS, segmentations.toArray(new ImageSegmentation[segmentations.size()]));
            pParameters.put(Params.IMAGE_SEGMENTATIONS_CONFIG, configs);
            // Values from -pointcloud_from_segmentation2d.* arguments are strings; Params converts
            // them through Numbers when it reads them.
            pParameters.put(Params.TARGET_DIR_PATH, target);

            // The fixed point cloud is used, so no data set list is needed.
            new PointCloudFromSegmentation2DDetector().detectObjects(FEATURE_TYPE, "automated", null, pParameters, null, null);
            // This time spans the whole job, including argument and project parsing, while
            // detectObjects prints only its own processing time.
            Message.print(MODULE, "Processing time: " + ((double) (System.currentTimeMillis() - startTime)) / 1000);
        }
        catch (Exception _e) {
            _e.printStackTrace();
            // Any exception, from parsing or from detection, is printed and ends the job with exit
            // code 1.
            exitCode = 1;
        }
        Start.exit(exitCode);
    }
}
