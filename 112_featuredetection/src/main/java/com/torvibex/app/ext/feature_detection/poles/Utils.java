package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.math_tools.ClusterNew;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper methods of {@link PoleDetector} class.
 */
public class Utils {

    // Methods dealing with points
    //
    //

    /**
     * Get the points of the cloud within a spatial bounds.
     * Output coordinates are always in 3D.
     * @param reader Point Cloud reader
     * @param in_referential In referential
     * @param out_referential Out referential
     * @param bounds Bounds
     * @param z_inf Value passed to the tile index lookup
     * @param spd PoleDetector instance
     * @return Points within the bounds
     * @throws Exception on error
     */
    protected static List<Coord3dDouble>getPoints(PointCloudReader reader, String in_referential, String out_referential,
                                                     SpatialBounds bounds, double z_inf, PoleDetector spd) throws Exception {
        ReadRequest rq = ReadRequest.getGeometry();
        List<Coord3dDouble> points = new ArrayList<>();
        TileIndex[] tiles = reader.getTileIndexesBox2D(in_referential,
                out_referential, bounds, z_inf);

        CloudPointList list = new CloudPointList(new ArrayList<CloudPoint>());
        for (TileIndex tile : tiles) {
            reader.readTilePoints(tile, rq, list);
        }
        List<Coord3dDouble> points300 = new ArrayList<>();
        for (CloudPoint point : list.getList()) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // On cancel the list is cut short and a partial result is returned, not an exception.
            points300.add(CRSTransform.transformCoordinate(point.getCoordinate(), in_referential, out_referential));
        }

        // Suppress unneeded points
        for (Coord3dDouble point : points300) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // Tiles are chosen by a 2D box and hold points outside the bounds, so this filter is
            // needed. Points are tested after transformation, so bounds must be expressed in
            // out_referential.
            if (bounds.contains2D(point)) {
                points.add(point);
            }
        }

        return points;
    }


    /*
     * Same function, but we select points depending on point's classification (if filter is true)
     * @param classification Set of classification codes
     * @param filter true if filter must be used
     * @param spd PoleDetector instance
     */
    protected static List<Coord3dDouble> getPoints(PointCloudReader reader, String in_referential, String out_referential,
                                     SpatialBounds bounds, double z_inf, boolean filter, int[] classification, PoleDetector spd) throws Exception{
        // Attributes are read as well as geometry so classification can be checked.
        ReadRequest rq = ReadRequest.getGeometryAndAttributes();
        // Extract points inside the bounds
        List<Coord3dDouble> points = new ArrayList<>();
        TileIndex[] tiles = reader.getTileIndexesBox2D(in_referential,
                out_referential, bounds, z_inf);

        CloudPointList list = new CloudPointList(new ArrayList<CloudPoint>());
        for (TileIndex tile : tiles) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            reader.readTilePoints(tile, rq, list);
        }
        // Transform
        List<Coord3dDouble> ptstab;
        ptstab = new ArrayList<>();
        for (CloudPoint point : list.getList()) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // If filter
            if (filter) {
                // Check point type
                AttributeValue v = point.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
                // Retain only points corresponding to specified type
                if (v != null) {
                    // With filtering on, a point lacking a classification attribute is dropped,
                    // and an empty classification array drops every point. The break after a match
                    // keeps duplicate codes from adding a point twice.
                    int idclass = v.asInt();
                    for(int c : classification){
                        if (spd.monitorStopOrCancel()) {
                            break;
                        }
                        if(idclass == c){
                            ptstab.add(CRSTransform.transformCoordinate(point.getCoordinate(), in_referential, out_referential));
                            break;
                        }
                    }
                }
            } else {
                // No filter: retain all points
                ptstab.add(CRSTransform.transformCoordinate(point.getCoordinate(), in_referential, out_referential));
            }
        }
        // Suppress unneeded points
        for (Coord3dDouble point : ptstab) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            if (bounds.contains2D(point)) {
                points.add(point);
            }
        }
        return points;
    }

    /**
     * Get the boundaries of a list of coordinates.
     * @param coordinates List of coordinates
     * @return Boundaries
     */
    protected static SpatialBounds getBounds(List<Coord3dDouble> coordinates) {
        // The list is copied to an array so bounds cover X, Y and Z of every point.
        return SpatialBounds.fromCoordinateList(coordinates.toArray(new Coord3dDouble[coordinates.size()]));
    }

    /**
     * This method retrieves the points between two Z values.
     * @param points List of points to check
     * @param z_floor Minimum Z value
     * @param z_ceil Maximum value
     * @param spd PoleDetector instance
     * @return The cleaned-up list of points
     */
    protected static List<Coord3dDouble> getHorizontalSlice(List<Coord3dDouble> points, double z_floor, double z_ceil,
                                                            PoleDetector spd) {
        List<Coord3dDouble> l = new ArrayList<>();
        for (Coord3dDouble p : points) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // Both Z limits are inclusive.
            if (p.getZ() >= z_floor && p.getZ() <= z_ceil) {
                l.add(p);
            }
        }
        return l;
    }

    /**
     * Convert a list of coordinates to a list of Coord2dDouble.
     * @param coordinates List of coordinates
     * @return List of Coord2dDouble (or null if entry is null)
     */
    protected static List<Coord2dDouble> toCoord2dDouble(List<Coordinate> coordinates) {
        // Null in, null out; an empty list gives an empty list.
        if (coordinates == null) {
            return null;
        }
        List<Coord2dDouble> l = new ArrayList<>();
        for (Coordinate c : coordinates) {
            l.add((Coord2dDouble) c);
        }
        return l;
    }

    /**
     * Convert a list of Coord2dDouble to a list of coordinates.
     * @param points List of Coord2dDouble
     * @return List of coordinates
     */
    protected static List<Coordinate> toCoordinates(List<Coord2dDouble> points) {
        // Always returns a new list, so the caller may change it without touching the input.
        List<Coordinate> l = new ArrayList<>();
        for (Coordinate c : points) {
            l.add(c);
        }
        return l;
    }

    /**
     * Merge cluster that are closer from each other than threshold.
     * @param clusters List of clusters to parse
     * @param threshold Distance threshold under which clusters are grouped
     * @param spd PoleDetector instance
     * @return Cleaned-up list of clusters
     */
    protected static List<ClusterNew> mergeClusters(List<ClusterNew> clusters, double threshold,
                                             PoleDetector spd) {
        // Create list for merged clusters
        List<ClusterNew> merged_clusters = new ArrayList<>();
        // Create bitmap which flag clusters already belonging to a new one
        boolean[] flags = new boolean[clusters.size()];
        Arrays.fill(flags, false);
        // For each cluster
        for (int i = 0; i < clusters.size(); i++) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // If cluster not already flagged
            if (!flags[i]) {
                // Create list of coordinates for the new cluster and
                // add current cluster to it
                List<Coord2dDouble> coordinates;
                coordinates = new ArrayList<>();
                // Coordinates are cast to Coord2dDouble, so each cluster must hold 2D coordinates
                // or a ClassCastException is thrown.
                coordinates.addAll(toCoord2dDouble(clusters.get(i).getCoordinates()));
                // Create list for clusters to be merged and add current
                // cluster to it
                ArrayList<Integer> clusters_index;
                clusters_index = new ArrayList<>();
                clusters_index.add(i);
                // Repeat merging for current cluster until no merge is
                // possible
                boolean new_merging = true;
                // Each pass absorbs at most one cluster, the nearest one, so the loop runs once
                // per merge plus a final pass that finds nothing within the threshold.
                while (new_merging) {
                    if (spd.monitorStopOrCancel()) {
                        break;
                    }
                    // Reset flag
                    new_merging = false;
                    // Find the cluster which is roughly the nearest from
                    // them
                    // Init index
                    Integer index = null;
                    // Init min_dist
                    Double min_dist = null;
                    // For each one
                    for (int j = 0; j < clusters.size(); j++) {
                        if (spd.monitorStopOrCancel()) {
                            break;
                        }
                        // Do not compare to itself and skip already merged
                        // clusters
                        if (i == j || flags[j]) {
                            continue;
                        }
                        // Compute distance
                        double d = Points3D.distance(coordinates, clusters.get(j).getCoordinates(),
                                CoordinateModel.CM_2D);
                        // Init min_dist
                        if (min_dist == null) {
                            min_dist = d;
                            index = j;
                        } else if (d < min_dist) {
                            min_dist = d;
                            index = j;
                        }
                    }
                    // If min dist found and not above threshold
                    if (index != null && !(min_dist > threshold)) {
                        // Flag the best cluster and coordinates to the list
                        coordinates.addAll(toCoord2dDouble(clusters.get(index).getCoordinates()));
                        // Flagging keeps an absorbed cluster from seeding its own group or being
                        // merged again by later seeds.
                        flags[index] = true;
                        // Repeat merging for current cluster
                        new_merging = true;
                    }
                }
                // Create new merged cluster and add it to the list of
                // merged clusters
                merged_clusters.add(new ClusterNew(CoordinateModel.CM_2D, new ArrayList<Coordinate>(coordinates)));

            }
        }
        return merged_clusters;
    }

    // Get the largest diameter of a list of coordinates
    protected static OLine2D getDiam(List<? extends Coordinate> coordinates, PoleDetector spd) {
        if (coordinates == null || coordinates.size() < 2) {
            return null;
        }
        // Init result
        OLine2D diam = null;
        // For all pairs of points
        for (Coordinate coord_a : coordinates) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            for (Coordinate coord_b : coordinates) {
                if (spd.monitorStopOrCancel() || spd.monitorStopOrCancel()) {
                    break;
                }
                // Get the length between both points
                double length = CoordinateUtils.distance2D(coord_a, coord_b);
                // If points are different and not at the same place and the
                // pair has a greater diameter than the max diam found until
                // now
                if ((coord_a != coord_b) && (length != 0) && (diam == null || length > diam.getLength())) {
                    // Create an OLine2D between both points
                    diam = OLine2D.fromCoordinates(coord_a, coord_b);
                }
            }
        }
        // Stays null when every point sits at the same place.
        return diam;
    }

    // Get the max radius
    protected static double getMaxRadius(OLine2D diam, List<? extends Coordinate> coordinates, PoleDetector spd) {
        if (coordinates == null || coordinates.size() < 2) {
            return 0;
        }
        // Init result
        double maxr = 0;
        // For all coordinates
        for (Coordinate coord : coordinates) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // Compute distance to diameter
            double r = diam.getDistance(OPoint2D.fromCoordinate(coord, false));
            // Keep the greatest distance
            if (r > maxr) {
                maxr = r;
            }
        }
        return maxr;
    }

    /**
     * Check if there is a Gaussian distribution of the cloud of points.
     * @param peaks Peak points
     * @param points Point Cloud
     * @param radius Max horizontal radius
     * @param spd PoleDetector instance
     * @return Handling element (null if no gaussian is detected)
     */
    protected static Candidate checkGaussian(List<Coord2dDouble> peaks, List<Coord3dDouble> points,
                                             double radius, PoleDetector spd) {
        // Debug
        debugprint((false), " [check gaussian] peak points = " + peaks.size());
        debugprint((false), " [check gaussian] pole points = " + points.size());
        debugprint((false), " [check gaussian] max radius = " + radius);

        // Get peak opoint
        Coord2dDouble peakpt = Statistics.getAverage((peaks.toArray(new Coord2dDouble[peaks.size()])));

        // Get max distance between peak point and a side peak point
        double distmax = 0;

        for (Coord2dDouble currpt : peaks) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            double dist = CoordinateUtils.distance2D(peakpt, currpt);
            if (distmax < dist) {
                distmax = dist;
            }
        }

        // Init result
        Candidate res = null;

        // Get clipped points (delete far away ones)
        points = trimCoordinates2D(points, peakpt, 2 * radius, spd);

        // Guess ring space
        double ring_width = distmax;
        // The width is capped at radius before the 0.05 floor is checked, so when radius is under
        // 0.05 the width follows radius. Example: distmax 0.02 and radius 0.4 give 0.05; distmax
        // 0.6 and radius 0.4 give 0.4.
        if (ring_width > radius) {
            ring_width = radius;
        } else if (ring_width < 0.05) {
            ring_width = 0.05;
        }

        // Create rings
        ArrayList<List<Coord3dDouble>> rings = new ArrayList<>();
        int i = 0;
        List<Coord3dDouble> content = null;
        // Rings are collected outward until the first empty one, so a gap in the cloud ends the
        // scan and points beyond it are ignored. Both ring edges are inclusive, so a point lying
        // exactly on a boundary is counted in two adjacent rings.
        while (!spd.monitorStopOrCancel() && !(content = getPointsInRing(points, i * ring_width, (i + 1) * ring_width, peakpt, spd)).isEmpty()) {
            rings.add(content);
            i++;
        }

        if (rings.isEmpty()) {
            //no points annd no rings... strange result :
            debugprint((false), " [check gaussian] return null, rings is empty");
            return res;
        }
        // Sensitivity coefficient (30%).
        double sensi_ls = 0.3;
        // Analyse rings pairs smaller than twice the max radius
        for (int base = 1; base * ring_width < 2 * radius && !spd.monitorStopOrCancel(); base++) {
            // Flags
            int low_count = 0;
            int close_count = 0;
            // List of points in rings under the circle
            List<Coord3dDouble> close_points = new ArrayList<>();
            // For close rings
            for (i = 0; i < base && !spd.monitorStopOrCancel(); i++) {
                // Add current ring points number to the sum
                low_count += rings.get(i).size();
                // Add current ring points to close_points list
                close_points.addAll(rings.get(i));
            }
            // For further rings, add number of points in rings
            for (i = base; i < base * 2 && !spd.monitorStopOrCancel() && i != rings.size(); i++) {
                // Add current ring points number to the sum
                close_count += rings.get(i).size();
            }
            // Compute the two circle's area
            double disc_area = Math.PI * Math.pow((base * ring_width), 2);
            // The outer annulus runs from base*w to 2*base*w, so its area is always three times
            // the disc area. Example: base 1, w 0.1 gives a disc of 0.0314 and an annulus of
            // 0.0942.
            double ring_area = Math.PI * Math.pow((2 * base * ring_width), 2) - disc_area;
            // Compute mean density of points per square meter for close and
            // further rings
            double base_mean = low_count / disc_area;
            double top_mean = close_count / ring_area;
            // rings is not empty here and ring 0 holds points, so low_count is positive and
            // base_mean is never zero. Example: 30 points in the disc and 5 in the annulus give
            // 955 and 53 per unit area, a ratio of about 0.056, below 0.3, so a candidate is made.
            double raison = top_mean / base_mean;
            // If the mean density of top circle's ring is under a
            // sensitivity coefficient compared to base mean
            if (raison < sensi_ls) {
                // Create a candidate from the close points
                res = new Candidate(close_points, spd);
                // Break the loop
                break;
            }
        }// loop on base rings

        // If no candidate is found
        if (res == null) {
            debugprint((false), " [check graussian] return null in the end");
        }

        return res;
    }

    /*
     * Get a list of Coordinate located in a ring.
     * @param points List of points to check
     * @param min Ring inner radius
     * @param max Ring outer radius
     * @param center Center of the ring coordinates
     * @param spd PoleDetector instance
     */
    private static List<Coord3dDouble> getPointsInRing(List<Coord3dDouble> points, double min, double max, Coord2dDouble center,
                                                       PoleDetector spd) {

        // Init result list
        List<Coord3dDouble> in_ring_points = new ArrayList<>();
        // If coordinate list is not empty
        if (points != null && !points.isEmpty()) {
            // For each coordinate
            for (Coord3dDouble p : points) {
                if (spd.monitorStopOrCancel()) {
                    break;
                }
                // Compute the distance from coordinate to center
                double radius = CoordinateUtils.distance2D(p, center);
                // If the radius distance is greater or equal to min param and
                // lower or equal to max param
                if (radius >= min && radius <= max) {
                    // Add the coordinate to the result list
                    in_ring_points.add(p);
                }
            }
        }
        // Return the list of coordinates
        return in_ring_points;
    }

    // Get the coordinates located in a given distance range from a reference
    // coordinates
    protected static List<Coord3dDouble> getClosePts(Coord3dDouble ptref, List<Coord3dDouble> points,
                                             double dist_range, PoleDetector spd) {

        // Get ref points bounds with Z extrusion
        SpatialBounds obounds = SpatialBounds.fromCoordinate(ptref, dist_range, dist_range, dist_range);

        // Prefetch points inside this bounds
        List<Coord3dDouble> pts_inside = new ArrayList<>();
        for (Coord3dDouble p : points) {
            // Cube prefilter of half-side dist_range; only points inside it go through the exact
            // 3D distance test below.
            if (obounds.contains3D(p)) {
                pts_inside.add(p);
            }
        }

        // Init result
        List<Coord3dDouble> close_points = new ArrayList<>();

        // Check point in this restrained list
        for (Coord3dDouble p : pts_inside) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // If distance with ref point is inferior to given distance range
            if (CoordinateUtils.distance3D(ptref, p) <= dist_range) {
                // Add it to the result list
                close_points.add(p);
            }
        }
        // Return the result list
        return close_points;
    }

    // Get the 2D average center of a list of coordinates (null if the list is null or empty)
    protected static Coord2dDouble getCenterAverage2D(List<? extends Coordinate> coordinates, PoleDetector spd) {
        if (coordinates == null || coordinates.isEmpty()) {
            return null;
        }
        Coord2dDouble[] coords2d = new Coord2dDouble[coordinates.size()];
        // One 2D point per input coordinate, Z dropped, so the average is a plain XY mean.
        for (int i = 0; i < coordinates.size() && !spd.monitorStopOrCancel(); i++) {
            coords2d[i] = new Coord2dDouble(coordinates.get(i).getX(), coordinates.get(i).getY());
        }
        return Statistics.getAverage(coords2d);
    }

    // Get the points located inside a bounds (empty if the bounds is null or invalid)
    protected static List<Coord3dDouble> getPointsBounds(List<Coord3dDouble> points, SpatialBounds bounds,
                                                         PoleDetector spd) {
        List<Coord3dDouble> inside = new ArrayList<>();
        // points must not be null even when bounds is null or invalid; an empty result is returned
        // in those cases.
        if (bounds != null && !bounds.isInvalid() && !points.isEmpty()) {
            for (Coord3dDouble p : points) {
                if (spd.monitorStopOrCancel()) {
                    break;
                }
                if (bounds.contains3D(p)) {
                    inside.add(p);
                }
            }
        }
        return inside;
    }

    /*
     * Collect the coordinates of all circles.
     * @param circles circles list
     * @param spd PoleDetector instance
     */
    protected static List<Coord3dDouble> getCoordinates(List<Circle> circles, PoleDetector spd) {
        List<Coord3dDouble> coords = new ArrayList<>();
        if (circles != null && !circles.isEmpty()) {
            for (Circle oc : circles) {
                if (spd.monitorStopOrCancel()) {
                    break;
                }
                // Coordinates of all circles go into one flat list, in circle order.
                coords.addAll(oc.getCoordinates());
            }
        }
        return coords;
    }

    // Convert an array of coordinates from in CS to out CS
    /*
     * @param coords Coordinates to be transformed
     * @param in_cs In Coordinate Systems
     * @param out_cs Out Coordinate Systems
     * @param spd PoleDetector instance
     */
    protected static void convertCRS(Coord3dDouble[] coords, String in_cs, String out_cs,
                                     PoleDetector spd) {
        if (coords == null || in_cs == null) {
            return;
        }
        // Result unused: coordinates are converted even when both CS are the same
        in_cs.equalsIgnoreCase(out_cs);
        // Convert coordinates
        for (Coord3dDouble c : coords) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // Coordinates are changed in place, so the caller's array holds out_cs values
            // afterwards. A null in_cs leaves them unchanged.
            Coord3dDouble new_c = CRSTransform.transformCoordinate(c, in_cs, out_cs);
            // Change coordinate values
            c.setX(new_c.getX());
            c.setY(new_c.getY());
            c.setZ(new_c.getZ());
        }
    }


    /**
     * Take a list of coordinates and keep only the points between two Z values.
     * @param points List of coordinates
     * @param zmin Minimum bound Z
     * @param zmax Maximum bound Z
     * @param spd PoleDetector instance
     * @return Sub-list of coordinates
     */
    protected static List<Coord3dDouble> trimCoordinatesZ(List<Coord3dDouble> points, double zmin, double zmax,
                                                          PoleDetector spd) {

        // Get point bounds
        SpatialBounds ob3d = getBounds(points);
        // Do we need to clip ?
        if (ob3d.getMinZ() >= zmin && ob3d.getMaxZ() <= zmax) {
            // Nothing to do
            // Return source list
            return points;
        }
        // Create result list
        List<Coord3dDouble> res_points = new ArrayList<>();
        // Create trimming bounds
        SpatialBounds ob3dt = new SpatialBounds();
        // Set limits to the bounds object
        ob3dt.addXYZ(ob3d.getMinX(), ob3d.getMinY(), zmin);
        ob3dt.addXYZ(ob3d.getMaxX(), ob3d.getMaxY(), zmax);
        // For each coordinate in the list of points
        for (Coord3dDouble coord : points) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // If this point is between inferior and superior borders
            if (coord.getZ() >= zmin && coord.getZ() <= zmax) {
                // Add it to result
                res_points.add(coord);
            }
        }
        // Return list of coordinates
        return res_points;
    }

    /*
     * Take a list of coordinates and keep only the points within a circle
     * distance.
     * @param points List of coordinates
     * @param center Center coordinate
     * @param dist Maximum distance to center
     * @param spd PoleDetector instance
     */
    protected static List<Coord3dDouble> trimCoordinates2D(List<Coord3dDouble> points, Coordinate center,
                                                           double dist, PoleDetector spd) {
        // Init the result coordinates
        List<Coord3dDouble> coords = new ArrayList<>();
        for (Coord3dDouble p : points) {
            if (spd.monitorStopOrCancel()) {
                break;
            }
            // Distance is horizontal only, so points at any height within dist of center are kept.
            if (CoordinateUtils.distance2D(p, center) <= dist) {
                coords.add(p);
            }
        }
        return coords;
    }

    private static boolean debugEnabled = true;

    protected static void debugprint(boolean isDebug, String message) {
        // Nothing prints unless both isDebug and debugEnabled are true.
        if ((!isDebug)) {
            return;
        }
        if (debugEnabled) {
            Message.print(PoleDetector.MODULE, message);
        }
    }

    protected static double[] getArray(List<Double> zs) {
        List<Double> l = new ArrayList<>();
        for (Double d : zs) {
            // Null entries are dropped, so the array can be shorter than the list. Example: [1.0,
            // null, 2.0] gives {1.0, 2.0}.
            if (d != null) {
                l.add(d);
            }
        }
        double[] a = new double[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = l.get(i);
        }
        return a;

    }

    /*
     * Give the minimum 3D distance between two lists of points.
     * @param ptsA First list of coordinates
     * @param ptsB Second list of coordinates
     * @param spd PoleDetector instance
     */
    protected static double getDistance(List<Coord3dDouble> ptsA, List<Coord3dDouble> ptsB, PoleDetector spd) {
        // Stays Double.MAX_VALUE when either list is empty.
        double res = Double.MAX_VALUE;
        for (Coord3dDouble a : ptsA) {
            for (Coord3dDouble b : ptsB) {
                if (spd.monitorStopOrCancel()) {
                    break;
                }
                double d = CoordinateUtils.distance3D(a, b);

                if (d < res) {
                    res = d;
                }
            }
        }
        return res;
    }

    /**
     * Get the 2D spatial area of a {@link SpatialBounds} instance.
     * @param bounds Source bounds
     * @return 2D spatial area
     */
    protected static SpatialArea getArea2D(SpatialBounds bounds) {
        Coordinate[] coordinates;
        coordinates = new Coordinate[4];
        // Corners go min-min, max-min, max-max, min-max so the ring runs around the rectangle
        // without crossing itself. Z is dropped.
        coordinates[0] = new Coord2dDouble(bounds.getMinX(), bounds.getMinY());
        coordinates[1] = new Coord2dDouble(bounds.getMaxX(), bounds.getMinY());
        coordinates[2] = new Coord2dDouble(bounds.getMaxX(), bounds.getMaxY());
        coordinates[3] = new Coord2dDouble(bounds.getMinX(), bounds.getMaxY());
        SPart opart = SPart.fromCoordinates(coordinates, true);
        return new SpatialArea(SPath.fromPart(opart));
    }

    // Methods dealing with OPoint3D and OPath3D
    //
    //

    // Get the closest position of a core Trajectory
    protected static Coord3dDouble getTrajectoryCoordinate(SpatialLine trajectory, Coord3dDouble core_coord,
                                                           PoleDetector spd) {
        // Init position
        Coord3dDouble coord = null;
        Coordinate[] coordinates;
        if (trajectory == null) {
            return null;
        }
        // Segments join consecutive coordinates, so n coordinates give n-1 segments.
        coordinates = trajectory.listCoordinates();

        // Of the segments onto which the core point projects within their ends, the one whose point
        // is closest to the core in XY is used.
        OPoint3D core_point = OPoint3D.fromCoordinate(core_coord, true);
        // for each part in the Trajectory
        for (int j = 0; j < coordinates.length - 1 && !spd.monitorStopOrCancel(); j++) {
            // Compute current line distance to core and get r
            OLine3D line;
            try {
                // A segment that cannot be built is skipped, not treated as an error.
                line = OLine3D.fromCoordinates(coordinates[j],
                        coordinates[j + 1]);
            } catch (Exception e) {
                // Pass if creating line failed
                continue;
            }
            // r is the position along the segment, 0 at its start and 1 at its end, since
            // getPoint(r) is taken only for r in [0, 1].
            double r = line.getProjection(core_point);

            // if r is in line bounds
            if (r < 0 || r > 1) {
                // Pass
                continue;
            }

            // Get current part closest coordinate, and keep it if it is the closest so far
            Coord3dDouble current = line.getPoint(r).getCoordinate();
            if (coord == null || CoordinateUtils.distance2D(current, core_coord) < CoordinateUtils.distance2D(coord, core_coord)) {
                coord = current;
            }
        }
        // null when the trajectory has fewer than two coordinates or no segment takes the
        // projection.
        return coord;
    }

}
