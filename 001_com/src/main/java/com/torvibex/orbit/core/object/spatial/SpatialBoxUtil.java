package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

/**
 * Conversions between boxes and the spatial objects that store them.
 */
public final class SpatialBoxUtil {

    private SpatialBoxUtil() {
    }

    /**
     * Stores an axis-aligned box as an area of six rings, its sides (in the order of
     * {@link SpatialBox}).
     * @param model the coordinate model of the area
     * @return the area
     */
    public static SpatialArea getNewSpatialBoxXYZ(CoordinateModel model, double minX, double minY, double minZ, double maxX,
            double maxY, double maxZ) {
        SpatialBox box = new SpatialBox(null, new OPoint3D((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2, false),
                Math.abs(maxX - minX) / 2, Math.abs(maxY - minY) / 2, Math.abs(maxZ - minZ) / 2);
        SPath path = new SPath(model);
        for (int i = 0; i < 6; i++) {
            SPart side = box.getSide(i);
            side.changeCoordinateModel(model);
            path.addPart(side);
        }
        return new SpatialArea(path);
    }

    /**
     * Rebuilds a box from the points of an annotation: eight points are its corners (in the
     * order of {@link SpatialBox}); fewer points give a box around their center.
     * @param points the points
     * @param crs the coordinate reference system of the points
     * @param halfSize half the size of a box around fewer than eight points, null for 0.5
     * @return the box
     */
    public static SpatialBox getSpatialBoxFromPointsAnnotations(SpatialPoint points, String crs, Double halfSize) {
        Coordinate[] c = points.getCoordinates();
        if (c.length >= 8) {
            OPoint3D c0 = OPoint3D.fromCoordinate(c[0], false);
            OPoint3D x = OPoint3D.fromCoordinate(c[1], false).subtract(c0);
            OPoint3D y = OPoint3D.fromCoordinate(c[2], false).subtract(c0);
            OPoint3D z = OPoint3D.fromCoordinate(c[4], false).subtract(c0);
            OPoint3D center = OPoint3D.getAverage2(c0, OPoint3D.fromCoordinate(c[7], false));
            SpatialBox box = new SpatialBox(crs, center, x.getLength() / 2, y.getLength() / 2, z.getLength() / 2);
            box.setDirections(x, y, z);
            return box;
        }
        double size = halfSize == null ? 0.5 : halfSize.doubleValue();
        double sx = 0, sy = 0, sz = 0;
        for (Coordinate p : c) {
            sx += p.getX();
            sy += p.getY();
            sz += p.getZ();
        }
        int n = Math.max(1, c.length);
        return new SpatialBox(crs, new OPoint3D(sx / n, sy / n, sz / n, false), size, size, size);
    }

    /**
     * Creates a box from its eight corners: the four bottom corners in ring order, then the
     * four top corners in the same order. X runs from the first to the second corner, Y from the
     * first to the fourth and Z from the bottom to the top.
     * @param crs the coordinate reference system of the points
     * @return the box, centered on the average of the corners
     */
    public static SpatialBox fromPoints(String crs, OPoint3D b1, OPoint3D b2, OPoint3D b3, OPoint3D b4,
            OPoint3D t1, OPoint3D t2, OPoint3D t3, OPoint3D t4) {
        OPoint3D[] corners = {b1, b2, b3, b4, t1, t2, t3, t4};
        double sx = 0, sy = 0, sz = 0;
        for (OPoint3D p : corners) {
            sx += p.getX();
            sy += p.getY();
            sz += p.getZ();
        }
        OPoint3D center = new OPoint3D(sx / 8, sy / 8, sz / 8, false);
        OPoint3D x = b2.subtract(b1);
        OPoint3D y = b4.subtract(b1);
        OPoint3D z = OPoint3D.getAverage2(OPoint3D.getAverage2(t1, t2), OPoint3D.getAverage2(t3, t4))
                .subtract(OPoint3D.getAverage2(OPoint3D.getAverage2(b1, b2), OPoint3D.getAverage2(b3, b4)));
        SpatialBox box = new SpatialBox(crs, center, x.getLength() / 2, y.getLength() / 2, z.getLength() / 2);
        box.setDirections(x, y, z);
        return box;
    }
}
