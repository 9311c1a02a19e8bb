/*
 * Computes the same "lineofsight" attribute, but asks a depth image whether each point is visible.
 * The view window classifier first writes into the value, and points outside it keep the default
 * false. For points inside, the point's 3D distance from the view point is passed with its
 * coordinate to DepthImage.isVisible, whose answer becomes the value. prepareFor must run before
 * the per-point calls, as it passes the reader and level to the view window classifier.
 */
package com.torvibex.app.ext.feature_detection.line_of_sight;

import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

/**
 *  Calculate the visibility of a point from the view point using a depth image.
 */

public class LineOfSightClassifier2 extends AttributeFormula {
	
	protected static PointAttribute ATTRIBUTE = new PointAttribute("lineofsight", "Is in line of sight?", 1, new AttributeValue(false));	
	
	private double lineOfSightRadius;
	private double objectThickness;

	private int pointCloudLevel;
	private PointCloudReaderMR pointCloudReader; 
	
	private ViewWindowClassifier viewWindowClassifier;
	private CRSTransform crsTransform; // Transformation within the point cloud CRS.
	private OPoint3D viewPoint;
	/**
	 * Supplies the visibility answer for each point, given its coordinate and its distance from
	 * the view point.
	 */
	private DepthImage depthImage;
	
	public LineOfSightClassifier2(ViewWindowClassifier viewWindowClassifier, DepthImage depthImage, OPoint3D viewPoint, LineOfSightDetector detector) {
		this.viewWindowClassifier = viewWindowClassifier;
		this.viewPoint = viewPoint;
		this.depthImage = depthImage;
		this.lineOfSightRadius = detector.params._lineOfSightRadius;
		// Radius is raised to at least 0.2, so the default 0.05 from Params becomes 0.2 here.
		if (this.lineOfSightRadius < 0.2)
			this.lineOfSightRadius = 0.2;
		this.objectThickness = detector.params._objectThickness;
		this.crsTransform = new CRSTransform(detector.POINTCLOUD_CRS, detector.POINTCLOUD_CRS);
	}	

	@Override
	public AttributeValue getDefaultAttributeValue() {
		return ATTRIBUTE.getDefaultValue();
	}

	@Override
	public void prepareFor(PointCloudReaderMR _pointCloudReader, int level) throws Exception {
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
		// Starts from false so a reused value does not carry the previous point's result.
		getDefaultAttributeValue().copyTo(value);
		
		viewWindowClassifier.getFormulaValue(blockIndex, tileIndex, pc, value);
		if (!value.getBoolean())
			return; // Point is not in view window

		// Transforms the raw coordinate, not an OPoint3D, because the distance and depth test both
		// take coordinates.
		Coord3dDouble pc3d = this.crsTransform.transform(pc.getCoordinate());		
		double distViewerToLim = CoordinateUtils.distance3D(this.viewPoint.getCoordinate(), pc3d);
		boolean visibleFromViewer = this.depthImage.isVisible(pc3d, distViewerToLim);

		// Overwrites the true left by the view window with the depth image result, so this line
		// can set either true or false.
		value.setBoolean(visibleFromViewer);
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

	public boolean needsGeometry() {
		return true;
	}
}
