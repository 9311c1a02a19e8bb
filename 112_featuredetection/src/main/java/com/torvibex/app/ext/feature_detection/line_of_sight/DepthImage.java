package com.torvibex.app.ext.feature_detection.line_of_sight;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small depth image on the form of a raw array. 
 * 
 *
 */
public class DepthImage {

	//plane used to project the points
	private OPlane3D plane;
	
	//plane bounds (2D, Z=0) of the image
	private SpatialBounds bounds;
	
	//size of a single pixel on X-axis
	private double pixelSizeX;
	
	//size of a single pixel on Y-axis
	private double pixelSizeY;	
	
	//a 100x100 matrix of depth values
	private double depths[][];
	
	//enables the debug output files of createDepth
	private static final boolean DEBUG_OUTPUT = false;

	/**
	 * Constructor for depth image.
	 * 
	 * @param plane
	 * @param bounds
	 * @param pixelSizeX
	 * @param pixelSizeY
	 * @param depths
	 */
	public DepthImage(OPlane3D plane, SpatialBounds bounds, double pixelSizeX,
			double pixelSizeY, double[][] depths) {
		// The depths array is kept by reference, so later changes to it by the caller show up in
		// isVisible.
		this.plane = plane;
		this.bounds = bounds;
		this.pixelSizeX = pixelSizeX;
		this.pixelSizeY = pixelSizeY;
		this.depths = depths;
	}
	
	/**
	 * Return true if the point defined by the given coordinate at the given distance
	 * is closer than the stored depth of its pixel. False instead.
	 * 
	 * @return
	 */
	protected boolean isVisible(Coord3dDouble coordinate, double distance){
		//get the coordinate on the projection plane
		Coord3dDouble planeCoordinate = PlaneUtils.convertToPlaneCoordinate(this.plane, coordinate);
		
		//pixel indices of the projected coordinate
		int i = Math.min((int) Math.floor((planeCoordinate.getX() - this.bounds.getMinX()) / this.pixelSizeX), 99);
		// i and j are only valid in 0..99, so the coordinate must project inside the bounds used
		// at construction; otherwise the array access throws. Example: pixel size 0.5 and a plane
		// X of minX + 12.3 give i = floor(24.6) = 24, the cell centred at minX + 12.25.
		int j = Math.min((int) Math.floor((planeCoordinate.getY() - this.bounds.getMinY()) / this.pixelSizeY), 99);
		
		System.out.println(" [is visible] distance = " + distance);
		System.out.println(" [is visible] distance depth = " + this.depths[i][j]);
		
		//test if the point is visible
		if (distance < this.depths[i][j]){
			return true;
		}
				
		return false;
	}
	
	/**
	 *  Create a depth image for the given plane, path, view location and list of points as input. 
	 *  The object thickness of the detector is used to calculate the 
	 *  distance of the object to the target from where the line has been created.
	 *  
	 * @param plane
	 * @param path
	 * @param origin
	 * @param points
	 * @param detector
	 * @return
	 */
	protected static DepthImage createDepthSAVE(OPlane3D plane, SPath path,
			 Coord3dDouble origin, List<OPoint3D> points, LineOfSightDetector detector){
		
		// Unlike createDepth, this version applies the configured radius with no 0.2 floor, both
		// to the box margin and to the point search.
		double objectThickness = detector.params._objectThickness;
		double radius = detector.params._lineOfSightRadius;
		
		//create a poly on the plane from the given input
		Coordinate cs[] = path.listCoordinates();
		Coord3dDouble cds[] = new Coord3dDouble[cs.length];
		SpatialBounds bounds = new SpatialBounds();
		for (int i = 0 ; i < cs.length ; i++){
			Coord3dDouble cp = PlaneUtils.convertToPlaneCoordinate(plane, (Coord3dDouble) cs[i]);
			bounds.addCoordinate(cp);
			cds[i] = cp;
		}
		SPath planePath = SPath.fromPart(SPart.fromCoordinates(cds, true));
		
		
		// create the depth image, we will always create a 100x100 array of double
		double pixelSizeX = bounds.getSizeX() / 100;
		double pixelSizeY = bounds.getSizeY() / 100;
		
		System.out.println(" **** pixel size x = " + pixelSizeX);
		System.out.println(" **** pixel size y = " + pixelSizeY);		
		
		List<SpatialLine> lines = new ArrayList<SpatialLine>();
		List<Coordinate> coords = new ArrayList<Coordinate>();
		
		//test
		Coord3dDouble testv = new Coord3dDouble(616690.9512900515, 4850401.817639812, 158.85260472632945);
		Coord3dDouble testpv = PlaneUtils.convertToPlaneCoordinate(plane, testv);
		Coord3dDouble testOnPlane = PlaneUtils.convertFromPlaneCoordinate(plane, new Coord3dDouble(testpv.getX(), testpv.getY(), 0));
		FileUtils.printCoordinates(Arrays.asList(testOnPlane), 
				"D:\\DEV\\69 line of sight\\1.1\\toronto0\\result1\\debug_test.ovf",
				detector.DETECTOR_CRS, null);
		int ai = (int) Math.floor((testpv.getX() - bounds.getMinX()) / pixelSizeX);
		int aj = (int) Math.floor((testpv.getY() - bounds.getMinY()) / pixelSizeY);
		System.out.println(" ***** TEST i = " + ai);
		System.out.println(" ***** TEST j = " + aj);
		
		double depths[][] = new double[100][];
		for (int i = 0 ; i < 100 ; i++){
			System.out.println(" *** for i " + i);
			if (depths[i] == null){
				depths[i] = new double[100];
			}
			for (int j = 0 ; j < 100 ; j++){
				
				//create the cell using the pixel size
				double z = 0;
				double cellx = bounds.getMinX() + (pixelSizeX * 0.5) + (i * pixelSizeX);
				double celly = bounds.getMinY() + (pixelSizeY * 0.5) + (j * pixelSizeY);
				Coord3dDouble cell = new Coord3dDouble(cellx, celly, z);
				
				if (planePath.contains(cell.getX(), cell.getY())){
					
					//create the line from cell in the plane to the given origin coordinate
					OLine3D line = OLine3D.fromCoordinates(origin,  
	    	    			PlaneUtils.convertFromPlaneCoordinate(plane, cell));
					
					
					
					//check whether the test point lies near this line
					if (line.getDistance(OPoint3D.fromCoordinate(testv, true)) <= radius){
						System.out.println(" *** encontrei!");
					}
					
					//create the spatial bounds of the points and extend it by the size of the max
					//radius
					SpatialBounds bb = new SpatialBounds();
			    	bb.addCoordinate(line.getPoint0().getCoordinate());
			    	bb.addCoordinate(line.getPoint1().getCoordinate());
			    	bb.extendMargin(radius, true);
									
			    	//create the inside distance from the line origin to the detected point. This distance
			    	//is based on the given object thickness.
			    	double zl = LineUtils.convertToLineDistance(line, objectThickness);
			    	
			    	//search for the points that are inside the bounds 
			    	//of the line
			    	double distance = Double.MAX_VALUE;
			    	for (OPoint3D p : points){
			    		if (bb.contains3D(p.getCoordinate())){
			    			
			    			//test the  minimal distance of the line to the point. If this one is greater
			    			//than the given radius, skip the point
			    			double ld = line.getDistance(p);
			    			if (ld <= radius){
			    				
			    				//this point is inside the line bounds, compute the distance center-point and keep it 
			    				//as the minimal distance
				    			double d = CoordinateUtils.distance3D(origin, p.getCoordinate());
				    			if (d < distance){
				    				distance = d;
				    			}
			    			}
			    		}
			    	}
			    	
			    	//store the minimal distance found
			    	if (distance == Double.MAX_VALUE){
			    		depths[i][j] = 0;
			    	}
			    	else {
			    		depths[i][j] = distance + zl;
			    	}
				}
			}
		}
		FileUtils.printLines(lines, "D:\\DEV\\69 line of sight\\1.1\\toronto0\\result1\\debug_lines.ovf",
				detector.DETECTOR_CRS, 
				null);
		FileUtils.printCoordinates(coords, "D:\\DEV\\69 line of sight\\1.1\\toronto0\\result1\\debug_lines1.ovf",
				detector.DETECTOR_CRS, 
				null);
		return new DepthImage(plane, bounds, pixelSizeX, pixelSizeY, depths);
	}
	
	
	/**
	 * Create a depth image for the given plane, path, view location and list of points as input. 
	 * The object thickness of the detector is used to calculate the 
	 * distance of the object.
	 * 
	 * @param plane
	 * @param path 2D coordinates only
	 * @param origin
	 * @param points
	 * @param detector
	 * @return
	 */
	protected static DepthImage createDepth(OPlane3D plane, SPath path,
			 Coord3dDouble origin, List<OPoint3D> points, LineOfSightDetector detector){
		
		double objectThickness = detector.params._objectThickness;
		double radius = detector.params._lineOfSightRadius;
		//the point search uses a radius of at least 0.2, the bounds margin keeps the given radius
		double searchRadius = radius;
		if (radius < 0.2){
			searchRadius = 0.2;
		}
		
		//create a poly on the plane from the given input
		Coordinate cs[] = path.listCoordinates();
		Coord3dDouble cds[] = new Coord3dDouble[cs.length];
		SpatialBounds bounds = new SpatialBounds();
		for (int i = 0 ; i < cs.length ; i++){
			// The cast requires every path coordinate to be a Coord3dDouble, and any other
			// Coordinate type throws here. The bounds are taken in plane coordinates, so the grid
			// and isVisible share one frame.
			Coord3dDouble cp = PlaneUtils.convertToPlaneCoordinate(plane, (Coord3dDouble) cs[i]);
			bounds.addCoordinate(cp);
			cds[i] = cp;
		}
		SPath planePath = SPath.fromPart(SPart.fromCoordinates(cds, true));
		
		
		// create the depth image, we will always create a 100x100 array of double
		double pixelSizeX = bounds.getSizeX() / 100;
		// The image is always 100x100, so pixel size follows the polygon's extent on the plane.
		// Example: a width of 50 gives 0.5, with cell centres from minX + 0.25 to minX + 49.75. A
		// zero extent gives size 0, which puts every column centre on minX.
		double pixelSizeY = bounds.getSizeY() / 100;
		
		System.out.println(" **** pixel size x = " + pixelSizeX);
		System.out.println(" **** pixel size y = " + pixelSizeY);		
		
		//test
		Coord3dDouble testv = new Coord3dDouble(616683.6938013118, 4850394.458814368, 163.14145281538367);
		Coord3dDouble testpv = PlaneUtils.convertToPlaneCoordinate(plane, testv);
		Coord3dDouble testOnPlane = PlaneUtils.convertFromPlaneCoordinate(plane, new Coord3dDouble(testpv.getX(), testpv.getY(), 0));
		if (DEBUG_OUTPUT){
			FileUtils.printCoordinates(Arrays.asList(testOnPlane), 
					"D:\\DEV\\69 line of sight\\1.1\\toronto0\\result1\\debug_test.ovf",
					detector.DETECTOR_CRS, null);
		}
		int ai = (int) Math.floor((testpv.getX() - bounds.getMinX()) / pixelSizeX);
		int aj = (int) Math.floor((testpv.getY() - bounds.getMinY()) / pixelSizeY);
		System.out.println(" ***** TEST i = " + ai);
		System.out.println(" ***** TEST j = " + aj);
		
		double depths[][] = new double[100][];
		for (int i = 0 ; i < 100 ; i++){
			System.out.println(" *** for i " + i);
			// A new array has only null rows, so this always allocates. Every row gets 100 zeros
			// before any cell is filled.
			if (depths[i] == null){
				depths[i] = new double[100];
			}
			for (int j = 0 ; j < 100 ; j++){
				
				//create the cell using the pixel size				
				double z = 0;
				double cellx = bounds.getMinX() + (pixelSizeX * 0.5) + (i * pixelSizeX);
				// The cell is sampled at its centre, half a pixel in from the grid edge.
				double celly = bounds.getMinY() + (pixelSizeY * 0.5) + (j * pixelSizeY);
				Coord3dDouble cell = new Coord3dDouble(cellx, celly, z);
				
				// Only cells whose centre lies inside the projected polygon get a ray. Cells whose
				// centre falls outside keep depth 0 even if part of the cell overlaps the polygon.
				if (planePath.contains(cell.getX(), cell.getY())){
					
					//create the line from cell in the plane to the given origin coordinate
					OLine3D line = OLine3D.fromCoordinates(origin, 
	    	    			PlaneUtils.convertFromPlaneCoordinate(plane, cell));

					//create the spatial bounds of the points and extend it by the size of the max
					//radius
					SpatialBounds bb = new SpatialBounds();
			    	bb.addCoordinate(line.getPoint0().getCoordinate());
			    	bb.addCoordinate(line.getPoint1().getCoordinate());
			    	// The box is a cheap prefilter before the exact line distance. It is grown by
			    	// radius, not searchRadius, so with radius below 0.2 a point outside this
			    	// margin is never tested against the wider search radius.
			    	bb.extendMargin(radius, true);
									
			    	//create the inside distance from the line origin to the detected point. This distance
			    	//is based on the given object thickness.
			    	double zl = LineUtils.convertToLineDistance(line, objectThickness);
			    	
			    	//search for the points that are inside the bounds 
			    	//of the line
			    	double distance = Double.MAX_VALUE;
			    	// Every point is scanned for every inside cell, so the cost is up to 10,000
			    	// times the number of points.
			    	for (OPoint3D p : points){
			    		if (bb.contains3D(p.getCoordinate())){
			    			
			    			//test the  minimal distance of the line to the point. If this one is greater
			    			//than the search radius, skip the point
			    			double ld = line.getDistance(p);
			    			if (ld <= searchRadius){
			    				
			    				//this point is inside the line bounds, compute the distance center-point and keep it 
			    				//as the minimal distance
				    			double d = CoordinateUtils.distance3D(origin, p.getCoordinate());
				    			// The smallest straight distance from origin to a point near the
				    			// ray is kept, which means the closest surface along that ray
				    			// wins.
				    			if (d < distance){
				    				distance = d;
				    			}
			    			}
			    		}
			    	}
			    	
			    	//store the minimal distance found
			    	if (distance == Double.MAX_VALUE){
			    		// When no point lies near the ray, the depth is 0. Because isVisible uses
			    		// a strict "<", any positive distance in such a cell reads as not visible.
			    		// Cells skipped by the polygon test also keep Java's default 0 and behave
			    		// the same.
			    		depths[i][j] = 0;
			    	}
			    	else {
			    		// Adding zl moves the stored depth past the nearest hit, so isVisible
			    		// accepts a point only when its distance is below that nearest distance
			    		// plus zl.
			    		depths[i][j] = distance + zl;
			    	}
			    	
			    	//find how many points different of this hit for this line
			    	if (DEBUG_OUTPUT && i == ai && j == aj){
			    		System.out.println(" **** TESTS DEPTH = " + depths[i][j]);
			    		System.out.println(" **** radius = " + searchRadius);
			    		
			    		//listar os pontos que fazem o hit
			    		List<Coordinate> coordsl = new ArrayList<Coordinate>();
			    		for (OPoint3D p : points){
			    			double ld = line.getDistance(p);
			    			// This listing uses twice the search radius and skips the box filter,
			    			// so it can list points that were not counted in the depth.
			    			if (ld <= searchRadius * 2){
			    				coordsl.add(p.getCoordinate());
			    			}
			    		}

			    		System.out.println(" ***** coords line size = " + coordsl.size());
			    		SpatialLine sl = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(
			    				new Coord3dDouble[]{line.getPoint0().getCoordinate(), line.getPoint1().getCoordinate()}, false)));
			    		FileUtils.printLines(Arrays.asList(sl), "D:\\DEV\\69 line of sight\\1.1\\toronto0\\result2\\debug_line1.ovf",
			    				detector.DETECTOR_CRS, 
			    				null);
			    		List<Coordinate> coords = new ArrayList<Coordinate>();
			    		for (OPoint3D p : points){
			    			coords.add(p.getCoordinate());
			    		}
			    		FileUtils.printCoordinates(coords, "D:\\DEV\\69 line of sight\\1.1\\toronto0\\result2\\debug_opoints.ovf",
			    				detector.DETECTOR_CRS, null);
			    	}
				}
			}
		}
		
		//create the DepthImage
		return new DepthImage(plane, bounds, pixelSizeX, pixelSizeY, depths);
		
	}
}
