/*
 * Semi-automated rooftop detector registered with the detection framework. It reports its names,
 * parameters and attribute definitions, and it runs detection around user-given coordinates. Each
 * detectFeatures call resets state and loads parameters, then creates a Detector bound to this
 * instance. It opens each dataset's point cloud, transforms the input coordinates from the target
 * CRS into DETECTOR_CRS, and runs detectRooftops. The Rooftop objects gathered in rooftopsDetected
 * are then turned into DetectedFeatures, and the point cloud is closed in a finally block. main
 * runs the detector standalone with debug output switched on.
 */
package com.torvibex.app.ext.feature_detection.rooftops;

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
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RooftopDetector extends StandardDetector implements FeatureDetector {
    /**
     * Module name used as the prefix for every Message.print from this class.
     */
    public static String MODULE = "RooftopAerialDetector";
    protected static String FEATURE_TYPE = DetectorManager.FEATURETYPE_ROOFTOP;
    /**
     * canDetectFeatures matches only this method string together with the rooftop feature type.
     */
    protected static String DETECTION_METHOD = "semi_automated";

    /** The parameters. */
    protected Params params;

    /** List of the detected rooftops. */
    protected List<Rooftop> rooftopsDetected;
    /**
     * Created anew on each detectFeatures call and null before the first one;
     * getIntermediateResults checks for that.
     */
    protected Detector detector;

    public RooftopDetector() {
        reset();
    }

    /**
     * Adds this rooftop with a new ID and then appends it to the detected
     * rooftops.
     * @param rooftop
     */
    protected void addRooftop(Rooftop rooftop) {
        // IDs are 1-based and follow insertion order: the first rooftop gets 1, the second 2.
        rooftop.setFeatureID(rooftopsDetected.size() + 1);
        rooftopsDetected.add(rooftop);
    }

    /**
     * Reset the parameters and the list of detected features.
     */
    private void reset() {
        // Called from the constructor and at the start of every detection, so results from a
        // previous run never carry over.
        params = new Params();
        rooftopsDetected = new ArrayList<Rooftop>();
    }

    /**
     * Converts the detected rooftops into detected features.
     */
    private ArrayList<DetectedFeature> collectFeatures() {
        ArrayList<DetectedFeature> features = new ArrayList<DetectedFeature>();

        for (Rooftop rooftop : rooftopsDetected) {
            // Passes both CRS names from the current dataset, together with the detector model
            // type, to each rooftop to build its feature.
            features.add(rooftop.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR));
        }

        return features;
    }

    /* ======== IMPLEMENTIERTE GETTER ======== */
    /**
     * {@inheritDoc}
     */
    public String getName() {
        return Settings.getLanguage("feature_detection.rooftops.name", "Rooftop Detector");
    }

    /**
     * {@inheritDoc}
     */
    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.rooftops.feature_name", "Rooftop");
    }

    /**
     * {@inheritDoc}
     */
    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.rooftops.features_name", "Rooftops");
    }

    /**
     * {@inheritDoc}
     */
    public String getFeatureType() {
        return FEATURE_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

    /**
     * {@inheritDoc}
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return params.getDetectionPropertyListMeasureFunction();
    }

    /**
     * {@inheritDoc}
     */
    public AttributeDefinition[] getAttributeDefinitionList(int function) {
        return Rooftop.getAttributeDefinitionList();
    }

    /**
     * {@inheritDoc}
     */
    public boolean canDetectFeatures(String featureType, String method) {
        // Both the feature type and the method must match; a null for either makes the result
        // depend on Strings.equals.
        if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals(method, DETECTION_METHOD)) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean displayProgressbar() {
        return true;
    }


    /* ======== IMPLEMENTIERTE METHODEN ======== */

    @Override
    public boolean detectObjects(String method, String targetCoordinate, ArrayList<I_DataSet> dataSets, Map<String, Object> detectionProperties, Map<String, Object> optProperties, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, String method, ArrayList<I_DataSet> dataSets, Object coordinates, String targetCoordinate, Map<String, Object> detectionProperties, Map<String, Object> optProperties, ProgressMonitor progressMonitor) throws Exception {
        Message.print(MODULE, "Rooftop detector initialized.");
        // reset() runs once before the dataset loop, so rooftops from all datasets accumulate in
        // one list.
        reset();
        setProgressMonitor(progressMonitor);
        if (!DEBUG && (dataSets == null || dataSets.size() == 0)) {
            Message.print(MODULE, "No dataset found.");
            return null;
        }
        /*
         * Setze Rooftopdetector-relevante Parameter aus den allgemeinen Parametern.
         */
        params.setDetectionParameters(detectionProperties);

        detector = new Detector(this);

        Coord3dDouble[] coords = null;
        try {
        /* For each dataset, do the rooftop detection. */
        for (int d = 0; d < dataSets.size(); d++) {
            // Each dataset sets its own point cloud and CRS, so the input coordinates are
            // transformed again inside the loop.
            setPointCloudAndLocalCRS(dataSets.get(d).getDataSetName());
            try {
                coords = new Coord3dDouble[]{
                    CRSTransform.transformCoordinate((Coord3dDouble) coordinates, targetCoordinate, DETECTOR_CRS)};
            } catch (ClassCastException ex) {
            }
            // For a single coordinate the array cast fails before coords is assigned, so the
            // one-element array from the previous step survives. A failed transform is thrown
            // to the caller.
            try {
                // An array input fails the single-coordinate cast above and is handled here. Input
                // of neither type leaves coords at its earlier value, which is null on the first
                // dataset.
                coords = new Coord3dDouble[((Coord3dDouble[]) coordinates).length];
                for (int i = 0; i < coords.length; i++) {
                    coords[i] = CRSTransform.transformCoordinate(((Coord3dDouble[]) coordinates)[i], targetCoordinate, DETECTOR_CRS);
                }
            } catch (ClassCastException ex) {
            }
            detector.detectRooftops(coords);
        }
        // Cancellation is checked only after all datasets have run, and a cancelled run returns
        // null.
        if (monitorCancel()) {
            finishTaskMonitorFinal();
            return null;
        }

        ArrayList<DetectedFeature> feature = collectFeatures();

        finishTaskMonitorFinal();

        Message.print(MODULE, "Number of features detected: " + feature.size());

        return feature;
        } finally {
            closePointCloud();
        }
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String method, I_DataSet dataSet, Object coordinates, String targetCoordinate, Map<String, Object> detectionProperties, Map<String, Object> optProperties, ProgressMonitor progressMonitor) throws Exception {
        Message.print(MODULE, "Rooftop detector initialized.");
        reset();
        setProgressMonitor(progressMonitor);
        if (dataSet == null) {
            Message.print(MODULE, "No dataset found.");
            return null;
        }
        params.setDetectionParameters(detectionProperties);

        detector = new Detector(this);

        Coord3dDouble[] coords = null;
        setPointCloudAndLocalCRS(dataSet.getDataSetName());
        try {
        try {
            coords = new Coord3dDouble[]{
                CRSTransform.transformCoordinate((Coord3dDouble) coordinates, targetCoordinate, DETECTOR_CRS)};
        } catch (ClassCastException ex) {
        }
        try {
            coords = new Coord3dDouble[((Coord3dDouble[]) coordinates).length];
            for (int i = 0; i < coords.length; i++) {
                coords[i] = CRSTransform.transformCoordinate(((Coord3dDouble[]) coordinates)[i], targetCoordinate, DETECTOR_CRS);
            }
        } catch (ClassCastException ex) {
        }
        detector.detectRooftops(coords);
        if (monitorCancel()) {
            return null;
        }

        ArrayList<DetectedFeature> feature = collectFeatures();

        finishTaskMonitorFinal();

        Message.print(MODULE, "Number of features detected: " + feature.size());

        return feature;
        } finally {
            closePointCloud();
        }
    }


    public String getIntermediateResults(ArrayList<DetectedFeature> nonPlanarPolygons, ArrayList<SpatialInformationObject> points, ArrayList<SpatialPoint> collisionPoints, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> polygons) {
        // Fills the caller's lists, first from every detected rooftop and then from the detector
        // if a detection has run. It returns DETECTOR_CRS, the CRS the input coordinates were
        // transformed into.
        for (Rooftop r : rooftopsDetected) {
            r.getIntermediateResults(nonPlanarPolygons, points, collisionPoints, lines, polygons);
        }

        if (detector != null) {
            detector.getIntermediateResults(nonPlanarPolygons, points, collisionPoints, lines, polygons);
        }

        return DETECTOR_CRS;
    }

    public ArrayList<AttachmentObject> getAttachments(File fileName) {
        return null;
    }

    @Override
    public boolean clearGround(File pointCloudFile, File outputFile, ViewDefinition view, Map<String, Object> params, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

    public boolean createSelectionFile(I_DataSet dataSet, File outputFile, SpatialBox bbox, ViewDefinition view, Map<String, Object> params, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

    /**
     * Expects the arguments usercoordinate (a coordinate file whose CRS is read from the
     * resource), pointcloud and target. A detector that is not found leads to an exception at the
     * detectFeatures call, which is caught and exits with status 1.
     */
    public static void main(String args[]) throws Exception {
        try {
            final Arguments arguments  = new Arguments(args);
            Start.init (arguments);

            long time = System.currentTimeMillis();

            DetectorExtension d = new DetectorExtension();
            d.register();
            
            String craftpoint = arguments.getValue("usercoordinate");
            Coord3dDouble[] coords = FileUtils.getCoordinates3DFromFile(craftpoint);
            String targetCRS = DataSetCRS.getResourceCRS(craftpoint);

            FeatureDetector detector = DetectorManager.findDetector(DetectorManager.FEATURETYPE_ROOFTOP, DETECTION_METHOD);
            if (detector == null) {
                System.out.println(" ***** detector == null");
            }
            else {
            	System.out.println(" ***** detector != null");
            }
            
            Map<String, Object> parameters = new HashMap<String, Object>();
            
            // Setting DEBUG here turns on the debug file output of printCoordinates and printPath
            // for this run.
            DEBUG = true;
            pointCloudPath = arguments.getValue("pointcloud");
            DEBUG_target = arguments.getValue("target");

            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            // The point cloud is added to a local dataset server and detected with an empty
            // parameter map and no progress monitor.
            ArrayList<DetectedFeature> features = detector.detectFeatures(DETECTION_METHOD, client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(pointCloudPath)), coords, targetCRS, parameters, null, null);
            if (features == null) {
                System.out.println(" *********** features == null");
            }
            else {
            	System.out.println(" *********** features size = " + features.size());
            }

            System.out.println(" **** Execution time: " + ((System.currentTimeMillis() - time) / 1000.0));

            if (features != null && DEBUG_printfinal) {
                // Final features are written to DEBUG_target in the point cloud's CRS when
                // DEBUG_printfinal is set.
                FileUtils.printFeatures(features, Rooftop.getModel(DetectionFeature.MODEL_TYPE_DETECTOR), DEBUG_target, DataSetCRS.getResourceCRS(pointCloudPath), null);
            }

            Start.exit(0);
        }
        catch (Exception e) {
        	e.printStackTrace();
            Start.exit(1);
        }
    }

    /* DEBUGGING */
    protected static boolean DEBUG = false;
    /**
     * Set only by main, from the pointcloud argument.
     */
    private static String pointCloudPath = null;
    /**
     * Base path for debug files, set by main from the target argument; its part before the last
     * dot becomes the prefix of each debug file name.
     */
    protected static String DEBUG_target = null;
    protected static boolean DEBUG_printfinal = true;

    /**
     * Print a list of coordinates to an OVF file. Only active when DEBUG is
     * set (Default: false).
     *
     * @param points Coordinates to print.
     * @param name The name of the resulting OVF file.
     */
    protected void printCoordinates(List<Coord3dDouble> points, String name) {
        if (!DEBUG) {
            return;
        }
        // The file name is the target path without its extension plus name plus .ovf; for example,
        // target /out/result.ovf and name _edges give /out/result_edges.ovf. DEBUG_target must
        // contain a dot, since substring(0, -1) throws.
        FileUtils.printCoordinates(points, DEBUG_target.substring(0, DEBUG_target.lastIndexOf(".")) + name + ".ovf", DETECTOR_CRS, null);
    }

    /**
     * Prints the SPath as an area to an OVF file.
     *
     * @param path
     * @param name
     */
    protected void printPath(SPath path, String name) {
        if (!DEBUG) {
            return;
        }
        // Uses the same naming as printCoordinates and writes the path as a single area in
        // DETECTOR_CRS.
        String filename = DEBUG_target.substring(0, DEBUG_target.lastIndexOf(".")) + name + ".ovf";
        FileUtils.printAreas(Arrays.asList(new SpatialArea[]{new SpatialArea(path)}), filename, DETECTOR_CRS, null);
    }
}
