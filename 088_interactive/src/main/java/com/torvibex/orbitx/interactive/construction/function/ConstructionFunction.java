package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.construction.Circles;
import com.torvibex.orbitx.interactive.construction.ConstructionDataSet;
import com.torvibex.orbitx.interactive.construction.Constructions;
import com.torvibex.orbitx.interactive.construction.Lines;
import com.torvibex.orbitx.interactive.construction.Points;
import com.torvibex.orbitx.interactive.construction.util.ConstructionLineUtil;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Base of the construction functions. A function either works at once on the current
 * construction selection (no clicks needed), or becomes the active viewport function and works
 * once the user has clicked the points it needs on the map. Points are in the system
 * coordinates of the view, snapped like any edit.
 */
abstract class ConstructionFunction extends AbstractFunction implements ToolAction.Listener, MouseListener,
        MouseMotionListener, I_ViewportOverlay {

    /** The half size in pixels of the marks of clicked points. */
    private static final int MARK = 3;

    /** The group of the function. */
    protected final ConstructionFunctionGroup group;

    private final String name;
    private final ToolAction startAction;
    private final int clicksNeeded;

    /** The points clicked so far (system coordinates). */
    protected final List<Point2D.Double> points = new ArrayList<Point2D.Double>();

    /** The snapped mouse position (system coordinates), null outside the map. */
    protected Point2D.Double mouse;

    /** The mouse event of the last click. */
    protected MouseEvent lastClick;

    /**
     * @param group        the group of the function
     * @param name         the name of the function
     * @param id           the language key of the action (below interactive.constructioneditor.)
     * @param label        the default label
     * @param toolTip      the default tool tip
     * @param clicksNeeded the map clicks the function needs (0 to work at once)
     */
    ConstructionFunction(ConstructionFunctionGroup group, String name, String id, String label, String toolTip,
            int clicksNeeded) {
        this.group = group;
        this.name = name;
        this.clicksNeeded = clicksNeeded;
        this.startAction = ToolActionFactory.create("constructioneditor_" + id.replace('.', '_'),
                "interactive.constructioneditor." + id, label, toolTip, this);
        if (group.getManager() != null) {
            group.getManager().getKeyboardManager().add(startAction);
        }
    }

    /** @return the action that starts the function */
    public final ToolAction getStartAction() {
        return startAction;
    }

    /** @return the action that starts the function */
    @Override
    public final ToolAction getAction() {
        return startAction;
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return group;
    }

    @Override
    public final String getName() {
        return name;
    }

    /** Enable or disable the action; a disabled active function hands over to the default function. */
    @Override
    public final void setEnabled(boolean enabled) {
        startAction.setEnabled(enabled);
        if (!enabled && clicksNeeded > 0 && isActive()) {
            group.getManager().setActiveFunction(null);
        }
    }

    @Override
    public final Cursor getActiveCursor() {
        return clicksNeeded > 0 ? Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR) : null;
    }

    /** Work at once, or become the active function and wait for clicks. */
    @Override
    public final void actionPerformed(ToolAction action) {
        if (action != startAction || !startAction.isEnabled()) {
            return;
        }
        if (clicksNeeded == 0) {
            try {
                perform(points);
            } catch (Exception e) {
                Message.printError(name, e, "Error while making constructions");
            }
            changed();
        } else {
            group.getManager().setActiveFunction(this);
        }
    }

    /**
     * Do the work.
     *
     * @param clicked the clicked points (as many as the function needs; empty for functions that
     *                work at once)
     * @throws Exception on error
     */
    protected abstract void perform(List<Point2D.Double> clicked) throws Exception;

    /**
     * Draw the preview of the construction while the user clicks (render coordinates). By default
     * the clicked points and a line from the last one to the mouse.
     *
     * @param g        the graphics
     * @param toRender system to render transform
     */
    protected void drawPreview(Graphics2D g, AffineTransform toRender) {
        Point2D last = null;
        for (Point2D.Double p : points) {
            last = toRender.transform(p, null);
            g.draw(new Line2D.Double(last.getX() - MARK, last.getY(), last.getX() + MARK, last.getY()));
            g.draw(new Line2D.Double(last.getX(), last.getY() - MARK, last.getX(), last.getY() + MARK));
        }
        if (last != null && mouse != null) {
            g.draw(new Line2D.Double(last, toRender.transform(mouse, null)));
        }
    }

    /** Draw a circle in render coordinates, given in system coordinates. */
    protected static void drawCircle(Graphics2D g, AffineTransform toRender, Point2D center, double radius) {
        Point2D c = toRender.transform(center, null);
        double r = Math.abs(toRender.getScaleX()) * radius;
        g.draw(new Ellipse2D.Double(c.getX() - r, c.getY() - r, 2 * r, 2 * r));
    }

    // ----- Activation and mouse -----

    protected final I_ViewportComponent component() {
        return group.getDataSetEditor().getUIManager().getViewportComponent();
    }

    @Override
    public void activate() {
        points.clear();
        mouse = null;
        component().getComponent().addMouseListener(this);
        component().getComponent().addMouseMotionListener(this);
        component().addOverlay(this);
    }

    @Override
    public void deactivate() {
        component().getComponent().removeMouseListener(this);
        component().getComponent().removeMouseMotionListener(this);
        component().removeOverlay(this);
        points.clear();
        mouse = null;
        component().getComponent().repaint();
    }

    /** Get the snapped system position of a mouse event. */
    private Point2D.Double toSystem(MouseEvent e) {
        Point2D.Double p = component().componentToSystem(new Point2D.Double(e.getX(), e.getY()));
        Coord2dDouble snapped = new Coord2dDouble(p.x, p.y);
        com.torvibex.orbit.core.coordinate.Coordinate c = group.getDataSetEditor().getSnapManager().findSnap(snapped, null);
        return new Point2D.Double(c.getX(), c.getY());
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 1 || !isActive()
                || !component().getViewDefinition().hasSystemArea()) {
            return;
        }
        lastClick = e;
        points.add(toSystem(e));
        if (points.size() >= clicksNeeded) {
            List<Point2D.Double> clicked = new ArrayList<Point2D.Double>(points);
            points.clear();
            try {
                perform(clicked);
            } catch (Exception ex) {
                Message.printError(name, ex, "Error while making constructions");
            }
            changed();
        }
        component().getComponent().repaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (isActive() && component().getViewDefinition().hasSystemArea()) {
            mouse = toSystem(e);
            if (!points.isEmpty()) {
                component().getComponent().repaint();
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        mouse = null;
        component().getComponent().repaint();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Dragging belongs to the map (panning), not to the construction.
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Points are placed on click.
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Points are placed on click.
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // The position follows with the next move.
    }

    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        if (!viewDefinition.hasSystemArea() || !isActive()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(group.getPreferences().getConstructionColor());
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f));
            drawPreview(g2, viewDefinition.getWorkSet().getSystemToRenderTransform());
        } finally {
            g2.dispose();
        }
    }

    // ----- Constructions -----

    /** @return the construction dataset */
    protected final ConstructionDataSet dataSet() {
        return group.getDataSet();
    }

    /** Add a construction point. */
    protected final SpatialInformationObject addPoint(double x, double y) {
        return dataSet().createObject(Points.TYPE, SpatialPoint.create(Constructions.COORDINATE_MODEL,
                Constructions.COORDINATE_MODEL.createXY(x, y)));
    }

    /** Add a construction line through two points (ignored when they are the same). */
    protected final SpatialInformationObject addLine(double x0, double y0, double x1, double y1) {
        if (x0 == x1 && y0 == y1) {
            Message.printWarning(name, "A construction line needs two different points");
            return null;
        }
        return dataSet().createObject(Lines.TYPE, ConstructionLineUtil.createLine(x0, y0, x1, y1));
    }

    /** Add a construction line. */
    protected final SpatialInformationObject addLine(OLine2D line) {
        return addLine(line.getPoint0().getX(), line.getPoint0().getY(), line.getPoint1().getX(), line.getPoint1().getY());
    }

    /** Add a construction circle (ignored when the radius is not positive). */
    protected final SpatialInformationObject addCircle(double x, double y, double radius) {
        if (!(radius > 0)) {
            Message.printWarning(name, "A construction circle needs a radius");
            return null;
        }
        return dataSet().createObject(Circles.TYPE, Circles.createCircle(x, y, radius));
    }

    /** @return the selected construction line, or null */
    protected final OLine2D selectedLine() {
        SpatialInformationObject line = group.getSIOSelectedLine();
        return line == null ? null : ConstructionLineUtil.toLine(line);
    }

    /** @return {centre x, centre y, radius} of the selected construction circle, or null */
    protected final double[] selectedCircle() {
        ObjectReference ref = group.getSelectedCircle();
        SpatialInformationObject circle = ref == null ? null : dataSet().getObject(ref);
        return circle == null ? null : Circles.getCircle(circle);
    }

    /** @return the positions of the selected construction points (empty when none) */
    protected final List<OPoint2D> selectedPoints() {
        List<OPoint2D> result = new ArrayList<OPoint2D>();
        List<ObjectReference> refs = group.getSelectedPoints();
        if (refs != null) {
            for (ObjectReference ref : refs) {
                SpatialInformationObject point = dataSet().getObject(ref);
                if (point != null) {
                    result.add(OPoint2D.fromCoordinate(point.getSpatialObject().listCoordinates()[0], false));
                }
            }
        }
        return result;
    }

    /** @return a reference to a construction object */
    protected final ObjectReference reference(int type, SpatialInformationObject object) {
        return dataSet().getReference(type, object);
    }

    /** Tell the group and the listeners the constructions changed, and redraw. */
    protected final void changed() {
        group.setEnabledFunctions();
        group.informChangeListeners();
        component().getComponent().repaint();
    }

    // ----- Objects of the map -----

    /**
     * Find the objects of the map at a click, in the coordinates of the view.
     *
     * @param e the click
     * @return the objects (possibly none)
     * @throws Exception on error
     */
    protected final List<SpatialObject> findViewObjectsAt(MouseEvent e) throws Exception {
        Point2D p = component().getComponentToViewportTransform().transform(new Point2D.Double(e.getX(), e.getY()), null);
        I_Viewport viewport = group.getViewport();
        return toViewObjects(viewport.findObjects((int) Math.round(p.getX()), (int) Math.round(p.getY()), null));
    }

    /**
     * Find the objects shown in the view, in the coordinates of the view.
     *
     * @param dataSetName only objects of this dataset (null for all)
     * @return the objects
     * @throws Exception on error
     */
    protected final List<SpatialObject> findViewObjects(String dataSetName) throws Exception {
        I_Viewport viewport = group.getViewport();
        ViewDefinition view = viewport.getViewDefinition();
        SPath area = new SPath(CoordinateModel.CM_2D);
        area.moveTo(new Coord2dDouble(0, 0));
        area.lineTo(new Coord2dDouble(view.getViewWidth(), 0));
        area.lineTo(new Coord2dDouble(view.getViewWidth(), view.getViewHeight()));
        area.lineTo(new Coord2dDouble(0, view.getViewHeight()));
        area.close();
        ObjectHolder[] holders = viewport.findObjects(area, null);
        ObjectWrapper[] wrappers = ObjectWrapper.createLenient(viewport.getOrbitClient(), viewport.getLayerList(), holders);
        List<ObjectWrapper> kept = new ArrayList<ObjectWrapper>();
        if (wrappers != null) {
            for (ObjectWrapper w : wrappers) {
                if (w != null && (dataSetName == null || dataSetName.equals(w.getDataSetName()))) {
                    kept.add(w);
                }
            }
        }
        return toViewObjects(kept.toArray(new ObjectWrapper[0]));
    }

    private List<SpatialObject> toViewObjects(ObjectHolder[] holders) throws Exception {
        I_Viewport viewport = group.getViewport();
        return toViewObjects(ObjectWrapper.createLenient(viewport.getOrbitClient(), viewport.getLayerList(), holders));
    }

    /**
     * @param wrappers objects in the coordinates of their datasets (null entries are skipped)
     * @return their geometries in the coordinates of the view
     */
    protected final List<SpatialObject> toViewObjects(ObjectWrapper[] wrappers) {
        List<SpatialObject> result = new ArrayList<SpatialObject>();
        if (wrappers == null) {
            return result;
        }
        for (ObjectWrapper w : wrappers) {
            if (w == null) {
                continue;
            }
            SpatialInformationObject o = group.getDataSetEditor().getTransformManager().getViewObject(w);
            if (o != null && o.hasSpatialObject()) {
                result.add(o.getSpatialObject());
            }
        }
        return result;
    }

    /** @return the system distance of a number of pixels at the current scale */
    protected final double pixels(double count) {
        return group.getDataSetEditor().getTransformManager().toSystemSize(count);
    }
}
