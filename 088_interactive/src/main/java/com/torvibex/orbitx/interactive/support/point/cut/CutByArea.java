package com.torvibex.orbitx.interactive.support.point.cut;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cuts the geometry of objects to an area: points outside it are dropped, lines are cut where
 * they cross its outline (heights are interpolated) and areas are intersected with it.
 */
public final class CutByArea {

    private final SPath area;

    /**
     * @param area the closed area to cut to (in the CRS of the objects)
     */
    public CutByArea(SPath area) {
        this.area = area;
    }

    /**
     * Cut the geometry of an object to the area; the object gets the cut geometry (an empty one
     * when nothing of it lies inside).
     * @param spatialGeometry geometry of its model: 0 point, 1 line, 2 area
     * @param object the object, changed in place
     */
    public void cut(int spatialGeometry, SpatialInformationObject object) {
        SPath path = object.getSpatialObject().getPath();
        if (spatialGeometry == 0) {
            ArrayList<Coordinate> inside = new ArrayList<Coordinate>();
            for (Coordinate point : object.getSpatialObject().listCoordinates()) {
                if (Areas.pointInside(point, area, true)) {
                    inside.add(point);
                }
            }
            object.setSpatialObject(new SpatialPoint(object.getSpatialObject().getCoordinateModel(),
                    inside.toArray(new Coordinate[0])));
        } else if (spatialGeometry == 1) {
            SPath result = new SPath(path.getCoordinateModel());
            for (SPart part : path.listParts()) {
                cutLine(part.listCoordinates(), result);
            }
            object.setSpatialObject(new SpatialLine(result));
        } else if (spatialGeometry == 2) {
            SPath result = Areas.overlap(path, area);
            if (result == null) {
                result = new SPath(path.getCoordinateModel());
            } else {
                result.changeCoordinateModel(path.getCoordinateModel());
            }
            object.setSpatialObject(new SpatialArea(result));
        }
    }

    /** Add the pieces of a line inside the area to a path. */
    private void cutLine(Coordinate[] points, SPath result) {
        ArrayList<Coordinate> piece = new ArrayList<Coordinate>();
        for (int i = 0; i < points.length - 1; i++) {
            Coordinate a = points[i];
            Coordinate b = points[i + 1];
            /* Split the segment where it crosses the outline; keep the pieces whose middle is inside. */
            double[] cuts = crossings(a, b);
            for (int j = 0; j < cuts.length - 1; j++) {
                Coordinate start = interpolate(a, b, cuts[j]);
                Coordinate end = interpolate(a, b, cuts[j + 1]);
                if (Areas.pointInside(interpolate(a, b, (cuts[j] + cuts[j + 1]) / 2), area, true)) {
                    if (piece.isEmpty()) {
                        piece.add(start);
                    }
                    piece.add(end);
                } else {
                    addPiece(piece, result);
                }
            }
        }
        addPiece(piece, result);
    }

    private static void addPiece(ArrayList<Coordinate> piece, SPath result) {
        if (piece.size() >= 2) {
            result.addPart(SPart.fromCoordinates(piece.toArray(new Coordinate[0]), false));
        }
        piece.clear();
    }

    /** Get 0, the sorted parameters where segment a-b crosses the outline, and 1. */
    private double[] crossings(Coordinate a, Coordinate b) {
        ArrayList<Double> list = new ArrayList<Double>();
        list.add(0.0);
        for (SPart part : area.listParts()) {
            Coordinate[] ring = part.listCoordinates();
            for (int i = 0; i < ring.length; i++) {
                Coordinate c = ring[i];
                Coordinate d = ring[(i + 1) % ring.length];
                double t = intersect(a, b, c, d);
                if (t > 0 && t < 1) {
                    list.add(t);
                }
            }
        }
        list.add(1.0);
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        Arrays.sort(result);
        return result;
    }

    /** Get the parameter on a-b where it crosses c-d, or -1 when it does not. */
    private static double intersect(Coordinate a, Coordinate b, Coordinate c, Coordinate d) {
        double rx = b.getX() - a.getX();
        double ry = b.getY() - a.getY();
        double sx = d.getX() - c.getX();
        double sy = d.getY() - c.getY();
        double denominator = rx * sy - ry * sx;
        if (denominator == 0) {
            return -1;
        }
        double t = ((c.getX() - a.getX()) * sy - (c.getY() - a.getY()) * sx) / denominator;
        double u = ((c.getX() - a.getX()) * ry - (c.getY() - a.getY()) * rx) / denominator;
        return (u >= 0 && u <= 1) ? t : -1;
    }

    private static Coordinate interpolate(Coordinate a, Coordinate b, double t) {
        Coordinate result = a.copy();
        result.setX(a.getX() + t * (b.getX() - a.getX()));
        result.setY(a.getY() + t * (b.getY() - a.getY()));
        if (!Double.isNaN(a.getZ()) && !Double.isNaN(b.getZ())) {
            result.setZ(a.getZ() + t * (b.getZ() - a.getZ()));
        }
        return result;
    }
}
