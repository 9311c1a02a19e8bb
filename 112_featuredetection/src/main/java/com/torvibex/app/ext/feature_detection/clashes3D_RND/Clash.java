/*
 * Holds one cluster of point-cloud points, kept in a ClearanceObject with a hit, near-hit or
 * watch-list type, and turns it into output records. A representation point at the centre of the
 * cluster bounds serves as point geometry, and the optional 2D and 3D outlines from createOutline
 * serve as area geometry. setFeatureID and then setFeatureLegend must run before the feature and
 * info-object getters, because createFeatureValues reads the legend fields they fill.
 * checkMergeClashes joins nearby clusters and flags the absorbed one, and saveSelection writes the
 * cluster's points to a selection file through a ClashClassifier.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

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

/**
 * This class permits to store the information about the points detected as hits, near hit or in the watch list
 */
public class Clash {
    /**
     * Type labels checked against the clearance object's type when checkMergeClashes chooses which
     * clash absorbs the other.
     */
    protected static String TYPE_HIT = "Hit";
    protected static String TYPE_NEAR_HIT = "Near";
    protected static String TYPE_WATCH_LIST = "Watch";
    private int featureId;
    private ClearanceObject clearanceObject;
    private SpatialPoint representationPoint;

    /**
     * Legend fields are snapshots taken by setFeatureLegend; they do not follow later merges or
     * added points until it is called again.
     */
    private int legendId;
    private String legendType;
    private double legendDistance;
    private int legendCount;
    private int legendClassification;

    /**
     * Set to true on a clash when another one absorbs it; nothing in this class reads it.
     */
    protected boolean mergedIntoAnother = false;

    private SPath outline2D;
    private SPath outline3D;

    //specific for point cloud
    private boolean classified = false;
    /**
     * Filled from the constructor argument or by setClassification; the legend copies it only
     * while classified is true.
     */
    private int classification;


    public Clash(ClearanceObject object) {
        // Positions the representation point right away from the object's bounds.
        this.clearanceObject = object;
        updateRepresentationPoint();
    }

    /**
     * Clash for the oPC.
     * @param name String containing the name of the object
     * @param point Single pointcloud point set as hit, mainly the point clicked
     * @param classification The point classification class
     */
    public Clash(String name, CloudPoint point, int classification) {
        // Unlike the other constructor, this leaves representationPoint null until
        // updateRepresentationPoint runs, for example through absorb, so getIntermediateResults
        // adds nothing for it before then.
        clearanceObject = new ClearanceObject(name);
        clearanceObject.add(point);
        this.classification = classification;
        this.classified = true;
    }

    /**
     * Creates the point on the first call and afterwards moves the same object to the current
     * bounds centre, so references handed out earlier follow the cluster.
     */
    protected void updateRepresentationPoint() {
        if (representationPoint==null) {
            representationPoint = SpatialPoint.create(CoordinateModel.CM_3D,
                    clearanceObject.getSpatialBounds().getCenter3D());
        } else {
            representationPoint.setCoordinates(new Coord3dDouble[]{clearanceObject.getSpatialBounds().getCenter3D()});
        }
    }


    protected ClearanceObject getClearanceObject() {
        return clearanceObject;
    }

    protected DetectedFeature getFeature(String fileType, String resultTable, String layername, boolean hasClassification) {
        // Builds a standalone feature from a fresh model for the layer, with the representation
        // point as geometry and an empty shape map.
        Model model = getModel(layername, hasClassification);
        AttributeSet attributeset = AttributeSet.create(model.getDefinition().getAttributeSet(0),0,
                createFeatureValues(layername, hasClassification), true);
        TreeMap<String,SPath> shapes = new  TreeMap<>();
        String crs = clearanceObject.getCRS();
        SpatialInformationObject spinfo= SpatialInformationObject.create(featureId, representationPoint, attributeset);
        DetectedFeature feature = new DetectedFeature(model.getDefinition(), crs, spinfo, shapes, 100.0);
        return feature;
    }

    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDef, String layerName,
                                                                   boolean hasClassification) {
        // createFeatureValues fills values in the order that getModel defines attributes for the
        // same layer and flag, so modelDef should come from that layout.
        AttributeSet attributeset = AttributeSet.create(modelDef.getAttributeSet(0),
                0, createFeatureValues(layerName, hasClassification), true);
        SpatialInformationObject spinfo = SpatialInformationObject.create(featureId, representationPoint, attributeset);
        return spinfo;
     }

    protected SpatialInformationObject getSpatialInformationObjectOutline2D(ModelDefinition modelDef, String layerName,
                                                                   boolean hasClassification) {
        // Null until createOutline has run; callers get null instead of an object then.
        if (outline2D == null) {
            return null;
        }
        AttributeSet attributeset = AttributeSet.create(modelDef.getAttributeSet(0),
                0, createFeatureValues(layerName, hasClassification), true);
        SpatialArea spArea = new SpatialArea(outline2D);
        SpatialInformationObject spinfo = SpatialInformationObject.create(featureId, spArea, attributeset);
        return spinfo;
    }

    protected SpatialInformationObject getSpatialInformationObjectOutline3D(ModelDefinition modelDef, String layerName,
                                                                   boolean hasClassification) {
        if (outline3D == null) {
            return null;
        }
        AttributeSet attributeset = AttributeSet.create(modelDef.getAttributeSet(0),
                0, createFeatureValues(layerName, hasClassification), true);
        SpatialArea spArea = new SpatialArea(outline3D);
        SpatialInformationObject spinfo = SpatialInformationObject.create(featureId, spArea, attributeset);
        return spinfo;
    }

    /**
     * Produces one record's values in one of two layouts, chosen by the layer. For detector layers
     * all fields are joined by DetectionFeature.createFeatureLegend into one legend string, and
     * the array has a single element. Otherwise each field is its own element in the order ID,
     * type, distance, count, then classification when requested, which matches getModel.
     */
    private Object[] createFeatureValues(String layer, boolean hasClassification) {
        Object[] values;
        if (DetectionFeature.modelTypeDetector(layer) ) {
            List fd = new ArrayList();
            List<String> descs = new ArrayList<String>();
            fd.add(DetectionAttributes.getFD(FeatureAttributes.ID));
            descs.add(""+legendId);
            fd.add(DetectionAttributes.getFD(FeatureAttributes.TYPE));
            descs.add(""+legendType);
            fd.add(DetectionAttributes.getFD(FeatureAttributes.DISTANCE));
            descs.add(""+legendDistance);
            fd.add(DetectionAttributes.getFD(FeatureAttributes.COUNT));
            descs.add(""+legendCount);
            // When the layer carries classification but this clash was never classified, the
            // attribute's default value fills the slot, so the field count stays the same.
            if (hasClassification) {
                if (classified) {
                fd.add(DetectionAttributes.getFD(FeatureAttributes.POINTCLOUD_CLASSIFICATION));
                descs.add(""+legendClassification);
                } else {
                    fd.add(DetectionAttributes.getFD(FeatureAttributes.POINTCLOUD_CLASSIFICATION));
                    descs.add(""+(FeatureAttributes.POINTCLOUD_CLASSIFICATION_ATTRIBUTE.getDefaultValue()));
                }
            }
            String tableDescription = DetectionFeature.createFeatureLegend(fd, descs);
            values = new Object[]{tableDescription};
        } else {
            List values1 = new ArrayList();
            values1.add(legendId);
            values1.add(legendType);
            values1.add(legendDistance);
            values1.add(legendCount);
                if (hasClassification) {
                    if (classified) {
                values1.add(legendClassification);
                } else {
                    values1.add(FeatureAttributes.POINTCLOUD_CLASSIFICATION_ATTRIBUTE.getDefaultValue());
                    }
                }
            values = values1.toArray(new Object[values1.size()]);
        }
        return values;
    }

    /**
     * Push the featureDetected in the vectors to propagate for exporting
     * the column to the output panel or to split by feature option.
     * @param featuresDetected empty list to push the detected feature of this clash
     * @param infoObjects empty list to push the attributes of this clash
     * @param hitPoints empty list to eventually push the hit points of this clash
     * @param detectedLines empty list to push the detector centrelines of this clash
     * @param detectedAreas empty list to push the detected areas of this clash
     */
    protected void getIntermediateResults(ArrayList<DetectedFeature> featuresDetected, ArrayList<SpatialInformationObject> infoObjects,
                                          ArrayList<SpatialPoint> hitPoints, ArrayList<SpatialLine> detectedLines,
                                          ArrayList<SpatialArea> detectedAreas) {
        // Only the hit-point list is filled; the other lists are left untouched, and nothing is
        // added while the representation point is unset.
        if (representationPoint!=null) {
            hitPoints.add(representationPoint);
        }
    }

    protected void setFeatureID(int id) {
        featureId = id;
    }

    protected int getFeatureID() {
        return featureId;
    }

    /**
     * This method define the different attributes for the layer in function of the clash
     * type to classify. Those attributes depend of the type of selected format to open
     * (containing or not detailed information).
     * @return List of attributes to add in the layer
     */
    public static AttributeDefinition[] getAttributeDefinitionList(boolean hasClassification) {
        // Three definitions, plus classification as a fourth when requested; getModel puts
        // ID_ATTRIBUTE ahead of these.
        List<AttributeDefinition> atts = new ArrayList<AttributeDefinition>();
        atts.add(FeatureAttributes.TYPE_ATTRIBUTE);
        atts.add(FeatureAttributes.DISTANCE_ATTRIBUTE);
        atts.add(FeatureAttributes.POINTS_COUNT_ATTRIBUTE);
        if (hasClassification) {
            atts.add(FeatureAttributes.POINTCLOUD_CLASSIFICATION_ATTRIBUTE);
        }
        return atts.toArray(new AttributeDefinition[atts.size()]);
    }



    /**
     * Copies the current cluster state into the legend fields: ID, type, the distance converted to
     * distanceUnit through UnitManager, and the point count. Call it after setFeatureID and after
     * any merging, since it reads both.
     */
    protected void setFeatureLegend(String distanceUnit) {
        this.legendId = featureId;
        this.legendType = clearanceObject.getType();
        this.legendDistance = UnitManager.getNewValue(0, clearanceObject.getDistance(), distanceUnit);
        this.legendCount = clearanceObject.getList().size();
        if (classified) {
            this.legendClassification = classification;
        }
    }

    /**
     * Detector layers use the shared detection attribute set. Other layers get a fresh set with ID
     * followed by getAttributeDefinitionList's entries, matching createFeatureValues. Either set
     * is wrapped in a 3D model definition with that single attribute set.
     */
    protected static Model getModel(String layer, boolean hasClassification) {
        AttributeSetDefinition attributeSet;
        DetectionAttributes.getAttributeSetDefinition();
        if(DetectionFeature.modelTypeDetector(layer)) {
            attributeSet = DetectionAttributes.getAttributeSetDefinition();
        } else {
             attributeSet = new AttributeSetDefinition(
                     AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            attributeSet.add(FeatureAttributes.ID_ATTRIBUTE);
            for (AttributeDefinition attribute : getAttributeDefinitionList(hasClassification)) {
                attributeSet.add(attribute);
            }
        }
        Model model = Model.create(ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 1, 0,
                new AttributeSetDefinition[] { attributeSet}));
        return model;
    }

    /**
     * An absent point list counts as zero points.
     */
    protected int getClusterSize() {
        List<CloudPoint> points = clearanceObject.getList();
        if (points == null) {
            return 0;
        } else {
            return points.size();
        }
    }

    /**
     * Invalid bounds never overlap, so a ClashClassifier treats every block and tile as default
     * for such a cluster.
     */
    protected boolean overlaps(SpatialBounds bounds) {
        if (clearanceObject.getSpatialBounds().isInvalid()) {
            return false;
        }
        return clearanceObject.getSpatialBounds().hasOverlap3D(bounds);
    }

    protected boolean contains(Coord3dDouble point, double distance) {
        // Linear scan that returns true at the first cluster point inside a box built from point
        // with distance on each axis; an absent list gives false.
        SpatialBounds sb = SpatialBounds.fromCoordinate(point, distance, distance, distance);
        List<CloudPoint> points = clearanceObject.getList();
        if (points == null) {
            return false;
        } else {
            for(CloudPoint pc : points) {
                if (sb.contains3D(pc.getCoordinate())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * We assume that all clash points in the one list must be in some way close
     * to at least one point in the second list, otherwise the bounding boxes would not
     * overlap and this won't be called unless they did.
     *
     * @param one  clash 1
     * @param two  clash 2
     * @param tolerance the tolerance
     * @param from    the source CRS
     * @param to      the target CRS
     * @return true if the clashes were merged
     */
    protected static boolean checkMergeClashes(Clash one, Clash two, double tolerance, String from, String to) {
        // Cheap rejection comes first: either set of bounds is invalid, or the first bounds grown
        // by tolerance miss the second. Growing a copy leaves the first clash's stored bounds
        // unchanged.
        SpatialBounds sb1 = one.getClearanceObject().getSpatialBounds();
        SpatialBounds sb2 = two.getClearanceObject().getSpatialBounds();
        if (sb1.isInvalid() || sb2.isInvalid()) {
            return false;
        } else {

            SpatialBounds myBounds = sb1.copy();
            myBounds.extendMargin(tolerance, true);
            if (!myBounds.hasOverlap3D(sb2)) {
                return false;
            }

            // we can be pacific about this because these lists are unlikely to be particularly big: we aim for
            // near misses after all.
            List<CloudPoint> list1 = new ArrayList<>(one.getClearanceObject().getList());
            List<CloudPoint> list2 = new ArrayList<>(two.getClearanceObject().getList());

            // The pairwise search stops at the first pair of points within a tolerance box, so a
            // single contact merges the clusters. Its cost is the product of the two point counts.
            for (CloudPoint pc1 : list1) {
                SpatialBounds search = SpatialBounds.fromCoordinate(pc1.getCoordinate(), tolerance, tolerance, tolerance); //could use sqrt(2)*t here?
                for (CloudPoint pc2 : list2) {
                    if (search.contains3D(pc2.getCoordinate())) {
                        String type1 = one.getClearanceObject().getType();
                        String type2 = two.getClearanceObject().getType();
                        // The checks choose the absorber: the first clash if its type is TYPE_HIT,
                        // else the second if its type is, then the same for TYPE_NEAR_HIT, and
                        // otherwise the first. Example: a near hit as one and a hit as two makes
                        // two absorb one.
                        if (type1==TYPE_HIT) {
                            one.absorb(two);
                            return true;
                        } else if (type2==TYPE_HIT) {
                            two.absorb(one);
                            return true;
                        } else if (type1==TYPE_NEAR_HIT) {
                            one.absorb(two);
                            return true;
                        } else if (type2==TYPE_NEAR_HIT) {
                            two.absorb(one);
                            return true;
                        } else {
                            one.absorb(two);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Absorb the clearances from c2
     * @param c2 the other Clash to absorb
     */
    private void absorb(Clash c2) {
        // The merge must come before recentring, because the new centre is taken from the merged
        // bounds.
        clearanceObject.mergeWith(c2.getClearanceObject());
        updateRepresentationPoint();
        c2.mergedIntoAnother = true;
    }

    protected String getType() {
        return clearanceObject.getType();
    }

    protected void saveSelection(String id, String folder, String to, String from, double radius, ProgressMonitor pm) throws Exception {
        // The classifier is closed in the finally block even if writing the selection file fails.
        // The from CRS is passed as the classifier's source and to as its target.
        Message.print(ClashDetector.MODULE, "Save clash selection: " + id);
        ClashClassifier cls = new ClashClassifier(this, from, to);
        try {
            OPCFile.createSelectionFile(folder, id, cls.getAttribute(), cls, pm);
        } finally {
            cls.close();
        }
    }

    protected void createOutline(double alpha, boolean convex, ProgressMonitor pm) {
        // The outline uses only X and Y of each point; with convex set, the alpha outline is
        // replaced by its enclosing rectangle. The 3D outline is derived from that 2D result and
        // the cluster bounds, so both reflect the points present at this call.
        List<Coord2dDouble> coords = new ArrayList<>();
        for (CloudPoint p : clearanceObject.getList()) {
            coords.add(new Coord2dDouble(p.getX(), p.getY()));
        }
        outline2D = Outline2D.getOutline(coords, alpha, pm);
        if (convex) {
            outline2D = Outline2D.getEnclosingRectangle(outline2D, pm);
        }
        outline3D = Utils.create3DOutline(outline2D, clearanceObject.getSpatialBounds());
    }

    protected SPath getOutline2D() {
        return outline2D;
    }

    protected SPath getOutline3D() {
        return outline3D;
    }

    protected boolean hasMoreThanOneClass() {
        // Points without a classification attribute are skipped, and the result is true at the
        // first value that differs from the first one seen. An empty or unclassified cluster gives
        // false.
        Integer cl = null;
        for (CloudPoint pc : clearanceObject.getList()) {
            AttributeValue val = pc.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
            if (val != null) {
                int vi = val.asInt();
                if (cl == null) {
                    cl = vi;
                } else if (vi != cl) {
                    return true;
                }
            }
        }
        return false;
    }

    protected int getClassification() {
        return classification;
    }

    protected void addPoint(CloudPoint pc) {
        // Adds a point without moving the representation point; updateRepresentationPoint must be
        // called for the centre to follow.
        clearanceObject.add(pc);
    }

    protected void setClassification() {
        // Marks the clash classified and takes the class of the first point that has one, falling
        // back to the attribute's default when none does. Later points are not consulted even if
        // their classes differ.
        classified = true;
        Integer cl = null;
        for (CloudPoint pc : clearanceObject.getList()) {
            AttributeValue val = pc.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
            if (val != null) {
                cl = val.asInt();
                break;
            }
        }
        if (cl==null) {
            classification = (int)FeatureAttributes.POINTCLOUD_CLASSIFICATION_ATTRIBUTE.getDefaultValue();
        } else {
            classification = cl;
        }
    }
}
