/*
 * Lets the user draw, edit and commit a closed fence polygon on the 2D map viewport, working as a
 * viewport function that is also an overlay and a mouse listener. activate() registers those roles
 * and loads the existing fence's vertices from the fence controller into systemPoints. The mouse
 * handlers then change that list: a click appends a vertex, a left press on an edge inserts one, a
 * right press on a vertex removes it, and a drag moves the hovered vertex. renderViewportOverlay()
 * redraws the list, a rubber band to the cursor, the vertex handles and an area label on every
 * repaint. deactivate() drapes the vertices onto the point cloud and stores them as the new fence
 * when there are at least three, then resets all state.
 */
package com.torvibex.orbitx.interactive.path3D.fence;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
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

public final class DrawFenceOn2DMap extends AbstractFunction implements I_ViewportOverlay,
        ActionListener,
        MouseListener,
        MouseMotionListener {
    
        /**
         * Source of the viewport, function group, fence component and fence controller that every
         * handler and the renderer read.
         */
        private ControlManager controlManager;
        private ViewportFunctionGroup functionGroup;
        private I_ViewportComponent viewport;
        private JMenuItem popupMenuItem;
        /**
         * getActiveCursor picks among these three. setActiveCursor replaces only defaultCursor.
         */
        private Cursor defaultCursor , pointCursor , addPointCursor;
        /**
         * Fence vertices in reference-CRS coordinates. Clicked points get z 0.0, because draping
         * onto the point cloud happens only when rendering and committing. The list object is kept
         * across edits, and edge insertion refills it in place.
         */
        private ArrayList<Coord3dDouble> systemPoints;
        /**
         * cursorPoint is the mouse position in system coordinates, rebuilt as a new object on
         * every mouse move. hoveredPoint is the vertex hit-tested under the cursor, and
         * mouseDragged moves it by setting its X and Y directly.
         */
        private Coord3dDouble cursorPoint, hoveredPoint;
        /**
         * Non-null while the cursor is over an edge. It is used only to show the add-point cursor
         * and is cleared during a drag.
         */
        private ArrayList<Coord3dDouble> hoveredLine;
        /**
         * pointAdded turns true on the first single click. Until then, a click clears the list
         * before appending, so a plain click on the map discards a loaded fence and starts a new
         * one. popupSuppressed blocks the default popup after a vertex removal or a drag, until
         * the next mouse move.
         */
        private boolean activated, pointAdded, popupSuppressed;
        /**
         * Set by a left press that inserted a vertex on an edge, and reset to null only by
         * mouseMoved. While it is set, mouseClicked ignores the click that follows the press, so
         * the same gesture does not also append a point.
         */
        private ArrayList<Coord3dDouble> insertedPoints;
        /**
         * Handles right-button panning across mousePressed, mouseDragged and mouseReleased.
         */
        private MouseDragMove panDragger;
        
        public DrawFenceOn2DMap(ControlManager controlManagerArg) throws Exception {
                this.controlManager = controlManagerArg;
                this.functionGroup = this.controlManager.getStandardFunctionGroup();
                this.viewport = this.controlManager.getViewportComponent();
                this.popupMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("interactive.path3d.fence.draw_2d_map.item.stop", "Stop Fence"));
                this.popupMenuItem.addActionListener(this);
                this.defaultCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
                this.pointCursor = new Cursor(Cursor.MOVE_CURSOR);
                // Custom cursor shown over an edge, falling back to the crosshair passed in.
                this.addPointCursor = CursorFactory.create("cursor_an_draw.gif", new Cursor(Cursor.CROSSHAIR_CURSOR), "Add point", 16);
                this.systemPoints = new ArrayList<Coord3dDouble>();
                this.cursorPoint = null;
                this.pointAdded = false;
                this.popupSuppressed = false;
                this.insertedPoints = null;
                // activated starts false by the field default; it becomes true only in activate().
                this.panDragger = new MouseDragMove(this.viewport);
        }
        
        public final ViewportFunctionGroup getGroup() {
                return this.functionGroup;
        }
        
        public final String getName() {
                return "Draw Fence";
        }
        
        public final String getDisplayName() {
                return getName();
        }
        
        public final Image getDisplayIcon() {
                return ControlManager.getConstructionCursorImageName();
        }
        
        public final void setEnabled(boolean argEnable) {
        }
        
        /**
         * A hovered vertex wins over a hovered edge, because a press on a vertex moves or removes
         * it rather than inserting a new one.
         */
        public final Cursor getActiveCursor() {
                if (this.hoveredPoint != null) {
                        return this.pointCursor;
                }
                else if (this.hoveredLine != null) {
                        return this.addPointCursor;
                }
                return this.defaultCursor;
        }
        
        public final void setActiveCursor(Cursor argCursor) {
                this.defaultCursor = argCursor;
        }
        
        /**
         * Returns false only between a vertex removal or drag and the next mouse move, so the
         * right press that removed a vertex does not also open the context menu.
         */
        public final boolean allowsDefaultPopup() {
                if (this.popupSuppressed) {
                        return false;
                }
                return true;
        }
        
        /**
         * Registers the overlay, the mouse listeners and the popup item, and replaces the point
         * list with the current fence's vertices. pointAdded is not set here, so a first single
         * click on empty map clears those vertices, while dragging, inserting or removing keeps
         * them.
         */
        public final void activate() {
                Message.print(DrawFenceOn2DMap.class.getSimpleName(), "Activate Function");
                this.activated = true;
                this.viewport.addOverlay(this);
                this.viewport.getComponent().addMouseListener(this);
                this.viewport.getComponent().addMouseMotionListener(this);
                // Placed first in the popup; its action appends the cursor position as a last
                // vertex and switches to the pan function.
                this.controlManager.getViewportFunctionManager2D().addPopupMenuItemFirstPlace(this.popupMenuItem);
                this.systemPoints = FenceController.getSystemPoints(this.controlManager.getFenceController().getFenceDataSet(), this.controlManager.getFenceComponent().getReferenceCRS());
                this.viewport.getComponent().repaint();
        }
        
        /**
         * Unhooks listeners and the popup item before committing, so no further mouse events
         * change the list while it is turned into the fence.
         */
        public final void deactivate() {
                Message.print(DrawFenceOn2DMap.class.getSimpleName(), "Deactivate Function");
                this.activated = false;
                this.viewport.removeOverlay(this);
                this.viewport.getComponent().removeMouseListener(this);
                this.viewport.getComponent().removeMouseMotionListener(this);
                this.controlManager.getViewportFunctionManager2D().removePopupMenuItem(this.popupMenuItem);
                close();
                // Fewer than three vertices cannot form an area. In that case the current fence is
                // left untouched, and the list is still cleared below, so that drawing is
                // discarded.
                if (this.systemPoints.size() >= 3) {
                        DataSet sourceDataSet = this.controlManager.getFenceComponent().getPointCloudDataSet();
                        String referenceCRS = this.controlManager.getFenceComponent().getReferenceCRS();
                        double backFenceZ = this.controlManager.getFenceComponent().getExtraZValue();
                        
                        SPath contourPath = new SPath(CoordinateModel.CM_3D);
                        for (int i = 0; i < this.systemPoints.size(); i++) {
                                // Each vertex gets its 3D coordinate from
                                // ControlManager.getDrapedCoordinate, using the point cloud data
                                // set and the fence component's extra Z value, before it becomes
                                // part of the contour.
                                Coord3dDouble drapedCoordinate = ControlManager.getDrapedCoordinate(
                                        sourceDataSet,
                                        backFenceZ,
                                        this.systemPoints.get(i),
                                        referenceCRS
                                );
                                if (i == 0) {
                                        contourPath.moveTo(drapedCoordinate);
                                }
                                else {
                                        contourPath.lineTo(drapedCoordinate);
                                }
                        }
                        // Closing the contour makes the last vertex connect back to the first,
                        // which the SpatialArea stored below relies on.
                        contourPath.close();
                        
                        SpatialArea spatialArea = new SpatialArea(contourPath);
                        this.controlManager.getFenceController().setFenceWithSpatialObject(spatialArea, referenceCRS);
                        // Listeners are told only when a new fence was actually stored.
                        this.controlManager.getFenceComponent().informFenceListener(true);
                }
                this.systemPoints.clear();
                this.cursorPoint = null;
                this.pointAdded = false;
                // Resets the fence component's toggle buttons with the 2D-map combination of
                // flags, and then updates the draw-on-2D-map toggle state.
                this.controlManager.getFenceComponent().clearAllToggleButtons(
                        true ,
                        false ,
                        false ,
                        false
                );
                this.controlManager.getFenceComponent().setToggleButtonDrawOn2DMap();
                this.viewport.getComponent().repaint();
        }
        
        public final boolean isActivated() {
                return this.activated;
        }
        
        /**
         * Paints nothing unless this is the function group's active function. The same check gates
         * every mouse handler except mouseReleased.
         */
        public final void renderViewportOverlay(Graphics2D argG, ViewDefinition argViewDefinition, TreeMap argLayerList) {
                if (!this.functionGroup.getManager().isActiveFunction(DrawFenceOn2DMap.this)) {
                        return;
                }
                Graphics2D g = argG;
                ViewDefinition viewDefinition = argViewDefinition;
                // Color, stroke, composite and hints are saved here and restored in the finally
                // block, so the overlay leaves the shared Graphics2D unchanged even when drawing
                // fails.
                Composite saveComposite = g.getComposite();
                RenderingHints saveRenderingHints = g.getRenderingHints();
                Color saveColor = g.getColor();
                Stroke saveStroke = g.getStroke();
                g.setColor(ControlManager.getColor());
                g.setStroke(new BasicStroke(ControlManager.getStroke()));
                g.setComposite(
                        AlphaComposite.getInstance(
                                AlphaComposite.SRC_OVER,
                                ControlManager.getComposite()
                        )
                );
                g.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON
                );
                
                // Becomes true once the path has at least three corners: three vertices, or two
                // vertices plus the cursor. Only then is the path closed and an area label drawn.
                boolean closePath = false;
                String metricCRS = null;
                try {
                        DataSet sourceDataSet = DrawFenceOn2DMap.this.controlManager.getFenceComponent().getPointCloudDataSet();
                        String referenceCRS = DrawFenceOn2DMap.this.controlManager.getFenceComponent().getReferenceCRS();
                        double backFenceZ = DrawFenceOn2DMap.this.controlManager.getFenceComponent().getExtraZValue();
                        SpatialBounds sourceDataSetBounds = sourceDataSet.getBounds();
                        // The area is measured in a metric CRS centred on the point cloud bounds,
                        // so the label is in metric units rather than reference CRS units. That
                        // local CRS is dropped in the finally block.
                        metricCRS = LocalGeoGraphicPlane.createMetricCRS(referenceCRS , sourceDataSetBounds.getCenter3D());
                        SPath spath = new SPath(CoordinateModel.CM_3D);
                        // For each vertex, appends its draped coordinate to spath and draws a
                        // screen-space edge to the next vertex. The last vertex gets no outgoing
                        // edge here, because the closing edge is drawn below.
                        for (int i = 0; i < DrawFenceOn2DMap.this.systemPoints.size(); i++) {
                                Coord3dDouble sp = DrawFenceOn2DMap.this.systemPoints.get(i);
                                Coord2dDouble originRP = ControlManager.getRenderCoordinate(viewDefinition, sp, referenceCRS);
                                int x1 = (int)originRP.getX();
                                int y1 = (int)originRP.getY();
                                Coord3dDouble drapedCoordinate = ControlManager.getDrapedCoordinate(
                                        sourceDataSet,
                                        backFenceZ,
                                        sp,
                                        referenceCRS
                                );
                                if (i == 0) {
                                        spath.moveTo(drapedCoordinate);
                                }
                                else {
                                        // Reaching index 2 means a third vertex exists. For
                                        // example, with 3 vertices spath gets moveTo plus two
                                        // lineTo calls and is later closed into a triangle.
                                        if (i == 2) {
                                                closePath = true;
                                        }
                                        spath.lineTo(drapedCoordinate);
                                }
                                if (i < DrawFenceOn2DMap.this.systemPoints.size() - 1) {
                                        Coord3dDouble sp2 = DrawFenceOn2DMap.this.systemPoints.get(i+1);
                                        Coord2dDouble targetRP = ControlManager.getRenderCoordinate(viewDefinition, sp2, referenceCRS);
                                        int x2 = (int)targetRP.getX();
                                        int y2 = (int)targetRP.getY();
                                        DrawGraphicsUtil.drawConnectionLineXY(
                                                g ,
                                                x1 , y1 , x2 , y2 ,
                                                ControlManager.getColor() ,
                                                ControlManager.getComposite() ,
                                                ControlManager.getStroke()
                                        );
                                }
                        }
                        // Rubber band after the user has clicked: draws first vertex to cursor and
                        // cursor to last vertex, and appends the draped cursor to spath. The area
                        // label therefore previews the polygon as it would be with the cursor
                        // added; with 2 vertices this previews a triangle.
                        if (DrawFenceOn2DMap.this.pointAdded && DrawFenceOn2DMap.this.cursorPoint != null && DrawFenceOn2DMap.this.systemPoints.size() > 0) {
                                Coord3dDouble sp = DrawFenceOn2DMap.this.systemPoints.get(0);
                                Coord2dDouble originRP = ControlManager.getRenderCoordinate(viewDefinition, sp, referenceCRS);
                                int x1 = (int)originRP.getX();
                                int y1 = (int)originRP.getY();
                                sp = DrawFenceOn2DMap.this.systemPoints.get(DrawFenceOn2DMap.this.systemPoints.size() - 1);
                                Coord2dDouble targetRP = ControlManager.getRenderCoordinate(viewDefinition, sp, referenceCRS);
                                int x3 = (int)targetRP.getX();
                                int y3 = (targetRP.getY() != 0) ? (int)targetRP.getY() : 0;
                                targetRP = ControlManager.getRenderCoordinate(viewDefinition, DrawFenceOn2DMap.this.cursorPoint, referenceCRS);
                                int x2 = (int)targetRP.getX();
                                int y2 = (int)targetRP.getY();
                                DrawGraphicsUtil.drawConnectionLineXY(
                                        g ,
                                        x1 , y1 , x2 , y2 ,
                                        ControlManager.getColor() ,
                                        ControlManager.getComposite() ,
                                        ControlManager.getStroke()
                                );
                                DrawGraphicsUtil.drawConnectionLineXY(
                                        g ,
                                        x2 , y2 , x3 , y3 ,
                                        ControlManager.getColor() ,
                                        ControlManager.getComposite() ,
                                        ControlManager.getStroke()
                                );
                                Coord3dDouble drapedCoordinate = ControlManager.getDrapedCoordinate(
                                        sourceDataSet,
                                        backFenceZ,
                                        DrawFenceOn2DMap.this.cursorPoint,
                                        referenceCRS
                                );
                                // Two vertices plus the cursor make three corners. With one vertex
                                // the path stays open and no area is shown.
                                if (DrawFenceOn2DMap.this.systemPoints.size() >= 2) {
                                        closePath = true;
                                }
                                spath.lineTo(drapedCoordinate);
                        }
                        else if (DrawFenceOn2DMap.this.systemPoints.size() > 0) {
                                Coord3dDouble sp = DrawFenceOn2DMap.this.systemPoints.get(0);
                                Coord2dDouble originRP = ControlManager.getRenderCoordinate(viewDefinition, sp, referenceCRS);
                                int x1 = (int)originRP.getX();
                                int y1 = (int)originRP.getY();
                                sp = DrawFenceOn2DMap.this.systemPoints.get(DrawFenceOn2DMap.this.systemPoints.size() - 1);
                                Coord2dDouble targetRP = ControlManager.getRenderCoordinate(viewDefinition, sp, referenceCRS);
                                int x2 = (int)targetRP.getX();
                                int y2 = (int)targetRP.getY();
                                DrawGraphicsUtil.drawConnectionLineXY(
                                        g ,
                                        x1 , y1 , x2 , y2 ,
                                        ControlManager.getColor() ,
                                        ControlManager.getComposite() ,
                                        ControlManager.getStroke()
                                );
                        }
                        if (closePath) {
                                spath.close();
                        }
                        // Handles are drawn after all lines so they sit on top of the edges.
                        for (int i = 0; i < DrawFenceOn2DMap.this.systemPoints.size(); i++) {
                                Coord3dDouble sp = DrawFenceOn2DMap.this.systemPoints.get(i);
                                Coord2dDouble originRP = ControlManager.getRenderCoordinate(viewDefinition, sp, referenceCRS);
                                int x1 = (int)originRP.getX();
                                int y1 = (int)originRP.getY();
                                DrawGraphicsUtil.drawHandleOverlayImage(g , x1 , y1 , ControlManager.getImage() , ControlManager.getComposite());
                        }
                        if (closePath) {
                        // Compute the area of the fence and display it in the center of the path
                                SPath metricPath = ControlManager.contourTo(spath , referenceCRS , metricCRS);
                                double fenceArea = UnitManager.getUnitValue_2(metricPath , null , 0.0 , null);
                                String fenceAreaString = UnitManager.formatUnitValue(
                                        fenceArea ,
                                        5 ,
                                        true , true ,
                                        "2" ,
                                        null
                                );
                                // The label sits at the centre of spath's 2D bounding box in
                                // reference-CRS coordinates, converted to screen. For a concave
                                // fence this point can lie outside the polygon.
                                double centerX = spath.getBounds2D().getCenterX();
                                double centerY = spath.getBounds2D().getCenterY();
                                Coord2dDouble systemXY = new Coord2dDouble(centerX , centerY);
                                Coord2dDouble originRP = ControlManager.getRenderCoordinate(viewDefinition, systemXY, referenceCRS);
                                int x1 = (int)originRP.getX();
                                int y1 = (int)originRP.getY();
                                DrawGraphicsUtil.drawText(g , x1 , y1 , fenceAreaString , ControlManager.getColor());
                        }
                }
                catch (Exception ex) {
                        // Any failure in lookup, conversion or drawing is logged and swallowed.
                        // The overlay may then be partly drawn, and the viewport repaint is not
                        // interrupted.
                        Message.printError(DrawFenceOn2DMap.class.getSimpleName(), ex , "Error while render");
                }
                finally {
                        g.setComposite(saveComposite);
                        g.setRenderingHints(saveRenderingHints);
                        g.setColor(saveColor);
                        g.setStroke(saveStroke);
                        // The metric CRS is created on every repaint and dropped here even after
                        // an error, so these CRSs do not pile up.
                        if (metricCRS != null) {
                                try {
                                        LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), true);
                                }
                                catch (Exception ex) {
                                        Message.printError(DrawFenceOn2DMap.class.getSimpleName(), ex , "Error while render");
                                }
                        }
                }
        }
        
        /**
         * Left clicks only. A click that follows an edge insertion is ignored. The first click
         * after activation or deactivation starts a fresh list.
         */
        public final void mouseClicked(MouseEvent argME) {
                if (!this.functionGroup.getManager().isActiveFunction(DrawFenceOn2DMap.this)) {
                        return;
                }
                if (!SwingUtilities.isLeftMouseButton(argME)) {
                        return;
                }
                if (this.insertedPoints != null) {
                        return;
                }
                if (!this.pointAdded) {
                        this.systemPoints.clear();
                }
                // Swing reports a double click as a click with count 1, which appends a point,
                // then one with count 2. With at least three vertices, the second switches to the
                // pan function. Otherwise it adds nothing more.
                if (argME.getClickCount() == 2) {
                        if (this.systemPoints.size() >= 3) {
                                this.controlManager.setPanFunction();
                        }
                }
                else {
                        MouseEvent evt = argME;
                        // Screen pixel to reference-CRS coordinate. The stored vertex has z 0.0
                        // and is draped only later.
                        Coord2dDouble newPoint = ControlManager.getSystemCoordinate(this.viewport.getViewDefinition() , new Point2D.Double(evt.getX() , evt.getY()), this.controlManager.getFenceComponent().getReferenceCRS());
                        Message.print(DrawFenceOn2DMap.class.getSimpleName() , "Add system point : " + newPoint);
                        this.systemPoints.add(new Coord3dDouble(newPoint.getX() , newPoint.getY() , 0.0));
                        this.pointAdded = true;
                }
                this.viewport.getComponent().repaint();
        }
        
        public final void mouseEntered(MouseEvent argME) {
        }
        
        public final void mouseExited(MouseEvent argME) {
        }
        
        /**
         * Ends a right-button pan. Unlike the other handlers, it does not check that this function
         * is active.
         */
        public final void mouseReleased(MouseEvent argME) {
                if (SwingUtilities.isRightMouseButton(argME)) {
                        MouseDragMove.mouseReleasedPan(this.panDragger, this.viewport, argME);
                        return;
                }
        }
        
        /**
         * Returns early on the second press of a double click, so that press neither removes nor
         * inserts a vertex.
         */
        public final void mousePressed(MouseEvent argME) {
                if (!this.functionGroup.getManager().isActiveFunction(DrawFenceOn2DMap.this)) {
                        return;
                }
                if (argME.getClickCount() == 2) {
                        return;
                }
                ViewDefinition viewDefinition = this.viewport.getViewDefinition();
                if (SwingUtilities.isRightMouseButton(argME)) {
                        // Every right press starts a possible pan, even one that removes a vertex.
                        this.panDragger.mousePressed(argME);
                        // With a hovered vertex, a right press removes the first vertex whose
                        // screen hit area contains the mouse. It then returns, without touching
                        // edge insertion.
                        if (this.systemPoints.size() > 0 && this.hoveredPoint != null) {
                                for (int i = 0; i < this.systemPoints.size(); i++) {
                                        Coord3dDouble sp = this.systemPoints.get(i);
                                        boolean insidePoint = ControlManager.insideSystemPoint(viewDefinition, sp, argME, this.controlManager.getFenceComponent().getReferenceCRS());
                                        if (insidePoint) {
                                                Message.print(DrawFenceOn2DMap.class.getSimpleName() , "Remove system point");
                                                this.systemPoints.remove(i);
                                                // Keeps the default popup from opening for the same
                                                // right press.
                                                this.popupSuppressed = true;
                                                this.hoveredPoint = null;
                                                this.viewport.getComponent().repaint();
                                                break;
                                        }
                                }
                                return;
                        }
                }
                else if (SwingUtilities.isLeftMouseButton(argME) && this.hoveredPoint == null) {
                        String referenceCRS = this.controlManager.getFenceComponent().getReferenceCRS();
                        this.insertedPoints = ControlManager.insideSystemLine(viewDefinition, true, this.systemPoints, argME, referenceCRS);
                        if (this.insertedPoints != null) {
                                Message.print(DrawFenceOn2DMap.class.getSimpleName() , "Add new point to the list");
                                // The inserted list is copied into the existing systemPoints
                                // object rather than replacing it.
                                this.systemPoints.clear();
                                for (int i = 0; i < this.insertedPoints.size(); i++) {
                                        this.systemPoints.add(this.insertedPoints.get(i));
                                }
                                this.viewport.getComponent().repaint();
                        }
                }
        }
        
        /**
         * Runs on every move: updates the cursor point used by the rubber band, recomputes which
         * vertex or edge is hovered, and repaints so the preview follows the mouse.
         */
        public final void mouseMoved(MouseEvent argME) {
                if (!this.functionGroup.getManager().isActiveFunction(DrawFenceOn2DMap.this)) {
                        return;
                }
                ViewDefinition viewDefinition = this.viewport.getViewDefinition();
                Point2D.Double pjXY = new Point2D.Double(argME.getX() , argME.getY());
                String referenceCRS = this.controlManager.getFenceComponent().getReferenceCRS();
                Coord2dDouble newPoint = ControlManager.getSystemCoordinate(viewDefinition, pjXY, referenceCRS);
                this.cursorPoint = new Coord3dDouble(newPoint.getX() , newPoint.getY() , 0.0);
                this.hoveredPoint = ControlManager.insideSystemPoint(viewDefinition, this.systemPoints, argME, referenceCRS);
                this.hoveredLine = ControlManager.insideSystemLine(viewDefinition, true, this.systemPoints, argME, referenceCRS);
                this.popupSuppressed = false;
                
                // Ends the insert gesture, so later clicks append points again.
                this.insertedPoints = null;
                this.viewport.getComponent().repaint();
        }
        
        /**
         * When a vertex is hovered, a drag moves it to the mouse position in system coordinates.
         * Because a right press on a vertex removes it and clears hoveredPoint, only left drags
         * move vertices.
         */
        public final void mouseDragged(MouseEvent argME) {
                if (!this.functionGroup.getManager().isActiveFunction(DrawFenceOn2DMap.this)) {
                        return;
                }
                ViewDefinition viewDefinition = this.viewport.getViewDefinition();
                if (this.hoveredPoint != null) {
                        Point2D.Double pjXY = new Point2D.Double(argME.getX() , argME.getY());
                        Coord2dDouble newPoint = ControlManager.getSystemCoordinate(viewDefinition, pjXY, this.controlManager.getFenceComponent().getReferenceCRS());
                        this.hoveredPoint.setX(newPoint.getX());
                        this.hoveredPoint.setY(newPoint.getY());
                }
                // Clearing the edge hover keeps the add-point cursor off during a drag.
                // Suppressing the popup keeps a right-drag pan from ending in a context menu.
                this.hoveredLine = null;
                this.popupSuppressed = true;
                // Right drags pan and return without the repaint below.
                if (SwingUtilities.isRightMouseButton(argME)) {
                        this.panDragger.mouseDragged(argME);
                        return;
                }
                this.viewport.getComponent().repaint();
        }
        
        /**
         * The Stop Fence popup item adds the current cursor position as a final vertex when the
         * user has clicked before, then hands over to the pan function. The cursorPoint object is
         * stored directly, which is why mouseMoved always builds a new one.
         */
        public final void actionPerformed(ActionEvent argAE) {
                if (argAE.getSource() == this.popupMenuItem) {
                        if (this.pointAdded && this.cursorPoint != null) {
                                this.systemPoints.add(this.cursorPoint);
                        }
                        this.controlManager.setPanFunction();
                }
        }
        
}
