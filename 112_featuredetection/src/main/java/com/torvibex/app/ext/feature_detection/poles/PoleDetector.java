package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.detection.multiset.publics.MultisetWriteUtil;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PoleDetector extends StandardDetector implements FeatureDetector {

    protected  static String  MODULE = "PoleDetector";
    protected static String TYPE = DetectorManager.FEATURETYPE_POLE;

    protected  static  String METHOD_AUTOMATED = "automated";
    protected  static  String METHOD_SEMI_AUTOMATED = "semi_automated";



    protected List<Pole> detectedPoles;
    protected List<Pole> candidatePoles;
    /** The point cloud file each detected pole was found in. */
    protected Map<Pole, String> polePointClouds;
    protected Params params;
    protected CandidatesToDeliver candidatesToDeliver;

    protected Model seedPointModel;


    // **************************

    public PoleDetector()
    {
        resetState();
    }


    /**
     * This gets the 2D bounds of the points inside b, with no margin, filtered by the
     * classification include and exclude lists from the parameters.
     */
    protected List<Coord3dDouble> getPointsBounds( SpatialBounds b)
    {
        return PointCloudUtils.getCoordinatesBounds2D( pointCloud, POINTCLOUD_CRS, DETECTOR_CRS, b, 0.0,
                params.classificationInclude, params.classificationExclude);
    }

    protected void addPole( Pole pole)
    {
        double groundMargin = params._groundMargin;


        Utils.debugprint(false, "[add pole] start");


        // check if pole must be appended to an existing one; if not, add as a new pole
        if( detectedPoles.isEmpty() )
        {
            // The first pole needs no merge check. It starts the ID sequence at 1.
            pole.setFeatureID(1);

            pole.calculateWidthAndInclination( params._poleSliceZRange, this);
            pole.getBottomCoordinate( groundMargin);

            Utils.debugprint(false, "[add pole] alles goed");
            detectedPoles.add( pole);
            return;
        }

        boolean added = false;
        // The new pole is merged into the first detected pole that is successful, overlaps it in
        // 3D and accepts the merge. Only that pole is updated. Later overlapping poles are not
        // checked.
        for( Pole p : detectedPoles)
            if( p.isSuccessFul() && p.getBounds().hasOverlap3D( pole.getBounds()) && p.merge( pole, true) )
            {
                added = true;
                // Merging changes the pole's extent, so width, inclination and bottom coordinate
                // are recomputed on the merged pole, not on the incoming one.
                p.calculateWidthAndInclination( params._poleSliceZRange, this);
                p.getBottomCoordinate( groundMargin);
                break;
            }


        if( !added )
        {
            pole.calculateWidthAndInclination( params._poleSliceZRange, this);
            // IDs follow list size, so they stay sequential (1, 2, 3, ...) because poles are only
            // ever appended, never removed.
            pole.setFeatureID(detectedPoles.size() + 1);
            detectedPoles.add(pole);
        }

    }


    protected void addCandidatePole(Pole pole)
    {
        // This flag means "still to be added". It becomes false as soon as an existing candidate
        // or detected pole absorbs the new one.
        boolean candidateAdded = true;
        pole.setNotDetected();
        if (candidatePoles.isEmpty())
            candidatePoles.add(pole); // No need to merge, ONLY pole.

        else
        {
            // Candidates merge first into overlapping candidates (merge flag true), and only then
            // into detected poles (flag false). A candidate that overlaps neither is kept as a new
            // candidate.
            for (Pole t : candidatePoles)
                if (t.getBounds().hasOverlap3D(pole.getBounds()) && t.merge(pole, true))
                {
                    candidateAdded = false;
                    break;
                }

            if (candidateAdded && detectedPoles != null)
                for (Pole t1 : detectedPoles)
                {
                    // Detected poles may have no bounds yet, so they are skipped before the
                    // overlap test.
                    if (t1.getBounds() != null && t1.getBounds().hasOverlap3D(pole.getBounds()) && t1.merge(pole, false))
                    {
                        candidateAdded = false;
                        break;
                    }
                }

            if (candidateAdded)
            {
                candidatePoles.add(pole);
            }
        }
    }

    /**
     * resets the object
     */
    private void resetState()
    {
        params = new Params();
        detectedPoles = new ArrayList<Pole>();
        candidatePoles = new ArrayList<Pole>();
        polePointClouds = new HashMap<Pole, String>();
    }


    /**
     * setter for attribute seedPointModel
     * @param seedPointModel the seed point model
     */
    protected void setSeedPointModel( Model seedPointModel )
    {
        this.seedPointModel = seedPointModel ;
    }




    /** Writes the detection results and returns the detected features. */
    private ArrayList<DetectedFeature> collectResults(String method) {
        Message.print(MODULE, "Printing results...");
        startNewTaskMonitor("Preparing results");

        // quick access for parameters
        boolean getSelection = params._getSelection;
        boolean getPointCloud = params._getPointCloud;
        String targetDir = params._targetDirPath;
        String extensionDir = params._extensionDir;
        double groundMargin = params._groundMargin;
        String pointCloudSelection = params._pointCloudSelection;
        String targetSelectionPath = params._targetSelectionPathMF;

        ArrayList<DetectedFeature> detectedFeatures = new ArrayList<DetectedFeature>(); // return value for multiset interface
        List<DetectedFeature> features = new ArrayList<DetectedFeature>();

        if (targetDir != null){
            File targetDirFile = new File(targetDir);
            targetDirFile.mkdirs();
        }

        // Per-feature selection files go in this subdirectory unless a target selection path is
        // given.
        String selection_perfeature_dirpath = targetDir + "//" + params._selection_perfeature_dirpath;


        // selection and point cloud files produced per feature, merged at the end

        ArrayList<String> rtmp_selectionFiles = new ArrayList<String>();
        ArrayList<String> rtmp_pointCloudFiles = new ArrayList<String>();

        Message.print(MODULE, "Number of detected poles: " + detectedPoles.size());
        Message.print(MODULE, "Number of detected pole candidates: " + candidatePoles.size());

        if (monitorCancel())
            return new ArrayList<DetectedFeature>();

        // Seed points take part in the model definitions only for the semi-automated method.
        boolean use_seedPoints = Strings.areEqual(method, METHOD_SEMI_AUTOMATED);

        ModelDefinition detectorModelDef = Pole.getModelDefinition(DetectionFeature.MODEL_TYPE_DETECTOR, null, use_seedPoints);


        ModelDefinition attributesModelDef = Pole.getModelDefinition(DetectionFeature.MODEL_TYPE_ATTRIBUTES, null, use_seedPoints);

        // get coordinates and attribute lists from the poles
        double interval = 1.0 / (1.0 * detectedPoles.size());
        for (int i = 0; i < detectedPoles.size() && !monitorCancel(); i++) {
            updateMonitorTo(i * interval);
            Pole poleFeature = detectedPoles.get(i);
            poleFeature.setFeatureLegend(DETECTOR_CRS, POINTCLOUD_CRS);

            // compute the bottom coordinate of the pole
            poleFeature.getBottomCoordinate(params._groundMargin);

            // get the features (detected features and attributes features)
            detectedFeatures.add(poleFeature.getFeature(detectorModelDef, DetectionFeature.MODEL_TYPE_DETECTOR, DETECTOR_CRS, POINTCLOUD_CRS, use_seedPoints));
            features.add(poleFeature.getFeature(attributesModelDef, DetectionFeature.MODEL_TYPE_ATTRIBUTES, DETECTOR_CRS, POINTCLOUD_CRS, use_seedPoints));



            // handle selection
            SpatialBounds bounds;
            // Only poles with valid bounds get a selection or point cloud file. The bounds are
            // assigned inside the condition and reused below.
            if ((getSelection || getPointCloud) && ((bounds = poleFeature.getBounds()) != null) && bounds.isValid()) {
                String classifierPolyFile = null;
                // When a target selection path is set, every pole uses that same path.
                if (targetSelectionPath != null)            // directly write results to targetSelectionPath (user-specified path)
                    classifierPolyFile = targetSelectionPath;
                else
                    classifierPolyFile = selection_perfeature_dirpath + "//" + poleFeature.getFeatureID() + ".ops";

                PoleClassifier poleClassifier = new PoleClassifier(poleFeature, pointCloudSelection, POINTCLOUD_CRS, DETECTOR_CRS);
                try {
                    OPCFile.createSelectionFile(polePointClouds.get(poleFeature), classifierPolyFile, PoleClassifier.ATTRIBUTE,
                            poleClassifier, getProgressMonitor());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                poleClassifier.closePointCloudSelectionFormula();
                poleClassifier.close();

                rtmp_selectionFiles.add(classifierPolyFile);


                if (getPointCloud) {
                    // The point cloud file sits next to the selection file with the extension
                    // swapped, e.g. "12.ops" becomes "12.opc". A path without a '.' gets ".opc"
                    // appended.
                    int dot = classifierPolyFile.lastIndexOf(".");
                    String outputPointCloudStr = (dot < 0 ? classifierPolyFile : classifierPolyFile.substring(0, dot)) + ".opc";
                    boolean created = false;

                    try {
                        FileUtils.createOPCfromOPS(polePointClouds.get(poleFeature), classifierPolyFile, outputPointCloudStr, extensionDir, getProgressMonitor());
                        created = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    rtmp_pointCloudFiles.add(outputPointCloudStr);


                    // The selection file was only needed as input for the point cloud. When only
                    // point clouds were requested, it is deleted and dropped from the merge list.
                    if (!getSelection && created) {
                        FileUtils.deleteFile(classifierPolyFile);
                        rtmp_selectionFiles.remove(classifierPolyFile);
                    }
                }
            }

        }

        // prepare output
        if (Strings.areEqual(method, METHOD_SEMI_AUTOMATED))
            return detectedFeatures;

        if( monitorCancel() )
            return new ArrayList<DetectedFeature>();


        // write the attribute features
        if (targetDir != null) {
            String outputFilePath = targetDir + "//" + params._detected_features_ovfpath;
            FileUtils.printFeatures2(features, extensionDir, outputFilePath, POINTCLOUD_CRS);
        }


        // handle candidate_poles in case there are
        if (targetDir != null && !candidatePoles.isEmpty()) {
            // The candidate file is written only when candidates exist and a target directory is set.
            String outputFilePath = targetDir + "//" + params._candidates_ovfpath;


            // prepare the output model
            int v_id = 0;

            Model model = Pole.getCandidatePoleModel();

            for (int i = 0; i < candidatePoles.size(); i++) {

                if (monitorStopOrCancel())
                    break;
                Pole pole = candidatePoles.get(i);
                pole.getBottomCoordinate(params._groundMargin);
                Coord3dDouble support_coordinates = pole.getBottomCoordinate(groundMargin);
                // The candidate file is written in POINTCLOUD_CRS, so the bottom coordinate is
                // moved out of the detector CRS first.
                Coord3dDouble c = CRSTransform.transformCoordinate(support_coordinates, DETECTOR_CRS, POINTCLOUD_CRS);

                // Object IDs in the candidate model count from 0 in list order, independent of
                // pole feature IDs.
                SpatialInformationObject po = SpatialInformationObject.create(v_id,
                        SpatialPoint.create(CoordinateModel.CM_3D, c),
                        AttributeSet.create( model.getDefinition().getAttributeSet( 0), 0L, pole.getModelLegendCandidate(), true));
                model.addObject( po, true);

                v_id++;
            }

            try {
                FileUtils.createOVFFile2( model, extensionDir, outputFilePath, POINTCLOUD_CRS);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        if( monitorCancel() )
            return new ArrayList<DetectedFeature>();
        // A stop returns the features gathered so far without the merged files. A cancel, checked
        // first, returns an empty list instead.
        if (monitorStop())
            return detectedFeatures;

        // merge selection files produced for each feature into a single selection file with the total feature set

        if (getSelection && !rtmp_selectionFiles.isEmpty()) {
            String classifierPolyFile = targetDir + "//" + params._selection_allfeatures_opspath;
            try {
                OPCFile.mergeSelectionFiles(pointCloud.getFileName(), rtmp_selectionFiles, classifierPolyFile, getProgressMonitor());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        // merge point cloud files produced for each feature into a single point cloud file with the total feature set

        if (getPointCloud && !rtmp_pointCloudFiles.isEmpty()) {
            String pointCloudFile = targetDir + "//" + params._selection_allfeatures_opspath;
            // The merged point cloud uses the merged selection path with its extension replaced by
            // ".opc".
            pointCloudFile = pointCloudFile.substring(0, pointCloudFile.lastIndexOf(".")) + ".opc";

            try {
                FileUtils.mergePointCloudFiles(pointCloud.getFileName(), pointCloudFile, rtmp_pointCloudFiles, getProgressMonitor());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        Message.print(MODULE, "Number of detected features returned: " + detectedFeatures.size());


        return detectedFeatures;
    }


    /****************************** METHODS RELATED TO LANG INTERFACE MULTISET FEATURES **************
     *************************************** ALGORITHM SPECIFIC FOR ROAD POLE *************************
     **************************************************************************************************** */

    /** Returns true if FeatureDetector can detect features of type featureType and using the detection method methodName
     *
     * @param featureType a feature name (e.g. "Tree")
     * @param methodName a method name
     * @return true if FeatureDetector can detect features of type featureType and using the detection method methodName
     */
    public boolean canDetectFeatures(String featureType, String methodName) {

        // Only the pole feature type is accepted, and only with the automated or semi-automated
        // method.
        if(Strings.equals(featureType, TYPE) && ( Strings.equals(methodName, METHOD_AUTOMATED ) || Strings.equals(methodName, METHOD_SEMI_AUTOMATED) ))
            return true;

        return false;
    }


    /** Perform the detection of features from a list of point cloud datasets.
     * @param featureType the feature type to detect
     * @param methodName the detection method
     * @param spatialObjects the point cloud datasets
     * @param seedPointObject the seed points
     * @param targetPath the target path
     * @param parameters the parameters of the detection method
     * @param resultsObject the detection results
     * @param monitor the progress monitor
     * @return the detected features, or null if no dataset was given or the detection was cancelled
     * @throws Exception error during detection
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String methodName, ArrayList<I_DataSet> spatialObjects, Object seedPointObject,
                                                     String targetPath, Map<String, Object> parameters, Map<String, Object> resultsObject, ProgressMonitor monitor) throws Exception {

        // Each call starts with fresh parameters and empty pole lists, so results never carry over
        // between calls. seedPointModel is not reset and keeps its value.
        resetState();


        // get the point cloud
        if (spatialObjects == null || spatialObjects.size() == 0)  { Message.print(MODULE, "No dataset found."); return null; }

        // Parameters are applied after the reset, so they override the defaults of the new Params.
        params.setDetectionParameters(parameters);

        setProgressMonitor( monitor);
        // A new CandidatesToDeliver is built on every call from the current parameters.
        candidatesToDeliver = new CandidatesToDeliver( this, parameters);

        Detector detector = new Detector( this);
        // One Detector serves all datasets, so poles from every dataset accumulate in the same
        // lists and are written together: all in the detector CRS of the first dataset, each
        // selected in its own point cloud.
        String detectorCRS = null;
        for( int i = 0; i < spatialObjects.size(); i++) {
            String path = spatialObjects.get(i).getDataSetName();
            setPointCloudAndLocalCRS( path);
            if (detectorCRS == null) detectorCRS = DETECTOR_CRS; else DETECTOR_CRS = detectorCRS;


            // Only the semi-automated method clips the point cloud to the selection. detectObjects
            // clips for every method.
            if (Strings.areEqual(methodName,  PoleDetector.METHOD_SEMI_AUTOMATED )) {
              clipToSelection( params._pointCloudSelection);
            }
            if( path == null)
                Message.print(MODULE, "DataSet " + i + ": dataset name is null.");

            detector.detectPoles( methodName, seedPointObject, targetPath, resultsObject);
            for (Pole pole : detectedPoles) polePointClouds.putIfAbsent(pole, pointCloud.getFileName());
        }

        // On cancel the results map is cleared and null is returned, so no partial output reaches
        // the caller.
        if( monitorCancel() )
        {
            resultsObject.clear();
            return null;
        }

        ArrayList<DetectedFeature> detectedFeatures = collectResults(methodName);
        finishTaskMonitorFinal();

        return detectedFeatures;
    }

    /** Perform the detection of features from a single point cloud dataset.
     * @param methodName the detection method
     * @param dataSet the point cloud dataset
     * @param seedPointObject the seed points
     * @param targetPath the target path
     * @param parameters the parameters of the detection method
     * @param resultsObject the detection results
     * @param monitor the progress monitor
     * @return the detected features, or null if no dataset was given or the detection was cancelled
     * @throws Exception error during detection
     */
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String methodName, I_DataSet dataSet, Object seedPointObject,
                                                     String targetPath, Map<String, Object> parameters, Map<String, Object> resultsObject, ProgressMonitor monitor) throws Exception {

        // This single-dataset variant follows the same steps as the list variant above.
        resetState();


        // get the point cloud
        if (dataSet == null)  { Message.print(MODULE, "No dataset found."); return null; }

        params.setDetectionParameters(parameters);

        setProgressMonitor( monitor);
        candidatesToDeliver = new CandidatesToDeliver( this, parameters);

        Detector detector = new Detector( this);
        String path = dataSet.getDataSetName();
        setPointCloudAndLocalCRS( path);

        if (Strings.areEqual(methodName,  PoleDetector.METHOD_SEMI_AUTOMATED )) {
            clipToSelection( params._pointCloudSelection);
        }
        if( path == null)
            Message.print(MODULE, "DataSet: dataset name is null.");

        detector.detectPoles( methodName, seedPointObject, targetPath, resultsObject);
        for (Pole pole : detectedPoles) polePointClouds.putIfAbsent(pole, pointCloud.getFileName());

        if( monitorCancel() )
        {
            resultsObject.clear();
            return null;
        }

        ArrayList<DetectedFeature> detectedFeatures = collectResults(methodName);
        finishTaskMonitorFinal();

        return detectedFeatures;
    }

    /** Collects the intermediate results of the detected poles.
     *
     * @param features the detected features
     * @param objects the spatial objects
     * @param points receives the intermediate points of the detected poles
     * @param lines the lines
     * @param areas the areas
     * @return the coordinate system of the results
     */
    public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
                                         ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        for (Pole pole : detectedPoles)
            pole.getIntermediateResults(points, DETECTOR_CRS, POINTCLOUD_CRS);
        return POINTCLOUD_CRS;
    }

    /**
     * Detect objects and write them to the project in the target directory
     * @param featureType the feature type to detect
     * @param methodName the detection method
     * @param pointCloudDataSet the point cloud datasets
     * @param detectorParameters the parameters of the detection method
     * @param variableObject the detection results
     * @param monitor the progress monitor
     * @return boolean true if the detection ran, false if no dataset was given
     * @throws Exception error during detection
     */
    @Override
    public boolean detectObjects(String featureType, String methodName, ArrayList<I_DataSet> pointCloudDataSet, Map<String, Object> detectorParameters, Map<String, Object> variableObject, ProgressMonitor monitor) throws Exception {
        resetState();


        // get the point cloud
        if (pointCloudDataSet == null || pointCloudDataSet.size() == 0)  { Message.print(MODULE, "No dataset found."); return false; }

        params.setDetectionParameters( detectorParameters);

        setProgressMonitor( monitor);
        candidatesToDeliver = new CandidatesToDeliver( this, detectorParameters);

        Detector detector = new Detector( this);
        // As in detectFeatures, all poles are in the detector CRS of the first dataset.
        String detectorCRS = null;
        for( int i = 0; i < pointCloudDataSet.size(); i++) {
            String path = pointCloudDataSet.get(i).getDataSetName();
            setPointCloudAndLocalCRS( path);
            if (detectorCRS == null) detectorCRS = DETECTOR_CRS; else DETECTOR_CRS = detectorCRS;


            clipToSelection( params._pointCloudSelection);
            if( path == null)
                Message.print(MODULE, "DataSet " + i + ": dataset name is null.");

            // Neither seed point object nor target path is passed here. Output location comes from
            // the parameters instead.
            detector.detectPoles( methodName, null, null, variableObject);
            for (Pole pole : detectedPoles) polePointClouds.putIfAbsent(pole, pointCloud.getFileName());
        }

        // A cancel clears the results map but still reports true, because detection ran.
        if( monitorCancel() )
        {
            variableObject.clear();
            return true;
        }


        // printing process
        // initialization

        PoleDetector caller = this;
        boolean getSelection = params._getSelection;
        boolean getPointCloud = params._getPointCloud;
        String targetDir = params._targetDirPath;
        String extensionDir = params._extensionDir;
        String targetCRS = params._targetCRS;
        Coordinate testCell = params._testCoordinate;
        String pointCloudSelection = params._pointCloudSelection;


        Message.print(MODULE, "Number of detected poles: " + caller.detectedPoles.size());
        Message.print(MODULE, "Number of detected candidates: " + caller.candidatePoles.size());

        // Without a target CRS, results are written in the point cloud's CRS.
        if( targetCRS == null)
            targetCRS = POINTCLOUD_CRS;


        // Create target directory
        File targetDirFile = new File(targetDir);
        if (targetDirFile.exists() == false) targetDirFile.mkdirs();


        // the seed point model, if any, is used to build the attribute model definition
        boolean use_seedPoints = ( seedPointModel != null);
        ModelDefinition attributesModelDef = Pole.getModelDefinition(DetectionFeature.MODEL_TYPE_ATTRIBUTES, seedPointModel, use_seedPoints);

        // create the detected DetectedProject file
        DetectedProject detectedPoleProjectModel = new DetectedProject( attributesModelDef, targetCRS);
        detectedPoleProjectModel.setExtensionDirectory( extensionDir);
        // CSV output is turned off when a test coordinate is set.
        if( testCell != null)
            detectedPoleProjectModel.setCreateCsvOutput( false);
        else
            detectedPoleProjectModel.setCreateCsvOutput( true);


        ArrayList<String> rtmp_selectionFiles = new ArrayList<String>();
        ArrayList<String> rtmp_pointCloudFiles = new ArrayList<String>();

        ProgressMonitor progressMonitor = caller.getProgressMonitor();
        // Any stop already requested during detection is saved and then cleared, so the result
        // files below still get written. Only a cancel skips the writing. The saved request is
        // restored before returning, unless a cancel exits early.
        boolean progressMonitorStopRequested = false;
        if( progressMonitor != null)
        {
            progressMonitorStopRequested = progressMonitor.shouldStop();
            progressMonitor.resetStop();
        }

        // create the DetectedProject file containing all filtered objects

        for (int i = 0; i < caller.detectedPoles.size(); i++) {

            if( monitorCancel() )
                break;

            Pole p = caller.detectedPoles.get(i);
            // Feature IDs are renumbered 1..n by list position here, replacing the IDs given in
            // addPole. The per-feature selection and point cloud file names below are derived from
            // these IDs.
            p.setFeatureID( i + 1);

            p.setFeatureLegend( DETECTOR_CRS, targetCRS );
            SpatialInformationObject soo = p.getSpatialInformationObject( attributesModelDef, DETECTOR_CRS, targetCRS, use_seedPoints);


            detectedPoleProjectModel.addObject( soo);

            // Every pole goes into the project, but only successful poles get selection and point
            // cloud files.
            if (p.isSuccessFul() && (getSelection || getPointCloud)) {

                // add the selection file in the list for later merge (cf below)
                File f = MultisetWriteAdvanced.getProjectSelectionFile(targetDirFile, false,  p.getFeatureID());


                PoleClassifier poleClassifier = new PoleClassifier(p, pointCloudSelection, POINTCLOUD_CRS, DETECTOR_CRS);
                try {
                    OPCFile.createSelectionFile(polePointClouds.get(p), f.getAbsolutePath(), PoleClassifier.ATTRIBUTE, poleClassifier, progressMonitor);
                }
                catch (Exception e) { e.printStackTrace(); }
                poleClassifier.closePointCloudSelectionFormula();
                poleClassifier.close();

                rtmp_selectionFiles.add(f.getAbsolutePath());

                // add the pointCloud file generated in selection in the list for later merge (cf below)
                if( getPointCloud)
                {
                    File pcFile = MultisetWriteAdvanced.getProjectPointCloudFile(targetDirFile, false,  p.getFeatureID());
                    try { FileUtils.createOPCfromOPS(polePointClouds.get(p), f.getAbsolutePath(), pcFile.getAbsolutePath(), extensionDir, progressMonitor); } catch (Exception ex) { ex.printStackTrace(); }


                    rtmp_pointCloudFiles.add( pcFile.getAbsolutePath());
                }

                // The path stays in rtmp_selectionFiles, but that list is merged only when
                // getSelection is set, so a deleted file is never merged.
                if( !getSelection)
                {
                    FileUtils.deleteFile( f.getAbsolutePath());
                }
            }
        }

        if( monitorCancel() )
        {
            finishTaskMonitorFinal();
            return true;
        }


        // add attribute fields to the project
        MultisetWriteAdvanced.addResultsToProjectDataSet( TYPE, targetDirFile, false, detectedPoleProjectModel);


        // merge selection files produced for each feature into a single selection file with the total feature set

        if (getSelection && !rtmp_selectionFiles.isEmpty()) {
            File outputSelectionFile = MultisetWriteAdvanced.getProjectMainSelectionFile(targetDirFile, false);
            try {
                OPCFile.mergeSelectionFiles(pointCloud.getFileName(), rtmp_selectionFiles, outputSelectionFile.getAbsolutePath(), progressMonitor);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        // merge point cloud files produced for each feature into a single point cloud file with the total feature set
        if (getPointCloud && !rtmp_pointCloudFiles.isEmpty()) {
            File outputPointCloudFile = MultisetWriteAdvanced.getProjectMainPointCloudFile(targetDirFile, false);
            try {
                FileUtils.mergePointCloudFiles(pointCloud.getFileName(), outputPointCloudFile.getAbsolutePath(), rtmp_pointCloudFiles, progressMonitor);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        // create the candidate poles file
        if( !caller.candidatePoles.isEmpty())
        {
            AttributeSetDefinition dataSetAttributeDef = MultisetWriteUtil.getProjectAttributeSetDefinition();
            Pole.getAttributesCandidates( dataSetAttributeDef);
            ModelDefinition dataSetModelDef = MultisetWriteUtil.getProjectModelDefinition(1, dataSetAttributeDef);
            DetectedProject detectedPoleBuzzProjectModel = new DetectedProject( dataSetModelDef,  targetCRS);
            detectedPoleBuzzProjectModel.setExtensionDirectory( extensionDir);

            for( int i = 0; i < caller.candidatePoles.size(); i++) {

                // An early return here leaves the cleared stop request unrestored.
                if( monitorCancel() ) {
                    finishTaskMonitorFinal();
                    return true;
                }
                Pole p = caller.candidatePoles.get(i);
                // Candidate IDs restart at 1 and are numbered independently of the detected poles,
                // because candidates go into a separate project data set.
                p.setFeatureID( i+1);
                p.setFeatureLegend( DETECTOR_CRS, targetCRS);

                detectedPoleBuzzProjectModel.addObject( p.getSpatialInformationObjectCandidate( dataSetModelDef,  DETECTOR_CRS, targetCRS));
            }

            MultisetWriteAdvanced.addResultsToProjectDataSet( TYPE, targetDirFile, true, detectedPoleBuzzProjectModel);
        }

        // restore a stop request made before the results were written
        if (progressMonitorStopRequested) {
            // This re-raises the stop that was pending before results were written, so the caller
            // still sees it once the project files exist.
            progressMonitor.requestStop();
        }

        finishTaskMonitorFinal();


        return true;



    }


    /** Not supported by this detector.
     *
     * @param dataSet the pointcloud dataset
     * @param selectionFile the selection file
     * @param area the spatial area used to define the selection
     * @param viewDef the view definition
     * @param parameters the parameters of the creation of the selection file
     * @param monitor the monitor of the progression
     * @return always false
     * @throws Exception any error during the creation of the selection file
     */
    public boolean createSelectionFile(I_DataSet dataSet, File selectionFile, SpatialBox area, ViewDefinition viewDef, Map<String, Object> parameters, ProgressMonitor monitor) throws Exception {
        // This detector never creates selection files through this entry point.
        return false;
    }

    /** Not supported by this detector.
     *
     * @param inputFile the pointcloud dataset
     * @param outputFile the output pointcloud dataset
     * @param viewDef the view definition
     * @param parameters the parameters of the detection
     * @param monitor the monitor of the progression
     * @return always false
     * @throws Exception any error during the detection
     */
    @Override
    public boolean clearGround(File inputFile, File outputFile, ViewDefinition viewDef, Map<String, Object> parameters, ProgressMonitor monitor) throws Exception {
        // Ground clearing is not performed by this detector.
        return false;
    }


    /** retrieves the list of property definitions
     *
     * @return the list of property definitions
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        // The preference panel gets the measure-function property list, not the one from
        // getDetectionPropertyList.
        return params.getDetectionPropertyListMeasureFunction();
    }

    /** retrieves the list of property definitions
     *
     * @return the list of property definitions
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

    /** retrieves the list  the list of attribute definitions
     *
     * @return the list of attribute definitions
     */
    public AttributeDefinition[] getAttributeDefinitionList(int detectorIndex) {
        // NOTE: the detector index is ignored
        return Pole.getAttributeDefinitionList( true);
    }


    /** indicate if the detection need to display a progress bar or no for each object creation
     *
     * @return true if the detection need to display a progress bar or no
     */
    public boolean displayProgressbar() {
        return true;
    }

    /** get the name of the detector
     *
     * @return the name of the detector
     */
    public String getName() {
        return Settings.getLanguage("feature_detection.pole.name", "Pole Detector");
    }

    /** get the name of the feature
     *
     * @return the name of the feature
     */
    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.pole.feature_name", "Pole");
    }

    /** get the name of the feature (plural form)
     *
     * @return the name of the feature (plural form)
     */
    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.pole.features_name", "Poles");
    }


    public ArrayList<AttachmentObject> getAttachments(File targetPath)
    {
        // This returns null, not an empty list, so callers must handle null.
        return null;
    }

    /** gets the feature type of the detector
     *
     * @return a feature type label
     */
    public String getFeatureType()
    {
        return DetectorManager.FEATURETYPE_POLE;
    }


    /**
     * addSeedPointModel specifies the seed point model
     * @param seedPointModel the seed point model
     */
    protected void addSeedPointModel( Model seedPointModel)
    {
        this.seedPointModel = seedPointModel;
    }



    /**
     * Standalone run of detectObjects on one point cloud with seed points and a target directory
     * passed through the parameter map.
     */
    public static void main(String[] args)
            throws Exception
    {
        try {
            Arguments arguments = new Arguments(args);


            Start.init(arguments);

            PoleDetector td = new PoleDetector();
            long t1 = System.currentTimeMillis();

            String pc_path1 = "D:\\DATA\\sample_trackB\\pointcloud\\point_cloud.opc";

            // open the pointcloud
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();

            I_DataSet pointCloud = client.openDataSet(pc_path1);

            // create the list of pointcloud
            ArrayList<I_DataSet> point_clouds = new ArrayList();
            point_clouds.add(pointCloud);

            Map<String, Object> params = new TreeMap();
            TreeMap<String, Object> result = new TreeMap();
            int group_size = 15;
            params.put( ParamsDefinition.POLEMAXZRANGE, group_size);

            String seed_points_path = "D:\\DEV\\issues\\20220530_trajectory_areas\\sample_poles\\seedpoints.ovf";
            params.put( ParamsDefinition.SEED_POINTS, seed_points_path);

            String target_dir_path = "D:\\DEV\\issues\\20220530_trajectory_areas\\sample_poles\\seedpoints_result";
            params.put( ParamsDefinition.TARGET_DIRPATH, target_dir_path);

            // No progress monitor is passed, so the stop save and restore in detectObjects is
            // skipped.
            td.detectObjects( TYPE, METHOD_SEMI_AUTOMATED, point_clouds, params, result, null);



            System.out.println(" **** processing time  = " + (System.currentTimeMillis() - t1) / 1000.0);
            Start.exit(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Start.exit(1);
    }
}
