package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A TemplateProjection is a reference template projected onto a point cloud, used for detecting features with the
 * 2D Template Matching Algorithm.
 */
public class TemplateProjection {

    private SPath path;
    private Coord3dDouble[] anchorPoints3D;
    private OLine2D direction;
    private int featureId;
    private String templateId;
    private Double matchIn;
    private Double matchOut;
    private double averageIntensity;
    private int highIntensityCount;
    private double highIntensityPercentage;
    private Double orientationFromTemplate;
    private Double orientationAbsolute;
    private List<CloudPoint> cloudPoints;
    private SeedPoint seedPoint;
    private boolean detected;
    private String failureReason;
    /**
     * Leaves path null and detected false. createFailed builds on this state.
     */
    public TemplateProjection() {
    }

    /**
     *
     * Creates a projection with the given path and template ID.
     *
     * @param path The path of this projection (not null)
     * @param tempateId The ID of the matching reference template (not null)
     */
    public TemplateProjection(SPath path, String tempateId) {
        this.path = path;
        this.templateId = tempateId;
        // Any projection built from a path starts as detected.
        detected = true;
    }

    /**
     *
     * Returns the list of coordinates in this projection.
     *
     * @return The list of coordinates in this projection
     */
    protected Coordinate[] getCoordinates() {
        return path.listCoordinates();
    }

    /**
     *
     * Returns the path of this projection, as an SPath object.
     *
     * @see #getCoordinates()
     * @return The path of this projection
     */
    protected SPath getSPath() {
        return path;
    }

    /**
     *
     * Returns the fraction of the given points which are inside the path of this projection. If the list of
     * points or the path is null, returns 0.
     *
     * @param points A list of coordinated of a (presumable) found feature.
     * @return [0,1] how much this template rasterization matches the distribution of the given points.
     */
    protected double match(List<Coord2dDouble> points) {
        // Example: 3 of 4 points inside the path give 0.75.
        if (points == null || path == null) {
            return 0;
        }
        int matches = 0;
        for (Coord2dDouble c : points) {
            if (path.contains(c.getX(), c.getY())) {
                matches++;
            }
        }
        return (matches * 1.0) / (points.size() * 1.0);
    }

    /**
     *
     * Returns an new projection which is identical to this projection, translated by the given vector v=(vx,vy).
     *
     * @see #copy()
     * @param v The translation vector. (not null)
     * @return A projection identical to this projection, translated by v.
     */
    protected TemplateProjection shiftBy(Vector v) {
        // Only the path and template ID carry over. Match scores, anchors and orientations start
        // empty.
        return new TemplateProjection(ProjectionUtils.pathShift(path, v), this.templateId);
    }

    /**
     *
     * Creates a projection with the same path and template ID as this projection.
     *
     * @return a new TemplateProjection with the path and template ID of this projection.
     */
    protected TemplateProjection copy() {
        // The new projection refers to the same SPath object as this one.
        return new TemplateProjection(path, this.templateId);
    }

    /**
     *
     * Returns the ID of the reference template that has been used for this projection.
     *
     * @return The ID of that reference template
     */
    protected String getReferenceTemplateID() {
        return templateId;
    }

    /**
     *
     * Returns the bounds of this projection path.
     *
     * @return the bounds of the projection.
     */
    protected SpatialBounds getBounds() {
        return SpatialBounds.fromCoordinateList(path.listCoordinates());
    }

    /**
     *
     * Analyzes the points on a point cloud to create this projection.
     *
     * @param points The 3D point cloud to be analyzed
     * @param margin The margin from this projection perimeter to identify points outside
     * @param threshold The intensity threshold to be applied
     */

    protected void analyze(List<CloudPoint> points, double margin, double threshold) {

        //Set the margin as a square with a vertex on each path coordinate

        double marginTemp = margin;
        Coordinate[] coordinates = path.listCoordinates();
        int M[][] = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
        List<Coord2dDouble> marginTempPoint = new ArrayList<Coord2dDouble>();
        for(int i=0; i<coordinates.length; i++){
            OLine2D line2D;
            // The last vertex connects back to the first, so the path is sampled as a closed ring.
            if(i == coordinates.length-1){
                line2D = OLine2D.fromCoordinates(coordinates[i], coordinates[0]);
            }else{
                line2D = OLine2D.fromCoordinates(coordinates[i], coordinates[i+1]);
            }
            // Step in the line parameter t chosen so samples fall about one margin apart. Example:
            // edge length 10 with margin 0.5 gives dL = 0.05, or 20 samples per edge.
            // A margin of zero or less samples only the edge start and end points.
            double dL = marginTemp > 0 ? marginTemp / line2D.getLength() : 1;
            for(double t = 0; t < 1; t += dL){
                OPoint2D point = line2D.getPoint(t);
                for(int[] vM : M){
                    // Each sample adds the four corners of a square of half-side margin around it.
                    // The corners together enclose the perimeter widened by the margin.
                    marginTempPoint.add(new Coord2dDouble( point.getX()+vM[0]*margin, point.getY()+vM[1]*margin));
                }

                // The loop stops before t reaches 1, so the edge end point is added on the last
                // step.
                if(t+dL >= 1){
                    OPoint2D p = line2D.getPoint(1);
                    for(int[] vM : M){
                        marginTempPoint.add(new Coord2dDouble( p.getX()+vM[0]*margin, p.getY()+vM[1]*margin));
                    }
                }

            }
        }

        final int vertex = 16;

        //Create an SPath from the margin points: a circle around them, each vertex snapped to the nearest margin point
        SPath marginPath;
        Coord2dDouble[] c;
        SpatialBounds extendSpBounds = SpatialBounds.fromCoordinateList((Coordinate[]) marginTempPoint.toArray(new Coord2dDouble[marginTempPoint.size()]));
        // Half the diagonal of the bounding box, so the circle passes through the box corners.
        // Example: a 6 x 8 box has diagonal 10 and gives radius 5.
        double radius = 0.5 * Math.sqrt(Math.pow(extendSpBounds.getSizeX(), 2) + Math.pow(extendSpBounds.getSizeY(), 2));
        c = Utils.createCircle(extendSpBounds.getCenter2D(),radius,vertex);

        Coord2dDouble[] cx = new Coord2dDouble[c.length];

        // Each circle vertex is snapped to its nearest margin point. The resulting 16-gon is a
        // coarse outline around the widened perimeter.
        for (int i = 0; i < c.length; i++) {
            Coord2dDouble honey = c[i];
            double shortestDistance = 0;
            Coord2dDouble contemporaryShortestDistance = null;

            for (Coord2dDouble beehive : marginTempPoint) {
                Coord2dDouble honeyCanditate = beehive;
                double dist = CoordinateUtils.distance2D(honeyCanditate, honey);
                // shortestDistance starts at 0, but the null check forces the first candidate to
                // be taken, so the 0 never wins.
                if (contemporaryShortestDistance == null || dist < shortestDistance) {
                    shortestDistance = dist;
                    contemporaryShortestDistance = honeyCanditate;

                }
            }

            cx[i] = new Coord2dDouble(contemporaryShortestDistance.getX(), contemporaryShortestDistance.getY());
        }

        marginPath = Utils.getSPath(cx);


        // Points are filtered twice, first by the snapped outline and then by the path bounds
        // grown by margin. Only points passing both are split into insiders and outsiders.
        List<CloudPoint> marginCloudPoints = new ArrayList<CloudPoint>();
        for (CloudPoint p : points) {
            //get the points contained in the marginPath
            if (marginPath.contains(p.getX(), p.getY())) {
                marginCloudPoints.add(p);
            }
        }

        List<CloudPoint> insiders = new ArrayList<CloudPoint>();
        List<CloudPoint> outsiders = new ArrayList<CloudPoint>();

        SpatialBounds bounds = getBounds();
        bounds.extendMargin(margin, false);

        for (CloudPoint p : marginCloudPoints) {
            if (bounds.contains2D(p.getCoordinate())) {
                if (path.contains(p.getX(), p.getY())) {
                    insiders.add(p);     //insiders = points inside the shape's path (projection)
                } else {
                    outsiders.add(p);  //outsiders = points outside the shape's path (projection)
                }
            }
        }

        //Abort if insider or outsider is empty and match(In and Out) = 0
        if (insiders.isEmpty() || outsiders.isEmpty()) {
            matchIn = 0.0;
                   matchOut = 0.0;
            return;
        }

        double averageIntIn = ProjectionUtils.getAverageIntensity(insiders);
        double averageIntOut = ProjectionUtils.getAverageIntensity(outsiders);
        List<CloudPoint> highInside = new ArrayList<CloudPoint>();
        List<CloudPoint> lowOutside = new ArrayList<CloudPoint>();
        {
            List<CloudPoint> lowInside = new ArrayList<CloudPoint>();
            List<CloudPoint> highOutside = new ArrayList<CloudPoint>();

            // The two intensity means are the cut-offs. A point lying between them is counted in
            // neither list. The if/else order decides ties when the inside mean is below the
            // outside mean: an outsider is tested against the inside mean first, and an insider
            // against the outside mean first.
            for (CloudPoint p : outsiders){
                if (p.getIntensity() > averageIntIn) {
                    highOutside.add(p);
                } else if (p.getIntensity() < averageIntOut) {
                    lowOutside.add(p);
                }
            }

            for (CloudPoint p : insiders) {
                if (p.getIntensity() < averageIntOut) {
                    lowInside.add(p);
                } else if (p.getIntensity() > averageIntIn) {
                    highInside.add(p);
                }
            }
            // Worked example: 2 low and 8 high insiders give matchIn = 1 - 2/8 = 0.75. The value
            // is not bounded below by 0: 12 low against 4 high gives 1 - 3 = -2. matchOut follows
            // the same rule with high and low swapped for the outsiders. An empty divisor list
            // (no high insiders, or no low outsiders) gives 0 for that side.
            matchIn = highInside.isEmpty() ? 0.0 : 1-(1.0*lowInside.size()) / (1.0*highInside.size());
            matchOut = lowOutside.isEmpty() ? 0.0 : 1-(1.0*highOutside.size()) / (1.0*lowOutside.size());

        }

        // Only the margin-filtered insiders set the height. X and Y are unchanged, so the
        // containment tests below see the same outline.
        applyAverageHeight(insiders);

        // Intensity statistics use every input point inside the path, not just the margin-filtered
        // ones.
        List<CloudPoint> in = ProjectionUtils.getPointsWithin(path,points );
        cloudPoints = in;
        averageIntensity = ProjectionUtils.getAverageIntensity(in);
        highIntensityCount = ProjectionUtils.getNumHighIntensityPoints(in,threshold);
        // This is a fraction in [0,1]. It is multiplied by 100 only when exported.
        highIntensityPercentage = highIntensityCount * 1.0 / (in.size() * 1.0);

    }

    /**
     * Replaces the path with one whose vertices all share the mean Z of the given points. The
     * closed flag is kept. Nothing changes for a null path or an empty list.
     */
    private void applyAverageHeight(List<CloudPoint> points) {
        if (path == null || points.isEmpty()) {
            return;
        }
        Coordinate[] cPoints = PointsUtils.<Coordinate>toCoordinates(points).toArray(new Coordinate[0]);
        double average = Statistics.getAverageZ(cPoints);
        Coordinate[] coords = path.listCoordinates();
        for (int i = 0; i < coords.length; i++) {
            coords[i].setZ(average);
        }
        final boolean closed = path.isClosed();
        path = SPath.fromPart(SPart.fromCoordinates(coords, closed));
    }

    /**
     *
     * Returns the inside match: 1 minus the ratio of low-intensity to high-intensity points inside the shape's path.
     * @see #analyze(List, double, double)
     * @return The inside match value.
     */
    protected Double getMatchIn() {
        return matchIn;
    }

    /**
     *
     * Returns the outside match: 1 minus the ratio of high-intensity to low-intensity points outside the shape's path.
     *
     * @see #analyze(List, double, double)
     * @return The outside match value.
     */
    protected Double getMatchOut() {
        return matchOut;
    }

    /**
     *
     * Returns an average of matchIn and matchOut.
     *
     * @return Average feature matching.
     */
    protected double getMatch() {
        // Gives 0 until analyze has set both scores. Example: 0.75 and 0.5 average to 0.625.
        if (matchIn == null || matchOut == null) return 0;
        return 0.5*(matchIn+matchOut);
    }

    /**
     *
     * Returns the percentage of points with high intensity in this projection contents, based on the intensity
     * treshold (for detection results analysis).
     *
     * @see ProjectionUtils#getNumHighIntensityPoints(List, double) 
     * @return The percentage of points above high intensity levels in this projection.
     */ 
    protected double getHighIntensityPtsPercentage() {
        return highIntensityPercentage;
    }
    /**
     * This overload takes a template, so it is not the no-argument Object.finalize and is only run
     * when called directly. It moves the template's anchor points and direction onto this
     * projection and derives the orientations.
     */
    protected void finalize(ReferenceTemplate template) {
        if(template == null) return;
        SPath templateShape = template.getShape();
        Vector dV = ProjectionUtils.getVector(templateShape,path);
        // The pivot is the first path coordinate. Shape rotation, anchor rotation and direction
        // rotation all use this same pivot.
        Coordinate centroid = path.getCoordinate(0);
        Coord2dDouble pivot = new Coord2dDouble(centroid.getX(),centroid.getY());
        SPath shiftedPath = ProjectionUtils.pathShift(templateShape,dV);
        double rotationAngle = ProjectionUtils.getRotationAngle(shiftedPath,path,pivot);
        Coord2dDouble[] coords = template.getAnchorPoints();
        Coord2dDouble[] c1 = ProjectionUtils.translateCoordinates(coords,dV);
        Coord2dDouble[] c2 = ProjectionUtils.rotateCoordinates(c1,pivot,rotationAngle);
        if (c2 != null) {
            anchorPoints3D = new Coord3dDouble[c2.length];
            for (int i=0; i < c2.length; i++) {
                // Every anchor point takes its height from the Z of the translation vector.
                anchorPoints3D[i] = new Coord3dDouble(c2[i].getX(),c2[i].getY(),dV.getZ());
            }
        }
        OLine2D line = template.getDirection();
        if (line != null) {
            direction = ProjectionUtils.translateLine(line,dV);
            direction = ProjectionUtils.rotateLine(direction,pivot,rotationAngle);
        }
        // Without a template direction, both orientations are 0 rather than MISSING_VALUE.
        if (direction == null) {
            orientationFromTemplate = 0.0;
            orientationAbsolute = 0.0;
            return;
        }
        double northDirection = ProjectionUtils.calculateRotationFromNorth(direction);
        double referenceNorthDirection = ProjectionUtils.calculateRotationFromNorth(template.getDirection());
        // Example: 1.0 rad against a reference of 0.5 rad gives about 28.65 degrees.
        orientationFromTemplate = Math.toDegrees(northDirection - referenceNorthDirection);
        orientationAbsolute = Math.toDegrees(northDirection);
        // NaN is turned into the missing marker so that it is never exported as a number.
        if (Double.isNaN(orientationFromTemplate)) orientationFromTemplate =  FeatureAttributes.MISSING_VALUE;
        if (Double.isNaN(orientationAbsolute)) orientationAbsolute = FeatureAttributes.MISSING_VALUE;
    }

    /**
     * Gives null until finalize has produced anchor points. Each anchor becomes its own 3D point.
     */
    protected SpatialPoint[] getAnchorPoints() {
        if (anchorPoints3D == null) return null;
        SpatialPoint[] points = new SpatialPoint[anchorPoints3D.length];
        for (int i=0; i < anchorPoints3D.length; i++) {
            points[i] = SpatialPoint.create(CoordinateModel.CM_3D,anchorPoints3D[i]);
        }
        return points;
    }

    protected void getIntermediateResults(ArrayList<DetectedFeature> referenceTemplates, ArrayList<SpatialInformationObject> si, ArrayList<SpatialPoint> rtPoints, ArrayList<SpatialLine> rtLines, ArrayList<SpatialArea> rtAreas) {
    }

    /**
     *
     * Updates this feature with the given feature ID.
     * @see #getFeatureID()
     * @param featureID The feature ID of this projection.
     */
    protected void setFeatureID(int featureID) {
        this.featureId = featureID;
    }

    /**
     *
     * Returns the feature ID of this projection.
     * @see #setFeatureID(int)
     * @return The feature ID of this projection.
     */
    protected int getFeatureID() {
        return featureId;
    }

    /**
     * Exports the anchor points as a point feature (type 1).
     */
    public DetectedFeature getFeature(String sourceCRS, String targetCRS, String modelTypeId) {
        TreeMap roiDetectionPointSet = new TreeMap<>();
        Model model = getModel(modelTypeId, 1, null);
        SpatialInformationObject spatialInformationObject = getSpatialInformationObject(model.getDefinition(), modelTypeId,
                1, sourceCRS, targetCRS);
        return new DetectedFeature(model.getDefinition(), targetCRS, spatialInformationObject, roiDetectionPointSet, 100.0);
    }
    /**
     * Exports the path as an area feature (type 6).
     */
    public DetectedFeature getFeatureArea(String sourceCRS, String targetCRS, String modelTypeId) {
        TreeMap roiDetectionPointSet = new TreeMap<>();
        Model model = getModel(modelTypeId, 6, null);
        SpatialInformationObject spatialInformationObject = getSpatialInformationObject(model.getDefinition(), modelTypeId,
                6, sourceCRS, targetCRS);
        return new DetectedFeature(model.getDefinition(), targetCRS, spatialInformationObject, roiDetectionPointSet, 100.0);
    }

    public DetectedFeature[] getFeatures(String sourceCRS, String targetCRS, String modelTypeId) {
        return null;
    }

    public Object[] getModelLegendSAVE(String legendType, int geomType) {
        return null;
    }

    /**
     * Detector model types use the detection attribute set as it is. Other types start from a copy
     * of the given "Attributes" set, or from a new default one. Standard attributes missing by
     * name are appended, so attributes already present keep their positions.
     */
    protected static Model getModel(String modelTypeId, int geomType, ModelDefinition modelDefinition) {
        AttributeSetDefinition attributeSetDefinition;
        if(DetectionFeature.modelTypeDetector(modelTypeId)) {
            attributeSetDefinition = DetectionAttributes.getAttributeSetDefinition();
        }
        else {
            boolean compatibleWithDetection = false;
            if(modelDefinition != null) {
                attributeSetDefinition = modelDefinition.findAttributeSet("Attributes").copy();
                compatibleWithDetection = true;
            }
            else {
                attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            }
            for (AttributeDefinition attributeDefinition: getAttributeDefinitionList(compatibleWithDetection)) {
                if (attributeSetDefinition.indexOf(attributeDefinition.getName()) < 0) {
                    attributeSetDefinition.add(attributeDefinition);
                }
            }
        }
        int dimension = 0;
        // Type 6 is an area, dimension 2. Every other type gets dimension 0.
        if (geomType == 6) {
            dimension = 2;
        }
        ModelDefinition def = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, geomType, dimension, new AttributeSetDefinition[] { attributeSetDefinition });
        return Model.create(def);
    }

    /**
     * Copies geometry and analysis results by reference. featureId, detected, failureReason,
     * seedPoint and cloudPoints keep this object's values.
     */
    protected void updateFrom(TemplateProjection tp) {
        path = tp.path;
        anchorPoints3D = tp.anchorPoints3D;
        direction = tp.direction;
        templateId = tp.templateId;
        matchIn = tp.matchIn;
        matchOut = tp.matchOut;
        averageIntensity = tp.averageIntensity;
        highIntensityCount = tp.highIntensityCount;
        highIntensityPercentage = tp.highIntensityPercentage;
        orientationFromTemplate = tp.orientationFromTemplate;
        orientationAbsolute = tp.orientationAbsolute;
    }

    /**
     * This order is the order in which missing attributes are appended in getModel.
     */
    protected static AttributeDefinition[] getAttributeDefinitionList(boolean isCompatbileWithDetectionFeature) {
        List<AttributeDefinition> elements = new ArrayList<AttributeDefinition>();
        elements.add(FeatureAttributes.ID_ATTRIBUTE);
        elements.add(FeatureAttributes.TEMPLATE_ID_ATTRIBUTE);
        elements.add(FeatureAttributes.MATCH_PERCENTAGE_ATTRIBUTE);
        elements.add(FeatureAttributes.INTENSITY_AVERAGE_ATTRIBUTE);
        elements.add(FeatureAttributes.HIGH_INTENSITTY_POINTS_COUNT_ATTRIBUTE);
        elements.add(FeatureAttributes.HIGH_INTENSITY_POINTS_PERCENTAGE_ATTRIBUTE);
        elements.add(FeatureAttributes.ORIENTATION_FROM_TEMPLATE_ATTRIBUTE);
        elements.add(FeatureAttributes.ORIENTATION_ABSOLUTE_ATTRIBUTE);
        elements.add(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE);
        return elements.toArray(new AttributeDefinition[elements.size()]);
    }

    /**
     * All anchor points go into one SpatialPoint.
     */
    protected SpatialPoint getSpatialObject() {
        return new SpatialPoint(CoordinateModel.CM_3D, anchorPoints3D);
    }

    /**
     * Builds the exported record. Attribute-based model types get one value per attribute of the
     * "Attributes" set. Other types get a single legend object.
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDefinition, String modelTypeId,
                                                                   int geomType, String sourceCRS, String targetCRS) {
        AttributeSetDefinition attributeSetDefinition = modelDefinition.getAttributeSet(0);
        Object[] features;
        if (DetectionFeature.modelTypeAttributes(modelTypeId)) {
            AttributeSetDefinition attributes = modelDefinition.findAttributeSet("Attributes");
            features = new Object[attributes.list().length];
            // Seed point attributes are copied position by position. They must line up with the
            // set and not outnumber it. Named fields written below overwrite their slots.
            if (seedPoint != null) {
                Object[] seedPointAttributes = seedPoint.getAttributes();
                if (seedPointAttributes != null) {
                    for (int i = 0; i < seedPointAttributes.length; i++) {
                        features[i] = seedPointAttributes[i];
                    }
                }
            }
            int featureIdIndex = attributes.indexOf(FeatureAttributes.ID);
            if (featureIdIndex >= 0) {
                features[featureIdIndex] = featureId;
            }
            int templateIdIndex = attributes.indexOf(FeatureAttributes.TEMPLATE_ID_ATTRIBUTE.getName());
            if (templateIdIndex >= 0) {
                features[templateIdIndex] = templateId;
            }
            // Detected projections export scores scaled to percent and flag 1. Failed ones export
            // MISSING_VALUE and flag 0. The count slot takes MISSING_VALUE cast to int.
            if (detected) {
                int matchIndex = attributes.indexOf(FeatureAttributes.MATCH_PERCENTAGE_ATTRIBUTE.getName());
                if (matchIndex >= 0) {
                    features[matchIndex] = 100 * getMatch();
                }
                int intensityAverageIndex = attributes.indexOf(FeatureAttributes.INTENSITY_AVERAGE_ATTRIBUTE.getName());
                if (intensityAverageIndex >= 0) {
                    features[intensityAverageIndex] = averageIntensity;
                }
                int highIntensityCountIndex = attributes.indexOf(FeatureAttributes.HIGH_INTENSITTY_POINTS_COUNT_ATTRIBUTE.getName());
                if (highIntensityCountIndex >= 0) {
                    features[highIntensityCountIndex] = highIntensityCount;
                }
                int highIntensityPercentageIndex = attributes.indexOf(FeatureAttributes.HIGH_INTENSITY_POINTS_PERCENTAGE_ATTRIBUTE.getName());
                if (highIntensityPercentageIndex >= 0) {
                    features[highIntensityPercentageIndex] = 100 * highIntensityPercentage;
                }
                int orientationTemplateIndex = attributes.indexOf(FeatureAttributes.ORIENTATION_FROM_TEMPLATE_ATTRIBUTE.getName());
                if (orientationTemplateIndex >= 0) {
                    features[orientationTemplateIndex] = orientationFromTemplate;
                }
                int orientationAbsoluteIndexs = attributes.indexOf(FeatureAttributes.ORIENTATION_ABSOLUTE_ATTRIBUTE.getName());
                if (orientationAbsoluteIndexs >= 0) {
                    features[orientationAbsoluteIndexs] = orientationAbsolute;
                }
                int featureDetectedIndex = attributes.indexOf(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE.getName());
                if (featureDetectedIndex >= 0) {
                    features[featureDetectedIndex] = 1;
                }
            } else {
                int matchIndex = attributes.indexOf(FeatureAttributes.MATCH_PERCENTAGE_ATTRIBUTE.getName());
                if (matchIndex >= 0) {
                    features[matchIndex] = FeatureAttributes.MISSING_VALUE;
                }
                int intensityAverageIndex = attributes.indexOf(FeatureAttributes.INTENSITY_AVERAGE_ATTRIBUTE.getName());
                if (intensityAverageIndex >= 0) {
                    features[intensityAverageIndex] = FeatureAttributes.MISSING_VALUE;
                }
                int highIntensityCountIndex = attributes.indexOf(FeatureAttributes.HIGH_INTENSITTY_POINTS_COUNT_ATTRIBUTE.getName());
                if (highIntensityCountIndex >= 0) {
                    features[highIntensityCountIndex] = (int) FeatureAttributes.MISSING_VALUE;
                }
                int highIntensityPercentageIndex = attributes.indexOf(FeatureAttributes.HIGH_INTENSITY_POINTS_PERCENTAGE_ATTRIBUTE.getName());
                if (highIntensityPercentageIndex >= 0) {
                    features[highIntensityPercentageIndex] = FeatureAttributes.MISSING_VALUE;
                }
                int orientationTemplateIndex = attributes.indexOf(FeatureAttributes.ORIENTATION_FROM_TEMPLATE_ATTRIBUTE.getName());
                if (orientationTemplateIndex >= 0) {
                    features[orientationTemplateIndex] = FeatureAttributes.MISSING_VALUE;
                }
                int orientationAbsoluteIndexs = attributes.indexOf(FeatureAttributes.ORIENTATION_ABSOLUTE_ATTRIBUTE.getName());
                if (orientationAbsoluteIndexs >= 0) {
                    features[orientationAbsoluteIndexs] = FeatureAttributes.MISSING_VALUE;
                }
                int featureDetectedIndex = attributes.indexOf(FeatureAttributes.FEATURE_DETECTED_ATTRIBUTE.getName());
                if (featureDetectedIndex >= 0) {
                    features[featureDetectedIndex] = 0;
                }
            }
        } else {
            // Values become strings, so null orientations, as left when finalize never ran, print
            // as "null".
            List featureDescriptions = new ArrayList<>();
            List<String> featureValues = new ArrayList<String>();
            featureDescriptions.add(DetectionAttributes.getFD(FeatureAttributes.ID));
            featureValues.add(featureId + "");
            featureDescriptions.add(DetectionAttributes.getFD(FeatureAttributes.TEMPLATE_ID));
            featureValues.add(templateId);
            featureDescriptions.add(DetectionAttributes.getFD(FeatureAttributes.MATCH_PERCENTAGE));
            featureValues.add(getMatch() * 100 + "");
            featureDescriptions.add(DetectionAttributes.getFD(FeatureAttributes.INTENSITY_AVERAGE));
            featureValues.add(averageIntensity + "");
            featureDescriptions.add(DetectionAttributes.getFD(FeatureAttributes.HIGH_INTENSITTY_POINTS_COUNT));
            featureValues.add(highIntensityCount + "");
            featureDescriptions.add(DetectionAttributes.getFD(FeatureAttributes.HIGH_INTENSITY_POINTS_PERCENTAGE));
            featureValues.add(highIntensityPercentage * 100 + "");
            featureDescriptions.add(DetectionAttributes.getFD(FeatureAttributes.ORIENTATION_FROM_TEMPLATE));
            featureValues.add(orientationFromTemplate + "");
            featureDescriptions.add(DetectionAttributes.getFD(FeatureAttributes.ORIENTATION_ABSOLUTE));
            featureValues.add(orientationAbsolute + "");
            features = new Object[] {DetectionFeature.createFeatureLegend(featureDescriptions, featureValues)};
        }
        AttributeSet attributeSet = AttributeSet.create(attributeSetDefinition, 0L, features, true);
        SpatialObject spatialObject = null;
        // Type 1 exports the anchor points and type 6 exports the path as an area. Any other type
        // leaves the spatial object null.
        if (geomType == 1) {
            SpatialPoint point = getSpatialObject();
            spatialObject = point.transformCRS(sourceCRS, targetCRS);
        } else if (geomType == 6) {
            spatialObject = new SpatialArea(path).transformCRS(sourceCRS, targetCRS);
        }
        return SpatialInformationObject.create(featureId, spatialObject, attributeSet);
    }
    protected List<CloudPoint> getCloudPoints() {
        return cloudPoints;
    }
    /**
     * A failed projection has no path and one anchor at the seed coordinate, so it can still be
     * exported as a point. The seed's own attributes are exported only after addSeedPoint.
     */
    protected static TemplateProjection createFailed(SeedPoint seedPoint, String reason) {
        TemplateProjection failed = new TemplateProjection();
        failed.anchorPoints3D = new Coord3dDouble[] { seedPoint.getCoordinate() };
        failed.detected = false;
        failed.failureReason = reason;
        return failed;
    }
    protected void addSeedPoint(SeedPoint seedPoint) {
        this.seedPoint = seedPoint;
    }
    protected boolean isDetected() {
        return detected;
    }
}
