package com.torvibex.app.ext.feature_detection.guardrail;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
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
 * A detected guardrail: the 3D line along the top of the rail, with its mean height above the
 * ground and the number of rail points it was built from.
 */
public class Guardrail implements DetectionFeature.I_DetectionFeature {

    private int featureID;

    /** The top of the rail, in the detector CRS, in driving order. */
    private final List<Coord3dDouble> topLine;

    /** The mean height of the top above the ground (m). */
    private final double height;

    /** The rail points the line was built from. */
    private final int pointsCount;

    /**
     * @param topLine the top of the rail, in the detector CRS
     * @param height the mean height of the top above the ground
     * @param pointsCount the rail points the line was built from
     */
    public Guardrail(List<Coord3dDouble> topLine, double height, int pointsCount) {
        this.topLine = topLine;
        this.height = height;
        this.pointsCount = pointsCount;
    }

    /** @return true when the rail has no line (fewer than two vertices) */
    protected boolean isNull() {
        return topLine == null || topLine.size() < 2;
    }

    /** @return the length of the rail in 3D (m) */
    protected double getLength() {
        double length = 0;
        for (int i = 1; topLine != null && i < topLine.size(); i++) {
            length += CoordinateUtils.distance3D(topLine.get(i - 1), topLine.get(i));
        }
        return length;
    }

    /** @return the mean height of the top above the ground (m) */
    protected double getHeight() {
        return height;
    }

    private SpatialLine getLine() {
        return new SpatialLine(SPath.fromPart(SPart.fromCoordinates(topLine.toArray(new Coordinate[topLine.size()]), false)));
    }

    @Override
    public DetectedFeature getFeature(String detectorCRS, String targetCRS, String modelType) {
        if (isNull()) return null;
        Model model = getModel(modelType);
        AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, getModelLegend(modelType), true);
        SpatialInformationObject object = SpatialInformationObject.create(featureID, getLine().transformCRS(detectorCRS, targetCRS), attributes);
        return new DetectedFeature(model.getDefinition(), targetCRS, object, new TreeMap<String, Object>(), 100.);
    }

    @Override
    public DetectedFeature[] getFeatures(String detectorCRS, String targetCRS, String modelType) {
        DetectedFeature feature = getFeature(detectorCRS, targetCRS, modelType);
        if (feature == null) return new DetectedFeature[0];
        return new DetectedFeature[] {feature};
    }

    /**
     * The model of guardrail lines: the detection attribute set for the detector model type, the
     * attributes of {@link #getAttributeDefinitionList()} otherwise.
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
     * The attributes of a guardrail, in the order of the values of {@link #getModelLegend(String)}.
     * @return ID, length, height, lowest and highest Z, points count
     */
    protected static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.ID_ATTRIBUTE, FeatureAttributes.LENGTH_ATTRIBUTE,
                FeatureAttributes.HEIGHT_ATTRIBUTE, FeatureAttributes.Z_MINIMUM_ATTRIBUTE,
                FeatureAttributes.Z_MAXIMUM_ATTRIBUTE, FeatureAttributes.POINTS_COUNT_ATTRIBUTE};
    }

    @Override
    public Object[] getModelLegend(String modelType) {
        double zMin = Double.NaN, zMax = Double.NaN;
        for (Coord3dDouble c : topLine) {
            if (Double.isNaN(zMin) || c.getZ() < zMin) zMin = c.getZ();
            if (Double.isNaN(zMax) || c.getZ() > zMax) zMax = c.getZ();
        }
        Object[] values = {featureID, getLength(), height, zMin, zMax, pointsCount};
        if (!DetectionFeature.modelTypeDetector(modelType)) return values;
        /* One legend holding every value. */
        String[] keys = {FeatureAttributes.ID, FeatureAttributes.LENGTH, FeatureAttributes.HEIGHT,
                FeatureAttributes.Z_MINIMUM, FeatureAttributes.Z_MAXIMUM, FeatureAttributes.POINTS_COUNT};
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
        if (isNull()) return;
        lines.add(getLine());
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
