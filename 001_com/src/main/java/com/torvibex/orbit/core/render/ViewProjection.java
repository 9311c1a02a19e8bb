package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.tool.Strings;

import java.awt.Rectangle;

/**
 * A camera in the world: a viewpoint (origin) in a CRS, the pan, tilt and roll angles of the view
 * direction in degrees, and a raster that maps view directions to pixels.
 * <br>Pan is the heading clockwise from north (+Y), tilt the elevation above the horizon (-90
 * looks straight down) and roll the rotation around the view direction. World coordinates are X
 * east, Y north, Z up; the view frame is x right, y up, z forward; pixels run right and down.
 */
public final class ViewProjection {

    /** Distance in front of the viewer where lines are clipped before projection. */
    private static final double NEAR_DISTANCE = 1.0e-6;

    private final OPoint3D origin;
    private String crs;
    private final double pan, tilt, roll;
    private ViewRaster raster;
    private OPoint3D lightDirection;

    // View axes in world coordinates (unit vectors): right, up, forward
    private final double rx, ry, rz, ux, uy, uz, fx, fy, fz;

    /**
     * Creates a projection.
     * @param origin The viewpoint.
     * @param crs The CRS of the world coordinates (may be null).
     * @param pan The pan in degrees.
     * @param tilt The tilt in degrees.
     * @param roll The roll in degrees.
     * @param raster The raster.
     */
    public ViewProjection(OPoint3D origin, String crs, double pan, double tilt, double roll, ViewRaster raster) {
        this.origin = origin.asImmutable();
        this.crs = crs;
        this.pan = pan;
        this.tilt = tilt;
        this.roll = roll;
        this.raster = raster;
        double p = Math.toRadians(pan), t = Math.toRadians(tilt), r = Math.toRadians(roll);
        double sp = Math.sin(p), cp = Math.cos(p), st = Math.sin(t), ct = Math.cos(t), sr = Math.sin(r), cr = Math.cos(r);
        // Axes without roll: heading h = (sp, cp, 0), right (cp, -sp, 0)
        double r0x = cp, r0y = -sp, r0z = 0.0;
        double u0x = -st * sp, u0y = -st * cp, u0z = ct;
        fx = ct * sp;
        fy = ct * cp;
        fz = st;
        // Roll turns right and up around the forward axis
        rx = cr * r0x + sr * u0x;
        ry = cr * r0y + sr * u0y;
        rz = cr * r0z + sr * u0z;
        ux = -sr * r0x + cr * u0x;
        uy = -sr * r0y + cr * u0y;
        uz = -sr * r0z + cr * u0z;
    }

    // ***************************************************************************
    // Accessors

    /** @return The viewpoint. */
    public OPoint3D getOrigin() {
        return origin;
    }

    /** @return The CRS (may be null). */
    public String getCRS() {
        return crs;
    }

    /**
     * Changes the CRS code of the projection (the coordinates are kept as they are).
     * @param crs The CRS code.
     */
    public void updateCRS(String crs) {
        this.crs = crs;
    }

    /** @return The pan in degrees. */
    public double getPan() {
        return pan;
    }

    /** @return The tilt in degrees. */
    public double getTilt() {
        return tilt;
    }

    /** @return The roll in degrees. */
    public double getRoll() {
        return roll;
    }

    /** @return Pan (x), tilt (y) and roll (z) in degrees. */
    public OPoint3D getAngles() {
        return new OPoint3D(pan, tilt, roll, false);
    }

    /** @return The raster. */
    public ViewRaster getRaster() {
        return raster;
    }

    /**
     * Replaces the raster.
     * @param raster The new raster.
     */
    public void setRaster(ViewRaster raster) {
        this.raster = raster;
    }

    /** @return The raster width. */
    public int getWidth() {
        return raster.getWidth();
    }

    /** @return The raster height. */
    public int getHeight() {
        return raster.getHeight();
    }

    /** @return The direction of the light for shading, or null if none was set. */
    public OPoint3D getLightDirection() {
        return lightDirection;
    }

    /** @param lightDirection The direction of the light for shading. */
    public void setLightDirection(OPoint3D lightDirection) {
        this.lightDirection = lightDirection;
    }

    /** @return The unit view direction. */
    public OPoint3D getForwardVector() {
        return new OPoint3D(fx, fy, fz, false);
    }

    /** @return The unit view direction. */
    public OPoint3D getViewDirection() {
        return getForwardVector();
    }

    /** @return The unit up direction of the raster. */
    public OPoint3D getUpVector() {
        return new OPoint3D(ux, uy, uz, false);
    }

    /** @return The point one unit in front of the viewpoint. */
    public OPoint3D getForwardPoint() {
        return new OPoint3D(origin.getX() + fx, origin.getY() + fy, origin.getZ() + fz, false);
    }

    /** @return The point one unit above the viewpoint, along the raster up direction. */
    public OPoint3D getUpPoint() {
        return new OPoint3D(origin.getX() + ux, origin.getY() + uy, origin.getZ() + uz, false);
    }

    /** @return The point one unit right of the viewpoint, along the raster right direction. */
    public OPoint3D getRightPoint() {
        return new OPoint3D(origin.getX() + rx, origin.getY() + ry, origin.getZ() + rz, false);
    }

    // ***************************************************************************
    // Conversions between world, view and pixels

    /**
     * Converts a world point to the view frame.
     * @param world The world point.
     * @param view Receives the view point (may be the same object).
     */
    public void worldToView(OPoint3D world, OPoint3D view) {
        double dx = world.getX() - origin.getX(), dy = world.getY() - origin.getY(), dz = world.getZ() - origin.getZ();
        view.setXYZ(dx * rx + dy * ry + dz * rz, dx * ux + dy * uy + dz * uz, dx * fx + dy * fy + dz * fz);
    }

    /**
     * Converts a world coordinate to the view frame.
     * @param world The world coordinate (a missing Z is 0).
     * @param view Receives the view point.
     */
    public void worldCoordinateToView(Coordinate world, OPoint3D view) {
        view.setXYZ(world.getX(), world.getY(), world.getZ());
        worldToView(view, view);
    }

    /**
     * Converts a world direction to the view frame.
     * @param world The world direction.
     * @param view Receives the view direction (may be the same object).
     */
    public void worldRelativeToView(OPoint3D world, OPoint3D view) {
        double dx = world.getX(), dy = world.getY(), dz = world.getZ();
        view.setXYZ(dx * rx + dy * ry + dz * rz, dx * ux + dy * uy + dz * uz, dx * fx + dy * fy + dz * fz);
    }

    /**
     * Converts a point of the view frame to the world.
     * @param view The view point.
     * @param world Receives the world point (may be the same object).
     */
    public void viewToWorld(OPoint3D view, OPoint3D world) {
        viewToWorldRelative(view, world);
        world.setXYZ(world.getX() + origin.getX(), world.getY() + origin.getY(), world.getZ() + origin.getZ());
    }

    /**
     * Converts a direction of the view frame to the world.
     * @param view The view direction.
     * @param world Receives the world direction (may be the same object).
     */
    public void viewToWorldRelative(OPoint3D view, OPoint3D world) {
        double x = view.getX(), y = view.getY(), z = view.getZ();
        world.setXYZ(x * rx + y * ux + z * fx, x * ry + y * uy + z * fy, x * rz + y * uz + z * fz);
    }

    /**
     * Converts a world point to a pixel.
     * @param world The world point.
     * @param pixel Receives the column, row and distance along the view direction.
     * @return False if the point cannot be seen (behind the viewer); the pixel is then unchanged.
     */
    public boolean worldToPixel(OPoint3D world, OPoint3D pixel) {
        double dx = world.getX() - origin.getX(), dy = world.getY() - origin.getY(), dz = world.getZ() - origin.getZ();
        double[] p = new double[3];
        if (!raster.viewToPixel(dx * rx + dy * ry + dz * rz, dx * ux + dy * uy + dz * uz, dx * fx + dy * fy + dz * fz, p)) {
            return false;
        }
        pixel.setXYZ(p[0], p[1], p[2]);
        return true;
    }

    /**
     * Converts a world coordinate to a pixel.
     * @param world The world coordinate (a missing Z is 0).
     * @param pixel Receives the column, row and distance.
     * @return False if the coordinate cannot be seen.
     */
    public boolean worldCoordinateToPixel(Coordinate world, OPoint3D pixel) {
        return worldToPixel(new OPoint3D(world.getX(), world.getY(), world.getZ(), false), pixel);
    }

    /**
     * Converts a world line to pixels, cutting off the part behind the viewer first.
     * @param world0 The first world point.
     * @param world1 The second world point.
     * @param pixel0 Receives the first pixel.
     * @param pixel1 Receives the second pixel.
     * @param clip True to cut off the part behind the viewer; false to need both ends visible.
     * @return False if no part of the line can be seen.
     */
    public boolean lineWorldToPixel(OPoint3D world0, OPoint3D world1, OPoint3D pixel0, OPoint3D pixel1, boolean clip) {
        OPoint3D v0 = OPoint3D.create(), v1 = OPoint3D.create();
        worldToView(world0, v0);
        worldToView(world1, v1);
        if (clip && raster instanceof ViewRasterPerspective) {
            double z0 = v0.getZ(), z1 = v1.getZ();
            if (z0 < NEAR_DISTANCE && z1 < NEAR_DISTANCE) {
                return false;
            }
            if (z0 < NEAR_DISTANCE) {
                cutAtNear(v0, v1);
            } else if (z1 < NEAR_DISTANCE) {
                cutAtNear(v1, v0);
            }
        }
        double[] p0 = new double[3], p1 = new double[3];
        if (!raster.viewToPixel(v0.getX(), v0.getY(), v0.getZ(), p0) || !raster.viewToPixel(v1.getX(), v1.getY(), v1.getZ(), p1)) {
            return false;
        }
        pixel0.setXYZ(p0[0], p0[1], p0[2]);
        pixel1.setXYZ(p1[0], p1[1], p1[2]);
        return true;
    }

    /** Moves the point behind the near distance along the line to the near distance. */
    private static void cutAtNear(OPoint3D behind, OPoint3D front) {
        double t = (NEAR_DISTANCE - behind.getZ()) / (front.getZ() - behind.getZ());
        behind.setXYZ(behind.getX() + t * (front.getX() - behind.getX()), behind.getY() + t * (front.getY() - behind.getY()), NEAR_DISTANCE);
    }

    /**
     * Returns the world ray of a pixel.
     * @param px The column.
     * @param py The row.
     * @param line Receives the ray: from its start one unit along its direction (mutable points).
     */
    public void pixelToWorld(double px, double py, OLine3D line) {
        double[] ray = new double[6];
        raster.pixelToViewRay(px, py, ray);
        OPoint3D p0 = line.getPoint0(), p1 = line.getPoint1();
        p0.setXYZ(ray[0], ray[1], ray[2]);
        viewToWorld(p0, p0);
        p1.setXYZ(ray[3], ray[4], ray[5]);
        viewToWorldRelative(p1, p1);
        p1.setXYZ(p0.getX() + p1.getX(), p0.getY() + p1.getY(), p0.getZ() + p1.getZ());
    }

    /**
     * Checks whether a pixel lies on the raster.
     * @param pixel The pixel (column, row).
     * @return True if inside.
     */
    public boolean isPixelInside(OPoint3D pixel) {
        return pixel.getX() >= 0.0 && pixel.getY() >= 0.0 && pixel.getX() < raster.getWidth() && pixel.getY() < raster.getHeight();
    }

    /**
     * Checks whether bounds in the view frame can be seen on the raster.
     * @param viewBounds Bounds in the view frame.
     * @param pixelArea The raster area to test, or null for the whole raster.
     * @return True if part of the bounds may be seen.
     */
    public boolean isVisibleView(OBounds3D viewBounds, Rectangle pixelArea) {
        if (!viewBounds.isValid()) {
            return false;
        }
        if (raster.isPanoramic()) {
            return true;
        }
        Rectangle area = pixelArea != null ? pixelArea : new Rectangle(0, 0, raster.getWidth(), raster.getHeight());
        OPoint3D corner = OPoint3D.create();
        double[] p = new double[3];
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        boolean front = false;
        for (int i = 0; i < 8; i++) {
            viewBounds.getCorner(i, corner);
            double z = corner.getZ();
            if (z >= NEAR_DISTANCE) {
                front = true;
            } else if (raster instanceof ViewRasterPerspective) {
                // Behind the viewer: taken at the near distance, which widens the projected box
                z = NEAR_DISTANCE;
            }
            raster.viewToPixel(corner.getX(), corner.getY(), z, p);
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        if (!front && raster instanceof ViewRasterPerspective) {
            return false;
        }
        return maxX >= area.x && minX <= area.x + area.width && maxY >= area.y && minY <= area.y + area.height;
    }

    /**
     * Checks whether world bounds can be seen on the raster.
     * @param worldBounds Bounds in world coordinates.
     * @param pixelArea A java.awt.Rectangle of the raster to test, or null for the whole raster.
     * @return True if part of the bounds may be seen.
     */
    public boolean isVisible(OBounds3D worldBounds, Object pixelArea) {
        if (pixelArea != null && !(pixelArea instanceof Rectangle)) {
            throw new IllegalArgumentException("ViewProjection : The pixel area must be a rectangle, not " + pixelArea);
        }
        if (!worldBounds.isValid()) {
            return false;
        }
        OBounds3D viewBounds = new OBounds3D();
        OPoint3D corner = OPoint3D.create();
        for (int i = 0; i < 8; i++) {
            worldBounds.getCorner(i, corner);
            worldToView(corner, corner);
            viewBounds.add(corner);
        }
        return isVisibleView(viewBounds, (Rectangle) pixelArea);
    }

    /**
     * Converts a world point in place to coordinates relative to the viewpoint.
     * @param point The point (mutable).
     */
    public void worldToNormalized(OPoint3D point) {
        point.setXYZ(point.getX() - origin.getX(), point.getY() - origin.getY(), point.getZ() - origin.getZ());
    }

    /**
     * Converts a point relative to the viewpoint back to the world, in place.
     * @param point The point (mutable).
     */
    public void normalizedToWorld(OPoint3D point) {
        point.setXYZ(point.getX() + origin.getX(), point.getY() + origin.getY(), point.getZ() + origin.getZ());
    }

    // ***************************************************************************
    // Angles

    /**
     * Returns the pan of the ray through a pixel.
     * @param px The column.
     * @param py The row.
     * @return The pan in degrees.
     */
    public double getPanAt(double px, double py) {
        return getPanAngle(getPixelDirection(px, py));
    }

    /**
     * Returns the tilt of the ray through a pixel.
     * @param px The column.
     * @param py The row.
     * @return The tilt in degrees.
     */
    public double getTiltAt(double px, double py) {
        return getTiltAngle(getPixelDirection(px, py));
    }

    /** @return The pan of the ray through the raster center, in degrees. */
    public double getRasterCenterPan() {
        return getPanAt(0.5 * raster.getWidth(), 0.5 * raster.getHeight());
    }

    /** @return The tilt of the ray through the raster center, in degrees. */
    public double getRasterCenterTilt() {
        return getTiltAt(0.5 * raster.getWidth(), 0.5 * raster.getHeight());
    }

    private OPoint3D getPixelDirection(double px, double py) {
        double[] ray = new double[6];
        raster.pixelToViewRay(px, py, ray);
        OPoint3D d = new OPoint3D(ray[3], ray[4], ray[5], true);
        viewToWorldRelative(d, d);
        return d;
    }

    /**
     * Returns the tilt of the direction from the viewpoint to a point.
     * @param point The world point.
     * @return The tilt in degrees.
     */
    public double getPointTilt(OPoint3D point) {
        return getTiltAngle(point.subtract(origin));
    }

    /**
     * Returns the pan of a world direction.
     * @param vector The direction (east, north, up).
     * @return The pan in degrees, clockwise from north.
     */
    public static double getPanAngle(OPoint3D vector) {
        return Math.toDegrees(Math.atan2(vector.getX(), vector.getY()));
    }

    /**
     * Returns the tilt of a world direction.
     * @param vector The direction (east, north, up).
     * @return The tilt in degrees above the horizon.
     */
    public static double getTiltAngle(OPoint3D vector) {
        return Math.toDegrees(Math.atan2(vector.getZ(), Math.hypot(vector.getX(), vector.getY())));
    }

    /**
     * Returns the pan, tilt and roll of a view with the given forward and up directions.
     * @param forward The view direction.
     * @param up The up direction of the raster (need not be orthogonal to forward).
     * @return Pan, tilt and roll in degrees.
     */
    public static double[] fromForwardAndUpVectors(OPoint3D forward, OPoint3D up) {
        double flength = forward.getLength();
        double f0 = forward.getX() / flength, f1 = forward.getY() / flength, f2 = forward.getZ() / flength;
        double horizontal = Math.hypot(f0, f1);
        double t = Math.atan2(f2, horizontal);
        double p;
        if (horizontal > 1.0e-9) {
            p = Math.atan2(f0, f1);
        } else if (f2 < 0.0) {
            // Looking down: the heading is the up direction of the raster
            p = Math.atan2(up.getX(), up.getY());
        } else {
            // Looking up: the heading is opposite to the up direction of the raster
            p = Math.atan2(-up.getX(), -up.getY());
        }
        double sp = Math.sin(p), cp = Math.cos(p), st = Math.sin(t), ct = Math.cos(t);
        double upRight = up.getX() * cp - up.getY() * sp;
        double upUp = -up.getX() * st * sp - up.getY() * st * cp + up.getZ() * ct;
        double r = Math.atan2(-upRight, upUp);
        return new double[] { Math.toDegrees(p), Math.toDegrees(t), Math.toDegrees(r) };
    }

    /**
     * Returns the unit world direction of a pan and tilt.
     * @param pan The pan in degrees.
     * @param tilt The tilt in degrees.
     * @return The direction.
     */
    public static OPoint3D createLightDirection(double pan, double tilt) {
        double p = Math.toRadians(pan), t = Math.toRadians(tilt);
        return new OPoint3D(Math.cos(t) * Math.sin(p), Math.cos(t) * Math.cos(p), Math.sin(t), false);
    }

    /**
     * @param pan The pan in degrees.
     * @param tilt The tilt in degrees.
     * @param distance The length of the ray.
     * @return The ray from the viewpoint in the direction of the pan and tilt.
     */
    public OLine3D getRay(double pan, double tilt, double distance) {
        return createRay(origin, pan, tilt, distance);
    }

    /**
     * Returns the rotation of rotatePan.
     * @param pan The pan in degrees.
     * @return The rotation of the local frame (x right, y up, z forward) around its up axis.
     */
    public static Rotation3D getPanRotation(double pan) {
        return Rotation3D.getRotationY(pan);
    }

    /**
     * Creates the ray from a point in the direction of a pan and tilt.
     * @param origin The start point.
     * @param pan The pan in degrees.
     * @param tilt The tilt in degrees.
     * @param distance The length of the ray.
     * @return The line from the start point to the point at the distance.
     */
    public static OLine3D createRay(OPoint3D origin, double pan, double tilt, double distance) {
        OPoint3D d = createLightDirection(pan, tilt);
        return OLine3D.fromPoints(origin, origin.addScaled(d, distance));
    }

    /**
     * Turns a direction of the local frame (x right, y up, z forward) by a pan, in place: the
     * forward axis turns towards the right axis.
     * @param vector The direction (mutable).
     * @param pan The pan in degrees.
     */
    public static void rotatePan(OPoint3D vector, double pan) {
        double p = Math.toRadians(pan), s = Math.sin(p), c = Math.cos(p);
        double x = vector.getX(), z = vector.getZ();
        vector.setXYZ(x * c + z * s, vector.getY(), -x * s + z * c);
    }

    /**
     * Turns a direction of the local frame (x right, y up, z forward) by a tilt, in place: the
     * forward axis turns towards the up axis.
     * @param vector The direction (mutable).
     * @param tilt The tilt in degrees.
     */
    public static void rotateTilt(OPoint3D vector, double tilt) {
        double t = Math.toRadians(tilt), s = Math.sin(t), c = Math.cos(t);
        double y = vector.getY(), z = vector.getZ();
        vector.setXYZ(vector.getX(), y * c + z * s, -y * s + z * c);
    }

    /**
     * Swaps the Y and Z values of a point in place, converting between the local frame (x right,
     * y up, z forward) and world axes (x east, y north, z up).
     * @param point The point (mutable).
     */
    public static void swapPointYZ(OPoint3D point) {
        point.setXYZ(point.getX(), point.getZ(), point.getY());
    }

    /**
     * Returns the pan, tilt and roll of a pose: a rotation that turns directions of a local frame
     * with world-like axes (x right, y forward, z up) into world directions (x east, y north,
     * z up), as the poses of scans and cameras do. The identity looks north, level.
     * @param rotation The rotation from the local frame to the world.
     * @return A point holding the pan (x), tilt (y) and roll (z) in degrees.
     */
    public static OPoint3D getPanTiltRollAngles(Rotation3D rotation) {
        OPoint3D forward = new OPoint3D(rotation.getElement(0, 1), rotation.getElement(1, 1), rotation.getElement(2, 1), false);
        OPoint3D up = new OPoint3D(rotation.getElement(0, 2), rotation.getElement(1, 2), rotation.getElement(2, 2), false);
        double[] angles = fromForwardAndUpVectors(forward, up);
        return new OPoint3D(angles[0], angles[1], angles[2], false);
    }

    /**
     * Swaps the Y and Z axes of an orthogonal matrix in place, both rows and columns, converting
     * it between the view frame (x right, y up, z forward) and axes with z up. As
     * {@link Rotation3D} changes only by multiplication on the right, the matrix is multiplied by
     * the rotation that turns it into the swapped one.
     * @param rotation The matrix to change; it must be orthogonal (a rotation, or a rotation with
     *        a mirror).
     */
    public static void swapRotationYZ(Rotation3D rotation) {
        int[] swap = { 0, 2, 1 };
        double[] r = new double[9];
        double[] t = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = rotation.getElement(i, j);
                t[i * 3 + j] = rotation.getElement(swap[i], swap[j]);
            }
        }
        // correction = transpose(r) * t, so that r * correction = t
        double[] a = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double v = 0.0;
                for (int k = 0; k < 3; k++) {
                    v += r[k * 3 + i] * t[k * 3 + j];
                }
                a[i * 3 + j] = v;
            }
        }
        rotation.mul(createRotation(a));
    }

    /*
     * Builds a rotation from the elements of a proper orthogonal matrix (row by row), as
     * Rz(a) * Ry(b) * Rx(c).
     */
    private static Rotation3D createRotation(double[] m) {
        double b = Math.atan2(-m[6], Math.hypot(m[0], m[3]));
        double a;
        double c;
        if (Math.hypot(m[0], m[3]) > 1.0e-12) {
            a = Math.atan2(m[3], m[0]);
            c = Math.atan2(m[7], m[8]);
        } else {
            // Gimbal lock: the rotation around Z folds into the one around X
            a = 0.0;
            c = Math.atan2(-m[5], m[4]);
        }
        Rotation3D result = Rotation3D.getRotationZ(Math.toDegrees(a));
        result.mul(Rotation3D.getRotationY(Math.toDegrees(b)));
        result.mul(Rotation3D.getRotationX(Math.toDegrees(c)));
        return result;
    }

    // ***************************************************************************
    // Derived projections

    /**
     * Returns the point moved from the viewpoint in the view frame.
     * @param forward The distance along the view direction.
     * @param left The distance to the left.
     * @param up The distance along the raster up direction.
     * @return The point.
     */
    public OPoint3D moveOriginPoint(double forward, double left, double up) {
        return new OPoint3D(origin.getX() + forward * fx - left * rx + up * ux,
            origin.getY() + forward * fy - left * ry + up * uy,
            origin.getZ() + forward * fz - left * rz + up * uz, false);
    }

    /**
     * Returns the point moved from the viewpoint in the view frame, keeping only the part of the
     * move that lies in a plane.
     * @param plane The plane whose normal direction is removed from the move.
     * @param forward The distance along the view direction.
     * @param left The distance to the left.
     * @param up The distance along the raster up direction.
     * @return The point.
     */
    public OPoint3D moveOriginPointInPlane(OPlane3D plane, double forward, double left, double up) {
        OPoint3D move = moveOriginPoint(forward, left, up).subtract(origin);
        OPoint3D normal = plane.getNormal();
        double length2 = normal.dotProduct(normal);
        if (length2 > 0.0) {
            move = move.addScaled(normal, -move.dotProduct(normal) / length2);
        }
        return origin.add(move);
    }

    /**
     * Returns a projection with the viewpoint moved in the view frame.
     * @param forward The distance along the view direction.
     * @param left The distance to the left.
     * @param up The distance along the raster up direction.
     * @return The new projection.
     */
    public ViewProjection moveOrigin(double forward, double left, double up) {
        return newOrigin(moveOriginPoint(forward, left, up));
    }

    /**
     * @param newOrigin The new viewpoint.
     * @return A projection with another viewpoint.
     */
    public ViewProjection newOrigin(OPoint3D newOrigin) {
        return newOriginAndCRS(newOrigin, crs);
    }

    /**
     * @param newOrigin The new viewpoint.
     * @param newCRS The CRS of the new viewpoint.
     * @return A projection with another viewpoint and CRS.
     */
    public ViewProjection newOriginAndCRS(OPoint3D newOrigin, String newCRS) {
        ViewProjection p = new ViewProjection(newOrigin, newCRS, pan, tilt, roll, raster);
        p.lightDirection = lightDirection;
        return p;
    }

    /**
     * @param newPan The pan in degrees.
     * @param newTilt The tilt in degrees.
     * @param newRoll The roll in degrees.
     * @return A projection with other angles.
     */
    public ViewProjection changeAngles(double newPan, double newTilt, double newRoll) {
        ViewProjection p = new ViewProjection(origin, crs, newPan, newTilt, newRoll, raster);
        p.lightDirection = lightDirection;
        return p;
    }

    /**
     * @param target A world point.
     * @return A projection looking from the viewpoint at the point, with the same roll.
     */
    public ViewProjection focusTo(OPoint3D target) {
        OPoint3D d = target.subtract(origin);
        return changeAngles(getPanAngle(d), getTiltAngle(d), roll);
    }

    /**
     * @param other Another projection.
     * @return True if both project the same way.
     */
    public boolean same(ViewProjection other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        return origin.isEqual(other.origin) && Strings.equals(crs, other.crs) && pan == other.pan && tilt == other.tilt
            && roll == other.roll && raster.same(other.raster);
    }

    @Override
    public String toString() {
        return "[ViewProjection:origin=" + origin + ",crs=" + crs + ",pan=" + pan + ",tilt=" + tilt + ",roll=" + roll + ",raster=" + raster + "]";
    }
}
