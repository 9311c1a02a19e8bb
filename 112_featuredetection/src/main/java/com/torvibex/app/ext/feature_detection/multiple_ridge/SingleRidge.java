package com.torvibex.app.ext.feature_detection.multiple_ridge;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;

import java.util.List;
import java.util.TreeMap;

/**
 * One line of a multiple ridge, as a feature: its points (detector CRS), its number within the
 * ridge and its length.
 */
public class SingleRidge {

    public static final AttributeDefinition ATTRIBUTE_LINE = new AttributeDefinition("Line", null, 4, null);
    public static final AttributeDefinition ATTRIBUTE_LENGTH = new AttributeDefinition("Length", null, 7, null);

    private final List<Coord3dDouble> vertices;
    private final int lineIndex;
    private int featureID;

    /**
     * @param vertices the points of the line (detector CRS)
     * @param lineIndex the number of the line within the ridge (from 1, across the ridge)
     */
    public SingleRidge(List<Coord3dDouble> vertices, int lineIndex) {
        this.vertices = vertices;
        this.lineIndex = lineIndex;
    }

    /** @return the attributes of a line feature */
    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] { ATTRIBUTE_LINE, ATTRIBUTE_LENGTH };
    }

    public void setFeatureID(int featureID) {
        this.featureID = featureID;
    }

    public int getFeatureID() {
        return featureID;
    }

    /** @return the 3D length of the line */
    public double getLength() {
        double length = 0;
        for (int i = 1; i < vertices.size(); i++)
            length += CoordinateUtils.distance3D(vertices.get(i), vertices.get(i - 1));
        return length;
    }

    /**
     * @param detectorCRS the CRS of the line
     * @param targetCRS the CRS of the feature
     * @param modelType the kind of model, kept as a property
     * @return the line as a feature
     */
    public DetectedFeature getFeature(String detectorCRS, String targetCRS, String modelType) {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        for (AttributeDefinition d : getAttributeDefinitionList())
            set.add(d);
        ModelDefinition model = ModelDefinition.create(1L, "Multiple ridges", CoordinateModel.CM_3D, 5, ModelDefinition.LINE,
                new AttributeSetDefinition[] { set });
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(vertices.get(0));
        for (int i = 1; i < vertices.size(); i++)
            path.lineTo(vertices.get(i));
        SpatialLine line = new SpatialLine(path).transformCRS(detectorCRS, targetCRS);
        SpatialInformationObject object = SpatialInformationObject.create(featureID, line,
                AttributeSet.create(set, featureID, new Object[] { lineIndex, getLength() }, false));
        TreeMap<String, Object> properties = new TreeMap<String, Object>();
        properties.put("model_type", modelType);
        return new DetectedFeature(model, targetCRS, object, properties, 100.0);
    }
}
