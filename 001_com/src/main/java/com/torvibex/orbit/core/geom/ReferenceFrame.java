package com.torvibex.orbit.core.geom;

/**
 * A frame at an origin turned by pan, tilt and roll, in degrees. In the frame X points right,
 * Y forward and Z up. Pan turns clockwise from north (the world Y axis), tilt raises the forward
 * axis, and roll turns around the forward axis.
 */
public final class ReferenceFrame {
    private final OPoint3D origin;
    private final double pan;
    private final double tilt;
    private final double roll;
    private final Rotation3D rotation;

    /** Creates a frame. */
    public ReferenceFrame(OPoint3D origin, double pan, double tilt, double roll) {
        this.origin = origin.asImmutable();
        this.pan = pan;
        this.tilt = tilt;
        this.roll = roll;
        this.rotation = Rotation3D.getRotationZ(-pan);
        this.rotation.mul(Rotation3D.getRotationX(tilt));
        this.rotation.mul(Rotation3D.getRotationY(roll));
    }

    /** Gets the pan angle in degrees of a direction, clockwise from north. */
    public static double getPanAngle(OPoint3D direction) {
        return Math.toDegrees(Math.atan2(direction.getX(), direction.getY()));
    }

    /** Gets the tilt angle in degrees of a direction, positive upward. */
    public static double getTiltAngle(OPoint3D direction) {
        return Math.toDegrees(Math.atan2(direction.getZ(), Math.hypot(direction.getX(), direction.getY())));
    }

    /** Gets the origin. */
    public OPoint3D getOrigin() {
        return origin;
    }

    /** Gets the pan in degrees. */
    public double getPan() {
        return pan;
    }

    /** Gets the tilt in degrees. */
    public double getTilt() {
        return tilt;
    }

    /** Gets the roll in degrees. */
    public double getRoll() {
        return roll;
    }

    /** Converts a point of the frame into world coordinates, into a mutable point (which may be the same). */
    public void frameToWorld(OPoint3D framePoint, OPoint3D worldPoint) {
        rotation.rotateTo(framePoint, worldPoint);
        worldPoint._add(origin);
    }

    @Override
    public String toString() {
        return "[ReferenceFrame:" + origin + ",pan=" + pan + ",tilt=" + tilt + ",roll=" + roll + "]";
    }
}
