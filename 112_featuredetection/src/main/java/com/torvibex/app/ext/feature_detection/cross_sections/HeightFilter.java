package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a height clustering method, to determine which points are best candidates
 * to be a part of the cross-section polygons.
 */
public class HeightFilter {

	/** Identifies which cluster in a segment section should be used (i.e. the one at the bottom) */
	protected static int BOTTOM_CLUSTER = 0;
	/** Identifies which cluster in a segment section should be used (i.e. the one at the top) */
	protected static int TOP_CLUSTER = 1;

    /** Plane related to this filter object */
    private OPlane3D plane;
    /** Starting X coordinate position in in the plane */
    private List<Double> positions;
    /** Wether there's an inclined region or not, in a certain X coordinate interval */
    private List<Boolean> flags;
    /** Range in the Y axis under which --positive filtering-- or outside --negative filtering, of which range (pos. or neg.)
     * is controlled by the flag --of which coordinates (positive) should be included */
    private List<double[]> ranges;

    public HeightFilter(OPlane3D plane) {
        this.plane = plane;
        this.positions = new ArrayList<Double>();
        this.flags = new ArrayList<Boolean>();
        this.ranges = new ArrayList<double[]>();
    }

    /**
     * Adds a new segment in the height filter
     * @param posX Segment starting X position
     * @param isInclined Whether or not the crossed segment is inclined
     * @param range Y coordinate boundaries
     */
    private void addSegment(double posX, boolean isInclined, double[] range) {
        // The three lists are parallel, so index i in positions, flags and ranges describes one
        // segment and all three must grow together. Segments are added in ascending X, which
        // checkCoordinate relies on when it reads the next start.
        this.positions.add(posX);
        this.flags.add(isInclined);
        this.ranges.add(range);
    }

    /**
     * Checks if this coordinate fits the inclined condition
     * @param coord Coordinate to be checked
     * @return True if the coodinate matches the filter, false otherwise
     */
    protected boolean checkCoordinate(Coord3dDouble coord) {
        // Coordinates are tested in the plane's own frame, the same frame filterByHeight used to
        // build the segments.
        Coord3dDouble c = PlaneUtils.convertToPlaneCoordinate(this.plane, coord);
        // A filter with no segments accepts every coordinate. This happens when all input points
        // share one X and no window is built.
        if (this.positions == null || this.positions.isEmpty()) return true;
        for (int i = 0; i < this.positions.size(); i++) {
            // Segment i spans from its own start to the next segment's start, both inclusive, and
            // the last segment has no upper X limit. A coordinate left of the first start matches
            // nothing and is rejected.
            if (c.getX() < this.positions.get(i)
                    || (i < this.positions.size()-1
                    && c.getX() > this.positions.get(i+1))) {
                continue;
            }
            // Inclined segments accept any Y. Otherwise only a Y inside the inclusive range
            // passes, and a missing range rejects.
            if (this.flags.get(i)) return true;
            double[] range = this.ranges.get(i);
            if (range == null) return false;
            if (c.getY() >= range[0] && c.getY() <= range[1]) return true;
            return false;
        }
        return false;
    }

    /**
     * Returns the parameter coordinate list sorted by Y (ascending order; the lowest Y first)
     * @param coordinates List of coordinates
     * @return Sorted list
     */
    private static List<Coord3dDouble> sortByY(List<Coord3dDouble> coordinates) {
        List<Coord3dDouble> ret = new ArrayList<Coord3dDouble>();
        // This is a selection sort by lowest Y, and it empties the list passed in.
        while (!coordinates.isEmpty()) {
            Coord3dDouble c = findMaxY(coordinates);
            ret.add(c);
            coordinates.remove(c);
        }
        return ret;
    }

    /**
     * Returns the coordinate in the parameter list with the lowest Y value
     * @param coordinates List of coordinates in the plane
     * @return Coordinate with the lowest Y
     */
    private static Coord3dDouble findMaxY(List<Coord3dDouble> coordinates) {
        Coord3dDouble found = null;
        for (Coord3dDouble c : coordinates) {
            // The strict comparison keeps the first of several equal-Y coordinates, so ties stay
            // in input order. An empty list gives null.
            if (found == null || c.getY() < found.getY()) {
                found = c;
            }
        }
        return found;
    }
    
    /**
     * Returns an HeightFilter object, given a set of points, a plane, and a configuration of the filtering operation. Returns and object able
     * to identify the planar coordinates corresponding to those which should be considered and those which should not be considered. In short,
     * discriminates what fits the cross-section polygon and what should not be considered near the plane.
     * @param points Points to be filtered.
     * @param inPlane Plane to which points are referenced to when projected onto a plane orthogonal to it.
     * @param params Detector holding the configuration of the filtering operation.
     * @return Compiled filter in the form of a HeightFilter object.
     */
    protected static HeightFilter filterByHeight(List<CloudPoint> points, OPlane3D inPlane, CrossSectionsDetector params) {
        double zGap = params.params._zGap; // Gap between addressable points
        int minPointsInCluster = params.params._clusterPtsMin; // Minimum amount of points required in a cluster, to consider it as such
        double pointRadius = params.params._profilePointRadius; // Imaginary cylinder where points are expected to belong --in a projection to the plane
        int clusterToUse = params.params._clusterToUse; // Which cluster should be used, from those that either touch the plane or the one that's sitting on it
        List<Coord3dDouble> toProcess = new ArrayList<Coord3dDouble>();
        SpatialBounds bounds = new SpatialBounds();
        for (CloudPoint point : points) {
            Coord3dDouble coord = PlaneUtils.convertToPlaneCoordinate(inPlane, point.getCoordinate());
            bounds.addCoordinate(coord);
            toProcess.add(coord);
        }
        HeightFilter ret = new HeightFilter(inPlane); // Filter to be returned --i.e. object to identify accepted coordinates
        // Traversing the selected region in the X axis
        for (double x = bounds.getMinX(); x < bounds.getMaxX(); x+=pointRadius) {
            List<Coord3dDouble> reach = new ArrayList<Coord3dDouble>();
            SpatialBounds reachBounds = new SpatialBounds();
            for (Coord3dDouble c : toProcess) { // Check if coordinate belongs to the contour tube of this point in the referenced plane
                if (c.getX() >= x && c.getX() <= x+pointRadius) {
                    reach.add(c);
                    reachBounds.addCoordinate(c);
                }
            }
            // This must run before sortByY, which empties reach. A coordinate on a shared window
            // edge is claimed only by the earlier window.
            toProcess.removeAll(reach);
            if (reachBounds.isInvalid()) {
                // An empty window gets a segment with no range, so coordinates falling there are
                // rejected.
                ret.addSegment(x, false, null);
                continue;
            }
            if (reachBounds.getSizeY() <= zGap) { // Inclined surface
                ret.addSegment(x, true, null);
            } else { // Plane-perpendicular surface --or interval
                List<Coord3dDouble> sorted = sortByY(reach);
                List<Integer> breaks = new ArrayList<Integer>();
                // Checking which position in the list corresponds to a gap greater than the one allowed
                for (int i = 0; i < sorted.size()-1; i++) {
                    double yGap = sorted.get(i+1).getY() - sorted.get(i).getY();
                    if (yGap >= zGap) {
                        breaks.add(i);
                    }
                }
                if (breaks.isEmpty()) {
                    // A continuous column taller than zGap is accepted whole if it holds more than
                    // minPointsInCluster points.
                    ret.addSegment(x, sorted.size() > minPointsInCluster, null);
                } else { // There are intervals in the plane
                    List<int[]> intervals = new ArrayList<int[]>();
                    int startPos = 0;
                    for (int i : breaks) {
                        int n = i-startPos+1;
                        // Cluster startPos..i is kept when its point count exceeds minPointsInCluster.
                        // With a minimum of 3, indices 4..8 give n = 5 and pass.
                        if (n > minPointsInCluster) {
                            intervals.add(new int[]{startPos, i});
                        }
                        startPos = i+1;
                    }
                    // Last cluster
                    int n = sorted.size()-startPos; // Amount of points in range
                    if (n > minPointsInCluster) {
                        intervals.add(new int[]{startPos, sorted.size()-1});
                    }
                    // Gaps were found but no cluster was large enough, so the whole window is
                    // rejected.
                    if (intervals.isEmpty()) {
                        ret.addSegment(x, false, null);
                    } else { // There are clusters!
                        // Defining cluster to use
                        int[] interval = null;
                        if (clusterToUse == BOTTOM_CLUSTER) { // Cluster sitting on the plane
                            // Intervals are in ascending Y order, so the first is the lowest
                            // cluster and the last is the highest.
                            interval = intervals.get(0);
                        } else if (clusterToUse == TOP_CLUSTER) { // Cluster touching the plane
                            interval = intervals.get(intervals.size()-1);
                        }
                        Double yMin = null;
                        Double yMax = null;
                        // Getting y boundaries for cluster
                        for (int i = interval[0]; i <= interval[1]; i++) {
                            double y = sorted.get(i).getY();
                            if (yMin == null || y < yMin) {
                                yMin = y;
                            }
                            if (yMax == null || y > yMax) {
                                yMax = y;
                            }
                        }
                        ret.addSegment(x, false, new double[]{yMin, yMax});
                    }
                }
            }
        }
        return ret;
    }
}
