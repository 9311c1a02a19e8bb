/*
 * Runs a 2D intensity-template detector over point-cloud datasets and connects it to the
 * feature-detection framework, which also reads its names, feature type and property definitions
 * from it. Each detection entry point first calls resetState to drop the previous run's parameters
 * and intermediate points. It then stores the progress monitor, detection parameters and response
 * map on the instance and builds one Detector over this object. Each dataset is opened in turn
 * through setPointCloudAndLocalCRS before the Detector is started, and results are built once
 * after all datasets. closePointCloud runs in a finally block, and since run state lives in
 * fields, two runs on one instance must not overlap.
 */
package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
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
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Strings;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Template2DDetector extends StandardDetector implements FeatureDetector {
    /**
     * Caller's response map for the current run, kept on the instance so code that holds this
     * detector can read it during detection.
     */
    protected Map<String, Object> responseParameters;
    /**
     * Points collected during a run, copied into the caller's POI list by getIntermediateResults
     * and replaced with an empty list at the start of every detection.
     */
    protected List<SpatialPoint> intermediateResults;
    /**
     * Module name passed to FileUtils.getAreas when the test entry point reads its area file.
     */
    protected static String MODULE = "Template2DExtraction";

    /**
     * Replaced by a new Params on every reset, so values from one run are never seen by the next;
     * it also supplies the property definitions the framework shows.
     */
    protected Params params;

    /**
     * canDetectFeatures accepts only this feature type.
     */
    protected static String FEATURE_TYPE = DetectorManager.FEATURETYPE_TEMPLATE_2D;

    public Template2DDetector() {
        super();
        // Makes params and intermediateResults non-null before any property getter is called on a
        // fresh instance.
        resetState();
    }

    private void resetState() {
        params = new Params();
        intermediateResults = new ArrayList<>();
    }

    @Override
    public String getName() {
        return Settings.getLanguage("feature_detection.template2D.name", "Intensity Template 2D Detector");
    }
    @Override
    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.template2D.feature_name", "Intensity Template 2D");
    }
    @Override
    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.template2D.features_name", "Intensity Templates 2D");
    }

    @Override
    public String getFeatureType() {
        return FEATURE_TYPE;
    }
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        // The preference panel gets the measure-function property list, which is not the same list
        // as getDetectionPropertyList returns.
        return params.getDetectionPropertyListMeasureFunction();
    }
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

    @Override
    public AttributeDefinition[] getAttributeDefinitionList(int srid) {
        // The srid is not used; every coordinate system gets the same TemplateProjection
        // definitions, built with false.
        return TemplateProjection.getAttributeDefinitionList(false);
    }

    @Override
    public boolean canDetectFeatures(String featureType, String detectionMode) {
        // Both values must match; for example featureType FEATURE_TYPE with mode "semi_automated"
        // returns false, even though detectObjects handles that mode.
        if(Strings.equals(featureType, FEATURE_TYPE) && Strings.equals(detectionMode, "automated")) {
            return true;
        }
        return false;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMode, ArrayList<I_DataSet> dataSets, Object areas,
                                                            String areaCRS, Map<String, Object> detectionParameters,
                                                            Map<String, Object> responseParameters, ProgressMonitor progressMonitor) throws Exception {

        // Resetting before setDetectionParameters means the parameters are written into a fresh
        // Params object.
        resetState();
        setProgressMonitor(progressMonitor);
        params.setDetectionParameters(detectionParameters);
        this.responseParameters = responseParameters;

        // One Detector serves every dataset; createResults and getDetectedFeatures are called
        // once, after all datasets have been started with the same areas and areaCRS.
        Detector detector = new Detector(this);
        try {
        for (int i = 0; i < dataSets.size(); i++) {
            String pcPath = dataSets.get(i).getDataSetName();
            setPointCloudAndLocalCRS(pcPath);
			detector.startDetection(areas, areaCRS);
        }

        // --- Create Detection Results
        detector.createResults();

        ArrayList<DetectedFeature> detectedFeatures = detector.getDetectedFeatures();

        // --- Finish Monitor
        finishTaskMonitorFinal();

        return detectedFeatures;
        } finally {
        // --- Close
        closePointCloud();
        }
    }

    /**
     * This overload does not read featureType and checks no detection mode; it always runs the
     * area-based detection on the single dataset.
     */
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet pointCloud, Object areas, String areaCRS, Map<String, Object> detectionParameters, Map<String, Object> responseParameters, ProgressMonitor progressMonitor) throws Exception {
        resetState();
        setProgressMonitor(progressMonitor);
        params.setDetectionParameters(detectionParameters);
        this.responseParameters = responseParameters;

        Detector detector = new Detector(this);
        try {

        setPointCloudAndLocalCRS(pointCloud.getDataSetName());
        detector.startDetection(areas, areaCRS);

        // --- Create Detection Results
        detector.createResults();

        ArrayList<DetectedFeature> detectedFeatures = detector.getDetectedFeatures();

        // --- Finish Monitor
        finishTaskMonitorFinal();

        return detectedFeatures;
        } finally {
        // --- Close
        closePointCloud();
        }
    }

	@Override
    public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> buildings, ArrayList<SpatialPoint> pois, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        // Guarded so a null list adds nothing instead of throwing; the other lists passed in are
        // never touched.
        if (intermediateResults != null) {
            for (SpatialPoint p : intermediateResults)
                pois.add(p);
        }
        // The points are returned in the detector's own CRS, inherited from StandardDetector, so
        // the caller knows how to read them.
        return DETECTOR_CRS;
    }

    protected void addIntermediateResult(SpatialPoint p) {
        // Recreates the list if it is null, so adding works even before the first reset.
        if (intermediateResults == null)
            intermediateResults = new ArrayList<>();
        intermediateResults.add(p);
    }

    @Override
    public boolean displayProgressbar() {
        return true;
    }

    @Override
    public ArrayList<AttachmentObject> getAttachments(File detectedObjectFile) {
        return null;
    }

    @Override
    public boolean detectObjects(String s, String s1, ArrayList<I_DataSet> arrayList, Map<String, Object> map, Map<String, Object> map1, ProgressMonitor progressMonitor) throws Exception {
        resetState();
        setProgressMonitor(progressMonitor);
        params.setDetectionParameters(map);
        responseParameters = map1;

        Detector detector = new Detector(this);
        try {
        for (int i = 0; i < arrayList.size(); i++) {
            String pcPath = arrayList.get(i).getDataSetName();
            setPointCloudAndLocalCRS(pcPath);

            // Per dataset, "automated" runs with null areas and null CRS, and "semi_automated"
            // takes its seed points from the response map, not the detection map; any other mode
            // starts nothing, yet createResultsMultiset still runs and true is returned.
            if (Strings.equals(s1, "automated")) {
                detector.startDetection(null, null);
            }
            else if (Strings.equals(s1, "semi_automated")) {
                detector.startDetectionBySeedPoints(map1);
            }
        }

        // --- Create Detection Results
        detector.createResultsMultiset();

        // --- Finish Monitor
        finishTaskMonitorFinal();

        // True on every run that throws no exception, however many objects were found.
        return true;
        } finally {
        // --- Close
        closePointCloud();
        }
    }

    @Override
    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox sb, ViewDefinition visualizationDefinition, Map<String, Object> map, ProgressMonitor progressMonitor) throws Exception {
        // Selection files are not produced here; false is returned without using any argument.
        return false;
    }

    @Override
    public boolean clearGround(File file, File file1, ViewDefinition visualizationDefinition, Map<String, Object> map, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

//*************************************************************************
// --- Test

    public static void main(String[] args) throws Exception
    {
        try
        {
            // Initialises the application runtime from the command-line arguments before a client
            // is created.
            Start.init(args);

            String pc1 = "D:\\DATA\\US-CA Irvine - MX9 by Trimble\\Irvine AFE\\point_cloud.opc";

            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet pointCloud1 = client.openDataSet(pc1);
            // A second reference to the same opened dataset; it is the one handed to the detector.
            I_DataSet pointCloud = pointCloud1;


            FeatureDetector detector = new Template2DDetector();

            Map<String, Object> responseParams = new TreeMap<>();
            Map<String, Object> detectionParams = new TreeMap<>();
            // Only the minimum intensity and the target directory are set; every other parameter
            // is left to what Params does when a key is absent.
            int intensityMin = 15000;
            detectionParams.put(Params.INTENSITY_MIN, intensityMin);

            String areafile2 = "D:\\DEV\\16 template 2D\\4.0\\geosys_templates2D\\area\\area0.ovf";
            // The areas and their CRS both come from the same area file, so they stay consistent.
            List<SpatialArea> areas = FileUtils.getAreas(MODULE, areafile2);
            String areaCRS2 = DataSetCRS.getResourceCRS(areafile2);

            String targetLocation = "D:\\DEV\\16 template 2D\\4.0\\geosys_templates2D\\area\\area0_result";
            detectionParams.put(Params.TARGET_DIR_PATH, targetLocation);

            ArrayList<DetectedFeature> detectedTemplates;

            // The areas go in as a SpatialArea array because the parameter is typed Object, and a
            // null progress monitor is passed.
            detectedTemplates = detector.detectFeatures("semi_automated", pointCloud, areas.toArray(new SpatialArea[areas.size()]), areaCRS2, detectionParams, responseParams, null);
            if (detectedTemplates == null) {
                System.out.println(" templates detected == null");
            }
            else {
                System.out.println(" templates detected = " + detectedTemplates.size());
            }

            // The success path exits here; after an exception the stack trace is printed and the
            // final exit below runs.
            Start.exit(0);

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        Start.exit(0);

    }


}
