package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialBoxUtil;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.model.SpatialBoxObject;
import com.torvibex.tool.Strings;

/**
 * Creation of measured boxes and conversion between boxes and the spatial objects that store
 * them. A box is stored as its eight corners (a SpatialPoint, corner order of {@link SpatialBox}),
 * as its six sides (a SpatialArea of six rings) or as its twelve ribs (a SpatialLine of twelve
 * parts).
 */
public final class DrawBoxUtil {

    /* Half size of a box without a known size. */
    private static final double DEFAULT_HALF_SIZE = 0.5;
    private static final double EPSILON = 1.0e-9;

    private DrawBoxUtil() {
    }

    /**
     * A box from its eight corners: the four bottom corners in ring order, then the four top
     * corners in the same order.
     */
    public static SpatialBoxObject fromPoints(String crs, OPoint3D b1, OPoint3D b2, OPoint3D b3, OPoint3D b4,
                                              OPoint3D t1, OPoint3D t2, OPoint3D t3, OPoint3D t4) {
        return new SpatialBoxObject(SpatialBoxUtil.fromPoints(crs, b1, b2, b3, b4, t1, t2, t3, t4));
    }

    /**
     * A box from its sides (an area of six rings in the side order of {@link SpatialBox}); an area
     * of one ring gives a flat box on that ring.
     *
     * @return the box, null when the area holds no box
     */
    public static SpatialBoxObject fromSpatialArea(String crs, SpatialArea area) {
        SpatialBox box = boxFromArea(crs, area);
        return box == null ? null : new SpatialBoxObject(box);
    }

    /**
     * Tells if a spatial object stores a box (see the class description).
     */
    public static boolean isSpatialBoxObject(SpatialObject spatialObject) {
        if (spatialObject instanceof SpatialPoint) {
            return ((SpatialPoint) spatialObject).getCoordinateCount() == 8;
        }
        if (spatialObject instanceof SpatialArea) {
            return isSides(spatialObject.getPath());
        }
        if (spatialObject instanceof SpatialLine) {
            return isRibs(spatialObject.getPath());
        }
        return false;
    }

    /**
     * The box stored in a spatial object, null when it stores none.
     */
    public static SpatialBoxObject tryGetSpatialBoxObject(CRSSpatialObject crsSpatialObject) {
        if (crsSpatialObject == null || !isSpatialBoxObject(crsSpatialObject.getObject())) {
            return null;
        }
        String crs = crsSpatialObject.getCRS();
        SpatialObject spatialObject = crsSpatialObject.getObject();
        SpatialBox box;
        if (spatialObject instanceof SpatialPoint) {
            box = SpatialBoxUtil.getSpatialBoxFromPointsAnnotations((SpatialPoint) spatialObject, crs, null);
        } else if (spatialObject instanceof SpatialArea) {
            box = boxFromArea(crs, (SpatialArea) spatialObject);
        } else {
            // Ribs 0-3 run along X and hold the corners 0-1, 2-3, 4-5 and 6-7.
            SPath path = spatialObject.getPath();
            OPoint3D[] c = new OPoint3D[8];
            for (int i = 0; i < 4; i++) {
                c[2 * i] = point(path.getPart(i).getStartCoordinate());
                c[2 * i + 1] = point(path.getPart(i).getEndCoordinate());
            }
            box = SpatialBoxUtil.fromPoints(crs, c[0], c[1], c[3], c[2], c[4], c[5], c[7], c[6]);
        }
        return box == null ? null : new SpatialBoxObject(box);
    }

    /**
     * The box stored in a spatial object of a CRS, null when it stores none.
     */
    public static SpatialBoxObject getSpatialBoxObject(String crs, SpatialObject spatialObject) {
        return tryGetSpatialBoxObject(new CRSSpatialObject(crs, spatialObject));
    }

    /**
     * The box of an annotation point (eight corners, or a small box around fewer points).
     *
     * @param point     The annotation point
     * @param crs       Its CRS
     * @param targetCRS The CRS of the result, null to keep crs
     */
    public static SpatialBox getSpatialBoxAnnotations(SpatialPoint point, String crs, String targetCRS) {
        SpatialBox box = SpatialBoxUtil.getSpatialBoxFromPointsAnnotations(point, crs, null);
        return getTransformedSpatialBox(box, targetCRS);
    }

    /**
     * A copy of a box in another CRS; null CRS keeps the CRS of the box.
     */
    public static SpatialBox getTransformedSpatialBox(SpatialBox box, String crs) {
        if (crs == null || Strings.equals(crs, box.getCRS())) {
            return box.copy();
        }
        return box.transformToCRS(crs);
    }

    /**
     * The eight corners of a box in another CRS; null CRS keeps the CRS of the box.
     */
    public static SpatialPoint getTransformedSpatialPoint(SpatialBox box, String crs) {
        return getTransformedSpatialBox(box, crs).getSpatialPoint();
    }

    /**
     * A box standing on a point, turned to face the viewer.
     *
     * @param crs       CRS of the point
     * @param origin    Center of the bottom of the box
     * @param halfSize  Half sizes along X, Y and Z; null for a default size
     * @param component The viewer the box faces, may be null for a box along the CRS axes
     */
    public static SpatialBoxObject createSpatialBoxObjectWith1Point(String crs, OPoint3D origin, OPoint3D halfSize,
                                                                    ViewerComponent component) {
        double sx = halfSize == null ? DEFAULT_HALF_SIZE : halfSize.getX();
        double sy = halfSize == null ? DEFAULT_HALF_SIZE : halfSize.getY();
        double sz = halfSize == null ? DEFAULT_HALF_SIZE : halfSize.getZ();
        OPoint3D center = new OPoint3D(origin.getX(), origin.getY(), origin.getZ() + sz, false);
        SpatialBox box = new SpatialBox(crs, center, sx, sy, sz);

        // X runs along the right direction of the view, made horizontal.
        ViewProjection projection = component == null ? null : component.getDisplayViewProjection();
        if (projection != null) {
            OPoint3D eye = CRSTransform.transformPoint(projection.getOrigin(), projection.getCRS(), crs);
            OPoint3D right = CRSTransform.transformPoint(projection.getRightPoint(), projection.getCRS(), crs).subtract(eye);
            OPoint3D x = new OPoint3D(right.getX(), right.getY(), 0, false);
            if (x.getLength() > EPSILON) {
                OPoint3D z = OPoint3D.UNIT_Z;
                box.setDirections(x, z.crossProduct(x), z);
            }
        }
        return new SpatialBoxObject(box);
    }

    /**
     * The box along the CRS axes with two opposite corners.
     *
     * @return the box, null when it has no extent in X or Y
     */
    public static SpatialBoxObject createSpatialBoxObjectWith2Points(String crs, OPoint3D corner1, OPoint3D corner2) {
        return boundingBox(crs, new OPoint3D[]{corner1, corner2});
    }

    /**
     * The box along the CRS axes holding three points: the bottom corner, the point above it
     * that gives the height and the opposite top corner.
     *
     * @return the box, null when it has no extent in X or Y
     */
    public static SpatialBoxObject createSpatialBoxObjectWith3Points(String crs, OPoint3D origin, OPoint3D end, OPoint3D controlPoint) {
        return boundingBox(crs, new OPoint3D[]{origin, end, controlPoint});
    }

    /* The box along the axes around points, null without extent in X or Y. */
    private static SpatialBoxObject boundingBox(String crs, OPoint3D[] points) {
        for (OPoint3D p : points) {
            if (p == null) {
                return null;
            }
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (OPoint3D p : points) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        if (maxX - minX < EPSILON || maxY - minY < EPSILON) {
            return null;
        }
        OPoint3D center = new OPoint3D((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2, false);
        return new SpatialBoxObject(new SpatialBox(crs, center, (maxX - minX) / 2, (maxY - minY) / 2, (maxZ - minZ) / 2));
    }

    /* The box of an area of six sides (or one bottom ring), null otherwise. */
    private static SpatialBox boxFromArea(String crs, SpatialArea area) {
        SPath path = area.getPath();
        if (path == null || path.getPartCount() == 0 || path.getPart(0).getCoordinateCount() < 4) {
            return null;
        }
        // Side 4 is the bottom ring of the corners 2, 3, 1, 0 (read backwards: 0, 1, 3, 2) and side 5
        // the top ring 4, 5, 7, 6.
        SPart bottom = isSides(path) ? path.getPart(4) : path.getPart(0);
        SPart top = isSides(path) ? path.getPart(5) : bottom;
        return SpatialBoxUtil.fromPoints(crs,
                point(bottom.getCoordinate(3)), point(bottom.getCoordinate(2)),
                point(bottom.getCoordinate(1)), point(bottom.getCoordinate(0)),
                point(top.getCoordinate(0)), point(top.getCoordinate(1)),
                point(top.getCoordinate(2)), point(top.getCoordinate(3)));
    }

    /* Six rings of at least four corners. */
    private static boolean isSides(SPath path) {
        if (path == null || path.getPartCount() != 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (path.getPart(i).getCoordinateCount() < 4) {
                return false;
            }
        }
        return true;
    }

    /* Twelve parts of two coordinates. */
    private static boolean isRibs(SPath path) {
        if (path == null || path.getPartCount() != 12) {
            return false;
        }
        for (int i = 0; i < 12; i++) {
            if (path.getPart(i).getCoordinateCount() != 2) {
                return false;
            }
        }
        return true;
    }

    private static OPoint3D point(Coordinate coordinate) {
        return OPoint3D.fromCoordinate(coordinate, false);
    }
}
