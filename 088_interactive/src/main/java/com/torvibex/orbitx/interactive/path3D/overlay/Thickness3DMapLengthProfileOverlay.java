/*
 * Draws, over a 3D map viewport, a band around the measured polyline whose width follows the
 * mouse, and also the polyline itself with its total length. renderViewportOverlay takes the
 * spatial line from the path's measure object and picks the mouse's point on the 3D map through
 * the measure manager. It then measures how far that point lies from the vertical plane through
 * the last segment. That distance gives a thickness, which is written back to the path, labelled,
 * and used to build a closed outline around the segments. drawLengthText then draws the vertices,
 * connecting lines, handles and the length label, with colour, stroke, alpha and handle image all
 * taken from ControlManager.
 */
package com.torvibex.orbitx.interactive.path3D.overlay;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.path.DrawPathOn3DMapLengthProfile;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The purpose of this class is to display 3D thickness map or length with profile.
 */
public final class Thickness3DMapLengthProfileOverlay implements I_ViewportOverlay {
    /**
     * Supplies the measure object that is drawn and receives the thickness computed on each
     * render; it is dereferenced without a null check in renderViewportOverlay.
     */
    private DrawPathOn3DMapLengthProfile path;
    /**
     * Handed to MeasureManager.getPointOn3DMap to turn the mouse pixel into a point on the 3D map.
     */
    private MeasureManager measureManager;
    /**
     * Stores both collaborators as given; neither is checked for null here.
     */
    public Thickness3DMapLengthProfileOverlay(DrawPathOn3DMapLengthProfile path, MeasureManager measureManager){
        this.path = path;
        this.measureManager = measureManager;
    }

    /**
     * Converts a coordinate from crs to targetCRS with ControlManager and wraps the result's x, y
     * and z in a new point, so segment ends from the measure CRS can be measured and projected in
     * the view CRS.
     */
    private static OPoint3D toPoint3D(Coordinate co, String crs, String targetCRS) {
        co = ControlManager.transformCoordinateToTargetCRS(co, crs, targetCRS);
        return new OPoint3D(co.getX(), co.getY(), co.getZ(), false);
    }

    /**
     * Builds the sideways offset of one segment in the view CRS. Both endpoints are transformed, a
     * planar line through them is shifted by dist with getParallel, and the shifted planar ends
     * are written into copies of the transformed endpoints before becoming 3D points. Called with
     * +t and -t to get the two edges of the outline.
     */
    private static OLine3D parallelLine3D(LineSegment sg, String crs, String targetCRS, double dist) {
        Coordinate co0 = sg.getPoint0();
        Coordinate co1 = sg.getPoint1();
        co0 = ControlManager.transformCoordinateToTargetCRS(co0, crs, targetCRS);
        co1 = ControlManager.transformCoordinateToTargetCRS(co1, crs, targetCRS);
        OLine2D flat = OLine2D.fromCoordinates(co0, co1);
        flat = flat.getParallel(dist);
        // copy() leaves the transformed endpoints themselves unchanged while the offset position
        // is written.
        co0 = flat.getPoint0().copyToCoordinate(co0.copy());
        co1 = flat.getPoint1().copyToCoordinate(co1.copy());
        OPoint3D p0 = new OPoint3D(co0.getX(), co0.getY(), co0.getZ(), false); 
        OPoint3D p1 = new OPoint3D(co1.getX(), co1.getY(), co1.getZ(), false);
        return new OLine3D(p0, p1, false);
    }

    /**
     * Returns a separate point holding p's values, so the outline lists keep their own instances
     * instead of the points of lines that are replaced as the loop moves on.
     */
    private static OPoint3D copyPoint(OPoint3D p){
        OPoint3D a = OPoint3D.create();
        p.copyTo(a);
        return a;
    }
    /**
     * Segments are walked from last to first, so points holds the path vertices in reverse: the
     * end of each segment, then the start of the first one. For two segments that is three points.
     * length sums the 3D distances in the view CRS.
     */
    private static void drawLengthText(Graphics2D g2, ViewProjection vp,
                                       LineSegment[] segments, String measureCrs, String viewCrs) { //Length
        ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
        double length = 0;
        for (int i = segments.length - 1; i >= 0; i--) {
            LineSegment seg = segments[i];
            OPoint3D p0 = toPoint3D(seg.getPoint0(), measureCrs, viewCrs);
            OPoint3D p1 = toPoint3D(seg.getPoint1(), measureCrs, viewCrs);
            length += p0.getDistance(p1);
            points.add(p1);
            // Only the first segment contributes its start point, so a connected path of n
            // segments yields n + 1 points.
            if(i==0){
                points.add(p0);
            }
        }
        OPoint3D labelPointA = null, labelPointB = null;
        for (int i = 0; i < points.size(); i++) {
            OPoint3D p = points.get(i);
            // The last entry is the path's start point; it has no following point, so only its
            // handle is drawn, and only if it projects into the view.
            if(i == points.size()-1 ){
                OPoint3D g = OPoint3D.create();
                if(vp.worldToPixel(p, g)){
                    DrawGraphicsUtil.drawHandleOverlayImage(g2, (int) g.getX(), (int) g.getY(),
                            ControlManager.getImage(),  ControlManager.getComposite());
                }
            } else {
                OPoint3D p2 = points.get(i + 1);
                OPoint3D g1 = OPoint3D.create();
                boolean b1 = vp.worldToPixel(p, g1);
                OPoint3D g2_ = OPoint3D.create();
                boolean b2 = vp.worldToPixel(p2, g2_);
                // Both ends must convert to pixels before the connecting line and the handle at p
                // are drawn.
                if(b1 && b2){
                    DrawGraphicsUtil.drawConnectionLineXY(g2, (int) g1.getX(), (int) g1.getY(),
                            (int) g2_.getX(), (int) g2_.getY(),
                            ControlManager.getColor(), ControlManager.getComposite(), ControlManager.getStroke());
                    DrawGraphicsUtil.drawHandleOverlayImage(g2, (int) g1.getX(), (int) g1.getY(), ControlManager.getImage(),
                            ControlManager.getComposite());
                }
                // The label goes to the middle of the path by vertex count. With an even count,
                // e.g. 4 points from 3 segments, i = 1, so A and B are points 1 and 2 and the
                // label sits halfway along the middle segment. With an odd count, e.g. 3 points
                // from 2 segments, i = 1 and A and B are both the middle vertex.
                if (points.size()% 2 == 0) {
                    if(i == points.size() / 2 - 1){
                        labelPointA = g1.copy(false);
                        labelPointB = g2_.copy(false);
                    }
                } else {
                    if(i == points.size() / 2){
                        labelPointA = g1.copy(false);
                        labelPointB = g1.copy(false);
                    }
                }
            }
        }
        // Formats the summed 3D length through UnitManager for the label.
        String v = UnitManager.getUnitValue1(length, 3, true, true, null, null);
        // labelPointA and labelPointB are set at this point: a non-empty segment array gives at
        // least two points, and the chosen index is never the last one.
        int xl = (int)(labelPointA.getX() + labelPointB.getX())/2;
        int yl = (int)(labelPointA.getY() + labelPointB.getY())/2;
        // With an odd count the label position is a vertex, where a handle is drawn, so the text
        // is moved 15 pixels down from it.
        if(points.size() %2 != 0){
            yl+=15;
        }
        DrawGraphicsUtil.drawText(g2, xl, yl, v, ControlManager.getColor());
    }

    /**
     * Draws nothing when there is no measure object, no VIEWER entry in params, or STATIC is true;
     * a missing STATIC counts as false.
     */
    public final void renderViewportOverlay(Graphics2D g2, ViewDefinition vd, TreeMap<String, Object> params) {
        if (path.getMeasureObject() == null)
            return;

        ViewerComponent viewer3d = (ViewerComponent) params.get("VIEWER");
        if (viewer3d == null)
            return;

        Boolean is_static = (Boolean) params.get("STATIC");
        if (is_static == null)
            is_static = false;
        if (is_static){
            return;
        }
        ViewProjection vp = vd.getProjection();
        try {
            MeasureObject mob = this.path.getMeasureObject();
            if (mob != null) {
                SpatialObject sg = mob.getSpatialObject();
                // Only line measurements are handled; other spatial objects draw nothing.
                if (sg != null && (sg instanceof SpatialLine)) {
                    SpatialLine polyline = (SpatialLine) sg;
                    SPath spline = polyline.getPath();
                    LineSegment[] segments = LineSegmentIterator.getPathSegments(spline);
                    if (segments != null && segments.length != 0) {//At least one segment has to exist
                        // The current stroke, hints, colour and composite are saved so the finally
                        // block can put them back, also after the early return when no mouse point
                        // is found.
                        Stroke oldStroke = g2.getStroke();
                        RenderingHints oldRenderingHints = g2.getRenderingHints();
                        Color oldColor = g2.getColor();
                        Composite oldComposite = g2.getComposite();
                        try {
                            String measureCrs =  mob.getCRS();
                            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2.setColor(ControlManager.getColor());
                            g2.setStroke(new BasicStroke(ControlManager.getStroke()));
                            AlphaComposite comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ControlManager.getComposite());
                            g2.setComposite(comp);
                            OPoint3D mouse3D;
                            ViewerComponent viewer = viewer3d;
                            Viewer viewer_ = viewer.getViewer();
                            // getMousePosition returns null when the pointer is not over the
                            // component. In that case, or when the map pick finds no point,
                            // nothing is drawn.
                            Point mp = viewer.getComponent().getMousePosition();
                            if(mp == null){
                                mouse3D = null;
                            } else {
                                mp = (Point) mp.clone();
                                int mx = mp.x;
                                int my = mp.y;
                                mouse3D = MeasureManager.getPointOn3DMap(this.measureManager, viewer_, mx, my);
                            }
                            if(mouse3D == null){
                                return;
                            }
                            String viewCrs = vp.getCRS();
                            // world coordinates of the endpoints of the last segment
                            LineSegment s = segments[segments.length - 1];
                            // Only the last segment decides the thickness. Its ends are converted
                            // from the measure CRS to the CRS of the view projection.
                            Coordinate co0 = s.getPoint0();
                            Coordinate co1 = s.getPoint1();
                            OPoint3D p0 = new OPoint3D(co0.getX(), co0.getY(), co0.getZ(), true);
                            OPoint3D p0_transformed = OPoint3D.fromCoordinate(ControlManager.transformCoordinateToTargetCRS(p0.getCoordinate(), measureCrs, viewCrs), false);
                            p0.set(p0_transformed);
                            OPoint3D p1 = new OPoint3D(co1.getX(), co1.getY(), co1.getZ(), true);
                            OPoint3D p1_transformed = OPoint3D.fromCoordinate(ControlManager.transformCoordinateToTargetCRS(p1.getCoordinate(), measureCrs, viewCrs), false);
                            p1.set(p1_transformed);
                            //Point to the up
                            OPoint3D p2 = OPoint3D.create();
                            p2.setXYZ(p1.getX(), p1.getY(), p1.getZ() + 1.0D);
                            OPoint3D v2 = OPoint3D.create();
                            // v2 runs from p1 back to p0 and v3 is the unit up vector, so their
                            // cross product n is horizontal and perpendicular to the segment in
                            // plan. For example, p1 = (0,0,0) and p0 = (10,0,0) give v2 =
                            // (10,0,0), v3 = (0,0,1) and n = (0,-10,0).
                            v2.setXYZ(p0.getX() - p1.getX(), p0.getY() - p1.getY(), p0.getZ() - p1.getZ());
                            OPoint3D v3 = OPoint3D.create();
                            v3.setXYZ(p2.getX() - p1.getX(), p2.getY() - p1.getY(), p2.getZ() - p1.getZ());
                            OPoint3D n = v2.crossProduct(v3);
                            // e0 is the vertical plane holding the segment, and distance is how
                            // far the mouse point lies from it.
                            OPlane3D e0 = new OPlane3D(p1, p0, p2);
                            double distance = e0.getDistance(mouse3D);
                            n = n.setLength(distance);//normal scaled to the distance of the mouse point
                            OPoint3D p3 = OPoint3D.create();
                            p3.setXYZ(p1.getX() + n.getX(), p1.getY() + n.getY(), p1.getZ() + n.getZ());//point for calculating the sign
                            int roof_sign = DrawUtil.getSign(e0.getValue(mouse3D));// where is the mouse pointer in terms of the front plane?
                            int sign_p3_ = DrawUtil.getSign(e0.getValue(p3));//where is the newly calculated point
                            // n points to a fixed side of the plane; if p3 lands on the side away
                            // from the mouse, the offset is mirrored. In the example above, with
                            // the mouse at (5,4,0), distance is 4 and n becomes (0,-4,0). That
                            // puts p3 = (0,-4,0) on the other side, so p3 is reset to (0,4,0).
                            if (roof_sign != sign_p3_) {
                                p3.setXYZ(p1.getX() -  n.getX(), p1.getY() -  n.getY(), p1.getZ() -  n.getZ());
                            }
                            //Point to the up
                            OPoint3D p6 = OPoint3D.create();
                            // The same construction is repeated at p0 to get p7. v6 is the reverse
                            // of v2, so n3 starts opposite to n, and e2 contains the segment and
                            // the up direction just as e0 does; the sign test again moves p7 to
                            // the mouse side.
                            p6.setXYZ(p0.getX(), p0.getY(), p0.getZ() + 1.0);
                            //direction from p0 to p1
                            OPoint3D v6 = OPoint3D.create();
                            v6.setXYZ(p1.getX() - p0.getX(), p1.getY() - p0.getY(), p1.getZ() - p0.getZ());
                            //direction from p0 upwards
                            OPoint3D v7 = OPoint3D.create();
                            v7.setXYZ(p6.getX() - p0.getX(), p6.getY() - p0.getY(), p6.getZ() - p0.getZ());
                            OPoint3D n3 = v6.crossProduct(v7);
                            OPlane3D e2 = new OPlane3D(p1, p0, p6);
                            double distance2 = e2.getDistance(mouse3D);
                            n3 = n3.setLength(distance2);//normal scaled to the distance of the mouse point
                            OPoint3D p7 = OPoint3D.create();
                            p7.setXYZ(p0.getX() + n3.getX(), p0.getY() + n3.getY(), p0.getZ() + n3.getZ());
                            roof_sign = DrawUtil.getSign(e2.getValue(mouse3D));// where is the mouse pointer in terms of the front plane?
                            sign_p3_ = DrawUtil.getSign(e2.getValue(p7));//where is the newly calculated point
                            if (roof_sign != sign_p3_) {
                                p7.setXYZ(p0.getX() -  n3.getX(), p0.getY() -  n3.getY(), p0.getZ() -  n3.getZ());
                            }
                            //CROSSING SECTION
                            OPoint2D flat0 = new OPoint2D(p0.getX(), p0.getY(), false);
                            OPoint2D flat7 = new OPoint2D(p7.getX(), p7.getY(), false);
                            OLine2D line1;
                            // When the mouse point lies on the segment's plane, distance2 is 0 and
                            // p7 coincides with p0 in plan. Then no line can be built, and neither
                            // the outline nor the length label is drawn.
                            if (!flat0.equals(flat7)) {
                                line1 = new OLine2D(flat0, flat7, false);
                                // al is the negated plan distance from p0 to p7. The point found
                                // at that distance along line1 becomes p0_1, which keeps p0's
                                // height; p0_1 and p7 serve as the two corners at the p0 end of
                                // the single-segment figure.
                                double al = -flat0.getDistance(flat7);
                                OPoint2D p = line1.getPointAtDistance(al);
                                OPoint3D p0_1 = new OPoint3D(p.getX(), p.getY(), p0.getZ(), true);
                                OPoint2D flat1 = new OPoint2D(p1.getX(), p1.getY(), false);
                                OPoint2D flat3 = new OPoint2D(p3.getX(), p3.getY(), false);
                                OLine2D line2;
                                if (!flat1.equals(flat3)) {
                                    line2 = new OLine2D(flat1, flat3, false);
                                    // The same is done at p1 with p3, giving p1_1 at p1's height.
                                    al = -flat1.getDistance(flat3);
                                    p = line2.getPointAtDistance(al);
                                    OPoint3D p1_1 = new OPoint3D(p.getX(), p.getY(), p1.getZ(), true);
                                    OPoint3D wp1_1 = OPoint3D.create(); OPoint3D wp1_2 = OPoint3D.create();
                                    // Both long edges, p0_1 to p1_1 and p7 to p3, must convert to
                                    // pixels, or the outline and thickness label are not drawn;
                                    // the length text below is still drawn.
                                    boolean b1 = vp.lineWorldToPixel(p0_1.copy(true), p1_1.copy(true), wp1_1, wp1_2, true);
                                    OPoint3D wp2_1 = OPoint3D.create(); OPoint3D wp2_2 = OPoint3D.create();
                                    boolean b2 = vp.lineWorldToPixel(p7.copy(true), p3.copy(true), wp2_1, wp2_2, true);
                                    if(b1 && b2){
                                        //Draw the 3d thickness Polylines
                                        double t = p0_1.getDistance(p7) / 2.0D;
                                        OPoint3D p0_1_ = OPoint3D.fromCoordinate(p0_1.getCoordinate(), false);
                                        OPoint3D p7_ = OPoint3D.fromCoordinate(p7.getCoordinate(), false);
                                        // The thickness stored on the path and shown is the full
                                        // corner-to-corner distance, twice t.
                                        double thickness = p0_1_.getDistance(p7_);
                                        this.path.setThickness(thickness);
                                        String v = UnitManager.getUnitValue1(thickness, 1, true, false, null, null);
                                        // The label sits 12 pixels up and left of the midpoint
                                        // between the p1 ends of the two edges.
                                        DrawGraphicsUtil.drawText(g2, (int) (wp1_2.getX() + (int) wp2_2.getX()) / 2 - 12,
                                                (int) ( wp1_2.getY() + (int) wp2_2.getY()) / 2 - 12,
                                                 v, ControlManager.getColor());
                                        // A single segment is drawn as its four projected corners
                                        // in the order p1_1, p3, p7, p0_1, closed back to the
                                        // start.
                                        if (segments.length == 1) {
                                            //specify the valid 2D coordinates
                                            SPath path03D = new SPath(CoordinateModel.CM_2D);
                                            path03D.moveTo(new Coord2dDouble( wp1_2.getX(),  wp1_2.getY()));
                                            path03D.lineTo(new Coord2dDouble( wp2_2.getX(),  wp2_2.getY()));
                                            path03D.lineTo(new Coord2dDouble( wp2_1.getX(),  wp2_1.getY()));
                                            path03D.lineTo(new Coord2dDouble( wp1_1.getX(),  wp1_1.getY()));
                                            //close the figure
                                            path03D.close();
                                            g2.setColor(ControlManager.getColor());
                                            g2.draw(path03D);
                                        } else {
                                            // For several segments the outline comes from offset
                                            // copies of each segment at +t and -t, walking from
                                            // the last segment to the first. In that order, tLeft
                                            // and tRight collect the end point of the last
                                            // segment's offset line, the corner where each offset
                                            // line meets the previous one, and finally the start
                                            // point of the first segment's offset line.
                                            ArrayList<OPoint3D> tLeft = new ArrayList<>();
                                            ArrayList<OPoint3D> tRight = new ArrayList<>();
                                            OLine3D bkLeft = null;
                                            OLine3D bkRight = null;
                                            for (int i = segments.length - 1; i >= 0; i--) {
                                                LineSegment s1 = segments[i];
                                                OLine3D l1 = parallelLine3D(s1, measureCrs, viewCrs, t);
                                                OLine3D l2 = parallelLine3D(s1,  measureCrs, viewCrs, -t);
                                                //Set the first point to the left plane
                                                if (bkLeft == null && bkRight == null) {
                                                    tLeft.add(copyPoint(l1.getPoint1()));
                                                    bkLeft = new OLine3D(l1.getPoint0(), l1.getPoint1(), false);
                                                    tRight.add(copyPoint(l2.getPoint1()));
                                                    bkRight = new OLine3D(l2.getPoint0(), l2.getPoint1(), false);
                                                } else {
                                                    //Find the intersection with the previous parallel line
                                                    //left hull
                                                    OPoint3D pL = bkLeft.getIntersectionPoint(l1);
                                                    // When getIntersectionPoint gives null, no corner is
                                                    // added for that joint and the outline goes straight
                                                    // on to the next point.
                                                    if (pL != null) {
                                                        tLeft.add(copyPoint(pL));
                                                    }
                                                    //Go to the next iteration
                                                    bkLeft = new OLine3D(l1.getPoint0(), l1.getPoint1(), false);
                                                    //right hull
                                                    OPoint3D pR = bkRight.getIntersectionPoint(l2);
                                                    if (pR != null) {
                                                        tRight.add(copyPoint((pR)));
                                                    }
                                                    bkRight = new OLine3D(l2.getPoint0(), l2.getPoint1(), false);
                                                    // Because there are several segments, i == 0 is
                                                    // never the first pass, so the first segment's
                                                    // offset start points are always added here.
                                                    if (i == 0) {
                                                        tLeft.add(copyPoint(l1.getPoint0()));
                                                        tRight.add(copyPoint(l2.getPoint0()));
                                                    }
                                                }
                                            }
                                            // The outline runs along tLeft from the path end to
                                            // its start, then back along tRight from start to end.
                                            // close() joins the last right point to the first left
                                            // one, and points that do not project are left out.
                                            SPath path3D = new SPath(CoordinateModel.CM_2D);
                                            for (int i = 0; i < tLeft.size(); i++) {
                                                OPoint3D tp = tLeft.get(i);
                                                OPoint3D wp = OPoint3D.create();
                                                boolean b3 = vp.worldToPixel(tp, wp);
                                                if(b3){
                                                    // The first left point starts the figure with
                                                    // moveTo; every later point is joined with lineTo.
                                                    if (i == 0) {
                                                        path3D.moveTo(new Coord2dDouble( wp.getX(),  wp.getY()));
                                                        continue;
                                                    }
                                                    if (i < tLeft.size() - 1) {
                                                        path3D.lineTo(new Coord2dDouble( wp.getX(),  wp.getY()));
                                                        continue;
                                                    }
                                                    path3D.lineTo(new Coord2dDouble( wp.getX(),  wp.getY()));
                                                }

                                            }
                                            for (int i = tRight.size() - 1; i >= 0; i--) {
                                                OPoint3D tp = tRight.get(i);
                                                OPoint3D wp = OPoint3D.create();
                                                boolean b3 = vp.worldToPixel(tp, wp);
                                                if(b3){
                                                    path3D.lineTo(new Coord2dDouble(wp.getX(), wp.getY()));
                                                }
                                            }
                                            //close the figure
                                            path3D.close();
                                            g2.setColor(ControlManager.getColor());
                                            g2.draw(path3D);
                                        }
                                    }
                                    // The polyline and its length are drawn whenever both plan
                                    // checks passed, whether or not the outline could be
                                    // projected.
                                    drawLengthText(g2, vp, segments, measureCrs, viewCrs);
                                }
                            }
                        } catch (Exception e) {
                            // Drawing failures are logged, and the finally block then restores the
                            // saved stroke, hints, colour and composite.
                            Message.printError("Thickness3DMapLengthProfileOverlay", e, "Error while draw area");
                        } finally {
                            g2.setStroke(oldStroke);
                            g2.setRenderingHints(oldRenderingHints);
                            g2.setColor(oldColor);
                            g2.setComposite(oldComposite);
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Catches failures while reading the measure object, its spatial line and segments,
            // which happen before the drawing state is saved.
            Message.printError("Thickness3DMapLengthProfileOverlay", e, "Error while render thickness overlay");
        }

    }

}
