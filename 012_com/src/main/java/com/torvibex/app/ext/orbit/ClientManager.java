package com.torvibex.app.ext.orbit;

import com.torvibex.app.edl.util.EventManager;
import com.torvibex.app.ext.orbit.publics.DataSetSelectionModule;
import com.torvibex.app.ext.orbit.publics.DocumentViewManager;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.app.ext.orbit.publics.I_PrintRenderer;
import com.torvibex.app.ext.orbit.publics.MapObject;
import com.torvibex.app.ext.orbit.publics.SelectionModule;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.server.client.EOSDataSetGroup;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.datasetlist.state.DataSetListState;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.printmanager.PrintManager;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPopupMenu;

/**
 * A client manager giving access to the orbit client, its datasets,
 * selections and the viewport.
 */
final class ClientManager implements EventManager.Listener, I_ClientManager,
    DataSetList.DataSetPopupListener {

    // The orbit client
    private OrbitClient client;
    // The data set holders
    private ArrayList<DataSetHolder> dataSetHolders;
    // The document view manager
    private DocumentViewManager documentViewManager;
    // The selection modules
    private ArrayList<SelectionModule> selectionModules;
    // The data set selection modules
    private ArrayList<DataSetSelectionModule> dataSetSelectionModules;
    // The viewport overlays
    private ArrayList<I_ViewportOverlay> viewportOverlays;
    // The print renderers
    private ArrayList<I_PrintRenderer> printRenderers;
    // True if all objects are added to the selected object list
    private boolean addToSelectedObjects;
    // True to use XOR mode
    private boolean xorSelection;
    // The object that is currently active
    private ObjectWrapper queryObject;
    // Center and scale of the most recent query
    private Coord2dDouble queryCenter;
    private double queryScale;

    /**
     * Create the client holder
     * @param client orbit client
     */
    ClientManager(OrbitClient client) {
        // All collections are created before this object registers as a listener, so callbacks
        // never see null lists.
        this.client = client;
        dataSetHolders = new ArrayList();
        documentViewManager = new DocumentViewManager();
        selectionModules = new ArrayList();
        dataSetSelectionModules = new ArrayList();
        viewportOverlays = new ArrayList();
        printRenderers = new ArrayList();

        // Listen to global torvibex events
        EventManager.addListener(this);
        // Listen to dataset popup events
        this.getDataSetList().addPopupListener(this);
        // Add the popup menu function
        StandardFunctionGroup g_std = client.getApplication().getDesktop()
            .getStandardFunctionGroup();
        g_std.addFunction(new PopupMenuFunction(g_std, this));
    }

    /**
     * Get the orbit client
     * @return orbit client
     */
    final OrbitClient getClient() {
        return client;
    }

    /**
     * Display one or more objects on the map.
     * @param objects a {@code MapObject} array.
     * @throws Exception if something went wrong.
     */
    protected final void displayObjects(
            MapObject[] objects) throws Exception {
        Message.print("ClientManager", "Displaying objects");

        ObjectList list = this.getQueryObjectList();
        // The query list is cleared first, so previous results never survive a call, even one with
        // no usable objects.
        list.clear();

        // For empty input the active query object is cleared and the map is redrawn without moving
        // the view.
        if (objects == null || objects.length == 0) {
            queryObject = null;
            this.renderViewport();
            return;
        }

        ArrayList objectList = new ArrayList();
        Coord2dDouble[] bounds= null;
        MapObject firstObject = null;
        for (int ii = 0; ii < objects.length; ii++) {
            MapObject mapObject = objects[ii];
            if (mapObject == null) continue;
            if (firstObject == null) firstObject = mapObject;

            ObjectFinder finder = new ObjectFinder(this, mapObject);
            Coord2dDouble[] newBounds = finder.getBounds();

            // A missing bounds result only triggers the warning. The entry can still contribute
            // wrappers below, and silent entries fail without a dialog.
            if (newBounds == null && !mapObject.getSilentFail()) {
                // Unable to find object, show warning
                MessageDialog.showWarningDialog(null,
                    " ' " + mapObject.getTitle() + " ' " +
                    Settings.getLanguage("orbit.noobject.found",
                    "kan niet op kaart worden getoond"),
                    "Fout bij weergave op kaart");
            }
            
            // Don't show if no objects were found
            ObjectWrapper[] wrappers = finder.getWrappers();
            // Entries without wrappers add neither objects nor bounds to the combined extent.
            if (wrappers == null || wrappers.length <= 0) {
                continue;
            }
            objectList.addAll(Arrays.asList(wrappers));
            Message.print("ClientManager", "Added objects from " +
                "mapobject '" + ii + "', total count objects : " +
                objectList.size() + ", dataset '" + 
                wrappers[0].getDataSetName() + "'");
            // Bounds are united across every contributing map object, starting from null, so the
            // view covers all found objects.
            bounds = CoordinateUtils.uniteBounds2D(bounds, newBounds);
        }

        ObjectWrapper[] allObjects = (ObjectWrapper[])objectList.toArray(
                new ObjectWrapper[0]);

        // These are reset before the search result is applied, so no stale center or scale from an
        // earlier call remains when nothing is found.
        queryCenter = null;
        queryScale = 0.0;

        Message.print("ClientManager", "Found " + objectList.size() +
                " objects");
        if (allObjects.length > 0) {
            list.replace(allObjects);
            // The first found object becomes the active query object.
            queryObject = allObjects[0];

            // Show all datasets of which one or more objects
            // have been found
            for (int ii = 0; ii < objectList.size(); ii++) {
                ObjectWrapper wrapper = (ObjectWrapper)
                        objectList.get(ii);
                // findDataSet may register a new holder for a dataset the client knows but this
                // manager had not wrapped yet.
                I_DataSetHolder holder = findDataSet(
                        wrapper.getDataSetName());
                if (holder != null && !holder.isVisible()) {
                    holder.setVisible(true);
                }
            }

            // Show the object(s) on the map
            queryCenter = ObjectFinder.computeCenter(bounds);
            queryScale = ObjectFinder.computeScale(bounds);

            // Limit the scale to the maximum scale
            Double maxScale = firstObject.getMaxScale();
            if (maxScale != null && queryScale > maxScale) {
                queryScale = maxScale;
            }

            // Render the viewport
            if (firstObject.getRedrawMap()) {
                I_Viewport viewport = this.getViewportComponent().
                        getViewport();
                ViewDefinition def = viewport.getViewDefinition();
                def.setPointSystemArea(queryCenter.getX(), 
                        queryCenter.getY(), queryScale, 0.0);
                viewport.setViewDefinition(def);
                this.getViewportComponent().render();
            }
        }

        // This also runs when nothing was found, redrawing the cleared query list in place.
        if (firstObject != null && firstObject.getRedrawMap()) {
            this.renderViewport();
        }
    }

    /**
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final I_OrbitClient getOrbitClient() {
        return client.getApplication().getOrbitClient();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final String getMetaDataSetName(String name) {
        return Settings.replaceMetaMappings(
                client.getMetaDataSetName(name));
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final String getMetaDataSetYear(String name) {
        return client.getMetaDataSetYear(name);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final short getMetaModelId(String dataSetName, String modelName) {
        return client.getMetaModelId(dataSetName, modelName);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final String getMetaAttributeSetName(String dataSetName,
            String modelName, String attrSetName) {
        return client.getMetaAttributeSetName(
                dataSetName, modelName, attrSetName);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final String getMetaAttributeName(String dataSetName,
            String modelName, String attrSetName, String attrName) {
        return client.getMetaAttributeName(dataSetName, modelName,
                attrSetName, attrName);
    }

    /**
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final ObjectList getQueryObjectList() {
        return client.getApplication().getDesktop().getQueryObjectList();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final ObjectWrapper getQueryObject() {
        return queryObject;
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final boolean getShowQueryObjects() {
        return this.getQueryObjectList().isVisible();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final boolean setShowQueryObjects(boolean enabled) {
        // The old state is read before it is changed, so the return value reports whether
        // visibility actually changed.
        boolean changed = (getShowQueryObjects() != enabled);
        this.getQueryObjectList().setVisible(enabled);
        return changed;
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final ObjectList getSelectedObjectList() {
        return client.getApplication().getDesktop().getSelectedObjectList();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final ObjectWrapper getSelectedObject() {
        ObjectList list = this.getSelectedObjectList();
        // The active object takes precedence, then the first list entry. The result is null for an
        // empty list.
        if (list.getActiveObject() != null) {
            return list.getActiveObject();
        }
        if (list.size() == 0) return null;

        return list.get(0);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final boolean[] getAddToSelectedObjects() {
        // The second element reports whether XOR mode is used.
        return new boolean[] {addToSelectedObjects, xorSelection};
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void setAddToSelectedObjects(boolean enabled,
            boolean xor) {
        Message.print("ClientManager", "Setting add objectselection to "
            + enabled + ", and XOR to " + xor);
        addToSelectedObjects = enabled;
        xorSelection = xor;
        // Turning adding off also clears XOR mode.
        if (enabled == false) {
            xorSelection = false;
        }
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void addSelectedObjects(ObjectWrapper[] objects) {
        // A null or empty array leaves the selection untouched.
        if (objects == null || objects.length == 0) {
            return;
        }
        this.getSelectedObjectList().merge(objects);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void addSelectionModule(SelectionModule module) {
        // Null modules are ignored. Duplicates are allowed, and each remove call drops one
        // occurrence.
        if (module == null) return;
        selectionModules.add(module);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void removeSelectionModule(SelectionModule module) {
        if (module == null) return;
        selectionModules.remove(module);
    }

    /**
     * Returns an array of all selection modules.
     * @return a array of {@code SelectionModule}.
     */
    final SelectionModule[] getSelectionModules() {
        // This returns an array copy, so callers can iterate while modules are added or removed.
        return selectionModules.toArray(new SelectionModule[0]);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void addDataSetSelectionModule(
            DataSetSelectionModule module) {
        if (module == null) return;
        dataSetSelectionModules.add(module);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void removeDataSetSelectionModule(
            DataSetSelectionModule module) {
        if (module == null) return;
        dataSetSelectionModules.remove(module);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final String getActiveDataSetName() {
        DataSetListItem item = this.getDataSetList().getSelected();
        if (item == null) return null;
        return item.getDataSetName();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final boolean setActiveDataSetName(String name) {
        DataSetItem item = this.getDataSetList().find(name);
        if (item == null) {
            Message.print("ClientManager", "Dataset '" + name +
                    "' not found to activate");
            return false;
        }
        Message.print("ClientManager", "Activating dataset '" + name +
                "'");
        this.getDataSetList().setSelected(item);
        return true;
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final I_DataSetHolder[] getDataSets() {
        // Holders follow the client's dataset order. An entry is null when findDataSet cannot
        // resolve that name.
        I_DataSetHolder[] holders = 
                new I_DataSetHolder[this.getOrbitClient().getDataSetCount()];
        for (int ii = 0; ii < holders.length; ii++) {
            holders[ii] = this.findDataSet(this.getOrbitClient().getDataSet(ii).
                   getDataSetName());
        }
        return holders;
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final I_DataSetHolder findDataSet(String name) {
        // Names match case-insensitively, and holders without a dataset are skipped. The first
        // registered holder for a name wins.
        for (DataSetHolder holder : dataSetHolders) {
            if (holder.hasDataSet() == false) continue;
            if (holder.getDataSetName().equalsIgnoreCase(name)) {
                return holder;
            }
        }

        // A dataset known only to the client is wrapped in a holder with the false flag and
        // cached, so later lookups reuse that holder.
        I_DataSet dataSet = this.getOrbitClient().findDataSet(name);
        if (dataSet == null) {
            // When the name is not found, the client's dataset names are logged so the mismatch
            // can be diagnosed.
            Message.print("ClientManager", "Dataset '" + name + "' not found,"
                + " listing client datasets:");
            for (I_DataSet ds : this.getOrbitClient().listDataSets()) {
                Message.print("ClientManager", "Dataset '" + ds.getDataSetName() +
                    "'");
            }
            return null;
        }
        DataSetHolder holder = new DataSetHolder(this.getDataSetList(),
                dataSet, false);
        dataSetHolders.add(holder);
        return holder;
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final I_DataSetHolder addDataSet(String name, 
            String userGroupLoginName, boolean addToTop) {
        DataSetDescription description = new DataSetDescription(name);
        description.setUserName(userGroupLoginName);

        // This opens at a fixed local location using the application's login and all-false
        // permissions. Only the dataset's user name comes from the argument.
        return this.addDataSet(description, 
                new DataSetLocation("LOCAL", "local", "local"),
                client.getApplication().getUserLoginName(),
                client.getApplication().getUserLoginPassword(),
                client.getApplication().getUserGroupLoginName(),
                new DataSetPermissions(false, false, false),
                addToTop);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final I_DataSetHolder addDataSet(DataSetDescription description, 
            DataSetLocation location, String loginName, String loginPassword,
            String userGroupName, DataSetPermissions permissions,
            boolean addToTop) {
        try {            
            String dataSetName = description.getDataSetName();
            Message.print("ClientManager", "Opening dataset '" +
                dataSetName + "' on " + location);

            // An already open dataset is reused rather than opened a second time.
            I_DataSet dataSet = this.getOrbitClient().findDataSet(dataSetName);
            if (dataSet == null) {
                dataSet = this.getOrbitClient().openDataSet(
                        dataSetName, location, loginName, loginPassword,
                        userGroupName);
            }
            
            // Register the dataset
            DataSetList list = getDataSetList();
            DataSetItem item = list.find(dataSetName);
            // A new item goes to the top or the end. An existing item is moved to the end only
            // when addToTop is false, and otherwise keeps its position.
            if (item == null) {
                item = new DataSetItem(list, dataSet, null);
                if (addToTop) list.add(0, item);
                else list.add(item);
            } else {
                if (!addToTop) {
                    // Move the item to the end of the list
                    list.remove(list.indexOf(item));
                    list.add(item);
                }
            }
            
            // Create the dataset holder, replacing any holder registered for the same dataset
            for (int ii = dataSetHolders.size() - 1; ii >= 0; ii--) {
                DataSetHolder old = dataSetHolders.get(ii);
                if (old.hasDataSet() && old.getDataSetName().equalsIgnoreCase(dataSetName)) {
                    dataSetHolders.remove(ii);
                }
            }
            DataSetHolder holder = new DataSetHolder(list, dataSet, true);
            dataSetHolders.add(holder);

            return holder;
        } catch (Exception ex) {
            // Any failure is rethrown unchecked, carrying the dataset name.
            throw new RuntimeException("ClientManager : Error while adding " +
                "dataset '" + description.getDataSetName() + "'", ex);
        }
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void removeDataSet(String name) {
        // Lookup may first register a holder, which is then removed straight away.
        I_DataSetHolder holder = findDataSet(name);
        if (holder == null) return;
        removeDataSet(holder);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void removeDataSet(I_DataSetHolder holder) {
        // Close the dataset ignoring all exceptions
        try {
            Message.print("ClientManager", "Closing dataset '" +
                holder.getDataSetName() + "'");
            // The holder is unregistered before closing, so a close that throws still leaves it
            // removed. Errors are only logged.
            dataSetHolders.remove(holder);
            holder.getDataSet().close();
        } catch (Exception ex) {
            Message.printError("ClientManager", ex, "Error while closing dataset");
        }
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void addDataSetListener(DataSetList.Listener listener) {
        this.getDataSetList().addListener(listener);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void removeDataSetListener(DataSetList.Listener listener) {
        this.getDataSetList().removeListener(listener);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final String getEOSLoginIdentifier(I_DataSetHolder holder) {
        // Only EOS server groups supply a login identifier. Any other group, and a null holder,
        // yield null.
        if (holder == null) return null;
        I_DataSet dataSet = holder.getDataSet();
        DataSetGroup group = dataSet.getDataSetServer();
        if (group instanceof EOSDataSetGroup) {
            EOSDataSetGroup eosGroup = (EOSDataSetGroup)group;
            return eosGroup.getServerConnection().getLoginIdentifier();
        }
        return null;
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final UIFDesktop getDesktop() {
        return client.getApplication().getDesktop();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final SelectionManager getSelectionManager() {
        return client.getApplication().getDesktop().getSelectionManager();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final ObjectInspector getObjectInspector() {
        return client.getApplication().getDesktop().getObjectInspector();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void showObjectInspector() {
        this.getObjectInspector().getWindow().getWindow().setVisible(true);
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final DataSetEditor getDataSetEditor() {
        return client.getApplication().getDesktop().getDataSetEditor();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final ViewportFunctionManager getViewportControlManager() {
        return client.getApplication().getDesktop().getViewportFunctionManager();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final I_ViewportComponent getViewportComponent() {
        return client.getApplication().getDesktop().getViewportComponent();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final StandardFunctionGroup getStandardFunctions() {
        ViewportFunctionManager manager = client.getApplication().getDesktop().getViewportFunctionManager();
        // The group is looked up by its name string and cast, so the registered group under that
        // name must have this type.
        return (StandardFunctionGroup)manager.
                findFunctionGroup("StandardFunctionGroup");
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final AnnotationFunctionGroup getAnnotationFunctions() {
        ViewportFunctionManager manager = client.getApplication().getDesktop().getViewportFunctionManager();
        return (AnnotationFunctionGroup)manager.
                findFunctionGroup("AnnotationFunctionGroup");
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final I_Viewport getViewport() {
        return client.getApplication().getDesktop().getViewport();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final LayerList getLayerList() {
        return this.getViewport().getLayerList();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final DataSetList getDataSetList() {
        return client.getApplication().getDataSetList();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final String[] getDataSetGroups() {
        DataSetListState[] lists = client.getApplication().getDesktop().
                getDataSetListContainer().getLists();
        String[] names = new String[lists.length];
        for (int ii = 0; ii < lists.length; ii++) {
            names[ii] = lists[ii].getName();
        }
        return names;
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void selectDataSetGroup(String name) {
        DataSetListContainer container =
                client.getApplication().getDesktop().getDataSetListContainer();
        // Unknown group names are ignored rather than reported.
        if (container.findListByName(name) != null) {
            container.setSelectedList(name);
        }
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void renderViewport() {
        // Only runtime exceptions from rendering are caught. They are logged, so callers continue
        // after a failed redraw.
        try {
            client.getApplication().getDesktop().getViewportComponent().render();
        } catch(RuntimeException ex) {
            Message.printError("ClientManager", ex, "Error while redrawing viewport");
        }
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void addViewportOverlay(I_ViewportOverlay overlay) {
        if (overlay == null) return;
        // Access is guarded by locking the list itself, so any reader must lock the same list.
        synchronized(viewportOverlays) {
            viewportOverlays.add(overlay);
        }
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void removeViewportOverlay(I_ViewportOverlay overlay) {
        if (overlay == null) return;
        synchronized(viewportOverlays) {
            viewportOverlays.remove(overlay);
        }
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final DocumentViewManager getDocumentViewManager() {
        return documentViewManager;
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final PrintManager getPrintManager() {
        StandardFunctionGroup group = client.getApplication().
                getDesktop().getStandardFunctionGroup();
        return group.getPrintFunction().getPrintManager();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void printViewport() {
        StandardFunctionGroup group = client.getApplication().
                getDesktop().getStandardFunctionGroup();
        group.getPrintFunction().getAction().doAction();
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void addPrintRenderer(I_PrintRenderer renderer) {
        if (renderer == null) return;
        synchronized(printRenderers) {
            // Print renderers are kept free of duplicates, unlike viewport overlays.
            if (printRenderers.contains(renderer) == false) {
                printRenderers.add(renderer);
            }
        }
    }

    /** 
     * This method is part of the interface I_ClientManager
     */
    @Override
    public final void removePrintRenderer(I_PrintRenderer renderer) {
        if (renderer == null) return;
        synchronized(printRenderers) {
            printRenderers.remove(renderer);
        }
    }

    /**
     * Called if the dataset popup menu is shown.
     * This method is part of the interface DataSetList.DataSetPopupListener
     * @param menu the popup menu to which the dataset selection modules
     *             add their items.
     * @param item the selected item
     */
    public final void showingDataSetPopup(JPopupMenu menu, DataSetListItem item) {
        I_DataSetHolder holder = this.findDataSet(item.getDataSetName());
        // If the dataset cannot be resolved to a holder, the modules add nothing to the menu.
        if (holder == null) return;

        // Modules are iterated over a copy. A module that throws is logged and the remaining
        // modules still run.
        DataSetSelectionModule[] modules = dataSetSelectionModules.
                toArray(new DataSetSelectionModule[0]);
        for (int ii = 0; ii < modules.length; ii++) {
            try {
                modules[ii].addToPopup(menu, holder);
            } catch (Exception ex) {
                Message.printError("ClientManager", ex, "Error while adding " +
                    "to dataset selection popup menu");
            }
        }
    }

    /**
     * This method is part of the interface EventManager.Listener,
     * to process events from the torvibex application.
     */
    @Override
    public final void processEvent(String group, int id, Object[] args) 
            throws Exception {
        switch (id) {
        case 151803 : {
            // Set the active dataset group to the given dataset group
            String name = (String)args[0];
            DataSetListContainer c =
                client.getApplication().getDesktop().getDataSetListContainer();
            if (c == null) break;
            DataSetListState state = c.getSelectedList();
            if (state == null) break;
            String listName = state.getName();
            // Nothing happens when no list is selected, the current name is null, or the group is
            // already active.
            if (listName == null || listName.equals(name)) break;
            // The name is checked against the container there, so unknown names have no effect.
            this.selectDataSetGroup(name);
            break;
        }
        case 151809 : {
            // Pan to the active selected object
            this.getDesktop().getSelectedObjectList().panToActive();
            break;
        }
        case 151821 : {
            // Activate the select function
            StandardFunctionGroup group2 = client.
                getApplication().getDesktop().getStandardFunctionGroup();
            this.getViewportControlManager().setActiveFunction(
                group2.getSelectFunction());
            break;
        }
        }
    }
}
