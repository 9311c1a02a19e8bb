/*
 * Runs semi-automated guardrail detection inside one area given by the user and returns the
 * guardrails as detected features. Each detectFeatures call resets the state, loads the parameters
 * and casts the starting point to a SpatialArea. For each data set it then selects the point cloud
 * and its CRSs, clips it, moves the area into DETECTOR_CRS and calls Detector.startDetection with
 * this detector. Guardrails enter the private list only through addGuardrail. After each data set,
 * flushGuardrailFeatures turns them into features, so the results of all data sets pile up in
 * detectedFeatures until they are returned. The main method runs the detector from the command
 * line as a test.
 */
package com.torvibex.app.ext.feature_detection.guardrail;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GuardrailDetector extends StandardDetector implements FeatureDetector {

    /**
     * Tag used for every message this detector prints.
     */
    public static String MODULE = "GuardrailDetector";

    /**
     * Cleared by resetState and refilled from the parameter map on each detectFeatures call, so
     * values never carry over between detections.
     */
    protected Params params = new Params();

    /** Stores the automated detected features. */
    private List<Guardrail> guardrails;

    /**
     * Guardrail whose intermediate results are rendered; null after a reset until
     * setCurrentGuardrail is called.
     */
    private Guardrail currentGuardrail;

    protected Trajectory trajectory;

    /** Stores the detection results. */
    private ArrayList<DetectedFeature> detectedFeatures;

    /**
     * Must run before each detection. The fresh empty list lets feature IDs restart at 1 and makes
     * addGuardrail usable. Clearing detectedFeatures keeps earlier results from being returned
     * again. Clearing currentGuardrail stops getIntermediateResults from drawing a guardrail left
     * over from an earlier run.
     */
    private void resetState() {
        guardrails = new ArrayList<>();
        detectedFeatures = null;
        currentGuardrail = null;
        params.reset();
    }

    protected void setTrajectory(Trajectory newTrajectory) {
        trajectory = newTrajectory;
    }

    /**
     * Gives 0 before the first detection, while the list is still null. After a flush it counts
     * only the guardrails of the current data set.
     */
    protected int countFeatures() {
        if (guardrails == null) return 0;
        return guardrails.size();
    }

    /**
     * Needs resetState to have run, because the list must not be null. Guardrails whose isNull is
     * true are dropped. The ID is the list position counted from 1, so the third guardrail added
     * gets 3. IDs restart at 1 after each flush, that is, for each data set.
     */
    protected void addGuardrail(Guardrail newGuardrail) {
        if (newGuardrail.isNull()) return;
        newGuardrail.setFeatureID(guardrails.size() + 1);
        guardrails.add(newGuardrail);
    }

    protected void setCurrentGuardrail(Guardrail newGuardrail) {
        currentGuardrail = newGuardrail;
    }

    /**
     * Appends the features of every collected guardrail, passing both DETECTOR_CRS and
     * POINTCLOUD_CRS, to detectedFeatures. The list is created on the first flush, so after any
     * flush it is empty rather than null, even when no guardrail was found.
     */
    private void flushGuardrailFeatures() {
        if (guardrails == null) return;

        // create array ?
        if (detectedFeatures == null) detectedFeatures = new ArrayList<DetectedFeature>();

        // gets features
        for (Guardrail g : guardrails) {
            detectedFeatures.addAll(Arrays.asList(g.getFeatures(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR)));
        }

        // Starting a new list stops the next data set's flush from converting the same guardrails
        // a second time.
        guardrails = new ArrayList<Guardrail>();
    }

    /**
     * Returns the live list itself, not a copy. It is null only if no flush ran since the last
     * reset.
     */
    private ArrayList<DetectedFeature> takeDetectedFeatures() {
        if (detectedFeatures == null) return null;
        
        // return features
        Message.print(MODULE, "Number of features to return: " + detectedFeatures.size());
        
        return detectedFeatures;
    }

    /**
     * Accepts only the guardrail feature type together with the detection type "semi_automated".
     * Every other combination is refused.
     */
    @Override
    public boolean canDetectFeatures(String featureType, String detectionType) {
        if (Strings.equals(featureType, DetectorManager.FEATURETYPE_GUARDRAIL) &&
            Strings.equals("semi_automated", detectionType))
            return true;
        return false;
    }

    /**
     * Multi-data-set entry point. It returns null when the list is null or empty, when the
     * starting point is not a SpatialArea, or when the task was cancelled; in that last case all
     * features found are dropped. The loop transforms the original area afresh for each data set,
     * so no data set gets an area already converted for another. Cancellation is checked only
     * after every data set has been processed.
     */
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionType, ArrayList<I_DataSet> pointcloudDataSets, Object startingPoint, String startingPointObjectCRS, Map<String, Object> detectionParameters, Map<String, Object> extraParameters, ProgressMonitor progressMonitor) throws Exception {

        // *Note: this method is used to detect guardrails automatically within 1 area.
        // Detection within the entire point cloud is not possible with this
        // method.

        // check data
        if (pointcloudDataSets == null || pointcloudDataSets.isEmpty()) {
            Message.print(MODULE, "No dataset received.");
            return null;
        }

        // reset state
        resetState();
        
        // get detection parameters
        params.setDetectionParameters(detectionParameters);
        
        // set progress monitor
        setProgressMonitor(progressMonitor);

        // check starting points
        SpatialArea area = null;
        // A starting point that is not a SpatialArea throws a ClassCastException here, which is
        // caught and leaves area null. An array of points therefore ends in "No starting point
        // found" and a null result.
        try { 
            area = (SpatialArea) startingPoint; 
        } catch (Exception e) {}
        
        if (area == null) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }
        
        // --- DETECTION LOOP ---
        for (int i = 0; i < pointcloudDataSets.size(); i++) {
         
            // set point cloud, that is, DataSet and object CRSs
            setPointCloudAndLocalCRS(pointcloudDataSets.get(i).getDataSetName());

            // clip point cloud before detection
            clipToSelection(params._pointCloudSelection);
            
            // transform area to object CRS
            SpatialArea localArea = (area.transformCRS(startingPointObjectCRS, DETECTOR_CRS));
   
            // start detection
            Detector.startDetection(localArea, extraParameters, this);
            
            // store current guardrails features
            flushGuardrailFeatures();
        }

        // monitor task finished ?
        if (monitorCancel()) return null;

        // return detected features
        ArrayList<DetectedFeature> results = takeDetectedFeatures();
        // Runs after the results are taken, so the monitor is closed only on the path that returns
        // features.
        finishTaskMonitorFinal();
        return results;
    }

    /**
     * Single-data-set version of the method above, with the same order of steps. Here the area
     * variable is overwritten by its transformed copy, which is enough because the detection runs
     * only once.
     */
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String detectorName, I_DataSet dataSet, Object startingPoint, String startingPointObjectCRS, Map<String, Object> p, Map<String, Object> extraParameters,ProgressMonitor progressMonitor) throws Exception {

        // *Note: this method is used to detect guardrails automatically within 1 area.
        // Detection within the entire point cloud is not possible with this
        // method.

        // check data
        if (dataSet == null) {
            Message.print(MODULE, "No dataset received.");
            return null;
        }

        // reset state
        resetState();

        // get detection parameters
        params.setDetectionParameters(p);
        
        // set progress monitor
        setProgressMonitor(progressMonitor);

        // check starting points
        SpatialArea area = null;
        // Same cast rule as the multi-data-set method: anything that is not a SpatialArea leaves
        // area null and the method returns null.
        try { 
            area = (SpatialArea) startingPoint; 
        } catch (Exception e) {}
        
        if (area == null) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }

        // set point cloud, that is, DataSet and object CRSs
        setPointCloudAndLocalCRS(dataSet.getDataSetName());

        // clip point cloud before detection
        clipToSelection(params._pointCloudSelection);
        
        // transform area to object CRS
        area = (area.transformCRS(startingPointObjectCRS, DETECTOR_CRS));
        
        // start detection
        Detector.startDetection(area, extraParameters, this);

        // store current guardrails features
        flushGuardrailFeatures();
        
        // monitor task finished ?
        if (monitorCancel()) return null;

        // return detected features
        ArrayList<DetectedFeature> results = takeDetectedFeatures();
        // As in the other overload, the monitor is finished only after the features have been
        // taken.
        finishTaskMonitorFinal();
        return results;
    }

    /**
     * The attribute definitions come from Guardrail and are the same for every representation
     * type.
     */
    @Override
    public AttributeDefinition[] getAttributeDefinitionList(int dataSetRepresentationType) {
        return Guardrail.getAttributeDefinitionList();
    }

    /**
     * Object detection is not offered by this detector: it does nothing and reports false.
     */
    @Override
    public boolean detectObjects(String detectorName, String modelKey, ArrayList<I_DataSet> dataSets, Map<String, Object> p, Map<String, Object> extraParameters, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

    @Override
    public String getFeatureType() {
        return DetectorManager.FEATURETYPE_GUARDRAIL;
    }

    /**
     * No selection file is written; false is returned whatever the arguments.
     */
    @Override
    public boolean createSelectionFile(I_DataSet currentDataSet, File selectionFile, SpatialBox clippingBox, ViewDefinition viewDefinition, Map<String, Object> p, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

    /**
     * Ground clearing is not offered; the files are left alone and false is returned.
     */
    @Override
    public boolean clearGround(File pointCloudInputFile, File pointCloudOutputFile, ViewDefinition viewDefinition, Map<String, Object> p, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

    /**
     * Fills the caller's render lists from the current guardrail. It returns DETECTOR_CRS so the
     * caller knows which CRS that geometry is in. With no current guardrail the lists stay
     * unchanged, but the CRS is still returned.
     */
    @Override
    public String getIntermediateResults(ArrayList<DetectedFeature> currentFeatures, ArrayList<SpatialInformationObject> spatialModelsToRender, ArrayList<SpatialPoint> pointsToRender, ArrayList<SpatialLine> linesToRender, ArrayList<SpatialArea> quadsToRender) {
        if (currentGuardrail != null)
            currentGuardrail.getIntermediateResults(currentFeatures, spatialModelsToRender, pointsToRender, linesToRender, quadsToRender);
        return DETECTOR_CRS;
    }

    /**
     * The detector asks for no progress bar.
     */
    @Override
    public boolean displayProgressbar() {
        return false;
    }

    /**
     * Localized display name, with the English text as the fallback when the language key is
     * missing.
     */
    public String getName() {
        return Settings.getLanguage("feature_detection.guardrail.name", "Guardrail Detector");
    }

    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.guardrail.feature_name", "Guardrail");
    }

    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.guardrail.features_name", "Guardrails");
    }

    /** Returns the list of attachments provided with this detector. */
    @Override
    public ArrayList<AttachmentObject> getAttachments(File f) {
        // Returns null, not an empty list, so callers must check for null before looping.
        return null;
    }

    /**
     * Taken from params, so it lists the same properties that setDetectionParameters reads.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

    /**
     * The preference panel gets the measure-function list from params, not the detection property
     * list.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return params.getDetectionPropertyListMeasureFunction();
    }

    //--------
    // Testing
    //--------

    static boolean debugMode = false;

    /**
     * Path of the point cloud or positions, read from the "source" argument in main.
     */
    private static String sourcePath;
    /**
     * Output path used by print and printFeatures. It is set only by main from the "target"
     * argument.
     */
    static String targetPath;
    /**
     * Gates the printFeatures call at the end of main.
     */
    private static boolean printEnabled = true; // testing: switch true/false to print the detected features

    /**
     * Writes the coordinates to the static targetPath.
     */
    protected void print(List<Coord3dDouble> coordinates) {
        Utils.print(true, "[print] print " + coordinates.size() + " coordinates");
        Utils.print(this, targetPath, coordinates);
    }

    /**
     * The parameter hides the static field, so the coordinates go to the path the caller gives.
     */
    protected void print(List<Coord3dDouble> coordinates, String targetPath) {
        Utils.print(true, "[print] print " + coordinates.size() + " coordinates");
        Utils.print(this, targetPath, coordinates);
    }

    /**
     * Reports a null list and any null entries by index, then writes the features with the
     * detector model of Guardrail in POINTCLOUD_CRS to targetPath.
     */
    protected void printFeatures(List<DetectedFeature> features) {
        if (features == null) {
            Utils.print(true, " ** features == null");
        } else {
            Utils.print(true, " ** features != null");
            for (int i = 0; i < features.size(); i++) {
                if (features.get(i) == null) Utils.print(true, " ** but feature " + i + " == null");
            }
            FileUtils.printFeatures(features, Guardrail.getModel(DetectionFeature.MODEL_TYPE_DETECTOR), targetPath, POINTCLOUD_CRS, null);
        }
    }

    /**
     * Test run with the arguments source, usercoordinates and target. The coordinate file is read
     * twice, once as points and once as areas, and each failure is ignored. An area takes
     * precedence over points. The detector runs on the point cloud, prints the features if
     * printEnabled is set, and exits with 0, or 1 on any exception.
     */
    public static void main(String[] args) throws Exception {
        debugMode = true;
        try {

            long t_0;
            t_0 = System.currentTimeMillis();

            Arguments arguments;
            // The arguments must be parsed by Start.init before any getValue call.
            Start.init(arguments = new Arguments(args));
            sourcePath = arguments.getValue("source"); // Point cloud or positions
            String coordinateSource = arguments.getValue("usercoordinates"); // may be points or an area
            targetPath = arguments.getValue("target");
            Utils.print(true, " point cloud = " + sourcePath);
            Utils.print(true, " target = " + targetPath);

            // init
            DetectorExtension extension = new DetectorExtension();
            // The extension must be registered before the detector is created and the data set is
            // opened.
            extension.register();

            FeatureDetector detector = new GuardrailDetector();

            // get parameters
            TreeMap parameters = Params.getParameters(arguments);

            // get user-coordinates if provided
            Coord3dDouble[] points = null;
            try {
                // The coordinate file may hold an area instead of points, so a read failure here
                // is expected and is ignored.
                points = FileUtils.getCoordinates3DFromFile(coordinateSource);
            } catch (Exception e) {
            }

            // get user area if provided
            SpatialArea area = null;
            try {
                // Only the first area in the file is used. A file with no area leaves area null,
                // because the exception is swallowed.
                area = FileUtils.getAreas(MODULE, coordinateSource).get(0);
            } catch (Exception e) {
            }

            // coordinates CRS
            String coordinateSourceCRS = DataSetCRS.getResourceCRS(coordinateSource);

            // test coordinate source
            if (points == null) Utils.print(true, " test coordinates == null");
            else Utils.print(true, " test coordinates == " + points.length);
            Utils.print(true, " test coordinates crs = " + coordinateSourceCRS);
            if (area == null) Utils.print(true, " test area == null");
            else Utils.print(true, " test area != null");

            // start detection
            ArrayList<DetectedFeature> features = null;
            // Opens a client so the point cloud file can be added as a local data set. Without a
            // source path, pointCloud stays null and the detector reports "No dataset received."
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet pointCloud = sourcePath == null ? null : client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(sourcePath));
            // When both an area and points were read, only the area is used. Neither monitor nor
            // extra parameters are passed.
            if (area != null) features = detector.detectFeatures("semi_automated", pointCloud, area, coordinateSourceCRS, parameters, null, null);
            else if (points != null) features = detector.detectFeatures("semi_automated", pointCloud, points, coordinateSourceCRS, parameters, null, null);

            // print features
            if (printEnabled) ((GuardrailDetector) detector).printFeatures(features);

            // close
            Message.print(MODULE, " Execution time: " + (System.currentTimeMillis() - t_0) / 1E3 + " sec.");
            Start.exit(0);
            extension.unregister();

        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }
}
