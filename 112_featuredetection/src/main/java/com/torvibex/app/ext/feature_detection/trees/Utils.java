/*
 * Static helpers for tree detection on point clouds, each taking its inputs and returning new
 * lists, points or numbers, with no state shared between calls. They cut the cloud into Z slices
 * and XY discs, locate clusters around a candidate center, measure extents (farthest pairs,
 * extreme points along four lines, diagonals), test how point density falls off in rings around
 * peak points, merge nearby clusters and project points onto trajectories. Several loops poll
 * TreeDetector.monitorStopOrCancel() or a ProgressMonitor and return whatever was gathered so far
 * once a stop or cancel is reported.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.math_tools.ClusterNew;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.tool.Strings;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Static helper methods used for tree detection.
 */
public class Utils {

    /**
     * Writes the message to standard output only when print is true; every call in this class
     * passes false, so those diagnostics stay silent.
     */
    protected static void print(boolean print, String message)
    {
        if (print)
        {
            System.out.println(message);
        }
    }

    /**
     * Get points from a specified slice.
     *
     * @param pts       Input points.
     * @param center    Z value of the slice center.
     * @param thickness Thickness of the slice.
     * @return Points whose Z lies within the slice.
     */
    protected static List<Coord3dDouble> getSliceFromCenter(List<Coord3dDouble> pts, double center,
                                                            double thickness, TreeDetector treeDetector)
    {
        // Keeps points whose Z is within half the thickness of center, both ends included: center
        // 1.3 and thickness 0.2 keep Z from 1.2 to 1.4.
        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble pt : pts)
        {
            if (treeDetector.monitorStopOrCancel())
            {
                // Stopping returns the points collected so far, so a cancelled run yields a
                // partial slice.
                break;
            }

            if (Math.abs(center - pt.getZ()) <= (thickness * 0.5))
            {
                result.add(pt);
            }
        }

        return result;
    }

    protected static List<Coord3dDouble> getSliceFromMinMax(List<Coord3dDouble> pts, double minZ, double maxZ)
    {
        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble pt : pts)
        {
            // Both bounds are inclusive; a point whose Z is NaN fails both comparisons and is
            // dropped.
            if ((pt.getZ() >= minZ) && (pt.getZ() <= maxZ))
            {
                result.add(pt);
            }
        }

        return result;
    }

    protected static Coord2dDouble getAverage2D(List<Coord3dDouble> pts)
    {
        double x = 0;
        double y = 0;

        for (Coord3dDouble pt : pts)
        {
            x += pt.getX();
            y += pt.getY();
        }

        // An empty list divides zero by zero, so both coordinates of the result come out NaN.
        x /= 1.0 * pts.size();
        y /= 1.0 * pts.size();

        return new Coord2dDouble(x, y);
    }

    /**
     * Get 8 coordinates from pts list: for each of 4 lines through the center, the points
     * nearest to that line give the farthest point on each side of the center.
     *
     * @param pts       Input points list.
     * @param center    Reference center.
     * @param tolerance Max distance to lines.
     * @return 8 points, 1 per direction, null where none found. Directions are: East, West,
     * North, South, North-East, South-West, North-West, South-East.
     */
    protected static OPoint2D[] getRef8Coords2D(List<Coord3dDouble> pts, Coord2dDouble center, double tolerance)
    {
        // Four lines pass through center, with directions (1,0), (0,1), (1,1) and (-1,1); the
        // names vE, vW, vN and vS do not match those directions. Each line fills a pair of result
        // slots: 0/1, 2/3, 4/5 and 6/7 in that order.
        OLine2D vE = OLine2D.fromCoordinates(center, new Coord2dDouble(center.getX() + 1, center.getY()));
        OLine2D vW = OLine2D.fromCoordinates(center, new Coord2dDouble(center.getX(), center.getY() + 1));
        OLine2D vN = OLine2D.fromCoordinates(center, new Coord2dDouble(center.getX() + 1, center.getY() + 1));
        OLine2D vS = OLine2D.fromCoordinates(center, new Coord2dDouble(center.getX() - 1, center.getY() + 1));

        OPoint2D[] result = new OPoint2D[8];
        double[] values = new double[8];

        // values starts at zero, so only a projection strictly above zero can fill an even slot
        // and only one strictly below zero can fill an odd slot; points projecting exactly to zero
        // are never recorded.
        Arrays.fill(values, 0.0);
        Arrays.fill(result, null);

        for (Coord3dDouble coord : pts)
        {
            OPoint2D pt = OPoint2D.fromCoordinate(coord, true);
            double e = vE.getDistance(pt);
            double w = vW.getDistance(pt);
            double n = vN.getDistance(pt);
            double s = vS.getDistance(pt);
            // A point counts for one line only, the one it is strictly closest to; a point equally
            // close to two lines matches none of the four branches and is skipped.
            if (isStrictlyMinimum(e, w, n, s))
            {
                if (e <= tolerance)
                {
                    double proj = vE.getProjection(pt);
                    // Keeps the largest positive projection in the even slot and the most negative
                    // in the odd slot, so each slot holds the farthest qualifying point on that
                    // side of center.
                    if (proj > 0 && proj > values[0])
                    {
                        values[0] = proj;
                        result[0] = pt;
                    }
                    else if (proj < 0 && proj < values[1])
                    {
                        values[1] = proj;
                        result[1] = pt;
                    }
                }
            }
            else if (isStrictlyMinimum(w, e, n, s))
            {
                if (w <= tolerance)
                {
                    double proj = vW.getProjection(pt);
                    if (proj > 0 && proj > values[2])
                    {
                        values[2] = proj;
                        result[2] = pt;
                    }
                    else if (proj < 0 && proj < values[3])
                    {
                        values[3] = proj;
                        result[3] = pt;
                    }
                }
            } else if (isStrictlyMinimum(n, e, w, s))
            {
                if (n <= tolerance)
                {
                    double proj = vN.getProjection(pt);
                    if (proj > 0 && proj > values[4])
                    {
                        values[4] = proj;
                        result[4] = pt;
                    }
                    else if (proj < 0 && proj < values[5])
                    {
                        values[5] = proj;
                        result[5] = pt;
                    }
                }
            }
            else if (isStrictlyMinimum(s, e, w, n))
            {
                if (s <= tolerance)
                {
                    double proj = vS.getProjection(pt);
                    if (proj > 0 && proj > values[6])
                    {
                        values[6] = proj;
                        result[6] = pt;
                    }
                    else if (proj < 0 && proj < values[7])
                    {
                        values[7] = proj;
                        result[7] = pt;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns true only when d is strictly smaller than all three other values; any tie or NaN
     * gives false.
     */
    private static boolean isStrictlyMinimum(double d, double e, double w, double n)
    {
        return d < e && d < w && d < n;
    }


    /**
     * Get the number of coordinates from pts list located into the bounds of the area coordinates.
     *
     * @param area      Input area.
     * @param pts       Input coordinates from which count points located into area.
     * @param tolerance Area bounds tolerance.
     * @return Number of coordinates from the pts list located into the area bounds.
     */
    protected static int countAreaCoords(SpatialArea area, List<Coord3dDouble> pts, double tolerance)
    {
        // Builds a box around each area vertex using the tolerance on every axis and counts pts
        // inside it in XY. A point near two vertices is counted once per vertex, so the result can
        // exceed pts.size().
        int result = 0;
        for (Coordinate coord : area.listCoordinates())
        {
            SpatialBounds bounds = SpatialBounds.fromCoordinate(coord, tolerance, tolerance, tolerance);
            for (Coord3dDouble pt : pts)
            {
                if (bounds.contains2D(pt))
                {
                    result++;
                }
            }
        }

        return result;
    }

    protected static double getDiameterCircle(SpatialArea area)
    {
        // Uses only the X extent of the area bounds as the diameter.
        return area.getBounds().getSizeX();
    }

    protected static double[] orderDescending(double[] values)
    {
        // Statistics.orderDescending supplies the index order; values is read through it into a
        // new array, and values itself is not reordered.
        int[] order = Statistics.orderDescending(values);
        double[] result = new double[values.length];

        for (int i = 0; i < values.length; i++)
        {
            result[i] = values[order[i]];
        }

        return result;

    }

    protected static List<Coord3dDouble> getCoordinatesLine(OLine2D line, double distance, List<Coord3dDouble> coordinates)
    {
        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>();

        for (Coord3dDouble coord : coordinates)
        {
            OPoint2D pt = OPoint2D.fromCoordinate(coord, true);
            // Keeps coordinates whose XY distance to the line is at most distance, inclusive.
            if (line.getDistance(pt) <= distance)
            {
                result.add(coord);
            }
        }

        return result;
    }

    protected static Coord3dDouble[] getCircle(Coord3dDouble center, double diameter, double z)
    {
        List<Coord2dDouble> pts = new ArrayList<Coord2dDouble>();
        double radius = diameter * 0.5;
        // Steps from 0 to 360 degrees inclusive, giving 361 points whose last one lies at the same
        // angle as the first, closing the ring. With diameter 0.4 the radius is 0.2, and i = 90
        // gives a point at (cx, cy + 0.2).
        for (int i = 0; i <= 360; i += 1)
        {
            double r = radius;
            double a = i;

            double dx = r * Math.cos(Math.toRadians(a));
            double dy = r * Math.sin(Math.toRadians(a));

            pts.add(new Coord2dDouble(center.getX() + dx, center.getY() + dy));
        }

        List<Coord3dDouble> coordinates = new ArrayList<Coord3dDouble>();
        for (Coord2dDouble coordinate : pts)
        {
            // Every point takes the z argument; center supplies only X and Y.
            coordinates.add(new Coord3dDouble(coordinate.getX(), coordinate.getY(), z));
        }

        return coordinates.toArray(new Coord3dDouble[coordinates.size()]);
    }

    protected static List<Coord3dDouble> getCluster2D(List<Coord3dDouble> coordinates,
                                                      Coord3dDouble center, double tolerance, TreeDetector treeDetector)
    {
        // Clusters all coordinates in XY with the given tolerance, then picks the cluster that
        // contains center or else lies closest to it. Returns null when no cluster qualifies.
        List<List<Coord3dDouble>> listClusters = Clustering.getClusters2D(coordinates, tolerance, 1, treeDetector.getProgressMonitor());

        List<Coord3dDouble> nearestCluster = null;
        double distance = 0;
        for (List<Coord3dDouble> cluster : listClusters)
        {
            if (treeDetector.monitorStopOrCancel())
            {
                break;
            }

            SpatialBounds bounds = PointsUtils.getBounds(cluster);
            // Clusters with invalid bounds or fewer than 3 points are never chosen.
            if (bounds.isInvalid())
            {
                continue;
            }
            else if (cluster.size() < 3)
            {
                continue;
            }

            // A cluster whose XY bounds contain center is returned at once, even if an earlier
            // cluster was already kept as the nearest.
            if (bounds.contains2D(center))
            {
                nearestCluster = cluster;
                break;
            }

            for (Coord3dDouble coord : cluster)
            {
                if (treeDetector.monitorStopOrCancel())
                {
                    break;
                }

                // A cluster's distance is the smallest XY distance from any of its points to
                // center; a later cluster replaces the kept one only when strictly closer.
                double dist = CoordinateUtils.distance2D(coord, center);
                if (nearestCluster == null)
                {
                    nearestCluster = cluster;
                    distance = dist;
                }
                else if (dist < distance)
                {
                    nearestCluster = cluster;
                    distance = dist;
                }
            }
        }

        return nearestCluster;
    }


    /**
     * Grows a cluster from the coordinate nearest to center by repeatedly adding every remaining
     * coordinate that lies within tolerance of a coordinate already in the cluster. The seed is
     * the first strictly closest coordinate found.
     */
    protected static List<Coord3dDouble> getCluster2DNEW(List<Coord3dDouble> coords, Coord3dDouble center, double tolerance, ProgressMonitor pm) {
        // initialize cluster: get the coordinate nearest to the center
        Coord3dDouble clusterRef = null;
        double distMin = 0;
        for (Coord3dDouble coord : coords) {
            double dist = CoordinateUtils.distance2D(coord, center);
            if (clusterRef == null) {
                clusterRef = coord;
                distMin = dist;
            } else if (dist < distMin) {
                clusterRef= coord;
                distMin = dist;
            }
        }

        List<Coord3dDouble> ref = new ArrayList<>();
        ref.add(clusterRef);

        // remaining starts as a copy of all coords, seed included, so coords itself is never
        // modified.
        List<Coord3dDouble> remaining = new ArrayList<>(coords);

        boolean valid = true;
        // Each pass moves at least one coordinate from remaining into the cluster or ends the
        // loop, so growth stops once no new neighbor is found, or when pm reports stop or cancel.
        while (valid && (pm == null || (!pm.shouldStop() && !pm.shouldCancel()))) {
            SpatialBounds b = PointsUtils.getBounds(ref);

            // find coordinates that are near to one coordinate of the cluster
            List<Coord3dDouble> neighbors = new ArrayList<Coord3dDouble>();
            for (Coord3dDouble coord : remaining) {
                // The box has zero Z size, so neighbor tests work in XY only. Overlap with the
                // cluster bounds is a quick pre-check before testing every cluster point.
                SpatialBounds bCoord = SpatialBounds.fromCoordinate(coord, tolerance, tolerance, 0);

                if (bCoord.hasOverlap2D(b)) {
                    for (Coord3dDouble ptI : ref) {
                        if (bCoord.contains2D(ptI)) {
                            neighbors.add(coord);
                            break;
                        }
                    }
                }
            }

            // Check if neighbors of the cluster
            if (neighbors.isEmpty()) {
                valid = false;
            } else {
                // add neighbors to the cluster
                valid = true;
                ref.addAll(neighbors);

                // remove pts of the cluster from the remaining coordinates list
                remaining.removeAll(neighbors);
            }
        }

        // List.remove drops only the first element equal to the seed, which is the one added when
        // ref was created.
        ref.remove(clusterRef);

        return ref;
    }


    protected static double getDiagonal2D(SpatialBounds b)
    {
        // Distance between the min and max corners: bounds 3 wide and 4 high give 5.
        double distance = CoordinateUtils.distance2D(
                new Coord2dDouble(b.getMinX(), b.getMinY()),
                new Coord2dDouble(b.getMaxX(), b.getMaxY()));

        return distance;
    }

    protected static double getMaxDist2Pts(OPoint2D[] pts)
    {
        double max = 0;
        // Compares every ordered pair, so each pair is measured twice; null entries are skipped,
        // and fewer than two non-null points give 0.
        for (int i = 0; i < pts.length; i++)
        {
            for (int j = 0; j < pts.length; j++)
            {
                if ((i != j) && (pts[i] != null) && (pts[j] != null))
                {
                    double dij = pts[i].getDistance(pts[j]);
                    if (dij > max)
                    {
                        max = dij;
                    }
                }
            }
        }

        return max;
    }

    protected static OPoint3D getCenterPoint(OPoint2D[] pts)
    {
        double x = 0;
        double y = 0;
        int count = 0;
        for (OPoint2D pt : pts)
        {
            if (pt == null)
            {
                continue;
            }

            x += pt.getX();
            y += pt.getY();
            count++;
        }

        // Averages only the non-null points; if all are null, count is zero and both coordinates
        // become NaN. Z is always 0.
        x /= (1.0 * count);
        y /= (1.0 * count);

        return new OPoint3D(x, y, 0, true);
    }

    protected static Coord3dDouble getCenterCoordinate(List<Coord3dDouble> coords)
    {
        double x = 0;
        double y = 0;
        double z = 0;

        for (Coord3dDouble coord : coords)
        {
            x += coord.getX();
            y += coord.getY();
            z += coord.getZ();
        }

        // An empty list makes all three averages NaN.
        x /= (1.0 * coords.size());
        y /= (1.0 * coords.size());
        z /= (1.0 * coords.size());

        return new Coord3dDouble(x, y, z);
    }

    protected static OPoint2D getCircleCenter(SpatialArea area)
    {
        double x = 0;
        double y = 0;

        // Plain average of the area vertices; a ring that repeats its first vertex at the end
        // weights that point twice.
        for (Coordinate coord : area.listCoordinates())
        {
            x += coord.getX();
            y += coord.getY();
        }

        int size = area.listCoordinates().length;
        x /= (1.0 * size);
        y /= (1.0 * size);

        return new OPoint2D(x, y, true);
    }

    protected static List<String> getListOfOPCFiles(String folder)
    {
        File folderFile = new File(folder);
        // A missing path or a non-directory gives an empty list rather than an error.
        if (!folderFile.exists() || !folderFile.isDirectory())
        {
            return new ArrayList<String>();
        }

        List<String> result = new ArrayList<String>();
        String[] listFiles = folderFile.list();
        for (int i=0 ; i<listFiles.length ; i++)
        {
            String fileName = listFiles[i];
            // The extension is taken from the last dot, so "a.opc" matches and "a.opc.bak" does
            // not; names without a dot are skipped.
            int dotIndex = fileName.lastIndexOf(".");
            // files without extension cannot be .opc files
            if (dotIndex < 0)
            {
                continue;
            }
            String ext = fileName.substring(dotIndex);
            if (Strings.equals(ext, ".opc"))
            {
                // Returned entries are the folder string and the file name joined with "/".
                result.add(folder + "/" + fileName);
            }
        }

        return result;
    }

    protected static List<Coord3dDouble> trimCoordinatesZ(List<Coord3dDouble> pts, double minZ, double maxZ)
    {
        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble pt : pts)
        {
            // Inclusive on both ends, like getSliceFromMinMax, except that a point with NaN Z
            // passes these negated tests and is kept.
            if (!(pt.getZ() < minZ) && !(pt.getZ() > maxZ))
            {

                result.add(pt);
            }
        }
        return result;
    }

    /**
     * Finds the farthest pair of coordinates in XY by checking all pairs and returns them as a
     * line. Returns null for fewer than two coordinates, when all coincide, or on stop.
     */
    protected static OLine2D getDiam(List<Coordinate> coords, TreeDetector treeDetector)
    {
        if ((coords == null) || (coords.size() < 2))
        {
            return null;
        }

        OLine2D result = null;
        for (Coordinate coord1 : coords)
        {
            for (Coordinate coord2 : coords)
            {
                if (treeDetector.monitorStopOrCancel())
                {
                    return null;
                }

                double d = CoordinateUtils.distance2D(coord1, coord2);
                // Skips a coordinate paired with itself and coincident pairs, so the line never
                // has zero length.
                if (coord1 == coord2 || d == 0) {
                    continue;
                }

                if (result == null)
                {
                    result = OLine2D.fromCoordinates(coord1, coord2);
                }
                else if (d > result.getLength()) {
                    result = OLine2D.fromCoordinates(coord1, coord2);
                }
            }
        }

        return result;
    }

    /**
     * Largest distance from any coordinate to the diam line; fewer than two coordinates give 0.
     */
    protected static double getMaxRadius(OLine2D diam, List<Coordinate> coords)
    {
        if ((coords == null) || (coords.size() < 2))
        {
            return 0;
        }

        double result = 0;
        for (Coordinate coord : coords)
        {
            double dist = diam.getDistance(OPoint2D.fromCoordinate(coord, false));
            if (dist > result)
            {
                result = dist;
            }
        }

        return result;
    }

    /**
     * Tests whether the pole points form a dense core around the peak points: it counts points in
     * rings around the peak average and returns the inner rings' points once density outside drops
     * sharply. Returns null when no such drop is found.
     */
    protected static List<Coord3dDouble> checkGaussian(List<Coord2dDouble> max, List<Coord3dDouble> pts, double radius, final TreeDetector treeDetector)
    {
        print(false, " [check gaussian] peak points = " + max.size());
        print(false, " [check gaussian] pole points = " + pts.size());
        print(false, " [check gaussian] max radius = " + radius);

        // get center of keypoints
        Coord2dDouble center = Statistics.getAverage(max.toArray(new Coord2dDouble[max.size()]));

        // keypointsR is the largest distance from the peak center to a peak point, then clamped to
        // between 0.05 and radius; it sets the ring width.
        double keypointsR = 0;
        for (Coord2dDouble pt : max)
        {
            if (treeDetector.monitorStopOrCancel())
            {
                break;
            }

            double dist = CoordinateUtils.distance2D(center, pt);
            if (keypointsR < dist)
            {
                keypointsR = dist;
            }
        }

        // get input pts in radius
        double searchRadius = radius * 2.0;
        // Only points within twice radius of the peak center take part in the ring counts.
        List<Coord3dDouble> inputPts = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble pt : pts)
        {
            if (CoordinateUtils.distance2D(pt, center) <= searchRadius)
            {
                inputPts.add(pt);
            }
        }

        if (keypointsR > radius)
        {
            keypointsR = radius;
        }
        else if (keypointsR < 0.05)
        {
            keypointsR = 0.05;
        }

        // get rings
        List<List<Coord3dDouble>> rings = new ArrayList<List<Coord3dDouble>>();
        int k = 0;
        while (!treeDetector.monitorStopOrCancel())
        {
            // Ring k covers distances from k*keypointsR to (k+1)*keypointsR, both ends inclusive,
            // so a point lying on a boundary falls into two rings. Rings are added until the first
            // empty one.
            double min = k * keypointsR;
            double max2 = (k + 1) * keypointsR;

            List<Coord3dDouble> points = getRingPoints(inputPts, min, max2, center);
            if (points.isEmpty())
            {
                break;
            }
            else
            {
                k++;
                rings.add(points);
            }
        }

        if (rings.isEmpty())
        {
            print(false, " [check gaussian] return null, rings is empty");
            return null;
        }

        // For each i, the inner disc is rings 0 to i-1 and the outer annulus is rings i to 2i-1,
        // limited by the number of rings found, and i grows while i*keypointsR stays below twice
        // radius.
        for (int i=1 ; (i * keypointsR) < radius * 2 && !treeDetector.monitorStopOrCancel() ; i++)
        {
            int countPts = 0;
            int countPtsOut = 0;

            List<Coord3dDouble> ptsI = new ArrayList<Coord3dDouble>();
            for (int j=0 ; j<i && !treeDetector.monitorStopOrCancel() ; j++)
            {
                countPts += rings.get(j).size();
                ptsI.addAll(rings.get(j));
            }

            for (int j=i ; j<(i<<1) && !treeDetector.monitorStopOrCancel() ; j++)
            {
                if (j == rings.size())
                {
                    break;
                }

                countPtsOut += rings.get(j).size();
            }

            double surfaceIn = Math.PI * Math.pow((i * keypointsR), 2);

            double densityIn = countPts / surfaceIn;
            // The annulus area is the disc of radius 2i*keypointsR minus the inner disc, three
            // times the inner area. With keypointsR 0.1 and i = 1, 30 inner and 20 outer points
            // give densities of about 955 and 212, a ratio of about 0.22.
            double densityOut = countPtsOut / ((Math.PI * Math.pow((i<<1) * keypointsR, 2)) - surfaceIn);

            double ratio = densityOut / densityIn;

            // A ratio below 0.3 means the points thin out beyond the inner disc, and the inner
            // rings' points are returned.
            if (ratio < 0.3) {
                return ptsI;
            }
        }

        print(false, " [check graussian] return null in the end");

        return null;
    }

    private static List<Coord3dDouble> getRingPoints(List<Coord3dDouble> inputPts, double min, double max,
                                                     Coord2dDouble center)
    {
        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>();
        // Null or empty input gives an empty list.
        if ((inputPts == null) || (inputPts.isEmpty()))
        {
            return result;
        }

        for (Coord3dDouble pt : inputPts)
        {
            double dist = CoordinateUtils.distance2D(pt, center);
            if (dist >= min && dist <= max)
            {
                result.add(pt);
            }
        }

        return result;
    }


    protected static Coord3dDouble getBottomPoint(List<Coord3dDouble> coords)
    {
        if ((coords == null) || (coords.isEmpty()))
        {
            return null;
        }

        // get lowest pt
        Coord3dDouble result = null;
        for (Coord3dDouble pt : coords)
        {
            // Keeps the first point with the lowest Z; later points with equal Z do not replace
            // it.
            if (result == null || (pt.getZ() < result.getZ()))
            {
                result = pt;
            }
        }

        return result;
    }

    protected static List<Coordinate> toCoordinates(List<Coord2dDouble> coords)
    {
        // Copies the same references into a list typed as Coordinate; no coordinate is converted.
        List<Coordinate> result = new ArrayList<Coordinate>();
        for (Coordinate coord : coords)
        {
            result.add(coord);
        }

        return result;
    }

    /**
     * Greedily merges clusters in XY: each cluster not yet absorbed starts a group that keeps
     * absorbing the nearest remaining cluster while that distance stays within minDistance. With
     * minDistance 0.5, A and B at 0.3 merge, and C at 0.4 from the merged points joins them too,
     * while C at 0.7 would stay apart.
     */
    protected static List<ClusterNew> mergeClusters(List<ClusterNew> listEntry, double minDistance)
    {
        List<ClusterNew> listTmp = new ArrayList<ClusterNew>();


        boolean[] check = new boolean[listEntry.size()];
        Arrays.fill(check, false);
        for (int i = 0; i < listEntry.size(); i++)
        {
            if (!check[i])
            {
                List<Coord2dDouble> cluster2D = new ArrayList<Coord2dDouble>();
                cluster2D.addAll(toCoord2dDouble(listEntry.get(i).getCoordinates()));

                List<Integer> toCombine = new ArrayList<Integer>();
                toCombine.add(i);
                boolean valid = true;
                while (valid)
                {
                    Double min = null;
                    Integer iClosest = null;
                    for (int j = 0; j < listEntry.size(); j++)
                    {
                        if (i != j && !check[j])
                        {
                            // The distance is measured from all points gathered so far in the
                            // group, so the group can grow toward clusters that were far from the
                            // starting one.
                            double dij = Points3D.distance(cluster2D, listEntry.get(j).getCoordinates(), CoordinateModel.CM_2D);
                            if (min == null) {
                                min = dij;
                                iClosest = j;
                            } else if (dij < min) {
                                min = dij;
                                iClosest = j;
                            }
                        }
                    }

                    if (iClosest == null)
                    {
                        valid = false;
                    }
                    else if (min > minDistance)
                    {
                        valid = false;
                    }
                    else
                    {
                        cluster2D.addAll(toCoord2dDouble(listEntry.get(iClosest).getCoordinates()));
                        // Absorbed clusters are marked, so they neither start their own group nor
                        // join another one.
                        check[iClosest] = true;
                    }
                }

                // Output clusters are 2D and hold the merged points in the order they were
                // gathered.
                listTmp.add(new ClusterNew(CoordinateModel.CM_2D, new ArrayList<Coordinate>(cluster2D)));
            }
        }

        return listTmp;
    }

    protected static List<Coord2dDouble> toCoord2dDouble(List<Coordinate> coordinates)
    {
        if (coordinates == null)
        {
            return null;
        }
        else
        {
            List<Coord2dDouble> coords = new ArrayList<Coord2dDouble>();
            for (Coordinate coordinate : coordinates)
            {
                // Each element is cast to Coord2dDouble, so any other Coordinate type throws
                // ClassCastException.
                coords.add((Coord2dDouble) coordinate);
            }
            return coords;
        }
    }

    protected static List<Coord3dDouble> filterDistanceToCenter(List<Coord3dDouble> coords, Coord3dDouble center, double dist)
    {
        List<Coord3dDouble> list = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble coord : coords)
        {
            // Keeps coordinates whose XY distance to center is at most dist, inclusive.
            if (CoordinateUtils.distance2D(coord, center) <= dist)
            {
                list.add(coord);
            }
        }

        return list;
    }

    protected static Coord3dDouble getTrajectoryPoint(OLine3D trajectory, Coord2dDouble pt)
    {
        if (trajectory == null)
        {
            return null;
        }

        // The query point takes pt's XY and the Z of trajectory.getPoint(0.5), then
        // getProjectionPoint gives the matching point on the trajectory.
        OPoint3D position = new OPoint3D(pt.getX(), pt.getY(), trajectory.getPoint(0.5).getZ(), true);
        OPoint3D closest = trajectory.getProjectionPoint(position);
        return closest.getCoordinate();
    }

    protected static Coord3dDouble getTrajectoryPoint(SpatialLine line, Coord2dDouble pt)
    {
        if (line == null)
        {
            return null;
        }

        // Walks the polyline segment by segment and returns the point for the first segment whose
        // projection parameter lies within 0 to 1. That is the first matching segment, not
        // necessarily the nearest; null when none matches.
        Coordinate[] coords = line.listCoordinates();
        OPoint3D ptI = OPoint3D.fromCoordinate(pt, true);
        for (int i=0 ; i<coords.length-1 ; i++)
        {
            OLine3D vector;
            try
            {
                vector = OLine3D.fromCoordinates(coords[i], coords[i + 1]);
            }
            catch (Exception e)
            {
                // Segments that OLine3D.fromCoordinates cannot build are skipped rather than
                // ending the search.
                continue;
            }


            double proj = vector.getProjection(ptI);
            if (proj < 0 || proj > 1)
            {
                continue;
            }
            else
            {
                OPoint3D closest = vector.getPoint(proj);
                return closest.getCoordinate();
            }
        }

        return null;
    }

    protected static List<Coord3dDouble> removeAll(List<Coord3dDouble> coords, List<Coord3dDouble> toRemove, TreeDetector treeDetector)
    {
        List<Coord3dDouble> list = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble coord : coords)
        {
            if (treeDetector.monitorStopOrCancel())
            {
                break;
            }

            // Matching uses contains, so each coordinate is compared against the whole of
            // toRemove. Order is kept, and stopping drops every coordinate not yet visited.
            if (!toRemove.contains(coord))
            {
                list.add(coord);
            }
        }

        return list;
    }

    protected static List<Coord3dDouble> clearBelowZMin(List<Coord3dDouble> pts, double z)
    {
        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble pt : pts)
        {
            // Keeps points at or above z, inclusive.
            if (pt.getZ() >= z)
            {
                result.add(pt);
            }
        }

        return result;
    }
}
