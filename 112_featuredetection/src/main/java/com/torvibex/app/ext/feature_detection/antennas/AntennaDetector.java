package com.torvibex.app.ext.feature_detection.antennas;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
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
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AntennaDetector extends StandardDetector implements FeatureDetector {

    //Modify the following property with the name of the detector
    public static String MODULE = "AntennaDetector";
    //The set of parameters of the detector
    protected Params params;
    //A list of all the Antennas detected
    private List<Antenna> antennas;
    /**
     * The last antenna added.
     */
    private Antenna currentAntenna;

    public AntennaDetector() {
        initialize();
    }

    private void initialize() {
        antennas = new ArrayList<>();
        params = new Params();
    }

    //This method takes care of adding a new detected object to the list
    //of objects. It takes care of the IDs automatically so the object
    //doesn't need to be aware of it.
    protected void addAntenna(Antenna antenna) {
        // IDs are 1-based list positions: the first antenna gets 1, the third gets 3. They stay
        // consecutive only while antennas are only ever appended.
        antenna.setFeatureID(antennas.size()+1);
        currentAntenna = antenna;
        antennas.add(antenna);
    }

    //Turn the antennas into standard detected objects in the point cloud crs
    private ArrayList<DetectedFeature> collectDetectedFeatures(){

        ArrayList<DetectedFeature> features = new ArrayList<DetectedFeature>();
        // initialize() does not clear currentAntenna, so it can still refer to an antenna from an
        // earlier run. The contents of antennas decide what is returned.
        if(currentAntenna!=null){
             for(int i=0; i<antennas.size(); i++ ){
                // The conversion uses DETECTOR_CRS and POINTCLOUD_CRS as they stand now.
                features.add(antennas.get(i).getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR));
             }
        }
        //Print the number of objects found
        Message.print(MODULE, "Number of returned results: "+features.size());
        return features;
    }


    //======================================================================================================================
    // Feature Detector interface part
    //======================================================================================================================
    @Override
    public String getName() {
        return Settings.getLanguage("feature_detection.antennas.name", "Antenna Detector");
    }

    @Override
    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.antennas.feature_name", "Antenna");
    }

    @Override
    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.antennas.features_name", "Antennas");
    }

    @Override
    public String getFeatureType() {
        return DetectorManager.FEATURETYPE_ANTENNA;
    }

    /**
     * Return a list of the attribute definitions of the detected feature.
     *
     * @return A list of the attribute definitions of the detected feature.
     */
    @Override
    public AttributeDefinition[] getAttributeDefinitionList(int accessType) {
        return Antenna.getAttributeDefinitionList();
    }


    @Override
    public boolean canDetectFeatures(String featureType, String functionality) {
        // Only the "semi_automated" functionality for antennas is accepted. Any other pair returns
        // false.
        if (Strings.equals(featureType, DetectorManager.FEATURETYPE_ANTENNA) && Strings.equals("semi_automated", functionality)) {
            return true;
        }
        return false;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String functionality, ArrayList<I_DataSet> dataSet, Object pickedPosition,
                                                     String pickedPosititonCRS, Map<String, Object> detectionProperties,
                                                     Map<String, Object> attachments, ProgressMonitor progressMonitor) throws Exception {

        // The antenna list and params are reset on every call. A reused detector therefore starts
        // IDs at 1 again and returns no antennas from an earlier run.
        initialize();

        setProgressMonitor(progressMonitor);

        //check if there is a dataSet
        if(dataSet == null||dataSet.size()==0)  {
            Message.print(MODULE, "No dataset found.");
            // Callers get null here, not an empty list, when no dataset is given.
            return null;
        }

        //save params
        params.setDetectionParameters(detectionProperties);
        // One Detector serves every dataset, so antennas from all datasets build up in the same
        // list and their IDs keep counting across datasets.
        Detector detector = new Detector(this);
        Coord3dDouble[] _pickedPositions = null;
        ArrayList<DetectedFeature> features = new ArrayList<DetectedFeature>();

        //must loop through the different datasets
        for(int j=0; j<dataSet.size(); j++) {

            //set the needed global variables, necessary in case of point cloud changed
            setPointCloudAndLocalCRS(dataSet.get(j).getDataSetName());

            //clip to a new extent
            clipToSelection(params._pointCloudSelection);

            // transform picked position from MODEL_CRS to DETECTOR_CRS
            try {
                // pickedPosition may be a single Coordinate or an array of Coord3dDouble, and each
                // try casts to one of the two shapes, ignoring the cast that fails. A Coordinate
                // fails the array cast below before anything is assigned, so the single-point
                // result survives. If neither cast succeeds, the positions stay null. The
                // transform sits inside the loop because DETECTOR_CRS is set again for each
                // dataset.
                Coordinate pt = (Coordinate) pickedPosition;
                _pickedPositions = new Coord3dDouble[]{Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(pt, pickedPosititonCRS, DETECTOR_CRS))};
            }
            catch (ClassCastException e) {
            }

            try {
                Coord3dDouble[] _pPositions = (Coord3dDouble[]) pickedPosition;
                // The converted array keeps the input's length and order, so index i still matches
                // the i-th picked position.
                _pickedPositions = new Coord3dDouble[_pPositions.length];
                for (int i = 0; i < _pPositions.length; i++) {
                    _pickedPositions[i] = CRSTransform.transformCoordinate(_pPositions[i], pickedPosititonCRS,
                            DETECTOR_CRS);
                }
            } catch (ClassCastException e) {
            }

            //organize the logic of your detector here. You can use this class as
            //a sort of proxy that manages all the objects.
            int firstAntenna = antennas.size();
            detector.detectAntennas(_pickedPositions, attachments);
            // Antennas found for this dataset are converted while its CRS is still set.
            for (int i = firstAntenna; i < antennas.size(); i++) {
                features.add(antennas.get(i).getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR));
            }
        }

        //Check if the user has cancelled the process
        //It is necessary to check at many different stages of the process,
        //especially when looping like here.
        if(monitorCancel()) return null;

        // A cancelled run has already returned null above, so the results and
        // finishTaskMonitorFinal are reached only for runs that were not cancelled.
        Message.print(MODULE, "Number of returned results: "+features.size());

        //IMPORTANT!!! - Need to finish the progress bar task, it will be removed from the progress bar manager
        finishTaskMonitorFinal();

        return features;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object selectedObject, String selectedObjectCRS,  Map<String, Object> detectionProperties, Map<String, Object> attachments, ProgressMonitor progressMonitor) throws Exception {

        initialize();

        setProgressMonitor(progressMonitor);

        //check if there is a dataSet
        if(dataSet == null)  {
            Message.print(MODULE, "No dataset found.");
            return null;
        }

        //save params
        params.setDetectionParameters(detectionProperties);

        Detector detector = new Detector(this);
        Coord3dDouble[] _selectedObjects = null;

        // With a single dataset, the CRS is set once, before clipping and before the selected
        // object is transformed.
        setPointCloudAndLocalCRS(dataSet.getDataSetName());

        //clip to a new extent
        clipToSelection(params._pointCloudSelection);

        // transform selected Object from MODEL_CRS to DETECTOR_CRS
        try {
            // Same two-shape handling as the multi-dataset overload: a single Coordinate or a
            // Coord3dDouble array. The failing cast is ignored, and the positions stay null if
            // neither shape matches.
            Coordinate pt = (Coordinate) selectedObject;
            _selectedObjects = new Coord3dDouble[]{Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(pt, selectedObjectCRS, DETECTOR_CRS))};
        }
        catch (ClassCastException e) {
        }

        try {
            Coord3dDouble[] _pPositions = (Coord3dDouble[]) selectedObject;
            _selectedObjects = new Coord3dDouble[_pPositions.length];
            for (int i = 0; i < _pPositions.length; i++) {
                _selectedObjects[i] = CRSTransform.transformCoordinate(_pPositions[i], selectedObjectCRS,
                        DETECTOR_CRS);
            }
        } catch (ClassCastException e) {
        }

        //organize the logic of your detector here. You can use this class as
        //a sort of proxy that manages all the objects.
        detector.detectAntennas(_selectedObjects, attachments);

        //Check if the user has cancelled the process
        //It is necessary to check at many different stages of the process,
        //especially when looping like here.
        if(monitorCancel()) return null;

        ArrayList<DetectedFeature> features = collectDetectedFeatures();

        //IMPORTANT!!! - Need to finish the progress bar task, it will be removed from the progress bar manager
        finishTaskMonitorFinal();

        return features;
    }

    @Override
    public String getIntermediateResults(ArrayList<DetectedFeature> outputDetectedFeatures,
                                         ArrayList<SpatialInformationObject> outputAreas,
                                         ArrayList<SpatialPoint> outputPoints,
                                         ArrayList<SpatialLine> outputLines,
                                         ArrayList<SpatialArea> outputPolygons) {
        //Add here any polygon, line or points that you wish to add to the map view. Intermediate results
        //during a detection process are only visible in asynchronous analyses.
        //////////////Important!!!!!!//////////////I if not null you should return the detector CRS as well as the object is created.
        for(Antenna antenna: antennas) {
            // Each antenna appends its own geometry to the shared output lists, in detection
            // order.
            antenna.getIntermediateResults(outputDetectedFeatures, outputAreas, outputPoints, outputLines, outputPolygons);
        }

        // Geometry added by the antennas is expressed in the detector CRS, so that CRS is returned
        // for the caller to place it on the map.
        return DETECTOR_CRS;
    }

    /**
     * Return true if the detector displays a progress bar.
     *
     * @return true if the detector displays a progress bar.
     */
    @Override
    public boolean displayProgressbar() {
        return true;
    }

    @Override
    public ArrayList<AttachmentObject> getAttachments(File attachedFile) {
        return null;
    }


    public static void main(String[] args) throws Exception {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            // And you can start your code from here.
            long start = System.currentTimeMillis();

            System.out.println(" BREAK BREAK From java project");
        }
        catch(Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }

    }

    @Override
    public boolean detectObjects(String featureType, String functionality, ArrayList<I_DataSet> dataSet, Map<String, Object> attachments, Map<String, Object> detectionProperties, ProgressMonitor pm) throws Exception {
        return false;
    }

    @Override
    public boolean createSelectionFile(I_DataSet dataSet, File tempFilePath, SpatialBox boundingBox, ViewDefinition viewDefinition, Map<String, Object> attachments, ProgressMonitor pm) throws Exception {
        return false;
    }

    @Override
    public boolean clearGround( File mainFile, File tempFile,  ViewDefinition progressPhaseView, Map<String, Object> attachments, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        // The preference panel is given the measure-function property list, not the list returned
        // by getDetectionPropertyList.
        return params.getDetectionPropertyListMeasureFunction();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }

}
