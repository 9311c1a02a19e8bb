/*
 * Inverts a boolean formula for each point, passing preparation, needs and closing through to it
 * and reporting its attribute. It never lets a block or tile be skipped. Instead, it takes a
 * shortcut per point when the inner tile is known to be all false.
 */
package com.torvibex.orbitx.pointcloud.formula;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * The complement of a selection formula: a point is selected if the formula doesn't select it.
 */
public final class LogicalNot extends AttributeFormula {

    private final AttributeFormula a;
    private final AttributeValue valueA = new AttributeValue();

    /** Inverts a boolean formula. */
    public LogicalNot(AttributeFormula a) {
        this.a = a;
    }

    @Override
    public PointAttribute getFormulaAttribute() { return a.getFormulaAttribute(); }

    @Override
    public AttributeValue getDefaultAttributeValue() { return FALSE; }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        a.prepareFor(reader, level);
    }

    @Override
    public boolean needsGeometry() { return a.needsGeometry(); }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return a.needsAttribute(attributeIndex, readAttribute);
    }

    /** A block the formula leaves unselected is fully selected here, so never default. */
    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) { return false; }

    /**
     * Same reason for tiles: an inner tile that is all false is all true here, not default.
     */
    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) { return false; }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value)
            throws Exception {
        // The inner tile is known to be all false, so the point is true without evaluating the
        // inner formula.
        if (a.isDefaultTile(blockIndex, tileIndex)) {
            value.setBoolean(true);
            return;
        }
        a.getFormulaValue(blockIndex, tileIndex, point, valueA);
        // Otherwise the inner value is flipped: a point the inner formula selects becomes false,
        // and one it rejects becomes true.
        value.setBoolean(!valueA.getBoolean());
    }

    @Override
    public void close() {
        a.close();
    }
}
