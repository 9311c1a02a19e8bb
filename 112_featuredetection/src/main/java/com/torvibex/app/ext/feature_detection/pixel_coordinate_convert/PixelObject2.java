package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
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
import com.torvibex.orbitx.photo.photo.PhotoProjection;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One pixel annotation of a photo (a pixel or a pixel rectangle, with its attributes) and what it
 * converts to: a 3D point or a 3D box, the points of the object, an error message when it does not
 * convert, and how far the object is seen from the annotation in the photo.
 */
public class PixelObject2 {

    /** The attribute type of the annotation attributes (text). */
    private static final int TEXT = 8;

    private final PixelObject source;
    private final String photoName;
    private boolean useCenter;
    private int featureID;
    private int sequence;

    private final List<SpatialPoint> points = new ArrayList<>();
    private SpatialBounds box;
    private List<Coord3dDouble> cluster;
    private final List<Coord3dDouble> debugPoints = new ArrayList<>();
    private String errorMessage;
    private List<String> discardedAttributes = new ArrayList<>();

    /* How far from the annotation the object is seen. */
    private double pixelDistance = FeatureAttributes.MISSING_VALUE;
    private double relativeHeight = FeatureAttributes.MISSING_VALUE;
    private double relativeWidth = FeatureAttributes.MISSING_VALUE;
    private int insideBounds;

    /**
     * @param source the annotation
     * @param photoName the photo it is made on
     */
    public PixelObject2(PixelObject source, String photoName) {
        this.source = source;
        this.photoName = photoName;
    }

    /** Converts a rectangle annotation from its centre, as a pixel. */
    protected void setUseCenter() {
        useCenter = true;
    }

    /** @return true for an annotation of one pixel */
    protected boolean isCoordinate() {
        Object o = source.getSpatialObject();
        return o instanceof Point2D || o instanceof Coordinate;
    }

    /** @return true for an annotation of a pixel rectangle */
    protected boolean isRectangle() {
        return source.getSpatialObject() instanceof Rectangle2D;
    }

    /** @return the pixel rectangle, or null for another annotation */
    protected Rectangle2D getPixelRectangle() {
        return isRectangle() ? (Rectangle2D) source.getSpatialObject() : null;
    }

    /**
     * @return the pixel of the annotation (the centre of a rectangle converted from its centre), or
     * null for none
     */
    protected Coord2dDouble getPixelCoordinate() {
        Object o = source.getSpatialObject();
        if (o instanceof Point2D) return new Coord2dDouble(((Point2D) o).getX(), ((Point2D) o).getY());
        if (o instanceof Coordinate) return new Coord2dDouble(((Coordinate) o).getX(), ((Coordinate) o).getY());
        if (o instanceof Rectangle2D && useCenter) return new Coord2dDouble(((Rectangle2D) o).getCenterX(), ((Rectangle2D) o).getCenterY());
        return null;
    }

    /** @param sequence the place of the annotation in its photo, from 1 */
    protected void setImageAnnotationSequence(int sequence) {
        this.sequence = sequence;
    }

    /** @param point a point the annotation converts to */
    protected void addPoint(SpatialPoint point) {
        points.add(point);
    }

    /** @param box the 3D box the annotation converts to */
    protected void setBox(SpatialBounds box) {
        this.box = box;
    }

    /** @param c a position that shows how the annotation was converted */
    protected void addDebugPoint(Coord3dDouble c) {
        debugPoints.add(c);
    }

    /** @return true when the annotation converted to a point or a box */
    protected boolean isDetected() {
        return !points.isEmpty() || box != null;
    }

    /** @return the points of the object, null before it is found */
    protected List<Coord3dDouble> getCluster() {
        return cluster;
    }

    /** @param cluster the points of the object, in the detector CRS */
    protected void setCluster(List<Coord3dDouble> cluster) {
        this.cluster = cluster;
    }

    /** @param message why the annotation does not convert */
    protected void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    /** @return true when an error message is set */
    protected boolean hasErrorMessage() {
        return errorMessage != null;
    }

    /** @return the error message, or null */
    protected String getErrorMessage() {
        return errorMessage;
    }

    /** @param featureID the id of the converted object */
    protected void setFeatureID(int featureID) {
        this.featureID = featureID;
    }

    /** @return the id of the converted object */
    protected int getFeatureID() {
        return featureID;
    }

    /* The centre of the converted object, or null. */
    private Coord3dDouble getObjectCenter() {
        if (!points.isEmpty()) {
            Coordinate c = points.get(0).listCoordinates()[0];
            return new Coord3dDouble(c.getX(), c.getY(), c.getZ());
        }
        if (box != null) return box.getCenter3D();
        return null;
    }

    /**
     * Sets how far from the annotation the converted object is seen in the photo: the distance in
     * pixels, that distance over the height and width of a rectangle, and whether the object is
     * seen inside the rectangle.
     * @param photo the photo
     * @param detectorCRS the CRS of the object
     */
    protected void checkPixelDistance(PhotoProjection photo, String detectorCRS) {
        Coord3dDouble center = getObjectCenter();
        if (center == null || photo == null) return;
        Point2D.Double pixel = MobileMapping.getPixelPosition(photo, detectorCRS, OPoint3D.fromCoordinate(center, true));
        if (pixel == null) return;
        Rectangle2D rectangle = getPixelRectangle();
        Coord2dDouble reference = getPixelCoordinate();
        if (reference == null && rectangle != null) reference = new Coord2dDouble(rectangle.getCenterX(), rectangle.getCenterY());
        if (reference == null) return;
        pixelDistance = Math.hypot(pixel.x - reference.getX(), pixel.y - reference.getY());
        if (rectangle != null) {
            if (rectangle.getHeight() > 0) relativeHeight = Math.abs(pixel.y - reference.getY()) / rectangle.getHeight();
            if (rectangle.getWidth() > 0) relativeWidth = Math.abs(pixel.x - reference.getX()) / rectangle.getWidth();
            insideBounds = rectangle.contains(pixel) ? 1 : 0;
        } else {
            insideBounds = pixelDistance < 1 ? 1 : 0;
        }
    }

    /** @return the attributes of the annotation as texts, in their order */
    protected LinkedHashMap<String, String> getAdditionalAttributes() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        LinkedHashMap<String, Object> attributes = source.getAdditionalAttributes();
        if (attributes != null) {
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                result.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        return result;
    }

    /** @param names the annotation attributes the result model could not take */
    protected void setDiscardedAttributes(List<String> names) {
        this.discardedAttributes = names == null ? new ArrayList<>() : names;
    }

    /**
     * The attributes of converted objects: first those of {@link #getAttributeDefinitionList()},
     * then one text attribute for each annotation attribute.
     * @param set the set to fill
     * @param attributes the annotation attributes
     * @param failed receives the names of the annotation attributes that cannot be added (a name
     *               already in the set)
     */
    protected static void getAttributes(AttributeSetDefinition set, LinkedHashMap<String, String> attributes, List<String> failed) {
        for (AttributeDefinition definition : getAttributeDefinitionList()) {
            if (set.find(definition.getName()) == null) set.add(definition);
        }
        for (String name : attributes.keySet()) {
            try {
                set.add(new AttributeDefinition(name, name, TEXT, null));
            } catch (Exception e) {
                failed.add(name);
            }
        }
    }

    /**
     * The attributes every converted object has, in the order of its values.
     * @return ID, photo name, pixel x and y, place in the photo, points of the object, pixel distance
     * from the annotation, relative to the rectangle height and width, and seen inside it
     */
    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.ID_ATTRIBUTE, FeatureAttributes.PHOTO_NAME_ATTRIBUTE,
                FeatureAttributes.PIXEL_X_ATTRIBUTE, FeatureAttributes.PIXEL_Y_ATTRIBUTE,
                FeatureAttributes.IMAGE_ANNOTATION_SEQUENCE_ATTRIBUTE, FeatureAttributes.CLUSTER_SIZE_ATTRIBUTE,
                FeatureAttributes.PIXEL_DISTANCE_FROM_ANNOTATION_ATTRIBUTE,
                FeatureAttributes.PIXEL_DISTANCE_RELATIVE_BOUNDS_HEIGHT_ATTRIBUTE,
                FeatureAttributes.PIXEL_DISTANCE_RELATIVE_BOUNDS_WIDTH_ATTRIBUTE, FeatureAttributes.INSIDE_ANNOTATION_BOUNDS_ATTRIBUTE};
    }

    /* The values of an attribute set, by the names of its attributes. */
    private Object[] getValues(AttributeSetDefinition set) {
        Map<String, Object> byName = new LinkedHashMap<>();
        Coord2dDouble pixel = getPixelCoordinate();
        Rectangle2D rectangle = getPixelRectangle();
        if (pixel == null && rectangle != null) pixel = new Coord2dDouble(rectangle.getCenterX(), rectangle.getCenterY());
        Object[] standard = {featureID, photoName, pixel == null ? 0 : (int) Math.round(pixel.getX()),
                pixel == null ? 0 : (int) Math.round(pixel.getY()), sequence, cluster == null ? 0 : cluster.size(),
                pixelDistance, relativeHeight, relativeWidth, insideBounds};
        AttributeDefinition[] definitions = getAttributeDefinitionList();
        for (int i = 0; i < definitions.length; i++) byName.put(definitions[i].getName().toLowerCase(), standard[i]);
        for (Map.Entry<String, String> e : getAdditionalAttributes().entrySet()) {
            if (!discardedAttributes.contains(e.getKey())) byName.put(e.getKey().toLowerCase(), e.getValue());
        }
        Object[] values = new Object[set.getRawAttributeCount()];
        for (int i = 0; i < values.length; i++) values[i] = byName.get(set.get(i).getName().toLowerCase());
        return values;
    }

    /* The geometry of the object for a spatial type: a point (1) or a 3D box (6, 7). */
    private SpatialObject getGeometry(int spatialType) {
        if (spatialType == 6 || spatialType == 7) {
            if (box == null) return null;
            return getBoxArea(box);
        }
        if (!points.isEmpty()) return points.get(0);
        Coord3dDouble center = getObjectCenter();
        return center == null ? null : SpatialPoint.create(CoordinateModel.CM_3D, center);
    }

    /* A box as an area of six faces, in the order of SpatialBox: the bottom is face 4, the top face 5. */
    private static SpatialArea getBoxArea(SpatialBounds b) {
        double[] xs = {b.getMinX(), b.getMaxX()}, ys = {b.getMinY(), b.getMaxY()}, zs = {b.getMinZ(), b.getMaxZ()};
        int[][] faces = {{2, 3, 7, 6}, {0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 1, 0}, {4, 5, 7, 6}};
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (int[] face : faces) {
            Coordinate[] ring = new Coordinate[4];
            for (int i = 0; i < 4; i++) {
                int c = face[i];
                ring[i] = new Coord3dDouble(xs[c & 1], ys[(c >> 1) & 1], zs[(c >> 2) & 1]);
            }
            path.addPart(SPart.fromCoordinates(ring, true));
        }
        return new SpatialArea(path);
    }

    /**
     * The converted object for the result data set.
     * @param definition the model definition of the results
     * @param modelType the model type of the results
     * @param detectorCRS the CRS of the object
     * @param targetCRS the CRS of the results
     * @param spatialType 1 for a point, 6 or 7 for a box
     * @return the object, or null when there is no geometry of that type
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition definition, String modelType, String detectorCRS,
                                                                   String targetCRS, int spatialType) {
        SpatialObject geometry = getGeometry(spatialType);
        if (geometry == null) return null;
        AttributeSetDefinition set = definition.getAttributeSet(0);
        AttributeSet attributes = AttributeSet.create(set, 0L, getValues(set), true);
        return SpatialInformationObject.create(featureID, geometry.transformCRS(detectorCRS, targetCRS), attributes);
    }

    /** @return true when positions that show the conversion were kept */
    protected boolean hasDebugPoints() {
        return !debugPoints.isEmpty();
    }

    /**
     * The positions that show how the annotation was converted (the corners of the pixel bounds
     * at the depth of the object), in the spatial type of the results: one area ring through the
     * corners for a box (6, 7), otherwise one multi-point object.
     * @param definition the model definition of the results
     * @param modelType the model type of the results
     * @param detectorCRS the CRS of the positions
     * @param targetCRS the CRS of the results
     * @param spatialType the spatial type of the results
     * @return the object
     */
    protected SpatialInformationObject getSpatialInformationObjectDebug(ModelDefinition definition, String modelType, String detectorCRS,
                                                                        String targetCRS, int spatialType) {
        Coordinate[] corners = debugPoints.toArray(new Coordinate[debugPoints.size()]);
        SpatialObject geometry;
        if ((spatialType == 6 || spatialType == 7) && corners.length >= 3) {
            SPath path = new SPath(CoordinateModel.CM_3D);
            path.addPart(SPart.fromCoordinates(corners, true));
            geometry = new SpatialArea(path);
        } else {
            geometry = new SpatialPoint(CoordinateModel.CM_3D, corners);
        }
        AttributeSetDefinition set = definition.getAttributeSet(0);
        AttributeSet attributes = AttributeSet.create(set, 0L, getValues(set), true);
        return SpatialInformationObject.create(featureID, geometry.transformCRS(detectorCRS, targetCRS), attributes);
    }

    /**
     * Shows the converted point or box.
     */
    protected void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
                                          ArrayList<SpatialPoint> pts, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        pts.addAll(points);
        if (box != null) areas.add(getBoxArea(box));
    }
}
