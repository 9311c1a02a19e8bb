package com.torvibex.orbitx.interactive.path3D.model;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.interactive.path3D.ControlManager;

/**
 * One segment of a trajectory: two view positions with their GPS times and position errors,
 * and the offsets of the trajectory adjustment at both ends.
 */
public final class TrajectoryLine {

    /** Index of the line in its trajectory. */
    private final int id;
    /** CRS of the view coordinates. */
    private final String crs;
    private final Coord3dDouble viewCoord1;
    private final Coord3dDouble viewCoord2;
    private final double error1;
    private final double error2;
    private final double gpsTime1;
    private final double gpsTime2;
    /** Adjustment offsets at both ends (may be null). */
    private final OPoint3D offsetCoord1;
    private final OPoint3D offsetCoord2;

    /**
     * Create a trajectory line.
     * @param id index of the line
     * @param crs CRS of the view coordinates
     * @param viewCoord1 start position
     * @param viewCoord2 end position
     * @param error1 position error at the start
     * @param error2 position error at the end
     * @param gpsTime1 GPS time at the start
     * @param gpsTime2 GPS time at the end
     * @param offsetCoord1 adjustment offset at the start (may be null)
     * @param offsetCoord2 adjustment offset at the end (may be null)
     */
    public TrajectoryLine(int id, String crs, Coord3dDouble viewCoord1, Coord3dDouble viewCoord2,
                          double error1, double error2, double gpsTime1, double gpsTime2,
                          OPoint3D offsetCoord1, OPoint3D offsetCoord2) {
        this.id = id;
        this.crs = crs;
        this.viewCoord1 = viewCoord1;
        this.viewCoord2 = viewCoord2;
        this.error1 = error1;
        this.error2 = error2;
        this.gpsTime1 = gpsTime1;
        this.gpsTime2 = gpsTime2;
        this.offsetCoord1 = offsetCoord1;
        this.offsetCoord2 = offsetCoord2;
    }

    /** Get the index of the line. */
    public int getID() {
        return id;
    }

    /** Get the CRS of the view coordinates. */
    public String getCRS() {
        return crs;
    }

    /** Get the start position. */
    public Coord3dDouble getViewCoord1() {
        return viewCoord1;
    }

    /** Get the end position. */
    public Coord3dDouble getViewCoord2() {
        return viewCoord2;
    }

    /** Get the start position in another CRS. */
    public Coord3dDouble getViewCoord1(String targetCRS) {
        return Coord3dDouble.fromCoordinate(ControlManager.transformCoordinateTo(viewCoord1, crs, targetCRS));
    }

    /** Get the end position in another CRS. */
    public Coord3dDouble getViewCoord2(String targetCRS) {
        return Coord3dDouble.fromCoordinate(ControlManager.transformCoordinateTo(viewCoord2, crs, targetCRS));
    }

    /** Get the position error at the start. */
    public double getError1() {
        return error1;
    }

    /** Get the position error at the end. */
    public double getError2() {
        return error2;
    }

    /** Get the GPS time at the start. */
    public double getGPSTime1() {
        return gpsTime1;
    }

    /** Get the GPS time at the end. */
    public double getGPSTime2() {
        return gpsTime2;
    }

    /** Get the adjustment offset at the start. */
    public OPoint3D getOffsetCoord1() {
        return offsetCoord1;
    }

    /** Get the adjustment offset at the end. */
    public OPoint3D getOffsetCoord2() {
        return offsetCoord2;
    }

    /** Get the time spent on the line (GPS time 2 minus GPS time 1). */
    public double getTime() {
        return gpsTime2 - gpsTime1;
    }

    /**
     * Get the times of both ends relative to a start time.
     * @param startTime start time of the run
     * @return [start, end]
     */
    public double[] getTimePositions(double startTime) {
        return new double[] {gpsTime1 - startTime, gpsTime2 - startTime};
    }

    /** Get the middle of the line (in the CRS of the line). */
    public Coord3dDouble getCenterLine() {
        return new Coord3dDouble((viewCoord1.getX() + viewCoord2.getX()) / 2.0,
                (viewCoord1.getY() + viewCoord2.getY()) / 2.0,
                (viewCoord1.getZ() + viewCoord2.getZ()) / 2.0);
    }

    /** Get the line between the two view positions (in the CRS of the line). */
    public OLine3D getViewLine() {
        return new OLine3D(OPoint3D.fromCoordinate(viewCoord1, false),
                OPoint3D.fromCoordinate(viewCoord2, false), false);
    }

    /**
     * Get the line in another CRS, projected on the horizontal plane (z = 0), so that
     * projections on it only depend on x and y.
     * @param targetCRS CRS of the result
     * @return horizontal line
     */
    public OLine3D getProjectedLine(String targetCRS) {
        Coord3dDouble c1 = getViewCoord1(targetCRS);
        Coord3dDouble c2 = getViewCoord2(targetCRS);
        return new OLine3D(new OPoint3D(c1.getX(), c1.getY(), 0.0, false),
                new OPoint3D(c2.getX(), c2.getY(), 0.0, false), false);
    }
}
