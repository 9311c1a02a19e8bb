package com.torvibex.app.torvibex.application;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.layer.DataSetViewGL;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener2;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.catalog.manager.CatalogManager;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.datasetlist.AbstractDataSetListListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.mapping.ThemeInventoryManager;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.printmanager.layout.LayoutComponent;
import com.torvibex.orbitx.uif.resourcebrowser.node.server.ServerConnectionList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.display.BasicViewComponent;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoomWheel;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlPanel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunctionListener;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewStateWidget;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.orbitx.uif.viewport.widget.I_ViewportWidget;
import com.torvibex.orbitx.uif.viewport.widget.WidgetContainer;
import com.torvibex.orbitx.uif.viewport.widget.WidgetPlacement;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.torvibex.preferencepanel.UIFPreferenceManager;
import com.torvibex.orbitx.uif.application.UsesDataSets;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The map part of the main window: the orbit client with its datasets, the 2D map (with its
 * status bar and navigation buttons), the 3D and GL viewers, the dataset list, and the managers
 * of the desktop that the tools share. It also opens, saves and closes datasets for the
 * application.
 */
public final class ViewModule implements I_DataSetListener2 {

    /** The name of the 2D viewport of the orbit client. */
    private static final String VIEWPORT_NAME = "torvibex_map";

    private final MainModule mainModule;
    private final UIFDesktop desktop;
    private I_OrbitClient orbitClient;
    private ViewportComponent viewportComponent2D;
    private WidgetContainer widgetContainer2D;
    private DataSetList dataSetList;
    private DataSetListContainer dataSetListContainer;
    private StandardFunctionGroup standardFunctions;
    private ViewStateWidget viewStateWidget;
    private NavigationWidget navigationWidget;
    private BasicViewerGroup viewerGroup;
    private Viewer viewer3D;
    private Viewer viewerGL;
    private LayoutComponent layoutComponent;
    private MeasureControlPanel measureControlPanel;
    private DragDropModule dragDropModule;
    /* The views of the GL datasets of the list in the GL viewer. */
    private final Map<DataSetGL, DataSetViewGL> glViews = new HashMap<DataSetGL, DataSetViewGL>();

    /* The resource lists of the resource browsers. */
    private final ResourceList favoriteResources = new ResourceList();
    private final ResourceList recentResources = new ResourceList();
    private final ResourceList workspaceResources = new ResourceList();
    private final ResourceLocationList favoriteLocations = new ResourceLocationList();
    private final ServerConnectionList serverConnections = new ServerConnectionList();
    private final ServerConnectionList webServerConnections = new ServerConnectionList();

    /**
     * Create the map part of the main window with its desktop; {@link #create()} makes the map.
     *
     * @param mainModule the main module (its application and preferences exist)
     */
    ViewModule(MainModule mainModule) {
        this.mainModule = mainModule;

        /* The desktop shared by the tools. */
        desktop = new UIFDesktop();
        desktop.setExplorer(mainModule.isExplorer());
        desktop.setImportUpload(mainModule.isImportUpload());
        desktop.setPreferenceManager(mainModule.getPreferenceManager());
    }

    /**
     * Create the parts of the map. The functions of the map find the desktop through the
     * application, so the main module holds this view module before they are made.
     *
     * @throws Exception when the orbit client or the map cannot be opened
     */
    void create() throws Exception {
        /* The orbit client and its 2D viewport. */
        orbitClient = OrbitClientFactory.create();
        orbitClient.open();
        orbitClient.addDataSetListener(this);
        ViewDefinition view = new ViewDefinition(800, 600, 0, ViewDefinition.DEFAULT_RESOLUTION);
        I_Viewport viewport = orbitClient.openViewport(VIEWPORT_NAME, view);
        viewportComponent2D = new ViewportComponent(viewport, true, true);
        desktop.setViewportComponent2D(viewportComponent2D);
        ViewportFunctionManager functionManager2D = new ViewportFunctionManager(mainModule.getApplication(),
                mainModule.getPreferenceManager(), viewportComponent2D);
        desktop.setViewportFunctionManager2D(functionManager2D);
        desktop.setKeyboardManager(new KeyboardManager(desktop));

        /* The dataset list and its views. */
        dataSetList = new DataSetList(orbitClient, true);
        desktop.setDataSetList(dataSetList);
        dataSetListContainer = new DataSetListContainer(dataSetList,
                Settings.getLanguage("torvibex.datasetlist.view.default", "Default"));
        desktop.setDataSetListContainer(dataSetListContainer);

        /* The map draws the datasets of the list: its layers follow the list. */
        dataSetList.setViewportComponent(viewportComponent2D);
        dataSetList.addListener(new MapLayers());

        /* The map functions, the selection and the objects found by queries. */
        standardFunctions = new StandardFunctionGroup(functionManager2D, dataSetList);
        SelectionManager selectionManager = new SelectionManager(desktop);
        desktop.setSelectionManager(selectionManager);
        standardFunctions.getSelectFunction().addListener(selectionManager);
        ObjectList queryObjects = ObjectList.forDesktop("Query", desktop, null, null);
        viewportComponent2D.addOverlay(queryObjects);
        desktop.setQueryObjectList(queryObjects);

        /* The managers shared by the tools. */
        desktop.setSliceViewManager(new SliceViewManager());
        desktop.setCatalogManager(new CatalogManager());
        desktop.setCloudUploadManager(new CloudUploadManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setMappingManager(new MappingManager());
        desktop.setThemeInventoryManager(new ThemeInventoryManager());
        desktop.setAssetInventoryManager(new AssetInventoryManager());

        /* The 3D and GL viewers, with the managers that follow the viewers; the viewing manager is made first,
           so it sees the viewers added and gives them their ground height (their cursor positions without depths). */
        viewerGroup = new BasicViewerGroup();
        desktop.setViewingManager(new ViewingManager(desktop, viewerGroup));
        viewer3D = createViewer(Viewer.NAME_MAP3D, false);
        viewerGL = createViewer(Viewer.NAME_MAPGL, true);
        dataSetList.addListener(new GLLayers());
        desktop.setMeasureManager(new MeasureManager(viewerGroup, standardFunctions, desktop, null));
        measureControlPanel = new MeasureControlPanel(desktop);

        /* The map with its status bar and navigation buttons. */
        widgetContainer2D = new WidgetContainer(viewportComponent2D);
        desktop.setViewportWidgetContainer2D(widgetContainer2D);
        viewStateWidget = new ViewStateWidget(desktop, widgetContainer2D);
        widgetContainer2D.addWidget(viewStateWidget);
        navigationWidget = new NavigationWidget();
        widgetContainer2D.addWidget(navigationWidget);

        /* The print layout. */
        layoutComponent = new LayoutComponent(desktop);
        desktop.setPrintLayoutComponent(layoutComponent);

        /* Apply the preferences, and again whenever they are saved. */
        applyPreferences(mainModule.getPreferences());
        mainModule.getPreferences().addChangeListener(this::applyPreferences);
        standardFunctions.getSelectFunction().addListener(new InspectorPopup());
        Message.print("ViewModule", "Map created (3D viewer " + (viewer3D != null) + ", GL viewer " + (viewerGL != null) + ")");
    }

    /**
     * Apply the preferences that the map, the selection, the object inspector, the dataset list
     * and the layout of the main window (once it exists) follow.
     *
     * @param preferences the preferences
     */
    private void applyPreferences(UIFPreferenceManager preferences) {
        setStatusVisible(preferences.getMapShowStatusBar());
        /* The selection: its look, where the select function looks and the smart zoom. */
        ObjectList selection = desktop.getSelectionManager().getSelectedObjects();
        selection.setObjectColor(preferences.getSelectionHighlight());
        selection.setActiveObjectColor(preferences.getSelectionFocus());
        selection.setObjectLineWidth(preferences.getHighlightWidth());
        selection.setShowVertices(preferences.getShowVertices());
        selection.setShowDirections(preferences.getShowDirections());
        /* These are the 2D map's functions, whichever map is shown. */
        StandardFunctionGroup standard = standardFunctions;
        standard.getSelectFunction().setSelectionFilter(preferences.getSelectSingleDataSet()
                ? SelectFunction.ACTIVE_DATASET : SelectFunction.VISIBLE_DATASETS);
        standard.getSelectFunction().setLimitToSelectables(preferences.isLimitToSelectables());
        standard.getZoomSmartFunction().setZoomFactor(preferences.getSmartZoomFactor());
        if (getObjectInspector() != null) {
            getObjectInspector().applyPreferences(preferences.getSelectionObjectInspectorDisplaySystemAttributes());
        }
        /* The indicators of the dataset list and the styles of isolated and dimmed datasets. */
        dataSetList.setShowDatatype(preferences.getShowDSLViewsDataTypeIndicator());
        dataSetList.setShowSetDimButton(preferences.getShowDSLViewsDimIndicator());
        dataSetList.setShowIsolateButton(preferences.getShowDSLViewsIsolatorIndicator());
        dataSetList.setShowSetSelectableButton(preferences.getShowDSLViewsSelectabilityIndicator());
        dataSetList.setShowResource(preferences.getShowDSLViewsResourceIndicator());
        dataSetList.setShowStorageFormat(preferences.getShowDSLViewsStorageIndicator());
        dataSetList.setShowDataSetExtensionsButton(preferences.getShowDSLViewsDataSetExtensionsIndicator());
        dataSetList.setIsolateGreyscale(preferences.getIsolateGreyscale());
        dataSetList.setIsolateTransparency(preferences.getIsolateTransparency());
        dataSetList.setIsolateWireframe(preferences.getIsolateWireframe());
        dataSetList.setDimGreyscale(preferences.getDimGreyscale());
        dataSetList.setDimTransparency(preferences.getDimTransparency());
        /* The layout of the main window (maximized map or tabs, the dataset list), once the start gave it its layout. */
        TorviBexWorkspace workspace = mainModule.getWorkspace();
        if (workspace != null && workspace.getPanelMode() >= 0) {
            workspace.setPanelMode(preferences.getWindowUiLayoutMode());
            workspace.setDataSetListVisible(preferences.getWindowUiHideShowDataSetList());
            mainModule.getActionCenter().getMapToolBar().setShowDataSetSelected(preferences.getWindowUiHideShowDataSetList());
        }
        /* The map is drawn again with the new layers and selection. */
        getViewport().setLayerList(dataSetList.createLayerList(getViewport().getViewDefinition()));
        viewportComponent2D.render(true);
    }

    /**
     * Create a viewer of the viewer group; a viewer that cannot be made is logged and left out.
     *
     * @param id       the viewer identifier
     * @param renderGL true for the GL viewer
     * @return the viewer, or null
     */
    private Viewer createViewer(String id, boolean renderGL) {
        try {
            Viewer viewer = new Viewer(viewerGroup, new BasicViewerPreferences());
            viewer.setViewerId(id);
            viewer.setOrbitClient(orbitClient);
            viewer.setMainMapComponent(viewportComponent2D);
            viewer.setViewportLayerListFactory(dataSetList);
            BasicViewComponent component = new BasicViewComponent(viewer, renderGL);
            viewer.setViewComponent(component);
            ViewportFunctionManager manager = new ViewportFunctionManager(mainModule.getApplication(),
                    mainModule.getPreferenceManager(), component);
            viewer.setViewFunctionManager(manager);
            /* The cursor takes the 3D hover preferences, now and when they change. */
            manager.getHover3DManager().addChangeListener(viewer.getViewCursor().getProperties());
            /* The measure tools go to the standard functions, the annotation tools to the basic ones. */
            BasicFunctionGroup standard = new BasicFunctionGroup(manager, "StandardFunctions");
            manager.add(standard);
            manager.add(new BasicFunctionGroup(manager, "BasicFunctionGroup"));
            /* The viewer navigates with the mouse by default; the views of projects add their gestures to it. */
            PanFunction3D pan = new PanFunction3D(viewer, standard);
            standard.addFunction(pan);
            manager.setDefaultFunction(pan);
            manager.setActiveFunction(pan);
            viewerGroup.addViewer(viewer);
            WidgetContainer container = new WidgetContainer(component);
            if (renderGL) {
                desktop.setViewerComponentGL(component);
                desktop.setViewportWidgetContainerGL(container);
                desktop.setViewportFunctionManagerGL(manager);
            } else {
                desktop.setViewerComponent3D(component);
                desktop.setViewportWidgetContainer3D(container);
                desktop.setViewportFunctionManager3D(manager);
            }
            return viewer;
        } catch (Exception | LinkageError e) {
            Message.printError("ViewModule", e, "Unable to create the " + id);
            return null;
        }
    }

    /**
     * Make the drag and drop support of the map and the dataset list; the action center must
     * exist.
     */
    void createDragDrop() {
        dragDropModule = new DragDropModule(mainModule, this);
    }

    // -----------------------------------------------------------------------------------------
    // Components
    // -----------------------------------------------------------------------------------------

    /** @return the desktop shared by the tools */
    public UIFDesktop getDesktop() {
        return desktop;
    }

    /** @return the orbit client the datasets are open in */
    public I_OrbitClient getOrbitClient() {
        return orbitClient;
    }

    /** @return the viewport of the 2D map */
    public I_Viewport getViewport() {
        return viewportComponent2D.getViewport();
    }

    /** @return the component of the map mode shown (2D, 3D or GL) */
    public I_ViewportComponent getViewportComponent() {
        return desktop.getViewportComponent();
    }

    /** @return the component of the 2D map */
    public I_ViewportComponent getViewportComponent2D() {
        return viewportComponent2D;
    }

    /** @return the widget container of the map mode shown (the map with its widgets) */
    public WidgetContainer getWidgetViewportComponent() {
        return desktop.getViewportWidgetContainer();
    }

    /** @return the function manager of the map mode shown */
    public ViewportFunctionManager getViewportFunctionManager() {
        return desktop.getViewportFunctionManager();
    }

    /** @return the dataset list */
    public DataSetList getDataSetList() {
        return dataSetList;
    }

    /** @return the container of the views of the dataset list */
    public DataSetListContainer getDataSetListViewContainer() {
        return dataSetListContainer;
    }

    /** @return the object inspector (null until the action center made it) */
    public ObjectInspector getObjectInspector() {
        return desktop.getObjectInspector();
    }

    /** @return the 3D viewer, or null when it could not be made */
    public Viewer getViewer3D() {
        return viewer3D;
    }

    /** @return the GL viewer, or null when it could not be made */
    public Viewer getViewerGL() {
        return viewerGL;
    }

    /** @return the print layout */
    public LayoutComponent getLayoutComponent() {
        return layoutComponent;
    }

    /** @return the panel of the measure side bar */
    public MeasureControlPanel getMeasureControlPanel() {
        return measureControlPanel;
    }

    /** @return the scale of the 2D map (1 / scale is the scale denominator) */
    public double getScale() {
        return getViewport().getViewDefinition().getScale();
    }

    /** @return the favorite resources of the resource browsers */
    public ResourceList getFavoriteResources() {
        return favoriteResources;
    }

    /** @return the resources opened lately */
    public ResourceList getRecentResources() {
        return recentResources;
    }

    /** @return the resources of the workspace */
    public ResourceList getWorkspaceResources() {
        return workspaceResources;
    }

    /** @return the favorite locations of the resource browsers */
    public ResourceLocationList getFavoriteLocations() {
        return favoriteLocations;
    }

    /** @return the connections to orbit servers */
    public ServerConnectionList getServerConnections() {
        return serverConnections;
    }

    /** @return the connections to web (OGC) servers */
    public ServerConnectionList getWebServerConnections() {
        return webServerConnections;
    }

    // -----------------------------------------------------------------------------------------
    // Visibility of parts of the map
    // -----------------------------------------------------------------------------------------

    /** @return true while the dataset list (the browser of the datasets) shows */
    public boolean isBrowserVisible() {
        return dataSetListContainer.getComponent().isVisible();
    }

    /**
     * Show or hide the dataset list.
     *
     * @param visible true to show it
     */
    public void setBrowserVisible(boolean visible) {
        dataSetListContainer.getComponent().setVisible(visible);
    }

    /** @return true while the status bar of the map shows */
    public boolean isStatusVisible() {
        return viewStateWidget.getComponent().isVisible();
    }

    /**
     * Show or hide the status bar of the map; the choice is kept in the preferences.
     *
     * @param visible true to show it
     */
    public void setStatusVisible(boolean visible) {
        viewStateWidget.getComponent().setVisible(visible);
        widgetContainer2D.getComponent().revalidate();
        if (mainModule.getPreferences().getMapShowStatusBar() != visible) {
            mainModule.getPreferences().setMapShowStatusBar(visible);
            mainModule.getPreferences().savePreferences();
        }
    }

    /**
     * Hide a navigation button of the map; null shows them all again.
     *
     * @param name the button: "north", "hand", "up", "down", "left", "right", "zoomin" or
     *             "zoomout" (null for all)
     */
    public void setHiddenButton(String name) {
        navigationWidget.hideButton(name);
    }

    // -----------------------------------------------------------------------------------------
    // Refresh
    // -----------------------------------------------------------------------------------------

    /** Render the map mode shown again. */
    public void refreshView() {
        I_ViewportComponent component = getViewportComponent();
        if (component != null) {
            component.render(true);
        }
    }

    /** Render the 2D map again. */
    public void refreshViewport() {
        viewportComponent2D.render(true);
    }

    /** Render the viewers that are not shown (the 3D and GL viewers while the 2D map shows). */
    public void refreshSecondaryViewport() {
        I_ViewportComponent shown = getViewportComponent();
        for (Viewer viewer : new Viewer[] { viewer3D, viewerGL }) {
            if (viewer != null && viewer.getViewComponent() != shown) {
                viewer.getViewComponent().render(true);
            }
        }
    }

    /** Draw the dataset list and the map again. */
    public void redraw() {
        dataSetList.refreshDisplay();
        refreshView();
    }

    /** Build the dataset list again from the open datasets. */
    public void refreshDataSetList() {
        dataSetList.update();
        dataSetList.refreshStructure();
    }

    /**
     * Tell the extensions that use datasets of their own which of their datasets show: an
     * extension's dataset shows when its item in the dataset list is visible.
     */
    public void refreshDataSetInExtensions() {
        for (AppExtension extension : mainModule.listExtensions()) {
            if (!(extension instanceof UsesDataSets)) {
                continue;
            }
            UsesDataSets uses = (UsesDataSets) extension;
            for (int i = 0; i < dataSetList.size(); i++) {
                DataSetListItem item = dataSetList.get(i);
                String name = item.getDataSet().getDataSetName();
                if (uses.hasOpenedDataSet(name) && uses.isDataSetVisible(name) != item.isVisible()) {
                    uses.setDataSetVisible(name, item.isVisible());
                }
            }
        }
    }

    /** The map mode changed: the map canvas shown now gets the navigation buttons. */
    public void switchedMapCanvas() {
        WidgetContainer shown = desktop.getViewportWidgetContainer();
        if (shown != null && !shown.containsWidget(navigationWidget)) {
            for (WidgetContainer container : new WidgetContainer[] { widgetContainer2D,
                    desktop.getViewportWidgetContainer3D(), desktop.getViewportWidgetContainerGL() }) {
                if (container != null) {
                    container.removeWidget(navigationWidget);
                }
            }
            shown.addWidget(navigationWidget);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Datasets
    // -----------------------------------------------------------------------------------------

    /**
     * Open a file as if it was dropped on the map.
     *
     * @param file the file
     */
    public void dropFile(String file) {
        dragDropModule.dropOneFile(file);
    }

    /**
     * Save the changes of a dataset.
     *
     * @param dataSet the dataset
     * @throws Exception when saving fails
     */
    public void saveDataSet(I_DataSet dataSet) throws Exception {
        Message.print("ViewModule", "Saving dataset '" + dataSet.getDataSetName() + "'");
        dataSet.save();
        dataSetList.refreshDisplay();
    }

    /**
     * Close a dataset.
     *
     * @param dataSet the dataset
     * @throws Exception when closing fails
     */
    public void closeDataSet(I_DataSet dataSet) throws Exception {
        Message.print("ViewModule", "Closing dataset '" + dataSet.getDataSetName() + "'");
        orbitClient.closeDataSet(dataSet.getDataSetName());
        dataSetList.update();
        refreshView();
    }

    /**
     * Close the dataset selected in the dataset list (nothing when none is selected).
     *
     * @throws Exception when closing fails
     */
    public void closeSelectedDataSet() throws Exception {
        DataSetListItem item = dataSetList.getSelected();
        if (item != null && item.getDataSet() != null) {
            closeDataSet(item.getDataSet());
        }
    }

    /**
     * Close every open dataset.
     *
     * @throws Exception when closing one fails (the ones before it are closed)
     */
    public void closeAllDataSets() throws Exception {
        /* The selection lets go of its objects first: the dataset list's listeners read it while the datasets close. */
        desktop.getSelectionManager().getSelectedObjects().clear();
        for (I_DataSet dataSet : orbitClient.listDataSets()) {
            orbitClient.closeDataSet(dataSet.getDataSetName());
        }
        dataSetList.update();
        refreshView();
    }

    /**
     * Give the selected dataset the CRS of the map: its description takes the CRS of the 2D map
     * and its resource descriptor is written again. The coordinates are not changed.
     *
     * @throws Exception when the description cannot be written
     */
    public void convertDataSetToViewCRS() throws Exception {
        DataSetListItem item = dataSetList.getSelected();
        String viewCRS = getViewport().getViewDefinition().getCRS();
        if (item == null || item.getDataSet() == null || viewCRS == null) {
            Message.printWarning("ViewModule", "No selected dataset or no map CRS");
            return;
        }
        I_DataSet dataSet = item.getDataSet();
        DataSetDescription description = dataSet.getDataSetDescription();
        description.setCRS(viewCRS);
        dataSet.setDataSetDescription(description);
        ResourceDescriptor.writeFile(dataSet.getDataSetName(), dataSet.getDataSetDescription(), dataSet.getModelDefinitions());
        Message.print("ViewModule", "Dataset '" + dataSet.getDataSetName() + "' has CRS " + viewCRS);
        refreshView();
    }

    /**
     * Give the map the CRS of the selected dataset and show the dataset.
     *
     * @throws Exception when the description of the dataset cannot be read
     */
    public void convertDataSetToDataSetCRS() throws Exception {
        DataSetListItem item = dataSetList.getSelected();
        if (item == null || item.getDataSet() == null) {
            Message.printWarning("ViewModule", "No selected dataset");
            return;
        }
        String crs = item.getDataSet().getDataSetDescription().getCRS();
        if (crs == null) {
            Message.printWarning("ViewModule", "The selected dataset has no CRS");
            return;
        }
        ViewDefinition view = getViewport().getViewDefinition();
        view.setCRS(crs);
        getViewport().setViewDefinition(view);
        StandardFunctionGroup standard = (StandardFunctionGroup) desktop.getViewportFunctionManager2D()
                .findFunctionGroup(StandardFunctionGroup.class.getSimpleName());
        standard.getZoomDataSetFunction().getAction().doAction();
        Message.print("ViewModule", "The map has CRS " + crs);
    }

    // -----------------------------------------------------------------------------------------
    // Orbit client listener
    // -----------------------------------------------------------------------------------------

    /**
     * A dataset was opened: it is added to the resources opened lately, and the first dataset
     * opened in an empty map gives the map its view.
     */
    @Override
    public void openedDataSet(I_DataSet dataSet) {
        recentResources.add(new Resource(dataSet.getDataSetName()));
        if (!getViewport().getViewDefinition().hasSystemArea()) {
            try {
                showFirstBounds(dataSet.getDataSetName(), dataSet.getDataSetDescription().getCRS(), dataSet.getBounds());
            } catch (Exception e) {
                Message.printError("ViewModule", e, "Unable to show dataset '" + dataSet.getDataSetName() + "' on the map");
            }
        }
    }

    /**
     * Give the map the view of a dataset that was opened before the map had its size.
     *
     * @param dataSet the dataset
     */
    void showDataSet(I_DataSet dataSet) {
        try {
            showFirstBounds(dataSet.getDataSetName(), dataSet.getDataSetDescription().getCRS(), dataSet.getBounds());
        } catch (Exception e) {
            Message.printError("ViewModule", e, "Unable to show dataset '" + dataSet.getDataSetName() + "' on the map");
        }
    }

    /**
     * Give an empty map the view of a dataset: the CRS of the map follows the preference (the
     * default CRS when it is kept or locked, else the CRS of the dataset) and the map shows the
     * bounds of the dataset.
     */
    private void showFirstBounds(String dataSetName, String dataSetCRS, SpatialBounds bounds) {
        try {
            String crs = dataSetCRS;
            String behavior = PreferenceManager.getMapCRSBehavior();
            String defaultCRS = PreferenceManager.getDefaultCRS();
            if (defaultCRS != null && (PreferenceManager.MapCRSBehavior_ProtectDefaultCRS.equals(behavior)
                    || PreferenceManager.MapCRSBehavior_LockDefaultCRS.equals(behavior))) {
                crs = defaultCRS;
            }
            ViewDefinition view = getViewport().getViewDefinition();
            if (crs != null) {
                view.setCRS(crs);
                getViewport().setViewDefinition(view);
            }
            if (bounds != null && !bounds.isInvalid()) {
                ZoomBoundsAction.doTopWithBoundsMap2D(viewportComponent2D, new CRSSpatialBounds(dataSetCRS, bounds.copy()));
                Message.print("ViewModule", "The map shows '" + dataSetName + "' (CRS " + view.getCRS() + ")");
            }
        } catch (Exception e) {
            Message.printError("ViewModule", e, "Unable to show dataset '" + dataSetName + "' on the map");
        }
    }

    /** A dataset is about to close: its objects leave the selection, whose listeners read them. */
    @Override
    public void closingDataSet(I_DataSet dataSet) {
        ObjectList selection = desktop.getSelectionManager().getSelectedObjects();
        if (selection.listDataSet(dataSet.getDataSetName()).length > 0) {
            selection.removeDataSet(dataSet.getDataSetName());
        }
    }

    /**
     * Close the orbit client (the datasets and viewports with it).
     */
    void close() {
        try {
            orbitClient.close();
        } catch (Exception e) {
            Message.printError("ViewModule", e, "Error while closing the orbit client");
        }
    }

    /**
     * Keeps the layers of the GL viewer in step with the GL datasets of the list: the driver of a
     * GL dataset creates its view when the dataset opens, its layers show as its item does, and
     * they are dropped when the dataset closes.
     */
    private final class GLLayers extends AbstractDataSetListListener {

        /** Create the views of new GL datasets, drop those of closed ones and draw the viewer again. */
        private void refreshViews() {
            if (viewerGL == null) {
                return;
            }
            /* The GL datasets of the list, with their visibility. */
            Map<DataSetGL, Boolean> open = new HashMap<DataSetGL, Boolean>();
            for (int i = 0; i < dataSetList.size(); i++) {
                DataSetItem item = dataSetList.get(i);
                if (item.hasGLDataSets()) {
                    for (DataSetGL dataSet : item.getDataSetsGL()) {
                        open.put(dataSet, item.isVisible());
                    }
                }
            }
            ViewLayerList layerList = viewerGL.getViewLayerList();
            boolean drawn = !glViews.isEmpty();
            /* The views of closed datasets are dropped. */
            for (Iterator<Map.Entry<DataSetGL, DataSetViewGL>> it = glViews.entrySet().iterator(); it.hasNext();) {
                Map.Entry<DataSetGL, DataSetViewGL> entry = it.next();
                if (!open.containsKey(entry.getKey())) {
                    layerList.removeLayers(entry.getValue().listLayers());
                    /* The layers free their graphics resources in the graphics they were drawn with. */
                    GLGraphics graphics = viewerGL.getViewRenderManager().getLastFrameGL();
                    for (ViewLayer layer : entry.getValue().listLayers()) {
                        layer.close(graphics);
                    }
                    it.remove();
                    Message.print("ViewModule", "Dropped the GL view of '" + entry.getKey().getFileName() + "'");
                }
            }
            /* New datasets get the view of their driver; a dataset no driver shows gets an empty one. */
            for (Map.Entry<DataSetGL, Boolean> entry : open.entrySet()) {
                DataSetGL dataSet = entry.getKey();
                DataSetViewGL view = glViews.get(dataSet);
                if (view == null) {
                    try {
                        view = DriverFactoryGL.createView(dataSet, viewerGL);
                    } catch (Exception e) {
                        Message.printError("ViewModule", e, "Unable to create the GL view of '" + dataSet.getFileName() + "'");
                    }
                    if (view == null) {
                        view = new DataSetViewGL(dataSet, viewerGL);
                    }
                    glViews.put(dataSet, view);
                    layerList.addLayers(view.listLayers());
                    /* The placeholder of a GL dataset has no bounds: its layers give an empty 2D map its area. */
                    for (ViewLayer layer : view.listLayers()) {
                        CRSSpatialBounds bounds = layer.getDataBounds();
                        if (bounds != null && !getViewport().getViewDefinition().hasSystemArea()) {
                            showFirstBounds(dataSet.getFileName(), bounds.getCRS(), bounds.getBounds());
                        }
                    }
                    Message.print("ViewModule", "Created the GL view of '" + dataSet.getFileName() + "' ("
                            + view.listLayers().size() + " layers)");
                }
                for (ViewLayer layer : view.listLayers()) {
                    layer.setVisible(entry.getValue());
                }
            }
            if (!glViews.isEmpty() || drawn) {
                viewerGL.getViewComponent().render(true);
            }
        }

        @Override
        public void changedItems(DataSetList list) {
            refreshViews();
        }

        @Override
        public void changedItem(DataSetList list, int which, DataSetListItem item) {
            refreshViews();
        }
    }

    /**
     * Keeps the layers of the 2D map in step with the dataset list: any change of the items, of
     * their order or of the selection (the solo view draws the selected dataset) gives the map new
     * layers. A dataset saved from the list is saved.
     */
    private final class MapLayers extends AbstractDataSetListListener {

        /** Give the map the layers of the list and draw it again. */
        private void refreshLayers() {
            I_Viewport viewport = getViewport();
            viewport.setLayerList(dataSetList.createLayerList(viewport.getViewDefinition()));
            viewportComponent2D.render(true);
        }

        @Override
        public void changedItems(DataSetList list) {
            refreshLayers();
        }

        @Override
        public void changedItem(DataSetList list, int which, DataSetListItem item) {
            refreshLayers();
        }

        @Override
        public void changedSelectedItem(DataSetList list, DataSetListItem newItem) {
            refreshLayers();
        }

        @Override
        public void changedPrimaryItem(DataSetList list, DataSetListItem newPrimary) {
            refreshLayers();
        }

        @Override
        public void moved(DataSetList list, DataSetListItem item) {
            refreshLayers();
        }

        @Override
        public void save(DataSetList list, DataSetListItem item) {
            try {
                saveDataSet(item.getDataSet());
            } catch (Exception e) {
                Message.printError("ViewModule", e, "Unable to save dataset '" + item.getDataSetName() + "'");
            }
        }
    }

    /** Shows the object inspector when objects are selected, as the preference "Popup on Selection" asks. */
    private final class InspectorPopup implements SelectFunctionListener {

        @Override
        public void selectedObjects(ObjectWrapper[] objects, boolean addToSelection, boolean toggleSelection) {
            if (objects.length > 0 && mainModule.getPreferences().getSelectionObjectInspectorPopupOnSelection()
                    && mainModule.getWorkspace() != null) {
                mainModule.getWorkspace().setVisibility("torvibex_objectinspector", true);
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Navigation buttons of the map
    // -----------------------------------------------------------------------------------------

    /**
     * The navigation buttons at the top of the map: north up, pan tool, pan up, down, left and
     * right, zoom in and out. Each can be hidden by name.
     */
    private final class NavigationWidget implements I_ViewportWidget, ActionListener {

        private final JPanel panel;
        private final Map<String, JButton> buttons = new LinkedHashMap<String, JButton>();

        NavigationWidget() {
            panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
            panel.setOpaque(false);
            add("north", "N", "Orientate the map to the north");
            add("hand", "Pan", "Pan the map with the mouse");
            add("up", "\u2191", "Pan up");
            add("down", "\u2193", "Pan down");
            add("left", "\u2190", "Pan left");
            add("right", "\u2192", "Pan right");
            add("zoomin", "+", "Zoom in");
            add("zoomout", "\u2212", "Zoom out");
        }

        private void add(String name, String text, String toolTip) {
            JButton button = OrbitComponents.createButton(Settings.getLanguage("torvibex.map.navigation." + name, text));
            button.setToolTipText(Settings.getLanguage("torvibex.map.navigation." + name + ".tooltip", toolTip));
            button.setActionCommand(name);
            button.addActionListener(this);
            buttons.put(name, button);
            panel.add(button);
        }

        /** Hide a button by name, or show all for null. */
        void hideButton(String name) {
            for (Map.Entry<String, JButton> entry : buttons.entrySet()) {
                if (name == null) {
                    entry.getValue().setVisible(true);
                } else if (entry.getKey().equals(name)) {
                    entry.getValue().setVisible(false);
                }
            }
            panel.revalidate();
        }

        @Override
        public JComponent getComponent() {
            return panel;
        }

        @Override
        public WidgetPlacement getDefaultPosition() {
            return new WidgetPlacement(WidgetPlacement.TOP, 0, false);
        }

        @Override
        public void setContainer(WidgetContainer container) {
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            String name = event.getActionCommand();
            StandardFunctionGroup standard = desktop.getStandardFunctionGroup();
            I_Viewport viewport = getViewportComponent().getViewport();
            try {
                if (standard != null && name.equals("hand")) {
                    desktop.getViewportFunctionManager().setActiveFunction(standard.getPanFunction());
                } else if (standard != null && name.equals("up")) {
                    standard.getPanFunction().panUp();
                } else if (standard != null && name.equals("down")) {
                    standard.getPanFunction().panDown();
                } else if (standard != null && name.equals("left")) {
                    standard.getPanFunction().panLeft();
                } else if (standard != null && name.equals("right")) {
                    standard.getPanFunction().panRight();
                } else if (getViewportComponent() instanceof ViewerComponent && name.startsWith("zoom")) {
                    /* The 3D and GL viewers have no scale: they zoom at the view center as their wheel does, once they show a view. */
                    if (((ViewerComponent) getViewportComponent()).getDisplayViewProjection() == null) {
                        return;
                    }
                    GestureZoomWheel.zoom(((ViewerComponent) getViewportComponent()).getMapViewer(),
                            name.equals("zoomin") ? GestureZoomWheel.DEFAULT_STEPS : -GestureZoomWheel.DEFAULT_STEPS, true);
                } else if (viewport != null) {
                    /* North, zoom in and zoom out change the view definition. */
                    ViewDefinition view = viewport.getViewDefinition();
                    if (!view.hasSystemArea()) {
                        return;
                    }
                    if (name.equals("north")) {
                        view.setOrientation(ViewDefinition.ORIENTATION_TOP);
                    } else if (name.equals("zoomin")) {
                        view.setScale(view.getScale() * 2.0);
                    } else if (name.equals("zoomout")) {
                        view.setScale(view.getScale() / 2.0);
                    }
                    viewport.setViewDefinition(view);
                    getViewportComponent().render(true);
                }
            } catch (Exception e) {
                Message.printError("ViewModule", e, "Error while navigating the map (" + name + ")");
            }
        }
    }
}
