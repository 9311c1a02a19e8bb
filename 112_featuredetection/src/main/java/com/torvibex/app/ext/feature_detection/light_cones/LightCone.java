package com.torvibex.app.ext.feature_detection.light_cones;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The light cone of a street lamp: its apex at the bottom of the lamp head, pointing straight
 * down with the opening angle of the lamp, and the disc it lights on the ground.
 */
public class LightCone implements DetectionFeature.I_DetectionFeature {

    /** The number of vertices of the lit disc. */
    private static final int DISC_VERTICES = 36;

    private int featureID;
    private final Coord3dDouble apex;
    private final double groundZ;
    private final double fov;

    /**
     * @param apex the bottom of the lamp head, in the detector CRS
     * @param groundZ the height of the ground below it
     * @param fov the full opening angle of the cone (degrees)
     */
    public LightCone(Coord3dDouble apex, double groundZ, double fov) {
        this.apex = apex;
        this.groundZ = groundZ;
        this.fov = fov;
    }

    /** @return the apex of the cone */
    protected Coord3dDouble getApex() {
        return apex;
    }

    /** @return the full opening angle of the cone (degrees) */
    protected double getFov() {
        return fov;
    }

    /** @return the height of the lamp above the ground (m) */
    protected double getHeight() {
        return apex.getZ() - groundZ;
    }

    /** @return the radius of the lit disc on the ground (m) */
    protected double getRadius() {
        return getHeight() * Math.tan(Math.toRadians(0.5 * fov));
    }

    /**
     * Whether a point lies inside the cone (between the apex and the ground).
     * @param x the x of the point
     * @param y the y of the point
     * @param z the z of the point
     * @return true when lit
     */
    protected boolean contains(double x, double y, double z) {
        double below = apex.getZ() - z;
        if (below <= 0) return false;
        double r = below * Math.tan(Math.toRadians(0.5 * fov));
        return Math.hypot(x - apex.getX(), y - apex.getY()) <= r;
    }

    /* The lit disc on the ground. */
    private SpatialArea getDisc() {
        double r = getRadius();
        Coordinate[] ring = new Coordinate[DISC_VERTICES];
        for (int i = 0; i < DISC_VERTICES; i++) {
            double a = 2 * Math.PI * i / DISC_VERTICES;
            ring[i] = new Coord3dDouble(apex.getX() + r * Math.cos(a), apex.getY() + r * Math.sin(a), groundZ);
        }
        return new SpatialArea(SPath.fromPart(SPart.fromCoordinates(ring, true)));
    }

    @Override
    public DetectedFeature getFeature(String detectorCRS, String targetCRS, String modelType) {
        Model model = getModel(modelType);
        AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, getModelLegend(modelType), true);
        SpatialInformationObject object = SpatialInformationObject.create(featureID, getDisc().transformCRS(detectorCRS, targetCRS), attributes);
        return new DetectedFeature(model.getDefinition(), targetCRS, object, new TreeMap<String, Object>(), 100.);
    }

    @Override
    public DetectedFeature[] getFeatures(String detectorCRS, String targetCRS, String modelType) {
        return new DetectedFeature[] {getFeature(detectorCRS, targetCRS, modelType)};
    }

    /**
     * The model of lit discs.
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
        return Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 6, 2, new AttributeSetDefinition[] {asd}));
    }

    /**
     * The attributes of a light cone, in the order of the values of {@link #getModelLegend(String)}.
     * @return ID, lamp x, y, z, height above the ground, lit diameter, opening angle
     */
    protected static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.ID_ATTRIBUTE, FeatureAttributes.X_ATTRIBUTE,
                FeatureAttributes.Y_ATTRIBUTE, FeatureAttributes.Z_ATTRIBUTE, FeatureAttributes.HEIGHT_ATTRIBUTE,
                FeatureAttributes.SPOTLIGHT_DIAMETER_ATTRIBUTE, FeatureAttributes.ANGLE_ATTRIBUTE};
    }

    @Override
    public Object[] getModelLegend(String modelType) {
        Object[] values = {featureID, apex.getX(), apex.getY(), apex.getZ(), getHeight(), 2 * getRadius(), fov};
        if (!DetectionFeature.modelTypeDetector(modelType)) return values;
        String[] keys = {FeatureAttributes.ID, FeatureAttributes.X, FeatureAttributes.Y, FeatureAttributes.Z,
                FeatureAttributes.HEIGHT, FeatureAttributes.SPOTLIGHT_DIAMETER, FeatureAttributes.ANGLE};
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

    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
                                       ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        points.add(SpatialPoint.create(CoordinateModel.CM_3D, apex.copy()));
        areas.add(getDisc());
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
