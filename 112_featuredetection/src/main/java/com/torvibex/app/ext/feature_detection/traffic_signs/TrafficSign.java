/*
 * Models one traffic sign found in a point cloud: its points, a vertical plane fitted to them, a
 * detected or default outline shape, and a flat set of legend attributes that are exported as a
 * detected feature. Instances are built either from detected points or from a candidate center,
 * can be compared with hasOverlapWith, and can absorb a better sign with mergeWith; setShape or
 * setUnknownShape then attaches the outline. The lazily computed vertical plane is shared state:
 * size, normal, corners and the default shape all derive from it. setFeatureLegend must run before
 * export, because it fills the _legend_* and _normal_* fields that getModelLegend, getFeature and
 * getSpatialInformationObject read. Export methods move geometry from a source CRS to a target CRS
 * and pair it with attribute values in the order of getAttributeDefinitionList.
 */
package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Point3D;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Per-sign state behind the detection feature interface; the detector constructor fills points and
 * marks the sign detected, while the candidate constructor leaves points null, so getNumPoints
 * returns 0 and the point counts in setFeatureLegend become MISSING_VALUE.
 */
public class TrafficSign implements DetectionFeature.I_DetectionFeature {
    //arraylist of cloudpoints detected as traffic sign, w/o height ref. points
    private List<CloudPoint> points;
    //arraylist of cloudpoints detected as traffic sign, w/ height ref. points
    private List<CloudPoint> allPoints;
    /**
     * Fitted from points on first use by getVerticalPlane and refitted by mergeWith;
     * setUnknownShape, computeSignSize and getNormal read this field directly, so it must be set
     * before they run.
     */
    private VerticalPlane verticalPlane;
    /**
     * Bounds center of the initial points for the detector constructor, or the given coordinate
     * for the candidate constructor; getFeature, getSpatialInformationObject and
     * getTopBottomCoordinate use this stored value rather than recomputing it.
     */
    private Coord3dDouble center;
    //feature id number
    private int featureID;
    //area detected as traffic sign shape
    private SpatialArea shape;
    //principal coordinates of detected shape
    private Coord3dDouble[] anchorPoints;
    //normal of plane where shape was detected
    private OPoint3D normal;
    //define if feature is or not detected
    private boolean detected;
    //define if traffic sign model has got shape
    protected boolean _legend_add_shape;
    //define if traffic sign model has got attributes with shape info
    protected boolean _print_shape;

    //traffic sign legend for detected features
    protected int _legend_num_points;
    /**
     * Height from computeSignSize after unit conversion, exported under the Z_RANGE attribute.
     */
    protected double _legend_height;
    protected double _legend_width;
    protected int _legend_intens_threshold;
    protected int _legend_num_high_points;
    /**
     * Share of points within allPoints as produced by Percents.convertToPercent, or MISSING_VALUE
     * when either count is missing.
     */
    protected double _legend_percent_intens;
    protected int _legend_max_intens;
    protected double _normal_x;
    protected double _normal_y;
    protected double _normal_z;
    protected String _legend_shape;
    /**
     * 1 when the sign is detected, 0 otherwise, so the legend carries a number instead of a
     * boolean.
     */
    protected int _legend_detected;
    /**
     * Issue, description and advice come from the candidate's error array and are empty strings
     * when it has none.
     */
    protected String _legend_error_issue;
    protected String _legend_error_description;
    protected String _legend_error_advice;

    //process parameters used to detect traffic sign and step on which feature was detected
    private TrafficSignCandidate candidate;

    //seed point or null if feature was not detected
    private TrafficSignSeedPoint seedPoint;


    /**
     * Shape flags are copied from the detector parameters here; center is fixed from the initial
     * points, and a later mergeWith replaces points without touching it.
     */
    public TrafficSign(List<CloudPoint> points,Detector detector){
        this.points = points;
        this._legend_add_shape = detector.detector.params._getShape;
        this._print_shape = detector.detector.params._printShape;
        this.detected = true;
        this.center = getCenter();

    }

    /**
     * Leaves points, allPoints and the shape flags unset, so this form mainly carries a center, a
     * detection flag and a candidate whose error text setFeatureLegend reports.
     */
    public TrafficSign(Coord3dDouble center,TrafficSignCandidate candidate,boolean detected){
        this.center = center;
        this.candidate = candidate;
        this.detected = detected;

    }

    /**
     * Estimate traffic sign center
     * @return (Coord3dDouble) traffic sign center
     */
    protected Coord3dDouble getCenter(){
        // Center of the axis-aligned 3D bounding box of points, not the mean of the points,
        // recomputed on each call.
        return Utils.getBounds(points).getCenter3D();
    }

    protected List<CloudPoint> getPoints(){
        return points;
    }

    protected List<CloudPoint> getAllPoints(){
        return this.allPoints;
    }

    protected void setFeaturePoints(List<CloudPoint> points) {
        this.allPoints = points;
    }

    protected List<Coord3dDouble> getCoordinates(){
        // Returns an empty list instead of null so callers can iterate without a check.
        if (allPoints == null || allPoints.isEmpty()){
            return new ArrayList<>();
        }
        return PointsUtils.toCoordinates(allPoints);
    }

    private void computeVerticalPlane(){
        this.verticalPlane = VerticalPlane.fromCloudPoints(points);
    }

    protected SpatialBounds getBounds(){
        return Utils.getBounds(points);
    }

    /**
     * Check if two traffic sign features share enough of their points
     * @param sign (TrafficSign) traffic sign feature to compare with
     * @param process_proportion (double) minimum proportion of shared points
     * @return (boolean) Return true if the proportion of shared points in either feature reaches process_proportion. Return false on other way.
     */
    protected boolean hasOverlapWith(TrafficSign sign,double process_proportion){
        if(points == null || points.isEmpty()){
            return false;
        }
        // Only this sign's bounding box is used; the other sign's individual points are tested
        // against it, so the count is asymmetric between the two signs.
        SpatialBounds bounds = Utils.getBounds(this.points);
        if(bounds.isInvalid()){
            return false;
        }
        int index = 0;
        // When the boxes do not touch, the loop is skipped and index stays 0, so both ratios are 0
        // and the method returns false for any positive proportion.
        if(bounds.hasOverlap3D(sign.getBounds())){
            for (CloudPoint point : sign.getPoints()) {
                Coordinate coordinate = point.getCoordinate();
                if(bounds.contains3D(coordinate)){
                    index++;
                }
            }
        }
        // Example: this sign has 100 points and the other has 40, of which 30 fall inside this
        // box; the ratios are 0.3 and 0.75, so a proportion of 0.5 returns true.
        double percent_intersect_with_sign1 = index * 1.0 / (points.size() * 1.0);
        // If the other sign has no points, 0.0 / 0.0 gives NaN, every comparison with NaN is
        // false, and this ratio cannot trigger a match.
        double percent_intersect_with_sign2 = index * 1.0 / (sign.getPoints().size() * 1.0);

        if(percent_intersect_with_sign1 >= process_proportion || percent_intersect_with_sign2 >= process_proportion){
            return true;
        }
        return false;
    }

    protected VerticalPlane getVerticalPlane(){
        // Fitted lazily from points and cached until mergeWith replaces it.
        if(verticalPlane == null){
            computeVerticalPlane();
        }
        return verticalPlane;
    }

    /**
     * Take over the points of the given traffic sign if its intensity average and number of points are high enough
     * @param sign (TrafficSign) traffic sign with quality enough to compound feature
     * @return (boolean) Return true if compound is done.
     */
    protected boolean mergeWith(TrafficSign sign,double process_proportion,ProgressMonitor pm){
        // Both averages use the same proportion and monitor, so the two signs are scored the same
        // way.
        double intensity_avg1 = Reflectivity.getAverageReflectivity(points,process_proportion,pm);
        double intensity_avg2 = Reflectivity.getAverageReflectivity(sign.getPoints(),process_proportion,pm);
        // if intensity of signal is high enough for the new traffic sign, validate with number of points it has
        if(intensity_avg2 >= (0.8 * intensity_avg1)){
            if(sign.getNumPoints() >= getNumPoints()){
                // Both lists become new copies of the other sign's points, so allPoints loses any
                // extra height reference points it held and later changes to the other sign's list
                // do not reach this one.
                this.points = new ArrayList<>(sign.getPoints());
                this.allPoints = new ArrayList<>(sign.getPoints());
                // The plane is refitted so that corners, size, normal and the default shape follow
                // the new points.
                computeVerticalPlane();
                return true;
            }
        }
        return false;
    }

    protected int getNumPoints(){
        if(points == null){
            return 0;
        }
        return points.size();
    }

    protected Coord3dDouble[] getCorners(){
        VerticalPlane verticalPlane = getVerticalPlane();
        // Projects this sign's 3D bounds into the plane's 2D frame, so the corners follow the
        // sign's face instead of the world axes.
        SpatialBounds bounds2d = verticalPlane.convertBoundsTo2D(Utils.getBounds(this.points));
        Point3D point1 = verticalPlane.convertTo3D(new Point2D.Double(bounds2d.getMinX(),bounds2d.getMinY()));
        Point3D point2 = verticalPlane.convertTo3D(new Point2D.Double(bounds2d.getMinX(),bounds2d.getMaxY()));
        Point3D point3 = verticalPlane.convertTo3D(new Point2D.Double(bounds2d.getMaxX(),bounds2d.getMinY()));
        Point3D point4 = verticalPlane.convertTo3D(new Point2D.Double(bounds2d.getMaxX(),bounds2d.getMaxY()));

        // Order is (minX,minY), (minX,maxY), (maxX,minY), (maxX,maxY), which is not a ring order:
        // the first and fourth entries are opposite corners.
        Point3D[] points = new Point3D[]{point1,point2,point3,point4};
        Coord3dDouble[] points_aux = new Coord3dDouble[points.length];
        for(int i = 0; i < points.length; i++){
            points_aux[i] = new Coord3dDouble(points[i].getX(), points[i].getY(), points[i].getZ());
        }

        return points_aux;
    }

    protected void setUnknownShape(){
        //shape can't be detected, so a default shape around the center is used
        Coord3dDouble center = getCenter();
        OPlane3D oplane = verticalPlane.getPlane();
        // Builds the default outline on the sign's plane around that center and labels it
        // UNKNOWN_SHAPE, which getShapeObject later treats as having no real shape.
        Coord3dDouble[] coordinates = ShapeDetector.getDefaultShape(oplane,center);
        _legend_shape = (Shape.UNKNOWN_SHAPE);
        shape = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(coordinates, true)));
    }

    protected void setShape(Shape.Projection projection, OPlane3D oplane){
        // The projection's coordinates are 2D positions in the plane's own frame.
        Coordinate[] alc_p_aux = projection.getSPath().listCoordinates();

        Coord3dDouble[] alc_p = new Coord3dDouble[alc_p_aux.length];
        for(int i = 0; i < alc_p_aux.length; i++){
            // z = 0 places each point on the plane itself before it is mapped back into 3D world
            // coordinates.
            alc_p[i] = PlaneUtils.convertFromPlaneCoordinate(oplane, new Coord3dDouble(alc_p_aux[i].getX(), alc_p_aux[i].getY(), 0));
        }

        // The true flag builds a closed ring, so the result is an area rather than a line.
        shape = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(alc_p, true)));

        Coord2dDouble[] anchorPoints_aux = projection.getAnchorPoints();
        // Anchor points are optional; when the projection has none, the previous value is kept,
        // and getFeature then falls back to the center.
        if(anchorPoints_aux != null){
            anchorPoints = new Coord3dDouble[anchorPoints_aux.length];
            for(int i = 0; i < anchorPoints_aux.length; i++){
                anchorPoints[i] = PlaneUtils.convertFromPlaneCoordinate(oplane, new Coord3dDouble(anchorPoints_aux[i].getX(),anchorPoints_aux[i].getY(),0));
            }
        }


        _legend_shape = projection.getShapeID();

    }

    protected SpatialArea getShape(){
        return shape;
    }
    //legendas

    /**
     * Return traffic features legends according to type of model
     * @param typeModel (String) type of model
     * @return (Object[]) legend values
     */
    @Override
    public Object[] getModelLegend(String typeModel){
        Object[] legendv_;
        // Detector-type models get one legend object built from parallel lists of attribute
        // descriptors and string values; setFeatureLegend should run first so these fields hold
        // real values.
        if (DetectionFeature.modelTypeDetector(typeModel)){
            List fdList = new ArrayList<>();
            List<String> fvList = new ArrayList<>();
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.ID));
            fvList.add(""+ featureID);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.POINTS_COUNT));
            fvList.add(""+ _legend_num_points);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.Z_RANGE));
            fvList.add(""+ _legend_height);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.WIDTH));
            fvList.add(""+ _legend_width);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.INTENSITY_THRESHOLD));
            fvList.add(""+ _legend_intens_threshold);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.HIGH_INTENSITTY_POINTS_COUNT));
            fvList.add(""+ _legend_num_high_points);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.HIGH_INTENSITY_POINTS_PERCENTAGE));
            fvList.add(""+ _legend_percent_intens);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.INTENSITY_MAXIMUM));
            fvList.add(""+ _legend_max_intens);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.NORMAL_X));
            fvList.add(""+_normal_x);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.NORMAL_Y));
            fvList.add(""+_normal_y);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.NORMAL_Z));
            fvList.add(""+_normal_z);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.SHAPE));
            fvList.add(""+ _legend_shape);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.FEATURE_DETECTED));
            fvList.add(""+ _legend_detected);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.ISSUE));
            // The error strings are added as they are, without string concatenation, and
            // setFeatureLegend guarantees they are never null.
            fvList.add(_legend_error_issue);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.ISSUE_DESCRIPTION));
            fvList.add(_legend_error_description);
            fdList.add(DetectionAttributes.getFD(FeatureAttributes.RESOLUTION_ADVICE));
            fvList.add(_legend_error_advice);
            legendv_ = new Object[]{  DetectionFeature.createFeatureLegend(fdList,fvList)};
        }
        else{
            // Raw values in exactly the order of getAttributeDefinitionList, 16 entries, because
            // the attribute set pairs them by position; keep both lists in step.
            List<Object> legendv = new ArrayList<>();

            legendv.add(featureID);
            legendv.add(_legend_num_points);
            legendv.add(_legend_height);
            legendv.add(_legend_width);
            legendv.add(_legend_intens_threshold);
            legendv.add(_legend_num_high_points);
            legendv.add(_legend_percent_intens);
            legendv.add(_legend_max_intens);
            legendv.add(_normal_x);
            legendv.add(_normal_y);
            legendv.add(_normal_z);
            legendv.add(_legend_shape);
            legendv.add(_legend_detected);
            legendv.add(_legend_error_issue);
            legendv.add(_legend_error_description);
            legendv.add(_legend_error_advice);

            legendv_ = legendv.toArray(new Object[legendv.size()]);
        }
        return legendv_;
    }

    @Override
    public Object[] getModelLegend(String typeModel, int index) {
        return null;
    }

    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects, ArrayList<SpatialPoint> spatialPoints, ArrayList<SpatialLine> spatialLines, ArrayList<SpatialArea> spatialAreas) {
        try {
            // Any exception while computing the center is swallowed, so no point is added in that
            // case.
            spatialPoints.add(new SpatialPoint(CoordinateModel.CM_3D,new Coordinate[]{getCenter().copy()}));
        } catch (Exception ignored) {}
    }

    @Override
    public DetectedFeature getFeature(String sourceCRS, String targetCRS, String typeModel) {
        // An empty map is passed to the feature; nothing is ever put into it here.
        TreeMap map = new TreeMap<>();
        // A fresh model is built on each call from the cached shape flags and the model type.
        Model model = getModel(_legend_add_shape,_print_shape,typeModel);
        AttributeSet att_set = AttributeSet.create(model.getDefinition().getAttributeSet(0),0L,getModelLegend(typeModel),true);
        SpatialInformationObject sio;
        // Anchor points are exported only when shape output was requested and setShape supplied
        // them; otherwise the stored center is used as a single point.
        if(_legend_add_shape && anchorPoints != null){
            //anchor points of the detected shape
            Coord3dDouble[] coordinates = new Coord3dDouble[anchorPoints.length];
            for(int i = 0; i < coordinates.length; i++){
                // Each anchor point is transformed separately and kept in order, and the points
                // together form one multi-coordinate point object.
                coordinates[i] = CRSTransform.transformCoordinate(anchorPoints[i],sourceCRS,targetCRS);
            }
            SpatialPoint point = new SpatialPoint(CoordinateModel.CM_3D,coordinates);
            sio = SpatialInformationObject.create(featureID,point,att_set);
        }
        else{
            Coord3dDouble cc = CRSTransform.transformCoordinate(center,sourceCRS,targetCRS);
            SpatialPoint point = new SpatialPoint(CoordinateModel.CM_3D,new Coord3dDouble[]{cc});
            sio = SpatialInformationObject.create(featureID,point,att_set);
        }
        // The feature is always created with a fixed value of 100.0 in the last argument.
        return new DetectedFeature(model.getDefinition(),targetCRS,sio,map,100.0);
    }

    /**
     * Create feature with the detected shape as area, or the sign center if no shape is set
     */
    protected DetectedFeature getFeatureArea(Model model, String sourceCRS, String targetCRS, String typeModel) {
        // Uses the caller's model instead of building one, so its first attribute set must accept
        // the values from getModelLegend.
        AttributeSet att_set = AttributeSet.create(model.getDefinition().getAttributeSet(0),0L,getModelLegend(typeModel),true);
        TreeMap map = new TreeMap<>();
        SpatialArea area;
        if(shape != null){
            area = shape.transformCRS(sourceCRS,targetCRS);
        }
        else{
            // Without a shape, a one-coordinate open part at the bounds center stands in for the
            // area.
            Coord3dDouble cc = CRSTransform.transformCoordinate(getCenter(),sourceCRS,targetCRS);
            area = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[]{cc}, false)));
        }
        SpatialInformationObject sio = SpatialInformationObject.create(featureID,area,att_set);
        return new DetectedFeature(model.getDefinition(),targetCRS,sio,map,100.0);
    }

    @Override
    public DetectedFeature[] getFeatures(String sourceCRS, String targetCRS, String typeModel) {
        return null;
    }

    /**
     * Put feature ID
     * @param ID
     */
    @Override
    public void setFeatureID(int ID){
        this.featureID = ID;
    }

    /**
     * @return (int)The feature ID
     */
    @Override
    public int getFeatureID(){
        return featureID;
    }

    /**
     * Initiate all attributes on traffic sign legend with real values
     */
    protected void setFeatureLegend(String units){
        // number of points that compounds the traffic road trafficSign_detection
        if(allPoints == null){
            // The count fields are ints, so MISSING_VALUE is cast to int; the later missing checks
            // compare against the same cast value.
            _legend_num_points =  (int) FeatureAttributes.MISSING_VALUE;
        }
        else {
            _legend_num_points = allPoints.size();
        }
        //size of road trafficSign_detection in z plane _legend_width and _legend_height
        double[] w_l = computeSignSize();
        if(w_l == null){
            _legend_height = FeatureAttributes.MISSING_VALUE;
            _legend_width =  FeatureAttributes.MISSING_VALUE;
        }
        else{
            // computeSignSize returns {height, width} in that order; each value is passed through
            // UnitManager with the requested units.
            _legend_height =   UnitManager.getNewValue(0,w_l[0],units);
            _legend_width = UnitManager.getNewValue(0,w_l[1],units);
        }

        //intensity threshold selected for this trafficSign_detection

        Integer minIntensity = Utils.getMinIntensity(points);

        if(minIntensity == null){
            _legend_intens_threshold =  (int) FeatureAttributes.MISSING_VALUE;
        }
        else{_legend_intens_threshold = minIntensity;}
        // number of points with high intensity even or over threshold
        if(points == null){
            _legend_num_high_points = (int) FeatureAttributes.MISSING_VALUE;
        }
        else{
            // Every point in points counts as a high-intensity point, so the percentage below
            // compares points against allPoints.
            _legend_num_high_points = points.size();
        }
        //percentage of points with high intensity even or over threshold
        if(_legend_num_points == (int) FeatureAttributes.MISSING_VALUE
                || _legend_num_high_points == (int) FeatureAttributes.MISSING_VALUE) {
            _legend_percent_intens = FeatureAttributes.MISSING_VALUE;
        }
        else{
            // Example: 120 points out of 150 in allPoints give a ratio of 0.8, which
            // Percents.convertToPercent turns into the stored percentage.
            _legend_percent_intens =  Percents.convertToPercent(_legend_num_high_points * 1.0 / (_legend_num_points * 1.0));
        }
        //maximum intensity of road trafficSign_detection
        _legend_max_intens = Utils.getMaxIntensity(points);
        // A maximum intensity of 0 is treated as no data and stored as MISSING_VALUE.
        if(_legend_max_intens == 0){
            _legend_max_intens = (int) FeatureAttributes.MISSING_VALUE;
        }
        //components of normal plane to trafficSign_detection
        getNormal();
        if(normal== null){
            _normal_x = FeatureAttributes.MISSING_VALUE;
            _normal_y = FeatureAttributes.MISSING_VALUE;
            _normal_z = FeatureAttributes.MISSING_VALUE;
        }
        else{
            _normal_x = normal.getX();
            _normal_y = normal.getY();
            _normal_z = normal.getZ();
        }

        //shape detected
        if(_legend_shape == null){
            _legend_shape = Shape.UNKNOWN_SHAPE;
        }

        //Has the object been detected as a trafficSign_detection?
        if(detected){
            _legend_detected = 1;
        }
        else{
            _legend_detected = 0;
        }

        //Errors catch on feature workflow
        String[] error = null;
        if(candidate != null){
             error = candidate.getError();
        }

        // Each try block covers both a null error array and an array shorter than three entries,
        // falling back to an empty string.
        try{_legend_error_issue  = error[0];}catch (Exception e){_legend_error_issue = "";}
        try{_legend_error_description  = error[1];}catch (Exception e){_legend_error_description = "";}
        try{_legend_error_advice  = error[2];}catch (Exception e){_legend_error_advice = "";}


    }

    /**
     * Estimate height and width of the sign on its plane
     * @return (double[]) height and width, or null if they can't be computed
     */
    private double[] computeSignSize(){
        if(points == null || points.isEmpty()){
            return null;
        }
        // The raw-typed list holds each point's coordinate so it can be converted into plane
        // coordinates.
        List coordinates = new ArrayList<>();
        for(CloudPoint point : points){
            coordinates.add(point.getCoordinate());
        }
        // Returns null when the plane has not been fitted, so setFeatureLegend stores
        // MISSING_VALUE for both sizes.
        OPlane3D oplane = verticalPlane.getPlane();
        if(oplane == null){
            return null;
        }
        List planeCoordinates = PlaneUtils.convertToPlaneCoordinates(oplane, coordinates);
        SpatialBounds bounds = PointsUtils.getBounds(planeCoordinates);
        if(bounds.isInvalid()){
            return null;
        }
        // Both axes pass through the center of the 2D bounds: the vertical one spans minY to maxY
        // and the horizontal one spans minX to maxX.
        Coord3dDouble[] verticalAxis = {new Coord3dDouble(bounds.getCenterX(), bounds.getMinY(), 0.0),
                new Coord3dDouble(bounds.getCenterX(), bounds.getMaxY(), 0.0)};
        Coord3dDouble[] horizontalAxis = {new Coord3dDouble(bounds.getMinX(), bounds.getCenterY(), 0.0),
                new Coord3dDouble(bounds.getMaxX(), bounds.getCenterY(), 0.0)};
        // Mapping the axis ends back to 3D lets both lengths be measured as world-space distances.
        for(int i = 0; i < 2; i++){
            verticalAxis[i] = PlaneUtils.convertFromPlaneCoordinate(oplane, verticalAxis[i]);
            horizontalAxis[i] = PlaneUtils.convertFromPlaneCoordinate(oplane, horizontalAxis[i]);
        }
        double heightDistance = CoordinateUtils.distance3D(verticalAxis[0], verticalAxis[1]);
        double widthDistance = CoordinateUtils.distance3D(horizontalAxis[0], horizontalAxis[1]);
        // Both lengths are rounded to 4 decimal places before they are returned.
        double height = Percents.convertToNDecimalPlaces(heightDistance, 4);
        double width = Percents.convertToNDecimalPlaces(widthDistance, 4);
        return new double[]{height, width};
    }

    /**
     * Get traffic sign normal
     * @return (OPoint3D)The normal
     */
    protected OPoint3D getNormal(){
        if(normal == null){
            try{
                normal = verticalPlane.getPlane().getNormal();
            }
            catch (Exception e){}
        }
        return normal;
    }

    protected double[] getHeightWidth(){
        // Returns the converted legend size as {height, width}, so the values are only meaningful
        // after setFeatureLegend.
        double[] w_l = new double[]{_legend_height,_legend_width};

        return w_l;
    }

    protected String getShapeDetected(){
        // Returns null whenever shape output is disabled, even if a shape was detected.
        if(!_legend_add_shape){
            return null;
        }
        else{
            return _legend_shape;
        }
    }

    /**
     * Create model on depend of traffic sign cashed parameters
     * @param add_shape (boolean) whether the model has got shape
     * @param msg_print_shape (boolean) whether the model has got attributes with shape info
     * @param typeModel (String) type of model
     * @return (Model) the created model
     */
    protected static Model getModel(boolean add_shape,boolean msg_print_shape,String typeModel){
        AttributeSetDefinition att_def;
        // Detector-type models use the shared detection attribute set; other types build a set
        // named "Attributes", which getSpatialInformationObject and getModelDefinition look up by
        // that name.
        if (DetectionFeature.modelTypeDetector(typeModel)){
            att_def = DetectionAttributes.getAttributeSetDefinition();
        }
        else{
            att_def =  new AttributeSetDefinition(
                    AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            for(AttributeDefinition def : getAttributeDefinitionList()) {
                att_def.add(def);
            }
        }

        int spaceFormatModel = 1;
        int codUnits = 0;

        // Only when the shape is both added and printed does the model get spaceFormatModel 1 << 1
        // | 1 << 2 = 6 and codUnits 2; otherwise it gets 1 and 0. These are the same numbers, 1
        // and 6, that getSpatialInformationObject tests for point and area types.
        if(add_shape && msg_print_shape){
            spaceFormatModel = 1 << 1 | 1 << 2;
            codUnits = 2;
        }
        Model model = Model.create(ModelDefinition.create(1L, "Model",
                CoordinateModel.CM_3D, spaceFormatModel,codUnits,new AttributeSetDefinition[]{att_def}));

        return model;
    }

    public static AttributeDefinition[] getAttributeDefinitionList(){
        // This order defines the positions of the values returned by getModelLegend for
        // non-detector models.
        return new AttributeDefinition[]{FeatureAttributes.ID_ATTRIBUTE,
                FeatureAttributes.POINTS_COUNT_ATTRIBUTE,FeatureAttributes.Z_RANGE_ATTRIBUTE,
                FeatureAttributes.WIDTH_ATTRIBUTE,FeatureAttributes.INTENSITY_THRESHOLD_ATTRIBUTE,
                FeatureAttributes.HIGH_INTENSITTY_POINTS_COUNT_ATTRIBUTE,FeatureAttributes.HIGH_INTENSITY_POINTS_PERCENTAGE_ATTRIBUTE,
                FeatureAttributes.INTENSITY_MAXIMUM_ATTRIBUTE,FeatureAttributes.NORMAL_X_ATTRIBUTE,
                FeatureAttributes.NORMAL_Y_ATTRIBUTE,FeatureAttributes.NORMAL_Z_ATTRIBUTE,
                FeatureAttributes.SHAPE_ATTRIBUTE,FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE,
                FeatureAttributes.ISSUE_ATTRIBUTE,FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE,
                FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE
        };
    }

    protected void addSeedPoint(TrafficSignSeedPoint seedPoint){
        this.seedPoint = seedPoint;
        // Links both directions, so the seed point also knows this feature.
        seedPoint.addDetectedFeature(this);
    }

    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition model,String sourceCRS,String targetCRS){
        // Values are laid out by the "Attributes" set's positions but the attribute set is created
        // from set 0, so both must describe the same attributes in the same order.
        AttributeSetDefinition def = model.getAttributeSet(0);
        AttributeSetDefinition def_roads = model.findAttributeSet("Attributes");
        AttributeDefinition[] att = def_roads.list();

        Object[] att_val = new Object[att.length];
        if(seedPoint != null){
            // Seed point attributes are copied by position first; the sign's own values then
            // overwrite the matching entries found by name.
            Object[] aux_att = seedPoint.seedPoint.getAttributes();
            if(aux_att != null){
                for(int i = 0; i < aux_att.length;i++){
                    att_val[i] = aux_att[i];
                }
            }
        }

        // The ID is located with the FeatureAttributes.ID key, while every other attribute is
        // located by its attribute definition's name.
        int iID = def_roads.indexOf(FeatureAttributes.ID);
        if(iID >= 0){
            att_val[iID] = featureID;
        }

        int index_num_points = def_roads.indexOf(FeatureAttributes.POINTS_COUNT_ATTRIBUTE.getName());
        if(index_num_points >= 0){
            att_val[index_num_points] = _legend_num_points;
        }

        int index_height = def_roads.indexOf(FeatureAttributes.Z_RANGE_ATTRIBUTE.getName());
        if(index_height >= 0){
            att_val[index_height] = _legend_height;
        }

        int index_width = def_roads.indexOf(FeatureAttributes.WIDTH_ATTRIBUTE.getName());
        if(index_width >= 0){
            att_val[index_width] = _legend_width;
        }

        int index_intens_threshold = def_roads.indexOf(FeatureAttributes.INTENSITY_THRESHOLD_ATTRIBUTE.getName());
        if(index_intens_threshold >= 0){
            att_val[index_intens_threshold] = _legend_intens_threshold;
        }

        int index_high_points_count = def_roads.indexOf(FeatureAttributes.HIGH_INTENSITTY_POINTS_COUNT_ATTRIBUTE.getName());
        if(index_high_points_count >= 0){
            att_val[index_high_points_count] = _legend_num_high_points;
        }

        int index_high_points_percent = def_roads.indexOf(FeatureAttributes.HIGH_INTENSITY_POINTS_PERCENTAGE_ATTRIBUTE.getName());
        if(index_high_points_percent >= 0){
            att_val[index_high_points_percent] = _legend_percent_intens;
        }

        int index_max_intensity = def_roads.indexOf(FeatureAttributes.INTENSITY_MAXIMUM_ATTRIBUTE.getName());
        if(index_max_intensity >= 0){
            att_val[index_max_intensity] = _legend_max_intens;
        }

        int index_normal_x = def_roads.indexOf(FeatureAttributes.NORMAL_X_ATTRIBUTE.getName());
        if(index_normal_x >= 0){
            att_val[index_normal_x] = _normal_x;
        }

        int index_normal_y = def_roads.indexOf(FeatureAttributes.NORMAL_Y_ATTRIBUTE.getName());
        if(index_normal_y >= 0){
            att_val[index_normal_y] = _normal_y;
        }

        int index_normal_z = def_roads.indexOf(FeatureAttributes.NORMAL_Z_ATTRIBUTE.getName());
        if(index_normal_z >= 0){
            att_val[index_normal_z] = _normal_z;
        }

        int index_shape = def_roads.indexOf(FeatureAttributes.SHAPE_ATTRIBUTE.getName());
        if(index_shape >= 0){
            att_val[index_shape] = _legend_shape;
        }

        int index_detected = def_roads.indexOf(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE.getName());
        if(index_detected >= 0){
            att_val[index_detected] = _legend_detected;
        }

        int index_issue = def_roads.indexOf(FeatureAttributes.ISSUE_ATTRIBUTE.getName());
        // Issue fields come from the seed point, not from the candidate; without a seed point
        // these entries keep any copied value or stay null.
        if(index_issue >= 0 && seedPoint != null){
            att_val[index_issue] = seedPoint.getIssue();
        }

        int index_issue_des = def_roads.indexOf(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE.getName());
        if(index_issue_des >= 0 && seedPoint != null){
            att_val[index_issue_des] = seedPoint.getIssueDescription();
        }

        int index_resolution = def_roads.indexOf(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE.getName());
        if(index_resolution >= 0 && seedPoint != null){
            att_val[index_resolution] = seedPoint.getIssueAdvice();
        }

        AttributeSet att_set =  AttributeSet.create(def,0L,att_val,true);

        SpatialObject spatialObject = null;
        // Type 1 exports the stored center as a point and type 6 exports the shape as an area; any
        // other type, or missing geometry, leaves the spatial object null.
        int object_type = model.getSpatialObjectType();
        if(object_type == 1 && center != null){//point
            Coord3dDouble cc = center;
            cc = CRSTransform.transformCoordinate(cc,sourceCRS,targetCRS);
            spatialObject = SpatialPoint.create(CoordinateModel.CM_3D,cc);
        }
        else if (object_type == 6 && shape != null){//area
            SpatialArea area = shape.transformCRS(sourceCRS,targetCRS);
            spatialObject = area;
        }

        SpatialInformationObject sio = SpatialInformationObject.create(featureID,spatialObject,att_set);

        return sio;
    }

    protected boolean isDetected(){
        return detected;
    }

    protected CRSCoordinate[] getTopBottomCoordinate(String sourceCRS,String targetCRS){
        // The vertical extent comes from allPoints, so height reference points can widen it beyond
        // points.
        SpatialBounds spatialBounds = new SpatialBounds();
        for (CloudPoint cp : allPoints){
            spatialBounds.addCoordinate(cp.getCoordinate());
        }
        // Both ends share the center's x and y; the top, at maxZ, comes first and the bottom, at
        // minZ, second.
        CRSCoordinate crsCoordinate1 = new CRSCoordinate(targetCRS,CRSTransform.transformCoordinate(new Coord3dDouble(center.getX(),center.getY(),spatialBounds.getMaxZ()),sourceCRS,targetCRS));
        CRSCoordinate crsCoordinate2 = new CRSCoordinate(targetCRS,CRSTransform.transformCoordinate(new Coord3dDouble(center.getX(),center.getY(),spatialBounds.getMinZ()),sourceCRS,targetCRS));

        return new CRSCoordinate[]{crsCoordinate1,crsCoordinate2};
    }

    protected static ModelDefinition getModelDefinition(ModelDefinition def,int cod_coordinate_unit){
        AttributeSetDefinition att_def ;
        if(def != null){
            // Starts from the given model's "Attributes" set and adds the ID attribute if that set
            // lacks one.
            att_def = def.findAttributeSet("Attributes").copy();
            int index_id = att_def.indexOf(FeatureAttributes.ID_ATTRIBUTE.getName());
            if(index_id < 0){
                att_def.add(FeatureAttributes.ID_ATTRIBUTE);
            }
        }
        else{
            att_def = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,"Attributes");
        }



        // Each standard attribute is appended only if no attribute with its name exists yet, so
        // attributes already present keep their positions and duplicates are not added.
        for(AttributeDefinition att : getAttributeDefinitionList()){
            int index_name = att_def.indexOf(att.getName());
            if(index_name < 0){
                att_def.add(att);
            }
        }

        // The three issue attributes are checked again by name when an existing definition was
        // given.
        if(def != null){
            int index_issue = att_def.indexOf(FeatureAttributes.ISSUE_ATTRIBUTE.getName());
            if(index_issue < 0){
                att_def.add(FeatureAttributes.ISSUE_ATTRIBUTE);
            }

            int index_issu_descrip = att_def.indexOf(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE.getName());
            if(index_issu_descrip < 0){
                att_def.add(FeatureAttributes.ISSUE_DESCRIPTION_ATTRIBUTE);
            }
            int index_resolution = att_def.indexOf(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE.getName());
            if(index_resolution < 0){
                att_def.add(FeatureAttributes.RESOLUTION_ADVICE_ATTRIBUTE);
            }
        }



        ModelDefinition model = ModelDefinition.create(1L,"Model",CoordinateModel.CM_3D,cod_coordinate_unit,0,new AttributeSetDefinition[]{att_def});

        return model;
    }

    protected CRSSpatialObject getShapeObject(TrafficSignDetector trafficSignDetector){
        // Only detected signs have an outline to export.
        if(!detected){
            return null;
        }
        // Without a real shape, a rectangle fitted to the points' own plane is exported instead.
        if(shape == null || _legend_shape == Shape.UNKNOWN_SHAPE){
            List<OPoint3D> oPoint3DS = new ArrayList<>();
            for(CloudPoint cloudPoint:allPoints){
                oPoint3DS.add(cloudPoint.getOPoint3D());
            }
            // This plane is fitted to allPoints, including height reference points, unlike the
            // vertical plane, which uses points only.
            OPlane3D oPlane3D = PlaneFinder.getPlane(oPoint3DS);
            try{
                // If normalization throws, the plane from PlaneFinder is used as it is.
                oPlane3D = PlaneUtils.normalizePlane(oPlane3D);
            }
            catch (Exception e){}
            if(oPlane3D == null){
                return null;
            }
            SpatialBounds bounds = new SpatialBounds();
            for(CloudPoint cloudPoint:allPoints){
                Coord3dDouble pointXY = PlaneUtils.convertToPlaneCoordinate(oPlane3D,cloudPoint.getCoordinate());
                bounds.addCoordinate(new Coord2dDouble(pointXY.getX(),pointXY.getY()));
            }
            // Corners are in ring order, min-min, max-min, max-max, min-max, so the closed part
            // outlines the rectangle.
            Coord2dDouble[] coordinates2d = {new Coord2dDouble(bounds.getMinX(),bounds.getMinY()),
            new Coord2dDouble(bounds.getMaxX(),bounds.getMinY()),
            new Coord2dDouble(bounds.getMaxX(),bounds.getMaxY()),
            new Coord2dDouble(bounds.getMinX(),bounds.getMaxY())};
            Coord3dDouble[] coordinates3d = new Coord3dDouble[4];
            for(int i=0;i<4;i++){
                coordinates3d[i] = PlaneUtils.convertFromPlaneCoordinate(oPlane3D,new Coord3dDouble(coordinates2d[i].getX(),coordinates2d[i].getY(),0.0));
            }
            SpatialArea shapeObject = new SpatialArea(SPath.fromPart(SPart.fromCoordinates( coordinates3d, true)));
            // The outline is moved from the detector CRS into the point cloud CRS, and the
            // returned object is tagged with that CRS.
            shapeObject = shapeObject.transformCRS(trafficSignDetector.DETECTOR_CRS,trafficSignDetector.POINTCLOUD_CRS);
            return new CRSSpatialObject(trafficSignDetector.POINTCLOUD_CRS,shapeObject);
        }
        else{
            SpatialObject shape_aux = shape.transformCRS(trafficSignDetector.DETECTOR_CRS,trafficSignDetector.POINTCLOUD_CRS);
            return new CRSSpatialObject(trafficSignDetector.POINTCLOUD_CRS,shape_aux);
        }

    }
}
