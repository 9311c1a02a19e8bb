package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search areas beside trajectories: for each trajectory line a band on its left, between a
 * minimum and a maximum distance from the line, and one on its right.
 */
public class TrajectoryAreas {

    public static String MODULE = "TrajectoryAreas";

    /**
     * The left and right areas of trajectory lines.
     * @param trajectoryAreasPath a file to also write the areas to (for inspection), or null
     * @param lines the trajectory lines
     * @param crs the CRS of the lines (a metric one, the distances are in its units)
     * @param leftMin the distance of the left band's inner edge from the line
     * @param leftMax the distance of the left band's outer edge
     * @param rightMin the distance of the right band's inner edge
     * @param rightMax the distance of the right band's outer edge
     * @return two entries a line, in line order: the left area and the right area, null for a side
     *         whose maximum is not above its minimum, or a line of fewer than two distinct points
     */
    public static SpatialArea[] getTrajectoryAreas(String trajectoryAreasPath, SpatialLine[] lines, String crs,
            double leftMin, double leftMax, double rightMin, double rightMax) {
        SpatialArea[] areas = new SpatialArea[lines.length * 2];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == null)
                continue;
            List<Coordinate> vertices = distinct(lines[i].listCoordinates());
            if (vertices.size() < 2)
                continue;
            /* Left is the positive side of the normal (turned counter-clockwise from the direction). */
            if (leftMax > leftMin)
                areas[2 * i] = band(vertices, leftMin, leftMax);
            if (rightMax > rightMin)
                areas[2 * i + 1] = band(vertices, -rightMin, -rightMax);
        }
        if (trajectoryAreasPath != null) {
            List<SpatialArea> list = new ArrayList<SpatialArea>();
            for (SpatialArea area : areas)
                if (area != null)
                    list.add(area);
            FileUtils.printAreas(list, trajectoryAreasPath, crs, null);
        }
        Message.print(MODULE, "Created " + Arrays.stream(areas).filter(a -> a != null).count() + " trajectory areas.");
        return areas;
    }

    /* The vertices without consecutive repeats. */
    private static List<Coordinate> distinct(Coordinate[] coordinates) {
        List<Coordinate> list = new ArrayList<Coordinate>();
        for (Coordinate c : coordinates)
            if (list.isEmpty() || !list.get(list.size() - 1).isEqual2D(c))
                list.add(c);
        return list;
    }

    /* The band between two offsets of a polyline (signed, positive to the left). */
    private static SpatialArea band(List<Coordinate> vertices, double offset1, double offset2) {
        List<double[]> inner = offset(vertices, offset1);
        List<double[]> outer = offset(vertices, offset2);
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(CoordinateModel.CM_3D.createXYZ(inner.get(0)[0], inner.get(0)[1], inner.get(0)[2]));
        for (int i = 1; i < inner.size(); i++)
            path.lineTo(CoordinateModel.CM_3D.createXYZ(inner.get(i)[0], inner.get(i)[1], inner.get(i)[2]));
        for (int i = outer.size() - 1; i >= 0; i--)
            path.lineTo(CoordinateModel.CM_3D.createXYZ(outer.get(i)[0], outer.get(i)[1], outer.get(i)[2]));
        path.close();
        return new SpatialArea(path);
    }

    /* A polyline moved sideways by a signed distance, with mitred corners (limited to 4 times the distance). */
    private static List<double[]> offset(List<Coordinate> vertices, double distance) {
        int n = vertices.size();
        double[][] normals = new double[n - 1][];
        for (int i = 0; i < n - 1; i++) {
            double dx = vertices.get(i + 1).getX() - vertices.get(i).getX();
            double dy = vertices.get(i + 1).getY() - vertices.get(i).getY();
            double length = Math.hypot(dx, dy);
            normals[i] = new double[] { -dy / length, dx / length };
        }
        List<double[]> result = new ArrayList<double[]>(n);
        for (int i = 0; i < n; i++) {
            Coordinate v = vertices.get(i);
            double nx, ny, scale = 1.0;
            if (i == 0) {
                nx = normals[0][0];
                ny = normals[0][1];
            } else if (i == n - 1) {
                nx = normals[n - 2][0];
                ny = normals[n - 2][1];
            } else {
                nx = normals[i - 1][0] + normals[i][0];
                ny = normals[i - 1][1] + normals[i][1];
                double length = Math.hypot(nx, ny);
                if (length < 1e-9) {
                    nx = normals[i][0];
                    ny = normals[i][1];
                } else {
                    nx /= length;
                    ny /= length;
                    double cos = nx * normals[i][0] + ny * normals[i][1];
                    scale = Math.min(4.0, 1.0 / Math.max(cos, 0.25));
                }
            }
            result.add(new double[] { v.getX() + nx * distance * scale, v.getY() + ny * distance * scale, v.getZ() });
        }
        return result;
    }
}
