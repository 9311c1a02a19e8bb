package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;

import java.util.ArrayList;
import java.util.List;

/**
 * The trajectory lines of a survey in the detector CRS, and the line that a search area beside
 * the trajectory belongs to.
 */
public class Trajectory {

    private final SpatialLine[] lines;

    /**
     * @param lines the trajectory lines
     * @param linesCRS their CRS
     * @param detectorCRS the CRS of the detection
     */
    public Trajectory(List<SpatialLine> lines, String linesCRS, String detectorCRS) {
        List<SpatialLine> transformed = new ArrayList<SpatialLine>();
        if (lines != null)
            for (SpatialLine line : lines)
                transformed.add(line.transformCRS(linesCRS, detectorCRS));
        this.lines = transformed.toArray(new SpatialLine[transformed.size()]);
    }

    /** @return the number of lines */
    public int getLinesCount() {
        return lines.length;
    }

    /** @return the lines, in the detector CRS */
    public SpatialLine[] getLines() {
        return lines;
    }

    /**
     * The line that an area lies beside: the line nearest (in plan) to the area's centre.
     * @param area an area, in the detector CRS
     * @return the line, or null for no area or no lines
     */
    public SpatialLine getLine(SpatialArea area) {
        if (area == null)
            return null;
        double cx = area.getBoundingBox().getCenterX(), cy = area.getBoundingBox().getCenterY();
        SpatialLine nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (SpatialLine line : lines) {
            double d = distance(line.listCoordinates(), cx, cy);
            if (d < best) {
                best = d;
                nearest = line;
            }
        }
        return nearest;
    }

    /* The plan distance from a point to a polyline. */
    private static double distance(Coordinate[] vertices, double x, double y) {
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < vertices.length; i++) {
            Coordinate a = vertices[i];
            Coordinate b = i + 1 < vertices.length ? vertices[i + 1] : a;
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
            double l2 = dx * dx + dy * dy;
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / l2));
            best = Math.min(best, Math.hypot(a.getX() + t * dx - x, a.getY() + t * dy - y));
        }
        return best;
    }
}
