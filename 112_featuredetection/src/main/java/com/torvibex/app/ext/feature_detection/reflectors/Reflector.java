package com.torvibex.app.ext.feature_detection.reflectors;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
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

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A detected reflector: the middle of its bright points, the side of the line it is on, its
 * offset from the line and its mean intensity.
 */
public class Reflector implements DetectionFeature.I_DetectionFeature {

    /** The side of a reflector left of the line. */
    public static final String LEFT = "left";
    /** The side of a reflector right of the line. */
    public static final String RIGHT = "right";

    private int featureID;
    private final Coord3dDouble position;
    private final String side;
    private final double offset;
    private final double intensity;
    private final int pointsCount;

    /**
     * @param position the middle of the bright points, in the detector CRS
     * @param side {@link #LEFT} or {@link #RIGHT}
     * @param offset the distance from the line (m)
     * @param intensity the mean intensity of the bright points
     * @param pointsCount the bright points
     */
    public Reflector(Coord3dDouble position, String side, double offset, double intensity, int pointsCount) {
        this.position = position;
        this.side = side;
        this.offset = offset;
        this.intensity = intensity;
        this.pointsCount = pointsCount;
    }

    /** @return the position, in the detector CRS */
    protected Coord3dDouble getPosition() {
        return position;
    }

    /** @return the side of the line */
    protected String getSide() {
        return side;
    }

    @Override
    public DetectedFeature getFeature(String detectorCRS, String targetCRS, String modelType) {
        Model model = getModel(modelType);
        AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, getModelLegend(modelType), true);
        SpatialPoint point = SpatialPoint.create(CoordinateModel.CM_3D, position.copy());
        SpatialInformationObject object = SpatialInformationObject.create(featureID, point.transformCRS(detectorCRS, targetCRS), attributes);
        return new DetectedFeature(model.getDefinition(), targetCRS, object, new TreeMap<String, Object>(), 100.);
    }

    @Override
    public DetectedFeature[] getFeatures(String detectorCRS, String targetCRS, String modelType) {
        return new DetectedFeature[] {getFeature(detectorCRS, targetCRS, modelType)};
    }

    /**
     * The model of reflector points.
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
        return Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[] {asd}));
    }

    /**
     * The attributes of a reflector, in the order of the values of {@link #getModelLegend(String)}.
     * @return ID, position (side), distance from the line, mean intensity, points count
     */
    protected static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.ID_ATTRIBUTE, FeatureAttributes.POSITION_ATTRIBUTE,
                FeatureAttributes.DISTANCE_ATTRIBUTE, FeatureAttributes.INTENSITY_AVERAGE_ATTRIBUTE,
                FeatureAttributes.POINTS_COUNT_ATTRIBUTE};
    }

    @Override
    public Object[] getModelLegend(String modelType) {
        Object[] values = {featureID, side, offset, intensity, pointsCount};
        if (!DetectionFeature.modelTypeDetector(modelType)) return values;
        String[] keys = {FeatureAttributes.ID, FeatureAttributes.POSITION, FeatureAttributes.DISTANCE,
                FeatureAttributes.INTENSITY_AVERAGE, FeatureAttributes.POINTS_COUNT};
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
        points.add(SpatialPoint.create(CoordinateModel.CM_3D, position.copy()));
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
