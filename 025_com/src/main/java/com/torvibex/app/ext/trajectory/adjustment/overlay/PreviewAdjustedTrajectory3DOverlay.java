/*
 * Draws, in a freely moving 3D viewer, a translucent ribbon along each trajectory, shifted by the
 * offsets of a single TAdjustment, so the adjusted path can be previewed. renderViewportOverlay
 * reads the settings and data from the ControlCenterAdjustment. For each trajectory it chains
 * findVisibleSegment calls, each resuming at the previous segment's end index, to split the point
 * list into index pairs whose adjusted positions reach the padded view. Each pair becomes a
 * quadrilateral between two miter lines from computeMiterLine, built from up to four adjusted
 * neighbours and filled through fillSpatialObject; every fifth pair also gets an opaque arrow.
 * getAdjustedPoint and addOffset supply the shifted positions to both the visibility test and the
 * drawing.
 */
package com.torvibex.app.ext.trajectory.adjustment.overlay;

import com.torvibex.app.ext.panorama.trajectory.TPoint;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.trajectory.TrajectoryExtension;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.TreeMap;

public final class PreviewAdjustedTrajectory3DOverlay implements I_ViewportOverlay {

    /**
     * Ribbon colour, painted at 40% opacity; its darker() variant fills the direction arrows at
     * full opacity.
     */
    final private static Color highlightColor = new Color(0x33, 0x33, 0xFF); 

    /**
     * Supplies the preview switch, data type, trajectories, adjustments and overlay size; these
     * getters are called again on every render, so changes show on the next repaint.
     */
    private ControlCenterAdjustment controlCenter;

    public PreviewAdjustedTrajectory3DOverlay(ControlCenterAdjustment controlCenter) {
        this.controlCenter = controlCenter;
    }

    /**
     * Projects one adjusted trajectory point to pixels and reports whether it lands inside
     * viewRect. The pixel position is left in tmpPoint with Z cleared, so the caller can compare
     * two calls in screen space. When the point has no adjusted offset, false is returned and
     * tmpPoint is left untouched.
     */
    private static boolean isPointInView(final Trajectory trajectory, final TAdjustment adjustment,
                                         int pointIndex, final CRSTransform transform,
                                         final ViewProjection projection, final OPoint3D tmpPoint,
                                         final Rectangle2D.Double viewRect,
                                         final boolean filterVisibles) {
        final TPoint trajectoryPoint = trajectory.getPointList().get(pointIndex);
        final OPoint3D adjustedPosition = getAdjustedPoint(adjustment, trajectoryPoint, filterVisibles);
        if (adjustedPosition == null) {
            return false;
        }
        // The position comes from trajectory.getPoint in the projection CRS, where a null
        // transform means the CRS is the same, and the adjustment offset is added before
        // projecting.
        final Coord3dDouble tmpCoord3d = new Coord3dDouble(0.0, 0.0, 0.0);
        trajectory.getPoint(pointIndex, tmpCoord3d, transform);
        final Coord3dDouble coord00 = addOffset(tmpCoord3d, adjustedPosition);
        tmpPoint.setX(coord00.getX());
        tmpPoint.setY(coord00.getY());
        tmpPoint.setZ(coord00.getZ());
        // Source and target are the same object, so the world position is overwritten by the pixel
        // position.
        final boolean inView = projection.worldToPixel(tmpPoint, tmpPoint);
        // Z is zeroed so getSquaredDistance in findVisibleSegment compares screen X and Y only.
        tmpPoint.setZ(0.0);
        if (!inView) {
            return false;
        }
        return viewRect.contains(tmpPoint.getX(), tmpPoint.getY());
    }

    /**
     * Scans from trajectoryOffset for the next index pair [start, n] to draw, or returns null once
     * the list is exhausted. A pair is returned as soon as exactly one end is in view, so segments
     * crossing the border are kept. When both ends are in view, n keeps advancing while start
     * stays fixed until the pixel gap reaches the overlay size. Example: size 4 px (squared 16)
     * with points 3 px apart in a row gives 9 for 0 to 1, which is skipped, then 36 for 0 to 2, so
     * [0, 2] is returned.
     */
    private static int[] findVisibleSegment(Trajectory trajectory, TAdjustment adjustment,
                                            final int trajectoryOffset,
                                            final CRSTransform transform,
                                            final ViewProjection projection,
                                            final double trajectoryOverlaySizePixelsSq,
                                            final Rectangle2D.Double viewRectangle,
                                            final boolean filterVisibles) {
        int start = trajectoryOffset;
        // Scratch points reused across iterations; isPointInView overwrites them with pixel
        // positions on each test.
        OPoint3D point0 = OPoint3D.create();
        OPoint3D point1 = OPoint3D.create();
        for(int n = trajectoryOffset + 1; n < trajectory.getPointList().size(); ++n) {            
            final boolean point0InExtent = isPointInView(trajectory, adjustment, start, transform, projection, point0, viewRectangle, filterVisibles);
            final boolean point1InExtent = isPointInView(trajectory, adjustment, n, transform, projection, point1, viewRectangle, filterVisibles);
            // With both ends out, start moves up with n, so the next test is again an adjacent
            // pair; a pair with both ends outside the rectangle is dropped without checking
            // whether the line between them crosses it.
            if (!point0InExtent && !point1InExtent) {
                // Keep searching
                ++start;
                continue;                
            } else if (!point0InExtent || !point1InExtent) {
                return new int[] {start, n};
            } else {
                // Only n advances here, merging short steps into one segment until the gap reaches
                // the threshold or the end leaves the view.
                if (point1.getSquaredDistance(point0) < trajectoryOverlaySizePixelsSq) {
                    // Skip over short line segments
                    continue;
                }
             }
             return new int[] {start, n};
        }
        // Reached when n runs past the last index, including when trajectoryOffset is already the
        // last point.
        return null;
    }

    /**
     * Returns a line through c1 perpendicular to the chord joining the unit-distance points toward
     * c0 and c2, in the XY plane at c1's height. A missing neighbour is replaced by mirroring the
     * other one through c1, so callers must pass c1 and at least one neighbour. Returns null when
     * a neighbour coincides with c1 in 2D. Example: c0 (0,0), c1 (1,0), c2 (2,0) give q0 (0,0) and
     * q1 (2,0), and the perpendicular through (1,0) is vertical.
     */
    private static OLine3D computeMiterLine(Coord3dDouble c0, Coord3dDouble c1, Coord3dDouble c2) {
        if (c0 == null) {
            // Mirror of c2 through c1, c0 = 2·c1 − c2, which continues the line straight; c1
            // (1,0,0) and c2 (3,0,0) give (−1,0,0).
            c0 = new Coord3dDouble(c1.getX() - (c2.getX() - c1.getX()),
                                   c1.getY() - (c2.getY() - c1.getY()),
                                   c1.getZ() - (c2.getZ() - c1.getZ()));
        }
        if (c2 == null) {
            c2 = new Coord3dDouble(c1.getX() - (c0.getX() - c1.getX()),
                                   c1.getY() - (c0.getY() - c1.getY()),
                                   c1.getZ() - (c0.getZ() - c1.getZ()));
        }
        final OPoint2D p0 = OPoint2D.fromCoordinate(c0, false);
        final OPoint2D p1 = OPoint2D.fromCoordinate(c1, false);
        final OPoint2D p2 = OPoint2D.fromCoordinate(c2, false);
        // A zero-length leg has no direction for getPointAtDistance, so no miter can be formed.
        if (p0.isEqual(p1)) {
            return null;
        }
        if (p2.isEqual(p1)) {
            return null;
        }
        final OLine2D line10 = new OLine2D(p1, p0, false);
        final OLine2D line12 = new OLine2D(p1, p2, false);
        // Both points lie at distance 1 from p1, so q0, p1 and q1 form an isosceles triangle and
        // the perpendicular through p1 bisects the corner angle regardless of leg lengths.
        final OPoint2D q0 = line10.getPointAtDistance(1.0);
        final OPoint2D q1 = line12.getPointAtDistance(1.0);
        final OLine2D miter2D = new OLine2D(q0, q1, false);
        final OLine2D miterLine2D = miter2D.getPerpendicular(p1);
        // Z is taken from c1 so the miter lies in the horizontal plane at the point's height.
        final OPoint3D mp0 = new OPoint3D(miterLine2D.getPoint0().getX(), miterLine2D.getPoint0().getY(), c1.getZ(), false);
        final OPoint3D mp1 = new OPoint3D(miterLine2D.getPoint1().getX(), miterLine2D.getPoint1().getY(), c1.getZ(), false);
        return new OLine3D(mp0, mp1, false);
    }

    /**
     * Returns the adjustment offset for a point, looked up by the GPS time parsed from its text;
     * null marks a point that must not be drawn. Points with a missing or blank time, or one that
     * parses to 0.0, are rejected. With filterVisibles set, points whose time adjustment.hasT
     * reports are rejected too. Callers add the result to the point's position with addOffset.
     */
    private static OPoint3D getAdjustedPoint(final TAdjustment adjustment, final TPoint point, boolean filterVisibles) {
        if (point == null) {
            return null;
        }
        final String gpsTime = point.getGPSTime();
        if (gpsTime == null) {
            return null;
        }
        if (gpsTime.trim().length() == 0) {
            return null;
        }
        final double t = TrajectoryExtension.getGPSTime(gpsTime);
        if (t == 0.0) {
            return null;
        }
        // Filled in place by getAdjustment below.
        final OPoint3D adjustPoint = OPoint3D.create();
        if (filterVisibles && adjustment.hasT(t)) {
            return null;
        }
        adjustment.getAdjustment(t, adjustPoint);
        return adjustPoint;
    }

    /**
     * Projects spatialObject into view space and fills the resulting path; nothing is drawn when
     * the projection yields null. It leaves g's composite and colour changed, and
     * renderViewportOverlay restores only the composite after all drawing.
     */
    private static void fillSpatialObject(Graphics2D g, SpatialObject spatialObject,
                                          ViewProjection projection, Composite overlayComposite,
                                          Color overlayColor) {
        final SpatialPath spp = (SpatialPath) (Object) ObjectProjection.projectSpatialObject(spatialObject, null, projection);
        if (spp == null) {
            return;
        }
        g.setComposite(overlayComposite);
        g.setColor(overlayColor);
        g.fill(spp.getPath());
    }

    /**
     * Builds a new coordinate; neither argument is changed.
     */
    private static Coord3dDouble addOffset(Coord3dDouble coord, OPoint3D offset) {
        return new Coord3dDouble(coord.getX() + offset.getX(), coord.getY() + offset.getY(), coord.getZ() + offset.getZ());
    }

    /**
     * Draws only when the preview flag is on, a data type is chosen, the infos map holds a
     * ViewerComponent under "VIEWER" in free-moving mode, and "STATIC" is absent or false. Exactly
     * one adjustment is required; without removed-segment filtering it must also be non-empty.
     * Errors are logged through Message instead of propagating.
     */
    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition,
                                            TreeMap<String, Object> infos) {
        if (!this.controlCenter.isPreviewAdjustedTrajectory()) {
            return;
        }
        final TrajectoryDataType tdt = controlCenter.getTrajectoryDataType();
        if (tdt == null) {
            return;
        }
        final ViewerComponent viewComponent = (ViewerComponent)infos.get("VIEWER");
        if (viewComponent == null) {
            return;
        }
        if (!viewComponent.getViewer().isFreeMoving()) {
            return;
        }
        // A missing STATIC entry counts as false.
        Boolean isStatic = (Boolean) infos.get("STATIC");
        if (isStatic == null) {
            isStatic = Boolean.FALSE;
        }
        if (!isStatic.booleanValue()) {
            final ViewProjection projection = viewDefinition.getProjection();
            Trajectory[] trajectories;
            final Composite orig = g.getComposite();
            // The ribbon is blended at 40% opacity, the arrows fully opaque.
            final Composite overlayComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
            final Composite realPositionComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
            try {
                trajectories = null;
                // A failure to load trajectories is logged and treated like having none.
                try {
                    trajectories = controlCenter.getTrajectories();
                } catch (Exception exc) {
                    Message.printError(PreviewAdjustedTrajectory3DOverlay.class.getSimpleName(), exc, "Error while getting trajectories");
                }
                // These returns come before anything is drawn, so skipping the composite restore
                // at the end leaves g unchanged.
                if (trajectories == null) {
                    return;
                } else if (trajectories.length == 0) {
                    return;
                }
                String mode = ControlCenterAdjustment.getAdjustmentMode(tdt);
                Integer[] capModes = ControlCenterAdjustment.getCapModes(tdt);
                String interpolationMethod = ControlCenterAdjustment.getInterpolationMethod(tdt);
                // Mode, cap modes and interpolation method come from the data type; any adjustment
                // count other than one draws nothing.
                TAdjustment[] adjustments = controlCenter.getAdjustments(mode, capModes, interpolationMethod);
                if (adjustments == null) {
                    return;
                } else if (adjustments.length != 1) {
                    return;
                }
                final TAdjustment adjustment = adjustments[0];
                // When set, getAdjustedPoint drops points whose time the adjustment holds, so the
                // empty-adjustment check below applies only when it is off.
                final boolean filterVisibles = tdt.isRemovedSegment();
                if (!filterVisibles) {
                    if (adjustment.size() == 0) {
                        return;
                    }
                }
                // Each point's distance from this origin sets the ribbon width at that point.
                final Coord3dDouble origin = projection.getOrigin().getCoordinate();
                // View bounds padded by 64 pixels on every side, so points just off screen still
                // count as visible and ribbons reach the edge.
                final Rectangle2D.Double viewRectangle = new Rectangle2D.Double(-64.0, -64.0, projection.getWidth() + 128, projection.getHeight() + 128);
                final double trajectoryOverlaySizePixels = controlCenter.getTrajectoryOverlaySizePixels();
                // Squared once so findVisibleSegment can compare with getSquaredDistance without a
                // square root.
                final double trajectoryOverlaySizePixelsSq = trajectoryOverlaySizePixels * trajectoryOverlaySizePixels;
                for(Trajectory trajectory : trajectories) {
                    final ArrayList trajectoryLegs = trajectory.getPointList();
                    final String trajectoryCRS = trajectory.getCRS();
                    final String projectionCRS = projection.getCRS();
                    // Careful transform is null for identity
                    CRSTransform transform = null;
                    // CRS names are compared case-insensitively, and a transform is built only
                    // when they differ.
                    if (!projectionCRS.equalsIgnoreCase(trajectoryCRS)) {
                        transform = new CRSTransform(trajectoryCRS, projectionCRS);
                    }
                    ArrayList<int[]> visibleSegments = new ArrayList<>();
                    int start = 0;
                    int[] segment = null;
                    // Each search resumes at the previous segment's end index, so consecutive
                    // segments share an endpoint; every returned end lies past start, so the loop
                    // always advances and stops on null.
                    while((segment = findVisibleSegment(trajectory, adjustment, start, transform, projection, trajectoryOverlaySizePixelsSq, viewRectangle, filterVisibles)) != null) {
                        visibleSegments.add(segment);
                        start = segment[1];
                    }
                    // Both messages are printed on every render.
                    Message.print(PreviewAdjustedTrajectory3DOverlay.class.getSimpleName(), "Trajectory size is " + trajectoryLegs.size());
                    Message.print(PreviewAdjustedTrajectory3DOverlay.class.getSimpleName(), "Found " + visibleSegments.size() + " line segments for view " + projection);
                    for (int index = 0; index < visibleSegments.size(); index++) {
                        final int[] vs = visibleSegments.get(index);
                        final int i0 = vs[0];
                        final int i1 = vs[1];
                        int ip = -1;
                        int in = -1;
                        // ip and in reach across to adjacent segments only when they share an
                        // endpoint. Example: with segments [2,5], [5,6] and [8,9], the middle one
                        // gets ip 2 and in −1, because the next segment starts at 8.
                        if (index > 0) {
                            if (visibleSegments.get(index-1)[1] == i0) {
                                ip = visibleSegments.get(index-1)[0];
                            }
                        }
                        if (index < visibleSegments.size() - 1) {
                            if (visibleSegments.get(index+1)[0] == i1) {
                                in = visibleSegments.get(index+1)[1];
                            }
                        }
                        // If either endpoint lacks an offset, the whole segment is dropped.
                        OPoint3D tp0 = getAdjustedPoint(adjustment, (TPoint)trajectoryLegs.get(i0), filterVisibles);
                        if (tp0 == null) {
                            continue;
                        }
                        OPoint3D tp1 = getAdjustedPoint(adjustment, (TPoint)trajectoryLegs.get(i1), filterVisibles);
                        if (tp1 == null) {
                            continue;
                        }
                        final Coord3dDouble tmpCoord3d0 = new Coord3dDouble(0, 0, 0);
                        trajectory.getPoint(i0, tmpCoord3d0, transform);
                        final Coord3dDouble coord0 = addOffset(tmpCoord3d0, tp0);
                        // Half-width of the ribbon at this end: three times getPixelSizeAtDistance
                        // for the point's distance from the origin, floored at 0.5. Each end gets
                        // its own width, so a ribbon spanning depth tapers.
                        double pixelSize = 3.0*projection.getRaster().getPixelSizeAtDistance(CoordinateUtils.distance3D(coord0, origin));
                        if (pixelSize < 0.5) {
                            pixelSize = 0.5;
                        }
                        final Coord3dDouble tmpCoord3d1 = new Coord3dDouble(0, 0, 0);
                        trajectory.getPoint(i1, tmpCoord3d1, transform);
                        final Coord3dDouble coord1 = addOffset(tmpCoord3d1, tp1);
                        double pixelSize1 = 3.0*projection.getRaster().getPixelSizeAtDistance(CoordinateUtils.distance3D(coord1, origin));
                        if (pixelSize1 < 0.5) {
                            pixelSize1 = 0.5;
                        }
                        // Order is previous, start, end, next. Adding 0.5 and truncating rounds to
                        // the nearest index, which leaves these whole numbers unchanged; negative
                        // entries keep ti at −1 and isValidPointIndex decides.
                        double[] calcT = new double[] {ip, i0, i1, in};
                        Coord3dDouble cp = null;
                        int ti = -1;
                        if (calcT[0] >= 0.0) {
                            ti = (int)(0.5 + calcT[0]);
                        }
                        // A neighbour that is valid but has no offset skips the segment rather
                        // than falling back to mirroring.
                        if (trajectory.isValidPointIndex(ti)) {
                            tp0 = getAdjustedPoint(adjustment, trajectory.getPointList().get(ti), filterVisibles);
                            if (tp0 == null) {
                                continue;
                            }
                            final Coord3dDouble tmpCoordD = new Coord3dDouble(0, 0, 0);
                            trajectory.getPoint(ti, tmpCoordD, transform);
                            cp = addOffset(tmpCoordD, tp0);
                        }
                        final Coord3dDouble cp0;
                        ti = -1;
                        if (calcT[1] >= 0.0) {
                            ti = (int)(0.5 + calcT[1]);
                        }
                        if (trajectory.isValidPointIndex(ti)) {
                            tp0 = getAdjustedPoint(adjustment, trajectory.getPointList().get(ti), filterVisibles);
                            if (tp0 == null) {
                                continue;
                            }
                            final Coord3dDouble tmpCoordD = new Coord3dDouble(0, 0, 0);
                            trajectory.getPoint(ti, tmpCoordD, transform);
                            cp0 = addOffset(tmpCoordD, tp0);
                        } else {
                            cp0 = null;
                        }
                        final Coord3dDouble cp1;
                        ti = -1;
                        if (calcT[2] >= 0.0) {
                            ti = (int)(0.5 + calcT[2]);
                        }
                        if (trajectory.isValidPointIndex(ti)) {
                            tp0 = getAdjustedPoint(adjustment, trajectory.getPointList().get(ti), filterVisibles);
                            if (tp0 == null) {
                                continue;
                            }
                            final Coord3dDouble tmpCoordD = new Coord3dDouble(0, 0, 0);
                            trajectory.getPoint(ti, tmpCoordD, transform);
                            cp1 = addOffset(tmpCoordD, tp0);
                        } else {
                            cp1 = null;
                        }
                        final Coord3dDouble cn;
                        ti = -1;
                        if (calcT[3] >= 0.0) {
                            ti = (int)(0.5 + calcT[3]);
                        }
                        if (trajectory.isValidPointIndex(ti)) {
                            tp0 = getAdjustedPoint(adjustment, trajectory.getPointList().get(ti), filterVisibles);
                            if (tp0 == null) {
                                continue;
                            }
                            final Coord3dDouble tmpCoordD = new Coord3dDouble(0, 0, 0);
                            trajectory.getPoint(ti, tmpCoordD, transform);
                            cn = addOffset(tmpCoordD, tp0);
                        } else {
                            cn = null;
                        }
                        // cp0 and cp1 are the segment ends and must exist; cp and cn may stay
                        // null, which computeMiterLine covers by mirroring.
                        if (cp0 == null) {
                            // Careful: cp can be null
                            continue;
                        }
                        if (cp1 == null) {
                            // Careful: cn can be null
                            continue;
                        }
                        // Adjacent segments that share a point build the same miter and width
                        // there from the same three points, so their ribbons meet without a gap.
                        final OLine3D l0 = computeMiterLine(cp, cp0, cp1);
                        final OLine3D l1 = computeMiterLine(cp0, cp1, cn);
                        if (l0 == null) {
                            continue;
                        }
                        if (l1 == null) {
                            continue;
                        }
                        // The four ribbon corners lie at +pixelSize and −pixelSize along each
                        // miter line.
                        final OPoint3D l0p0 = l0.getPointAtDistance(pixelSize);
                        final OPoint3D l0p1 = l0.getPointAtDistance(-pixelSize);
                        final OPoint3D l1p0 = l1.getPointAtDistance(pixelSize1);
                        final OPoint3D l1p1 = l1.getPointAtDistance(-pixelSize1);

                        // The triangles (l0p0, l0p1, l1p1) and (l1p0, l1p1, l0p0) share the
                        // diagonal l0p0–l1p1 and together cover the quadrilateral.
                        final SPart p0 = new SPart(CoordinateModel.CM_3D);
                        p0.moveTo(l0p0.getCoordinate());
                        p0.lineTo(l0p1.getCoordinate());
                        p0.lineTo(l1p1.getCoordinate());
                        p0.close();
                        final SPart p1 = new SPart(CoordinateModel.CM_3D);
                        p1.moveTo(l1p0.getCoordinate());
                        p1.lineTo(l1p1.getCoordinate());
                        p1.lineTo(l0p0.getCoordinate());
                        p1.close();

                        final SPath spath0 = SPath.fromPart(p0);
                        final SPath spath1 = SPath.fromPart(p1);

                        fillSpatialObject(g, new SpatialArea(spath0), projection, overlayComposite, highlightColor);
                        fillSpatialObject(g, new SpatialArea(spath1), projection, overlayComposite, highlightColor);

                        // index counts every visible segment, including ones skipped above, so
                        // markers fall on every fifth list entry, not every fifth drawn ribbon.
                        if (index % 5 == 0) {
                            // Every fifth segment gets a darker direction marker
                            final Coord3dDouble s1 = (Coord3dDouble) spath0.getPart(0).getCoordinate(0);
                            // s1 and e1 are l0p0 and l0p1, and s2 and e2 are l1p0 and l1p1, in the
                            // order moveTo and the first lineTo placed them.
                            final Coord3dDouble e1 = (Coord3dDouble) spath0.getPart(0).getCoordinate(1);
                            final Coord3dDouble s2 = (Coord3dDouble) spath1.getPart(0).getCoordinate(0);
                            final Coord3dDouble e2 = (Coord3dDouble) spath1.getPart(0).getCoordinate(1);

                            // Midpoints of both ends, lying on the ribbon's centre line.
                            final Coord3dDouble m1 = new Coord3dDouble(0.5*(s1.getX() + e1.getX()), 0.5*(s1.getY() + e1.getY()), 0.5*(s1.getZ() + e1.getZ()));
                            final Coord3dDouble m2 = new Coord3dDouble(0.5*(s2.getX() + e2.getX()), 0.5*(s2.getY() + e2.getY()), 0.5*(s2.getZ() + e2.getZ()));


                            final OLine3D lineS = OLine3D.fromCoordinates(s1, s2);
                            final OLine3D lineE = OLine3D.fromCoordinates(m1, m2);
                            final OLine3D lineC = OLine3D.fromCoordinates(e1, e2);

                            // Arrow size scales with the ribbon width at the start end, the gap
                            // between l0p0 and l0p1.
                            final double linLen = CoordinateUtils.distance3D(s1, e1);
                            final double dbh = 0.75 * linLen;
                            final double dbl = 0.25 * linLen;


                            // Six-point chevron measured along lineS, lineE and lineC. It runs
                            // from s1 a quarter width along one edge, to a tip one full width
                            // along the centre line, a quarter width along the other edge, to e1,
                            // then to a notch at three quarters. Example: width 2 puts the edge
                            // points at 0.5, the tip at 2 and the notch at 1.5, pointing toward
                            // the higher index.
                            final SPath highlightPath = new SPath(CoordinateModel.CM_3D);
                            highlightPath.moveTo(lineS.getPoint0().getCoordinate());
                            highlightPath.lineTo(lineS.getPointAtDistance(dbl).getCoordinate());
                            highlightPath.lineTo(lineE.getPointAtDistance(dbl + dbh).getCoordinate());
                            highlightPath.lineTo(lineC.getPointAtDistance(dbl).getCoordinate());
                            highlightPath.lineTo(lineC.getPoint0().getCoordinate());
                            highlightPath.lineTo(lineE.getPointAtDistance(dbh).getCoordinate());
                            highlightPath.close();

                            // Opaque and darker than the ribbon, so the arrow shows over it.
                            fillSpatialObject(g, new SpatialArea(highlightPath), projection, realPositionComposite, highlightColor.darker());
                        }
                    }
                }
            } catch (Exception tStyleExc) {
                // Any failure ends drawing of all remaining trajectories, but the composite
                // restore below still runs.
                Message.printError(PreviewAdjustedTrajectory3DOverlay.class.getSimpleName(), tStyleExc, "Error while render preview adjusted trajectory overlay");
            }
            // Restores the composite that fillSpatialObject changed; the colour is left as last
            // set.
            g.setComposite(orig);
        }
    }
}
