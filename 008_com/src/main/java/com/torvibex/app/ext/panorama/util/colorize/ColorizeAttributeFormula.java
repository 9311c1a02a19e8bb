package com.torvibex.app.ext.panorama.util.colorize;

import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * Attribute formula giving the color of each point from the photos, to write the colors to an
 * attribute file of the point cloud.
 */
public final class ColorizeAttributeFormula extends AttributeFormula {

	/** Color of a point the photos don't color. */
	public static final AttributeValue DEFAULT_COLOR = AttributeValue.createColor(0);

	// The colorizer
	private final ColorizePointCloud colorizer;

	// Are the photos looked up by GPS time?
	private final boolean useTimestamps;

	/**
	 * Constructor.
	 *
	 * @param colorizer     colorizer giving the color of a point
	 * @param useTimestamps the photos are looked up by the GPS time of the points
	 */
	public ColorizeAttributeFormula(final ColorizePointCloud colorizer, final boolean useTimestamps) {
		super();
		this.colorizer = colorizer;
		this.useTimestamps = useTimestamps;
	}

	@Override
	public PointAttribute getFormulaAttribute() {
		return StandardAttributes.COLOR;
	}

	@Override
	public AttributeValue getDefaultAttributeValue() {
		return DEFAULT_COLOR;
	}

	@Override
	public void prepareFor(final PointCloudReaderMR reader, final int level) throws Exception {
	}

	@Override
	public boolean needsGeometry() {
		return true;
	}

	/**
	 * The GPS time is needed when photos are looked up by time; no other attribute is.
	 */
	@Override
	public boolean needsAttribute(final int attributeIndex, final PointAttribute readAttribute) {
		return useTimestamps && readAttribute.getName().equalsIgnoreCase(StandardAttributes.GPS_TIME.getName());
	}

	@Override
	public boolean isDefaultBlock(final BlockIndex blockIndex) throws Exception {
		return false;
	}

	@Override
	public boolean isDefaultTile(final BlockIndex blockIndex, final TileIndex tileIndex) throws Exception {
		return false;
	}

	@Override
	public void getFormulaValue(final BlockIndex blockIndex, final TileIndex tileIndex, final CloudPoint point,
			final AttributeValue value) throws Exception {
		colorizer.calculateColor(point);
		value.setColor(point.getColor());
	}
}
