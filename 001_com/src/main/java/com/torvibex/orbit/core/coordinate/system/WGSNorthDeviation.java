package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;

/**
 * Deviation of the grid of a CRS from true north, from WGS 84.
 */
public final class WGSNorthDeviation {
    /** Length of the probe steps, in metres. */
    private static final double STEP = 10.0;

    private WGSNorthDeviation() {
    }

    /**
     * Gets, at a coordinate, the angle in degrees from grid north to true north (clockwise) and
     * the grid units per metre along X (east) and Y (north).
     *
     * @return {angle, scaleX, scaleY}
     */
    public static double[] getWGSNorthDeviations(CRSCoordinate coordinate) {
        String crs = coordinate.getCRS();
        Coord3dDouble wgs = coordinate.transformTo("4326").getCoordinate();
        LocalGeoGraphicPlane plane = new LocalGeoGraphicPlane("4326", wgs.getX(), wgs.getY());
        Coord3dDouble north = new Coord3dDouble(wgs.getX(), wgs.getY() + STEP / plane.getMeterPerDegLat(), wgs.getZ());
        Coord3dDouble east = new Coord3dDouble(wgs.getX() + STEP / plane.getMeterPerDegLon(), wgs.getY(), wgs.getZ());
        Coord3dDouble origin = new CRSCoordinate("4326", wgs).transformTo(crs).getCoordinate();
        Coord3dDouble n = new CRSCoordinate("4326", north).transformTo(crs).getCoordinate();
        Coord3dDouble e = new CRSCoordinate("4326", east).transformTo(crs).getCoordinate();
        double angle = Math.toDegrees(Math.atan2(n.getX() - origin.getX(), n.getY() - origin.getY()));
        double scaleX = Math.hypot(e.getX() - origin.getX(), e.getY() - origin.getY()) / STEP;
        double scaleY = Math.hypot(n.getX() - origin.getX(), n.getY() - origin.getY()) / STEP;
        return new double[]{angle, scaleX, scaleY};
    }
}
