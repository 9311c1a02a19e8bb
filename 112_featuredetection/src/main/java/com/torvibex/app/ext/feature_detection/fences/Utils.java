/*
 * Shared static helpers: point-cloud queries around coordinates, filters by height, plane or line
 * position, moving bounds, and two ways of keeping one group of points near a profile. cluster
 * grows a region outward from a previous profile's reference point, while clusterFence picks one
 * of the clusters from Clustering.getClusters2D. The print overloads write messages or OVF files
 * and do not affect results; OVF write failures are only printed. No state is kept here, and
 * FenceDetector supplies parameters, CRS names and the point cloud.
 */
package com.torvibex.app.ext.feature_detection.fences;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;

public class Utils {

	/**  Print to Message.print
	 * (Simple wrapper)
	 */
	protected static void print(boolean display, String s){
		// Messages appear only when the caller asks for them and FenceDetector.allowNoDataset is
		// set.
		if (display && FenceDetector.allowNoDataset)
			Message.print(FenceDetector.MODULE, s);
	}

	/** Print a list of coordinates to an OVF file for debugging
	 * 
	 * @param fd
	 * @param fn
	 * @param c
	 */
	protected static void print(FenceDetector fd, String fn, List<Coord3dDouble> c){
		if(c == null || c.isEmpty()) return;
		AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
		ModelDefinition modelDefinition = ModelDefinition.create(1l, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{attributeSetDefinition});
		Model model =Model.create(modelDefinition);

		// Object ids start one past the model's current object count and skip null entries, so
		// they stay consecutive.
		int startingIndex = model.getObjectCount();
		AttributeSetDefinition ad = model.getDefinition().getAttributeSet(0);
		AttributeSet as  = AttributeSet.create(ad, 0l, new Object[]{}, true);

		int currentModel = 1;
		for (int i =0; i < c.size(); i++){
			if(c.get(i) != null){
				// Each point is transformed from the detector CRS back into the point-cloud CRS
				// before it is written.
				SpatialInformationObject sio = SpatialInformationObject.create( currentModel + startingIndex, SpatialPoint.create(CoordinateModel.CM_3D, CRSTransform.transformCoordinate(c.get(i), fd.DETECTOR_CRS, fd.POINTCLOUD_CRS)), as);
				model.addObject(sio, true);
				currentModel += 1;
			}
		}
		try {
			FileUtils.createOVFFile(model, fn, fd.POINTCLOUD_CRS, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** Print the detected objects to an OVF file for debugging
	 * 
	 * @param f1
	 * @param fn
	 * @param crs
	 */
	protected static void print(List<DetectedFeature> f1, String fn, String crs){
		// Each feature's object is added to a fresh model of the detector type, and the model is
		// written in the given CRS.
		Model model = Fence.getModel(DetectionFeature.MODEL_TYPE_DETECTOR);
		
		for(DetectedFeature f : f1){
			model.addObject(f.getObject(), true);
		}
		try {
			FileUtils.createOVFFile(model, fn, crs, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	/*  Get the point cloud coordinates around the given one or two coordinates
	 * 
	 */
	protected static List<Coord3dDouble> getPointCloudCoordinates(FenceDetector fd, Coord3dDouble[] coords){
		// The query box extends _segmentsLength*2 from the center on every axis; for example, a
		// segment length of 5 gives a box of ±10. Two coordinates use their average as the center.
		double maxStep = fd.params._segmentsLength*2.0;
		Coord3dDouble centerCoordinate = null;
		if(coords.length == 1) centerCoordinate = coords[0];
		else if(coords.length == 2) centerCoordinate = Statistics.getAverage(coords);
		SpatialBounds sp = SpatialBounds.fromCoordinate(centerCoordinate, maxStep, maxStep, maxStep);
		List<Coord3dDouble> pointCloudCoordinates = PointCloudUtils.getCoordinatesBounds3D(fd.pointCloud, fd.POINTCLOUD_CRS, fd.DETECTOR_CRS, sp, 0.0, fd.params.classificationInclude, fd.params.classificationExclude);
		return pointCloudCoordinates;
	}

	protected static List<Coord3dDouble> getPointCloudCoordinates(FenceDetector fd, SpatialBounds s){
		// The query box is passed unchanged, together with the detector's classification include
		// and exclude filters.
		List<Coord3dDouble> pointCloudCoordinates = PointCloudUtils.getCoordinatesBounds3D(fd.pointCloud, fd.POINTCLOUD_CRS, fd.DETECTOR_CRS, s, 0.0, fd.params.classificationInclude, fd.params.classificationExclude);
		return pointCloudCoordinates;
	}

	/** Get points in z coordinate
	 * Make into slices on the z dimension
	 * 
	 * @param coords
	 * @param zStart
	 * @param zStop
	 * @return
	 */
	protected static List<Coord3dDouble> getZSlice(List<Coord3dDouble> coords, double zStart, double zStop ){
		List<Coord3dDouble> coordinates = new ArrayList<>();
		for(Coord3dDouble coord : coords){
			// Both limits are inclusive.
			if(coord.getZ() >= zStart && coord.getZ() <= zStop){
				coordinates.add(coord);
			}
		}
		return coordinates;
	}

	/*  Convert a distance to a relative distance (0:1)
	 * 
	 * 
	 * @param l
	 * @param d
	 * @return
	 */
	protected static double convertToLineDist(OLine3D l, double d){
		// For example, a distance of 2 on a line of length 8 gives 0.25.
		return d / l.getLength() ;
	}

	/** Move bounds by x and y
	 * 
	 * @param s
	 * @param x
	 * @param y
	 * @return
	 */
	protected static SpatialBounds moveXY(SpatialBounds s, double x, double y){
		// Z limits are kept and only X and Y shift; a new bounds object is returned each time.
		return SpatialBounds.fromCoordinates(new Coord3dDouble(s.getMinX()+x, s.getMinY() + y, s.getMinZ()), new Coord3dDouble(s.getMaxX() + x, s.getMaxY() + y, s.getMaxZ()));
	}

	/** Simple wrapper to convert a Coord3dDouble[] to a List of its points (OPoint3D == Point3D)
	 * 
	 * @param coordinates
	 * @return
	 */
	protected static ArrayList<OPoint3D> toPointsList(Coord3dDouble[] coordinates) {
		// Null input gives null, and null entries are skipped.
		if(coordinates == null) return null;
    	ArrayList<OPoint3D> list = new ArrayList<>();
    	for(Coord3dDouble c : coordinates){
    		if(c != null){
    			list.add(OPoint3D.fromCoordinate(c, false));
    		}
    	}
		return list;
	}


	/** Project the startPoint and endPoint to the line l
	 * 
	 * @param l
	 * @param startPoint
	 * @param endPoint
	 * @return
	 */
	protected static OLine3D snapTo(OLine3D l, Coord3dDouble startPoint, Coord3dDouble endPoint){
		OLine3D ret =l;
		// If the line or either point is null, the line is returned unchanged. Otherwise a new
		// line runs between the projections of the two points onto it.
		if(ret == null || startPoint == null || endPoint == null) return l;
		else{
			ret = new OLine3D(l.getProjectionPoint(OPoint3D.fromCoordinate(startPoint, false)), l.getProjectionPoint(OPoint3D.fromCoordinate(endPoint, false)), false);
		}


		return ret;
	}
	

	/** Filtrate coordinates by a plane. 
	 * Coordinates should be in the crs of the plane.
	 *
	 * Criterias : distance to the plane at most width / 2, planeX between 0>1 and planeY between 0>1.
	 * 
	 * @param plane
	 * @param width
	 * @param coordinates
	 * @return
	 */
	protected static List<Coord3dDouble> getNextCoordinates(OPlane3D plane, double width, List<Coord3dDouble> coordinates) {

		List<Coord3dDouble> pointCloudCoordinatesNew = new ArrayList<>();
		// Halved here so the containment check compares against a half-width; for example, width
		// 0.4 keeps points within 0.2 of the plane.
		width = width * 0.5;
		for (Coord3dDouble c : coordinates){
			if(this_isContained2D(plane, width, c)){
				pointCloudCoordinatesNew.add(c);
			}
		}
		return pointCloudCoordinatesNew;
	}

	/**
	 *
	 * @param plane
	 * @param width
	 * @param c
	 * @return
	 */
	private static boolean this_isContained2D(OPlane3D plane, double width, Coord3dDouble c){
		if(plane.getDistance(OPoint3D.fromCoordinate(c, false)) > width){
			return false;
		}
		Coord3dDouble planeCoordinate = PlaneUtils.convertToPlaneCoordinate(plane, c);
		// Plane X and Y must both lie in [0,1] inclusive, i.e. within the plane's spanned area.
		if(planeCoordinate.getX() < 0 || planeCoordinate.getX() > 1) return false;
		if(planeCoordinate.getY() < 0 || planeCoordinate.getY() > 1) return false;
		return true;
	}


	protected static List<Coord3dDouble> cluster(List<Coord3dDouble> toCluster3d, OPlane3D plane, Profile2D previous, FenceDetector fd){
		// The seed is the previous profile's reference point, re-expressed in this plane with
		// plane Z set to 0.
		Coord3dDouble cc = previous.getRefCoordinate();
		cc = PlaneUtils.convertToPlaneCoordinate(plane, cc);
		cc = PlaneUtils.convertFromPlaneCoordinate(plane, new Coord3dDouble(cc.getX(), cc.getY(), 0.0));

		double proxDist = fd.params._proxDist;


		List<Coord3dDouble> check = new ArrayList<>(toCluster3d);
		List<Coord3dDouble> result = new ArrayList<>();
		result.add(cc);
		boolean changing = true;
		// Region growing: each pass moves every remaining point within proxDist (2D) of any
		// collected point into the result, and the loop stops after a pass adds nothing.
		while(changing) {
			changing=false;
			List<Coord3dDouble> place = new ArrayList<>();
			for (Coord3dDouble c2 : check) {
				for (Coord3dDouble c1 : result) {
					double dist = CoordinateUtils.distance2D(c1, c2);
					if (dist <= proxDist) {
						place.add(c2);
						break;
					}
				}
			}
			if (!place.isEmpty()) {
				changing = true;
				result.addAll(place);
				check.removeAll(place);
			}
		}
		// The seed is removed, so only input points are returned.
		result.remove(cc);
		return result;
	}


	protected static List<Coord3dDouble> getPointsLine(OLine3D l, double min, double max, List<Coord3dDouble> check){
		List<Coord3dDouble> ret = new ArrayList<>();
		for(Coord3dDouble c : check){
			double dist = l.getProjection(OPoint3D.fromCoordinate(c, false));
			// Keeps points whose projection value lies in [min, max], inclusive at both ends.
			if(dist >= min && dist <= max){
				ret.add(c);
			}
		}

		return ret;

	}

	protected static double convertToPlaneX(OPlane3D plane, double distance){
		// Axis choice depends on the sign of direction1's Z; this always uses the direction
		// that convertToPlaneY does not.
		if(plane.getDirection1().getZ() > 0 ){
			return distance / plane.getDirection2().getLength();
		} else {
			return distance / plane.getDirection1().getLength();
		}
	}

	protected static double convertToPlaneY(OPlane3D plane, double distance){
		// Uses the direction that convertToPlaneX does not use.
		if(plane.getDirection1().getZ() > 0 ){
			return distance / plane.getDirection1().getLength();
		} else {
			return distance / plane.getDirection2().getLength();
		}
	}

	protected static List<Coord3dDouble> clusterFence(List<Coord3dDouble> points, SpatialBounds innerBounds, OPlane3D plane, double maxDist, ProgressMonitor progressMonitor){
		double maxDistX = PlaneUtils.convertToPlaneXSize(plane, maxDist);
		double maxDistY = PlaneUtils.convertToPlaneYSize(plane, maxDist);
		// The larger of the X and Y plane conversions of maxDist is used as the clustering
		// distance.
		double dist = maxDistX;
		if(maxDistY > maxDistX) dist = maxDistY;

		List<List<Coord3dDouble>> clusters = Clustering.getClusters2D(points, dist, 3, progressMonitor);
		// A single cluster is returned without checking the inner box.
		if(clusters.size() == 1) return clusters.get(0);
		int bestFit = 0;
		List<Coord3dDouble> bestCluster = null;
		for(List<Coord3dDouble> cluster : clusters){
			int count = 0;
			for(Coord3dDouble c : cluster){
				if(innerBounds.contains2D(c)) count++;
			}
			// Picks the cluster with the most points inside the inner box; the strict comparison
			// keeps the first cluster on ties.
			if(count > bestFit){
				bestCluster = cluster;
				bestFit = count;
			}
		}
		// If no cluster has any point in the inner box, choose the cluster whose nearest point is
		// closest to the box center. With no clusters at all, null is returned.
		if(bestCluster == null) {
			Double dTo = null;
			// check by distance
			Coord2dDouble center = innerBounds.getCenter2D();
			for(List<Coord3dDouble> cluster : clusters){
				Double dist1 = null;
				for(Coord3dDouble coord3dDouble : cluster){
					double d2 = CoordinateUtils.distance2D(coord3dDouble, center);
					if(dist1 == null || d2 < dist1){
						dist1 = d2;
					}
				}
				if(dTo == null || dist1 < dTo){
					dTo = dist1;
					bestCluster = cluster;
				}
			}

		}
		return bestCluster;
	}

}
