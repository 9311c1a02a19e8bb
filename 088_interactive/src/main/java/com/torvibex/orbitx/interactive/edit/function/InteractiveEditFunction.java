package com.torvibex.orbitx.interactive.edit.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.TreeMap;

/**
 * Base of the edit functions driven by the mouse on the map: the function becomes the active
 * viewport function and gets the presses, drags and clicks of the left button in the system
 * coordinates of the view (snapped). It draws its feedback as an overlay.
 */
public abstract class InteractiveEditFunction extends AbstractEditFunction implements MouseListener,
        MouseMotionListener, I_ViewportOverlay {

    /** Pixels the mouse may move between press and release for a click. */
    private static final int CLICK_PIXELS = 3;

    /** The colour of the feedback. */
    protected static final Color FEEDBACK = Color.red;

    private final Cursor cursor;
    private MouseEvent pressEvent;
    private boolean dragging;

    /** The snapped mouse position (system coordinates), null outside the map. */
    protected Point2D.Double mouse;

    /**
     * @param context the context of the function
     * @param name    the name of the function
     * @param id      the language key of the action (below interactive.editeditor.)
     * @param label   the default label
     * @param toolTip the default tool tip
     * @param toggle  true for a toggle button that shows whether the function is active
     * @param cursor  the cursor while active (null for the edit cursor of the context)
     */
    protected InteractiveEditFunction(EditFunctionContext context, String name, String id, String label,
            String toolTip, boolean toggle, Cursor cursor) {
        super(context, name, id, label, toolTip, toggle);
        this.cursor = cursor;
    }

    @Override
    public Cursor getActiveCursor() {
        return cursor != null ? cursor : context.getEditCursor();
    }

    /** Become the active function; a second start of an active function stops it. */
    @Override
    protected void start() {
        if (isActive()) {
            context.getManager().setActiveFunction(null);
        } else {
            context.getManager().setActiveFunction(this);
        }
    }

    /** @return the viewport component edited on */
    protected final I_ViewportComponent component() {
        return editor().getUIManager().getViewportComponent();
    }

    @Override
    public void activate() {
        component().getComponent().addMouseListener(this);
        component().getComponent().addMouseMotionListener(this);
        component().addOverlay(this);
        showSelected(true);
    }

    @Override
    public void deactivate() {
        component().getComponent().removeMouseListener(this);
        component().getComponent().removeMouseMotionListener(this);
        component().removeOverlay(this);
        pressEvent = null;
        dragging = false;
        mouse = null;
        reset();
        showSelected(false);
        component().getComponent().repaint();
    }

    /** Forget the input gathered so far (by default the mouse position). */
    protected void reset() {
        mouse = null;
    }

    /** A click of the left button. */
    protected abstract void clicked(Point2D.Double point, MouseEvent e) throws Exception;

    /** Draw the feedback (render coordinates of the view). */
    protected abstract void paint(Graphics2D g, AffineTransform toRender);

    /**
     * The left button was pressed. By default nothing happens until it is released.
     *
     * @return true if the function follows the drag that may start (false leaves it to the map)
     */
    protected boolean pressed(Point2D.Double point, MouseEvent e) throws Exception {
        return false;
    }

    /** The mouse was dragged after {@link #pressed} returned true. */
    protected void dragged(Point2D.Double point, MouseEvent e) throws Exception {
        mouse = point;
    }

    /** The drag that {@link #pressed} accepted ended. */
    protected void released(Point2D.Double point, MouseEvent e) throws Exception {
        mouse = point;
    }

    /** Get the snapped system position of a mouse event. */
    protected final Point2D.Double toSystem(MouseEvent e, ObjectWrapper excluded) {
        Point2D.Double p = component().componentToSystem(new Point2D.Double(e.getX(), e.getY()));
        Coordinate c = editor().getSnapManager().findSnap(new Coord2dDouble(p.x, p.y), excluded);
        return new Point2D.Double(c.getX(), c.getY());
    }

    private boolean accepts(MouseEvent e) {
        return isActive() && component().getViewDefinition().hasSystemArea();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1 || !accepts(e)) {
            return;
        }
        pressEvent = e;
        try {
            dragging = pressed(toSystem(e, null), e);
        } catch (Exception ex) {
            fail(ex);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (dragging && accepts(e)) {
            try {
                dragged(toSystem(e, null), e);
            } catch (Exception ex) {
                fail(ex);
            }
            component().getComponent().repaint();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1 || pressEvent == null || !accepts(e)) {
            return;
        }
        boolean click = pressEvent.getPoint().distance(e.getPoint()) <= CLICK_PIXELS;
        boolean wasDragging = dragging;
        pressEvent = null;
        dragging = false;
        try {
            Point2D.Double p = toSystem(e, null);
            if (wasDragging && !click) {
                released(p, e);
            } else {
                if (wasDragging) {
                    released(p, e);
                }
                clicked(p, e);
            }
        } catch (Exception ex) {
            fail(ex);
        }
        component().getComponent().repaint();
    }

    private void fail(Exception e) {
        reset();
        runEdit(() -> {
            throw e;
        });
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (accepts(e)) {
            mouse = toSystem(e, null);
            component().getComponent().repaint();
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Clicks are taken from press and release, so a small move still counts.
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // The position follows with the next move.
    }

    @Override
    public void mouseExited(MouseEvent e) {
        mouse = null;
        component().getComponent().repaint();
    }

    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        if (!viewDefinition.hasSystemArea() || !isActive()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(FEEDBACK);
            g2.setStroke(new BasicStroke(1.5f));
            paint(g2, viewDefinition.getWorkSet().getSystemToRenderTransform());
        } finally {
            g2.dispose();
        }
    }

    // ----- Finding vertices and segments of the selected objects -----

    /** @return the search distance around the mouse, in system units */
    protected final double tolerance() {
        return transforms().toSystemSize(Math.max(4, editor().getSnapManager().getPreferences().getMaximumPixels()));
    }

    /** A vertex or a segment of a selected object found near a position (view coordinates). */
    protected static final class Hit {
        /** The object. */
        public final ObjectWrapper wrapper;
        /** Its parts in the coordinates of the view. */
        public final List<Part> parts;
        /** The part. */
        public final int part;
        /** The vertex, or the first vertex of the segment. */
        public final int index;
        /** The nearest point (the vertex, or the point on the segment). */
        public final OPoint2D point;

        Hit(ObjectWrapper wrapper, List<Part> parts, int part, int index, OPoint2D point) {
            this.wrapper = wrapper;
            this.parts = parts;
            this.part = part;
            this.index = index;
            this.point = point;
        }
    }

    /** @return the vertex of the selected objects nearest to a position within the tolerance, or null */
    protected final Hit findVertex(Point2D p) {
        Hit best = null;
        double bestDistance = tolerance();
        for (ObjectWrapper wrapper : selection()) {
            List<Part> parts = EditGeometry.partsOf(viewGeometry(wrapper));
            for (int i = 0; i < parts.size(); i++) {
                List<Coordinate> cs = parts.get(i).coordinates;
                for (int j = 0; j < cs.size(); j++) {
                    double d = p.distance(cs.get(j).getX(), cs.get(j).getY());
                    if (d <= bestDistance) {
                        bestDistance = d;
                        best = new Hit(wrapper, parts, i, j, OPoint2D.fromCoordinate(cs.get(j), false));
                    }
                }
            }
        }
        return best;
    }

    /** @return the segment of the selected objects nearest to a position within the tolerance, or null */
    protected final Hit findSegment(Point2D p) {
        Hit best = null;
        double bestDistance = tolerance();
        OPoint2D q = new OPoint2D(p.getX(), p.getY(), false);
        for (ObjectWrapper wrapper : selection()) {
            List<Part> parts = EditGeometry.partsOf(viewGeometry(wrapper));
            for (int i = 0; i < parts.size(); i++) {
                Part part = parts.get(i);
                for (int j = 0; j < part.getSegmentCount(); j++) {
                    OLine2D segment = OLine2D.fromCoordinates(part.segmentStart(j), part.segmentEnd(j));
                    double d = segment.getDistance(q);
                    if (d <= bestDistance && segment.getLength() > 0) {
                        bestDistance = d;
                        double t = Math.max(0, Math.min(1, segment.getProjection(q)));
                        best = new Hit(wrapper, parts, i, j, segment.getPoint(t));
                    }
                }
            }
        }
        return best;
    }

    /**
     * Draw the selected objects as they would be after an edit transform.
     *
     * @param g        the graphics
     * @param toRender system to render transform
     * @param edit     the edit transform (system coordinates)
     */
    protected final void drawSelection(Graphics2D g, AffineTransform toRender, AffineTransform edit) {
        AffineTransform t = new AffineTransform(toRender);
        t.concatenate(edit);
        for (ObjectWrapper wrapper : selection()) {
            SpatialObject geometry = viewGeometry(wrapper);
            if (geometry == null) {
                continue;
            }
            for (Part part : EditGeometry.partsOf(geometry)) {
                Path2D.Double path = new Path2D.Double();
                for (int i = 0; i < part.coordinates.size(); i++) {
                    Point2D p = t.transform(new Point2D.Double(part.coordinates.get(i).getX(), part.coordinates.get(i).getY()), null);
                    if (i == 0) {
                        path.moveTo(p.getX(), p.getY());
                    } else {
                        path.lineTo(p.getX(), p.getY());
                    }
                }
                if (part.closed) {
                    path.closePath();
                }
                if (part.coordinates.size() == 1) {
                    Point2D p = path.getCurrentPoint();
                    g.drawRect((int) p.getX() - 2, (int) p.getY() - 2, 4, 4);
                } else {
                    g.draw(path);
                }
            }
        }
    }

    /** Draw the segment of a hit thick. */
    protected static void drawSegment(Graphics2D g, AffineTransform toRender, Hit hit) {
        Part part = hit.parts.get(hit.part);
        Coordinate a = part.segmentStart(hit.index), b = part.segmentEnd(hit.index);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setStroke(new BasicStroke(3f));
        g2.draw(new Line2D.Double(toRender.transform(new Point2D.Double(a.getX(), a.getY()), null),
                toRender.transform(new Point2D.Double(b.getX(), b.getY()), null)));
        g2.dispose();
    }

    /** Draw a small square around a position (system coordinates). */
    protected static void drawMark(Graphics2D g, AffineTransform toRender, double x, double y) {
        Point2D p = toRender.transform(new Point2D.Double(x, y), null);
        g.drawRect((int) Math.round(p.getX()) - 3, (int) Math.round(p.getY()) - 3, 6, 6);
    }
}
