package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClasses;
import com.torvibex.orbitx.publisher.publics.M3DResource;
import com.torvibex.orbitx.publisher.publics.M3DResourceView;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.SDKUtil;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.publisher.publics.model.ChangeEvent;
import com.torvibex.orbitx.publisher.publics.model.StateWorkspace;
import com.torvibex.orbitx.publisher.publics.model.ViewMetadata;
import com.torvibex.orbitx.publisher.publics.model.workspace.LegendState;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.TreeMap;

import dalratra.mapping3d.sdk.viewer.Bounds;
import dalratra.mapping3d.sdk.viewer.MapObject;

/**
 * A mapping-object resource.
 */
public class MapObjectResource implements M3DResource {

    //the workspace where the resource belongs
    private M3DWorkspace workspace;
    //the cached object list, when object list is dirty
    private ArrayList<MapObject> objectList;
    /**
     * Set on every change to the objects map; getObjectList rebuilds the cached list only while
     * this is true.
     */
    private boolean objectListDirty;
    //the objects for this resource
    private TreeMap<String, MapObject> objects;
    //the spatial bounds of the objects
    private Bounds bounds;
    /**
     * Starts true so the first getBoundingBox computes the bounds; add, update, delete and clear
     * all set it again.
     */
    private boolean boundsDirty;
    //the legend
    private LegendState legend = null;
    //the resource views
    private TreeMap<String, MapObjectResourceView> views;
    //the visibility of the reference viewers
    private boolean referenceVisible = false;
    //the tag filter
    private String tagFilter;

    /**
     * Create the resource.
     */
    public MapObjectResource(M3DWorkspace workspace) {
        this.workspace = workspace;
        this.tagFilter = null;
        this.views = new TreeMap<>();


        // Keyed by objectId, so the object list and the bounds loop follow ascending id order.
        this.objects = new TreeMap();
        this.boundsDirty = true;
        this.objectListDirty = true;
    }

    @Override
    public String getResourceFileName() {
        return "memory";
    }

    /**
     * Get the list of objects
     */
    public ArrayList<MapObject> getObjectList() {
        // The list is rebuilt only after a change, so calls between changes return the same list
        // instance.
        if(objectListDirty) {
            this.objectList = new ArrayList<>();
            for(MapObject object : objects.values()) objectList.add(object);
            objectListDirty = false;
        }
        return objectList;
    }

    /**
     * Set the objects
     */
    public void setMapObjects(ArrayList<MapObject> objectList) {
        // Existing objects are kept, and an object whose id is already stored replaces it. A
        // failing object is logged and skipped; the rest are still added.
        for(MapObject mapObject : objectList) {
            try {
                this.addMapObject(mapObject, false);
            } catch (Exception e) { Message.printError("MapObjectResource", e,
                                   "Error adding mapobject: " + mapObject); }
        }
        //repaint viewers
        for(String viewerId : views.keySet()) {
            // Objects are added without their own repaint, so each viewer is repainted once after
            // the whole batch.
            MapViewer viewer = views.get(viewerId).getView().getMapViewer();
            viewer.repaint(true);
        }
    }

    /**
     * Add objects
     */
    public void addMapObjects(ArrayList<MapObject> objectList) {
        // As in setMapObjects, failures are logged per object and viewers are repainted once at
        // the end.
        for(MapObject mapObject : objectList) {
            try {
                this.addMapObject(mapObject, false);
            } catch (Exception e) { Message.printError("MapObjectResource", e,
                                   "Error adding mapobject: " + mapObject); }
        }
        //repaint viewers
        for(String viewerId : views.keySet()) {
            MapViewer viewer = views.get(viewerId).getView().getMapViewer();
            viewer.repaint(true);
        }
    }

    /**
     * Static, so generated numbers are shared by all resources. The counter only grows, including
     * past ids that were skipped as taken.
     */
    private static int objectIdCounter = 1;

    /**
     * Add an object
     */
    public void addMapObject(MapObject mapObject, boolean doRepaint)
            throws Exception {
        //set object-id
        if(mapObject.objectId == null) {
            // Generates "object-N" ids until one is free in this resource. For example, with
            // "object-3" stored and the counter at 3, the object gets "object-4" and the counter
            // ends at 5.
            while(true) {
                if((mapObject.objectId != null)
                        && !(objects.containsKey(mapObject.objectId))) break;
                mapObject.objectId = "object-" + (objectIdCounter++);
            }
        }
        //check object
        MapObjectLayer.checkMapObject(mapObject);
        //add object
        objects.put(mapObject.objectId, mapObject);
        // The put above replaces any object already stored under the same id, so a caller-supplied
        // duplicate id overwrites it.
        objectListDirty = true;
        boundsDirty = true;
        //repaint
        if(doRepaint) for(String viewerId : views.keySet()) {
            MapViewer viewer = views.get(viewerId).getView().getMapViewer();
            viewer.repaint(true);
        }
    }

    /**
     * Update an object
     */
    public void updateMapObject(MapObject mapObject) {
        try {
            //check object
            MapObjectLayer.checkMapObject(mapObject);
            //update object
            objects.put(mapObject.objectId, mapObject);
            // Every open view records the id, so its layer receives it with the next object list
            // it is prepared with.
            for(MapObjectResourceView view : views.values()) {
                view.setUpdatedObjectId(mapObject.objectId);
            }
            objectListDirty = true;
            boundsDirty = true;
        } catch (Exception e) { Message.printError("MapObjectResource",e,
                                        "Error updating object: " + mapObject); }
        //repaint
        for(String viewerId : views.keySet()) {
            // Viewers are repainted even when the check failed and nothing was stored.
            MapViewer viewer = views.get(viewerId).getView().getMapViewer();
            viewer.repaint(true);
        }
    }

    /**
     * Delete an object
     */
    public void deleteMapObject(MapObject mapObject) {
        try {
            //check object
            MapObjectLayer.checkMapObject(mapObject);
            //delete object
            if (objects.containsKey(mapObject.objectId))
                objects.remove(mapObject.objectId);
            // An id that is not stored leaves the map unchanged, but the caches are still marked
            // stale and viewers repainted.
            objectListDirty = true;
            boundsDirty = true;
        } catch (Exception e) { Message.printError("MapObjectResource",e,
                                        "Error updating object: " + mapObject); }
        //repaint
        for(String viewerId : views.keySet()) {
            MapViewer viewer = views.get(viewerId).getView().getMapViewer();
            viewer.repaint(true);
        }
    }

    /**
     * Delete all objects
     */
    public void clearMapObjects() {
        if(this.objects == null) return;
        this.objects.clear();
        this.boundsDirty = true;
        this.objectListDirty = true;
        //repaint
        for(String viewerId : views.keySet()) {
            MapViewer viewer = views.get(viewerId).getView().getMapViewer();
            viewer.repaint(true);
        }
    }

    /**
     * Find a copy of the map-object based on id
     */
    public MapObject findMapObjectById(String objectId) {
        MapObject object = objects.get(objectId);
        return (object == null) ? null : object.copy();
    }

    /**
     * Set the visibility of drawings (global) if editing/reference are displayed.
     */
    @Override
    public void setReferenceVisibilities(boolean viewerCanEdit,
                            boolean resourceHasEdit, boolean displayReference,
                            boolean displayEdit) {
        // Only displayReference is used; the other flags do not affect visibility here.
        this.referenceVisible = displayReference;
        updateVisibility();
    }

    /**
     * Update the visibility.
     */
    public void updateVisibility() {
        // Views whose ready promise is unresolved keep their current visibility. While no legend
        // is set, every view does.
        for(String viewerId : views.keySet()) {
            MapObjectResourceView view = views.get(viewerId);
            if(!view.isReady().isResolved()) continue;
            if(legend == null) continue;
            boolean visible = legend.isVisible(viewerId);
            // A reference viewer is shown only when both the legend and the reference flag allow
            // it. For example, legend visible with the flag false hides reference viewers while
            // the others stay visible.
            if(view.getViewer().isReference()) visible = (referenceVisible && visible);
            view.setVisible(visible);
            view.getViewer().repaint(true);
        }
    }

    /**
     * Open the resource before rendering.
     */
    @Override
    public M3DResource open() throws Exception {
        //return this for rendering
        return this;
    }

    /**
     * Open the resource view for a view.
     */
    @Override
    public M3DResourceView openView(M3DView view) throws Exception {
        Message.print("MapObjectResource", "openView(" + view.getViewerId() + ")");
        MapObjectResourceView resourceView = new MapObjectResourceView(this, view);
        // The view is registered before the legend is applied. handleGlobalLegendChange looks it
        // up by viewer id and returns with a warning if it is absent.
        this.views.put(view.getViewerId(), resourceView);
        // The view constructor resolves this promise, so the wait returns at once.
        resourceView.isReady().waitFor();
        //set global legend
        if(this.legend != null) setClientGlobalLegend(view, legend);
        return resourceView;
    }

    @Override
    public M3DResourceView findView(M3DView view) {
        return views.get(view.getViewerId());
    }

    /**
     * Close a resource view for a viewer.
     */
    @Override
    public void closeView(M3DView view) {
        // The viewer is repainted even when no resource view was open for it.
        MapObjectResourceView resourceView = views.get(view.getViewerId());
        if(resourceView != null) {
            resourceView.close();
            views.remove(view.getViewerId());
        }
        //repaint
        view.getMapViewer().repaint(true);
    }

    /**
     * Close the resource: clear the objects and close the views.
     */
    @Override
    public void close() {
        //remove objects-cache
        clearMapObjects();
        //close the views
        for(MapObjectResourceView view : new ArrayList<>(this.views.values())) {
            closeView(view.getView());
        }
    }

    @Override
    public M3DResource waitForReady() {
        return this;
    }

    @Override
    public M3DResource waitForViewerReady(M3DView view) {
        return this;
    }

    @Override
    public void setQueryPosition(CRSCoordinate coor) {
    }

    @Override
    public Long getResourceId() {
        // The resource id is always -1.
        return new Long(Numbers.intToLong(-1));
    }

    @Override
    public ArrayList<String> getResourceLocations() {
        return null;
    }

    @Override
    public ArrayList<String> getPhotoResourceTags(String string, String string1) {
        return null;
    }

    @Override
    public ArrayList<String> getTags(String string, boolean bln, String[] strings, boolean bln1) {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<TimePeriod> getTimePeriods(boolean takeChildren) {
        return null;
    }

    @Override
    public void setTimeFilter(String tagName, TimePeriod timeFilter, boolean resourceGroupUseChildren) {
    }

    /**
     * Set the tag filter.
     * @param tagFilter The tag filter
     * @param resourceGroupUseChildren True for the resource-group, false for the child resources.
     */
    @Override
    public void setTagFilter(String tagFilter, boolean resourceGroupUseChildren) {
        this.tagFilter = tagFilter;
    }

    @Override
    public double getSuggestedGroundHeight(M3DView m3dv) {
        return 0.0;
    }

    @Override
    public void showTopViewFor(M3DView view) {
        MapObjectResourceView resourceView = views.get(view.getViewerId());
        // Requires openView to have been called for this viewer; the bounds come from that view's
        // layer, in the view CRS.
        ArrayList<CRSSpatialBounds> bounds = resourceView.getLayerBounds(view.getViewCRS());
        double aspect = 0.0;
        NavigationActions.doTopAnimated(view.getMapViewer(), bounds, aspect, true);
    }

    @Override
    public String getResourceCRS() { return "4326"; }

    @Override
    public CRSSpatialBounds getBoundingBox(String crs) {
        //the bounding box is returned in the CRS of the resource
        if(boundsDirty) {
            //compute total bounds
            String workCRS = "4326";
            // Bounds are accumulated in "4326", the CRS getResourceCRS reports, whatever crs is
            // passed.
            SpatialBounds bounds = new SpatialBounds();
            for(MapObject mo : this.objects.values()) {
                CRSSpatialObject wso = new CRSSpatialObject(workCRS, MapObjectLayer.getSpatialObject(mo, workCRS));
                bounds.add(wso.getBoundingBox());
            }
            //convert to bound-box
            CRSSpatialBounds cbounds = new CRSSpatialBounds(workCRS, bounds);
            // Cached until the next change marks the bounds dirty; on a clean call only the
            // conversion below runs.
            this.bounds = SDKUtil.createSDKBoundsFromCRSSpatialBounds(cbounds);
            //reset
            boundsDirty = false;
        }
        return SDKUtil.createOrbitCRSSpatialBounds(this.bounds);
    }

    @Override
    public boolean getCanEditSpatialObjectType(int spatialObjectType) { return true; }

    @Override
    public boolean hasVectorData(boolean takeChildren) {  return false; }

    @Override
    public ArrayList<String> findAttributeDefinitions() { return null; }

    @Override
    public ArrayList<DataSetObject> searchAttributes(String query, String[] attributeNamesToGet,
                                            String objectIdAttributeName) { return null; }

    /**
     * Set the legend for a coverage-resource.
     */
    @Override
    public void setClientCoverageLegend(M3DView m3dv, LegendState ls) { }

    /**
     * Set the legend for a tiled-image.
     */
    @Override
    public void setClientImageLegend(M3DView m3dv, LegendState ls) { }

    /**
     * Get the global-legend.
     */
    @Override
    public LegendState getClientGlobalLegend() { return legend; }

    /**
     * Set the global-legend.
     */
    @Override
    public void setClientGlobalLegend(M3DView m3dv, LegendState older) {
        // The legend is stored before the event is handled, so setDefault in
        // handleGlobalLegendChange writes into this new legend.
        this.legend = older;
        //set visibility
        ChangeEvent event = new ChangeEvent();
        // A synthetic "visibility" update sends the initial legend through the same path as client
        // changes, which ends in updateVisibility.
        event.type = "update";
        event.object = older;
        event.name = "visibility";
        event.oldValue = null;
        event.newValue = legend.visibility + "";
        handleGlobalLegendChange(m3dv.getMapViewer(), event);
    }

    /**
     * Handle global-legend changes.
     */
    public void handleGlobalLegendChange(MapViewer viewer, ChangeEvent ce) {
        //check type
        if(!"update".equals(ce.type)) return;

        //get layer
        MapObjectResourceView view = views.get(viewer.getViewerId());
        // Changes for a viewer without an open view are dropped, including the legend default.
        if(view == null) {
            Message.printWarning("MapObjectResource", "Project layer not found.");
            return;
        }
        //change global-legend
        if(this.legend != null) legend.setDefault(ce.name, ce.newValue);
        //name-specific changes
        if(ce.name.equals("visibility")) updateVisibility();

        //repaint
        viewer.repaint(true);
    }

    /** 
     * Set the legend for a photo.
     */
    @Override
    public void setClientPhotoLegend(M3DView m3dv, LegendState oldState) { }

    /**
     * Set the vector-point legend.
     */
    @Override
    public void setClientVectorPointLegend(M3DView m3dv, LegendState oldState) { }

    /**
     * Set the vector-line legend.
     */
    @Override
    public void setClientVectorLineLegend(M3DView m3dv, LegendState oldState) { }

    /**
     * Set the vector-area legend: applies the clip distance to the non-reference views.
     */
    @Override
    public void setClientVectorAreaLegend(M3DView m3dv, LegendState ls) {
        double clipDistance = ls.getDouble("clipDistance");
        for(String viewerId : views.keySet()) {
            MapObjectResourceView view = views.get(viewerId);
            if(view.getViewer().isReference()) continue;
            view.setClipDistance(clipDistance);
            view.getViewer().repaint(true);
        }
    }

    /**
     * Set the legend for a point-cloud.
     */
    @Override
    public void setClientPointCloudLegend(M3DView m3dv, LegendState ls) { }

    /**
     * Set the legend for a mesh.
     */
    @Override
    public void setClientMeshLegend(M3DView m3dv, LegendState ls) { }

    /**
     * Render all viewers.
     */
    @Override
    public void renderViewers() {
        // Every viewer of the workspace is rendered, also those without a view of this resource.
        for (MapViewer viewer : this.workspace.getViewerGroup().getViewers()) {
            viewer.getViewComponent().render(false);
        }
    }

    /**
     * Check the state of the workspace for this resource.
     */
    @Override
    public void checkState(StateWorkspace st) { }

    /**
     * Check if the view-metadata for this resource has changed.
     */
    @Override
    public boolean checkViewMetadata(M3DView m3dv, ViewMetadata viewMetadata,
                            String viewMetadataCrs) {
        return false;
    }

    /**
     * Change the play-function for this resource.
     */
    @Override
    public void checkPlayFunction(M3DView m3dv) { }

    /**
     * Get the data-sets for linear referencing.
     */
    @Override
    public ArrayList<DataSet> getLinearReferencingDataSets() { return null; }

    /**
     * Find the data-set with the specified name.
     */
    @Override
    public DataSet findDataSetByName(String name) { return null; }

    /**
     * Check if a resource has a resource-id.
     */
    @Override
    public boolean hasResourceId(Long resourceId) { return false; }

    @Override
    public ClassificationClasses getPointCloudClassificationClasses() { return null; }

    /**
     * Returns true if the resource is editable
     */
    @Override
    public boolean isEditable() { return false; }

}
