package com.torvibex.app.ext.feature_detection.line_of_sight;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.awt.geom.Area;
import java.awt.geom.Path2D;

/**
 * Point cloud formula flagging points that fall inside one view's window and field of view.
 */
public class ViewWindowClassifier extends AttributeFormula{

	/** Attribute identifying whether a point is in the view window */
	protected static PointAttribute ATTRIBUTE = new PointAttribute("viewWin", "Is in view window?", 1, new AttributeValue(false));
	/** Point cloud reader */
	protected PointCloudReaderMR pointCloudReader;
	/** Level being read */
	protected int pointCloudLevel;
	/** Transform from the point cloud CRS to the detector CRS */
	private CRSTransform transform;
	/** Area representing the view window */
	private Area windowArea;
	/** Bounding box of the window */
	private SpatialBounds bounds;
	/** Line found from the direction of the view */
	private OLine3D line;
	/** The plane used when not using the distance from the line */
	private OPlane3D plane;
	/** Whether to use the distance from the line-of-sight or not */
	private boolean useDistance;
	/** FOV width (degrees) */
	private double fovWidth;
	/** FOV height (degrees) */
	private double fovHeight;
	
	public ViewWindowClassifier(SpatialArea geometry,ViewPosition view,OLine3D line,OPlane3D plane,boolean useDistance,LineOfSightDetector creator){
		// generate area
		Coordinate[] co = geometry.listCoordinates();
		// Only X and Y are used; closePath closes the ring even when the last coordinate does not
		// repeat the first. At least one coordinate is needed.
		Path2D.Double path = new Path2D.Double();
		Coord2dDouble first = new Coord2dDouble(co[0].getX(),co[0].getY());
		path.moveTo(first.getX(), first.getY());
		for(int i=1;i<co.length;i++){
			path.lineTo(co[i].getX(), co[i].getY());
		}
		path.closePath();
		this.windowArea = new Area(path);
		// generate transform
		this.transform = new CRSTransform(creator.POINTCLOUD_CRS,creator.DETECTOR_CRS);
		// transform bounds
		this.bounds = geometry.getBoundingBox();
		// These bounds are tested against tile bounds and raw point coordinates in the point cloud
		// CRS, while windowArea is tested in detector coordinates.
		this.bounds.transform(this.transform, true);
		// save line
		this.line = line;
		this.plane = plane;
		// save distance parameters
		this.useDistance = useDistance;
		// save fov size
		this.fovWidth = view.getFOVWidth();
		this.fovHeight = view.getFOVHeight();
	}
	
	@Override
	public AttributeValue getDefaultAttributeValue() {
		return ATTRIBUTE.getDefaultValue();
	}

	@Override
	public void prepareFor(PointCloudReaderMR pointCloudReader, int pointCloudLevel) throws Exception {
		this.pointCloudLevel = pointCloudLevel;
		this.pointCloudReader = pointCloudReader;
		Message.print(LineOfSightDetector.MODULE,"Loading level " +
				this.pointCloudLevel + ", with "+
				this.pointCloudReader.getBlockIndexes(this.pointCloudLevel).length + " block.");
	}

	@Override
	public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
		SpatialBounds tileBounds = this.pointCloudReader.getLevelBlockGrid(this.pointCloudLevel)
				.getTileBounds(blockIndex.getGridIndex());
		// if the block doesn't intersect the bounds, ignore it
		if(this.bounds.hasOverlap2D(tileBounds)){
			// Only blocks whose 2D extent overlaps the window bounds return false.
			return false;
		}
		return true;
	}

	@Override
	public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
		SpatialBounds tileBounds = this.pointCloudReader.getLevelTileGrid(this.pointCloudLevel)
				.getTileBounds(tileIndex.getGridIndex());
		// if the tile doesn't intersect the bounds, ignore it
		if(this.bounds.hasOverlap2D(tileBounds)){
			return false;
		}
		return true;
	}

	@Override
	public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex,CloudPoint point, AttributeValue value) throws Exception {
		// Reset first so every early return below leaves the flag false.
		getDefaultAttributeValue().copyTo(value);
		// check overlap
		if(!this.bounds.contains2D(point.getCoordinate())){
			return;
		}
		// transform point into detector coordinates
		OPoint3D pt = this.transform.pointTransform(point.getOPoint3D());
		// check inside area
		if(!this.windowArea.contains(pt.getX(), pt.getY())){
			return;
		}
		// now from the line, we find the point where we are using for the 
		// distance and FOV widths. If using the absolute distance, then we
		// check whether the point is within this distance from the line
		double proj = this.line.getProjection(pt);
		// determine distance from line
		double dist = LineUtils.convertFromLineDistance(line, proj);
		// calculate FOV width at this point
		double maxWidth = dist * Math.tan(0.5 * Math.toRadians(this.fovWidth));
		// Distance mode compares the radial distance with the width half-angle only, so fovHeight
		// plays no part.
		if(this.useDistance){
			// if the difference is less than the FOV size
			if(this.line.getDistance(pt)<=maxWidth){
				value.setBoolean(true);
			}
			return;
		}
		// determine FOV height at this point
		double maxHeight = dist * Math.tan(0.5 * Math.toRadians(this.fovHeight));
		// get 2D projection on plane normal to line-of-sight
		OPoint3D linePt = this.line.getPoint(proj);
		OPoint3D convLine = PlaneUtils.convertToPlanePoint(this.plane, linePt);
		OPoint3D convPt = PlaneUtils.convertToPlanePoint(this.plane, pt);
		// determine differences between this point and the target
		if(Math.abs(convLine.getX()-convPt.getX())>maxWidth){
			return;
		}
		if(Math.abs(convLine.getY()-convPt.getY())>maxHeight){
			return;
		}
		// then this is within range
		value.setBoolean(true);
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
