/*
 * Builds a grid of square cells over the area's bounds, widened by the larger context window, and
 * gives each cell a rutting angle from a plane fitted to nearby points. For each cell, map reads
 * the trajectory at the cell centre, keeps points that lie in a height band relative to that
 * trajectory and inside a window aligned with it, then fits the plane. map must run before
 * getAngle or getListOfCells, because both read grid and bounds. getAngle maps a coordinate to its
 * cell and returns that cell's angle, or null when there is none.
 */
package com.torvibex.app.ext.feature_detection.rutting;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

public class GridMap {
	private SpatialArea area;
	private TrajectoryReader trajectoryReader;
	protected GridCell grid[][];
	private double cellSize;
	private List<GridCell> cellList;
        private SpatialBounds bounds;

	public GridMap(SpatialArea area, TrajectoryReader trajectoryReader) {
		this.area = area;
		this.trajectoryReader = trajectoryReader;
	}
	
	protected void map(SpatialBounds areaBounds, RuttingDetector detector, double totalProgress){
		// Cell size also sets the index scale used by getAngle, so it must stay in step with the
		// grid built below.
		cellSize = detector.params._gridCellSize;
                //Get the bounds of the area
                if(areaBounds!=null){
                    bounds = areaBounds;
                }else{
                    bounds = area.getBoundingBox();
                }
		
		//Get the rutting params
		int angleType = detector.params._angleOfInterest;
		double winParallel = detector.params._winParallel;
		double winPerpend = detector.params._winPerpend;
		int minPoints = detector.params._minNumPtsContext;
		double groundOffset = detector.params._groundOffset;
		double groundThickness = detector.params._groundThickness;
                
                SpatialBounds boundsExtended;
                if(areaBounds!=null){
                    boundsExtended = areaBounds.copy();
                }else{
                    boundsExtended = area.getBoundingBox();
                }
		// Widen by the larger of the two windows so that cells near the edge still find points for
		// their context windows.
		if(winParallel>winPerpend){
			boundsExtended.extendMargin(winParallel, false);
		}else{
			boundsExtended.extendMargin(winPerpend, false);
		}
		
		// From here bounds holds the extended box, which is the grid origin that getAngle
		// subtracts when it computes cell indices.
		bounds = boundsExtended;
		
		//Create a list with the area and with an extended margin
		List<Coord3dDouble> coordinateList = Utils.getCoordinates(detector, boundsExtended);
		
		//Number of columns and rows
		int cols = (int) Math.ceil(boundsExtended.getSizeX()/cellSize);
		int rows = (int) Math.ceil(boundsExtended.getSizeY()/cellSize);
		grid = new GridCell[rows][cols];
		
		//Check list contains coordinate for each cell
		List<Coord3dDouble> cellCoordinates = new ArrayList<>();
		for(int row=0;row<rows;row++){
                        if(row!=0){
                            // Progress is added once per row after the first. With rows=10 and
                            // totalProgress=50, that is 9 steps of 5, or 45 in total.
                            detector.updateMonitorBy(totalProgress*1.0/(rows*1.0));
                        }
			for(int col=0;col<cols;col++){
                                // A cancel returns at once, so later grid entries stay null.
                                if(detector.monitorStopOrCancel()){
                                    return;
                                }
				double x1 = boundsExtended.getMinX()+(col*cellSize);
				double x2 = boundsExtended.getMinX()+((col+1)*cellSize);
				double y1 = boundsExtended.getMinY()+(row*cellSize);
				double y2 = boundsExtended.getMinY()+((row+1)*cellSize);
				grid[row][col] = new GridCell(SpatialBounds.fromXY(x1,y1,x2,y2));
				// The trajectory segment is looked up again for each cell, using the cell's 2D
				// centre.
				OLine3D cellTrajectory = trajectoryReader.getTrajectoryOLine(grid[row][col].bounds.getCenter2D());
				cellCoordinates = collectCellPoints(grid[row][col], cellTrajectory, coordinateList, winParallel, winPerpend, groundOffset, groundThickness);
				// A cell that is skipped here keeps a null angle, which isNull and getAngle report
				// as no angle.
				if(cellCoordinates!=null && cellCoordinates.size()>=minPoints){
					if(this.area.hasOverlap(grid[row][col].bounds)){
						//Set the angle to null if the center coordinate is out of the area bounds
						if(!this.contains(grid[row][col].getCenterCoordinate())){
							grid[row][col].setBorderCell();
						}
						grid[row][col].calculateAngleAndMaxZ(cellTrajectory, cellCoordinates, angleType);
					}
				}
			}
		}
		
	}
	


	/**
	 * Returns null when the cell misses the area. Otherwise it keeps points that are inside the
	 * cell square, inside the height band, and within half of each window around the centre's
	 * projections. It also sets the cell's maxZ and averageZ. The cell-square test runs first, so
	 * the windows can only narrow the set inside the square.
	 */
	private List<Coord3dDouble> collectCellPoints(GridCell cell, OLine3D cellTrajectory,
			List<Coord3dDouble> list, double winParallel, double winPerpend, double groundOffset, double groundThickness) {
		
		//Check if overlaps with the area
		SpatialBounds cellBounds = cell.bounds;
		if(!area.hasOverlap(cellBounds))return null;
		
		//Create a line perpendicular to the main, at the center of the cell
		OPoint2D center = cell.getCenterPoint();
		OLine2D trajectory = LineUtils.to2D(cellTrajectory);
		OLine2D perpendicular = trajectory.getPerpendicular(center);
		
		//Calculate the the projections of the central point on both lines
		double trajectoryProjection = trajectory.getProjection(center);
		double perpendicularProjection = perpendicular.getProjection(center);

		//Says how much distance is visible from the cell center
		double distanceParallel = LineUtils.convertToLineDistance(cellTrajectory, winParallel*0.5);
		double distancePerpen = LineUtils.convertToLineDistance(perpendicular, winPerpend*0.5);
		
		//Get the 3D projected point of the cell center point on the trajectory line
		OPoint3D cellTrajPoint = cellTrajectory.getProjectionPoint(center.to3D(cellTrajectory.getPoint(0.5).getZ()));
		
		// Height band: with trajectory z=100, groundOffset=-1.8 and groundThickness=0.4, the band
		// is [98.0, 98.4].
		double relvZmin = cellTrajPoint.getZ() + groundOffset - (groundThickness*0.5);
		double relvZmax = cellTrajPoint.getZ() + groundOffset + (groundThickness*0.5);
		
		//Filter the coordinates list by checking if they are in the z-window
		List<Coord3dDouble> link1List = new ArrayList<>();
		for(Coord3dDouble coord:list){
			if(!cellBounds.contains2D(coord))continue;
			if(coord.getZ()<relvZmin)continue;
			if(coord.getZ()>relvZmax)continue;
			link1List.add(coord);
		}
		
		//Filter the coordinates list by checking distance in the x-y plane
		List<Coord3dDouble> cellCoordinates = new ArrayList<>();
		for(Coord3dDouble coord3d:link1List){
			OPoint2D point2d = OPoint2D.fromCoordinate(coord3d, true);
			//Check the projection on the parallel line first
			double _parallel_projection = trajectory.getProjection(point2d);
			// The negated comparisons also reject NaN projections, which a plain less-than test
			// would let through.
			if(!(_parallel_projection>=(trajectoryProjection-distanceParallel)))continue;
			if(!(_parallel_projection<=(trajectoryProjection+distanceParallel)))continue;
			//Check the projection on the perpendicular line
			double _perpendicular_projection = perpendicular.getProjection(point2d);
			if(!(_perpendicular_projection>=(perpendicularProjection-distancePerpen)))continue;
			if(!(_perpendicular_projection<=(perpendicularProjection+distancePerpen)))continue;
			cellCoordinates.add(coord3d);
		}
		
		//Set the maximum Z and the average Z
		cell.maxZ = relvZmax;
		cell.averageZ = Statistics.getAverageZ(cellCoordinates);
				
		return cellCoordinates;
	}

	protected boolean contains(Coordinate coordinate) {
		if(area.getPath().contains(coordinate.getX(), coordinate.getY()))return true;
		return false;
	}

	protected boolean hasOverlap(SpatialBounds recBounds) {
		return area.hasOverlap(recBounds);
	}

	/**
	 * floor gives the index: with minX=500, cellSize=2 and x=505.3, col = floor(2.65) = 2. It
	 * returns null for an index outside the grid, for a cell with no angle, or for a point above
	 * the cell's maxZ.
	 */
	protected Double getAngle(Coord3dDouble coord3d) {
		//Search cell index
		int _col = (int) Math.floor((coord3d.getX()-bounds.getMinX())/cellSize);
		int _row = (int) Math.floor((coord3d.getY()-bounds.getMinY())/cellSize);
		if(_col<0||_row<0)return null;
		// The column check reads grid[0], so it relies on the grid having at least one row.
		if(_row>=grid.length||_col>=grid[0].length)return null;
		if(grid[_row][_col].isNull())return null;
		if(coord3d.getZ()>grid[_row][_col].maxZ)return null;
		return grid[_row][_col].angle;
	}
	
	protected List<GridCell> getListOfCells(){
		// The flat list is built once and cached, so a later call to map does not refresh it.
		if(cellList!=null)return cellList;
		cellList = new ArrayList<>();
		for(GridCell[] row:grid){
			for(GridCell cell:row){
				cellList.add(cell);
			}
		}
		return cellList;
	}

	/**
	 * One grid square. angle stays null until a non-border cell gets a successful plane fit. maxZ
	 * and averageZ are filled by collectCellPoints.
	 */
	class GridCell{
		private SpatialBounds bounds;
		private OPoint2D centerPoint;
		private Double angle;
		private double maxZ;
		private Double averageZ;
		private boolean border;
		
		public GridCell(SpatialBounds bounds) {
			this.border = false;
			this.bounds = bounds;
			centerPoint = new OPoint2D(this.bounds.getCenterX(), this.bounds.getCenterY(), true);
		}

		/**
		 * @return the center
		 */
		protected OPoint2D getCenterPoint() {
			return centerPoint;
		}

		protected Coord2dDouble getCenterCoordinate() {
			return centerPoint.getCoordinate();
		}

		protected SpatialBounds getBounds() {
			return bounds;
		}
		
		protected Coord3dDouble getCoordinate3D(){
			// The centre is returned at the average height of the kept points, and RuttingArea
			// reports this point.
			return centerPoint.to3D(averageZ).getCoordinate();
		}

		protected void calculateAngleAndMaxZ(OLine3D cellTrajectory,
				List<Coord3dDouble> cellCoordinates, int angleType) {
			// Each early return leaves angle null. That happens for no points, a border cell, no
			// plane, or no normal.
			if(cellCoordinates==null)return;
			if(cellCoordinates.isEmpty())return;
			if(this.isBorder())return;
			
			//Fit a plane to the cellCoordinates to calculate the angle
			OPlane3D plane = PlaneFinder.getPlane(PointsUtils.toOPoints3D(cellCoordinates));
			OPoint3D planeNormal = null;
			if(plane!=null){
				planeNormal = plane.getNormal();
			}else{
				return;
			}
			if(planeNormal==null)return;
			SpatialBounds extend = PointsUtils.getBounds(cellCoordinates);
			// The reference point combines the cell's XY centre with the midpoint of the points' z
			// extent.
			Coord3dDouble centerXY = new Coord3dDouble(bounds.getCenterX(),bounds.getCenterY(),extend.getCenterZ());
			// An angleType that matches none of the three constants leaves angle unchanged.
			if(angleType==RuttingClassifier.ABSOLUTE_ANGLE)angle = TrajectoryReader.getAbsoluteAngle(centerXY, planeNormal);
			else if(angleType==RuttingClassifier.FORWARD_ANGLE)angle = TrajectoryReader.getForwardAngle(centerXY, planeNormal, cellTrajectory);
			else if(angleType==RuttingClassifier.RUTTING_ANGLE)angle = TrajectoryReader.getRuttingAngle(centerXY, planeNormal, cellTrajectory);
		}

		protected Double getAngle() {
			return angle;
		}

		protected boolean isNull() {
			if(this.angle==null)return true;
			return false;
		}

		protected void setBorderCell() {
			this.border = true;
		}
		
		protected boolean isBorder(){
			return this.border;
		}

		/**
		 * Both tests are negated, so a NaN height fails; a point at exactly maxZ passes.
		 */
		protected boolean contains3D(Coord3dDouble coord) {
			if(!bounds.contains2D(coord))return false;
			if(!(coord.getZ()<=maxZ))return false;
			return true;
		}
		
	}

}
