package com.torvibex.app.ext.feature_detection.pole_attachments;

import com.torvibex.app.ext.feature_detection.cables.Cable;
import com.torvibex.app.ext.feature_detection.cables.CableClassifier;
import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.Strings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Representation of an attachment
 *
 */
public class Attachment implements DetectionFeature.I_DetectionFeature {


    //Attachment characteristics to be displayed
    private int featureId;
    private List<Coord3dDouble> coordinates;
    private String type;
    private double clearance;
    private int attributeId;
    private double clearanceZ;
    private String typeName;

    //Hidden attachment characteristics, useful for process but not to be displayed
    private Coord3dDouble[] cableEnds;
    private Coord3dDouble clearancePoint;
    private Cable cable;
    private SpatialBounds bounds;
    private Coord3dDouble representation;

    //Cable classification
    protected CableClassifier cableFormula;


    /**
     * Create an Attachment corresponding to a Cable
     * @param cable The cable itself
     */
    public Attachment(Cable cable){
        this.cable = cable;
        this.coordinates = PointsUtils.toCoordinates(cable.getFirstPPCable().getPoints());
        this.cableEnds =  PointsUtils.toCoordinates(cable.getFirstPPCable().getCableEnds());
        this.type =  AttachmentDefinitions.TYPE_CABLE;
    }

    /** Create an Attachment not corresponding to a cable, but on a pole
     *
     * @param points Coordinates belonging to the attachment
     */
    public Attachment(List<Coord3dDouble> points){
        this.coordinates = points;
        this.type =  AttachmentDefinitions.TYPE_UNKNOWN;
    }


    /**
     * Associate the clearance point to the attachment and calculates the clearance itself
     * @param selectedCablePoint The selected point on the pole, which will be used to compute the clearance
     * @param groundHeight The ground height the clearance is measured from
     */
    protected void setClearance(Coord3dDouble selectedCablePoint, double groundHeight){
        // Only the cable and unknown types pick a new clearance point. For any other type, the
        // previous clearance point is kept and only the clearance is recomputed from it. Both
        // constructors set type, so it is never null here.
        if (type.equals(AttachmentDefinitions.TYPE_CABLE)){
            //There are only two possible clearance points on a cable, both ends of the cable. Choose the pole's closest one
            if (CoordinateUtils.distance2D(cableEnds[0], selectedCablePoint) < CoordinateUtils.distance2D(cableEnds[1], selectedCablePoint))
                clearancePoint = cableEnds[0];
            else
                clearancePoint = cableEnds[1];
        }
        else if (type.equals(AttachmentDefinitions.TYPE_UNKNOWN)){
            //The clearance point is automatically taken as the closest attachment feature to the pole
            Coord3dDouble closestCoordinate = null;
            double minDist = 0;
            for (Coord3dDouble coord : coordinates) {
                double dist = CoordinateUtils.distance2D(coord, selectedCablePoint);
                // A null check stands in for an initial minimum, so the first coordinate is always
                // accepted. On ties, the earliest coordinate in the list wins.
                if (closestCoordinate == null || dist < minDist) {
                    closestCoordinate = coord;
                    minDist = dist;
                }
            }
            clearancePoint = closestCoordinate;

            // build a bound box around the found clearance point
            SpatialBounds bound = SpatialBounds.fromCoordinate(closestCoordinate, 0.1,0.1,0.1);
            for (Coord3dDouble coord : coordinates){
                //check every point to find the lowest one in this bonding box
                if (!bound.contains2D(coord))
                    continue;
                if (clearancePoint.getZ() > coord.getZ())
                    clearancePoint = coord;
            }
        }
        // Clearance is height above ground. For example, a clearance point at z 12.5 with ground
        // at 4.0 gives 8.5.
        if(clearancePoint != null)
            clearance = clearancePoint.getZ()-groundHeight;
    }

    /**
     * Get the clearance of this attachment, or null if no clearance point is set
     */
    protected Double getClearance(){
        // Returns a boxed value so that null can mean no clearance point, instead of the default
        // 0.
        if (clearancePoint != null)
            return clearance;
        return null;
    }

    /**
     * Check whether this attachment is of the given type (case-insensitive)
     * @param type
     */
    protected boolean isType(String type){
        return this.type.equalsIgnoreCase(type);
    }

    /**
     * Get a spatial bounding box for this attachment
     */
    protected SpatialBounds getBounds(){
        // Bounds are computed once and cached. Only addCoordinates refreshes them, so
        // setCoordinates or direct edits to the list returned by getCoordinates leave a stale box.
        if (bounds != null)
            return bounds;
        bounds = PointsUtils.getBounds(coordinates);
        return bounds;
    }

    /**
     * Merge this attachment with another list of points  (corresponding another attachment)
     * @param points
     */
    protected void addCoordinates(List<Coord3dDouble> points){
        // The list from the points constructor is stored as given, so the caller's list grows here
        // too. The stored list must be mutable.
        coordinates.addAll(points);
        bounds = PointsUtils.getBounds(coordinates);
    }

    /**
     * Get the coordinates belonging to this attachment.
     */
    protected List<Coord3dDouble> getCoordinates(){
        return coordinates;
    }

    /**
     * Set list of coordinates belonging to this attachment
     * @param coords
     */
    protected void setCoordinates(List<Coord3dDouble> coords){
        coordinates = coords;
    }

    /**
     * Set the representation coordinate for this attachment. This is the coordinate that function getFeature
     * returns as a Point
     * @param representation
     */
    protected void setRepresentationCoordinate(Coord3dDouble representation){
        this.representation = representation;
    }

    protected Coord3dDouble getRepresentation(){
        return  representation;
    }

    /**
     * Set the representation coordinate for this attachment by finding the point of the attachment located at radius distance
     * from the selected cable point
     * @param selectedCablePoint
     * @param radius
     */
    protected void setRepresentationCoordinate(Coord3dDouble selectedCablePoint, double radius) {
        // Requires the cable coordinates to be ordered along the cable, because only the first and
        // last points are treated as ends.
        if (Strings.equals(type, AttachmentDefinitions.TYPE_CABLE)) //the geometry is sorted only for cables
        {
            double distE1 = CoordinateUtils.distance2D(coordinates.get(0),selectedCablePoint);
            double distE2 = CoordinateUtils.distance2D(coordinates.get(coordinates.size()-1),selectedCablePoint);
            //first sort ends according to their distances to the selected pole
            OLine3D cableOLine;
            // The line is built from the far end to the near end. The near end is then point1, so
            // subtracting below moves from the pole toward the far end, into the span.
            if (distE1<distE2)
                cableOLine =  OLine3D.fromCoordinates(coordinates.get(coordinates.size()-1), coordinates.get(0));
            else
                cableOLine =  OLine3D.fromCoordinates(coordinates.get(0), coordinates.get(coordinates.size()-1));
            OLine2D oline2D = new OLine2D(cableOLine.getPoint0().to2D(), cableOLine.getPoint1().to2D(), true);
            OPoint3D selectedCablePointOPoint3d = OPoint3D.fromCoordinate(selectedCablePoint, true);
            double distance2D = oline2D.getDistance(selectedCablePointOPoint3d.to2D());
            //then project the selected pole point to the 2D cable line, constructed by two ends
            double distBetweenSelectedPointProjected = LineUtils.convertToLineDistance(oline2D, Math.sqrt(Math.pow(radius, 2) - Math.pow(distance2D, 2)));
            OPoint2D selectedCablePointProjected2DOline = oline2D.getPoint(oline2D.getProjection(selectedCablePointOPoint3d.to2D()) - distBetweenSelectedPointProjected);
            //Search along the real geometry to find the closest point to selectedCablePointProjected.
            if (distE1<distE2) //if first end is used in the projected line
            {
                for (int i = 0; i < coordinates.size() -1; i++) {
                    OLine3D oLine3D = OLine3D.fromCoordinates(coordinates.get(i), coordinates.get(i + 1));
                    // The 2D target is given the segment start's height, so the height of the
                    // selected point does not pull the 3D projection.
                    double proj = oLine3D.getProjection(selectedCablePointProjected2DOline.to3D(coordinates.get(i).getZ()));
                    // Walking outward from the near end, the first segment whose end is not before
                    // the target is taken. Only the upper bound is checked, so the point can fall
                    // before that segment's start.
                    if (proj <= 1) {
                        representation = oLine3D.getPoint(proj).getCoordinate();
                        break;
                    }
                }
            } else { //if EndLine2 is used in the projected line
                for (int i = coordinates.size()-1; i > 0; i--) {
                    OLine3D oLine3D = OLine3D.fromCoordinates(coordinates.get(i), coordinates.get(i-1));
                    double proj = oLine3D.getProjection(selectedCablePointProjected2DOline.to3D(coordinates.get(i).getZ()));
                    if (proj <= 1) {
                        representation = oLine3D.getPoint(proj).getCoordinate();
                        break;
                    }
                }
            }
        }
        else //if it is not cable, then just fins the point located on the attachment geometry which its distance to the selecetd pole is closest to radius
        {
            Coord3dDouble closestCoordinate = null;
            double minDiff = 0;
            for (Coord3dDouble coord : coordinates) {
                double dist = CoordinateUtils.distance2D(selectedCablePoint, coord);
                // For non-cable points the order is unknown, so the point whose 2D distance from
                // the pole is closest to radius is taken.
                double diff = Math.abs(dist - radius);
                if (closestCoordinate == null || diff < minDiff) {
                    closestCoordinate = coord;
                    minDiff = diff;
                }
            }
            if (closestCoordinate != null) {
                representation = closestCoordinate;
            }
        }
        // representation is not cleared at the start, so this fallback only applies while it is
        // still null. It is also null when no clearance point was set.
        if (representation == null) //if nothing found then just get the clearance point
            representation = clearancePoint;
    }


    protected String getType(){
        return type;
    }

    @Override
    public DetectedFeature getFeature(String sourceCrs, String targetCrs, String modelType) {
        // These fields must be filled before getModelLegend is called below, because the legend
        // reads them rather than the source fields.
        this.attributeId = this.featureId;
        // Clearance is converted into the display unit of the source CRS.
        this.clearanceZ = UnitManager.getNewValue(0, this.clearance, sourceCrs);
        this.typeName = this.type;

        Model model = Attachment.getModel(modelType);
        TreeMap<String,Object> resultsInformation = new TreeMap<>();
        resultsInformation.put("poleattachments.is_attachment", true);
        AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0, getModelLegend(modelType), true);
        // representation must already be set, because it is the only coordinate of the output
        // point.
        SpatialPoint point = new SpatialPoint(CoordinateModel.CM_3D, new Coord3dDouble[]{this.representation}).transformCRS(sourceCrs, targetCrs);
        SpatialInformationObject spatialInformationObject = SpatialInformationObject.create(featureId,  point, attributeSet);

        return new DetectedFeature(model.getDefinition(), targetCrs, spatialInformationObject, resultsInformation,100);
    }

    /**
     * Unlike getFeature, this does not refresh attributeId, clearanceZ or typeName. The legend
     * therefore carries values from the last getFeature call, or defaults if there was none.
     */
    public DetectedFeature getCableFeature(String sourceCrs, String targetCrs, String modelType) {
        Model model = getModelForCables(modelType);
        TreeMap<String,Object> resultsInformation = new TreeMap<>();
        AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0, getModelLegend(modelType), true);
        // The whole attachment geometry is emitted as one open line, in list order.
        SpatialLine line = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(this.coordinates.toArray(new Coord3dDouble[this.coordinates.size()]), false))).transformCRS(sourceCrs, targetCrs);
        SpatialInformationObject spatialInformationObject = SpatialInformationObject.create(featureId,  line, attributeSet);
        return new DetectedFeature(model.getDefinition(), targetCrs, spatialInformationObject, resultsInformation,100);
    }

    @Override
    public DetectedFeature[] getFeatures(String sourceCrs, String targetCrs, String modelType) {
        return null;
    }

    @Override
    public Object[] getModelLegend(String modelType) {
        // Detector models get labelled string values. Other models get raw values, in the same
        // order as createAttributeSetDefinition adds the ID, clearance and type attributes.
        if (DetectionFeature.modelTypeDetector(modelType)) {
            ArrayList<String> definition = new ArrayList<>();
            ArrayList<String> value = new ArrayList<>();

            definition.add(DetectionAttributes.getFD(FeatureAttributes.ID));
            value.add("" + attributeId);

            definition.add(DetectionAttributes.getFD(FeatureAttributes.CLEARANCE_Z));
            value.add("" + clearanceZ);

            definition.add(DetectionAttributes.getFD(FeatureAttributes.TYPE));
            value.add(typeName);

            return new Object[]{DetectionFeature.createFeatureLegend(definition, value)};
        }
        return new Object[]{attributeId, clearanceZ, typeName};
    }

    @Override
    public Object[] getModelLegend(String modelType, int attributeSetId) {
        return null;
    }

    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> spatialInformationObjects, ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {

    }

    @Override
    public void setFeatureID(int id) {
        this.featureId = id;
    }

    @Override
    public int getFeatureID() {
        return featureId;
    }

    /**
     * Get an {@link Attachment Attachment} model
     * @param modelType
     */
    public static Model getModel(String modelType) {
        AttributeSetDefinition attributeSetDefinition;
        if (DetectionFeature.modelTypeDetector(modelType)) {
            attributeSetDefinition = DetectionAttributes.getAttributeSetDefinition();
        } else {
            attributeSetDefinition = createAttributeSetDefinition();
        }
        DetectionAttributes.getAttributeSetDefinition();

        ModelDefinition modelDefinition = ModelDefinition.create(1,"Model", CoordinateModel.CM_3D, 1,0,new AttributeSetDefinition[]{attributeSetDefinition});
        return Model.create(modelDefinition);
    }
    protected static Model getModelForCables(String modelType) {
        AttributeSetDefinition attributeSetDefinition;
        if (DetectionFeature.modelTypeDetector(modelType)) {
            attributeSetDefinition = DetectionAttributes.getAttributeSetDefinition();
        } else {
            attributeSetDefinition = createAttributeSetDefinition();
        }
        DetectionAttributes.getAttributeSetDefinition();

        ModelDefinition modelDefinition = ModelDefinition.create(1,"Model", CoordinateModel.CM_3D, 5,1,new AttributeSetDefinition[]{attributeSetDefinition});
        return Model.create(modelDefinition);
    }

    /**
     * Create an attribute set definition for an attachment
     */
    private static AttributeSetDefinition createAttributeSetDefinition() {
        AttributeSetDefinition definition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        //Add Feature id
        definition.add(FeatureAttributes.ID_ATTRIBUTE);
        for (AttributeDefinition atrDef : getAttributeDefinitionList()) {
            definition.add(atrDef);
        }
        return definition;
    }

    /**
     * Get a color corresponding to a specific type of attachment
     * @param type
     */
    protected static Color getAttachmentTypeColor(String type) {
        // Types other than cable and unknown are drawn white.
        if (Strings.equals(type, AttachmentDefinitions.TYPE_CABLE))
            return Color.GREEN;
        if (Strings.equals(type, AttachmentDefinitions.TYPE_UNKNOWN))
            return Color.RED;
        return Color.WHITE;
    }

    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[]{
                FeatureAttributes.CLEARANCE_Z_ATTRIBUTE,
                FeatureAttributes.TYPE_ATTRIBUTE
        };
    }


    /**
     * Create a cable classifier for the cable of this attachment
     * @param detectionRadius
     * @param sourceCrs
     * @param targetCrs
     */
    public void openFormula(double detectionRadius, String sourceCrs, String targetCrs){
        // Only cable-based attachments get a classifier. For the others, cableFormula stays null.
        if (cable == null){
            return;
        }
        List<Cable> cableList = new ArrayList<>();
        cableList.add(cable);
        cableFormula = new CableClassifier(cableList, detectionRadius, null, sourceCrs, targetCrs);
    }
}
