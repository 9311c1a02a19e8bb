package com.torvibex.app.ext.panorama.trajectory;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The trajectory of a run: the positions the vehicle passed, in order, with their GPS times and
 * errors, in one CRS.
 */
public final class Trajectory {
    /** Number of points sampled to estimate the screen spacing of the points. */
    private static final int VIEW_SAMPLES = 200;

    /** CRS of the points (may be null when unknown). */
    private String crs;
    /** The points. */
    private final ArrayList<TPoint> points = new ArrayList<TPoint>();

    /**
     * Create an empty trajectory.
     */
    public Trajectory() {
    }

    /**
     * Read the points of a dataset into the trajectory, replacing its points.
     * @param reader the reader of the dataset
     * @param minimumDistance a point closer than this (in 3D) to the last point kept is left
     *                        out; 0 keeps every point
     * @param sortByTime true to put the points in GPS time order first (points without time
     *                   keep their place after the timed ones)
     * @param crs CRS of the points
     */
    public final void read(DataSetReader reader, double minimumDistance, boolean sortByTime, String crs) {
        this.crs = crs;
        this.points.clear();
        ArrayList<TPoint> read = reader.readPoints();
        if (sortByTime) {
            /* Stable sort: equal or missing times keep the file order. */
            Collections.sort(read, new Comparator<TPoint>() {
                @Override
                public int compare(TPoint p1, TPoint p2) {
                    double t1 = p1.hasTimestamp() ? Numbers.getDouble(p1.getGPSTime(), Double.MAX_VALUE) : Double.MAX_VALUE;
                    double t2 = p2.hasTimestamp() ? Numbers.getDouble(p2.getGPSTime(), Double.MAX_VALUE) : Double.MAX_VALUE;
                    return Double.compare(t1, t2);
                }
            });
        }
        double minimumSquared = minimumDistance * minimumDistance;
        TPoint last = null;
        for (TPoint point : read) {
            /* Thin out points that add nothing to the shape. */
            if (last != null && minimumDistance > 0.0) {
                double dx = point.x - last.x, dy = point.y - last.y, dz = point.z - last.z;
                if (dx * dx + dy * dy + dz * dz < minimumSquared) {
                    continue;
                }
            }
            this.points.add(point);
            last = point;
        }
        Message.print("Trajectory", "Read " + points.size() + " of " + read.size() + " points of '" + reader.getFileName() + "'");
    }

    /**
     * Get the CRS of the points.
     * @return the CRS, or null when unknown
     */
    public final String getCRS() {
        return crs;
    }

    /**
     * Set the CRS of the points (no transformation is done).
     * @param crs the CRS
     */
    public final void setCRS(String crs) {
        this.crs = crs;
    }

    /**
     * Add a point at the end.
     * @param point the point
     */
    public final void addPoint(TPoint point) {
        points.add(point);
    }

    /**
     * Get the points (the list of the trajectory itself).
     * @return the points
     */
    public final ArrayList<TPoint> getPointList() {
        return points;
    }

    /**
     * Tell if an index is the index of a point.
     * @param index the index
     * @return true when 0 &lt;= index &lt; number of points
     */
    public final boolean isValidPointIndex(int index) {
        return index >= 0 && index < points.size();
    }

    /**
     * Get the position of a point.
     * @param index index of the point
     * @param result receives the position
     * @param transform transformation from the CRS of the trajectory (null for none)
     * @return result
     */
    public final Coord3dDouble getPoint(int index, Coord3dDouble result, CRSTransform transform) {
        TPoint point = points.get(index);
        result.setX(point.x);
        result.setY(point.y);
        result.setZ(point.z);
        if (transform != null) {
            transform.transformTo(result, result);
        }
        return result;
    }

    /**
     * Get the position of a point as a new coordinate.
     * @param index index of the point
     * @param transform transformation from the CRS of the trajectory (null for none)
     * @return the position
     */
    public final Coord3dDouble getPoint(int index, CRSTransform transform) {
        return getPoint(index, new Coord3dDouble(0, 0, 0), transform);
    }

    /**
     * Get the length of the trajectory (sum of the 3D distances between the points).
     * @return the length in the unit of the CRS
     */
    public final double getLength() {
        double length = 0.0;
        for (int i = 1; i < points.size(); i++) {
            TPoint p0 = points.get(i - 1), p1 = points.get(i);
            length += Math.sqrt((p1.x - p0.x) * (p1.x - p0.x) + (p1.y - p0.y) * (p1.y - p0.y) + (p1.z - p0.z) * (p1.z - p0.z));
        }
        return length;
    }

    /**
     * Get the step between point indexes that spans about a number of pixels in a view, so that
     * a view draws one segment every few pixels instead of one a point.
     * @param viewDefinition the view
     * @param sizePixels the wanted distance between drawn points, in pixels
     * @return the step (may be a fraction), or 0 when it cannot be computed (fewer than two
     *         points, or no point in view)
     */
    public final double getIndexStepForView(ViewDefinition viewDefinition, double sizePixels) {
        if (points.size() < 2 || viewDefinition == null) {
            return 0.0;
        }
        try {
            ViewProjection projection = viewDefinition.getProjection();
            CRSTransform transform = null;
            if (crs != null && viewDefinition.getCRS() != null && !crs.equalsIgnoreCase(viewDefinition.getCRS())) {
                transform = new CRSTransform(crs, viewDefinition.getCRS());
            }
            /* Pixel length of a sample of consecutive segments. */
            int sampleStep = Math.max(1, (points.size() - 1) / VIEW_SAMPLES);
            double pixelLength = 0.0;
            int segments = 0;
            Coord3dDouble world = new Coord3dDouble(0, 0, 0);
            OPoint3D pixel0 = OPoint3D.create(), pixel1 = OPoint3D.create();
            for (int i = 0; i + 1 < points.size(); i += sampleStep) {
                getPoint(i, world, transform);
                boolean ok0 = projection.worldToPixel(OPoint3D.fromCoordinate(world, false), pixel0);
                getPoint(i + 1, world, transform);
                boolean ok1 = projection.worldToPixel(OPoint3D.fromCoordinate(world, false), pixel1);
                if (ok0 && ok1) {
                    pixelLength += Math.hypot(pixel1.getX() - pixel0.getX(), pixel1.getY() - pixel0.getY());
                    segments++;
                }
            }
            if (segments == 0 || pixelLength <= 0.0) {
                return 0.0;
            }
            return sizePixels / (pixelLength / segments);
        } catch (Exception exception) {
            Message.printError("Trajectory", exception, "Error while computing the index step for a view");
            return 0.0;
        }
    }

    /**
     * Add the memory the points use.
     * @param use memory use node
     */
    public final void addMemoryUse(MemoryUse use) {
        long pointSize = MemoryUse.getObjectSize() + 7 * 8 + MemoryUse.getPointerSize();
        long timeSize = 0;
        for (TPoint point : points) {
            if (point.getGPSTime() != null) {
                timeSize += MemoryUse.getByteSize(point.getGPSTime());
            }
        }
        use.add("Points", MemoryUse.getArraySize(points.size()) + points.size() * pointSize + timeSize);
    }
}
