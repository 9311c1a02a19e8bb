/*
 * Draws trajectory-adjustment markers on top of a 2D map viewport: a tick across the current
 * trajectory segment, ticks at listed time positions, circles for hit points and ticks for ground
 * control points. The constructor registers the overlay with the control center's viewport, which
 * then calls renderViewportOverlay when it draws overlays. setTrajectoryLine feeds the single
 * tick, while the other markers are read from the control center and its graph tab at draw time.
 * Every tick is built the same way: find a point on the segment in system coordinates, take the
 * perpendicular there and step a fixed length each way, then transform both ends to render pixels.
 */
package com.torvibex.app.ext.trajectory.adjustment.overlay;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.model.TimePosition;
import com.torvibex.app.ext.trajectory.tab.GraphTab;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.app.ext.trajectory.tab.models.GCP;
import com.torvibex.app.ext.trajectory.tab.models.HitPoint;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

public final class Mapcanvas2DOverlay implements I_ViewportOverlay {

    private ControlCenterAdjustment controlCenter;
    /**
     * Segment for the single tick drawn by renderViewportOverlay; when null, that tick is skipped.
     */
    private TrajectoryLine trajectoryLine;
    /**
     * Fraction along trajectoryLine handed to OLine2D.getPoint; zero or below places the tick at
     * the segment's first point.
     */
    private double linePosition;

    public Mapcanvas2DOverlay(ControlCenterAdjustment controlCenter) {
        this.controlCenter = controlCenter;
        // Registration happens inside the constructor, so creating the object is enough for the
        // viewport to start calling renderViewportOverlay.
        this.controlCenter.getViewportComponent().addOverlay(this);
    }

    public final void moveOverlayToFront() {
        // keeps the overlay at the front of the view
        I_ViewportComponent viewportComponent = controlCenter.getViewportComponent();
        // Reordering is only possible on the concrete ViewportComponent; for any other
        // I_ViewportComponent this call does nothing.
        if (viewportComponent instanceof ViewportComponent) {
            ViewportComponent component = (ViewportComponent) viewportComponent;
            component.moveOverlayToFront(this);
        }
    }

    /**
     * Both values are read on the next render, so the line and its fraction should be set
     * together; passing a null line turns the tick off.
     */
    public final void setTrajectoryLine(TrajectoryLine trajectoryLine, double linePosition) {
        this.trajectoryLine = trajectoryLine;
        this.linePosition = linePosition;
    }

    /**
     * Coordinates arrive already in render space and are drawn as one 2D path segment with
     * whatever stroke, colour and composite the caller set beforehand.
     */
    private static void drawLine(double x1, double y1, double x2, double y2, Graphics2D graphics) {
        CoordinateModel coordinateModel = CoordinateModel.CM_2D;
        SPath path = new SPath(coordinateModel);
        path.moveTo(new Coord2dDouble(x1, y1));
        path.lineTo(new Coord2dDouble(x2, y2));
        graphics.draw(path);
    }

    /**
     * Draws one perpendicular tick per TimePosition, in list order, all with the same black stroke
     * set once before the loop.
     */
    private static void drawTimePositions(
            Graphics2D graphics, ViewDefinition viewDefinition, ArrayList<TimePosition> timesPositions) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setStroke(GraphViewport.TRAJECTORY_PART_STROKE);
        graphics.setColor(Color.BLACK);
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        // Turns 10 render units into system units, so each half of a tick keeps the same on-screen
        // length at any zoom.
        double lineLength = viewDefinition.getWorkSet().getRenderToSystemScale() * 10;
        AffineTransform sysToRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
        //render marks perpendicular to the trajectory
        for (int i=0; i<timesPositions.size(); i++){
            TimePosition tm = timesPositions.get(i);
            TrajectoryLine trajectoryLine = tm.getTrajectoryLine();
            // Segment ends are taken in the view's CRS and flattened to x and y; height plays no
            // part in the tick.
            Coord3dDouble c1 = trajectoryLine.getViewCoord1(viewDefinition.getCRS());
            Coord3dDouble c2 = trajectoryLine.getViewCoord2(viewDefinition.getCRS());
            OPoint2D pt1 = new OPoint2D(c1.getX(), c1.getY(), false);
            OPoint2D pt2 = new OPoint2D(c2.getX(), c2.getY(), false);
            OLine2D line = new OLine2D(pt1, pt2, false);
            double time = tm.getTime();
            double t1 = trajectoryLine.getGPSTime1();
            double t2 = trajectoryLine.getGPSTime2();
            // Linear interpolation by time: with t1 = 100, t2 = 110 and time = 104 the fraction is
            // 0.4, so the tick sits 40% of the way from pt1 to pt2.
            OPoint2D s_i_pt = line.getPoint((time-t1)/(t2-t1));
            OLine2D lineS_i_pt = new OLine2D(pt1, s_i_pt, false);
            // When the time equals t1, the interpolated point equals pt1 and the sub-line from pt1
            // would have zero length, so the full segment supplies the direction instead.
            OLine2D perpLine = (time == t1) ? line.getPerpendicular(s_i_pt) : lineS_i_pt.getPerpendicular(s_i_pt);
            // One end of the perpendicular, together with the tick point, gives a line whose
            // direction is across the trajectory.
            OPoint2D p2 = perpLine.getPoint1();
            OLine2D coaxialLine = new OLine2D(s_i_pt, p2, false);
            // Stepping +lineLength and -lineLength along that direction gives two ends placed
            // symmetrically about the tick point.
            OPoint2D pt2D1 = coaxialLine.getPointAtDistance(lineLength);
            OPoint2D pt2D2 = coaxialLine.getPointAtDistance(-lineLength);
            Point2D.Double sysprojpt2D1 = new Point2D.Double(pt2D1.getX(), pt2D1.getY());
            Point2D.Double renderpt2D1 = new Point2D.Double();
            // System-to-render transform, then truncation to int pixels by the casts below.
            sysToRender.transform(sysprojpt2D1, renderpt2D1);
            int x1 = (int)renderpt2D1.getX();
            int y1 = (int)renderpt2D1.getY();
            Point2D.Double sysprojpt2D2 = new Point2D.Double(pt2D2.getX(), pt2D2.getY());
            Point2D.Double renderpt2D2 = new Point2D.Double();
            sysToRender.transform(sysprojpt2D2, renderpt2D2);
            int x2 = (int)renderpt2D2.getX();
            int y2 = (int)renderpt2D2.getY();
            drawLine(x1, y1, x2, y2, graphics);
        }
    }
    
    /**
     * Static because it reads only the graph tab; it draws nothing unless hit points are selected
     * in the tab and at least one exists.
     */
    private static void drawHitPoints(GraphTab graphTab, Graphics2D graphics, ViewDefinition viewDefinition) {
        if (!graphTab.isHitPointsSelected()) {
            return;
        }
        GraphViewport graphViewport = graphTab.getGraphViewport();
        int size = graphViewport.sizeHitPoints();
        if (size <= 0) {
            return;
        }
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setStroke(new BasicStroke(1.0f));
        AffineTransform sysToRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
        for (int i=0; i<size; i++){
            HitPoint hitPoint = graphViewport.getHitPoint(i);
            TrajectoryLine trajectoryLine = hitPoint.getTrajectoryLine();
            // Hit points without a trajectory segment have no map position and are skipped.
            if(trajectoryLine==null){
                continue;
            }
            // Each hit point is placed at its segment's first point only, not at an interpolated
            // position.
            Coord3dDouble c1 = trajectoryLine.getViewCoord1(viewDefinition.getCRS());
            Point2D.Double sysprojpt2D1 = new Point2D.Double(c1.getX(), c1.getY());
            Point2D.Double renderpt2D1 = new Point2D.Double();
            sysToRender.transform(sysprojpt2D1, renderpt2D1);
            int x1 = (int)renderpt2D1.getX();
            int y1 = (int)renderpt2D1.getY();
            int size4 = 4;
            // Centres an 8-pixel circle on the point: a point at render (100, 50) gives a bounding
            // box starting at (96, 46), size 8 by 8.
            int x = x1 - size4;
            int y = y1 - size4;
            int size2 = 2*size4;
            // Opacity is reset on every pass because the fill below leaves the composite at 0.5,
            // which would otherwise dim the next outline.
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            graphics.setColor(GraphViewport.HIT_POINTS_COLOR_OUTLINE);
            graphics.drawOval(x, y, size2, size2);
            // The half-transparent fill is painted after the outline and partly covers it.
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            graphics.setColor(GraphViewport.HIT_POINTS_COLOR_FILL);
            graphics.fillOval(x, y, size2, size2);
        }
    }
    
    /**
     * An instance method because the control center decides which points are listed, shown and
     * selected.
     */
    private void drawGroundControlPoints(GraphTab graphTab, Graphics2D graphics, ViewDefinition viewDefinition) {
        GraphViewport graphViewport = graphTab.getGraphViewport();
        int size = graphViewport.sizeGCPs();
        if (size <= 0) {
            return;
        }
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        AffineTransform sysToRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
        // Bounds of the area currently in view; points outside it are skipped before any geometry
        // work.
        SpatialBounds spatialBounds = viewDefinition.getWorkSet().peekSpatialBounds();
        for (int i=0; i<size; i++){
            GCP gcp = graphViewport.getGCP(i);
            // Containment is tested in 2D on the control point's position in the view CRS, so
            // height is ignored.
            boolean inside = spatialBounds.contains2D(gcp.getControlPoint().getPosition(viewDefinition.getCRS()));
            if(!inside){
                continue;
            }    
            String idGCP = gcp.getIdGcp();
            // A point must pass all four filters in turn (in view, listed in the control center,
            // allowed by showControlPoint and projected onto a segment) before it is drawn.
            if(!controlCenter.isPointInList(idGCP)){
                continue;
            }
            if (!GraphViewport.showControlPoint(controlCenter, gcp)) {
                continue;
            }
            TrajectoryLine trajectoryLine = gcp.getTrajectoryLine();
            if(trajectoryLine==null){
                continue; //not projected
            }
            //render marks perpendicular to the trajectory
            double lineLength = viewDefinition.getWorkSet().getRenderToSystemScale() * 8;
            Coord3dDouble c1 = trajectoryLine.getViewCoord1(viewDefinition.getCRS());
            Coord3dDouble c2 = trajectoryLine.getViewCoord2(viewDefinition.getCRS());
            OPoint2D pt1 = new OPoint2D(c1.getX(), c1.getY(), false);
            OPoint2D pt2 = new OPoint2D(c2.getX(), c2.getY(), false);
            OLine2D line = new OLine2D(pt1, pt2, false);
            // Unlike the time ticks, the tick is centred on the stored projection point, and the
            // perpendicular is taken to the full segment, with a half-length of 8 render units
            // instead of 10.
            OPoint3D position = gcp.getProjectionPoint(viewDefinition.getCRS());
            OPoint2D pt = new OPoint2D(position.getX(), position.getY(), false);
            OLine2D perpLine = line.getPerpendicular(pt);
            OPoint2D p2 = perpLine.getPoint1();
            OLine2D coaxialLine = new OLine2D(pt, p2, false);
            OPoint2D pt2D1 = coaxialLine.getPointAtDistance(lineLength);
            OPoint2D pt2D2 = coaxialLine.getPointAtDistance(-lineLength);
            Point2D.Double sysprojpt2D1 = new Point2D.Double(pt2D1.getX(), pt2D1.getY());
            Point2D.Double renderpt2D1 = new Point2D.Double();
            sysToRender.transform(sysprojpt2D1, renderpt2D1);
            int x1 = (int)renderpt2D1.getX();
            int y1 = (int)renderpt2D1.getY();
            Point2D.Double sysprojpt2D2 = new Point2D.Double(pt2D2.getX(), pt2D2.getY());
            Point2D.Double renderpt2D2 = new Point2D.Double();
            sysToRender.transform(sysprojpt2D2, renderpt2D2);
            int x2 = (int)renderpt2D2.getX();
            int y2 = (int)renderpt2D2.getY();
            // Style priority: selection wins over measured state, and unmeasured points get their
            // own colour and stroke.
            if (controlCenter.isPointSelected(idGCP)) {
                graphics.setColor(GraphViewport.GCP_COLOR_SELECTED);
                graphics.setStroke(GraphViewport.GCP_STROKE_SELECTED);
            } 
            else if (gcp.isMeasured()){
                graphics.setColor(GraphViewport.GCP_COLOR);
                graphics.setStroke(GraphViewport.GCP_STROKE);
            } 
            else{
                graphics.setColor(GraphViewport.GCP_COLOR_NOT_MEARSURED);
                graphics.setStroke(GraphViewport.GCP_STROKE_NOT_MEASURED);
            }
            drawLine(x1, y1, x2, y2, graphics);
        }    
    }

    @Override
    public final void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> hints) {
        // Nothing is drawn without a system area or a CRS, because every marker needs CRS view
        // coordinates and a system-to-render transform.
        if (!viewDefinition.hasSystemArea()) {
            return;
        }
        // this overlay does not draw if no CRS is defined
        if (viewDefinition.getCRS() == null) {
            return;
        }
        // Stroke, hints, colour and composite are saved here and put back in the finally block, so
        // the viewport's later drawing is unaffected even if a marker throws.
        Stroke tempStroke = graphics.getStroke();
        RenderingHints tempHints = graphics.getRenderingHints();
        Color tempColor = graphics.getColor();
        Composite tempComposite = graphics.getComposite();
        try {
            GraphTab graphTab = this.controlCenter.getGraphTab();
            // The single tick for the segment set through setTrajectoryLine, drawn first so the
            // later markers paint over it.
            if(trajectoryLine!=null) {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics.setStroke(GraphViewport.TRAJECTORY_PART_STROKE);
                graphics.setColor(Color.BLACK);
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                //render marks perpendicular to the trajectory
                double lineLength = viewDefinition.getWorkSet().getRenderToSystemScale() * 10;
                AffineTransform sysToRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
                Coord3dDouble c1 = trajectoryLine.getViewCoord1(viewDefinition.getCRS());
                Coord3dDouble c2 = trajectoryLine.getViewCoord2(viewDefinition.getCRS());
                OPoint2D pt1 = new OPoint2D(c1.getX(), c1.getY(), false);
                OPoint2D pt2 = new OPoint2D(c2.getX(), c2.getY(), false);
                OLine2D line = new OLine2D(pt1, pt2, false);
                // pt starts as a fresh point and is filled by copying pt1, so the tick point is a
                // separate object from the segment's end point.
                OPoint2D pt = OPoint2D.create();
                OLine2D perpLine;
                // At zero or below, the tick point would equal pt1 and the sub-line from pt1 would
                // have zero length, so the full segment gives the perpendicular.
                if (linePosition <= 0){
                    pt1.copyTo(pt);
                    perpLine = line.getPerpendicular(pt);
                } 
                else {
                    // A positive fraction is measured from pt1: 0.25 puts the tick a quarter of
                    // the way toward pt2.
                    pt = line.getPoint(linePosition);
                    OLine2D lineS_i_pt = new OLine2D(pt1, pt, false);
                    perpLine = lineS_i_pt.getPerpendicular(pt);
                }
                OPoint2D p2 = perpLine.getPoint1();
                OLine2D coaxialLine = new OLine2D(pt, p2, false);
                OPoint2D pt2D1 = coaxialLine.getPointAtDistance(lineLength);
                OPoint2D pt2D2 = coaxialLine.getPointAtDistance(-lineLength);
                Point2D.Double sysprojpt2D1 = new Point2D.Double(pt2D1.getX(), pt2D1.getY());
                Point2D.Double renderpt2D1 = new Point2D.Double();
                sysToRender.transform(sysprojpt2D1, renderpt2D1);
                int x1 = (int)renderpt2D1.getX();
                int y1 = (int)renderpt2D1.getY();
                Point2D.Double sysprojpt2D2 = new Point2D.Double(pt2D2.getX(), pt2D2.getY());
                Point2D.Double renderpt2D2 = new Point2D.Double();
                sysToRender.transform(sysprojpt2D2, renderpt2D2);
                int x2 = (int)renderpt2D2.getX();
                int y2 = (int)renderpt2D2.getY();
                drawLine(x1, y1, x2, y2, graphics);
            }
            
            // Time-position ticks follow, then hit points, then control points, so each later
            // group draws over the earlier ones.
            ArrayList<TimePosition> timesPositions = controlCenter.getTimesMapPosition();
            if(timesPositions.size()>0) {
                drawTimePositions(graphics, viewDefinition, timesPositions);
            }
            
            // Hit points are gated inside drawHitPoints by the tab's selection, while control
            // points are gated here by the extension setting.
            drawHitPoints(graphTab, graphics, viewDefinition);
            
            if (this.controlCenter.getTrajectoryExtension().showGroundControlPointsOnOverlay()) {
                drawGroundControlPoints(graphTab, graphics, viewDefinition);
            }
            
        }
        finally {
            graphics.setStroke(tempStroke);
            // Replaces the whole hint set with the saved copy, undoing the antialiasing turned on
            // by the drawing methods.
            graphics.setRenderingHints(tempHints);
            graphics.setColor(tempColor);
            graphics.setComposite(tempComposite);
        }
    }
}
