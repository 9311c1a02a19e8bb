package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;

/**
 * Projects world geometry to the pixels of a view projection. Z values come from a Z model when
 * one is given; lines and areas are cut where they pass behind a perspective viewer.
 */
public final class ObjectProjection {

    /** Distance in front of a perspective viewer where geometry is cut. */
    private static final double NEAR_DISTANCE = 1.0e-3;

    private ObjectProjection() {
    }

    /**
     * Projects the spatial object of an object.
     * @param object The object.
     * @param zModel The Z model (null to use the Z of the coordinates).
     * @param projection The projection.
     * @return A copy of the object with its geometry in pixels, or null if nothing can be seen.
     */
    public static SpatialInformationObject projectObject(SpatialInformationObject object, ZModel zModel, ViewProjection projection) {
        SpatialObject spatialObject = object.getSpatialObject();
        if (spatialObject == null) {
            return null;
        }
        SpatialObject projected = projectSpatialObject(spatialObject, zModel, projection);
        return projected == null ? null : object.replaceSpatial(projected);
    }

    /**
     * Projects a spatial object.
     * @param spatialObject The object: points, a line or an area.
     * @param zModel The Z model (null to use the Z of the coordinates).
     * @param projection The projection.
     * @return An object of the same kind in pixels (x column, y row, z distance), or null if
     * nothing can be seen.
     */
    public static SpatialObject projectSpatialObject(SpatialObject spatialObject, ZModel zModel, ViewProjection projection) {
        if (spatialObject instanceof SpatialPoint) {
            SpatialPoint point = (SpatialPoint) spatialObject;
            ArrayList<Coord3dDouble> pixels = new ArrayList<Coord3dDouble>();
            OPoint3D pixel = OPoint3D.create();
            for (int i = 0; i < point.getCoordinateCount(); i++) {
                if (projection.worldToPixel(toWorld(point.getCoordinate(i), zModel), pixel)) {
                    pixels.add(new Coord3dDouble(pixel.getX(), pixel.getY(), pixel.getZ()));
                }
            }
            if (pixels.isEmpty()) {
                return null;
            }
            SpatialPoint result = point.copy();
            result.setCoordinates(pixels.toArray(new Coord3dDouble[0]));
            return result;
        }
        SPath path = spatialObject.getPath();
        if (path == null) {
            return null;
        }
        boolean area = spatialObject instanceof SpatialArea;
        SPath projected = project(path, zModel, projection, area, true);
        if (projected == null) {
            return null;
        }
        return area ? new SpatialArea(projected) : new SpatialLine(projected);
    }

    /**
     * Projects a path.
     * @param path The path.
     * @param zModel The Z model (null to use the Z of the coordinates).
     * @param projection The projection.
     * @param partial True to keep the visible parts of a path that passes behind the viewer;
     * false to give null unless the whole path can be seen.
     * @return The path in pixels, or null.
     */
    public static SPath projectPath(SPath path, ZModel zModel, ViewProjection projection, boolean partial) {
        return project(path, zModel, projection, path.isClosed(), partial);
    }

    private static SPath project(SPath path, ZModel zModel, ViewProjection projection, boolean closed, boolean partial) {
        boolean perspective = projection.getRaster() instanceof ViewRasterPerspective;
        ArrayList<SPart> parts = new ArrayList<SPart>();
        OPoint3D view = OPoint3D.create();
        for (int p = 0; p < path.getPartCount(); p++) {
            SPart part = path.getPart(p);
            int n = part.getCoordinateCount();
            ArrayList<double[]> points = new ArrayList<double[]>(n);
            for (int i = 0; i < n; i++) {
                projection.worldToView(toWorld(part.getCoordinate(i), zModel), view);
                points.add(new double[] { view.getX(), view.getY(), view.getZ() });
            }
            boolean partClosed = closed || part.isClosed();
            ArrayList<ArrayList<double[]>> pieces = new ArrayList<ArrayList<double[]>>();
            if (perspective) {
                boolean allInFront = true;
                for (double[] v : points) {
                    allInFront &= v[2] >= NEAR_DISTANCE;
                }
                if (!allInFront && !partial) {
                    return null;
                }
                if (partClosed) {
                    ArrayList<double[]> clipped = clipPolygon(points);
                    if (clipped.size() >= 3) {
                        pieces.add(clipped);
                    }
                } else {
                    pieces.addAll(clipPolyline(points));
                }
            } else {
                pieces.add(points);
            }
            for (ArrayList<double[]> piece : pieces) {
                ArrayList<Coord3dDouble> pixels = new ArrayList<Coord3dDouble>(piece.size());
                double[] pixel = new double[3];
                for (double[] v : piece) {
                    if (projection.getRaster().viewToPixel(v[0], v[1], v[2], pixel)) {
                        pixels.add(new Coord3dDouble(pixel[0], pixel[1], pixel[2]));
                    } else if (!partial) {
                        return null;
                    }
                }
                if (pixels.size() >= (partClosed ? 3 : 2) || (pixels.size() == 1 && n == 1)) {
                    parts.add(SPart.fromCoordinates(pixels.toArray(new Coord3dDouble[0]), partClosed));
                }
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        return SPath.fromParts(parts.toArray(new SPart[0]));
    }

    /** Converts a coordinate to a world point, taking Z from the Z model if there is one. */
    private static OPoint3D toWorld(Coordinate c, ZModel zModel) {
        double z = c.getZ();
        if (zModel != null) {
            z = zModel.getCoordinateZ(new Coord3dDouble(c.getX(), c.getY(), z));
        }
        return new OPoint3D(c.getX(), c.getY(), Double.isNaN(z) ? 0.0 : z, false);
    }

    /** Returns the point where the segment from a to b crosses the near distance. */
    private static double[] cut(double[] a, double[] b) {
        double t = (NEAR_DISTANCE - a[2]) / (b[2] - a[2]);
        return new double[] { a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]), NEAR_DISTANCE };
    }

    /** Splits a polyline in the view frame into its pieces in front of the near distance. */
    private static ArrayList<ArrayList<double[]>> clipPolyline(ArrayList<double[]> points) {
        ArrayList<ArrayList<double[]>> pieces = new ArrayList<ArrayList<double[]>>();
        ArrayList<double[]> current = null;
        for (int i = 0; i < points.size(); i++) {
            double[] v = points.get(i);
            boolean in = v[2] >= NEAR_DISTANCE;
            if (i > 0) {
                double[] prev = points.get(i - 1);
                boolean prevIn = prev[2] >= NEAR_DISTANCE;
                if (prevIn && !in) {
                    current.add(cut(prev, v));
                    pieces.add(current);
                    current = null;
                } else if (!prevIn && in) {
                    current = new ArrayList<double[]>();
                    current.add(cut(prev, v));
                }
            }
            if (in) {
                if (current == null) {
                    current = new ArrayList<double[]>();
                }
                current.add(v);
            }
        }
        if (current != null) {
            pieces.add(current);
        }
        return pieces;
    }

    /** Clips a closed polygon in the view frame to the half space in front of the near distance. */
    private static ArrayList<double[]> clipPolygon(ArrayList<double[]> points) {
        ArrayList<double[]> result = new ArrayList<double[]>();
        int n = points.size();
        for (int i = 0; i < n; i++) {
            double[] a = points.get(i), b = points.get((i + 1) % n);
            boolean aIn = a[2] >= NEAR_DISTANCE, bIn = b[2] >= NEAR_DISTANCE;
            if (aIn) {
                result.add(a);
            }
            if (aIn != bIn) {
                result.add(cut(a, b));
            }
        }
        return result;
    }
}
