/*
 * Computes a true/false "lineofsight" attribute for each cloud point by testing a fixed list of
 * obstacle points along the line from the view point to that point. The view window classifier
 * first writes into the same value, and points it rejects stay false. For each remaining point,
 * any obstacle near the viewing line, on the viewer's side of the target and not close to the
 * target itself turns the value back to false. prepareFor must run before the per-point calls,
 * because it hands the reader and level on to the view window classifier, which also decides which
 * blocks and tiles are skipped.
 */
package com.torvibex.app.ext.feature_detection.line_of_sight;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.util.List;

/**
 *   Line of sight classification that checks a list of obstacle points along each viewing line.
 */

public class LineOfSightClassifier extends AttributeFormula {
	
	/** Attribute related to this formula */
	protected static PointAttribute ATTRIBUTE = new PointAttribute("lineofsight", "Is in line of sight?", 1, new AttributeValue(false));	
	
	/**
	 * Largest distance from the viewing line at which an obstacle point still blocks it; also pads
	 * the prefilter box.
	 */
	private double lineOfSightRadius;
	/**
	 * Passed to LineUtils.convertToLineDistance, and the result is compared on the same scale as
	 * the projection bound 1.0.
	 */
	private double objectThickness;

	private int pointCloudLevel;
	private PointCloudReaderMR pointCloudReader; 
	
	/**
	 * Obstacle points, scanned one by one for every cloud point that passes the view window test.
	 */
	private List<OPoint3D> points;
	private OPoint3D viewPoint;
	private ViewWindowClassifier viewWindowClassifier;
	private CRSTransform crsTransform; // Transformation within the point cloud CRS.
	
	/**
	 * Radius and thickness are copied from detector.params here, so later changes to the
	 * detector's parameters do not reach this instance.
	 */
	public LineOfSightClassifier(ViewWindowClassifier viewWindowClassifier, List<OPoint3D> points, OPoint3D viewPoint, LineOfSightDetector detector) {
		this.viewWindowClassifier = viewWindowClassifier;
		this.points = points;
		this.viewPoint = viewPoint;
		
		this.lineOfSightRadius = detector.params._lineOfSightRadius;
		this.objectThickness = detector.params._objectThickness;
		this.crsTransform = new CRSTransform(detector.POINTCLOUD_CRS, detector.POINTCLOUD_CRS);
	}	

	@Override
	public AttributeValue getDefaultAttributeValue() {
		return ATTRIBUTE.getDefaultValue();
	}

	@Override
	public void prepareFor(PointCloudReaderMR _pointCloudReader, int level) throws Exception {
		// The reader and level are also written into the view window classifier, which relies on
		// them in its own per-point and block calls.
		this.pointCloudLevel = level;
		this.pointCloudReader = _pointCloudReader;
		Message.print(LineOfSightDetector.MODULE, "Loading level "+this.pointCloudLevel+", with "+this.pointCloudReader.getBlockIndexes(this.pointCloudLevel).length+" block.");
		this.viewWindowClassifier.pointCloudLevel = level;
		this.viewWindowClassifier.pointCloudReader = _pointCloudReader;
	}

	@Override
	public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
		return this.viewWindowClassifier.isDefaultBlock(blockIndex);
	}

	@Override
	public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
		return this.viewWindowClassifier.isDefaultTile(blockIndex, tileIndex);
	}

	@Override
	public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint pc, AttributeValue value) throws Exception {
		// Resets the value to the default false first, so a value reused from the previous point
		// cannot leak into this one.
		getDefaultAttributeValue().copyTo(value);
		
		viewWindowClassifier.getFormulaValue(blockIndex, tileIndex, pc, value);
		if (!value.getBoolean())
			return; // Point is not in view window

		OPoint3D pc3d = crsTransform.pointTransform(pc.getOPoint3D());		
		OLine3D line = new OLine3D(viewPoint, pc3d, true);
		// Box spanning the two line ends, padded by the radius, is a cheap prefilter, so the
		// distance to the line is only computed for points that lie within it.
		SpatialBounds b = new SpatialBounds();		
		b.addPoint(line.getPoint0());
		b.addPoint(line.getPoint1());
		b.extendMargin(lineOfSightRadius, true);
		
		boolean isVisibleToMobileMapping = true;
		double lineDistance = LineUtils.convertToLineDistance(line, this.objectThickness);
		
		// Angle between the viewing line and a line at the target's height running from above or
		// below the view point to the target, i.e. the slope from the XY plane; e.g. view point
		// (0,0,0), target (3,0,4) gives a second line from (0,0,4) to (3,0,4), with sine 0.8.
		Double angleFromXYPlane = line.getAngle(OLine3D.fromCoordinates(new Coord3dDouble(line.getPoint0().getX(), line.getPoint0().getY(), line.getPoint1().getZ()), line.getPoint1().getCoordinate()));
		// A null angle marks the point as not visible without scanning any obstacles.
		if(angleFromXYPlane == null) {
			isVisibleToMobileMapping = false;
		}
		else {
			for (OPoint3D p : this.points) {
				// The cheap box test runs first, so getDistance is only computed for obstacles
				// inside the padded box.
				if (b.contains3D(p.getCoordinate()) && line.getDistance(p) <= lineOfSightRadius) {
					double projection = line.getProjection(p);
					// Only obstacles whose projection lies from the view point up to 1.0 minus
					// lineDistance are counted.
					if (projection >= 0.0 && projection < 1.0-lineDistance) {
						// Dividing by the sine widens the zone for shallow lines; with radius 0.05
						// and sine 0.8 this gives 0.0625, so obstacles within 0.09375 of the
						// target are not counted as blocking.
						double maxPointDist = lineOfSightRadius / Math.sin(angleFromXYPlane);
						if (line.getPoint1().getDistance(p) > 1.5*maxPointDist) {
							isVisibleToMobileMapping = false;
							// One blocking obstacle is enough, so the scan stops.
							break;
						}
					}
				}
			}
		}
		
		// Only ever lowers a true from the view window to false; it never raises a false.
		if (!isVisibleToMobileMapping)
			value.setBoolean(false);
	}
	
	@Override
	public PointAttribute getFormulaAttribute() {
		return ATTRIBUTE;
	}

	/** Only the point positions are tested. */
	@Override
	public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
		return false;
	}

	/**
	 * Returns true so point positions are read for the distance tests.
	 */
	public boolean needsGeometry() {
		return true;
	}
}
