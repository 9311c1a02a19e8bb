package com.torvibex.app.ext.feature_detection.pole_attachments;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A pole found at a given point, with its attachments: its foot and top (detector CRS), its
 * radius and the attachments found around it.
 */
public class PoleObject {

    public static final AttributeDefinition HEIGHT_ATTRIBUTE = new AttributeDefinition("Height", null, 7, null);
    public static final AttributeDefinition ATTACHMENTS_ATTRIBUTE = new AttributeDefinition("Attachments", null, 4, null);

    private final Coord3dDouble bottom;
    private final Coord3dDouble top;
    private final double radius;
    private final String detectorCRS;
    private final List<Attachment> attachments = new ArrayList<Attachment>();
    private int featureId = 1;

    /**
     * @param bottom the foot of the pole (detector CRS)
     * @param top the top of the pole (detector CRS)
     * @param radius the radius of the pole
     * @param detectorCRS the CRS of the pole
     */
    public PoleObject(Coord3dDouble bottom, Coord3dDouble top, double radius, String detectorCRS) {
        this.bottom = bottom;
        this.top = top;
        this.radius = radius;
        this.detectorCRS = detectorCRS;
    }

    /** @return the attributes of a pole feature */
    public static AttributeDefinition[] getAttributesToAdd() {
        return new AttributeDefinition[] { HEIGHT_ATTRIBUTE, ATTACHMENTS_ATTRIBUTE };
    }

    /**
     * The model of the pole features.
     * @param polesModel a model to use, or null for the standard one
     * @param modelType the kind of model
     * @return the model (a new, empty one when none is given)
     */
    public static Model getModel(Model polesModel, String modelType) {
        if (polesModel != null)
            return Model.create(polesModel.getDefinition());
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(FeatureAttributes.ID_ATTRIBUTE);
        for (AttributeDefinition d : getAttributesToAdd())
            set.add(d);
        return Model.create(ModelDefinition.create(1L, "Poles", CoordinateModel.CM_3D, 1, ModelDefinition.POINT, new AttributeSetDefinition[] { set }));
    }

    public void setFeatureID(int featureId) {
        this.featureId = featureId;
    }

    /** @param attachment an attachment of the pole */
    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    /** @return the attachments of the pole */
    public List<Attachment> getAttachments() {
        return attachments;
    }

    public int getNumberOfAttachments() {
        return attachments.size();
    }

    /** @return the foot of the pole, in the detector CRS */
    public CRSCoordinate getBottomCoordinate() {
        return bottom == null ? null : new CRSCoordinate(detectorCRS, bottom);
    }

    /** @return the top of the pole, in the detector CRS */
    public CRSCoordinate getTopCoordinate() {
        return top == null ? null : new CRSCoordinate(detectorCRS, top);
    }

    /** @return the height of the pole */
    public double getHeight() {
        return top.getZ() - bottom.getZ();
    }

    /**
     * The pole as a feature: a point at its foot with its height and number of attachments.
     * @param model the model of the poles, or null
     * @param sourceCRS the CRS of the pole
     * @param targetCRS the CRS of the feature
     * @param modelType the kind of model
     * @return the feature
     */
    public DetectedFeature getFeature(Model model, String sourceCRS, String targetCRS, String modelType) {
        Model poles = getModel(model, modelType);
        AttributeSetDefinition set = poles.getDefinition().getAttributeSet(0);
        Object[] values = new Object[set.size()];
        for (int i = 0; i < values.length; i++) {
            AttributeDefinition d = set.get(i);
            if (d == FeatureAttributes.ID_ATTRIBUTE)
                values[i] = featureId;
            else if (d == HEIGHT_ATTRIBUTE)
                values[i] = getHeight();
            else if (d == ATTACHMENTS_ATTRIBUTE)
                values[i] = attachments.size();
        }
        SpatialPoint point = SpatialPoint.create(CoordinateModel.CM_3D, CRSTransform.transformCoordinate(bottom, sourceCRS, targetCRS));
        SpatialInformationObject object = SpatialInformationObject.create(featureId, point, AttributeSet.create(set, featureId, values, false));
        TreeMap<String, Object> properties = new TreeMap<String, Object>();
        properties.put("poleattachments.is_attachment", false);
        return new DetectedFeature(poles.getDefinition(), targetCRS, object, properties, 100);
    }

    /**
     * The attachments as features.
     * @param sourceCRS the CRS of the pole
     * @param targetCRS the CRS of the features
     * @param modelType the kind of model
     * @return one feature an attachment
     */
    public List<DetectedFeature> getAttachmentFeatures(String sourceCRS, String targetCRS, String modelType) {
        List<DetectedFeature> features = new ArrayList<DetectedFeature>();
        for (Attachment attachment : attachments)
            features.add(attachment.getFeature(sourceCRS, targetCRS, modelType));
        return features;
    }

    /** @return true when a point (detector CRS) belongs to the pole or one of its attachments */
    public boolean contains(Coord3dDouble c) {
        if (c.getZ() >= bottom.getZ() - radius && c.getZ() <= top.getZ() + radius
                && Math.hypot(c.getX() - bottom.getX(), c.getY() - bottom.getY()) <= radius)
            return true;
        for (Attachment attachment : attachments)
            if (attachment.getBounds().contains3D(c))
                return true;
        return false;
    }

    /**
     * Writes the selection of the points of the pole and its attachments.
     * @param targetSelection the selection file (.ops)
     * @param pointCloudPath the point cloud
     * @param detector the detection that found the pole (for the CRSs)
     */
    public void getSelection(String targetSelection, String pointCloudPath, Detector detector) {
        final String pointCloudCRS = detector.getPointCloudCRS();
        PointAttribute attribute = new PointAttribute("Pole", "Points of a pole and its attachments", 1, AttributeValue.FALSE);
        AttributeFormula formula = new AttributeFormula() {
            public PointAttribute getFormulaAttribute() {
                return attribute;
            }

            public AttributeValue getDefaultAttributeValue() {
                return FALSE;
            }

            public void prepareFor(PointCloudReaderMR reader, int level) {
            }

            public boolean needsGeometry() {
                return true;
            }

            public boolean needsAttribute(int index, PointAttribute readAttribute) {
                return false;
            }

            public boolean isDefaultBlock(BlockIndex block) {
                return false;
            }

            public boolean isDefaultTile(BlockIndex block, TileIndex tile) {
                return false;
            }

            public void getFormulaValue(BlockIndex block, TileIndex tile, CloudPoint point, AttributeValue value) {
                value.setBoolean(contains(CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS)));
            }
        };
        try {
            OPCFile.createSelectionFile(pointCloudPath, targetSelection, attribute, formula, null);
        } catch (Exception ex) {
            Message.printError(AttachmentsDetector.logTag, ex, "Failed to write the selection '" + targetSelection + "'");
        }
    }
}
