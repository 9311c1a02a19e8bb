/*
 * Semi-automatically finds a multiple ridge in point clouds from one or more starting points and
 * returns it as detected features. Each detectFeatures call clears the ridge field and params and
 * checks its inputs. It accepts either a single Coord3dDouble or an array as the start. Then, for
 * each point cloud, it selects and clips the cloud, moves the start points into DETECTOR_CRS and
 * lets findRidge build, extend, trim and split the ridge. The ridge field is the state shared by
 * findRidge, getFeatures and getIntermediateResults, so both readers reflect the last search run;
 * main runs the detector standalone from command-line arguments.
 */
package com.torvibex.app.ext.feature_detection.multiple_ridge;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.ridges.Params;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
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
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Semi-automatically detects a multiple ridge in the given point clouds, starting from one or more points.
 * 
 */
public class MultipleRidgeDetector extends StandardDetector implements FeatureDetector {
	
	/**
	 * Tag passed to Message.print for every log line this detector writes.
	 */
	protected static String MODULE = "DoubleRidgeDetector";
	/**
	 * Detection settings, cleared by resetState and refilled from the parameter map on each
	 * detectFeatures call; findRidge reads the ridge template name and the line count from here.
	 */
	protected Params params = new Params();
    /**
     * Result of the latest findRidge call, or null when none was found; it is overwritten per
     * point cloud, so with several data sets only the last search's ridge is returned.
     */
    private MultipleRidge ridge;

    /**
     * Builds the ridge in DETECTOR_CRS and stores it in the ridge field instead of returning it;
     * callers read the field afterwards.
     */
    private void findRidge(Coord3dDouble[] coordinates, Map<String, Object> ridgeParameters) {

    	RidgeTemplate rt;
    	
    	// When getRidgeTemplate yields null, the generic search uses every start point plus
    	// ridgeParameters; otherwise only coordinates[0] seeds the template match and the other
    	// points are not used for finding.
    	if((rt=RidgeTemplate.getRidgeTemplate(params._ridgeTemplate, DETECTOR_CRS))==null)
    		 ridge = Detector.findDoubleRidge(coordinates, ridgeParameters, this);
    	else{
    		 ridge = Detector.findDoubleRidge(coordinates[0], rt, this);
    	}
         
         
        
        // A found ridge is grown first; trimming its ends against the start points is skipped for
        // a closed ridge, which has no ends.
        if (ridge != null) {
            Detector.extendRidge(ridge, this);
            if(!ridge.isClosed()){
            	Detector.trimEndsDoubleRidge(ridge, coordinates, this);
            }
        } else {
            Message.print(MODULE, "No ridge found.");
            // The direction fallback needs more start points than _numberOfLines: with 2 lines, 3
            // points go on to createDoubleRidgeFromDirection, while 2 points or 1 point return
            // here and leave ridge null. A null _numberOfLines always returns.
            if(params._numberOfLines==null || params._numberOfLines==coordinates.length){
            	return;
            }else if(coordinates.length<params._numberOfLines+1){
            	return;
            }
            ridge = Detector.createDoubleRidgeFromDirection(coordinates, this);
        }

        // A cancel here leaves ridge set but without single ridges or feature IDs; detectFeatures
        // checks the monitor again and returns null before reading it.
        if (monitorCancel())
            return;
        // Splits the result into single ridges and numbers the features starting at 1, which
        // getFeatures then converts.
        ridge.createSingleRidges(this);
        ridge.setFeatureIDs(1);
    }

    /**
     * Converts the stored ridge from DETECTOR_CRS to POINTCLOUD_CRS; both callers check ridge for
     * null first.
     */
    protected ArrayList<DetectedFeature> getFeatures() {
        return ridge.getFeatures(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR);
    }
    /**
     * Only the multiple-ridge feature type combined with the "semi_automated" method is accepted.
     */
    public boolean canDetectFeatures(String featureType, String detectionMethod) {
        if (featureType.equals(DetectorManager.FEATURETYPE_MULTIPLE_RIDGE)) {
            if ("semi_automated".equals(detectionMethod))
                return true;
        }
        return false;
    }

    // Search in all point clouds
    public ArrayList<DetectedFeature> detectFeatures(
            String featureType, String detectionMethod,
            ArrayList<I_DataSet> dataSets,
            Object starting,
            String startingCRS,
            Map<String, Object> parameters,
            Map<String, Object> ridgeParameters, ProgressMonitor monitor) throws Exception {
    	
    	
    	// Reset detector state
        resetState();
        // Returns null for missing data sets, a wrong type or method, missing or unusable start
        // points, or cancellation; an empty list when no ridge was found; otherwise the ridge
        // features.
        setProgressMonitor(monitor);
        
        if (dataSets == null || dataSets.size()==0) {
            Message.print(MODULE, "No dataset found.");
            return null;
        }
        if (!canDetectFeatures(featureType, detectionMethod)) {
            Message.print(MODULE, "Incorrect feature type or detection method.");
            return null;
        }
        // Get parameters
        params.setDetectionParameters(parameters);

        // Starting points
        if (starting == null) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }
        Coord3dDouble[] startingPoints = null;

        // Each cast is tried on its own: an array passes the first and fails the second, a single
        // point fails the first and is wrapped by the second, and anything else leaves
        // startingPoints null.
        try {
            startingPoints = (Coord3dDouble[])starting;
        } catch (Exception e) {};
        try {
            Coord3dDouble startingPoint = (Coord3dDouble)starting;
            startingPoints= new Coord3dDouble[]{startingPoint};
        } catch (Exception e) {};
        if (startingPoints == null) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }
        // Go for it
        for(int i=0;i<dataSets.size();i++){
        	// Selecting and clipping the cloud come before the transform and search, because
        	// findRidge searches whichever point cloud is current at that moment.
        	setPointCloudAndLocalCRS(dataSets.get(i).getDataSetName());
        	clipToSelection(params._pointCloudSelection);
        	
        	// A fresh array keeps the caller's start points in startingCRS, so every data set
        	// transforms from the same input.
        	Coord3dDouble[] newStartingPoints = new Coord3dDouble[startingPoints.length];
        	for(int j=0;j<startingPoints.length;j++)
        		// Transform starting point from the current CRS to the detector's CRS
        		newStartingPoints[j] = CRSTransform.transformCoordinate(startingPoints[j], startingCRS, DETECTOR_CRS);
        	findRidge(newStartingPoints, ridgeParameters);

        }
        if (monitorCancel())
            return null;

        if (ridge==null)
        	return new ArrayList<DetectedFeature>();
        ArrayList<DetectedFeature> features = getFeatures();
        // The monitor is finished only on this success path; the early returns leave it as it is.
        finishTaskMonitorFinal();
        return features;
    }

    // Search in only one point cloud
    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType,
            I_DataSet dataSet,
            Object starting,
            String detectionMethod,
            Map<String, Object> parameters,
            Map<String, Object> ridgeParameters,
            ProgressMonitor monitor) throws Exception {
        
        resetState();
        // Unlike the list overload, this one does not call canDetectFeatures and has no separate
        // start CRS: the detectionMethod argument is the source CRS of the start points, and main
        // passes the coordinate file's CRS there.
        setProgressMonitor(monitor);
        
        
        if (dataSet == null) {
            Message.print(MODULE, "No dataset found.");
            return null;
        }
        // Get parameters
        params.setDetectionParameters(parameters);

        // Starting points
        if (starting == null) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }
        Coord3dDouble[] startingPoints = null;

        try {
            startingPoints = (Coord3dDouble[])starting;
        } catch (Exception e) {};
        try {
            Coord3dDouble startingPoint = (Coord3dDouble)starting;
            startingPoints= new Coord3dDouble[]{startingPoint};
        } catch (Exception e) {};
        if (startingPoints == null) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }
        setPointCloudAndLocalCRS(dataSet.getDataSetName());
        clipToSelection(params._pointCloudSelection);
        
    	Coord3dDouble[] newStartingPoints = new Coord3dDouble[startingPoints.length];
    	for(int j=0;j<startingPoints.length;j++)
    		// Transform starting point from the current CRS to the detector's CRS
    		newStartingPoints[j] = CRSTransform.transformCoordinate(startingPoints[j], detectionMethod, DETECTOR_CRS);
    	findRidge(newStartingPoints, ridgeParameters);

        if (monitorCancel())
            return null;
        if (ridge==null)
        	return new ArrayList<DetectedFeature>();
        ArrayList<DetectedFeature> features = getFeatures();
        finishTaskMonitorFinal();
        return features;
    }

    /**
     * Clears the previous result and settings so a new run starts from defaults; both
     * detectFeatures overloads call it first.
     */
    private void resetState() {
        ridge = null;
        params.reset();
    }
	/**
	 * The srid argument is ignored; the attribute list is the one SingleRidge defines.
	 */
	public AttributeDefinition[] getAttributeDefinitionList(int srid) {
	return SingleRidge.getAttributeDefinitionList();
}
	public String getFeatureType() {
        return DetectorManager.FEATURETYPE_MULTIPLE_RIDGE;
    }
    
    public String getIntermediateResults(ArrayList<DetectedFeature> featureList,
            ArrayList<SpatialInformationObject> spatialObjects,
            ArrayList<SpatialPoint> pointList,
            ArrayList<SpatialLine> lineList,
            ArrayList<SpatialArea> areaList) {
        // Adds a copy of each intermediate ridge coordinate as a 3D point to pointList and leaves
        // the other lists untouched; the returned string is the CRS of those points, returned even
        // when there is no ridge.
        if (ridge==null) return this.DETECTOR_CRS;
        List<Coord3dDouble> tempValues = ridge.getIntermediateResults();
        if (tempValues != null && !tempValues.isEmpty()) {
            for(Coord3dDouble c : tempValues)
                pointList.add(SpatialPoint.create(CoordinateModel.CM_3D, c.copy()));
        }
        return this.DETECTOR_CRS;
    }
	public boolean displayProgressbar() {
    	return false;
    }
    
	public String getName() {
		return Settings.getLanguage("feature_detection.multipleridge.name", "Multiple Ridge Detector");
	}

	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.multipleridge.feature_name", "Multiple Ridge");
	}

	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.multipleridge.features_name", "Multiple Ridges");
	}
	
	public ArrayList<AttachmentObject> getAttachments(File filePointCloud)
	{
		return null;
	}
	
	
	
	
	/**
	 * Standalone run: reads a point cloud path, a start coordinate file and a results directory
	 * from arguments, registers the detector extension, looks up the multiple-ridge detector,
	 * falling back to a new instance, and runs the single-data-set overload once.
	 */
	public static void main(String [] args) throws Exception{
		
		standaloneMode=true;
		try{
			
		    // Initialize environment
			Arguments arguments;	
            Start.init(arguments = new Arguments(args));
            
            String pointcloudPath,coordinatesPath;
            
            pointcloudPath = arguments.getValue("pointcloud");
            coordinatesPath = arguments.getValue("testcoordinates");
            resultsTargetDirPath = arguments.getValue("detectedFeatures.results_target_dirpath");
            DetectorExtension extension = new DetectorExtension();
            extension.register();
            for (String detectorName : DetectorManager.listDetectors()) {
            	System.out.println(" DETECTOR : " + detectorName);
            }
            System.out.println(" Vou encontrar o detector!");
           	// Execute command
            
            ArrayList<DetectedFeature> features;
            FeatureDetector detector = DetectorManager.findDetector(DetectorManager.FEATURETYPE_MULTIPLE_RIDGE, "semi_automated");
            if (detector != null) {
            	System.out.println(" DETECTOR IS NOT NULL");
            } else {
            	System.out.println(" DETECTOR IS NULL");
            }
            if (detector == null) {
            	detector = new MultipleRidgeDetector();
            }

            // Parameters come from the command line; ridgeParameters and the monitor are passed as
            // null.
            TreeMap<String,Object> parameters = Params.getParameters(arguments);
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            // This argument order puts "semi_automated" in the feature type slot and the
            // coordinate file's CRS in the detectionMethod slot, which the single-data-set
            // overload uses as the start CRS.
            features = detector.detectFeatures("semi_automated", client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(pointcloudPath)), FileUtils.getCoordinates3DFromFile(coordinatesPath), DataSetCRS.getResourceCRS(coordinatesPath), parameters, null, null);
            if(debugPrint){
            	Utils.print(true," vou print as features");
            }
            // The cast assumes the looked-up detector is this class, to reach its POINTCLOUD_CRS
            // for the output.
            if(debugPrint)	Utils.print(features, resultsTargetDirPath,((MultipleRidgeDetector) detector).POINTCLOUD_CRS);
            // Exit with no errors
            Start.exit(0);
            extension.unregister();

		}
		catch(Exception e){
            e.printStackTrace();
            // Exit with error
            Start.exit(1);
		}
	
	
	
	}
	
	static boolean standaloneMode=false;
	/**
	 * Output directory, set only by main, so outside a standalone run it keeps its default of
	 * null.
	 */
	static String resultsTargetDirPath;

	/**
	 * When true, main prints the found features to resultsTargetDirPath.
	 */
	private static boolean debugPrint=true;

    
    protected void print(List<Coord3dDouble> results) {
        // Print output coordinates to target directory
    	Utils.print(results, resultsTargetDirPath, DETECTOR_CRS, POINTCLOUD_CRS);
    	
    }
	/**
	 * The preference panel shows the measure-function properties from params, not the full
	 * detection property list returned below.
	 */
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return params.getDetectionPropertyListMeasureFunction();
	}
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}

	/**
	 * Object detection, selection files and ground clearing are not offered here; each of these
	 * three returns false.
	 */
	@Override
	public boolean detectObjects(String detectionMethodOrCRS, String objectName,
			ArrayList<I_DataSet> dataSets,
			Map<String, Object> objectParameters,
			Map<String, Object> analysisParameters,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	public boolean createSelectionFile(I_DataSet pointcloudPath,
			File selectionPath,
			SpatialBox selectionBoundaryInPCCRS,
			ViewDefinition view,
			Map<String, Object> selectionParameters,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	@Override
	public boolean clearGround(File pointcloudPath,
			File selectionPath,
			ViewDefinition view,
			Map<String, Object> groundParameters,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

}
