package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.ImageSegmentation;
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
import java.util.Map;
import java.util.TreeMap;

/**
 * detectObjects is the working entry point. The detectFeatures variants, intermediate results,
 * attachments, selection file and ground clearing only return null or false.
 */
public class PointCloudFromSegmentation2DDetector extends StandardDetector implements FeatureDetector {

    // Module name for printout
    protected static String MODULE = "PointCloudFromSegmentation2DDetector";

    // Automated type recognition
    protected static String FEATURE_TYPE =                      DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT;

    /**
     * With FEATURE_TYPE, this is the only pair that canDetectFeatures accepts.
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
        return params.getDetectionPropertyListMeasureFunction();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

    @Override
    public AttributeDefinition[] getAttributeDefinitionList(int pDatasetIndex) {
        return null;
    }

    @Override
    public boolean canDetectFeatures(String pFeatureType, String pDetectionMethod) {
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
        // initParams() just before creates a fresh Params, so nothing carries over from an earlier
        // run, and keys missing from the map fall back to the reset() defaults. Settings are read
        // from pHashMapSelectedVersions; pParameters is not read here.
        params.setDetectionParameters(pHashMapSelectedVersions);

        Detector detector = new Detector(this);
        // Only main sets useFixedPointCloud, and in that mode pDataSetList is never touched and
        // may be null. Otherwise each data set name goes to setPointCloudAndLocalCRS before its
        // segmentations are fetched, in that order.
        if (useFixedPointCloud) {
            setPointCloudAndLocalCRS(fixedPointCloudPath);
            detector.getPointcloudSegmentations();
        }
        else {
            for (int i = 0; i < pDataSetList.size(); i++) {
                setPointCloudAndLocalCRS(pDataSetList.get(i).getDataSetName());
                detector.getPointcloudSegmentations();
            }
        }

        // Closed once after all data sets, not once per loop pass. The time printed next is
        // milliseconds divided by 1000, so 12345 ms prints 12.345 seconds.
        pointCloud.close();

        // Print out the processing time
        Message.print(
                MODULE,
                "Processing time: " + ((double) (System.currentTimeMillis()-startTime))/1000 + " seconds." );

        // Cancellation
        if (monitorCancel()) {
            // A cancelled run still returns true but skips finishTaskMonitorFinal.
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
     * Static, so once main sets it, every instance in the JVM uses the fixed point cloud.
     */
    private static boolean useFixedPointCloud = false;
    private static String fixedPointCloudPath;

    /**
     * Standalone run over a fixed point cloud and two segmented photos.
     */
    public static void main(String[] args) {
        useFixedPointCloud = true;

        int exitCode = 0;
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            long startTime = System.currentTimeMillis();

            // Define the input parameters
            String fullPointCloud = "D:\\DEV\\56 selection from segmentation 2D\\1.3\\TorontoCleaned1\\pointcloud\\point_cloud.opc";
            fixedPointCloudPath = "D:\\DEV\\56 selection from segmentation 2D\\1.3\\TorontoCleaned1\\pointcloud\\point_cloud.opc";
            String orbit_mm_run_FILEPATH = "D:\\DEV\\56 selection from segmentation 2D\\1.3\\TorontoCleaned1\\orbit_mm_run.omr";

            // Test detector creation
            Map<String, Object> pParameters = new TreeMap<>();
            Map<String, Object> pSystemInfo = new TreeMap<>();

            // Segmentation image
            PhotoProjection photo1 = Utils.getPhotoByName(orbit_mm_run_FILEPATH, "D:\\DEV\\56 selection from segmentation 2D\\1.3\\TorontoCleaned1\\panorama1\\original\\LB_PANORAMIC_155029285900.JPG");
            PhotoProjection photo2 = Utils.getPhotoByName(orbit_mm_run_FILEPATH, "D:\\DEV\\56 selection from segmentation 2D\\1.3\\TorontoCleaned1\\panorama1\\original\\LB_PANORAMIC_155029785900.JPG");
            ImageSegmentation[] segmentations = new ImageSegmentation[] {
                    new ImageSegmentation(photo1, new String[]{"D:\\DEV\\56 selection from segmentation 2D\\1.3\\TorontoCleaned1\\panorama1\\original\\LB_PANORAMIC_155029285900_seg_0.png"}),
                    new ImageSegmentation(photo2, new String[]{"D:\\DEV\\56 selection from segmentation 2D\\1.3\\TorontoCleaned1\\panorama1\\original\\LB_PANORAMIC_155029785900_seg_0.png"})
            };

            pParameters.put(Params.IMAGE_SEGMENTATIONS, segmentations);
            // Raw boxed values are accepted because setDetectionParameters converts everything
            // through toString().
            pParameters.put(Params.LINE_OF_SIGHT_RADIUS, 0.02);
            pParameters.put(Params.TARGET_DIR_PATH, "D:\\DEV\\56 selection from segmentation 2D\\1.3\\20220926\\results0");
            pParameters.put(Params.GET_CLUSTERS, true);
            pParameters.put(Params.GET_GROUND_OUTLINE, true);
            pParameters.put(Params.GET_3D_OUTLINE, true);

            // Test detection
            PointCloudFromSegmentation2DDetector detector = new PointCloudFromSegmentation2DDetector();
            // Feature type and data set list may be null because the fixed-point-cloud branch uses
            // neither. The map goes in the fourth slot, the one detectObjects reads. pSystemInfo
            // lands in the pParameters slot, which detectObjects does not read.
            detector.detectObjects(null, "automated", null, pParameters, pSystemInfo, null);

            // Print the processing time
            System.out.println(" ***** PROCESSING TIME: " + ((double) (System.currentTimeMillis()-startTime))/1000);
        }
        catch (Exception _e) {
            // Stop and launch an exception
            _e.printStackTrace();
            // Quit with failure
            exitCode = 1;
        }
        // Reached on both paths: exit code 0 on success, 1 after an exception.
        Start.exit(exitCode);
    }
}
