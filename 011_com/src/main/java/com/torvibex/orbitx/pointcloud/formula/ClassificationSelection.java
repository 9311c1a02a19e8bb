/*
 * Builds a boolean selection attribute that is true for points whose classification equals one
 * code, and writes it as a selection file of an OPC file. createSelectionFile hands a new formula
 * to the OPC writer, which prepares it per level and then evaluates every point, because no block
 * or tile is ever reported as default. Only the classification attribute is requested, and no
 * geometry.
 */
package com.torvibex.orbitx.pointcloud.formula;

import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

/**
 * Selects the points of one classification code.
 */
public final class ClassificationSelection extends AttributeFormula {

    /** The selection attribute. */
    private static final PointAttribute SELECTION = new PointAttribute("Selection", "", 1, FALSE);

    /** The selected classification code. */
    private final int classCode;

    private ClassificationSelection(int classCode) {
        this.classCode = classCode;
    }

    /**
     * Writes a selection file of an OPC file that selects the points of a classification code.
     *
     * @return null when written, else the error code of the writer.
     */
    public static Code createSelectionFile(String pointCloudFileName, Integer classCode, String selectionFileName,
                                           ProgressMonitor monitor) throws Exception {
        // A null classCode fails when it is unboxed here, before any file is touched.
        ClassificationSelection formula = new ClassificationSelection(classCode);
        try {
            return OPCFile.createSelectionFile(pointCloudFileName, selectionFileName, SELECTION, formula, monitor);
        } finally {
            // Closed in finally so that a failing write still closes the formula.
            formula.close();
        }
    }

    @Override
    public PointAttribute getFormulaAttribute() { return SELECTION; }

    @Override
    public AttributeValue getDefaultAttributeValue() { return FALSE; }

    /** Checks that the point cloud has classifications (they are read with each point). */
    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        // When the attribute list has no classification, the whole write fails at the first level
        // instead of selecting nothing.
        if (!PointAttribute.hasAttributeName(reader.getPointAttributes(), StandardAttributes.CLASSIFICATION.getName())) {
            throw new IllegalArgumentException("ClassificationSelection : The point cloud '" + reader.getFileName()
                                               + "' has no classification");
        }
    }

    @Override
    public boolean needsGeometry() { return false; }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return readAttribute.hasName(StandardAttributes.CLASSIFICATION.getName());
    }

    /**
     * No block or tile can be ruled out without reading classifications, so every point is
     * evaluated.
     */
    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) { return false; }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) { return false; }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) {
        AttributeValue classification = point.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
        // A missing or empty classification counts as unselected; otherwise the integer value is
        // compared, so with code 2 a point of class 2 gets true and one of class 6 gets false.
        value.setBoolean(classification != null && !classification.isEmpty() && classification.asInt() == classCode);
    }
}
