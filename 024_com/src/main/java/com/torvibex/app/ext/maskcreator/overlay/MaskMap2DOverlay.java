/*
 * Draws three things on a 2D viewport: axes through the system origin, a faint grid over the
 * mask's original image size, and the system coordinate under the mouse. The constructor attaches
 * the overlay to the control panel's 2D viewport. setDrawOnMapcanvas switches both the drawing and
 * the mouse listeners on or off. Each mouse move stores the pointer position and asks the viewport
 * to render again. renderViewportOverlay converts the origin and the mouse point between system
 * and render coordinates through the view's work set, then restores every Graphics2D setting it
 * changed.
 */
package com.torvibex.app.ext.maskcreator.overlay;

import com.torvibex.app.ext.maskcreator.control.ControlPanel;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 * A 2D viewport overlay that draws the XY axes, the mask grid and the XY mouse coordinate
 * via the Graphics2D object in the renderViewportOverlay method.
 */
public final class MaskMap2DOverlay implements I_ViewportOverlay, MouseListener, MouseMotionListener {
    /**
     * controlPanel supplies the 2D viewport and the mask design window. mousePoint holds the last
     * pointer position in component pixels and stays null until the first move while drawing is
     * on.
     */
    private ControlPanel controlPanel;
    private boolean drawOnMapcanvas;
    private Point mousePoint;

    /**
     * Registration happens at once, but nothing is drawn until setDrawOnMapcanvas(true), because
     * drawOnMapcanvas starts false.
     */
    public MaskMap2DOverlay(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        drawOnMapcanvas = false;
        this.controlPanel.getViewportComponent2D().addOverlay(this);
    }

    /**
     * Mouse listeners are attached only while drawing is on, so mouseMoved receives events only in
     * that state; turning drawing off does not clear mousePoint.
     */
    public final void setDrawOnMapcanvas(boolean value) {
        drawOnMapcanvas = value;
        if (drawOnMapcanvas) {
            controlPanel.getViewportComponent2D().getComponent().addMouseMotionListener(this);
            controlPanel.getViewportComponent2D().getComponent().addMouseListener(this);
        } else {
            controlPanel.getViewportComponent2D().getComponent().removeMouseMotionListener(this);
            controlPanel.getViewportComponent2D().getComponent().removeMouseListener(this);
        }
    }

    /**
     * originX and originY are the system origin already converted to render pixels. The grid
     * lengths are system units times the render scale, so for a height of 250 and a scale of 2,
     * graphicLength is 500 pixels. Lines extend toward smaller render Y, which is above the origin
     * on screen. A null dimension draws nothing.
     */
    private static void drawGrid(ViewDefinition viewDefinition, double originX, double originY, Dimension dimension, Graphics2D g2) {
        if (dimension == null) { return; }
        g2.setStroke(new BasicStroke(0.5f));
        // An alpha of 0.2 keeps the grid fainter than the axes and the origin label, which use
        // 0.4.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        g2.setColor(Color.BLACK);

        double graphicLength;

        int height = dimension.height;
        double renderScale = viewDefinition.getWorkSet().getSystemToRenderScale();
        graphicLength = height * renderScale;

        int width = dimension.width;
        renderScale = viewDefinition.getWorkSet().getSystemToRenderScale();
        double graphicWidth = width * renderScale;

        // Grid lines fall every 100 system units. Integer division drops any remainder. Vertical
        // lines stop at the mask width and horizontal lines at the mask height. Example: width 450
        // and height 250 draw vertical lines at 100 to 400 and horizontal lines at 100 and 200.
        int countTraces = Math.max(width, height) / 100;
        for (int i = 0; i < countTraces; i++) {
            int length = (i + 1) * 100;
            renderScale = viewDefinition.getWorkSet().getSystemToRenderScale();
            double traceLength = length * renderScale;

            // Draw vertical lines
            SPath verticalTrace = new SPath(CoordinateModel.CM_2D);
            verticalTrace.moveTo(new Coord2dDouble(originX + traceLength, originY));
            verticalTrace.lineTo(new Coord2dDouble(originX + traceLength, originY - graphicLength));
            if (length <= width) { g2.draw(verticalTrace); }

            // Draw horizontal lines
            SPath horizontalTrace = new SPath(CoordinateModel.CM_2D);
            horizontalTrace.moveTo(new Coord2dDouble(originX, originY - traceLength));
            horizontalTrace.lineTo(new Coord2dDouble(originX + graphicWidth, originY - traceLength));
            if (length <= height) { g2.draw(horizontalTrace); }
        }
    }

    private static void drawLabel(Graphics2D g2, String label, int x, int y) {
        g2.setStroke(new BasicStroke(1.0f));
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        g2.setColor(Color.BLACK);
        g2.drawString(label, x, y);
    }

    /**
     * This returns before touching the graphics when the view has no system area or drawing is
     * off. Otherwise it saves the composite, hints, color and stroke, because every drawing step
     * below changes them; the finally block puts them back even after an error.
     */
    public final void renderViewportOverlay(Graphics2D g2, ViewDefinition viewDefinition, TreeMap<String, Object> hints) {
        if (!viewDefinition.hasSystemArea()) {
            return;
        }

        if (!drawOnMapcanvas) {
            return;
        }

        // Store original state
        Composite saveComposite = g2.getComposite();
        RenderingHints saveRenderingHints = g2.getRenderingHints();
        Color saveColor = g2.getColor();
        Stroke saveStroke = g2.getStroke();

        try {
            // Enhance rendering
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // This is the size passed to drawGrid; when it is null, the axes and label are still
            // drawn but no grid.
            Dimension maskDimension = controlPanel.getMaskDesignWindow().getOriginalImageSize();

            // Calculate 0,0 point for render
            double scale = viewDefinition.getWorkSet().getSystemToRenderScale();
            Point2D.Double zero = new Point2D.Double(0.0, 0.0);
            AffineTransform transform = viewDefinition.getWorkSet().getSystemToRenderTransform();
            Point2D.Double zeroPoint = new Point2D.Double();

            // The system point (0,0) becomes the render pixel from which the axes, the label and
            // the grid are all placed.
            transform.transform(zero, zeroPoint);
            double x = zeroPoint.getX();
            double y = zeroPoint.getY();

            // Draw XY axis
            g2.setStroke(new BasicStroke(1.0f));
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g2.setColor(Color.BLACK);

            // The half length is multiplied by the render scale, so at a scale of 0.5 each arm
            // reaches 50000 pixels from the origin in each direction.
            double rpix = 100000.0; // Axis half length in system units
            double scaledPix = scale * rpix;

            SPath scalePath = new SPath(CoordinateModel.CM_2D);
            scalePath.moveTo(new Coord2dDouble(x - scaledPix, y)); // Draw horizontal axis line
            scalePath.lineTo(new Coord2dDouble(x + scaledPix, y));

            scalePath.moveTo(new Coord2dDouble(x, y - scaledPix)); // Draw vertical axis line
            scalePath.lineTo(new Coord2dDouble(x, y + scaledPix));
            g2.draw(scalePath);

            // Draw axis letters
            drawLabel(g2, "(0,0)", (int) (x + 2), (int) (y + 12));

            // Draw XY grid
            drawGrid(viewDefinition, zeroPoint.getX(), zeroPoint.getY(), maskDimension, g2);

            // Draw XY mouse coordinate
            if (mousePoint != null) {
                // Convert screen point to map coordinate
                try {
                    // The label is placed 65 pixels left of and 2 pixels above the cursor, so it
                    // sits beside the pointer rather than under it.
                    int labelX = (int) (mousePoint.getX() - 65);
                    int labelY = (int) (mousePoint.getY() - 2);

                    AffineTransform renderToSystemTransform = viewDefinition.getWorkSet().getRenderToSystemTransform();
                    Point2D.Double mousePositionPoint = new Point2D.Double(mousePoint.getX(), mousePoint.getY());
                    // This transforms in place, turning the pixel position back into system units,
                    // which the next line prints with two decimals.
                    renderToSystemTransform.transform(mousePositionPoint, mousePositionPoint);

                    String lbl = "(" + Numbers.doubleToString(mousePositionPoint.getX(), 2) + "," + Numbers.doubleToString(mousePositionPoint.getY(), 2) + ")";
                    g2.setStroke(new BasicStroke(1.0f));
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                    g2.setColor(Color.BLUE);
                    g2.drawString(lbl, labelX, labelY);
                } catch (Exception e) {
                    // A failure here is logged on its own, so the axes and grid already drawn are
                    // kept and the outer handler is not reached.
                    Message.printError("MaskMap2DOverlay", e, "Error while draw XY mouse coordinate");
                }
            }
        } catch (Exception e) {
            Message.printError("MaskMap2DOverlay", e, "Error while render overlay");
        } finally {
            // Reset original state
            g2.setComposite(saveComposite);
            g2.setRenderingHints(saveRenderingHints);
            g2.setColor(saveColor);
            g2.setStroke(saveStroke);
        }
    }

    @Override
    public final void mouseDragged(MouseEvent mouseEvent) {
    }

    @Override
    public final void mouseMoved(MouseEvent mouseEvent) {
        // This guard covers events that arrive while drawing is off.
        if (!drawOnMapcanvas) {
            return;
        }

        // The position is stored first, so the re-render that follows draws the coordinate label
        // at the new point.
        mousePoint = mouseEvent.getPoint();
        controlPanel.getViewportComponent2D().render();
    }

    @Override
    public final void mouseClicked(MouseEvent mouseEvent) {
    }

    @Override
    public final void mouseEntered(MouseEvent mouseEvent) {
    }

    @Override
    public final void mouseExited(MouseEvent mouseEvent) {
    }

    @Override
    public final void mousePressed(MouseEvent mouseEvent) {
    }

    @Override
    public final void mouseReleased(MouseEvent mouseEvent) {
    }
}
