package com.torvibex.app.ext.feature_detection.guardrail;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The trajectory of the mapping vehicle, read from a line data set: it gives a guardrail the
 * direction of driving.
 */
public class Trajectory {

    /** The vertices of the trajectory in the detector CRS, in driving order. */
    private final List<Coord3dDouble> vertices;

    /**
     * @param vertices the vertices in the detector CRS, in driving order
     */
    public Trajectory(List<Coord3dDouble> vertices) {
        this.vertices = vertices;
    }

    /**
     * Reads the lines of a data set, joined in file order, in the detector CRS.
     * @param path the line data set
     * @param targetCRS the detector CRS
     * @return the trajectory, or null when the data set has no line or cannot be read
     */
    protected static Trajectory read(String path, String targetCRS) {
        try {
            List<SpatialLine> lines = FileUtils.getLines(GuardrailDetector.MODULE, path);
            String fileCRS = FileUtils.getFileCRS(path);
            List<Coord3dDouble> vertices = new ArrayList<>();
            for (SpatialLine line : lines) {
                SpatialLine local = line.transformCRS(fileCRS, targetCRS);
                for (Coordinate c : local.getPath().listCoordinates()) {
                    vertices.add(new Coord3dDouble(c.getX(), c.getY(), c.getZ()));
                }
            }
            if (vertices.size() < 2) {
                Message.print(GuardrailDetector.MODULE, "The trajectory '" + path + "' has no line.");
                return null;
            }
            return new Trajectory(vertices);
        } catch (Exception e) {
            Message.printError(GuardrailDetector.MODULE, e, "Cannot read the trajectory '" + path + "'");
            return null;
        }
    }

    /**
     * The direction of driving at the trajectory segment nearest to a coordinate, in plan.
     * @param at the coordinate
     * @return the unit direction {dx, dy}
     */
    protected double[] getDirection(Coord3dDouble at) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 1; i < vertices.size(); i++) {
            double d = distanceToSegment(at, vertices.get(i - 1), vertices.get(i));
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        Coord3dDouble a = vertices.get(best - 1), b = vertices.get(best);
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double length = Math.hypot(dx, dy);
        if (length == 0) return new double[] {0, 0};
        return new double[] {dx / length, dy / length};
    }

    /* Distance in plan from a point to a segment. */
    private static double distanceToSegment(Coord3dDouble p, Coord3dDouble a, Coord3dDouble b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double lengthSq = dx * dx + dy * dy;
        double t = lengthSq == 0 ? 0 : ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / lengthSq;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p.getX() - (a.getX() + t * dx), p.getY() - (a.getY() + t * dy));
    }
}
