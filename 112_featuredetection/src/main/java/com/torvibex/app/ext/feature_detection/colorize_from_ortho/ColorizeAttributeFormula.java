/*
 * Fills a color attribute file for an existing point cloud, one point at a time. Each point it is
 * asked about goes to the shared creator, which writes the ortho pixel color under that point into
 * the point. The formula then copies that color into the output value. It asks for point
 * coordinates but reads no stored attribute, and it marks no block or tile as all-default, so
 * every point is looked up in the ortho.
 */
package com.torvibex.app.ext.feature_detection.colorize_from_ortho;

import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * Attribute formula computing the point color from the ortho photo.
 */
final class ColorizeAttributeFormula extends AttributeFormula {

	/**
	 * Packed color 0 is created once and returned as the default value by every instance.
	 */
	public final static AttributeValue DEFAULT_COLOR = AttributeValue.createColor(0);

	private ColorizedPointCloudCreator creator;

	
	// ___________________________________________________
	// construction
	
	ColorizeAttributeFormula(ColorizedPointCloudCreator creator) {
		super();
		
		// getFormulaValue depends on the transform and ortho holder that the creator's doAction
		// sets up. Without them, each lookup throws inside the creator and is only logged.
		this.creator = creator;
	}

	
	// ___________________________________________________
	// AttributeFormula overrides

	@Override
	public final void close() {
		super.close();
	}

	public final PointAttribute getFormulaAttribute() {
		return StandardAttributes.COLOR;
	}

	@Override
	public final AttributeValue getDefaultAttributeValue() {
		return DEFAULT_COLOR;
	}

	@Override
	public final void prepareFor(PointCloudReaderMR reader, int numThreads) throws Exception {
	}

	public final boolean needsGeometry() {
		// Coordinates are needed to find the ortho pixel under each point.
		return true;
	}

	public final boolean needsAttribute(int id,PointAttribute attr) {
		System.out.println("NEED ATTRIBUTE? '" + attr.getName() + "'");
		System.out.println("is time? " + (attr.getName().equalsIgnoreCase(StandardAttributes.GPS_TIME.getName())));
		// Always false, so no stored attribute is loaded for the formula; the two print lines only
		// log each query.
		return false;
	}

	/**
	 * False for every block and for every tile below, so each point is evaluated instead of being
	 * filled with DEFAULT_COLOR.
	 */
	@Override
	public final boolean isDefaultBlock(BlockIndex index) throws Exception {
		return false;
	}

	@Override
	public final boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
		return false;
	}

	@Override
	public final void getFormulaValue(BlockIndex blkind, TileIndex tilind, CloudPoint point, AttributeValue value) throws Exception {
		// The call recolors the point in place. Points that fall outside the ortho keep their
		// existing color, and that color is what gets copied here.
		creator.getColorFromOrtho(point);
		value.setColor(point.getColor());
	}


}
