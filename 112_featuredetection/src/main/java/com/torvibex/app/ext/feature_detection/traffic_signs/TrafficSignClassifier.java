package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.util.List;

/**
 * Selects the points of a detected sign: the points within the bounds of its feature points (grown
 * by a margin) and close to its vertical plane, within a point cloud selection when one is given.
 */
public class TrafficSignClassifier extends AttributeFormula {

    /** The margin around the sign and the distance from its plane (m). */
    protected static final double MARGIN = 0.05;

    private final PointAttribute attribute;
    private final VerticalPlane plane;
    private final SpatialBounds bounds;
    private final String pointCloudCRS;
    private final String detectorCRS;
    private AttributeFormula selection;
    private final AttributeValue selectionValue = new AttributeValue();
    private final CloudPoint scratch = new CloudPoint();

    /**
     * @param attribute the selection attribute written
     * @param sign the sign, in the detector CRS
     * @param selectionPath a selection file (.ops) that limits the points, or null
     * @param pointCloudCRS the CRS of the point cloud
     * @param detectorCRS the CRS of the sign
     */
    public TrafficSignClassifier(PointAttribute attribute, TrafficSign sign, String selectionPath, String pointCloudCRS, String detectorCRS) {
        this.attribute = attribute;
        this.plane = sign.getVerticalPlane();
        List<CloudPoint> points = sign.getPoints();
        this.bounds = new SpatialBounds();
        for (CloudPoint p : points) bounds.addXYZ(p.getX(), p.getY(), p.getZ());
        if (!bounds.isInvalid()) bounds.extendMargin(MARGIN, true);
        this.pointCloudCRS = pointCloudCRS;
        this.detectorCRS = detectorCRS;
        if (selectionPath != null) {
            try {
                selection = OPCFile.openSelectionFile(selectionPath);
            } catch (Exception ex) {
                Message.printError(TrafficSignDetector.MODULE, ex, "Failed to open the selection '" + selectionPath + "'");
            }
        }
    }

    /**
     * @param c a coordinate in the detector CRS
     * @return true for a point of the sign
     */
    protected boolean isSignPoint(Coord3dDouble c) {
        if (bounds.isInvalid() || !bounds.contains3D(c)) return false;
        scratch.setX(c.getX());
        scratch.setY(c.getY());
        scratch.setZ(c.getZ());
        return plane.distanceTo(scratch) <= MARGIN;
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return attribute;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return FALSE;
    }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        if (selection != null) selection.prepareFor(reader, level);
    }

    @Override
    public boolean needsGeometry() {
        return true;
    }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return selection != null && selection.needsAttribute(attributeIndex, readAttribute);
    }

    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
        return bounds.isInvalid() || (selection != null && selection.isDefaultBlock(blockIndex));
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        return bounds.isInvalid() || (selection != null && selection.isDefaultTile(blockIndex, tileIndex));
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) throws Exception {
        Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS);
        boolean inside = isSignPoint(c);
        if (inside && selection != null) {
            selection.getFormulaValue(blockIndex, tileIndex, point, selectionValue);
            inside = selectionValue.getBoolean();
        }
        value.setBoolean(inside);
    }

    /** Closes the selection file that limits the points. */
    public void closePointCloudSelectionFormula() {
        if (selection != null) selection.close();
        selection = null;
    }

    @Override
    public void close() {
        closePointCloudSelectionFormula();
    }
}
