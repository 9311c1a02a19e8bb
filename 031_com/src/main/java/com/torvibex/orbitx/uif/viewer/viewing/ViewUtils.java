package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.util.ArrayList;
import java.util.List;

/** View manipulation utilities. */
public final class ViewUtils {

  /**
   * Move to a particular location/bounds in 2D.
   *
   * @param viewport I_ViewportComponent
   * @param crsCoordinate CRSCoordinate
   * @param crsSpatialBounds CRSSpatialBounds
   */
  public static void moveMap2D(
      I_ViewportComponent viewport,
      CRSCoordinate crsCoordinate,
      CRSSpatialBounds crsSpatialBounds) {
    ViewDefinition view;
    // Bounds take precedence over the coordinate. When bounds are null, crsCoordinate must not be
    // null.
    if (crsSpatialBounds != null) {
      // Pan to the center of the bounds.
      view = viewport.getViewport().getViewDefinition();
      SpatialBounds spatialBounds = crsSpatialBounds.transformTo(view.getCRS()).getBounds();
      panMap2D(viewport, spatialBounds);
    } else {
      // Only a coordinate was given, so pan only.
      view = viewport.getViewport().getViewDefinition();
      Coordinate centerPosition = crsCoordinate.transformTo(view.getCRS()).getCoordinate();
      // Only the center moves. The current scale and orientation are passed back unchanged.
      view.setPointSystemArea(
          centerPosition.getX(), centerPosition.getY(), view.getScale(), view.getOrientation());
      viewport.getViewport().setViewDefinition(view);
      viewport.getComponent().repaint();
    }
  }

  /**
   * Pan to the center of the given bounds in 2D, keeping the current scale.
   *
   * @param viewport I_ViewportComponent
   * @param spatialBounds SpatialBounds
   */
  public static void panMap2D(I_ViewportComponent viewport, SpatialBounds spatialBounds) {
    ViewDefinition view = viewport.getViewport().getViewDefinition();
    Coord2dDouble min = spatialBounds.getMin2D();
    Coord2dDouble max = spatialBounds.getMax2D();
    // The center is the midpoint of the 2D extent. For example, min (0,0) and max (10,4) give a
    // center of (5,2).
    double centerX = (min.getX() + max.getX()) * 0.5;
    double centerY = (min.getY() + max.getY()) * 0.5;
    view.setPointSystemArea(centerX, centerY, view.getScale(), view.getOrientation());
    viewport.getViewport().setViewDefinition(view);
    viewport.getComponent().repaint();
  }

  /**
   * Pan to the given location in 3D.
   *
   * @param viewingManager ViewingManager
   * @param viewerComponent ViewerComponent
   * @param newCenterPosition CRSCoordinate
   */
  public static void pan3DView(
      ViewingManager viewingManager,
      ViewerComponent viewerComponent,
      CRSCoordinate newCenterPosition) {
    // With no known center, the camera stays where it is and turns to face the new position.
    // Otherwise the camera is translated by the same amount the center moved.
    CRSCoordinate centerCoordinate = viewingManager.getCenterPosition(viewerComponent.getComponent());
    if (centerCoordinate == null) {
      // Compute viewer camera view angles to point from the camera position
      // to the new position.
      Viewer viewer = viewerComponent.getViewer();
      String crs = viewer.getViewCRS();
      // A viewer without a view CRS cannot transform the target, so nothing changes.
      if (crs == null) return;
      OPoint3D viewPosition = viewer.getViewPosition();
      CRSCoordinate crsCoordinate = newCenterPosition.transformTo(crs);
      Coordinate coordinate = crsCoordinate.getCoordinate();
      OPoint3D newCenterPoint = OPoint3D.fromCoordinate(coordinate, true);
      OLine3D line = OLine3D.fromPoints(viewPosition, newCenterPoint);
      OPoint3D direction = line.getDirection();
      double pan = ViewProjection.getPanAngle(direction);
      double tilt = ViewProjection.getTiltAngle(direction);
      viewer.setViewAngles(pan, tilt);
    } else {
      // Compute the position delta between the old and new map center
      // and move the camera position by the same amount.
      Viewer viewer = viewerComponent.getViewer();
      Coordinate oldCenter = centerCoordinate.getCoordinate();
      OPoint3D oldCenterPoint = OPoint3D.fromCoordinate(oldCenter, true);
      String crs = viewer.getViewCRS();
      if (crs == null) return;
      CRSCoordinate crsCoordinate = newCenterPosition.transformTo(crs);
      Coordinate newCenter = crsCoordinate.getCoordinate();
      OPoint3D newCenterPoint = OPoint3D.fromCoordinate(newCenter, true);
      // Translating the camera by the same delta as the center keeps the current view direction.
      OPoint3D delta = newCenterPoint.subtract(oldCenterPoint);
      double deltaX = delta.getX();
      double deltaY = delta.getY();
      double deltaZ = delta.getZ();
      OPoint3D viewPosition = viewer.getViewPosition();
      OPoint3D newViewPosition =
          new OPoint3D(
              viewPosition.getX() + deltaX, viewPosition.getY() + deltaY, viewPosition.getZ() + deltaZ, false);
      OLine3D line = OLine3D.fromPoints(newViewPosition, newCenterPoint);
      double length = line.getLength();
      // If the translated camera ends up more than 100 units from the new center, it is pulled in
      // to exactly 100 units.
      if (length > 100) {
        // Too far away: place the camera 100 units behind the new center along the view direction.
        ViewProjection rvp = viewer.getRenderViewProjection(100, 100);
        // The unit forward vector gives a second point, so a line through the new center can be
        // built along the view direction.
        OPoint3D oppositeDirection = rvp.getForwardVector().normalize();
        OPoint3D point2 = newCenterPoint.add(oppositeDirection);
        line = OLine3D.fromPoints(newCenterPoint, point2);
        // The negative distance steps backwards from the center, which leaves the camera 100 units
        // behind it and still facing it.
        newViewPosition = line.getPointAtDistance(-100.0);
      }
      viewer.setViewPosition(crs, newViewPosition);
    }
  }

  /**
   * Pan and move to the given location/bounds in 3D.
   *
   * @param viewingManager ViewingManager
   * @param viewerComponent ViewerComponent
   * @param crsCoordinate CRSCoordinate
   * @param crsBounds CRSSpatialBounds
   */
  public static void move3DView(
      ViewingManager viewingManager,
      ViewerComponent viewerComponent,
      CRSCoordinate crsCoordinate,
      CRSSpatialBounds crsBounds) {

    if (crsBounds != null) {
      // Pan and zoom to fit the new bounds.
      Viewer viewer3D = viewerComponent.getViewer();
      String crs = viewer3D.getViewCRS();
      if (crs == null) return;
      // The bounds are converted to the viewer CRS and passed as a single-entry list. The viewer's
      // current pan angle is kept.
      SpatialBounds spatialBounds = crsBounds.transformTo(crs).getBounds();
      List<CRSSpatialBounds> sceneBoundsList = new ArrayList<CRSSpatialBounds>();
      CRSSpatialBounds crsSceneBounds =
          new CRSSpatialBounds(crs, spatialBounds);
      sceneBoundsList.add(crsSceneBounds);
      NavigationActions.doTop(viewer3D, sceneBoundsList, viewer3D.getViewPan());
    } else {
      pan3DView(viewingManager, viewerComponent, crsCoordinate);
    }
  }

  /**
   * Update the 2D/3D map focus to the view position of the given viewer.
   * Note that getViewPosition() returns the camera position.
   *
   * @param desktop UIFDesktop
   * @param viewer Viewer
   */
  public static void updateMapToActiveViewerPosition(UIFDesktop desktop, Viewer viewer) {
    // The GL view is checked before the 3D view, so it wins if both report true.
    if (desktop.isViewGL()) {
      // Update the 3D mapViewer center.
      ViewerComponent viewerComponentGL = desktop.getViewerComponentGL();
      Viewer viewer3D = viewerComponentGL.getViewer();
      String crs3D = viewer3D.getViewCRS();
      Coordinate coordinate3D = viewer.getViewPosition(crs3D);
      CRSCoordinate crsCoordinate = new CRSCoordinate(crs3D, coordinate3D);
      ViewUtils.move3DView(
          desktop.getViewingManager(), viewerComponentGL, crsCoordinate, null);
    } else if (desktop.isView3D()) {
      // Update the 3D mapViewer center.
      ViewerComponent viewerComponent3D = desktop.getViewerComponent3D();
      Viewer viewer3D = viewerComponent3D.getViewer();
      String crs3D = viewer3D.getViewCRS();
      Coordinate coordinate3D = viewer.getViewPosition(crs3D);
      CRSCoordinate crsCoordinate = new CRSCoordinate(crs3D, coordinate3D);
      ViewUtils.move3DView(
          desktop.getViewingManager(), viewerComponent3D, crsCoordinate, null);
    } else {
      // Update the 2D map center.
      I_ViewportComponent viewport2D = desktop.getViewportComponent2D();
      ViewDefinition viewDefinition = viewport2D.getViewport().getViewDefinition();
      // Without a system area the 2D map has no center to move, so nothing changes.
      if (!viewDefinition.hasSystemArea()) return;
      String crs2D = viewDefinition.getCRS();
      Coordinate coordinate2D = viewer.getViewPosition(viewDefinition.getCRS());
      CRSCoordinate crsCoordinate = new CRSCoordinate(crs2D, coordinate2D);
      // Null bounds make moveMap2D pan to the camera position and keep the current scale.
      ViewUtils.moveMap2D(viewport2D, crsCoordinate, null);
    }
  }
}
