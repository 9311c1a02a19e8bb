/*
 * Draws markers over the map viewer each time a viewport renders: a tick across one chosen
 * trajectory line, ticks at the time positions held by the control center, circles at hit points,
 * and ticks at ground control points. The constructor registers the overlay with the control
 * center's viewer component, and setTrajectoryLine stores the line and position that the next
 * render reads. Each tick is a short segment in view coordinates, perpendicular to its line
 * through a point, with a half-length scaled from the raster's pixel size at the camera distance.
 * It is projected to pixels and drawn only when both ends project. renderViewportOverlay saves the
 * stroke, hints, color and composite and restores them in a finally block, so the helpers change
 * graphics state freely.
 */
package com.torvibex.app.ext.trajectory.adjustment.overlay;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.model.TimePosition;
import com.torvibex.app.ext.trajectory.tab.GraphTab;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.app.ext.trajectory.tab.models.GCP;
import com.torvibex.app.ext.trajectory.tab.models.HitPoint;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Overlay drawn above the map viewer; it marks the selected position on a trajectory line,
 * the time positions, the hit points and the ground control points.
 */
public final class Mapcanvas3DOverlay implements I_ViewportOverlay{

    /**
     * Relative position of the mark along trajectoryLine; renderViewportOverlay reads it only
     * while trajectoryLine is non-null.
     */
    private double linePosition;
    /**
     * Line carrying the single position mark; null means no such mark is drawn.
     */
    private TrajectoryLine trajectoryLine;

    /**
     * Source of the viewer, graph tab, time positions, GCP list and selection state that every
     * render consults.
     */
    private ControlCenterAdjustment controlCenter;

    /**
     * Adds itself to the viewer's overlays at once, so rendering can start before
     * setTrajectoryLine is called; with no line set, only the time positions, hit points and GCPs
     * are drawn.
     */
    public Mapcanvas3DOverlay(ControlCenterAdjustment controlCenter) {
        this.controlCenter = controlCenter;
        this.controlCenter.getViewerComponent().addOverlay(this);
    }

    /**
     * Asks the viewer component to move this overlay to the front of its overlays.
     */
    public void moveOverlayToFront() {
        ViewerComponent vc = controlCenter.getViewerComponent();
        vc.moveOverlayToFront(this);
    }
    
    /**
     * Set the trajectoryLine to mark and the position of the mark on it.
     *
     * @param trajectoryLine The trajectoryLine on which the mark is drawn.
     * @param linePosition The relative position along the line; values &lt;= 0 mark its start.
     */
    public void setTrajectoryLine(TrajectoryLine trajectoryLine, double linePosition){
        // The two fields are plain writes with no repaint here; the new mark shows on the viewer's
        // next render.
        this.trajectoryLine = trajectoryLine;
        this.linePosition = linePosition;
    }

    /**
     * Builds a one-segment 2D path and draws it with whatever stroke, color and composite the
     * caller set last.
     */
    private static void drawLine(double x1, double y1, double x2, double y2, Graphics2D g){
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.moveTo(new Coord2dDouble(x1,y1));
        path.lineTo(new Coord2dDouble(x2,y2));
        g.draw(path);
    }

    /**
     * Sets the style once, then draws one tick per time position across its trajectory line, at
     * the point its time falls between the line's two GPS times.
     */
    private static void drawTimePositions(Graphics2D g, ViewProjection projection,
                                          ArrayList<TimePosition> timePositions){
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(GraphViewport.TRAJECTORY_PART_STROKE);
        g.setColor(Color.BLACK);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));

        int size = timePositions.size();
        for(int i=0; i<size; i++){
            TimePosition timePosition = timePositions.get(i);
            TrajectoryLine line = timePosition.getTrajectoryLine();

            // Both ends are taken in the projection's CRS so they share space with the camera
            // origin used for the distance below.
            Coord3dDouble c1 = line.getViewCoord1(projection.getCRS());
            Coord3dDouble c2 = line.getViewCoord2(projection.getCRS());
            double ds = CoordinateUtils.distance3D(c1,
                    projection.getOrigin().getCoordinate());

            // The half-length grows with distance so the tick keeps a similar screen size; if the
            // raster gives 0.5 units per pixel at ds, lineSize is 5 and the tick spans 10 units.
            double lineSize = projection.getRaster().getPixelSizeAtDistance(ds) * 10;

            OPoint2D op1 = new OPoint2D(c1.getX(), c1.getY(), false);
            OPoint2D op2 = new OPoint2D(c2.getX(), c2.getY(), false);

            OLine2D oline = new OLine2D(op1, op2, false);

            double position = timePosition.getTime();
            double t1 = line.getGPSTime1();
            double t2 = line.getGPSTime2();
            // Linear interpolation by time: with t1 = 100, t2 = 110 and time 103 the fraction is
            // 0.3, so opoint lies 30% of the way from op1 to op2.
            OPoint2D opoint = oline.getPoint((position - t1)/(t2 - t1));

            // The perpendicular through opoint gives the tick its direction. oline4 runs from
            // opoint to the perpendicular's first point, so stepping plus and minus lineSize along
            // it centers the tick on opoint.
            // At the line's first time opoint is op1, so the whole line gives the direction.
            OLine2D oline2 = position == t1 ? oline : new OLine2D(op1, opoint, false);
            OLine2D oline3 = oline2.getPerpendicular(opoint);
            OPoint2D oPerpendicularPoint = oline3.getPoint1();
            OLine2D oline4 = new OLine2D(opoint, oPerpendicularPoint, false);

            OPoint2D p11 = oline4.getPointAtDistance(lineSize);
            OPoint2D p12 = oline4.getPointAtDistance(-lineSize);

            // The tick ends take the Z of the line's first point, so the tick sits at that height
            // even on a sloping line.
            OPoint3D p13 = new OPoint3D(p11.getX(), p11.getY(), c1.getZ(), false);
            OPoint3D res3d1 = OPoint3D.create();
            boolean flag1 = projection.worldToPixel(p13, res3d1);
            OPoint3D p14 = new OPoint3D(p12.getX(), p12.getY(), c1.getZ(), false);
            OPoint3D res3d2 = OPoint3D.create();
            boolean flag2 = projection.worldToPixel(p14, res3d2);

            // If either end fails to project, the tick is skipped rather than drawn half-clipped;
            // pixel values are truncated by the int casts.
            if(flag1 && flag2) {
                int x1 = (int) res3d1.getX();
                int y1 = (int) res3d1.getY();
                int x2 = (int) res3d2.getX();
                int y2 = (int) res3d2.getY();
                drawLine(x1, y1, x2, y2, g);
            }
        }
    }

    /**
     * Draws nothing unless the graph tab has hit points selected; otherwise marks the first view
     * coordinate of each hit point's line with a circle.
     */
    private static void drawHitPoints(GraphTab graphTab, Graphics2D g,
                                     ViewProjection projection) {

        if(!graphTab.isHitPointsSelected())
            return;

        GraphViewport graphViewport = graphTab.getGraphViewport();

        int hitPointsSize = graphViewport.sizeHitPoints();
        if(hitPointsSize>0){

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(1.0f));

            for(int i=0; i<hitPointsSize; i++){
                HitPoint hitPoint = graphViewport.getHitPoint(i);
                TrajectoryLine line = hitPoint.getTrajectoryLine();
                // Hit points without a trajectory line are skipped.
                if(line != null) {
                    Coord3dDouble position = line.getViewCoord1(projection.getCRS());
                    OPoint3D op = OPoint3D.fromCoordinate(position, false);
                    OPoint3D res3d = OPoint3D.create();
                    boolean flag = projection.worldToPixel(op, res3d);
                    if(flag){
                        int x = (int) res3d.getX();
                        int y = (int) res3d.getY();
                        // The 8-pixel circle centered on (x, y) gets an opaque outline, then a
                        // fill at half opacity drawn over it; the composite is reset for each
                        // point because the fill leaves it at 0.5.
                        g.setComposite(AlphaComposite.getInstance(
                                AlphaComposite.SRC_OVER, 1f));
                        g.setColor(GraphViewport.HIT_POINTS_COLOR_OUTLINE);
                        g.drawOval(x - 4, y - 4, 8, 8);

                        g.setComposite(AlphaComposite.getInstance(
                                AlphaComposite.SRC_OVER, 0.5f));
                        g.setColor(GraphViewport.HIT_POINTS_COLOR_FILL);
                        g.fillOval(x - 4, y - 4, 8, 8);
                    }
                }
            }
        }
    }

    /**
     * Unlike the other helpers this one is not static, as it queries controlCenter for list
     * membership, visibility and selection of each GCP.
     */
    private void drawGroundControlPoints(GraphTab graphTab, Graphics2D g,
                                     ViewProjection projection) {
        GraphViewport graphViewport = graphTab.getGraphViewport();

        int sizeGCPs = graphViewport.sizeGCPs();
        if(sizeGCPs>0){
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1f));

            Coord3dDouble cameraPosition = projection.getOrigin().getCoordinate();

            for(int i=0; i<sizeGCPs; i++){
                GCP gcp = graphViewport.getGCP(i);
                Coord3dDouble position = Coord3dDouble.fromCoordinate(gcp.getControlPoint().getPosition(projection.getCRS()));
                OPoint3D op = OPoint3D.fromCoordinate(position, false);
                OPoint3D res3d = OPoint3D.create();
                // Visibility is tested on the control point's own position, while the tick below
                // is drawn through the GCP's projection point.
                boolean flag = projection.worldToPixel(op, res3d);
                if(flag) {

                    String idGcp = gcp.getIdGcp();
                    // A GCP is drawn only if its id is in the control center's list,
                    // showControlPoint accepts it and it has a trajectory line.
                    if(controlCenter.isPointInList(idGcp)) {

                        if(GraphViewport.showControlPoint(controlCenter, gcp)) {
                            TrajectoryLine line = gcp.getTrajectoryLine();
                            if(line != null) {
                                Coord3dDouble c1 = line.getViewCoord1(projection.getCRS());
                                Coord3dDouble c2 = line.getViewCoord2(projection.getCRS());
                                double ds = CoordinateUtils.distance3D(c1, cameraPosition);

                                // GCP ticks use 8 pixel sizes per side, shorter than the 10 used
                                // for the position and time ticks.
                                double lineSize = projection.getRaster().getPixelSizeAtDistance(ds) * 8;

                                OPoint2D op1 = new OPoint2D(c1.getX(), c1.getY(), false);
                                OPoint2D op2 = new OPoint2D(c2.getX(), c2.getY(), false);

                                OLine2D oline = new OLine2D(op1, op2, false);

                                OPoint3D gcpPosition = gcp.getProjectionPoint(projection.getCRS());
                                OPoint2D ogcp = new OPoint2D(gcpPosition.getX(), gcpPosition.getY(),
                                        false);
                                // The perpendicular is taken to the whole line through the
                                // projection point, so the tick crosses the line where the GCP
                                // projects onto it.
                                OLine2D oline3 = oline.getPerpendicular(ogcp);
                                OPoint2D oPerpendicularPoint = oline3.getPoint1();
                                OLine2D oline4 = new OLine2D(ogcp, oPerpendicularPoint, false);

                                OPoint2D p11 = oline4.getPointAtDistance(lineSize);
                                OPoint2D p12 = oline4.getPointAtDistance(-lineSize);

                                OPoint3D p13 = new OPoint3D(p11.getX(), p11.getY(), c1.getZ(), false);
                                OPoint3D res3d1 = OPoint3D.create();
                                boolean flag1 = projection.worldToPixel(p13, res3d1);
                                OPoint3D p14 = new OPoint3D(p12.getX(), p12.getY(), c1.getZ(), false);
                                OPoint3D res3d2 = OPoint3D.create();
                                boolean flag2 = projection.worldToPixel(p14, res3d2);

                                if (flag1 && flag2) {
                                    int x1 = (int) res3d1.getX();
                                    int y1 = (int) res3d1.getY();
                                    int x2 = (int) res3d2.getX();
                                    int y2 = (int) res3d2.getY();

                                    // Style priority is selected first, then measured, then not
                                    // measured; a selected GCP keeps the selected style whatever
                                    // its measured state.
                                    if (controlCenter.isPointSelected(idGcp)) {
                                        g.setColor(GraphViewport.GCP_COLOR_SELECTED);
                                        g.setStroke(GraphViewport.GCP_STROKE_SELECTED);
                                    } else if (gcp.isMeasured()) {
                                        g.setColor(GraphViewport.GCP_COLOR);
                                        g.setStroke(GraphViewport.GCP_STROKE);
                                    } else {
                                        g.setColor(GraphViewport.GCP_COLOR_NOT_MEARSURED);
                                        g.setStroke(GraphViewport.GCP_STROKE_NOT_MEASURED);
                                    }
                                    drawLine(x1, y1, x2, y2, g);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition viewDef,
            TreeMap<String, Object> modelAdjusts) {
            // Views without a system area return before any graphics state is saved, so nothing is
            // changed on them.
            if(!viewDef.hasSystemArea())
                return;

        ViewProjection projection = viewDef.getProjection();

        // These four values are restored in the finally block even if a helper throws, so later
        // overlays and the viewer see the graphics state unchanged.
        Stroke oldStroke = g.getStroke();
        RenderingHints oldRenderingHints = g.getRenderingHints();
        java.awt.Color oldColor = g.getColor();
        Composite oldComposite = g.getComposite();
        try {
            // The graph tab is fetched once and shared by the hit point and GCP helpers.
            GraphTab graphTab = controlCenter.getGraphTab();

            if(trajectoryLine != null) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setStroke(GraphViewport.TRAJECTORY_PART_STROKE);
                g.setColor(java.awt.Color.BLACK);
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                //Draw a mark across the trajectoryLine at the current line position
                Coord3dDouble c1 = trajectoryLine.getViewCoord1(projection.getCRS());
                Coord3dDouble c2 = trajectoryLine.getViewCoord2(projection.getCRS());
                double ds = CoordinateUtils.distance3D(c1,
                        projection.getOrigin().getCoordinate());

                // Same scaling as for time positions: the half-length is 10 times the pixel size
                // at the distance from the camera origin to the line's first point.
                double lineSize = projection.getRaster().getPixelSizeAtDistance(ds) * 10;

                OPoint2D op1 = new OPoint2D(c1.getX(), c1.getY(), false);
                OPoint2D op2 = new OPoint2D(c2.getX(), c2.getY(), false);

                OLine2D oline = new OLine2D(op1, op2, false);

                OPoint2D opoint = OPoint2D.create();

                OLine2D oline3;

                // At or before the start the mark is placed on op1, and the perpendicular is taken
                // to the whole line because a segment from op1 to itself would have no direction.
                if(linePosition <= 0){
                    op1.copyTo(opoint);
                    oline3 = oline.getPerpendicular(opoint);
                } else {
                    // For a positive position, for example 0.25, opoint is a quarter of the way
                    // from op1 to op2, and the segment op1 to opoint gives the direction.
                    opoint = oline.getPoint(linePosition);
                    OLine2D oline2 = new OLine2D(op1, opoint, false);
                    oline3 = oline2.getPerpendicular(opoint);
                }

                OPoint2D oPerpendicularPoint = oline3.getPoint1();
                OLine2D oline4 = new OLine2D(opoint, oPerpendicularPoint, false);

                OPoint2D p11 = oline4.getPointAtDistance(lineSize);
                OPoint2D p12 = oline4.getPointAtDistance(-lineSize);

                // Both ends use the first point's Z, as the time-position ticks do.
                OPoint3D p13 = new OPoint3D(p11.getX(), p11.getY(), c1.getZ(), false);
                OPoint3D res3d1 = OPoint3D.create();
                boolean flag1 = projection.worldToPixel(p13, res3d1);
                OPoint3D p14 = new OPoint3D(p12.getX(), p12.getY(), c1.getZ(), false);
                OPoint3D res3d2 = OPoint3D.create();
                boolean flag2 = projection.worldToPixel(p14, res3d2);

                if(flag1 && flag2) {
                    int x1 = (int) res3d1.getX();
                    int y1 = (int) res3d1.getY();
                    int x2 = (int) res3d2.getX();
                    int y2 = (int) res3d2.getY();
                    drawLine(x1, y1, x2, y2, g);
                }
            }

            //Draw all line times positions
            ArrayList<TimePosition> timeMapPositions = controlCenter.getTimesMapPosition();
            // An empty list skips the helper and so leaves its style settings unapplied.
            if(timeMapPositions.size()>0)
                drawTimePositions(g, projection, timeMapPositions);

            //Draw hit points
            drawHitPoints(graphTab, g, projection);

            // Ground control points are drawn last, over the other marks, and only when the
            // trajectory extension enables them on the overlay.
            if(controlCenter.getTrajectoryExtension().showGroundControlPointsOnOverlay())
                drawGroundControlPoints(graphTab, g, projection);

        } finally {
            g.setStroke(oldStroke);
            g.setRenderingHints(oldRenderingHints);
            g.setColor(oldColor);
            g.setComposite(oldComposite);
        }


    }
}
