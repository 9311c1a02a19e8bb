package com.torvibex.app.ext.contour_lines.model;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;
import org.locationtech.jts.triangulate.quadedge.QuadEdgeSubdivision;
import org.locationtech.jts.triangulate.quadedge.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Triangulates 3D points into a TIN: a Delaunay triangulation of their horizontal positions (JTS),
 * each vertex keeping its height. Points closer than the tolerance horizontally are one position.
 */
public final class Triangulator {

    /** The tolerance when none is given: 1 mm. */
    public static final double DEFAULT_TOLERANCE = 0.001;

    /** Horizontal distance under which two points are one position. */
    private final double tolerance;

    private Triangulator(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Get a triangulator.
     *
     * @param tolerance the horizontal distance under which two points are one position, null for
     *            the default (1 mm)
     * @return the triangulator
     */
    public static Triangulator get(Double tolerance) {
        return new Triangulator(tolerance == null ? DEFAULT_TOLERANCE : tolerance.doubleValue());
    }

    /**
     * Triangulate points.
     *
     * @param points the points
     * @param merge true to give a position holding several points (as a point cloud does) their
     *            mean height; false to keep the first point of the position
     * @param monitor told of the progress and asked for cancel, or null
     * @return the triangles, or null when there are fewer than three positions, the points lie on
     *         one line, or the work was cancelled
     */
    public Result triangulate(List<OPoint3D> points, boolean merge, ProgressMonitor monitor) {
        /* One site per position. */
        LinkedHashMap<Long, double[]> positions = new LinkedHashMap<Long, double[]>();
        for (OPoint3D point : points) {
            long key = (Math.round(point.getX() / tolerance) << 32) ^ (Math.round(point.getY() / tolerance) & 0xffffffffL);
            double[] site = positions.get(key);
            if (site == null) {
                positions.put(key, new double[] {point.getX(), point.getY(), point.getZ(), 1});
            } else if (merge) {
                site[2] += point.getZ();
                site[3]++;
            }
        }
        if (positions.size() < 3) {
            Message.print("Triangulator", "Too few positions to triangulate: " + positions.size());
            return null;
        }
        ArrayList<Coordinate> sites = new ArrayList<Coordinate>(positions.size());
        for (double[] site : positions.values()) {
            sites.add(new Coordinate(site[0], site[1], site[2] / site[3]));
        }
        if (monitor != null && monitor.shouldCancel()) {
            return null;
        }

        /* The Delaunay triangulation. */
        DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
        builder.setSites(sites);
        builder.setTolerance(tolerance);
        QuadEdgeSubdivision subdivision = builder.getSubdivision();
        if (monitor != null && monitor.shouldCancel()) {
            return null;
        }

        /* Vertices indexed by position, triangles by vertex index. */
        HashMap<Coordinate, Integer> indexes = new HashMap<Coordinate, Integer>();
        ArrayList<OPoint3D> vertices = new ArrayList<OPoint3D>();
        @SuppressWarnings("unchecked")
        List<Vertex[]> triangles = subdivision.getTriangleVertices(false);
        int[] corners = new int[triangles.size() * 3];
        int count = 0;
        for (Vertex[] triangle : triangles) {
            for (int i = 0; i < 3; i++) {
                Coordinate c = triangle[i].getCoordinate();
                Integer index = indexes.get(c);
                if (index == null) {
                    index = vertices.size();
                    indexes.put(c, index);
                    vertices.add(new OPoint3D(c.getX(), c.getY(), c.getZ(), false));
                }
                corners[count++] = index;
            }
        }
        if (triangles.isEmpty()) {
            Message.print("Triangulator", "The points lie on one line");
            return null;
        }
        Message.print("Triangulator", triangles.size() + " triangles of " + vertices.size() + " vertices");
        return new Result(vertices.toArray(new OPoint3D[0]), corners);
    }

    /**
     * A triangulation: the vertices and, three by three, the vertex indexes of each triangle.
     */
    public static final class Result {

        private final OPoint3D[] vertices;
        private final int[] triangles;

        /**
         * @param vertices the vertices
         * @param triangles the vertex indexes of the triangles, three by three
         */
        public Result(OPoint3D[] vertices, int[] triangles) {
            this.vertices = vertices;
            this.triangles = triangles;
        }

        /** @return the vertices */
        public OPoint3D[] getVertices() {
            return vertices;
        }

        /** @return the vertex indexes of the triangles, three by three */
        public int[] getTriangles() {
            return triangles;
        }

        /** @return the number of triangles */
        public int getTriangleCount() {
            return triangles.length / 3;
        }
    }
}
