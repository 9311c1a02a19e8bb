/*
 * Provides a voxel-from-point-cloud detector whose display names come from language settings with
 * English fallbacks, and whose property and attribute lists come from a Params object and from
 * VoxelObject. The detectObjects method does the work: it resets the parameters, stores the
 * progress monitor, loads the detection parameters, then hands control to a Detector built around
 * this instance. That Detector works either once per selected data set, after that set's point
 * cloud and local coordinate system are set, or once over the point cloud pointers when no list is
 * given. A main method runs this path on one data set with three selection pointers.
 */
package com.torvibex.app.ext.feature_detection.voxels_from_pointcloud;

import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Strings;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VoxelDetector extends StandardDetector implements FeatureDetector {

    /**
     * Module name kept as a public static value; it is not final, so other code could reassign it.
     */
    public static String MODULE = "VoxelDetector";

    /**
     * Feature type taken from DetectorManager; canDetectFeatures and getFeatureType both compare
     * against or return this value.
     */
    public static String FEATURE_TYPE = DetectorManager.FEATURETYPE_VOXEL_FROM_POINTCLOUD;

    /**
     * Holds the parameters for one run; detectObjects replaces it at the start of each call, so
     * values from an earlier run do not carry over.
     */
    protected Params params;

    public VoxelDetector() {
        // Creates params at construction so the property list getters work before any detection
        // has run.
        initParams();
    }

    private void initParams(){
        params = new Params();
    }

    @Override
    public String getName() {
        return Settings.getLanguage("feature_detection.voxels_from_pointcloud.name", "Voxel Detector");
    }

    @Override
    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.voxels_from_pointcloud.feature_name", "Voxel");
    }

    @Override
    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.voxels_from_pointcloud.features_name", "Voxels");
    }

    @Override
    public String getFeatureType() {
        return FEATURE_TYPE;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        // The preference panel gets the measure function property list from Params rather than the
        // full list returned by getDetectionPropertyList.
        return params.getDetectionPropertyListMeasureFunction();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

    @Override
    public AttributeDefinition[] getAttributeDefinitionList(int i) {
        // The index argument is ignored; every index gets the same VoxelObject attribute
        // definitions.
        return VoxelObject.getAttributeDefinitionList();
    }


    @Override
    public boolean canDetectFeatures(String featureType, String mode) {
        // Both checks must match, so the same feature type with any mode other than "automated",
        // including null, returns false.
        if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals(mode, "automated")) {
            return true;
        }
        return false;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String mode, ArrayList<I_DataSet> selectedDataSetList, Object featurePreselectionIdList, String supportPreselection, Map<String, Object> detectionParameters, Map<String, Object> detectionProperties, ProgressMonitor progressMonitor) throws Exception {
        return null;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet selectedDataSet, Object featurePreselectionIdList, String supportPreselection, Map<String, Object> detectionParameters, Map<String, Object> detectionProperties, ProgressMonitor progressMonitor) throws Exception {
        return null;
    }

    @Override
    public String getIntermediateResults(
            ArrayList<DetectedFeature> detectedFeatureList,
            ArrayList<SpatialInformationObject> objectList,
            ArrayList<SpatialPoint> pointList,
            ArrayList<SpatialLine> lineList,
            ArrayList<SpatialArea> areaList) {
        return null;
    }

    @Override
    public boolean displayProgressbar() {
        // Always asks the caller to show a progress bar, which matches the monitor that
        // detectObjects stores for the Detector.
        return true;
    }

    @Override
    public ArrayList<AttachmentObject> getAttachments(File file) {
        return null;
    }

    @Override
    public boolean detectObjects(String featureType, String mode, ArrayList<I_DataSet> selectedDataSetList, Map<String, Object> detectionParameters, Map<String, Object> detectionProperties, ProgressMonitor progressMonitor) throws Exception {

        // Resetting params first, then setting the monitor, then loading the parameters keeps that
        // order, so the Detector built below sees this run's parameters and monitor.
        initParams();
        setProgressMonitor(progressMonitor);
        params.setDetectionParameters(detectionParameters);

        // The Detector gets this instance, so it reaches the parameters, monitor and point cloud
        // state that this class sets up.
        Detector detector = new Detector(this);

        if(selectedDataSetList != null) {
            for (int i = 0; i < selectedDataSetList.size(); i++) {
                // Each data set's point cloud and local CRS are set by its name before detection,
                // so the Detector works on one set at a time in list order; an empty list runs no
                // detection.
                setPointCloudAndLocalCRS(selectedDataSetList.get(i).getDataSetName());
                detector.detectVoxelsFromSelectionPointers();
            }
        } else {
            // With a null list the Detector works from point cloud pointers rather than from
            // selected data sets.
            detector.detectVoxelsFromPointCloudPointers();
        }

        // On cancel the point cloud is closed and the task monitor finished, and the method returns
        // false before any results are written, so the result tells a cancelled run from a
        // finished one.
        if(monitorCancel()){
            closePointCloud();
            finishTaskMonitorFinal();
            return false;
        }

        // On a finished run the point cloud is closed and the monitor finished before the results
        // are created, so result writing happens after both.
        closePointCloud();

        finishTaskMonitorFinal();

        detector.createMultiSetResults();

        return true;
    }

    @Override
    public boolean createSelectionFile(I_DataSet selectedDataSet, File pointCloudFile, SpatialBox referenceBoundingBox, ViewDefinition viewDefinition, Map<String, Object> detectionParameters, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

    @Override
    public boolean clearGround(File selectionFile, File referenceFile, ViewDefinition viewDefinition, Map<String, Object> detectionParameters, ProgressMonitor monitor) throws Exception {
        return false;
    }

    public static void main(String[] args) throws Exception {
        try {
            Start.init(args);

            VoxelDetector main = new VoxelDetector();

            // A raw HashMap holds the parameters, since values of different types share it, such
            // as the pointer array and the target file name below.
            HashMap detectionParameters = new HashMap();

            String opcPath = "D:\\DEV\\55 voxels from pointcloud\\2.1\\sample_project\\selection_pointers\\point_cloud.opc";

            I_OrbitClient client = OrbitClientFactory.create();
            client.open();

            I_DataSet selectedDataSet = client.openDataSet(opcPath);

            ArrayList<I_DataSet> selectedDataSetList = new ArrayList<I_DataSet>();
            selectedDataSetList.add(selectedDataSet);

            PointCloudSelectionPointer pp_1 = new PointCloudSelectionPointer("D:\\DEV\\55 voxels from pointcloud\\2.1\\sample_project\\selection_pointers\\tree_0.ops");
            // Each selection pointer gets its own area ID attribute, with the values 55, 66 and
            // 77, so results can be told apart by area.
            pp_1.addAttribute(FeatureAttributes.AREA_ID_ATTRIBUTE, 55);
            PointCloudSelectionPointer pp_2 = new PointCloudSelectionPointer("D:\\DEV\\55 voxels from pointcloud\\2.1\\sample_project\\selection_pointers\\tree_1.ops");
            pp_2.addAttribute(FeatureAttributes.AREA_ID_ATTRIBUTE, 66);
            PointCloudSelectionPointer pp_3 = new PointCloudSelectionPointer("D:\\DEV\\55 voxels from pointcloud\\2.1\\sample_project\\selection_pointers\\tree_2.ops");
            pp_3.addAttribute(FeatureAttributes.AREA_ID_ATTRIBUTE, 77);
            PointCloudSelectionPointer[] pp_array = new PointCloudSelectionPointer[]{
                    pp_1, pp_2, pp_3
            };
            // The pointer array and the results target filename are passed to the detector through
            // these two parameter keys.
            detectionParameters.put("detector.point_cloud_selection_pointers", pp_array);
            detectionParameters.put("detector.results_target_filename", "D:\\DEV\\55 voxels from pointcloud\\2.1\\sample_project\\selection_pointers\\result_2.ovf");

            // The mode "semi_automated" is passed here, while detection properties and the
            // progress monitor are both null.
            main.detectObjects(DetectorManager.FEATURETYPE_VOXEL_FROM_POINTCLOUD, "semi_automated", selectedDataSetList, detectionParameters, null, null);

            Start.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception is printed and the program exits with status 1, while a normal run
            // exits with 0.
            Start.exit(1);
        }
    }

}
