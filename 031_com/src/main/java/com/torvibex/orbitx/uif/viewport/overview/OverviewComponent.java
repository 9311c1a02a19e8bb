package com.torvibex.orbitx.uif.viewport.overview;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 *
 * An overview component implements a window which shows the datasets attached to it
 * and the bounds of the main viewport as an inverted rectangle.
 *
 */
public final class OverviewComponent implements ViewportListener, DataSetList.Listener {
        
        //Properties----------------------------------------------------------------------
        //------------------------------------------------------------------------------

        /**The viewport manager on with this overview is attached to*/
        private ViewportFunctionManager viewportManager;
        /**The dataset list associated to the viewport manager*/
        private DataSetList dataSetList;
        /**The viewport manager of the overview viewport*/
        private ViewportFunctionManager overviewManager;
        /**The function group of the overview*/
        private OverviewFunctionGroup overviewFunctionGroup;
        /**The renderer which draw the inverted rectangle*/
        private InvertedBoundsRenderer boundsRenderer;
        /**The bounds used to specify the view area*/
        private Coord2dDouble [] fixedBounds;
    /**
     * Ordered names of the datasets shown in the overview. The order sets the layer order in
     * viewportPreRender, and sameNames compares by position. Duplicates are not prevented.
     */
    private ArrayList<String> dataSetNames;
    /**The drop listener associated with the overview*/
    private DragOverview dragOverview;
    /**The preferences manager*/
    private PreferenceManager preferenceManager;

        /**
         * Creates a new instance of OverviewComponent with the specified viewport
         * manager
         */
        public OverviewComponent(PreferenceManager preferenceManager,ViewportFunctionManager viewportManager, DataSetList dataSetList) {
                //Creation of properties
                this.preferenceManager = preferenceManager;
            this.viewportManager = viewportManager;
                this.dataSetList = dataSetList;
        this.dataSetNames = new ArrayList<String>();
                
                //Creation of the overview viewport
        final int width = 160;
        final int height = 160;
            // The overview is 160x160 pixels. It reuses the main viewport's render resolution,
            // system unit and CRS, so only the pixel size differs.
            try {
                        //Obtain the view definition of the basis viewport
                        ViewDefinition viewDefinition = viewportManager.getViewport().getViewDefinition();
                        String name = viewportManager.getViewport().getViewName();
                        double pixelsPerElemental = viewDefinition.getRenderResolution();
                        int elementalPerUnit = viewDefinition.getSystemUnit();
                        //Compute the overview view definition
                        ViewDefinition overviewViewDefinition = new ViewDefinition(width, height, elementalPerUnit, pixelsPerElemental);
                        overviewViewDefinition.setCRS(viewDefinition.getCRS());
                        I_OrbitClient orbitClient = viewportManager.getViewport().getOrbitClient();

                        //Create the overview viewport
                        I_Viewport overviewViewport = orbitClient.openViewport(name + ":overview", overviewViewDefinition);
                        // Listening on the overview viewport lets viewportPreRender rebuild its
                        // layers and area before every overview render.
                        overviewViewport.addListener(this);
                        ViewportComponent overviewViewportComponent = new ViewportComponent(overviewViewport, true, true);
                        overviewViewportComponent.getComponent().setBackground(Color.white);
                        overviewManager = new ViewportFunctionManager(this.preferenceManager, overviewViewportComponent);

                        //Create the function group associated with it
                        overviewFunctionGroup = new OverviewFunctionGroup(overviewManager, this.viewportManager);
                        overviewManager.add(overviewFunctionGroup);
                        // Same default function that addDataSet re-activates each time a dataset
                        // is attached.
                        overviewManager.setActiveFunction(overviewFunctionGroup.getDefaultFunction());
                        
                        //Add a listener to the main viewport to follow its renders
                        viewportManager.getViewport().addListener(this);
                        
                        //Create the inverted rectangle renderer
                        boundsRenderer = new InvertedBoundsRenderer(overviewViewportComponent, this.viewportManager.getViewportComponent());
                        // The overlay draws the main viewport's bounds on top of the overview. It
                        // is removed again in close().
                        overviewViewportComponent.addOverlay(boundsRenderer);
                        
                } catch (Exception e){
                        // The failure is reported and rethrown, so no half-built component is
                        // returned and the dataset list listener below is not registered.
                        Message.printError("OverviewComponent", e, "Error while opening overview");
                        throw new IllegalStateException("Error while opening overview", e);
                }
                
                //Add a synchronization listener on the dataset list
                this.dataSetList.addListener(this);
                
    }

    /**
     * Manage drop events around the overview component
     */    
    public final void configureDropTarget(DataSetList dataSetList){
        // Needs the overview component, so construction must have succeeded. It must run before
        // addDropListener, which uses dragOverview.
        dragOverview = new DragOverview(getComponent(), dataSetList);
    }
        
    /**
     *Closes the overview component. It will free all external resources
     *that it uses
     */
    public final void close() {
        // A null viewportManager marks an already closed component, so a second close() does
        // nothing.
        if (viewportManager == null) return;

        //Close the overview viewport
        I_Viewport overviewViewport = overviewManager.getViewport();
        // The listener is removed before closing. If close fails, the error is reported and the
        // remaining cleanup still runs.
        overviewViewport.removeListener(this);
        try {
                overviewViewport.close();
        } catch ( Exception e) {
                Message.printError("OverviewComponent", e, "Error while closing viewport");
        }
        //Then release the inverted rectangle renderer
        overviewManager.getViewportComponent().removeOverlay(boundsRenderer);
        //Remove the listeners
        viewportManager.getViewport().removeListener(this);
        dataSetList.removeListener(this);
        //Release resources
        viewportManager = null;
        // After this the accessors that go through overviewManager can no longer be used.
        dataSetList = null;
        overviewManager = null;
        overviewFunctionGroup = null;
        boundsRenderer = null;
        fixedBounds = null;
    }
        
    /**
     *Returns the 2d view component that hosts the viewport. And implements the I_ViewportComponent
     * interface.
     * @return the viewport component corresponding to the overview window
     */
    public final I_ViewportComponent getViewportComponent() {
        // Valid only between successful construction and close(), since both depend on
        // overviewManager being set.
        return overviewManager.getViewportComponent();
    }
        
    /**
     *Same as getViewportComponent().getViewport()
     */
    public final I_Viewport getViewport() {
        return getViewportComponent().getViewport();
    }
        
    /**
     *Returns the component to insert in a frame to hosts the overview window
     */
    public final JComponent getComponent() {
        return (JComponent)getViewportComponent().getComponent();
    }
        
    /**
     *Render the overview viewport, invalidating it first if asked
     */
    private void renderOverview(boolean invalidate) {
                
        //Get the overviewViewportComponent
        I_ViewportComponent overviewViewportComponent = getViewportComponent();
        // Skips rendering when no component is available.
        if (overviewViewportComponent == null) return;
                
        //Get the overviewViewport
        if (invalidate) {
            I_Viewport overviewViewport = overviewViewportComponent.getViewport();

            // Invalidation forces the datasets to be redrawn. It is used when the shown dataset
            // set changes, not when only the main view moves.
            overviewViewport.invalidate();
        }
        overviewViewportComponent.render();
    }
        
    /**
     *Attach a dataset to display
     */
    public final void addDataSet(DataSetItem item) {
        String name = item.getDataSetName();
        // Null names are ignored. Adding the same name twice stores it twice.
        if (name!=null) dataSetNames.add(name);
                
        //Activate the default function of the overview
        overviewManager.setActiveFunction(overviewFunctionGroup.getDefaultFunction());
                
        //Refresh overview
        renderOverview(true);
        // The item flag is what synchronizeToList reads, so it must match the name list.
        item.setVisibleInOverview(true);
    }
        
    /**
     *Detach a dataset to the overview
     */
    public final void removeDataSet(DataSetItem item) {
        String name = item.getDataSetName();
        // Removes only the first occurrence of a name.
        if (name!=null) dataSetNames.remove(name);
        renderOverview(true);
        item.setVisibleInOverview(false);
    }
        
    /**
     *Returns true if a dataset had been attached to the overview
     */
    public final boolean hasDataSet(String name) {
        // Matching is by dataset name only.
        return dataSetNames.contains(name);
    }
        
    /**
     *Returns true if a dataset had been attached to the overview
     */
    public final boolean hasDataSet(DataSetItem item) {
        return hasDataSet(item.getDataSetName());
    }
        
    /**
     *Returns the list of dataset that are attached to the overview
     */
    public final String [] listDataSets() {
        // Returns a new array; changing it does not change the attached names.
        return dataSetNames.toArray(new String[0]);
    }
        
    /**
     *Finds and returns the dataset that are attached to it.
     */
    public final I_DataSet [] findDataSets() {
        // Names the client cannot resolve are skipped, so the result can be shorter than
        // listDataSets().
        I_OrbitClient client = overviewManager.getViewport().getOrbitClient();
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        for (int i=0; i<dataSetNames.size(); i++) {
                I_DataSet dataSet = client.findDataSet(dataSetNames.get(i));
                if (dataSet!=null) dataSets.add(dataSet);
        }
        return dataSets.toArray(new I_DataSet[0]);
    }
        
    /**
     *Returns the current bounds
     */
    public final Coord2dDouble [] getFixedBounds() {
        // Returns the stored array itself, as set by setFixedBounds.
        return fixedBounds;
    }
        
    /**
     *Set a viewportcomponent area to show. Set to null in order to display the whole dataset
     */
    public final void setFixedBounds(Coord2dDouble [] fixedBounds) {
        // Null shows the whole dataset. Otherwise elements 0 and 1 are read as the two corners, so
        // at least two are required.
        this.fixedBounds = fixedBounds;
    }
        
    // Listen to the viewports--------------------------------------------------------------
    // -------------------------------------------------------------------------------------
    @Override
    public final void viewportPreRender(I_Viewport viewport) {
        // This object listens to both viewports; only the overview's pre-render is handled.
        if ( viewport != overviewManager.getViewport()) return;
        String [] names = listDataSets();

        // Add the data to the layer list
        LayerList layerList = new LayerList();
        // The layer list is rebuilt on every render, one layer per name in list order.
        for (int i=0; i<names.length; i++) {
                DataSetLayer dataSetLayer = new DataSetLayer(names[i]);
                layerList.add(dataSetLayer);
        }
        viewport.setLayerList(layerList);
                
        // Change the view definition
        ViewDefinition viewDefinition = viewport.getViewDefinition();
        if ( fixedBounds != null) {
                viewDefinition.setBoxSystemArea(
                        fixedBounds[0].getX(),
                                fixedBounds[0].getY(),
                                fixedBounds[1].getX(),
                                fixedBounds[1].getY(),
                                0);
        } else {
                viewDefinition.clearSystemArea();
        }
        //Apply CRS
        viewDefinition.setCRS(viewportManager.getViewport().getViewDefinition().getCRS());
        // The CRS is copied from the main viewport on each render, so the overview follows CRS
        // changes made after construction.
        viewport.setViewDefinition(viewDefinition);
    }
        
    @Override
    public final void viewportPostRender(I_Viewport viewport) {
        // After each main render the overview is redrawn without invalidation, so only the bounds
        // rectangle moves.
        if ( viewport == viewportManager.getViewport() ) {
                renderOverview(false);
        }
    }
        
    // DataSetList Listing ----------------------------------------------------------------
    // -------------------------------------------------------------------------------------

    @Override
        public final void changedSelectedItem(DataSetList dataSetList, DataSetListItem newSelectedItem) {
                //UNUSED
        }

        @Override
        public final void changedRecordableItem(DataSetList dataSetList, DataSetListItem newRecorderItem) {
                //UNUSED
        }
        
        @Override
        public final void changedPrimaryItem(DataSetList dataSetList, DataSetListItem newPrimaryItem) {
                //UNUSED
        }

    @Override
        public final void moved(DataSetList dataSetList, DataSetListItem newItem) {
        synchronizeToList();
    }

        @Override
        public final void save(DataSetList dataSetList, DataSetListItem newItem) {
                //UNUSED
        }

    @Override
        public final void showContextMenu(DataSetList dataSetList, DataSetListItem item, Component component, int x, int y) {
                //UNUSED
        }

        @Override
        public final void changedItem(DataSetList dataSetList, int index, DataSetListItem newItem) {
                // Only index values 0, 18 and 20 trigger a resynchronization; other changes are
                // ignored.
                if (index == DataSetList.ITEM_VISIBILITY_CHANGED || index == DataSetList.ITEM_DIMMED_CHANGED || index == DataSetList.ITEM_ISOLATED_CHANGED) {
                        synchronizeToList();
            }
        }

        @Override
        public final void changedItems(DataSetList dataSetList) {
                synchronizeToList();
        }
        
        /**
         * Rebuilds the names from list items flagged visible in overview, in list order. Every
         * item must be a DataSetItem. It re-renders only when the names or their order differ.
         */
        public final void synchronizeToList() {
                List<String> newNames = new ArrayList<String>();
                List<?> items = dataSetList.getItems();
                for (int i=0; i<items.size(); i++) {
                        DataSetItem item = (DataSetItem)items.get(i);
                        if (item.isVisibleInOverview() && item.getDataSetName() != null) newNames.add(item.getDataSetName());
                }
                if (!sameNames(dataSetNames, newNames)) {
                        dataSetNames.clear();
                        dataSetNames.addAll(newNames);
                        renderOverview(true);
        }
    }
                
        /**
         * Order-sensitive: the same names in another order count as different and cause a
         * re-render.
         */
        private static boolean sameNames(List<String> names1, List<String> names2) {
                if (names1.size()!=names2.size()) return false;
                for (int i=0; i<names1.size(); i++) {
                        if (!names1.get(i).equals(names2.get(i))) return false;
                }
                return true;
        }


    /**
     * Add drop listener to the overview
     */
    public final void addDropListener(DragOverview.DropListener listener){
        dragOverview.addListener(listener);
    }

}
