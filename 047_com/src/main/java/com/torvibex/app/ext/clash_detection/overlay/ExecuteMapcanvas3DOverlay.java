/*
 * Paints the selected hit, near-hit and watch-list outlines and the current execute position into
 * the 3D viewport. The constructor registers the instance with the panel's 3D viewport. Each
 * render converts the execute point from the trajectory's metric CRS into the projection's CRS and
 * builds a reference frame there. It then projects every outline coordinate to pixels with the
 * view projection. Nothing is drawn unless a hit shape is selected, because its bounds supply the
 * height below which outlines can be cut off.
 */
package com.torvibex.app.ext.clash_detection.overlay;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.control.ExecutePanel;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

public final class ExecuteMapcanvas3DOverlay implements I_ViewportOverlay {

    private ControlPanel controlPanel;


    /**
     * Create a new ExecuteMapcanvas3DOverlay
     *
     * @param controlPanel the control panel
     */
    public ExecuteMapcanvas3DOverlay(ControlPanel controlPanel) {
    	this.controlPanel = controlPanel;
        this.controlPanel.getViewportComponent3D().addOverlay(this);
    }

    /**
     * Same ring drawing as in the 2D overlay, on OPoint3D pixel positions using only X and Y.
     * Consecutive points are joined, and the last line runs from the first point to the last.
     */
    private static void drawClosedLine(Graphics2D g2d, ArrayList<OPoint3D> pointList){
        for (int iP = 0; iP < pointList.size(); iP++) {
            if (iP == pointList.size() - 1) {
                OPoint3D lastPoint = pointList.get(0);
                OPoint3D nextPoint = pointList.get(pointList.size() - 1);
                g2d.drawLine((int) lastPoint.getX(), (int) lastPoint.getY(), (int) nextPoint.getX(), (int) nextPoint.getY());
                break;
            } else {
                OPoint3D lastPoint = pointList.get(iP);
                OPoint3D nextPoint = pointList.get(iP + 1);
                g2d.drawLine((int) lastPoint.getX(), (int) lastPoint.getY(), (int) nextPoint.getX(), (int) nextPoint.getY());
            }
        }
    }

    /**
     * Draws one outline edge after clipping it at height minZ in world space. An edge entirely
     * below is dropped. An end below is moved along the edge to height minZ: with end heights -2
     * and 4 and minZ 0, the lower end moves a third of the way toward the upper one. The edge is
     * drawn only if both ends project.
     */
    private static void drawClippedSegment(ControlPanel controlPanel, Graphics2D g2d, ReferenceFrame frame, Coordinate c1, Coordinate c2, ViewProjection projection, double minZ){
        OPoint3D wPoint1 = controlPanel.getWorldPosition(frame, c1);
        OPoint3D wPoint2 = controlPanel.getWorldPosition(frame, c2);
        if(wPoint1.getZ() < minZ && wPoint2.getZ() < minZ) {
            return;
        }
        if(wPoint1.getZ() < minZ){
            OLine3D line = new OLine3D(wPoint1, wPoint2, false);
            line.getPointAtZTo(minZ, wPoint1);
        }
        // The early return rules out both ends being below, and moving wPoint1 leaves wPoint2
        // unchanged, so at most one of the two moves runs.
        if(wPoint2.getZ() < minZ){
            OLine3D line = new OLine3D(wPoint1, wPoint2, false);
            line.getPointAtZTo(minZ, wPoint2);
        }
        OPoint3D pixelPosition1 = OPoint3D.create();
        boolean ok1 = projection.worldToPixel(wPoint1.copy(true), pixelPosition1);
        OPoint3D pixelPosition2 = OPoint3D.create();
        boolean ok2 = projection.worldToPixel(wPoint2.copy(true), pixelPosition2);
        if(ok1 && ok2) {
            g2d.drawLine((int) pixelPosition1.getX(), (int) pixelPosition1.getY(), (int) pixelPosition2.getX(), (int) pixelPosition2.getY());
        }
    }

    /**
     * With cut-bottom on, every edge of each part is clipped at minZ and projected on its own,
     * including the closing edge from the first coordinate to the last. With it off, the part's
     * points are projected and joined as one closed ring. Points that fail to project are left
     * out, so their neighbours are joined directly.
     */
    private static void drawPath(ControlPanel controlPanel, Graphics2D g2d, SPath path, ReferenceFrame frame, ViewProjection projection, Color color, double minZ) {
        if(controlPanel.cutBottomExecute()){
            SPart part;
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
            g2d.setColor(color);
            for(int iP=0; iP<path.getPartCount(); iP++){
                part = path.getPart(iP);
                for (int iC=0; iC<part.getCoordinateCount(); iC++) {
                    if (iC==part.getCoordinateCount()-1) {
                        drawClippedSegment(controlPanel, g2d, frame, part.getCoordinate(0), part.getCoordinate(part.getCoordinateCount()-1), projection, minZ);
                        break;
                    }
                    else {
                        drawClippedSegment(controlPanel, g2d, frame, part.getCoordinate(iC), part.getCoordinate(iC+1), projection, minZ);
                    }
                }
            }

        }
        else {
            for (int iP = 0; iP < path.getPartCount(); iP++) {
                SPart part = path.getPart(iP);
                ArrayList<OPoint3D> pointList = new ArrayList<OPoint3D>();
                for (int iC = 0; iC < part.getCoordinateCount(); iC++) {
                    Coordinate coordinate = part.getCoordinate(iC);
                    OPoint3D wPoint = controlPanel.getWorldPosition(frame, coordinate);
                    OPoint3D pixelPosition = OPoint3D.create();
                    boolean ok = projection.worldToPixel(wPoint.copy(true), pixelPosition);
                    if(ok) {
                        pointList.add(pixelPosition);
                    }
                }
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
                g2d.setColor(color);
                drawClosedLine(g2d, pointList);
            }
        }
    }

    /**
     * See I_ViewportOverlay
     *
     * @param g2d  the graphics 2d context
     * @param vd   the ViewDefinition
     * @param data the data
     */
    public final void renderViewportOverlay(Graphics2D g2d, ViewDefinition vd, TreeMap<String, Object> data) {
        // Draws nothing unless the view has a system area, a data type is set, a hit shape is
        // selected, and the execute point, metric CRS, its pixel position and projection line all
        // exist. Composite, hints and stroke are restored in finally, including on the early
        // returns.
        if (vd.hasSystemArea()) {
            if(controlPanel.getClashDetectionDataType() == null){
                return;
            }
            Composite compositeBack = g2d.getComposite();
            RenderingHints renderingHintsBack = g2d.getRenderingHints();
            Stroke strokeBack = g2d.getStroke();
            try {
                g2d.setStroke(new BasicStroke(1));
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                ViewProjection viewProjection = vd.getProjection();
                // ---------------------------------------------------
                // render path overlay
                // ---------------------------------------------------
                SPath hitPath = controlPanel.getSelectedShapeHit();
                if(hitPath == null){
                    return;
                }
                OPoint3D pTrajectExecute = controlPanel.getMetricPointPathExecute();
                if (pTrajectExecute == null) {
                    return;
                }
                String metricTrajectoryCRS = controlPanel.getTrajectManager().getMetricCRS();
                if (metricTrajectoryCRS == null) {
                    return;
                }
                // The projection's CRS serves as world space for the 3D view. The converted
                // execute point also anchors the reference frame below.
                String worldFrameCRS = viewProjection.getCRS();
                OPoint3D worldPoint = new OPoint3D(pTrajectExecute.getX(), pTrajectExecute.getY(), pTrajectExecute.getZ(), true);
                CRSCoordinate positionCRSCoord = new CRSCoordinate(metricTrajectoryCRS, worldPoint.getCoordinate());
                positionCRSCoord = positionCRSCoord.transformTo(worldFrameCRS);
                worldPoint.set(OPoint3D.fromCoordinate(positionCRSCoord.getCoordinate(), false));
                OPoint3D pixelPoint = OPoint3D.create();
                boolean ok = viewProjection.worldToPixel(worldPoint.copy(true), pixelPoint);
                // If the execute point cannot be projected, no outline is drawn either, not only
                // the marker.
                if(!ok){
                    return;
                }
                OLine3D lProjection = controlPanel.getTrajectManager().getMetricProjectionLine(pTrajectExecute);
                if (lProjection == null) {
                    return;
                }
                ReferenceFrame frame = controlPanel.getReferenceFrame(lProjection, worldPoint);

                // The cut height comes from the hit shape's 2D bounds. Their minimum X and Y are
                // used as frame coordinates (X, 0, Y), so the shape's Y axis maps to the frame's
                // Z, and that point's world Z becomes minZ. The same cut applies to all three
                // outlines and is computed even when hits are hidden.
                double minX = hitPath.getBounds2D().getMinX();
                double minY = hitPath.getBounds2D().getMinY();
                OPoint3D metricP = new OPoint3D(minX, 0.0, minY, true);
                frame.frameToWorld(metricP, metricP);
                double minZ = metricP.getZ();

                if (controlPanel.showHits()) {
                    drawPath(controlPanel, g2d, hitPath, frame, viewProjection, ExecutePanel.COLOR_HIT, minZ);
                }
                SPath nearPath = controlPanel.getSelectedShapeNearHit();
                if (nearPath != null && controlPanel.showNearHits()) {
                    drawPath(controlPanel, g2d, nearPath, frame, viewProjection, ExecutePanel.COLOR_NEAR_HIT, minZ);
                }
                SPath watchPath = controlPanel.getSelectedShapeWatchList();
                if (watchPath != null && controlPanel.showWatchList()) {
                    drawPath(controlPanel, g2d, watchPath, frame, viewProjection, ExecutePanel.COLOR_WATCH_LIST, minZ);
                }
                // The marker is drawn last, over the outlines, centred on the execute point's
                // pixel position.
                Image posPointImage = ControlPanel.getImagePoint();
                int offsetX = -posPointImage.getWidth(null) / 2;
                int offsetY = -posPointImage.getHeight(null) / 2;
                g2d.drawImage(posPointImage, (int) pixelPoint.getX() + offsetX, (int) pixelPoint.getY() + offsetY, null);
            } catch (Exception e) {
                Message.printError("ExecuteMapcanvas3DOverlay", e, "Error while render view overlay");
            } finally {
                g2d.setComposite(compositeBack);
                g2d.setRenderingHints(renderingHintsBack);
                g2d.setStroke(strokeBack);
            }
        }
    }
}
