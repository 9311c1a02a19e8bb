package com.torvibex.app.ext.feature_detection.crosswalks;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * One stripe of a crosswalk: its area re-fitted to the cloud points inside it, plus the values
 * shown in the legend.
 */
public class CrosswalkStripe {
	
	private SpatialArea area;
	private List<CloudPoint> pointsInArea;
	// legend values
	private double legendArea;
	private double legendWidth;
	private int legendNumPoints;
	private double legendDensity;
	private double legendAvgIntensity;
	
	/**
	 * Creates a new detected stripe which is (re-)fitted to the provided points.
	 * If no points are found to be in the provided area, the area stays null.
	 */
	public CrosswalkStripe(SpatialArea area, Detector detector) {
		fitToPoints(area, detector);
	}
	
	/**
	 * Uses the provided area and its bounds to find the points that are
	 * contained by the area. If no points are found to be in the area,
	 * the area stays null.
	 * 
	 * Uses the following detection parameters:
	 * - _contextRadius
	 * - _marginGround
	 */
	private void fitToPoints(SpatialArea oldArea, Detector detector) {
		double contextRadius = detector.detector.params._contextRadius;
		double marginGround = detector.detector.params._marginGround;
		
		// points in bounds
		List<CloudPoint> pointsInBounds = detector.getPoints(oldArea.getBounds());
		
		// filter the points by using margin and user selected values
		Coord3dDouble[] coordinatesZ = detector.getUserCoordinates();
		List<CloudPoint> pointsZ;
		double margin = marginGround;
		Coord3dDouble[] coordinates = coordinatesZ;
		List<CloudPoint> points = pointsInBounds;
		// The height filter applies only with exactly two user coordinates. Points are kept
		// between the lower and higher z, widened by marginGround on each side. For example, z
		// 10.2 and 10.5 with margin 0.1 keeps 10.1 to 10.6. Otherwise all points in the bounds
		// pass.
		if(coordinates != null && coordinates.length == 2) {
			double[] zvals = null;
			if(coordinates[0].getZ() < coordinates[1].getZ()) {
				zvals = new double[] { coordinates[0].getZ(), coordinates[1].getZ() };
			} else {
				zvals = new double[] { coordinates[1].getZ(), coordinates[0].getZ() };
			}
			zvals[0] -= margin;
			zvals[1] += margin;
			List<CloudPoint> pointsZ_ = new ArrayList<CloudPoint>();
			for(CloudPoint p : points) {
				if(p.getZ() >= zvals[0] && p.getZ() <= zvals[1]) {
					pointsZ_.add(p);
				}
			}
			pointsZ = pointsZ_;
		} else {
			pointsZ = points;
		} 
		
		// filter the points by using spatial bounds
		List<CloudPoint> setInArea = new ArrayList<CloudPoint>();
		SPath setArea = oldArea.getPath();
		for(CloudPoint mp : pointsZ) {
			if(setArea.contains(mp.getX(), mp.getY())) {
				setInArea.add(mp);
			}
		}
		pointsInArea = setInArea;
		// With no points inside, area stays null and pointsInArea is an empty list.
		if(pointsInArea == null || pointsInArea.isEmpty()) {
			return;
		}
		
		Coordinate[] coords = oldArea.listCoordinates();
		Coord3dDouble[] fixedCoords = new Coord3dDouble[coords.length];
		
		double margin2d = contextRadius;
		// assign z values to the polygon points
		for(int i = 0; i < coords.length; i++) {
			// find the points nearest to the original points
			List<Coord3dDouble> nearest = findNearestPoints(coords[i], margin2d);
			// Each vertex keeps its x and y and takes the mean z of nearby cloud points.
			// findNearestPoints cannot return null here, because pointsInArea is non-empty.
			double avgZ = Utils.getAverageZ(nearest);
			fixedCoords[i] = new Coord3dDouble(coords[i].getX(), coords[i].getY(), avgZ);
		}
		// close area
		
		SPart ringPart = SPart.fromCoordinates(fixedCoords, true);
		area = new SpatialArea(SPath.fromPart(ringPart));
	}
	
	/**
	 * Returns a list of at least one point that is closest to the
	 * given point. Either lower or equal to the given radius.
	 */
	private List<Coord3dDouble> findNearestPoints(Coordinate point, double radius) {
		// widen the search radius step by step, from 1 up to 5 times the radius
		for(int smul = 1; smul < 6; smul++) {
			// Radius multiples 1 to 5 are tried in turn; radius 0.2 gives 0.2, 0.4, up to 1.0. The
			// square mask only prefilters, and the distance check keeps the circle.
			List<Coord3dDouble> nearestP = new ArrayList<Coord3dDouble>();
			
			// get the bounds
			SpatialBounds mask = SpatialBounds.fromCoordinate(point, smul*radius, smul*radius, 0);
			for(CloudPoint p : pointsInArea) {
				Coord3dDouble coord = p.getCoordinate();
				if(!mask.contains2D(coord)) {
					continue;
				}
				double dist = CoordinateUtils.distance2D(point, coord);
				if(dist > smul * radius) {
					continue; // not nearest one
				}
				
				nearestP.add(coord);
			}
			if(nearestP.size() > 0) {
				return nearestP;
			}
		}
		
		// get the nearest one, radius is ignored
		Coord3dDouble nearest = null;
		// Fallback: the single nearest point, however far away. Returns null only when
		// pointsInArea is empty.
		double minDist = 0;
		
		for(CloudPoint p : pointsInArea) {
			Coord3dDouble coord = p.getCoordinate();
			double dist = CoordinateUtils.distance2D(coord, point);
			if(nearest == null || dist < minDist) {
				nearest = coord;
				minDist = dist;
			}
		}
		if(nearest == null) {
			return null;
		}
		
		List<Coord3dDouble> coords = new ArrayList<Coord3dDouble>();
		coords.add(nearest);
		return coords;
	}

	protected SpatialArea getArea() {
		return area;
	}

	protected Coord3dDouble getCoordinate(int pos) {
		try {
			// Returns null for an out-of-range position or when no area was fitted.
			return (Coord3dDouble)area.listCoordinates()[pos];
		} catch (Exception e) {}
		
		return null;
	}
	
	/**
	 * Called AFTER the feature has been refitted to the given points. Sets the values used in the feature legend.
	 */
	protected void setLegend(double avgWidth, CrosswalkDetector detector) {
		// The points have already been tested if they are in the area. Just
		// count them. Also assumes that the area is a polygon.
		legendArea = area.getPath().getPart(0).calculateArea();
		// Requires a non-null area, which exists only when the fit found points.
		legendWidth = avgWidth;
		
		if(pointsInArea == null || pointsInArea.isEmpty()) {
			legendNumPoints = 0;
			legendAvgIntensity = 0;
		} else {
			legendNumPoints = pointsInArea.size();
			legendAvgIntensity = Utils.getAvgIntensity(pointsInArea, detector);
		}
		
		// Points per unit area in double arithmetic. A zero area gives infinity or NaN rather than
		// an exception.
		legendDensity = legendNumPoints / area.getPath().getPart(0).calculateArea();
	}
	
	///////////////////////////////////////////
	// Methods specific for legend properties
	///////////////////////////////////////////
	
	protected double getLegendArea() {
		return legendArea;
	}

	protected double getLegendWidth() {
		return legendWidth;
	}

	protected int getLegendNumPoints() {
		return legendNumPoints;
	}

	protected double getLegendDensity() {
		return legendDensity;
	}
	
	protected double getLegendAvgIntensity() {
		return legendAvgIntensity;
	}
}
