package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The trajectory of the mapping vehicle the signs are searched along, in the detector CRS: its
 * lines, the segment nearest a position and the height band (above and below the trajectory) the
 * sign points must lie in.
 */
public class Trajectory {

    private final SpatialLine[] lines;
    private final double verticalUp;
    private final double verticalDown;

    private Trajectory(SpatialLine[] lines, double verticalUp, double verticalDown) {
        this.lines = lines;
        this.verticalUp = verticalUp;
        this.verticalDown = verticalDown;
    }

    /**
     * Reads the trajectory named by the parameters of the detector.
     * @param detector the detector with the parameters and the detector CRS
     * @return the trajectory, or null when none is named or it has no line
     */
    protected static Trajectory getTrajectory(TrafficSignDetector detector) {
        String path = detector.params._trajectoryPath;
        if (path == null || path.isEmpty()) return null;
        try {
            String crs = FileUtils.getFileCRS(path);
            List<SpatialLine> result = new ArrayList<>();
            for (SpatialLine line : FileUtils.getLines(TrafficSignDetector.MODULE, path)) {
                result.add(line.transformCRS(crs, detector.DETECTOR_CRS));
            }
            if (result.isEmpty()) return null;
            return new Trajectory(result.toArray(new SpatialLine[result.size()]), detector.params._trajectory_vertical_up,
                    detector.params._trajectory_vertical_down);
        } catch (Exception e) {
            Message.printError(TrafficSignDetector.MODULE, e, "Cannot read the trajectory '" + path + "'");
            return null;
        }
    }

    /** @return the lines of the trajectory, in the detector CRS */
    protected SpatialLine[] getLines() {
        return lines;
    }

    /**
     * The segment of the trajectory nearest a position in plan.
     * @param at the position
     * @return the segment, from the earlier vertex to the later one
     */
    protected OLine3D getTrajectoryLine(Coord2dDouble at) {
        OLine3D best = null;
        double distance = Double.MAX_VALUE;
        for (SpatialLine line : lines) {
            Coordinate[] v = line.getPath().listCoordinates();
            for (int i = 1; i < v.length; i++) {
                double d = distanceToSegment(at, v[i - 1], v[i]);
                if (d < distance && (v[i].getX() != v[i - 1].getX() || v[i].getY() != v[i - 1].getY())) {
                    distance = d;
                    best = new OLine3D(OPoint3D.fromCoordinate(v[i - 1], false), OPoint3D.fromCoordinate(v[i], false), false);
                }
            }
        }
        return best;
    }

    /* The distance in plan from a position to a segment. */
    private static double distanceToSegment(Coord2dDouble p, Coordinate a, Coordinate b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double lengthSq = dx * dx + dy * dy;
        double t = lengthSq == 0 ? 0 : ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / lengthSq;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p.getX() - (a.getX() + t * dx), p.getY() - (a.getY() + t * dy));
    }

    /**
     * The points within the height band of the trajectory: from the depth below to the height
     * above the trajectory at the point (the height along the segment, in plan).
     * @param line the trajectory segment
     * @param points the points
     * @param monitor the progress monitor, may be null
     * @return the points in the band
     */
    protected List<CloudPoint> trimPointsInZ(OLine3D line, List<CloudPoint> points, ProgressMonitor monitor) {
        List<CloudPoint> result = new ArrayList<>();
        if (points == null || line == null) return result;
        OPoint3D a = line.getPoint0(), b = line.getPoint(1);
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), dz = b.getZ() - a.getZ();
        double lengthSq = dx * dx + dy * dy;
        for (CloudPoint p : points) {
            if (monitor != null && monitor.shouldCancel()) break;
            double t = lengthSq == 0 ? 0 : ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / lengthSq;
            double z = a.getZ() + t * dz;
            if (p.getZ() >= z - verticalDown && p.getZ() <= z + verticalUp) result.add(p);
        }
        return result;
    }
}
