package com.torvibex.app.ext.blurring.function;

import com.torvibex.app.ext.blurring.control.ControlCenter;
import com.torvibex.app.ext.blurring.manager.BlurringManager;
import com.torvibex.app.ext.blurring.objects.BlurRegion;
import com.torvibex.app.ext.blurring.objects.BlurViewer;
import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.image.ImageViewer;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.util.MouseDragMove;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * This class creates a function for the panoramic image viewer, available via
 * the Viewport Function Manager. The function is invoked when the user
 * activates the associated toolbar-action, and deactivated when the user
 * activates a different function in the function manager.
 *
 * The function displays proper mouse cursors and handles mouse-interaction for
 * the purpose of creating, selecting, moving and resizing the blur regions.
 */
public final class ImageFunction extends AbstractFunction implements ViewportFunction,
                                                                        ToolAction.Listener,
                                                                        MouseListener,
                                                                        MouseMotionListener {
        /** The name of this function. */
        public static final String NAME = "Image";

        /** The parent blur function. */
        private BlurFunction blurFunction;

        /** The main panel containing the photo-viewer. */
        private BlurViewer blurViewer;

        /** The image-viewer that displays the photo itself. */
        private ImageViewer imageViewer;

        /** The viewer of the main panel. */
        private Viewer viewer;

        /** The cursor to show when this function is active. */
        private Cursor activeCursor;

        /** The action to invoke this function. */
        private ToolAction action;

        /** Handles drag-move (pan). */
        private MouseDragMove dragMove;

        /** The crosshair cursor to use outside of the blur-regions. */
        private Cursor crosshairCursor;

        /** The default cursor to use. */
        private Cursor defaultCursor;

        /** The cursor to use when resizing existing vertices. */
        private Cursor resizeCursor;

        /** The cursor to use when moving an existing blur-region. */
        private Cursor moveCursor;

        /** The cursor for hotspot hovering. */
        private Cursor handCursor;

        /** The mouse press x coordinate. */
        private int pressX;

        /** The mouse press y coordinate. */
        private int pressY;

        /**
         * Main constructor. creates a new function for the specified viewer and
         * sets the default cursor to use (crosshair cursor).
         *
         * @param blurFunction The parent function.
         * @param blurViewer The main panel containing the photo-viewer.
         */
        public ImageFunction(final BlurFunction blurFunction,
                             final BlurViewer blurViewer) {
                // The image viewer and viewer are looked up once here, so this function stays
                // bound to the components the blur viewer held at construction.
                this.blurFunction = blurFunction;
                this.blurViewer = blurViewer;
                this.imageViewer = this.blurViewer.getImageViewer();
                this.viewer = this.blurViewer.getViewer();

                // crosshair cursor
                this.crosshairCursor =
                        new Cursor(Cursor.CROSSHAIR_CURSOR);

                // default cursor
                defaultCursor =
                        new Cursor(Cursor.DEFAULT_CURSOR);

                // cursor when on a vertex of a blur-region
                resizeCursor = CursorFactory.create(
                        "cursor_an_move_vertex_handle.gif",
                        new Cursor(Cursor.DEFAULT_CURSOR), "Blur Resize");

                // cursor when on a movable blur-region
                moveCursor = new Cursor(Cursor.MOVE_CURSOR);

                // cursor for hotspot hovering
                handCursor = new Cursor(Cursor.HAND_CURSOR);

                // set the active cursor
                activeCursor = crosshairCursor;

                // create the function and toolbar actions
                action =
                        ToolActionFactory.create("",
                            "function.image.activate",
                            this);

                // instantiate the drag-move handler
                dragMove = new MouseDragMove((I_ViewportComponent) imageViewer.getViewComponent());
        }

        /** {@inheritDoc} */
        public final ToolAction getAction() {
                return action;
        }

        /** {@inheritDoc} */
        public final ViewportFunctionGroup getGroup() {
                return imageViewer.getStandardFunctionGroup();
        }

        /** {@inheritDoc} */
        public final String getName() {
                return NAME;
        }

        /** {@inheritDoc} */
        public final String getDisplayName() {
                return action.getLabel();
        }

        /** {@inheritDoc} */
        public final Image getDisplayIcon() {
                return getDisplayIcon(action);
        }

        /** {@inheritDoc} */
        public final void addToToolBar(final JToolBar toolBar) {
                toolBar.add(action.createButton());
        }

        /** {@inheritDoc} */
        public final void addToPopup(final JPopupMenu popup) {
                imageViewer.addToPopupMenu(popup);
        }

        /** {@inheritDoc} */
        public final void setEnabled(final boolean enabled) {
                action.setEnabled(enabled);
        }

        /**
         * Sets the cursor this function should use.
         *
         * @param cursor the cursor to use.
         */
        public final void setActiveCursor(final Cursor cursor) {
                // mouseDragged compares activeCursor with resizeCursor by identity, so any other
                // cursor set here makes drags move regions instead of resizing them. mouseMoved
                // overwrites this value on the next mouse move.
                this.activeCursor = cursor;
        }

        /**
         * Get the cursor this function should use.
         *
         * @return The cursor
         */
        public final Cursor getActiveCursor() {
                return this.activeCursor;
        }

        /** {@inheritDoc} */
        public final void close() {
                // nothing to do
        }

        /** {@inheritDoc} */
        @Override
        public final void activate() {
                super.activate();
                // AWT keeps one registration per add call, so activate and deactivate must
                // alternate or every event is delivered twice.
                imageViewer.getComponent().addMouseListener(this);
                imageViewer.getComponent().addMouseMotionListener(this);
        }

        /** {@inheritDoc} */
        public final void deactivate() {
                // Only the listeners are removed; the cursor, the selection and any region being
                // drawn stay as they are.
                imageViewer.getComponent().removeMouseListener(this);
                imageViewer.getComponent().removeMouseMotionListener(this);
        }

        /** {@inheritDoc} */
        public final void actionPerformed(final ToolAction actor) {
                // activate the function using action
                if (actor == action) {
                        // Other actions reporting to this listener are ignored.
                        imageViewer.getViewportFunctionManager().setActiveFunction(this);
                }
        }

        /**
         * Get the control-center for the related object (blur-function).
         *
         * @return The related control-center.
         */
        private ControlCenter getControlCenter() {
                return (blurFunction.getBlurringManager().getControlCenter());
        }

    /**
     * Find the display hotspot at the current mouse position.
     *
     * @param mouseX X-coordinate in the viewer.
     * @param mouseY Y-coordinate in the viewer.
     * @return the hotspot or null if not found.
     */
    private DisplayHotspot findHotspot(final int mouseX,
                                       final int mouseY) {
        // get the hotspot list
        DisplayHotspotList displayHotspotList =
                blurFunction.getDisplayHotspotList();

        // no hotspot list available
        if (displayHotspotList == null) {
                return null;
        }

        // find the hotspot at the position
        DisplayHotspot hotspot = displayHotspotList.find(mouseX, mouseY);
        if (hotspot != null) {
            return hotspot;
        } else {
            return null;
        }
    }

        /**
         * Transform a rectangle from render to photo coordinate.
         *
         * @param viewDefinition The view-definition.
         * @param localRectangle The rectangle to transform.
         * @param localSizeY The height in local coordinate.
         * @return The rectangle in photo coordinate.
         */
        private static Rectangle toViewRectangle(final ViewDefinition viewDefinition,
                final Rectangle localRectangle,
                final int localSizeY) {
                // transform top-left corner
                double cx1 = localRectangle.getMinX();
                double cy1 = localRectangle.getMinY();
                // Only two diagonal corners are transformed, so the result spans the transformed
                // area only when the transform keeps rectangles axis-aligned.
                Point2D.Double p0 = new Point2D.Double(cx1, cy1);
                viewDefinition
                        .getWorkSet()
                        .getRenderToSystemTransform()
                        .transform(p0, p0);
                // transform bottom right corner
                double cx2 = localRectangle.getMaxX();
                double cy2 = localRectangle.getMaxY();
                Point2D.Double p1 = new Point2D.Double(cx2, cy2);
                viewDefinition
                        .getWorkSet()
                        .getRenderToSystemTransform()
                        .transform(p1, p1);
                // create the rectangle
                final int x1 = (int) p0.x;
                // Photo y runs against system y, so each corner is flipped against localSizeY and
                // then truncated toward zero. Example: localSizeY 1000 and a corner at system y
                // 800 give photo y 200.
                final int y1 = (int) (localSizeY - p0.y);
                final int x2 = (int) p1.x;
                final int y2 = (int) (localSizeY - p1.y);
                return new Rectangle(x1, y1, x2 - x1, y2 - y1);
        }

        /**
         * Transform a view point to system coordinate.
         *
         * @param p The point to transform.
         * @param viewDefinition The view-definition.
         * @return The point in system coordinate.
         */
        private static Point toSystemPoint(final Point p,
                final ViewDefinition viewDefinition) {
                // transform the point
                double cx1 = p.x;
                double cy1 = p.y;
                // Unlike toViewRectangle, y is not flipped here. The point keeps system
                // orientation so that mouseMoved can map it back with the system-to-render
                // transform.
                Point2D.Double p0 = new Point2D.Double(cx1, cy1);
                viewDefinition
                        .getWorkSet()
                        .getRenderToSystemTransform()
                        .transform(p0, p0);
                // create the point
                final int x = (int) p0.x;
                final int y = (int) p0.y;
                return new Point(x, y);
        }

        /**
         * Update the new blur region if it is needed.
         *
         * @param viewDefinition The view-definition.
         * @param rectangle The rectangle to use for creating the new region.
         * @param origPressedPoint The first user-selected point.
         * @param localSizeY The height in local coordinate.
         *
         * @throws Exception Unable to update the region.
         */
        private void updateNewBlurRegion(final ViewDefinition viewDefinition,
                final Rectangle rectangle,
                final Point origPressedPoint,
                final int localSizeY)
                throws Exception {
                // recover the panorama photo data
                PanoramaPhotoData panoramaPhotoData =
                    blurViewer.getPanoramaPhotoData();
                // Without photo data or a blur type this returns quietly. Callers get no error,
                // and no region is created or changed.
                if (panoramaPhotoData == null) {
                        return;
                }

                // recover current blur type
                String blurType = getControlCenter().getType();
                if (blurType == null) {
                        return;
                }

                // get the photo instance
                PhotoImage panoImage = panoramaPhotoData.getPanoImage();

                // get the projection
                PhotoProjection projection = panoImage.getProjection();

                // transform the rectangle to flat rectangle
                Rectangle viewRectangle =
                    ImageFunction.toViewRectangle(viewDefinition, rectangle,
                    localSizeY);

                // get the 'view' polygon
                final int vrHalfWidth = panoImage.getWidth() / 2;
                // This is half the panorama width in pixels, by integer division: an 8001-pixel
                // image gives 4000.
                Polygon viewerPolygon =
                        BlurringManager
                        .getViewerPolygon(viewer
                                .getViewComponent()
                                .getDisplayViewProjection(),
                                projection, viewRectangle, vrHalfWidth);

                // check the blur region
                BlurRegion newBlurRegion =
                    blurFunction.getBlurringManager().getNewBlurRegion(viewer);

                // we need to create a new blur region
                if (newBlurRegion == null) {
                        // create a new blur region
                        final int id = blurViewer.getNextId(blurType);
                        final String description =
                                blurViewer.getManualDescription(blurType);
                        final int labelType =
                                blurViewer.getBlurringType(blurType);
                        // The first call creates the region in drawing state and records the press
                        // point twice. It is kept as given, in view pixels, and in system
                        // coordinates, which mouseMoved later converts back to the current view.
                        newBlurRegion = new BlurRegion(viewer, blurType, id,
                                             description, true,
                                             labelType,
                                             viewRectangle);

                        // set the system-point
                        blurFunction.getBlurringManager().
                                setFirstPressedNewPoint(origPressedPoint);
                        final Point sysPressedPoint =
                                ImageFunction.toSystemPoint(origPressedPoint,
                                viewDefinition);
                        blurFunction.getBlurringManager().
                                setFirstPressedNewPointOnPhoto(sysPressedPoint);

                        // set the viewer polygon
                        newBlurRegion.setViewerPolygon(viewerPolygon);

                        // set the new blur-region
                        blurFunction.getBlurringManager().
                                setNewBlurRegion(newBlurRegion);
                } else {
                        // just update the region
                        if (origPressedPoint != null) {
                            // The stored first point is updated in place with setLocation. A null
                            // point, as mouseMoved sends, leaves both stored points unchanged.
                            blurFunction.getBlurringManager().
                                    getFirstPressedNewPoint().
                            setLocation(origPressedPoint);
                            final Point sysPressedPoint =
                                    ImageFunction.toSystemPoint(origPressedPoint,
                                    viewDefinition);
                            blurFunction.getBlurringManager().
                                    setFirstPressedNewPointOnPhoto(sysPressedPoint);
                        }

                        // update the rectangle
                        newBlurRegion.setPhotoRectangle(viewRectangle);

                        // update the viewer polygon
                        newBlurRegion.setViewerPolygon(viewerPolygon);
                }
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseClicked(final MouseEvent mouseEvent) {
                // All click handling sits in one try, so a failure is logged and the click dropped
                // instead of the exception escaping into the event dispatch.
                try {
                        // check that it is a right mouse button
                        if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                                // clear old actions
                                blurFunction.getBlurringManager().clearNewBlurRegion();
                                // A right click cancels both a region being drawn and the
                                // selection. It returns before the hotspot lookup, so a right
                                // click on a hotspot never reaches its handler.
                                blurFunction.setSelectedBlurRegion(null);

                                // refresh the blur spots on the photos
                                blurFunction.getBlurringManager().renderViewers();

                                return;
                        }

                        // check for the hotspot
                        DisplayHotspot hotspot =
                                findHotspot(mouseEvent.getX(), mouseEvent.getY());
                        // A click on a hotspot also cancels drawing and selection. The view is
                        // rendered before the handler is consulted, even when there is no handler
                        // or it declines the click.
                        if (hotspot != null) {
                                blurFunction.getBlurringManager().clearNewBlurRegion();
                                blurFunction.setSelectedBlurRegion(null);

                                // refresh the blur spots on the photos
                                blurFunction.getBlurringManager().renderViewers();

                                // check the handler for advanced handling
                                if (hotspot.getHandler() == null) {
                                    return;
                                }

                                // check the handler
                                if (!hotspot.getHandler().acceptsClick(hotspot, mouseEvent)) {
                                    return;
                                }

                                // invoke the handler
                                hotspot.getHandler().doClick(hotspot, mouseEvent);

                                return;
                        }

                        // get view and spatial bounds
                        ViewDefinition viewDefinition = getViewDefinition();
                        // Without a view or bounds the click does nothing more, and no render
                        // takes place.
                        if (viewDefinition == null) {
                            return;
                        }
                        SpatialBounds spatialBounds =
                                blurFunction.getSpatialBounds();

                        if (spatialBounds == null) {
                            return;
                        }

                        // get the size in local coordinate
                        final int localSizeY = (int) spatialBounds.getSizeY();

                        // check if the current point is in a blur-region
                        BlurRegion blurRegion = findBlurRegionAt(viewDefinition,
                                viewer,
                                mouseEvent.getPoint(), localSizeY);

                        // update blur-regions
                        if (mouseEvent.isControlDown()) {
                                // we need to check if we are selecting a
                                // blur-region
                                blurFunction.setSelectedBlurRegion(blurRegion);

                                // check that we are not already editing it
                                BlurRegion editBlurRegion =
                                        blurFunction.getBlurringManager()
                                        .getEditBlurRegion(viewer);
                                // A ctrl-click selects the region under the mouse, or clears the
                                // selection when there is none. If that same region was in edit
                                // mode, edit mode is dropped; for any other region it is kept.
                                if (editBlurRegion != null
                                        && BlurringManager
                                        .sameBlurRegions(editBlurRegion,
                                                blurRegion)) {
                                        blurFunction.getBlurringManager()
                                                .clearEditBlurRegion();
                                }
                        } else {
                                // check if we already have a selected
                                if (blurRegion != null) {
                                        // A plain click on an existing region selects it and
                                        // discards any region still being drawn.
                                        blurFunction.getBlurringManager()
                                                .clearNewBlurRegion();
                                        blurFunction.setSelectedBlurRegion(null);
                                        blurFunction.setSelectedBlurRegion(blurRegion);
                                } else {
                                        // check that there is no blurrings
                                        // in creation mode
                                        BlurRegion newBlurRegion = blurFunction
                                                .getBlurringManager()
                                                        .getNewBlurRegion(viewer);
                                        // If no region is being drawn, this click starts one. If
                                        // one is already being drawn, the else branch commits it.
                                        // In two-click mode the first click therefore fixes one
                                        // corner and the second click finishes the region.
                                        if (newBlurRegion == null) {
                                                try {
                                                        // check if we are
                                                        // using the single
                                                        // click
                                                        if (this.blurFunction.getControlCenter().singleClick()) {
                                                                // Single-click mode builds a region of fixed size
                                                                // centered on the mouse, commits it and clears the
                                                                // drawing state, all in one click.
                                                                this.blurFunction.setSelectedBlurRegion(null);
                                                                // create a
                                                                // rectangle
                                                                // of the
                                                                // single
                                                                // click
                                                                // default
                                                                // size
                                                                final int x1 =
                                                                        mouseEvent.getX();
                                                                final int y1 =
                                                                        mouseEvent.getY();

                                                                // recover the
                                                                // panorama
                                                                // photo data
                                                                PanoramaPhotoData panoramaPhotoData =
                                                                        blurViewer.getPanoramaPhotoData();
                                                                // addNewBlurRegion below runs whether or not this
                                                                // block set a new region. Without photo data or a
                                                                // blur type, nothing is built here.
                                                                if (panoramaPhotoData != null) {
                                                                        String blurType = getControlCenter().getType();
                                                                        if (blurType != null) {
                                                                                // The single-click size is in system units. Dividing
                                                                                // by the render-to-system scale turns it into view
                                                                                // pixels, truncated to int. Example: width 40 and
                                                                                // scale 0.5 give dx 80, so the rectangle starts 40
                                                                                // pixels left of the click.
                                                                                final double scale =
                                                                                        viewDefinition.getWorkSet().getRenderToSystemScale();
                                                                                final int dx =
                                                                                        (int)(getControlCenter().getSingleClickWidth() / scale);
                                                                                final int dy =
                                                                                        (int)(getControlCenter().getSingleClickHeight() / scale);
                                                                                final int x2 =
                                                                                        x1 - dx / 2;
                                                                                final int y2 =
                                                                                        y1 - dy / 2;
                                                                                Rectangle r =
                                                                                        new Rectangle(x2, y2, dx, dy);
                                                                                // get
                                                                                // the
                                                                                // photo
                                                                                // instance
                                                                                PhotoImage panoImage =
                                                                                        panoramaPhotoData.getPanoImage();
                                                                                // get
                                                                                // the
                                                                                // projection
                                                                                PhotoProjection projection =
                                                                                        panoImage.getProjection();
                                                                                // transform
                                                                                // the
                                                                                // rectangle
                                                                                // to
                                                                                // flat
                                                                                // rectangle
                                                                                Rectangle viewRectangle =
                                                                                        ImageFunction.toViewRectangle(viewDefinition, r,
                                                                                        localSizeY);
                                                                                // get
                                                                                // the
                                                                                // 'view'
                                                                                // polygon
                                                                                final int vrHalfWidth =
                                                                                        panoImage.getWidth() / 2;
                                                                                Polygon viewerPolygon =
                                                                                        BlurringManager
                                                                                        .getViewerPolygon(viewer
                                                                                                .getViewComponent()
                                                                                                .getDisplayViewProjection(),
                                                                                                projection, viewRectangle, vrHalfWidth);
                                                                                // create
                                                                                // a
                                                                                // new
                                                                                // blur
                                                                                // region
                                                                                final int id;
                                                                                id = blurViewer.getNextId(blurType);
                                                                                final String description =
                                                                                        blurViewer.getManualDescription(blurType);
                                                                                final int labelType;
                                                                                labelType = blurViewer.getBlurringType(blurType);

                                                                                // create
                                                                                // the
                                                                                // blur-region
                                                                                newBlurRegion = new BlurRegion(viewer,
                                                                                        blurType,
                                                                                        id,
                                                                                        description, true,
                                                                                        labelType, viewRectangle);
                                                                                // set
                                                                                // the
                                                                                // viewer
                                                                                // polygon
                                                                                newBlurRegion
                                                                                        .setViewerPolygon(viewerPolygon);
                                                                                // set
                                                                                // the
                                                                                // new
                                                                                // blur
                                                                                // -region
                                                                                blurFunction.getBlurringManager().setNewBlurRegion(newBlurRegion);
                                                                        }
                                                                }

                                                                // add a new
                                                                // blur region
                                                                Message.print("ImageFunction", "Add new blur region");
                                                                // Committing and then clearing leaves no region in
                                                                // drawing state, so the next click starts fresh.
                                                                blurFunction.getBlurringManager()
                                                                        .addNewBlurRegion(viewer);
                                                                // clear old
                                                                // new
                                                                // blur-region
                                                                blurFunction.getBlurringManager()
                                                                        .clearNewBlurRegion();
                                                        } else {
                                                                // create a
                                                                // default
                                                                // new blur
                                                                // region
                                                                blurFunction.setSelectedBlurRegion(null);
                                                                // create a
                                                                // rectangle
                                                                final int x =
                                                                        mouseEvent.getX();
                                                                final int y =
                                                                        mouseEvent.getY();
                                                                // Two-click mode seeds a 1x1 rectangle at the click
                                                                // and records the press point. mouseMoved stretches
                                                                // the rectangle from that point until the next click
                                                                // commits it.
                                                                final int dx = 1;
                                                                final int dy = 1;
                                                                Rectangle r =
                                                                        new Rectangle(x, y,
                                                                        dx, dy);
                                                                // update the
                                                                // new blur
                                                                // region
                                                                updateNewBlurRegion(viewDefinition,
                                                                        r, mouseEvent.getPoint(),
                                                                        localSizeY);
                                                        }
                                                } catch (Exception e) {
                                                        // The failure is logged and the click still falls
                                                        // through to the render at the end.
                                                        Message.printError("ImageFunction", e,
                                                                "Error while create new blur region");
                                                }
                                        } else {
                                                // add a new blur region
                                                Message.print("ImageFunction", "Add new blur region");
                                                blurFunction.getBlurringManager().addNewBlurRegion(viewer);
                                                // clear old new blur-region
                                                blurFunction.getBlurringManager()
                                                        .clearNewBlurRegion();
                                        }
                                }
                        }

                        // refresh the blur spots on the photos
                        blurFunction.getBlurringManager().renderViewers();
                } catch (Exception e) {
                        Message.printError("ImageFunction", e,
                                "Error during mouse clicked");
                }
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseEntered(final MouseEvent mouseEvent) {
                // nothing to do
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseExited(final MouseEvent mouseEvent) {
                // nothing to do
        }

        /** {@inheritDoc} */
        @Override
        public final void mousePressed(final MouseEvent mouseEvent) {
                // Only the left button feeds the drag-move handler. This matches mouseReleased,
                // which asks the handler for the pan vector only on a left release.
                if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
                        dragMove.mousePressed(mouseEvent);
                }
                // The press point is recorded for every button, because mouseDragged measures
                // region moves from it.
                this.pressX = mouseEvent.getX();
                this.pressY = mouseEvent.getY();

                // check that it is a right mouse button
                if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                        BlurRegion selectedBlurRegion =
                                blurFunction.getBlurringManager()
                                    .getSelectedBlurRegion(viewer);
                        BlurRegion newBlurRegion =
                                blurFunction.getBlurringManager()
                                    .getNewBlurRegion(viewer);
                        // With a selection or a region being drawn, a right press turns off the
                        // popup menu, so the right click that follows cancels instead of opening
                        // the menu. mouseReleased turns the menu back on after every release.
                        if (selectedBlurRegion != null || newBlurRegion != null) {
                              // disable the popup menu
                              imageViewer.getViewportFunctionManager()
                                      .setPopupMenuEnabled(false);
                        }
                }
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseReleased(final MouseEvent mouseEvent) {
                // enable the popup menu
                imageViewer.getViewportFunctionManager().setPopupMenuEnabled(true);

                // check if the region is in edition
                BlurRegion editBlurRegion =
                        blurFunction.getBlurringManager().getEditBlurRegion(viewer);
                // Ending a drag on an edit region saves it and leaves edit mode, and this takes
                // precedence over panning, so one release never both saves and pans. Hovering over
                // the selected region is enough to enter edit mode (see mouseMoved), so a plain
                // click there also ends up here.
                if (editBlurRegion != null) {
                    try {
                        // save the blur-region
                        blurFunction.getBlurringManager()
                                .editBlurRegion(viewer, false);

                        // stop the blur region edition
                        blurFunction.getBlurringManager()
                                .clearEditBlurRegion();
                    } catch (Exception e) {
                        Message.printError("ImageFunction", e,
                                "Error while edit blur region");
                    }
                } else if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
                        // try to obtain the translation offsets
                        final int[] vector = dragMove.mouseReleased(mouseEvent);
                        if (vector != null) {
                                final int dx = vector[0];
                                final int dy = vector[1];

                                // ignore a drag without any movement
                                if (dx != 0 || dy != 0) {
                                        try {
                                                // apply transformation to view-definition
                                                ViewDefinition viewDefinition =
                                                        getViewDefinition();
                                                if (viewDefinition.hasSystemArea()) {
                                                        CursorManager.setBusyCursor();
                                                        // Panning recenters the view, with the new center
                                                        // being the old center moved against the drag.
                                                        // Example: an 800x600 view dragged by (100, -50) is
                                                        // centered on (300, 350). Views without a system
                                                        // area are not panned.
                                                        final int x = viewDefinition.getViewWidth() / 2 - dx;
                                                        final int y = viewDefinition.getViewHeight() / 2 - dy;
                                                        viewDefinition.zoomToPoint(x, y, 1.0);

                                                        // update the view definition in the store
                                                        imageViewer.getViewport().setViewDefinition(viewDefinition);

                                                        // just refresh
                                                        imageViewer.render();
                                                }
                                        } catch (Exception e) {
                                                Message.printError("ImageFunction", e,
                                                        "Error while moving viewport (" +
                                                        dx + "," + dy +
                                                        ")");
                                                // remove the busy cursor
                                                CursorManager.clearBusyCursor();
                                        }
                                }
                        }
                }

                // render photos viewers
                imageViewer.render();
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseDragged(final MouseEvent mouseEvent) {
                // retrieve the view and spatial bounds
                ViewDefinition viewDefinition = getViewDefinition();
                // Without a view or bounds the whole drag is ignored, including the pan.
                if (viewDefinition == null) {
                    return;
                }
                SpatialBounds spatialBounds = blurFunction.getSpatialBounds();
                if (spatialBounds == null) {
                    return;
                }

                // get the photo-viewer size in local coordinate
                final int localSizeY = (int) spatialBounds.getSizeY();

                // recover current mouse position
                final int x1 = mouseEvent.getX();
                final int y1 = mouseEvent.getY();

                // check if we are moving an edition blur-region
                BlurRegion editBlurRegion =
                        blurFunction.getBlurringManager().getEditBlurRegion(viewer);
                // With no edit region the drag pans: dragMove receives the movement here, and
                // mouseReleased asks it for the vector.
                if (editBlurRegion != null) {
                        // The edit vertex is 1 for the top-left corner and 2 for the bottom-right,
                        // as set by isOnResizeVertex. Any other value leaves all four coordinates
                        // at zero, so the width check below drops the update.
                        final int region = editBlurRegion.getEditVertex();
                        // Whether a drag resizes or moves is decided by the cursor the last
                        // mouseMoved chose, compared by identity. mouseMoved also put the region
                        // into edit mode through isOnResizeVertex or isOnMovableRegion. A drag
                        // that starts with no earlier move event over the selected region
                        // therefore finds no edit region and pans instead.
                        try {
                                // recover the blur-region being edited
                                BlurRegion blurRegion = blurFunction.getBlurringManager()
                                    .getBlurRegionForEditing(viewer);

                                // check if we are resizing
                                if (activeCursor == resizeCursor) {
                                    // get the point on screen
                                    final Point onscreenPoint = new Point(x1, y1);

                                    // get the region
                                    editBlurRegion = blurFunction.getBlurringManager()
                                        .getEditBlurRegion(viewer);
                                    if (editBlurRegion != null) {
                                        // get the panoramic photo data
                                        PanoramaPhotoData panoramaPhotoData = blurViewer.getPanoramaPhotoData();
                                        if (panoramaPhotoData != null) {
                                            // get the photo instance
                                            PhotoImage panoImage =
                                                    panoramaPhotoData.getPanoImage();

                                            // get the projection
                                            PhotoProjection projection =
                                                    panoImage.getProjection();

                                            // get the current rectangle
                                            Rectangle rectangle =
                                                    editBlurRegion.getPhotoRectangle();

                                            // get the current vertex
                                            int currentVertex = region;

                                            // move the vertex
                                            double cx1 = 0;
                                            double cy1 = 0;
                                            double cx2 = 0;
                                            double cy2 = 0;
                                            // Dragging the top-left corner keeps the stored
                                            // bottom-right corner fixed. The mouse point goes to
                                            // system coordinates and its y is flipped against
                                            // localSizeY, the same flip toViewRectangle applies,
                                            // so both corners end up in photo coordinates.
                                            if (currentVertex == 1) {
                                                cx2 = rectangle.getMaxX();
                                                cy2 = rectangle.getMaxY();
                                                Point2D.Double p0 = new Point2D.Double(onscreenPoint.getX(),
                                                                                 onscreenPoint.getY());
                                                viewDefinition
                                                          .getWorkSet()
                                                          .getRenderToSystemTransform()
                                                          .transform(p0, p0);
                                                cx1 = p0.getX();
                                                cy1 = localSizeY - p0.getY();
                                            } else if (currentVertex == 2) {
                                                cx1 = rectangle.getMinX();
                                                cy1 = rectangle.getMinY();
                                                Point2D.Double p0 = new Point2D.Double(onscreenPoint.getX(),
                                                                                 onscreenPoint.getY());
                                                viewDefinition
                                                  .getWorkSet()
                                                  .getRenderToSystemTransform()
                                                  .transform(p0, p0);
                                                cx2 = p0.getX();
                                                cy2 = localSizeY - p0.getY();
                                            }

                                            // compute the new rectangle
                                            int nx1 = (int) cx1;
                                            int ny1 = (int) cy1;
                                            int nx2 = (int) cx2;
                                            int ny2 = (int) cy2;
                                            int nw = nx2 - nx1;
                                            int nh = ny2 - ny1;

                                            // A corner dragged onto or past the opposite corner
                                            // gives zero or negative width or height. The region
                                            // is then left as it was rather than flipped, and it
                                            // stays at its last valid size until the mouse comes
                                            // back. Example: with the bottom-right corner at x
                                            // 500, dragging the top-left corner to x 520 gives nw
                                            // -20 and no update.
                                            if (nw <= 0) {
                                                rectangle = null;
                                            } else if (nh <= 0) {
                                                rectangle = null;
                                            } else {
                                                rectangle = new Rectangle(nx1, ny1, nw, nh);
                                            }

                                            // The stored rectangle already comes from
                                            // getPhotoRectangle, so unlike the move branch it goes
                                            // to getViewerPolygon without passing through
                                            // toViewRectangle.
                                            if (rectangle != null) {
                                                // update the rectangle
                                                final int vrHalfWidth =
                                                    panoImage.getWidth() / 2;
                                                Polygon viewerPolygon =
                                                        BlurringManager
                                                        .getViewerPolygon(viewer
                                                                .getViewComponent()
                                                                .getDisplayViewProjection(),
                                                                projection, rectangle, vrHalfWidth);
                                                editBlurRegion.setPhotoRectangle(rectangle);

                                                // update the polygon
                                                editBlurRegion.setViewerPolygon(viewerPolygon);
                                            }
                                        }
                                    }
                                } else {
                                    // recover the rectangle
                                    Rectangle r =
                                        blurRegion.getImageRectangle(viewDefinition,
                                        localSizeY);

                                    // define the points making the rectangle
                                    final int cx1i = (int) r.getMinX();
                                    final int cy1i = (int) r.getMinY();
                                    final Point p0 = new Point(cx1i, cy1i);
                                    final int cx2i = (int) r.getMaxX();
                                    final int cy2i = (int) r.getMaxY();
                                    final Point p1 = new Point(cx2i, cy2i);

                                    // compute the dx, dy since the press point
                                    final int dx = x1 - this.pressX;
                                    final int dy = y1 - this.pressY;

                                    // compute the new rectangle
                                    final int nx1 = p0.x + dx;
                                    final int ny1 = p0.y + dy;
                                    int nx2 = p1.x;
                                    int ny2 = p1.y;
                                    // Width and height come from the unmoved corners, so a move
                                    // never changes the size of the region.
                                    int nw = nx2 - p0.x;
                                    int nh = ny2 - p0.y;
                                    Rectangle rectangle = new Rectangle(nx1, ny1, nw, nh);

                                    // get the region
                                    editBlurRegion =
                                        blurFunction.getBlurringManager().getEditBlurRegion(viewer);
                                    if (editBlurRegion != null) {
                                        // get the panoramic photo data
                                        PanoramaPhotoData panoramaPhotoData =
                                            blurViewer.getPanoramaPhotoData();
                                        if (panoramaPhotoData != null) {
                                            // get the photo instance
                                            PhotoImage panoImage = panoramaPhotoData.getPanoImage();

                                            // get the projection
                                            PhotoProjection projection = panoImage.getProjection();

                                            // transform the rectangle to flat rectangle
                                            Rectangle viewRectangle =
                                                ImageFunction.toViewRectangle(viewDefinition, rectangle,
                                                                              localSizeY);

                                            // update the rectangle
                                            final int vrHalfWidth = panoImage.getWidth() / 2;
                                            Polygon viewerPolygon = BlurringManager
                                                .getViewerPolygon(viewer
                                                  .getViewComponent()
                                                  .getDisplayViewProjection(), projection, viewRectangle,
                                                                  vrHalfWidth);
                                            // The moved rectangle was built in view pixels and
                                            // converted by toViewRectangle above. What is stored
                                            // is in the same photo space that getPhotoRectangle
                                            // returns in the resize branch.
                                            editBlurRegion.setPhotoRectangle(viewRectangle);

                                            // update the polygon
                                            editBlurRegion.setViewerPolygon(viewerPolygon);
                                        }
                                    }
                                }

                                // just refresh the image
                                imageViewer.render();
                        } catch (Exception e) {
                                Message.printError("ImageFunction", e,
                                        "Error while create edit blur region");
                        }
                } else {
                        // let's translate the display: create a vector
                        dragMove.mouseDragged(mouseEvent);
                }
        }

        /**
         * Get the view definition. Get the current active view definition to
         * use for accessing to other parameters.
         *
         * @return the current view definition.
         */
        private ViewDefinition getViewDefinition() {
                return imageViewer.getViewport().getViewDefinition();
        }

        /**
         * Find the blur region matching the specified location.
         *
         * @param viewDefinition The view-definition.
         * @param viewer The viewer holding the blur-regions.
         * @param mousePoint The point.
         * @param localSizeY The height in local coordinate.
         * @return The blur region or null if not found.
         */
        private BlurRegion findBlurRegionAt(final ViewDefinition viewDefinition,
                final Viewer viewer,
                final Point mousePoint,
                final int localSizeY) {
                // check that we have a blur region
                ArrayList<BlurRegion> blurRegions = blurFunction.getBlurringManager()
                    .getBlurRegions(viewer);
                if (blurRegions == null) {
                    return null;
                }

                // check that we have a blur type
                String blurType = blurFunction.getBlurringManager().getControlCenter()
                    .getType();
                if (blurType == null) {
                    return null;
                }

                // look for the blur-region containing the point
                for (int i = 0; i < blurRegions.size(); i++) {
                        // check if the blur-region matches the current type
                        BlurRegion blurRegion = blurRegions.get(i);
                        // Only regions of the current blur type can be hit; others are ignored
                        // even when they are under the mouse.
                        if (blurType.equals(blurRegion.getType())) {
                                // get the location of the blur-region
                                Rectangle imageRectangle =
                                        blurRegion.getImageRectangle(viewDefinition, localSizeY);
                                // check if the blur-region is valid
                                if (imageRectangle != null) {
                                        // recover the delete rectangle
                                        Rectangle deleteImageRectangle = blurRegion.
                                                getDeleteImageRectangle(viewDefinition,
                                                        ControlCenter.getDeleteImage(blurRegion.getType()),
                                                        localSizeY);
                                        if (deleteImageRectangle != null) {
                                                // A point on the delete icon returns null at once.
                                                // No region is reported at that point, not even one
                                                // further down the list that contains it.
                                                if (deleteImageRectangle.contains(mousePoint)) {
                                                        // the point is on the delete icon
                                                        return null;
                                                }
                                        }

                                        // check if the mouse point intersects with the item
                                        if (imageRectangle.contains(mousePoint)) {
                                                // When regions overlap, the first match in list
                                                // order wins.
                                                return blurRegion;
                                        }
                                }
                        }
                }
                return null;

        }

        /**
         * Check if a point is inside a blur-region.
         *
         * @param viewDefinition The view-definition.
         * @param mousePoint The point.
         * @param localSizeY The height in local coordinate.
         *
         * @return TRUE if the point is inside a blur-region, FALSE otherwise.
         */
        private boolean isInsideBlurRegion(final ViewDefinition viewDefinition,
                final Point mousePoint,
                final int localSizeY) {
                try {
                        // The same rules as findBlurRegionAt apply: only the current blur type
                        // counts, and the delete icon counts as outside.
                        BlurRegion blurRegion =
                            findBlurRegionAt(viewDefinition, viewer, mousePoint, localSizeY);
                        if (blurRegion != null) {
                                return true;
                        } else {
                                return false;
                        }
                } catch (Exception e) {
                        Message.printError("ImageFunction", e,
                                "Error while check inside blur-region");
                        return false;
                }
        }

        /**
         * Check if a point is on a vertex of the selected blur-region, and put
         * that blur-region in edition mode if so.
         *
         * @param viewDefinition The view-definition.
         * @param mousePoint The point.
         * @param localSizeY The height in local coordinate.
         *
         * @return TRUE if the point is inside a blur-region edit vertex,
         * FALSE otherwise.
         */
        private boolean isOnResizeVertex(final ViewDefinition viewDefinition,
                final Point mousePoint,
                final int localSizeY) {
                try {
                        // recover the current selected blur-region
                        BlurRegion selectedBlurRegion = blurFunction.getSelectedBlurRegion();
                        if (selectedBlurRegion == null) {
                                return false;
                        }

                        // check that we have a blur region
                        ArrayList<BlurRegion> blurRegions = blurFunction.getBlurringManager()
                            .getBlurRegions(viewer);
                        if (blurRegions == null) {
                                return false;
                        }

                        // size of the vertex handle image
                        Image imageVertex = ControlCenter.getImageVertex();
                        // The handle is as large as the whole image and is centered on a corner by
                        // shifting it half its size. Example: a 10x10 image and a top-left corner
                        // at (100, 50) give the handle (95, 45, 10, 10).
                        final int imageHalfWidth = imageVertex.getWidth(null);
                        final int imageHalfHeight = imageVertex.getHeight(null);
                        // Regions of every blur type are scanned, but only the one matching the
                        // selected region can enter edit mode. Each region visited with a valid
                        // rectangle has its edit vertex reset to 0 first.
                        for (int i = 0; i < blurRegions.size(); i++) {
                                BlurRegion blurRegion = blurRegions.get(i);

                                // get the location of the blur-region
                                Rectangle imageRectangle =
                                        blurRegion.getImageRectangle(viewDefinition, localSizeY);

                                // check if the blur-region is valid
                                if (imageRectangle != null) {
                                        // reset the selected vertex
                                        blurRegion.setEditVertex(0);

                                        // define the points making the rectangle
                                        final int icx1 = (int) imageRectangle.getMinX();
                                        final int icy1 = (int) imageRectangle.getMinY();
                                        final Point p0 = new Point(icx1, icy1);
                                        final int icx2 = (int) imageRectangle.getMaxX();
                                        final int icy2 = (int) imageRectangle.getMaxY();
                                        final Point p1 = new Point(icx2, icy2);

                                        // create the handle rectangles centered on the corners
                                        final int cx1 = p0.x - imageHalfWidth / 2;
                                        final int cy1 = p0.y - imageHalfHeight / 2;
                                        final int cx2 = p1.x - imageHalfWidth / 2;
                                        final int cy2 = p1.y - imageHalfHeight / 2;

                                        Rectangle r1 = new Rectangle(cx1, cy1,
                                                                  imageHalfWidth,
                                                                  imageHalfHeight);
                                        // When a region is so small that both handles overlap, the
                                        // top-left handle is tested first and wins.
                                        if (r1.contains(mousePoint)) {
                                                if (BlurringManager
                                                        .sameBlurRegions(selectedBlurRegion, blurRegion)) {
                                                        // mark the top-left vertex as edited
                                                        blurRegion.setEditVertex(1);

                                                        // set as edition mode
                                                        blurFunction.getBlurringManager()
                                                                .setEditBlurRegion(blurRegion);
                                                        return true;
                                                }
                                        }

                                        Rectangle r2 = new Rectangle(cx2, cy2,
                                                                  imageHalfWidth,
                                                                  imageHalfHeight);
                                        if (r2.contains(mousePoint)) {
                                                if (BlurringManager
                                                        .sameBlurRegions(selectedBlurRegion, blurRegion)) {
                                                        // mark the bottom-right vertex as edited
                                                        blurRegion.setEditVertex(2);

                                                        // set as edition mode
                                                        blurFunction.getBlurringManager()
                                                                .setEditBlurRegion(blurRegion);
                                                        return true;
                                                }
                                        }
                                }
                        }

                        // With no handle under the mouse, edit mode from an earlier move is
                        // dropped, so it cannot carry over into the next drag.
                        blurFunction.getBlurringManager().clearEditBlurRegion();
                        return false;
                } catch (Exception e) {
                        Message.printError("ImageFunction", e,
                                "Error while check resize blur-region");
                        return false;
                }
        }

        /**
         * Check if a point is on the selected blur-region to move it, and put
         * that blur-region in edition mode if so.
         *
         * @param viewDefinition The view-definition.
         * @param mousePoint The point.
         * @param localSizeY The height of the viewer (in local coordinate).
         *
         * @return TRUE if the point is inside the selected blur-region,
         * FALSE otherwise.
         */
        private boolean isOnMovableRegion(final ViewDefinition viewDefinition,
                final Point mousePoint,
                final int localSizeY) {
                try {
                        // recover the current selected blur-region
                        BlurRegion selectedBlurRegion = blurFunction.getSelectedBlurRegion();
                        if (selectedBlurRegion == null) {
                                return false;
                        }

                        // check that we have a blur region
                        ArrayList<BlurRegion> blurRegions = blurFunction.getBlurringManager()
                            .getBlurRegions(viewer);
                        if (blurRegions == null) {
                                return false;
                        }

                        for (int i = 0; i < blurRegions.size(); i++) {
                                BlurRegion blurRegion = blurRegions.get(i);

                                // get the location of the blur-region
                                Rectangle imageRectangle =
                                        blurRegion.getImageRectangle(viewDefinition, localSizeY);

                                // check if the blur-region is valid
                                if (imageRectangle != null) {
                                        // Only the selected region can become movable. If another
                                        // region that overlaps it comes first in the list, the
                                        // loop goes on and still finds the selected one.
                                        if (imageRectangle.contains(mousePoint)) {
                                                if (BlurringManager
                                                         .sameBlurRegions(selectedBlurRegion, blurRegion)) {
                                                        // set as edition mode
                                                        blurFunction.getBlurringManager()
                                                                .setEditBlurRegion(blurRegion);
                                                        return true;
                                                }
                                        }
                                }
                        }

                        // Outside the selected region, edit mode is dropped, so the next drag pans
                        // instead of moving a region.
                        blurFunction.getBlurringManager().clearEditBlurRegion();
                        return false;
                } catch (Exception e) {
                        Message.printError("ImageFunction", e,
                                "Error while check move blur-region");
                        return false;
                }
        }

        /** {@inheritDoc} */
        @Override
        public final void mouseMoved(final MouseEvent mouseEvent) {
                // retrieve the view and spatial bounds
                ViewDefinition viewDefinition = getViewDefinition();
                if (viewDefinition == null) {
                    return;
                }
                SpatialBounds spatialBounds = blurFunction.getSpatialBounds();
                if (spatialBounds == null) {
                    return;
                }

                // get the size in local coordinate
                final int localSizeY = (int) spatialBounds.getSizeY();

                // check the blur region
                BlurRegion newBlurRegion =
                    blurFunction.getBlurringManager().getNewBlurRegion(viewer);

                // a new blur region is being created
                if (newBlurRegion != null) {
                    // recover current mouse position
                    final int x1 = mouseEvent.getX();
                    final int y1 = mouseEvent.getY();

                        try {
                          // create a rectangle from the current position and the
                          // already saved point
                          final Point p0 = blurFunction.getBlurringManager().
                                  getFirstPressedNewPointOnPhoto();

                          // convert the press point to flat pixels
                          Point2D.Double press2D = new Point2D.Double(p0.x, p0.y);
                          // The first press point was stored in system coordinates without the y
                          // flip. Transforming it back with system-to-render gives its position in
                          // current view pixels, even if the view was panned or zoomed since the
                          // press.
                          viewDefinition.getWorkSet().getSystemToRenderTransform().transform(press2D,
                                                                                         press2D);

                          // get the (x1, y1) and (x2, y2)
                          final Point p1 = new Point((int) press2D.x, (int) press2D.y);
                          final Point p2 = new Point(x1, y1);
                          final int x1a = p1.x;
                          final int y1a = p1.y;
                          final int x2a = p2.x;
                          final int y2a = p2.y;

                          // get the (x, y, w, h) that interfere
                          final int x3a = Math.min(x1a, x2a);
                          final int x4a = Math.max(x1a, x2a);
                          final int y3a = Math.min(y1a, y2a);
                          final int y4a = Math.max(y1a, y2a);
                          // The null press point makes updateNewBlurRegion keep the recorded first
                          // point and change only the rectangle and the polygon.
                          updateNewBlurRegion(viewDefinition,
                                              new Rectangle(x3a, y3a, x4a - x3a, y4a - y3a), null,
                                              localSizeY);
                        } catch (Exception e) {
                          Message.printError("ImageFunction", e,
                                             "Error while create new blur region");
                        }
                } else {
                    // check the hotspot
                    DisplayHotspot hotspot = findHotspot(mouseEvent.getX(), mouseEvent.getY());
                    // Cursor priority is hotspot, then a handle of the selected region, then the
                    // body of the selected region, then any region of the current type, then
                    // crosshair. isOnResizeVertex and isOnMovableRegion set or clear the edit
                    // region as they run, so this order also decides what the next drag does. A
                    // handle half overlaps its region, so testing handles first lets a corner
                    // resize instead of move.
                    if (hotspot != null) {
                        activeCursor = handCursor;
                    } else {
                        final Point mousePoint = mouseEvent.getPoint();

                        // check if we are on already created vertex
                        boolean selectedAVertex =
                                isOnResizeVertex(viewDefinition, mousePoint, localSizeY);

                        // check if mouse over a vertex of the selected blur-region
                        if (selectedAVertex) {
                                // switch to resize cursor
                                activeCursor = resizeCursor;
                        } else {
                                // check if we are on a blur-region
                                boolean selectedArea =
                                        isOnMovableRegion(viewDefinition, mousePoint, localSizeY);

                                // check if mouse under a selected blur-region
                                if (selectedArea) {
                                        // switch to move cursor
                                        activeCursor = moveCursor;
                                } else {
                                        // check if we are inside blur region
                                        boolean isInside =
                                                isInsideBlurRegion(viewDefinition, mousePoint, localSizeY);
                                        if (isInside) {
                                                activeCursor = defaultCursor;
                                        } else {
                                                activeCursor = crosshairCursor;
                                        }
                                }
                        }
                    }
                }

                // set the cursor
                imageViewer.getViewComponent().setCursor(activeCursor);

                // just refresh
                imageViewer.render();
        }
}
