package com.torvibex.app.ext.feature_detection.pipelines;

import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.LineFinder;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Static geometry helpers shared by the pipeline detection steps; every method returns a new path
 * or value and leaves its inputs untouched.
 */
public class Utils {
    /**
     * Writes to standard output only when the verbosity flag is true, so callers can pass their
     * own flag without checking it first.
     */
    protected static void print(boolean currentVerbosity,String message) {
        if (currentVerbosity){
            System.out.println(message);
        }
    }

    /**
     * Return the cluster of points which is within the maximum distance to the pipeline node,
     * or the closest cluster if none is within that distance.
     * @param points List of all points (within extracted search region).
     * @param node Current pipeline node to explore.
     * @param maxDistance Maximum distance to the node.
     * @param pipelineDetector Pipeline detector instance.
     * @return List of cluster points.
     */
    protected static List<Coord3dDouble> getCluster(List<Coord3dDouble> points,
                                                    Coord3dDouble node,
                                                    double maxDistance,
                                                    PipelineDetector pipelineDetector){

        // A minimum of 1 point per cluster means every input point ends up in some cluster, and
        // maxDistance is used both as the cluster distance and as the node distance.
        List<List<Coord3dDouble>> clusters = Clustering.getClusters2D(points,maxDistance,1,
                pipelineDetector.getProgressMonitor());

        List<Coord3dDouble> selectedCluster = null;
        // Read only after selectedCluster is set, because the null check comes first in the
        // condition below.
        double selectedDist = 0.0;

        for (List<Coord3dDouble> c : clusters) {
            if (pipelineDetector.monitorStopOrCancel()){
                // Returns null on stop or cancel, so callers must handle null even when clusters
                // exist.
                return null;
            }

            //Get the point of the cluster which is closest to the node coordinate.
            double min_dist_cluster = Double.MAX_VALUE;

            for (Coord3dDouble p : c) {
                double dist = CoordinateUtils.distance2D(p,node);
                if (dist < min_dist_cluster) {
                    min_dist_cluster = dist;
                }
            }

            // The first cluster within maxDistance is returned in the order the clustering yields,
            // which is not necessarily the nearest one.
            if (min_dist_cluster <= maxDistance) {
                //If this cluster is within the maximum distance to the node: Return it.
                return c;
            } else if (selectedCluster == null || (min_dist_cluster < selectedDist)){

                //If there is no selected cluster yet, this is the current best selected cluster
                //(i.e. closest to node coordinate).
                selectedCluster = c;
                selectedDist = min_dist_cluster;
            }
        }

        // Null when there are no clusters; otherwise the cluster with the smallest point-to-node
        // distance.
        return selectedCluster;
    }

    /**
     * Convert the input 2D path (x,y) into a 3D path (x,y,z) using the input plane.
     * @param path2d Input 2D path for projection.
     * @param plane Input plane to do the 3D transformation.
     * @return Corresponding 3D path to the input 2D path.
     */
    protected static SPath getPath3D(SPath path2d,
                                     OPlane3D plane){

        Coordinate[] coords3d = new Coordinate[path2d.getCoordinateCount()];
        for (int i=0;i<path2d.getCoordinateCount();i++){
            Coordinate c = path2d.getCoordinate(i);
            // Z is 0 in plane coordinates, so every 2D point is placed on the plane itself before
            // it is converted to world coordinates.
            Coord3dDouble c3d = new Coord3dDouble(c.getX(),c.getY(),0.0);
            coords3d[i] = PlaneUtils.convertFromPlaneCoordinate(plane,c3d);
        }
        SPart part3d = SPart.fromCoordinates(coords3d,true);
        return SPath.fromPart(part3d);
    }

    /**
     * Convert the input 3D path (x,y,z) into a 2D path (x,y) using the input plane.
     * @param path3d Input 3D path.
     * @param plane Input plane to do the 2D transformation.
     * @return Corresponding 2D path to the input 3D path.
     */
    protected static SPath getPath2D(SPath path3d,
                                     OPlane3D plane){
        Coordinate[] coords2d = new Coordinate[path3d.getCoordinateCount()];
        for (int i=0;i<path3d.getCoordinateCount();i++){
            // The cast requires every path coordinate to be a Coord3dDouble; any other coordinate
            // type throws ClassCastException.
            coords2d[i] = PlaneUtils.convertToPlaneCoordinate(plane,(Coord3dDouble)path3d.getCoordinate(i));
        }
        SPart part2d = SPart.fromCoordinates(coords2d,true);
        return SPath.fromPart(part2d);
    }

    /**
     * Return the number of path points that have at least one coordinate in their vicinity.
     * @param path Input path (2D or 3D).
     * @param cloud All points in the cloud (within segmentation region).
     * @param maxDist Maximum distance (2D) to find a point in the vicinity of a path point.
     * @return Number of valid points along the path.
     */
    protected static int countPathPtsWithCoords(SPath path,
                                                List<Coord3dDouble> cloud,
                                                double maxDist){

        int n = 0;

        for (Coordinate p : path.listCoordinates()){

            // The bounds test is a cheap filter, and only points that pass it pay for the exact 2D
            // distance.
            SpatialBounds boundsPoint = SpatialBounds.fromCoordinate(p,maxDist,maxDist,0.0);

            for (Coord3dDouble coordCloud : cloud){
                if (boundsPoint.contains2D(coordCloud)
                        && CoordinateUtils.distance2D(p,coordCloud) <= maxDist){
                    n = n+1;
                    // Each path point counts at most once, so the result is between 0 and the
                    // path's coordinate count.
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Offset the whole path by the input x,y values.
     * @param path Input path.
     * @param mod_x Increment in X.
     * @param mod_y Increment in Y.
     * @return Moved path.
     */
    protected static SPath moveSPath(SPath path,
                                     double mod_x,
                                     double mod_y){

        Coordinate[] coordsCorrected = new Coordinate[path.getCoordinateCount()];

        for (int i=0;i<path.getCoordinateCount();i++){
            Coordinate c = path.getCoordinate(i);
            // Z is always reset to 0.0, so this overload yields a flat path; use the OPoint3D
            // overload to keep heights.
            coordsCorrected[i] = new Coord3dDouble(c.getX()+mod_x,c.getY()+mod_y,0.0);
        }
        SPart part2d = SPart.fromCoordinates(coordsCorrected,true);
        return SPath.fromPart(part2d);

    }

    /**
     * Return line fitted to the path using the input 3 extremity points: the point of projection
     * of the start point on the fitted line, and the point of projection of the end point on the
     * fitted line.
     * @param start Start point.
     * @param middle Middle point.
     * @param end End point.
     * @return Fitted line.
     */
    protected static OLine3D getFittedLine(Coord3dDouble start,
                                           Coord3dDouble middle,
                                           Coord3dDouble end){
        List<OPoint3D> points = new ArrayList<>();

        OPoint3D p_start = OPoint3D.fromCoordinate(start,true);
        OPoint3D p_end = OPoint3D.fromCoordinate(end,true);

        points.add(p_start);
        points.add(OPoint3D.fromCoordinate(middle,true));
        points.add(p_end);

        // The middle point only influences the line fit and is not an endpoint of the result.
        OLine3D line = LineFinder.getLine(points);

        double proj_start = line.getProjection(p_start);
        double proj_end = line.getProjection(p_end);

        // Endpoints are the projections of start and end, so the segment keeps the start-to-end
        // direction.
        return new OLine3D(line.getPoint(proj_start),line.getPoint(proj_end),true);

    }


    /**
     * Return sum of the 2D distances between each point and the closest coordinate of the area.
     * @param area Input area.
     * @param points Points to compare with the area.
     * @return Sum of distances of all points to the area.
     */
    protected static double getSumDiff(SpatialArea area,
                                       OPoint3D[] points){
        double sum = 0;
        double dxy;
        for (int j = 0; j< points.length; j++){
            // Distances go to the area's vertices, not its edges. An area without coordinates adds
            // Double.MAX_VALUE per point, and an empty points array gives 0.
            double min_dxy = Double.MAX_VALUE;
            for (Coordinate p : area.listCoordinates()){
                dxy = CoordinateUtils.distance2D(p,points[j].getCoordinate());
                if (dxy < min_dxy){
                    min_dxy = dxy;
                }
            }
            sum = sum + min_dxy;
        }
        return sum;
    }

    /**
     * Compute longest distance between any 2 points (2D) in input geometry.
     * @param geom Input geometry, can be a Polygon or LineString. If self_compute is set to false, only
     * Polygon geometry type is valid to compute the bounding box.
     * @param self_compute flag which defines if the longest distance is computed from the points, or if the
     * bounding box is used. If set to false, the bounding box will be computed using TorviBex function.
     * @return Longest distance between points, or size of the bounding box in X unit.
     */
    protected static double getCircleDiameter(SPath geom,
                                              boolean self_compute){
        if (!self_compute) {
            SpatialArea area = new SpatialArea(geom);
            SpatialBounds bounds = area.getBoundingBox();
            // Only the X extent of the bounding box is returned, not its diagonal.
            return bounds.getSizeX();
        } else {
            // Double.MIN_VALUE is the smallest positive double. It is returned when no pair is
            // compared, for example with fewer than two coordinates.
            double maxDist = Double.MIN_VALUE;
            Coordinate[] geomCoordinates = geom.listCoordinates();
            for (int l =0;l<geomCoordinates.length;l++){
                for (int m=l+1;m<geomCoordinates.length;m++){
                    double dist = CoordinateUtils.distance2D(geomCoordinates[l],geomCoordinates[m]);
                    if (dist>maxDist){
                        maxDist = dist;
                    }
                }
            }
            return maxDist;
        }
    }

    /**
     * returns inclination of fitted line.
     * @param line Input line.
     * @return Inclination of line.
     */
    protected static double getInclinationLine(OLine3D line){
        if (line==null){
            // NaN propagates, so getInclinationDifference also returns NaN for a missing line.
            return Double.NaN;
        }
        OPoint3D start = line.getPoint0();
        // A point one unit straight above the start gives a vertical reference, so the result is
        // the angle between the line and the vertical axis.
        OPoint3D zeroZ = new OPoint3D(start.getX(),start.getY(),start.getZ()+1,true);

        OLine3D lineAngle = OLine3D.fromPoints(start,zeroZ);

        return line.getAngle(lineAngle);
    }

    /**
     * Return absolute value of difference of inclination between 2 lines.
     * @param seg1 First segment.
     * @param seg2 Second segment.
     * @return Absolute inclination difference, or NaN if an inclination is undefined.
     */
    protected static double getInclinationDifference(PipelineSegment seg1,PipelineSegment seg2){
        double inc1 = seg1.getInclination();
        double inc2 = seg2.getInclination();

        if (Double.isNaN(inc1) || Double.isNaN(inc2)){
            return Double.NaN;
        } else {
            return Math.abs(inc1-inc2);
        }
    }

    /**
     * Move path using input point increments (x,y,z).
     * @param path Input path.
     * @param move Increments.
     * @return Moved surface.
     */
    protected static SPath moveSPath(SPath path,
                                     OPoint3D move){
        Coordinate[] coords = path.listCoordinates();
        Coordinate[] coordsCorrected = new Coordinate[coords.length];

        for (int i=0;i<coords.length;i++){
            // Unlike the x/y overload, this one also shifts Z.
            coordsCorrected[i] = new Coord3dDouble(coords[i].getX()+move.getX(),
                    coords[i].getY()+move.getY(),coords[i].getZ()+move.getZ());
        }
        SPart part2d = SPart.fromCoordinates(coordsCorrected,true);
        return SPath.fromPart(part2d);

    }

    /**
     * Return the Y value of the highest or lowest point of the surface border onto which the area
     * centroid projects. If search_top is set to true, search for the highest point. Otherwise search
     * for the lowest point.
     * @param geom Input geometry.
     * @param search_top Define which side of the surface to select (top:true - bottom:false).
     * @return Y value of the highest or lowest projected point.
     */
    protected static double getDifferenceCenterToTopBottom(SPath geom,
                                                           boolean search_top){

        SpatialArea area = new SpatialArea(geom);
        Coord2dDouble centroid = area.getCentroid();
        Double shift_difference = null;
        Coordinate[] coordinates = geom.listCoordinates();

        for (int i=0;i<coordinates.length;i++){
            OLine2D line;
            try {
                // On the last index, coordinates[i+1] throws and the exception is caught, so only
                // consecutive pairs produce segments. Pairs that OLine2D cannot build are skipped
                // the same way.
                line = OLine2D.fromCoordinates(coordinates[i],coordinates[i+1]);
            } catch (Exception e){
                line = null;
            }
            if (line != null) {
                //The following check if there is a point along the line that is normal to the Y (height) axis.
                double proj = line.getProjection(OPoint2D.fromCoordinate(centroid,true));
                // Only segments whose foot of the perpendicular from the centroid falls between
                // their endpoints are considered.
                if (proj<0 || proj > 1){
                    continue;
                }
                OPoint2D p = line.getPoint(proj);

                if (shift_difference == null){
                    shift_difference = p.getY();
                } else if (search_top && p.getY()>shift_difference){
                    shift_difference = p.getY();
                } else if (!search_top && p.getY()<shift_difference){
                    shift_difference = p.getY();
                }
            }
        }
        return shift_difference == null ? Double.NaN : shift_difference;
    }

    /**
     * Converts coordinates to OPoint3D one by one and keeps their order.
     */
    protected static ArrayList<OPoint3D> toPoints(List<Coord3dDouble> coords){
        ArrayList<OPoint3D> points = new ArrayList<>();
        for (Coord3dDouble coord : coords){
            points.add(OPoint3D.fromCoordinate(coord,true));
        }
        return points;
    }
}
