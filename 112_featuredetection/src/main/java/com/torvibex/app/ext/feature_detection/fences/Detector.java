package com.torvibex.app.ext.feature_detection.fences;

import com.torvibex.app.ext.feature_detection.math_tools.Equation2D;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a fence at the user point(s) and follows it. Across the fence a vertical plane is laid
 * every segment length; the points near the plane, seen in the plane, show the fence as a
 * vertical streak whose top a {@link Profile2D} finds. From one profile the next is searched one
 * segment further along the direction of the fence, until no fence is found there.
 */
public class Detector {

    /** The height of the window of a profile below and above the top of the fence (m). */
    private static final double WINDOW_HEIGHT = 3.0;

    private Detector() {
    }

    /**
     * Finds the fence at the user point(s): the profile at the first point and the profiles one
     * segment on each side of it. Two points give the direction of the fence; with one point it is
     * the main direction of the points above the ground around it.
     * @param points the points around the user point(s), in the detector CRS
     * @param start the user point(s)
     * @param segmentsLength the distance between two profiles
     * @param fd the detector
     * @return the fence, or null when no fence is found at the point
     */
    protected static Fence findFence(List<Coord3dDouble> points, Coord3dDouble[] start, double segmentsLength, FenceDetector fd) {
        if (start == null || start.length == 0) return null;
        Coord3dDouble seed = start[0];
        double[] direction = start.length >= 2 ? unit(start[0], start[1]) : getDirection(points, seed, segmentsLength);
        if (direction == null) {
            Message.print(FenceDetector.MODULE, "No fence direction found at the start coordinate.");
            return null;
        }
        /* The points around the first point (the given ones are around the middle of the points). */
        double reach = segmentsLength * 2 + fd.params._sizeInner * 1.5 + fd.params._maxStep;
        List<Coord3dDouble> around = Utils.getPointCloudCoordinates(fd, SpatialBounds.fromCoordinate(seed, reach, reach, WINDOW_HEIGHT));
        if (around == null || around.isEmpty()) around = points;
        Profile2D profile = getProfile(around, seed, direction, null, fd);
        if (profile == null || profile.getRefCoordinate() == null) return null;
        Fence fence = new Fence(profile, direction);
        /* A fence goes on at least on one side. */
        step(fence, true, around, fd);
        step(fence, false, around, fd);
        if (fence.getProfileCount() < 2) return null;
        return fence;
    }

    /**
     * Follows the fence from both ends as far as it goes (limited to the two user points when
     * there are two), then builds its final line.
     * @param fence the fence found at the user point(s)
     * @param start the user point(s)
     * @param fd the detector
     */
    protected static void extendDetection(Fence fence, Coord3dDouble[] start, FenceDetector fd) {
        fd.startNewIndeterminateTaskMonitor("Following fence...");
        follow(fence, true, fd, start);
        follow(fence, false, fd, start);
        fence.buildFinalCoordinates(start, fd);
        Message.print(FenceDetector.MODULE, "Fence followed over " + fence.getProfileCount() + " profiles.");
    }

    /**
     * Follows the fence from one end while profiles are found, up to the longest length.
     * @param fence the fence
     * @param forward true for the end the direction points to
     * @param fd the detector
     */
    protected static void follow(Fence fence, boolean forward, FenceDetector fd) {
        follow(fence, forward, fd, null);
    }

    /* As follow, stopping past the user point at that end when two were given. */
    private static void follow(Fence fence, boolean forward, FenceDetector fd, Coord3dDouble[] start) {
        double walked = 0;
        while (walked < fd.params._maxLength && !fd.monitorStopOrCancel()) {
            Coord3dDouble end = fence.getEnd(forward).getRefCoordinate();
            if (start != null && start.length == 2) {
                Coord3dDouble limit = forward ? start[1] : start[0];
                Coord3dDouble other = forward ? start[0] : start[1];
                if (CoordinateUtils.distance2D(other, end) >= CoordinateUtils.distance2D(other, limit)) break;
            }
            double[] direction = fence.getEndDirection(forward);
            Coord3dDouble next = new Coord3dDouble(end.getX() + direction[0] * fd.params._segmentsLength,
                    end.getY() + direction[1] * fd.params._segmentsLength, end.getZ());
            double reach = fd.params._segmentsLength + fd.params._sizeInner * 1.5 + fd.params._maxStep;
            SpatialBounds bounds = SpatialBounds.fromCoordinate(next, reach, reach, WINDOW_HEIGHT);
            List<Coord3dDouble> points = Utils.getPointCloudCoordinates(fd, bounds);
            if (!step(fence, forward, points, fd)) break;
            walked += fd.params._segmentsLength;
        }
    }

    /* Adds the profile one segment beyond one end; false when there is none. */
    private static boolean step(Fence fence, boolean forward, List<Coord3dDouble> points, FenceDetector fd) {
        if (points == null || points.isEmpty()) return false;
        Profile2D end = fence.getEnd(forward);
        Coord3dDouble top = end.getRefCoordinate();
        double[] direction = fence.getEndDirection(forward);
        Coord3dDouble next = new Coord3dDouble(top.getX() + direction[0] * fd.params._segmentsLength,
                top.getY() + direction[1] * fd.params._segmentsLength, top.getZ());
        Profile2D profile = getProfile(points, next, direction, end, fd);
        if (profile == null || profile.getRefCoordinate() == null) return false;
        fence.add(forward, profile);
        return true;
    }

    /*
     * The profile in the vertical plane across the fence at a position: a new one, or the one the
     * previous profile extends to.
     */
    private static Profile2D getProfile(List<Coord3dDouble> points, Coord3dDouble at, double[] direction, Profile2D previous, FenceDetector fd) {
        OPlane3D plane = getPlane(at, direction, fd);
        List<Coord3dDouble> slab = Utils.getNextCoordinates(plane, 0.5 * fd.params._segmentsLength, points);
        if (slab.isEmpty()) return null;
        List<Coord3dDouble> planeCoordinates = PlaneUtils.convertToPlaneCoordinates(plane, slab);
        if (previous == null) {
            Coord3dDouble seed = PlaneUtils.convertToPlaneCoordinate(plane, at);
            return Profile2D.getProfile2D(plane, planeCoordinates, new Coord3dDouble(seed.getX(), seed.getY(), 0.0), fd);
        }
        return previous.extendTo(plane, planeCoordinates, fd, false);
    }

    /*
     * The vertical plane across the fence at a position: plane X runs across the fence over the
     * reach of a profile on both sides, plane Y over the window height below and above the
     * position, and the plane normal along the fence.
     */
    private static OPlane3D getPlane(Coord3dDouble at, double[] direction, FenceDetector fd) {
        double half = fd.params._sizeInner * 1.5 + fd.params._maxStep * 2;
        double ax = -direction[1], ay = direction[0];
        OPoint3D p0 = new OPoint3D(at.getX() - ax * half, at.getY() - ay * half, at.getZ() - WINDOW_HEIGHT, true);
        OPoint3D p1 = new OPoint3D(at.getX() + ax * half, at.getY() + ay * half, at.getZ() - WINDOW_HEIGHT, true);
        OPoint3D p2 = new OPoint3D(p0.getX(), p0.getY(), at.getZ() + WINDOW_HEIGHT, true);
        return new OPlane3D(p0, p1, p2);
    }

    /*
     * The main direction in plan of the points higher than the ground near the seed, or null when
     * there are too few.
     */
    private static double[] getDirection(List<Coord3dDouble> points, Coord3dDouble seed, double radius) {
        List<Coord3dDouble> near = new ArrayList<>();
        double ground = Double.MAX_VALUE;
        for (Coord3dDouble c : points) {
            if (CoordinateUtils.distance2D(c, seed) <= radius) {
                near.add(c);
                ground = Math.min(ground, c.getZ());
            }
        }
        List<Coord3dDouble> raised = new ArrayList<>();
        for (Coord3dDouble c : near) {
            if (c.getZ() > ground + 0.3) raised.add(c);
        }
        if (raised.size() < 3) return null;
        Equation2D line = new Equation2D(raised);
        Coord3dDouble a = raised.get(0);
        double t = line.getPosition(a);
        Coord3dDouble b = null;
        for (Coord3dDouble c : raised) {
            if (Math.abs(line.getPosition(c) - t) > 1e-3) {
                b = c;
                break;
            }
        }
        if (b == null) return null;
        Coord3dDouble pa = line.getCloserOnLine(a), pb = line.getCloserOnLine(b);
        return line.getPosition(b) > t ? unit(pa, pb) : unit(pb, pa);
    }

    /* The unit direction in plan from a to b, or null when they coincide in plan. */
    private static double[] unit(Coord3dDouble a, Coord3dDouble b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double length = Math.hypot(dx, dy);
        if (length == 0) return null;
        return new double[] {dx / length, dy / length};
    }
}
