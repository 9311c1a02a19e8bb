package com.torvibex.app.ext.feature_detection.pointcloud_change;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Compares the point cloud of the detector with the point cloud of the parameters voxel by voxel:
 * points of the compared cloud in voxels that the detector's cloud leaves empty (with their
 * neighbours) are added objects, points of the detector's cloud in voxels the compared cloud leaves
 * empty are removed objects. Changed voxels that touch form clusters; clusters with fewer points
 * than the minimum are left out as noise. The added and removed points are written as point
 * clouds and the clusters as areas (their footprint) in the results directory.
 */
public class Detector {

	/** Key offset of the voxel indexes, so that negative indexes pack into a long. */
	private static final long OFFSET = 1L << 20;

	private final PointCloudChangeDetector detector;

	/** The numbers of added points, removed points and clusters of the last analysis. */
	private int addedPoints, removedPoints, clusterCount;

	/**
	 * @param detector the detector, with its point cloud and parameters
	 */
	public Detector(PointCloudChangeDetector detector) {
		this.detector = detector;
	}

	/**
	 * Runs the comparison and writes the results.
	 * @return false when an input is missing or empty (reported), else true
	 */
	public boolean analyzeChange() throws Exception {
		Params params = detector.params;
		String module = PointCloudChangeDetector.MODULE;
		/* Step 1: the inputs. */
		if (detector.pointCloud == null) {
			Message.print(module, "No point cloud to analyze.");
			return false;
		}
		if (params._pointCloudPath == null || !new File(params._pointCloudPath).exists()) {
			Message.print(module, "No point cloud to compare with: " + params._pointCloudPath);
			return false;
		}
		if (params._targetDir == null) {
			Message.print(module, "No results directory given.");
			return false;
		}
		String crs = detector.POINTCLOUD_CRS;
		List<CloudPoint> before = Utils.getAllPoints(detector.pointCloud, crs);
		PointCloudReaderMR compared = OPCReader.openFile(params._pointCloudPath, false);
		String comparedCRS = DataSetCRS.getResourceCRS(params._pointCloudPath);
		List<CloudPoint> after;
		try {
			after = Utils.getAllPoints(compared, comparedCRS);
			/* Step 2: both clouds within the areas of interest. */
			List<SpatialArea> areas = getAreas(params._areasPath, crs);
			before = filter(before, crs, crs, areas);
			after = filter(after, comparedCRS, crs, areas);
			if (before.isEmpty() || after.isEmpty()) {
				Message.print(module, "A point cloud holds no points to compare (" + before.size() + ", " + after.size() + ").");
				return false;
			}
			/* Step 3: the changed points of each cloud. */
			double size = params._voxelSize;
			HashSet<Long> voxelsBefore = voxels(before, comparedCRS, crs, false, size);
			HashSet<Long> voxelsAfter = voxels(after, comparedCRS, crs, true, size);
			List<CloudPoint> added = changed(after, voxelsBefore, comparedCRS, crs, true, size);
			List<CloudPoint> removed = changed(before, voxelsAfter, comparedCRS, crs, false, size);
			/* Step 4: clusters of changed voxels, small ones left out. */
			List<SpatialArea> clusters = new ArrayList<SpatialArea>();
			added = keepClusters(added, comparedCRS, crs, true, size, clusters);
			removed = keepClusters(removed, comparedCRS, crs, false, size, clusters);
			addedPoints = added.size();
			removedPoints = removed.size();
			clusterCount = clusters.size();
			Message.print(module, "Added points: " + addedPoints + ", removed points: " + removedPoints + ", clusters: " + clusterCount);
			/* Step 5: the results. */
			File target = new File(params._targetDir);
			target.mkdirs();
			File addedFile = MultisetWriteAdvanced.getProjectPointCloudFile(target, false, "change_detected_added.opc");
			File removedFile = MultisetWriteAdvanced.getProjectPointCloudFile(target, false, "change_detected_removed.opc");
			File clusterFile = MultisetWriteAdvanced.getProjectVectorFile(target, false, "change_voxel_clusters.ovf");
			addedFile.getParentFile().mkdirs();
			clusterFile.getParentFile().mkdirs();
			if (!added.isEmpty()) Utils.writePointCloud(added, addedFile.getPath(), comparedCRS, compared.getPointAttributes(), detector.getProgressMonitor());
			if (!removed.isEmpty()) Utils.writePointCloud(removed, removedFile.getPath(), crs, detector.pointCloud.getPointAttributes(), detector.getProgressMonitor());
			FileUtils.printAreas(clusters, clusterFile.getPath(), crs, null);
			return true;
		} finally {
			compared.close();
		}
	}


	/** The areas of interest in the given CRS; none when no file is given or it can't be read. */
	private static List<SpatialArea> getAreas(String path, String crs) {
		List<SpatialArea> areas = new ArrayList<SpatialArea>();
		if (path == null || !new File(path).exists()) return areas;
		try {
			String areaCRS = DataSetCRS.getResourceCRS(path);
			for (SpatialArea area : FileUtils.getAreas(PointCloudChangeDetector.MODULE, path)) {
				areas.add(area.transformCRS(areaCRS, crs));
			}
		} catch (Exception e) {
			Message.printError(PointCloudChangeDetector.MODULE, e, "Cannot read the areas " + path);
		}
		return areas;
	}

	/** The points (of CRS from) inside one of the areas (of CRS to); all points without areas. */
	private static List<CloudPoint> filter(List<CloudPoint> points, String from, String to, List<SpatialArea> areas) {
		if (areas.isEmpty()) return points;
		List<CloudPoint> inside = new ArrayList<CloudPoint>();
		for (CloudPoint p : points) {
			Coord3dDouble c = CRSTransform.transformCoordinate(p.getCoordinate(), from, to);
			for (SpatialArea area : areas) {
				if (area.getPath().contains(c.getX(), c.getY())) {
					inside.add(p);
					break;
				}
			}
		}
		return inside;
	}

	/** The voxel key of a point, in the CRS of the detector's cloud. */
	private static long key(CloudPoint p, String comparedCRS, String crs, boolean isCompared, double size) {
		Coord3dDouble c = isCompared ? CRSTransform.transformCoordinate(p.getCoordinate(), comparedCRS, crs) : p.getCoordinate();
		return key((long) Math.floor(c.getX() / size), (long) Math.floor(c.getY() / size), (long) Math.floor(c.getZ() / size));
	}

	private static long key(long ix, long iy, long iz) {
		return (((ix + OFFSET) & 0x1FFFFF) << 42) | (((iy + OFFSET) & 0x1FFFFF) << 21) | ((iz + OFFSET) & 0x1FFFFF);
	}

	/** The 26 neighbours and the voxel itself. */
	private static long[] neighbours(long key) {
		long ix = (key >>> 42) & 0x1FFFFF, iy = (key >>> 21) & 0x1FFFFF, iz = key & 0x1FFFFF;
		long[] keys = new long[27];
		int n = 0;
		for (long dx = -1; dx <= 1; dx++)
			for (long dy = -1; dy <= 1; dy++)
				for (long dz = -1; dz <= 1; dz++)
					keys[n++] = (((ix + dx) & 0x1FFFFF) << 42) | (((iy + dy) & 0x1FFFFF) << 21) | ((iz + dz) & 0x1FFFFF);
		return keys;
	}

	private static HashSet<Long> voxels(List<CloudPoint> points, String comparedCRS, String crs, boolean isCompared, double size) {
		HashSet<Long> set = new HashSet<Long>();
		for (CloudPoint p : points) set.add(key(p, comparedCRS, crs, isCompared, size));
		return set;
	}

	/** The points with no voxel of the other cloud in their neighbourhood. */
	private static List<CloudPoint> changed(List<CloudPoint> points, HashSet<Long> other, String comparedCRS, String crs,
			boolean isCompared, double size) {
		List<CloudPoint> changed = new ArrayList<CloudPoint>();
		for (CloudPoint p : points) {
			boolean near = false;
			for (long k : neighbours(key(p, comparedCRS, crs, isCompared, size))) {
				if (other.contains(k)) {
					near = true;
					break;
				}
			}
			if (!near) changed.add(p);
		}
		return changed;
	}

	/**
	 * Groups the changed points by touching voxels; keeps the points of clusters with at least the
	 * minimum number of points and adds the footprint of each kept cluster to the areas.
	 */
	private List<CloudPoint> keepClusters(List<CloudPoint> points, String comparedCRS, String crs, boolean isCompared,
			double size, List<SpatialArea> clusters) {
		HashMap<Long, List<CloudPoint>> byVoxel = new HashMap<Long, List<CloudPoint>>();
		for (CloudPoint p : points) {
			byVoxel.computeIfAbsent(key(p, comparedCRS, crs, isCompared, size), k -> new ArrayList<CloudPoint>()).add(p);
		}
		List<CloudPoint> kept = new ArrayList<CloudPoint>();
		HashSet<Long> seen = new HashSet<Long>();
		for (Long start : byVoxel.keySet()) {
			if (!seen.add(start)) continue;
			/* Flood fill over touching voxels. */
			List<CloudPoint> cluster = new ArrayList<CloudPoint>();
			ArrayDeque<Long> queue = new ArrayDeque<Long>();
			queue.add(start);
			while (!queue.isEmpty()) {
				long k = queue.poll();
				cluster.addAll(byVoxel.get(k));
				for (long n : neighbours(k)) {
					if (byVoxel.containsKey(n) && seen.add(n)) queue.add(n);
				}
			}
			if (cluster.size() < detector.params._minClusterPoints) continue;
			kept.addAll(cluster);
			clusters.add(footprint(cluster, comparedCRS, crs, isCompared));
		}
		return kept;
	}

	/** The bounding rectangle of the cluster at its lowest height. */
	private static SpatialArea footprint(List<CloudPoint> cluster, String comparedCRS, String crs, boolean isCompared) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (CloudPoint p : cluster) {
			Coord3dDouble c = isCompared ? CRSTransform.transformCoordinate(p.getCoordinate(), comparedCRS, crs) : p.getCoordinate();
			minX = Math.min(minX, c.getX()); maxX = Math.max(maxX, c.getX());
			minY = Math.min(minY, c.getY()); maxY = Math.max(maxY, c.getY());
			minZ = Math.min(minZ, c.getZ());
		}
		SPart part = SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(minX, minY, minZ), new Coord3dDouble(maxX, minY, minZ),
				new Coord3dDouble(maxX, maxY, minZ), new Coord3dDouble(minX, maxY, minZ)}, true);
		return new SpatialArea(SPath.fromPart(part));
	}

	/** The counts of the last analysis by name, for the caller's outputs. */
	protected Map<String, Object> getCounts() {
		Map<String, Object> counts = new HashMap<String, Object>();
		counts.put("added_points", addedPoints);
		counts.put("removed_points", removedPoints);
		counts.put("clusters", clusterCount);
		return counts;
	}
}
