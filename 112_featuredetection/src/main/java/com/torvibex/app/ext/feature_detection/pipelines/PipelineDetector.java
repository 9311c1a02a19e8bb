package com.torvibex.app.ext.feature_detection.pipelines;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.math_tools.ArcCreation;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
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

/**
 * Class defining the algorithm for the detection of pipelines.
 */
public class PipelineDetector extends StandardDetector implements FeatureDetector {

    /** Name of the module for logging */
    public static String MODULE = "PipelineDetector";

    /** Type of feature detected */
    public static String FEATURETYPE = DetectorManager.FEATURETYPE_PIPELINE;

    /** Detection method used */
    public static String DETECTIONMETHOD = "semi_automated";

    /** Parameter values set by user */
    protected Params params;

    /** Detector object */
    private Detector detector;

    /** List of detected pipelines */
    protected List<Pipeline> pipelines;

    /**
     * Constructor
     */
    public PipelineDetector(){
        // Reset runs in the constructor so that params and pipelines are never null, even before
        // the first detection. The property-list getters read params straight away.
        reset();
    }

    /**
     * Method to add a pipeline, giving it the next feature id.
     *
     * @param pipeline pipeline to add
     */
    protected void addPipeline(Pipeline pipeline){
        // Feature IDs are 1-based and follow insertion order: the first pipeline added gets 1 and
        // the third gets 3. Because reset replaces the list, numbering starts again at 1 on every
        // detection run. IDs stay unique only while pipelines are appended and never removed.
        pipeline.setFeatureID(pipelines.size() + 1);
        pipelines.add(pipeline);
    }

    /**
     * Method to reset the parameters and the list of pipelines.
     */
    private void reset(){
        // A new Params object drops every value from an earlier run, so each run starts from the
        // defaults plus the parameters passed in.
        params = new Params();
        pipelines = new ArrayList<Pipeline>();
    }

    /**
     * Method to get the name of the tool converted into the active language.
     *
     * @return name of the tool converted into the active language.
     */
    public String getName(){
        return Settings.getLanguage("feature_detection.pipelines.name", "Pipeline Detector");
    }

    /**
     * Method to get the name of a feature type detected converted into the active language.
     *
     * @return name of a feature detected converted into the active language.
     */
    public String getFeatureName(){
        return Settings.getLanguage("feature_detection.pipelines.feature_name", "Pipeline");
    }

    /**
     * Method to get the name of feature(s) detected converted into the active language.
     *
     * @return name of  feature(s) detected converted into the active language.
     */
    public String getFeaturesName(){
        return Settings.getLanguage("feature_detection.pipelines.features_name", "Pipelines");
    }

    /**
     * Method to get the type of feature(s) detected by the algorithm.
     *
     * @return type of feature(s) detected by the algorithm.
     */
    public String getFeatureType(){
        return FEATURETYPE;
    }


    /**
     * Method to get the list of DetectionPropertyDefinition for the parameters to define or set to run the algoirthm.
     *
     * @return list of DetectionPropertyDefinition for the parameters to define or set to run the algoirthm.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel(){
        // The preference panel uses the measure-function property list, not the full list returned
        // by getDetectionPropertyList.
        return params.getDetectionPropertyListMeasureFunction();
    }

    /**
     * Method to get the list of DetectionPropertyDefinition for the parameters to define or set to run the algoirthm.
     *
     * @return list of DetectionPropertyDefinition for the parameters to define or set to run the algoirthm.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList(){
        return params.getDetectionPropertyList();
    }

    /**
     * Method to get the list of AttributeDefinition attributes of the pipeline features.
     *
     * @param type model type (not used)
     *
     * @return list of AttributeDefinition attributes of a pipeline.
     */
    public AttributeDefinition[] getAttributeDefinitionList(int type){
        return Pipeline.getAttributeDefinitionList();
    }

    // ---------------------------------- FUNCTIONAL METHODS ----------------------------------------

    /**
     * Method to test if the algorithm implemeted can be used for the feature type and detection method.
     * Only the pipeline feature type with the semi automated method is accepted.
     *
     * @param featureType type of feature
     * @param method method used to detect the feature
     *
     * @return true if the algorithm can be used, false otherwise.
     */
    public boolean canDetectFeatures(String featureType, String method){
        // Both the feature type and the method must match. Any other combination gives false.
        if(Strings.equals(featureType, FEATURETYPE) && Strings.equals(method, DETECTIONMETHOD))
            return true;
        return false;
    }


    /**
     * Method to detect objects.
     *
     * @param featureType type of feature to detect (FEATURETYPE_* defined in DetectorManager)
     * @param detectionMethod one the type defined in DetectorManager  (DETECTION_METHOD_*)
     * @param dataSets list of datasets where to find features to detect
     * @param coordinates Coord3dDouble coordinates selected by used to guided feature detection (most often)
     *     * on the pointcloud, null otherwise
     * @param coordinatesCRS CRS of the coordinates
     * @param parameters parameter values set by user to run the algorithm
     * @param results map of objects foreseen to return results
     * @param monitor optional progress monitor
     *
     * @return features detected.
     *
     * @throws Exception the any exception encountered.
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType,
                                                     String detectionMethod,
                                                     ArrayList<I_DataSet> dataSets,
                                                     Object coordinates,
                                                     String coordinatesCRS,
                                                     Map<String, Object> parameters,
                                                     Map<String, Object> results,
                                                     ProgressMonitor monitor) throws Exception{
        // Reset comes first so that pipelines and parameters from an earlier call on the same
        // instance cannot leak into this run's results or feature IDs.
        reset();

        setProgressMonitor(monitor);

        // Get detection parameters
        params.setDetectionParameters(parameters);

        // -- Check datasets
        if(dataSets == null || dataSets.isEmpty()) {
            // Callers get null here, not an empty list, and must check for it.
            Message.print(MODULE, "No dataset found.");
            return null;
        }

        // Get coordinates of the seed point
        Coord3dDouble[] coords3D = null;
        if(coordinates != null) {
            try {
                // A failed cast, from coordinates of any other type, is only printed. coords3D
                // stays null and the check below ends the run.
                coords3D = (Coord3dDouble[]) coordinates;
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if(coords3D == null) {
            Message.print(MODULE, "No coordinate received.");
            return null;
        }

        // This CRS is needed because every seed coordinate is transformed from it into
        // DETECTOR_CRS.
        if(coordinatesCRS == null) {
            Message.print(MODULE, "No coordinate CRS received.");
            return null;
        }

        // Get initial features as seed points
        detector = new Detector(this);

        // One Detector serves every dataset in the list. Pipelines from all datasets therefore
        // build up in one list with consecutive IDs, and the same results map is shared. For each
        // dataset, the point cloud and local CRS are set before clipping, because clipToSelection
        // works on the point cloud set just before it.
        for(I_DataSet ds:dataSets) {

            // -- set the point cloud and the local CRS from the dataset
            setPointCloudAndLocalCRS(ds.getDataSetName());

            // -- Clip point cloud using the DetectionSelection bounding box
            clipToSelection(params._pointCloudSelection);

            // STEP: follow pipeline
            Coord3dDouble[] transformCoordinate = new Coord3dDouble[coords3D.length];
            // The seed coordinates are transformed again for each dataset, after that dataset's
            // point cloud and local CRS have been set.
            for(int i=0; i<coords3D.length; i++){
                transformCoordinate[i] = CRSTransform.transformCoordinate(coords3D[i], coordinatesCRS, DETECTOR_CRS);
            }
            detector.detectPipeline(transformCoordinate, results);
        }
        // Features are collected once, after every dataset has been processed.
        return collectResults(results);
    }

    /**
     *  Method to collect final results and put them into the detectedFeatures list.
     *
     * @param results foreseen for the return of additional objects.
     */
    private ArrayList<DetectedFeature> collectResults(Map<String, Object> results){

        System.out.println(" ***** get results ");
        System.out.println(" ***** pipelines size = "+pipelines.size());

        ArrayList<DetectedFeature> detectedFeatures = new ArrayList<DetectedFeature>();
        // A pipeline can give several features. Each is converted from DETECTOR_CRS to
        // POINTCLOUD_CRS as a detector-model feature.
        for(Pipeline pipeline:pipelines){
            detectedFeatures.addAll(Arrays.asList(pipeline.getFeatures(DETECTOR_CRS, POINTCLOUD_CRS,
                    DetectionFeature.MODEL_TYPE_DETECTOR)));
            // With a null results map, shapes are skipped but features are still returned.
            if(results != null) {
                SpatialObject shape = pipeline.getShape(DETECTOR_CRS, POINTCLOUD_CRS);
                if (shape != null) {
                    System.out.println(" ****shape is noy null");
                    // The key "shape" is written once per pipeline, so with several pipelines only
                    // the last non-null shape is left in results.
                    results.put("shape", new CRSSpatialObject(POINTCLOUD_CRS, shape));
                }
                else{
                    System.out.println(" ****shape is null");
                }
            }
        }

        System.out.println(" **** features size final = "+detectedFeatures.size());
        for(DetectedFeature det:detectedFeatures){
            System.out.println(" **** feat id = "+det.getObject().getObjectId());
        }



        return detectedFeatures;
    }


    /**
     * Method to detect pipelines in a single dataset, starting from the given coordinates.
     *
     * @param featureType type of feature(s) to detect (FEATURETYPE_* defined in DetectorManager)
     * @param dataSet dataset from which detected the objects
     * @param coordinates Coord3dDouble coordinates selected by used to guided feature detection (most often)
     *     * on the pointcloud, null otherwise
     * @param coordinatesCRS CRS of the coordinates
     * @param parameters parameter values set by user to run the algorithm
     * @param results map of objects foreseen to return results
     * @param monitor optional progress monitor
     *
     * @return features detected
     *
     * @throws Exception the any exception encountered.
     */
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType,
                                                     I_DataSet dataSet,
                                                     Object coordinates,
                                                     String coordinatesCRS,
                                                     Map<String, Object> parameters,
                                                     Map<String, Object> results,
                                                     ProgressMonitor monitor) throws Exception {

        // This has the same checks and the same order of steps as the list variant, but for a
        // single dataset.
        reset();

        setProgressMonitor(monitor);

        // Get detection parameters
        params.setDetectionParameters(parameters);

        // -- Check dataset
        if(dataSet == null) {
            Message.print(MODULE, "No dataset found.");
            return null;
        }

        // Get coordinates of the seed point
        Coord3dDouble[] coords3D = null;
        if(coordinates != null) {
            try {
                coords3D = (Coord3dDouble[]) coordinates;
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if(coords3D == null) {
            Message.print(MODULE, "No coordinate received.");
            return null;
        }

        if(coordinatesCRS == null) {
            Message.print(MODULE, "No coordinate CRS received.");
            return null;
        }

        // ---------------------------
        // Get initial features as seed points
        detector = new Detector(this);

        // -- set the point cloud and the local CRS from the dataset
        setPointCloudAndLocalCRS(dataSet.getDataSetName());

        // -- Clip point cloud using the DetectionSelection bounding box
        clipToSelection(params._pointCloudSelection);

        // STEP: follow pipeline
        Coord3dDouble[] transformCoordinate = new Coord3dDouble[coords3D.length];
        for(int i=0; i<coords3D.length; i++){
            transformCoordinate[i] = CRSTransform.transformCoordinate(coords3D[i], coordinatesCRS, DETECTOR_CRS);
        }

        // Seeds handed to the detector are always in DETECTOR_CRS.
        detector.detectPipeline(transformCoordinate, results);

        return collectResults(results);

    }



    /**
     * Method to get the different intermediary results of the sequence in order to display them.
     *
     * @param detectedFeatures list of objects foreseen for the storage of detected features.
     * @param resultObjects list of objects to store the SpatialInformationObject results.
     * @param points optional points to add
     * @param lines optional lines to add
     * @param areas optional areas to add
     *
     * @return CRS of all the features detected.
     */
    public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
                                         ArrayList<SpatialInformationObject> resultObjects,
                                         ArrayList<SpatialPoint> points,
                                         ArrayList<SpatialLine> lines,
                                         ArrayList<SpatialArea> areas){

        // The returned CRS is always DETECTOR_CRS, whether or not intermediate results were added.
        String crsList = DETECTOR_CRS;

        // detector stays null until a detectFeatures call passes its input checks. Until then
        // nothing is added to the lists.
        if(detector != null){
            detector.getIntermediateResults(detectedFeatures, resultObjects, points, lines, areas);
        }

        return crsList;

    }

    /**
     * Method to diplay progress results overtime.
     *
     * @return always true
     */
    public boolean displayProgressbar(){
        return true;
    }

    /**
     * Method to get the attachments of the features.
     *
     * @param imageFile image used to detect the features
     *
     * @return always null, no attachment is provided.
     */
    public ArrayList<AttachmentObject> getAttachments(File imageFile) {
        // Callers get null here, never an empty list.
        return null;
    }

    /**
     * Object detection is not supported by this detector.
     *
     * @param featureType type of feature(s) to detect (FEATURETYPE_* defined in DetectorManager)
     * @param detectionMethod one the type defined in DetectorManager
     * @param image datasets from which detected the objects
     * @param parameters parameter values set by user to run the algorithm
     * @param results map of objects foreseen to return results
     * @param monitor optional progress monitor
     *
     * @return always false
     *
     * @throws Exception  if the objects are not found.
     */
    @Override
    public boolean detectObjects(String featureType, String detectionMethod, ArrayList<I_DataSet> image, Map<String, Object> parameters, Map<String, Object> results, ProgressMonitor monitor) throws Exception {
        return false;
    }

    /**
     * Creation of a selection file is not supported by this detector.
     *
     * @param dataSet dataset from which detected the objects
     * @param outputFile output file
     * @param selectionBox selection box
     * @param viewInfo view info
     * @param parameters parameter values set by user to run the algorithm
     * @param monitor optional progress monitor
     *
     * @return always false
     *
     * @throws Exception  if the objects are not found.
     */
    public boolean createSelectionFile(I_DataSet dataSet, File outputFile, SpatialBox selectionBox, ViewDefinition viewInfo, Map<String, Object> parameters, ProgressMonitor monitor) throws Exception {
        return false;
    }

    /**
     * Ground clearing is not supported by this detector.
     *
     * @param pointcloudFile file of the pointcloud
     * @param outputPointCloudFile file of the resulting pointcloud
     * @param viewInfo view info
     * @param parameters parameter values set by user to run the algorithm
     * @param monitor optional progress monitor
     *
     * @return always false
     *
     * @throws Exception
     *
     */
    @Override
    public boolean clearGround(File pointcloudFile, File outputPointCloudFile, ViewDefinition viewInfo, Map<String, Object> parameters, ProgressMonitor monitor) throws Exception {
        return false;
    }

    /**
     * Main function to test PipelineDetector.
     *
     * @param args the arguments of the non default process call.
     *
     * @throws Exception if anything goes wrong
     */
    public static void main(String[] args) throws Exception {
        try{

            // Catch the process arguments in the arguments object
            Arguments arguments = new Arguments(args);
            // The process is initialised from the arguments before the extension is registered or
            // any dataset is opened.
            Start.init(arguments);

            // Get the starting time.
            long start = System.currentTimeMillis();

            DetectorExtension de = new DetectorExtension();
            de.register();

            String filePipe = "D:\\DEV\\46 pipelines\\2.0\\MW000222\\test0.ovf";
            String fileLineDefinition = "D:\\DEV\\46 pipelines\\2.0\\MW000222\\test0_result.ovf";
            String fileResult = "D:\\DEV\\46 pipelines\\2.0\\MW000222\\test0_result_shape.ovf";

            String pointCloud = "D:\\DATA\\Point Cloud-20230112T083434Z-001\\Point Cloud\\CKR-YMTE_UU_MW000222_PipeOnly.opc";


            I_OrbitClient orbitClient = OrbitClientFactory.create();
            orbitClient.open();

            I_DataSet pptset = orbitClient.openDataSet(pointCloud);


            Map<String, Object> parameters = new HashMap<String, Object>();

            double step = 0.30;
            parameters.put(ParamsDefinition.STEP, step);
            parameters.put(ParamsDefinition.REPOS_DIST_MAX, 0.05);
            parameters.put(ParamsDefinition.PLANE_THICKNESS, 0.1);
            parameters.put(ParamsDefinition.PROX_DIST, 0.02);

            Map<String, Object> results = new HashMap<String, Object>();

            Coord3dDouble[] coordinates =
                    FileUtils.getCoordinates3DFromFile(filePipe);
            String inputCRS = DataSetCRS.getResourceCRS(filePipe);

            // Follow a pipeline
            PipelineDetector pipelineDetector = new PipelineDetector();



            ArrayList<DetectedFeature> detectedFeatures;
            detectedFeatures = pipelineDetector.detectFeatures(PipelineDetector.DETECTIONMETHOD,
                    pptset,
                    coordinates,
                    inputCRS,
                    parameters,
                    results,
                    null);


            if(detectedFeatures != null && !detectedFeatures.isEmpty()) {
                // Every feature is written with the CRS of the first one, which relies on the list
                // being non-empty.
                FileUtils.printFeatures(detectedFeatures, Pipeline.getModelLines(DetectionFeature.MODEL_TYPE_DETECTOR),
                        fileLineDefinition, detectedFeatures.get(0).getObjectCRS(), null);
            }

            // When collectResults has stored a shape under "shape", the shape is read
            // back as a SpatialArea together with its CRS.
            CRSSpatialObject cso = (CRSSpatialObject)results.get("shape");
            if(cso != null) {
                SpatialArea area = (SpatialArea)cso.getObject();
                String areaCRS = cso.getCRS();
                List<SpatialArea> lAreas = new ArrayList<SpatialArea>();
                lAreas.add(area);

                FileUtils.printAreas(lAreas, fileResult, areaCRS, null);
            }

            // Calculate the execution time in millisecond and display it in the log file.
            long ms = System.currentTimeMillis() - start;
            // Milliseconds divided by 1000 give seconds, so 2500 ms prints 2.5.
            System.out.println(" **** Execution time: "+(((double)ms)/1000.0));

            // Force closure of the process.
            Start.exit(0);
        }
        catch(Exception e){
            // An exception was raised.
            // Display on console the process message.
            e.printStackTrace();
            // Quit process.
            Start.exit(1);
        }
    }

    public static void main1(String[] args) throws Exception {
        try{

            // Catch the process arguments in the arguments object
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            // Get the starting time.
            long start = System.currentTimeMillis();

            DetectorExtension de = new DetectorExtension();
            de.register();

            Map<String, Object> param = new HashMap<String, Object>();
            System.out.println(" HEY ");

            String fileLine0 = "***";
            String fileLine1 = "D:\\DEV\\46 pipelines\\1.0\\arc\\test_2.ovf";
            String resultFileName = "D:\\DEV\\46 pipelines\\1.0\\arc\\test_2_result.ovf";

            List<SpatialLine> lines = FileUtils.getLines(fileLine0, fileLine1);

            // The first line must have at least three coordinates. The two lines built from it
            // share coordi[1], which is where the arc joins them.
            Coordinate[] coordi =lines.get(0).listCoordinates();
            OLine3D line0 = OLine3D.fromCoordinates(coordi[0], coordi[1]);
            OLine3D line1 = OLine3D.fromCoordinates(coordi[1], coordi[2]);

            // The result replaces the input lines, so only the arc is written out.
            SpatialLine line = ArcCreation.createArcConnectingLines(line0, line1, 0.5);
            lines = Arrays.asList(new SpatialLine[]{line});

            FileUtils.printLines(lines, resultFileName, "3395", null);

            Start.exit(0);

            // Calculate the execution time in millisecond and display it in the log file.
            long ms = System.currentTimeMillis() - start;
            System.out.println(" **** Execution time: "+(((double)ms)/1000.0));

            // Force closure of the process.
            Start.exit(0);
        }
        catch(Exception e){
            // An exception was raised.
            // Display on console the process message.
            e.printStackTrace();
            // Quit process.
            Start.exit(1);
        }
    }
}
