package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.functions.GestureMoveParallel;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoomWheel;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.ui.component.OPopupWrapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Function used to select points in a pointcloud viewer.
 */
final class SelectFunction extends AbstractFunction
        implements I_ViewportOverlay, ToolAction.Listener {

    /** Main panel. */
    private PointCloudSelectionPanel panel;

    /** Viewer where the function is used. */
    private Viewer viewer;

    /** Actions. */
    private ToolAction selectAction;
    private ToolAction rectangleAction;
    private ToolAction polylineAction;
    private ToolAction circleAction;
    private ToolAction polygonAction;

    /** Button used by the popup component to trigger the action. */
    private JButton button;

    /** Popup menu wrapper. */
    private OPopupWrapper popupWrapper;

    /** Selection mode (1=rectangle, 2=line, 3=circle, 4=area). */
    private int mode;

    /** Mouse gestures. */
    private SelectMouseClick clickGesture;
    private SelectMouseMove moveGesture;

    /** Points of the current selection drawing. */
    private ArrayList<Point> points;

    /** Cursor location (null if unknown). */
    private Point cursor;

    /**
     * Create the function.
     *
     * @param panel  Main panel.
     * @param viewer Main viewer.
     */
    SelectFunction(final PointCloudSelectionPanel panel,
                   final Viewer viewer) {

        // References and default values.
        this.panel = panel;
        this.viewer = viewer;
        this.clickGesture = new SelectMouseClick(viewer, this);
        this.moveGesture = new SelectMouseMove(viewer, this);
        // Mode 1 matches the rectangle icon set on the select action below, and setMode skips
        // unchanged modes, so the two must stay in step.
        this.mode = 1;
        this.points = new ArrayList<>();

        // Create the action.
        SelectFunction fn = this;
        fn.selectAction = ToolAction.create(
                "", "function.select.activate", fn);
        fn.selectAction.setIcon(ToolAction.loadIcon(
                "3D_select_rectangle.png"));

        // Mode actions.
        fn.rectangleAction = ToolAction.create("",
                "function.pointcloud.select.mode.rectangle",
                "Rectangle", "Select by rectangle", fn);
        fn.polylineAction = ToolAction.create("",
                "function.pointcloud.select.mode.polyline",
                "Polyline", "Select by polyline", fn);
        fn.circleAction = ToolAction.create("",
                "function.pointcloud.select.mode.circle",
                "Circle", "Select by circle", fn);
        fn.polygonAction = ToolAction.create("",
                "function.pointcloud.select.mode.polygon",
                "Polygon", "Select by polygon", fn);

    }

    /**
     * Get the select action.
     *
     * @return Action.
     */
    final ToolAction getSelectAction() {
        return selectAction;
    }

    /**
     * Create the popup component that will access the action.
     *
     * @return Component.
     */
    final JComponent createPopupComponent() {
        // The popup and button are built once and reused. Until then the button is null, so
        // setMode cannot change its icon and setEnabled does nothing.
        if (popupWrapper == null) {

            // Create the popup.
            JPopupMenu popup = new JPopupMenu();
            rectangleAction.addTo(popup);
            polylineAction.addTo(popup);
            circleAction.addTo(popup);
            polygonAction.addTo(popup);

            // Create the button.
            button = OrbitLookAndFeel.createSideBarPanelButton(selectAction);
            button.setText("Select");

            // Create the popup wrapper.
            popupWrapper = new OPopupWrapper(button, popup);

        }
        return popupWrapper.getComponent();
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return panel.getFunctionGroup();
    }

    @Override
    public final String getName() {
        return "SelectFunction";
    }

    @Override
    public final String getDisplayName() {
        return selectAction.getLabel();
    }

    @Override
    public final Image getDisplayIcon() {
        return getDisplayIcon(selectAction);
    }

    @Override
    public final void addToToolBar(final JToolBar toolbar) {
        /* Nothing. */
    }

    @Override
    public final void addToPopup(final JPopupMenu popup) {
        /* Nothing. */
    }

    @Override
    public final void setEnabled(final boolean enabled) {
        if (popupWrapper != null) {
            popupWrapper.setEnabled(enabled);
        }
    }

    @Override
    public final void activate() {

        // Overlay and gestures.
        viewer.getViewComponent().addDynamicViewOverlay(this);
        String id = viewer.getViewerId();
        // The slice viewer keeps its own parallel move and wheel zoom gestures and loses all
        // others. Other viewers are cleared fully and get the pan gestures back.
        if (id != null && id.equals("sliceViewer")) {

            // Remove all gestures except pan and zoom.
            ArrayList<MouseGesture> gestures = viewer.
                    getViewComponent().getMouseController().getGestures();
            for (int i = 0; i < gestures.size(); i++) {
                MouseGesture gesture = gestures.get(i);
                if (!(gesture instanceof GestureMoveParallel) &&
                        !(gesture instanceof GestureZoomWheel)) {
                    viewer.getViewComponent().
                            getMouseController().removeGesture(gesture);
                }
            }

            // Add gestures.
            viewer.getViewComponent().
                    getMouseController().addGesture(clickGesture);
            viewer.getViewComponent().
                    getMouseController().addGesture(moveGesture);

        } else {

            // Remove the gestures.
            viewer.getViewComponent().getMouseController().clearGestures();

            // Add the pan function.
            PanFunction3D pan = (PanFunction3D) viewer.
                    getViewFunctionManager().findFunction(PanFunction3D.class);
            // If no pan function is registered, only the two selection gestures are installed.
            if (pan != null) {
                MouseGesture[] pans = pan.getBasicGestures(true);
                for (MouseGesture gesture : pans) {
                    viewer.getViewComponent().
                            getMouseController().addGesture(gesture);
                }
            }

            // Gestures.
            viewer.getViewComponent().
                    getMouseController().addGesture(clickGesture);
            viewer.getViewComponent().
                    getMouseController().addGesture(moveGesture);

        }

        // Reset.
        points.clear();
        cursor = null;
        clickGesture.arm();

    }

    @Override
    public final void deactivate() {
        // Only the overlay is removed here. Installed gestures and drawn points stay, and the next
        // activate clears the points.
        viewer.getViewComponent().removeDynamicViewOverlay(this);
    }

    @Override
    public final boolean isActive() {
        if (viewer.getActiveFunction() == this) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Activate the function in the viewer.
     */
    private void activateInViewer() {

        // Set as active.
        viewer.getViewFunctionManager().setActiveFunction(this);

        // Line visible.
        String id = viewer.getViewerId();
        // Only the 3D map canvas shows the line size control, and only in mode 2. Its sub-viewers
        // are told the current mode.
        if (id != null && id.equals("mapCanvas3D")) {
            panel.setLineSizeVisible(mode == 2);
            panel.activateFunctionSubViewers(false, mode);
        }

    }

    /**
     * Trigger an action of the viewport function group.
     *
     * @param idx 0=activate, 1=rectangle, 2=line, 3=circle, 4=area.
     */
    @Override
    protected final void startAction(final int idx) {
        // Indices 1 to 4 match the mode numbers. Any other index is ignored.
        if (idx == 0) {
            selectAction.doAction();
        } else if (idx == 1) {
            rectangleAction.doAction();
        } else if (idx == 2) {
            polylineAction.doAction();
        } else if (idx == 3) {
            circleAction.doAction();
        } else if (idx == 4) {
            polygonAction.doAction();
        }
    }

    @Override
    public final void actionPerformed(final ToolAction action) {

        // Set the selection function active in the viewer.
        if (action == selectAction) {
            activateInViewer();
        }

        // Rectangle.
        if (action == rectangleAction) {
            // The mode is set before activation so that activateInViewer sees the new mode when it
            // sets line size visibility.
            setMode(1);
            activateInViewer();
        }

        // Line.
        if (action == polylineAction) {
            setMode(2);
            activateInViewer();
        }

        // Circle.
        if (action == circleAction) {
            setMode(3);
            activateInViewer();
        }

        // Area.
        if (action == polygonAction) {
            setMode(4);
            activateInViewer();
        }

    }

    /**
     * Get the currently selected mode.
     *
     * @return Mode (1=rectangle, 2=line, 3=circle, 4=area).
     */
    final int getMode() {
        return mode;
    }

    /**
     * Set the current selection mode.
     *
     * @param mode Mode (1=rectangle, 2=line, 3=circle, 4=area).
     */
    private void setMode(final int mode) {

        // Unchanged.
        if (mode == this.mode) {
            // Returning early avoids reloading the icon when the mode does not change.
            return;
        }

        // Value.
        this.mode = mode;

        // Action icon.
        String iconName = null;
        if (mode == 1) {
            iconName = "3D_select_rectangle.png";
        }
        if (mode == 2) {
            iconName = "3D_select_line.png";
        }
        if (mode == 3) {
            iconName = "3D_select_circle.png";
        }
        if (mode == 4) {
            iconName = "3D_select_area.png";
        }
        if (iconName != null && button != null) {
            button.setIcon(ToolAction.loadIcon(iconName));
        }

    }

    /**
     * Get the selection points currently drawn by the user.
     * This is used by the mouse listeners.
     *
     * @return Points drawn.
     */
    final ArrayList<Point> getPoints() {
        // This returns the live list. The click gesture appends to it directly, and
        // commitSelection clears it.
        return points;
    }

    /**
     * Set the cursor location.
     * This is used by the mouse listeners.
     *
     * @param p Location.
     */
    final void setCursor(final Point p) {
        cursor = p;
    }

    /**
     * Build the selection rectangle from the current points.
     *
     * @return Rectangle (null if it does not exist).
     */
    private Rectangle buildRectangle() {

        // Points.
        if (points.size() <= 0) {
            return null;
        }
        Point p1 = points.get(0);
        // With one clicked point, the second corner follows the cursor as a preview. With two, the
        // second click is used. With no cursor, there is no rectangle yet.
        Point p2 = points.size() == 2 ? points.get(1) : cursor;
        if (p2 == null) {
            return null;
        }

        // Rectangle.
        int x1 = Math.min(p1.x, p2.x);
        int y1 = Math.min(p1.y, p2.y);
        int x2 = Math.max(p1.x, p2.x);
        int y2 = Math.max(p1.y, p2.y);
        // Taking min and max keeps the width and height non-negative whatever the drag direction.
        // For example, (10,40) and (30,5) give x=10, y=5, w=20, h=35.
        return new Rectangle(x1, y1, x2 - x1, y2 - y1);

    }

    /**
     * Build the selection polyline from the current points.
     * This does not include the line size.
     *
     * @return Polyline (null if it does not exist).
     */
    private Path2D buildPolyline() {

        // Points.
        if (points.size() <= 0) {
            return null;
        }
        Path2D.Double path = new Path2D.Double();
        path.moveTo(points.get(0).getX(), points.get(0).getY());
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).getX(), points.get(i).getY());
        }
        // The cursor adds a trailing preview segment. commitSelection clears the cursor first, so
        // the committed line uses only clicked points.
        if (cursor != null) {
            path.lineTo(cursor.getX(), cursor.getY());
        }
        return path;

    }

    /**
     * Build the circle from the current points.
     *
     * @return Circle area (null if it does not exist).
     */
    private Area buildCircle() {

        // Points.
        if (points.size() <= 0) {
            return null;
        }
        Point p1 = points.get(0);
        // The first point is the centre, and the second point or the cursor sets the radius.
        Point p2 = points.size() == 2 ? points.get(1) : cursor;
        if (p2 == null) {
            return null;
        }
        // For example, a centre at (0,0) and an edge point at (3,4) give r=5 and bounds
        // (-5,-5,10,10).
        double r = p2.distance(p1);

        // Circle.
        Arc2D.Double circle = new Arc2D.Double(
                p1.getX() - r, p1.getY() - r, r * 2.0, r * 2.0,
                0.0, 360.0, Arc2D.OPEN);
        // The 360-degree sweep gives a full circle, and Area implicitly closes the open arc
        // outline.
        return new Area(circle);

    }

    /**
     * Build the selection area from the current points.
     *
     * @return Selection area (null if it does not exist).
     */
    private Path2D buildPolygon() {

        // Points.
        int nbPoints = points.size();
        // The cursor counts as a vertex for the preview. Two vertices draw as an open segment, and
        // three or more are closed into a polygon.
        if (cursor != null) {
            nbPoints++;
        }
        if (nbPoints < 2) {
            return null;
        }
        Path2D.Double path = new Path2D.Double();
        path.moveTo(points.get(0).getX(), points.get(0).getY());
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).getX(), points.get(i).getY());
        }
        if (cursor != null) {
            path.lineTo(cursor.getX(), cursor.getY());
        }
        if (nbPoints >= 3) {
            path.closePath();
        }
        return path;

    }

    /**
     * Commit the current selection rectangle, line, circle or area.
     *
     * @param add      Whether shift was held.
     * @param withTool Whether control was held.
     */
    final void commitSelection(final boolean add, final boolean withTool) {

        // Reset the cursor.
        cursor = null;

        // Selection by rectangle.
        if (mode == 1) {
            Rectangle r = buildRectangle();
            // Points are cleared before the null check, so even an empty commit starts a fresh
            // drawing.
            points.clear();
            if (r == null) {
                return;
            }
            panel.selectInRectangle(viewer, r, add, withTool);
            return;
        }

        // Selection by line.
        if (mode == 2) {
            Path2D path = buildPolyline();
            points.clear();
            if (path == null) {
                return;
            }
            // Stroking with the panel's line size turns the thin polyline into an area of that
            // width.
            BasicStroke stroke = new BasicStroke(panel.getLineSize());
            Shape lineShape = stroke.createStrokedShape(path);
            Area area = new Area(lineShape);
            panel.selectInArea(viewer, area, add, withTool);
            return;
        }

        // Selection by circle.
        if (mode == 3) {
            Area area = buildCircle();
            points.clear();
            if (area == null) {
                return;
            }
            panel.selectInArea(viewer, area, add, withTool);
            return;
        }

        // Selection by area.
        if (mode == 4) {
            // The count is taken before the points are cleared and without the cursor. Fewer than
            // three clicked points build a path but select nothing.
            int nbPoints = points.size();
            Path2D path = buildPolygon();
            points.clear();
            if (path == null) {
                return;
            }
            if (nbPoints < 3) {
                // Not valid.
            } else {
                Area area = new Area(path);
                panel.selectInArea(viewer, area, add, withTool);
            }
            return;
        }

    }

    @Override
    public final void renderViewportOverlay(final Graphics2D graphics,
                                            final ViewDefinition view,
                                            final TreeMap<String, Object> style) {

        // Check active.
        if (viewer.getActiveFunction() != this) {
            return;
        }

        // Style.
        if (mode == 1) {

            // Rectangle.
            Rectangle r = buildRectangle();
            if (r != null) {
                graphics.setColor(Color.YELLOW);
                graphics.setStroke(new BasicStroke(2.0f));
                graphics.draw(r);
            }

        } else if (mode == 2) {

            // Line.
            Path2D path = buildPolyline();
            if (path != null) {
                graphics.setColor(Color.YELLOW);
                // The preview uses the same width as the committed line selection, so the user
                // sees the band that will be selected.
                graphics.setStroke(new BasicStroke(panel.getLineSize()));
                graphics.draw(path);
            }

        } else if (mode == 3) {

            // Circle.
            Area circle = buildCircle();
            if (circle != null) {
                graphics.setColor(Color.YELLOW);
                graphics.setStroke(new BasicStroke(2.0f));
                graphics.draw(circle);
            }

        } else if (mode == 4) {

            // Area.
            Path2D path = buildPolygon();
            if (path != null) {
                graphics.setColor(Color.YELLOW);
                graphics.setStroke(new BasicStroke(2.0f));
                graphics.draw(path);
            }

        }

    }

}
