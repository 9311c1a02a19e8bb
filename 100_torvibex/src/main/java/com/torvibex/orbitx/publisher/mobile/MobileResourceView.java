/*
 * Connects one mobile-mapping resource to one map viewer. It builds a layer set for each opened
 * project or run, holding photo positions, simplified trajectories, point clouds and 3D tiles
 * meshes, plus overlay layers shared by the whole view, and returns them all through
 * getViewLayers. A photo is shown in steps: showPhoto loads it into the next-photo fields, waits
 * until that layer is ready and its low resolution is loaded, then swaps it into the current photo
 * fields and resets the viewer's projection, position and field of view. Viewer property changes,
 * view position changes, hotspot clicks and gestures feed back into photo opening and into the
 * project group's focus. Tag, time and coverage settings are stored on this object and applied
 * again by refreshLayerVisibility and the per-layer setters; showPhoto and showPointCloud wait on
 * the ready promise that initialize settles.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.app.ext.panorama.util.detection.overlay.PixelDetectionWebOverlay;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbit.core.rendergl.vector.VectorLayer;
import com.torvibex.orbitx.c3dtiles.C3DTilesLayer;
import com.torvibex.orbitx.gltf.GLTFLayer;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.rendergl.PhotoLayer;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudDataModel;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLegend;
import com.torvibex.orbitx.publisher.dataset.DataSetLayer;
import com.torvibex.orbitx.publisher.dataset.MeshLayer;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.orbitx.publisher.publics.M3DResourceUtil;
import com.torvibex.orbitx.publisher.publics.M3DResourceView;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.MeshResourceView;
import com.torvibex.orbitx.publisher.publics.PhotoIdentifier;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.publisher.publics.model.ViewMetadata;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.publisher.util.SynchronizeViews;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewPositionListener;
import com.torvibex.orbitx.uif.viewer.ViewerPropertyChangeListener;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewer.functions.GestureFocusTo;
import com.torvibex.orbitx.uif.viewer.functions.MapViewerActuator;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Dates;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.animation.Animator;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Acts as the hotspot handler for its photo-position and frustum layers and listens to project
 * group events, view position changes and viewer property changes. It also implements the
 * resource-view and mesh-view contracts that the publisher calls.
 */
public final class MobileResourceView implements DisplayHotspotHandler, MobileProjectGroupListener, M3DResourceView, MeshResourceView, ViewPositionListener, ViewerPropertyChangeListener
{
  /**
   * May be a MobileProjectGroup; getProjectGroup performs that test each time it is needed, so
   * code that handles groups and single runs both read from this field.
   */
  private MobileProject project;
  private MobileResource resource;
  private M3DView view;
  private MapViewer viewer;
  private PhotoLayer photoLayer; //layer with full-screen photo
  private PhotoObject photoObject; //object with full-screen photo
  private PhotoProjection photoProjection; //projection with full-screen photo
  /**
   * The next* fields are only set while showPhoto is loading a photo; they are cleared after the
   * swap or by clearNextPhoto. While nextPhotoObject is set, refreshLayerVisibility hides the
   * nearby-photo layers.
   */
  private PhotoLayer nextPhotoLayer; //layer to be shown in full-screen
  /**
   * Carries the image type and planar photos that showPhoto computes before it becomes
   * photoObject.
   */
  private PhotoObject nextPhotoObject;
  private PhotoProjection nextPhotoProjection; //projection of photo to be shown
  /**
   * The street-level nearby layer and its three gestures exist only in non-reference viewers whose
   * project is not aerial mapping; in every other case they stay null.
   */
  private NearbyStreetlevelPhotoLayer streetlevelNearbyLayer;
  private NearbyStreetlevelPhotoClick streetlevelPhotoClick;
  private NearbyStreetlevelMouseMove streetlevelMouseMove;
  private NearbyStreetlevelPhotoTap  streetlevelPhotoTap;
  private PhotoGroupLayer photoGroupLayer;
  /**
   * Created only in non-reference viewers on aerial-mapping projects, together with
   * switchPlanarDrag.
   */
  private NearbyAerialPhotoLayer aerialNearbyLayer;
  private PlanarPyramidAerialLayer planarPyramidAerialLayer;
  private PlanarPyramidStreetlevelLayer planarPyramidStreetlevelLayer;
  /**
   * Created only when the viewer is the reference viewer.
   */
  private EnvelopeLayer envelopeLayer;
  private PointCloudLegend pointCloudLegend; //color settings
  private SwitchPlanarDrag switchPlanarDrag;
  private ArrayList<PhotoObject> relevantPhotos; //list of frustum photos to be used in full screen navigation
  private CRSCoordinate relevantPhotosFocus; //focus location of the relevant photos
  /**
   * Resolved at the end of a successful initialize, or rejected with the exception that stopped
   * it.
   */
  private APromise<M3DResourceView> readyPromise;

  //Play action
  private PanoramaPlayAction  panoramaPlayAction;
  /**
   * Notified in list order by notifyPlayActionListeners, which is package-private.
   */
  private ArrayList<PlayActionListener> playActionListeners;

  private HighlightedPhotoLayer highlightedPhotoLayer;

  //Pixel detection
  private PixelDetectionWebOverlay pixelDetectionOverlay;

  /**
   * Set as the last step of close; showPhoto checks it after its blocking waits, so a view closed
   * during a load does not swap in the new layer.
   */
  private boolean closed;

  //viewer properties
  private boolean coverageVisibility = true;
  /**
   * Used as the envelope layer's transparency each time refreshLayerVisibility runs.
   */
  private double coverageTransparency = 1.0;
  private String tagFilter;
  private boolean tagFilterUseChildren;
  private TimePeriod timeFilter;
  private boolean timeFilterUseChildren;

  //layer properties
  private HashMap<MobileProject, MobileProjectLayerSet> layerSets;
  /**
   * Given to each photo layer that showPhoto creates, and to the current photo layer by
   * setBrightnessPhotoLayers.
   */
  private double brightness;
  /**
   * Stored so that the getter can return it; setClipDistanceVectorLayers pushes the value to the
   * clippable layers.
   */
  private double clipDistance;
  private boolean depthRendering;
  /**
   * Applied to the envelope layer when it is created and on each setEnvelopeScaleLimits call.
   */
  private ScaleRange envelopeScaleLimits;
  private boolean coveragePhotoVisibility;
  /**
   * True between startNavigation and stopNavigation. Photo layers created meanwhile get a locked
   * preview and navigationQuality as extra preview quality.
   */
  private boolean navigating;
  private int navigationQuality;

  //object properties
  private boolean showPixelDetection;
  private boolean pixelDetectionAnnotations;
  private boolean coverageEnvelopeVisibility;
  /**
   * Starts false, so the aerial planar pyramid layer stays hidden until setShowFrustrums(true) is
   * called.
   */
  private boolean showFrustums;


  /**
   * Throws IllegalArgumentException for a null view. The resource must not be null, since its
   * project is read at once. Layers are built through initialize before the constructor returns; a
   * failure there is reported through the ready promise, not thrown.
   */
  public MobileResourceView(MobileResource mobileResourceParam, M3DView v, ModifierSet legendParam, String tF, boolean tFRGUC, TimePeriod timeFilterParam, boolean timeFilterRGUC) throws Exception
  {
    if(v == null) throw new IllegalArgumentException("MobileResourceView : The view is null");
    this.view = v;
    this.viewer = v.getMapViewer();
    this.resource = mobileResourceParam;
    this.project = this.resource.getMobileProject();
    this.layerSets = new HashMap<MobileProject, MobileProjectLayerSet>();
    this.planarPyramidAerialLayer = null;
    this.planarPyramidStreetlevelLayer = null;
    this.highlightedPhotoLayer = null;
    this.tagFilter = tF;
    this.tagFilterUseChildren = tFRGUC;
    this.timeFilter = timeFilterParam;
    this.timeFilterUseChildren = timeFilterRGUC;
    this.navigating = false;
    this.navigationQuality = 0;
    // A null legend is replaced by an empty ModifierSet, so pointCloudLegend is never null after
    // construction.
    if (legendParam == null) {
        legendParam = new ModifierSet();
    }
    this.pointCloudLegend = new PointCloudLegend(legendParam);
    this.playActionListeners = new ArrayList<PlayActionListener>();
    this.readyPromise = new APromise<M3DResourceView>();
    this.initialize();
  }
  /**
   * Only affects photo layers that showPhoto creates while navigating; layers that already exist
   * keep their current quality.
   */
  public void setNavigationQuality(int quality){
    this.navigationQuality = quality;
  }
  /**
   * Returns null when the project is a single run, which callers use to choose between group-level
   * and run-level filtering.
   */
  private MobileProjectGroup getProjectGroup()
  {
    return (this.project instanceof MobileProjectGroup) ? (MobileProjectGroup) this.project : null;
  }
  public MobileResource getResource()
  {
    return this.resource;
  }
  /**
   * Creates the layers of the mobile resource view
   * @return this
   */
  public MobileResourceView initialize()
  {
    // Returns at once when the promise is already resolved, so listeners, layers and gestures are
    // not added a second time.
    if(this.readyPromise.isResolved()) return this;

    Message.print("MobileResourceView", "Creating layer for viewer '" + this.viewer.getViewerId() + "' (reference? " + this.viewer.isReference() + ")");
    try{
      // These listeners are removed again in close; while registered, they drive propertyChanged
      // and changedViewPosition.
      this.viewer.addViewPositionListener(this);
      this.viewer.addPropertyListener(this);

      this.planarPyramidStreetlevelLayer = new PlanarPyramidStreetlevelLayer(this);
      this.planarPyramidStreetlevelLayer.getDisplayLayer().setVisible(true);
      this.planarPyramidStreetlevelLayer.getDisplayLayer().setHotspotHandler(this);

      // A reference viewer gets only the envelope layer. Other viewers get the aerial pyramid, the
      // play action and, depending on the mapping type, either the aerial nearby layer with planar
      // drag or the street-level nearby layer with its tap, click and move gestures.
      if(this.viewer.isReference()){
        this.envelopeLayer = new EnvelopeLayer(this, this.viewer);
        this.envelopeLayer.setScaleLimits(this.envelopeScaleLimits);
      }else{
        this.planarPyramidAerialLayer = new PlanarPyramidAerialLayer(this);
        this.planarPyramidAerialLayer.getDisplayLayer().setVisible(true);
        this.planarPyramidAerialLayer.getDisplayLayer().setHotspotHandler(this);
        this.panoramaPlayAction = new PanoramaPlayAction(this,this.viewer);
        if(this.project.isAerialMapping()){
          this.aerialNearbyLayer = new NearbyAerialPhotoLayer(this, this.viewer);
          this.switchPlanarDrag =  new SwitchPlanarDrag(this.viewer, this.project, this);
          // A raw list of background drag gestures; close removes switchPlanarDrag from the same
          // list.
          ArrayList dragGestures = this.viewer.getViewComponent().getMouseController().getBackgroundDragGestures();
          dragGestures.add(switchPlanarDrag);
        }else{
          this.streetlevelNearbyLayer = new NearbyStreetlevelPhotoLayer(this, this.viewer);
          this.photoGroupLayer = new PhotoGroupLayer(this, this.viewer);
          this.streetlevelPhotoTap = new NearbyStreetlevelPhotoTap(this, this.streetlevelNearbyLayer);
          this.viewer.getViewComponent().getTouchController().addGesture(this.streetlevelPhotoTap);
          this.streetlevelPhotoClick = new NearbyStreetlevelPhotoClick(this, this.streetlevelNearbyLayer);
          // The click and mouse-move gestures are registered both as extra pan-function gestures
          // and on the mouse controller; close removes them from both places.
          this.getPanFunction().getExtraGestures2().add(this.streetlevelPhotoClick);
          this.viewer.getViewComponent().getMouseController().addGesture(this.streetlevelPhotoClick);
          this.streetlevelMouseMove = new NearbyStreetlevelMouseMove(this.streetlevelNearbyLayer,this);
          this.getPanFunction().getExtraGestures2().add(this.streetlevelMouseMove);
          this.viewer.getViewComponent().getMouseController().addGesture(streetlevelMouseMove);
        }
      }

      // Runs before any project is opened; the layers that handleResourceOpened adds afterwards
      // stay hidden until the next refresh, such as a render-mode change, setCoverageVisibility or
      // showPhoto.
      this.refreshLayerVisibility();

      // A group opens each of its open runs; a dynamic group also gets this view as a listener, so
      // runs that open or close later pass through handleResourceOpened and handleResourceClosed.
      MobileProjectGroup projectGroup = this.getProjectGroup();
      if(projectGroup != null) {
        for(MobileProject child : projectGroup.getOpenRuns()){
          this.handleResourceOpened(child);
        }
        if(projectGroup.isDynamic()) {
          projectGroup.addPriorityListener(this);
        }
      }else{
        this.handleResourceOpened(this.project);
      }
      Message.print("MobileResourceView", "Ready.");
      this.readyPromise.resolve(this);
    }catch(Exception e){
      Message.printError("MobileResourceView", e, "Error opening oblique project.");
      this.readyPromise.reject(e);
    }
    return this;
  }
  /**
   * Gets the {@link ViewLayer} of the mobile resource
   * @return The {@link ViewLayer} of the mobile resource
   */
  @Override
  public List<ViewLayer> getViewLayers()
  {
    // Builds a new list on each call, in a fixed order: meshes, point clouds, trajectories and
    // photo positions for every layer set, then the envelope, pyramids, nearby and group layers,
    // the next photo and the current photo, and last the pixel-detection overlay. The two photo
    // layers are only included once their ready promise has resolved.
    ArrayList<ViewLayer> layers = new ArrayList<ViewLayer>();
    //C3DTilesLayer layers
    for(MobileProjectLayerSet projectLayerSet : this.layerSets.values()){
      for(ViewLayer layer : projectLayerSet.c3dTilesLayers){
        layers.add(layer);
      }
    }
    //point cloud layers
    for(MobileProjectLayerSet projectLayerSet : this.layerSets.values()){
      for(ViewLayer layer : projectLayerSet.pointCloudLayers){
        layers.add(layer);
      }
    }
    //trajectory layers
    for(MobileProjectLayerSet projectLayerSet : this.layerSets.values()){
      for(ViewLayer layer : projectLayerSet.extraViewLayers){
        layers.add(layer);
      }
    }
    //dataset layers
    for(MobileProjectLayerSet projectLayerSet : this.layerSets.values()){
      for(ViewLayer layer : projectLayerSet.viewLayers){
        layers.add(layer);
      }
    }
    //envelope layer
    if(this.envelopeLayer != null) layers.add(this.envelopeLayer);
    if(this.planarPyramidAerialLayer != null) layers.add(this.planarPyramidAerialLayer.getDisplayLayer());
    if(this.planarPyramidStreetlevelLayer != null) layers.add(this.planarPyramidStreetlevelLayer.getDisplayLayer());
    if(this.streetlevelNearbyLayer != null) layers.add(this.streetlevelNearbyLayer);
    if(this.photoGroupLayer != null) layers.add(this.photoGroupLayer);
    if(this.aerialNearbyLayer != null) layers.add(this.aerialNearbyLayer);
    if(this.nextPhotoLayer!= null && this.nextPhotoLayer.isReady().isResolved()) layers.add(nextPhotoLayer);
    if(this.photoLayer != null && this.photoLayer.isReady().isResolved()) layers.add(this.photoLayer);
    if(this.pixelDetectionOverlay!=null) { layers.add(this.pixelDetectionOverlay); }
    return layers;
  }
  /**
   * Handle the opening of a project
   * @param childProject {@link MobileProject} to be opened
   */
  @Override
  public void handleResourceOpened(final MobileProject childProject)
  {
    // The layer set is created on the first open; opening the same project again appends layers to
    // the existing set.
    if(!this.layerSets.containsKey(childProject)) this.layerSets.put(childProject, new MobileProjectLayerSet());
    final MobileProjectLayerSet layerSet = this.layerSets.get(childProject);

    String[] cams = childProject.getCameras();
    for(int j = 0; j < cams.length; j++){
      try{
        String cam = cams[j];
        // In aerial-mapping resources every camera is used; otherwise planar cameras are skipped.
        // The test reads the resource's own project, not childProject.
        if(this.resource.getMobileProject().isAerialMapping() || !MobileProject.isPlanarCamera(cam)){

          final ArrayList<VectorDataSet> vds = childProject.getPhotoPositionDataSets(cam);

          for (VectorDataSet vectorDataSet : vds){

            // Each photo-position dataset is opened as a vector layer with depth rendering enabled
            // in its config.
            TreeMap<String, Object> config = new TreeMap<String, Object>();
            config.put("configDataSet"         , vectorDataSet.getDataSet());
            config.put("configVectorDataSet"   , vectorDataSet            );
            config.put("configUseVectorDataSet", Boolean.TRUE             );

            config.put("configUseDepthRendering"        , Boolean.TRUE     );

            String dataSetName = vectorDataSet.getDataSet().getDataSetName();

            // The login is null when the resource has no workspace; the second argument is null
            // here, unlike the trajectory call below.
            final ArrayList<ViewLayer> layers = DataSetLayer.createResourceLayers((this.resource.getWorkspace() == null) ? null : this.resource.getWorkspace().getSessionManager().getSession().getLogin(), null, dataSetName, null, null, null, config);

            // Vector layers route their hotspots to this view, so clicks on photo positions reach
            // acceptsClick and doClick.
            for (ViewLayer layer : layers){
              if(layer instanceof VectorLayer) {
                final VectorLayer vectorLayer = (VectorLayer)layer;
                vectorLayer.setHotspotHandler(this);
              }
            }
            for(ViewLayer layer : layers){
              layer.setVisible(false);
            }
            layerSet.viewLayers.addAll(layers);
          }
        }
      }catch(Exception e){
        Message.printError("MobileResourceView", e, "Error creating vector layer.");
      }
    }

    // Hides every photo-position layer of the set, including ones added by earlier opens;
    // refreshLayerVisibility decides their final visibility later.
    for(ViewLayer layer : layerSet.viewLayers){
      layer.setVisible(false);
    }

    // Simplified trajectories are built only for reference viewers and are not hidden here, so
    // they keep whatever visibility the layer starts with.
    if(this.viewer.isReference() && childProject.isSimplifiedTrajectoryAvailable()){
      Message.print("MobileResourceView", "Create simplified trajectory layer");
      try{
        final ArrayList<VectorDataSet> vds = childProject.getSimplifiedTrajectoryDataSets();

        for (VectorDataSet vectorDataSet : vds){

          TreeMap<String, Object> config = new TreeMap<String, Object>();
          config.put("configDataSet"         , vectorDataSet.getDataSet());
          config.put("configVectorDataSet"   , vectorDataSet            );
          config.put("configUseVectorDataSet", Boolean.TRUE             );

          String dataSetName = vectorDataSet.getDataSet().getDataSetName();

          final ArrayList<ViewLayer> layers = DataSetLayer.createResourceLayers((this.resource.getWorkspace() == null) ? null : this.resource.getWorkspace().getSessionManager().getSession().getLogin(), dataSetName, dataSetName, null, null, null, config);
          layerSet.extraViewLayers.addAll(layers);
        }
      }catch (Exception e){
        Message.printError("MobileResourceView", e, "Exception while opening simplified trajectory dataset." ); 
      }
    }

    // Each point cloud layer gets the current legend parameters and starts hidden;
    // setPointCloudVisible later decides its visibility.
    if(childProject.isPointCloudAvailable()) {
      try {
        for(PointCloudDataModel pointCloudDataModel : childProject.getPointCloudDataModels()) {
          final PointCloudLayer layer = new PointCloudLayer(pointCloudDataModel);
          layerSet.pointCloudLayers.add(layer);
          layer.setLegendParameters(this.pointCloudLegend.getParameters());
          layer.setVisible(false);
        }
      } catch (Exception ex) {
        Message.printError("MobileResourceView", ex, "Error while opening pointcloud dataset." );
      }
      // Blocks the calling thread until every point cloud layer in this set is ready, including
      // layers from earlier opens.
      for(final PointCloudLayer layer : layerSet.pointCloudLayers) {
        layer.isReady().waitFor();
      }
    }
    if(childProject.isMeshAvailable()){
      try {
        for(String location : childProject.getMeshLocations()) {
          // Each mesh location becomes a 3D tiles layer bound to this viewer's render manager; it
          // starts hidden until setMeshVisible is called.
          final C3DTilesLayer layer = new C3DTilesLayer(location, null, this.viewer.getViewRenderManager());
          Message.print("MobileResourceView", "Opened C3D Tiles '"+ location + "'");
          layerSet.c3dTilesLayers.add(layer);
          layer.setVisible(false);
        }
      } catch (Exception ex) {
        Message.printError("MobileResourceView", ex, "Error while opening pointcloud dataset." );
      }
      // Blocks until each mesh layer in the set is ready, in the same way as the point cloud wait
      // above.
      for(final C3DTilesLayer layer : layerSet.c3dTilesLayers) {
        layer.isReady().waitFor();
      }
    }
    this.viewer.repaint(false);
  }
  /**
   * Handle the closure of a project
   * @param childProject {@link MobileProject} to be closed
   */
  @Override
  public void handleResourceClosed(MobileProject childProject)
  {
    // An unknown project does nothing but repaint. For a known project, layers are closed with
    // null graphics and the lists are cleared, while the map entry stays, so later opens reuse the
    // same set.
    MobileProjectLayerSet layerSet = this.layerSets.get(childProject);
    if(layerSet != null) {
      for(ViewLayer layer : layerSet.viewLayers) {
        layer.close(null);
      }
      for(ViewLayer layer : layerSet.extraViewLayers) {
        layer.close(null);
      }
      for(ViewLayer layer : layerSet.pointCloudLayers) {
        layer.close(null);
      }
      for(ViewLayer layer : layerSet.c3dTilesLayers){
        layer.close(null);
      }
      layerSet.viewLayers.clear();
      layerSet.pointCloudLayers.clear();
      layerSet.extraViewLayers.clear();
      layerSet.c3dTilesLayers.clear();
    }
    this.viewer.repaint(false);
  }
  /**
   * Returns if this {@link MobileResourceView} is ready
   * @return The status of this {@link MobileResourceView}
   */
  @Override
  public APromise<M3DResourceView> isReady() { return readyPromise; }
  /**
   * Closes the {@link MobileResourceView} and its layers
   * @param g {@link GLGraphics} used to close the layers
   */
  public void close(GLGraphics g)
  {
    // Listeners are removed first so that no position or property callbacks arrive during
    // teardown.
    this.viewer.removePropertyListener(this);
    this.viewer.removeViewPositionListener(this);
    this.project.removeProjectLayer(this);
    MobileProjectGroup group = this.getProjectGroup();
    // Clears this viewer's focus position on the group, so the group no longer tracks a focus for
    // this viewer.
    if(group != null) group.setFocusPosition(this.viewer.getViewerId(), null);
    // Each child is closed in its own try, so one failure is logged and the remaining children are
    // still closed.
    for(MobileProject child : this.layerSets.keySet()) {
      try {
        this.handleResourceClosed(child);
      } catch(Exception e) {
        Message.printError("MobileResourceView", e, "Error closing resource group child.");
      }
    }
    if(this.streetlevelNearbyLayer != null) {
      this.streetlevelNearbyLayer.close(g);
      this.streetlevelNearbyLayer = null;
    }
    if(this.photoGroupLayer != null) {
      this.photoGroupLayer.close(g);
      this.photoGroupLayer = null;
    }
    if(this.aerialNearbyLayer != null) {
      this.aerialNearbyLayer.close(g);
      this.aerialNearbyLayer= null;
    }
    if(this.panoramaPlayAction != null) {
        this.panoramaPlayAction.close();
        this.panoramaPlayAction = null;
    }

    if(this.planarPyramidAerialLayer!=null){
      this.planarPyramidAerialLayer = null;
    }

    if(this.planarPyramidStreetlevelLayer != null) {
      this.planarPyramidStreetlevelLayer = null;
    }
    // closePhoto also closes any photo still being loaded through clearNextPhoto.
    this.closePhoto();

    // Removes every gesture that initialize registered, from the same controllers and lists it
    // added them to.
    if(this.streetlevelPhotoTap!=null){
      this.viewer.getViewComponent().getTouchController().removeGesture(streetlevelPhotoTap);
    }
    if(this.streetlevelPhotoClick!=null){
      this.getPanFunction().getExtraGestures2().remove(this.streetlevelPhotoClick);
      this.viewer.getViewComponent().getMouseController().removeGesture(streetlevelPhotoClick);
    }
    if(this.streetlevelMouseMove!=null) {
      this.getPanFunction().getExtraGestures2().remove(this.streetlevelMouseMove);
      this.viewer.getViewComponent().getMouseController().removeGesture(this.streetlevelMouseMove);
    }
    if(this.switchPlanarDrag!=null){
      ArrayList dragGestures = this.viewer.getViewComponent().getMouseController().getBackgroundDragGestures();
      dragGestures.remove(this.switchPlanarDrag);
    }
    // Set last; showPhoto reads this flag after its waits to skip the swap.
    this.closed = true;
  }
  /**
   * Updates the setting for the 'planar photo' render mode on the {@link PhotoGroupLayer}
   * @param enabled If 'planar-photo'-mode should be enabled
   */
  public void setRenderModeStreetlevelPlanarEnabled(boolean enabled)
  {
    if(this.photoGroupLayer != null) {
      this.photoGroupLayer.setVisible(enabled);
    }
  }
  /**
   * Updates the setting to show or hide nearby photos in the {@link NearbyStreetlevelPhotoLayer} while in photo mode
   * @param showAll If the viewer should show all nearby photos
   */
  public void setShowNearbyPhotosInStreetlevelPhotoView(boolean showAll)
  {
    if(this.streetlevelNearbyLayer != null) {
      this.streetlevelNearbyLayer.setShowAll(showAll);
    }
  }
  /**
   * Dropping the overlay first lets updatePixelDetectionOverlay rebuild it with the new annotation
   * flag; no overlay is built when detection is off or no photo is shown.
   */
  public void setShowPixelDetectionAnnotations(boolean showOverlay, boolean showAnnotations){
    this.showPixelDetection = showOverlay;
    this.pixelDetectionAnnotations = showAnnotations;
    this.pixelDetectionOverlay = null;
    this.updatePixelDetectionOverlay();
    this.viewer.repaint(true);
  }
  /**
   * Looks up the viewer's pan function by its class name; acceptsClick and the gesture
   * registration both depend on it.
   */
  private PanFunction3D getPanFunction()
  {
    PanFunction3D panFunction = (PanFunction3D) viewer.getViewFunctionManager().findFunctionByClassName(PanFunction3D.class.getName());
    return panFunction;
  }
  /**
   * Gets the suggested ground height
   * @return The suggested ground Z value, or null if none is known
   */
  public Double getSuggestedGroundHeight()
  {
    // With a photo and a known camera height, the result is the photo's original Z minus that
    // height, for example 12.5 - 2.0 = 10.5. Otherwise it is the minimum Z of the first point
    // cloud layer of the first open run (for a group) or of the project, then the minimum Z of the
    // first camera that has photo position data, else null.
    Double cameraHeight = this.project.getCameraHeight();
    if(this.photoObject != null && cameraHeight != null) {
      return new Double(this.photoObject.positionOriginal.getCoordinate().getZ() - cameraHeight);
    } else {
      MobileProjectLayerSet layerSet = null;
      MobileProjectGroup group = this.getProjectGroup();
      if(group != null) {
        // A group with no open runs leaves layerSet null, so the camera datasets are used instead.
        List<MobileProject> runs = group.getOpenRuns();
        if(runs.size() > 0) {
          layerSet = this.layerSets.get(runs.get(0));
        }
      } else {
        layerSet = this.layerSets.get(this.project);
      }
      if(layerSet != null && layerSet.pointCloudLayers.size() > 0) {
        return new Double(layerSet.pointCloudLayers.get(0).getDataBounds().getBounds().getMinZ());
      } else {
        for(String camera : this.project.getCameras()) {
          ArrayList<VectorDataSet> positions = this.project.getPhotoPositionDataSets(camera);
          if(positions.size() > 0) {
            return new Double(positions.get(0).getDataBounds().getBounds().getMinZ());
          }
        }
      }
    }
    return null;
  }

  /**
   * Checks if any of the photo position layers is a {@link VectorLayer}
   * @return If a vector layer is present
   */
  public boolean hasVectorData()
  {
    // Only photo-position layers are checked; trajectory, point cloud and mesh layers do not
    // count. Errors are logged and reported as false.
    try {
      for(MobileProjectLayerSet layerSet : this.layerSets.values()) {
        for(int i = 0; i < layerSet.viewLayers.size(); i++) {
          ViewLayer layer = layerSet.viewLayers.get(i);
          if(layer instanceof VectorLayer) return true;
        }
      }
      return false;
    } catch(Exception e) {
      Message.printError("MobileResourceView", e, "Error checking vector data.");
      return false;
    }
  }
  /**
   * Finds the names of the attribute definitions of the {@link DataSetLayer}
   * @return Array of names of the attribute definitions
   */
  public ArrayList<String> findAttributeDefinitions()
  {
    // Concatenates the definitions from every vector photo-position layer without removing
    // duplicates; on error an empty list is returned after logging.
    try {
      ArrayList<String> results = new ArrayList<String>();
      for(MobileProjectLayerSet layerSet : this.layerSets.values()) {
        for(int i = 0; i < layerSet.viewLayers.size(); i++) {
          ViewLayer layer = layerSet.viewLayers.get(i);
          if(layer instanceof VectorLayer) {
            VectorLayer vectorLayer = (VectorLayer) layer;
            ArrayList<String> other = vectorLayer.getAttributeDefinitions();
            for(int j = 0; j < other.size(); j++) {
              results.add(other.get(j));
            }
          }
        }
      }
      return results;
    } catch(Exception e) {
      Message.printError("MobileResourceView", e, "Error finding attribute definitions.");
      return new ArrayList<String>();
    }
  }
  /**
   * Finds the dataset objects matching an attribute in the {@link DataSetLayer}
   * @param name Name of the attribute definition to look for
   * @return list of {@link DataSetObject} matching the attribute
   */
  public ArrayList<DataSetObject> findByAttribute(String name, String[] values, String dataRef)
  {
    // Collects matches from each vector photo-position layer, passing name, values and dataRef
    // through unchanged; on error an empty list is returned after logging.
    try {
      ArrayList<DataSetObject> results = new ArrayList<DataSetObject>();
      for(MobileProjectLayerSet layerSet : this.layerSets.values()) {
        for(int i = 0; i < layerSet.viewLayers.size(); i++) {
          ViewLayer layer = layerSet.viewLayers.get(i);
          if(layer instanceof VectorLayer) {
            VectorLayer vectorLayer = (VectorLayer) layer;
            ArrayList<DataSetObject> other = vectorLayer.findByAttribute(name, values, dataRef);
            for(int j = 0; j < other.size(); j++) {
              results.add(other.get(j));
            }
          }
        }
      }
      return results;
    } catch(Exception e) {
      Message.printError("MobileResourceView", e, "Error finding dataset objects.");
      return new ArrayList<DataSetObject>();
    }
  }
  /**
   * Gets the project of the mobile resource
   * @return {@link MobileProject} of the mobile resource
   */
  public MobileProject getProject()
  {
    return this.project;
  }
  /**
   * Gets the {@link M3DView} of the mobile resource
   * @return {@link M3DView} of the mobile resource
   */
  public M3DView getView()
  { 
    return this.view; 
  }
  /**
   * Gets the {@link MapViewer} of the mobile resource view
   * @return {@link MapViewer} of the mobile resource view
   */
  @Override
  public MapViewer getViewer()
  { 
    return this.viewer;
  }
  /**
   * Gets the view position and CRS of the mobile resource view
   */
  public CRSCoordinate getViewerPosition()
  {
    // Builds a new coordinate from the viewer's current CRS and position on each call.
    return new CRSCoordinate(this.viewer.getViewCRS(), this.viewer.getViewPosition().getCoordinate());
  }
  /**
   * Gets the {@link PhotoLayer} of the viewer
   * @return {@link PhotoLayer} of the mobile resource view
   */
  public PhotoLayer getPhotoLayer()
  {
    return this.photoLayer;
  }
  public PixelDetectionWebOverlay getPixelDetectionLayer(){
    return this.pixelDetectionOverlay;
  }
  /**
   * Gets the {@link PhotoObject} of the viewer
   * @return {@link PhotoObject} of the mobile resource view
   */
  public PhotoObject getPhotoObject()
  {
    return this.photoObject;
  }
  public String getTimestampPhotoObject(String format){
    // Returns null when no photo is shown; otherwise the photo's timestamp attribute is formatted
    // by Dates.formatGPSTimeStamp.
    if(this.photoObject == null) return null;
    return Dates.formatGPSTimeStamp(this.photoObject.getNamedAttributeValue(PhotoAttributes.TIMESTAMP.getName()), format);
  }
  /**
   * Gets the orbit id of the {@link PhotoObject}
   * @return The orbit id  of the {@link PhotoObject}
  */
  public String getOrbitPhotoId(){
    if(this.photoObject == null) return null;
    return photoObject.photoId;
  }
  /**
   * Fills vmd from the current photo and returns true. It returns false when no photo is shown, or
   * after logging when a step throws; in that case vmd may already be partly filled.
   */
  public boolean checkViewMetadata(ViewMetadata vmd, String crs){
    if(this.photoObject==null){ return false; }
    try{
      //Set identifier
      vmd.setOrbitPhotoId(this.photoObject.photoId);
      vmd.setOrbitTimestamp(getTimestampPhotoObject(null));

      // target CRS
      if(crs!=null && Strings.getLength(crs)>0){
        String hcrs = DisplayCRSUtil.getHorCRS(crs);
        Coordinate c = this.photoObject.position.transformTo(crs).getCoordinate();
        vmd.setCRS(crs);
        vmd.setX(Numbers.doubleToString(c.getX(), UnitManager.getDecimalsWithCRS(hcrs)));
        vmd.setY(Numbers.doubleToString(c.getY(), UnitManager.getDecimalsWithCRS(hcrs)));
        vmd.setZ(Numbers.doubleToString(c.getZ(), 3));
      }else{
        // default photo CRS
        String phcrs = this.photoObject.position.getCRS();
        String hcrs = DisplayCRSUtil.getHorCRS(phcrs);
        Coordinate c = this.photoObject.position.getCoordinate();
        vmd.setCRS(phcrs);
        vmd.setX(Numbers.doubleToString(c.getX(), UnitManager.getDecimalsWithCRS(hcrs)));
        vmd.setY(Numbers.doubleToString(c.getY(), UnitManager.getDecimalsWithCRS(hcrs)));
        vmd.setZ(Numbers.doubleToString(c.getZ(), 3));
      }
      //Orbit Camera Model
      if(project!=null){
        String f = project.getPhotoImageFileName(this.photoObject, true);
        Dimension size = null;
        // The width and height are read from the image file when its dimension can be determined;
        // otherwise they come from the camera of the photo's projection.
        if((size=ViewMetadata.getImageDimension(f))!=null){
            Message.print("MobileResourceView", "Has image dimension = " + size);
            vmd.setOrbitCameraWidth(""+size.width);
            vmd.setOrbitCameraHeight(""+size.height);
        }else{
          Message.print("MobileResourceView", "Get image attributes");
          PhotoProjection projection = project.getPhotoProjection(this.photoObject, true);
          PhotoCamera photoCamera= projection.getCamera();
          vmd.setOrbitCameraWidth(""+photoCamera.getWidth());
          vmd.setOrbitCameraHeight(""+photoCamera.getHeight());
        }
      }
      return true;
    }catch (Exception e){
      Message.printError("MobileResourceView", e, "Error while check image metadata");
      return false;
    }
  }
  /**
   * Gets the {@link PhotoProjection} of the mobile resource view
   * @return {@link PhotoProjection} of the mobile resource view
   */
  public PhotoProjection getPhotoProjection()
  {
    return this.photoProjection;
  }
  /**
   * Gets the {@link NearbyStreetlevelPhotoLayer} of the mobile resource view
   * @return {@link NearbyStreetlevelPhotoLayer} of the mobile resource view
   */
  public NearbyStreetlevelPhotoLayer getPhotoPositionLayer(){ return this.streetlevelNearbyLayer; }
  /**
   * Gets the {@link PanoramaPlayAction} of the mobile resource view
   * @return {@link PanoramaPlayAction} of the mobile resource view
   */
  public PanoramaPlayAction getPhotoPlayAction(){ return this.panoramaPlayAction; }
  public boolean isInPlayMode(){
    // Reference viewers have no play action, so they always report false here.
    if(this.panoramaPlayAction ==null){ return false; }
    return this.panoramaPlayAction.busy();
  }

  public boolean isPlaying(){
    // Reads the playing state through a new PhotoSpatialViewer on each call;
    // refreshLayerVisibility calls this to hide the nearby layers during playback.
    PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this, this.viewer);
    return spatialViewer.isNavigationPlaying();
  }

  /**
   * Every navigation method logs an error and returns when there is no play action, which is the
   * case in reference viewers.
   */
  public void startNavigation(int delay, boolean backward){
    if(this.panoramaPlayAction==null){ Message.printError("MobileResourceView", null, "No play action available!"); return; }
    // Set before playback starts, so photos loaded during playback get a locked preview with
    // navigationQuality.
    this.navigating = true;

    this.panoramaPlayAction.setStartValues(backward);
    this.panoramaPlayAction.startTimer(delay);

    PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this, this.viewer);
    PanoramaPlayAction.doPlay(spatialViewer, this.panoramaPlayAction.getInterval());
  }
  /**
   * Undoes startNavigation: clears the flag, resets the preview lock and extra quality on the
   * current and next photo layers, and refreshes visibility so the nearby layers can show again.
   */
  public void stopNavigation(){
    if(this.panoramaPlayAction==null){ Message.printError("MobileResourceView", null, "No play action available!"); return; }
    this.navigating = false;

    PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this, this.viewer);
    PanoramaPlayAction.doStop(spatialViewer, this.panoramaPlayAction.getInterval());
    this.panoramaPlayAction.resetStartValues();
    this.refreshLayerVisibility();
    if(this.photoLayer!=null){
      this.photoLayer.setPreviewExtraQuality(0);
      this.photoLayer.setPreviewLocked(false);
    }
    if(this.nextPhotoLayer!=null){
      this.nextPhotoLayer.setPreviewExtraQuality(0);
      this.nextPhotoLayer.setPreviewLocked(false);
    }
    this.viewer.repaint(true);
  }
  public void exitNavigation(){
    if(this.panoramaPlayAction==null){ Message.printError("MobileResourceView", null, "No play action available!"); return; }

    // Stops the timer before doExit runs, then resets the start values, so no further step fires
    // after the exit.
    this.panoramaPlayAction.stopTimer();

    PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this, this.viewer);
    PanoramaPlayAction.doExit(spatialViewer, this.panoramaPlayAction.getInterval());
    this.panoramaPlayAction.resetStartValues();
  }
  public void playBackwardNavigation(int delay){
    if(this.panoramaPlayAction == null){ Message.printError("MobileResourceView", null, "No play action available!"); return; }
    // Pressing backward while already playing backward calls setNextImageInterval before the timer
    // restarts; a change of direction only sets the direction.
    boolean currentBackward = this.panoramaPlayAction.isBackward();

    this.panoramaPlayAction.setBackward();

    if(currentBackward){
      this.panoramaPlayAction.setNextImageInterval();
    }

    this.panoramaPlayAction.startTimer(delay);

    PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this, this.viewer);
    PanoramaPlayAction.doPlay(spatialViewer, this.panoramaPlayAction.getInterval());
  }
  public void playForwardNavigation(int delay){
    if(this.panoramaPlayAction == null){ Message.printError("MobileResourceView", null, "No play action available!"); return; }
    // Same pattern as backward playback: pressing forward again while already forward calls
    // setNextImageInterval first.
    boolean currentForward = this.panoramaPlayAction.isForward();

    this.panoramaPlayAction.setForward();

    if(currentForward){
      this.panoramaPlayAction.setNextImageInterval();
    }

    this.panoramaPlayAction.startTimer(delay);

    PhotoSpatialViewer spatialViewer = new PhotoSpatialViewer(this, this.viewer);
    PanoramaPlayAction.doPlay(spatialViewer, this.panoramaPlayAction.getInterval());
  }
  public String getActionModeNavigation(){
    if(this.panoramaPlayAction==null){ Message.printError("MobileResourceView", null, "No play action available!"); return null;}

    String toRet;
    boolean stopPlayAction = false;
    boolean playAction = false;

    // Both viewer properties are parsed from their string form with false as the default. Playing
    // and not exiting gives "START"; not playing and exiting gives "STOP"; any other combination,
    // including both false, gives "EXIT".
    Object o = this.viewer.getProperty("navigationExit");
    if(o!=null) stopPlayAction = Numbers.getBoolean(o+"",false);

    Object oo = this.viewer.getProperty("navigationPlaying");
    if(oo!=null) playAction = Numbers.getBoolean(oo+"",false);
    if(playAction && !stopPlayAction) toRet = "START"; else{
        if(!playAction && stopPlayAction) toRet = "STOP"; else toRet = "EXIT";
    }
    return toRet;
  }
  public String getPlayModeNavigation(){
    if(this.panoramaPlayAction==null){ Message.printError("MobileResourceView", null, "No play action available!"); return null;}

    String toRet;
    int playInterval = this.panoramaPlayAction.getNextImageInterval();
    boolean backOrForw = this.panoramaPlayAction.isForward();
    // Prefixes the play action's interval with "F" for forward and "B" otherwise, so forward with
    // interval 2 returns "F2".
    if(backOrForw) toRet = "F" + playInterval; else toRet = "B" + playInterval;
    return toRet;
  }
  public void addPlayActionListener(PlayActionListener playActionListener){
    this.playActionListeners.add(playActionListener);
  }
  public void removePlayActionListener(PlayActionListener playActionListener){
    this.playActionListeners.remove(playActionListener);
  }
  void notifyPlayActionListeners(){
    for(int i=0; i < this.playActionListeners.size();i++){
      this.playActionListeners.get(i).changedPlayActionState();
    }
  }
  /**
   * Gets the {@link PointCloudLayer} of the mobile resource view
   * @return {@link PointCloudLayer} of the mobile resource view
   */
  public ArrayList<PointCloudLayer> getPointCloudLayers()
  {
    ArrayList<PointCloudLayer> pointCloudLayers = new ArrayList<PointCloudLayer>();
    for(MobileProjectLayerSet layerSet : this.layerSets.values()) {
      pointCloudLayers.addAll(layerSet.pointCloudLayers);
    }
    return pointCloudLayers;
  }
  /**
   * Gets the {@link VectorLayer} of type of simplified trajectory of the mobile resource view
   * @return {@link VectorLayer} of the mobile resource view
   */
  public ArrayList<ViewLayer> getSimplifiedTrajectoryLayers()
  {
    ArrayList<ViewLayer> trajectoryLayers = new ArrayList<ViewLayer>();
    for(MobileProjectLayerSet layerSet : this.layerSets.values()) {
      trajectoryLayers.addAll(layerSet.extraViewLayers);
    }
    return trajectoryLayers;
  }
  /**
   * Gets the different {@link VectorLayer} of the mobile resource view
   * @return {@link VectorLayer} of the mobile resource view
   */
  public ArrayList<ViewLayer> getPhotoPositionLayers()
  {
    ArrayList<ViewLayer> viewLayers = new ArrayList<ViewLayer>();
    for(MobileProjectLayerSet layerSet : this.layerSets.values()) {
      viewLayers.addAll(layerSet.viewLayers);
    }
    return viewLayers;
  }
  /**
   * Gets the next {@link PhotoObject} of the mobile resource view
   * @return {@link PhotoObject} of the mobile resource view
   */
  public PhotoObject getNextPhotoObject()
  {
    return this.nextPhotoObject;
  }
  /**
   * Finds the number of relevant nearby photos
   * @return The number of relevant photos
   */
  public int getRelevantPhotoCount()
  {
    // Reports 0 when no relevant list is set.
    return (this.relevantPhotos == null) ? 0 : this.relevantPhotos.size();
  }
  /**
   * Finds the index of the relevant photo
   * @return The index of the current photo within the relevant photos
   */
  public int getRelevantPhotoIndex()
  {
    // Returns -1 when there is no list or when the current photo is not in it, including when no
    // photo is shown.
    return (this.relevantPhotos == null) ? -1 : this.relevantPhotos.indexOf(this.photoObject);
  }

  /**
   * Sets the {@link PhotoObject} list relevant for the center of the frustums
   * @param relevantPhotos The relevant photos
   * @param focusPosition The focus position of the relevant photos
   */
  public void setRelevantPhotos(ArrayList<PhotoObject> relevantPhotos, CRSCoordinate focusPosition)
  {
    // Stores the list by reference, so later changes to the caller's list show up in the count and
    // index.
    this.relevantPhotos = relevantPhotos;
    this.relevantPhotosFocus = focusPosition;
    if(this.relevantPhotos != null) {
      Message.print("MobileResourceView", "Relevant photo count: " + relevantPhotos.size() );
      Message.print("MobileResourceView", "Relevant photo focus: " + focusPosition);
    }
  }
  public CRSCoordinate getRelevantPhotosFocusPosition(){ return this.relevantPhotosFocus; }
  
  public void clearRelevancePhotosWithCheck(PhotoObject toMove){
    // A null argument always clears the list and its focus; otherwise the list is kept only when
    // NearbyPhotos.isPhotoInList finds the given photo in it.
    if(toMove==null){
      Message.print("MobileResourceView", "Clear the list with relevance photos");
      this.relevantPhotos = null;
      this.relevantPhotosFocus = null;
    }else{
      boolean in = NearbyPhotos.isPhotoInList(this.relevantPhotos, toMove);
      if(!in){
        Message.print("MobileResourceView", "Clear the list with relevance photos");
        this.relevantPhotos = null;
        this.relevantPhotosFocus = null;
      }else{
        Message.print("MobileResourceView", "Clear not the list with relevance photos");
      }
    }
  }
  /**
   * Gets the {@link PhotoObject} list relevant for the center of the frustums
   */
  public ArrayList<PhotoObject> getRelevantPhotos(){ return this.relevantPhotos; }

  public ArrayList<PhotoObject> getNearbyPhotosForPlay(PhotoObject referencePhoto){
      ArrayList<PhotoObject> toRet = new ArrayList<PhotoObject>();
      // Keeps only the view's nearby photos that share the reference photo's run (compared by
      // identity) and its camera name; the reference photo must not be null once there are nearby
      // photos.
      ArrayList<PhotoObject> nearbyPhotos = this.view.getNearbyPhotos();
      if(nearbyPhotos!=null) {
          for (PhotoObject current: nearbyPhotos) {
              if (current.run == referencePhoto.run && Strings.equals(current.cameraName, referencePhoto.cameraName)) {
                  toRet.add(current);
              }
          }
      }
      return toRet;
  }


  /**
   * Only panorama cameras are rebuilt. When the image file's dimension can be read, a new camera
   * of that pixel size is made and placed in a new reference frame at the projection's position.
   * In every other case, and after a logged error, the input projection is returned unchanged.
   */
  public static PhotoProjection updateCameraSize(MobileProject project, PhotoProjection projection, PhotoObject photo) {
    try{
      if(projection.getCamera() instanceof PanoramaCamera){
        String f = project.getPhotoImageFileName(photo, true);
        Dimension size = null;
        if((size=ViewMetadata.getImageDimension(f))!=null){
          PanoramaCamera panoramaCamera = (PanoramaCamera)projection.getCamera();
          PanoramaCamera pc = new PanoramaCamera(panoramaCamera.getName(), 0, size.width, size.height, 0.5, 0.5);
          ReferenceFrame referenceFrame = new ReferenceFrame(projection.getPosition(), 0.0, 0.0, 0.0);
          PhotoProjection pp = new PhotoProjection(pc, projection.getPositionCRS(), referenceFrame,null);
          projection = pp;  
        }
      }
    }catch(Exception e){
      Message.printError("MobileResourceView",e,"Error reading image size. ");
    }
    return projection;
  }
  /**
   * Shows the {@link PhotoLayer} of the mobile resource view
   * @param photo  {@link PhotoObject} of which the {@link PhotoLayer} is displayed
   * @return The shown {@link PhotoLayer}, or null if the photo could not be shown
   */
  public ViewLayer showPhoto(PhotoObject photo, Double record, Double rasterPixelSizeParam, CRSCoordinate newCenter, Double preservePan, String mask) throws Exception
  {
    Message.printDebug("MobileResourceView", "showPhoto(view:" + view.getViewerId() + ",res:" + resource.getResourceId() + ")");
    //Stop any running animation
    Animator.getInstance().stop(MapViewerActuator.generateTweenObjectId(viewer));
    this.readyPromise.waitFor();

    // Any photo still loading from an earlier call is closed and replaced.
    if(this.nextPhotoLayer != null) {
      this.clearNextPhoto();
    }

    try {
      // The display CRS is chosen in order: null when there is no photo, dataset or dataset CRS;
      // the dataset CRS when it is projected; a dynamic "photoCRS:" CRS for this photo id if one
      // is already registered; otherwise a new local plane created around the photo's WGS84
      // position, or null if that position is missing.
      String displayCRS = (photo == null)
							                ? null 
												      : (photo.photoDataSet == null)
												      		  ? null 
	                              : (photo.photoDataSet.getDataSetDescription().getCRS() == null)
	                                    ? null 
	                                    : (CRS.getCRS(photo.photoDataSet.getDataSetDescription().getCRS()).isProjected())
	                                        ? photo.photoDataSet.getDataSetDescription().getCRS() 
	                                        : (photo.photoId == null)
	                                            ? null 
	                                            : (CRSFactory.findDynamicCRSByName("photoCRS:" + photo.photoId) != null)
	                                                ? CRSFactory.findDynamicCRSByName("photoCRS:" + photo.photoId).getStringCode() :
	                                                  (photo.positionWGS84 == null)	
                                                      ? null
	                                                    : LocalGeoGraphicPlane.createLocalCRS(
	                                                          "photoCRS:" + photo.photoId, 
	                                                          CRSFactory.getCRS("4326"), 
	                                                          0.017453292519943295 * photo.positionWGS84.getCoordinate().getX(), 
	                                                          0.017453292519943295 * photo.positionWGS84.getCoordinate().getY(), 
	                                                          true).getStringCode();
      // When no display CRS can be chosen, the viewer's own CRS is used.
      if(displayCRS == null) {
        displayCRS = this.viewer.getViewCRS();
      }
      Message.print("MobileResourceView", "Loading photo '" + photo.photoId + "' (display crs " + displayCRS + ", viewer crs " + this.viewer.getViewCRS() + ")");
      // The fixed image path is tried first; if that file is missing the non-fixed path is used.
      // If neither exists, the method logs and returns null through the finally block.
      boolean fixed = true;
      String path = photo.run.getPhotoImageFileName(photo, fixed);
      if(!FileSystem.exists(path)) { 
        fixed = false;
        path = photo.run.getPhotoImageFileName(photo, fixed);
      }
      if(FileSystem.exists(path)) {
        // The same file that is already visible is not reloaded; the view is only refocused when a
        // new center is given.
        if(this.photoLayer != null
            && path.equals(this.photoLayer.getResourceName())
            && this.photoLayer.isVisible()) {
          Message.print("MobileResourceView", "Not loading: photo already showing.");
          if(newCenter!=null){
            Message.print("MobileResourceView", "Set focus to xyz");
            GestureFocusTo.focusToCoordinate(this.viewer, newCenter, 0.0, true);
          }
          return this.photoLayer;
        } else {

          //Finds the best fit photo projection for the photo
          this.nextPhotoProjection = photo.run.getPhotoProjection(photo, fixed); //load to fresh copy
          //Find actual size of the photo
          if(this.showPixelDetection && this.nextPhotoProjection.getProperty("CameraSizeMissing", Boolean.FALSE) == Boolean.TRUE){
            this.nextPhotoProjection = MobileResourceView.updateCameraSize(this.project, nextPhotoProjection, photo);
          }
          // The projection is moved into the display CRS before the layer is built, so the layer
          // and the viewer position share one CRS.
          if(displayCRS != null) { this.nextPhotoProjection = this.nextPhotoProjection.transformToCRS(displayCRS); }
          this.nextPhotoLayer = new PhotoLayer(path, this.nextPhotoProjection, this.viewer);
          // During navigation, new layers get a locked preview with the configured extra quality;
          // otherwise the extra quality is 0.
          this.nextPhotoLayer.setPreviewLocked(this.navigating);
          this.nextPhotoLayer.setPreviewExtraQuality(this.navigating? this.navigationQuality : 0);
          this.nextPhotoLayer.setBrightness(this.brightness);
          this.nextPhotoObject = photo;
          Message.print("MobileResourceView", "Loaded photo projection (crs " + this.nextPhotoProjection.getPositionCRS() + ")");
          String type = PlanarPhotos.getImageTypeByTilt(this.nextPhotoProjection.getTilt());
          this.nextPhotoObject.setImageType(type);
          Message.print("MobileResourceView", "Image type is "+type);
          ArrayList<PhotoObject> nearbyPhotos = new ArrayList<PhotoObject>();
          // Nearby photos are computed against the photo being loaded, with the given mask, and
          // stored on the view before the swap.
          NearbyPhotos.findNearbyPhotos(this.resource.getWorkspace(), this.view, null, mask, this.nextPhotoObject, this.nextPhotoProjection, nearbyPhotos);
          this.view.setNearbyPhotos(nearbyPhotos);
          Message.print("MobileResourceView", "Found "+nearbyPhotos.size()+ " nearby photos.");
          // Planar photos are reset first and then found again by group id, so stale planar links
          // from an earlier load do not remain.
          this.nextPhotoObject.setPlanarPhotos(null);
          //Finds the planar photos matching photoObject
          PlanarPhotos.findPlanarPhotosByGroupId(photo.run, this.nextPhotoObject);
          if(this.switchPlanarDrag!=null) this.switchPlanarDrag.updatePhotoObject(this.nextPhotoObject);
          // This refresh runs while nextPhotoObject is set, so the nearby layers stay hidden
          // during the load.
          this.refreshLayerVisibility();
          this.viewer.repaint(true);

          // A viewer with no CRS or position is first placed at the photo's position, so it has a
          // valid view before the layer finishes loading.
          if(this.viewer.getViewCRS() == null || !this.viewer.hasViewPosition()) {
            this.viewer.setViewPosition(this.nextPhotoProjection.getPositionCRS(), this.nextPhotoProjection.getPosition(), false);
          }
          // Blocks until the layer is ready, keeps it hidden, then blocks again until its low
          // resolution is loaded; only after both waits does the swap start.
          this.nextPhotoLayer.isReady().waitFor();
          Message.print("MobileResourceView", "The next photo layer is ready");

          this.nextPhotoLayer.setVisible(false);
          this.viewer.repaint(true);
          Message.print("MobileResourceView", "Loading photo low-resolution");
          this.nextPhotoLayer.isLowResolutionLoaded().waitFor();

          Message.print("MobileResourceView", "Swapping photo layer");
          PhotoProjection newProjection = this.nextPhotoProjection;
          PhotoLayer newLayer = this.nextPhotoLayer;
          PhotoObject newPhoto = this.nextPhotoObject;
          Double pan = preservePan;
          CRSCoordinate newCenterPosition = newCenter;
          Double rasterPixelSize = rasterPixelSizeParam;
          // A view closed during the waits skips the swap; the current layer is then returned
          // unchanged.
          if(!this.closed) {
            Message.print("MobileResourceView", "Adding next photo layer");
            this.viewer.setPerspectiveProjection();
            this.viewer.setViewRoll(0.0);
            this.viewer.setViewClip(null);
            // Panorama and street-level planar photos set the ground height to the original Z
            // minus the camera height when it is known, for example 105.0 - 2.5 = 102.5. An aerial
            // planar photo changes it only when the image is nadir and a center is given, using
            // the center's Z in the projection CRS; other aerial photos leave it unchanged.
            if(newProjection.getCamera() instanceof PanoramaCamera
                || (newProjection.getCamera() instanceof PlanarCamera && !this.project.isAerialMapping())) {
              double objectHeight = newPhoto.positionOriginal.getCoordinate().getZ();
              Double cameraHeight = this.project.getCameraHeight();
              if(cameraHeight != null) objectHeight -= cameraHeight;
              this.viewer.setGroundHeight(objectHeight);
            } else if (newProjection.getCamera() instanceof PlanarCamera) {
              String imageType = PlanarPhotos.getImageTypeByTilt(newProjection.getTilt());
              if (PlanarPhotos.isNadirImage(imageType) && newCenterPosition != null) {
                CRSCoordinate center = newCenterPosition.transformTo(newProjection.getPositionCRS());
                double objectHeight = center.getCoordinate().getZ();
                this.viewer.setGroundHeight(objectHeight);
              }
            } 

            this.viewer.setViewPosition(newProjection.getPositionCRS(), newProjection.getPosition(), false);

            // The maximum field of view is 130 for panoramas and other cameras and 75 for planar
            // cameras.
            double fov = 130.0;
            if (newProjection.getCamera() instanceof PlanarCamera) {
              fov = 75.0;
            }
            this.viewer.setViewMaxFOV(fov);

            // Panoramas lock the viewer to the photo position and restore the pan value when one
            // is given.
            if(newProjection.getCamera() instanceof PanoramaCamera) {
              this.viewer.setFixedPosition();
              if(pan != null) {
                this.viewer.setViewPan(pan.doubleValue());
              }
            }
            // For planar photos the pixel size is derived from the display projection width (500
            // when the viewer has no position) and the camera field of view. A positive
            // rasterPixelSize replaces it. The view angles then follow the projection's pan and
            // tilt plus the computed planar roll.
            if((newProjection.getCamera() instanceof PlanarCamera)) {
              ViewProjection displayProjection = this.viewer.getViewComponent().getDisplayViewProjection();
              int height = (this.viewer.hasViewPosition() ? displayProjection.getWidth() : 500);
              double pixelSize = MapViewer.getPixelSize(height, newProjection.getCamera().getFOV());
              if(rasterPixelSize != null && rasterPixelSize > 0.0) {
                pixelSize = rasterPixelSize;
                Message.print("MobileResourceView", "Using user raster pixel size: " + pixelSize);
              }
              this.viewer.setFixedProjection(pixelSize, this.viewer.getFixedProjectionRasterPixelCenterOffset());
              double roll = PlanarPhotos.getPlanarRoll(this.project,this.viewer,newPhoto,newProjection);
              this.viewer.setViewAngles(newProjection.getPan(), newProjection.getTilt(), roll, 0.0, false);
            }

            if(newCenterPosition!=null){
              Message.print("MobileResourceView", "Centering on focus position.");
              //Set focus on new Location
              GestureFocusTo.focusToCoordinate(this.viewer, newCenterPosition, 0.0, true);          
            }
            // The old layer is closed with the last frame's GL graphics when a render manager
            // exists, otherwise with null.
            if(this.photoLayer != null) {
              GLGraphics graphics = null;
              ViewRenderManager renderManager = this.view.getMapViewer().getViewComponent().getGLRenderManager();
              if(renderManager != null) graphics = renderManager.getLastFrameGL();
              this.photoLayer.close(graphics);
              this.photoLayer = null;
            }
            // Dropping the overlay lets updatePixelDetectionOverlay rebuild it for the new photo
            // after the swap.
            if(this.pixelDetectionOverlay != null) {
              this.pixelDetectionOverlay = null;
            }

            // rotatePhotoLeft and rotatePhotoRight read this property to know the current oblique
            // direction.
            if(this.project.isObliqueMapping() == true) {
              String direction = MobileProject.getObliqueDirectionForPhoto(newPhoto, this.nextPhotoProjection);
              this.viewer.setProperty("ObliqueDirection", direction);
            }
            this.photoLayer = newLayer;
            this.photoObject = newPhoto;
            this.photoProjection = newProjection;
            
            // Setting photo_id fires propertyChanged, which updates the group's focus resource for
            // this viewer.
            this.viewer.setProperty("photo_id", PhotoIdentifier.createFromObject(this.photoObject).toString());

            // Re-centres the point cloud time window on the new photo's timestamp.
            this.setPointCloudLegend(this.pointCloudLegend); //update pointcloud time settings when photo changes

            // The next* fields are cleared before the refresh below, so the nearby layers can show
            // again.
            this.nextPhotoProjection = null;
            this.nextPhotoLayer = null;
            this.nextPhotoObject = null;
            newLayer.setVisible(true);
            this.updatePixelDetectionOverlay();

            if(this.streetlevelMouseMove!=null) {
              this.streetlevelMouseMove.update();
            }
            this.refreshLayerVisibility();
            this.viewer.repaint(true);

            //Set nearby photo planar options
            if(this.aerialNearbyLayer!=null) {
                this.aerialNearbyLayer.createNavigationPlanarOptions(this.photoProjection, this.view.getNearbyPhotos());
            }
          }

          return this.photoLayer;
        }
      } else {
        Message.print("MobileResourceView", "Photo filename not found");
      }
    } catch(Exception e) {
      // The error is logged only when the pending load is still for this photo. The pending load
      // is then discarded and the viewer returns to the current photo's position, if there is one.
      if(this.nextPhotoLayer != null && this.nextPhotoObject == photo) {
        Message.printError("MobileResourceView", e, "Error while showing photo '" + photo.photoId + "'");
      }
      this.clearNextPhoto();
      if(this.photoProjection != null) {
          this.viewer.setViewPosition(this.photoProjection.getPositionCRS(), this.photoProjection.getPosition(), false);
      }
    } finally {
      // Runs on every path, including the early same-photo return, so the planar drag and the
      // layer visibility always follow the current photo.
      if(this.switchPlanarDrag!=null) this.switchPlanarDrag.updatePhotoObject(this.photoObject);
      this.refreshLayerVisibility();
      this.viewer.repaint(true);
    }
    return null;
  }
  /**
   * Builds the overlay at most once per photo: detection must be on, a photo and projection must
   * be shown, and no overlay may exist yet. The overlay uses the camera's width and height as the
   * image size.
   */
  private void updatePixelDetectionOverlay(){
    if(!this.showPixelDetection) return;
    if(this.photoProjection == null) return;
    if(this.photoLayer == null) return;
    if(this.pixelDetectionOverlay != null) return;

    String path = this.photoLayer.getPhotoFilename();
    Dimension dimension = new Dimension(this.photoProjection.getCamera().getWidth(), this.photoProjection.getCamera().getHeight());
    this.pixelDetectionOverlay = new PixelDetectionWebOverlay(this.viewer, PixelDetectionWebOverlay.getSettings(true, path, photoProjection, dimension, Colors.fromRGB(0xFF, 0x99, 0x00), this.pixelDetectionAnnotations));
  }
  public PhotoObject closePhoto()
  {
    Message.printDebug("MobileResourceView", "-- closePhoto()");
    PhotoObject photoObject = this.photoObject;
    if(this.pixelDetectionOverlay!=null){
      this.pixelDetectionOverlay = null;
    }
    // photo_id is cleared only while it still names this photo, so an id set in the meantime for
    // another photo is kept.
    if(this.photoObject != null && Strings.equals(PhotoIdentifier.createFromObject(this.photoObject).toString(), (String)viewer.getProperty("photo_id"))) {
      viewer.setProperty("photo_id", null);
    }
    this.photoObject = null;
    this.photoProjection = null;
    if(this.photoLayer != null) {
      GLGraphics graphics = null;
      ViewRenderManager renderManager = this.view.getMapViewer().getViewComponent().getGLRenderManager();
      if(renderManager != null) graphics = renderManager.getLastFrameGL();
      this.photoLayer.close(graphics);
      this.photoLayer = null;
    }
    this.viewer.setViewFetchRadius(0.0);
    this.setPointCloudLegend(this.pointCloudLegend); //update pointcloud time settings when photo changes
    this.clearNextPhoto();
    this.refreshLayerVisibility();
    this.viewer.repaint(false);
    return photoObject;
  }

  /**
   * Clears the next {@link PhotoLayer} so a new {@link PhotoObject} can be shown
   */
  private void clearNextPhoto()
  {
    // The pending layer is closed with null graphics, since it may never have been drawn.
    this.nextPhotoProjection = null;
    this.nextPhotoObject = null;
    if(this.nextPhotoLayer != null) {
      this.nextPhotoLayer.close(null);
      this.nextPhotoLayer = null;
    }
  }
  /**
   * Sets the view to the {@link PointCloudLayer} of the mobile resource view
   */
  public boolean showPointCloud()
  {
    try {
      PhotoObject oldPhoto = this.closePhoto();
      if(oldPhoto != null && this.project.isPointCloudAvailable() && this.getPointCloudLayers().size() > 0) {
        this.readyPromise.waitFor();
        // Both early false returns skip the free-moving and projection resets below.
        if(this.getPointCloudLayers().size() == 0) return false;
        String displayCRS = this.getPointCloudLayers().get(0).getDisplayCRS();
        Message.print("MobileResourceView", "Showing pointcloud (crs " + displayCRS + ")");
        if(this.viewer.getViewCRS() == null) return false;
        // use photo position
        CRSCoordinate oldPos = oldPhoto.position.transformTo(displayCRS);
        OPoint3D newPos = OPoint3D.fromCoordinate(oldPos.getCoordinate(), false);
        // For oblique mapping, the position is moved from the view intersection to the point
        // returned for a target field of view of 90; without an intersection the photo position is
        // used unchanged.
        if(this.resource.getMobileProject().isObliqueMapping()) {
          ViewIntersectionResult result = M3DWorkspace.getViewIntersection(this.resource.getWorkspace(), this.viewer, true);
          if(result != null) {
            double targetFov = 90.0;
            CRSCoordinate oldViewPos = result.position;
            CRSCoordinate newViewPos = M3DResourceUtil.getObliqueViewPositionForTargetFOV(oldPos, oldViewPos, this.viewer.getViewFOV(), targetFov);
            newPos = OPoint3D.fromCoordinate(newViewPos.transformTo(displayCRS).getCoordinate(), false);
          } else {
            Message.print("MobileResourceView", "Focus coordinate is null.");
          }
        }
        this.viewer.setViewPositionAndAngles(displayCRS, newPos, this.viewer.getViewPan(), this.viewer.getViewTilt(), this.viewer.getViewRoll(), 90.0, true);
      } else{
        this.viewer.setViewPositionAndAngles(this.viewer.getViewCRS(), this.viewer.getViewPosition(), this.viewer.getViewPan(), this.viewer.getViewTilt(), this.viewer.getViewRoll(), 90.0, true);
      }
      this.viewer.setFreeMoving();
      this.viewer.setPerspectiveProjection();
      this.viewer.setViewRoll(0.0);
      this.viewer.setViewMaxFOV(130);
      this.viewer.setViewFetchRadius(0.0);
      return true;
    } catch(Exception e) {
      this.clearNextPhoto();
      Message.printError("MobileResourceView", e, "Error while showing pointcloud");
      return false;
    }
  }
  public boolean hasActivePhoto(){
    if(this.photoLayer!=null) return true; else return false;
  }
  /**
   * Sets the view to the top-view of the {@link MobileResourceView}
   * @param filterCrs CRS to transform the layer bounds to, or null
   */
  @Override
  public void showTopView(String filterCrs)
  {
    try {
      Message.print("MobileResourceView", "showTopView("+filterCrs+")");
      // Refused while the viewer is in a photo render mode; otherwise the view animates to the
      // envelope bounds from getLayerBounds.
      if(RenderModes.isPhotoMode(this.viewer.getRenderMode())){ Message.print("MobileResourceView", "Showing top-view not possible while a photo is showing"); return; }
      ArrayList<CRSSpatialBounds> bounds = this.getLayerBounds(filterCrs);
      NavigationActions.doTopAnimated(this.viewer, bounds, 0.0, true);
    } catch(Exception e) {
      Message.printError("MobileResourceView", e, "Error while showing top-view");
    }
  }
  /**
   * Returns the layer bound of the resource
   */
  @Override
  public ArrayList<CRSSpatialBounds> getLayerBounds(String filterCrs)
  {
    // Holds at most the project envelope, transformed into filterCrs when one is given; the list
    // is empty when the project has no envelope.
    ArrayList<CRSSpatialBounds> layerBounds = new ArrayList<CRSSpatialBounds>();
    CRSSpatialBounds envelopeBounds = this.project.getEnvelope();
    if(envelopeBounds != null) {
      if(filterCrs != null) {
        envelopeBounds = envelopeBounds.transformTo(filterCrs);
      }
      layerBounds.add(envelopeBounds);
    }
    return layerBounds;
  }
  /**
   * Gets the {@link PointCloudLegend} of the mobile resource view
   * @return {@link PointCloudLegend} of the mobile resource view
   */
  public PointCloudLegend getPointCloudLegend()
  {
    return this.pointCloudLegend;
  }
  /**
   * Sets the {@link PointCloudLegend} of the mobile resource view
   */
  public void setPointCloudLegend(PointCloudLegend legend)
  {
    // Mutates the given legend, then pushes its parameters to every point cloud layer.
    this.pointCloudLegend = legend;
    
    //update legend time range
    double timeRange = this.resource.workspace.getPhotoPointCloudTimeRange();
    // A range of 0 or less shows all times. Otherwise the window is the photo timestamp plus or
    // minus the range: timestamp 1000.0 and range 5.0 give 995.0 to 1005.0. No photo, or a
    // timestamp that parses to 0.0, also shows all times.
    boolean showAll = (timeRange <= 0.0);
    String attributeString = null;
    double timestamp = 0.0;
    if(!showAll) {
      if(this.photoObject != null) {
        attributeString = this.photoObject.getNamedAttributeValue(PhotoAttributes.TIMESTAMP.getName());
        timestamp = Numbers.getDouble(attributeString, 0.0);
        if(timestamp == 0.0) showAll = true;
      } else {
        showAll = true;
      }
    }
    if(showAll) {
      this.pointCloudLegend.clearTimeMinMax();
    } else {
      this.pointCloudLegend.setTimeMin(timestamp - timeRange);
      this.pointCloudLegend.setTimeMax(timestamp + timeRange);
    }
    
    //set new legend parameters to pointcloud layers
    for(MobileProjectLayerSet layerSet : this.layerSets.values()) {
      if(layerSet.pointCloudLayers == null) continue;
      for(PointCloudLayer layer : layerSet.pointCloudLayers) {
        layer.setLegendParameters(this.pointCloudLegend.getParameters());
      }
    }
  }
  /**
   * Checks if a layer is visible
   * @return If the photo is visible
   */
  public boolean getImageVisible()
  {
    return false;
  }
  /**
   * Sets the imageVisible
   */
  public void setImageVisible(boolean visible)
  {
  }
  /**
   * Sets the tag filter for a resource group
   * @param tag The filter tag
   * @param useChildren If using the filter on the children of a resource group
   */
  @Override
  public void setTagFilter(String tag, boolean useChildren)
  {
    // Only stores the values; layer visibility changes at the next refresh or per-layer visibility
    // call.
    this.tagFilter = tag;
    this.tagFilterUseChildren = useChildren;
  }
  /**
   * Gets the tag filter of the mobile resource
   * @return The filter tag of the mobile resource
   */
  @Override
  public String getTagFilter()
  {
    return this.tagFilter;
  }
  /**
   * Gets the tag filter children of the resource group
   * @return The tag filter children of the resource group
   */
  @Override
  public boolean getTagFilterResourceGroupUseChildren()
  {
    return this.tagFilterUseChildren;
  }
  /**
   * Sets the time filter for a resource group
   * @param time The time filter
   * @param useChildren If using the filter on the children of a resource group
   */
  @Override
  public void setTimeFilter(TimePeriod time, boolean useChildren)
  {
    // Like setTagFilter, this only stores; visibility is recomputed later.
    this.timeFilter = time;
    this.timeFilterUseChildren = useChildren;
  }
  /**
   * Gets the time filter of the {@link MobileResource}
   * @return The time filter of the {@link MobileResource}
   */
  @Override
  public TimePeriod getTimeFilter(){
    return this.timeFilter;
  }
  /**
   * Gets the time filter children of the resource group
   * @return The time filter children of the resource group
   */
  @Override
  public boolean getTimeFilterResourceGroupUseChildren()
  {
    return this.timeFilterUseChildren;
  }
  
  public void checkVisibilityWithPhotoObject(){
    // Does nothing without a photo or when neither filter is set. Otherwise the photo's group
    // resource (filter set from above) or run resource is tested against both filters, and a
    // hidden result opens the best photo at the synchronized focus position.
    if(this.photoObject == null) return;
    if(this.photoProjection != null){
      Message.print("MobileResourceView", "Refresh photo layers when tag-filter is set.");
    }
    boolean localVisibility = false, visibility = false;
    //Check tag-filter
    if(this.tagFilter != null ||
       this.timeFilter != null) {
       //Check if visible with current tag-filter and time-filter
      if(this.project instanceof MobileProjectGroup && !this.tagFilterUseChildren) {
        //Tag-filter is set from above so use the generic group resource for the tag check
        visibility = M3DResourceUtil.getResourceTagVisibility(this.project.getGroupResourceFromPhotoObject(this.photoObject), this.tagFilter);
      } else {
        //Tag-filter is set for this resource, so check current the run resource tag
        visibility = M3DResourceUtil.getResourceTagVisibility(this.project.getRunResourceFromPhotoObject(this.photoObject), this.tagFilter);
      }
      if(this.project instanceof MobileProjectGroup && !this.timeFilterUseChildren) {
        //Time-filter is set from above so use the generic group resource for the time check
        localVisibility = M3DResourceUtil.getResourceTimeVisibility(this.project.getGroupResourceFromPhotoObject(this.photoObject), this.timeFilter);
      } else {
        //Time-filter is set for this resource, so check current the run resource time
        localVisibility = M3DResourceUtil.getResourceTimeVisibility(this.project.getRunResourceFromPhotoObject(this.photoObject), this.timeFilter);
      }
      visibility = visibility && localVisibility;
      if(!visibility) {
        try {
          ViewIntersectionResult result2 = SynchronizeViews.getSynchronizeFocusPosition(this.resource.getWorkspace(), this.viewer, true);
          if(result2 == null) {
            Message.print("MobileResourceView", "Failed to find view focus position for view '" + this.viewer.getViewerId() + "'");
          }
          if(result2 != null) {
            CRSCoordinate targetPosition = result2.position;
            this.resource.openBestPhoto(this.viewer, targetPosition);
          }
        } catch(Exception e) {
          Message.printError("MobileResourceView", e, "Failed to find a suitable replacement photo.");
        }
      }      
    }
  }
  
  /**
   * Gets the visibility of a {@link MobileProjectRun}
   * @param currentRun {@link MobileProjectRun} of the {@link MobileProject}
   * @param force The base visibility, filtered by the tag and time filters
   */
  public boolean getVisiblityForRun(MobileProjectRun currentRun, boolean force) {
    //Get current project instance
    MobileProjectGroup projectGroup = this.getProjectGroup();
    // A run belongs here when it is the single project itself or one of the group's open runs; any
    // other run gets a warning and false.
    boolean rightProject = (projectGroup == null && this.project == currentRun);
    rightProject |= (projectGroup != null && projectGroup.getOpenRuns().indexOf(currentRun) >= 0);
    if(!rightProject) {
      //This run does not belong to this resource
      Message.printWarning("MobileResourceView", "The provided run is not a part of this resource.");
      return false;
    }
    // The result is force combined with the tag and time filters, so a false force always gives
    // false without checking them.
    boolean visibility = force;
    if(force){
      if(this.tagFilter != null) {
        //Check if visible with current tag-filter
        if(projectGroup != null && !this.tagFilterUseChildren) {
          //Tag-filter is set from above, check if run is in tag filter
          visibility = force && M3DResourceUtil.getResourceTagVisibility(projectGroup.getResource(), this.tagFilter);
        } else {
          //Tag-filter is set for this resource, check the current run tag
          visibility = force && M3DResourceUtil.getResourceTagVisibility(currentRun.getResource(), this.tagFilter);
        }
      }
      //Check time filter
      if(this.timeFilter != null){
        if(projectGroup != null && !this.timeFilterUseChildren) {
          //Time-filter is set from above, check if run is in time filter
          visibility = visibility && M3DResourceUtil.getResourceTimeVisibility(projectGroup.getResource(), this.timeFilter);
        } else {
          //Time-filter is set for this resource, check the current run tag
          visibility = visibility && M3DResourceUtil.getResourceTimeVisibility(currentRun.getResource(), this.timeFilter);
        }
      }
    }
    return visibility;
  }
  /**
   * Sets the visibility of the {@link PointCloudLayer}
   * @param visible If it is shown in the viewer
   */
  public void setPointCloudVisible(boolean visible)
  {
    boolean visibility;
    //Get current project instance
    MobileProjectGroup projectGroup = this.getProjectGroup();
    for(MobileProject project : this.layerSets.keySet()) {
      visibility = visible;
      // In non-reference viewers on a group, a run's point clouds also require the run to overlap
      // the group's focus; the tag and time filters are applied after that.
      if(!this.viewer.isReference() && projectGroup != null) {
        //Mobile resource view for oblique run, check if project overlaps with focus position
        visibility = visibility && projectGroup.isFocusOverlappingRun(project.getResource());
      }
      if(visibility){
        if(this.tagFilter != null) {
          //Check if visible with current tag-filter
          if(projectGroup != null && !this.tagFilterUseChildren) {
            //Tag-filter is set from above, check if run is in tag filter
            visibility = visibility && M3DResourceUtil.getResourceTagVisibility(projectGroup.getResource(), this.tagFilter);
          } else {
            //Tag-filter is set for this resource, check the current run tag
            visibility = visibility && M3DResourceUtil.getResourceTagVisibility(project.getResource(), this.tagFilter);
          }
        }
        //Check time filter
        if(this.timeFilter != null){
          if(projectGroup != null && !this.timeFilterUseChildren) {
            //Time-filter is set from above, check if run is in time filter
            visibility = visibility && M3DResourceUtil.getResourceTimeVisibility(projectGroup.getResource(), this.timeFilter);
          } else {
            //Time-filter is set for this resource, check the current run tag
            visibility = visibility && M3DResourceUtil.getResourceTimeVisibility(project.getResource(), this.timeFilter);
          }
        }
      }
      for(final ViewLayer layer : this.layerSets.get(project).pointCloudLayers) {
        layer.setVisible(visibility);
      }
    }
  }
  public void setCoverageVisibility(boolean visible, double transparency, boolean envelope, boolean photos) {
    MobileProjectGroup group = this.getProjectGroup();
    // The group-level time and tag checks apply here only when the resource does not delegate
    // filtering to its children; the flags are read from the resource, not from this view's
    // fields.
    if(this.timeFilter != null && group != null && !this.resource.getTimeFilterResourceGroupUseChildren()) {
      visible = visible && M3DResourceUtil.getResourceTimeVisibility(group.getResource(), this.timeFilter);
    }
    if(this.tagFilter != null && group != null && !this.resource.getTagFilterResourceGroupUseChildren()) {
      visible = visible && M3DResourceUtil.getResourceTagVisibility(group.getResource(), this.tagFilter);
    }

    this.coverageVisibility = visible;
    this.coverageTransparency = transparency;
    this.coverageEnvelopeVisibility = envelope;
    this.coveragePhotoVisibility = photos;
    // Stores all four settings before the refresh, which reads them back from the fields.
    this.refreshLayerVisibility();
  }

  public boolean getCoverageVisibility() {
    return this.coverageVisibility;
  }

  public double getCoverageTransparency() {
    return this.coverageTransparency;
  }

  public boolean getCoveragePhotoVisibility() {
    return this.coveragePhotoVisibility;
  }

  public boolean getCoverageEnvelopeVisibility() {
    return this.coverageEnvelopeVisibility;
  }

  private void refreshLayerVisibility()
  {
    MobileProjectGroup group = this.getProjectGroup();
    if(this.envelopeLayer != null) {
      // Any direct visibility set on the envelope through setEnvelopeVisible is overwritten here.
      this.envelopeLayer.setVisible(this.coverageVisibility && this.coverageEnvelopeVisibility);
      this.envelopeLayer.setTransparency(this.coverageTransparency);
    }

    for(MobileProject project : this.layerSets.keySet()) {
      MobileProjectLayerSet layerSet = this.layerSets.get(project);
      List<ViewLayer> layers = new ArrayList<ViewLayer>();
      layers.addAll(layerSet.viewLayers);
      layers.addAll(layerSet.extraViewLayers);
      for(ViewLayer layer : layers) {
        boolean visibility;
        //Get current project instance
        visibility = this.coverageVisibility;
        if(visibility) {
          if(this.tagFilter != null) {
            //Check if visible with current tag-filter
            if(group != null && !this.tagFilterUseChildren) {
              //Tag-filter is set from above, check if run is in tag filter
              visibility = visibility && M3DResourceUtil.getResourceTagVisibility(group.getResource(), this.tagFilter);
            } else {
              //Tag-filter is set for this resource, check the current run tag
              visibility = visibility && M3DResourceUtil.getResourceTagVisibility(project.getResource(), this.tagFilter);
            }
          }
          if(this.timeFilter != null) {
            //Check time filter
            if(group != null && !this.timeFilterUseChildren) {
              //Time-filter is set from above, check if run is in time filter
              visibility = visibility && M3DResourceUtil.getResourceTimeVisibility(group.getResource(), this.timeFilter);
            } else {
              //Time-filter is set for this resource, check the current run tag
              visibility = visibility && M3DResourceUtil.getResourceTimeVisibility(project.getResource(), this.timeFilter);
            }
          }
        }
        // Photo-position and trajectory layers are shown only when coverage and both filters allow
        // it and the viewer is not in photo mode.
        layer.setVisible(visibility && !RenderModeUtil.isInPhotoMode(this.viewer));
      }
    }
    if(this.planarPyramidAerialLayer != null) {
      // The aerial pyramid needs aerial mapping, coverage, photo coverage and showFrustums; the
      // street-level pyramid needs the opposite mapping type and no frustum flag.
      this.planarPyramidAerialLayer.getDisplayLayer().setVisible(this.resource.getMobileProject().isAerialMapping() && this.coverageVisibility && this.coveragePhotoVisibility && showFrustums);
    }
    if(this.planarPyramidStreetlevelLayer != null) {
      this.planarPyramidStreetlevelLayer.getDisplayLayer().setVisible(!this.resource.getMobileProject().isAerialMapping() && this.coverageVisibility && this.coveragePhotoVisibility);
    }
    // Nearby layers show only in photo render mode, while not playing and while no photo is
    // loading.
    boolean streetlevel = RenderModes.isPhotoMode(this.view.getRenderMode()) && !this.isPlaying();
    if(this.nextPhotoObject != null) {
      streetlevel = false;
    }
    if(this.streetlevelNearbyLayer != null) {
      this.streetlevelNearbyLayer.setVisible(streetlevel);
    }
    if(this.aerialNearbyLayer != null) {
      this.aerialNearbyLayer.setVisible(streetlevel);
    }
  }

  /**
   * Updates the mobile resource view on a new property
   * @param viewer {@link MapViewer} to be updated
   * @param property Name of the property to be updated
   * @param oldValue The old value of the property
   * @param newValue The new value of the property
   */
  @Override
  public void propertyChanged(MapViewer viewer, String property, Object oldValue, Object newValue)
  {
    // A render-mode change refreshes visibility, because photo mode hides the vector layers and
    // shows the nearby layers.
    if(property.equals("RenderMode")) {
      this.refreshLayerVisibility();
      viewer.repaint(false);
    }
    MobileProjectGroup group = this.getProjectGroup();
    // For groups, a new photo_id is parsed to make its resource this viewer's focus resource; a
    // null value clears the focus. Both paths update the dynamic resources afterwards.
    if(property.equals("photo_id") && group != null) {
      if(newValue != null) {
        PhotoIdentifier identifier = PhotoIdentifier.createFromString(newValue + "");
        group.setFocusResource(viewer.getViewerId(), identifier.getResourceId());
        group.updateDynamicResources();
      } else {
        group.setFocusResource(viewer.getViewerId(), null);
        group.updateDynamicResources();
      }
    }
  }
  public void renderViewers(){
    this.resource.renderViewers();
  }
  public void clearLastViewPlanarPyramidMobileLayer(){
    if(this.planarPyramidStreetlevelLayer!=null){
      this.planarPyramidStreetlevelLayer.clearLastView();
    }
  }
  @Override
  public boolean acceptsClick(DisplayHotspot hotspot, MouseEvent e)
  {
    // Hotspot clicks are accepted only while the pan function is active or the Control key is
    // held.
    if(this.getPanFunction().isActive()) return true;
    if(e.isControlDown()) return true;
    return false;
  }

  @Override
  public void doClick(DisplayHotspot hotspot, MouseEvent e)
  {
    // Dataset objects are mapped to their photo and opened through the workspace; lookup errors
    // are logged.
    if(hotspot.getIdentifier() instanceof DataSetObject){
      DataSetObject datasetobject = (DataSetObject)hotspot.getIdentifier();
      try{
        PhotoObject photoObject = this.resource.getMobileProject().findPhotoByWrapper(ObjectWrapper.fromObject(datasetobject));
        if(photoObject != null){
          this.resource.getWorkspace().getTypescriptContext().openPhoto(photoObject);
        }
      }catch(Exception exc){
        Message.printError("MobileResourceView", exc, "Error finding object reference " + datasetobject);
      }
    }
    if(hotspot.getIdentifier() instanceof String){
      String label = (String)hotspot.getIdentifier();
      // The "ReturnFromPlanar" label reopens the spherical photo that shares the current planar
      // photo's group id, in the current render mode.
      if(Strings.equals(label, "ReturnFromPlanar")){
        PhotoObject oPhoto = PlanarPhotos.findSphericalPhotoByGroupId(this.project, this.getPhotoObject());
        if(oPhoto !=null) this.view.getTypescriptContext().openPhotoObject(this.viewer.getRenderMode(), oPhoto);
      }
    }
    if(hotspot.getIdentifier() instanceof PhotoObject){
      PhotoObject photoObject = (PhotoObject)hotspot.getIdentifier();
      this.view.getTypescriptContext().openPhotoObject(this.viewer.getRenderMode(), photoObject);
    }
  }

  @Override
  public Cursor getCursor(DisplayHotspot hotspot)
  {
    return new Cursor(Cursor.HAND_CURSOR);
  }

  @Override
  public boolean hasCursor(DisplayHotspot hotspot)
  {
    return true;
  }

  @Override
  public void mouseEntered(DisplayHotspot hotspot, MouseEvent me)
  {
    // Hovering a photo hotspot makes it the resource's focus photo; leaving any hotspot clears the
    // focus and repaints.
    if(hotspot.getIdentifier() instanceof PhotoObject) {
      PhotoObject photo = (PhotoObject)hotspot.getIdentifier();
      this.getResource().setFocusPhoto(photo);
    }
  }

  @Override
  public void mouseExited(DisplayHotspot hotspot, MouseEvent me)
  {
    this.getResource().setFocusPhoto(null);
    this.viewer.repaint(true);
  }

  @Override
  public void mouseMoved(DisplayHotspot hotspot, MouseEvent me)
  {

  }

  /**
   * Collects point clouds, trajectories, photo positions and both pyramid display layers; meshes
   * and photo layers are not included.
   */
  private ArrayList<ViewLayer> getClippableLayers() {
    ArrayList<ViewLayer> layerList = new ArrayList<ViewLayer>();
    for(MobileProjectLayerSet layerSet : this.layerSets.values()) {
      layerList.addAll(layerSet.pointCloudLayers);
      layerList.addAll(layerSet.extraViewLayers);
      layerList.addAll(layerSet.viewLayers);
    }
    if(this.planarPyramidStreetlevelLayer != null) {
      layerList.add(this.planarPyramidStreetlevelLayer.getDisplayLayer());
    }
    if(this.planarPyramidAerialLayer != null) {
      layerList.add(this.planarPyramidAerialLayer.getDisplayLayer());
    }
    return layerList;
  }

  public double getClipDistanceVectorLayers() {
      return this.clipDistance;
  }

  /**
   * Only VectorLayer and MapObjectLayer members receive the distance; the value is stored even if
   * applying it fails.
   */
  public void setClipDistanceVectorLayers(double distance) {
      try {
        this.clipDistance = distance;
        ArrayList<ViewLayer> layers = this.getClippableLayers();
        for(ViewLayer nextLayer : layers) {
          if(nextLayer instanceof VectorLayer) {
            final VectorLayer vectorLayer = (VectorLayer)nextLayer;
            vectorLayer.setClipDistance(distance);
          }
          if(nextLayer instanceof MapObjectLayer) {
            final MapObjectLayer vectorLayer = (MapObjectLayer)nextLayer;
            vectorLayer.setClipDistance(distance);
          }
        }
      } catch(Exception exc) {
          Message.printError("MobileResourceView", exc, "Error setting clip distance of the vector layers.");
      }
  }

  public double getDepthRenderingVectorLayers() {
      return this.clipDistance;
  }

  /**
   * Same layer set and type filter as the clip distance; the flag is stored before it is applied.
   */
  public void setDepthRenderingVectorLayers(boolean enable) {
      try {
        this.depthRendering = enable;
        ArrayList<ViewLayer> layers = this.getClippableLayers();
        for(ViewLayer nextLayer : layers) {
          if(nextLayer instanceof VectorLayer) {
            final VectorLayer vectorLayer = (VectorLayer)nextLayer;
            vectorLayer.setUseDepthRendering(enable);
          }
          if(nextLayer instanceof MapObjectLayer) {
            final MapObjectLayer vectorLayer = (MapObjectLayer)nextLayer;
            vectorLayer.setUseDepthRendering(enable);
          }
        }
      } catch(Exception exc){
          Message.printError("MobileResourceView", exc, "Error setting depth rendering of the vector layers.");
      }
  }

  /**
   * The refresh applies the flag to the aerial pyramid layer at once.
   */
  public void setShowFrustrums(boolean show) {
    this.showFrustums = show;
    this.refreshLayerVisibility();
  }
  public void setBrightnessPhotoLayers(double value) {
    // Only the current layer is updated here; later photo layers read the stored value when
    // showPhoto creates them.
    this.brightness = value;
    if(this.photoLayer!= null){
      this.photoLayer.setBrightness(value);
    }
  }
  /**
   * Updates the focus position of the project group when the view position changed
   * @param viewer {@link MapViewer} to be updated
   */
  @Override
  public void changedViewPosition(MapViewer viewer) {
    // Ignored until the project is ready and the viewer has both a position and a CRS. Only
    // non-reference viewers on a group report their position as that group's focus.
    if(!this.project.isReady().isResolved()) return;
    if(!viewer.hasViewPosition()) return;
    if(viewer.getViewCRS() == null) return;
    
    MobileProjectGroup group = this.getProjectGroup();
    if(!this.viewer.isReference() && group != null) {
      group.setFocusPosition(viewer.getViewerId(), new CRSCoordinate(viewer.getViewCRS(), viewer.getViewPosition().getCoordinate()));
    }
  }
  /**
   * Rotate to the next left photo
   */
  public void rotatePhotoLeft() throws Exception {
    // Starting next to the current direction and wrapping below zero, up to size - 1 other
    // directions are tried in turn; with four directions and the current one at index 1 the order
    // is 0, 3, 2. The first direction with a closest photo at the view intersection is shown and
    // stored.
    String direction = (String)this.viewer.getProperty("ObliqueDirection");
    List<String> directions = MobileProject.getSortedDirections();
    for(int i=0;i<directions.size()-1;i++) {
      int delta = i;
      int index = directions.indexOf(direction)-1-delta;
      if(index < 0) index += directions.size();
      if(index >= directions.size()) index = 0;
      ViewIntersectionResult result = M3DWorkspace.getViewIntersection(this.resource.getWorkspace(), this.viewer, true);
      FindClosestPhotoResult photoResult = null;
      FindClosestPhotoParameters parameters = FindClosestPhotoParameters.createForRenderMode(this.resource.getWorkspace(), "photo_oblique");
      parameters.directionFilter = directions.get(index);
      if((photoResult = this.project.findClosestPhoto(this.viewer, result.position, parameters, null)) != null) {
        this.viewer.setProperty("ObliqueDirection", directions.get(index));
        this.showPhoto(photoResult.photo, null, new Double(this.viewer.getFixedProjectionRasterPixelSize()), result.position, null, null);
        break;
      }
    }
  }
  /**
   * Rotate to the next right photo
   */
  public void rotatePhotoRight() throws Exception {
    // Tries directions in ascending order after the current one; with four directions and the
    // current one at index 0 the order is 1, 2, 3. The first direction with a closest photo is
    // shown at the current raster pixel size.
    String direction = (String)this.viewer.getProperty("ObliqueDirection");
    List<String> directions = MobileProject.getSortedDirections();
    for(int i=0;i<directions.size()-1;i++) {
      int delta = i;
      int index = directions.indexOf(direction)+1+delta;
      if(index < 0) index = directions.size()-1;
      if(index >= directions.size()) index = 0;
      ViewIntersectionResult result = M3DWorkspace.getViewIntersection(this.resource.getWorkspace(), this.viewer, true);
      FindClosestPhotoResult photoResult = null;
      FindClosestPhotoParameters parameters = FindClosestPhotoParameters.createForRenderMode(this.resource.getWorkspace(), "photo_oblique");
      parameters.directionFilter = directions.get(index);
      if((photoResult = this.project.findClosestPhoto(this.viewer, result.position, parameters, null)) != null) {
        this.viewer.setProperty("ObliqueDirection", directions.get(index));
        this.showPhoto(photoResult.photo, null, new Double(this.viewer.getFixedProjectionRasterPixelSize()), result.position, null, null);
        break;
      }
    }
  }
  public void setEnvelopeVisible(boolean visible) {
      // Sets the envelope directly; the next refreshLayerVisibility replaces this with the
      // coverage settings.
      if(this.envelopeLayer != null) {
          this.envelopeLayer.setVisible(visible);
      }
  }
  public ScaleRange getEnvelopeScaleLimits() {
      return this.envelopeScaleLimits;
  }
  public void setEnvelopeScaleLimits(ScaleRange limits) {
      // Stored even without an envelope layer, so the getter still returns the value.
      this.envelopeScaleLimits = limits;
      if(this.envelopeLayer != null) {
          this.envelopeLayer.setScaleLimits(limits);
      }
  }
  public void reloadNearbyPhotos(boolean refresh) {
    Message.printDebug("MobileResourceView", "reloadNearbyPhotos(view:" + view.getViewerId() + ",res:" + resource.getResourceId() + ")");

    // Does nothing without a photo. Nearby photos are searched again around the current photo and
    // projection, without a mask.
    if(this.photoObject == null) { return; }
    try {
      ArrayList<PhotoObject> nearbyPhotos = new ArrayList<PhotoObject>();
      NearbyPhotos.findNearbyPhotos(this.resource.getWorkspace(), this.view, null, null, this.photoObject, this.photoProjection, nearbyPhotos);
      view.setNearbyPhotos(nearbyPhotos);
      Message.print("MobileResourceView", "Found "+nearbyPhotos.size()+ " nearby photos.");
    } catch(Exception e) {
      Message.printError("MobileResourceView",e, "Error reloading nearby photos.");
    }
    if(refresh) {
            view.repaint(true);
    }
  }
  @Override
  public void setMeshVisible(boolean visible)
  {
    boolean visibility;
    //Get current project instance
    MobileProjectGroup projectGroup = this.getProjectGroup();
    for(MobileProject project : this.layerSets.keySet()) {
      // Uses the same focus-overlap, tag and time rules as setPointCloudVisible, but applies the
      // result to each run's 3D tiles layers.
      visibility = visible;
      if(!this.viewer.isReference() && projectGroup != null) {
        //Mobile resource view for oblique run, check if project overlaps with focus position
        visibility = visibility && projectGroup.isFocusOverlappingRun(project.getResource());
      }
      if(visibility){
        if(this.tagFilter != null) {
          //Check if visible with current tag-filter
          if(projectGroup != null && !this.tagFilterUseChildren) {
            //Tag-filter is set from above, check if run is in tag filter
            visibility = visibility && M3DResourceUtil.getResourceTagVisibility(projectGroup.getResource(), this.tagFilter);
          } else {
            //Tag-filter is set for this resource, check the current run tag
            visibility = visibility && M3DResourceUtil.getResourceTagVisibility(project.getResource(), this.tagFilter);
          }
        }
        //Check time filter
        if(this.timeFilter != null){
          if(projectGroup != null && !this.timeFilterUseChildren) {
            //Time-filter is set from above, check if run is in time filter
            visibility = visibility && M3DResourceUtil.getResourceTimeVisibility(projectGroup.getResource(), this.timeFilter);
          } else {
            //Time-filter is set for this resource, check the current run tag
            visibility = visibility && M3DResourceUtil.getResourceTimeVisibility(project.getResource(), this.timeFilter);
          }
        }
      }
      for(final ViewLayer layer : this.layerSets.get(project).c3dTilesLayers) {
        layer.setVisible(visibility);
      }
    }
  }
  @Override
  public void setMeshTransparency(double transparency)
  {
    // Walks the full getViewLayers list, so any mesh-type layer it contains gets the transparency.
    for(ViewLayer layer : this.getViewLayers()) {
      if(layer instanceof C3DTilesLayer) ((C3DTilesLayer)layer).setTransparency(transparency);
      if(layer instanceof GLTFLayer) ((GLTFLayer)layer).setTransparency(transparency);
    }
  }
  @Override
  public void setMeshClipDepth(double clipDepth)
  {
    for(ViewLayer layer : this.getViewLayers()) {
      if(layer instanceof C3DTilesLayer) ((C3DTilesLayer)layer).setClipDistance(clipDepth);
      if(layer instanceof GLTFLayer) ((GLTFLayer)layer).setClipDistance(clipDepth);
    }
  }
  @Override
  public void setMeshHideMesh(boolean hide)
  {
    for(ViewLayer layer : this.getViewLayers()) {
      // Only layers whose resource name MeshLayer.isMeshLayer accepts are changed.
      if(MeshLayer.isMeshLayer(layer.getResourceName())) {
        if(layer instanceof C3DTilesLayer) ((C3DTilesLayer)layer).setHideMesh(hide);
        if(layer instanceof GLTFLayer) ((GLTFLayer)layer).setHideMesh(hide);
      }
    }
  }
}
