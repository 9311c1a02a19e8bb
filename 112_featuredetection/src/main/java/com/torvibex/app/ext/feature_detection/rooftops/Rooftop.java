package com.torvibex.app.ext.feature_detection.rooftops;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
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
 * A detected rooftop: its outline as a 3D area at the heights of the roof, with its plan area,
 * its lowest and highest point, its height above the ground and the points it was found from.
 */
public class Rooftop implements DetectionFeature.I_DetectionFeature {

    private int featureID;
    private final SpatialArea outline;
    private final double area;
    private final double zMin;
    private final double zMax;
    private final double height;
    private final int pointsCount;

    /**
     * @param outline the outline, in the detector CRS
     * @param area the plan area of the roof (m²)
     * @param zMin the lowest roof height
     * @param zMax the highest roof height
     * @param height the height of the highest roof point above the ground (m)
     * @param pointsCount the roof points
     */
    public Rooftop(SpatialArea outline, double area, double zMin, double zMax, double height, int pointsCount) {
        this.outline = outline;
        this.area = area;
        this.zMin = zMin;
        this.zMax = zMax;
        this.height = height;
        this.pointsCount = pointsCount;
    }

    /** @return the outline, in the detector CRS */
    protected SpatialArea getOutline() {
        return outline;
    }

    /** @return the plan area (m²) */
    protected double getArea() {
        return area;
    }

    /** @return the height of the roof above the ground (m) */
    protected double getHeight() {
        return height;
    }

    @Override
    public DetectedFeature getFeature(String detectorCRS, String targetCRS, String modelType) {
        Model model = getModel(modelType);
        AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, getModelLegend(modelType), true);
        SpatialInformationObject object = SpatialInformationObject.create(featureID, outline.transformCRS(detectorCRS, targetCRS), attributes);
        return new DetectedFeature(model.getDefinition(), targetCRS, object, new TreeMap<String, Object>(), 100.);
    }

    @Override
    public DetectedFeature[] getFeatures(String detectorCRS, String targetCRS, String modelType) {
        return new DetectedFeature[] {getFeature(detectorCRS, targetCRS, modelType)};
    }

    /**
     * The model of rooftop areas.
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
     * The attributes of a rooftop, in the order of the values of {@link #getModelLegend(String)}.
     * @return ID, area, lowest and highest Z, height above the ground, points count
     */
    protected static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.ID_ATTRIBUTE, FeatureAttributes.AREA_ATTRIBUTE,
                FeatureAttributes.Z_MINIMUM_ATTRIBUTE, FeatureAttributes.Z_MAXIMUM_ATTRIBUTE,
                FeatureAttributes.HEIGHT_ATTRIBUTE, FeatureAttributes.POINTS_COUNT_ATTRIBUTE};
    }

    @Override
    public Object[] getModelLegend(String modelType) {
        Object[] values = {featureID, area, zMin, zMax, height, pointsCount};
        if (!DetectionFeature.modelTypeDetector(modelType)) return values;
        String[] keys = {FeatureAttributes.ID, FeatureAttributes.AREA, FeatureAttributes.Z_MINIMUM,
                FeatureAttributes.Z_MAXIMUM, FeatureAttributes.HEIGHT, FeatureAttributes.POINTS_COUNT};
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
        areas.add(outline);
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
