/*
 * Finds where a line crosses a closed path, picks a representative point from a point list, thins
 * a polyline, and builds a line from a point and an angle. trimLineToPath turns a 2D line into a
 * 3D segment between its first two crossings with the path. The two getPointOfInterest variants
 * choose a point by average, extreme or median according to a Params constant. getInBetweens runs
 * a stack-based Ramer–Douglas–Peucker pass between two indices. None of the methods keep any
 * state.
 */
package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {
	
	/**
	 * Trims the line to the given path and returns it as a 3D line.
	 */
	protected static OLine3D trimLineToPath(OLine2D line, SPath path) {
		Coordinate[] coords = path.listCoordinates();
		
		Coord3dDouble ip1 = null, ip2 = null;
		// Each vertex starts an edge to the next vertex, and the last edge wraps back to
		// coords[0], so the ring is closed even when the path does not repeat its first vertex.
		// Edges whose construction throws or yields null are skipped.
		for(int i = 0; i < coords.length; i++) {
			OLine3D l = null;
			try {
				if(i < coords.length - 1) {
					l = OLine3D.fromCoordinates(coords[i], coords[i + 1]);
				} else {
					l = OLine3D.fromCoordinates(coords[i], coords[0]);
				}
			} catch (Exception e) {
				continue;
			}
			if(l == null) { continue; }
			OLine2D l2 = LineUtils.to2D(l);
			// Edges that checkParallelPercent reports as parallel to the line, within the 0.1
			// tolerance passed here, are skipped before any intersection test.
			if(LineUtils.checkParallelPercent(l2, line, 0.1)) {
				continue;
			}
			Double ival = l2.checkIntersection(line);
			
			// The same parameter ival gives the 2D crossing point on l2 and, through getPointZ,
			// the height on the 3D edge, so each crossing carries the path's elevation at that
			// spot.
			if(ival != null) {
				OPoint2D pt = l2.getPoint(ival);
				double ptz = l.getPointZ(ival);
				
				// Only the first two crossings in edge order are kept; any later ones are ignored.
				if(ip1 == null) {
					ip1 = new Coord3dDouble(pt.getX(), pt.getY(), ptz);
				} else if (ip2 == null) {
					ip2 = new Coord3dDouble(pt.getX(), pt.getY(), ptz);
				}
			}
		}
		// A line that misses the path, or crosses only one non-parallel edge, leaves ip2 unset and
		// gives null.
		if(ip1 == null || ip2 == null) {
			return null;
		}
		OLine3D trimmedLine = OLine3D.fromCoordinates(ip1, ip2);
		
		return trimmedLine;
	}
	
	/**
	 * Returns the POI for a list of 2D points(DEM).
	 */
	protected static OPoint2D getPointOfInterest(OPoint2D pt, List<OPoint2D> points, int value) {
		OPoint2D poi = null;
		if(points.isEmpty()) {
			return null;
		}
		if(value == com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_AVERAGE) {
			double avgy = 0;
			for(OPoint2D p : points) {
				avgy += p.getY();
			}
			avgy = avgy / (1.0 * points.size());
			poi = new OPoint2D(pt.getX(), avgy, true);
		} else if(value == com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_HIGHEST) {
			for(OPoint2D p : points) {
				// The comparison is strict, so when several points share the extreme y, the first
				// of them in list order wins.
				if(poi == null || p.getY() > poi.getY()) {
					poi = p;
				}
			}
		} else if(value == com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_LOWEST) {
			for(OPoint2D p : points) {
				if(poi == null || p.getY() < poi.getY()) {
					poi = p;
				}
			}
		} else if(value == com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_MEDIAN) {
			double[] ys = new double[points.size()];
			for(int i = 0; i < points.size(); i++) {
				ys[i] = points.get(i).getY();
			}
			
			double med = Statistics.getMedian(ys);
			poi = new OPoint2D(pt.getX(), med, true);
		}
		// Rebuilding the point here puts pt's x on the result in every branch, including HIGHEST
		// and LOWEST, where poi was one of the input points.
		poi = new OPoint2D(pt.getX(), poi.getY(), true);
		
		return poi;
	}
	
	/**
	 * Returns the POI for a list of 2D points.
	 */
	protected static OPoint2D getPointOfInterest(OLine2D line, List<OPoint2D> points, int value) {
		OPoint2D poi = null;
		if(points.isEmpty()) {
			return null;
		}
		if(value == com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_AVERAGE) {
			double avgx = 0;
			double avgy = 0;
			for(OPoint2D p : points) {
				avgx += p.getX();
				avgy += p.getY();
			}
			avgx = avgx / (1.0 * points.size());
			avgy = avgy / (1.0 * points.size());
			poi = new OPoint2D(avgx, avgy, true);
		} else if(value == com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_HIGHEST) {
			// HIGHEST keeps the point with the smallest non-negative projection. Points that
			// project before the line's start are skipped.
			double cp = Double.MAX_VALUE;
			for(OPoint2D p : points) {
				double lp = line.getProjection(p);
				if(lp < 0) {
					continue;
				}
				
				if(lp < cp) {
					poi = p;
					cp = lp;
				}
			}
		} else if(value == com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_LOWEST) {
			// LOWEST keeps the point with the largest projection. Because cp starts at
			// Double.MIN_VALUE, the smallest positive double, only projections above it can be
			// chosen.
			double cp = Double.MIN_VALUE;
			for(OPoint2D p : points) {
				double lp = line.getProjection(p);
				
				if(lp > cp) {
					poi = p;
					cp = lp;
				}
			}
		} else if(value == com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_MEDIAN) {
			double[] xs = new double[points.size()];
			double[] ys = new double[points.size()];
			for(int i = 0; i < points.size(); i++) {
				xs[i] = points.get(i).getX();
				ys[i] = points.get(i).getY();
			}
			
			double mex = Statistics.getMedian(xs);
			double mey = Statistics.getMedian(ys);
			poi = new OPoint2D(mex, mey, true);
		}
		
		// The result is null when no point qualifies, for example when every projection is
		// negative under HIGHEST.
		if(poi == null) {
			return null;
		}
		
		return poi;
	}
	
	/**
	 * Returns the points between the two given indices that are needed to
	 * keep the shape within the threshold. The threshold has units in the
	 * scale of the input points. Uses the RDP algorithm.
	 */
	protected static List<OPoint2D> getInBetweens(List<OPoint2D> points, int i1, int i2, double threshold) {
		OLine2D line = new OLine2D(points.get(i1), points.get(i2), true);
		
		// Check the threshold to see if we have to continue or not
		boolean outsideThreshold = false;
		// This first pass only decides whether any simplification is needed. When every point
		// strictly between i1 and i2 lies within threshold of the chord, the result is empty.
		for(int i = i1 + 1; i < i2; i++) {
			double dist = line.getDistance(points.get(i));
			if(dist > threshold) {
				outsideThreshold = true;
				break;
			}
		}
		if(!outsideThreshold) {
			return new ArrayList<OPoint2D>();
		}
		
		// get the indices
		// simulating recursion
		List<Integer> inbetweens = new ArrayList<Integer>(); // contains indices of new points
		List<Integer> stack = new ArrayList<Integer>();
		int n1 = i1; // current vars
		int n2 = i2;
		
		// Recursion is replaced by a stack of pending right ends. Each step takes the farthest
		// point at or beyond threshold from chord n1–n2, records it, pushes n2 and narrows the
		// right end to that point. When none remains, n1 moves to n2 and the next right end is
		// popped. For example, with i1=0 and i2=4 and point 2 farthest, the loop tests 0–2, then
		// 2–4.
		while(n1 < i2) {
			OLine2D l = new OLine2D(points.get(n1), points.get(n2), true);
			// Search for the point that is farthest away
			int maxIndex = -1;
			double maxDist = Double.MIN_VALUE;
			for(int i = n1 + 1; i < n2; i++) {
				double dist = l.getDistance(points.get(i));
				if(dist < threshold) {
					continue; // not interesting
				}
				if(dist > maxDist) {
					maxDist = dist;
					maxIndex = i;
				}
			}
			if(maxIndex != -1) {
				inbetweens.add(maxIndex);
				stack.add(n2);
				n2 = maxIndex;
			} else {
				n1 = n2;
				if(stack.isEmpty()) {
					break;
				}
				n2 = stack.get(stack.size() - 1);
				stack.remove(stack.size() - 1);
			}
		}
		// Indices are found in depth-first order rather than by position, so sorting restores the
		// original order of the polyline.
		Collections.sort(inbetweens);
		
		List<OPoint2D> newPoints = new ArrayList<OPoint2D>();
		
		for(Integer n : inbetweens) {
			newPoints.add(points.get(n));
		}
		
		return newPoints;
	}
	
	/**
	 * Returns a 2D line from a point and an angle.
	 */
	public static OLine2D getLineFromAngle(OPoint2D point, double angle, boolean clockwise) {
		// The direction is rotAngle degrees, and the second point lies one unit from point. For
		// angle 30 counter-clockwise, rotAngle is -60, giving direction (0.5, -0.866); clockwise
		// gives -120, or (-0.5, -0.866). An angle of 0 points along negative y in both cases.
		double rotAngle = 0;
		if(!clockwise) {
			rotAngle = angle + -90;
		} else {
			rotAngle = -90 - angle;
		}
		
		OPoint2D ptx = new OPoint2D(point.getX() + Math.cos(Math.toRadians(rotAngle)), point.getY() + Math.sin(Math.toRadians(rotAngle)), true);
		OLine2D l = new OLine2D(point, ptx, true);
		
		return l;
	}
}
