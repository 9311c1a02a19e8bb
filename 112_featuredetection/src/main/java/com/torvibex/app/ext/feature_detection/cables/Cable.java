/*
 * Turns a detected cable into a 3D line feature with its attributes for the detection results. The
 * cable holds one or more axis pieces and a detection quality. getFeature builds a model from
 * getModel, fills its attributes with the values of getModelLegend, and places each piece's axis
 * points as one part of a path moved from the detector CRS to the target CRS. The feature ID stays
 * 0 until setFeatureID is called, so it should be set before getFeature or getModelLegend read it.
 */
package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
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
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A detected cable: its pieces ({@link PPCable}) and the quality of the detection, the share of
 * its stretches found clear of other points.
 */
public class Cable implements DetectionFeature.I_DetectionFeature {

    /**
     * Written both into the spatial object and, as the first legend value, into the attributes.
     */
    private int featureID;
    /**
     * The constructor adds the first piece, so the list is never empty and getFirstPPCable always
     * has an element. getPPCables returns this list itself, so changes through it change the line
     * and the legend.
     */
    private final List<PPCable> pieces = new ArrayList<>();
    private final double quality;

    /**
     * @param piece the first piece of the cable
     * @param quality the quality of the detection (0 to 100)
     */
    public Cable(PPCable piece, double quality) {
        pieces.add(piece);
        this.quality = quality;
    }

    /** @return the feature type of cables, also the type of cable attachments of poles */
    public static String getFeatureType() {
        return DetectorManager.FEATURETYPE_CABLE;
    }

    /** @return the first piece of the cable */
    public PPCable getFirstPPCable() {
        return pieces.get(0);
    }

    /** @return every piece of the cable */
    protected List<PPCable> getPPCables() {
        return pieces;
    }

    /**
     * Each piece becomes its own part of one 3D path. The coordinates are copies, so the path
     * shares no coordinate objects with the pieces' points.
     */
    private SpatialLine getLine() {
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (PPCable piece : pieces) {
            List<CloudPoint> points = piece.getPoints();
            Coordinate[] coordinates = new Coordinate[points.size()];
            for (int i = 0; i < coordinates.length; i++) coordinates[i] = points.get(i).getCoordinate().copy();
            path.addPart(SPart.fromCoordinates(coordinates, false));
        }
        return new SpatialLine(path);
    }

    @Override
    public DetectedFeature getFeature(String detectorCRS, String targetCRS, String modelType) {
        Model model = getModel(modelType);
        // The attribute values come from getModelLegend, so their order must match the attribute
        // definitions that getModel puts in the set.
        AttributeSet attributes = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, getModelLegend(modelType), true);
        SpatialInformationObject object = SpatialInformationObject.create(featureID, getLine().transformCRS(detectorCRS, targetCRS), attributes);
        // No extra result values are attached; the quality of the detection goes with the feature.
        return new DetectedFeature(model.getDefinition(), targetCRS, object, new TreeMap<String, Object>(), quality);
    }

    @Override
    public DetectedFeature[] getFeatures(String detectorCRS, String targetCRS, String modelType) {
        return new DetectedFeature[] {getFeature(detectorCRS, targetCRS, modelType)};
    }

    /**
     * The model of cable lines.
     * @param modelType the model type
     * @return the model
     */
    protected static Model getModel(String modelType) {
        AttributeSetDefinition asd;
        // Detector model types use the shared detection attribute set. Other model types get a set
        // built from getAttributeDefinitionList.
        if (DetectionFeature.modelTypeDetector(modelType)) {
            asd = DetectionAttributes.getAttributeSetDefinition();
        } else {
            asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            for (AttributeDefinition ad : getAttributeDefinitionList()) asd.add(ad);
        }
        return Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 5, 1, new AttributeSetDefinition[] {asd}));
    }

    /**
     * The attributes of a cable, in the order of the values of {@link #getModelLegend(String)}.
     * @return ID, length, lowest Z, points count, quality
     */
    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.ID_ATTRIBUTE, FeatureAttributes.LENGTH_ATTRIBUTE,
                FeatureAttributes.Z_MINIMUM_ATTRIBUTE, FeatureAttributes.POINTS_COUNT_ATTRIBUTE, CableDetector.ATTRIBUTE_QUALITY};
    }

    @Override
    public Object[] getModelLegend(String modelType) {
        // zMin starts as NaN so that the first point sets it. It stays NaN when no piece has
        // points.
        double length = 0, zMin = Double.NaN;
        int count = 0;
        for (PPCable piece : pieces) {
            length += piece.getLength();
            // The count sums the cable points each piece was built from, not its axis points.
            count += piece.getCablePointsCount();
            for (CloudPoint p : piece.getPoints()) {
                if (Double.isNaN(zMin) || p.getZ() < zMin) zMin = p.getZ();
            }
        }
        // For example, feature 3 with pieces of 10.0 m and 2.5 m, lowest point 8.2 and 40 points
        // gives {3, 12.5, 8.2, 40, quality}.
        Object[] values = {featureID, length, zMin, count, quality};
        // Non-detector model types take the raw values in attribute order.
        if (!DetectionFeature.modelTypeDetector(modelType)) return values;
        String[] keys = {FeatureAttributes.ID, FeatureAttributes.LENGTH, FeatureAttributes.Z_MINIMUM,
                FeatureAttributes.POINTS_COUNT, CableDetector.ATTRIBUTE_QUALITY.getName()};
        List<String> fds = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // Each key is paired with its field name and the text of the value at the same index. A
        // quality of 87.5 becomes the text "87.5".
        for (int i = 0; i < keys.length; i++) {
            fds.add(DetectionAttributes.getFD(keys[i]));
            texts.add(String.valueOf(values[i]));
        }
        return new Object[] {DetectionFeature.createFeatureLegend(fds, texts)};
    }

    @Override
    public Object[] getModelLegend(String modelType, int featureID) {
        // The featureID argument is ignored; the legend always uses this cable's own ID.
        return getModelLegend(modelType);
    }

    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
                                       ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        // The intermediate line stays in the detector CRS, unlike the feature line, which is moved
        // to the target CRS.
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
