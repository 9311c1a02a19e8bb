/*
 * Click gesture for one oblique viewer that moves the shared focus to the point under the cursor.
 * A left click on a viewer with a display projection casts the clicked pixel into the world, finds
 * where that ray reaches the focus manager's altitude, and stores the result as the focus position
 * in the project CRS. Every other oblique viewer is then refocused on that position, the map shows
 * the point, and the views repaint. It repeats, as a single step, the computation GestureDrag
 * performs while the right button is dragged.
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
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public final class GestureFocusTo extends MouseClick {

    public final static String NAME = "FocusTo";


    private ObliqueViewInterface viewInterface;
    private ObliqueViewer obliqueViewer;


    public GestureFocusTo(ObliqueViewInterface viewInterface, ObliqueViewer obliqueViewer) {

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

    @Override
    public final boolean acceptsClick(MouseEvent e) {
        // Only left clicks are accepted, and only when a display projection exists, so
        // mouseClicked can use the projection without a null check.
        if (e.getButton() == MouseEvent.BUTTON1) {
            Viewer viewer = obliqueViewer.getSpatialViewer();
            ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();
            if (viewProjection != null) {
                return true;
            }
        }
        return false;
    }

    public final void mouseClicked(MouseEvent e) {
        try {
            // clear the current focus position
            viewInterface.getFocusMapcanvasOverlay().setFocusPosition(null);
            viewInterface.getObliqueProjectManager().setFocusPosition(null);

            Viewer viewer = obliqueViewer.getSpatialViewer();

            ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();

            OLine3D line = OLine3D.create();
            // pixelToWorld fills line with the ray through the clicked pixel.
            viewProjection.pixelToWorld(e.getX(), e.getY(), line);

            String crs = viewProjection.getCRS();
            // getPointAtZ gives the distance along the ray at which it reaches the focus manager's
            // altitude for this view CRS.
            double altitude = viewInterface.getFocusManager().getZ(crs, line);
            double distance = line.getPointAtZ(altitude);
            // A non-positive distance ends the click with the focus cleared and no viewer moved.
            if (distance <= 0) {
                return;
            }
            OPoint3D point3D = line.getPoint(distance);

            // set the focus position
            ViewDefinition viewDefinition = viewer.getViewComponent().getViewDefinition();
            String projectCRS = viewInterface.getProjectCRS();
            Point2D.Double point = new Point2D.Double(point3D.getX(), point3D.getY());
            // x and y are converted from the view's CRS to the project CRS; z is taken from the
            // altitude, not from point3D.
            Point2D.Double pointProject = ObliqueViewInterface.viewToDataSet(viewDefinition, point, projectCRS);
            OPoint3D focusPosition = new OPoint3D(pointProject.getX(), pointProject.getY(), altitude, false);
            viewInterface.getObliqueProjectManager().setFocusPosition(focusPosition);

            // Move the focus to all other viewers
            ObliqueViewer[] viewers = viewInterface.getObliqueViewers();
            for (ObliqueViewer viewerFocusTo : viewers) {
                // The clicked viewer is skipped by identity and passed as the source to every
                // other viewer.
                if (viewerFocusTo != obliqueViewer) {
                    viewerFocusTo.focusTo(projectCRS, focusPosition, obliqueViewer);
                }
            }

            // Move the focus symbol on the map
            Coord3dDouble coordMovePosition = new Coord3dDouble(point3D.getX(), point3D.getY(), point3D.getZ());
            I_ViewportComponent mapViewport = viewInterface.getDesktop().getViewportComponent();

            viewInterface.showPositionOnMap(mapViewport, crs, coordMovePosition);

            // clear the focus overlay and repaint
            viewInterface.getFocusMapcanvasOverlay().setFocusPosition(null);
            viewInterface.repaint(false, true);

        } catch (Exception err) {
            // Any exception is logged and swallowed, so a failed click leaves the gesture usable.
            Message.printError("GestureFocusTo", err, "Error during focus");
        }
    }


}
