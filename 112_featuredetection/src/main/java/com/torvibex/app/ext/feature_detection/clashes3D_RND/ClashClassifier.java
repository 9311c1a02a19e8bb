/*
 * Acts as a point-cloud formula that writes a boolean clash attribute, true for each point lying
 * near a point of one Clash. prepareFor must run first, since it stores the reader and level that
 * the block and tile tests use to fetch grid bounds. Those bounds are moved from the source to the
 * target CRS and compared with the clash bounds, so blocks and tiles away from the clash are
 * reported as default. For the rest, getFormulaValue transforms each point the same way and tests
 * it against the clash points.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

/**
 * This class allows a Clash to be used as a formula in an operation
 * that saves to selection
 *
 */
public class ClashClassifier extends AttributeFormula {
    private String sourceCrs;
    private String targetCrs;
    private int level;
    private PointCloudReaderMR reader;
    /**
     * Single-valued boolean attribute whose default, false, is the starting value for every point.
     */
    private PointAttribute attribute = new PointAttribute("clash", "", 1, new AttributeValue(false));
    private Clash clash;
    /**
     * Passed as the box size to Clash.contains, in the coordinate units of the target CRS.
     */
    private double tolerance = 0.1;

    /**
     * Marks the cloud points that belong to the given clash
     *
     * @param clash the clash whose points are marked
     * @param sourceCrs String containing de crs of the source cloud
     * @param targetCrs String containing de crs for the destination cloud
     */
    public ClashClassifier(Clash clash, String sourceCrs, String targetCrs) {
        this.clash = clash;
        this.sourceCrs = sourceCrs;
        this.targetCrs = targetCrs;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return attribute.getDefaultValue();
    }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        this.level = level;
        this.reader = reader;
        Message.print(ClashDetector.MODULE,
                "Loading level "+this.level+", with "+reader.getBlockIndexes(this.level).length
                +" block.");
    }

    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
        // A block whose transformed bounds miss the clash bounds is default, so none of its points
        // can be marked; isDefaultTile applies the same test per tile.
        SpatialBounds sb =
                (reader.getLevelBlockGrid(level)).getTileBounds(blockIndex.getGridIndex());
        sb.transformCRS(sourceCrs, targetCrs);
        if (clash.overlaps(sb)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        SpatialBounds sb =
                (reader.getLevelTileGrid(level)).getTileBounds(tileIndex.getGridIndex());
        sb.transformCRS(sourceCrs, targetCrs);
        if (clash.overlaps(sb)) {
            return false;
        }
        return true;
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint pc, AttributeValue out) throws Exception {
        // Whatever out held before is replaced by the default false, so only a point near the
        // clash ends up true.
        getDefaultAttributeValue().copyTo(out);
        Coord3dDouble pcNew = CRSTransform.transformCoordinate(pc.getCoordinate(), sourceCrs, targetCrs);
        if (clash.contains(pcNew, tolerance)) {
            out.setBoolean(true);
        }
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return attribute;
    }

    /** Only the point positions are tested. */
    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return false;
    }

    /**
     * Geometry is required because getFormulaValue reads each point's coordinate.
     */
    public boolean needsGeometry() {
        return true;
    }

    protected PointAttribute getAttribute() {
        return attribute;
    }
}
