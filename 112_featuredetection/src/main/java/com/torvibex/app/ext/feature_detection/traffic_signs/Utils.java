/*
 * Static helpers for the traffic sign detection code: they trim point clouds to an area, cluster
 * points in 2D or 3D, filter and pick clusters, widen or thin point sets, read intensity ranges,
 * resize and write images, and fit planes. The class holds no state, and every method works only
 * on its arguments. Most loops poll a TrafficSignDetector or ProgressMonitor and stop early on a
 * stop or cancel request, returning whatever they have built so far rather than throwing.
 */
package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Points2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Utils {
	/**
	 * Prints only when the caller passes debug as true.
	 */
	protected static void print(boolean debug, String msg){
		if(debug)
			System.out.println(msg);
	}
	
	/**
	 * A null area returns the input list as is. If all four XY corners of bounds overlap the area,
	 * the same list instance is returned without per-point checks; otherwise a new list keeps only
	 * points whose position overlaps the area.
	 */
	protected static List<CloudPoint> trimPointsToArea(SpatialArea area, SpatialBounds bounds, List<CloudPoint> points, TrafficSignDetector detector){
		if(area==null)
			return points;
		boolean isContainsBounds = true;
		// The four corner combinations of min/max X and Y; Z plays no part in this test.
		Coord2dDouble[] coords = new Coord2dDouble[]{new Coord2dDouble(bounds.getMinX(), bounds.getMinY()), new Coord2dDouble(bounds.getMinX(), bounds.getMaxY()), new Coord2dDouble(bounds.getMaxX(), bounds.getMinY()), new Coord2dDouble(bounds.getMaxX(), bounds.getMaxY())};
		for(Coord2dDouble coord : coords){
			// A stop or cancel here leaves isContainsBounds true, so the unfiltered list is
			// returned.
			if(detector.monitorStopOrCancel())
				break;
			if(!area.hasOverlap(SpatialBounds.fromCoordinateList(new Coord2dDouble[]{coord}))){
				isContainsBounds = false;
				break;
			}
		}
		if(isContainsBounds)
			return points;
		List<CloudPoint> filteredList = new ArrayList<CloudPoint>();
		for(CloudPoint p : points){
			// On stop or cancel the points accepted so far are returned.
			if(detector.monitorStopOrCancel())
				break;
			// Zero-margin bounds around the point, so the overlap test is a point-in-area test.
			if(area.hasOverlap(SpatialBounds.fromCoordinate(p.getCoordinate(), 0.0, 0.0, 0.0)))
				filteredList.add(p);
		}
		return filteredList;
	}
	
	protected static SpatialBounds getBounds(List<CloudPoint> points){
		return PointsUtils.getBounds(PointsUtils.toCoordinates(points));
	}
	
	/**
	 * An empty list gives a freshly constructed SpatialBounds with no points added.
	 */
	protected static SpatialBounds getBounds2D(List<Point2D> points){
		SpatialBounds bounds = new SpatialBounds();
		for(Point2D p : points)
			bounds.addXY(p.getX(), p.getY());
		return bounds;
	}
	
	/**
	 * Null or empty input returns null rather than an empty list. Points are lifted to
	 * Coord3dDouble with z = 0, clustered by Clustering.getClusters2D, then turned back into
	 * Point2D clusters. A stop mid-way can yield fewer clusters or a last cluster only partly
	 * filled.
	 */
	protected static List<DBSCAN.Cluster2D> getClusters2D(List<Point2D> points, int minPoints, double maxDistance, ProgressMonitor progressMonitor){
		if(points==null || points.isEmpty())
			return null;
		List<Coord3dDouble> coords = new ArrayList<Coord3dDouble>();
		for(Point2D point : points){
			if(progressMonitor!=null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel()))
				break;
			coords.add(new Coord3dDouble(point.getX(), point.getY(), 0));
		}
		// Note the argument order here is maxDistance then minPoints, the reverse of this method's
		// own parameters.
		List<List<Coord3dDouble>> clusters2D = Clustering.getClusters2D(coords, maxDistance, minPoints, progressMonitor);
		List<DBSCAN.Cluster2D> clusters = new ArrayList<DBSCAN.Cluster2D>();
		for(List<Coord3dDouble> cluster : clusters2D){
			if(progressMonitor!=null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel()))
				break;
			List<Point2D> listPoints = new ArrayList<Point2D>();
			for(Coord3dDouble coord : cluster){
				if(progressMonitor!=null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel()))
					break;
				listPoints.add(new Point2D.Double(coord.getX(), coord.getY()));
			}
			clusters.add(new DBSCAN.Cluster2D(listPoints));
		}
		return clusters;
	}
	
	/**
	 * Same conversion as getClusters2D but from OPoint3D, with Z dropped; the input conversion
	 * loop does not poll for cancel, and the detector's own monitor is passed to the clustering.
	 */
	protected static List<DBSCAN.Cluster2D> getClusters2D2(List<OPoint3D> points, int minPoints, double maxDistance, TrafficSignDetector detector){
		if(points==null || points.isEmpty())
			return null;
		List<Coord3dDouble> coords = new ArrayList<Coord3dDouble>();
		for(OPoint3D point : points)
			coords.add(new Coord3dDouble(point.getX(), point.getY(), 0));
		List<List<Coord3dDouble>> clusters2D = Clustering.getClusters2D(coords, maxDistance, minPoints, detector.getProgressMonitor());
		List<DBSCAN.Cluster2D> clusters = new ArrayList<DBSCAN.Cluster2D>();
		for(List<Coord3dDouble> cluster : clusters2D){
			if(detector.monitorStopOrCancel())
				break;
			List<Point2D> listPoints = new ArrayList<Point2D>();
			for(Coord3dDouble coord : cluster){
				if(detector.monitorStopOrCancel())
					break;
				listPoints.add(new Point2D.Double(coord.getX(), coord.getY()));
			}
			clusters.add(new DBSCAN.Cluster2D(listPoints));
		}
		return clusters;
	}
	
	/**
	 * Runs DBSCAN and then merges its clusters with the same maxDistance; null or empty input
	 * returns null.
	 */
	protected static List<DBSCAN.Cluster> getClusters(List<CloudPoint> points, int minPoints, double maxDistance, ProgressMonitor progressMonitor){
		if(points==null || points.isEmpty())
			return null;
		DBSCAN dbscan = new DBSCAN();
		dbscan.cluster(points, minPoints, maxDistance, progressMonitor);
		return dbscan.mergeClusters(maxDistance, progressMonitor);
	}
	
	/**
	 * Keeps only merged clusters whose 3D bounds contain intersectionPoint, either directly or
	 * after widening the bounds by twice maxDistance. Example: maxDistance 0.5 widens each
	 * cluster's bounds by 1.0 before the second test.
	 */
	protected static List<DBSCAN.Cluster> getClusters(List<CloudPoint> points, int minPoints, double maxDistance, Coord3dDouble intersectionPoint, ProgressMonitor progressMonitor){
		if(points==null || points.isEmpty())
			return null;
		DBSCAN dbscan = new DBSCAN();
		dbscan.cluster(points, minPoints, maxDistance, progressMonitor);
		List<DBSCAN.Cluster> clusters = dbscan.mergeClusters(maxDistance, progressMonitor);
		if(clusters==null)
			return null;
		List<DBSCAN.Cluster> finalClusters = new ArrayList<DBSCAN.Cluster>();
		for(DBSCAN.Cluster cluster : clusters){
			if(progressMonitor!=null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel()))
				break;
			SpatialBounds sb = PointsUtils.getBounds(cluster.getCoordinates());
			if(sb.contains3D(intersectionPoint))
				finalClusters.add(cluster);
			else{
				sb.extendMargin(maxDistance*2, true);
				if(sb.contains3D(intersectionPoint))
					finalClusters.add(cluster);
			}
		}
		return finalClusters;
	}
	
	/**
	 * Keeps clusters with at least minPoints points, so a cluster of exactly minPoints is kept; on
	 * cancel the clusters kept so far are returned.
	 */
	protected static List<DBSCAN.Cluster> removeSmallClusters(int minPoints, List<DBSCAN.Cluster> clusters, TrafficSignDetector detector){
		List<DBSCAN.Cluster> cl = new ArrayList<DBSCAN.Cluster>();
		for(DBSCAN.Cluster cluster : clusters){
			if(detector.monitorStopOrCancel())
				return cl;
			if(cluster.getNumPoints()>=minPoints)
				cl.add(cluster);
		}
		return cl;
	}
	
	/**
	 * sb refers to the same object as _sb, so the caller's bounds are widened in place before the
	 * points inside them are fetched.
	 */
	protected static List<CloudPoint> getNeighborhood(SpatialBounds _sb, Detector detector){ 
		SpatialBounds sb = _sb;
		sb.extendMargin(detector.detector.params._neighborhood, true);
		return detector.getPoints(sb);
	}
	
	/**
	 * Drops points lying within floorSize above the lowest Z. Example: lowest Z 10.0 and floorSize
	 * 0.3 keep only points with Z at or above 10.3. Invalid bounds return the input list
	 * unchanged.
	 */
	protected static List<CloudPoint> removeFloor(List<CloudPoint> points, double floorSize){
		SpatialBounds sb = getBounds(points);
		if(sb.isInvalid())
			return points;
		double minZ = sb.getMinZ() + floorSize;
		List<CloudPoint> newPoints = new ArrayList<CloudPoint>();
		for(CloudPoint cp : points){
			if(cp.getZ()>=minZ)
				newPoints.add(cp);
		}
		return newPoints;
	}
	
	/**
	 * Candidates are the clusters whose 3D bounds overlap the reference cluster's bounds. None
	 * gives null, one is returned directly, and with several the one with the smallest
	 * Points3D.distance wins. Cancel at any point returns null.
	 */
	protected static DBSCAN.Cluster getClosestCluster(List<DBSCAN.Cluster> clusters, DBSCAN.Cluster cluster, TrafficSignDetector detector){
		SpatialBounds sb = getBounds(cluster.getPoints());
		if(sb.isInvalid())
			return null;
		List<DBSCAN.Cluster> clostestClusters = new ArrayList<DBSCAN.Cluster>();
		for(DBSCAN.Cluster cl : clusters){
			if(detector.monitorStopOrCancel())
				return null;
			SpatialBounds sbClusters = getBounds(cl.getPoints());
			if(sbClusters.isInvalid())
				continue;
			if(sbClusters.hasOverlap3D(sb))
				clostestClusters.add(cl);
		}
		if(clostestClusters.isEmpty())
			return null;
		else if(clostestClusters.size()==1)
			return clostestClusters.get(0);
		double minDist = 0;
		DBSCAN.Cluster cl = null;
		for(DBSCAN.Cluster c : clostestClusters){
			if(detector.monitorStopOrCancel())
				return null;
			double dist = Points3D.distance(c.getPoints(), cluster.getPoints());
			// The cl == null test lets the first candidate set minDist, so its initial 0 never
			// blocks a match.
			if(cl==null || minDist>dist){
				minDist = dist;
				cl = c;
			}
		}
		return cl;
	}
	
	/**
	 * Grows a cluster from the full point set: for each cluster point, every remaining point
	 * within neighbour in 3D is collected. Each collected point is removed from the working pool,
	 * so no point is added twice.
	 */
	protected static List<CloudPoint> getPointsCluster(List<CloudPoint> clusterPoints, List<CloudPoint> points, double neighbour, ProgressMonitor progressMonitor){
		List<CloudPoint> rtn = new ArrayList<CloudPoint>();
		if(clusterPoints==null || clusterPoints.isEmpty())
			return rtn;
		
		// A copy, so removals below never touch the caller's list.
		List<CloudPoint> allPoints = new ArrayList<CloudPoint>(points);
		for(CloudPoint point : clusterPoints){
			if(progressMonitor!=null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel()))
				break;
			SpatialBounds sb = SpatialBounds.fromCoordinate(point.getCoordinate(), neighbour, neighbour, neighbour);
			List<CloudPoint> close = new ArrayList<CloudPoint>();
			for(CloudPoint p : allPoints){
				if(progressMonitor!=null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel()))
					break;
				// The bounds test narrows candidates before the exact 3D distance check on the
				// next lines.
				if(sb.contains3D(p.getCoordinate())){
					double distance = CoordinateUtils.distance3D(p.getCoordinate(), point.getCoordinate());
					if(distance<=neighbour){
						close.add(p);
					}
				}
			}
			rtn.addAll(close);
			allPoints.removeAll(close);
		}
		// If the grown set is smaller than the input cluster, the input cluster is returned
		// instead.
		if(rtn.size()<clusterPoints.size())
			return clusterPoints;
		else
			return rtn;
	}
	
	protected static List<CloudPoint> toList(CloudPoint[] points){
		List<CloudPoint> rtnPoints = new ArrayList<CloudPoint>();
		for(CloudPoint p : points)
			rtnPoints.add(p);
		return rtnPoints;
	}
	
	protected static List<Point2D> toList(Point2D[] points){
		List<Point2D> rtnPoints = new ArrayList<Point2D>();
		for(Point2D p : points)
			rtnPoints.add(p);
		return rtnPoints;
	}
	
	/**
	 * Returns p2 minus p1 as a vector, e.g. (1,2) to (4,6) gives (3,4).
	 */
	protected static OPoint2D getVector(Coord2dDouble p1, Coord2dDouble p2){
		return new OPoint2D(p2.getX()-p1.getX(), p2.getY()-p1.getY(), true);
	}
	
	/**
	 * Any exception from the writer is swallowed, so the caller gets no sign of a failed write.
	 */
	protected static void printImage(BufferedImage bi, String path, Properties properties){
		try {
			ImageWriteManager.write(path, bi, properties, null);
		} catch (Exception e) {
			// write failures are ignored
		}
	}
	
	/**
	 * A null list returns null but an empty list returns 0; getMaxIntensity returns 0 in both
	 * cases.
	 */
	protected static Integer getMinIntensity(List<CloudPoint> points){
		Integer min = null;
		if(points==null)
			return null;
		for(CloudPoint p : points){
			if(min==null || p.getIntensity()<min)
				min = p.getIntensity();
		}
		if(min==null)
			return 0;
		return min;
	}
	
	protected static int getMaxIntensity(List<CloudPoint> points){
		Integer max = null;
		if(points==null)
			return 0;
		for(CloudPoint p : points){
			if(max==null || p.getIntensity()>max)
				max = p.getIntensity();
		}
		if(max==null)
			return 0;
		return max;
	}
	
	/**
	 * The target size comes from width and height divided by scale and rounded, not from the
	 * original image's size. Example: width 200, height 100 and scale 2 give a 100 by 50 ARGB
	 * image, smoothly scaled and drawn at the origin.
	 */
	protected static BufferedImage resizeImage(BufferedImage originalImage, double width, double height, double scale){
		int type = BufferedImage.TYPE_INT_ARGB;
		BufferedImage resizedImage = null;
		resizedImage = new BufferedImage((int)Math.round(width/scale), (int)Math.round(height/(1*scale)), type);
		Image newImage = originalImage.getScaledInstance((int)Math.round(width/scale), (int)Math.round(height/(1*scale)), Image.SCALE_SMOOTH);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(newImage, 0, 0, null);
		g.dispose();
		return resizedImage;
	}
	
	/**
	 * Builds a 2D line through innerUpperPoint along the direction (angleDegrees.x,
	 * angleDegrees.y), projects coord onto it, and returns in degrees the angle
	 * Points2D.calculateAngle gives for coord, innerUpperPoint and that projection. Z values are
	 * ignored.
	 */
	protected static double calculateAngle(Coord3dDouble coord, Coord3dDouble innerUpperPoint, OPoint3D angleDegrees){
		OLine2D line = new OLine2D(OPoint2D.fromCoordinate(innerUpperPoint, true), new OPoint2D(innerUpperPoint.getX()+angleDegrees.getX(), innerUpperPoint.getY()+angleDegrees.getY(), true), true);
		OPoint2D orig = OPoint2D.fromCoordinate(coord, true);
		OPoint2D inner = OPoint2D.fromCoordinate(innerUpperPoint, true);
		OPoint2D projection = line.getProjectionPoint(orig);
		return Math.toDegrees(Points2D.calculateAngle(orig, inner, projection));
	}
	
	/**
	 * Tiles the area's bounds with square cells of cellSize, starting at the min corner and
	 * stepping while the cell start is at or below the max. The last row and column can therefore
	 * extend past the bounds: minX 0, maxX 10 and cellSize 4 give starts 0, 4 and 8, the last
	 * covering 8 to 12. cellSize must be positive for the loops to end.
	 */
	protected static SpatialBounds[] divideArea(SpatialArea area, double cellSize){
		List<SpatialBounds> sbs = new ArrayList<SpatialBounds>();
		SpatialBounds areaSb = area.getBounds();
		for(double x=areaSb.getMinX(); x<=areaSb.getMaxX();){
			for(double y=areaSb.getMinY(); y<=areaSb.getMaxY();){
				SpatialBounds sb = SpatialBounds.fromXY(x, y, x+cellSize, y+cellSize);
				sbs.add(sb);
				y+=cellSize;
			}
			x+=cellSize;
		}
		SpatialBounds sbs2[] = new SpatialBounds[sbs.size()];
		int i =0;
		for(SpatialBounds sb : sbs){
			sbs2[i] = sb;
			i++;
		}
		return sbs2;
	}
	
	/**
	 * Sums the 2D segment lengths, ignoring Z; fewer than two coordinates give 0. Example: (0,0),
	 * (3,4), (3,10) give 5 + 6 = 11.
	 */
	protected static double getLineLength(Coordinate[] coords){
		double length = 0;
		for(int i=0; i<coords.length-1; i++){
			length += CoordinateUtils.distance2D(coords[i], coords[i+1]);
		}
		return length;
	}
	
	/**
	 * Fits a plane to the points, then builds a new plane through three points projected onto it:
	 * the centroid, the centroid shifted by (1,1,0) and the centroid shifted by (0,0,1). The new
	 * plane is normalized before it is returned; null comes back when no plane is found.
	 */
	protected static OPlane3D getVerticalPlane(ArrayList<OPoint3D> points){
		OPlane3D plane = PlaneFinder.getPlane(points);
		if(plane==null)
			return null;
		OPoint3D corner1P = new OPoint3D(0, 0, 0, true);
		for(OPoint3D p : points){
			double x = corner1P.getX() + p.getX();
			corner1P.setX(x);
			double y = corner1P.getY() + p.getY();
			corner1P.setY(y);
			double z = corner1P.getZ() + p.getZ();
			corner1P.setZ(z);
		}
		// Divides the summed coordinates by the count, turning the sum into the centroid.
		corner1P.setX(corner1P.getX() / (1.0*points.size()));
		corner1P.setY(corner1P.getY() / (1.0*points.size()));
		corner1P.setZ(corner1P.getZ() / (1.0*points.size()));
		
		OPoint3D corner1 = new OPoint3D(corner1P.getX(), corner1P.getY(), corner1P.getZ(), true);
		OPoint3D corner2 = new OPoint3D(corner1P.getX()+1, corner1P.getY()+1, corner1P.getZ(), true);
		OPoint3D corner3 = new OPoint3D(corner1P.getX(), corner1P.getY(), corner1P.getZ()+1, true);
		
		OPoint3D pcorner1P = PlaneUtils.convertToPlanePoint(plane, corner1);
		OPoint3D pcorner2P = PlaneUtils.convertToPlanePoint(plane, corner2);
		OPoint3D pcorner3P = PlaneUtils.convertToPlanePoint(plane, corner3);
		
		// Zeroing the third plane coordinate before converting back places each helper point on
		// the fitted plane.
		corner1 = PlaneUtils.convertFromPlanePoint(plane, new OPoint3D(pcorner1P.getX(), pcorner1P.getY(), 0, true));
		corner2 = PlaneUtils.convertFromPlanePoint(plane, new OPoint3D(pcorner2P.getX(), pcorner2P.getY(), 0, true));
		corner3 = PlaneUtils.convertFromPlanePoint(plane, new OPoint3D(pcorner3P.getX(), pcorner3P.getY(), 0, true));
		
		OPlane3D vPlane = new OPlane3D(corner1, corner2, corner3);
		vPlane = PlaneUtils.normalizePlane(vPlane);
		return vPlane;
	}
	
	protected static OPlane3D getVerticalPlaneCloudPoints(List<CloudPoint> cloudPoints){
		ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
		for(CloudPoint p : cloudPoints)
			points.add(p.getOPoint3D());
		
		return getVerticalPlane(points);
	}
	
	protected static OPlane3D getVerticalPlaneCoordinates(List<Coord3dDouble> coordinates){
		ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
		for(Coord3dDouble coord : coordinates)
			points.add(OPoint3D.fromCoordinate(coord, true));
		
		return getVerticalPlane(points);
	}
	
	protected static List<OPoint3D> getOpoints(List<CloudPoint> cloudPoints){
		List<OPoint3D> oPoints = new ArrayList<OPoint3D>();
		for(CloudPoint p : cloudPoints)
			oPoints.add(p.getOPoint3D());
		return oPoints;
	}
	
	/**
	 * max starts at Double.MIN_VALUE, the smallest positive double and not the most negative, so
	 * an empty list returns that tiny positive value.
	 */
	protected static double getMaxDistancePlane(OPlane3D plane, List<CloudPoint> cloudPoints) {
		double max = Double.MIN_VALUE;
		for(CloudPoint point : cloudPoints){
			double distance = plane.getDistance(point.getOPoint3D());
			if(distance > max)
				max = distance;
		}
		return max;
	}
}
