package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an outline around a point set by sampling its bounding box, snapping each sample to the
 * nearest input point, inserting the points still left outside, and then taking a convex hull.
 */
public class Outline2D {


    /**
     * Return the outline of a set of coordinates, or null if their bounds are invalid.
     */
    public static SPath getOutline(List<Coord2dDouble> coordinates, double precision, ProgressMonitor progressMonitor){

        // Get in the bounds the extent of the shape of points
        SpatialBounds bounds = new SpatialBounds();
        for(Coord2dDouble coord : coordinates){
            bounds.addCoordinate(coord);
        }

        if(bounds.isInvalid()){
            return null;
        }
        else {
            // Add in the coordinates of spath the coordinates of nearest coordinates by side
            List<OPoint2D> coord = new ArrayList<>();
            // First, test the horizontal side
            double minX = bounds.getMinX();
            double maxX = bounds.getMaxX();
            double minY = bounds.getMinY();
            double maxY = bounds.getMaxY();

            OLine2D line = new OLine2D(new OPoint2D(minX,minY,true),new OPoint2D(maxX,minY,true),true);
            double dist = LineUtils.convertToLineDistance(line, precision);

            double proj = 0;
            // dist is used as a step of the line parameter, so each side gives at least the point
            // at 0. With a step of 0.25 the side gives 5 samples at 0, 0.25, 0.5, 0.75 and 1. A
            // step of 0.1 can stop just short of 1, because ten additions of 0.1 in double come to
            // 0.9999999999999999.
            while (proj <= 1){
                coord.add(line.getPoint(proj));
                proj= proj+dist;
            }
            // Second, test the vertical right side
            line = new OLine2D(new OPoint2D(maxX,minY,true),new OPoint2D(maxX,maxY,true),true);
            dist = LineUtils.convertToLineDistance(line, precision);

            proj = 0;
            while (proj <= 1){
                coord.add(line.getPoint(proj));
                proj= proj+dist;
            }
            // Third, test the horizontal top side
            line = new OLine2D(new OPoint2D(maxX,maxY,true),new OPoint2D(minX,maxY,true),true);
            dist = LineUtils.convertToLineDistance(line, precision);

            for(proj = 0;proj<=1;proj=proj+dist){
                coord.add(line.getPoint(proj));
            }
            // Fourth, test the vertical left side
            line = new OLine2D(new OPoint2D(minX,maxY,true),new OPoint2D(minX,minY,true),true);
            dist = LineUtils.convertToLineDistance(line, precision);

            for(proj = 0;proj<=1;proj=proj+dist){
                coord.add(line.getPoint(proj));
            }

            Coord2dDouble[] contour = new Coord2dDouble[coord.size()];
            for(int i = 0; i < coord.size(); i++) {
                if(progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                    break;
                }
                // Many samples snap to the same input point, so contour usually holds repeats.
                Coord2dDouble nearest = findNearestCoordinate(coord.get(i), coordinates, progressMonitor);
                contour[i] = nearest;
            }
            SPath spath = SPath.fromPart(SPart.fromCoordinates(contour, true));

            // Insertion runs before the hull so that points outside the snapped contour can become
            // hull candidates.
            spath = insertOutsideCoordinates(spath, coordinates, progressMonitor);
            spath = convexHullOfPath(spath, progressMonitor);
            return spath;
        }

    }

    /**
     * The flag only decides whether the convex hull step runs; outside coordinates are inserted in
     * both cases. This overload does not test the bounds for validity and checks the monitor only
     * inside the called helpers.
     */
    public static SPath getOutline(List<Coord2dDouble> coordinates, double precision, boolean includeOutsideCoordinates, ProgressMonitor progressMonitor){
        // Get in the bounds the extent of the shape of points
        SpatialBounds bounds = new SpatialBounds();
        for(Coord2dDouble coord : coordinates){
            bounds.addCoordinate(coord);
        }

        List<OPoint2D> coord = new ArrayList<>();
        // First, test the horizontal side
        double minX = bounds.getMinX();
        double maxX = bounds.getMaxX();
        double minY = bounds.getMinY();
        double maxY = bounds.getMaxY();

        OLine2D line = new OLine2D(new OPoint2D(minX,minY,true),new OPoint2D(maxX,minY,true),true);
        double dist = LineUtils.convertToLineDistance(line, precision);

        double proj = 0;
        while (proj <= 1){
            coord.add(line.getPoint(proj));
            proj= proj+dist;
        }
        // Second, test the vertical right side
        line = new OLine2D(new OPoint2D(maxX,minY,true),new OPoint2D(maxX,maxY,true),true);
        dist = LineUtils.convertToLineDistance(line, precision);

        proj = 0;
        while (proj <= 1){
            coord.add(line.getPoint(proj));
            proj= proj+dist;
        }
        // Third, test the horizontal top side
        line = new OLine2D(new OPoint2D(maxX,maxY,true),new OPoint2D(minX,maxY,true),true);
        dist = LineUtils.convertToLineDistance(line, precision);

        for(proj = 0;proj<=1;proj=proj+dist){
            coord.add(line.getPoint(proj));
        }
        // Fourth, test the vertical left side
        line = new OLine2D(new OPoint2D(minX,maxY,true),new OPoint2D(minX,minY,true),true);
        dist = LineUtils.convertToLineDistance(line, precision);

        for(proj = 0;proj<=1;proj=proj+dist){
            coord.add(line.getPoint(proj));
        }

        Coord2dDouble[] contour = new Coord2dDouble[coord.size()];
        for(int i = 0; i < coord.size(); i++) {
            Coord2dDouble nearest = findNearestCoordinate(coord.get(i), coordinates, progressMonitor);
            contour[i] = nearest;
        }
        SPath spath = SPath.fromPart(SPart.fromCoordinates(contour, true));

        spath = insertOutsideCoordinates(spath, coordinates, progressMonitor);
        if(includeOutsideCoordinates) {
            spath = convexHullOfPath(spath, progressMonitor);
        }
        return spath;

    }

    /**
     * Linear scan. It returns null when the list is empty or a stop is seen before the first
     * element. On equal distances the earlier coordinate wins because the test is strict.
     */
    private static Coord2dDouble findNearestCoordinate(OPoint2D point, List<Coord2dDouble> coordinates, ProgressMonitor progressMonitor){
        Coord2dDouble closest = null;
        double closestDist = 0.;

        for(Coord2dDouble coord : coordinates){
            if(progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                break;
            }
            double dist = point.getDistance(OPoint2D.fromCoordinate(coord, true));
            if(closest == null || dist < closestDist){
                closestDist = dist;
                closest = coord;
            }
        }

        return closest;
    }

    /**
     * Returns a ring holding the path's distinct vertices, with every input coordinate that lies
     * outside the original path merged in.
     */
    private static SPath insertOutsideCoordinates(SPath originPath, List<Coord2dDouble> coordinates, ProgressMonitor progressMonitor){
        //Remove duplicate Coordinate
        List<Coordinate> coordPath= new ArrayList<Coordinate>();
        for(Coordinate coord : originPath.listCoordinates()){
            if(progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                break;
            }
            boolean alreadyInside = false;
            // Equality is tested in 2D only, so points differing only in other components count as
            // duplicates. The scan is quadratic in the vertex count.
            for(Coordinate coord2 : coordPath){
                if(coord2.isEqual2D(coord)){
                    alreadyInside = true;
                    break;
                }
            }
            if(!alreadyInside){
                coordPath.add(coord);
            }
        }

        //Creer une liste ici des coordonnees à ajouter au path
        List<Coord2dDouble> addedCoord = new ArrayList<Coord2dDouble>();
        for(Coord2dDouble coord : coordinates) {
            if (progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                break;
            }
            // Containment is tested against the original path, not against coordPath as it grows.
            if(!originPath.contains(coord.getX(),coord.getY())){
                boolean alreadyInside = false;
                for(Coordinate coord2 : coordPath){
                    if(coord2.isEqual2D(coord)){
                        alreadyInside = true;
                        break;
                    }
                }
                if(!alreadyInside){
                    addedCoord.add(coord);
                }
            }
        }

        while(! addedCoord.isEmpty()){
            if (progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                break;
            }
            OPoint2D coord = OPoint2D.fromCoordinate(addedCoord.get(0), true);
            int ind1 = -1;
            double ind1Dist = Double.MAX_VALUE;
            int ind2 = -1;
            double ind2Dist = Double.MAX_VALUE;
            for(int i = 0; i< coordPath.size(); i++){
                if (progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                    break;
                }
                double dist;
                //test the nearest coord dist
                if((dist = CoordinateUtils.distance2D(coordPath.get(i), coord.getCoordinate())) < ind1Dist){
                    ind1Dist = dist;
                    ind1 = i;
                }
                //test the nearest segment dist

                int i2 = i+1;
                // Wraps to 0 so the closing segment from the last vertex back to the first is also
                // tested.
                if(i2 == coordPath.size()){
                    i2 = 0;
                }
                OLine2D line = OLine2D.fromCoordinates(coordPath.get(i),coordPath.get(i2));
                double proj = line.getProjection(coord);
                // Only segments whose foot of perpendicular falls between their endpoints count. A
                // point beyond both ends is left to the nearest-vertex test.
                if (proj>=0 && proj<=1){
                    if((dist = line.getDistance(coord)) < ind2Dist){
                        ind2Dist  = dist;
                        ind2 = i2;
                    }
                }
            }
            // ind2 is the segment's end index, so inserting there places the point between the two
            // endpoints. For the closing segment that index is 0, which is still between last and
            // first in a closed ring.
            if(ind1 == -1 && ind2 != -1){
                coordPath.add(ind2, addedCoord.get(0));
            }
            else if(ind2 == -1 && ind1 != -1){
                // Adding at ind1 places the new point just before the nearest vertex, which is
                // kept.
                coordPath.add(ind1, addedCoord.get(0));
            }
            else if(ind2Dist<ind1Dist){
                coordPath.add(ind2, addedCoord.get(0));
            }
            else{
                coordPath.add(ind1, addedCoord.get(0));
            }
            addedCoord.remove(0);
        }

        SPath path = SPath.fromPart(SPart.fromCoordinates(coordPath.toArray(new Coordinate[coordPath.size()]), true));

        return path;
    }

    /**
     * Return this spath's enclosing rectangle: the rectangle of smallest area aligned with one of the
     * segments of the convex hull.
     */
    public static SPath getEnclosingRectangle(SPath originPath, ProgressMonitor progressMonitor) {
        if(originPath == null){
            return null;
        }
        //Transform the coordinate of this spath in point
        OPoint2D[] pointPath = new OPoint2D[originPath.getCoordinateCount()];
        for(int i=0; i<originPath.getCoordinateCount(); i++){
            pointPath[i] = OPoint2D.fromCoordinate(originPath.getCoordinate(i), true);
        }
        //First, process the convexHull of those point
        OPoint2D[] convexHull = convexHull(pointPath, progressMonitor);
        // Fewer than three points gives no hull and so no rectangle.
        if(convexHull == null) {
            return null;
        }
        OPoint2D[] geometry = null;
        double size = Double.MAX_VALUE;
        for (int i = 0; i < convexHull.length; i++) {
            //Process each segment of line in the convex hull
            OLine2D line;
            // The last hull vertex pairs with the first to close the polygon.
            if(i < convexHull.length-1){
                try{
                    line = new OLine2D(convexHull[i], convexHull[i+1], true);
                }catch (Exception e){
                    // A segment whose line cannot be built is skipped and the other edges are
                    // still tried.
                    continue;
                }
            }else{
                try{
                    line = new OLine2D(convexHull[i], convexHull[0], true);
                }catch (Exception e){
                    continue;
                }
            }
            //Process the geometry of the rectangle associated to this segment and this convex hull
            OPoint2D[] tmpgeometry = getRotatedBoundingBox(line, convexHull);
            //Test if this geometry not contains any null point
            if(tmpgeometry!=null){
                // A null corner means two bounding lines gave no intersection, so the box is
                // skipped.
                boolean nullInside=false;
                for(OPoint2D point : tmpgeometry){
                    if(point == null){
                        nullInside=true;
                        break;
                    }
                }
                if(!nullInside) {
                    // Now get the area of this polygon
                    double area = tmpgeometry[0].getDistance(tmpgeometry[1]) *  tmpgeometry[1].getDistance(tmpgeometry[2]);
                    // Now compare the last area to the history
                    if (area < size) {
                        geometry = tmpgeometry;
                        size = area;
                    }
                }
            }
        }
        if(geometry == null) {
            return null;
        }
        //And finaly return the polygon with the smaller area
        Coordinate[] coordinates = new Coordinate[geometry.length];
        for(int i=0; i<coordinates.length; i++){
            coordinates[i] = geometry[i].getCoordinate();
        }
        SPath rect = SPath.fromPart(SPart.fromCoordinates(coordinates, true));
        return rect;
    }

    /**
     * Return a convex hull using the jarvis algorithm
     */
    private static OPoint2D[] convexHull(OPoint2D[] points, ProgressMonitor progressMonitor){
        // Gift wrapping. The first edge is found by brute force over all point pairs, costing
        // cubic time in the point count.
        if(points.length < 3)
            return null;
        OLine2D line = null;
        boolean terminate = false;
        // step 1 : find a first edge of the hull
        boolean[] checked = new boolean[points.length];
        Arrays.fill(checked, false);
        for(int index = 0; index < points.length; index++){
            if(progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                break;
            }
            for(int index2 = index + 1; index2 < points.length; index2++){
                if(progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                    break;
                }
                if(!points[index].isEqual(points[index2])){
                    line = new OLine2D(points[index], points[index2], true);

                    boolean valid = true;
                    for(OPoint2D point : points){
                        // Points equal to an endpoint are ignored so duplicates of the endpoints
                        // cannot reject the edge.
                        if(line.getPoint0().isEqual(point) || line.getPoint1().isEqual(point)){
                            continue;
                        }
                        // An edge is on the hull when every other point lies to its left, which
                        // also fixes the turning direction for step 2.
                        if(!LineUtils.isToLeft(line, point)){
                            valid = false;
                            break;
                        }
                    }
                    if(valid){
                        checked[index] = true;
                        checked[index2] = true;
                        terminate = true;
                        break;
                    }
                }
            }
            if(terminate) break;
        }
        // No pair of distinct points was tried, so there is no hull to build.
        if(line == null)
            return null;

        List<Coordinate> line3D = new ArrayList<Coordinate>();
        line3D.add(line.getPoint0().to3D(0.).getCoordinate());
        line3D.add(line.getPoint1().to3D(0.).getCoordinate());
        // step 2 : must find the next point
        List<OPoint2D> convexHull = new ArrayList<OPoint2D>();
        convexHull.add(line.getPoint0());
        convexHull.add(line.getPoint1());

        while(true){

            if(progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                break;
            }
            // search the point who maximise the angle between the Oo line and each point
            double angle = Double.MIN_VALUE;
            int pickedIndex = -1;
            for(int index = 0; index < points.length; index++){
                if(progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())) {
                    break;
                }
                // Only unused points to the left of the current edge are candidates. The widest
                // angle at point1 picks the next hull vertex.
                if(!checked[index] && LineUtils.isToLeft(line, points[index])){
                    double angle2 = Points2D.calculateAngle(line.getPoint0(), line.getPoint1(), points[index]);
                    if(angle2 > angle){
                        angle = angle2;
                        pickedIndex = index;
                    }
                }
            }

            if(pickedIndex != -1){
                checked[pickedIndex] = true;
                convexHull.add(points[pickedIndex]);

                // if all other point has a positive distance to line Oi -> O(i+1), terminate
                OLine2D closingLine = new OLine2D(points[pickedIndex], convexHull.get(0), true);
                boolean valid = true;
                for(int index = 0; index < points.length; index++){
                    if(!checked[index]){
                        if(!LineUtils.isToLeft(closingLine, points[index])){
                            valid = false;
                            break;
                        }
                    }
                }
                if(valid){
                    break;
                }
                // The next edge starts at the previous edge's end point and ends at the new
                // vertex.
                line = new OLine2D(line.getPoint1(), points[pickedIndex], true);
            }
            else{
                // No point lies left of the current edge, so the hull cannot be closed.
                return null;
            }
        }
        return convexHull.toArray(new OPoint2D[convexHull.size()]);
    }
    /**
     * Return this spath's convex hull. The convex hull here is calculated using the Jarvis algorithm.
     */
    private static SPath convexHullOfPath(SPath originPath, ProgressMonitor progressMonitor){
        //Transform the coordinate of this spath in point
        OPoint2D[] pointPath = new OPoint2D[originPath.getCoordinateCount()];
        for(int i=0; i<originPath.getCoordinateCount(); i++){
            pointPath[i] = OPoint2D.fromCoordinate(originPath.getCoordinate(i), true);
        }
        //First, process the convexHull of those point
        OPoint2D[] geometry = convexHull(pointPath, progressMonitor);
        //And finaly return the polygon of the convex hull
        if(geometry == null){
            return null;
        }
        Coordinate[] coordinates = new Coordinate[geometry.length];
        for(int i=0; i<geometry.length; i++){
            coordinates[i] = geometry[i].getCoordinate();
        }
        SPath rect = SPath.fromPart(SPart.fromCoordinates(coordinates, true));
        return rect;
    }

    /**
     * Getting this bounding box oriented as the line. Returns null if the line has a zero length.
     */
    private static OPoint2D[] getRotatedBoundingBox(OLine2D line, OPoint2D[] points) {

        if(line.getLength() == 0)
            return null;
        // 1. find the projection from this line to the convex hull
        OLine2D perpendicularB = line.getPerpendicular(line.getPoint0());
        double maxPB = Double.MIN_VALUE;
        double minPB = Double.MAX_VALUE;
        for(OPoint2D point : points) {
            double projectionOnB = perpendicularB.getProjection(point);
            if(projectionOnB < minPB) {
                minPB = projectionOnB;
            }
            if(projectionOnB > maxPB) {
                maxPB = projectionOnB;
            }
        }
        // D and C are parallel to the line at the two perpendicular extremes. B and A are
        // perpendicular to it at the two extremes along it.
        OLine2D D = perpendicularB.getPerpendicular(perpendicularB.getPoint(minPB));
        OLine2D C = perpendicularB.getPerpendicular(perpendicularB.getPoint(maxPB));

        // 2. find the projection from this line to the convex hull
        double minPA = Double.MAX_VALUE;
        double maxPA = Double.MIN_VALUE;
        for(OPoint2D point : points) {
            double projectionOnA = line.getProjection(point);
            if(projectionOnA < minPA) {
                minPA = projectionOnA;
            }
            if(projectionOnA > maxPA) {
                maxPA = projectionOnA;
            }
        }
        OLine2D B = line.getPerpendicular(line.getPoint(minPA));
        OLine2D A = line.getPerpendicular(line.getPoint(maxPA));

        // Those line does intersect each other to find the four new point
        OPoint2D C1 = D.getIntersectionPoint(B);
        OPoint2D C2 = D.getIntersectionPoint(A);
        OPoint2D C3 = C.getIntersectionPoint(A);
        OPoint2D C4 = C.getIntersectionPoint(B);

        return new OPoint2D[] {C1, C2, C3, C4};

    }

}
