package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the trajectory as one or more lines. When built by getTrajectory(String,
 * RoadClearancesDetector), the lines are in the detector's CRS.
 */
public class Trajectory {

	private RoadClearancesDetector detector;

	private List<SpatialLine> lines;
	
	/**
	 * Trajectory constructor from a single line 
	 */
	public Trajectory(SpatialLine line, RoadClearancesDetector detector) {
		
		this.detector = detector;
		lines = new ArrayList<SpatialLine>();
		lines.add(line);
	}
	
	/**
	 * Trajectory constructor from multiple lines
	 */
	public Trajectory(List<SpatialLine> lines, RoadClearancesDetector detector) {
		
		this.detector = detector;
		// The list is kept as passed, not copied.
		this.lines = lines;
	}
	
	/**
	 * Gets Z values for every pixel from the ground along the line. 
	 * 
	 * 
	 * @param area
	 * @param pixels
	 * @param progression
	 * @param detector
	 */
	protected void getZGroundFromTrajectoryAndPointcloud(SpatialArea area, Pixel[] pixels, 
			double progression, RoadClearancesDetector detector) {
		
		double missingSample = detector.params._missingSample;
		double sliceTickness = detector.params._sliceThickness;
		int slicePtsMinPixel = detector.params._slicePtsMinPixel;
		double groundMargin = detector.params._groundMargin;
		
		if(lines == null || lines.isEmpty()) {
			return;
		}
		
		List<SpatialLine> overlappingLines = new ArrayList<SpatialLine>();
		for(SpatialLine l : lines) {
			if(l.hasObjectOverlap(area))
				overlappingLines.add(l);
		}
		
		if(overlappingLines.isEmpty())
			return;
		
		// Only the first overlapping line is used for every pixel of the area, even when several
		// lines overlap it.
		SpatialLine line = overlappingLines.get(0);
		
		for(int idPixel = 0; idPixel<pixels.length; idPixel++) {
			// Test si arrêt demandé toutes les 100 itérations
			if((idPixel%100)==0 && detector.monitorStopOrCancel()) break;
			// Update du monitor toutes les 100 itérations
			if((idPixel%100)==0 && idPixel!=0) detector.updateMonitorBy(100*(progression/pixels.length));
			
			// Null pixels are skipped and get no ground Z.
			if(pixels[idPixel] == null) continue;
			
			// Get closest trajectory
			Coord3dDouble pCorrig = getClosestPointOnTrajectory(pixels[idPixel].getCoordinateBounds().getCenter2D(), line);
			
			// Gets points from the ground and sillhouette
			List<Coordinate> pCPixel = pixels[idPixel].getCoordinates();
			
			// Gets pixel bounds for later use
			SpatialBounds bounds = PointsUtils.getBounds(pCPixel);
			
			// Test validity of the bounds (in the case of no points in a pixel)
			if(bounds.isInvalid()) {
				pixels[idPixel].setGroundZ(missingSample);
			}
			
			// Sets the ground level initially at trajectory 
			double groundLevel = pCorrig.getZ();
			// Raises the start level by the ground margin when it is below the pixel's minZ
			if(groundLevel < bounds.getMinZ())
				groundLevel += groundMargin;
			
			// Slice the pixel from ground to down, slice by slice
			boolean cont = true;
			// Each pass lowers the slice top by the slice thickness until it reaches the pixel's
			// minZ. For example, starting at 12 with thickness 0.5 and minZ 10.5 gives the slices
			// [11.5,12], [11,11.5] and [10.5,11].
			while (groundLevel > bounds.getMinZ() && cont) { //TODO does not take the bottom of the slice into account
				List<Coordinate> slice = Utils.getHorizontalSlice(pCPixel, groundLevel-sliceTickness,  groundLevel);
				// The first slice from the top with at least slicePtsMinPixel points becomes the
				// ground, and its median Z is the ground Z.
				if (slice.size() >= slicePtsMinPixel) {
					// Ground z level found, moving to next pixel
					cont = false;
					pixels[idPixel].setGroundCoordinates(slice);
					pixels[idPixel].setGroundZ(Utils.getMedianZ(slice));
				}
				
				groundLevel -= sliceTickness;
			}
			// No slice held enough points, including when the loop never ran because the start
			// level was at or below minZ.
			if (cont) {
				//TODO non ground point found ...
				pixels[idPixel].setGroundZ(missingSample);
			}
		}
	}
	
	/**
	 * Gets the pixel's ground Z from the Trajectory
	 * 
	 * @param pixel
	 * @param detector
	 */
	protected void getZGroundFromTrajectoryAndPointcloud(Pixel pixel, RoadClearancesDetector detector) {
		
		if(pixel == null)
			return;
		
		double missingSample = detector.params._missingSample;
		double sliceTickness = detector.params._sliceThickness;
		int slicePtsMinPixel = detector.params._slicePtsMinPixel;
		double groundMargin = detector.params._groundMargin;
		
		// Get closest trajectory to the pixel
		SpatialLine line = getClosestLineToPixel(pixel);
		
		if(line == null)
			return;
		
		// Get closest trajectory
		Coord3dDouble pCorrig = getClosestPointOnTrajectory(pixel.getCoordinateBounds().getCenter2D(), line);
		
		// Gets points from the ground and sillhouette
		List<Coordinate> pCPixel = pixel.getCoordinates();
		
		// Gets pixel bounds for later use
		SpatialBounds bounds = PointsUtils.getBounds(pCPixel);
		
		// Test validity of the bounds (in the case of no points in a pixel)
		if(bounds.isInvalid()) {
			pixel.setGroundZ(missingSample);
		}
		
		// Sets the ground level initially at trajectory 
		double groundLevel = pCorrig.getZ();
		// Raises the start level by the ground margin when it is below the pixel's minZ
		if(groundLevel < bounds.getMinZ())
			groundLevel += groundMargin;
		
		// Slice the pixel from ground to down, slice by slice
		boolean cont = true;
		while (groundLevel > bounds.getMinZ() && cont) { //TODO does not take the bottom of the slice into account
			List<Coordinate> slice = Utils.getHorizontalSlice(pCPixel, groundLevel-sliceTickness,  groundLevel);
			if (slice.size() >= slicePtsMinPixel) {
				// Ground z level found, moving to next pixel
				cont = false;
				pixel.setGroundCoordinates(slice);
				pixel.setGroundZ(Utils.getMedianZ(slice));
			}
			
			groundLevel -= sliceTickness;
		}
		if (cont) {
			//No pixel available for the ground
			pixel.setGroundZ(missingSample);
		}
	}
	
	/**
	 * Only sets the ground Z to the trajectory's Z as if the 
	 * ground was the trajectory.
	 * 
	 * @param area
	 * @param pixels
	 * @param progression
	 * @param detector
	 */
	protected void getZFloorFromTrajectoryOnly(SpatialArea area, Pixel[] pixels, double progression, RoadClearancesDetector detector) {
		
		// The offset is read from the detector field, not from the detector argument.
		double floorZOffset = this.detector.params._offsetFromTrajectory;
		
		if(lines == null || lines.isEmpty()) {
			return;
		}
		
		List<Coord3dDouble> coordinates = new ArrayList<Coord3dDouble>();
		
		List<SpatialLine> overlappingLines = new ArrayList<SpatialLine>();
		for(SpatialLine l : lines) {
			if(l.hasObjectOverlap(area))
				overlappingLines.add(l);
		}
		
		if(overlappingLines.isEmpty())
			return;
		
		SpatialLine line = overlappingLines.get(0);
		
		for(int idPixel = 0; idPixel<pixels.length; idPixel++) {
			// Test si arrêt demandé toutes les 100 itérations
			if((idPixel%100)==0 && detector.monitorStopOrCancel()) break;
			// Update du monitor toutes les 100 itérations
			if((idPixel%100)==0 && idPixel!=0) detector.updateMonitorBy(100*(progression/pixels.length));
			
			if(pixels[idPixel] == null) continue;
			
			// Get closest trajectory
			Coord3dDouble pCorrig = getClosestPointOnTrajectory(pixels[idPixel].getCoordinateBounds().getCenter2D(), line);
			
			coordinates.add(pCorrig);
			
			// The floor is the trajectory's Z at the closest point plus the configured offset.
			pixels[idPixel].setGroundZ(pCorrig.getZ() + floorZOffset);
		}
	}
	
	/**
	 * Only sets the pixel's ground Z to the associated trajectory's Z as if the 
	 * ground was the trajectory.
	 * @param pixel
	 * @param detector
	 */
	protected void getZFloorFromTrajectoryOnly(Pixel pixel, RoadClearancesDetector detector) {
		
		if(pixel == null)
			return;
		
		double floorZOffset = this.detector.params._offsetFromTrajectory;
		
		if(lines == null || lines.isEmpty()) {
			return;
		}
		
		List<Coord3dDouble> coordinates = new ArrayList<Coord3dDouble>();
		
		SpatialLine line = getClosestLineToPixel(pixel);
		
		if(line == null)
			return;
			
		// Get closest trajectory
		Coord3dDouble pCorrig = getClosestPointOnTrajectory(pixel.getCoordinateBounds().getCenter2D(), line);

		coordinates.add(pCorrig);
			
		pixel.setGroundZ(pCorrig.getZ() + floorZOffset);
	}
	
	/**
	 * Gets the closest line of the trajectory to the pixel
	 * 
	 * @param pixel
	 * @return
	 */
	private SpatialLine getClosestLineToPixel(Pixel pixel) {
		
		// A single line is returned without any distance test.
		if(lines.size() == 1)
			return lines.get(0);
			
		OPoint2D center = OPoint2D.fromCoordinate(pixel.getCenter(), true);
		
		double dMin = Double.MAX_VALUE;
		SpatialLine closestLine = null;
		
		for(SpatialLine line : lines) {
			Coordinate[] cds = line.listCoordinates();
			for(int i=1; i<cds.length; i++) {
				OLine2D segm = OLine2D.fromCoordinates(cds[i-1], cds[i]);
				double t = segm.getProjection(center);
				// Segments onto which the centre does not project are ignored. The method returns
				// null when this holds for every segment of every line.
				if(t < 0 || t > 1)
					continue;
				
				double d = segm.getDistance(center);
				if(closestLine == null || d < dMin) {
					dMin = d;
					closestLine = line;
				}
			}
		}
		
		return closestLine;
	}
	
	protected static SpatialLine getTrajectory(String areaFilePath, SpatialArea frontierCRS, String detectorCRS) throws Exception {
		
		// A null path returns null silently. A path to a missing file returns null after printing
		// a message.
		if (areaFilePath!=null && new File(areaFilePath).exists()){
			List<SpatialLine> lines = new ArrayList<SpatialLine>();
			
			// Loads the file
			MemoryDataSet dataset = MemoryDataSet.loadFile(areaFilePath);
			// Test it contains a model
			Model[] models = dataset.getModels();
			if (models == null || models.length==0) return null;
			
			for(Model m : models) {
				for(SpatialInformationObject ct : (List<SpatialInformationObject>) m.listObjects()) {
					SpatialObject sobj = ct.getSpatialObject();
					if(sobj.getType() == 5) {
						lines.add(new SpatialLine(sobj.getPath()));
					}
				}
			}
			
			// Transform the area from the detector's CRS into the file's CRS
			SpatialArea frontCrs = frontierCRS.transformCRS(detectorCRS, DataSetCRS.getResourceCRS(areaFilePath));
			
			for(SpatialLine l : lines) {
				// The first overlapping line in model and object order is returned.
				if(l.hasObjectOverlap(frontCrs))
					return l;
			}
			
			return null;
			
		} else {
			if (areaFilePath!=null)Message.print(RoadClearancesDetector.MODULE, "Error: area file path does not refer to an existant file.");
			return null;
		}
	}
	
	protected static SpatialLine getClosestTrajectory(String areaFilePath, SpatialArea frontierCRS, String detectorCRS) throws Exception {
		
		if (areaFilePath!=null && new File(areaFilePath).exists()){
			List<SpatialLine> lines = new ArrayList<SpatialLine>();
			
			// Loads the file
			MemoryDataSet dataset = MemoryDataSet.loadFile(areaFilePath);
			// Test it contains a model
			Model[] models = dataset.getModels();
			if (models == null || models.length==0) return null;
			
			for(Model m : models) {
				for(SpatialInformationObject ct : (List<SpatialInformationObject>) m.listObjects()) {
					SpatialObject sobj = ct.getSpatialObject();
					if(sobj.getType() == 5) {
						lines.add(new SpatialLine(sobj.getPath()));
					}
				}
			}
			
			// Transform the area from the detector's CRS into the file's CRS
			SpatialArea frontCrs = frontierCRS.transformCRS(detectorCRS, DataSetCRS.getResourceCRS(areaFilePath));
			
			SpatialLine minLine = null;
			double minD = 0;
			// Nearness is measured from the area's centroid.
			OPoint2D frontCenter = OPoint2D.fromCoordinate(frontCrs.getCentroid(), true);
			
			for(SpatialLine l : lines) {
				Coordinate[] cds = l.listCoordinates();
				for(int i=0; i<cds.length-1; i++) {
					OLine2D segm = OLine2D.fromCoordinates(cds[i], cds[i+1]);
					double t = segm.getProjection(frontCenter);
					// Point not on the segment
					if(t < 0 || t > 1) {
						continue;
					}
					// Point on the segment, computing distance
					double d = segm.getDistance(frontCenter);
					if(minLine == null || d < minD) {
						minLine = l;
						minD = d;
					}
				}
			}
			
			return minLine;
			
		} else {
			if (areaFilePath!=null)Message.print(RoadClearancesDetector.MODULE, "Error: area file path does not refer to an existant file.");
			return null;
		}
	}
	
	/**
	 * Gets a perpendicular line to the trajectory in the given point.
	 * 
	 * @param area
	 * @param cdCenter
	 * @return
	 */
	protected OLine2D getPerpendicularLine(SpatialArea area,  Coord2dDouble cdCenter) {
		
		// Keeps the last line overlapping the area
		SpatialLine lineToDraw = null;
		for(SpatialLine lineTmp : lines) {
			// The last overlapping line in list order is kept.
			if(lineTmp.hasObjectOverlap(area)) lineToDraw = lineTmp;
		}
		
		if (lineToDraw==null) return null;
		
		//Create the polyline from all the segments of the axis that overlaps the area
		Coordinate[] coord = lineToDraw.listCoordinates();
		
		List<Coord3dDouble> lis = new ArrayList<Coord3dDouble>();
		SPath pArea = area.getPath();
		
		for(int k=0; k<coord.length-1; k++) {
			// The test uses the segment's bounding rectangle, so a diagonal segment counts when
			// its rectangle touches the area even if the segment itself does not.
			Rectangle2D lSeg = SpatialBounds.fromCoordinates(coord[k], coord[k+1]).getRectangle();
			if( pArea.intersects(lSeg)) {
				// The start vertex is added only when it differs in 2D from the last stored point.
				// This keeps the vertex shared by consecutive segments from being stored twice.
				if(lis.isEmpty() || !lis.get(lis.size()-1).isEqual2D(coord[k]))
					lis.add(new Coord3dDouble(coord[k].getX(), coord[k].getY(), coord[k].getZ()));
				lis.add(new Coord3dDouble(coord[k+1].getX(), coord[k+1].getY(), coord[k+1].getZ()));
			}
		}
		
		Coord3dDouble[] axisLabel = lis.isEmpty() ? null : lis.toArray(new Coord3dDouble[lis.size()]);
		
		// Uses the first segment of the polyline
		OLine2D segment = OLine2D.fromCoordinates(axisLabel[0], axisLabel[1]);
		// The perpendicular passes through cdCenter.
		return segment.getPerpendicular(OPoint2D.fromCoordinate(cdCenter, false));
	}
	
	/**
	 * Gets the closest point on the trajectory
	 * @param c
	 * @return
	 */
	protected static Coord3dDouble getClosestPointOnTrajectory(Coord2dDouble c, SpatialLine line) {
		
		OPoint3D pCorrig = null;
		
		Coordinate[] cds = line.listCoordinates();
		
		// The 2D pixel centre takes the Z of the first vertex so that it can be projected onto the
		// 3D segments.
		OPoint3D center = OPoint3D.fromCoordinate(new Coord3dDouble(c.getX(), c.getY(), cds[0].getZ()), true);
		
		OLine3D closestSegm = null;
		// Only used when the point is before or after every segment:
		// how far the projection lies outside the closest segment
		double dMin = 0;
		
		// Initializes closest segment
		for(int i=0; i<cds.length-1; i++) {
			OLine3D segm = OLine3D.fromCoordinates(cds[i], cds[i+1]);
			double t = segm.getProjection(center);
			
			// The first segment whose projection falls within it wins and stops the scan, even
			// when a later segment would be nearer.
			if(!(t >= 0 && t <= 1)) {
				
				// Measures how far the projection parameter lies outside 0..1, in segment-length
				// units rather than metres: t = -0.3 gives 0.3, and t = 1.2 gives 0.2.
				double d = t<0 ? Math.abs(t) : t-1;
				
				if(closestSegm == null || d < dMin) {
					closestSegm = segm;
					dMin = d;
				}
				
			} else {
				
				pCorrig = segm.getPoint(t);
				
				break;
			}
		}
		
		// Gets the closest point on the segem and return it
		if(pCorrig == null) {
			// Reached only when the point projects outside every segment. The segment whose
			// parameter lies least outside is used, and the point is projected onto it.
			pCorrig = closestSegm.getProjectionPoint(center);
		}
		
		return pCorrig.getCoordinate();
	}
	
	

    protected static Trajectory getTrajectory(String frontierFilePath, RoadClearancesDetector detector) throws Exception {

    	Message.print(RoadClearancesDetector.MODULE, "Getting trajectory from " + frontierFilePath);
        List<SpatialLine> lines = FileUtils.getLines(RoadClearancesDetector.MODULE, frontierFilePath);
		String frontierFileCRS = DataSetCRS.getResourceCRS(frontierFilePath);

		// Returns null when the file yields no lines or no CRS.
		if(lines == null || frontierFileCRS == null)
			return null;

		List<SpatialLine> tLines = new ArrayList<SpatialLine>();
		for(SpatialLine line : lines) {
			// Each line is converted from the file's CRS into the detector's CRS so that later
			// overlap tests against areas use the same CRS.
			tLines.add(line.transformCRS(frontierFileCRS, detector.DETECTOR_CRS));
		}

        return new Trajectory(tLines, detector);
        
    }
	
}
