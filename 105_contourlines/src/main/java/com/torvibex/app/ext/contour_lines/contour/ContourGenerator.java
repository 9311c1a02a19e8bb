package com.torvibex.app.ext.contour_lines.contour;

import com.torvibex.app.ext.contour_lines.model.Triangulator;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Traces the contour lines of a triangulation: at each height, every triangle that the height
 * crosses gives a segment between two of its edges, and the segments sharing an edge are joined
 * into lines (closed where they come back to their start).
 */
public final class ContourGenerator {

    /** The triangulation. */
    private final Triangulator.Result triangulation;

    /** The lines by height, each a list of points. */
    private final HashMap<Double, ArrayList<ArrayList<OPoint3D>>> lines = new HashMap<Double, ArrayList<ArrayList<OPoint3D>>>();

    /**
     * @param triangulation the triangulation to trace
     */
    public ContourGenerator(Triangulator.Result triangulation) {
        this.triangulation = triangulation;
    }

    /**
     * Trace the lines at the given heights.
     *
     * @param heights the heights
     * @param monitor told of the progress and asked for cancel, or null
     * @return false when there is nothing to trace (no triangles or no heights) or on cancel
     */
    public boolean calculateContours(Double[] heights, ProgressMonitor monitor) {
        if (triangulation == null || triangulation.getTriangleCount() == 0 || heights == null || heights.length == 0) {
            Message.print("ContourGenerator", "Nothing to trace");
            return false;
        }
        if (monitor != null) {
            monitor.newTask("Calculate contours", 0, heights.length);
        }
        for (int i = 0; i < heights.length; i++) {
            if (monitor != null) {
                if (monitor.shouldCancel()) {
                    return false;
                }
                monitor.position(i);
            }
            lines.put(heights[i], trace(heights[i].doubleValue()));
        }
        return true;
    }

    /**
     * Get the lines traced at a height.
     *
     * @param height the height
     * @param coordinateModel the model of the coordinates of the paths
     * @return one path per line, none when no line was traced at the height
     */
    public SPath[] getPathsFor(Double height, CoordinateModel coordinateModel) {
        ArrayList<ArrayList<OPoint3D>> traced = lines.get(height);
        if (traced == null) {
            return new SPath[0];
        }
        SPath[] paths = new SPath[traced.size()];
        for (int i = 0; i < paths.length; i++) {
            ArrayList<OPoint3D> line = traced.get(i);
            /* A line that comes back to its start is closed. */
            boolean closed = line.size() > 3 && line.get(0) == line.get(line.size() - 1);
            int count = closed ? line.size() - 1 : line.size();
            Coordinate[] coordinates = new Coordinate[count];
            for (int j = 0; j < count; j++) {
                OPoint3D p = line.get(j);
                coordinates[j] = coordinateModel.createXYZ(p.getX(), p.getY(), p.getZ());
            }
            paths[i] = new SPath(coordinateModel);
            paths[i].addPart(SPart.fromCoordinates(coordinates, closed));
        }
        return paths;
    }

    /* The lines at one height. */
    private ArrayList<ArrayList<OPoint3D>> trace(double height) {
        OPoint3D[] vertices = triangulation.getVertices();
        int[] triangles = triangulation.getTriangles();

        /* Step: the crossing point of each crossed edge, and the segments between them. */
        LinkedHashMap<Long, OPoint3D> crossings = new LinkedHashMap<Long, OPoint3D>();
        HashMap<Long, ArrayList<Long>> links = new HashMap<Long, ArrayList<Long>>();
        for (int t = 0; t < triangles.length; t += 3) {
            long[] crossed = new long[2];
            int found = 0;
            for (int e = 0; e < 3; e++) {
                int a = triangles[t + e];
                int b = triangles[t + (e + 1) % 3];
                /* A vertex at the height counts as above it, so a line never runs through a vertex. */
                boolean aAbove = vertices[a].getZ() >= height;
                boolean bAbove = vertices[b].getZ() >= height;
                if (aAbove == bAbove) {
                    continue;
                }
                long key = edgeKey(a, b);
                if (!crossings.containsKey(key)) {
                    OPoint3D pa = vertices[a];
                    OPoint3D pb = vertices[b];
                    double f = (height - pa.getZ()) / (pb.getZ() - pa.getZ());
                    crossings.put(key, new OPoint3D(pa.getX() + f * (pb.getX() - pa.getX()),
                            pa.getY() + f * (pb.getY() - pa.getY()), height, false));
                }
                crossed[found++] = key;
            }
            if (found == 2) {
                link(links, crossed[0], crossed[1]);
                link(links, crossed[1], crossed[0]);
            }
        }

        /* Step: join the segments, open lines from their ends first, then the loops. */
        ArrayList<ArrayList<OPoint3D>> result = new ArrayList<ArrayList<OPoint3D>>();
        HashMap<Long, Boolean> used = new HashMap<Long, Boolean>();
        for (int pass = 0; pass < 2; pass++) {
            for (Long start : crossings.keySet()) {
                if (used.containsKey(start) || (pass == 0 && links.get(start).size() != 1)) {
                    continue;
                }
                ArrayList<OPoint3D> line = new ArrayList<OPoint3D>();
                Long previous = null;
                Long current = start;
                while (current != null) {
                    line.add(crossings.get(current));
                    used.put(current, Boolean.TRUE);
                    Long next = null;
                    for (Long candidate : links.get(current)) {
                        if (!candidate.equals(previous) && (!used.containsKey(candidate) || (candidate.equals(start) && line.size() > 2))) {
                            next = candidate;
                            break;
                        }
                    }
                    if (next != null && next.equals(start)) {
                        line.add(crossings.get(start));
                        break;
                    }
                    previous = current;
                    current = next;
                }
                if (line.size() > 1) {
                    result.add(line);
                }
            }
        }
        return result;
    }

    private static void link(HashMap<Long, ArrayList<Long>> links, long from, long to) {
        ArrayList<Long> list = links.get(from);
        if (list == null) {
            list = new ArrayList<Long>(2);
            links.put(from, list);
        }
        list.add(to);
    }

    private static long edgeKey(int a, int b) {
        return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
    }
}
