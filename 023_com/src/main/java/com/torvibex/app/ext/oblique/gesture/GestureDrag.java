/*
 * Mouse drag gesture for one oblique viewer: a left-button drag pans that viewer, a right-button
 * drag moves the shared focus point, and release sets a move position at the viewer's centre.
 * Press clears the move position, turns focus on and records the press pixel, the button and the
 * projection offset; dragging works from those values; release resets the button, clears the focus
 * state and converts the centre pixel into a project-CRS point. On left release and during right
 * drags, every other oblique viewer is refocused on the new point and the map shows it. The
 * recorded button is also read by the follow functions to choose their cursor.
 */
package com.torvibex.app.ext.oblique.gesture;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseDrag;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public final class GestureDrag extends MouseDrag {
    public final static String NAME = "Drag";

    private ObliqueViewInterface viewInterface;
    private ObliqueViewer obliqueViewer;

    /**
     * Pixel where the current drag began; each pan step is measured from here.
     */
    private int pressX;
    private int pressY;
    /**
     * Projection pixel offset captured at press, the base to which drag deltas are applied.
     */
    private Point projectionOffset;
    /**
     * Button of the current press, or 0 when no press is in progress.
     */
    private int button;
    /**
     * Left-button drag events seen since the last pan.
     */
    private int dragCount;


    public GestureDrag(ObliqueViewInterface viewInterface, ObliqueViewer obliqueViewer) {

        this.viewInterface = viewInterface;
        this.obliqueViewer = obliqueViewer;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    public final boolean isRightClick() {
        if (button == MouseEvent.BUTTON3) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean acceptsPress(MouseEvent e) {
        // accept only when the viewer has a display projection
        Viewer viewer = obliqueViewer.getSpatialViewer();
        if (viewer.getViewComponent().getDisplayViewProjection() != null) {
            return true;
        }
        return false;
    }

    @Override
    public final void mousePressed(MouseEvent e) {

        Viewer viewer = obliqueViewer.getSpatialViewer();

        // disable move position symbol
        viewInterface.getMoveMapcanvasOverlay().setMovePosition(null);
        // The move position is cleared in both the map overlay and the project manager before a
        // new drag starts.
        viewInterface.getObliqueProjectManager().setMovePosition(null, null);

        viewInterface.getObliqueProjectManager().setFocus(true);

        pressX = e.getX();
        pressY = e.getY();

        button = e.getButton();

        // Captured once per press, so each pan is computed absolutely from the press state rather
        // than accumulated step by step.
        projectionOffset = viewer.getFixedProjectionRasterPixelCenterOffset();

        // get the position of the focus
        OPoint3D position = ObliqueViewer.getFocusPoint(viewInterface, viewer.getViewComponent(), e);

        // set the position of the focus
        viewInterface.getObliqueProjectManager().setFocusPosition(position);

    }


    @Override
    public final void mouseReleased(MouseEvent e) {

        // Resetting to 0 makes isRightClick false and makes later drag events fall through both
        // branches.
        button = 0;

        // Focus is switched off and cleared in the overlay, the project manager and the focus
        // viewer before the new move position is computed.
        viewInterface.getObliqueProjectManager().setFocus(false);

        viewInterface.getFocusMapcanvasOverlay().setFocusPosition(null);

        viewInterface.getObliqueProjectManager().setFocusPosition(null);

        viewInterface.setFocusViewer(null);

        Viewer viewer = obliqueViewer.getSpatialViewer();

        ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();

        int viewerWidth = viewer.getViewComponent().getComponent().getWidth();
        int viewerHeight = viewer.getViewComponent().getComponent().getHeight();
        // Integer division happens before the cast: a width of 801 gives x = 400.0.
        double x = (double) (viewerWidth / 2);
        double y = (double) (viewerHeight / 2);

        OLine3D line = OLine3D.create();
        // pixelToWorld fills line with the ray through the centre pixel.
        viewProjection.pixelToWorld(x, y, line);

        String crs = viewProjection.getCRS();
        // The focus manager supplies the altitude for this ray, and getPointAtZ returns the
        // distance along it where that altitude is reached.
        double altitude = viewInterface.getFocusManager().getZ(crs, line);
        double distance = line.getPointAtZ(altitude);
        // A non-positive distance ends the release here: focus is already cleared, but no move
        // position is set and no viewer is refocused.
        if (distance <= 0) {
            return;
        }
        OPoint3D point3D = line.getPoint(distance);

        // Set the position of the move position;
        ViewDefinition viewDefinition = viewer.getViewComponent().getViewDefinition();
        String projectCRS = viewInterface.getProjectCRS();
        Point2D.Double point = new Point2D.Double(point3D.getX(), point3D.getY());
        // The intersection is converted from the view's CRS into the project CRS; the stored z is
        // the focus altitude, not point3D's z.
        Point2D.Double pointProject = ObliqueViewInterface.viewToDataSet(viewDefinition, point, projectCRS);
        OPoint3D movePosition = new OPoint3D(pointProject.getX(), pointProject.getY(), altitude, false);
        viewInterface.getObliqueProjectManager().setMovePosition(movePosition, obliqueViewer);

        // Reads the event's button, because the stored button was already reset to 0 above.
        if (e.getButton() == MouseEvent.BUTTON1) {
            // Move the focus to all other viewers
            ObliqueViewer[] viewers = viewInterface.getObliqueViewers();
            for (ObliqueViewer viewerFocusTo : viewers) {
                // Skips this gesture's own viewer by identity; it passes itself as the source of
                // the new focus.
                if (viewerFocusTo != obliqueViewer) {
                    viewerFocusTo.focusTo(projectCRS, movePosition, obliqueViewer);
                }
            }

            // Move the focus symbol on the map
            Coord3dDouble coordMovePosition = new Coord3dDouble(point3D.getX(), point3D.getY(), point3D.getZ());
            I_ViewportComponent mapViewport = viewInterface.getDesktop().getViewportComponent();
            viewInterface.showMovePositionOnMap(mapViewport, crs, coordMovePosition);

            viewInterface.showPositionOnMap(mapViewport, crs, coordMovePosition);

            // clear the focus overlay and repaint
            viewInterface.getFocusMapcanvasOverlay().setFocusPosition(null);
            viewInterface.repaint(false, true);
        }


    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        try {
            int x = e.getX();
            int y = e.getY();

            // Left-button drags pan; right-button drags move the focus; any other button does
            // nothing.
            if (button == MouseEvent.BUTTON1) { //Drag

                // only pan on every third drag event
                dragCount++;
                // Only every third event pans: events 1 and 2 return early and event 3 pans and
                // resets the count.
                if (dragCount < 3) {
                    return;
                }
                dragCount = 0;

                Viewer viewer = obliqueViewer.getSpatialViewer();

                double pixelSize = viewer.getFixedProjectionRasterPixelSize();

                Point center = new Point();
                // Example: offset (100, 50), press (200, 200), cursor (230, 190) gives centre (70,
                // 60), moving the view 30 pixels left and 10 up.
                center.x = projectionOffset.x - x + pressX;
                center.y = projectionOffset.y - y + pressY;

                // The pixel size is kept, so only the centre moves and the scale stays the same.
                viewer.setFixedProjection(pixelSize, center);
                viewer.getViewComponent().render(true);
            } else if (button == MouseEvent.BUTTON3) {

                // Each right-drag event clears the focus overlay and recomputes the focus under
                // the cursor, with no throttling.
                viewInterface.getFocusMapcanvasOverlay().setFocusPosition(null);

                Viewer viewer = obliqueViewer.getSpatialViewer();

                ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();

                OLine3D line = OLine3D.create();
                viewProjection.pixelToWorld(e.getX(), e.getY(), line);

                String crs = viewProjection.getCRS();
                double altitude = viewInterface.getFocusManager().getZ(crs, line);
                double distance = line.getPointAtZ(altitude);
                // With a non-positive distance, the event ends with the focus overlay cleared and
                // nothing propagated.
                if (distance <= 0) {
                    return;
                }
                OPoint3D point3D = line.getPoint(distance);

                // set the focus position
                ViewDefinition viewDefinition = viewer.getViewComponent().getViewDefinition();
                String projectCRS = viewInterface.getProjectCRS();
                Point2D.Double point = new Point2D.Double(point3D.getX(), point3D.getY());
                Point2D.Double pointProject = ObliqueViewInterface.viewToDataSet(viewDefinition, point, projectCRS);
                OPoint3D focusPosition = new OPoint3D(pointProject.getX(), pointProject.getY(), altitude, false);
                // Same conversion as on release: project-CRS x and y, with the focus-manager
                // altitude as z.
                viewInterface.getObliqueProjectManager().setFocusPosition(focusPosition);

                // Move the focus to all other viewers
                ObliqueViewer[] viewers = viewInterface.getObliqueViewers();
                for (ObliqueViewer viewerFocusTo : viewers) {
                    if (viewerFocusTo != obliqueViewer) {
                        viewerFocusTo.focusTo(projectCRS, focusPosition, obliqueViewer);
                    }
                }

                // Move the focus symbol on the map
                Coord3dDouble coordMovePosition = new Coord3dDouble(point3D.getX(), point3D.getY(), point3D.getZ());
                I_ViewportComponent mapViewport = viewInterface.getDesktop().getViewportComponent();
                viewInterface.showPositionOnMap(mapViewport, crs, coordMovePosition);

            }
        } catch (Exception err) {
            // Errors from either branch are logged and swallowed, so the next drag event is still
            // processed.
            Message.printError("GestureDrag", err, "Error during focus");
        }


    }


}
