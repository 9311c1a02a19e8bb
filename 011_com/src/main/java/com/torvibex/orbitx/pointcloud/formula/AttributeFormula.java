package com.torvibex.orbitx.pointcloud.formula;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * A formula that computes the value of one attribute for each point of a multi-resolution point
 * cloud, level by level. Writers call prepareFor for each level, then for each block and tile may
 * skip the evaluation when the formula says all its points take the default value, and else call
 * getFormulaValue for each point, read with the geometry and attributes the formula needs.
 */
public abstract class AttributeFormula {

    /** The boolean value false, the default value of selection formulas. */
    public static final AttributeValue FALSE = AttributeValue.FALSE;

    /** The attribute the formula computes. */
    public abstract PointAttribute getFormulaAttribute();

    /** The value of points for which the formula computes nothing else. */
    public abstract AttributeValue getDefaultAttributeValue();

    /** Prepares the formula for the points of a level of the reader. */
    public abstract void prepareFor(PointCloudReaderMR reader, int level) throws Exception;

    /** True if the formula needs the point positions. */
    public abstract boolean needsGeometry();

    /** True if the formula needs the values of the given attribute of the reader. */
    public abstract boolean needsAttribute(int attributeIndex, PointAttribute readAttribute);

    /** True if all points of the block take the default value. */
    public abstract boolean isDefaultBlock(BlockIndex blockIndex) throws Exception;

    /** True if all points of the tile take the default value. */
    public abstract boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception;

    /** Computes the value of a point into the given value. */
    public abstract void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point,
                                         AttributeValue value) throws Exception;

    /** True if the formula computes a boolean (a selection). */
    public boolean isBoolean() {
        return getFormulaAttribute().getType() == 1;
    }

    /** Releases the resources of the formula; formulas that hold files or readers override it. */
    public void close() {
        // The base formula holds no resources.
    }
}
