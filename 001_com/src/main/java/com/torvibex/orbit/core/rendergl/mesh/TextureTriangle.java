package com.torvibex.orbit.core.rendergl.mesh;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OTriangle3D;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A triangle of a textured mesh, with the name of its material (texture), if any.
 */
public final class TextureTriangle {

    private final TexturePoint point0;
    private final TexturePoint point1;
    private final TexturePoint point2;
    private String material;

    /**
     * Create a triangle without material.
     */
    public TextureTriangle(TexturePoint point0, TexturePoint point1, TexturePoint point2) {
        this.point0 = point0;
        this.point1 = point1;
        this.point2 = point2;
        this.material = null;
    }

    /** Get the first vertex. */
    public TexturePoint getPoint0() {
        return point0;
    }

    /** Get the second vertex. */
    public TexturePoint getPoint1() {
        return point1;
    }

    /** Get the third vertex. */
    public TexturePoint getPoint2() {
        return point2;
    }

    /** Get the material (texture) name, or null. */
    public String getMaterial() {
        return material;
    }

    /** Set the material (texture) name. */
    public void setMaterial(String material) {
        this.material = material;
    }

    /**
     * Get the geometric triangle of the positions.
     */
    public OTriangle3D getTriangle() {
        return new OTriangle3D(point0.getPosition(), point1.getPosition(), point2.getPosition());
    }

    private double center(int axis) {
        OPoint3D a = point0.getPosition(), b = point1.getPosition(), c = point2.getPosition();
        return (axis == 0) ? (a.getX() + b.getX() + c.getX()) / 3.0 : (a.getY() + b.getY() + c.getY()) / 3.0;
    }

    /**
     * Split triangles into spatially compact groups of at most a count: the set is halved along its
     * longer horizontal extent (of the triangle centers) until each group is small enough.
     * @param triangles The triangles
     * @param maxCount The maximum group size
     * @return The groups
     */
    public static ArrayList<ArrayList<TextureTriangle>> groupTriangles(ArrayList<TextureTriangle> triangles, int maxCount) {
        ArrayList<ArrayList<TextureTriangle>> groups = new ArrayList<ArrayList<TextureTriangle>>();
        split(new ArrayList<TextureTriangle>(triangles), Math.max(1, maxCount), groups);
        return groups;
    }

    private static void split(List<TextureTriangle> triangles, int maxCount, ArrayList<ArrayList<TextureTriangle>> groups) {
        if (triangles.isEmpty())
            return;
        if (triangles.size() <= maxCount) {
            groups.add(new ArrayList<TextureTriangle>(triangles));
            return;
        }
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (TextureTriangle t : triangles) {
            minX = Math.min(minX, t.center(0));
            maxX = Math.max(maxX, t.center(0));
            minY = Math.min(minY, t.center(1));
            maxY = Math.max(maxY, t.center(1));
        }
        final int axis = (maxX - minX >= maxY - minY) ? 0 : 1;
        ArrayList<TextureTriangle> sorted = new ArrayList<TextureTriangle>(triangles);
        sorted.sort(Comparator.comparingDouble(t -> t.center(axis)));
        int half = sorted.size() / 2;
        split(sorted.subList(0, half), maxCount, groups);
        split(sorted.subList(half, sorted.size()), maxCount, groups);
    }
}
