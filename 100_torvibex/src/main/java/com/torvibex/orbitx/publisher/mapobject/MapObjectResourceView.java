package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.publisher.publics.M3DResourceView;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A view of a map-object resource. Adds the layer to the viewer.
 */
public class MapObjectResourceView implements MapObjectFactory, M3DResourceView {

    private static final String tag = null;
    //the resource
    private MapObjectResource resource;
    //the viewer
    private M3DView view;
    //the promises
    private APromise<M3DResourceView> ready;
    //the main layer
    private MapObjectLayer layer;
    //the updated objects from the resource, waiting for renderering by the layer
    private List<String> updatedObjectIds;

    /**
     * Create the resource view
     * @param resource The main resource.
     * @param view The M3D-view (OrbitX Map-view).
     */
    MapObjectResourceView(MapObjectResource resource, M3DView view) {

        //remember inputs
        this.resource = resource;
        this.view = view;
        // Created unresolved; the constructor resolves it as its last step, so isReady is already
        // resolved when construction returns.
        this.ready = new APromise<>();

        //create layer
        TreeMap<String,Object> configProperties = new TreeMap();
        configProperties.put("configSymbolsPreprojected", Boolean.TRUE);
        this.layer = new MapObjectLayer(view.getMapViewer(), "ResourceViewLayer", configProperties);
        // Registers this view as the layer's factory; prepareToRenderMapObjectLayer below is the
        // factory method that hands over the objects.
        this.layer.setFactory(this);

        //initialise the update-objects variable
        this.updatedObjectIds = new ArrayList<>();

        //resolve the ready promise
        this.ready.resolve(this);

    }

    /**
     * Set an object id to update (called from the resource).
     */
    public void setUpdatedObjectId(String objectId) {
        // Ids collect until prepareToRenderMapObjectLayer passes them with the full object list
        // and clears them. An object updated twice before that is listed twice.
        this.updatedObjectIds.add(objectId);
    }

    /**
     * Get the map-object layer.
     */
    public MapObjectLayer getMapObjectLayer(){
        return layer;
    }

    /**
     * Get the resource.
     * @return The resource.
     */
    public MapObjectResource getResource() {
        return resource;
    }

    /**
     * Close the view: release the layer.
     */
    public void close() {
        layer = null;
    }

//<editor-fold defaultstate="collapsed" desc="time-filter">
    @Override
    public void setTimeFilter(TimePeriod timeFilter, boolean resourceGroupUseChildren) { }

    @Override
    public TimePeriod getTimeFilter() { return null; }

    @Override
    public boolean getTimeFilterResourceGroupUseChildren() { return false; }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="tag-filter">
    @Override
    public void setTagFilter(String tag, boolean useChildren) { }

    @Override
    public String getTagFilter() { return null; }

    @Override
    public boolean getTagFilterResourceGroupUseChildren() { return false; }
//</editor-fold>

    /**
     * Set the layer visibility
     * @param visible The visibility state.
     */
    public void setVisible(boolean visible) { layer.setVisible(visible); }

    /**
     * Get the viewer
     * @return The viewer.
     */
    public M3DView getView() { return view; }

//<editor-fold defaultstate="collapsed" desc="os-navigation">
    /**
     * Show a top-view for the specified viewpointAdjustment (only logs the request).
     */
    @Override
    public void showTopView(String viewpointAdjustment) {
        try {
            Message.print(tag, "showTopView(" + viewpointAdjustment +")");
        } catch(Exception e) { Message.printError(tag,e,
                                        "Error while showing top-view"); }
    }

    /**
     * Get the layer bounds (spatial-bound-box).
     * @param crs The crs of the result.
     * @return The layer bounds in the specified crs.
     */
    @Override
    public ArrayList<CRSSpatialBounds> getLayerBounds(String crs) {
        // Always a single entry: the layer's data bounds transformed into crs.
        ArrayList<CRSSpatialBounds> bounds = new ArrayList<>();
        bounds.add(layer.getDataBounds().transformTo(crs));
        return bounds;
    }

    /**
     * Get the view layers to add.
     */
    @Override
    public List<ViewLayer> getViewLayers() {
        //create list
        ArrayList<ViewLayer> layers = new ArrayList<>();
        //add layer
        layers.add(layer);
        // The list always holds just this view's map-object layer.
        return layers;
    }
//</editor-fold>

    @Override
    public APromise<M3DResourceView> isReady() {
        return ready;
    }

    @Override
    public MapViewer getViewer() { return this.view.getMapViewer(); }

//<editor-fold defaultstate="collapsed" desc="rendering">

    @Override
    public void prepareToRenderMapObjectLayer(MapObjectLayer layer,
        ViewRenderManager mainRender, ViewDefinition viewDefinition,
        Transform3D groundTransform) {
        //set the objects
        layer.setObjects(resource.getObjectList(),
                    updatedObjectIds.toArray(new String[0]));
        //reset the updated object id's
        updatedObjectIds.clear();
    }
//</editor-fold>

    /**
     * Set the clip distance.
     */
    public void setClipDistance(double clipDistance) {
        this.layer.setClipDistance(clipDistance);
    }
}
