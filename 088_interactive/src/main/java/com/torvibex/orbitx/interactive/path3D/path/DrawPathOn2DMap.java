/*
 * Lets the user draw, edit and finish a polyline path on the 2D viewport as an interactive
 * viewport function. activate loads the current path into systemPoints and hooks the overlay, the
 * mouse listeners and the stop popup item. The mouse handlers then add, insert, move and remove
 * points in that list, while renderViewportOverlay paints the segments, a guide line to the
 * cursor, the vertex handles and the draped metric length. deactivate unhooks everything and, when
 * at least two points exist, drapes them onto the point cloud and stores them as the new path.
 * Points added by clicks have Z 0, and heights come only from draping at paint and save time.
 */
package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.util.MouseDragMove;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * This class create a path selection on the 2D map.
 *
 * External actions accepted:
 *      Stop path
 */
public final class DrawPathOn2DMap extends AbstractFunction implements I_ViewportOverlay, ActionListener, MouseListener, MouseMotionListener {

    //Parent object
    private ControlManager controlManager;

    // Class variables
    private ViewportFunctionGroup functionGroup;
    /**
     * Viewport whose component receives the mouse listeners and the overlay while this function is
     * active; its view definition converts between pixels and system coordinates.
     */
    private I_ViewportComponent viewport;

    // Popup menu items
    private JMenuItem stopMenuItem;

    // Cursors
    private Cursor crosshairCursor;
    /**
     * Shown while the mouse is over an existing point, which can then be dragged or removed with a
     * right press.
     */
    private Cursor pointCursor;
    /**
     * Shown while the mouse is over a segment, where a left press inserts a point.
     */
    private Cursor addPointCursor;

    // List to store the points for the measure
    private ArrayList<Coord3dDouble> systemPoints;
    /**
     * Latest mouse position in system coordinates with Z 0, updated on every move; it is the end
     * of the guide line and the point that Stop Path appends.
     */
    private Coord3dDouble cursorPoint;

    // Selected point while hovering
    private Coord3dDouble hoveredPoint;
    /**
     * Non-null while the mouse is over a segment; it holds what insideSystemLine returned and is
     * read only to choose the cursor.
     */
    private ArrayList<Coord3dDouble> hoveredLine;

    // Other variables
    private boolean activated;
    /**
     * False until the first single click after activation; while it is false, the next click
     * discards the loaded points and starts a fresh path, and no guide line is drawn.
     */
    private boolean pathStarted;
    /**
     * Set when a right press removed a point or the mouse was dragged, so the right-click popup is
     * suppressed; the next mouse move clears it.
     */
    private boolean popupBlocked;
    /**
     * Non-null from a left press that inserted a point on a segment until the next mouse move, so
     * the click that follows that press does not also append a point.
     */
    private ArrayList<Coord3dDouble> insertedPoints;

    // Pan dragging
    private MouseDragMove panDragger;


    /**
     * Constructor.
     */
    public DrawPathOn2DMap(ControlManager controlManager) throws Exception {

        // The collaborators read here are kept for the object's lifetime; the menu item is wired
        // to actionPerformed once, but it sits in the popup only while the function is active.
        this.controlManager = controlManager;
        this.functionGroup = this.controlManager.getStandardFunctionGroup();
        this.viewport = this.controlManager.getViewportComponent();

        this.stopMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("interactive.path3d.path.draw_2d_map.item.stop", "Stop Path"));
        this.stopMenuItem.addActionListener(this);

        this.crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
        this.pointCursor = new Cursor(Cursor.MOVE_CURSOR);
        this.addPointCursor = CursorFactory.create("cursor_an_draw.gif", new Cursor(Cursor.CROSSHAIR_CURSOR), "Add point", 16);

        // Init variables
        this.systemPoints = new ArrayList<Coord3dDouble>();
        this.cursorPoint = null;
        this.pathStarted = false;
        this.popupBlocked = false;
        this.insertedPoints = null;
        // Panner drag
        this.panDragger = new MouseDragMove(this.viewport);
    }

    // Interface implementations

    public final ViewportFunctionGroup getGroup() {
        return this.functionGroup;
    }

    public final String getName() {
        return "Draw Path";
    }

    public final String getDisplayName() {
        return this.getName();
    }

    public final Image getDisplayIcon() {
        return ControlManager.getConstructionCursorImageName();
    }

    public final void setEnabled(boolean newEnabled) {
    }

    public final Cursor getActiveCursor() {
        // Priority is point, then segment, then plain crosshair, the same order mousePressed uses:
        // a hovered point prevents insertion on a line.
        if (this.hoveredPoint != null) return this.pointCursor;
        if (this.hoveredLine != null) return this.addPointCursor;
        return this.crosshairCursor;
    }

    public final void setActiveCursor(Cursor cursor) {
        // Only the default crosshair can be replaced; the point and add-point cursors stay fixed.
        this.crosshairCursor = cursor;
    }

    /**
     * Return true if the popup menu should be activated.
     */
    public final boolean allowsDefaultPopup() {
        // While popupBlocked is set, the right button can remove points and pan without opening
        // the menu.
        if (this.popupBlocked) return false;
        return true;
    }

    /**
     * The path is re-read on every activation, but pathStarted stays false, so the first new
     * single click replaces these loaded points.
     */
    public final void activate() {
        Message.print("DrawPathOn2DMap", "Activate Function");
        this.activated = true;

        // Add overlays
        this.viewport.addOverlay(this);

        // Add listener
        this.viewport.getComponent().addMouseListener(this);
        this.viewport.getComponent().addMouseMotionListener(this);

        // Popup
        this.controlManager.getViewportFunctionManager2D().addPopupMenuItemFirstPlace(this.stopMenuItem);

        // Fill system points
        this.systemPoints = PathController.getSystemPoints(this.controlManager.getPathController().getPathDataSet(), this.controlManager.getPathComponent().getReferenceCRS());

        // Repaint
        this.viewport.getComponent().repaint();
    }

    /**
     * The overlay and listeners are removed first so no further edits arrive, then the path is
     * saved, then the state is reset and the toggle buttons are synced.
     */
    public final void deactivate() {
        Message.print("DrawPathOn2DMap", "Deactivate Function");
        this.activated = false;

        // Delete overlays
        this.viewport.removeOverlay(this);

        // Delete listeners
        this.viewport.getComponent().removeMouseListener(this);
        this.viewport.getComponent().removeMouseMotionListener(this);

        // Popup
        this.controlManager.getViewportFunctionManager2D().removePopupMenuItem(this.stopMenuItem);

        this.close();

        // Generate dataSet
        if (this.systemPoints.size() >= 2) {
            // With fewer than two points the stored path is left unchanged.
            DataSet pointCloudDataSet = this.controlManager.getPathComponent().getPointCloudDataSet();
            String referenceCRS = this.controlManager.getPathComponent().getReferenceCRS();
            double extraZValue = this.controlManager.getPathComponent().getExtraZValue();
            SPath spath = new SPath(CoordinateModel.CM_3D);
            // Fill the points
            for (int i = 0; i < this.systemPoints.size(); i++) {
                // Each 2D point gets its height by draping onto the point cloud plus the extra Z
                // value, so the saved line is 3D even though clicks set Z to 0.
                Coord3dDouble coord = ControlManager.getDrapedCoordinate(pointCloudDataSet, extraZValue, this.systemPoints.get(i), referenceCRS);
                // The first point opens the path and every later one extends it, giving one open
                // polyline with systemPoints.size() vertices.
                if (i == 0) spath.moveTo(coord);
                else spath.lineTo(coord);
            }
            // Set the spatialLine
            SpatialLine spatialObject = new SpatialLine(spath);
            this.controlManager.getPathController().setPathWithSpatialObject(false, spatialObject, referenceCRS);
            // Notify listeners
            this.controlManager.getPathComponent().informPathListener(true);
        }

        // Cleared after saving so no stale points or guide line remain once the function is
        // inactive.
        this.systemPoints.clear();
        this.cursorPoint = null;
        this.pathStarted = false;
        // This call differs from the 3D drawer's only in which of the first two flags is true.
        this.controlManager.getPathComponent().clearAllToggleButtons(true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.controlManager.getPathComponent().setToggleButtonDrawOn2DMap();

        // Repaint
        this.viewport.getComponent().repaint();
    }

    public final boolean isActivated() {
        return this.activated;
    }

    // Overlay implementations
    public final void renderViewportOverlay(Graphics2D g2d, ViewDefinition tview, TreeMap sortedObjects) {
        // The overlay can stay registered while another function is active; it paints only while
        // this function is the active one.
        if (!this.functionGroup.getManager().isActiveFunction(this)) return;

        // Some initial values
        ViewDefinition view = tview;
        Graphics2D graphics2D = g2d;
        DrawPathOn2DMap overlay = this;
        // The graphics state is saved here and restored in finally, so the colour, stroke,
        // composite and hints set below do not leak into other painting.
        Composite oldComposite = graphics2D.getComposite();
        RenderingHints oldHints = graphics2D.getRenderingHints();
        Color oldColor = graphics2D.getColor();
        Stroke oldStroke = graphics2D.getStroke();

        graphics2D.setColor(ControlManager.getColor());
        graphics2D.setStroke(new BasicStroke(ControlManager.getStroke()));
        graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ControlManager.getComposite()));
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Declared outside the try block so finally can drop the temporary CRS even when painting
        // fails partway.
        String metricCRS = null;
        try {

            // Init control variables
            DataSet pointCloudDataSet = overlay.controlManager.getPathComponent().getPointCloudDataSet();
            String referenceCRS = overlay.controlManager.getPathComponent().getReferenceCRS();
            double extraZValue = overlay.controlManager.getPathComponent().getExtraZValue();

            // Generate metric CRS
            SpatialBounds bounds = pointCloudDataSet.getBounds();
            // A metric CRS is created on every paint, centred on the point cloud bounds, so the
            // summed distances are metric. It is dropped in the finally block.
            metricCRS = LocalGeoGraphicPlane.createMetricCRS(referenceCRS, bounds.getCenter3D());

            // pathLength sums metric 3D distances; middlePoint1 and middlePoint2 are screen
            // positions whose average places the length label.
            double pathLength = 0.0;
            OPoint3D middlePoint1 = null;
            OPoint3D middlePoint2 = null;
            // Paint the points and lines
            for (int i = 0; i < overlay.systemPoints.size(); i++) {
                // Index i draws the segment from point i to point i + 1, so the last point only
                // serves as an end.
                Coord3dDouble coord_00 = overlay.systemPoints.get(i);
                Coord2dDouble coord2d = ControlManager.getRenderCoordinate(view, coord_00, referenceCRS);

                // Pixel positions are truncated to int for the drawing calls.
                int x = (int) coord2d.getX();
                int y = (int) coord2d.getY();
                // With a single point there is no segment; both middle points sit on it so the
                // label can show the guide-line length there.
                if (overlay.systemPoints.size() == 1) {
                    middlePoint1 = OPoint3D.fromCoordinate(coord2d, false);
                    middlePoint2 = OPoint3D.fromCoordinate(coord2d, false);
                } else {

                    if (i < overlay.systemPoints.size() - 1) {
                        Coord3dDouble coord_01 = overlay.systemPoints.get(i + 1);
                        Coord2dDouble coord2d1 = ControlManager.getRenderCoordinate(view, coord_01, referenceCRS);
                        int x1 = (int) coord2d1.getX();
                        int y1 = (int) coord2d1.getY();
                        DrawGraphicsUtil.drawConnectionLineXY(graphics2D, x, y, x1, y1, ControlManager.getColor(), ControlManager.getComposite(), ControlManager.getStroke());

                        // Update the path lenght
                        Coord3dDouble coord3d_00 = ControlManager.getDrapedCoordinate(pointCloudDataSet, extraZValue, coord_00, referenceCRS);
                        Coord3dDouble coord3d_01 = ControlManager.getDrapedCoordinate(pointCloudDataSet, extraZValue, coord_01, referenceCRS);

                        // The distance uses draped 3D coordinates in the metric CRS, so slope adds
                        // to the length, which is therefore not a screen distance.
                        pathLength += CoordinateUtils.distance3D(ControlManager.transformCoordinateTo(coord3d_00,referenceCRS,metricCRS), ControlManager.transformCoordinateTo(coord3d_01,referenceCRS,metricCRS));

                        // Get the point for the measure
                        if (overlay.systemPoints.size() % 2 == 0) {
                            // Even count: the middle segment is i = n/2 - 1, e.g. n = 4 gives i =
                            // 1, and the label goes at the midpoint of points 1 and 2.
                            if (i == (overlay.systemPoints.size() / 2) - 1) {
                                middlePoint1 = OPoint3D.fromCoordinate(coord2d, false);
                                middlePoint2 = OPoint3D.fromCoordinate(coord2d1, false);
                            }
                        } else {
                            // Odd count: the middle vertex is n/2 with integer division, e.g. n =
                            // 5 gives i = 2, and both middle points are that vertex; because i < n
                            // - 1 holds for every odd n of 3 or more, this branch is always
                            // reached.
                            if (i == overlay.systemPoints.size() / 2) {
                                middlePoint1 = OPoint3D.fromCoordinate(coord2d, false);
                                middlePoint2 = OPoint3D.fromCoordinate(coord2d, false);
                            }
                        }
                    }
                }
            }

            // Paint a guide line from the mouse
            if (overlay.pathStarted && overlay.cursorPoint != null) {
                // The guide line runs from the last point to the mouse, and its length is added so
                // the label shows the total the path would have if the user clicked here.
                if (overlay.systemPoints.size() > 0) {
                    Coord3dDouble coord_00 = overlay.systemPoints.get(overlay.systemPoints.size() - 1);
                    Coord2dDouble coord2d = ControlManager.getRenderCoordinate(view, coord_00, referenceCRS);
                    int x = (int) coord2d.getX();
                    int y = (int) coord2d.getY();
                    coord2d = ControlManager.getRenderCoordinate(view, overlay.cursorPoint, referenceCRS);
                    int x1 = (int) coord2d.getX();
                    int y1 = (int) coord2d.getY();
                    DrawGraphicsUtil.drawConnectionLineXY(graphics2D, x, y, x1, y1, ControlManager.getColor(), ControlManager.getComposite(), ControlManager.getStroke());

                    // Update draping values
                    Coord3dDouble coord3d_00 = ControlManager.getDrapedCoordinate(pointCloudDataSet, extraZValue, coord_00, referenceCRS);
                    Coord3dDouble coord3d_01 = ControlManager.getDrapedCoordinate(pointCloudDataSet, extraZValue, overlay.cursorPoint, referenceCRS);

                    // Update distance bween the created points
                    pathLength += CoordinateUtils.distance3D(ControlManager.transformCoordinateTo(coord3d_00,referenceCRS,metricCRS), ControlManager.transformCoordinateTo(coord3d_01,referenceCRS,metricCRS));

                }
            }

            // Paint the corner points
            for (int i = 0; i < overlay.systemPoints.size(); i++) {
                // Handles are drawn after all the lines so they appear on top of them.
                Coord3dDouble coord3d = overlay.systemPoints.get(i);
                Coord2dDouble coord2d = ControlManager.getRenderCoordinate(view, coord3d, referenceCRS);
                int x = (int) coord2d.getX();
                int y = (int) coord2d.getY();
                DrawGraphicsUtil.drawHandleOverlayImage(graphics2D, x, y, ControlManager.getImage(), ControlManager.getComposite());
            }

            // A zero length, e.g. one point with no cursor yet or only coincident points, shows no
            // label.
            if (middlePoint1 != null && middlePoint2 != null && pathLength != 0) {
                // Print the length of the segment
                String resultMeasure = UnitManager.getUnitValue1(pathLength, 3, true, false, null, null);

                // The sum is cast to int before the integer halving, e.g. 100.6 + 201.2 = 301.8
                // becomes 301 and then 150.
                int pixelX = (int) (middlePoint1.getX() + middlePoint2.getX()) / 2;
                int pixelY = (int) (middlePoint1.getY() + middlePoint2.getY()) / 2;
                int residual = overlay.systemPoints.size() % 2;
                // With an odd count the label sits on a vertex, so it is moved 15 pixels down, off
                // the handle.
                if (residual != 0) pixelY += 15;
                // Paint text result
                DrawGraphicsUtil.drawText(graphics2D, pixelX, pixelY, resultMeasure, ControlManager.getColor());
            }

        } catch (Exception e) {
            // The exception is logged here and does not leave this method, and finally still
            // restores the graphics state.
            Message.printError("DrawPathOn2DMap", e, "Error while render");
        } finally {
            graphics2D.setComposite(oldComposite);
            graphics2D.setRenderingHints(oldHints);
            graphics2D.setColor(oldColor);
            graphics2D.setStroke(oldStroke);
            // Dispose the temporal CRS
            if (metricCRS != null) {
                try {
                    // Dropping the CRS has its own guard, so a failure here is logged and does not
                    // escape from finally.
                    LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), true);
                } catch (Exception e) {
                    Message.printError("DrawPathOn2DMap", e, "Error while render");
                }
            }
        }
    }

    /**
     * Only left clicks act here: a single click adds a point and a double click finishes, while
     * insertion and removal are handled on press.
     */
    public final void mouseClicked(MouseEvent mouseEvent) {
        if (!this.functionGroup.getManager().isActiveFunction(this)) return;

        if (!SwingUtilities.isLeftMouseButton(mouseEvent)) return;

        // Points were just inserted on a line by the press
        if (this.insertedPoints != null) return;

        // Clean the path
        if (!this.pathStarted) this.systemPoints.clear();

        // Double click
        if (mouseEvent.getClickCount() == 2) {
            // The first click of a double click has already added a point; control passes to the
            // pan function only with at least two points, otherwise the double click just
            // repaints.
            if (this.systemPoints.size() >= 2) this.controlManager.setPanFunction();
        } else {
            // Get the view and the CRS
            ViewDefinition vdef = this.viewport.getViewDefinition();
            String referenceCRS = this.controlManager.getPathComponent().getReferenceCRS();

            // Add system point
            Coord2dDouble point2d = ControlManager.getSystemCoordinate(vdef, new Point2D.Double(mouseEvent.getX(), mouseEvent.getY()), referenceCRS);
            Message.print("DrawPathOn2DMap", "Add system point : " + point2d);

            // Z is 0 here; the height is taken from the point cloud only when painting and saving.
            this.systemPoints.add(new Coord3dDouble(point2d.getX(), point2d.getY(), 0));
            this.pathStarted = true;
        }

        // Repaint
        this.viewport.getComponent().repaint();
    }

    public final void mouseEntered(MouseEvent mouseEvent) {
    }

    public final void mouseExited(MouseEvent mouseEvent) {
    }

    public final void mouseReleased(MouseEvent mouseEvent) {
        // Pan
        if (SwingUtilities.isRightMouseButton(mouseEvent)) {
            // A right release finishes a pan started in mousePressed; releases of other buttons
            // are ignored.
            MouseDragMove.mouseReleasedPan(this.panDragger, this.viewport, mouseEvent);
        } else return;
    }

    /**
     * A right press starts a pan and, over a point, also removes it; a left press over a segment
     * inserts a point.
     */
    public final void mousePressed(MouseEvent mouseEvent) {
        if (!this.functionGroup.getManager().isActiveFunction(this)) return;

        // Get the view
        ViewDefinition vdef = this.viewport.getViewDefinition();

        // Pan
        if (SwingUtilities.isRightMouseButton(mouseEvent)) {
            this.panDragger.mousePressed(mouseEvent);

            // Remove point
            if (this.systemPoints.size() > 0 && this.hoveredPoint != null) {
                // Detect the point affected
                for (int i = 0; i < this.systemPoints.size(); i++) {
                    // hoveredPoint only shows that some point is under the mouse; this loop
                    // removes, by index, the first point found at that position.
                    boolean hit = ControlManager.insideSystemPoint(vdef, this.systemPoints.get(i), mouseEvent, this.controlManager.getPathComponent().getReferenceCRS());
                    if (hit) {
                        Message.print("DrawPathOn2DMap", "Remove system point");
                        this.systemPoints.remove(i);
                        // Blocks the popup that the same right click would otherwise open.
                        this.popupBlocked = true;
                        this.hoveredPoint = null;
                        this.viewport.getComponent().repaint();
                        return;
                    }
                }
            }

        } else if (SwingUtilities.isLeftMouseButton(mouseEvent)) {

            // Insertion is skipped over a point, so a press on a vertex prepares a drag instead.
            if (this.hoveredPoint == null) {
                // Insert point
                String referenceCRS = this.controlManager.getPathComponent().getReferenceCRS();
                // null means the press missed every segment; otherwise the returned list becomes
                // the new point list.
                this.insertedPoints = ControlManager.insideSystemLine(vdef, false, this.systemPoints, mouseEvent, referenceCRS);
                if (this.insertedPoints != null) {
                    Message.print("DrawPathOn2DMap", "Add new point to the list");
                    // The points are copied into the existing list rather than assigned, so
                    // systemPoints stays the same list object.
                    this.systemPoints.clear();
                    for (int i = 0; i < this.insertedPoints.size(); i++) {
                        this.systemPoints.add(this.insertedPoints.get(i));
                    }
                    this.viewport.getComponent().repaint();
                }
            }
        }
    }

    /**
     * The mouse position drives the guide line, the cursor choice and the edit targets for the
     * next press.
     */
    public final void mouseMoved(MouseEvent mouseEvent) {
        if (!this.functionGroup.getManager().isActiveFunction(this)) return;

        // Local variables of interest
        ViewDefinition vdef = this.viewport.getViewDefinition();
        Point2D.Double pointIn = new Point2D.Double(mouseEvent.getX(), mouseEvent.getY());
        String referenceCRS = this.controlManager.getPathComponent().getReferenceCRS();
        // Update cursor point
        Coord2dDouble loc = ControlManager.getSystemCoordinate(vdef, pointIn, referenceCRS);
        this.cursorPoint = new Coord3dDouble(loc.getX(), loc.getY(), 0);

        // Get the cursor type
        this.hoveredPoint = ControlManager.insideSystemPoint(vdef, this.systemPoints, mouseEvent, referenceCRS);
        this.hoveredLine = ControlManager.insideSystemLine(vdef, false, this.systemPoints, mouseEvent, referenceCRS);

        // A move ends the short window in which a blocked popup or a just-inserted point applies.
        this.popupBlocked = false;
        this.insertedPoints = null;

        this.viewport.getComponent().repaint();
    }

    /**
     * hoveredPoint is not recomputed while dragging, so the point grabbed at press time keeps
     * following the mouse.
     */
    public final void mouseDragged(MouseEvent mouseEvent) {
        if (!this.functionGroup.getManager().isActiveFunction(this)) return;

        // Local variables of interest
        ViewDefinition vdef = this.viewport.getViewDefinition();
        // After a right press has removed a point, hoveredPoint is null, so that drag only pans.
        if (this.hoveredPoint != null) {
            // Move the hovered point to the mouse position
            Coord2dDouble loc = ControlManager.getSystemCoordinate(vdef, new Point2D.Double(mouseEvent.getX(), mouseEvent.getY()), this.controlManager.getPathComponent().getReferenceCRS());
            // The coordinate object returned by insideSystemPoint is changed in place, with no
            // copy written into systemPoints.
            this.hoveredPoint.setX(loc.getX());
            this.hoveredPoint.setY(loc.getY());
        }
        // Clears the segment hover so the cursor does not show add-point during a drag.
        this.hoveredLine = null;
        // Blocks the popup on the release that ends a right-button pan drag.
        this.popupBlocked = true;

        // Pan
        if (SwingUtilities.isRightMouseButton(mouseEvent)) this.panDragger.mouseDragged(mouseEvent);
        else this.viewport.getComponent().repaint();
    }

    // Menu actions
    public final void actionPerformed(ActionEvent actionEvent) {
        // Stop Path keeps the pending guide-line end: the current mouse position becomes the last
        // point before control passes to the pan function.
        if (actionEvent.getSource() == this.stopMenuItem) {
            // It was drawing
            if (this.pathStarted && this.cursorPoint != null) this.systemPoints.add(this.cursorPoint);
            // Now, the measure is finished
            this.controlManager.setPanFunction();
        }
    }

}
