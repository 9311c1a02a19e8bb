/*
 * Keeps the panorama extension's photo viewers, its 2D map and its 3D and GL viewers looking at
 * the same place. It does this by registering with ViewingManager as a viewing, focus, metadata
 * and dataset listener and acting on those callbacks. Most entry points follow one path: resolve
 * the current Project from panoramaViewer, find the Viewer that owns the event component, then
 * either re-aim, switch photos in or move each photo viewer, with spherical and planar photos
 * handled separately. One list of photo ids lives for the length of a pass, so once a viewer takes
 * a nearby photo, later viewers in that pass skip it. The mouse gestures work as follows:
 * Ctrl+wheel steps through a photo sequence, a plain wheel mirrors zoom, and shift-click jumps to
 * a nearby photo. refreshViewMetadata fills a ViewMetadata with photo, position and angle fields.
 */
package com.torvibex.app.ext.panorama.util.viewing;

import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.util.oblique.ObliqueManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbit.tool.spatial.parallel.Parallel;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.functions.GestureFocusTo;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoomWheel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.viewing.ViewDataSetListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewFocusListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewMetadata;
import com.torvibex.orbitx.uif.viewer.viewing.ViewMetadataListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewUtils;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.ArrayList;

/**
 * Holds only the two collaborators passed to the constructor. Every decision reads the current
 * settings from panoramaViewer at call time: sync flags, mapping types, search distances and the
 * oblique manager. Changing a setting therefore affects the next event without creating or
 * re-registering an instance.
 */
public final class ViewingMappingManager implements ViewDataSetListener, ViewFocusListener, ViewMetadataListener, ViewingListener {
   /**
    * Only ever handed on to ViewUtils.move3DView; registration in the constructor goes through
    * static ViewingManager methods instead.
    */
   private ViewingManager viewingManager;
   /**
    * Source of the project, the viewer list, the 2D/3D/GL components, the photo viewer for each
    * Viewer and all sync and mapping settings read below.
    */
   private PanoramaViewer panoramaViewer;

   public ViewingMappingManager(ViewingManager viewingManager, PanoramaViewer panoramaViewer) {
      this.viewingManager = viewingManager;
      this.panoramaViewer = panoramaViewer;
      // The four registrations are static calls, so callbacks can reach this object as soon as the
      // constructor has run. There is no matching removal in this class.
      ViewingManager.addViewingListener(this);
      ViewingManager.addViewFocusListener(this);
      ViewingManager.addViewMetadataListener(this);
      ViewingManager.addViewDataSetListener(this);
   }

   /**
    * Pairs the viewer's position with its own view CRS, so the result can be transformed into any
    * other CRS. The with-view-position updates use it as the origin for photo searches.
    */
   private static CRSCoordinate getViewCoordinate(Viewer viewer) {
      return new CRSCoordinate(viewer.getViewCRS(), viewer.getViewPosition().getCoordinate());
   }

   /**
    * Matches by identity of the AWT component, not by equals. Returns null when the component
    * belongs to none of the given viewers, for instance the 2D map or a slice view. Callers read
    * null as "this event did not come from a photo viewer".
    */
   private static Viewer findViewer(Viewer[] viewers, Component component) {
      for(int i = 0; i < viewers.length; ++i) {
         Viewer viewer = viewers[i];
         if (viewer.getViewComponent().getComponent() == component) {
            return viewer;
         }
      }

      return null;
   }

   /**
    * This wrapper and the two below turn any exception thrown by the Project into a logged error
    * and a null result. Callers can then treat "no id", "no timestamp" or "no type" as a plain
    * null check instead of a failure.
    */
   private static String getPhotoId(Project project, ObjectWrapper wrapper) {
      try {
         return project.getPhotoId(wrapper);
      } catch (Exception e) {
         Message.printError("ViewingMappingManager", e, "Error while get photo-id.");
         return null;
      }
   }

   /**
    * Same pattern as getPhotoId; only refreshViewMetadata reads the timestamp.
    */
   private static String getPhotoTimestamp(Project project, ObjectWrapper wrapper) {
      try {
         return project.getTimestamp(wrapper);
      } catch (Exception e) {
         Message.printError("ViewingMappingManager", e, "Error while get photo-timestamp.");
         return null;
      }
   }

   /**
    * Same pattern as getPhotoId; shiftClick needs the type to decide whether candidates must share
    * the current photo's model id.
    */
   private static String getPhotoTypeName(Project project, ObjectWrapper wrapper) {
      try {
         return project.getPhotoType(wrapper);
      } catch (Exception e) {
         Message.printError("ViewingMappingManager", e, "Error while get photo-type.");
         return null;
      }
   }

   /**
    * Prefers the active nearby planar photo and falls back to the map object. A null result means
    * the viewer shows no photo, and callers then drive it as a plain 3D view.
    */
   private static ObjectWrapper getCurrentPhoto(IPhotoViewer viewer) {
      ObjectWrapper activeNearbyPlanarPhoto;
      return (activeNearbyPlanarPhoto = viewer.getActiveNearbyPlanarPhoto()) != null ? activeNearbyPlanarPhoto : viewer.getMapObject();
   }

   /**
    * Rebuilds a DataSetObject from the wrapper's dataset, model definition and object and asks
    * PhotoProject for its camera type. The result is true only for "Planar" in any letter case. A
    * null wrapper, a missing camera type or any other type all yield false, which is why callers
    * can pass a null photo here and treat false as spherical.
    */
   public static boolean isPlanarPhoto(ObjectWrapper wrapper) {
      if (wrapper != null) {
         DataSetObject object = new DataSetObject(wrapper.getDataSet(), wrapper.getModelDefinition(), wrapper.getObject());
         String cameraType;
         if ((cameraType = PhotoProject.getCameraType(object)) != null && cameraType.equalsIgnoreCase("Planar")) {
            return true;
         }
      }

      return false;
   }

   /**
    * Turns the viewer toward the coordinate without moving it and keeps its current field of view.
    * It first projects the target into the displayed projection: if the target lands on a pixel,
    * the pan and tilt are read at that pixel, so the projection's own mapping is honoured. If not,
    * it falls back to the geometric direction from the view position to the target.
    */
   private static void lookAtCoordinate(Viewer viewer, CRSCoordinate coordinate, Double fov) {
      ViewerComponent viewComponent = viewer.getViewComponent();
      ViewProjection displayViewProjection = viewComponent.getDisplayViewProjection();
      // The coordinate is transformed into the viewer's CRS before it becomes a point, so both
      // branches compare it with the view position in the same space.
      OPoint3D target = OPoint3D.fromCoordinate(coordinate.transformTo(viewer.getViewCRS()).getCoordinate(), true);
      OPoint3D pixel = OPoint3D.create();
      if (displayViewProjection.worldToPixel(target, pixel)) {
         double pan = displayViewProjection.getPanAt(pixel.getX(), pixel.getY());
         double tilt = displayViewProjection.getTiltAt(pixel.getX(), pixel.getY());
         viewer.setViewAngles(pan, tilt, viewer.getViewFOV());
      } else {
         OPoint3D direction;
         // Fallback for targets that the display projection cannot map to a pixel; the direction
         // vector runs from the camera to the target.
         double pan = ViewProjection.getPanAngle(direction = target.subtract(viewer.getViewPosition()));
         double tilt = ViewProjection.getTiltAngle(direction);
         viewer.setViewAngles(pan, tilt, viewer.getViewFOV());
      }

   }

   /**
    * Places the viewer at the coordinate, transformed into the viewer's own CRS, and sets its
    * angles. The angles are packed into one point: x holds pan, y holds tilt and z holds field of
    * view.
    */
   private static void moveViewTo(Viewer viewer, CRSCoordinate coordinate, OPoint3D angles) {
      String viewCRS = viewer.getViewCRS();
      OPoint3D position = OPoint3D.fromCoordinate(coordinate.transformTo(viewCRS).getCoordinate(), true);
      viewer.setViewPosition(viewCRS, position, angles.getX(), angles.getY(), angles.getZ());
   }

   // Moves the target viewer so that it keeps the source viewer's offset to the clip plane, shifted to the coordinate.
   private static void syncClipPlane(Viewer target, Viewer source, CRSCoordinate coordinate) {
      // The source's clip is cast to ViewClipBox, so the source must carry a box clip; any other
      // ViewClip type makes the cast throw ClassCastException.
      ViewClip viewClip;
      SpatialBox box = ((ViewClipBox)(viewClip = source.getViewClip())).getBox();
      String crs = box.getCRS();
      String viewCRS = source.getViewCRS();
      // The slice plane passes through the box origin, with the box's Z direction as its normal.
      OPlane3D plane = OPlane3D.create(box.getOrigin(), box.getDirectionZ());
      CRSCoordinate sourcePosition = new CRSCoordinate(viewCRS, source.getViewPosition().getCoordinate());
      OPoint3D projection = plane.getProjection(OPoint3D.fromCoordinate(coordinate.transformTo(crs).getCoordinate(), true));
      OPoint3D position = OPoint3D.fromCoordinate(sourcePosition.transformTo(crs).getCoordinate(), true);
      // Shift = projection of the coordinate onto the plane minus projection of the camera onto
      // the plane. Example with projection taken perpendicular to the plane z=0: camera (10,0,5),
      // coordinate (3,4,7); the projections are (3,4,0) and (10,0,0), the shift is (-7,4,0), and
      // the new position is (3,4,5). The camera keeps its height of 5 above the slice while
      // sliding sideways to the coordinate.
      OPoint3D shifted = position.add(projection.subtract(plane.getProjection(position)));
      CRSCoordinate shiftedCoordinate = new CRSCoordinate(crs, shifted.getCoordinate());
      // The shifted point goes back into the source's view CRS, and moveViewTo then transforms it
      // into the target's CRS. The target copies the source's pan, tilt and field of view, so it
      // looks along the same direction.
      moveViewTo(target, shiftedCoordinate.transformTo(viewCRS), new OPoint3D(source.getViewPan(), source.getViewTilt(), source.getViewFOV(), true));
   }

   /**
    * Projects the coordinate onto the plane through the source camera whose normal is the source's
    * forward vector. The target is placed at that projected point, so it ends up level with the
    * source along the view direction but offset sideways and up toward the coordinate. The forward
    * vector comes from a render projection sized to the source component, so the component's
    * current width and height matter.
    */
   private static void copyViewPosition(Viewer source, Viewer target, CRSCoordinate coordinate) {
      String viewCRS = source.getViewCRS();
      OPoint3D projection = OPlane3D.create(source.getViewPosition(),
            source.getRenderViewProjection(source.getViewComponent().getComponent().getWidth(),
            source.getViewComponent().getComponent().getHeight()).getForwardVector())
            .getProjection(OPoint3D.fromCoordinate(coordinate.transformTo(viewCRS).getCoordinate(), true));
      String targetCRS = target.getViewCRS();
      OPoint3D position = OPoint3D.fromCoordinate(new CRSCoordinate(viewCRS, projection.getCoordinate())
            .transformTo(targetCRS).getCoordinate(), true);
      double viewFOV;
      // A source field of view of exactly 90.0 is not copied and the target keeps its own; any
      // other value is copied. Pan, tilt and roll are always copied.
      if ((viewFOV = source.getViewFOV()) == 90.0) {
         viewFOV = target.getViewFOV();
      }

      target.setViewPositionAndAngles(targetCRS, position, source.getViewPan(), source.getViewTilt(), source.getViewRoll(), viewFOV, true);
   }

   /**
    * Searches the "Panorama" dataset for photos between the minimum and maximum distance from the
    * coordinate, then acts only on the first result whose id is not yet in list, claiming that id.
    * If that photo is the one already shown, the viewer is just re-aimed. Otherwise the viewer
    * moves to that photo with the coordinate in move's third argument, whereas the planar paths
    * pass it as the second. The method returns silently when there is no Panorama dataset, no id
    * for the current photo or no unclaimed result, and logs exceptions.
    */
   private static void updateSphericalViewer(Project project, IPhotoViewer viewer, ObjectWrapper wrapper, CRSCoordinate coordinate, double minimumDistance, double maximumDistance, ArrayList<String> list, boolean refreshNavigation, boolean interactive) {
      try {
         I_DataSet photoDataSet;
         if ((photoDataSet = project.getPhotoDataSet("Panorama")) == null) {
            return;
         }

         String photoId;
         if ((photoId = getPhotoId(project, wrapper)) == null) {
            return;
         }

         ObjectWrapper[] wrappers = PanoramaViewer.findNearPhotos(project, "Panorama", photoDataSet, coordinate, null, null, true, minimumDistance, maximumDistance);

         for(int i = 0; i < wrappers.length; ++i) {
            ObjectWrapper nearPhoto = wrappers[i];
            String nearPhotoId;
            // The claim happens before any action, so even a photo the viewer already shows blocks
            // the same id for later viewers in this pass. Results without an id are skipped and
            // not claimed.
            if ((nearPhotoId = getPhotoId(project, nearPhoto)) != null && !list.contains(nearPhotoId)) {
               list.add(nearPhotoId);
               if (photoId.equals(nearPhotoId)) {
                  lookAtCoordinate(viewer.getSpatialViewer(), coordinate, null);
                  // With refreshNavigation the whole result array goes to the navigation images;
                  // in the move branches below it is passed as move's fourth argument, and
                  // otherwise null is passed there.
                  if (refreshNavigation) {
                     viewer.refreshNavigationImages(coordinate, wrappers);
                  }

                  return;
               }

               if (refreshNavigation) {
                  viewer.move(nearPhoto, null, coordinate, wrappers, interactive);
                  return;
               }

               viewer.move(nearPhoto, null, coordinate, null, interactive);
               return;
            }
         }
      } catch (Exception e) {
         Message.printError("ViewingMappingManager", e, "Update spherical viewer.");
      }

   }

   /**
    * Differs from updateSphericalViewer in where it searches: the origin is the source viewer's
    * camera position, not the clicked coordinate. The target photo viewer therefore picks the
    * panorama nearest to where the source stands. The look target is the source's cursor center
    * point, when that point lies ahead of the camera.
    */
   private static void updateSphericalViewerWithViewPosition(Project project, Viewer viewer, IPhotoViewer photoViewer, ObjectWrapper wrapper, double minimumDistance, double maximumDistance, ArrayList<String> list) {
      try {
         I_DataSet photoDataSet;
         if ((photoDataSet = project.getPhotoDataSet("Panorama")) == null) {
            return;
         }

         String photoId;
         if ((photoId = getPhotoId(project, wrapper)) == null) {
            return;
         }

         CRSCoordinate viewCoordinate = getViewCoordinate(viewer);
         OPoint3D centerPositionPoint = viewer.getViewCursor().getCenterPositionPoint();
         CRSCoordinate cursorCoordinate = new CRSCoordinate(viewer.getViewCRS(), centerPositionPoint.getCoordinate());
         // The cursor position is only used when it lies in front of the viewer.
         boolean inFront;
         // Example for the sign test below: with forward (0,1,0), a cursor direction of (0,-1,0)
         // gives a dot product of -1, so the cursor is behind and gets dropped. A perpendicular
         // direction (1,0,0) gives exactly 0 and still counts as in front.
         if (viewCoordinate != null && cursorCoordinate != null) {
            CRSCoordinate from = viewCoordinate.transformTo(viewer.getViewCRS());
            CRSCoordinate to = cursorCoordinate.transformTo(viewer.getViewCRS());
            ViewProjection renderViewProjection = viewer.getRenderViewProjection(viewer.getViewComponent()
                  .getComponent().getWidth(), viewer.getViewComponent().getComponent().getHeight());
            OLine3D line = OLine3D.fromCoordinates(from.getCoordinate(), to.getCoordinate());
            inFront = !(renderViewProjection.getForwardVector().dotProduct(line.getDirection()) < 0.0);
         } else {
            inFront = false;
         }

         if (!inFront) {
            cursorCoordinate = null;
         }

         ObjectWrapper[] wrappers = PanoramaViewer.findNearPhotos(project, "Panorama", photoDataSet, viewCoordinate, null, null, true, minimumDistance, maximumDistance);

         for(int i = 0; i < wrappers.length; ++i) {
            ObjectWrapper nearPhoto = wrappers[i];
            String nearPhotoId;
            if ((nearPhotoId = getPhotoId(project, nearPhoto)) != null && !list.contains(nearPhotoId)) {
               list.add(nearPhotoId);
               // A different photo is loaded with the cursor coordinate as its look target; that
               // coordinate may be null once the cursor has been dropped as behind the camera.
               if (!photoId.equals(nearPhotoId)) {
                  photoViewer.move(nearPhoto, null, cursorCoordinate, null, false);
                  return;
               }

               // Here the target already shows the first unclaimed photo, so only its angles
               // change. It takes the source's pan, tilt and field of view, packed into x, y and
               // z.
               OPoint3D angles = new OPoint3D(viewer.getViewPan(), viewer.getViewTilt(), viewer.getViewFOV(), true);
               Viewer spatialViewer = photoViewer.getSpatialViewer();
               // With a usable cursor the target aims at the cursor, and below only the field of
               // view is copied. Without one it copies pan, tilt and field of view and keeps its
               // own roll.
               if (cursorCoordinate != null) {
                  lookAtCoordinate(spatialViewer, cursorCoordinate, null);
               }

               if (cursorCoordinate == null) {
                  spatialViewer.setViewAngles(angles.getX(), angles.getY(), spatialViewer.getViewRoll(), angles.getZ(), true);
                  return;
               }

               spatialViewer.setViewFOV(angles.getZ());
               return;
            }
         }
      } catch (Exception e) {
         Message.printError("ViewingMappingManager", e, "Update spherical viewer with view position.");
      }

   }

   /**
    * focusPhotos chooses the search. When true, a focus search runs that uses the spatial viewer's
    * view definition, the optional oblique manager and the viewer's image direction, with a
    * minimum of -1.0. When false, a plain distance search runs between the minimum and maximum
    * distance. Results are then handled like the spherical case: claim the first unseen id, centre
    * on the coordinate if it is the current photo, otherwise move with the coordinate as move's
    * second argument.
    */
   private static void updatePlanarViewer(Project project, boolean focusPhotos, IPhotoViewer viewer, ObjectWrapper wrapper, CRSCoordinate coordinate, double minimumDistance, double maximumDistance, ObliqueManager obliqueManager, ArrayList<String> list, boolean refreshNavigation, boolean interactive) {
      try {
         I_DataSet photoDataSet;
         if ((photoDataSet = project.getPhotoDataSet("Planar")) == null) {
            return;
         }

         String photoId;
         if ((photoId = getPhotoId(project, wrapper)) == null) {
            return;
         }

         ObjectWrapper[] wrappers;
         if (focusPhotos) {
            ViewDefinition viewDefinition = viewer.getSpatialViewer().getViewComponent().getViewDefinition();
            String[] directions = null;
            String imageDirection;
            // A non-null image direction limits the focus search to that single direction; without
            // one the search gets null as its direction array.
            if ((imageDirection = viewer.getImageDirection()) != null) {
               directions = new String[]{imageDirection};
            }

            wrappers = PanoramaViewer.findFocusPlanarPhotos(project, "Planar", photoDataSet, coordinate, null, viewDefinition, null, -1.0, maximumDistance, obliqueManager, directions);
         } else {
            wrappers = PanoramaViewer.findNearPhotos(project, "Planar", photoDataSet, coordinate, null, null, true, minimumDistance, maximumDistance);
         }

         for(int i = 0; i < wrappers.length; ++i) {
            ObjectWrapper nearPhoto = wrappers[i];
            String nearPhotoId;
            if ((nearPhotoId = getPhotoId(project, nearPhoto)) != null && !list.contains(nearPhotoId)) {
               list.add(nearPhotoId);
               if (photoId.equals(nearPhotoId)) {
                  // The current photo stays loaded and GestureFocusTo.focusToXYZ centres the
                  // spatial viewer on the coordinate instead.
                  GestureFocusTo.focusToXYZ(viewer.getSpatialViewer(), coordinate.getCRS(), OPoint3D.fromCoordinate(coordinate.getCoordinate(), false), 0.0, true);
                  if (refreshNavigation) {
                     viewer.refreshNavigationImages(coordinate, wrappers);
                  }

                  return;
               }

               if (refreshNavigation) {
                  viewer.move(nearPhoto, coordinate, null, wrappers, interactive);
                  return;
               }

               viewer.move(nearPhoto, coordinate, null, null, interactive);
               return;
            }
         }
      } catch (Exception e) {
         Message.printError("ViewingMappingManager", e, "Update planar viewer.");
      }

   }

   /**
    * The search starts from the source viewer's camera position, with the coordinate given as an
    * extra argument. The first unclaimed result is either loaded with the coordinate as its target
    * or, if already shown, has the coordinate centred through GestureFocusTo.
    */
   private static void updatePlanarViewerWithViewPosition(Project project, Viewer viewer, IPhotoViewer photoViewer, ObjectWrapper wrapper, CRSCoordinate coordinate, double minimumDistance, double maximumDistance, ArrayList<String> list) {
      try {
         I_DataSet photoDataSet;
         if ((photoDataSet = project.getPhotoDataSet("Planar")) == null) {
            return;
         }

         String photoId;
         if ((photoId = getPhotoId(project, wrapper)) == null) {
            return;
         }

         ObjectWrapper[] wrappers = PanoramaViewer.findNearPhotos(project, "Planar", photoDataSet, getViewCoordinate(viewer), coordinate, null, true, minimumDistance, maximumDistance);

         for(int i = 0; i < wrappers.length; ++i) {
            ObjectWrapper nearPhoto = wrappers[i];
            String nearPhotoId;
            if ((nearPhotoId = getPhotoId(project, nearPhoto)) != null && !list.contains(nearPhotoId)) {
               list.add(nearPhotoId);
               if (!photoId.equals(nearPhotoId)) {
                  photoViewer.move(nearPhoto, coordinate, null, null, false);
                  return;
               }

               GestureFocusTo.focusToXYZ(photoViewer.getSpatialViewer(), coordinate.getCRS(), OPoint3D.fromCoordinate(coordinate.getCoordinate(), false), 0.0, true);
               return;
            }
         }
      } catch (Exception e) {
         Message.printError("ViewingMappingManager", e, "Update planar viewer with view position.");
      }

   }

   // Intersects the ray through the given image pixel with the horizontal plane at height z.
   private static OPoint3D getPanoramaPoint(PhotoProjection projection, int x, int y, double z) {
      OPoint3D direction = OPoint3D.create();
      projection.getDirectionWorld(0, x, y, direction);
      direction._add(projection.getPosition());
      OLine3D line = new OLine3D(projection.getPosition(), direction, false);
      double pointAtZ = line.getPointAtZ(z);
      return line.getPoint(pointAtZ);
   }

   /**
    * Maps each world vertex through the display projection: the first vertex starts the pixel path
    * and every later one adds a segment, after which the path is closed. The result keeps the
    * input's coordinate model. A null path returns null, and a path without coordinates yields an
    * empty, closed path.
    */
   private static SPath projectPathToPixels(ViewProjection projection, SPath path) {
      if (path == null) {
         return null;
      } else {
         Coordinate[] coordinates = path.listCoordinates();
         SPath pixelPath = new SPath(path.getCoordinateModel());

         for(int i = 0; i < coordinates.length; ++i) {
            Coordinate coordinate = coordinates[i];
            OPoint3D pixel = OPoint3D.create();
            projection.worldToPixel(OPoint3D.fromCoordinate(coordinate, true), pixel);
            if (pixelPath.getCoordinateCount() == 0) {
               pixelPath.moveTo(pixel.getCoordinate());
            } else {
               pixelPath.lineTo(pixel.getCoordinate());
            }
         }

         pixelPath.close();
         return pixelPath;
      }
   }

   /**
    * Runs the same focus search as updatePlanarViewer's focus branch, additionally passing the
    * current photo wrapper, and returns the first hit. It returns null when there is no Planar
    * dataset, the search finds nothing or an exception is logged. It uses no claim list, so it
    * only suits a single viewer.
    */
   private static ObjectWrapper getBestFocusPlanarPhoto(Project project, IPhotoViewer viewer, CRSCoordinate coordinate, ObjectWrapper wrapper, double maximumDistance, ObliqueManager obliqueManager) {
      try {
         I_DataSet photoDataSet;
         if ((photoDataSet = project.getPhotoDataSet("Planar")) == null) {
            return null;
         }

         Viewer spatialViewer = viewer.getSpatialViewer();
         ViewDefinition viewDefinition = spatialViewer.getViewComponent().getViewDefinition();
         String[] directions = null;
         String imageDirection;
         if ((imageDirection = viewer.getImageDirection()) != null) {
            directions = new String[]{imageDirection};
         }

         ObjectWrapper[] wrappers;
         if ((wrappers = PanoramaViewer.findFocusPlanarPhotos(project, "Planar", photoDataSet, coordinate, null, viewDefinition, wrapper, -1.0, maximumDistance, obliqueManager, directions)).length == 0) {
            return null;
         }

         return wrappers[0];
      } catch (Exception e) {
         Message.printError("ViewingMappingManager", e, "Get best focus planar-photo.");
         return null;
      }
   }

   /**
    * Has three branches, picked by where the event came from. If it came from a slice viewer, maps
    * and 3D views follow the slice plane and photo viewers are updated toward the coordinate. If
    * it came from a component that is no photo viewer, only photo viewers are updated. If it came
    * from a photo viewer, the other photo viewers mirror it according to which kinds of photo each
    * shows, and then the maps move. force skips the canSync checks and the isShowing checks, so
    * hidden views are moved too. A null coordinate does nothing.
    */
   private void syncViews(Component component, CRSCoordinate coordinate, String currentPhotoId, boolean force) {
      if (coordinate == null) {
         return;
      }

      // Forced calls sync both groups. Otherwise each group follows its own panoramaViewer
      // setting.
      boolean syncPhotoViews = true;
      boolean syncMaps = true;
      if (!force) {
         syncPhotoViews = this.panoramaViewer.canSyncViews();
         syncMaps = this.panoramaViewer.canSyncMaps();
      }

      UIFDesktop desktop = this.panoramaViewer.getDesktop();
      SliceViewManager sliceViewManager = desktop.getSliceViewManager();
      Viewer[] sliceViewers = sliceViewManager.getSliceViewers();
      Viewer sliceViewer = null;

      // The slice viewer is found by the identity of the event component, like findViewer; the
      // first match wins.
      for(int i = 0; i < sliceViewers.length; ++i) {
         Viewer candidate;
         if ((candidate = sliceViewers[i]).getViewComponent().getComponent() == component) {
            sliceViewer = candidate;
            break;
         }
      }

      if (sliceViewer != null) {
         if (syncMaps) {
            I_ViewportComponent viewportComponent2D;
            if ((viewportComponent2D = this.panoramaViewer.getViewportComponent2D()) != null) {
               // Forced moves reach the 2D map even while it is hidden; non-forced ones only move
               // it while it is showing. The same pattern repeats for every target below.
               if (force) {
                  ViewUtils.moveMap2D(viewportComponent2D, coordinate, null);
               } else if (viewportComponent2D.getComponent().isShowing()) {
                  ViewUtils.moveMap2D(viewportComponent2D, coordinate, null);
               }
            }

            ViewerComponent viewerComponent3D;
            if ((viewerComponent3D = this.panoramaViewer.getViewerComponent3D()) != null) {
               if (force) {
                  // In the slice case the 3D and GL viewers take the slice viewer's distance and
                  // angles relative to the slice plane, instead of the ViewUtils.move3DView used
                  // in the other branches.
                  syncClipPlane(viewerComponent3D.getViewer(), sliceViewer, coordinate);
               } else if (viewerComponent3D.getComponent().isShowing()) {
                  syncClipPlane(viewerComponent3D.getViewer(), sliceViewer, coordinate);
               }
            }

            ViewerComponent viewerComponentGL;
            if ((viewerComponentGL = this.panoramaViewer.getViewerComponentGL()) != null) {
               if (force) {
                  syncClipPlane(viewerComponentGL.getViewer(), sliceViewer, coordinate);
               } else if (viewerComponentGL.getComponent().isShowing()) {
                  syncClipPlane(viewerComponentGL.getViewer(), sliceViewer, coordinate);
               }
            }
         }

         if (syncPhotoViews) {
            MoMaDataType projectDataType;
            // Without a project data type or project, the slice branch ends after the maps have
            // already moved.
            if ((projectDataType = this.panoramaViewer.getProjectDataType()) == null) {
               return;
            }

            Project project;
            if ((project = projectDataType.getProject()) == null) {
               return;
            }

            double minimumSearchDistance = this.panoramaViewer.getMinimumSearchDistanceOpenImage();
            double maximumSearchDistance = this.panoramaViewer.getMaximumSearchDistanceOpenImage();
            boolean groundMapping = PanoramaViewer.isGroundMapping(this.panoramaViewer);
            boolean uasMapping = this.panoramaViewer.isUASMapping();
            boolean obliqueMapping = this.panoramaViewer.isObliqueMapping();
            ObliqueManager obliqueManager = this.panoramaViewer.getObliqueManager();
            // One claim list for the whole pass over all viewers, so two photo viewers never
            // settle on the same photo id.
            ArrayList<String> list = new ArrayList<>();
            Viewer[] viewers = this.panoramaViewer.getViewers();

            for(int i = 0; i < viewers.length; ++i) {
               Viewer viewer = viewers[i];
               IPhotoViewer photoViewer;
               if ((force || viewer.getViewComponent().getComponent().isShowing()) && (photoViewer = this.panoramaViewer.findPhotoViewer(viewer)) != null) {
                  ObjectWrapper photo;
                  boolean noPhoto = (photo = getCurrentPhoto(photoViewer)) == null;
                  boolean planarPhoto = isPlanarPhoto(photo);
                  if (noPhoto) {
                     // In the slice branch, a viewer without a photo is only turned toward the
                     // coordinate and keeps its position; the other branches move such viewers
                     // with ViewUtils.move3DView.
                     lookAtCoordinate(viewer, coordinate, null);
                  } else if (!noPhoto) {
                     if (!planarPhoto) {
                        updateSphericalViewer(project, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, list, false, false);
                     } else {
                        // The three mapping flags are tested independently, so several can apply
                        // to one viewer; later calls skip ids already claimed by earlier ones. UAS
                        // and oblique search with a minimum distance of -1.0, and only the oblique
                        // call gets the ObliqueManager. Ground uses the configured minimum. All
                        // three pass obliqueMapping as focusPhotos.
                        if (uasMapping) {
                           updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0, maximumSearchDistance, null, list, false, false);
                        }

                        if (obliqueMapping) {
                           updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0, maximumSearchDistance, obliqueManager, list, false, false);
                        }

                        if (groundMapping) {
                           updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, null, list, false, false);
                        }
                     }
                  }
               }
            }
         }

         // The slice branch ends here, so the general map stage at the end never runs for slice
         // events and cannot override the slice-plane placement above.
         return;
      }

      MoMaDataType projectDataType;
      if ((projectDataType = this.panoramaViewer.getProjectDataType()) == null) {
         return;
      }

      Project project;
      if ((project = projectDataType.getProject()) == null) {
         return;
      }

      double minimumSearchDistance = this.panoramaViewer.getMinimumSearchDistanceOpenImage();
      double maximumSearchDistance = this.panoramaViewer.getMaximumSearchDistanceOpenImage();
      boolean groundMapping = PanoramaViewer.isGroundMapping(this.panoramaViewer);
      boolean uasMapping = this.panoramaViewer.isUASMapping();
      boolean obliqueMapping = this.panoramaViewer.isObliqueMapping();
      ObliqueManager obliqueManager = this.panoramaViewer.getObliqueManager();
      Viewer sourceViewer;
      // The event came from no photo viewer, for example the 2D map or a 3D viewer. Photo viewers
      // follow the coordinate, and the map stage is skipped because both exits below return.
      if ((sourceViewer = findViewer(this.panoramaViewer.getViewers(), component)) == null) {
         if (!syncPhotoViews) {
            return;
         }

         ArrayList<String> list = new ArrayList<>();
         Viewer[] viewers = this.panoramaViewer.getViewers();

         for(int i = 0; i < viewers.length; ++i) {
            Viewer viewer = viewers[i];
            IPhotoViewer photoViewer;
            if ((force || viewer.getViewComponent().getComponent().isShowing()) && (photoViewer = this.panoramaViewer.findPhotoViewer(viewer)) != null) {
               ObjectWrapper photo;
               boolean noPhoto = (photo = getCurrentPhoto(photoViewer)) == null;
               boolean planarPhoto = isPlanarPhoto(photo);
               if (noPhoto) {
                  // A photo-less viewer is moved to the coordinate here, not merely turned as in
                  // the slice branch.
                  ViewUtils.move3DView(this.viewingManager, viewer.getViewComponent(), coordinate, null);
               } else if (!noPhoto) {
                  if (!planarPhoto) {
                     updateSphericalViewer(project, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, list, false, false);
                  } else {
                     if (uasMapping) {
                        updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0, maximumSearchDistance, null, list, false, false);
                     }

                     if (obliqueMapping) {
                        updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0, maximumSearchDistance, obliqueManager, list, false, false);
                     }

                     if (groundMapping) {
                        updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, null, list, false, false);
                     }
                  }
               }
            }
         }

         return;
      }

      // The source is a photo viewer. When photo syncing is off, this block is skipped but the
      // maps below still move.
      if (syncPhotoViews) {
         IPhotoViewer sourcePhotoViewer;
         if ((sourcePhotoViewer = this.panoramaViewer.findPhotoViewer(sourceViewer)) == null) {
            return;
         }

         ObjectWrapper sourcePhoto;
         boolean sourceNoPhoto = (sourcePhoto = getCurrentPhoto(sourcePhotoViewer)) == null;
         boolean sourcePlanar = isPlanarPhoto(sourcePhoto);
         // The source's position and angles are captured once before the loop, so every target
         // mirrors the same snapshot.
         CRSCoordinate sourcePosition = new CRSCoordinate(sourceViewer.getViewCRS(), sourceViewer.getViewPosition().getCoordinate());
         OPoint3D sourceAngles = new OPoint3D(sourceViewer.getViewPan(), sourceViewer.getViewTilt(), sourceViewer.getViewFOV(), true);
         ArrayList<String> list = new ArrayList<>();
         Viewer[] viewers = this.panoramaViewer.getViewers();

         for(int i = 0; i < viewers.length; ++i) {
            Viewer viewer;
            IPhotoViewer photoViewer;
            // The source itself is excluded; every other viewer must be showing (unless forced)
            // and have a photo viewer.
            if ((viewer = viewers[i]) != sourceViewer && (force || viewer.getViewComponent().getComponent().isShowing()) && (photoViewer = this.panoramaViewer.findPhotoViewer(viewer)) != null) {
               ObjectWrapper photo;
               boolean noPhoto = (photo = getCurrentPhoto(photoViewer)) == null;
               boolean planarPhoto = isPlanarPhoto(photo);
               // Neither viewer shows a photo: the target copies the source camera's position and
               // angles.
               if (sourceNoPhoto && noPhoto) {
                  moveViewTo(viewer, sourcePosition, sourceAngles);
               } else if (!sourceNoPhoto && !noPhoto) {
                  // Both spherical: the source's photo id is claimed first, so the target never
                  // loads the panorama the source already shows, and the search starts from the
                  // source camera.
                  if (!sourcePlanar && !planarPhoto) {
                     String sourcePhotoId;
                     if ((sourcePhotoId = getPhotoId(project, sourcePhoto)) != null) {
                        list.add(sourcePhotoId);
                     }

                     updateSphericalViewerWithViewPosition(project, sourceViewer, photoViewer, photo, minimumSearchDistance, maximumSearchDistance, list);
                  } else if (sourcePlanar && planarPhoto) {
                     // currentPhotoId is the photo synchronizeViews has just switched the source
                     // to. When it is set, it is claimed instead of the id read from the source
                     // viewer.
                     if (currentPhotoId != null) {
                        list.add(currentPhotoId);
                     } else {
                        String sourcePhotoId;
                        if ((sourcePhotoId = getPhotoId(project, sourcePhoto)) != null) {
                           list.add(sourcePhotoId);
                        }
                     }

                     // Planar to planar: UAS and oblique searches run around the coordinate, while
                     // ground mapping searches from the source camera's position.
                     if (uasMapping) {
                        updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0, maximumSearchDistance, null, list, false, false);
                     }

                     if (obliqueMapping) {
                        updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0, maximumSearchDistance, obliqueManager, list, false, false);
                     }

                     if (groundMapping) {
                        updatePlanarViewerWithViewPosition(project, sourceViewer, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, list);
                     }
                  } else if (sourcePlanar && !planarPhoto) {
                     if (groundMapping) {
                        updateSphericalViewerWithViewPosition(project, sourceViewer, photoViewer, photo, minimumSearchDistance, maximumSearchDistance, list);
                     }
                  } else if (!sourcePlanar && planarPhoto && groundMapping) {
                     updatePlanarViewerWithViewPosition(project, sourceViewer, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, list);
                  }
               } else if (!sourceNoPhoto && noPhoto) {
                  // The source shows a photo and the target none. A spherical source is copied by
                  // camera position, while a planar source uses copyViewPosition. Each enabled
                  // mapping flag triggers one identical copyViewPosition call.
                  if (!sourcePlanar) {
                     moveViewTo(viewer, sourcePosition, sourceAngles);
                  } else {
                     if (uasMapping) {
                        copyViewPosition(sourceViewer, viewer, coordinate);
                     }

                     if (obliqueMapping) {
                        copyViewPosition(sourceViewer, viewer, coordinate);
                     }

                     if (groundMapping) {
                        copyViewPosition(sourceViewer, viewer, coordinate);
                     }
                  }
               } else if (sourceNoPhoto && !noPhoto) {
                  // The source has no photo and the target has one: the target is updated toward
                  // the coordinate exactly as in the non-viewer branch.
                  if (!planarPhoto) {
                     updateSphericalViewer(project, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, list, false, false);
                  } else {
                     if (uasMapping) {
                        updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0, maximumSearchDistance, null, list, false, false);
                     }

                     if (obliqueMapping) {
                        updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0, maximumSearchDistance, obliqueManager, list, false, false);
                     }

                     if (groundMapping) {
                        updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, null, list, false, false);
                     }
                  }
               }
            }
         }
      }

      // Reached only from the photo-viewer branch. The 3D and GL viewers move to the coordinate
      // through ViewUtils.move3DView, not through slice-plane placement.
      if (syncMaps) {
         I_ViewportComponent viewportComponent2D;
         if ((viewportComponent2D = this.panoramaViewer.getViewportComponent2D()) != null) {
            if (force) {
               ViewUtils.moveMap2D(viewportComponent2D, coordinate, null);
            } else if (viewportComponent2D.getComponent().isShowing()) {
               ViewUtils.moveMap2D(viewportComponent2D, coordinate, null);
            }
         }

         ViewerComponent viewerComponent3D;
         if ((viewerComponent3D = this.panoramaViewer.getViewerComponent3D()) != null) {
            if (force) {
               ViewUtils.move3DView(this.viewingManager, viewerComponent3D, coordinate, null);
            } else if (viewerComponent3D.getComponent().isShowing()) {
               ViewUtils.move3DView(this.viewingManager, viewerComponent3D, coordinate, null);
            }
         }

         ViewerComponent viewerComponentGL;
         if ((viewerComponentGL = this.panoramaViewer.getViewerComponentGL()) != null) {
            if (force) {
               ViewUtils.move3DView(this.viewingManager, viewerComponentGL, coordinate, null);
            } else if (viewerComponentGL.getComponent().isShowing()) {
               ViewUtils.move3DView(this.viewingManager, viewerComponentGL, coordinate, null);
            }
         }
      }

   }

   /**
    * Limits the focus search to the single direction given and loads the first hit with the
    * coordinate as its target. Returns true only when such a move was issued. Returns false for a
    * null project, a missing Planar dataset, a null viewer, an empty result or a logged exception.
    * The dataset lookup comes before the viewer check, so it still runs for a null viewer.
    */
   public static boolean changeToAnotherDirection(Project project, IPhotoViewer viewer, ObjectWrapper wrapper, CRSCoordinate coordinate, double maximumDistance, ObliqueManager obliqueManager, String direction) {
      if (project == null) {
         return false;
      } else {
         try {
            I_DataSet photoDataSet;
            if ((photoDataSet = project.getPhotoDataSet("Planar")) == null) {
               return false;
            } else if (viewer == null) {
               return false;
            } else {
               ObjectWrapper[] wrappers = PanoramaViewer.findFocusPlanarPhotos(project, "Planar", photoDataSet, coordinate, null, viewer.getSpatialViewer().getViewComponent().getViewDefinition(), wrapper, -1.0, maximumDistance, obliqueManager, new String[]{direction});
               if (wrappers.length == 0) {
                  return false;
               } else {
                  viewer.move(wrappers[0], coordinate, null, null, false);
                  return true;
               }
            }
         } catch (Exception e) {
            Message.printError("ViewingMappingManager", e, "Change to another direction.");
            return false;
         }
      }
   }

   /**
    * Acts only with a non-null coordinate and enabled set, and only when the event came from a
    * photo viewer that has photo data and a photo. With oblique mapping on, it loads the best
    * focus planar photo. Otherwise it picks among the spatial viewer's nearby photos the one whose
    * 2D position is closest to the click but at least 2.0 away, and loads it aimed at the click.
    */
   public final void shiftClick(Component component, CRSCoordinate coordinate, boolean enabled) {
      if (coordinate != null) {
         if (enabled) {
            try {
               MoMaDataType projectDataType;
               if ((projectDataType = this.panoramaViewer.getProjectDataType()) == null) {
                  return;
               }

               Project project;
               if ((project = projectDataType.getProject()) == null) {
                  return;
               }

               Viewer viewer;
               if ((viewer = findViewer(this.panoramaViewer.getViewers(), component)) == null) {
                  return;
               }

               PhotoSpatialViewer spatialViewer;
               PanoramaPhotoData photoData;
               // A new PhotoSpatialViewer wraps the viewer on each call, so nothing from an
               // earlier click is reused.
               if ((photoData = (spatialViewer = new PhotoSpatialViewer(viewer)).getPhotoData()) == null) {
                  return;
               }

               ObjectWrapper photo;
               if ((photo = photoData.getPhoto()) == null) {
                  return;
               }

               boolean obliqueMapping = this.panoramaViewer.isObliqueMapping();
               ObliqueManager obliqueManager = this.panoramaViewer.getObliqueManager();
               // In oblique mode the nearby-photo search below is skipped entirely; finding no
               // focus photo just returns.
               if (obliqueMapping) {
                  IPhotoViewer photoViewer;
                  if ((photoViewer = this.panoramaViewer.findPhotoViewer(viewer)) == null) {
                     return;
                  }

                  ObjectWrapper bestPhoto;
                  if ((bestPhoto = getBestFocusPlanarPhoto(project, photoViewer, coordinate, photo, this.panoramaViewer.getMaximumSearchDistanceOpenImage(), obliqueManager)) != null) {
                     photoViewer.move(bestPhoto, coordinate, null, null, false);
                  }

                  return;
               }

               ObjectWrapper[] nearbyPhotos;
               if ((nearbyPhotos = spatialViewer.getNearbyPhotos()).length == 0) {
                  return;
               }

               String photoType;
               if ((photoType = getPhotoTypeName(project, photo)) == null) {
                  return;
               }

               // The focus point stays in the click's CRS. One transform, built from the current
               // photo's dataset CRS, moves every candidate's first coordinate into that same CRS
               // before distances are measured.
               String crs = coordinate.getCRS();
               OPoint3D focusPoint = OPoint3D.fromCoordinate(coordinate.getCoordinate(), true);
               Message.print("ViewingMappingManager", "Focus to position " + focusPoint + " in CRS " + crs);
               String photoCRS = photo.getDataSet().getDataSetDescription().getCRS();
               CRSTransform transform = new CRSTransform(photoCRS, crs);
               ObjectWrapper nearest = null;
               double nearestDistance = 0.0D;
               OPoint3D nearestPosition = null;
               ObjectWrapper[] candidates = nearbyPhotos;
               int length = nearbyPhotos.length;

               for(int i = 0; i < length; ++i) {
                  ObjectWrapper candidate = candidates[i];
                  OPoint3D candidatePosition;
                  double distance;
                  // The test passes when three things hold. First, the photo type is not Planar,
                  // or the candidate shares the current photo's model id. Second, the 2D distance
                  // to the click is at least 2.0. Third, the candidate is the first hit or closer
                  // than the best so far. Example: distances 1.5, 6 and 4 give 1.5 skipped, 6
                  // taken and then 4 replacing it, so the photo at 4 wins. A distance of exactly
                  // 2.0 is accepted, and ties keep the earlier candidate.
                  if ((!photoType.equalsIgnoreCase("Planar") || candidate.getModelId() == photo.getModelId()) && !((distance = (candidatePosition = OPoint3D.fromCoordinate(transform.transform(candidate.getObject().getSpatialObject().listCoordinates()[0]), false)).to2D().getDistance(focusPoint.to2D())) < 2.0D) && (nearest == null || distance < nearestDistance)) {
                     nearest = candidate;
                     nearestDistance = distance;
                     nearestPosition = candidatePosition;
                  }
               }

               if (nearest == null) {
                  return;
               }

               OPoint3D angles;
               // While the 3D measure function is active, the viewer keeps its current pan, tilt
               // and field of view. Otherwise pan and tilt are computed from the new photo's
               // position toward the click, and the field of view is kept.
               if (viewer.getActiveFunction() == viewer.findFunction(MeasureFunction3D.class)) {
                  angles = new OPoint3D(viewer.getViewPan(), viewer.getViewTilt(), viewer.getViewFOV(), false);
               } else {
                  double viewFOV = viewer.getViewFOV();
                  OPoint3D direction;
                  // The direction is the focus point minus the new camera position, so it points
                  // from the photo being loaded toward the clicked spot.
                  double panAngle = ViewProjection.getPanAngle(direction = focusPoint.subtract(nearestPosition));
                  double tiltAngle = ViewProjection.getTiltAngle(direction);
                  angles = new OPoint3D(panAngle, tiltAngle, viewFOV, false);
               }

               Message.print("ViewingMappingManager", "Switching to nearest photo (distance to focus is " + nearestDistance + ")");
               spatialViewer.startLoading(project, photoData, nearest, null, angles, projectDataType.canRotatePlanarImageNorthUp());
            } catch (Exception e) {
               Message.printError("ViewingMappingManager", e, "Error while focus to position.");
            }
         }
      }
   }

   public final void singleClick(Component component, CRSCoordinate coordinate, boolean enabled) {
   }

   public final void doubleClick(Component component, CRSCoordinate coordinate, boolean enabled) {
   }

   /**
    * Splits on the modifier keys. Ctrl steps to the previous or next photo in the sequence. Shift
    * without Ctrl does nothing. No modifier mirrors the zoom to other photo viewers, when
    * canFollowZoom allows it. Exceptions are logged only in the Ctrl branch.
    */
   public final void mouseWheelEvent(Component component, MouseWheelEvent event) {
      if (event.isControlDown()) {
         if (event != null) {
            try {
               int wheelRotation;
               // A rotation of 0 is ignored, so smooth-scroll events that round to zero do not
               // change the photo.
               if ((wheelRotation = event.getWheelRotation()) != 0) {
                  MoMaDataType projectDataType;
                  if ((projectDataType = this.panoramaViewer.getProjectDataType()) != null) {
                     Project project;
                     if ((project = projectDataType.getProject()) != null) {
                        Viewer viewer;
                        if ((viewer = findViewer(this.panoramaViewer.getViewers(), component)) != null) {
                           PhotoSpatialViewer spatialViewer;
                           PanoramaPhotoData photoData;
                           if ((photoData = (spatialViewer = new PhotoSpatialViewer(viewer)).getPhotoData()) != null) {
                              ObjectWrapper photo;
                              if ((photo = photoData.getPhoto()) != null) {
                                 ObjectWrapper[] nearbyPhotos;
                                 if ((nearbyPhotos = spatialViewer.getNearbyPhotos()).length != 0) {
                                    ObjectWrapper sequencePhoto;
                                    // In AWT a positive rotation means the wheel turned toward the
                                    // user, which asks the project for the sequence step -1; a
                                    // negative rotation asks for +1. A null result, for example at
                                    // the end of a sequence, loads nothing.
                                    if (wheelRotation > 0) {
                                       sequencePhoto = project.getSequencePhoto(photo, nearbyPhotos, -1);
                                    } else {
                                       sequencePhoto = project.getSequencePhoto(photo, nearbyPhotos, 1);
                                    }

                                    if (sequencePhoto != null) {
                                       boolean canRotatePlanarImageNorthUp = projectDataType.canRotatePlanarImageNorthUp();
                                       spatialViewer.startLoading(project, photoData, sequencePhoto, Boolean.FALSE, null, canRotatePlanarImageNorthUp);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            } catch (Exception e) {
               Message.printError("ViewingMappingManager", e, "Error while move to photo.");
            }
         }
      } else if (!event.isShiftDown()) {
         if (this.panoramaViewer.canFollowZoom() && event != null) {
            int wheelRotation;
            if ((wheelRotation = event.getWheelRotation()) != 0) {
               MoMaDataType projectDataType;
               if ((projectDataType = this.panoramaViewer.getProjectDataType()) != null) {
                  Project project;
                  if ((project = projectDataType.getProject()) != null) {
                     Viewer viewer;
                     if ((viewer = findViewer(this.panoramaViewer.getViewers(), component)) != null) {
                        IPhotoViewer photoViewer;
                        ObjectWrapper photo;
                        // The wheel's own viewer must show a photo, because its kind (planar or
                        // spherical) decides which other viewers follow.
                        if ((photoViewer = this.panoramaViewer.findPhotoViewer(viewer)) != null && (photo = getCurrentPhoto(photoViewer)) != null) {
                           boolean planarPhoto = isPlanarPhoto(photo);
                           boolean canForceEqualZoom = this.panoramaViewer.canForceEqualZoom();
                           Double viewFOV = null;
                           // Only one of the two zoom references is filled: the field of view for
                           // a spherical source, or the fixed projection's raster pixel size for a
                           // planar one. With forced equal zoom, zoom2 receives that reference and
                           // null in the other slot; otherwise zoom receives only the wheel
                           // rotation.
                           if (!planarPhoto) {
                              viewFOV = viewer.getViewFOV();
                           }

                           Double rasterPixelSize = null;
                           if (planarPhoto) {
                              rasterPixelSize = viewer.getFixedProjectionRasterPixelSize();
                           }

                           Viewer[] viewers = this.panoramaViewer.getViewers();

                           for(int i = 0; i < viewers.length; ++i) {
                              Viewer otherViewer;
                              IPhotoViewer otherPhotoViewer;
                              // Other viewers count only while showing, with a photo viewer and a
                              // photo. Pairs of a planar and a spherical photo are left unzoomed.
                              if ((otherViewer = viewers[i]) != viewer && otherViewer.getViewComponent().getComponent().isShowing() && (otherPhotoViewer = this.panoramaViewer.findPhotoViewer(otherViewer)) != null) {
                                 ObjectWrapper otherPhoto;
                                 if ((otherPhoto = getCurrentPhoto(otherPhotoViewer)) != null) {
                                    boolean otherPlanar = isPlanarPhoto(otherPhoto);
                                    if (planarPhoto && otherPlanar) {
                                       if (canForceEqualZoom) {
                                          GestureZoomWheel.zoom2(otherViewer, wheelRotation, true, null, rasterPixelSize);
                                       } else {
                                          GestureZoomWheel.zoom(otherViewer, wheelRotation, true);
                                       }
                                    } else if (!planarPhoto && !otherPlanar) {
                                       if (canForceEqualZoom) {
                                          GestureZoomWheel.zoom2(otherViewer, wheelRotation, true, viewFOV, null);
                                       } else {
                                          GestureZoomWheel.zoom(otherViewer, wheelRotation, true);
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Before syncing, it may switch a planar photo. This happens only if panning between planars is
    * allowed, the event came from a photo viewer with a planar photo, and the focus falls outside
    * that photo's inner ground footprint. It then loads the best focus planar photo and hands its
    * id to syncViews. The non-forced syncViews call always runs, including with a null coordinate,
    * which syncViews itself ignores.
    */
   public final void synchronizeViews(Component component, CRSCoordinate coordinate, boolean enabled) {
      String switchedPhotoId = null;
      if (this.panoramaViewer.canSwitchBetweenPlanarsByPan() && coordinate != null) {
         MoMaDataType projectDataType;
         if ((projectDataType = this.panoramaViewer.getProjectDataType()) != null) {
            Project project;
            if ((project = projectDataType.getProject()) != null) {
               Viewer viewer;
               if ((viewer = findViewer(this.panoramaViewer.getViewers(), component)) != null) {
                  IPhotoViewer photoViewer;
                  if ((photoViewer = this.panoramaViewer.findPhotoViewer(viewer)) != null) {
                     ObjectWrapper photo;
                     if ((photo = getCurrentPhoto(photoViewer)) != null) {
                        if (isPlanarPhoto(photo)) {
                           ViewerComponent viewComponent = viewer.getViewComponent();
                           OPoint3D focusPoint = OPoint3D.fromCoordinate(coordinate.getCoordinate(), true);
                           ViewProjection displayViewProjection = viewComponent.getDisplayViewProjection();
                           OPoint3D focusPixel = OPoint3D.create();
                           PhotoSpatialViewer spatialViewer;
                           PhotoImage panoImage;
                           // The focus must project to a pixel in the current display and the
                           // viewer must have a loaded image; otherwise no switch is considered.
                           if (displayViewProjection.worldToPixel(focusPoint, focusPixel) && (panoImage = (spatialViewer = new PhotoSpatialViewer(viewer)).getPanoImage()) != null) {
                              // The footprint lies in the horizontal plane at the focus
                              // coordinate's Z, so it is the image's coverage at the focused
                              // height.
                              double height = coordinate.getCoordinate().getZ();
                              double marginPercent = 10.0D;
                              PhotoProjection projection = panoImage.getProjection();
                              int imageHeight = panoImage.getHeight();
                              int imageWidth = panoImage.getWidth();
                              // Footprint of the image on the ground, shrunk by a margin.
                              SPath footprint;
                              OPoint3D topLeft;
                              // The four image corners, in pixel order (0,0), (width,0),
                              // (width,height) and (0,height), are cast onto that plane. If any
                              // ray gives no point, the footprint stays null and no switch
                              // happens.
                              if ((topLeft = getPanoramaPoint(projection, 0, 0, height)) == null) {
                                 footprint = null;
                              } else {
                                 OPoint3D topRight;
                                 if ((topRight = getPanoramaPoint(projection, imageWidth, 0, height)) == null) {
                                    footprint = null;
                                 } else {
                                    OPoint3D bottomRight;
                                    if ((bottomRight = getPanoramaPoint(projection, imageWidth, imageHeight, height)) == null) {
                                       footprint = null;
                                    } else {
                                       OPoint3D bottomLeft;
                                       if ((bottomLeft = getPanoramaPoint(projection, 0, imageHeight, height)) == null) {
                                          footprint = null;
                                       } else {
                                          SPath outline = new SPath(CoordinateModel.CM_3D);
                                          outline.moveTo(topLeft.getCoordinate());
                                          outline.lineTo(topRight.getCoordinate());
                                          outline.lineTo(bottomRight.getCoordinate());
                                          outline.lineTo(bottomLeft.getCoordinate());
                                          outline.close();
                                          double width = topLeft.getDistance(topRight);
                                          double depth = topRight.getDistance(bottomRight);
                                          // The inset is 10 percent of the shorter footprint side:
                                          // a 50 by 30 footprint is shrunk by 3.0. A focus close
                                          // to the image border therefore already counts as
                                          // outside.
                                          footprint = Parallel.createInnerMiter(outline, Math.min(width, depth) * marginPercent / 100.0D);
                                       }
                                    }
                                 }
                              }

                              SPath pixelFootprint;
                              // The world footprint is projected into the display's pixels, so the
                              // containment test runs in the same space as the focus pixel.
                              if ((pixelFootprint = projectPathToPixels(displayViewProjection, footprint)) != null) {
                                 if (!Areas.pointInside(focusPixel.getCoordinate(), pixelFootprint, false)) {
                                    ObjectWrapper bestPhoto;
                                    if ((bestPhoto = getBestFocusPlanarPhoto(project, photoViewer, coordinate, photo, this.panoramaViewer.getMaximumSearchDistanceOpenImage(), this.panoramaViewer.getObliqueManager())) != null) {
                                       photoViewer.move(bestPhoto, coordinate, null, null, false);
                                       // The new photo's id reaches syncViews as currentPhotoId,
                                       // where it is claimed for planar-to-planar syncing in place
                                       // of the source's id.
                                       switchedPhotoId = getPhotoId(project, bestPhoto);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      this.syncViews(component, coordinate, switchedPhotoId, false);
   }

   public final void synchronizeOtherViews(Component component, CRSCoordinate coordinate) {
      // Forced: hidden views are moved too and the canSync settings are ignored; no switched photo
      // id is passed.
      this.syncViews(component, coordinate, null, true);
   }

   public final void focusOtherViewsHere(Component component, CRSCoordinate coordinate) {
      // Same forced call as synchronizeOtherViews.
      this.syncViews(component, coordinate, null, true);
   }

   /**
    * Moves only the view that owns the component. The 2D map, the 3D viewer and the GL viewer are
    * matched by identity and moved directly. Otherwise a photo viewer is updated toward the
    * coordinate, or moved like a plain 3D view when it shows no photo. Returns false for a null
    * coordinate, or when no project, viewer or photo viewer is found. Otherwise it returns true,
    * even if no search result led to a move.
    */
   public final boolean moveView(Component component, CRSCoordinate coordinate) {
      if (coordinate == null) {
         return false;
      } else {
         I_ViewportComponent viewportComponent2D;
         if ((viewportComponent2D = this.panoramaViewer.getViewportComponent2D()) != null && viewportComponent2D.getComponent() == component) {
            ViewUtils.moveMap2D(viewportComponent2D, coordinate, null);
         } else {
            ViewerComponent viewerComponent3D;
            if ((viewerComponent3D = this.panoramaViewer.getViewerComponent3D()) != null && viewerComponent3D.getComponent() == component) {
               ViewUtils.move3DView(this.viewingManager, viewerComponent3D, coordinate, null);
            } else {
               ViewerComponent viewerComponentGL;
               if ((viewerComponentGL = this.panoramaViewer.getViewerComponentGL()) != null && viewerComponentGL.getComponent() == component) {
                  ViewUtils.move3DView(this.viewingManager, viewerComponentGL, coordinate, null);
               } else {
                  MoMaDataType projectDataType;
                  if ((projectDataType = this.panoramaViewer.getProjectDataType()) == null) {
                     return false;
                  }

                  Project project;
                  if ((project = projectDataType.getProject()) == null) {
                     return false;
                  }

                  Viewer viewer;
                  if ((viewer = findViewer(this.panoramaViewer.getViewers(), component)) == null) {
                     return false;
                  }

                  IPhotoViewer photoViewer;
                  if ((photoViewer = this.panoramaViewer.findPhotoViewer(viewer)) == null) {
                     return false;
                  }

                  ObjectWrapper photo;
                  if ((photo = getCurrentPhoto(photoViewer)) == null) {
                     ViewUtils.move3DView(this.viewingManager, viewer.getViewComponent(), coordinate, null);
                  } else {
                     double minimumSearchDistance = this.panoramaViewer.getMinimumSearchDistanceOpenImage();
                     double maximumSearchDistance = this.panoramaViewer.getMaximumSearchDistanceOpenImage();
                     ArrayList<String> list = new ArrayList<>();
                     if (!isPlanarPhoto(photo)) {
                        // Unlike the sync paths, moveView passes interactive as true to the update
                        // methods.
                        updateSphericalViewer(project, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, list, false, true);
                     } else {
                        boolean groundMapping = PanoramaViewer.isGroundMapping(this.panoramaViewer);
                        boolean uasMapping = this.panoramaViewer.isUASMapping();
                        boolean obliqueMapping = this.panoramaViewer.isObliqueMapping();
                        ObliqueManager obliqueManager = this.panoramaViewer.getObliqueManager();
                        if (uasMapping) {
                           updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0D, maximumSearchDistance, null, list, false, true);
                        }

                        if (obliqueMapping) {
                           updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0D, maximumSearchDistance, obliqueManager, list, false, true);
                        }

                        if (groundMapping) {
                           updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, null, list, false, true);
                        }
                     }
                  }
               }
            }
         }

         return true;
      }
   }

   /**
    * Fills the metadata for the photo viewer that owns the metadata's component. The fields are
    * the resource name, the view mode ("3D", "Planar" or "Spherical"), the photo id and timestamp,
    * the camera size, the position in the display CRS, and the pan, tilt and field of view.
    * Missing project, viewer or photo viewer leaves the metadata untouched. An exception is logged
    * and leaves it not marked as updated.
    */
   public final void refreshViewMetadata(ViewMetadata metadata, String targetCRS) {
      if (metadata != null) {
         try {
            MoMaDataType projectDataType;
            if ((projectDataType = this.panoramaViewer.getProjectDataType()) == null) {
               return;
            }

            Project project;
            if ((project = projectDataType.getProject()) == null) {
               return;
            }

            Component viewComponent = metadata.getViewComponent();
            Viewer viewer;
            if ((viewer = findViewer(this.panoramaViewer.getViewers(), viewComponent)) == null) {
               return;
            }

            IPhotoViewer photoViewer;
            if ((photoViewer = this.panoramaViewer.findPhotoViewer(viewer)) == null) {
               return;
            }

            metadata.setResourceName(project.getName());
            ObjectWrapper photo;
            if ((photo = getCurrentPhoto(photoViewer)) == null) {
               metadata.setViewMode("3D");
            } else {
               boolean planarPhoto = isPlanarPhoto(photo);
               String[] photoImageFileNames;
               String photoType;
               if (planarPhoto) {
                  photoType = "Planar";
                  metadata.setViewMode("Planar");
               } else {
                  photoType = "Panorama";
                  metadata.setViewMode("Spherical");
               }

               metadata.setOrbitPhotoId(getPhotoId(project, photo));
               metadata.setOrbitTimestamp(getPhotoTimestamp(project, photo));
               // The camera size comes from the first image file of the photo only; when the list
               // is missing or empty, or the size cannot be read, the width and height stay unset.
               if ((photoImageFileNames = project.getType().getPhotoImageFileNames(photo, photoType)) != null && photoImageFileNames.length > 0) {
                  String imageFileName = photoImageFileNames[0];
                  Dimension imageSize;
                  if ((imageSize = PhotoImageFile.getImageSize(imageFileName)) != null) {
                     metadata.setOrbitCameraWidth("" + imageSize.width);
                     metadata.setOrbitCameraHeight("" + imageSize.height);
                  }
               }
            }

            CRSCoordinate viewCoordinate;
            String viewCRS;
            CRS crs;
            // Only a position in a dynamic view CRS is transformed into targetCRS; for any other
            // CRS it is reported in the view CRS itself. The displayed CRS is then read back from
            // the resulting coordinate.
            if (CRSFactory.isDynamicCRS((crs = CRSFactory.getCRS(viewCRS = viewer.getViewCRS())).getCode())) {
               viewCoordinate = new CRSCoordinate(viewCRS, viewer.getViewPosition().getCoordinate());
               viewCoordinate = viewCoordinate.transformTo(targetCRS);
            } else {
               viewCoordinate = new CRSCoordinate(viewCRS, viewer.getViewPosition().getCoordinate());
            }

            String displayCRS = viewCoordinate.getCRS();
            String horCRS = DisplayCRSUtil.getHorCRS(displayCRS);
            metadata.setCRS(displayCRS);
            Coordinate position = viewCoordinate.getCoordinate();
            // X and Y use as many decimals as UnitManager gives for the horizontal part of the
            // display CRS; Z always uses 3.
            metadata.setX(Numbers.doubleToString(position.getX(), UnitManager.getDecimalsWithCRS(horCRS)));
            metadata.setY(Numbers.doubleToString(position.getY(), UnitManager.getDecimalsWithCRS(horCRS)));
            metadata.setZ(Numbers.doubleToString(position.getZ(), 3));
            ViewProjection displayViewProjection;
            if ((displayViewProjection = viewer.getViewComponent().getDisplayViewProjection()) != null) {
               double rasterCenterPan = displayViewProjection.getRasterCenterPan();
               double rasterCenterTilt = displayViewProjection.getRasterCenterTilt();
               double fieldOfViewX = displayViewProjection.getRaster().getFieldOfViewX();
               // Normalize the pan angle to [-180, 180].
               while (rasterCenterPan > 180.0) {
                  rasterCenterPan -= 360.0;
               }

               // Example: 370 leaves the loop above as 10 and -190 becomes 170 here; exactly 180
               // or -180 stays unchanged.
               while (rasterCenterPan < -180.0) {
                  rasterCenterPan += 360.0;
               }

               metadata.setPan(Numbers.doubleToString(rasterCenterPan, 1));
               metadata.setTilt(Numbers.doubleToString(rasterCenterTilt, 1));
               if (photo != null) {
                  // The field of view is written only when a photo is shown, while pan and tilt
                  // are written in every mode.
                  metadata.setFov(Numbers.doubleToString(fieldOfViewX, 1));
               }
            }

            // Set last, so it is reached only after every field above was written without an
            // exception.
            metadata.setUpdated(true);
         } catch (Exception e) {
            Message.printError("ViewingMappingManager", e, "Error while check view metadata.");
         }
      }
   }

   /**
    * The component has to belong to a photo viewer, but the viewer is not used beyond that check.
    * Only a LocalProject type yields a result: the path of the project's point cloud file. Any
    * other project type, a missing file or a logged exception gives null.
    */
   public final String findPrimaryPointCloudDataSet(Component component) {
      if (component == null) {
         return null;
      } else {
         try {
            MoMaDataType projectDataType;
            if ((projectDataType = this.panoramaViewer.getProjectDataType()) == null) {
               return null;
            }

            Project project;
            if ((project = projectDataType.getProject()) == null) {
               return null;
            }

            Viewer viewer;
            if ((viewer = findViewer(this.panoramaViewer.getViewers(), component)) == null) {
               return null;
            }

            if (project.getType() instanceof LocalProject) {
               String pointCloudFile;
               if ((pointCloudFile = project.getPointCloudFile()) == null) {
                  return null;
               }

               return new File(pointCloudFile).getPath();
            }
         } catch (Exception e) {
            Message.printError("ViewingMappingManager", e, "Error while finding primary point cloud dataset.");
         }

         return null;
      }
   }

   public final boolean isFocusMapListener() {
      // Always false for this listener.
      return false;
   }

   /**
    * Moves every showing photo viewer toward the coordinate. It uses the same per-photo choice as
    * the non-viewer branch of syncViews but passes refreshNavigation through, so the navigation
    * images can be rebuilt. It ignores the canSync settings, moves no maps and does not read
    * bounds. Nothing happens for a null coordinate or a missing project.
    */
   public final void focusAllViews(CRSCoordinate coordinate, CRSSpatialBounds bounds, boolean refreshNavigation) {
      if (coordinate != null) {
         MoMaDataType projectDataType;
         if ((projectDataType = this.panoramaViewer.getProjectDataType()) != null) {
            Project project;
            if ((project = projectDataType.getProject()) != null) {
               Message.print("ViewingMappingManager", "Focus all views : " + this.panoramaViewer.getMappingType());
               double minimumSearchDistance = this.panoramaViewer.getMinimumSearchDistanceOpenImage();
               double maximumSearchDistance = this.panoramaViewer.getMaximumSearchDistanceOpenImage();
               boolean groundMapping = PanoramaViewer.isGroundMapping(this.panoramaViewer);
               boolean uasMapping = this.panoramaViewer.isUASMapping();
               boolean obliqueMapping = this.panoramaViewer.isObliqueMapping();
               ObliqueManager obliqueManager = this.panoramaViewer.getObliqueManager();
               ArrayList<String> list = new ArrayList<>();
               Viewer[] viewers = this.panoramaViewer.getViewers();

               for(int i = 0; i < viewers.length; ++i) {
                  Viewer viewer;
                  IPhotoViewer photoViewer;
                  if ((viewer = viewers[i]).getViewComponent().getComponent().isShowing() && (photoViewer = this.panoramaViewer.findPhotoViewer(viewer)) != null) {
                     ObjectWrapper photo;
                     boolean noPhoto = (photo = getCurrentPhoto(photoViewer)) == null;
                     boolean planarPhoto = isPlanarPhoto(photo);
                     if (noPhoto) {
                        // A viewer without a photo is moved to the coordinate as a plain 3D view.
                        ViewUtils.move3DView(this.viewingManager, viewer.getViewComponent(), coordinate, null);
                     } else if (!noPhoto) {
                        if (!planarPhoto) {
                           updateSphericalViewer(project, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, list, refreshNavigation, false);
                        } else {
                           // As in syncViews, each enabled mapping flag runs its own planar
                           // update, and the shared claim list keeps them from choosing the same
                           // photo twice.
                           if (uasMapping) {
                              updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0D, maximumSearchDistance, null, list, refreshNavigation, false);
                           }

                           if (obliqueMapping) {
                              updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, -1.0D, maximumSearchDistance, obliqueManager, list, refreshNavigation, false);
                           }

                           if (groundMapping) {
                              updatePlanarViewer(project, obliqueMapping, photoViewer, photo, coordinate, minimumSearchDistance, maximumSearchDistance, null, list, refreshNavigation, false);
                           }
                        }
                     }
                  }
               }

            }
         }
      }
   }
}
