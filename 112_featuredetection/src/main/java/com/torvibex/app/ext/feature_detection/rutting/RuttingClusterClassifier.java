/*
 * Marks each point of the point cloud with TRUE when the cluster places it in one of its cells,
 * and with FALSE otherwise. prepareFor must run first, because the block and tile tests read the
 * stored reader and level. Those tests convert each block or tile's bounds from the point cloud
 * CRS to the detector CRS. Where cluster.overlaps finds no overlap, the whole block or tile takes
 * the default FALSE without checking its points one by one. The points that remain are converted
 * the same way and tested with isClusterPoint. Only point geometry is used; no existing attribute
 * is read.
 */
package com.torvibex.app.ext.feature_detection.rutting;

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

/**
 * Selects the points of the point cloud that belong to a rutting cluster (lie in one of its grid
 * cells).
 */
public class RuttingClusterClassifier extends AttributeFormula {

	/**
	 * Shared by all instances and copied into values, never handed out; FALSE comes from the
	 * superclass.
	 */
	private static final AttributeValue TRUE = new AttributeValue(true);
	/**
	 * Each instance builds its own one-byte attribute whose default is FALSE.
	 */
	private final PointAttribute attribute = new PointAttribute("RuttingCluster", "Is the point in the rutting cluster?", 1, FALSE);

	private final RuttingCluster cluster;
	private final String pointCloudCRS;
	private final String detectorCRS;
	/**
	 * Set by prepareFor; until it runs, the block and tile tests have no grid to read.
	 */
	private PointCloudReaderMR reader;
	private int level;

	/**
	 * @param cluster the cluster
	 * @param pointCloudCRS the CRS of the point cloud
	 * @param detectorCRS the CRS of the cluster
	 */
	public RuttingClusterClassifier(RuttingCluster cluster, String pointCloudCRS, String detectorCRS) {
		this.cluster = cluster;
		this.pointCloudCRS = pointCloudCRS;
		this.detectorCRS = detectorCRS;
	}

	/** @return the selection attribute */
	protected PointAttribute getAttribute() {
		return attribute;
	}

	@Override
	public PointAttribute getFormulaAttribute() {
		return attribute;
	}

	@Override
	public AttributeValue getDefaultAttributeValue() {
		// Matches the attribute's default, so blocks skipped as default and points outside the
		// cluster hold the same value.
		return FALSE;
	}

	@Override
	public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
		this.reader = reader;
		this.level = level;
	}

	@Override
	public boolean needsGeometry() {
		return true;
	}

	@Override
	public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
		return false;
	}

	@Override
	public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
		// The bounds are converted in place into the cluster's CRS before the overlap test.
		SpatialBounds bounds = reader.getLevelBlockGrid(level).getTileBounds(blockIndex.getGridIndex());
		bounds.transformCRS(pointCloudCRS, detectorCRS);
		return !cluster.overlaps(bounds);
	}

	@Override
	public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
		SpatialBounds bounds = reader.getLevelTileGrid(level).getTileBounds(tileIndex.getGridIndex());
		bounds.transformCRS(pointCloudCRS, detectorCRS);
		return !cluster.overlaps(bounds);
	}

	@Override
	public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value)
			throws Exception {
		// Every point is converted to the cluster's CRS, and TRUE or FALSE is always written, so
		// no value from an earlier point remains.
		Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS);
		(cluster.isClusterPoint(c) ? TRUE : FALSE).copyTo(value);
	}
}
