/*
 * Paints clash-detection results over the 2D map viewport on each render. The constructor
 * registers the instance with the panel's 2D viewport. renderViewportOverlay then reads everything
 * from ControlPanel. Clearance objects are drawn as type icons, or as their cloud points when they
 * are selected and highlighting is on. The selected hit, near-hit and watch-list outlines are
 * placed around the current execute position. Every drawn position goes the same way: from its
 * source CRS to the view CRS with CRSCoordinate, then through the view's system-to-render
 * transform to pixels.
 */
package com.torvibex.app.ext.clash_detection.overlay;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.control.ExecutePanel;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

public final class ExecuteMapcanvas2DOverlay implements I_ViewportOverlay {

    /**
     * Source of all data and display switches read on each render; it is assigned only in the
     * constructor.
     */
    private ControlPanel controlPanel;


    /**
     * Create a new ExecuteMapcanvas2DOverlay
     *
     * @param controlPanel the control panel
     */
    public ExecuteMapcanvas2DOverlay(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // The field is assigned before registering because renderViewportOverlay reads
        // controlPanel.
        this.controlPanel.getViewportComponent2D().addOverlay(this);
    }

    /**
     * Draws the icon for the object's type centred on the 2D centre of its spatial bounds, read as
     * coordinates in worldFrameCRS, plus the object's number as a label when drawLabel is set.
     * Objects whose type has no icon are skipped entirely, label included.
     */
    private static void drawObjectImage(Graphics2D g2d, ViewDefinition vd, ClearanceObject clearanceObject, String worldFrameCRS, boolean drawLabel) {
        Image posPointImage = ControlPanel.getImageOverlay(clearanceObject.getType());
        if (posPointImage == null) {
            return;
        }
        // Negative half sizes centre the image on the point: a 16 by 16 icon gets offsets of -8,
        // so it starts 8 pixels left of and above the centre. Unary minus binds before the
        // division, so a width of 15 gives -7.
        int offsetX = -posPointImage.getWidth(null) / 2;
        int offsetY = -posPointImage.getHeight(null) / 2;
        SpatialBounds spatialBounds = clearanceObject.getSpatialBounds();
        Coord2dDouble center2D = spatialBounds.getCenter2D();
        CRSCoordinate centerCRSCoord = new CRSCoordinate(worldFrameCRS, center2D);
        // Only X and Y of the centre are used, so the bounds' height plays no part in the map
        // position.
        CRSCoordinate positionCRSCoord = centerCRSCoord.transformTo(vd.getCRS());

        AffineTransform sysToPixel = vd.getWorkSet().getSystemToRenderTransform();
        Point2D.Double pixelPosition = new Point2D.Double();
        Coordinate coord = positionCRSCoord.getCoordinate();
        sysToPixel.transform(new Point2D.Double(coord.getX(), coord.getY()), pixelPosition);

        int posPointX = (int) pixelPosition.getX();
        int posPointY = (int) pixelPosition.getY();
        g2d.drawImage(posPointImage, posPointX + offsetX, posPointY + offsetY, null);

        // display label
        if(drawLabel){
            g2d.setColor(clearanceObject.getOverlayColor());
            // The text starts 5 pixels right of the centre, with its baseline on the centre row.
            g2d.drawString(clearanceObject.getNumber(), posPointX + 5, posPointY);
        }
    }

    /**
     * Marks every cloud point of the object with a 2 by 2 pixel square in the object's overlay
     * colour, which is set once before the loop. Each point's values are copied into a new
     * OPoint3D, and only that copy is overwritten with the view-CRS position.
     */
    private static void drawObjectPoints(Graphics2D g2d, ViewDefinition vd, ClearanceObject clearanceObject, String worldFrameCRS) {
        g2d.setColor(clearanceObject.getOverlayColor());
        ArrayList<CloudPoint> list = clearanceObject.getList();
        for (int i = 0; i < list.size(); i++) {
            CloudPoint cp = list.get(i);
            OPoint3D p = cp.getOPoint3D();
            OPoint3D p2 = new OPoint3D(p.getX(), p.getY(), p.getZ(), true);
            CRSCoordinate positionCRSCoord = new CRSCoordinate(worldFrameCRS, p2.getCoordinate());
            positionCRSCoord = positionCRSCoord.transformTo(vd.getCRS());
            p2.set(OPoint3D.fromCoordinate(positionCRSCoord.getCoordinate(), false));
            AffineTransform sysToPixel = vd.getWorkSet().getSystemToRenderTransform();
            Point2D.Double pixelPosition = new Point2D.Double();
            sysToPixel.transform(new Point2D.Double(p2.getX(), p2.getY()), pixelPosition);
            // The square's top-left corner is one pixel up and left of the projected point; a
            // point at (100, 50) fills columns 99 to 100 and rows 49 to 50.
            g2d.fillRect((int)pixelPosition.getX()-1, (int)pixelPosition.getY()-1, 2, 2);
        }

    }

    /**
     * Joins consecutive pixel points, then closes the ring with a final line from the first point
     * to the last. With three points it draws 0-1, 1-2 and 0-2. A single point yields one
     * zero-length line, and an empty list draws nothing.
     */
    private static void drawClosedPolyline(Graphics2D g2d, ArrayList<Point2D.Double> pointList) {
        for (int iP = 0; iP < pointList.size(); iP++) {
            if (iP == pointList.size() - 1) {
                Point2D.Double lastPoint = pointList.get(0);
                Point2D.Double nextPoint = pointList.get(pointList.size() - 1);
                g2d.drawLine((int) lastPoint.getX(), (int) lastPoint.getY(), (int) nextPoint.getX(), (int) nextPoint.getY());
                break;
            } else {
                Point2D.Double lastPoint = pointList.get(iP);
                Point2D.Double nextPoint = pointList.get(iP + 1);
                g2d.drawLine((int) lastPoint.getX(), (int) lastPoint.getY(), (int)nextPoint.getX(), (int)nextPoint.getY());
            }
        }
    }

    /**
     * Draws each part of the path as its own closed outline in the given colour. Part coordinates
     * are relative to frame. ControlPanel.getWorldPosition turns them into positions that this
     * code treats as being in worldFrameCRS; the caller passes the trajectory's metric CRS. Those
     * positions are then converted to the view CRS and to pixels.
     */
    private static void drawPath(ControlPanel controlPanel, Graphics2D g2d, SPath path, ReferenceFrame frame, String worldFrameCRS, ViewDefinition vd, Color color) {
        AffineTransform sysToPixel = vd.getWorkSet().getSystemToRenderTransform();
        // Each part is closed on its own.
        for (int iP = 0; iP < path.getPartCount(); iP++) {
            SPart part = path.getPart(iP);
            ArrayList<Point2D.Double> pointList = new ArrayList<Point2D.Double>();
            for (int iC = 0; iC < part.getCoordinateCount(); iC++) {
                Coordinate coordinate = part.getCoordinate(iC);
                OPoint3D worldPosition = controlPanel.getWorldPosition(frame, coordinate);
                CRSCoordinate positionCRSCoord = new CRSCoordinate(worldFrameCRS, worldPosition.getCoordinate());
                positionCRSCoord = positionCRSCoord.transformTo(vd.getCRS());
                Coordinate coord = positionCRSCoord.getCoordinate();
                Point2D.Double pixelPosition = new Point2D.Double();
                sysToPixel.transform(new Point2D.Double(coord.getX(), coord.getY()), pixelPosition);
                pointList.add(pixelPosition);
            }
            // Sets opaque source-over drawing for each part; renderViewportOverlay's finally block
            // restores the caller's composite.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
            g2d.setColor(color);
            drawClosedPolyline(g2d, pointList);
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
        // Draws nothing unless the view has a system area and a clash-detection data type is set.
        // Clearance objects are drawn first, then the outlines and the position marker, so the
        // outlines paint over the icons.
        if (vd.hasSystemArea()) {
            if(controlPanel.getClashDetectionDataType() == null){
                return;
            }
            // Composite and rendering hints are saved here and restored in finally. This keeps the
            // antialiasing set below and the composite set by drawPath from reaching later
            // painting, even on an early return or an exception.
            Composite compositeBack = g2d.getComposite();
            RenderingHints renderingHintsBack = g2d.getRenderingHints();
            try {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // ---------------------------------------------------
                // render point data overlay
                // ---------------------------------------------------
                ClearanceObject[] clearanceObjects = controlPanel.getOverlayClearanceObjects();
                if (clearanceObjects != null) {
                    String worldFrameCRS = controlPanel.getPointcloudCRS();
                    // Without the point-cloud CRS the object positions cannot be converted. The
                    // objects are then skipped, but the path overlay below still runs.
                    if (worldFrameCRS != null) {
                        boolean drawLabel = controlPanel.showLabels();
                        boolean highlightSelection = controlPanel.highlightSelection();
                        for(int i=0; i<clearanceObjects.length; i++){
                            ClearanceObject clearanceObject = clearanceObjects[i];
                            String number = clearanceObject.getSequence();
                            String type = clearanceObject.getType();
                            // The three type branches behave the same. With highlighting on, a
                            // selected sequence is shown as its cloud points instead of its icon;
                            // otherwise the icon is drawn, with an optional label. Objects of any
                            // other type are not drawn. getSequence is the selection key here,
                            // while drawObjectImage labels with getNumber.
                            if(type.equals("Hit")) {
                                if(highlightSelection){
                                    if(controlPanel.isSequenceSelected(number)){
                                        drawObjectPoints(g2d, vd, clearanceObject, worldFrameCRS);
                                    }
                                    else {
                                        drawObjectImage(g2d, vd, clearanceObject, worldFrameCRS, drawLabel);
                                    }
                                }
                                else {
                                    drawObjectImage(g2d, vd, clearanceObject, worldFrameCRS, drawLabel);
                                }
                            }
                            if(type.equals("Near")){
                                if(highlightSelection){
                                    if(controlPanel.isSequenceSelected(number)){
                                        drawObjectPoints(g2d, vd, clearanceObject, worldFrameCRS);
                                    }
                                    else {
                                        drawObjectImage(g2d, vd, clearanceObject, worldFrameCRS, drawLabel);
                                    }
                                }
                                else {
                                    drawObjectImage(g2d, vd, clearanceObject, worldFrameCRS, drawLabel);
                                }
                            }
                            if(type.equals("Watch")){
                                if(highlightSelection){
                                    if(controlPanel.isSequenceSelected(number)){
                                        drawObjectPoints(g2d, vd, clearanceObject, worldFrameCRS);
                                    }
                                    else {
                                        drawObjectImage(g2d, vd, clearanceObject, worldFrameCRS, drawLabel);
                                    }
                                }
                                else {
                                    drawObjectImage(g2d, vd, clearanceObject, worldFrameCRS, drawLabel);
                                }
                            }
                        }
                    }
                }
                // ---------------------------------------------------
                // render path overlay
                // ---------------------------------------------------
                SPath hitPath = controlPanel.getSelectedShapeHit();
                SPath nearPath = controlPanel.getSelectedShapeNearHit();
                SPath watchPath = controlPanel.getSelectedShapeWatchList();
                {
                    OPoint3D pTrajectExecute = controlPanel.getMetricPointPathExecute();
                    // The outlines are placed relative to the current execute position on the
                    // trajectory, so none is drawn when that position is absent.
                    if (pTrajectExecute != null) {
                        String metricCRS = controlPanel.getTrajectManager().getMetricCRS();
                        if (metricCRS == null) {
                            // Returning here still runs the finally block, so the graphics state
                            // is restored, but the position marker is not drawn.
                            return;
                        }
                        OPoint3D posPoint = new OPoint3D(pTrajectExecute.getX(), pTrajectExecute.getY(), pTrajectExecute.getZ(), true);
                        OLine3D lProjection = controlPanel.getTrajectManager().getMetricProjectionLine(pTrajectExecute);
                        // The frame comes from the trajectory's projection line at the execute
                        // point and from that point in the metric CRS. drawPath passes every
                        // outline coordinate through it.
                        ReferenceFrame frame = controlPanel.getReferenceFrame(lProjection, posPoint);

                        // Each outline needs both a selected shape and its visibility switch on,
                        // and each is drawn in its own ExecutePanel colour.
                        if (hitPath != null) {
                            if(controlPanel.showHits()){
                                drawPath(controlPanel, g2d, hitPath, frame, metricCRS, vd, ExecutePanel.COLOR_HIT);
                            }
                        }
                        if (nearPath != null) {
                            if(controlPanel.showNearHits()){
                                drawPath(controlPanel, g2d, nearPath, frame, metricCRS, vd, ExecutePanel.COLOR_NEAR_HIT);
                            }
                        }
                        if (watchPath != null) {
                            if(controlPanel.showWatchList()){
                                drawPath(controlPanel, g2d, watchPath, frame, metricCRS, vd, ExecutePanel.COLOR_WATCH_LIST);
                            }
                        }
                        {
                            // The execute point goes from the metric CRS to the view CRS and then
                            // to pixels, and the point image is centred on it in the same way as
                            // the object icons.
                            CRSCoordinate positionCRSCoord = new CRSCoordinate(metricCRS, posPoint.getCoordinate());
                            positionCRSCoord = positionCRSCoord.transformTo(vd.getCRS());
                            OPoint3D pos = OPoint3D.fromCoordinate(positionCRSCoord.getCoordinate(), false);
                            // render
                            AffineTransform sysToPixel = vd.getWorkSet().getSystemToRenderTransform();
                            Point2D.Double pixelPosition = new Point2D.Double();
                            sysToPixel.transform(new Point2D.Double(pos.getX(), pos.getY()), pixelPosition);
                            Image posPointImage = ControlPanel.getImagePoint();
                            int offsetX = -posPointImage.getWidth(null) / 2;
                            int offsetY = -posPointImage.getHeight(null) / 2;
                            g2d.drawImage(posPointImage, (int) pixelPosition.getX() + offsetX, (int) pixelPosition.getY() + offsetY, null);

                        }
                    }
                }
            } catch (Exception e) {
                // A failure is reported and the rest of this overlay is skipped for the frame;
                // finally still restores the graphics state.
                Message.printError("ExecuteMapcanvas2DOverlay", e, "Error while render view overlay");
            } finally {
                g2d.setComposite(compositeBack);
                g2d.setRenderingHints(renderingHintsBack);
            }
        }
    }
}
