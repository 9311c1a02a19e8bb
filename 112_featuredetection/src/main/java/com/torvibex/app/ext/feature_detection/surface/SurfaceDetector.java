/*
 * Finds a flat surface in a point cloud, starting from one picked 3D point. The detectFeatures
 * overloads check their inputs. They then build a local geographic plane CRS around the point,
 * move the point into it and call detectInCloud. detectInCloud creates an empty 3D model, opens a
 * reader on the file and constructs a Detector with this instance and the local point. getPoints
 * reads tiles in a box and returns their points in localCRS, and getIntermediateResults copies the
 * Detector's intermediate points out. main runs the same detection from command-line arguments and
 * saves the model to a target file.
 */
package com.torvibex.app.ext.feature_detection.surface;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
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
import java.util.TreeMap;

public class SurfaceDetector implements FeatureDetector{

    /**
     * Holds the map given to the latest detectInCloud call. The detectFeatures overloads pass an
     * empty map from newParameterMap, while main passes the parsed command-line values.
     */
    private TreeMap<String, Object> detectionParameters;
    /**
     * Replaced on each detectInCloud call; getIntermediateResults dereferences it, so it must
     * follow a detectInCloud call that succeeded.
     */
    public Detector detector;
    public static String MODULE = "SurfaceDetection";
    /**
     * Opened in each detectInCloud call and closed in that call's finally block.
     */
    private PointCloudReader reader;
    Model model;
    /**
     * resourceCRS is the point cloud file's CRS and localCRS is the local plane. localCRS is never
     * reset once set, so later detections on the same instance reuse the plane built around the
     * first click point.
     */
    private String resourceCRS, localCRS = null;
    private String crs = null;


    /**
     * Returns a fresh map on each call, so detections never share parameter entries.
     */
    private static TreeMap<String, Object> newParameterMap() {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        return params;
    }

    /**
     * Expects clickPoint already in localCRS when localCRS is set; otherwise clickPoint must be in
     * sourceCRS and is moved into a new local plane here.
     */
    private void detectInCloud(String fileName, Coord3dDouble clickPoint, String sourceCRS,TreeMap<String,Object> parameters) throws Exception {
	    Message.print(MODULE, "Finding features");
        AttributeSetDefinition attributeSet = new AttributeSetDefinition (AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        // A single 3D model with id 1 and the default attribute set; main saves this model to the
        // target file.
        model = Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{attributeSet}));
        this.detectionParameters = parameters;
        Message.print(MODULE, "Opening pointcloud '" + fileName + "'");	    
        reader = StandardReaders.getReader(fileName);
        try {
        // Set before the Detector is built, because getPoints uses it both for the tile lookup and
        // for the coordinate transform.
        resourceCRS = DataSetCRS.getResourceCRS(fileName);
        crs = sourceCRS;
        // Builds a local plane around the click point, unless a caller already moved the click
        // point into one; getPoints and getIntermediateResults both report coordinates in this
        // localCRS.
        if (localCRS == null) {
            localCRS = LocalGeoGraphicPlane.getLocalCRS(crs, clickPoint);
            clickPoint = CRSTransform.transformCoordinate(clickPoint, crs, localCRS);
        }

        // The Detector gets this instance and the click point in localCRS.
        detector = new Detector(this,clickPoint);

        } finally {
            // Runs whether the CRS lookup, the transform or the Detector constructor succeeds or
            // throws.
            reader.close();
        }
    }



    @Override
    public String getFeatureType() {
        return DetectorManager.FEATURETYPE_SURFACE;
    }

    @Override
    public boolean canDetectFeatures(String featureType, String resultCategory) {
        // True only for the surface feature type together with the "semi_automated" category.
        if(Strings.equals(featureType , DetectorManager.FEATURETYPE_SURFACE) 
                && Strings.equals("semi_automated" , resultCategory))
            return true ;
        return false;
    }


    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType,String resultCategory,ArrayList<I_DataSet> datasetNames, Object point, 
            String sourceCRS, Map<String,Object> params, Map<String,Object> properties, ProgressMonitor progress)throws Exception{

        // Guards run in order: empty dataset list, wrong category, then a point that is not a
        // Coord3dDouble, then a null point. Each one returns null. A null resultCategory throws a
        // NullPointerException at the equals call.
        if(datasetNames == null || datasetNames.size() == 0){
            Message.print(MODULE, "No dataset found.");
            return null;
        }
        else if(!resultCategory.equals("semi_automated")){
            Message.print(MODULE, "Incorrect detection method.");
            return null;
        }
        Coord3dDouble clickPoint = null;
        try {
            // A non-3D point throws ClassCastException, which is caught below; a null point passes
            // the cast, so it needs its own check.
            clickPoint = (Coord3dDouble) point;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if(clickPoint == null){
            Message.print(MODULE, "No starting point found.");
            return null;
        }
        // Tries the datasets in list order and moves the click point into each dataset's CRS to
        // test whether it lies inside that dataset's 3D bounds.
        for(int i=0;i<datasetNames.size();i++) {
            String fileName = datasetNames.get(i).getDataSetName();
            String crs = DataSetCRS.getResourceCRS(fileName);
            if(datasetNames.get(i).getBounds().contains3D(CRSTransform.transformCoordinate(clickPoint, sourceCRS, crs))) {
                // The plane is built from the untransformed click point in sourceCRS, and only
                // when no earlier call has set localCRS.
                if(localCRS == null)
                    localCRS = LocalGeoGraphicPlane.getLocalCRS(sourceCRS, clickPoint);
                Coord3dDouble localPoint = CRSTransform.transformCoordinate(clickPoint, sourceCRS, localCRS);	
                // localCRS is already set at this point, so detectInCloud uses localPoint as given
                // and does not transform it again.
                detectInCloud(fileName, localPoint, sourceCRS, newParameterMap());
                ArrayList<DetectedFeature> list = null;
                if(list != null && list.size() != 0) { 
                    return list;
                }
            }
        }
        return null;
    }

    @Override
    public ArrayList<DetectedFeature> detectFeatures(String resultCategory, I_DataSet datasetName,
            Object point, String crs, Map<String,Object> params, Map<String,Object> properties,
            ProgressMonitor progress) throws Exception {

        // Unlike the list overload, this overload runs no bounds test; the dataset is used whether
        // or not it contains the point.
        if(datasetName == null) {
            Message.print(MODULE, "No dataset found.");
            return null;
        } else if(!resultCategory.equals("semi_automated")){
            Message.print(MODULE, "Incorrect detection method.");
            return null;
        }
        Coord3dDouble clickPoint = null;
        try {
            clickPoint = (Coord3dDouble) point;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if(clickPoint == null){
            Message.print(MODULE, "No starting point found.");
            return null;
        }
        String fileName = datasetName.getDataSetName();
        String sourceCRS = DataSetCRS.getResourceCRS(fileName);
        if(localCRS == null)
            localCRS = LocalGeoGraphicPlane.getLocalCRS(crs, clickPoint);
        clickPoint = CRSTransform.transformCoordinate(clickPoint, crs, localCRS);	
        detectInCloud(fileName, clickPoint, crs, newParameterMap());
        ArrayList<DetectedFeature> list = null;
        if(list != null && list.size() != 0) { 
            return list;
        }
        return null;
    }

    @Override
    public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
            ArrayList<SpatialInformationObject> geometries, ArrayList<SpatialPoint> points, 
            ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        //Get intermediates results
        List<Coord3dDouble> resultPoints = detector.getIntermediatePoints();
        // With no intermediate points nothing is added, but localCRS is still returned so callers
        // know which CRS to read coordinates in.
        if(null == resultPoints)
            return localCRS;
        for(Coord3dDouble p : resultPoints) {

            // Each point is wrapped as a 3D SpatialPoint and appended to the caller's list; the
            // other lists are left unchanged.
            points.add( SpatialPoint.create(CoordinateModel.CM_3D, p));
        }
        return localCRS; //Return the crs used to compute the result


    }

    /**
     * The operations from here on are not supported by this detector and return false or null.
     */
    @Override
    public boolean detectObjects(String featureType, String resultCategory, ArrayList<I_DataSet> datasets,
            Map<String, Object> params, Map<String, Object> properties, ProgressMonitor progress) throws Exception { 
        return false;
    }

    @Override
    public boolean clearGround(File fileDef, File fileObj, ViewDefinition view, Map<String, Object> params,
            ProgressMonitor progress) throws Exception {
        return false;
    }

    @Override
    public boolean createSelectionFile(I_DataSet source, File target, SpatialBox bbox, ViewDefinition view, 
            Map<String, Object> params, ProgressMonitor progress) throws Exception {
        return false;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return null;
    }

    @Override
    public String getName() {
        // Looks up a localized label by key and falls back to the given English text.
        return Settings.getLanguage("feature_detection.surface.name", "Flat Surface Detector");
    }

    @Override
    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.surface.feature_name", "Flat Surface");
    }

    @Override
    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.surface.features_name", "Flat Surfaces");
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return null;
    }

    @Override
    public boolean displayProgressbar() {
        return false;
    }

    @Override
    public ArrayList<AttachmentObject> getAttachments(File file) {
        return null;
    }

    public TreeMap<String, Object> getDetectionaParameters(){
        return detectionParameters;
    }
    @Override
    public AttributeDefinition[] getAttributeDefinitionList(int index) {
        return null;
    }


    /**
     * Reads every tile whose 3D box touches bounds, which are given in localCRS. Each tile is read
     * with geometry and attributes. Whole tiles are read, so points outside bounds can be
     * returned. The reader must be open, and resourceCRS and localCRS must be set by
     * detectInCloud.
     */
    protected List<CloudPoint> getPoints(SpatialBounds bounds) throws Exception {
        CloudPointList list = new CloudPointList(new ArrayList<CloudPoint>());
        ReadRequest request = ReadRequest.getGeometryAndAttributes(); 
        SpatialBounds clip = new SpatialBounds();
        clip.addXYZ(bounds.getMinX(),bounds.getMinY(),bounds.getMinZ());
        clip.addXYZ(bounds.getMaxX(),bounds.getMaxY(),bounds.getMaxZ());			//Get all the tiles that have even a small part inside the bounds
        TileIndex [] tiles = reader.getTileIndexesBox3D(resourceCRS, localCRS, bounds, 0);
        list.getList().clear();
        for (TileIndex t : tiles) {
            reader.readTilePoints(t, request, list);
        }
        List<CloudPoint> result = list.getList();
        for(CloudPoint p : result){

            Coordinate  c =  CRSTransform.transformCoordinate(p.getCoordinate(), resourceCRS, localCRS);
            // Coordinates are overwritten in place, so the returned CloudPoint objects carry
            // localCRS values.
            p.setX(c.getX());p.setY(c.getY());p.setZ(c.getZ());
        }
        return result;
    }

    /**
     * Each key is parsed on its own; a missing or malformed value is swallowed and leaves that key
     * out of the map.
     */
    private static TreeMap<String, Object> parseParameters(Arguments arguments) {
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        try { parameters.put(ParamsDefinition.WINDOW   , Double.parseDouble(arguments.getValue(ParamsDefinition.WINDOW))    ); } catch (Exception e) {}
        
        try { parameters.put(ParamsDefinition.MARGIN   , Double.parseDouble(arguments.getValue(ParamsDefinition.MARGIN))    ); } catch (Exception e) {}
        
        try { parameters.put(ParamsDefinition.DIFFANGLE, Double.parseDouble(arguments.getValue(ParamsDefinition.DIFFANGLE)) ); } catch (Exception e) {}
        
        try { parameters.put(ParamsDefinition.PERCENTAGE   , Double.parseDouble(arguments.getValue(ParamsDefinition.PERCENTAGE))    ); } catch (Exception e) {}
        
        // ALLPOINTS is set only for a case-insensitive "true" or "false": "TRUE" gives
        // Boolean.TRUE, while "yes" leaves the key out.
        try { String oneLevelField = arguments.getValue(ParamsDefinition.ALLPOINTS);
            if (oneLevelField.equalsIgnoreCase("true"))
                parameters.put(ParamsDefinition.ALLPOINTS,Boolean.TRUE);
            if (oneLevelField.equalsIgnoreCase("false"))
                parameters.put(ParamsDefinition.ALLPOINTS,Boolean.FALSE);
        } catch (Exception e) {}
        return parameters;
    }
    /**
     * Needs source, target and user-selection arguments, plus the optional numeric parameters.
     */
    public static void main(String[] args) {
        try{
            long startTime = System.currentTimeMillis();
            final Arguments arguments = new Arguments(args);
            Start.init(arguments);
            TreeMap<String, Object> parameterMap = parseParameters(arguments);
            String buffer = null;
            Coord3dDouble point = null;
            String source = null, target = null;

            // A missing source or target prints an error and returns without calling Start.exit.
            try{ source = arguments.getValue(ParamsDefinition.SOURCE);
            }catch(Exception e){System.out.println(" ERROR: source file.");e.printStackTrace();return;
            }
            try{ target = arguments.getValue(ParamsDefinition.TARGET);
            }catch(Exception e){System.out.println(" ERROR: target file.");e.printStackTrace();return;
            }
            // The selection dataset's CRS goes into buffer, which is used as the click point's
            // source CRS and later written as the target's CRS.
            try{ String selection = arguments.getValue(ParamsDefinition.USERSELECTION);
                MemoryDataSet DS = MemoryDataSet.loadFile(selection);
                Model models [] = DS.getModels();
                Coord3dDouble [] coords = null;
                if(models!=null)
                    for(Model m : models) {
                        List<SpatialInformationObject> list = m.listObjects();
                        buffer = DS.getDataSetDescription().getCRS();
                        coords = new Coord3dDouble[list.size()];
                        for(int i=0;i<coords.length;i++) {
                            // Takes the first coordinate of each object and casts it to a 3D
                            // coordinate.
                            coords[i] = (Coord3dDouble) list.get(i).getSpatialObject().listCoordinates()[0];
                        }
                    }
                // The starting point is the first coordinate of the last model
                if(coords != null && coords.length != 0)
                    point = coords[0];
            }catch(Exception e){System.out.println(" ERROR: selection file.");e.printStackTrace();return;
            }

            SurfaceDetector detector = new SurfaceDetector();
            // localCRS is null on this fresh instance, so detectInCloud builds the local plane
            // from buffer and the selected point.
            detector.detectInCloud(source, point, buffer,parameterMap);
            MemoryDataSet memoryDataSet = new MemoryDataSet(new DataSetDescription(target),DataSetPermissions.FULL_EDITING, 
                    new Model []{detector.model}, null);
            memoryDataSet.saveFile(target, false, false);
            // The CRS is written after the save and is the selection's CRS, not localCRS.
            DataSetCRS.setResourceCRS(target, buffer);

            memoryDataSet.close();
            long endTime = System.currentTimeMillis();

            // Converts milliseconds to seconds, so 1530 ms prints as 1.53.
            double diff = (endTime-startTime)/1000.00;
            System.out.println("["+MODULE+" : detection time "+diff+"]");
            Message.print(MODULE, "Done");
            Start.exit(0);

        }catch(Exception er)
        {
            Message.printError(MODULE,er,"Error while detecting traffic signs");
            // Any exception in the run ends the process with exit code 1.
            Start.exit(1);
        }
    }
}
