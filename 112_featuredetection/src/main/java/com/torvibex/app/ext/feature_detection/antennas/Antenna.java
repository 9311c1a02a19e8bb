package com.torvibex.app.ext.feature_detection.antennas;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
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

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A detected antenna: its axis from bottom to top, its profile in each slice, the direction it
 * faces (null when unknown) and its bounds. The feature is the axis, with the height, the
 * inclination of the axis from the vertical and the bearing it faces.
 */
public class Antenna implements DetectionFeature.I_DetectionFeature {

    private int featureID;
    private final OLine3D axis;
    private final List<SPath> profiles;
    private final OLine2D direction;
    private final SpatialBounds bounds;
    private final double proximityDistance;

    /* The legend values, set by setFeatureLegend. */
    private double height;
    private double inclination;
    private double bearing = FeatureAttributes.MISSING_VALUE;
    private double width;

    /**
     * @param axis the axis, bottom to top, in the detector CRS
     * @param profiles the profile of each slice, bottom to top
     * @param direction the direction the antenna faces, or null
     * @param bounds the bounds of the antenna points
     * @param proximityDistance the distance of a point from a profile that still belongs to it
     */
    public Antenna(OLine3D axis, List<SPath> profiles, OLine2D direction, SpatialBounds bounds, double proximityDistance) {
        this.axis = axis;
        this.profiles = profiles;
        this.direction = direction;
        this.bounds = bounds;
        this.proximityDistance = proximityDistance;
        setFeatureLegend(null);
    }

    /** @return the profiles, bottom to top */
    protected List<SPath> getProfiles() {
        return profiles;
    }

    /** @return the bounds of the antenna points */
    protected SpatialBounds getBounds() {
        return bounds;
    }

    /** @return the distance of a point from a profile that still belongs to it */
    protected double getProximityDistance() {
        return proximityDistance;
    }

    /** @return the height of the antenna (m) */
    protected double getHeight() {
        return height;
    }

    /**
     * Computes the legend values: height, inclination, width and the bearing (from the grid north
     * of the CRS of the antenna).
     * @param crs the CRS of the antenna (its Y axis is north)
     */
    protected void setFeatureLegend(String crs) {
        OPoint3D a = axis.getPoint0(), b = axis.getPoint(1);
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), dz = b.getZ() - a.getZ();
        height = Math.abs(dz);
        inclination = Math.toDegrees(Math.atan2(Math.hypot(dx, dy), Math.abs(dz)));
        width = Math.max(bounds.getSizeX(), bounds.getSizeY());
        if (direction != null) {
            double ex = direction.getPoint1().getX() - direction.getPoint0().getX();
            double ey = direction.getPoint1().getY() - direction.getPoint0().getY();
            double angle = Math.toDegrees(Math.atan2(ex, ey));
            bearing = angle < 0 ? angle + 360 : angle;
        }
    }

    private SpatialLine getLine() {
        OPoint3D a = axis.getPoint0(), b = axis.getPoint(1);
        return new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {a.getCoordinate(), b.getCoordinate()}, false)));
    }

    @Override
    public DetectedFeature getFeature(String detectorCRS, String targetCRS, String modelType) {
        Model model = getModel(modelType);
        AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, getModelLegend(modelType), true);
        SpatialInformationObject object = SpatialInformationObject.create(featureID, getLine().transformCRS(detectorCRS, targetCRS), attributes);
        return new DetectedFeature(model.getDefinition(), targetCRS, object, new TreeMap<String, Object>(), 100.);
    }

    @Override
    public DetectedFeature[] getFeatures(String detectorCRS, String targetCRS, String modelType) {
        return new DetectedFeature[] {getFeature(detectorCRS, targetCRS, modelType)};
    }

    /**
     * The model of antenna axes.
     * @param modelType the model type
     * @return the model
     */
    protected static Model getModel(String modelType) {
        AttributeSetDefinition asd;
        if (DetectionFeature.modelTypeDetector(modelType)) {
            asd = DetectionAttributes.getAttributeSetDefinition();
        } else {
            asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            for (AttributeDefinition ad : getAttributeDefinitionList()) asd.add(ad);
        }
        return Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 5, 1, new AttributeSetDefinition[] {asd}));
    }

    /**
     * The attributes of an antenna, in the order of the values of {@link #getModelLegend(String)}.
     * @return ID, height, inclination, bearing, width
     */
    protected static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.ID_ATTRIBUTE, FeatureAttributes.HEIGHT_ATTRIBUTE,
                FeatureAttributes.INCLINATION_ATTRIBUTE, FeatureAttributes.ANGLE_NORTH_ATTRIBUTE, FeatureAttributes.WIDTH_ATTRIBUTE};
    }

    @Override
    public Object[] getModelLegend(String modelType) {
        Object[] values = {featureID, height, inclination, bearing, width};
        if (!DetectionFeature.modelTypeDetector(modelType)) return values;
        String[] keys = {FeatureAttributes.ID, FeatureAttributes.HEIGHT, FeatureAttributes.INCLINATION,
                FeatureAttributes.ANGLE_NORTH, FeatureAttributes.WIDTH};
        List<String> fds = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            fds.add(DetectionAttributes.getFD(keys[i]));
            texts.add(String.valueOf(values[i]));
        }
        return new Object[] {DetectionFeature.createFeatureLegend(fds, texts)};
    }

    @Override
    public Object[] getModelLegend(String modelType, int featureID) {
        return getModelLegend(modelType);
    }

    /**
     * Shows the axis and the profiles.
     */
    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
                                       ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        lines.add(getLine());
        for (SPath profile : profiles) lines.add(new SpatialLine(profile));
    }

    @Override
    public void setFeatureID(int featureID) {
        this.featureID = featureID;
    }

    @Override
    public int getFeatureID() {
        return featureID;
    }
}
