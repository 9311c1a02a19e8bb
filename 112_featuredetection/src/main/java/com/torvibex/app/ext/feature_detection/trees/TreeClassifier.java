package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * Selects the points of one detected tree (its trunk cylinder and its crown, see Tree.contains),
 * within a point cloud selection when one is given.
 */
public class TreeClassifier extends AttributeFormula {

    private static final PointAttribute ATTRIBUTE = new PointAttribute("Tree", "Points of a tree", 1, AttributeValue.FALSE);

    private final Tree tree;
    private final String detectorCRS;
    private final String pointCloudCRS;
    private AttributeFormula selection;
    private final AttributeValue selectionValue = new AttributeValue();

    /**
     * @param tree the tree, with its geometry in the detector CRS
     * @param selectionPath a selection file (.ops) that limits the points, or null
     * @param detectorCRS the CRS of the tree
     * @param pointCloudCRS the CRS of the point cloud
     * @throws Exception when the selection file cannot be opened
     */
    public TreeClassifier(Tree tree, String selectionPath, String detectorCRS, String pointCloudCRS) throws Exception {
        this.tree = tree;
        this.detectorCRS = detectorCRS;
        this.pointCloudCRS = pointCloudCRS;
        this.selection = selectionPath == null ? null : OPCFile.openSelectionFile(selectionPath);
    }

    /** @return the selection attribute that this classifier writes */
    public PointAttribute getAttribute() {
        return ATTRIBUTE;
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
        return selection != null && selection.isDefaultBlock(blockIndex);
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        return selection != null && selection.isDefaultTile(blockIndex, tileIndex);
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) throws Exception {
        Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS);
        boolean inside = tree.contains(c);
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
