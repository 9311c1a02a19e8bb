/*
 * Marks point cloud change as a feature type that this detector handles in "automated" mode, and
 * runs it through detectObjects. That method builds fresh parameters from the first options map
 * and binds the progress monitor. It then passes each input dataset name to the inherited
 * setPointCloudAndLocalCRS, runs a Detector's analyzeChange, closes the point cloud, and copies
 * the detector's counts into the second options map. The per-feature detection,
 * intermediate-result, selection and ground-clearing entry points return null or false. A main
 * method drives one such run from command-line arguments.
 */
package com.torvibex.app.ext.feature_detection.pointcloud_change;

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
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class PointCloudChangeDetector extends StandardDetector implements FeatureDetector {

    public static String MODULE = "PointCloudChangeDetector";
    protected static String FEATURE_TYPE = DetectorManager.FEATURETYPE_POINT_CLOUD_CHANGE;
    /**
     * Holds the detection settings shared with the Detector. detectObjects replaces it at the
     * start of each run, so values read from an earlier run's options never carry over.
     */
    protected Params params;


    public PointCloudChangeDetector() {
        // Creating params here means getDetectionPropertyList can be called before any detection
        // run without hitting a null.
        resetParams();
    }

    private void resetParams() {
        params = new Params();
    }

    public String getName() {
        return Settings.getLanguage("feature_detection.pointcloud_change.name", "PointCloud Change Detector");
    }

    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.pointcloud_change.feature_name", "PointCloud Change");
    }

    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.pointcloud_change.features_name", "PointCloud Changes");
    }

    public String getFeatureType() {
        return FEATURE_TYPE;
    }

    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return null;
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

    public AttributeDefinition[] getAttributeDefinitionList(int modelID) {
        return null;
    }

    /**
     * Both values must match, so the change feature type with any mode other than "automated"
     * gives false.
     */
    public boolean canDetectFeatures(String featureType, String detectionMode) {
        if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals(detectionMode, "automated")) {
            return true;
        }
        return false;
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMode, ArrayList<I_DataSet> inputDatasets, Object outputFolder, String outputFileFormat, Map<String, Object> options1, Map<String, Object> options2, ProgressMonitor monitor) throws Exception {
        //not used for change detection
        return null;
    }
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String s, I_DataSet i_dataSet, Object o, String s1, Map<String, Object> map, Map<String, Object> map1, ProgressMonitor progressMonitor) throws Exception {
        //not used for change detection
        return null;
    }

    public String getIntermediateResults(ArrayList<DetectedFeature> arrayList, ArrayList<SpatialInformationObject> arrayList1, ArrayList<SpatialPoint> arrayList2, ArrayList<SpatialLine> arrayList3, ArrayList<SpatialArea> arrayList4) {
        //NO intermediates results implemented
        return null;
    }
    public boolean displayProgressbar() {
        return true;
    }

    public ArrayList<AttachmentObject> getAttachments(File file) {
        return null;
    }



    @Override
    public boolean detectObjects(String s, String detectMode, ArrayList<I_DataSet> inputDatasets, Map<String, Object> options1, Map<String, Object> options2, ProgressMonitor monitor) throws Exception {
        // Resetting comes before reading options1, so any setting options1 leaves out keeps its
        // Params default rather than the last run's value.
        resetParams();
        setProgressMonitor(monitor);
        params.setDetectionParameters(options1);

        Detector detector = new Detector(this);

        // Every dataset name is handed over in list order, which lets the inherited point cloud
        // state be set up before analysis.
        for (int i = 0; i < inputDatasets.size(); i++) {
            setPointCloudAndLocalCRS(inputDatasets.get(i).getDataSetName());
        }

        boolean analyzed;
        // The finally block closes the point cloud even when analyzeChange throws, so the
        // exception still propagates with the cloud closed.
        try {
            analyzed = detector.analyzeChange();
        } finally {
            closePointCloud();
        }
        // A failed analysis returns false before options2 is written, so callers get no counts for
        // it.
        if (!analyzed) {
            return false;
        }
        // options2 is optional; when given, the detector's counts are merged into it and overwrite
        // any keys with the same names.
        if (options2 != null) {
            options2.putAll(detector.getCounts());
        }
        // On cancellation the method still reports true but skips finishTaskMonitorFinal.
        if (monitorCancel()) {
            return true;
        }
        if (monitorCancel()) {
            return true;
        }

        finishTaskMonitorFinal();
        return true;
    }

    // Not used for change detections
    public boolean createSelectionFile(I_DataSet i_dataSet, File file, SpatialBox spatialBox, ViewDefinition viewDefinition, Map<String, Object> map, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }
    @Override
    public boolean clearGround(File fileRawCloud, File fileCleanCloud, ViewDefinition vd, Map<String, Object> options, ProgressMonitor monitor) throws Exception {
        return false;
    }


    ////////////////////////////
    // SOME TEST
    public static void main(String [] args_)throws Exception{
        try {
            // Arguments must be parsed and the runtime started before the extension manager
            // registers the dataset drivers that openDataSet relies on below.
            Arguments args = new Arguments(args_);
            Start.init(args);
            // The drivers of the datasets (OVF, point clouds) register with the extensions.
            ExtensionManager.initialize();
            Utils.print(true,"start main");

            long time = System.currentTimeMillis();
            for(String arg : args_) {
                Utils.print(true,"**** args: "+arg);
            }

            //source pc
           String pointCloud1 = args.getValue("pointcloud1");

            // Switching DEBUG on enables the Utils.print(DEBUG, ...) lines in this run.
            DEBUG = true;

            PointCloudChangeDetector detector = new PointCloudChangeDetector();
            Map<String, Object> map = Params.getParameters(args);
            ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            // Only the "pointcloud1" argument is opened; without it the dataset list stays empty.
            if (pointCloud1 != null) dataSets.add(client.openDataSet(pointCloud1));
            Map<String, Object> outputs = new TreeMap<String, Object>();
            // A null monitor is passed, and the TreeMap receives the counts in key order for
            // printing.
            boolean result = detector.detectObjects(FEATURE_TYPE, "automated", dataSets, map, outputs, null);
            Utils.print(true, "Detected: " + result + " " + outputs);
            client.close();

            Utils.print(DEBUG, "the end");
            // Elapsed milliseconds are divided by 1000.0, so 2500 ms prints as 2.5 seconds.
            Utils.print(DEBUG,"*** execution time : "+ ((System.currentTimeMillis() - time)/1000.0));
            Start.exit(0);

        }catch(Exception exc){
            exc.printStackTrace();
        }
    }
    protected static boolean DEBUG = false;
    protected static String DEBUG_targetdir = null;


}
