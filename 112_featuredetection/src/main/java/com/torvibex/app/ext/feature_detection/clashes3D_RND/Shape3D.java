/*
 * Loads a shape made of 2D ring areas plus two 3D anchor points from files, brings them into one
 * target CRS, and then tries to place the shape along a path line. importShape builds the Shape3D,
 * whose constructor fixes the 2D anchor distance. moveShapeInLine hands the line's first vertex to
 * moveInLine. moveInLine intersects a horizontal circle of that radius with the line, then shifts
 * the first area by the offset from anchor B to the moving point, writing intermediate geometry to
 * files. main runs these steps in order between Start.init and Start.exit.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.List;

/**
 * Shape definition that is used for both clash detection 
 * and clash avoidance. It is a ring of 2D polygons (areas) with a 3D spatial reference
 * 
 * 
 */
public class Shape3D {

	//set of ring areas
	private SpatialArea[] areas;
	
	//anchor points and the 2D distance between them
	private Coord3dDouble anchorA;
	private Coord3dDouble anchorB;
	private double anchorDistance;
	
	/**
	 * The anchor distance is computed once here, in 2D so Z is ignored, and is later the circle
	 * radius in moveInLine; for example A(0,0,5) and B(3,4,9) give 5.
	 */
	public Shape3D(SpatialArea[] areas, Coord3dDouble anchorA, Coord3dDouble anchorB){
		this.areas = areas;
		this.anchorA = anchorA;
		this.anchorB = anchorB;
		this.anchorDistance = CoordinateUtils.distance2D(anchorA, anchorB);
	}
	
	protected double getDistanceAnchors(){
		return anchorDistance;
	}
	
	protected void moveInLine(SpatialLine line, OPoint3D movingPoint){
		//for every segment of the circle area around movingPoint, check intersection with the line
		//and get the corresponding 3D point, then shift the first ring area so B takes the movingPoint
		
		SpatialArea cArea;
		// Every edge of this circle lies at the anchor distance from movingPoint in plan, so the
		// line's crossing of it marks a point that far from movingPoint.
		cArea = DrawUtil.createCircleAreaHorizontal(movingPoint, this.anchorDistance, 0.);
		Coordinate[] cAreaCoords = cArea.listCoordinates();
		
		Coordinate[] lineCoords = line.listCoordinates();
		
		List<SpatialArea> debug = new ArrayList<SpatialArea>();
		debug.add(cArea);
		// Writes the circle to a file so it can be inspected next to the other outputs.
		FileUtils.printAreas(debug, 
				"D:\\DEV\\39 clash detection\\2.0\\test0\\acmescan\\debug0.ovf", "3395", null);
		
		OPoint3D hitMapHit = null;
		System.out.println(" *** hey vou para o for move line ");
		
		boolean startSearch = false;
		
		// Walks the line segment by segment; a line with fewer than two coordinates skips the loop
		// and leaves hitMapHit null.
		for (int i = 0; i < lineCoords.length - 1; i++){
			
			OLine2D blLine = OLine2D.fromCoordinates(lineCoords[i], lineCoords[i+1]);
			
			double projection = blLine.getProjection(movingPoint.to2D());
			
			// Leading segments with a negative projection of movingPoint are skipped, but once one
			// passes, startSearch stays true and every later segment is searched whatever its
			// projection.
			if (!startSearch && projection < 0.){
				continue;
			} else {
				startSearch = true;
			}
			
			for (int j = 0; j < cAreaCoords.length; j++){
				
				OLine2D blLine0;
				
				// The last edge joins the final coordinate back to coordinate 0 so the whole ring
				// is tested.
				if (j < cAreaCoords.length - 1){
					blLine0 = OLine2D.fromCoordinates(cAreaCoords[j], cAreaCoords[j+1]);
				} else {
					blLine0 = OLine2D.fromCoordinates(cAreaCoords[j], cAreaCoords[0]);				
				}
					
				Double alpha = blLine0.checkIntersection(blLine);

				// A null alpha, or one outside 0..1, means the crossing is not on this circle
				// edge, so the next edge is tried.
				if (alpha == null || alpha < 0 || alpha > 1){
					continue;
				} else {
					OPoint2D p0 = blLine0.getPoint(alpha);
					
					List<Coord3dDouble> coords = new ArrayList<Coord3dDouble>();
					coords.add(p0.to3D(0.).getCoordinate());
					FileUtils.printCoordinates(coords, "D:\\DEV\\39 clash detection\\2.0\\test0\\acmescan\\debug1.ovf", "3395", null);
					
					OLine3D blLine3D;
					
					if (j < cAreaCoords.length - 1){
						blLine3D = OLine3D.fromCoordinates(cAreaCoords[j], cAreaCoords[j+1]);
					} else {
						blLine3D = OLine3D.fromCoordinates(cAreaCoords[j], cAreaCoords[0]);				
					}
					
					// The 2D crossing takes the Z of the edge's start vertex and is then projected
					// onto the 3D edge to get a point on it.
					OPoint3D temp = p0.to3D(cAreaCoords[j].getZ());
					
					hitMapHit = blLine3D.getProjectionPoint(temp);
					break;
				}
			}
			
			// The first hit found ends both the edge loop and the segment loop.
			if (hitMapHit != null){
				break;
			}
		}
		
		
		
		//shift points so that B takes p
		OPoint3D d = new OPoint3D(movingPoint.getX() - anchorB.getX(), movingPoint.getY() - anchorB.getY(), movingPoint.getZ() - anchorB.getZ(), true);
		
		SpatialArea[] temp = new SpatialArea[this.areas.length];
		
		//translate target area
		if (areas.length > 0){
			Coordinate[] curves = areas[0].listCoordinates();
			
			for (int j = 0; j < curves.length; j++){
				curves[j].setX(curves[j].getX() + d.getX());
				curves[j].setY(curves[j].getY() + d.getY());
				curves[j].setZ(curves[j].getZ() + d.getZ());
			}
			
			// The shifted coordinates are rebuilt into a closed part so they can be written out as
			// an area.
			SPath tempPath = SPath.fromPart(SPart.fromCoordinates(curves, true));
			debug = new ArrayList<SpatialArea>();
			debug.add(new SpatialArea(tempPath));
			
			FileUtils.printAreas(debug, 
					"D:\\DEV\\39 clash detection\\2.0\\test0\\acmescan\\debug2.ovf", "3395", null);
		}
	}
	
	/**
	 * Any exception is printed and null is returned, so callers get null on failure; fewer than
	 * two anchor points make anchors[1] throw, which also ends in null.
	 */
	protected static Shape3D importShape(String path, String pathAnchorPts, String targetCRS){
		
		try {
			
			//get areas from source file
			System.out.println(" ***  get shape areas from : " + path);
			List<SpatialArea> tempAreas = FileUtils.getAreas("", path);
			// Each file's CRS is read separately, so the areas and the anchors may start in
			// different systems and are each transformed to targetCRS.
			String sourceCRS = DataSetCRS.getResourceCRS(path);
			
			//get anchor pts from source file
			Coord3dDouble[] anchorPts = FileUtils.getCoordinates3DFromFile(pathAnchorPts);
			String sourceCRSAnchors = DataSetCRS.getResourceCRS(pathAnchorPts);
			
			//transform areas
			SpatialArea[] areas = new SpatialArea[tempAreas.size()];
			for (int i = 0; i < areas.length; i++){
				areas[i] = tempAreas.get(i).transformCRS(sourceCRS, targetCRS);
			}
			
			//transform anchor pts
			Coord3dDouble[] anchors = new Coord3dDouble[anchorPts.length];
			for (int i = 0; i < anchors.length; i++){
				anchors[i] = CRSTransform.transformCoordinate(anchorPts[i], sourceCRSAnchors, targetCRS);
			}
			
			return new Shape3D(areas, anchors[0], anchors[1]);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return null;
	}
	
	/**
	 * The loop breaks after its first pass, so only the first segment's start point is used, and a
	 * line with fewer than two coordinates does nothing.
	 */
	protected static void moveShapeInLine(SpatialLine line, Shape3D shape3D){
		
		//moves the shape to the start of the first segment only
		
		Coordinate[] coords = line.listCoordinates();
		
		for (int i = 0; i < coords.length - 1; i++){
			
			OLine3D vertLine = OLine3D.fromCoordinates(coords[i], coords[i+1]);
			shape3D.moveInLine(line, vertLine.getPoint0());
			
			break;
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		System.out.println(" *********** HEY YOOO");
		
    	try {
			
			final Arguments arguments = new Arguments(args);
			// Start.init runs before any file is read; Start.exit ends with 0 on success and 1
			// after an exception.
			Start.init(arguments);
			
			String pathShape = "D:\\DEV\\39 clash detection\\2.0\\test0\\shape3D.ovf";
			
			String pathAnchors = "D:\\DEV\\39 clash detection\\2.0\\test0\\shape3D_anchorpts.ovf";
			
			String path = "D:\\DEV\\39 clash detection\\2.0\\test0\\acmescan\\path0.ovf";
			
			Shape3D polygon = Shape3D.importShape(
					pathShape, pathAnchors, "3395");
			
			//get path lines
			List<SpatialLine> lines = FileUtils.getLines("", path);
			// Only the first line is used, and it is transformed to the same CRS as the shape so
			// their distances are comparable.
			SpatialLine line = lines.get(0).transformCRS(DataSetCRS.getResourceCRS(path), "3395");
		
			Shape3D.moveShapeInLine(line, polygon);
			
        	Start.exit(0);
			
		} catch (Exception e) {
			e.printStackTrace();
        	Start.exit(1);
		}	
	}
}
