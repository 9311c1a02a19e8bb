/*
 * Wraps a MapViewer behind an SDK-facing API that works in CRS coordinates. create() ties a viewer
 * context to a workspace: it registers selection, move-to and place-point functions, footprint,
 * field-of-view and global-object layers, and several gestures. Each gesture goes both into the
 * pan function's extra gestures and at the front of the mouse controller. Most public members
 * forward to the viewer, but position setters first realign the view CRS to the basemap CRS
 * (reference views only) and transform their input into the view CRS. Camera moves either jump
 * directly or tween named values over 1000 ms through a lazily created actuator keyed by a
 * per-viewer tween id. The instance also listens to workspace and viewport events, and close()
 * detaches what create() attached before closing the viewer.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.mapping3d.session.SessionFileStatistics;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.Textures;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.photo.rendergl.PhotoLayer;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.orbitx.publisher.mobile.MobileResource;
import com.torvibex.orbitx.publisher.mobile.PhotoObject;
import com.torvibex.orbitx.publisher.publics.model.PlacePointListener;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.publisher.publics.model.ViewMetadata;
import com.torvibex.orbitx.publisher.publics.model.WorkspaceListener;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.MapViewerContext;
import com.torvibex.orbitx.uif.viewer.ViewPositionListener;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewer.functions.GestureFocusTo;
import com.torvibex.orbitx.uif.viewer.functions.MapViewerActuator;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.functions.SelectMapObjectFunction;
import com.torvibex.orbitx.uif.viewer.functions.SelectVectorFunction;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.tool.Images;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.animation.Animator;
import com.torvibex.tool.animation.StandardEasing;
import com.torvibex.tool.animation.TweenDetails;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.setting.Settings;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/*
 * This class is used to wrap the MapViewer for the SDK.
 */

public class M3DView implements ViewportListener, WorkspaceListener,
      PlacePointFunction3DListener
{
   /**
    * Tag passed to every Message log call made by this class, so log lines can be filtered by the
    * simple class name.
    */
   private static String logTag = M3DView.class.getSimpleName();
   
   /**
    * The wrapped viewer, and the one field both factory methods set; nearly every member reads it.
    */
   private MapViewer viewer;
   /**
    * Set only by create(); setPositionAndSize and setSize forward to it, so on a createPlain
    * instance they have no context to use.
    */
   private MapViewerContext viewerContext;
   private BasicViewerPreferences viewerPreferences;
   
   /**
    * Basemap whose CRS becomes the view CRS in reference views; only this resource, not the DEM,
    * is read by alignViewToResourceCRS.
    */
   private M3DResource basemap;
   private M3DResource dem;
   
   /**
    * Created on first use by getActuator and then reused, so every tween started by this view
    * drives the same actuator.
    */
   private MapViewerActuator actuator;
   private PlacePointFunction3D placePointFunction;
   private MoveToFunction moveToFunction;
   private SelectVectorFunction selectVectorFunction;
   private SelectMapObjectFunction selectMapObjectFunction;
   /**
    * Created only in create(); pointPlaced and finishedPointPlacement iterate it, so listener
    * methods expect a view made by create().
    */
   private ArrayList<PlacePointListener> placePointListeners;
   /**
    * Workspace supplying the selection manager, slice view manager and resource list; this view
    * registers as its listener in create() and unregisters in close().
    */
   private M3DWorkspace workspace;
   /**
    * Only stored and returned here; nothing in this class reads it to change rendering.
    */
   private M3DResource activeResource;

   private MapObjectLayer fieldOfViewLayer;   // field of view to render in the scene
   private MapObjectLayer footprintLayer;     // footprints to render in the scene
   private MovePositionDragGesture movePositionDragGesture;    // gesture for moving the active camera by dragging it
   private MovePositionCursorUpdater movePositionCursorUpdater; // cursor updater during move position drag
   private M3DViewGeocodeLayer geocodeLayer;                    // location marker in geocoded picture mode
   private M3DViewGeocodeDragGesture geocodeDragGesture;       // drag the camera position marker in geocoded picture mode
   private M3DViewGeocodeZoomGesture geocodeZoomGesture;       // zoom gesture in geocoded picture mode
   private M3DViewTypescriptContext typescriptContext = null;  // context for typescript interop calls.
   private MapObjectLayer globalObjectsLayer;                  // map object layer for rendering objects that are not associated with a workspace.
   private HoverPositionUpdater hoverPositionUpdater;          // updater for hover position, in case anything needs to make "on hover" interactions

   /**
    * Assigned an empty list in the constructor, so getNearbyPhotos returns a list rather than null
    * until setNearbyPhotos replaces it.
    */
   private ArrayList<PhotoObject> nearbyPhotos; // nearby photos

   public ArrayList<PhotoObject> getNearbyPhotos() {
      return nearbyPhotos;
   }
   public void setNearbyPhotos(ArrayList<PhotoObject> nearbyPhotos) {
      this.nearbyPhotos = nearbyPhotos;
   }

   /**
    * Private so that instances come only from createPlain or create, each of which fills in the
    * fields it needs.
    */
   private M3DView()
   {
      nearbyPhotos = new ArrayList<>();
   }
   
   /**
    * Wraps an existing viewer without registering anything: no workspace, context, functions,
    * layers, gestures or listeners. Members that touch only the viewer work on such an instance;
    * getViewLayers returns an empty list because every layer field stays null.
    */
   public static M3DView createPlain(MapViewer mapViewer)
   {
      M3DView result;
      
      result = new M3DView();
      result.viewer = mapViewer;
      
      return result;
   }
   
   /*
    * Creates a new view using the map viewer of the given viewer context.
    */
   public static M3DView create(
      M3DWorkspace workspace,
      MapViewerContext viewerContext,
      boolean isReference)
   {
      M3DView result;
      
      result = new M3DView();
      // The listener list exists only on this path; the place-point callbacks below iterate it.
      result.placePointListeners = new ArrayList<PlacePointListener>();
      
      result.viewerContext = viewerContext;
      result.workspace = workspace;
      result.viewerPreferences = new BasicViewerPreferences();
      
      // initialize mapviewer
      result.viewer = result.viewerContext.getMapViewer();
      // The reference flag set here decides whether alignViewToResourceCRS acts, whether workspace
      // events repaint this view, and whether the move-position gestures are installed below.
      result.viewer.setReference(isReference);

      // Registers the viewer in the global INSTANCES map under its viewer id; close() removes the
      // same key, so a second view created with the same id would replace this entry.
      MapViewer.INSTANCES.put(result.viewer.getViewerId(), result.viewer);
      
      // initialize functions
      BasicFunctionGroup basicFunctionGroup = (BasicFunctionGroup)result.viewer.getViewFunctionManager().findFunctionGroup("StandardFunctions");

      // An existing PlacePoint function in the StandardFunctions group is reused as found; a new
      // one, built with this view passed in, is created and added only when the lookup returns
      // null.
      result.placePointFunction = (PlacePointFunction3D)result.viewer.getViewFunctionManager().findFunction("StandardFunctions", "PlacePoint");
      if (result.placePointFunction == null)
      {
         result.placePointFunction = new PlacePointFunction3D(result.viewer, basicFunctionGroup, result, "displayName", null);
         basicFunctionGroup.addFunction(result.placePointFunction);
      }

      // The selection function and the dynamic overlay added below use the same object list from
      // the selection manager for this viewer, so what the function selects is what the overlay
      // draws.
      result.selectVectorFunction = new SelectVectorFunction(
         result.viewer, 
         basicFunctionGroup, 
         result.workspace.getSelectionManager(),
         result.workspace.getSelectionManager().getObjectList(result.viewer));
      basicFunctionGroup.addFunction(result.selectVectorFunction);
     
      result.selectMapObjectFunction = new SelectMapObjectFunction(
              result.viewer,
              basicFunctionGroup,
              null
      );

      basicFunctionGroup.addFunction(result.selectMapObjectFunction);

      // Activated later by both doMove and doMoveTo; its listeners are managed through
      // addMoveToFunctionListener and removeMoveToFunctionListener.
      result.moveToFunction = new MoveToFunction(result.workspace, result.viewer, basicFunctionGroup, null);
      basicFunctionGroup.addFunction(result.moveToFunction);
      
      result.viewer.getViewComponent().addDynamicViewOverlay(result.workspace.getSelectionManager().getObjectList(result.viewer));

      // footprint layer
      
      result.footprintLayer = new MapObjectLayer(result.viewer, "FootprintLayer", null);
      // Limits footprints to the "2d" and "3d" render modes; the factory receives this viewer's id
      // as the only entry of its viewer id array.
      result.footprintLayer.setLimitToRenderModes(new String[] {"2d", "3d"});
      result.footprintLayer.setFactory(new M3DWorkspaceFootprintFactory(result.workspace, result, null, new String[] {result.viewer.getViewerId()}));

      // setup view frustum layer

      result.fieldOfViewLayer = new MapObjectLayer(result.viewer, "FieldOfViewLayer", null);
      // Same render-mode limit and single viewer id as the footprint layer, with a field-of-view
      // factory instead.
      result.fieldOfViewLayer.setLimitToRenderModes(new String[] {"2d", "3d"});
      result.fieldOfViewLayer.setFactory(new M3DWorkspaceFieldOfViewFactory(result.workspace, result, null, new String[] {result.viewer.getViewerId()}));
   
      // Only reference views get the move-position drag and its cursor updater. Each gesture is
      // added to the pan function's extra gestures and inserted at index 0 of the mouse
      // controller; close() removes it from both places.
      if (isReference)
      {
         result.movePositionDragGesture = new MovePositionDragGesture(workspace, result);
         result.panFunction().getExtraGestures().add(result.movePositionDragGesture);
         result.viewer.getViewComponent().getMouseController().addGestureAt(0, result.movePositionDragGesture);

         result.movePositionCursorUpdater = new MovePositionCursorUpdater(result.movePositionDragGesture);
         result.panFunction().getExtraGestures().add(result.movePositionCursorUpdater);
         // Inserted at index 0 after the drag gesture, so the cursor updater ends up ahead of the
         // drag gesture in the controller's order.
         result.viewer.getViewComponent().getMouseController().addGestureAt(0, result.movePositionCursorUpdater);
      }
      
      // listen to workspace events
      workspace.addListener(result);

      // add a layer for global objects

      TreeMap<String, Object> configuration = new TreeMap<>();
      // Configuration keys and values are handed to MapObjectLayer unchanged; unlike the footprint
      // and field-of-view layers, this layer gets no render-mode limit.
      configuration.put("configSymbolsPreprojected", true);
      configuration.put("configViewDepthIngore", true);
      // Holds objects not tied to a resource and is built with the configuration map above; its
      // factory gets the workspace and this view.
      result.globalObjectsLayer = new MapObjectLayer(result.viewer, "GlobalObjectsLayer", configuration);
      result.globalObjectsLayer.setFactory(new M3DWorkspaceGlobalObjectsFactory(result.workspace, result));

     // listen to viewport events
      
      result.viewer.getViewComponent().getViewport().addListener(result);

      // geocoded mode
      result.geocodeLayer = new M3DViewGeocodeLayer(result);
      // Geocode drag and zoom gestures are installed on every view, reference or not, and each
      // goes to index 0 of the mouse controller.
      result.geocodeDragGesture = new M3DViewGeocodeDragGesture(workspace);
      result.panFunction().getExtraGestures().add(result.geocodeDragGesture);
      result.viewer.getViewComponent().getMouseController().addGestureAt(0, result.geocodeDragGesture);
      result.geocodeZoomGesture = new M3DViewGeocodeZoomGesture(workspace);
      result.panFunction().getExtraGestures().add(result.geocodeZoomGesture);
      result.viewer.getViewComponent().getMouseController().addGestureAt(0, result.geocodeZoomGesture);

      // Inserted last at index 0, so the mouse controller's order from the front is: hover
      // updater, geocode zoom, geocode drag, then (reference views only) cursor updater and
      // move-position drag.
      result.hoverPositionUpdater = new HoverPositionUpdater(workspace, result);
      result.panFunction().getExtraGestures().add(result.hoverPositionUpdater);
      result.viewer.getViewComponent().getMouseController().addGestureAt(0, result.hoverPositionUpdater);

      return result;
   }

   /**
    * Get the list of view layers that are specific to rendering this view.
    */
   public List<ViewLayer> getViewLayers() {
      // Collects the view-specific layers in a fixed order: footprint, field of view,
      // move-position gesture layer, global objects, geocode. Null fields are skipped, so a
      // createPlain view yields an empty list and a closed view omits the gesture and geocode
      // layers.
      List<ViewLayer> result = new ArrayList<>();
      if (footprintLayer != null) result.add(footprintLayer);
      if (fieldOfViewLayer != null) result.add(fieldOfViewLayer);
      if (movePositionDragGesture != null) result.add(movePositionDragGesture.getLayer());
      if (globalObjectsLayer != null) result.add(globalObjectsLayer);
      if (geocodeLayer != null) result.add(geocodeLayer);
      return result;
   }

   public M3DViewGeocodeLayer getGeocodeLayer() {
      return geocodeLayer;
   }

   /**
    * Looks the pan function up by class name on every call instead of caching it, so create() and
    * close() both reach whichever instance the function manager currently holds.
    */
   private PanFunction3D panFunction() {
      return (PanFunction3D)this.viewer.getViewFunctionManager().findFunctionByClassName(PanFunction3D.class.getName());
   }

   public void setTypescriptContext(M3DViewTypescriptContext typescriptContext) {
      this.typescriptContext = typescriptContext;
   }
   public M3DViewTypescriptContext getTypescriptContext() {
      return this.typescriptContext;
   }

   public M3DResource getActiveResource() {
      return this.activeResource;
   }
   public void setActiveResource(M3DResource resource) {
      this.activeResource = resource;
   }

   public BasicViewerPreferences getViewerPreferences()
   {
      return viewerPreferences;
   }

   /**
    * Close the view, release its resources.
    */

   public void close() {
      // Clearing basemap and DEM runs alignViewToResourceCRS (a no-op without a basemap) and a
      // repaint while the viewer is still open; the viewer itself is closed last.
      setBasemap(null);
      setDEM(null);

      // Stops pre-render callbacks, which would otherwise keep reading the workspace's slice
      // manager and resources.
      this.viewer.getViewComponent().getViewport().removeListener(this);

      // A null path unloads any current backdrop and also sets backdropPath to null, so a backdrop
      // still loading is closed when its promise resolves instead of being installed.
      setBackdropLayer(null);

      this.workspace.removeListener(this);

      MapViewer.INSTANCES.remove(this.viewer.getViewerId());

      // Stops any running tween for this viewer so the actuator does not keep driving a viewer
      // that is about to close.
      Animator.getInstance().stop(MapViewerActuator.generateTweenObjectId(this.viewer));

      // Non-null only for reference views; both gestures are removed from the pan function's
      // extras and from the mouse controller, mirroring how create() added them.
      if (this.movePositionDragGesture != null) {
         this.panFunction().getExtraGestures().remove(this.movePositionCursorUpdater);
         this.panFunction().getExtraGestures().remove(this.movePositionDragGesture);
         this.viewer.getViewComponent().getMouseController().removeGesture(this.movePositionCursorUpdater);
         this.viewer.getViewComponent().getMouseController().removeGesture(this.movePositionDragGesture);
         this.movePositionCursorUpdater = null;
         this.movePositionDragGesture = null;
      }

      if (this.geocodeLayer != null) {
         this.geocodeLayer = null;
      }

      if (this.geocodeDragGesture != null) {
         this.panFunction().getExtraGestures().remove(this.geocodeDragGesture);
         this.viewer.getViewComponent().getMouseController().removeGesture(this.geocodeDragGesture);
         this.geocodeDragGesture = null;
      }

      if (this.geocodeZoomGesture != null) {
         this.panFunction().getExtraGestures().remove(this.geocodeZoomGesture);
         this.viewer.getViewComponent().getMouseController().removeGesture(this.geocodeZoomGesture);
         this.geocodeZoomGesture = null;
      }
      if (this.hoverPositionUpdater != null) {
         this.panFunction().getExtraGestures().remove(this.hoverPositionUpdater);
         this.viewer.getViewComponent().getMouseController().removeGesture(this.hoverPositionUpdater);
      }

      // Closed after every listener, gesture and registry entry has been detached from it.
      this.viewer.close();
   }

   public M3DResource getBasemap()
   {
      return basemap;
   }

   public void setBasemap(M3DResource basemap)
   {
      // Storing the basemap before aligning lets alignViewToResourceCRS read the new basemap's
      // CRS; with null nothing is realigned, but the view still repaints.
      this.basemap = basemap;
      alignViewToResourceCRS();
      repaint(true);
   }

   public M3DResource getDEM()
   {
      return dem;
   }

   public void setDEM(M3DResource dem)
   {
      // alignViewToResourceCRS looks only at the basemap, so changing the DEM never switches the
      // view CRS; the call just reapplies the basemap alignment before the repaint.
      this.dem = dem;
      alignViewToResourceCRS();
      repaint(true);
   }
   
   private void alignViewToResourceCRS()
   {
      // Acts only in reference views that have a basemap with a CRS while the view also has one.
      // If the two differ, the current view position is transformed into the basemap CRS and set
      // with that CRS, which switches the view CRS; e.g. a view in CRS A at point p becomes the
      // transformed p in basemap CRS B. Equal or missing CRS values leave the view as it is.
      if (viewer.isReference())
      {
         if (basemap != null)
         {
            String resourceCRS;
            
            resourceCRS = basemap.getResourceCRS();
            if (resourceCRS != null &&
                  viewer.getViewCRS() != null &&
                  !Strings.equals(resourceCRS, viewer.getViewCRS()))
            {
               Coord3dDouble newViewPosition;

               newViewPosition = CRSTransform.transformCoordinate(viewer.getViewPosition().getCoordinate(), viewer.getViewCRS(), resourceCRS);
               viewer.setViewPosition(resourceCRS, OPoint3D.fromCoordinate(newViewPosition, false), true);
            }
         }
      }
   }
   
   private MapViewerActuator getActuator()
   {
      // One actuator per view, created on the first tween and reused by moveAndFocusTo,
      // setViewBounds and rotate3D.
      if (actuator == null)
      {
         actuator = new MapViewerActuator(viewer);
      }
      
      return actuator;
   }
   
   public void moveAndFocusTo(
      CRSCoordinate currentViewPosition,
      CRSCoordinate currentFocusPosition,
      CRSCoordinate prevFocusPosition,
      boolean isAnimate)
   {
      // Moves the camera toward currentFocusPosition: in 2D only x and y move; in 3D the camera is
      // either placed at currentViewPosition and aimed at the focus, or moved back along the
      // current viewing direction by at most 100 units. prevFocusPosition only sets the stand-off
      // distance, and isAnimate chooses between a 1000 ms tween and an immediate set.
      String tempCRS;
      Coordinate tempCoord;
      Coordinate tempFocusPosition;
      Coordinate tempPrevFocusPosition;
      Coordinate tempViewPosition;
      
      OPoint3D newViewPosition;
      double newPan;
      double newTilt;
      
      // Fixed-position views ignore the request; only free-moving 3D or free-moving 2D navigation
      // continues.
      if (!viewer.isFreeMoving() && !viewer.isFreeMoving2D())
      {
         return;
      }
      
      // map viewer's CRS is bound to layer's CRS

      if (basemap != null)
      {
         // alignViewToResourceCRS() will do nothing in case view and resource CRS are the same
         alignViewToResourceCRS();
      }
      
      // (1) Put the focus on the ground if in 2D
      
      if (currentFocusPosition == null)
      {
         // Reached after CRS alignment, so a null focus still realigns the view to the basemap but
         // moves nothing.
         return;
      }
      
      // The focus is adjusted by WorkspaceActions before any CRS conversion; the result replaces
      // the caller's coordinate for the rest of the method.
      currentFocusPosition = WorkspaceActions.putOnGroundIf2D(workspace, this, currentFocusPosition);
      
      // Read after the alignment above, so all three inputs are converted into the CRS the view
      // will actually use.
      tempCRS = viewer.getViewCRS();
      
      tempCoord = currentFocusPosition.transformTo(tempCRS).getCoordinate();
      tempFocusPosition = tempCoord;
      
      tempViewPosition = null;
      
      if (prevFocusPosition != null)
      {
         tempPrevFocusPosition = prevFocusPosition.transformTo(tempCRS).getCoordinate();
      }
      else
      {
         tempPrevFocusPosition = null;
      }
      
      if (currentViewPosition != null)
      {
         tempViewPosition = currentViewPosition.transformTo(tempCRS).getCoordinate();
      }
      
      Message.print(logTag, "focusPosition: " + tempFocusPosition);
      Message.print(logTag, "viewPosition: " + tempViewPosition);
      Message.print(logTag, "prevFocusPosition: " + tempPrevFocusPosition);

      // A focus without a z component gets the viewer's ground height, e.g. (10, 20) with ground
      // height 5 becomes (10, 20, 5); without a ground height it stays two-dimensional.
      if (tempFocusPosition.getComponent("z") == null)
      {
         // leave X and Y, fix Z

         if (viewer.getGroundHeight() != null)
         {
            tempFocusPosition = new Coord3dDouble(tempFocusPosition.getX(), tempFocusPosition.getY(), viewer.getGroundHeight());
         }
      }
      
      // (2) Set view X and Y only

      if (RenderModeUtil.isIn2DRenderMode(viewer))
      {
        // In 2D only x and y are tweened from the current view position to the focus; z, pan and
        // tilt are not part of the tween. The 3D check below is a separate if, not an else.
        if (isAnimate)
        {
           // Stopping the viewer's tween first keeps an earlier animation from fighting this one
           // through the shared actuator.
           Animator.getInstance().stop(MapViewerActuator.generateTweenObjectId(viewer));

           OPoint3D viewPosition = viewer.getViewPosition();
         
           final String[] names = new String[] {"x", "y"};
           final double[] initialValues = new double[] {viewPosition.getX(), viewPosition.getY()};
           final double[] targetValues = new double[] {tempFocusPosition.getX(), tempFocusPosition.getY()};

           Animator.
              getInstance().
              tween(
                 MapViewerActuator.generateTweenObjectId(viewer),
                 names,
                 initialValues,
                 targetValues,
                 1000, // duration
                 StandardEasing.exponentialOut,
                 getActuator());
         }
         else
         {
            // setViewPositionXY keeps the current z and replaces only x and y.
            setViewPositionXY(new CRSCoordinate(tempCRS, tempFocusPosition));
         }
      }
      
      // (3) Do the full spherical focussing in 3D
      
      if (RenderModeUtil.isIn3DRenderMode(viewer))
      {
         OPoint3D currentViewPositionXYZ = viewer.getViewPosition();
         double oldPan = viewer.getViewPan();
         double oldTilt = viewer.getViewTilt();
          
         // (3.1) get current view position
         
         
         if (tempViewPosition != null && tempFocusPosition != null)
         {
            // full view position available as input
            
            // (3.1.1) compute direction
            
            OPoint3D direction;
            
            // direction = normalize(focus − view). For example, view (0, 0, 10) and focus (0, 10,
            // 0) give (0, 0.707, −0.707); pan and tilt are then derived from that vector.
            direction = OPoint3D.
               fromCoordinate(tempFocusPosition, true).
               subtract(OPoint3D.fromCoordinate(tempViewPosition, false)).
               normalize();

            newViewPosition = OPoint3D.fromCoordinate(tempViewPosition, false);
            
            newPan = ViewProjection.getPanAngle(direction);
            newTilt = ViewProjection.getTiltAngle(direction);
            
            Message.print(logTag, "newViewPosition: " + newViewPosition);
            Message.print(logTag, "newPan: " + newPan);
            Message.print(logTag, "newTilt: " + newTilt);
         }
         else
         {
            // (3.1.1) get direction to move in
            
            OPoint3D direction;
            // Without explicit view coordinates, the camera keeps its current viewing direction
            // when it already has a position, or looks straight down along (0, 0, −1) when it has
            // none.
            if (viewer.hasViewPosition())
            {
               // get the direction from the view matrix
               
               ViewProjection viewProjection;
               
               // A fixed 100 by 100 raster is requested here only to read the projection's forward
               // vector.
               viewProjection = viewer.getRenderViewProjection(100, 100);
               
               direction = viewProjection.getForwardVector().normalize();
            }
            else
            {
               // we do not know the view direction =>
               // just use view direction that is always valid
               
               direction = new OPoint3D(0.0, 0.0, -1.0, false);
            }
            
            // (3.1.2) focus line using the direction we want to move in
               
            OLine3D focusLine;
   
            // A line through the focus along the viewing direction; a negative distance along it
            // moves back toward where the camera looks from.
            focusLine = OLine3D.fromPoints(
               OPoint3D.fromCoordinate(tempFocusPosition, true),
               OPoint3D.fromCoordinate(tempFocusPosition, true).add(direction));
            
            // (3.2) view position XYZ based on focus line with configured or previous distance
   
            double focusDistance = 9999.0;
            
            if (viewer.hasViewPosition())
            {
               if (tempPrevFocusPosition != null)
               {               
                  // Keeps the camera's current distance to the previous focus, so moving to a new
                  // focus preserves the stand-off; otherwise the distance to the cursor's center
                  // point is used when one exists.
                  focusDistance = CoordinateUtils.distance3D(tempPrevFocusPosition, viewer.getViewPosition().getCoordinate());
               }
               else
               {
                  OPoint3D currentFocusPositionXYZ = viewer.getViewCursor().getCenterPositionPoint();
                  
                  if (currentFocusPositionXYZ != null)
                  {
                     focusDistance = currentFocusPositionXYZ.getDistance(viewer.getViewPosition());
                  }
               }
            }
            
            Message.print(logTag, "focus distance: " + focusDistance);
               
            // Caps the stand-off at 100 units, e.g. 250 becomes 100 while 40 stays 40.
            if (focusDistance > 100)
            {
               focusDistance = 100;
            }
            
            // Walks back from the focus against the direction: focus (0, 0, 0), direction (0, 0,
            // −1) and distance 100 give (0, 0, 100), directly above the focus looking down.
            newViewPosition = focusLine.getPointAtDistance(-focusDistance);
            
            // In this branch the direction is the current forward vector or straight down, so the
            // derived angles keep the camera's orientation or make it look straight down.
            newPan = ViewProjection.getPanAngle(direction);
            newTilt = ViewProjection.getTiltAngle(direction);
         }
         
         // (3.3) Set view position and angles
         
         if (isAnimate)
         {
            // Tweens position and both angles together under the same per-viewer tween id; the
            // running tween is stopped first.
            Animator.getInstance().stop(MapViewerActuator.generateTweenObjectId(viewer));

            OPoint3D viewPosition = viewer.getViewPosition();

            final String[] names = new String[] {"x", "y", "z", "pan", "tilt"};
            final double[] initialValues = new double[] {viewPosition.getX(), viewPosition.getY(), viewPosition.getZ(), viewer.getViewPan(), viewer.getViewTilt()};
            final double[] targetValues = new double[] {newViewPosition.getX(), newViewPosition.getY(), newViewPosition.getZ(), newPan, newTilt};

            Animator.
              getInstance().
              tween(
                 MapViewerActuator.generateTweenObjectId(viewer),
                 names,
                 initialValues,
                 targetValues,
                 1000, // duration
                 StandardEasing.exponentialOut,
                 getActuator());
         }
         else
         {
            setViewPositionXYZ(
               new CRSCoordinate(
                  tempCRS,
                  newViewPosition.getCoordinate()));
         }
      }
   }
   
   public void zoomToArea2D(CRSSpatialBounds cb)
   {
      // Only free-moving 2D views respond; the bounds are transformed into the view CRS and framed
      // with the current pan kept.
      if (!viewer.isFreeMoving2D())
      {
         return;
      }
      
      ArrayList<CRSSpatialBounds> cbs = new ArrayList<>();
      
      cbs.add(cb.transformTo(viewer.getViewCRS()));
      
      NavigationActions.doTopAnimated(
         viewer,
         cbs,
         viewer.getViewPan(),
         true);
   }
   
   /**
    * Get previous focused position.
    */
   public CRSCoordinate getPreviousFocusCoordinate()
   {
      Object o;
      
      // Stored as a viewer property, so it lives as long as the viewer; a missing property or a
      // value of any other type gives null.
      o = viewer.getProperty("PreviousFocusCoordinate");
      if (o instanceof CRSCoordinate)
      {
         return (CRSCoordinate)o;
      }
      
      return null;
   }

   /**
    * Set previous focused position.
    */
   public void setPreviousFocusCoordinate(CRSCoordinate position)
   {
      viewer.setProperty("PreviousFocusCoordinate", position);
   }
   
   public void setViewPositionXYZ(CRSCoordinate position)
   {
      // Realigning first means the transform below targets the basemap CRS in reference views
      // rather than a view CRS about to be replaced.
      if (basemap != null)
      {
         alignViewToResourceCRS();
      }
      
      position = position.transformTo(viewer.getViewCRS());

      viewer.setViewPosition(
            position.getCRS(), 
            OPoint3D.fromCoordinate(position.getCoordinate(), false), 
            true);
   }

   public void setViewPositionXY(CRSCoordinate position)
   {
      if (basemap != null)
      {
         alignViewToResourceCRS();
      }
      
      position = position.transformTo(viewer.getViewCRS());
      
      OPoint3D newViewPosition;
      
      // Works on a copy of the current position so its z is kept while only x and y are replaced.
      newViewPosition = viewer.getViewPosition().copy(true);
      newViewPosition.setX(position.getCoordinate().getX());
      newViewPosition.setY(position.getCoordinate().getY());
      
      viewer.setViewPosition(position.getCRS(), newViewPosition, true);
   }
   
   public void moveViewPosition(double x, double y, double z)
   {
      viewer.moveViewPosition(x, y, z);
   }

   /*
    * Animates the view position and view pixel size (map scale)
    * to fit the provided CRS bounding box.
    * 
    * This function can only be used
    * once the view component has been rendered.
    * (Its dimensions are known.)
    */
   public void setViewBounds(String crs, double minx, double miny, double maxx, double maxy)
   {
      // The doc comment's render precondition is enforced below by the null projection check.
      if (basemap != null)
      {
         alignViewToResourceCRS();
      }
      
      // get the bounds
      
      SpatialBounds bounds;
      
      bounds = new SpatialBounds();
      bounds.addXY(minx, miny);
      bounds.addXY(maxx, maxy);
      
      CRSSpatialBounds cb;
      double cx;
      double cy;
      
      cb = new CRSSpatialBounds(crs, bounds);
      // The center is taken after the transform, so it is the center of the bounds in view-CRS
      // units.
      cb = cb.transformTo(viewer.getViewCRS());
     
      cx = cb.getBounds().getCenterX();
      cy = cb.getBounds().getCenterY();
      
      // calculate pixel size (map scale)
           
      double pixelSize;
      ViewProjection viewProjection;
      
      // (1.1) get last render's view projection

      viewProjection = viewer.getViewComponent().getDisplayViewProjection();
      // Before the first render there is no display projection and so no raster size; the call
      // logs an error and leaves the view unchanged.
      if (viewProjection == null)
      {
         // no initial render yet, so the raster size is unknown
         Message.printError(logTag, null, "setViewBounds() failed because we have no initial render yet, so we have no raster size.");
         return;
      }
      
      // Pixel size chosen so that the bounds fit the last rendered raster's width and height.
      pixelSize = viewer.getPixelSize2DForBounds(
         viewProjection.getRaster().getWidth(),
         viewProjection.getRaster().getHeight(),
         cb);

      // set the pixel size (map scale)
      
      OPoint3D viewPosition = viewer.getViewPosition();

      // The pixel size is tweened under the name "fov" alongside x and y, starting from the
      // current 2D pixel size.
      final String[] names = new String[] {"x", "y", "fov"};
      final double[] initialValues = new double[] {viewPosition.getX(), viewPosition.getY(), viewer.getPixelSize2D()};
      final double[] targetValues = new double[] {cx, cy, pixelSize};

      Animator.
              getInstance().
              tween(
                      MapViewerActuator.generateTweenObjectId(viewer),
                      names,
                      initialValues,
                      targetValues,
                      1000, // duration
                      StandardEasing.exponentialOut,
                      getActuator());
   }

   /*
    * Set the view position and angles.
    */

   public void setViewPositionAndAngles(CRSCoordinate crsPosition, Coordinate geoPosition, double pan, double tilt, double roll, double fov)
   {
      // Realigning first makes the view CRS read below match the basemap CRS in reference views.
      if (basemap != null)
      {
         alignViewToResourceCRS();
      }

      CRSCoordinate converted;
      String cameraCRS = null;
      OPoint3D cameraPosition = null;

      // Three cases: a decodable crsPosition is used as is when the view has no CRS, or
      // transformed into the view CRS when it has one; failing that, a geoPosition places the
      // camera in a local metric CRS built around it; with neither, null CRS and position are
      // passed on.
      if (crsPosition != null && (CRS.decodeCRS(crsPosition.getCRS()) != null)) {
         if (viewer.getViewCRS() == null) {
            cameraCRS = crsPosition.getCRS();
            cameraPosition = OPoint3D.fromCoordinate(crsPosition.getCoordinate(), false);
         } else {
            converted = crsPosition.transformTo(viewer.getViewCRS());
            cameraCRS = viewer.getViewCRS();
            cameraPosition = OPoint3D.fromCoordinate(converted.getCoordinate(), false);
         }
      } else {

         if (geoPosition != null) {
            // Builds a local metric CRS around geoPosition from CRS code 4326 (WGS 84 geographic),
            // then expresses geoPosition in it.
            cameraCRS = LocalGeoGraphicPlane.createMetricCRS("4326", geoPosition);
            Coordinate local = CRSTransform.transformCoordinate(geoPosition, "4326", cameraCRS);
            cameraPosition = OPoint3D.fromCoordinate(local, true);
         }
      }

      viewer.setViewPositionAndAngles(cameraCRS, cameraPosition, pan, tilt, roll, fov, true);
   }
   
   // reset, clear view
   
   public void clearSystemArea()
   {
      viewer.clearViewPosition();
   }
   
   //
   // source
   //
   
   public String getViewerId()
   {
      return viewer.getViewerId();
   }
   
   public boolean isReference()
   {
      return viewer.isReference();
   }

   public boolean isParallelProjection()
   {
      return viewer.isParallelProjection();
   }
   
   public void addViewPositionListener(ViewPositionListener listener)
   {
      viewer.addViewPositionListener(listener);
   }
   
   public void removeViewPositionListener(ViewPositionListener listener)
   {
      viewer.removeViewPositionListener(listener);
   }
   
   //
   // view position
   //
   
   public boolean hasViewPosition()
   {
      return viewer.hasViewPosition();
   }
   
   public CRSCoordinate getViewPosition(final String reqCRS)
   {
      // Returns null when the viewer has no position; a null reqCRS means the view CRS, so the
      // transform keeps the same CRS.
      if (!viewer.hasViewPosition())
      {
         return null;
      }
      
      String tempCRS = reqCRS;
      if (tempCRS == null)
      {
         tempCRS = viewer.getViewCRS();
      }
      
      OPoint3D returnPt = CRSTransform.transformPoint(
         viewer.getViewPosition(), 
         viewer.getViewCRS(), 
         tempCRS);
      
      return new CRSCoordinate(tempCRS, returnPt.getCoordinate());
   }
   
   //
   // view projection
   //

   public void setParallelProjection()
   {
      viewer.setParallelProjection();
   }
   
   public boolean isFreeMoving2D()
   {
      return viewer.isFreeMoving2D();
   }

   //
   // view angles
   //
   
   public String getViewCRS()
   {
      return viewer.getViewCRS();
   }
   
   public double getViewPan()
   {
      return viewer.getViewPan();
   }
   
   public double getViewTilt()
   {
      return viewer.getViewTilt();
   }
   
   public double getViewFOV()
   {
      return viewer.getViewFOV();
   }
   
   public double getViewRoll()
   {
      return viewer.getViewRoll();
   }
   
   //
   // view fast render
   //
   
   public boolean isViewFastRender()
   {
      return viewer.getViewComponent().isFastRender();
   }
   
   //
   // view projection
   //
   
   public boolean hasFixedProjection()
   {
      return viewer.hasFixedProjection();
   }

   public Coord2dDouble getFixedProjectionRasterPixelCenterOffset()
   {
      Point point;
      
      // Converts the AWT point into a Coord2dDouble; a null offset passes through as null.
      point = viewer.getFixedProjectionRasterPixelCenterOffset();
      if (point == null)
      {
         return null;
      }
      
      return new Coord2dDouble(point.getX(), point.getY());
   }
   
   public double getFixedProjectionRasterPixelSize()
   {
      return viewer.getFixedProjectionRasterPixelSize();
   }
   
   public double getViewPixelSize2D()
   {
      return viewer.getPixelSize2D();
   }

   public double getScale2D()
   {
      return viewer.getScale2D();
   }
   
   public void setViewPan(double pan)
   {
      viewer.setViewPan(pan);
   }
   
   public void setViewTilt(double tilt)
   {
      viewer.setViewTilt(tilt);
   }
   
   public void setViewFOV(double fov)
   {
      viewer.setViewFOV(fov);
   }
   
   public void setViewRoll(double roll)
   {
      viewer.setViewRoll(roll);
   }
   
   public void setViewPixelSize2D(double scale)
   {
      viewer.setPixelSize2D(scale);
   }
   
   //
   // direct access
   //
   
   public MapViewer getMapViewer()
   {
      return viewer;
   }
   
   public MapViewerContext getMapViewerContext()
   {
      return viewerContext;
   }
   
   public void setPositionAndSize(double x, double y, double width, double height)
   {
      viewerContext.setPositionAndSize(x, y, width, height);
   }
   
   public void setSize(double width, double height)
   {
      viewerContext.setSize(width, height);
   }
   
   public void setViewCursorVisible(boolean isVisible)
   {
      viewer.getViewCursor().getProperties().setVisible(isVisible);
   }
   
   /**
    * Check if the viewer frame is still loading 3d data.
    */
   public boolean isFrameLoadingData() {
      return viewer.getViewComponent().getGLRenderManager().isFrameLoadingData();
   }
   
   public void setGroundHeight(double groundHeight)
   {
      viewer.setGroundHeight(groundHeight);
   }
   
   public void setMinimumSize(int minimumSize)
   {
      viewer.getViewCursor().getProperties().setMinimumSize(minimumSize);
   }
   
   public void setMaximumSize(int maximumSize)
   {
      viewer.getViewCursor().getProperties().setMaximumSize(maximumSize);
   }
   
   public void setClusterGapSize(double clusterGapSize)
   {
      viewer.getViewCursor().getProperties().setClusterGapSize(clusterGapSize);
   }
   
   public void setScreenDPI(double dpi)
   {
      viewer.setScreenDPI(dpi);
   }
   
   public void showTopView()
   {
      ArrayList<CRSSpatialBounds> bounds;
      
      // Frames the bounds of all layer data with an animated top view at pan 0, then requests an
      // immediate repaint.
      bounds = viewer.getLayerDataBounds();
      
      NavigationActions.doTopAnimated(
         viewer,
         bounds,
         0,
         true);
      
      viewer.repaint(true);
   }
   
   public void repaint(boolean asap)
   {
      viewer.repaint(asap);
   }
   
   public void setMap2D()
   {
      viewer.setFreeMoving2D();
   }
   
   public void setMap3D()
   {
      // Perspective projection is set before switching to free-moving mode.
      viewer.setPerspectiveProjection();
      viewer.setFreeMoving();
   }
   
   public void setFixedPosition()
   {
      viewer.setFixedPosition();
   }
   
   public void setPerspectiveProjection()
   {
      viewer.setPerspectiveProjection();
   }
   
   public void setFixedProjection(double rasterPixelSize)
   {
      // Only the raster pixel size changes; the viewer's existing pixel center offset is passed
      // back unchanged.
      viewer.setFixedProjection(rasterPixelSize, viewer.getFixedProjectionRasterPixelCenterOffset());
   }
   
   public void setStereoMode(int stereoMode)
   {
      viewer.getViewComponent().getGLRenderManager().setStereoMode(stereoMode);
   }
   
   public void cleanUpView()
   {
      String renderMode;
      
      renderMode = getRenderMode();
      // Only the "slice" render mode has something to undo: the view clip and the cursor's
      // position calculator are removed.
      if (Strings.equals(renderMode, "slice"))
      {
         viewer.setViewClip(null);
         viewer.getViewCursor().setPositionCalculator(null);
      }
   }
   
   public String getRenderMode()
   {
      Object o;
      
      o = viewer.getProperty("RenderMode");
      
      // Concatenating with an empty string never returns Java null: a missing property yields the
      // text "null".
      return "" + o;
   }
   
   public void setRenderMode(String renderMode)
   {
      viewer.setProperty("RenderMode", renderMode);
   }
   
   //
   // functions
   //
   
   public void doSelect()
   {
      // doSelect, doSelectMapObjects and doMove make the corresponding function built in create()
      // active, replacing whatever was active.
      viewer.getViewFunctionManager().setActiveFunction(selectVectorFunction);
   }
   public void doSelectMapObjects()
   {
      viewer.getViewFunctionManager().setActiveFunction(selectMapObjectFunction);
   }

   public void doMove()
   {
      viewer.getViewFunctionManager().setActiveFunction(moveToFunction);
   }
   
   public void setDefaultFunction()
   {
      // Uses the viewer's default function, whereas restoreStandardFunction asks the function
      // manager for its default.
      viewer.getViewFunctionManager().setActiveFunction(viewer.getDefaultFunction());
   }
   
   public void addPlacePointListener(PlacePointListener listener)
   {
      this.placePointListeners.add(listener);
   }
   
   public void removePlacePointListener(PlacePointListener listener)
   {
      this.placePointListeners.remove(listener);
   }

   @Override
   public void pointPlaced(PlacePointFunction3D placePointFunction, OPoint3D point)
   {
      // Each placed point is wrapped as a CRS coordinate in the current view CRS, converted by
      // SDKUtil, and only its coordinate field reaches each listener.
      for (PlacePointListener listener : placePointListeners)
      {
         listener.pointPlaced(SDKUtil.createSDKCoordinateFromCRSCoordinate(
            new CRSCoordinate(viewer.getViewCRS(), new Coord3dDouble(point.getX(), point.getY(), point.getZ()))).coordinate);
      }
   }

   @Override
   public void finishedPointPlacement(PlacePointFunction3D placePointFunction)
   {
      for (PlacePointListener listener : placePointListeners)
      {
         listener.finishedPointPlacement();
      }
   }
   
   public void doPickPoint()
   {
      // Point drawing is switched off and mode 1 is set before the function starts.
      placePointFunction.setDrawPoints(false);
      placePointFunction.setMode(1);
      placePointFunction.doStart();
   }
   
   public void doFinishPlacing()
   {
      placePointFunction.doFinishPlacing();
   }
   
   public void addMoveToFunctionListener(MoveToFunctionListener listener)
   {
      moveToFunction.addListener(listener);
   }
   
   public void removeMoveToFunctionListener(MoveToFunctionListener listener)
   {
      moveToFunction.removeListener(listener);
   }
   
   public void doMoveTo()
   {
      viewer.getViewFunctionManager().setActiveFunction(moveToFunction);
   }
   
   public void restoreStandardFunction()
   {
      viewer.getViewFunctionManager().setActiveFunction(viewer.getViewFunctionManager().getDefaultFunction());
   }
   
   /**
    * Position fields are filled only for a non-empty reqCRS and a viewer with a position: x and y
    * use the decimals for reqCRS's horizontal part, z uses 3. Angles always get one decimal, e.g.
    * pan 12.345 gives about "12.3". Always returns true.
    */
   public boolean checkViewMetadata(ViewMetadata attributes, String reqCRS)
   {
      // fill view position, if possible
      
      if (reqCRS != null && Strings.getLength(reqCRS) > 0)
      {
         String horCRS;
         
         horCRS = DisplayCRSUtil.getHorCRS(reqCRS);
         
         attributes.setCRS(reqCRS);
         
         CRSCoordinate viewPosition;
         
         viewPosition = getViewPosition(reqCRS);
         if (viewPosition != null)
         {
            attributes.setX(Numbers.doubleToString(
               viewPosition.getCoordinate().getX(),
               UnitManager.getDecimalsWithCRS(horCRS)));
            attributes.setY(Numbers.doubleToString(
               viewPosition.getCoordinate().getY(),
               UnitManager.getDecimalsWithCRS(horCRS)));
            attributes.setZ(Numbers.doubleToString(
               viewPosition.getCoordinate().getZ(),
               3)); // millimetre precision
         }
      }
      
      // fill view angle
      
      attributes.setPan(Numbers.doubleToString(viewer.getViewPan(), 1));
      attributes.setTilt(Numbers.doubleToString(viewer.getViewTilt(), 1));
      attributes.setFov(Numbers.doubleToString(viewer.getViewFOV(), 1));
      
      // fill view position slice, if exists
      
      if (RenderModeUtil.isInSliceRenderMode(viewer))
      {
         double tilt;
         
         // set mode
         
         tilt = viewer.getViewTilt();
         
         // Exact comparisons: only a tilt of exactly −90 is "Horizontal" and exactly 0 is
         // "Vertical"; −89.9, for example, is "Free".
         if (tilt == -90.0)
         {
            attributes.setSliceMode("Horizontal");
         }
         else if (tilt == 0.0)
         {
            attributes.setSliceMode("Vertical");
         }
         else
         {
            attributes.setSliceMode("Free");
         }
         
         ViewClipBox vcb;
         SpatialBox box;
         double sliceWidth;
         double sliceHeight;
         double sliceThickness;
         
         // set dimensions
         
         vcb = (ViewClipBox)viewer.getViewClip();
            
         // In slice mode the view clip is cast to ViewClipBox, whose box supplies the slice
         // dimensions.
         box = vcb.getBox();
         
         // Each reported dimension is twice the box size on that axis, e.g. a size of 5 on x
         // reports a width of 10.
         sliceWidth = box.getSizeX() * 2;
         sliceHeight = box.getSizeY() * 2;
         sliceThickness = box.getSizeZ() * 2;
         
         attributes.setSliceWidth(Numbers.doubleToString(sliceWidth, 1));
         attributes.setSliceHeight(Numbers.doubleToString(sliceHeight, 1));
         attributes.setSliceThickness(Numbers.doubleToString(sliceThickness, 1));
      }
      
      return true;
   }
   
   public double getGroundHeight()
   {
      // −9999 is returned when there is no viewer or no ground height, so callers see that value
      // instead of null.
      if (viewer != null)
      {
    	  if (viewer.getGroundHeight() != null) {
    		  return viewer.getGroundHeight();
    	  } else {
    		  return -9999;
    	  }
      }
      return -9999;
   }

   public void focusTo(CRSCoordinate coordinate)
   {
      GestureFocusTo.focusToCoordinate(viewer, coordinate, 0, true);
   }
   
   public void focusViewerToActiveObject() throws Exception
   {
      CRSCoordinate coordinate;

      // No active object means no movement; exceptions from the selection manager propagate to the
      // caller.
      coordinate = getFocusCoordinateActiveObject();
      if (coordinate == null)
      {
         return;
      }
      
      GestureFocusTo.focusToCoordinate(viewer, coordinate, 0, true);
   }
   
   /**
    * Turns the camera without moving it: pan always points toward the coordinate, tilt changes
    * only when the coordinate has a z component, and roll and FOV are kept. A null coordinate or
    * view position does nothing.
    */
   public void focusSphericalViewerToCoordinate(CRSCoordinate coordinate)
   {
      OPoint3D currentViewPosition;
      OPoint3D destinationViewPosition;
      double newPan;
      double newTilt;
      OPoint3D newDirection;

      Message.print(logTag, "Try to focus the spherical viewer to coordinate : " + coordinate);

      if (coordinate == null)
         return;

      currentViewPosition = viewer.getViewPosition();

      if (currentViewPosition == null)
         return;

      destinationViewPosition = OPoint3D.fromCoordinate(coordinate.transformTo(viewer.getViewCRS()).getCoordinate(), false);

      newDirection = destinationViewPosition.subtract(currentViewPosition);

      newPan = ViewProjection.getPanAngle(newDirection);

      newTilt = viewer.getViewTilt();
      if (coordinate.getCoordinate().getComponent("z") != null)
      {
         newTilt = ViewProjection.getTiltAngle(newDirection);
      }

      viewer.setViewAngles(
              newPan,
              newTilt,
              viewer.getViewRoll(),
              viewer.getViewFOV(),
              true);
   }
   
   public CRSCoordinate getFocusCoordinateActiveObject() throws Exception
   {
      return workspace.getSelectionManager().getCoordinateActiveObject();
   }
   
   /**
    * Get new focus coordinate
    */
   public CRSCoordinate getNewFocusCoordinate(CRSCoordinate newFocusCoordinate)
   {      
      String viewCRS;
      OPoint3D newCenterPosition;
      OPoint3D viewCenterPosition;
      OPoint3D viewPosition;
      
      Message.print(logTag, "Try to calculate new focus coordinate : " + newFocusCoordinate);

      if (newFocusCoordinate == null)
      {
         Message.printWarning(logTag, "No focus coordinate");
         return null;
      }
      
      viewCRS = viewer.getViewCRS();
      // The new focus is converted into the view CRS; a z of exactly 0 is treated as missing and
      // replaced by the cursor center's z below.
      newCenterPosition = OPoint3D.fromCoordinate(newFocusCoordinate.transformTo(viewCRS).getCoordinate(), true);
      
      viewCenterPosition = viewer.getViewCursor().getCenterPositionPoint();
      
      if (viewCenterPosition == null)
      {
         Message.printWarning(logTag, "No center position");
         return null;
      }
      
      if (newCenterPosition.getZ() == 0)
      {
         newCenterPosition.setZ(viewCenterPosition.getZ());
      }
      
      viewPosition = viewer.getViewPosition();
      if (viewPosition == null)
      {
         Message.printWarning(logTag, "No view position");
         return null;
      }
      
      // The camera keeps its offset from the focus: result = new focus + (view − current center).
      // E.g. view (0, −50, 30), center (0, 0, 0), new focus (100, 100, 0) give (100, 50, 30).
      OPoint3D vector = new OPoint3D(
         viewPosition.getX() - viewCenterPosition.getX(),
         viewPosition.getY() - viewCenterPosition.getY(),
         viewPosition.getZ() - viewCenterPosition.getZ(), true);
      
      OPoint3D newPoint = new OPoint3D(
         vector.getX() + newCenterPosition.getX(),
         vector.getY() + newCenterPosition.getY(),
         vector.getZ() + newCenterPosition.getZ(), true);
      
      return new CRSCoordinate(viewCRS, new Coord3dDouble(newPoint.getX(), newPoint.getY(), newPoint.getZ()));
   }
   
   /**
    * Set the mousewheel zoom settings for the underlying map viewer configuration.
    */
   public void setZoomSettings(boolean invertZoom, boolean invertTilt, boolean allowOverZoom) {
      // Flags are stored as the strings "true" or "false" in the viewer configuration.
      viewer.getConfiguration().setProperty("isInverseZoom","" + invertZoom);
      viewer.getConfiguration().setProperty("isInverseTilt", "" + invertTilt);
      viewer.getConfiguration().setProperty("isAllowOverzoom", "" + allowOverZoom);
   }

   /**
    * backdropPath records the most recently requested path, even while it is still loading;
    * backdropLayer is set only once a load completes.
    */
   private String backdropPath = null;
   private ViewLayer backdropLayer = null;

   /**
    * Set a backdrop image file to be rendered behind the regular scene.
    * @param filePath The name of a file in the system backdrop folder, without the extension. Null will clear any existing backdrop.
    */
   public void setBackdropLayer(String filePath) {
      // filePath is a bare name: it is placed under the system backdrop folder with the ".omi"
      // extension, and Settings resolves the meta mapping; null means clear.
      String resolvedPath = filePath != null
            ? Settings.replaceMetaMappings("<SYSTEMPATH>/system/backdrop/" + filePath + ".omi")
            : null;

      // Unload when a layer exists whose resource differs from the request, including a null
      // request. Load when a path is given and no layer holds it. Requesting the current path does
      // neither and just re-renders.
      boolean unloadOld = backdropLayer != null && !Strings.equals(backdropLayer.getResourceName(), resolvedPath);
      boolean loadNew = resolvedPath != null && (backdropLayer == null || !Strings.equals(backdropLayer.getResourceName(), resolvedPath));

      ViewRenderManager renderManager = viewer.getViewComponent().getGLRenderManager();
      // The last frame's GL context releases layer resources; it is null when there is no render
      // manager.
      GLGraphics lastFrameGL = renderManager != null ? renderManager.getLastFrameGL() : null;

      // Remove any existing backdrop
      if (unloadOld) {
         backdropLayer.close(lastFrameGL);
         backdropLayer = null;
      }

      // Load new backdrop
      if (loadNew) {
         // Recorded before the asynchronous load so the completion callback can tell whether a
         // later call has superseded this request.
         backdropPath = resolvedPath;
         try {
            PhotoLayer backdrop = PhotoLayer.createBackdropLayer(resolvedPath, viewer);
            backdrop.isReady().then(new APromise.Fulfill<ViewLayer, ViewLayer>() {
               @Override
               public ViewLayer fulfilled(ViewLayer value) throws Exception {
                  // only keep the backdrop of the most recent request
                  if (resolvedPath == backdropPath) {
                     backdropLayer = backdrop;
                  } else {
                     backdrop.close(lastFrameGL);
                  }
                  return value;
               }
            }, null);
         } catch (Exception ex) {
            Message.printError(logTag, ex, "Error creating backdrop from file '" + resolvedPath + "'");
         }
      } else {
         // No new backdrop: render the scene again
         backdropPath = resolvedPath;
         // Nothing new to load (cleared or unchanged), so the scene is rendered at once to reflect
         // any removal.
         viewer.getViewComponent().render(true);
      }
   }

   public ViewLayer getBackdropLayer() {
      return backdropLayer;
   }

   /**
    * Take a screenshot of the 3D view. Return it as a jre BufferedImage.
    */
   public BufferedImage requestScreenshotBufferedImage() {
      // waitFor blocks the calling thread until the view component delivers the screenshot.
      BufferedImage result = viewer.getViewComponent().requestScreenshot().waitFor();
      return result;
   }

   /**
    * Take a screenshot of the 3D view. Return it as a data url encoding the image data in base64.
    */
   public String requestScreenshot() {
      BufferedImage result = viewer.getViewComponent().requestScreenshot().waitFor();
      // Same blocking capture as above, encoded by Images as a base64 data URL.
      return Images.toDataURL(result);
   }

   public void doDebugAction(String action) {
      // Each action is logged first; names are matched exactly and unknown actions do nothing
      // else.
      Message.print(logTag, "Do debug action: '" + action + "'");
      if (Strings.equals(action, "printFiles")) {
         SessionFileStatistics.GLOBAL.printStatistics();
      }
      if (Strings.equals(action, "clearFiles")) {
         SessionFileStatistics.GLOBAL.clearStatistics();
      }
      if (Strings.equals(action, "printTextures")) {
         Textures.printActiveTextures();
      }
   }

   /**
    * Called by the owning workspace when a view is opened.
    */
   @Override
   public void handleViewOpened(M3DWorkspace workspace, M3DView view) {
      // Repaint reference views
      if (this.isReference()) {
         // Only reference views repaint when another view opens or closes; other views ignore the
         // event.
         this.viewer.repaint(true);
      }
   }

   /**
    * Called by the owning workspace when a view is closed.
    */
   @Override
   public void handleViewClosed(M3DWorkspace workspace, M3DView view) {
      // Repaint reference views
      if (this.isReference()) {
         this.viewer.repaint(true);
      }
   }

   /**
    *
    * @param workspace
    * @param eventView    The view that triggered the state changed event.
    */
   @Override
   public void handleViewStateChanged(M3DWorkspace workspace, M3DView eventView) {
   }

   /**
    * Called by the owning workspace when an associated resource is added.
    */
   @Override
   public void handleResourceAdded(M3DResource resource) {
      // in a reference view, pull in the zoom level so that the resource data becomes visible
      if (this.isReference()) {
         // In a reference view that has a position, the camera z is replaced by the suggested
         // parallel-projection z while x, y, pan, tilt and roll are kept, and the raster pixel
         // size goes into the FOV argument.
         M3DView view = this;
         if (view.viewer.isReference() && view.viewer.hasViewPosition()) {
            OPoint3D viewPosition = view.viewer.getViewPosition().copy(true);
            viewPosition.setZ(NavigationActions.getSuggestedParallelProjectionZ(view.viewer, null));

            view.viewer.setViewPositionAndAngles(
                    view.viewer.getViewCRS(),
                    viewPosition,
                    view.viewer.getViewPan(),
                    view.viewer.getViewTilt(),
                    view.viewer.getViewRoll(),
                    view.viewer.getViewRasterPixelSize(),
                    false);
         }
      }

      // Repaints reference views whether or not the position was adjusted above.
      if (this.isReference()) {
         this.viewer.repaint(true);
      }
   }

   /**
    * Called by the owning workspace when an associated resource is removed.
    */
   @Override
   public void handleResourceRemoved(M3DResource resource) {
      if (this.isReference()) {
         this.viewer.repaint(true);
      }
   }

   /**
    * Called by the containing workspace to signal that the focus position has changed in the scene geometry.
    * @param workspace
    * @param focusPosition   The new focus position.
    */
   @Override
   public void handleFocusUpdated(M3DWorkspace workspace, ViewIntersectionResult focusPosition) {
      // Focus and hover updates repaint every view, reference or not.
      this.viewer.repaint(true);
   }

   /**
    * Called by the containing workspace to signal that the hover focus position has changed in the scene geometry.
    * @param workspace
    * @param hoverPosition   The new hover position.
    */
   @Override
   public void handleHoverUpdated(M3DWorkspace workspace, ViewIntersectionResult hoverPosition) {
      this.viewer.repaint(true);
   }

   /**
    * Move the view position according to pixel delta in screen space.
    * @param dx
    * @param dy
    */
   public void move3D(double dx, double dy)
   {
      // Moves in a plane through the origin whose normal is the display up vector, or the Z axis
      // when the "LockZ" property holds any non-null value. The vertical screen delta is inverted
      // before it is applied.
      OPoint3D normal = this.viewer.getViewComponent().getDisplayViewProjection().getUpVector();

      // Should we lock to Z axis?
      if (this.viewer.getProperty("LockZ") != null) {
         normal = OPoint3D.UNIT_Z;
      }

      viewer.moveViewPositionPlane(OPlane3D.create(OPoint3D.ZERO, normal), dx, -dy, 0);
   }

   public APromise<TweenDetails> rotate3D(double dpan, double dtilt) {
      APromise<TweenDetails> result;
      // Relative rotation: from pan 30 with dpan 15 the pan tweens from 30 to 45 over 1000 ms. Any
      // running tween is stopped first, and the returned promise comes from the animator.
      Animator.getInstance().stop(MapViewerActuator.generateTweenObjectId(this.viewer));
      String[] names = new String[] {"pan", "tilt"};
      double[] initialValues = new double[] {this.viewer.getViewPan(), this.viewer.getViewTilt()};
      double[] targetValues = new double[] {this.getViewPan() + dpan, this.getViewTilt() + dtilt};
      result = Animator.getInstance().tween(
              MapViewerActuator.generateTweenObjectId(this.viewer),
              names,
              initialValues,
              targetValues,
              1000, // duration
              StandardEasing.exponentialOut,
              this.getActuator());
      return result;
   }

   /**
    * Slice state kept on the view, with a default thickness of 20; each setter fires a view
    * position update so listeners see the change.
    */
   private int sliceThickness = 20;

   private OPoint3D sliceAnchor;
   public void setSliceAnchor(OPoint3D position) {
      sliceAnchor = position;
      viewer.fireViewPositionUpdateEvent();
   }
   public OPoint3D getSliceAnchor() {
      return sliceAnchor;
   }

   private OPoint3D sliceDirection;
   public void setSliceDirection(OPoint3D position) {
      sliceDirection = position;
      viewer.fireViewPositionUpdateEvent();
   }
   public OPoint3D getSliceDirection() {
      return sliceDirection;
   }

   public void setSliceThickness(int thickness) {
      sliceThickness = thickness;
      viewer.fireViewPositionUpdateEvent();
   }
   public int getSliceThickness() {
      return sliceThickness;
   }

   /**
    * Get the oblique view direction property.
    */
   public String getObliqueDirection() {
      // The property is cast to String, so it returns null when unset.
      return (String)this.getMapViewer().getProperty("ObliqueDirection");
   }
   public void setObliqueDirection(String direction) {
      this.getMapViewer().setProperty("ObliqueDirection", direction);
   }

   /**
    * Move the slice viewer so that a specific point is in focus in the viewer.
    *
    * @param focusPosition
    */
   public void moveSliceViewer(CRSCoordinate focusPosition) {
      // The workspace's slice view manager moves this view's slice viewer.
      this.workspace.getSliceViewManager().moveSliceViewer(this, focusPosition);
   }

   /**
    * Runs before every render: the slice clip is updated first, then each MobileResource in the
    * workspace places its dynamic legend for this view; other resource types are skipped.
    */
   @Override
   public void viewportPreRender(I_Viewport viewport) {
      // Update slice viewer tracking position, if any, before rendering.
      this.workspace.getSliceViewManager().updateViewClip(this.viewer);

      // Move all dynamic legends of resources to their position in the map viewer
      for (M3DResource resource : this.workspace.getResources()) {
         if (resource instanceof MobileResource) {
            MobileResource r = (MobileResource)resource;
            r.updateDynamicLegendForView(this);
         }
      }
   }

   @Override
   public void viewportPostRender(I_Viewport viewport) {

   }

   /**
    * Mark the view as initializing.
    */
   public void setInitializing() {
      // Stored as the string "true", and setInitialized stores "false", in the viewer property
      // "ViewerInitializing".
      this.viewer.setProperty("ViewerInitializing", "true");
   }

   /**
    * Mark the initialization of the view as complete.
    */
   public void setInitialized() {
      this.viewer.setProperty("ViewerInitializing", "false");
   }
}
