package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.util.MouseDragMove;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.setting.Settings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Lets the user place points on the 2D map for a listener. A click places a point, a double
 * click ends (the listener decides what that means), a drag with the left button goes to the
 * listener or pans the map. The function draws the points the listener added, the lines
 * between them and lines to the mouse, as switched on with the setters.
 */
public final class PlacePointFunction extends AbstractFunction implements ViewportFunction, I_ViewportOverlay,
        MouseListener, MouseMotionListener {

    /** The name of this function */
    public static final String NAME = "PlacePoint";

    /** The half size in pixels of the drawn point crosses and of the move rectangle */
    private static final int MARK_SIZE = 3;

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private PlacePointFunctionListener listener;
    private String displayName;
    /** The points added by the listener, in system coordinates */
    private ArrayList<Point2D.Double> points;
    private boolean drawPoints;
    private boolean drawLines;
    private boolean drawMoveLines;
    private boolean drawDragLines;
    private boolean drawMoveRectangle;
    private Color colorGraphics;
    private BasicStroke strokeGraphics;
    /** The component position of the mouse (null when outside) */
    private Point mousePoint;
    /** The component position where the current left drag started (null if none) */
    private Point dragStart;
    /** True while the current left drag pans the map */
    private boolean panning;
    private MouseDragMove dragMove;

    /**
     * Create the function. It draws as an overlay of the viewport component.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component
     * @param listener - the listener of the placed points
     */
    public PlacePointFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent,
            PlacePointFunctionListener listener) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        this.listener = listener;
        this.displayName = Settings.getLanguage("function.placepoint.display_name", "Place Point");
        this.points = new ArrayList<Point2D.Double>();
        this.drawPoints = true;
        this.drawLines = false;
        this.drawMoveLines = true;
        this.drawDragLines = true;
        this.drawMoveRectangle = false;
        this.colorGraphics = Color.blue;
        this.strokeGraphics = new BasicStroke(1.0f);
        this.dragMove = new MouseDragMove(viewportComponent);
        setActiveCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        viewportComponent.addOverlay(this);
        viewportComponent.getComponent().addMouseListener(this);
        viewportComponent.getComponent().addMouseMotionListener(this);
    }

    /**
     * Convert a component position to system coordinates.
     * @param viewportComponent - the viewport component
     * @param point - the component position
     * @param snap - true to snap the result with the snap manager of the component
     * @return the system coordinates
     */
    public static Point2D.Double screenToSystem(I_ViewportComponent viewportComponent, Point point, boolean snap) {
        Point2D.Double system = viewportComponent.componentToSystem(new Point2D.Double(point.getX(), point.getY()));
        if (snap && viewportComponent.getFunctionManager() != null) {
            Coordinate snapped = viewportComponent.getFunctionManager().getSnapManager()
                    .findSnap(new Coord2dDouble(system.x, system.y), null);
            system = new Point2D.Double(snapped.getX(), snapped.getY());
        }
        return system;
    }

    /**
     * Convert system coordinates to a component position.
     * @param viewportComponent - the viewport component
     * @param coordinate - the system coordinates
     * @return the component position
     */
    public static Point2D.Double systemToScreen(I_ViewportComponent viewportComponent, Coordinate coordinate) {
        return viewportComponent.systemToComponent(new Point2D.Double(coordinate.getX(), coordinate.getY()));
    }

    /** Convert a component position of this function's component to system coordinates. */
    public Point2D.Double screenToSystem(Point point) {
        return screenToSystem(viewportComponent, point, false);
    }

    /** Make this function the active function. */
    public void start() {
        group.getManager().setActiveFunction(this);
    }

    /** Remove the points and, when this function is active, activate the default function. */
    public void stop() {
        clearPoints();
        if (group.getManager().isActiveFunction(this)) {
            group.getManager().setActiveFunction(null);
        }
    }

    /** Add a point to draw (in system coordinates). */
    public void addPoint(Point2D.Double point) {
        points.add(point);
        viewportComponent.getComponent().repaint();
    }

    /** Remove the points. */
    public void clearPoints() {
        points.clear();
        viewportComponent.getComponent().repaint();
    }

    /** Set the name shown to the user. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Switch drawing crosses at the points on or off. */
    public void setDrawPoints(boolean drawPoints) {
        this.drawPoints = drawPoints;
    }

    /** Switch drawing the lines between the points on or off. */
    public void setDrawLines(boolean drawLines) {
        this.drawLines = drawLines;
    }

    /** Switch drawing a line from the last point to the mouse on or off. */
    public void setDrawMoveLines(boolean drawMoveLines) {
        this.drawMoveLines = drawMoveLines;
    }

    /** Switch drawing a line along a drag on or off. */
    public void setDrawDragLines(boolean drawDragLines) {
        this.drawDragLines = drawDragLines;
    }

    /** Switch drawing a small rectangle at the mouse on or off. */
    public void setDrawMoveRectangle(boolean drawMoveRectangle) {
        this.drawMoveRectangle = drawMoveRectangle;
    }

    /** Get the color of the drawing. */
    public Color getColorGraphics() {
        return colorGraphics;
    }

    /** Set the color of the drawing. */
    public void setColorGraphics(Color colorGraphics) {
        this.colorGraphics = (colorGraphics == null) ? Color.blue : colorGraphics;
    }

    /** Set the stroke of the drawing. */
    public void setStrokeGraphics(BasicStroke strokeGraphics) {
        this.strokeGraphics = (strokeGraphics == null) ? new BasicStroke(1.0f) : strokeGraphics;
    }

    /** See {@link ViewportFunction#getGroup()} */
    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    /** See {@link ViewportFunction#getName()} */
    @Override
    public String getName() {
        return NAME;
    }

    /** See {@link ViewportFunction#getDisplayName()} */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /** The function is started by its user; there is no action to enable. */
    @Override
    public void setEnabled(boolean enabled) {
        // start() and stop() control the function.
    }

    /** Forget the mouse and drag positions. */
    @Override
    public void deactivate() {
        mousePoint = null;
        dragStart = null;
        panning = false;
        viewportComponent.getComponent().repaint();
    }

    /** Remove the overlay and the listeners. */
    @Override
    public void close() {
        viewportComponent.removeOverlay(this);
        viewportComponent.getComponent().removeMouseListener(this);
        viewportComponent.getComponent().removeMouseMotionListener(this);
    }

    /** Place a point on a click, end on a double click. */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1 || listener == null) {
            return;
        }
        if (e.getClickCount() >= 2) {
            listener.pointClicked(this);
        } else {
            listener.pointPlaced(this, screenToSystem(viewportComponent, e.getPoint(), true));
        }
    }

    /** Start a drag with the left button. */
    @Override
    public void mousePressed(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        dragStart = e.getPoint();
        panning = listener == null || !listener.canDraggingWithLeftMouseButton(this);
        if (panning) {
            dragMove.mousePressed(e);
        }
    }

    /** End a drag: give it to the listener, or pan the map. */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1 || dragStart == null) {
            return;
        }
        Point start = dragStart;
        dragStart = null;
        if (panning) {
            panning = false;
            int[] d = dragMove.mouseReleased(e);
            if (d != null && (d[0] != 0 || d[1] != 0)) {
                ViewDefinition definition = viewportComponent.getViewport().getViewDefinition();
                if (definition.hasSystemArea()) {
                    definition.zoomToPoint(definition.getViewWidth() / 2 - d[0], definition.getViewHeight() / 2 - d[1], 1.0);
                    viewportComponent.getViewport().setViewDefinition(definition);
                    viewportComponent.render();
                }
            }
        } else if (!start.equals(e.getPoint())) {
            listener.pointDragged(this, start, e.getPoint());
        }
        viewportComponent.getComponent().repaint();
    }

    /** Follow a drag. */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        mousePoint = e.getPoint();
        if (panning) {
            dragMove.mouseDragged(e);
        } else if (drawDragLines) {
            viewportComponent.getComponent().repaint();
        }
    }

    /** Follow the mouse for the move lines and the move rectangle. */
    @Override
    public void mouseMoved(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        mousePoint = e.getPoint();
        if ((drawMoveLines && !points.isEmpty()) || drawMoveRectangle) {
            viewportComponent.getComponent().repaint();
        }
    }

    /** See {@link MouseListener#mouseEntered(MouseEvent)}: moves are followed from the first move. */
    @Override
    public void mouseEntered(MouseEvent e) {
        // mouseMoved follows the mouse.
    }

    /** Stop drawing at the mouse when it leaves the component. */
    @Override
    public void mouseExited(MouseEvent e) {
        if (mousePoint != null && dragStart == null) {
            mousePoint = null;
            viewportComponent.getComponent().repaint();
        }
    }

    /** Draw the points, the lines and the marks at the mouse, in viewport coordinates. */
    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition, TreeMap<String, Object> properties) {
        if (!viewDefinition.hasSystemArea()) {
            return;
        }
        boolean active = group.getManager().isActiveFunction(this);
        AffineTransform systemToRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
        AffineTransform componentToViewport = viewportComponent.getComponentToViewportTransform();
        g.setColor(colorGraphics);
        g.setStroke(strokeGraphics);
        // Points and the lines between them
        Path2D.Double line = new Path2D.Double();
        Point2D last = null;
        for (Point2D.Double point : points) {
            Point2D p = systemToRender.transform(point, null);
            if (drawPoints) {
                g.draw(new Line2D.Double(p.getX() - MARK_SIZE, p.getY(), p.getX() + MARK_SIZE, p.getY()));
                g.draw(new Line2D.Double(p.getX(), p.getY() - MARK_SIZE, p.getX(), p.getY() + MARK_SIZE));
            }
            if (last == null) {
                line.moveTo(p.getX(), p.getY());
            } else {
                line.lineTo(p.getX(), p.getY());
            }
            last = p;
        }
        if (drawLines && points.size() > 1) {
            g.draw(line);
        }
        if (!active || mousePoint == null) {
            return;
        }
        Point2D mouse = componentToViewport.transform(mousePoint, null);
        // Line along a drag
        if (drawDragLines && dragStart != null && !panning) {
            Point2D start = componentToViewport.transform(dragStart, null);
            g.draw(new Line2D.Double(start, mouse));
        }
        // Line from the last point to the mouse
        if (drawMoveLines && last != null && dragStart == null) {
            g.draw(new Line2D.Double(last, mouse));
        }
        // Rectangle at the mouse
        if (drawMoveRectangle) {
            g.drawRect((int) Math.round(mouse.getX()) - MARK_SIZE, (int) Math.round(mouse.getY()) - MARK_SIZE,
                    2 * MARK_SIZE, 2 * MARK_SIZE);
        }
    }
}
