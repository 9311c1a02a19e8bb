package com.torvibex.app.ext.feature_detection.poles;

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

/**
 * Selects the points of one detected pole: the points within the pole's bounds (widened by a
 * margin in plan), within a point cloud selection when one is given.
 */
public class PoleClassifier extends AttributeFormula {

    /** The selection attribute of the pole points. */
    public static final PointAttribute ATTRIBUTE = new PointAttribute("Pole", "Points of a pole", 1, AttributeValue.FALSE);

    /** The margin in plan around the pole's bounds (m). */
    public static double MARGIN = 0.05;

    private final SpatialBounds bounds;
    private final String pointCloudCRS;
    private final String detectorCRS;
    private AttributeFormula selection;
    private final AttributeValue selectionValue = new AttributeValue();

    /**
     * @param pole the pole, with its points in the detector CRS
     * @param selectionPath a selection file (.ops) that limits the points, or null
     * @param pointCloudCRS the CRS of the point cloud
     * @param detectorCRS the CRS of the pole
     */
    public PoleClassifier(Pole pole, String selectionPath, String pointCloudCRS, String detectorCRS) {
        this.bounds = Utils.getBounds(pole.getCoordinates());
        if (!bounds.isInvalid())
            bounds.extendMargin(MARGIN, false);
        this.pointCloudCRS = pointCloudCRS;
        this.detectorCRS = detectorCRS;
        if (selectionPath != null) {
            try {
                selection = OPCFile.openSelectionFile(selectionPath);
            } catch (Exception ex) {
                Message.printError(PoleDetector.MODULE, ex, "Failed to open the selection '" + selectionPath + "'");
            }
        }
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return ATTRIBUTE;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return FALSE;
    }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        if (selection != null)
            selection.prepareFor(reader, level);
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
        boolean inside = bounds.contains2D(c) && c.getZ() >= bounds.getMinZ() && c.getZ() <= bounds.getMaxZ();
        if (inside && selection != null) {
            selection.getFormulaValue(blockIndex, tileIndex, point, selectionValue);
            inside = selectionValue.getBoolean();
        }
        value.setBoolean(inside);
    }

    /** Closes the selection file that limits the points. */
    public void closePointCloudSelectionFormula() {
        if (selection != null)
            selection.close();
        selection = null;
    }

    @Override
    public void close() {
        closePointCloudSelectionFormula();
    }
}
