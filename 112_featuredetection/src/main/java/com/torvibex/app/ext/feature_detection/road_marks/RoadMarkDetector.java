/*
 * Runs semi-automated road mark detection on point cloud datasets, starting from a few user-picked
 * coordinates. Each detectFeatures call resets state, checks its inputs and loads params. For each
 * dataset it then opens the point cloud, clips it to the selection, moves the starting points into
 * DETECTOR_CRS and calls detectInDataSet. That method checks that points exist near the start,
 * runs a Detector and collects its road mark, which saveDetectedRoadMarks turns into features. The
 * roadMarks, features and detector fields carry state between these steps, so their order matters.
 */
package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.math_tools.Points2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Implements FeatureDetector for the road mark feature type only; the object, ground-clearing and
 * selection-file operations of the interface are answered with false or null.
 */
public class RoadMarkDetector extends StandardDetector implements FeatureDetector {
    public static final String MODULE = "DetectorRoadMarks";

    /**
     * Reset and then refilled from detectionParameters at the start of each detectFeatures call;
     * supplies the pixel size for tile lookup, the selection to clip to and the left/center/right
     * print flags.
     */
    protected Params params = new Params();
    /**
     * Road marks found in the current dataset; emptied by saveDetectedRoadMarks after their
     * features are taken, and set to a new list by resetDetection.
     */
    private List<RoadMark> roadMarks;
    /**
     * Features collected across every dataset of one detectFeatures call; null until the first
     * saveDetectedRoadMarks.
     */
    private ArrayList<DetectedFeature> features;

    /**
     * Last Detector created, kept after detection so getIntermediateResults can read its
     * intermediate points; null until the first detection with points found.
     */
    private Detector detector;

    public static final AttributeDefinition ATTRIBUTE_LINETYPE = new AttributeDefinition("Line Type", null, 8, null);

    /**
     * Expects setPointCloudAndLocalCRS to have opened pointCloud and startingPoint to be in
     * DETECTOR_CRS. The finally block closes the cloud even when reading or detection throws.
     */
    private void detectInDataSet(String dataSetName, Coord3dDouble[] startingPoint, Map<String, Object> options)
            throws Exception {
        Message.print(MODULE, "Finding features");

        Message.print(MODULE, "Opening pointcloud '" + dataSetName + "'");

        try {
        // Get the first points from starting point
        List<CloudPoint> firstPoints = getFirstPoints(startingPoint);
        // No points within the search sphere means nothing to detect from; when a selection clip
        // is active, the options map gets a flag so the caller learns the selection may have cut
        // the area out.
        if (firstPoints.size() == 0) {
            Message.print(MODULE, "Could not find any pointcloud points at the location.");
            if (params._pointCloudSelection != null) {
                if (options != null) {
                    // Written only if the caller passed a map; a null options map silently skips
                    // the flag.
                    options.put("limit_point_cloud_selection", true);
                }
            }
        } else {
            // Detection
            Message.print(MODULE, "Starting detection of road mark.");
            // Starts detector
            detector = new Detector(this, startingPoint);
            // The road mark is read right after startDetection returns and is dropped if the
            // monitor reports cancellation, so a cancelled run adds nothing to roadMarks.
            detector.startDetection();

            if(!monitorCancel()) {
                roadMarks.add(this.detector.getRoadMark());
            }
        }
        } finally {
        pointCloud.close();
        }
    }

    /**
     * Needs at least two starting points, since points[1] sets the radius. Example: first two
     * points 10 apart in XY give radius 7, a cube 14 wide around the average of all points, then a
     * sphere of radius 7 for the final filter.
     */
    protected List<CloudPoint> getFirstPoints(Coord3dDouble[] points) throws Exception {
        List<CloudPoint> result = new ArrayList<>();
        CloudPointList points3DList = new CloudPointList(new ArrayList<>());
        ReadRequest request = ReadRequest.getGeometryAndAttributes();
        
        // Get the average point
        Coord3dDouble averagePoint = Points3D.getAverageCoordinate(Arrays.asList(points));
        // Search radius: 70% of the 2D distance between the first two points
        double radius = 0.7 * Points2D.distance(points[0], points[1]);
        // Axis-aligned cube of half-width radius centred on the average point, used only to pick
        // which 3D tiles to read.
        SpatialBounds box3D = new SpatialBounds();
        box3D.addXYZ(averagePoint.getX() - radius, averagePoint.getY() - radius, averagePoint.getZ() - radius);
        box3D.addXYZ(averagePoint.getX() + radius, averagePoint.getY() + radius, averagePoint.getZ() + radius);

        // Get the 3D tile indexes matching the previous box3D
        TileIndex[] indexes = pointCloud.getTileIndexesBox3D(POINTCLOUD_CRS, DETECTOR_CRS, box3D, this.params._pixelSize);

        // Read point from the 3D tiles
        points3DList.getList().clear();
        // Every tile appends into the same list, so points from all matching tiles end up
        // together.
        for (TileIndex index : indexes) {
            pointCloud.readTilePoints(index, request, points3DList);
        }

        // Points are moved into DETECTOR_CRS in place before the distance test, because
        // averagePoint is already in DETECTOR_CRS and mixing systems would give wrong distances.
        for (CloudPoint point : points3DList.getList()) {
            Coordinate transformedCoordinate = CRSTransform.transformCoordinate(point.getCoordinate(), POINTCLOUD_CRS, DETECTOR_CRS);
            point.setX(transformedCoordinate.getX());
            point.setY(transformedCoordinate.getY());
            point.setZ(transformedCoordinate.getZ());
        }

        // Keeps only points inside the sphere: a point offset (7, 7, 0) from the centre with
        // radius 7 lies in the cube but is 9.9 away, so it is dropped.
        for (CloudPoint point : points3DList.getList()) {
            // We check that the point is in a sphere around the average point
            if (CoordinateUtils.distance3D(point.getCoordinate(), averagePoint) <= radius) {
                result.add(point);
            }
        }

        return result;
    }


    /**
     * Reads every tile whose 2D footprint matches bounds and returns all of their points in
     * DETECTOR_CRS without clipping them to bounds, so callers get whole tiles.
     */
    protected List<CloudPoint> getPoints(SpatialBounds bounds) throws Exception {
        CloudPointList points = new CloudPointList(new ArrayList<>());
        ReadRequest request = ReadRequest.getGeometryAndAttributes();

        // Envelope containing the input bounds
        SpatialBounds box2D = new SpatialBounds();
        box2D.addXYZ(bounds.getMinX(), bounds.getMinY(), bounds.getMinZ());
        box2D.addXYZ(bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ());

        // Get the 2D tile indexes matching the input bounds
        TileIndex[] indexes = pointCloud.getTileIndexesBox2D(POINTCLOUD_CRS, DETECTOR_CRS, bounds, this.params._pixelSize);

        // Read points from the tiles
        points.getList().clear();
        for (TileIndex index : indexes) {
            pointCloud.readTilePoints(index, request, points);
        }

        // In-place transform so the returned points share the detector's coordinate system with
        // the bounds and the starting points.
        for (CloudPoint point : points.getList()) {
            Coordinate transformedCoordinate = CRSTransform.transformCoordinate(point.getCoordinate(), POINTCLOUD_CRS, DETECTOR_CRS);
            point.setX(transformedCoordinate.getX());
            point.setY(transformedCoordinate.getY());
            point.setZ(transformedCoordinate.getZ());
        }

        return points.getList();
    }
    /**
     * Same cube-and-tile read as getFirstPoints, but without the sphere filter: all points of the
     * matching 3D tiles are returned, moved into DETECTOR_CRS.
     */
    protected List<CloudPoint> getPoints(Coord3dDouble averagePoint, double radius) throws Exception {
        CloudPointList points3DList = new CloudPointList(new ArrayList<>());
        ReadRequest request = ReadRequest.getGeometryAndAttributes();

        SpatialBounds box3D = new SpatialBounds();
        box3D.addXYZ(averagePoint.getX() - radius, averagePoint.getY() - radius, averagePoint.getZ() - radius);
        box3D.addXYZ(averagePoint.getX() + radius, averagePoint.getY() + radius, averagePoint.getZ() + radius);

        // Get the 3D tile indexes matching the previous box3D
        TileIndex[] indexes = pointCloud.getTileIndexesBox3D(POINTCLOUD_CRS, DETECTOR_CRS, box3D, this.params._pixelSize);

        // Read point from the 3D tiles
        points3DList.getList().clear();
        for (TileIndex index : indexes) {
            pointCloud.readTilePoints(index, request, points3DList);
        }

        for (CloudPoint point : points3DList.getList()) {
            Coordinate transformedCoordinate = CRSTransform.transformCoordinate(point.getCoordinate(), POINTCLOUD_CRS, DETECTOR_CRS);
            point.setX(transformedCoordinate.getX());
            point.setY(transformedCoordinate.getY());
            point.setZ(transformedCoordinate.getZ());
        }

        return points3DList.getList();
    }

    /**
     * Turns each collected road mark into features, using the print flags to pick which of its
     * left, center and right lines to output. Null marks are skipped and results are appended to
     * features, so they build up across datasets.
     */
    protected void saveDetectedRoadMarks() {
        boolean printLeft = params._printLeft;
        boolean printCenter = params._printCenter;
        boolean printRight = params._printRight;

        // Guards calls made before resetDetection has ever created the list.
        if (roadMarks == null)
            return;

        if (features == null) {
            features = new ArrayList<>();
        }

        for (RoadMark mark : roadMarks) {
            if (mark != null) {
                features.addAll(Arrays.asList(mark.getFeatures(printLeft, printCenter, printRight, DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR)));
            }
        }

        // Emptying the list stops the next dataset's save from turning the same marks into
        // features again.
        roadMarks = new ArrayList<>();

    }

    /**
     * Returns the internal list itself, not a copy; a fresh empty list stands in when nothing was
     * saved yet.
     */
    protected ArrayList<DetectedFeature> getFeatures() {
        if (features == null) {
            return new ArrayList<>();
        }
        Message.print(MODULE, "Number of features to return: " + features.size());
        return this.features;
    }

    /**
     * Only the road mark feature type together with the "semi_automated" method is accepted; any
     * other pair, including another method for road marks, returns false.
     */
    public boolean canDetectFeatures(String featureType, String detectionMethod) {
        if (Strings.equals(featureType, DetectorManager.FEATURETYPE_ROAD_MARK)
                && Strings.equals("semi_automated", detectionMethod)) {
            return true;
        }
        return false;
    }

    /**
     * Every failed check returns null after logging, not an empty list. The dataset loop runs at
     * least once because empty lists are rejected, so features is non-null by the final report.
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMethod, ArrayList<I_DataSet> dataSets,
                                                     Object startingPoint, String CRS, Map<String, Object> detectionParameters, Map<String, Object> options, ProgressMonitor taskMonitor) throws Exception {
        resetDetection();
        setProgressMonitor(taskMonitor);
        if (dataSets == null || dataSets.size() == 0) {
            Message.print(MODULE, "No dataset found.");
            return null;
        }
        if (!canDetectFeatures(featureType, detectionMethod)) {
            Message.print(MODULE, "Incorrect feature type or detection method.");
            return null;
        }
        if (startingPoint == null) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }

        Coord3dDouble[] startingPointLines = null;
        try {
            // startingPoint must be a Coord3dDouble array; any other type throws
            // ClassCastException here, which is printed and turned into a null result.
            startingPointLines = (Coord3dDouble[]) startingPoint;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Set parameters
        params.setDetectionParameters(detectionParameters);

        for (int i = 0; i < dataSets.size(); i++) {
            String dataSet = dataSets.get(i).getDataSetName();
            setPointCloudAndLocalCRS(dataSet);

            // Clip to selection file if a selection file has been defined
            clipToSelection(params._pointCloudSelection);

            // The starting points are transformed from the caller's CRS inside the loop, after
            // setPointCloudAndLocalCRS has run for this dataset, so each pass uses that dataset's
            // DETECTOR_CRS.
            Coord3dDouble[] startingPoint2 = new Coord3dDouble[startingPointLines.length];
            for (int j = 0; j < startingPointLines.length; j++) {
                startingPoint2[j] = CRSTransform.transformCoordinate(startingPointLines[j], CRS, DETECTOR_CRS);
            }

            detectInDataSet(dataSet, startingPoint2, options);
            saveDetectedRoadMarks();
        }

        // A cancel during any dataset discards all features gathered so far and leaves the monitor
        // unfinished; only the success path calls finishTaskMonitorFinal.
        if(monitorCancel()) {
            return null;
        } else {
            Message.print(MODULE, "Returning " + features.size() + " features.");
            ArrayList<DetectedFeature> res = getFeatures();
            finishTaskMonitorFinal();
            return res;
        }
    }


    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object startingPoint, String CRS,
                                                     Map<String, Object> detectionParameters, Map<String, Object> options, ProgressMonitor taskMonitor) throws Exception {
        // Single-dataset form of the method above with the same steps, but it does not check
        // featureType or the detection method through canDetectFeatures.
        resetDetection();
        setProgressMonitor(taskMonitor);

        if (dataSet == null) {
            Message.print(MODULE, "No dataset found.");
            return null;
        }
        if (startingPoint == null) {
            Message.print(MODULE, "No starting point found.");
            return null;
        }
        Coord3dDouble[] startingPointLines = null;
        try {
            startingPointLines = (Coord3dDouble[]) startingPoint;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Set parameters
        params.setDetectionParameters(detectionParameters);

        String dataSet_ = dataSet.getDataSetName();
        setPointCloudAndLocalCRS(dataSet_);

        // Clip to selection file if a selection file has been defined
        clipToSelection(params._pointCloudSelection);

        Coord3dDouble[] startingPoint2 = new Coord3dDouble[startingPointLines.length];
        for (int i = 0; i < startingPointLines.length; i++) {
            startingPoint2[i] = CRSTransform.transformCoordinate(startingPointLines[i], CRS, DETECTOR_CRS);
        }

        detectInDataSet(dataSet_, startingPoint2, options);
        saveDetectedRoadMarks();

        if(monitorCancel()) {
            return null;
        } else {
            Message.print(MODULE, "Returning " + features.size() + " features.");
            ArrayList<DetectedFeature> res = getFeatures();
            finishTaskMonitorFinal();
            return res;
        }
    }

    /**
     * Fills only the points list, with copies of the last detector's intermediate solid points and
     * then its dashed points. Returns DETECTOR_CRS as the system of those points.
     */
    @Override
    public String getIntermediateResults(ArrayList<DetectedFeature> resultFeatures, ArrayList<SpatialInformationObject> polygons, ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> clusters) {
        try {
            // Each group sits in its own try so a failure in the first, such as detector still
            // being null, does not stop the second.
            for (Coord3dDouble point : detector.getIntermediateSolid()) {
                points.add(SpatialPoint.create(CoordinateModel.CM_3D, point.copy()));
            }
        } catch (Exception e) {
            // Nothing to do, we just avoid throwing a null pointer exception
        }
        try {
            for (Coord3dDouble point : detector.getIntermediateDashed()) {
                points.add(SpatialPoint.create(CoordinateModel.CM_3D, point.copy()));
            }
        } catch (Exception e) {
            // Nothing to do, we just avoid throwing a null pointer exception
        }
        return DETECTOR_CRS;
    }


    /**
     * The detector object is kept and reset instead of discarded; detectInDataSet replaces it
     * anyway when points are found.
     */
    private void resetDetection() {
        params.reset();
        roadMarks = new ArrayList<>();
        features = null;

        if (detector != null) {
            detector.reset();
        }
    }

    @Override
    public AttributeDefinition[] getAttributeDefinitionList(int featureReference) {
        // The same attribute list is returned whatever featureReference is passed.
        return RoadMark.getAttributeDefinitionList();
    }

    @Override
    public String getName() {
        return Settings.getLanguage("feature_detection.roadmark.name", "Road Mark Detector");
    }

    @Override
    public String getFeatureName() {
        return Settings.getLanguage("feature_detection.roadmark.feature_name", "Road Mark");
    }

    @Override
    public String getFeaturesName() {
        return Settings.getLanguage("feature_detection.roadmark.features_name", "Road Marks");
    }

    public ArrayList<AttachmentObject> getAttachments(File pointCloudFile) {
        return null;
    }

    @Override
    public String getFeatureType() {
        return DetectorManager.FEATURETYPE_ROAD_MARK;
    }

    @Override
    public boolean detectObjects(String s, String s1, ArrayList<I_DataSet> arrayList, Map<String, Object> map, Map<String, Object> map1, ProgressMonitor progressMonitor) throws Exception {
        return false;
    }

    /**
     * Standalone entry point that only prints a message; any exception ends the process with exit
     * code 1.
     */
    public static void main(String[] args) throws Exception {
        try {
            Message.print("*******", "Hey from road marks!");
        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
    }

    @Override
    public boolean displayProgressbar() {
        return false;
    }

    @Override
    public boolean createSelectionFile(I_DataSet input, File output, SpatialBox locationBox, ViewDefinition vd,
                                       Map<String, Object> options, ProgressMonitor taskMonitor) throws Exception {
        return false;
    }

    @Override
    public boolean clearGround(File input, File output, ViewDefinition vd,
                               Map<String, Object> variables, ProgressMonitor taskMonitor)
            throws Exception {
        return false;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        // Both property lists come from params, so they describe the values setDetectionParameters
        // reads.
        return params.getDetectionPropertyListMeasureFunction();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return params.getDetectionPropertyList();
    }







}
