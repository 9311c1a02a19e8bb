package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * Selects the points of a point cloud inside a fence (in plan); without a fence every point is
 * selected.
 */
public final class FenceFormula extends AttributeFormula {

	private static final AttributeValue TRUE = new AttributeValue(true);
	private static final PointAttribute ATTRIBUTE = new PointAttribute("fence", "Is the point inside the fence?", 1, FALSE);

	/** The fence in the CRS of the point cloud, null for none. */
	private final SPath fence;
	private final SpatialBounds fenceBounds;
	private PointCloudReaderMR reader;
	private int level;

	/**
	 * @param fenceArea the fence, null for none
	 * @param fenceCRS the CRS of the fence
	 * @param pointCloudCRS the CRS of the point cloud
	 */
	public FenceFormula(SpatialArea fenceArea, String fenceCRS, String pointCloudCRS) {
		if (fenceArea == null) {
			fence = null;
			fenceBounds = null;
		} else {
			fence = fenceArea.transformCRS(fenceCRS, pointCloudCRS).getPath();
			fenceBounds = fence.addBounds(new SpatialBounds());
		}
	}

	@Override
	public PointAttribute getFormulaAttribute() {
		return ATTRIBUTE;
	}

	@Override
	public AttributeValue getDefaultAttributeValue() {
		return fence == null ? TRUE : FALSE;
	}

	@Override
	public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
		this.reader = reader;
		this.level = level;
	}

	@Override
	public boolean needsGeometry() {
		return fence != null;
	}

	@Override
	public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
		return false;
	}

	/** Blocks that miss the fence bounds keep the default. */
	@Override
	public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
		if (fence == null) return true;
		SpatialBounds bounds = reader.getLevelBlockGrid(level).getTileBounds(blockIndex.getGridIndex());
		return !overlaps2D(bounds);
	}

	@Override
	public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
		if (fence == null) return true;
		SpatialBounds bounds = reader.getLevelTileGrid(level).getTileBounds(tileIndex.getGridIndex());
		return !overlaps2D(bounds);
	}

	private boolean overlaps2D(SpatialBounds bounds) {
		return bounds.getMinX() <= fenceBounds.getMaxX() && bounds.getMaxX() >= fenceBounds.getMinX()
				&& bounds.getMinY() <= fenceBounds.getMaxY() && bounds.getMaxY() >= fenceBounds.getMinY();
	}

	@Override
	public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value)
			throws Exception {
		if (fence == null || fence.contains(point.getX(), point.getY())) {
			TRUE.copyTo(value);
		} else {
			FALSE.copyTo(value);
		}
	}
}
