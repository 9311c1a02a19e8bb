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

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Gives each point of the point cloud the slope angle measured at its position (an attribute
 * file), or selects the points where that angle reaches the rutting angle (a selection file). The
 * angles come from a grid map of an area or straight from the points along the trajectory.
 */
public class RuttingClassifier extends AttributeFormula {

	/** The angle across the trajectory (the slope of the rut's side). */
	public static final int RUTTING_ANGLE = 0;
	/** The angle along the trajectory. */
	public static final int FORWARD_ANGLE = 1;
	/** The angle with the horizontal. */
	public static final int ABSOLUTE_ANGLE = 2;

	public static final PointAttribute ATTR_RUTTING_ANGLE = new PointAttribute("RuttingAngle", "Angle across the trajectory (deg)", 6, angle(0f));
	public static final PointAttribute ATTR_FORWARD_ANGLE = new PointAttribute("ForwardAngle", "Angle along the trajectory (deg)", 6, angle(0f));
	public static final PointAttribute ATTR_ABSOLUTE_ANGLE = new PointAttribute("AbsoluteAngle", "Angle with the horizontal (deg)", 6, angle(0f));
	public static final PointAttribute ATTR_RUTTING_SELECTION = new PointAttribute("Rutting", "Is the point in a rut?", 1, FALSE);

	private static final AttributeValue TRUE = new AttributeValue(true);

	private final PointAttribute attribute;
	private final Function<Coord3dDouble, Double> angles;
	private final Predicate<SpatialBounds> overlaps;
	/** The rutting angle of a selection, null for an attribute of angles. */
	private final Double minAngle;
	private final RuttingDetector detector;
	private PointCloudReaderMR reader;
	private int level;

	private static AttributeValue angle(float value) {
		AttributeValue v = new AttributeValue();
		v.setFloat4(value);
		return v;
	}

	/**
	 * The angles of a grid map.
	 * @param attribute the angle attribute
	 * @param map the grid map
	 * @param detector the detector, with the point cloud and its CRS
	 */
	public RuttingClassifier(PointAttribute attribute, GridMap map, RuttingDetector detector) {
		this(attribute, map::getAngle, map::hasOverlap, null, detector);
	}

	/**
	 * The rutting points of a grid map.
	 * @param attribute the selection attribute
	 * @param map the grid map
	 * @param minAngle the rutting angle
	 * @param detector the detector
	 */
	public RuttingClassifier(PointAttribute attribute, GridMap map, double minAngle, RuttingDetector detector) {
		this(attribute, map::getAngle, map::hasOverlap, minAngle, detector);
	}

	/**
	 * The angles along the trajectory.
	 * @param attribute the angle attribute
	 * @param reader the reader of an area along the trajectory
	 * @param detector the detector
	 */
	public RuttingClassifier(PointAttribute attribute, SingleTrajectoryReader reader, RuttingDetector detector) {
		this(attribute, reader::getAngle, reader::hasOverlap, null, detector);
	}

	/**
	 * The rutting points along the trajectory.
	 * @param attribute the selection attribute
	 * @param reader the reader of an area along the trajectory
	 * @param minAngle the rutting angle
	 * @param detector the detector
	 */
	public RuttingClassifier(PointAttribute attribute, SingleTrajectoryReader reader, double minAngle, RuttingDetector detector) {
		this(attribute, reader::getAngle, reader::hasOverlap, minAngle, detector);
	}

	private RuttingClassifier(PointAttribute attribute, Function<Coord3dDouble, Double> angles, Predicate<SpatialBounds> overlaps,
			Double minAngle, RuttingDetector detector) {
		this.attribute = attribute;
		this.angles = angles;
		this.overlaps = overlaps;
		this.minAngle = minAngle;
		this.detector = detector;
	}

	@Override
	public PointAttribute getFormulaAttribute() {
		return attribute;
	}

	@Override
	public AttributeValue getDefaultAttributeValue() {
		return attribute.getDefaultValue() != null ? attribute.getDefaultValue() : (minAngle != null ? FALSE : angle(0f));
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

	/** Blocks away from the area keep the default. */
	@Override
	public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
		SpatialBounds bounds = reader.getLevelBlockGrid(level).getTileBounds(blockIndex.getGridIndex());
		bounds.transformCRS(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
		return !overlaps.test(bounds);
	}

	@Override
	public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
		SpatialBounds bounds = reader.getLevelTileGrid(level).getTileBounds(tileIndex.getGridIndex());
		bounds.transformCRS(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
		return !overlaps.test(bounds);
	}

	@Override
	public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value)
			throws Exception {
		getDefaultAttributeValue().copyTo(value);
		Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
		Double angle = angles.apply(c);
		if (angle == null || angle.isNaN()) return;
		if (minAngle == null) {
			value.setFloat4(angle.floatValue());
		} else if (angle >= minAngle) {
			TRUE.copyTo(value);
		}
	}
}
