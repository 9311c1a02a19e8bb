/*
 * Follows a dashed road line through a point cloud, one dash per loop iteration, starting from
 * three start points supplied by the detector. Each step queries the points in a corridor between
 * the previous destination and the destination, rotates them so the line runs along y, cuts them
 * into slices along y, picks the bright mark points of each slice, and measures the dash length
 * and the gap before it against the values from the step before. An accepted dash is rotated back,
 * stored in the segments field, and used to move the Direction forward to a point beyond it. The
 * loop stops on stop or cancel, on no points, on a dash too short, on a gap out of range, or when
 * the line closes on itself; the stored dashes then become a dashed RoadMark.
 */
package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.app.ext.feature_detection.math_tools.Equation2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Dashed highways roads marks detector
 *
 */
public class DetectorDashedHighways {
    /**
     * Supplies the start points, corridor bounds and point queries; the nested detector gives the
     * parameters and the stop and cancel monitors.
     */
    private Detector detector;
    /**
     * Holds the RoadMark built at the end of the last successful detect call.
     */
    private RoadMark roadMark;
    /**
     * Accepted dashes in original coordinates, in detection order; created on the first accepted
     * dash and read by isClosed and by the clustering step.
     */
    private List<List<CloudPoint>> segments;
    /**
     * Midpoint of each accepted dash that has at least two points; exposed through
     * getIntermediateSegments.
     */
    private List<Coord3dDouble> intermediateSegments;
    /**
     * Keeps the previous destination and the destination that bound the corridor searched in each
     * step.
     */
    private Direction direction;

    private boolean stopped = false;

    /**
     * Only stores the detector; detect does all the work.
     */
    public DetectorDashedHighways(Detector detector) throws Exception {
        this.detector = detector;
    }

    /**
     * Returns the dashed RoadMark, or null when the target width is zero, when the run is
     * cancelled, or when no dash was ever accepted.
     */
    public RoadMark detect() throws Exception {
    	// Index 0 and 2 bound the first search corridor, and index 1 is the mid mark point that
    	// separates the first dash from the first gap.
    	Coord3dDouble[] startPoints = detector.getStartPoints();

    	direction = new Direction(startPoints[0], startPoints[2]);

    	// These values carry from one iteration to the next: near1, length1 and gap1 come from the
    	// start points in the first step and from the measured dash afterwards, and avgIntensity
    	// becomes the threshold passed to splitIntoSlices.
    	List<List<CloudPoint>> segmentList = null;
    	Double avgIntensity = null;
    	Boolean near1 = null;
    	Double length1 = null;
    	Double gap1 = null;

    	// The target width is the midpoint of the allowed mark widths, for example 0.10 and 0.20
    	// give 0.15; it becomes the window width searched in collectSegmentPoints.
    	double targetWidth = 0;
    	if ((detector.detector.params._minWidthMark + detector.detector.params._maxWidthMark) == 0){
    		Message.print("DetectorRoadMarks", "Error detecting dashed line: target width of line is 0 m.");
    		return null;
    	} else{
    		targetWidth = (detector.detector.params._minWidthMark + detector.detector.params._maxWidthMark)*0.5;
    	}
    	// Number of accepted dashes; 0 marks the first step, which relies on the start points
    	// instead of earlier measurements.
    	int segment = 0;

    	//main loop
    	while (true) {
    		Utils.print(false, " .. while " + segment);
    		long t0 = System.currentTimeMillis();
    		// A stop keeps the dashes found so far, while a cancel is checked again after the loop
    		// and discards them.
    		if (detector.detector.monitorStopOrCancel()){
    			break;
    		}

    		// get points for the segment at the previous destination
    		Coord3dDouble[] bounds2;
    		if (segment == 0){
    			bounds2 = detector.getBoundsSegment(this.direction.getPrevDestination(), this.direction.getDestination(), 0);
    		}else{
    			bounds2 = detector.getBoundsSegment(this.direction.getPrevDestination(), this.direction.getDestination(), detector.detector.params._maxWidthMark);
    		}
    		Utils.print(false, "    ** 1 **" + (System.currentTimeMillis()-t0)*0.001);

    		long t1 = System.currentTimeMillis();
    		
			//Equation of the line on which the marks are aligned
			Equation2D dgEquation = new Equation2D(direction.getPrevDestination(), direction.getDestination());
			double theta = dgEquation.getAngleToY();
			
			// The vertical margin of the query is five ground margins; removeExtraPoints2 then
			// trims the result against the corridor corners using theta.
			List<CloudPoint> points0 = detector.getPoints(SpatialBounds.fromCoordinateList(bounds2), 
					5 *detector.detector.params._miniSegmentGroundMargin); // get "all" points for the segment at the previous destination
			List<CloudPoint> points = SegmentAux.removeExtraPoints2(points0, bounds2, theta);


			Utils.print(false, "    ** 2 **" + (System.currentTimeMillis()-t1)*0.001);

			long t2 = System.currentTimeMillis();

			//check: if no points found, cancel detection
			if (points.size() == 0){
				Utils.print(false, "  break, points size == 0");
				break;
			}

			points = Rotations.rotate(points, theta);

			Utils.print(false, "    ** 3 **" + (System.currentTimeMillis()-t2)*0.001);

			long t3 = System.currentTimeMillis();
			// The corridor ends in the rotated frame; last orients the slices and is the reference
			// for the gap measurement.
			Coord3dDouble last = Rotations.rotateCoordinates3D(direction.getPrevDestination(), theta);
			Coord3dDouble newDest = Rotations.rotateCoordinates3D(direction.getDestination(), theta);

			Utils.print(false, "    ** 4 **" + (System.currentTimeMillis()-t3)*0.001);

			long t4 = System.currentTimeMillis();

			//compute possible slices in direction y and reverse them if calculated from wrong extreme
			List<List<CloudPoint>> slices = Points2D.getFixedSlicesY(points, detector.detector.params._miniSegmentLength);

			if (Points3D.distance(last, slices.get(0)) >  Points3D.distance(last, slices.get(slices.size()-1))){
				Collections.reverse(slices);
			}

			Utils.print(false, "    ** 5 **" + (System.currentTimeMillis()-t4)*0.001);
			
			long t4a = System.currentTimeMillis();
			//keep only points within ground margin of potential residual street level
			for (List<CloudPoint> slice:slices){			
				removeHighPoints(slice, detector.detector.params._miniSegmentGroundMargin);
			}


			Utils.print(false, "    ** 5.1 **" + (System.currentTimeMillis()-t4a)*0.001);
			
			long t5 = System.currentTimeMillis();
			// Returns the mark points of each slice ordered from last, or null when the brightest
			// candidate is too dim, which makes prevSegment null and ends the loop. The call may
			// also move the x of last to the centre of a bright mark.
			segmentList = splitIntoSlices(points, last, avgIntensity, near1, gap1, targetWidth);
			
			Utils.print(false, "    ** 5.2 **" + (System.currentTimeMillis()-t5)*0.001);
			
			long t5a = System.currentTimeMillis();


			List<CloudPoint> prevSegment = null;
			Utils.print(false, "    ** 6 **" + (System.currentTimeMillis()-t5a)*0.001);
			
			long t6 = System.currentTimeMillis();

			// find segments at start of line
			if (segment == 0) {
				Coord3dDouble startPoint2 = Rotations.rotateCoordinates3D(startPoints[1], theta); //rotated mid mark point
				Coord3dDouble startLast = last;
				double avgBefore = 0, avgAfter = 0;
				int countBefore = 0, countAfter = 0;
				boolean before = true;
				Integer changePoint = null;
				for (int i = 0; i < segmentList.size(); i++){
					if (segmentList.get(i) == null || segmentList.get(i).size() == 0){
						continue;
					}
					List<CloudPoint> currentSegment = segmentList.get(i);
					SpatialBounds bounds = boundsOf(currentSegment);
					if (bounds.isInvalid()){
						continue;
					}
					// changePoint is the first non-empty slice whose y extent reaches past the mid
					// mark point, measured in the direction that leads from last toward that
					// point.
					if ((before && startLast.getY() < startPoint2.getY() && bounds.getMaxY() > startPoint2.getY())
							|| (before && startLast.getY() > startPoint2.getY() && bounds.getMinY() < startPoint2.getY())){
						before = false;
						changePoint = i;
					}
					if (before){
						avgBefore = avgBefore + Utils.getAvgTopIntensity(segmentList.get(i), 1);
						countBefore++;
					}else{
						avgAfter = avgAfter + Utils.getAvgTopIntensity(segmentList.get(i), 1);
						countAfter++;
					}
				}

				// If one side has no slices its average is 0/0, which is NaN, so both comparisons
				// below are false and nothing is kept; short-circuiting also keeps a null
				// changePoint from being unboxed. Equal averages keep nothing as well.
				avgBefore = avgBefore/countBefore;
				avgAfter = avgAfter/countAfter;
				List<List<CloudPoint>> segmentList1 = new ArrayList<List<CloudPoint>>();
				for (int i = 0; i < segmentList.size(); i++){
					if ((avgBefore > avgAfter && i <= changePoint) || (avgBefore < avgAfter && i >= changePoint)){
						segmentList1.add(segmentList.get(i));
					}
				}
				segmentList = segmentList1;
				
				prevSegment = mergeSegments(segmentList1);
				if (prevSegment == null) {
					Message.print("DetectorRoadMarks", "Stop detection: could not find next segment.");
					break;
				}

				// If the dash lies nearer the previous destination, it runs from start point 0 to
				// 1 and the gap runs from 1 to 2; otherwise the roles are swapped. The first
				// length and gap targets come from this.
				if (Points2D.distance(last, prevSegment) < Points2D.distance(newDest, prevSegment)) {
					near1 = Boolean.TRUE;
					length1 = Points2D.distance(startPoints[0], startPoints[1]);
					gap1 = Points2D.distance(startPoints[1], startPoints[2]);
				} else {
					near1 = Boolean.FALSE;
					gap1 = Points2D.distance(startPoints[0], startPoints[1]);
					length1 = Points2D.distance(startPoints[1], startPoints[2]);
				}
			} else {
				// Later steps merge every slice that splitIntoSlices kept.
				prevSegment = mergeSegments(segmentList);
			}
			
			if (prevSegment == null) {
				Message.print("DetectorRoadMarks", "Stop detection: could not find next segment.");
				break;
			}

			Utils.print(false, "    ** 7 **" + (System.currentTimeMillis()-t6)*0.001);
			long t7 = System.currentTimeMillis();

			//keep only high intensity points
			List<CloudPoint> selectedPoints = prevSegment;
			// Works in place on the merged list, dropping points below a ratio of its average top
			// intensity.
			removeLowIntensityPoints(selectedPoints, detector.detector.params._percent_max_pts, detector.detector.params._percent_max_intensity);

			Utils.print(false, "    ** 8 ** start cluster" +(System.currentTimeMillis()-t7)*0.001);
			long t8 = System.currentTimeMillis();

			// The last stored dash, rotated into this frame, guides the clustering with the
			// expected gap gap1; the extra check runs only when such a dash exists, with a range
			// of twice the mini segment length.
			List<CloudPoint> prev = null;
			if (segments != null && !segments.isEmpty()) {
				prev = Rotations.rotate(segments.get(segments.size() - 1), theta);
			}
			selectedPoints = Utils.clusterSegment(selectedPoints, prev, detector.detector.params._miniSegmentLength, gap1);
			if (prev != null) {
				selectedPoints = Utils.checkClustering(selectedPoints, prev, 2*detector.detector.params._miniSegmentLength, gap1, detector.detector);
			}

			Utils.print(false, "    ** 9 **" + (System.currentTimeMillis()-t8)*0.001);
			long t9 = System.currentTimeMillis();
			//compute target width or width of marks
			if (segment == 0 && segmentList.size() > 0) {
				double width = 0;
				int numberSegments = 0;
				for (List<CloudPoint> s1:segmentList){
					List<CloudPoint> newSegment1 = s1;
					SpatialBounds bounds = boundsOf(newSegment1);
					if (bounds.isValid() && 
							bounds.getSizeX() >= detector.detector.params._minWidthMark 
							&& bounds.getSizeX() <= detector.detector.params._maxWidthMark) {
						width = width + bounds.getSizeX();
						numberSegments++;
					}
				}
				if (numberSegments > 0) {
					targetWidth = width/(1.0*numberSegments);
				}
			}

			Utils.print(false, "    ** 10 **" + (System.currentTimeMillis()-t9)*0.001);
			long t10 = System.currentTimeMillis();

			// An invalid extent after filtering and clustering ends the loop.
			SpatialBounds bounds = boundsOf(selectedPoints);
			if (bounds.isInvalid()) {

				if (selectedPoints != null){
					Utils.print(false, "  break, bounds segment is invalid, one segment size = " + selectedPoints.size());
				}else{
					Utils.print(false, "  break, bounds segment is invalid");
				}
				break;
			}

			// The extent along y is the dash length along the line.
			double length = bounds.getSizeY();

			//find target gap
			double gap;
			// The first gap comes from the start points on the side without the dash; later gaps
			// are measured from last, whose x may have been shifted onto the mark, to the selected
			// points.
			if (segment == 0) {
				if (near1) {
					gap = Points2D.distance(startPoints[1], startPoints[2]);
				} else {
					gap = Points2D.distance(startPoints[0], startPoints[1]);
				}
			} else {
				gap = Points2D.distance(last, selectedPoints);
			}

			Utils.print(false, "    ** 11 **" + (System.currentTimeMillis()-t10)*0.001);				
			long t11 = System.currentTimeMillis();


			//compare to target length
			if (length < length1*0.5) {
				Utils.print(false, " break, segment too short, lenght = " +  length + "  min = " + length1*0.5);
				break;
			}

			// compare to target gap
			double minGap = Math.max((1+ detector.detector.params._maxNulls)*detector.detector.params._miniSegmentLength,  0.5*gap1);
			double maxGap = Math.max(2*gap1,  2*minGap);
			if (gap < minGap || gap > maxGap) {
				Utils.print(false, " one segment size = " + selectedPoints.size());
				Utils.print(false, " break, space " + gap + "  min " + minGap + "  max " + maxGap + " (target " + gap1 +")");
				// When the gap is shorter than one mini segment and at least two dashes are
				// stored, the last dash is replaced by a single point at its end nearest the dash
				// before it, and the loop then ends.
				if (gap < detector.detector.params._miniSegmentLength){
					Utils.print(false, "   space length < min segment lenght > remove the last segment");
									
					if (segments != null) {
						if (segments.size() >= 2){
							List<CloudPoint> lastSegment = segments.get(segments.size()-1);
							List<CloudPoint> beforeLastSegment = segments.get(segments.size()-2);
							List<CloudPoint> newSegment = new ArrayList<CloudPoint>();
							Coord3dDouble[] tips = SegmentAux.getSegmentEnds(lastSegment);
							if (Points3D.distance(tips[0], beforeLastSegment) < Points3D.distance(tips[1], beforeLastSegment)) {
								CloudPoint p = new CloudPoint();
								p.setX(tips[0].getX());
								p.setY(tips[0].getY());
								p.setZ(tips[0].getZ());
								newSegment.add(p);
							} else {
								CloudPoint p = new CloudPoint();
								p.setX(tips[1].getX());
								p.setY(tips[1].getY());
								p.setZ(tips[1].getZ());
								newSegment.add(p);
							}
							segments.remove(lastSegment);							
							segments.add(newSegment);
						}
					}			
				}
				break;
			}

			Utils.print(false, "    ** 12 **" + (System.currentTimeMillis()-t11)*0.001);
			long t12 = System.currentTimeMillis();

			// From the second dash on, the targets follow the measured values, so gradual changes
			// in dash length and gap are tracked.
			if (segment != 0) {
				gap1 = gap;
				length1 = length;
			}

			//rotate the segment back to its original orientation
			List<CloudPoint> newSegment = Rotations.rotateBack(selectedPoints, theta);
			
			// update destination coordinates
			Coord3dDouble c;
			// c is the destination projected onto the line fitted to the new dash.
			Equation2D segmentEquation = Equation2D.get(newSegment);
			c = segmentEquation.getCloserOnLine(direction.getDestination());

			CloudPoint[] pp1;
			double z;

			// z is taken from the dash end nearer the destination.
			if ((pp1 = Points3D.getEndsLine(newSegment)) == null){
				Utils.print(false, " break, ends segment == null");
				break;
			}
			z = pp1[0].getZ();
			if (CoordinateUtils.distance3D(pp1[0].getCoordinate(),direction.getDestination() ) >
			CoordinateUtils.distance3D(pp1[1].getCoordinate(),direction.getDestination() ) ){
				z = pp1[1].getZ();
			}

			Utils.print(false, "    ** 13 **" + (System.currentTimeMillis()-t12)*0.001);
			long t13 = System.currentTimeMillis();

			// The destination moves onto the dash line only when it is off by more than half the
			// maximum mark width, 0.1 for a width of 0.2; otherwise only its z changes.
			if (Points2D.distance(c, direction.getDestination()) > 0.5*detector.detector.params._maxWidthMark){
				direction.updateDestination(new Coord3dDouble(c.getX(), c.getY(), z));
			} else {
				direction.updateDestination(new Coord3dDouble(direction.getDestination().getX(),
						direction.getDestination().getY(), z));
			}

			Utils.print(false, "    ** 14 **" + (System.currentTimeMillis()-t13)*0.001);
			long t14 = System.currentTimeMillis();

			//set lineEnds in list, sorted according to the distance to the previous destination
			Coord3dDouble[] lineEnds = computeEndCaps(newSegment, length + gap*1.5);
			// The far point is snapped onto the dash line in x and y; the destination becomes the
			// dash end, and the far point is pushed as the next destination, so the next corridor
			// starts at this dash.
			Coord3dDouble line1 = lineEnds[1];
			Coordinate c1 = segmentEquation.getCloserOnLine(line1);
			line1.setX(c1.getX());
			line1.setY(c1.getY());
			direction.updateDestination(lineEnds[0]);
			direction.addNewDestination(line1);

			Utils.print(false, "    ** 15 **" + (System.currentTimeMillis()-t14)*0.001);
			long t15 = System.currentTimeMillis();

			//compute average intensity in selected points of all segments
			double intensitySum = 0;
			int n = 0;
			for (List<CloudPoint> s:segmentList){
				List<CloudPoint> selectedPoints1 = s;
				Double avgTopIntensityPrev = Utils.getAvgTopIntensity(selectedPoints1,  detector.detector.params._percent_max_pts);
				if (avgTopIntensityPrev != null ){
					n++;
					intensitySum += avgTopIntensityPrev;
				}
			}
			if (n != 0){
				avgIntensity = intensitySum/n;
			}

			Utils.print(false, "    ** 16 **" + (System.currentTimeMillis()-t15)*0.001);
			long t16 = System.currentTimeMillis();


			// add segment
			if (segments == null) {
				segments = new ArrayList<>();
				
				// if starting a segment, add an extra point at start
				if(direction.getSizeLog() == 3){
					if (SegmentAux.startShouldBeAdded(direction.getStart(), newSegment, detector.detector.params._miniSegmentLength)){
						segments.add(Arrays.asList(Points3D.convertToCloudPoints(new Coord3dDouble[]{direction.getStart()})));
					}
				}
			}
			if (intermediateSegments == null) {
				intermediateSegments = new ArrayList<>();
			}

			segments.add(newSegment);
			// The midpoint is the mean of the two segment ends; an exception here only skips the
			// midpoint.
			if (newSegment.size() >= 2){
				Coord3dDouble[] tips = SegmentAux.getSegmentEnds(newSegment);
				try {
					Coord3dDouble aa = new Coord3dDouble(0.5*(tips[0].getX() + tips[1].getX()), 
							0.5*(tips[0].getY() + tips[1].getY()), 0.5*(tips[0].getZ() + tips[1].getZ()));
					intermediateSegments.add(aa);
				} catch (Exception ex) {
					//nop
				}
			}

			segment++;

			// if full lap, cancel detection
			if (isClosed()) {
				Message.print("DetectorRoadMarks", "Stop detection: feature line is closed.");
				break;
			}
		}

		// Cancel discards the dashes found, while stop or any other break returns them.
		if (detector.detector.monitorCancel()){
			return null;
		}

		// return the result
		if (segments == null) {
			return null;
		}

		roadMark = new RoadMark(segments, RoadMark.LINE_TYPE_DASHED, false);
		return roadMark;
	}

	    /**
	     * Checks whether the last segment overlaps one of the earlier segments.
	     * @return boolean
	     */
	    private boolean isClosed() {
	        // Compares the newest dash with every segment except itself and the one before it,
	        // which may touch it legitimately; with three segments only index 0 is checked.
	        if (segments == null || segments.isEmpty()) {
	            return false;
	        }
	        SpatialBounds top = Utils.getBounds(segments.get(segments.size() - 1));
	
	        for (int i = 0; i < segments.size() - 2; i++) {
	            SpatialBounds other = Utils.getBounds(segments.get(i));
	            if (other.hasOverlap2D(top)) {
	                return true;
	            }
	        }
	
	        return false;
	    }

	    /**
	     * Splits the points into slices along y and selects the mark points of each slice.
	     * @param allPoints List<CloudPoint>
	     * @param last Coord3dDouble
	     * @param thresholdIntensity Double
	     * @param near1 Boolean
	     * @param gap1 Double
	     * @param targetWidth double
	     * @return List<List<CloudPoint>>, or null if the intensity is too low
	     */
	    private List<List<CloudPoint>> splitIntoSlices(List<CloudPoint> allPoints, Coord3dDouble last, Double thresholdIntensity, Boolean near1, Double gap1,  double targetWidth) {


    		// Copy so slice ordering and distances use the original position, while the x of the
    		// caller's last may be moved below.
    		Coord3dDouble last1 = new Coord3dDouble(last.getX(), last.getY(), last.getZ());

	        // Slices and high-point removal are computed again here from the full point list.
	        List<List<CloudPoint>> slices = Points2D.getFixedSlicesY(allPoints, detector.detector.params._miniSegmentLength);

    		//compute possible slices in direction y and reverse them if calculated from wrong extreme
    		if (Points3D.distance(last1, slices.get(0)) >  Points3D.distance(last1, slices.get(slices.size()-1))){
    			Collections.reverse(slices);
    		}
        	
    		//keep only points within ground margin of potential residual street level
    		for (List<CloudPoint> slice:slices){			
    			removeHighPoints(slice, detector.detector.params._miniSegmentGroundMargin);
    		}

	        List<CloudPoint> lineSegment = new ArrayList<>();
	        List<List<CloudPoint>> segments = new ArrayList<>();
	        Double maxIntensity = null;
	        
	        // lineSegment is reused and cleared for each slice, so a copy is stored; the index in
	        // segments matches the slice index, empty slices included.
	        for (int i=0; i<slices.size(); i++){
    			lineSegment.clear();
    			collectSegmentPoints(slices.get(i), last1, detector.detector.params._horizStep, detector.detector.params._percent_max_intensity, thresholdIntensity, targetWidth, lineSegment);
            	try{
	            	List<CloudPoint> selectedPoints1 = lineSegment;
	        		
	        		// When the mark's top 20% average beats the ratio times the slice's top 30%
	        		// average, the caller's last takes the mark's centre x; any failure, such as a
	        		// null average, just skips the update.
	        		Double avgIntensity2 = Utils.getAvgTopIntensity(selectedPoints1, 0.2);
	        		Double avgIntensity1 = Utils.getAvgTopIntensity(slices.get(i), 0.3);
	        		if (avgIntensity2 > detector.detector.params._percent_max_intensity * avgIntensity1){
	            		SpatialBounds bounds1 = boundsOf(lineSegment);
	            		last.setX(bounds1.getCenterX());
	        		}                       	     
            	}catch(Exception ex){}	

            	segments.add(new ArrayList<>(lineSegment));
            	
    		}
	        
	        // First step: near1 is still null, so every slice is returned without the intensity
	        // and side filters.
	        if (near1 == null) { //segments before the beginning of the line
	        	return segments;
	        }

	        // Finds the brightest candidate, ignoring those closer to last than half the expected
	        // gap.
	        for (List<CloudPoint> s:segments){
	        	List<CloudPoint> selectedPoints1 = s;
	        	if (selectedPoints1 == null || selectedPoints1.size() == 0){
	        		continue;
	        	}

	        	//skip segments closer than half the gap
	        	if (gap1 != null) {
	        		if (Points2D.distance(last1, selectedPoints1) < 0.5*gap1){
	        			continue;
	        		}
	        	}
	        	
	        	Double avgIntensity2 = Utils.getAvgTopIntensity(selectedPoints1, 0.2);
	
	        	if (avgIntensity2 != null &&
	                    (maxIntensity == null || avgIntensity2 > maxIntensity)) {
	        		maxIntensity = avgIntensity2;
	        	}
	        }

	        // For example, a ratio of 0.5 and a threshold of 80 reject the step when the brightest
	        // candidate is under 40; null then stops the detection in detect.
	        if (maxIntensity != null && maxIntensity < detector.detector.params._percent_max_intensity * thresholdIntensity){
	        	return null;
	        }

	        //Remove slices on the wrong side of the previous destination
			boolean before = true;
	        // before is true when the slices, ordered from last, advance toward larger y, so the
	        // dashes ahead lie above last.
	        if (boundsOf(slices.get(0)).getCenter2D().getY() > boundsOf(slices.get(slices.size()-1)).getCenter2D().getY()){
	        	before = false;
	        }
			removeSlicesBeyond(segments, last1.getY(), before);
	        
	        return segments;
	    }

	    /**
	     * Collects into selectedPoints the points of a slice that belong to the mark,
	     * growing an x range around last while the intensity stays high enough.
	     *
	     * @param points List<CloudPoint>
	     * @param last Coord3dDouble
	     * @param horizontalStep double
	     * @param percentIntensity double
	     * @param startIntensity Double
	     * @param maxWidth double
	     * @param selectedPoints List<CloudPoint>
	     */
		private static void collectSegmentPoints(List<CloudPoint> points, Coord3dDouble last, double horizontalStep, double percentIntensity,
	    		Double startIntensity, double maxWidth, List<CloudPoint> selectedPoints) {

	        // An empty slice adds nothing to selectedPoints.
	        if (points.size() == 0){
	            return;
	        }

	        SpatialBounds bounds = boundsOf(points);

	        // The x range starts as the single value last.x and grows outward one horizontalStep
	        // at a time, first to the right and then to the left.
	        double[] minMax = new double[]{last.getX(), last.getX()};
	        int nugget1 = 0;
	        List<CloudPoint> newPoints;

	        double percentPointsPos = 0.2; 
	        Double intensity = startIntensity;
	        // Top 20% average of the whole slice, used below when no width was found.
	        Double previousIntensity = Utils.getAvgTopIntensity(points, percentPointsPos);
	        List<CloudPoint> newPoints2;
	        int badSteps = 0;
	        int badSteps1 = 0;
	        double dx;
	        // Each window runs from the current right edge to last.x + dx, so after a rejected
	        // step the next window also covers the skipped strip.
	        for (dx = horizontalStep; (last.getX() + dx) < bounds.getMaxX(); dx += horizontalStep) {
	            if ((newPoints = filterPointsByX(points, minMax[1], (last.getX() + dx))).size() > 0) {
	                //moving to the right a rectangle dx wide.
	                Double value = Utils.getAvgTopIntensity(newPoints, percentPointsPos);

	                if (intensity != null){
	                	try{
		                	// A step counts as dim when its top 20% average is below
		                	// percentIntensity times the reference, which starts at startIntensity
		                	// and rises to the brightest value seen.
		                	if (value < percentIntensity * intensity){  
		                		badSteps1++;
		                	}
	                	}catch(Exception ex){}
	                }
		
	                // badSteps1 is never reset within a direction, so once two dim steps occur,
	                // the first following step is tolerated without extending and the next one
	                // ends the scan.
	                if (badSteps1 >= 2){
	                	if (nugget1 == 0){
	                		nugget1++;
	                	}else{
	                		break;
	                	}
	                }else{
	                	try{	             
	                		if (intensity == null || value > intensity){
		                			intensity = value;
	                		}                		       
	                	}catch(Exception ex){
	                		ex.printStackTrace();
	                	}		         
		                minMax[1] = (last.getX() + dx);
	                }
	            }
	        }
	        int nugget2 = 0;
	        // The left scan starts again from startIntensity with a fresh dim count.
	        intensity = startIntensity;
	        badSteps1 = 0;

	        for (dx = horizontalStep; bounds.getMinX() < (last.getX() - dx); dx += horizontalStep) {
	            if ((newPoints = filterPointsByX(points, (last.getX() - dx), minMax[0])).size() == 0) {
	                continue;
	            }

	            Double value = Utils.getAvgTopIntensity(newPoints, percentPointsPos);
	            
	            if (intensity != null){
	            	try{                
	                	if (value < percentIntensity*intensity){
	                		badSteps1++;
	                	}
	            	}catch(Exception ex){}
	            }
                
	            if (badSteps1 >= 2){
	            	if (nugget2 == 0){
	            		nugget2++;
	            	}else{
	            		break;
	            	}		            	
	            }else{
                        
	            	try{
	            		if (intensity == null || value > intensity){	                			
	            			intensity = value;	            			
	            		}
	            	}catch(Exception ex){
	            		ex.printStackTrace();
	            	}  
	                minMax[0] = (last.getX() - dx);
	            }
	           
	        }

	        double width = minMax[1] - minMax[0];
	        // intensity stays null only when startIntensity was null and no window produced a
	        // value, in which case nothing is selected.
	        if (intensity == null){
	        	return;
	        }
	        
	        //If no width was found but the slice is bright enough, use the bounds of its high intensity points.
	        if (width == 0 && previousIntensity > percentIntensity*intensity){
	        	newPoints2 = SegmentAux.getHighIntensityPoints(points, intensity.doubleValue()*percentIntensity);
	            bounds = boundsOf(newPoints2);
	            if (bounds != null && bounds.isValid()){
	            	minMax = new double[]{bounds.getMinX(), bounds.getMaxX()};
	            }

	            width = minMax[1] - minMax[0];
	        }

	        //if the width is off, pick the window of maxWidth with the best intensity contrast
	        if (width > 1.3*maxWidth || width < maxWidth){
	            double[] bounds1 = null;
	            double maxValue = 0;
	            Double aux = null;
	            for (double k1=minMax[0]; k1 + maxWidth < minMax[1]; k1 += horizontalStep) {
		            if ((newPoints = filterPointsByX(points, k1, k1 + maxWidth)).size() == 0) {
		                continue;
		            }
	            	
	            	List<CloudPoint> newPoints1 = new ArrayList<>(points);
	            	newPoints1.removeAll(newPoints);
	            	
	            	maxValue = Utils.getAvgTopIntensity(newPoints, 1.0) 
	            			- Utils.getAvgTopIntensity(newPoints1, 1.0);
	            	
	            	if (aux == null || maxValue > aux) {
	            		aux = maxValue;
	            		bounds1 = new double[]{k1, k1 + maxWidth};
	            	}  
            	    	
	            }
	            
	            if (bounds1 != null){
	            	minMax = bounds1.clone();
	            }     
	        }
	        double minWidthMark = minMax[0]; //use width values related to the slice points.
	        double maxWidthMark = minMax[1];

	        // Appends to the caller's list, which is expected to be empty on entry.
	        selectedPoints.addAll(filterPointsByX(points, minWidthMark, maxWidthMark));
	        
	        Double aux = Utils.getAvgTopIntensity(selectedPoints, percentPointsPos);    	

			List<CloudPoint> restPoints = new ArrayList<>(points);
			restPoints.removeAll(selectedPoints);
	        	        
	        if (startIntensity != null && aux != null){
				try{
					if (aux < percentIntensity*0.5 *startIntensity){  
	                	badSteps++;
	                }
	            }catch(Exception ex){}       	

	            if (badSteps >= 2){
	            	selectedPoints.clear();
	            	return;
	            }
	        }
	    }

	    /**
	     * Removes the points whose intensity is below a ratio of the average top intensity.
	     * @param selectedPoints List<CloudPoint>
	     * @param percentPoints double
	     * @param intensityRatio double
	     */
	    private static void removeLowIntensityPoints(List<CloudPoint> selectedPoints, double percentPoints, double intensityRatio) {
	        if (selectedPoints == null || selectedPoints.size() == 0) {
	            return;
	        }

	        // For example, a top average of 100 and a ratio of 0.6 drop every point under 60.
	        Double aux = Utils.getAvgTopIntensity(selectedPoints, percentPoints);
	        double targetIntensity = intensityRatio * aux;
	        List<CloudPoint> toRemove = new ArrayList<>();
	        for (CloudPoint p:selectedPoints) {
	            if (p.getIntensity() < targetIntensity) {
	                toRemove.add(p);
	            }
	        }
	        selectedPoints.removeAll(toRemove);
	    }



	    /**
	     * Removes empty slices and slices that reach past last: with before true, a slice must lie
	     * entirely at or above last, so with last 10 a slice from 9.8 to 10.5 is dropped. Removal
	     * is collected first and applied once after the loop.
	     */
	    private static void removeSlicesBeyond(List<List<CloudPoint>> slices, double last, boolean before){
	    	List<List<CloudPoint>> slices2remove = new ArrayList<List<CloudPoint>>();
	    	for (int i = 0; i < slices.size(); i++){
	    		if (slices.size() == 0){
	    			slices2remove.add(slices.get(i));
	    			continue;
	    		}
	    		SpatialBounds bounds = boundsOf(slices.get(i));
	    		if (bounds.isInvalid()){
	    			slices2remove.add(slices.get(i));
	    			continue;
	    		}
	    		if (before && bounds.getMinY() < last){
	    			slices2remove.add(slices.get(i));
	    			continue;
	    		}
	    		if (!before && bounds.getMaxY() > last){
	    			slices2remove.add(slices.get(i));
	    			continue;
	    		}
	    	}
	    	slices.removeAll(slices2remove);
	    }


	    /**
	     * Return the points whose x lies between xl and xr.
	     * @param points List<CloudPoint>
	     * @param xl double
	     * @param xr double
	     * @return List<CloudPoint>
	     */
	    private static List<CloudPoint> filterPointsByX(List<CloudPoint> points, double xl, double xr) {
	        List<CloudPoint> out = new ArrayList<>();
	        for (CloudPoint p:points) {
	        	// Both bounds are inclusive, so points on a shared edge fall into both
	        	// neighbouring windows.
	        	if (p.getX() >= xl && p.getX() <= xr) {
	                out.add(p);
	            }
	        }
	        return out;
	    }

	    /**
	     * Concatenates the non-null lists into a new list; returns null only for a null input and
	     * an empty list when every part is empty.
	     */
	    private static List<CloudPoint> mergeSegments(List<List<CloudPoint>> list) {
	        if (list == null) {
	            return null;
	        }
	
	        List<CloudPoint> prev = new ArrayList<>();
	        for (List<CloudPoint> s:list) {
	            if (s != null) {
	                prev.addAll(s);
	            }
	        }

	        return prev;
	    }

	    /**
	     * Computes the far end of the segment and a point at distance h beyond it,
	     * sorted by distance to the previous destination.
	     * @param payload List<CloudPoint>
	     * @param h double
	     * @return Coord3dDouble[]
	     */
	    private Coord3dDouble[] computeEndCaps(List<CloudPoint> payload, double h) {
	        // Works in a frame rotated by the dash's own fitted angle, not the corridor angle used
	        // in detect.
	        Equation2D equ = Equation2D.get(payload);
	        double angle = equ.getAngleToY();
	        //get the ends of the line
	        CloudPoint[] ends = Points3D.getEndsLine(payload);
	        // The two ends are first moved onto the fitted line in x and y.
	        for (CloudPoint goe:ends){
	            Coordinate aux1 = equ.getCloserOnLine(goe.getCoordinate());
	            goe.setX(aux1.getX());
	            goe.setY(aux1.getY());
	        }
	
	        Coord3dDouble nextRot, bRot;
	        Coord3dDouble aRot;
	        Coord3dDouble prevDestination = direction.getPrevDestination();

	        // aRot is the end nearer the previous destination and bRot the far end.
	        if (Points2D.distance(ends[0].getCoordinate(), prevDestination) >
                    Points2D.distance(ends[1].getCoordinate(), prevDestination)) {
                aRot = Rotations.rotate(ends[1], angle).getCoordinate();
	            bRot = Rotations.rotate(ends[0], angle).getCoordinate();
	        } else {
                aRot = Rotations.rotate(ends[0], angle).getCoordinate();
	            bRot = Rotations.rotate(ends[1], angle).getCoordinate();
	        }


		    // Extrapolates height linearly along the dash; for example, a.z 10.0 and b.z 10.2 give
		    // 10.4 at the next point.
		    double z = bRot.getZ() + (bRot.getZ() - aRot.getZ());
	        // The next point lies h beyond the far end, in the direction running from the near end
	        // to the far end.
	        if (aRot.getY() < bRot.getY()) {
	            nextRot = new Coord3dDouble(bRot.getX(), bRot.getY() + h, z);
	        } else {
	            nextRot = new Coord3dDouble(bRot.getX(), bRot.getY() - h, z);
	        }
	
	        Coord3dDouble end = Rotations.rotateBackCoordinates3D(bRot, angle);
	        Coord3dDouble next = Rotations.rotateBackCoordinates3D(nextRot, angle);

	        // Returns the pair ordered by distance from the previous destination, nearer first.
	        if (Points2D.distance(direction.getPrevDestination(), end) < Points2D.distance(direction.getPrevDestination(), next)) {
	            return new Coord3dDouble[]{end, next};
	        }
	
	        return new Coord3dDouble[]{next, end};
	
	    }

	 	/**
	      * Method to remove points above the min height of a list plus a margin
	      * @param points List<CloudPoint>
	      * @param margin double
	      */
	 	private static void removeHighPoints(List<CloudPoint> points, double margin) {
	 		if (points == null || points.size() == 0) {
	 			return;
	 		}
	 		// Keeps only points within margin of the lowest point; with minZ 50.00 and margin 0.1,
	 		// points above 50.10 are removed in place.
	 		double minZ = Points3D.getMinZValue(Points3D.convertToCoordinates(points));
	     
	 		List<CloudPoint> toRemove = new ArrayList<>();
	     	for (CloudPoint p:points) {
	     		if (p.getZ() > (minZ + margin)){
	     			toRemove.add(p);
	     		}
	     	}        
	     	points.removeAll(toRemove);
	    }
	
 	/**
	 * Return the Bounds of a List<CloudPoint>
	 * @param points List<CloudPoint>
	 * @return SpatialBounds
	 */
	private static SpatialBounds boundsOf(List<CloudPoint> points) {
	    // A null or empty list yields a default SpatialBounds instead of an error.
	    return points == null || points.isEmpty() ? new SpatialBounds() :
                SpatialBounds.fromCoordinateList(Points3D.convertToCoordinates(points).toArray(new Coord3dDouble[points.size()]));
	}

	/**
	 * Returns the midpoints of the detected segments
	 * @return List<Coord3dDouble>
	 */
	protected List<Coord3dDouble> getIntermediateSegments() {
		// Returns the field itself, which stays null until the first dash is accepted.
		return intermediateSegments;
	}

}
