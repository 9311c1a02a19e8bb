/*
 * Combines two boolean formulas into their intersection. Preparation, needs and closing are
 * delegated to both sides, and the attribute of the first side is reported. For each point the
 * first side is evaluated, and the second only when the first selects it. A block or tile is
 * skipped when either side says it may be.
 */
package com.torvibex.orbitx.pointcloud.formula;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * The intersection of two selection formulas: a point is selected if both select it.
 */
public final class LogicalAnd extends AttributeFormula {

    private final AttributeFormula a;
    private final AttributeFormula b;
    /**
     * Scratch results reused for every point, so calls to getFormulaValue on one instance must not
     * overlap.
     */
    private final AttributeValue valueA = new AttributeValue();
    private final AttributeValue valueB = new AttributeValue();

    /** Combines two boolean formulas. */
    public LogicalAnd(AttributeFormula a, AttributeFormula b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public PointAttribute getFormulaAttribute() { return a.getFormulaAttribute(); }

    @Override
    public AttributeValue getDefaultAttributeValue() { return FALSE; }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        a.prepareFor(reader, level);
        b.prepareFor(reader, level);
    }

    @Override
    public boolean needsGeometry() { return a.needsGeometry() || b.needsGeometry(); }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return a.needsAttribute(attributeIndex, readAttribute) || b.needsAttribute(attributeIndex, readAttribute);
    }

    /** Default (unselected) when either side is. */
    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
        // OR is right here: if either side is false for the whole block, the intersection is false
        // for all of it too.
        return a.isDefaultBlock(blockIndex) || b.isDefaultBlock(blockIndex);
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        return a.isDefaultTile(blockIndex, tileIndex) || b.isDefaultTile(blockIndex, tileIndex);
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value)
            throws Exception {
        a.getFormulaValue(blockIndex, tileIndex, point, valueA);
        // When a is false the result is false and b is never evaluated; for example, a false and b
        // true gives false without touching b.
        if (!valueA.getBoolean()) {
            value.setBoolean(false);
            return;
        }
        b.getFormulaValue(blockIndex, tileIndex, point, valueB);
        value.setBoolean(valueB.getBoolean());
    }

    @Override
    public void close() {
        a.close();
        b.close();
    }
}
