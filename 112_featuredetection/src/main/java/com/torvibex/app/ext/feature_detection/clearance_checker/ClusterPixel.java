package com.torvibex.app.ext.feature_detection.clearance_checker;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pixels with a clearance that lie together (one object over the road, such as a bridge deck or a
 * branch), their clearance, the lowest one among them, and the points of the object's underside.
 */
public class ClusterPixel {

	private final List<Pixel> pixels;
	private final Set<Pixel> members;
	private Double clusterZClearance;
	private List<Coord3dDouble> clearanceCoordinates;

	/** An empty cluster. */
	public ClusterPixel() {
		pixels = new ArrayList<Pixel>();
		members = Collections.newSetFromMap(new IdentityHashMap<Pixel, Boolean>());
		clearanceCoordinates = new ArrayList<Coord3dDouble>();
	}

	/**
	 * Groups the pixels that have a clearance: pixels whose centres are at most the distance apart
	 * join the same cluster, and so do their neighbours in turn.
	 * @param pixels the pixel grid (null entries are skipped)
	 * @param distance the largest distance between the centres of neighbours
	 * @return the clusters; empty when no pixel has a clearance
	 */
	public static List<ClusterPixel> clusterPixels(Pixel[] pixels, double distance) {
		List<ClusterPixel> clusters = new ArrayList<ClusterPixel>();
		/* Step. The pixels with a clearance, by the cell of a grid of the distance they fall in. */
		List<Pixel> candidates = new ArrayList<Pixel>();
		List<Coordinate> centers = new ArrayList<Coordinate>();
		Map<Long, List<Integer>> cells = new HashMap<Long, List<Integer>>();
		double cellSize = distance > 0 ? distance : 1.0;
		for (Pixel p : pixels) {
			if (p == null || !p.hasClearance())
				continue;
			Coordinate center = p.getCenter();
			int index = candidates.size();
			candidates.add(p);
			centers.add(center);
			cells.computeIfAbsent(cellKey(center, cellSize, 0, 0), k -> new ArrayList<Integer>()).add(index);
		}
		/* Step. Grow each cluster from an unvisited pixel through its neighbours. */
		boolean[] visited = new boolean[candidates.size()];
		for (int start = 0; start < candidates.size(); start++) {
			if (visited[start])
				continue;
			ClusterPixel cluster = new ClusterPixel();
			Deque<Integer> queue = new ArrayDeque<Integer>();
			queue.add(start);
			visited[start] = true;
			while (!queue.isEmpty()) {
				int current = queue.poll();
				cluster.addPixel(candidates.get(current));
				Coordinate c = centers.get(current);
				for (int dx = -1; dx <= 1; dx++) {
					for (int dy = -1; dy <= 1; dy++) {
						List<Integer> near = cells.get(cellKey(c, cellSize, dx, dy));
						if (near == null)
							continue;
						for (int other : near) {
							if (!visited[other] && CoordinateUtils.distance2D(c, centers.get(other)) <= distance) {
								visited[other] = true;
								queue.add(other);
							}
						}
					}
				}
			}
			clusters.add(cluster);
		}
		return clusters;
	}

	/* The key of the grid cell of a centre, moved by whole cells. */
	private static long cellKey(Coordinate c, double cellSize, int dx, int dy) {
		long x = (long) Math.floor(c.getX() / cellSize) + dx;
		long y = (long) Math.floor(c.getY() / cellSize) + dy;
		return (x << 32) ^ (y & 0xffffffffL);
	}

	/**
	 * Adds a pixel (once).
	 * @param pixel the pixel
	 */
	public void addPixel(Pixel pixel) {
		if (pixel != null && members.add(pixel))
			pixels.add(pixel);
	}

	/** @return the pixels of the cluster */
	public List<Pixel> getPixels() {
		return pixels;
	}

	/**
	 * @param pixel a pixel
	 * @return true when the pixel is part of this cluster
	 */
	public boolean contains(Pixel pixel) {
		return pixel != null && members.contains(pixel);
	}

	/**
	 * Takes the lowest clearance of the pixels as the clearance of the cluster (none when no pixel
	 * has one).
	 */
	public void setClusterZClearance() {
		Double min = null;
		for (Pixel p : pixels) {
			if (!p.hasClearance() || p.getZClearance() == null)
				continue;
			if (min == null || p.getZClearance() < min)
				min = p.getZClearance();
		}
		clusterZClearance = min;
	}

	/**
	 * @param noData the value without a clearance
	 * @return the clearance of the cluster, as setClusterZClearance found it, or noData
	 */
	public double getClusterZClearance(double noData) {
		return clusterZClearance == null ? noData : clusterZClearance.doubleValue();
	}

	/**
	 * Keeps as the cluster's clearance points those of its pixels that lie at most the margin
	 * above the cluster's clearance (measured from each pixel's ground): the underside of the
	 * object where it comes lowest.
	 * @param margin the band above the lowest clearance
	 * @param detector the detector with the parameters
	 */
	public void clusterClearanceCoordinates(double margin, RoadClearancesDetector detector) {
		setClusterZClearance();
		clearanceCoordinates = new ArrayList<Coord3dDouble>();
		if (clusterZClearance == null)
			return;
		double missing = detector.params._missingSample;
		double top = clusterZClearance.doubleValue() + margin;
		for (Pixel p : pixels) {
			Double ground = p.getZGround();
			if (ground == null || ground.doubleValue() == missing)
				continue;
			for (Coord3dDouble c : p.getClearanceCoordinates())
				if (c.getZ() - ground.doubleValue() <= top)
					clearanceCoordinates.add(c);
		}
	}

	/** @return the clearance points of the cluster */
	public List<Coord3dDouble> getClearanceCoordinates() {
		return clearanceCoordinates;
	}

	/**
	 * @param clearanceCoordinates the clearance points of the cluster
	 */
	public void setClearanceCoordinates(List<Coord3dDouble> clearanceCoordinates) {
		this.clearanceCoordinates = clearanceCoordinates;
	}

	/**
	 * @param pixelsMinimum the least pixels of an object
	 * @return true when the cluster has fewer pixels: noise, not an object
	 */
	public boolean checkIfNoise(int pixelsMinimum) {
		return pixels.size() < pixelsMinimum;
	}

	/**
	 * Adds the pixels and clearance points of another cluster and takes the clearance again.
	 * @param other the other cluster
	 */
	public void merge(ClusterPixel other) {
		for (Pixel p : other.pixels)
			addPixel(p);
		if (other.clearanceCoordinates != null) {
			if (clearanceCoordinates == null)
				clearanceCoordinates = new ArrayList<Coord3dDouble>();
			clearanceCoordinates.addAll(other.clearanceCoordinates);
		}
		setClusterZClearance();
	}
}
