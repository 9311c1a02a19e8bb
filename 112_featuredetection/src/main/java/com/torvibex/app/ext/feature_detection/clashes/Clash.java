/*
 * A clash groups the cloud points of one ClearanceObject and turns them into detection output: a
 * representative point at the centre of their bounds, attribute values, and optional 2D and 3D
 * outlines. Clashes that come within a margin of each other are joined by checkMergeClashes, which
 * marks the absorbed clash with mergedIntoAnother. Before export, setFeatureID has to run before
 * setFeatureLegend, because the legend copies the feature ID. setFeatureLegend then fixes the
 * values that buildAttributeValues writes in the layout getModel defines. The outline getters
 * return null until createOutline has run on at least three points.
 */
package com.torvibex.app.ext.feature_detection.clashes;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.math_tools.Outline2D;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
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
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Clash {
    protected static String TYPE_HIT = "Hit";
    protected static String TYPE_NEAR_HIT = "Near";
    protected static String TYPE_WATCH_LIST = "Watch";
    /**
     * Remains 0 until setFeatureID is called, and is used as the object ID of every
     * SpatialInformationObject built here.
     */
    private int featureId;

    /**
     * The points of the clash
     */
    private ClearanceObject clearanceObject;
    /**
     * Centre of the clearance bounds; the single-point constructor leaves it null until a merge
     * recomputes it.
     */
    private SpatialPoint representativePoint;

    // Attributes saved to the detection file
    private int legendId;
    /**
     * Legend fields are a snapshot taken by setFeatureLegend, so later merges or added points are
     * not reflected until it runs again.
     */
    private String legendType;
    private double legendDistance;
    private int pointCount;
    private int legendClassification;

    /**
     * Set on the absorbed clash by mergeClash, never on the one that survives.
     */
    protected boolean mergedIntoAnother = false;

    /**
     * Both outlines stay null until createOutline succeeds.
     */
    private SPath outline2D;
    private SPath outline3D;
    /**
     * True once a classification has been fixed, either by the single-point constructor or by
     * setClassification; otherwise export writes the attribute's default value.
     */
    private boolean classified = false;
    private int classification;

    //
    // Constructors
    //

    public Clash(ClearanceObject clearanceObject) {
        this.clearanceObject = clearanceObject;
        // The centre is computed at once, so a clash built from a ClearanceObject always has a
        // representative point.
        updateRepresentationPoint();
    }

    /**
     * Builds a one-point clash of the given type with a fixed classification; no representative
     * point is created here.
     */
    public Clash(String type, CloudPoint point, int classification) {
        this.clearanceObject = new ClearanceObject(type);
        this.clearanceObject.add(point);
        this.classification = classification;
        classified = true;
    }

    /**
     * The existing point object is updated in place, so a point already handed out through
     * getIntermediateResults follows the new centre after a merge.
     */
    protected void updateRepresentationPoint() {
        if (representativePoint == null) {
            representativePoint = SpatialPoint.create(CoordinateModel.CM_3D,
                    clearanceObject.getSpatialBounds().getCenter3D());
        } else {
            representativePoint.setCoordinates(
                    new Coord3dDouble[]{clearanceObject.getSpatialBounds().getCenter3D()});
        }

    }

    protected ClearanceObject getClearanceObject() {
        return clearanceObject;
    }

    protected DetectedFeature getFeature(String detectionName, String
            baseName, String format, boolean classification) {
        // A fresh model is built on every call, so its attribute layout matches what
        // buildAttributeValues produces for the same format and flag.
        Model model = getModel(format, classification);
        AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L,
                buildAttributeValues(format, classification), true);
        TreeMap relatedModels = new TreeMap<>();
        String crs = clearanceObject.getCRS();
        SpatialInformationObject sio = SpatialInformationObject.create(
                featureId, representativePoint, attributes);
        return new DetectedFeature(model.getDefinition(), crs, sio,
                relatedModels, 100.0);
    }

    /**
     * The caller's model definition must have the same first attribute set layout that getModel
     * gives for this format and classification flag.
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDefinition,
                                                               String format, boolean classification) {
        AttributeSet attributes = AttributeSet.create(modelDefinition.getAttributeSet(0), 0L,
                buildAttributeValues(format, classification), true);
        return SpatialInformationObject.create(featureId, representativePoint, attributes);
    }

    protected SpatialInformationObject getSpatialInformationObjectOutline2D(ModelDefinition modelDefinition,
                                                               String format, boolean classification) {
        // A clash with no outline yields null, so callers must skip it rather than export an empty
        // area.
        if (outline2D == null) {
            return null;
        }
        AttributeSet attributes = AttributeSet.create(modelDefinition.getAttributeSet(0), 0L,
                buildAttributeValues(format, classification), true);
        SpatialArea spatialArea = new SpatialArea(outline2D);
        return SpatialInformationObject.create(featureId, spatialArea, attributes);
    }

    protected SpatialInformationObject getSpatialInformationObjectOutline3D(ModelDefinition modelDefinition,
                                                               String format, boolean classification) {
        if (outline3D == null) {
            return null;
        }
        AttributeSet attributes = AttributeSet.create(modelDefinition.getAttributeSet(0), 0L,
                buildAttributeValues(format, classification), true);
        SpatialArea spatialArea = new SpatialArea(outline3D);
        return SpatialInformationObject.create(featureId, spatialArea, attributes);
    }

    /**
     * Produces one of two layouts, chosen by modelTypeDetector: a single feature-legend object
     * built from parallel descriptor and string-value lists, or a flat array in model order.
     * Example: a non-detector format with classification requested on an unclassified clash gives
     * five values {id, type, distance, count, default classification}.
     */
    private Object[] buildAttributeValues(String format, boolean classification) {
        Object[] values;
        if(DetectionFeature.modelTypeDetector(format)){
            List unitLegends = new ArrayList<>();
            List<String> safeValues = new ArrayList<>();

            // 0) ID
            unitLegends.add(
                    DetectionAttributes.getFD(FeatureAttributes.ID));
            // Concatenating with "" turns every value into text, so a null type is written as the
            // string "null".
            safeValues.add(legendId + "");

            // 1) Type
            unitLegends.add(DetectionAttributes.getFD(FeatureAttributes.TYPE));
            safeValues.add(legendType + "");

            // 2) Distance
            unitLegends.add(DetectionAttributes.getFD(FeatureAttributes.DISTANCE));
            safeValues.add(legendDistance + "");

            // 3) Points in cluster
            unitLegends.add(
                    DetectionAttributes.getFD(FeatureAttributes.COUNT));
            safeValues.add(pointCount + "");

            // Both branches add the same descriptor; only the value differs, keeping the list
            // lengths equal.
            if(classification) {
                // 4) PointCloud classification
                if (classified) {
                    unitLegends.add(DetectionAttributes.getFD(
                            FeatureAttributes.POINTCLOUD_CLASSIFICATION));
                    safeValues.add(legendClassification + "");
                } else {
                    // 4) PointCloud classification
                    unitLegends.add(DetectionAttributes.getFD(
                            FeatureAttributes.POINTCLOUD_CLASSIFICATION));
                    safeValues.add(
                            FeatureAttributes.POINTCLOUD_CLASSIFICATION_ATTRIBUTE
                                    .getDefaultValue() + "");
                }
            }

            // The whole legend is one attribute value, wrapped in a one-element array.
            values = new Object[]{DetectionFeature.createFeatureLegend(unitLegends, safeValues)};
        } else {
            // The order here must match getModel, which puts the ID first and then the list from
            // getAttributeDefinitionList.
            List<Object> objects = new ArrayList<>();

            // 0) ID
            objects.add(legendId);

            // 1) Type
            objects.add(legendType);

            // 2) Distance
            objects.add(legendDistance);

            // 3) Points in cluster
            objects.add(pointCount);
            if(classification) {

                // 4) Point cloud classification
                if (classified) {
                    objects.add(legendClassification);
                } else {
                    objects.add(FeatureAttributes
                            .POINTCLOUD_CLASSIFICATION_ATTRIBUTE.getDefaultValue());
                }
            }
            // For the same format and flag, the array length always equals the number of
            // attributes getModel defines: four, or five with classification.
            values = objects.toArray(new Object[objects.size()]);
        }

        return values;
    }

    protected void getIntermediateResults(
            ArrayList<DetectedFeature> detectedFeatures,
            ArrayList<SpatialInformationObject> objects,
            ArrayList<SpatialPoint> points,
            ArrayList<SpatialLine> lines,
            ArrayList<SpatialArea> areas) {
        // Only the points list is filled; the other lists are left untouched.
        if (representativePoint != null) {
            points.add(representativePoint);
        }
    }

    protected void setFeatureID(int id) {
        this.featureId = id;
    }

    protected int getFeatureID() {
        return featureId;
    }

    /**
     * The ID attribute is left out here because getModel adds it first.
     */
    public static AttributeDefinition[] getAttributeDefinitionList(boolean classification){
        List<AttributeDefinition> list = new ArrayList<>();
        list.add(FeatureAttributes.TYPE_ATTRIBUTE);
        list.add(FeatureAttributes.DISTANCE_ATTRIBUTE);
        list.add(FeatureAttributes.POINTS_COUNT_ATTRIBUTE);
        if(classification) {
            list.add(FeatureAttributes.POINTCLOUD_CLASSIFICATION_ATTRIBUTE);
        }
        return list.toArray(new AttributeDefinition[list.size()]);
    }

    protected void setFeatureLegend(String unit) {
        // Copies the current feature ID, so setFeatureID must already have been called.
        legendId = featureId; // ID

        // Type
        legendType = clearanceObject.getType();

        // Distance
        ClearanceObject co = clearanceObject;
        // The raw clearance distance is passed through UnitManager with the requested unit before
        // it is stored.
        legendDistance = UnitManager.getNewValue(0,
                co.getDistance(), unit);

        // Point count
        pointCount = clearanceObject.getList().size();

        // Point cloud classification, only when the clash is classified
        if(classified) {
            legendClassification = classification;
        }
    }

    protected static Model getModel(String modelType, boolean classification) {
        AttributeSetDefinition attributeSetDef =
                DetectionAttributes.getAttributeSetDefinition();
        // Detector formats share the common detection attribute set; other formats get an
        // "Attributes" set with the ID followed by the listed attributes.
        if(DetectionFeature.modelTypeDetector(modelType)){
            attributeSetDef = DetectionAttributes.getAttributeSetDefinition();
        } else {
            attributeSetDef = new AttributeSetDefinition(
                    AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            attributeSetDef.add(FeatureAttributes.ID_ATTRIBUTE);
            for (AttributeDefinition attributeDefinition :
                    getAttributeDefinitionList(classification)){
                attributeSetDef.add(attributeDefinition);
            }
        }

        // Builds a 3D model definition with ID 1 around the single attribute set, which is why
        // callers read attribute set 0.
        ModelDefinition modelDefinition = ModelDefinition.create(
                1L,
                "Model", CoordinateModel.CM_3D,
                1, 0,
                new AttributeSetDefinition[]{attributeSetDef});
        return Model.create(modelDefinition);
    }

    protected int getClusterSize() {
        List<CloudPoint> list = clearanceObject.getList();
        // A null list counts as an empty cluster.
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    protected boolean overlaps(SpatialBounds otherSb) {
        // Invalid bounds, for example before any point is added, never overlap anything.
        if (clearanceObject.getSpatialBounds().isInvalid()) {
            return false;
        }
        return clearanceObject.getSpatialBounds().hasOverlap3D(otherSb);
    }

    protected boolean contains(Coord3dDouble c, double margin) {
        // A box of the given margin on each axis around c; the method returns true at the first
        // cluster point inside it.
        SpatialBounds otherSb = SpatialBounds.fromCoordinate(c, margin, margin, margin);
        List<CloudPoint> list = clearanceObject.getList();
        if (list == null) {
            return false;
        }
        for (CloudPoint p : list) {
            if (otherSb.contains3D(p.getCoordinate())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the two clashes if any of their points lie within the margin of each other.
     * @param c1 Clash 1
     * @param c2 Clash 2
     * @param margin Margin
     * @return boolean
     */
    protected static boolean checkMergeClashes(Clash c1, Clash c2, double margin,
                                               String classification, String shellRingsPool) {
        // Invalid bounds on either side stop the merge before any point test.
        SpatialBounds bounds1 = c1.getClearanceObject().getSpatialBounds();
        SpatialBounds bounds2 = c2.getClearanceObject().getSpatialBounds();
        if (bounds1.isInvalid() || bounds2.isInvalid()) {
            return false;
        }
        // The margin is added to a copy, so c1's own bounds are unchanged. This cheap box test
        // rules out distant pairs before the point scan, which for 100 and 200 points takes up to
        // 20,000 containment tests.
        SpatialBounds copy = bounds1.copy();
        copy.extendMargin(margin, true);
        if (!copy.hasOverlap3D(bounds2)) {
            return false;
        }
        List<CloudPoint> list1 = new ArrayList<>(c1.getClearanceObject().getList());
        List<CloudPoint> list2 = new ArrayList<>(c2.getClearanceObject().getList());
        for (CloudPoint p1 : list1) {
            SpatialBounds otherSb = SpatialBounds.fromCoordinate(p1.getCoordinate(), margin, margin, margin);
            for (CloudPoint p2 : list2) {
                if (otherSb.contains3D(p2.getCoordinate())) {
                    // The first pair of points within the margin settles the merge. A Hit absorbs
                    // the other clash, then a Near does. Otherwise c1 absorbs c2, and the method
                    // returns immediately.
                    String t1 = c1.getClearanceObject().getType();
                    String t2 = c2.getClearanceObject().getType();
                    if (t1 == "Hit"){
                        c1.mergeClash(c2);
                        return true;
                    } else if (t2 == "Hit") {
                        c2.mergeClash(c1);
                        return true;
                    } else if (t1 == "Near") {
                        c1.mergeClash(c2);
                        return true;
                    } else if(t2 == "Near") {
                        c2.mergeClash(c1);
                        return true;
                    } else {
                        c1.mergeClash(c2);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void mergeClash(Clash clash) {
        // The bounds may grow, so the centre is recomputed before the other clash is flagged as
        // merged.
        clearanceObject.mergeWith(clash.getClearanceObject());
        updateRepresentationPoint();
        clash.mergedIntoAnother = true;
    }

    protected String getType() {
        return clearanceObject.getType();
    }

    /**
     * Save the clash selection action
     *
     * @param detectionName Detection name
     * @param detectionPath Detection path
     * @param selectionId   Selection ID
     * @param type          Clash type
     * @param distance      Desired distance
     * @param pm            Progress monitor
     * @throws Exception
     */
    protected void saveSelection(String detectionName, String detectionPath,
         String selectionId, String type, double distance, ProgressMonitor pm) throws Exception {
        Message.print(ClashDetector.MODULE, "Save clash selection: " + detectionName);
        // The classifier is closed once the selection file has been written, or writing has failed.
        ClashClassifier classifier = new ClashClassifier(this, type, selectionId);
        try {
            OPCFile.createSelectionFile(detectionPath, detectionName, classifier.getAttribute(), classifier, pm);
        } finally {
            classifier.close();
        }
    }

    protected void createOutline(double tolerance, boolean rect, ProgressMonitor progressMonitor) {
        // With fewer than three points no area can be formed, so the outlines keep their previous
        // values.
        if (clearanceObject.getList().size() < 3) {
            Message.print(ClashDetector.MODULE, "Cannot create outline for clash with less than 3 points.");
            return;
        }
        List<Coord2dDouble> pts2D = new ArrayList<>();
        // Points are projected onto the XY plane and Z is dropped; height comes back only through
        // the bounds in the 3D outline.
        for (CloudPoint point : clearanceObject.getList()) {
            pts2D.add(new Coord2dDouble(point.getX(), point.getY()));
        }
        this.outline2D = Outline2D.getOutline(pts2D, tolerance, progressMonitor);
        // With rect set, the traced outline is replaced by its enclosing rectangle, and the 3D
        // outline is built from that rectangle.
        if (rect) {
            this.outline2D = Outline2D.getEnclosingRectangle(this.outline2D,
                    progressMonitor);
        }
        this.outline3D = Utils.create3DOutline(this.outline2D,
                clearanceObject.getSpatialBounds());
    }

    protected SPath getOutline2D() {
        return outline2D;
    }

    protected SPath getOutline3D() {
        return outline3D;
    }

    /**
     * Points without a classification attribute are skipped. The scan returns true at the first
     * value that differs from the first one seen; for example, classes 2, 2, 6 return true at the
     * third point. A list that is empty or has no classified points gives false.
     */
    protected boolean hasMoreThanOneClass() {
        Integer c = null;
        for (CloudPoint cloudPoint : clearanceObject.getList()) {
            AttributeValue cls = cloudPoint.getNamedAttributeValue(
                    StandardAttributes.CLASSIFICATION.getName());
            if (cls != null) {
                int i = cls.asInt();
                if (c == null) {
                    c = i;
                } else {
                    if (i != c) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected int getClassification() {
        return classification;
    }

    protected void addPoint(CloudPoint point) {
        clearanceObject.add(point);
    }

    /**
     * Takes the classification of the first point that has one, not a majority vote. If no point
     * carries one, the attribute default is used, and the cast requires that default to be an
     * Integer.
     */
    protected void setClassification() {
        this.classified = true;
        Integer c = null;
        for (CloudPoint cloudPoint : clearanceObject.getList()) {
            AttributeValue cls = cloudPoint.getNamedAttributeValue(
                    StandardAttributes.CLASSIFICATION.getName());
            if (cls != null) {
                c = cls.asInt();
                break;
            }
        }
        if (c == null) {
            classification = (Integer) FeatureAttributes
                    .POINTCLOUD_CLASSIFICATION_ATTRIBUTE.getDefaultValue();
        } else {
            classification = c;
        }
    }

    protected int size() {
        // Unlike getClusterSize, this also tolerates a missing clearance object.
        if(clearanceObject == null){
            return 0;
        } else if(clearanceObject.getList()==null){
            return 0;
        } else {
            return clearanceObject.getList().size();
        }

    }
}
