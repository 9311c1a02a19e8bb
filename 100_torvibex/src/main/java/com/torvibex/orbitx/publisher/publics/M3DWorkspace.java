/*
 * Coordinates a set of map viewers (M3DView) with the resources, basemaps and single workspace DEM
 * shown in them, and keeps those sets in step. Adding a resource opens it in every view. Adding a
 * view opens every resource, basemap and the DEM in it, then registers the workspace as that
 * viewer's position listener, measurement provider and layer-list factory. Layers are later
 * assembled per view in list order. The workspace also works out where screen pixels meet the
 * scene, caching centre intersections per view projection, and passes display settings on to each
 * MobileResource. Registered WorkspaceListeners hear about resources, views, hover and focus
 * changes.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.graphics.GLComponent;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerListFactory;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudDataModel;
import com.torvibex.orbitx.publisher.generic.GenericResource;
import com.torvibex.orbitx.publisher.mobile.FindClosestPhotoParameters;
import com.torvibex.orbitx.publisher.mobile.MobileProject;
import com.torvibex.orbitx.publisher.mobile.MobileResource;
import com.torvibex.orbitx.publisher.mobile.MobileResourceView;
import com.torvibex.orbitx.publisher.publics.model.ResourceOption;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.publisher.publics.model.WorkspaceListener;
import com.torvibex.orbitx.publisher.sliceview.SliceViewManager;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.publisher.util.SynchronizeViews;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewPositionListener;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.functions.DeviceAttitudeHandler;
import com.torvibex.orbitx.uif.viewer.functions.GamepadHandler;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureProvider;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.SnapPoint;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Plays three roles for every viewer passed to addView: it builds the viewer's layer list
 * (addToLayerList), reacts to camera moves (changedViewPosition) and answers measurement requests
 * (createDEMMeasurement and the other MeasureProvider methods).
 */
public class M3DWorkspace implements ViewLayerListFactory, ViewPositionListener, MeasureProvider {

    /**
     * Key for the free-form settings store, read and written through getSetting and setSetting.
     */
    public static final String SETTING_OPEN_SPHERICAL_PAN_MODE = "openSphericalPhotoPanMode";

    /**
     * The viewer group holding all viewers of this workspace.
     */
    private BasicViewerGroup viewerGroup;

    /**
     * This handler and the selection, synchronisation, slice and measure components below stay
     * null unless the constructor's createDynamicComponents flag is true. Methods that use them
     * without a null check need a workspace built that way.
     */
    private GamepadHandler gamepadHandler;
    private DeviceAttitudeHandler deviceAttitudeHandler;
    private SelectionManager selectionManager;
    /**
     * Null until setSessionManager is called; nothing in the constructor sets it.
     */
    private SessionManager sessionManager;
    /**
     * Notified in order of registration. An ArrayList, so the same listener added twice is called
     * twice.
     */
    private ArrayList<WorkspaceListener> listeners;
    /**
     * Kept in the order the views were added. addView appends and removeView removes.
     */
    private ArrayList<M3DView> views;
    /**
     * The order of this list is the drawing order of resource layers in addToLayerList.
     * moveResourceUp, moveResourceDown and setResourceOrder change it.
     */
    private ArrayList<M3DResource> resources;
    /**
     * The first basemap added becomes every view's basemap (see addBasemap). All basemaps are
     * opened in every view.
     */
    private List<GenericResource> basemaps;
    /**
     * Workspace-wide DEM, held apart from the resources list. A non-null value is what allows DEM
     * measurements.
     */
    private GenericResource demResource;
    private SynchronizeViews synchronizeViews;
    private SliceViewManager sliceViewManager;
    private M3DMeasureManager measureManager;

    /**
     * getProperty returns the given default when the key is absent, so no key needs to be set in
     * advance.
     */
    private Properties settings = new Properties();
    public String getSetting(String key, String defaultValue) {
        return settings.getProperty(key, defaultValue);
    }
    public void setSetting(String key, String value) {
        settings.setProperty(key, value);
    }

    /**
     * Only stored here and returned by getTypescriptContext.
     */
    private M3DWorkspaceTypescriptContext typescriptContext;

    //true if photo mode rendering is enabled in all streetlevel viewers
    private boolean renderModeStreetlevelPlanarEnabled = true;

    //true if nearby photos are shown in the streetlevel photo view
    private boolean showNearbyPhotosInStreetlevelPhotoView = false;

    /**
     * These two flags are always set together by setShowPixelDetectionAnnotations.
     */
    private boolean showPixelDetectionAnnotations;
    private boolean showPixelDetectionAnnotationTags;

    //sorting method for oblique photos
    private int planarObliqueSortingMethod = FindClosestPhotoParameters.FIND_CLOSER_PHOTO_PIXEL_DISTANCE;

    //sorting method for uav photos
    private int planarUAVSortingMethod = FindClosestPhotoParameters.FIND_CLOSER_PHOTO_SPATIAL_DISTANCE;

    //sorting method for street level photos
    private int planarStreetlevelSortingMethod = FindClosestPhotoParameters.FIND_CLOSER_PHOTO_SPATIAL_DISTANCE;

    /**
     * Last result of updateHoverPositionForView. It is null when nothing was hit, and it keeps its
     * old value while hover updates are switched off.
     */
    private ViewIntersectionResult hoverPosition;
    /**
     * Only stored and returned here. The focus position itself comes from synchronizeViews.
     */
    private boolean showFocusPosition;
    private boolean showHoverPosition;
    /**
     * Changing this flag repaints every view (see setShowRelevantPhotos).
     */
    private boolean showRelevantPhotos;

    //view projection for the last intersection with a view. Used to update intersections when the view
    //changes.
    private HashMap<M3DView, ViewProjection > viewProjections;
    /**
     * Cached centre intersection per view, written together with viewProjections and only for a
     * non-null result. removeView clears both maps for the view.
     */
    private HashMap<M3DView, ViewIntersectionResult> viewIntersections;

    //the time range of the select point cloud model(s) according to photos
    private double photoPointCloudTimeRange = 0;

    /**
     * Starts at the focus search centre. It is only stored and returned here.
     */
    private String searchCenterMode = FindClosestPhotoParameters.SEARCH_CENTER_FOCUS;

    /**
     * Builds the empty collections first, because the dynamic components created below are given
     * this workspace and may reach into it. With createDynamicComponents false they all stay null,
     * so calls such as setGamepadInverseTilt, setDeviceAttitudeEnabled, getFocusPosition or
     * doSynchronizeViewsAction need a workspace built with true.
     */
    public M3DWorkspace(M3DWorkspaceTypescriptContext typescriptContext, boolean createDynamicComponents) {
        this.typescriptContext = typescriptContext;

        viewerGroup = new BasicViewerGroup();

        resources = new ArrayList<>();
        views = new ArrayList<>();
        listeners = new ArrayList<>();
        demResource = null;
        basemaps = new ArrayList<>();
        viewProjections  = new HashMap<>();
        viewIntersections  = new HashMap<>();

        //these components are only created when requested.
        if(createDynamicComponents) {

            gamepadHandler = new GamepadHandler(viewerGroup, 0);
            // The gamepad navigation is given this workspace so it can act on its views.
            gamepadHandler.setCurrentNavigation(new M3DGamepadNavigation(this));

            deviceAttitudeHandler = new DeviceAttitudeHandler(viewerGroup, 0);

            selectionManager = new SelectionManager();
            // SynchronizeViews, SliceViewManager and M3DMeasureManager each receive this
            // workspace. close() later shuts down and drops only synchronizeViews.
            synchronizeViews = new SynchronizeViews(this);
            sliceViewManager = new SliceViewManager(this);
            measureManager = new M3DMeasureManager(this);

        }

    }
    public M3DMeasureManager getMeasureManager() {
        return measureManager;
    }

    /**
     * Returns the screen-centre intersection for a view, recomputing it only when the camera
     * projection has changed. The first call for a view has no cached projection, so it computes
     * and stores both values. Further calls with the same projection return the stored result
     * unchanged. When the camera moves, same() fails and the intersection is worked out again. If
     * that new attempt returns null, the stale result from the earlier projection is still
     * returned, or null if none was ever found.
     */
    public ViewIntersectionResult getLastIntersectionForView(M3DView view) {
        MapViewer mapViewer = view.getMapViewer();
        // The cache key is built from the display projection's width and height.
        // getViewIntersection, by contrast, sizes its projection from the component.
        ViewProjection viewRenderProjection = mapViewer.getRenderViewProjection(

                //Note: use the display viewer size here.

                mapViewer.getViewComponent().getDisplayViewProjection().getWidth(),
                mapViewer.getViewComponent().getDisplayViewProjection().getHeight()
        );

        //Only recalculate when the projection is unknown or has changed
        if(!viewProjections.containsKey(view) || !viewProjections.get(view).same(viewRenderProjection)) {
            ViewIntersectionResult result = getViewIntersection(this, view.getMapViewer(), false);
            // Storing only non-null results means a failed lookup is tried again on the next call,
            // instead of being cached as "no intersection".
            if(result != null) {
                viewProjections.put(view, viewRenderProjection);
                viewIntersections.put(view, result);
            }
        }
        return viewIntersections.get(view);
    }

    public boolean isRenderModeStreetlevelPlanarEnabled() {
        return renderModeStreetlevelPlanarEnabled;
    }

    /**
     * The field is assigned before the loop, so any MobileResource that reads the flag back during
     * its update sees the new value. Other resource types are not told.
     */
    public void setRenderModeStreetlevelPlanarEnabled(boolean render) {
        renderModeStreetlevelPlanarEnabled = render;

        for(M3DResource resource : resources) {
            if(resource instanceof MobileResource) {
                MobileResource extension = (MobileResource) resource;
                extension.updateRenderModeStreetlevelPlanarEnabled();
            }
        }
    }

    public boolean getShowNearbyPhotosInStreetlevelPhotoView() {
        return showNearbyPhotosInStreetlevelPhotoView;
    }

    /**
     * Same pattern as the planar render flag: store first, then ask every MobileResource to
     * refresh.
     */
    public void setShowNearbyPhotosInStreetlevelPhotoView(boolean showNearbyPhotosInStreetlevelPhotoView) {
        this.showNearbyPhotosInStreetlevelPhotoView = showNearbyPhotosInStreetlevelPhotoView;

        for(M3DResource resource : resources) {
            if(resource instanceof MobileResource) {
                MobileResource extension = (MobileResource) resource;
                extension.updateShowNearbyPhotosInStreetlevelPhotoView();
            }
        }
    }
    public boolean getShowPixelDetectionAnnotations() {
        return showPixelDetectionAnnotations;
    }
    public boolean getShowPixelDetectionAnnotationTags() {
        return showPixelDetectionAnnotationTags;
    }

    /**
     * Both flags are assigned before any resource is told, so an update reading either getter sees
     * a consistent pair.
     */
    public void setShowPixelDetectionAnnotations(boolean show, boolean showTags) {
        this.showPixelDetectionAnnotations = show;
        this.showPixelDetectionAnnotationTags = showTags;

        for(M3DResource resource : resources) {
            if(resource instanceof MobileResource) {
                MobileResource extension = (MobileResource) resource;
                extension.updateShowPixelDetectionAnnotations();
            }
        }
    }

    public M3DWorkspaceTypescriptContext getTypescriptContext() {
        return typescriptContext;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
    /**
     * When a measure manager exists, the session is handed to it at once. In that case
     * sessionManager must not be null, because getSession is called on it.
     */
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
        if(measureManager!=null) {
            measureManager.setSessionSymbolFactory(sessionManager.getSession());
        }

    }
    public void addListener(WorkspaceListener listener) {
        listeners.add(listener);
    }
    public void removeListener(WorkspaceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns a new list holding the same resource objects. Callers can iterate it while resources
     * are added or removed, and changing the list does not change the workspace.
     */
    public ArrayList<M3DResource> getResources() {
        ArrayList<M3DResource> clone = new ArrayList<>();
        for(M3DResource resource : resources) {
            clone.add(resource);
        }
        return clone;
    }
    public ArrayList<M3DView> getViews() {
        ArrayList<M3DView> clone = new ArrayList<>();
        for(M3DView view : views) {
            clone.add(view);
        }
        return clone;
    }
    /**
     * Matches by object identity with the viewer, not by viewer id. Returns null when no view
     * wraps this viewer.
     */
    public M3DView getView(MapViewer mapViewer) {
        for(M3DView view : views) {
            if(mapViewer == view.getMapViewer() ) {
                return view;
            }
        }
        return null;
    }

    /**
     * Works on a copy of the resource list. Every MobileResource that has a view in the given
     * M3DView closes its photo, except the resource whose id matches exceptResourceId. Resources
     * of other types are left alone.
     */
    public void closePhotos(M3DView view, Long exceptResourceId) {

        ArrayList<M3DResource> resources = getResources();

        for(int i = 0; i < resources.size(); i++) {
            M3DResource resource = resources.get(i);
            if(Numbers.equalsLong(exceptResourceId, resource.getResourceId())) {
                //the excepted resource keeps its photo open.
                continue;
            }
            if(resource instanceof MobileResource) {
                MobileResource mobileExtension = (MobileResource) resource;
                // findView returns the resource's view for this M3DView, or null when the resource
                // is not open there. For a MobileResource it is cast to MobileResourceView.
                MobileResourceView resourceView = (MobileResourceView) mobileExtension.findView(view);

                if(resourceView!=null) {
                    resourceView.closePhoto();
                }
            }
        }
    }

    //Find list of available resources of a specific type
    public ArrayList<ResourceOption> getResourceOptions(String resourceType) {
        // Builds numbered choices for the type "dem" or "point_cloud". Any other type gives an
        // empty list. Example for "dem": a workspace DEM with a file becomes option 1, a mobile
        // project with a DEM becomes option 2, and a generic DEM resource becomes option 3. For
        // "point_cloud" the workspace DEM is skipped, and every point cloud model of every mobile
        // project, plus each generic resource with point cloud data, is listed in resource order.
        ArrayList<ResourceOption> options = new ArrayList<>();
        if(resourceType==null) {
            return options;
        }
        // The counter only moves when an option is added, so the ids run 1, 2, 3 without gaps.
        int counter = 1;

        if(resourceType.equals("dem")) {

            // The workspace DEM is listed only when it reports a DEM file name.
            if(demResource!=null) {
                //The workspace DEM resource is listed first.
                String demFile = demResource.getDEMFileName();
                if(demFile!=null) {
                    String demName = demResource.getResourceName();
                    options.add(new ResourceOption(counter, demName, demFile));
                    counter++;
                }
            }
        }
        ArrayList<M3DResource> resources = getResources();

        for(M3DResource resource : resources) {
            if(resource instanceof MobileResource) {
                MobileResource mobileResource = (MobileResource) resource;
                MobileProject uavProject = mobileResource.getMobileProject();

                if(uavProject!=null) {
                    // A project with several point cloud models yields one option per model, all
                    // labelled with the project's resource name but each carrying its own file.
                    if(resourceType.equals("point_cloud")) {
                        ArrayList<PointCloudDataModel> pointCloudDataModels = uavProject.getPointCloudDataModels();

                        for(int i = 0; i < pointCloudDataModels.size(); i++) {
                            PointCloudDataModel pointCloudDataModel = pointCloudDataModels.get(i);
                            String pointCloudFileName = pointCloudDataModel.getFileName();
                            String projectName = uavProject.getResource().name;
                            options.add(new ResourceOption(counter, projectName, pointCloudFileName));
                            counter++;
                        }
                    } else if (resourceType.equals("dem")) {
                        if(uavProject.isDEMAvailable()) {

                            //This resource manages a DEM
                            String demFileName = uavProject.getDEMLocation();
                            if(demFileName!=null) {
                                String projectName = uavProject.getResource().name;
                                options.add(new ResourceOption(counter, projectName, demFileName));
                                counter++;
                            }
                        }
                    }
                }
            } else if (resource instanceof GenericResource) {
                GenericResource genericResource = (GenericResource) resource;
                if(resourceType.equals("point_cloud")) {
                    if(genericResource.hasPointCloudData()) {
                        String pointCloudFileName = genericResource.getResourceFileName();
                        // Generic resources have no project name, so the label is derived from the
                        // file path.
                        String projectName = FileSystem.getName(pointCloudFileName, false);
                        options.add(new ResourceOption(counter, projectName, pointCloudFileName));
                        counter++;
                    }
                } else if (resourceType.equals("dem")) {
                    if(genericResource.isDEM) {

                        String demFileName = genericResource.getDEMFileName();
                        if(demFileName!=null) {
                            String projectName = FileSystem.getName(demFileName, false);
                            options.add(new ResourceOption(counter, projectName, demFileName));
                            counter++;
                        }
                    }
                }
            }
        }
        return options;
    }
    /**
     * A null id returns null without searching. Otherwise the first resource in list order whose
     * id matches is returned.
     */
    public M3DResource findResource(Long resourceId) {
        if(resourceId!=null) {
            for (M3DResource resource : resources) {
                if (Numbers.equalsLong(resource.getResourceId(), resourceId)) {
                    return resource;
                }
            }
        }
        return null;
    }
    /**
     * Appends the resource, then opens it in every existing view. A failure in one view is logged
     * and the other views still get the resource. The resource stays in the list even if every
     * open fails. Listeners are told only after all views have been tried, and an exception thrown
     * by a listener leaves the method. Returns this workspace so calls can be chained.
     */
    public M3DWorkspace addResource(M3DResource resource) throws Exception {
        resources.add(resource);

        for(M3DView view : views) {

            try {

                resource.openView(view);

                Message.print("M3DWorkspace", "Opened resource " + resource.getResourceId() + " in view " + view.getViewerId());

            } catch (Exception error) {
                Message.printError("M3DWorkspace", error, "Error opening view for resource " + resource.getResourceId());
            }
        }

        //Tell listeners that a resource has been added.
        for(WorkspaceListener listener : listeners) {
            listener.handleResourceAdded(resource);
        }
        return this;
    }
    public void removeResource(M3DResource resource) {
        // The resource is removed from the list first. closeView is still called for every view
        // even if the resource was not in the list. Per-view errors are logged, and the loop goes
        // on.
        resources.remove(resource);

        for(M3DView view : views ) {

            try {
                resource.closeView(view);
                Message.print("M3DWorkspace", "Removed resource " + resource.getResourceId() + " from view " + view.getViewerId());

            } catch (Exception error) {
                Message.printError("M3DWorkspace", error, "Error closing resource.");
            }
        }
        for(WorkspaceListener listener : listeners) {
            listener.handleResourceRemoved(resource);
        }
    }

    //Prepare the given CRS for the area covered by the resource.
    public void prepareCRSForResource(String crsId, M3DResource resource) {
        // Asks the resource for its bounding box in the given CRS and prepares the CRS for that
        // rectangle together with the resource file. Without bounds nothing happens. A preparation
        // error is logged, not thrown.
        CRSSpatialBounds bounds = resource.getBoundingBox(crsId);
        if(bounds!=null) {
            Rectangle2D.Double usedBounds = bounds.getBounds().getRectangle();
            String usedFile = resource.getResourceFileName();
            try {
                CRSFactory2.prepareForArea(crsId, usedBounds, usedFile);
            } catch (Exception e) {
                Message.printError("M3DWorkspace", e, "Error preparing crs '" + crsId + "' for resource '" + usedFile + "'");
            }
        }
    }

    /**
     * Swaps the resource with the one above it. Example: [A, B, C] with C gives [A, C, B]. An
     * index of 0 (already first) or -1 (not in the list) leaves the list unchanged. Only the order
     * changes here; views pick it up the next time addToLayerList builds their layers.
     */
    public void moveResourceUp(M3DResource resource) {
        int index = resources.indexOf(resource);
        if(index<=0) {
            return;
        }
        M3DResource above = resources.get(index-1);
        resources.set(index-1, resource);
        resources.set(index, above);

        Message.print("M3DWorkspace", "Moved up : ");
        for(M3DResource printResource: resources) {
            Message.print("M3DWorkspace", "Resource: " + printResource.getResourceFileName());
        }
    }
    /**
     * Swaps the resource with the one below it. Example: [A, B, C] with A gives [B, A, C]. A
     * resource not in the list, or already last, leaves the list unchanged.
     */
    public void moveResourceDown(M3DResource resource) {
        int index = resources.indexOf(resource);
        if(index<0) {
            return;
        }
        if(index + 1 >= resources.size() ) {
            return;
        }
        M3DResource below = resources.get(index + 1);
        resources.set(index + 1, resource);
        resources.set(index, below);

        Message.print("M3DWorkspace", "Moved down : ");
        for(M3DResource printResource: resources) {
            Message.print("M3DWorkspace", "Resource: " + printResource.getResourceFileName());
        }
    }
    /**
     * Only the view synchronisation is shut down. Setting the field to null makes a second call do
     * nothing.
     */
    public void close() {

        if(synchronizeViews!=null) {
            synchronizeViews.close();
            synchronizeViews = null;
        }
    }
    /**
     * Returns an array snapshot in the current layer order.
     */
    public M3DResource[] listResources() {
        M3DResource[] array = new M3DResource[resources.size()];
        resources.toArray(array);
        return array;
    }
    /**
     * Compares viewer ids with Strings.equals and returns the first matching view, or null.
     */
    public M3DView findViewById(String viewerId) {
        for (M3DView m3DView : views) {
            if (Strings.equals(m3DView.getViewerId(), viewerId)) {
                return m3DView;
            }
        }
        return null;
    }

    // Add a view.
    // The view is marked as initializing while the resources are opened in it.
    public void addView(M3DView newView) throws Exception {
        // Marks the view as initialising before anything is opened in it. The position listener is
        // registered and the view added to the list before resources are opened. An exception from
        // a resource's openView is not caught, so it leaves addView with the view already listed
        // and listening, and the later steps are skipped.
        newView.setInitializing();

        newView.getMapViewer().addViewPositionListener(this);

        views.add(newView);

        //Open all the currently open resources in the new view.
        for( M3DResource resource : resources) {
            // Resources are opened in list order, before basemaps and the DEM.
            resource.openView(newView);

            Message.print("M3DWorkspace", "Added resource " + resource.getResourceId() + " to view " + newView.getViewerId());
        }

        //Open all the basemaps in the new view.
        for( GenericResource resource : basemaps) {

            // Basemap and DEM failures are only logged, so a faulty basemap does not stop the view
            // from being set up.
            try {
                resource.openView(newView);
                Message.print("M3DWorkspace", "Added basemap resource " + resource.getResourceId() + " to view " + newView.getViewerId());
            } catch (Exception error) {
                Message.printError("M3DWorkspace", error, "Error opening basemap resource " + resource.getResourceId() + " for view " + newView.getViewerId());
            }
        }

        if(demResource!=null) {
            try {
                demResource.openView(newView);
                Message.print("M3DWorkspace", "Added DEM resource " + demResource.getResourceId() + " to view " + newView.getViewerId());
            } catch (Exception error) {
                Message.printError("M3DWorkspace", error, "Error opening DEM resource " + demResource.getResourceId() + " for view " + newView.getViewerId());
            }
        }
        //add the viewer to the viewer group of this workspace.
        viewerGroup.addViewer(newView.getMapViewer());

        // From here on, measurement requests from this viewer come back to this workspace's
        // MeasureProvider methods.
        MeasureFunction3D.setMeasureProvider(newView.getMapViewer(), this);

        // The viewer now asks this workspace for its layers, and addToLayerList answers with the
        // view just set up.
        newView.getMapViewer().getViewComponent().setViewLayerListFactory(this);

        // Listeners are told last, when resources, basemaps, DEM and registrations are all in
        // place.
        for(WorkspaceListener listener : listeners) {
            listener.handleViewOpened(this, newView);
        }

        Message.print("M3DWorkspace", "Added view: " + newView.getViewerId());
    }
    public void removeView(M3DView view) {
        // Undoes addView roughly in reverse. It stops listening, drops the view and its cached
        // intersection, closes resources, basemaps and the DEM in it, tells listeners, lets the
        // slice view manager react, and finally removes the viewer from the group.
        view.getMapViewer().removeViewPositionListener(this);

        views.remove(view);
        viewIntersections.remove(view);
        viewProjections.remove(view);
        for( M3DResource resource : resources) {
            resource.closeView(view);
            Message.print("M3DWorkspace", "Removed resource " + resource.getResourceId() + " from view " + view.getViewerId());
        }
        for(GenericResource resource : basemaps) {
            resource.closeView(view);
            Message.print("M3DWorkspace", "Removed basemap resource " + resource.getResourceId() + " from view " + view.getViewerId());
        }
        if(demResource!=null) {
            demResource.closeView(view);
            Message.print("M3DWorkspace", "Removed DEM resource " + demResource.getResourceId() + " from view " + view.getViewerId());
        }
        for(WorkspaceListener listener : listeners) {
            listener.handleViewClosed(this, view);
        }
        if(sliceViewManager!=null) {
            sliceViewManager.checkRemovingSliceViewer(view.getMapViewer());
        }

        //Remove the viewer from the viewer group
        viewerGroup.removeViewer(view.getMapViewer());
    }

    /**
     * Returns the workspace's own list, not a copy. Changes made through it skip the per-view
     * opening and closing that addBasemap and removeBasemap perform.
     */
    public List<GenericResource> getBasemaps() {
        return basemaps;
    }
    /**
     * Closes the basemap in every view. When it is the only basemap, each view's basemap is also
     * cleared; with more basemaps, the views' basemap setting is left as it is. The finally block
     * takes it out of the list even if a closeView call throws, and that exception then
     * propagates.
     */
    public void removeBasemap(GenericResource basemap) throws Exception {
        if(basemaps.contains(basemap)) {
            try {
                for (M3DView view : views) {
                    basemap.closeView(view);
                    Message.print("M3DWorkspace", "Closed basemap resource " + basemap.getResourceId() + " for view " + view.getViewerId());

                    if(basemaps.size()==1) {
                        view.setBasemap(null);
                    }
                }
            } finally {
                basemaps.remove(basemap);
            }
        }
    }
    /**
     * A null or already-present basemap is ignored. The size check runs before the add, so when
     * this is the first basemap, every view in the loop gets it as its basemap. If openView
     * throws, the basemap is not added to the list, but views already opened keep it open.
     */
    public void addBasemap(GenericResource basemap) throws Exception {
        if(basemap!=null && !basemaps.contains(basemap)) {
            for(M3DView view : views) {
                basemap.openView(view);
                Message.print("M3DWorkspace", "Opened basemap resource " + basemap.getResourceId() + " in view " + view.getViewerId());

                if(basemaps.size()==0) {
                    view.setBasemap(basemap);
                }
            }
            basemaps.add(basemap);
        }
    }

    /**
     * Get the currently selected global DEM
     */
    public GenericResource getDEM() {
        return demResource;
    }
    /**
     * Set the currently selected global DEM model for this entire workspace.
     */
    public GenericResource setDEM(GenericResource globalDEM) throws Exception {
        // A null argument always counts as a change. A non-null one counts when there is no
        // current DEM or its id differs. Example: passing the current DEM again skips the close
        // step, yet the loop below still reopens it and sets it in every view. Passing null closes
        // the old DEM in each view and leaves the workspace with no DEM. The argument is returned.
        boolean demChanged = (globalDEM == null);
        if((globalDEM != null) && ((this.demResource == null) || (this.demResource.getResourceId() != globalDEM.getResourceId()))) {
            demChanged = true;
        }
        if(demChanged) {
            if(this.demResource!=null) {
                for(M3DView view : views) {
                    //clear the previous DEM from the view.
                    this.demResource.closeView(view);
                    view.setDEM(null);
                    Message.print("M3DWorkspace", "Closed DEM resource " + demResource.getResourceId() + " for view " + view.getViewerId());
                }
            }
        }
        // The new DEM is opened and assigned in each view before the field changes, so demResource
        // still names the old DEM while this loop runs.
        if (globalDEM != null) {
            for (M3DView view : views) {
                globalDEM.openView(view);
                view.setDEM(globalDEM);
                Message.print("M3DWorkspace", "Opened DEM resource " + globalDEM.getResourceId() + " in view " + view.getViewerId());
            }
        }
        this.demResource = globalDEM;
        return globalDEM;
    }

    public GamepadHandler getGamepadHandler() {
        return gamepadHandler;
    }

    public DeviceAttitudeHandler getDeviceAttitudeHandler() {
        return deviceAttitudeHandler;
    }

    public BasicViewerGroup getViewerGroup() {
        return viewerGroup;
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    /**
     * Only return true if all viewers have hardware acceleration enabled.
     */
    public boolean isHardwareAccelerated() {
        // Returns true for a group with no viewers, and stops at the first viewer whose GL
        // component lacks hardware acceleration.
        MapViewer[] viewers = viewerGroup.getViewers();
        for(int i = 0; i < viewers.length; i ++) {
            MapViewer viewer = viewers[i];
            GLComponent glComponent = viewer.getViewRenderManager().getComponent();

            if(!glComponent.isHardwareAccelerated()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the geocode position in every view that has a geocode layer, iterating a copy of the
     * view list.
     */
    public void clearGeocodePositionWhenPanOrZoomViewer() {
        ArrayList<M3DView> viewList = getViews();

        for(int i = 0; i < viewList.size(); i++) {
            M3DView view = viewList.get(i);
            M3DViewGeocodeLayer geocodeLayer = view.getGeocodeLayer();

            if(geocodeLayer!=null) {
                geocodeLayer.clearGeocodePosition();
            }
        }
    }

    /**
     * The gamepad handler exists only when the workspace was built with dynamic components.
     */
    public void setGamepadCalibrationActive(boolean calibrate) {
        gamepadHandler.setInCalibrationMode(calibrate);
    }
    public void setGamepadInverseTilt(boolean inverse) {
        gamepadHandler.setInverseTilt(inverse);
    }

    public void setDeviceAttitudeEnabled(boolean enabled) {
        // The device attitude handler exists only when the workspace was built with dynamic
        // components.
        deviceAttitudeHandler.setEnabled(enabled);
    }

    //Listen to changes in the view position.
    @Override
    public void changedViewPosition(MapViewer mapViewer) {
        // Looks up the moved viewer by identity. If no view matches, listeners receive null as the
        // view. Only for a play-function viewer with a positive user time does every resource then
        // get checkPlayFunction, so photos follow the time that the move may have changed.
        M3DView view = null;
        for(M3DView test : views) {
            if(test.getMapViewer() == mapViewer) {
                view = test;
            }
        }
        for(WorkspaceListener listener : listeners) {
            listener.handleViewStateChanged(this, view);
        }

        //Check if we have any mobile resources that are displaying the play control.
        if(RenderModeUtil.isPlayFunctionViewer(mapViewer)) {
            //this may have changed the time.
            //make sure we update the associated photos.
            if(mapViewer.getPositionUserTime() > 0) {

                // The view is looked up again with getView, which stops at the first match, and
                // the resources are iterated as a copy.
                M3DWorkspace ws = this;
                M3DView v = getView(mapViewer);
                if(v!=null) {
                    ArrayList<M3DResource> res = ws.getResources();
                    for(int i = 0; i < res.size(); i++) {
                        M3DResource resource = res.get(i);
                        resource.checkPlayFunction(v);
                    }
                }
            }
        }
    }

    /**
     * Return true if we have state that allows to create a measurement
     */
    @Override
    public boolean canCreateMeasurement(MapViewer viewer) {
        // The answer depends only on whether a workspace DEM is set, whichever viewer asks.
        if(demResource!=null) {
            return true;
        }
        return false;
    }
    /**
     * Casts a ray through the pixel with the display projection and intersects it with the
     * workspace DEM. It returns null when there is no DEM, projection, CRS, view definition or
     * hit. The measurement pairs the screen pixel, held as a point with z of 0, with the world
     * intersection. The CRS is only checked and logged.
     */
    @Override
    public ViewerMeasurement createDEMMeasurement(MapViewer viewer, int pixelX, int pixelY) {

        //returns the DEM intersection point
        if(demResource==null) {
            return null;
        }
        ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();
        if(viewProjection==null) {
            return null;
        }
        String crs = viewProjection.getCRS();
        if(crs==null) {
            return null;
        }
        Point screenPixel = new Point(pixelX, pixelY);

        OLine3D pixelLine = OLine3D.create();
        viewProjection.pixelToWorld(screenPixel.getX(), screenPixel.getY(), pixelLine);

        ViewDefinition viewDefinition = viewer.getViewComponent().getDisplayViewDefinition();
        if(viewDefinition==null) {
            return null;
        }
        OPoint3D intersection = demResource.getHeightModelIntersection(viewDefinition, pixelLine);

        if(intersection == null) {
            return null;
        }
        Message.print("M3DWorkspace", "*MEASURE : Found DEM intersection " + intersection + " (resource = " + demResource.getResourceFileName() + ", crs = " + crs +")");

        ViewerMeasurement measurement = new ViewerMeasurement(
                    viewer, viewProjection,
                    new OPoint3D(pixelX, pixelY, 0d, false),
                    intersection
        );

        return measurement;
    }

    /**
     * Always returns null after logging, so reference-plane measurements are never produced by
     * this provider.
     */
    @Override
    public ViewerMeasurement createReferencePlanesMeasurement(MapViewer mapViewer, int pixelX, int pixelY, String resourceName, boolean altitude) {

        Message.print("M3DWorkspace", "*MEASURE : No Reference Planes measurement created");

        return null;
    }

    /**
     * Always returns null after logging, so point cloud measurements are never produced by this
     * provider.
     */
    @Override
    public ViewerMeasurement createPointCloudMeasurement(MapViewer mapViewer, int pixelX, int pixelY) {
        Message.print("M3DWorkspace", "*MEASURE : No Point Cloud measurement created");

        return null;
    }
    /**
     * This and the remaining MeasureProvider queries down to trySnapToVectorOverlays all return
     * null, whatever the viewer.
     */
    @Override
    public String getPhotoId(MapViewer mapViewer) {
        return null;
    }
    @Override
    public Double getFieldOfView(MapViewer mapViewer) {
        return null;
    }
    @Override
    public Double getViewHeading(MapViewer mapViewer) {
        return null;
    }
    @Override
    public Double getViewTilt(MapViewer mapViewer) {
        return null;
    }

    @Override
    public String getMappingResourceName(MapViewer mapViewer) {
        return null;
    }

    @Override
    public SnapPoint trySnapToVectorOverlays(DataSetList overlayResources, ViewerComponent viewerComponent, Point screenPointclicked, int pixelsAllowed, boolean allowZ) {
        return null;
    }

    /**
     * Delegates to synchronizeViews, which exists only in a workspace built with dynamic
     * components and before close().
     */
    public ViewIntersectionResult getFocusPosition() {
        return synchronizeViews.getFocusPosition();
    }
    public ViewIntersectionResult getHoverPosition() {
        return hoverPosition;
    }

    //Get a vector to visualize the current focus
    public CRSCoordinate[] getFocusVector() {
        // Returns four coordinates in the view's CRS: the camera position, the camera position
        // shifted by the display forward vector, the camera position shifted by the up vector, and
        // a point computed from camera, focus and field of view. Returns null when there is no
        // focus or the focus view's viewer has no position.
        ViewIntersectionResult position = synchronizeViews.getFocusPosition();
        if(position==null) {
            return null;
        }
        M3DView view = position.view;
        MapViewer mapViewer = view.getMapViewer();
        if(!mapViewer.hasViewPosition()) {
            return null;
        }
        CRSCoordinate cameraPosition = view.getViewPosition(view.getViewCRS());

        CRSCoordinate cameraForward = new CRSCoordinate(
                cameraPosition.getCRS(),
                OPoint3D.fromCoordinate(cameraPosition.getCoordinate(), true).add(
                        view.getMapViewer().getViewComponent().getDisplayViewProjection().getForwardVector()
                ).getCoordinate()
        );
        CRSCoordinate cameraUp = new CRSCoordinate(
                cameraPosition.getCRS(),
                OPoint3D.fromCoordinate(cameraPosition.getCoordinate(), true).add(
                        view.getMapViewer().getViewComponent().getDisplayViewProjection().getUpVector()
                ).getCoordinate()
        );

        // The helper receives the camera, the focus position and the viewer's field of view, plus
        // a fixed 90.0 argument.
        CRSCoordinate focus = M3DResourceUtil.getObliqueViewPositionForTargetFOV(
                cameraPosition,
                position.position,
                mapViewer.getViewFOV(),
                90.0
        );

        CRSCoordinate[] result = new CRSCoordinate[] {
                cameraPosition, cameraForward, cameraUp, focus
        };
        return result;
    }

    /**
     * Does nothing while hover display is off or the viewer is in a fast render, so hoverPosition
     * keeps its previous value. Otherwise the pixel hit is computed. If putOnGroundIf2D can lift a
     * z-less hit onto a DEM or ground height, that lifted result replaces it. Listeners are always
     * told the outcome, including null.
     */
    public void updateHoverPositionForView(M3DView view, int pixelX, int pixelY) {
        if (!showHoverPosition) {
            return;
        }
        if(view.getMapViewer().getViewComponent().isFastRender()) {
            //do not update the hover position during a fast render.
            return;
        }


        hoverPosition = getViewIntersectionAtPixel(this, view.getMapViewer(), pixelX, pixelY, true, false);
        if(hoverPosition!=null) {
            ViewIntersectionResult onGround = putOnGroundIf2D(this, view, hoverPosition.position, false);
            if(onGround!=null) {
                hoverPosition = onGround;
            }
        } else {
            hoverPosition = null;
        }
        Message.print("M3DWorkspace", "Hover: " + hoverPosition);
        for(WorkspaceListener listener : listeners) {
            listener.handleHoverUpdated(this, hoverPosition);
        }
    }

    /**
     * Synchronize views based on different criteria.
     */
    public void doSynchronizeViewsAction(MapViewer clickedView, boolean dontMoveThisView) {
        // Needs synchronizeViews, so it only works in a workspace built with dynamic components
        // and before close().
        synchronizeViews.doAction(clickedView, dontMoveThisView);
    }

    /**
     * Clear the position user time of the view.
     */
    public void clearPositionUserTime(M3DView mapViewer) {
        // A null view is ignored. Otherwise the user time kept by the viewer's mouse controller is
        // cleared.
        if(mapViewer==null) {
            return;
        }
        mapViewer.getMapViewer().getViewComponent().getMouseController().clearPositionUserTime();
    }
    public SynchronizeViews getSynchronizeViews() {
        return synchronizeViews;
    }
    /**
     * Only forwards the given result to every listener; nothing is stored here.
     */
    public void dispatchFocusUpdateEvent(ViewIntersectionResult viewIntersectionResult) {
        for(WorkspaceListener listener : listeners) {
            listener.handleFocusUpdated(this, viewIntersectionResult);
        }
    }

    public SliceViewManager getSliceViewManager() {
        return sliceViewManager;
    }

    //Get the coordinate where the center of the screen intersects with a view
    public static ViewIntersectionResult getViewIntersection(M3DWorkspace workspace, MapViewer mapViewer, boolean relativeZ) {
        // Uses the middle pixel of the render projection, truncated toward zero. Example: a 801 by
        // 600 viewport gives pixel (400, 300). Ground placement is requested, and the result is
        // null when the viewer has no render projection.
        ViewProjection viewProjection = mapViewer.getRenderViewProjection(
                mapViewer.getViewComponent().getComponent().getWidth(),
                mapViewer.getViewComponent().getComponent().getHeight()
        );
        if(viewProjection==null) {
            return null;
        }
        int viewportWidth = viewProjection.getWidth();
        int viewportHeight = viewProjection.getHeight();

        //the center of the screen
        int pixelX = (int) (viewportWidth / 2.0);
        int pixelY = (int) (viewportHeight / 2.0);

        return getViewIntersectionAtPixel(workspace, mapViewer, pixelX, pixelY, true, relativeZ);
    }
    /**
     * Tries sources in order and tags the result with its source. In "2d" mode it uses the ray
     * start point. In "photo_oblique" mode with an active DEMResource it tries the DEM hit, then
     * the reference Z plane. Last comes the scene cursor. Any other render mode goes straight to
     * the cursor. A missing display projection or view CRS returns null at once.
     */
    public static ViewIntersectionResult getViewIntersectionAtPixel(M3DWorkspace workspace, MapViewer mapViewer, int pixelX, int pixelY, boolean putOnGround, boolean relativeZ) {
        ViewProjection viewProjection = mapViewer.getViewComponent().getDisplayViewProjection();
        if(viewProjection==null) {
            return null;
        }
        String viewCRS = mapViewer.getViewCRS();
        if(viewCRS==null) {
            return null;
        }

        // The viewer must belong to a view of this workspace, because the returned view is used
        // without a null check.
        M3DView view = workspace.findViewById(mapViewer.getViewerId());

        //check if we have some other method to get the intersection point.
        M3DResource resource = view.getActiveResource();
        DEMResource demExtension = null;
        if(resource!=null) {
            if (resource instanceof DEMResource) {
                demExtension = (DEMResource) resource;
            }
        }

        OLine3D pixelLine = null;

        // The pixel is turned into a ray with the render projection, sized from the component; the
        // display projection above only serves the null check.
        ViewProjection renderProjection = mapViewer.getRenderViewProjection(
                mapViewer.getViewComponent().getComponent().getWidth(),
                mapViewer.getViewComponent().getComponent().getHeight()
        );

        if(renderProjection != null) {
            // In "2d" mode the result is returned directly, even when putOnGroundIf2D yields null,
            // so the scene cursor is never tried in that mode.
            if(Strings.equals("2d", view.getRenderMode())) {
                pixelLine = OLine3D.create();
                renderProjection.pixelToWorld(pixelX, pixelY, pixelLine);

                OPoint3D p1 = pixelLine.getPoint1();

                //use the start point of the pixel line.
                CRSCoordinate usePosition = new CRSCoordinate(viewCRS, new Coord2dDouble(p1.getX(), p1.getY()));

                if(putOnGround) {
                    return putOnGroundIf2D(workspace, view, usePosition, relativeZ);
                } else {
                    return ViewIntersectionResult.create("viewPosition", usePosition, view, null);
                }
            } else if (Strings.equals("photo_oblique", view.getRenderMode())) {
                pixelLine = OLine3D.create();
                renderProjection.pixelToWorld(pixelX, pixelY, pixelLine);

                if(demExtension!=null) {
                    // The DEM hit is transformed into the view CRS, so every result here shares
                    // the view's CRS.
                    CRSCoordinate p = demExtension.getDemIntersection(viewCRS, pixelLine, relativeZ);
                    if (p != null) {
                        Coordinate c = p.transformTo(viewCRS).getCoordinate();
                        return ViewIntersectionResult.create("resourceDEM", new CRSCoordinate(viewCRS, c), view, resource);
                    }
                    //if there is no intersection with the DEM, we can use the reference Z plane
                    Double refZ = demExtension.getReferenceZ(null);
                    // Example: a reference Z of 12.5 gives the horizontal plane z = 12.5, and the
                    // result is where the ray crosses it. A ray parallel to the plane has no hit
                    // and falls through to the cursor.
                    if (refZ != null) {
                        //Intersect the ray with a horizontal plane
                        OPlane3D plane = OPlane3D.createHorizontal(new OPoint3D(0, 0, refZ, false));
                        OPoint3D intersectionPt = plane.getLineIntersection(pixelLine);
                        if (intersectionPt != null) {
                            Coord3dDouble c = intersectionPt.getCoordinate();
                            return ViewIntersectionResult.create("resourceRefereneZ", new CRSCoordinate(viewCRS, c), view, resource);
                        }
                    }
                }
            }
        }

        //as last method, try the scene cursor.
        OPoint3D sceneCursorValue = mapViewer.getViewCursor().calculateAPosition(pixelX, pixelY);
        // The cursor position is taken as already being in the view CRS.
        if (sceneCursorValue != null) {
            Coord3dDouble info = sceneCursorValue.getCoordinate();
            CRSCoordinate usePosition = new CRSCoordinate(viewCRS, info);
            return ViewIntersectionResult.create("cursor", usePosition, view, null);
        }
        return null;
    }
    /**
     * Only positions without a z component get a height. The first DEMResource in resource order
     * (not only the active one) that returns a height wins, and its value is transformed into the
     * position's CRS. After that, the viewer's ground height is used. Example: (x, y) with no DEM
     * and ground height 3.0 gives (x, y, 3.0) tagged "groundHeight". A position that already has z
     * returns null.
     */
    public static ViewIntersectionResult putOnGroundIf2D(M3DWorkspace workspace, M3DView view, CRSCoordinate position, boolean relativeZ) {

        //only positions without a z component are put on the ground
        String viewCRS = position.getCRS();
        CRSCoordinate usePosition = position;
        Coordinate c = usePosition.getCoordinate();
        if(c.getComponent("z") == null) {

            for(M3DResource resource : workspace.getResources()) {
                if(resource instanceof DEMResource) {
                    DEMResource demExtension = (DEMResource) resource;
                    //test this resource.
                    CRSCoordinate demValue = demExtension.getDemHeightValue(position, relativeZ);
                    if(demValue!=null) {
                        Coordinate c1 = demValue.transformTo(viewCRS).getCoordinate();
                        return ViewIntersectionResult.create("resourceDEM", new CRSCoordinate(viewCRS, c1), view, resource);
                    }
                }
            }

            // A null view skips the ground-height step, so only DEM resources can supply a height.
            if (view != null) {

                if (c.getComponent("z") == null) {
                    //Use the ground height of the viewer.
                    Double viewHeight = view.getMapViewer().getGroundHeight();
                    if (viewHeight != null) {
                        Coord3dDouble coords = Coord3dDouble.fromCoordinate(c);
                        coords.setZ(viewHeight);
                        return ViewIntersectionResult.create("groundHeight", new CRSCoordinate(viewCRS, coords), view, null);
                    }
                }
            }
        }
        return null;
    }

    public boolean getShowFocusPosition() {
        return showFocusPosition;
    }

    public void setShowFocusPosition(boolean showFocus) {
        this.showFocusPosition = showFocus;
    }

    public boolean getShowHoverPosition() {
        return showHoverPosition;
    }

    public boolean getShowRelevantPhotos() {
        return showRelevantPhotos;
    }

    /**
     * Every view is repainted so the change shows at once.
     */
    public void setShowRelevantPhotos(boolean showRelevantPhotos) {
        this.showRelevantPhotos = showRelevantPhotos;
        //redraw all views when this setting changes
        for(M3DView view : views) {
            view.repaint(true);
        }
    }

    /**
     * Turning hover off does not clear hoverPosition, so getHoverPosition keeps returning the last
     * value until hover is on and updated again.
     */
    public void setShowHoverPosition(boolean showHover) {
        this.showHoverPosition = showHover;
    }

    /**
     * These three sorting methods hold FindClosestPhotoParameters constants and are only stored
     * and returned here.
     */
    public int getPlanarObliqueSortingMethod() {
        return planarObliqueSortingMethod;
    }

    public void setPlanarObliqueSortingMethod(int planarObliqueSortingMethod) {
        this.planarObliqueSortingMethod = planarObliqueSortingMethod;
    }

    public int getPlanarUAVSortingMethod() {
        return planarUAVSortingMethod;
    }

    public void setPlanarUAVSortingMethod(int planarUAVSortingMethod) {
        this.planarUAVSortingMethod = planarUAVSortingMethod;
    }

    public int getPlanarStreetlevelSortingMethod() {
        return planarStreetlevelSortingMethod;
    }

    public void setPlanarStreetlevelSortingMethod(int planarStreetlevelSortingMethod) {
        this.planarStreetlevelSortingMethod = planarStreetlevelSortingMethod;
    }

    /**
     * Change the order of the resources to the given order.
     */
    public void setResourceOrder(M3DResource[] resources) {
        // Sorts the existing list in place with a comparator built from the given order. Resources
        // are neither added nor removed, and List.sort keeps equal elements in their previous
        // relative order.
        this.resources.sort(new M3DResourceOrderComparator(Arrays.asList(resources)));

    }

    /**
     * Fills the layer list in drawing order: backdrop, basemap layers, resource layers in list
     * order, slice layers, measurement layers, then the view's own layers. An unknown viewer id
     * leaves the list untouched, and resources not open in this view add nothing.
     */
    public void addToLayerList(ViewLayerList layerList, IMapViewer mapViewer, ViewDefinition viewDefinition) {

        M3DView view = findViewById(mapViewer.getViewerId());
        if(view==null) {
            return;
        }

        layerList.setBackdropLayer(view.getBackdropLayer());

        //Add the basemap layers.
        List<GenericResource> basemapList = getBasemaps();
        for(GenericResource resource : basemapList) {
            M3DResourceView resourceView = resource.findView(view);
            if(resourceView != null ) {
                layerList.addBasemapLayers(resourceView.getViewLayers());
            }
        }

        //Add the layers of the resources.
        for(M3DResource resource : resources) {
            M3DResourceView resourceView = resource.findView(view);
            if(resourceView != null ) {
                layerList.addLayers(resourceView.getViewLayers());
            }
        }

        //Add other layers
        if(sliceViewManager!=null) {
            layerList.addLayers(sliceViewManager.getViewLayersForView(view));
        }
        if(measureManager!=null) {
            layerList.addLayers(measureManager.getManager().getViewLayersForView(view.getMapViewer()));
        }
        layerList.addLayers(view.getViewLayers());
    }

    public double getPhotoPointCloudTimeRange(){
        return photoPointCloudTimeRange;
    }

    /**
     * Set the time range of the select point cloud model(s) according to photos
     */
    public void setPhotoPointCloudTimeRangeLimit(double time){
        // The value is stored before any MobileResource refreshes its point cloud legends, so a
        // legend reading it back gets the new limit.
        photoPointCloudTimeRange = time;

        for(M3DResource resource : resources) {
            if(resource instanceof MobileResource) {
                MobileResource extension = (MobileResource) resource;
                extension.updatePointCloudLegends();
            }
        }
    }

    public String getSearchCenterMode() {
        return searchCenterMode;
    }

    /**
     * Stored without validation; any string is accepted.
     */
    public void setSearchCenterMode(String searchCenterMode) {
        this.searchCenterMode = searchCenterMode;
    }

}
