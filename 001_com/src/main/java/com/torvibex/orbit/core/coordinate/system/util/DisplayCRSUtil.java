package com.torvibex.orbit.core.coordinate.system.util;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;

/**
 * Helpers to show coordinates in a display CRS. A geocentric display CRS on WGS 84 is shown as
 * WGS 84 geographic 3D (4979), since longitude, latitude and height read better.
 */
public final class DisplayCRSUtil {
    private DisplayCRSUtil() {
    }

    /** Gets the CRS to display in for a requested one; null for null. */
    public static String checkCRS(String crs) {
        if (crs == null) return null;
        CRS c = CRSFactory.findCRS(crs);
        if (c != null && c.isGeoCentric() && !c.isCompound() && c.getDatum() != null && c.getDatum().getCode() == 6326) return "4979";
        return crs;
    }

    /** Gets the code of the horizontal component of a CRS; the code itself when it is not compound. */
    public static String getHorCRS(String crs) {
        CRS c = crs == null ? null : CRSFactory.findCRS(crs);
        return c == null ? crs : c.getHorizontalComponent().getStringCode();
    }

    private static Coord3dDouble toDisplay(String crs, Coordinate c, String displayCRS) {
        Coord3dDouble result = Coord3dDouble.fromCoordinate(c);
        String target = checkCRS(displayCRS);
        if (crs != null && target != null && !crs.equals(target)) Transform.transform(crs, result, target, result);
        return result;
    }

    /** Gets the X of a point in the display CRS. */
    public static double getPointX(String crs, OPoint3D point, String displayCRS) {
        return toDisplay(crs, point.getCoordinate(), displayCRS).getX();
    }

    /** Gets the Y of a point in the display CRS. */
    public static double getPointY(String crs, OPoint3D point, String displayCRS) {
        return toDisplay(crs, point.getCoordinate(), displayCRS).getY();
    }

    /** Gets the Z of a point in the display CRS. */
    public static double getPointZ(String crs, OPoint3D point, String displayCRS) {
        return toDisplay(crs, point.getCoordinate(), displayCRS).getZ();
    }

    /** Gets the X of a coordinate in the display CRS. */
    public static double getPointX(String crs, Coordinate coordinate, String displayCRS) {
        return toDisplay(crs, coordinate, displayCRS).getX();
    }

    /** Gets the Y of a coordinate in the display CRS. */
    public static double getPointY(String crs, Coordinate coordinate, String displayCRS) {
        return toDisplay(crs, coordinate, displayCRS).getY();
    }

    /** Gets the Z of a coordinate in the display CRS. */
    public static double getPointZ(String crs, Coordinate coordinate, String displayCRS) {
        return toDisplay(crs, coordinate, displayCRS).getZ();
    }

    /**
     * Gets the frame of the local horizontal plane at a position: east, north and up axes for a
     * geocentric CRS, the axes of the CRS otherwise.
     */
    public static ReferenceFrame3D getTargetPlaneWithPosition(String crs, OPoint3D position) {
        CRS c = CRSFactory.findCRS(crs);
        if (c != null && c.isGeoCentric() && c.getEllipsoid() != null) {
            Coord3dDouble geo = position.getCoordinate();
            c.getEllipsoid().toGeoGraphic(geo, geo);
            double lon = geo.getX(), lat = geo.getY();
            OPoint3D east = new OPoint3D(-Math.sin(lon), Math.cos(lon), 0, false);
            OPoint3D north = new OPoint3D(-Math.sin(lat) * Math.cos(lon), -Math.sin(lat) * Math.sin(lon), Math.cos(lat), false);
            OPoint3D up = new OPoint3D(Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat), false);
            return new ReferenceFrame3D(position, east, north, up);
        }
        return new ReferenceFrame3D(position, OPoint3D.UNIT_X, OPoint3D.UNIT_Y, OPoint3D.UNIT_Z);
    }

    /**
     * Gets an area transformed into another CRS; for an earth-centred CRS, in its local east, north
     * and up frame at the first vertex, so that X and Y are on the ground and Z is the height.
     */
    public static SpatialObject toTargetArea(String crs, SpatialArea area, String targetCRS) {
        return new SpatialArea(toTargetPath(crs, area.getPath(), targetCRS));
    }

    /**
     * Gets a line transformed into another CRS; for an earth-centred CRS, in its local east, north
     * and up frame at the first vertex.
     */
    public static SpatialObject toTargetLine(String crs, SpatialLine line, String targetCRS) {
        return new SpatialLine(toTargetPath(crs, line.getPath(), targetCRS));
    }

    /**
     * Gets a copy of a path transformed into another CRS; for an earth-centred CRS, in its local east,
     * north and up frame at the first vertex.
     */
    public static SPath toTargetPath(String crs, SPath path, String targetCRS) {
        SPath copy = path.copy(true);
        if (crs != null && targetCRS != null && !crs.equals(targetCRS)) copy.transform(new CRSTransform(crs, targetCRS), false);
        CRS target = targetCRS == null ? null : CRSFactory.findCRS(targetCRS);
        Coordinate[] coordinates = copy.listCoordinates();
        if (target != null && target.isGeoCentric() && coordinates.length > 0) {
            final ReferenceFrame3D frame = getTargetPlaneWithPosition(targetCRS, OPoint3D.fromCoordinate(coordinates[0], false));
            copy.transform(new CoordinateTransform() {
                @Override
                public void transformTo(Coordinate source, Coordinate target) {
                    Coord3dDouble local = frame.globalToLocalCoordinate(source);
                    target.setX(local.getX());
                    target.setY(local.getY());
                    target.setZ(local.getZ());
                }
            }, false);
        }
        return copy;
    }
}
