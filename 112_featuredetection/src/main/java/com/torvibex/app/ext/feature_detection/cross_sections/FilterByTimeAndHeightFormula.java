package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * Selects the points of a section selection that also pass the time filter and the height filter
 * (each when given). The height filter works in the detector's CRS, so points are moved there
 * from the point cloud's CRS first.
 */
public class FilterByTimeAndHeightFormula extends AttributeFormula {

	private static final AttributeValue TRUE = new AttributeValue(true);
	private final PointAttribute attribute = new PointAttribute("sectionFiltered", "Does the point pass the section filters?", 1, FALSE);

	private final AttributeFormula section;
	private final TimeFilter timeFilter;
	private final HeightFilter heightFilter;
	private final String detectorCRS;
	private final String pointCloudCRS;

	/**
	 * @param section the selection of the section's points, null for all points
	 * @param timeFilter the time filter, null for none
	 * @param heightFilter the height filter, null for none
	 * @param detectorCRS the CRS of the height filter
	 * @param pointCloudCRS the CRS of the point cloud
	 */
	public FilterByTimeAndHeightFormula(AttributeFormula section, TimeFilter timeFilter, HeightFilter heightFilter,
			String detectorCRS, String pointCloudCRS) {
		this.section = section;
		this.timeFilter = timeFilter;
		this.heightFilter = heightFilter;
		this.detectorCRS = detectorCRS;
		this.pointCloudCRS = pointCloudCRS;
	}

	/** The selection attribute of the formula. */
	protected PointAttribute getAttribute() {
		return attribute;
	}

	@Override
	public PointAttribute getFormulaAttribute() {
		return attribute;
	}

	@Override
	public AttributeValue getDefaultAttributeValue() {
		return FALSE;
	}

	@Override
	public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
		if (section != null) section.prepareFor(reader, level);
	}

	@Override
	public boolean needsGeometry() {
		return true;
	}

	/** The GPS time for the time filter, and what the section selection reads. */
	@Override
	public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
		if (timeFilter != null && StandardAttributes.GPS_TIME.getName().equals(readAttribute.getName())) return true;
		return section != null && section.needsAttribute(attributeIndex, readAttribute);
	}

	@Override
	public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
		return section != null && section.getDefaultAttributeValue().same(FALSE) && section.isDefaultBlock(blockIndex);
	}

	@Override
	public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
		return section != null && section.getDefaultAttributeValue().same(FALSE) && section.isDefaultTile(blockIndex, tileIndex);
	}

	@Override
	public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value)
			throws Exception {
		/* Step: the section selection. */
		if (section != null) {
			section.getFormulaValue(blockIndex, tileIndex, point, value);
			if (!value.getBoolean()) return;
		}
		/* Step: the filters. */
		boolean keep = timeFilter == null || timeFilter.checkPointTime(point);
		if (keep && heightFilter != null) {
			Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS);
			keep = heightFilter.checkCoordinate(c);
		}
		(keep ? TRUE : FALSE).copyTo(value);
	}
}
