package dalratra.mapping3d.sdk.viewer;

/**
 * Main class to create a 3DM viewer.
 */
abstract public class Viewer3DM
{
  /**
   * Indicated if this instance of a Viewer3D is ready to be used.
   */
  public Promise<Viewer3DM> isReady = null;

  /**
   * Signal that can be used to subscribe on changes in the application state.
   */
  public Signal<String> onAppStateChanged = new Signal<String>();
  
  /**
   * Signal that can be used to subscribe on changes in the footprints collection.
   */
  public Signal<String> onFootprintsChanged = new Signal<String>();

  /**
   * Signal that can be used to subscribe on changes in the field of views collection.
   */
  public Signal<String> onFieldOfViewsChanged = new Signal<String>();

  /**
   * Signal that can be used to subscribe on changes in the globals collection.
   */
  public Signal<String> onGlobalsChanged = new Signal<String>();
  
  /**
   * Signal that can be used to subscribe on changes in the measure tool state.
   */
  public Signal<String> onMeasureStateChanged = new Signal<String>();
  
  /**
   * Signal that can be used to subscribe for the zoom to extent of the 3D/2D View.
   */
  public Signal<Bounds> onZoomToExtent = new Signal<Bounds>();
  
  /**
   * Signal that can be used to subscribe for changes in the focus position.
   */
  public Signal<Coordinate> onFocusPositionChanged = new Signal<Coordinate>();

  /**
   * Signal that can be used to subscribe for changes in the view vector.
   */
  public Signal<CoordinatePart> onViewVectorChanged = new Signal<CoordinatePart>();

  /**
   * Signal for requesting a selection of a pick position.
   */
  public Signal<String> onPickPositionRequested = new Signal<String>();

  /**
   * Signal that can be used to subscribe for when the pick position was cancelled.
   */
  public Signal<String> onPickPositionCancelled = new Signal<String>();

  /**
   * Event that can be subscribed on for when an overlay object was selected.
   */
  public Signal<MapObject> onOverlayObjectSelected = new Signal<MapObject>();

  /**
   * Event that can be subscribed on for when an overlay object was changed.
   */
  public Signal<MapObject> onOverlayObjectChanged = new Signal<MapObject>();

  /**
   * Event that can be subscribed on for when an overlay object was deleted.
   */
  public Signal<MapObject> onOverlayObjectDeleted = new Signal<MapObject>();

  /**
   * Event that can be subscribed on for when an overlay object was created.
   */
  public Signal<MapObject> onOverlayObjectCreated = new Signal<MapObject>();

  /**
   * Signal for when the time filter of a workspace has changed.
   */
  public Signal<TimeSpan> onWorkspaceTimeFilterChanged = new Signal<TimeSpan>();

  /**
   * Signal for when a workspace was opened.
   */
  public Signal<String> onWorkspaceOpened = new Signal<String>();

  /**
   * Signal for when a workspace was closed.
   */
  public Signal<String> onWorkspaceClosed = new Signal<String>();

  /**
   * Signal for when the viewer changed the value of a setting.
   */
  public Signal<String> onSettingChanged = new Signal<String>();

  /**
   * Notification when the viewer wants to show a message.
   */
  public Signal<Notification> onNotification = new Signal<Notification>();

  /**
   * Creates a viewer.
   */
  public Viewer3DM(String baseUrl, AMap<Object> options)
  {
  }

  /**
   * Closes the viewer.
   */
  abstract public void close();

  /**
   * Sets the width and height of this viewer.
   */
  abstract public void setSize(double width, double height);

  /**
   * Gets the time filter that is used for the data in the workspace.
   */
  abstract public TimeSpan getWorkspaceTimeFilter();

  /**
   * Sets the time filter for the workspace.
   */
  abstract public void setWorkspaceTimeFilter(TimeSpan timeSpan);

  /**
   * Gets a set of footprint objects asynchronously for the given extent and maximum scale.
   */
  abstract public Promise<AList<MapObject>> getFootprints2D(Bounds extent, double maxScale);

  /**
   * Returns a set of field of view objects. See onFieldOfViewsChanged.
   */
  abstract public AList<MapObject> getFieldOfViews2D();
  
  /**
   * Returns a set of global map objects.
   */
  abstract public AList<MapObject> getGlobals();
  
  /**
   * Returns the current measure state.
   */
  abstract public MeasureState getMeasureState();
  
  /**
   * Gets the current focus position in a 3D view.
   */
  abstract public Coordinate getFocusPosition();
  
  /**
   * Gets the current view vector.
   */
  abstract public CoordinatePart getViewVector();

  /**
   * Zooms a 3D view to a specific geographic location.
   */
  abstract public Promise<String[]> setFocusPosition(Coordinate position);

  /**
   * Zooms a 3D view to a specific geographic location with options.
   */
  abstract public Promise<String[]> setFocusPositionWithOptions(Coordinate position, AMap<Object> options);

  /**
   * Requests a snapshot of the current view in the given mime type.
   */
  abstract public Promise<String> getSnapshot(String mimeType, AMap<Object> options);
  
  /**
   * Informs the viewer that the requested pick position has finished.
   */
  abstract public void setPickPosition(Coordinate position);
  
  /**
   * Adds a 3D view and selects as current or not.
   */
  abstract public Promise<String> addView(Coordinate position, String title, boolean select);

  /**
   * Adds a view of the location.
   */
  abstract public Promise<String> addViewWithOptions(Coordinate location, String title, boolean select, AMap<Object> options);

  /**
   * Opens a photo in a gallery.
   */
  abstract public Promise<String> openPhoto(MapObject galleryObject);
  
  /**
   * Adds a collection of overlay objects to the overlay of the current view.
   */
  abstract public void addOverlayObjects(AList<MapObject> array);

  /**
   * Clears all added overlay objects (see addOverlayObjects).
   */
  abstract public void clearOverlayObjects();

  /**
   * Transforms a coordinate to the given coordinate system.
   */
  abstract public Coordinate transformCoordinate(Coordinate coordinate, String crsId);

  /**
   * Gets a property on the viewer.
   */
  abstract public Object getProperty(String propertyName);

  /**
   * Sets a property on the viewer.
   */
  abstract public void setProperty(String propertyName, Object propertyValue);

  /**
   * Method for calling an action on the viewer.
   */
  abstract public Object doAction(String actionName, AList<Object> actionArguments);

  /**
   * Gets a setting that is traced by the viewer.
   */
  abstract public String getSetting(String name);

  /**
   * Sets a setting that is traced by the viewer.
   */
  abstract public void setSetting(String name, String value);

  /**
   * Gets the metadata of a named resource.
   */
  abstract public AMap<String> getResourceMetadata(String name);
  
  /**
   * Closes the session.
   */
  abstract public Promise<String> closeSession();
}
