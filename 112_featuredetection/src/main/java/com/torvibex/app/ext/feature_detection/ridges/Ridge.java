package com.torvibex.app.ext.feature_detection.ridges;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A traced ridge: the line of its highest points (detector CRS), with the share of the tracing
 * steps that found the ridge as its quality.
 */
public class Ridge {

    public static final AttributeDefinition ATTRIBUTE_LENGTH = new AttributeDefinition("Length", null, 7, null);

    private final List<Coord3dDouble> vertices;
    private final double quality;
    private int featureID;

    /**
     * @param vertices the ridge points in order (detector CRS)
     * @param quality the share of the steps that found the ridge (0..1)
     */
    public Ridge(List<Coord3dDouble> vertices, double quality) {
        this.vertices = vertices;
        this.quality = quality;
    }

    /** @return the attributes of a ridge feature */
    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] { RidgeDetector.ATTRIBUTE_QUALITY, ATTRIBUTE_LENGTH };
    }

    public void setFeatureID(int featureID) {
        this.featureID = featureID;
    }

    public int getFeatureID() {
        return featureID;
    }

    /** @return the ridge points (detector CRS) */
    public List<Coord3dDouble> getVertices() {
        return vertices;
    }

    /** @return the quality, 0..1 */
    public double getQuality() {
        return quality;
    }

    /** @return the 3D length of the ridge */
    public double getLength() {
        double length = 0;
        for (int i = 1; i < vertices.size(); i++)
            length += CoordinateUtils.distance3D(vertices.get(i), vertices.get(i - 1));
        return length;
    }

    /** @return the ridge as a line in the detector CRS */
    public SpatialLine getLine() {
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(vertices.get(0));
        for (int i = 1; i < vertices.size(); i++)
            path.lineTo(vertices.get(i));
        return new SpatialLine(path);
    }

    /**
     * The ridge as a detected feature.
     * @param detectorCRS the CRS of the ridge
     * @param targetCRS the CRS of the feature
     * @param modelType the kind of model (DetectionFeature.MODEL_TYPE_*), kept as a property
     * @return the feature: a 3D line with its quality and length
     */
    public DetectedFeature getFeature(String detectorCRS, String targetCRS, String modelType) {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        for (AttributeDefinition d : getAttributeDefinitionList())
            set.add(d);
        ModelDefinition model = ModelDefinition.create(1L, "Ridges", CoordinateModel.CM_3D, 5, ModelDefinition.LINE,
                new AttributeSetDefinition[] { set });
        SpatialLine line = getLine().transformCRS(detectorCRS, targetCRS);
        SpatialInformationObject object = SpatialInformationObject.create(featureID, line,
                AttributeSet.create(set, featureID, new Object[] { quality * 100.0, getLength() }, false));
        TreeMap<String, Object> properties = new TreeMap<String, Object>();
        properties.put("model_type", modelType);
        return new DetectedFeature(model, targetCRS, object, properties, quality * 100.0);
    }

    /** Adds the ridge line and its points to the intermediate results (detector CRS). */
    public void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
            ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        if (vertices.size() >= 2)
            lines.add(getLine());
        for (Coord3dDouble c : vertices)
            points.add(SpatialPoint.create(CoordinateModel.CM_3D, c));
    }
}
