package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.rails.Params;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Detector to detect embedded rails (Halbschwellengleis, Rillenschienen ...), which are not directly visible
 * in the point cloud.
 *
 */
public final class RailDetector extends StandardDetector implements FeatureDetector {

    /**
     * The detected rails of type {@link RailEmbedded}.
     */
    protected List<RailEmbedded> detectedRails;

    /**
     * The detected single rails of type {@link com.torvibex.app.ext.feature_detection.rails_embedded.SingleRailEmbedded}.
     */
    protected List<SingleRailEmbedded> detectedSingleRails;

    /**
     * The parameters of the detector.
     */
    public Params params = new Params();

    /**
     * The detector used for the detection of rails.
     */
    protected DetectorEmbedded railsDetector;

    /**
     * The detector embedded used for the trajectory.
     */
    protected DetectorEmbeddedTrajectory railsDetectorTrajectory;

    /**
     * The detector embedded trajectory used if the user defined a trajectory.
     */
    protected DetectorEmbeddedTrajectory railsDetectorWithTrajectory;

    /**
     * The detector of single rails.
     */
    protected DetectorEmbeddedSingle singleRailDetector;

    /**
     * The module name for the logging.
     */
    protected static final String MODULE = "EmbeddedRailDetector";

    /**
     * The feature type of this detector, which is {@link com.torvibex.detection.DetectorManager#FEATURETYPE_RAIL}.
     */
    public static final String FEATURE_TYPE = DetectorManager.FEATURETYPE_RAIL;

    /**
     * The detection method of this detector, which is "semi_automated".
     */
    public static final String DETECTION_METHOD = "semi_automated";

    /**
     * Detect the rail with the given 3D coordinates. If the third user coordinate is too close to the
     * second one, detect a single rail.
     *
     * @param userCoordinates The user coordinates.
     * @param crs The crs of the user coordinates.
     * @throws Exception if something went wrong with the point cloud or 3D data functions.
     */
    private void detectRail(Coord3dDouble[] userCoordinates, String crs) throws Exception {
        Message.print(MODULE, "Starting rail detection.");

        // transform to detector crs
        for (int c = 0; c < userCoordinates.length; c++) {
            // Overwrites the caller's array entries, so after this loop the array holds
            // detector-CRS coordinates.
            userCoordinates[c] = CRSTransform.transformCoordinate(userCoordinates[c], crs, DETECTOR_CRS);
        }

        if(params.hasTrajectory()) {
            railsDetectorWithTrajectory = new DetectorEmbeddedTrajectory(this);
            railsDetectorWithTrajectory.detect(userCoordinates);
        }
        else {
            // Single rail if the third point is too close to the second point
            if(CoordinateUtils.distance3D(userCoordinates[2], userCoordinates[1]) <= 0.2) {
                Message.print(MODULE, "Do a single rail measurement because the third user coordinate is too close to the second user " +
                        "coordinate.");
                // Rebinds only the local reference to a two-element copy; the caller's array keeps
                // all three entries.
                userCoordinates = new Coord3dDouble[]{userCoordinates[0], userCoordinates[1]};
            }
            // depending on the user coordinates
            if (userCoordinates.length == 3) {
                Message.print(MODULE, "Start detection of rail with two tracks.");
                railsDetector = new DetectorEmbedded(this);
                railsDetector.detect(userCoordinates);
            } else if (userCoordinates.length == 2) {
                Message.print(MODULE, "Start detection of single rail track.");
                singleRailDetector = new DetectorEmbeddedSingle(this);
                singleRailDetector.detect(userCoordinates);
            }
        }
        Message.print(MODULE, "Closing pointcloud.");
        pointCloud.close();
    }

    /**
     * Collect all detected features.
     *
     * @return ArrayList of detected features.
     */
    private ArrayList<DetectedFeature> collectFeatures() {
        ArrayList<DetectedFeature> detectedFeatures = new ArrayList<>();

        // Relies on reset having created both lists; the detectors fill them through addRail and
        // addSingleRail.
        for (RailEmbedded detectedRail : detectedRails) {
            detectedFeatures.addAll(Arrays.asList(detectedRail.getFeatures(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR)));
        }
        for (SingleRailEmbedded singleRail : detectedSingleRails) {
            detectedFeatures.add(singleRail.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR));
        }

        Message.print(MODULE, "Number of features to return: " + detectedFeatures.size());
        return detectedFeatures;
    }

    /**
     * Reset all necessary components before starting a new detection.
     */
    private void reset() {
        railsDetector = null;
        railsDetectorWithTrajectory = null;
        singleRailDetector = null;
        detectedRails = new ArrayList<>();
        detectedSingleRails = new ArrayList<>();
        // update user given settings and parameters
        params = new Params();
    }

    /**
     * Add a new rail to the detected rail and prepare it for printing.
     *
     * @param detectedRail The rail to add.
     */
    protected final void addRail(RailEmbedded detectedRail) {
        // IDs are 1-based and follow insertion order, so the first rail gets 1; reset restarts the
        // numbering.
        int railID = detectedRails.size()+1;
        detectedRail.setFeatureID(railID);
        detectedRail.setLinesToPrint(params._printRailLeft, params._printRailRight, params._printCentralLine, params._printCenterLineAsPoints);
        detectedRails.add(detectedRail);
    }

    /**
     * Add a new single rail to the detected single rails.
     *
     * @param detectedSingleRail The rail to add.
     */
    protected final void addSingleRail(SingleRailEmbedded detectedSingleRail) {
        // Numbered independently of the two-track rails, so a rail and a single rail can share the
        // same ID.
        int railID = detectedSingleRails.size()+1;
        detectedSingleRail.setFeatureID(railID);
        detectedSingleRails.add(detectedSingleRail);
    }

    /**
     * Accepts only the rail feature type combined with the semi-automated method.
     */
    public final boolean canDetectFeatures(String featureType, String algName) {
        return Strings.equals(featureType, DetectorManager.FEATURETYPE_RAIL)
                && Strings.equals(DETECTION_METHOD, algName);
    }


    /**
     * Switches on the debug mode.
     *
     * @param string to print (not used).
     */
    public final void setDebug(String string) {
        // The flag is static, so it switches debug mode on for every instance, and nothing shown
        // turns it off again.
        debug = true;
    }

    /**
     * Runs a full detection on each dataset whose bounds contain the first user coordinate, then
     * extends the rail into the remaining datasets. Returns null for missing input, a wrong method
     * name or a cancel, and never partial results.
     */
    public final ArrayList<DetectedFeature> detectFeatures(String featureType, String algName,
                                                           ArrayList<I_DataSet> inputDataSets, Object inputData, String localCrs,
                                                           Map<String, Object> detectorProperties, Map<String, Object> pointCloudProperties,
                                                           ProgressMonitor progress) throws Exception {

        // Must run before any early return so that no rails, single rails or parameters from an
        // earlier run survive into this one.
        reset();
        // monitor
        setProgressMonitor(progress);

        // check dataset
        if (!debug && (inputDataSets == null || inputDataSets.size() == 0 )) {
            Message.print(MODULE, "No dataset found.");
            return null;
        }

        // check algorithm
        if (!algName.equals(DETECTION_METHOD)){
            Message.print(MODULE, "Incorrect detection method.");
            return null;
        }

        // get the seed point
        Coord3dDouble[] userCoordinates;
        try {
            // A wrong type raises ClassCastException, which is caught here; a null input passes
            // the cast and is rejected by the check below.
            userCoordinates = (Coord3dDouble[]) inputData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (userCoordinates == null || userCoordinates.length == 0) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }

        // get properties
        params.setDetectionParameters(detectorProperties);

        // detect Rail in every point cloud where the user coordinates are in their bounding box.
        boolean[] detected = new boolean[inputDataSets.size()];
        Arrays.fill(detected, false);
        // The detector CRS of the first detection. Every later point cloud keeps it, so that all
        // rails and the extend coordinates stay in one CRS.
        String detectorCrs = null;

        for(int i = 0; i< inputDataSets.size(); i += 1) {
            // set point cloud file
            String filename = inputDataSets.get(i).getDataSetName();
            setPointCloudAndLocalCRS(filename);
            if (detectorCrs != null) {
                DETECTOR_CRS = detectorCrs;
            }

            // apply clipping selection
            clipToSelection(params._pointCloudSelection);

            // check whether the start coordinate lies within this point cloud
            Coord3dDouble startCoord = CRSTransform.transformCoordinate(userCoordinates[0], localCrs, POINTCLOUD_CRS);
            // Compared in point cloud CRS, the same CRS the start coordinate was just transformed
            // into.
            if(inputDataSets.get(i).getBounds().contains3D(startCoord)) {
                detectRail(userCoordinates, localCrs);
                // The user coordinates are now in DETECTOR_CRS, transformed in place.
                localCrs = DETECTOR_CRS;
                detectorCrs = DETECTOR_CRS;
                detected[i] = true;
            }
        }
        // Each pass recomputes the extension start from the current rail end and marks every
        // unprocessed dataset. With three datasets and the start in the first, one pass extends
        // into the other two in order. The next pass finds nothing left and ends the loop.
        if(inputDataSets.size() > 1) {
            // start the extend detection in all remaining point clouds.
            boolean startExtend = true;
            while(startExtend) {
                // get extend coordinates
                Coord3dDouble[] extendCoordinates = null;
                if (railsDetector != null) {
                    // Stays null when neither the two-track nor the single-rail detector ran, for
                    // example when no dataset contained the start coordinate.
                    extendCoordinates = railsDetector.getRail().getExtendStartCoordinates(params._segmentLength);
                }
                else if(singleRailDetector != null) {
                    extendCoordinates = singleRailDetector.getRail().getExtendStartCoordinates(params._segmentLength);
                }

                startExtend = false;
                for(int i = 0; i< inputDataSets.size(); i += 1) {
                    if(detected[i]) continue;

                    // set point cloud file
                    String filename = inputDataSets.get(i).getDataSetName();
                    Message.print(MODULE, "Extend rail detection.");
                    setPointCloudAndLocalCRS(filename);
                    if (detectorCrs != null) {
                        DETECTOR_CRS = detectorCrs;
                    }

                    // extend the detection
                    if (railsDetector != null) {
                        railsDetector.extendDetection(extendCoordinates);
                    }
                    if (railsDetectorTrajectory != null) {
                        railsDetectorTrajectory.extendDetection(extendCoordinates);
                    }
                    if(singleRailDetector != null) {
                        singleRailDetector.extendDetection(extendCoordinates);
                    }
                    detected[i] = true;
                    startExtend = true;
                }
            }
        }

        // check cancel
        if (monitorCancel()) {
            return null;
        }
        return collectFeatures();
    }

    /**
     * Single-dataset variant: there is no bounds check, so detection runs even if the start
     * coordinate lies outside this point cloud.
     */
    @Override
    public final ArrayList<DetectedFeature> detectFeatures(String algName, I_DataSet inputDataSet, Object inputData,
                                                           String localCrs, Map<String, Object> detectorProperties,
                                                           Map<String, Object> pointCloudProperties, ProgressMonitor progress) throws Exception {
        reset();
        // monitor
        setProgressMonitor(progress);

        // check dataset
        if (inputDataSet == null) {
            Message.print(MODULE, "No dataset found.");
            return null;
        }
        // check algorithm
        if (!algName.equals(DETECTION_METHOD)){
            Message.print(MODULE, "Incorrect detection method.");
            return null;
        }

        // get the seed point
        Coord3dDouble[] userCoordinates;
        try {
            userCoordinates = (Coord3dDouble[]) inputData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (userCoordinates == null || userCoordinates.length == 0) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }

        // get properties
        params.setDetectionParameters(detectorProperties);

        // set point cloud file
        String filename = inputDataSet.getDataSetName();
        setPointCloudAndLocalCRS(filename);

        // apply clipping selection
        clipToSelection(params._pointCloudSelection);
        // detect Rail
        detectRail(userCoordinates, localCrs);

        // check cancel
        if (monitorCancel()) {
            return null;
        }
        return collectFeatures();
    }


    @Override
    public final boolean detectObjects(String featureType, String algName, ArrayList<I_DataSet> inputDataSets, Map<String, Object> detectionProperties, Map<String, Object> freeProperties, ProgressMonitor progressMonitor) throws Exception {
        // Performs no work and always reports success.
        return true;
    }

    public final boolean createSelectionFile(I_DataSet inputPointCloud, File selectionFile, SpatialBox spatialBox,
                                             ViewDefinition viewDefinition, Map<String, Object> properties, ProgressMonitor progress) throws Exception {
        return false;
    }

    @Override
    public final boolean clearGround(File pointFile, File pointclouFile, ViewDefinition viewDefinition, Map<String, Object> properties, ProgressMonitor progress) throws Exception {
        return false;
    }

    public final boolean displayProgressbar() {
        return false;
    }

    public final String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
                                               ArrayList<SpatialPoint> markers, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> polygons) {
        // Each detector may be null when it did not run; the resulting exception is swallowed, so
        // only detectors that ran add results.
        try {
            railsDetector.getRail().getIntermediateResults(features, objects, markers, lines, polygons);
        } catch (Exception ignored) {
        }
        try {
            railsDetectorWithTrajectory.getRail().getIntermediateResults(features, objects, markers, lines, polygons);
        } catch (Exception ignored) {
        }
        try {
            singleRailDetector.getRail().getIntermediateResults(features, objects, markers, lines, polygons);
        } catch (Exception ignored) {}

        // Tells the caller which CRS the collected intermediate geometries are in.
        return DETECTOR_CRS;
    }

    public final String getName() {
        // The second argument is the text used when no translation exists for the key.
        return Settings.getLanguage("feature_detection.rail.name", "Rail Detector");
    }

    public final String getFeatureName() {
        return Settings.getLanguage("feature_detection.rail.feature_name", "Rail");
    }

    public final String getFeaturesName() {
        return Settings.getLanguage("feature_detection.rail.features_name", "Rails");
    }

    public final ArrayList<AttachmentObject> getAttachments(File output) {
        return null;
    }

    public final AttributeDefinition[] getAttributeDefinitionList(int i) {
        return RailEmbedded.getAttributeDefinitionList(i);
    }

    public final DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return params.getDetectionPropertyListMeasureFunction();
    }

    public final DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

    public final String getFeatureType() {
        return FEATURE_TYPE;
    }

    // ///////////////////////
    // DEBUG
    /**
     * The debug mode is on if true.
     */
    private static boolean debug = false;

    static String pendingText = null;

    public final void printCoordinates(List<Coord3dDouble> coordinates, String extension) {
        // A null or empty list writes no file.
        if(coordinates == null || coordinates.isEmpty()) return;

        String filename = "D:\\DEV\\5 rails\\7.1\\ger_bs_final\\debug.ovf";
        // Strips the suffix so the given extension goes before a new ".ovf". For example, a base
        // name "debug" with extension "_left" becomes "debug_left.ovf".
        int lastDot = filename.lastIndexOf(".");
        String nameWithoutExtension = filename.substring(0, lastDot);
        // print the coordinates
        FileUtils.printCoordinates(coordinates, nameWithoutExtension + extension + ".ovf", DETECTOR_CRS, null);
    }

}
