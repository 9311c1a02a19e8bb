package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One cell of the clearance grid (or the context of a point along a line): the points that fall in
 * it, the ground height found under them, and the clearance, the height above the ground of the
 * lowest object over the road, with the points of that object's underside.
 */
public class Pixel {

	private final SpatialBounds pixelBounds;
	private final List<Coord3dDouble> coordinates;
	private Double groundZ;
	private List<Coord3dDouble> groundCoordinates;
	private double zMin;
	private double zMax;
	private double zRange;
	/** The clearance; the missing sample once measured without an object over the ground. */
	private Double zClearance;
	/** The points of the lowest object's underside; empty when there is none. */
	private List<Coord3dDouble> clearanceCoordinates;

	/**
	 * @param pixelBounds the cell (a square of the grid, or the box around a point of a line)
	 */
	public Pixel(SpatialBounds pixelBounds) {
		this.pixelBounds = pixelBounds;
		this.coordinates = new ArrayList<Coord3dDouble>();
		this.groundCoordinates = new ArrayList<Coord3dDouble>();
		this.clearanceCoordinates = new ArrayList<Coord3dDouble>();
	}

	/**
	 * Adds a point of the point cloud to the pixel.
	 * @param coordinate the point
	 */
	public void addTo(Coord3dDouble coordinate) {
		coordinates.add(coordinate);
	}

	/**
	 * The points of the pixel, as 3D coordinates typed as the caller needs them.
	 * @param <T> Coordinate or Coord3dDouble
	 * @return the live list of points
	 */
	@SuppressWarnings("unchecked")
	public <T extends Coordinate> List<T> getCoordinates() {
		return (List<T>) coordinates;
	}

	/** @return the number of points */
	public int getNumberOfPoints() {
		return coordinates.size();
	}

	/** @return the cell the pixel was made for */
	public SpatialBounds getPixelBounds() {
		return pixelBounds;
	}

	/** @return the bounds of the points of the pixel; the cell when it holds none */
	public SpatialBounds getCoordinateBounds() {
		if (coordinates.isEmpty())
			return pixelBounds.copy();
		return PointsUtils.getBounds(coordinates);
	}

	/** @return the 2D centre of the points of the pixel */
	public Coordinate getCenter() {
		return getCoordinateBounds().getCenter2D();
	}

	/**
	 * Works out the lowest and highest point of the pixel and the height between them.
	 * @param missingValue the value of an unknown range (a pixel without points)
	 * @return the height range, or the missing value
	 */
	public double calculateZRange(double missingValue) {
		if (coordinates.isEmpty()) {
			zMin = zMax = zRange = missingValue;
			return missingValue;
		}
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (Coord3dDouble c : coordinates) {
			min = Math.min(min, c.getZ());
			max = Math.max(max, c.getZ());
		}
		zMin = min;
		zMax = max;
		zRange = max - min;
		return zRange;
	}

	/** @return the lowest Z, as calculateZRange found it */
	public double getZMin() {
		return zMin;
	}

	/** @return the highest Z, as calculateZRange found it */
	public double getZMax() {
		return zMax;
	}

	/** @return the height range, as calculateZRange found it */
	public double getZRange() {
		return zRange;
	}

	/**
	 * @param groundZ the ground height under the pixel (the missing sample when unknown)
	 */
	public void setGroundZ(double groundZ) {
		this.groundZ = groundZ;
	}

	/** @return the ground height, or null when none was set */
	public Double getZGround() {
		return groundZ;
	}

	/**
	 * @param groundCoordinates the points the ground height was taken from
	 */
	public void setGroundCoordinates(List<? extends Coordinate> groundCoordinates) {
		this.groundCoordinates = new ArrayList<Coord3dDouble>();
		for (Coordinate c : groundCoordinates)
			this.groundCoordinates.add(c instanceof Coord3dDouble ? (Coord3dDouble) c : new Coord3dDouble(c.getX(), c.getY(), c.getZ()));
	}

	/** @return the points the ground height was taken from */
	public List<Coord3dDouble> getGroundCoordinates() {
		return groundCoordinates;
	}

	/**
	 * Finds the clearance over the ground: from the clearance minimum above the ground up, the
	 * lowest point that starts a slice (of the slice thickness) of at least the given number of
	 * points; fewer points are noise. The clearance is that point's height above the ground, and
	 * the points of the slice are the clearance coordinates.
	 * @param detector the detector with the parameters
	 * @param minPts the least points of the slice of an object
	 * @return the clearance, or the missing sample when there is no ground or no object
	 */
	public double calculateZRoadClearance(RoadClearancesDetector detector, int minPts) {
		double missing = detector.params._missingSample;
		double sliceThickness = detector.params._sliceThickness;
		zClearance = missing;
		clearanceCoordinates = new ArrayList<Coord3dDouble>();
		if (groundZ == null || groundZ.doubleValue() == missing)
			return missing;
		/* Step. The points over the road, lowest first. */
		double bottom = groundZ.doubleValue() + detector.params._clearanceMin;
		List<Coord3dDouble> above = new ArrayList<Coord3dDouble>();
		for (Coord3dDouble c : coordinates)
			if (c.getZ() >= bottom)
				above.add(c);
		Collections.sort(above, Comparator.comparingDouble(Coord3dDouble::getZ));
		/* Step. The first point starting a dense enough slice. */
		int required = Math.max(1, minPts);
		for (int i = 0; i < above.size(); i++) {
			double top = above.get(i).getZ() + sliceThickness;
			int j = i;
			while (j < above.size() && above.get(j).getZ() <= top)
				j++;
			if (j - i >= required) {
				clearanceCoordinates = new ArrayList<Coord3dDouble>(above.subList(i, j));
				zClearance = above.get(i).getZ() - groundZ.doubleValue();
				return zClearance;
			}
		}
		return missing;
	}

	/** @return the clearance, or null before it was calculated */
	public Double getZClearance() {
		return zClearance;
	}

	/** @return true when an object was found over the ground */
	public boolean hasClearance() {
		return clearanceCoordinates != null && !clearanceCoordinates.isEmpty();
	}

	/** @return the points of the lowest object's underside (empty when none) */
	public List<Coord3dDouble> getClearanceCoordinates() {
		return clearanceCoordinates;
	}

	/**
	 * Gives the lowest point of the clearance.
	 * @param lowestPoint set to the lowest clearance point; left as it is when there is none
	 * @param missingValue the value returned without a clearance point
	 * @return the ground height under the point, or the missing value
	 */
	public double getLowestZClearancePoint(OPoint3D lowestPoint, double missingValue) {
		Coord3dDouble lowest = null;
		for (Coord3dDouble c : clearanceCoordinates)
			if (lowest == null || c.getZ() < lowest.getZ())
				lowest = c;
		if (lowest == null)
			return missingValue;
		lowestPoint.setX(lowest.getX());
		lowestPoint.setY(lowest.getY());
		lowestPoint.setZ(lowest.getZ());
		return groundZ == null ? missingValue : groundZ.doubleValue();
	}
}
