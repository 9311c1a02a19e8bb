package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape of traffic sign in the shape library: an outline in the unit square (x right, y up)
 * that is fitted into the bounds of a sign on its plane.
 */
public class Shape {

    /** The shape of a sign whose shape is not found. */
    public static final String UNKNOWN_SHAPE = "unknown";
    public static final String CIRCLE = "circle";
    public static final String TRIANGLE = "triangle";
    public static final String TRIANGLE_INVERTED = "triangle_inverted";
    public static final String RECTANGLE = "rectangle";
    public static final String DIAMOND = "diamond";
    public static final String OCTAGON = "octagon";

    private final String id;
    /* The outline in the unit square. */
    private final double[][] outline;

    private Shape(String id, double[][] outline) {
        this.id = id;
        this.outline = outline;
    }

    /** @return the shapes of the library */
    public static List<Shape> getLibrary() {
        List<Shape> library = new ArrayList<>();
        library.add(new Shape(CIRCLE, regular(32, 0)));
        library.add(new Shape(TRIANGLE, new double[][] {{0, 0}, {1, 0}, {0.5, 1}}));
        library.add(new Shape(TRIANGLE_INVERTED, new double[][] {{0, 1}, {0.5, 0}, {1, 1}}));
        library.add(new Shape(RECTANGLE, new double[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}));
        library.add(new Shape(DIAMOND, new double[][] {{0.5, 0}, {1, 0.5}, {0.5, 1}, {0, 0.5}}));
        library.add(new Shape(OCTAGON, regular(8, Math.PI / 8)));
        return library;
    }

    /* A regular polygon inscribed in the unit square. */
    private static double[][] regular(int n, double start) {
        double[][] outline = new double[n][];
        for (int i = 0; i < n; i++) {
            double a = start + 2 * Math.PI * i / n;
            outline[i] = new double[] {0.5 + 0.5 * Math.cos(a), 0.5 + 0.5 * Math.sin(a)};
        }
        return outline;
    }

    /** @return the id of the shape */
    public String getId() {
        return id;
    }

    /**
     * Fits the shape into bounds of plane coordinates.
     * @param bounds the bounds of a sign on its plane
     * @return the fitted shape
     */
    public Projection project(SpatialBounds bounds) {
        Coord2dDouble[] vertices = new Coord2dDouble[outline.length];
        for (int i = 0; i < outline.length; i++) {
            vertices[i] = new Coord2dDouble(bounds.getMinX() + outline[i][0] * bounds.getSizeX(),
                    bounds.getMinY() + outline[i][1] * bounds.getSizeY());
        }
        return new Projection(id, vertices);
    }

    /**
     * A shape fitted on a sign: its outline in plane coordinates and its vertices (the anchor
     * points).
     */
    public static class Projection {

        private final String shapeID;
        private final Coord2dDouble[] vertices;
        private final SPath path;

        /**
         * @param shapeID the id of the shape
         * @param vertices the vertices of the outline in plane coordinates
         */
        public Projection(String shapeID, Coord2dDouble[] vertices) {
            this.shapeID = shapeID;
            this.vertices = vertices;
            this.path = SPath.fromPart(SPart.fromCoordinates((Coordinate[]) vertices, true));
        }

        /** @return the id of the shape */
        public String getShapeID() {
            return shapeID;
        }

        /** @return the outline, closed, in plane coordinates */
        public SPath getSPath() {
            return path;
        }

        /** @return the vertices of the outline */
        public Coord2dDouble[] getAnchorPoints() {
            return vertices;
        }
    }
}
