package com.torvibex.app.torvibex.application;

import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.torvibex.preferencepanel.PreferencesView;
import com.torvibex.app.torvibex.sidebar.ToolsOtherContext;
import com.torvibex.app.torvibex.tool.create.database_connection.DatabaseConnectionWizard;
import com.torvibex.app.torvibex.tool.create.database_resource.DatabaseResourceWizard;
import com.torvibex.app.torvibex.tool.create.web_connection.WebConnectionWizard;
import com.torvibex.app.torvibex.tool.geocode.GeocodeWizard;
import com.torvibex.app.torvibex.tool.image.MakeLegendDisplayImage;
import com.torvibex.app.torvibex.tool.image.MakeSymbolLibraryImage;
import com.torvibex.app.torvibex.ui.DataSetListToolBar;
import com.torvibex.app.torvibex.ui.DataSetPopup;
import com.torvibex.app.torvibex.util.DataFile;
import com.torvibex.app.torvibex.util.DataStore;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.app.torvibex.util.OpenMappingManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.about.AboutWindow;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UIManager;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.datasetproperties.create.CreateWizard;
import com.torvibex.orbitx.uif.datasetproperties.create.symbol.SymbolWizard;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.mapping.ThemeInventoryManager;
import com.torvibex.orbitx.uif.objectfinder.ObjectFinderWindow;
import com.torvibex.orbitx.uif.querybuilder.QueryBuilderWindow;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.InputDialog;
import com.torvibex.orbitx.uif.util.MoveToCoordinatePanel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.WindowPlacementManager;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.orbitx.uif.viewport.standard.CopyViewFunction;
import com.torvibex.orbitx.uif.viewport.standard.ExportViewFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.wizard2.WizardDialog;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;

/**
 * This is the single handler for the application's tool actions, and it also implements the
 * listener roles declared here.
 */
public final class ActionCenter implements ToolsOtherContext,
        EventManager.Listener,
        LayerUseContext, I_DataSetListener, ViewportListener, DataSetEditor.Holder,
        UndoManager.Listener,
        DataSetPropertiesView.Listener,
        ButtonWindow.ButtonListener,
        ISliceViewExport,
        ToolAction.Listener {

    private MainModule mainModule;
    private ViewportFunctionManager viewportFunctionManager;
    private StandardFunctionGroup standardFunctionGroup;
    /**
     * Each field is compared by identity in actionPerformed, so the instance registered with the
     * UI must be the one stored here.
     */
    private ToolAction closeApplicationAction, logoutAction, saveWindowPlacementsAction, loadPositionsAction,
            resetWorkspaceAction, openWorkspaceAction, newWorkspaceAction, saveWorkspaceAction, closeDetailsAction,
            viewportRefreshAction, viewportSecondaryAction, undoAction, redoAction, printAction, objectFinderAction,
            queryBuilderAction, preferencesAction, startupPreferencesAction, showDataSetListAction,
            addResource, createAssetResourceAction, createGenericVectorDatabaseAction,
            createGenericVectorFileAction, createMappingResourceAction, connectGenericWebFileAction, connectGenericVectorDatabaseAction,
            addMappingResourcesAction, datasetPropertiesAction, datasetLabelsAction, datasetChartsAction, datasetLegendAction,
            datasetInspectAction, datasetMetadataAction, datasetTableViewAction, datasetStructureAction,
            geocodeWizardAction, symbolWizardAction, enterOrigin, defineDataSetCRS, refresh, panLeft, panRight,
            panUp, panDown, backgroundColor, mapMode2dAction, mapMode3dAction, mapModeGlAction,
            mapModePrintAction, dataSetListHide, dataSetListShow, windowUiLayoutModeAction,
            openMap2DHere, openMap3DHere, openMapGLHere, openGoogleMaps, openOpenStreetMap, openGoogleEarth, openGoogleEarthPro,
            catalogAddAction, catalogRemoveAction, catalogRefreshAction,
            catalogOpenAction, closeDataSetAction, saveDataSetAction, exportDataSet, exportThemeAction, refreshDataSetListAction,
            closeAllDataSets, toggleLegendDisplayAction, updateAction, toggleBrowserAction, soloSafeAction,
            setLargestScaleAction, setSmallestScaleAction, resetScaleLimitsAction, convertToViewCrsAction,
            convertToDataSetCrsAction, transformToViewCrsAction,
            addDatasetToCatalogAction, openThemeAction, importAsAssetAction, insertToAssetAction,
            setAllLegendDisplaysVisible, hideAllLegendDisplaysAction, setAllDataSetsVisible, setAllDataSetsInvisible,
            addDataSetListView, removeDataSetListView, renameDataSetListView, moveDatasetFirst, moveDatasetLast,
            moveDatasetUp, moveDatasetDown, moveSelectionUpAction, moveSelectionDownAction, activatePan,
            // Tools Other
            convertToolAction, optimizeTool,
            makeSymbolLibraryImageAction, makeLegendDisplayImageAction,
            // Side bars
            measureSidebarAction, showLibrarySidebarAction, showToolsSidebarAction, defaultExtensionsAction,
            manageExtensionsAction, extractExtensionsAction, objectInspectorAction, preferencesPanelAction,
            autoFoldingAction, statusBarAction, viewingWindowAction, localHelpAction, showClientAction,
            websiteAction, onlineHelpAction, importUploadAction, importLocalAction, licenseAction, legalFileAction,
            aboutAction, logFileAction, fullLayoutAction, dockingLayoutAction, exportViewAction, copyViewAction,
            zoomToDataSetExtentAction;

    // Others
    private MoveToCoordinatePanel coordinatePanel;
    /**
     * componentWindow holds the coordinate dialog. dataSetPropertiesWindow hosts
     * dataSetPropertiesView.
     */
    private ComponentWindow componentWindow, dataSetPropertiesWindow;
    private DataSetPropertiesView dataSetPropertiesView;

    private AboutWindow aboutWindow;
    private ObjectFinderWindow objectFinderWindow;
    private QueryBuilderWindow queryBuilderWindow;
    /**
     * These wizard dialogs stay null until their first use and are then kept for reuse.
     */
    private WizardDialog<SymbolWizard> symbolWizardDialog;
    private WizardDialog<DatabaseResourceWizard> resourceWizardDialog;
    private WizardDialog<CreateWizard> createWizardDialog;
    private WizardDialog<WebConnectionWizard> webConnectionWizardDialog;
    private WizardDialog<DatabaseConnectionWizard> databaseConnectionWizardDialog;
    private WizardDialog<GeocodeWizard> geocodeWizardDialog;
    private DataSetListToolBar dataSetListToolBar;

    private DataSetPopup dataSetPopup;
    private MakeSymbolLibraryImage makeSymbolLibraryImage;
    /**
     * This is created together with makeSymbolLibraryImage.
     */
    private ComponentWindow thirdComponentWindow;
    private MakeLegendDisplayImage makeLegendDisplayImage;
    /**
     * This is created together with makeLegendDisplayImage.
     */
    private ComponentWindow fourthComponentWindow;
    

    /**
     * Actions are told apart by reference against the fields below, and only the first matching
     * branch runs. An early return skips everything after it.
     */
    public final void actionPerformed(ToolAction tool) {
        try {
            // This is fetched before dispatch because the pan branches use it. It is evaluated for
            // every action, so a failure here sends any action to the catch.
            StandardFunctionGroup standardFunctions = getDesktop().getStandardFunctionGroup();

            // Workspace
            if (tool == resetWorkspaceAction) this.mainModule.resetWorkspace();
            else if (tool == this.newWorkspaceAction) this.mainModule.newWorkspace();
            else if (tool == saveWorkspaceAction) this.mainModule.saveWorkspace();
            else if (tool == this.openWorkspaceAction) {
                MainModule module = this.mainModule;
                // The extension array and the description array are paired by index.
                String fileName = FileSelection.selectReadFile(null, module.getFrame(), null, new String[] { "ogw", "oew" },
                        new String[] { "Orbit GIS Workspace", "Orbit Explorer Workspace" });
                // Layout and extensions are applied only when a file was chosen and the workspace
                // actually opened.
                if (fileName != null && module.openWorkspace(fileName)) {
                    module.setDiplayLayoutAndExtensionsAfterLoadingWorkspace();
                }
            }
            else if (tool == viewportRefreshAction) this.getViewModule().refreshViewport();
            else if (tool == this.viewportSecondaryAction) this.getViewModule().refreshSecondaryViewport();
            else if (tool == closeDetailsAction) {
                // The properties window is hidden only once the properties view has been created.
                if (this.dataSetPropertiesView != null) this.dataSetPropertiesWindow.getWindow().setVisible(false);
                if (this.getDesktop().getDetailComponent() != null) this.getDesktop().getDetailComponent().clear();
                // Clearing the detail component comes before the workspace reset.
                this.mainModule.resetWorkspace();
            }
            // Browse. Add a new resource (dataset) to the environment
            else if (tool == this.addResource) {
                String selectionTitle = Settings.getLanguage("actioncenter.browse.add_resource.title", "Add Resource");
                String fileName = FileSelection.selectReadFile(selectionTitle, this.mainModule.getFrame(), null, null);
                if (fileName == null) return;
                this.mainModule.getViewModule().dropFile(fileName);
            }
            // Add Resource. Start the catalog resource wizard for creating a new or adding an existing database resource
            else if (tool == this.createGenericVectorDatabaseAction) {
                // Create the wizard if it isn't already initialized
                if (this.resourceWizardDialog == null) {
                    // Each wizard dialog is built once and then reused. Only its first use pays
                    // for construction and centering.
                    DatabaseResourceWizard wizard = new DatabaseResourceWizard(this.getOrbitClient2(),
                            this.getViewModule().getDataSetList(), this.getDesktop(), this.datasetPropertiesAction);
                    this.resourceWizardDialog = new WizardDialog<DatabaseResourceWizard>(this.mainModule.getFrame(), wizard);
                    // The wizard's parent component is the dialog window, so this must follow
                    // creation of the dialog.
                    wizard.setParentComponent(resourceWizardDialog.getWindow());
                    Components.centerOn(this.mainModule.getFrame(), this.resourceWizardDialog.getWindow());
                }
                // Open the wizard window and start the wizard
                this.resourceWizardDialog.show();
                // start() runs on every invocation, not only after construction, so each use
                // begins a new run of the wizard.
                this.resourceWizardDialog.getWizard().start();
                // Action states are refreshed after the wizard opens.
                this.update();
            }
            // Add Resource. Start the wizard for creating a new file resource
            else if (tool == this.createGenericVectorFileAction) {
                // Create the wizard if it isn't already initialized
                if (this.createWizardDialog == null) {
                    CreateWizard wizard = new CreateWizard(this.getOrbitClient2(),
                            this.getViewModule().getDataSetList(), this.getDesktop(), this.datasetPropertiesAction);
                    this.createWizardDialog = new WizardDialog<CreateWizard>(this.mainModule.getFrame(), wizard);
                    wizard.setParentComponent(createWizardDialog.getWindow());
                    Components.centerOn(this.mainModule.getFrame(), this.createWizardDialog.getWindow());
                }
                // Open the wizard window and start the wizard
                this.createWizardDialog.show();
                this.createWizardDialog.getWizard().start();
                this.update();
            }
            
            else if (tool == this.createMappingResourceAction) {
                MappingManager mappingManager = this.getViewModule().getDesktop().getMappingManager();
                mappingManager.showWizardCreateMappingResource();
            }            
            else if (tool == this.addMappingResourcesAction) {
                MappingManager mappingManager = this.getViewModule().getDesktop().getMappingManager();
                mappingManager.showWizardAddMappingResources();
            }     
            
            // Start the web connection wizard
            else if (tool == this.connectGenericWebFileAction) {
                // Create the wizard if it isn't already initialized
                if (this.webConnectionWizardDialog == null) {
                    WebConnectionWizard wizard = new WebConnectionWizard(this.getOrbitClient2(),
                            this.getViewModule().getDataSetList(), this.getDesktop(), this.datasetPropertiesAction);
                    this.webConnectionWizardDialog = new WizardDialog<WebConnectionWizard>(this.mainModule.getFrame(), wizard);
                    wizard.setParentComponent(webConnectionWizardDialog.getWindow());
                    Components.centerOn(this.mainModule.getFrame(), this.webConnectionWizardDialog.getWindow());
                }
                // Open the wizard window and start the wizard
                this.webConnectionWizardDialog.show();
                this.webConnectionWizardDialog.getWizard().start();
                this.update();
            }
            // Start the database connection wizard
            else if (tool == this.connectGenericVectorDatabaseAction) {
                // Create the wizard if it isn't already initialized
                if (this.databaseConnectionWizardDialog == null) {
                    DatabaseConnectionWizard wizard = new DatabaseConnectionWizard(this.getOrbitClient2(),
                            this.getViewModule().getDataSetList(), this.getDesktop(), this.datasetPropertiesAction);
                    this.databaseConnectionWizardDialog = new WizardDialog<DatabaseConnectionWizard>(this.mainModule.getFrame(), wizard);
                    wizard.setParentComponent(databaseConnectionWizardDialog.getWindow());
                    Components.centerOn(this.mainModule.getFrame(), this.databaseConnectionWizardDialog.getWindow());
                }
                // Open the wizard window and start the wizard
                this.databaseConnectionWizardDialog.show();
                this.databaseConnectionWizardDialog.getWizard().start();
                this.update();
            }
            // Toggle the library side bar
            else if (tool == this.showLibrarySidebarAction) {
                // The mode is compared by reference. This matches only when it was stored from the
                // same interned literal, as the setter call below does.
                boolean open = (this.getWorkspace().getSideBarMode() == "SidebarLibrary");
                // This is a toggle. If the library bar is already the mode, null closes the side
                // bar; otherwise this bar replaces whatever mode was active.
                this.getWorkspace().setSideBarMode(open ? null : "SidebarLibrary");
                this.getWorkspace().updateSideBar("library", false);
            }
            // Toggle the tools side bar
            else if (tool == this.showToolsSidebarAction) {
                boolean open = (this.getWorkspace().getSideBarMode() == "SidebarTools");
                this.getWorkspace().setSideBarMode(open ? null : "SidebarTools");
                this.getWorkspace().updateSideBar("tools", false);
            }
            else if (tool == this.defaultExtensionsAction) {
                // The three extension panels share the single SidebarExtensions mode. The key
                // passed to updateSideBar selects which panel is shown.
                if (this.getMainToolBar().extensionToggleSelected("default"))
                    this.getWorkspace().setSideBarMode(null);
                else
                    this.getWorkspace().setSideBarMode("SidebarExtensions");
                this.getWorkspace().updateSideBar("default", false);
            }
            else if (tool == this.manageExtensionsAction) {
                if (this.getMainToolBar().extensionToggleSelected("manage"))
                    this.getWorkspace().setSideBarMode(null);
                else
                    this.getWorkspace().setSideBarMode("SidebarExtensions");
                this.getWorkspace().updateSideBar("manage", false);
            }
            else if (tool == this.extractExtensionsAction) {
                if (this.getMainToolBar().extensionToggleSelected("extract"))
                    this.getWorkspace().setSideBarMode(null);
                else
                    this.getWorkspace().setSideBarMode("SidebarExtensions");
                this.getWorkspace().updateSideBar("extract", false);
            }
            // Toggle the measure side bar
            else if (tool == this.measureSidebarAction) {
                boolean open = (this.getWorkspace().getSideBarMode() == "SidebarMeasure");
                this.getWorkspace().setSideBarMode(open ? null : "SidebarMeasure");
                this.getWorkspace().updateSideBar("measure", false);
            }
            // Open the object inspector
            else if (tool == this.objectInspectorAction) {
                this.getWorkspace().setVisibility("torvibex_objectinspector", true);
            }
            // Open the properties for the datasetlist panel
            else if (tool == this.preferencesPanelAction) {
                PreferencesView view = getPreferencesWindow(false).getView();
                view.showPanelDataSetList();
            }
            // Close the selected dataset
            else if (tool == this.catalogAddAction
                    || tool == this.catalogRemoveAction
                    || tool == this.catalogRefreshAction
                    || tool == this.catalogOpenAction) {
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) return;
                // A non-null mapping type means the dataset belongs to a mapping run. The whole
                // run of that type is closed through the mapping manager, and closeSelectedDataSet
                // is never reached.
                String catalogType = MappingManager.getMappingType(this.getDesktop(), dataSet.getDataSetName());
                if (catalogType != null) {
                    MappingManager mappingManager = this.getViewModule().getDesktop().getMappingManager();
                    mappingManager.closeRunOfCertainMappingType(catalogType);
                    return;
                }
                // Themes and asset resources may refuse to be closed
                DataSetList datasetList = getDesktop().getDataSetList();
                // find may return null. In that case neither the theme check nor the asset check
                // applies, and the dataset is closed directly.
                DataSetItem dataSetItem = datasetList.find(dataSet);

                if (dataSetItem != null && dataSetItem.isThemeItem()) {
                    ThemeInventoryManager themeBrowserManager = this.getViewModule().getDesktop().getThemeInventoryManager();
                    // A theme that its manager refuses to close stays open, and the action ends
                    // silently.
                    if (!themeBrowserManager.canCloseTheme())
                        return;
                }
                if (dataSetItem != null && dataSetItem.isAssetItem()) {
                    AssetInventoryManager assetBrowserManager = this.getViewModule().getDesktop().getAssetInventoryManager();
                    if (!assetBrowserManager.canCloseAssetResource(dataSet.getDataSetName(), true))
                        return;
                }
                // close
                getViewModule().closeSelectedDataSet();
            }
            else if (tool == this.closeDataSetAction) {
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) return;
                getViewModule().closeDataSet(dataSet);
            }
            else if (tool == this.saveDataSetAction) {
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) return;

                Message.print("ActionCenter", "Saving current dataset '" + dataSet.getDataSetName() + "'");
                getViewModule().saveDataSet(dataSet);
            }
            else if (tool == this.exportDataSet) {
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) {
                    Message.print("ActionCenter", "No current dataset selected");
                    return;
                }

                String fileName = dataSet.getDataSetName();
                Message.print("ActionCenter", "Exporting current dataset '" + fileName + "'");

                // The tools panel is made visible before it is filled, so the chosen tool item has
                // a visible host.
                boolean toolsVisible = this.getWorkspace().getVisibility("torvibex_tools");
                if (!toolsVisible)
                    this.getWorkspace().setVisibility("torvibex_tools", true);
                
                // Export is routed by data kind. Point clouds and plain vector data go to the
                // convert tool, meshes go to the optimize tool, and image datasets go to the
                // convert tool as images.
                boolean vectorData = !ResourceUtils.isImageDataSet(dataSet);
                Message.print("ActionCenter", "Active non-image dataset : " + vectorData);

                if (vectorData) {
                    if (ResourceUtils.isPointCloudDataSet(dataSet)) {
                        
                        getToolsOther().setItem(this.convertToolAction);
                        getToolsOther().setConvertPointCloudDataSet(dataSet, null, null);
                        
                        this.navigateToTools();
                    }
                    else if (ResourceUtils.isMeshDataSet(dataSet)) {
                        
                        // Mesh dataset names can end in a placeholder. It is replaced so that the
                        // optimize tool receives a usable source file name.
                        if (GLUtils.endsWithPlaceholder(fileName))
                            fileName = GLUtils.replacePlaceHolder(fileName);

                        getToolsOther().setItem(this.optimizeTool);
                        getToolsOther().setOptimizeMeshSourceFile(fileName);
                        
                        this.navigateToTools();
                    }
                    else {
                        
                        getToolsOther().setItem(this.convertToolAction);
                        getToolsOther().setConvertVectorDataDataSet(dataSet);
                        
                        this.navigateToTools();
                    }
                    
                }
                else {
                    getToolsOther().setItem(this.convertToolAction);
                    getToolsOther().setConvertImageDataSet(dataSet);
                    
                    this.navigateToTools();
                }
                return;
            }
            else if (tool == this.exportThemeAction) {
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) {
                    Message.print("ActionCenter", "No current theme selected");
                    return;
                }
                // This looks the item up by name, whereas the catalog branch above looks it up by
                // the dataset object.
                DataSetItem dataSetItem = this.getDesktop().getDataSetList().find(dataSet.getDataSetName());
                // Only theme items open the export wizard; any other selection ends the action
                // without a message.
                if (dataSetItem != null && dataSetItem.isThemeItem()) {
                    ThemeInventoryManager themeBrowserManager = this.getViewModule().getDesktop().getThemeInventoryManager();
                    themeBrowserManager.openExportThemeWizard(dataSet.getDataSetName());
                }
                return;
            }
            else if (tool == this.refreshDataSetListAction) {
                getViewModule().refreshDataSetList();
                getViewModule().getDataSetList().refreshDisplay();
            }
            else if (tool == this.closeAllDataSets) {
                this.getViewModule().closeAllDataSets();
            }
            else if (tool == this.setAllLegendDisplaysVisible) {
                this.setAllLegendsVisibleOrCollapsed(true);
            }
            else if (tool == this.hideAllLegendDisplaysAction) {
                this.setAllLegendsVisibleOrCollapsed(false);
            }
            else if (tool == this.setAllDataSetsVisible) {
                this.setVisibleAllDataSets(true);
            }
            else if (tool == this.setAllDataSetsInvisible) {
                this.setVisibleAllDataSets(false);
            }
            else if (tool == this.autoFoldingAction) {
                boolean autoFolding = this.dataSetListToolBar.useAutoFolding();
                this.getViewModule().getDataSetList().setUseAutoFolding(autoFolding);
            }
            else if (tool == this.addDataSetListView) {
                DataSetListContainer dataSetListContainer = this.getViewModule().getDataSetListViewContainer();
                // Every added list starts with the name "List"; the rename action changes it
                // afterwards.
                dataSetListContainer.addList("List", false);
                // Removing lists is enabled once a list has been added.
                this.removeDataSetListView.setEnabled(true);
            }
            // Remove selected list
            else if (tool == this.removeDataSetListView) {
                DataSetListContainer dataSetListContainer = this.getViewModule().getDataSetListViewContainer();
                // getSelectedList() is dereferenced directly, so a list must be selected.
                dataSetListContainer.removeList(dataSetListContainer.getSelectedList().getName());
            }
            // Rename selected list
            else if (tool == this.renameDataSetListView) {
                final DataSetListContainer container = this.getViewModule().getDataSetListViewContainer();
                String name = container.getSelectedList().getName();
                InputDialog.InputValidator inputValidator = new InputDialog.InputValidator() {
                    @Override
                    public boolean validateInput(Object object) {
                        // Null and any name already in use are rejected. Re-entering the current
                        // name is therefore rejected as well: with a list named "List", typing
                        // "List" fails.
                        if (object == null) return false;
                        if (container.findListByName(object.toString()) == null) return true;
                        return false;
                    }

                    @Override
                    public String getStandardExplanation() {
                        return Settings.getLanguage("action.datasetlist.rename.dialog.invalid", "A DataSet List with that name already exists,\nplease try another name.");
                    }
                
                };

                // A null result means the dialog was cancelled, and the list keeps its name.
                String newName = (String)InputDialog.showSimpleInput(
                        Settings.getLanguage("action.datasetlist.rename.dialog.title", "Rename Dataset List"), 
                        Settings.getLanguage("action.datasetlist.rename.dialog.message", "Please provide a new dataset name."), 
                        name, true, inputValidator);

                if (newName != null) {
                    container.renameList(name, newName);
                }
            }
            // Exit TorviBex
            else if (tool == this.closeApplicationAction) this.mainModule.closeApplication();
            // Logoff TorviBex
            else if (tool == this.logoutAction) {
                Message.print("ActionCenter", "The user wants to logout");
                this.mainModule.getSessionManager().closeSession(false, true);
            }
            // Open the object finder window
            else if (tool == this.objectFinderAction) {
                this.getObjectFinder();
                // getObjectFinder() is called for its effect of initializing objectFinderWindow,
                // which this line dereferences.
                this.objectFinderWindow.getWindow().getWindow().setVisible(true);
            }
            else if (tool == this.geocodeWizardAction) {
                this.startGeocodeWizard();
                // startGeocodeWizard() must leave geocodeWizardDialog set before it is shown here.
                this.geocodeWizardDialog.getWindow().setVisible(true);
            }
            else if (tool == this.symbolWizardAction) {
                // Create the wizard if it isn't already initialized
                if (this.symbolWizardDialog == null) {
                    SymbolWizard symbolWizard = new SymbolWizard(this.getViewModule().getDataSetList(),
                            this.getDataSetEditor(), this.saveDataSetAction);
                    this.symbolWizardDialog = new WizardDialog<SymbolWizard>(this.mainModule.getFrame(), symbolWizard);
                    Components.centerOn(this.mainModule.getFrame(), this.symbolWizardDialog.getWindow());
                }
                // Open the wizard window and start the wizard
                this.symbolWizardDialog.show();
                this.symbolWizardDialog.getWizard().start();
            }
            // Open the system preference window
            else if (tool == this.preferencesAction) {
                this.getPreferencesWindow(true).setWindowVisible(true);
            }
            // Open the preference window at the startup section
            else if (tool == this.startupPreferencesAction) {
                this.mainModule.getApplication().openPreferenceItem(DefaultPreferencePanel.PREFERENCE_GROUP_SYSTEM,
                        "startup");
            }
            else if (tool == this.defineDataSetCRS) {
                DataSetList dataSetList = this.getViewModule().getDataSetList();
                DataSetListItem dataSetItem = dataSetList.getSelected();
                if (dataSetItem != null) {
                    I_DataSet dataSet = dataSetItem.getDataSet();
                    DataSetDescription resourceDescriptor = dataSet.getDataSetDescription();
                    String oldCRS = resourceDescriptor.getCRS();
                    String newCRS = CRSChooser.editCRS(this.getDesktop(), this.mainModule.getFrame(), oldCRS);
                    // The CRS changes only when the chooser returns a value that differs from the
                    // old one. A cancelled chooser returns null and leaves it as it was.
                    if ((newCRS != null) && !newCRS.equals(oldCRS)) {
                        resourceDescriptor.setCRS(newCRS);
                        dataSet.setDataSetDescription(resourceDescriptor);
                        this.getViewModule().getViewportComponent().render(true);
                    }
                    // This step runs for every selected dataset, so the descriptor file is
                    // rewritten even when the CRS was not changed.
                    Message.print("ActionCenter", "Writing resource descriptor of '" + dataSet.getDataSetName() + "'");
                    ResourceDescriptor.writeFile(dataSet.getDataSetName(), dataSet.getDataSetDescription(), dataSet.getModelDefinitions());
                }
            }
            // Load workspace positions
            else if (tool == this.loadPositionsAction) {
                String fileName = FileSelection.selectReadFile("", this.mainModule.getFrame(), null, new String[] { "odp" }, new String[] { "Orbit Desktop Postions" });
                if (fileName == null) return;
                DataFile file = DataFile.read(fileName);
                DataStore.loadWindowPlacements(file, WindowPlacementManager.getInstance());
                // Windows are told about the change only after all placements have been loaded.
                WindowPlacementManager.getInstance().signalExternalUpdate();
            }
            else if (tool == this.saveWindowPlacementsAction) {
                String fileName = FileSelection.selectWriteFile("", this.mainModule.getFrame(), null, new String[] { "odp" }, new String[] { "Orbit Desktop Postions" });
                if (fileName == null) return;
                DataFile file = new DataFile(fileName);
                DataStore.saveWindowPlacements(file, WindowPlacementManager.getInstance());
                // The placements are written to disk only after all of them have been stored in
                // the file object.
                file.write("Orbit Desktop Postions");
            }
            // Enter origin
            else if (tool == this.enterOrigin) {
                try {
                    if (this.componentWindow == null) {
                        String title = Settings.getLanguage("coordinatedialog.title", "Enter Coordinate");
                        I_Viewport viewport = this.getDesktop().getViewport();
                        DataSetList dataSetList = this.getDesktop().getDataSetList();
                        this.coordinatePanel = new MoveToCoordinatePanel(dataSetList, viewport);
                        // The panel and its button window are built once, with this instance as
                        // the button listener, and reused afterwards.
                        this.componentWindow = ButtonWindow.addButtons(this.mainModule.getFrame(),
                                this.coordinatePanel, title, new int[]{0, 1}, this, false);
                    }

                    // The panel is re-initialized every time it is shown, not only when it is
                    // first built.
                    this.coordinatePanel.initialize();
                    this.componentWindow.getWindow().setVisible(true);
                } catch (RuntimeException runEx) {
                    Message.printError("ActionCenter", runEx, "Error while moving to co-ordinates");
                }
            }
            // Move dataset item to top of list
            else if (tool == this.moveDatasetFirst) {
                DataSetList dataSetList = this.getDesktop().getDataSetList();
                // getSelected() is dereferenced without a check. With nothing selected this
                // throws, and the outer catch only logs the error.
                I_DataSet dataSet = dataSetList.getSelected().getDataSet();
                // The selected list entry is mapped back to its DataSetItem, and all index
                // arithmetic below uses that item's position.
                DataSetItem findItem = dataSetList.find(dataSet);
                int idx = dataSetList.indexOf(findItem);
                DataSetItem item = dataSetList.get(idx);
                dataSetList.remove(idx);
                dataSetList.add(0, item);
                dataSetList.setSelected(item);
                this.getViewModule().refreshView();
            }
            // Move dataset item to the bottom of list
            else if (tool == this.moveDatasetLast) {
                DataSetList dataSetList = this.getDesktop().getDataSetList();
                I_DataSet dataSet = dataSetList.getSelected().getDataSet();
                DataSetItem findItem = dataSetList.find(dataSet);
                int idx = dataSetList.indexOf(findItem);
                DataSetItem item = dataSetList.get(idx);
                dataSetList.remove(idx);
                // After the removal, size() is one past the last index, so this appends. With five
                // items and idx 2, the list shrinks to four and the item goes in at index 4, the
                // new end.
                dataSetList.add(dataSetList.size(), item);
                dataSetList.setSelected(item);
                this.getViewModule().refreshView();
            }
            // Move dataset item one step to the top of list
            else if (tool == this.moveDatasetUp) {
                DataSetList dataSetList = this.getDesktop().getDataSetList();
                I_DataSet dataSet = dataSetList.getSelected().getDataSet();
                DataSetItem findItem = dataSetList.find(dataSet);
                int idx = dataSetList.indexOf(findItem);
                // An item already at the top is left where it is, and the view is not refreshed.
                if (idx == 0)
                    return;
                DataSetItem item = dataSetList.get(idx);
                dataSetList.remove(idx);
                // Because idx is at least 1 here, idx-1 is a valid index after the removal. For
                // [A, B, C] with C at 2, the result is [A, C, B].
                dataSetList.add(idx-1, item);
                dataSetList.setSelected(item);
                this.getViewModule().refreshView();
            }
            // Move dataset item one step to the bottom of the list
            else if (tool == this.moveDatasetDown) {
                DataSetList dataSetList = this.getDesktop().getDataSetList();
                I_DataSet dataSet = dataSetList.getSelected().getDataSet();
                DataSetItem findItem = dataSetList.find(dataSet);
                int idx = dataSetList.indexOf(findItem);
                // An item already at the bottom is left where it is. With five items and idx 4,
                // 4+1 equals 5, so this returns.
                if (idx+1 == dataSetList.size())
                    return;
                DataSetItem item = dataSetList.get(idx);
                dataSetList.remove(idx);
                // Removing first shifts every later item left by one, so inserting at idx+1 places
                // the item just after its former successor. For [A, B, C] with A at 0, removal
                // gives [B, C] and insertion at 1 gives [B, A, C].
                dataSetList.add(idx+1, item);
                dataSetList.setSelected(item);
                this.getViewModule().refreshView();
            }
            // Move selection one item to the top
            else if (tool == this.moveSelectionUpAction) {
                DataSetList dataSetList = this.getViewModule().getDataSetList();
                // Keyboard-style selection moves only happen while the browser is visible;
                // otherwise the action does nothing.
                if (this.getViewModule().isBrowserVisible()) {
                    DataSetItem item = (DataSetItem) dataSetList.getSelected();
                    if (item == null) return;
                    int idx = dataSetList.indexOf(item);
                    // The index is clamped at the first item, so at the top the same item is
                    // selected again.
                    if (idx > 0) idx--;
                    dataSetList.setSelected(dataSetList.get(idx));
                }
            }
            // Move selection one item to the bottom
            else if (tool == this.moveSelectionDownAction) {
                DataSetList dataSetList = this.getViewModule().getDataSetList();
                if (this.getViewModule().isBrowserVisible()) {
                    DataSetItem item = (DataSetItem) dataSetList.getSelected();
                    if (item == null) return;
                    int idx = dataSetList.indexOf(item);
                    // The index is clamped at the last item, so at the bottom the same item is
                    // selected again.
                    if (idx+1 < dataSetList.size()) idx++;
                    dataSetList.setSelected(dataSetList.get(idx));
                }
            }
            // Refresh the map
            else if (tool == this.refresh) {
                this.getViewModule().refreshView();
            }
            // Pan left
            else if (tool == this.panLeft) {
                standardFunctions.getPanFunction().panLeft();
            }
            // Pan right
            else if (tool == this.panRight) {
                standardFunctions.getPanFunction().panRight();
            }
            // Pan up
            else if (tool == this.panUp) {
                standardFunctions.getPanFunction().panUp();
            }
            // Pan down
            else if (tool == this.panDown) {
                standardFunctions.getPanFunction().panDown();
            }
            // Set background color
            else if (tool == this.backgroundColor) {
                UIFDesktop desktop = this.getDesktop();
                BackgroundColorFunction function = (BackgroundColorFunction) desktop.getViewportFunctionManager().findFunction(BackgroundColorFunction.class);
                // The background colour function may not be registered; in that case nothing
                // happens.
                if (function != null) function.getAction().doAction();
            }
            // Open viewer 2D at specific location defined by mouse coordinate
            else if (tool == this.openMap2DHere) {
                Viewer viewer;
                // The mouse position is read from the GL viewer when the GL view is active, and
                // from the 3D viewer otherwise.
                if (getDesktop().isViewGL())
                    viewer = this.getViewerMapGL();
                else 
                    viewer = this.getViewerMap3D();
                // The 2D map is made visible before any of the checks below, so it opens even when
                // no position can be taken from the mouse.
                this.getWorkspace().setVisibility("torvibex_map2D", true);
                if (viewer == null) return;
                Point screenPoint = this.getDesktop().getViewingManager().getMousePoint(viewer.getViewComponent().getComponent());
                if (screenPoint == null) return;
                ViewCursorPosition cursorPosition = viewer.getViewCursor().calculatePosition(screenPoint.x, screenPoint.y);
                if (cursorPosition == null) return;
                
                OPoint3D viewPosition = cursorPosition.getPosition();
                // The cursor position is in the viewer's CRS and is transformed into the 2D view
                // CRS. Only X and Y become the new origin; Z is dropped.
                CRSCoordinate position = new CRSCoordinate(viewer.getViewCRS(), viewPosition.getCoordinate());
                
                I_Viewport viewport = this.getViewModule().getViewportComponent2D().getViewport();
                ViewDefinition viewDefinition = viewport.getViewDefinition();
                String crs = viewDefinition.getCRS();
                // Without a CRS on the 2D view the point cannot be transformed, so the origin
                // stays unchanged.
                if (crs == null) return;
                
                position = position.transformTo(crs);
                viewDefinition.setOrigin(position.getCoordinate().getX(), position.getCoordinate().getY());
                // The modified definition is handed back so the viewport applies the new origin.
                viewport.setViewDefinition(viewDefinition);
                
            }
            // Open viewer 3D at specific location defined by mouse coordinate
            else if (tool == this.openMap3DHere) {

                // In GL mode the 3D camera moves to the GL viewer's own position and turns to face
                // the point under the mouse in the GL view. Both points are first transformed into
                // the 3D view CRS.
                if (getDesktop().isViewGL()) {
                    this.getWorkspace().setVisibility("torvibex_map3D", true);
                    
                    Viewer viewer3D = this.getViewerMap3D();
                    if (viewer3D == null) return;
                    // Only a free-moving 3D viewer is repositioned; any other viewer is left
                    // untouched.
                    if (!viewer3D.isFreeMoving()) return;
                    
                    String crs3d = viewer3D.getViewCRS();
                    if (crs3d == null) return;
                    
                    Viewer viewer = this.getViewerMapGL();
                    if (viewer == null) return;
                    String sourceCRS = viewer.getViewCRS();
                    if (sourceCRS == null) return;
                    OPoint3D viewPositionGL = viewer.getViewPosition();
                    if (viewPositionGL == null) return;
                    
                    Point screenPoint = this.getDesktop().getViewingManager().getMousePoint(viewer.getViewComponent().getComponent());
                    if (screenPoint == null) return;
                    ViewCursorPosition cursorPosition = viewer.getViewCursor().calculatePosition(screenPoint.x, screenPoint.y);
                    if (cursorPosition == null) return;
                    
                    OPoint3D viewPosition = cursorPosition.getPosition();
                    // The cursor position is in the GL viewer's CRS and is converted into the 3D
                    // viewer's CRS before any geometry is built.
                    CRSCoordinate position = new CRSCoordinate(sourceCRS, viewPosition.getCoordinate()).transformTo(crs3d);
                    
                    OPoint3D origin = OPoint3D.fromCoordinate(position.getCoordinate(), true);
                    
                    // Look from the GL view position towards the point under the mouse
                    CRSCoordinate sourceViewPosition = new CRSCoordinate(sourceCRS, viewPositionGL.getCoordinate());
                    // The camera position uses the same transform as the target point, so the
                    // direction line is computed in a single CRS.
                    OPoint3D sourceOrigin = OPoint3D.fromCoordinate(sourceViewPosition.transformTo(crs3d).getCoordinate(), true);
                    OLine3D line = OLine3D.fromPoints(sourceOrigin, origin);
                    OPoint3D direction = line.getDirection();
                    
                    // Pan and tilt come from the unit direction of the line from the camera to the
                    // target. Roll and field of view are carried over from the current 3D view.
                    double pan = ViewProjection.getPanAngle(direction);
                    double tilt = ViewProjection.getTiltAngle(direction);
                    
                    // The camera is placed at sourceOrigin, not at the target, so the target stays
                    // in front of it.
                    viewer3D.setViewPositionAndAngles(crs3d, sourceOrigin, pan, tilt, viewer3D.getViewRoll(), viewer3D.getViewFOV(), true);
                }
                else {
                    this.getWorkspace().setVisibility("torvibex_map3D", true);
                    
                    Viewer viewer3D = this.getViewerMap3D();
                    if (viewer3D == null) return;
                    if (!viewer3D.isFreeMoving()) return;

                    String crs3d = viewer3D.getViewCRS();
                    if (crs3d == null) return;
                    
                    // The current 3D height is kept, because the 2D map supplies only X and Y.
                    OPoint3D viewPosition3D = viewer3D.getViewPosition();
                    if (viewPosition3D == null) return;
                    
                    I_ViewportComponent component2D = this.getViewModule().getViewportComponent2D();
                    if (component2D == null) return;
                    
                    Point screenPoint = this.getDesktop().getViewingManager().getMousePoint(component2D.getComponent());
                    if (screenPoint == null) return;
                    
                    // Screen point -> viewport point -> system coordinate
                    Point2D.Double pos = new Point2D.Double(screenPoint.getX(), screenPoint.getY());
                    // Passing null as the destination makes the transform return a new point, so
                    // pos is not modified.
                    Point2D workPoint = component2D.getComponentToViewportTransform().transform(pos, null);
                    
                    I_Viewport viewport2D = component2D.getViewport();
                    ViewDefinition viewDefinition2D = viewport2D.getViewDefinition();
                    
                    Point2D sysPoint = viewDefinition2D.getWorkSet().getRenderToSystemTransform().transform(workPoint, null);
                    
                    String crs = viewDefinition2D.getCRS();
                    if (crs == null) return;
                    CRSCoordinate position2D = new CRSCoordinate(crs, 
                            new Coord3dDouble(sysPoint.getX(), sysPoint.getY(), viewPosition3D.getZ()));
                    CRSCoordinate position3D = position2D.transformTo(crs3d);
                    Coordinate coordinate3D = position3D.getCoordinate();
                    
                    viewer3D.setViewPosition(crs3d, new OPoint3D(coordinate3D.getX(), coordinate3D.getY(), coordinate3D.getZ(), true));
                    // The tilt is fixed at -90 degrees, whatever it was before.
                    viewer3D.setViewTilt(-90.0);
                    double orientationRad = viewDefinition2D.getOrientation();
                    // The 2D orientation is in radians while the 3D pan takes degrees. An
                    // orientation of π/2 becomes a pan of 90.
                    double orientationDeg = Angles.radToDeg(orientationRad);
                    viewer3D.setViewPan(orientationDeg);
                }
            }
            // Center the GL view on the mouse position
            else if (tool == this.openMapGLHere) {
                this.centerViewOnMouseGL();
            }
            // Open up in google maps
            else if (tool == this.openGoogleMaps) {
                OpenMappingManager.openGoogleMaps(this.getMouseCoordinate());
            }
            else if (tool == this.openOpenStreetMap) {
                OpenMappingManager.openOpenStreetMap(this.getMouseCoordinate());
            }
            else if (tool == this.openGoogleEarth) {
                OpenMappingManager.openGoogleEarth(this.getMouseCoordinate());
            }
            else if (tool == this.openGoogleEarthPro) {
                OpenMappingManager.openGoogleEarthPro(this.getMouseCoordinate());
            }
            // Show data file properties
            else if (tool == this.datasetPropertiesAction) {
                    showDataSetPropertiesWindow();                
            }
            // Set up labels properties for a selected DataSet
            else if (tool == this.datasetLabelsAction) {
                CursorManager.setBusyCursor();
                // This must leave dataSetPropertiesView and its window set, because the lines
                // below dereference both.
                prepareDataSetSelection();

                // Show the properties window
                I_DataSet dataToUse = this.getSelectedDataSet();
                if (dataToUse != null) {
                    this.dataSetPropertiesView.setToLabelsTab();
                    this.dataSetPropertiesWindow.getWindow().setVisible(true);
                    // The busy cursor is cleared on both paths; on an exception the outer catch
                    // clears it.
                    CursorManager.clearBusyCursor();
                } else {
                    CursorManager.clearBusyCursor();
                    Message.print("ActionCenter", "There is no proper selected dataSet");
                    String title = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
                    MessageDialog.showErrorDialog(null
                            , Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.")
                        , title);
                }
            }
            // Set up charts properties for a selected DataSet
            else if (tool == this.datasetChartsAction) {
                CursorManager.setBusyCursor();
                prepareDataSetSelection();

                // Show the properties window
                I_DataSet dataToUse = this.getSelectedDataSet();
                if (dataToUse != null) {
                    this.dataSetPropertiesView.setToChartsTab();
                    this.dataSetPropertiesWindow.getWindow().setVisible(true);
                    CursorManager.clearBusyCursor();
                } else {
                    CursorManager.clearBusyCursor();
                    Message.print("ActionCenter", "There is no proper selected dataSet");
                    String title = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
                    MessageDialog.showErrorDialog(null
                            , Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.")
                        , title);
                }
            }
            // Inspect dataset
            else if (tool == this.datasetInspectAction) {
                CursorManager.setBusyCursor();
                prepareDataSetSelection();

                // Show the properties window
                I_DataSet dataToUse = this.getSelectedDataSet();
                if (dataToUse != null) {
                    this.dataSetPropertiesView.setToGeneralTab();
                    this.dataSetPropertiesWindow.getWindow().setVisible(true);
                    CursorManager.clearBusyCursor();
                } else {
                    CursorManager.clearBusyCursor();
                    Message.print("ActionCenter", "There is no proper selected dataSet");
                    String title = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
                    MessageDialog.showErrorDialog(null
                            , Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.")
                        , title);
                }
            }
            // Show metadata properties for a selected dataset
            else if (tool == this.datasetMetadataAction) {
                    showDataSetMetadataWindow();                
            }
            // Show attribute table for a selected dataset
            else if (tool == this.datasetTableViewAction) {
                CursorManager.setBusyCursor();
                prepareDataSetSelection();

                // Show the properties window
                I_DataSet dataToUse = this.getSelectedDataSet();
                if (dataToUse != null) {
                    this.dataSetPropertiesView.setToAttributeTableTab();
                    this.dataSetPropertiesWindow.getWindow().setVisible(true);
                    CursorManager.clearBusyCursor();
                } else {
                    CursorManager.clearBusyCursor();
                    Message.print("ActionCenter", "There is no proper selected dataSet");
                    String title = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
                    MessageDialog.showErrorDialog(null
                            , Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.")
                        , title);
                }
            }
            // Show the structure of a selected dataset
            else if (tool == this.datasetStructureAction) {
                this.showDataSetStructureWindow(false, false);
            }
            // Set up legend properties for a selected DataSet
            else if (tool == this.datasetLegendAction) {
                I_DataSet selectedDataSet = getSelectedDataSet();
                if (selectedDataSet == null) {
                    Message.print("ActionCenter", "There is no proper selected dataSet");
                    String title = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
                    MessageDialog.showErrorDialog(null
                            , Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.")
                        , title);
                }
                else if (ResourceUtils.isPointCloudDataSet(selectedDataSet)) {
                    this.openPointCloudDataSet(selectedDataSet);
                }
                else if (ResourceUtils.isTinDemDataSet(selectedDataSet)) {
                    this.openTinDemDataSet(selectedDataSet);
                }
                else {
                    CursorManager.setBusyCursor();
                    prepareDataSetSelection();

                    // Only the legend branch passes the selection to the view explicitly before
                    // switching tabs.
                    this.dataSetPropertiesView.setSelection(selectedDataSet);
                    this.dataSetPropertiesView.setToLegendTab();
                    this.dataSetPropertiesWindow.getWindow().setVisible(true);
                    CursorManager.clearBusyCursor();
                }
            }
            // Activate pan mode
            else if (tool == this.activatePan) {
                this.doActivatePan();
            }
            // Open up query builder
            else if (tool == this.queryBuilderAction) {
                createQueryBuilder();
                this.queryBuilderWindow.showWindow();
            }
            // Undo the last edit
            else if (tool == this.undoAction) {
                try {
                    CursorManager.setBusyCursor();
                    // The edit group is found by its name, and undo acts on its first function, so
                    // the group must exist and hold at least one function.
                    ViewportFunctionGroup editFunctions = getDataSetEditor().getFunctionManager().findFunctionGroup("EditFunctionGroup");
                    UIManager.undo(editFunctions.getFunctions()[0]);
                } finally {
                    CursorManager.clearBusyCursor();
                }
            }
            // Redo the last undone edit
            else if (tool == this.redoAction) {
                try {
                    CursorManager.setBusyCursor();
                    ViewportFunctionGroup editFunctions = getDataSetEditor().getFunctionManager().findFunctionGroup("EditFunctionGroup");
                    UIManager.redo(editFunctions.getFunctions()[0]);
                } finally {
                    CursorManager.clearBusyCursor();
                }
            }
            // Convert the dataset to the view CRS
            else if (tool == this.convertToViewCrsAction) {
                this.getViewModule().convertDataSetToViewCRS();
                this.getDataSetPropertiesView().setProperties();
            }
            // Convert the dataset to its own CRS
            else if (tool == this.convertToDataSetCrsAction) {
                this.getViewModule().convertDataSetToDataSetCRS();
                this.getDataSetPropertiesView().setProperties();
            }            
            // Convert the dataset to the view CRS
            else if (tool == this.transformToViewCrsAction) {
                // This runs the same conversion as convertToViewCrsAction.
                this.getViewModule().convertDataSetToViewCRS();
                this.getDataSetPropertiesView().setProperties();
            }       
            else if (tool == this.addDatasetToCatalogAction) {
                // The selection is passed on even when it is null.
                this.addDataSetToCatalog(this.getSelectedDataSet(), true);
            }
            else if (tool == this.openThemeAction) {
                ThemeInventoryManager themeBrowserManager = this.getViewModule().getDesktop().getThemeInventoryManager();
                themeBrowserManager.showOpenThemeWizard();
            }
            else if (tool == this.createAssetResourceAction) {
                AssetInventoryManager assetInventoryManager = this.getViewModule().getDesktop().getAssetInventoryManager();
                assetInventoryManager.showCreateAssetResourceWizard(null);
            }
            else if (tool == this.importAsAssetAction) {
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet != null) {
                    DataSetItem dataSetItem = this.getDesktop().getDataSetList().find(dataSet.getDataSetName());
                    if (dataSetItem != null) {
                        AssetInventoryManager assetBrowserManager = this.getViewModule().getDesktop().getAssetInventoryManager();
                        assetBrowserManager.showImportAssetResourceWizard(dataSetItem);
                    }
                }
            }
            // Insert into asset resource
            else if (tool == this.insertToAssetAction) {
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet != null) {
                    DataSetItem dataSetItem = this.getDesktop().getDataSetList().find(dataSet.getDataSetName());
                    if (dataSetItem != null) {
                        AssetInventoryManager assetBrowserManager = this.getViewModule().getDesktop().getAssetInventoryManager();
                        assetBrowserManager.showInsertAssetResourceWizard(dataSetItem);
                    }
                }
            }
            // Toggle the legend display of the selected item
            else if (tool == this.toggleLegendDisplayAction) {
                ViewModule module = this.getViewModule();
                DataSetItem selectedItem = (DataSetItem)module.getDataSetList().getSelected();
                // The selected item is dereferenced without a check, so this action needs a
                // selection.
                I_DataSet dataSet = selectedItem.getDataSet();
                // For point clouds the legend state is not toggled, but update() still runs.
                if (!ResourceUtils.isPointCloudDataSet(dataSet)) {
                    // Showing the legend collapses the item. Hiding it expands the item again only
                    // for single-model datasets.
                    boolean vis = !selectedItem.isLegendDisplayVisible();
                    selectedItem.setLegendDisplayVisible(vis);
                    if (vis)
                    {
                        selectedItem.setCollapsed(true);
                    }
                    else
                    {
                        if (ResourceUtils.isSingleModelDataSet(dataSet)) {
                            selectedItem.setCollapsed(false);
                        }
                    }
                }
                this.update();
            }
            else if (tool == this.toggleBrowserAction) {
                ViewModule module = this.getViewModule();
                boolean vis = !module.isBrowserVisible();
                module.setBrowserVisible(vis);
                this.update();
                this.getViewModule().redraw();
            }
            else if (tool == this.soloSafeAction) {
                getSelectedItem().setSoloSafe(!getSelectedItem().isSoloSafe());
                this.update();
                this.getViewModule().redraw();
            }
            else if (tool == this.updateAction) {
                CursorManager.setBusyCursor();

                this.update();
            }
            // Use the current scale as largest scale limit
            else if (tool == this.setLargestScaleAction) {
                try {
                    I_DataSet selectedDataSet = this.getSelectedDataSet();
                    if (selectedDataSet != null) {
                        DataSetDescription resourceDescriptor = selectedDataSet.getDataSetDescription();
                        ScaleRange scl = resourceDescriptor.getScaleLimits();
                        // The limit is stored as a scale denominator, rounded to a whole number. A
                        // view scale of 0.0004 gives 1/0.0004 = 2500, so the limit becomes 2500. A
                        // scale of 0 gives infinity, which Math.round turns into Long.MAX_VALUE.
                        scl.setLargestScale(new Double(java.lang.Math.round(1.0/this.getViewModule().getScale())));
                        Message.print("ActionCenter", "Largest scale set to " + scl.getLargestScale());
                        // The returned view is discarded; only the effect of the call is used.
                        this.getDataSetPropertiesView();
                        // The changed limits are written out through the properties view, and then
                        // the viewport is re-rendered with them.
                        DataSetPropertiesView.saveResourceDescriptor(selectedDataSet);
                        this.update();
                        this.viewportFunctionManager.getViewportComponent().render(true);
                    }

                } catch (Exception ex) {
                    Message.printError("ActionCenter", ex, "Couldn't set scale range for '" + this.getSelectedDataSet().getDataSetName() + "'.");
                    MessageDialog.showErrorDialog(null
                            ,"Couldn't set scale range for '" + this.getSelectedDataSet().getDataSetName() + "'."
                            , "Setting scale range");
                }

            }
            // Use the current scale as smallest scale limit
            else if (tool == this.setSmallestScaleAction) {
                try {
                    I_DataSet selectedDataSet = this.getSelectedDataSet();
                    if (selectedDataSet != null) {
                        DataSetDescription resourceDescriptor = selectedDataSet.getDataSetDescription();
                        ScaleRange scl = resourceDescriptor.getScaleLimits();
                        // This uses the same rounding as the largest limit: a scale of 0.001
                        // stores 1000.
                        scl.setSmallestScale(new Double(java.lang.Math.round(1.0/this.getViewModule().getScale())));
                        Message.print("ActionCenter", "Smallest scale set to " + scl.getSmallestScale());
                        DataSetPropertiesView.saveResourceDescriptor(selectedDataSet);
                        this.update();
                        this.viewportFunctionManager.getViewportComponent().render(true);
                    }
                } catch (Exception ex) {
                    Message.printError("ActionCenter", ex, "Couldn't set scale range for '" + this.getSelectedDataSet().getDataSetName() + "'.");
                    MessageDialog.showErrorDialog(null
                            ,"Couldn't set scale range for '" + this.getSelectedDataSet().getDataSetName() + "'."
                            , "Setting scale range");
                }

            }
            // Remove the scale limits
            else if (tool == this.resetScaleLimitsAction) {
                try {
                    I_DataSet selectedDataSet = this.getSelectedDataSet();
                    if (selectedDataSet != null) {
                        DataSetDescription resourceDescriptor = selectedDataSet.getDataSetDescription();
                        ScaleRange scl = resourceDescriptor.getScaleLimits();
                        // Clearing both ends to null removes any scale limit from the descriptor.
                        scl.setSmallestScale(null);
                        scl.setLargestScale(null);
                        Message.print("ActionCenter", "Remove scale limits");
                        DataSetPropertiesView.saveResourceDescriptor(selectedDataSet);
                        this.update();
                        this.viewportFunctionManager.getViewportComponent().render(true);
                    }
                } catch (Exception ex) {
                    Message.printError("ActionCenter", ex, "Couldn't reset scale range for '" + this.getSelectedDataSet().getDataSetName() + "'.");
                    MessageDialog.showErrorDialog(null
                            ,"Couldn't reset scale range for '" + this.getSelectedDataSet().getDataSetName() + "'."
                            , "Reset scale limits");
                }
            }
            // Show the client
            else if (tool == this.showClientAction) {
                this.mainModule.showClient();
            }
            // Import upload
            else if (tool == this.importUploadAction) {
                this.mainModule.importUpload();
            }
            // Import local
            else if (tool == this.importLocalAction) {
                this.mainModule.importLocal();
            }
            // Show the viewing window
            else if (tool == this.viewingWindowAction) {
                this.getDesktop().getViewingManager().showWindowViewing();
            }
            // Open up offline manual
            else if (tool == this.localHelpAction) {
                // Local help opens only when the setting is present; there is no fallback.
                String localHelpSetting = Settings.get("system.localhelp");
                if (localHelpSetting != null) {
                    Document.openDocument(localHelpSetting);
                }
            }
            // Open the website front page
            else if (tool == this.websiteAction) {
                String homepageURL = Start.getWebsiteFrontpage();
                Document.openDocument(homepageURL);
            }
            // Open up online manual
            else if (tool == this.onlineHelpAction) {
                // Online help falls back to a built-in address when the setting is absent.
                String onlinemanual = Settings.get("system.help.home", "https://kb.vendor.example/");
                Document.openDocument(onlinemanual);
            }    
            // Open up end user licence agreement file
            else if (tool == this.licenseAction) {
                // The location may contain a meta placeholder. It is expanded first and then made
                // absolute against the working directory.
                String licenseLegal = Settings.getLanguage("action.license.location", "<SYSTEMPATH>/doc/Orbit_EULA.htm");
                licenseLegal = Settings.replaceMetaMappings(licenseLegal);
                licenseLegal = new File(licenseLegal).getAbsolutePath();
                Document.openDocument(licenseLegal);
            }
            // Open up open source legal file
            else if (tool == this.legalFileAction) {
                String moreLegal = Start.getLicenseLegalFile();
                if (moreLegal != null) {
                    Document.openDocument(moreLegal);
                }
            }
            // Show the about screen
            else if (tool == this.aboutAction) {
                this.createAboutWindow();
                // The size is set before the window becomes visible.
                this.aboutWindow.getWindow().getWindow().setSize(800, 800);
                this.aboutWindow.getWindow().setVisible(true);
            }
            // Open latest log file
            else if (tool == this.logFileAction) {
                String latestLogFilename = Start.getLogFileName();
                if (latestLogFilename != null) {
                    Document.openDocument(latestLogFilename);
                }
            }
            // Show / hide Dataset List
            else if (tool == this.showDataSetListAction) {
                // The toolbar toggle is the source of truth. Its state is saved to preferences
                // immediately and then applied to the workspace.
                boolean state = this.getMapToolBar().getShowDataSetSelected();
                this.getPreferences().setWindowUiHideShowDataSetList(state);
                this.getPreferences().savePreferences();
                this.getMapToolBar().setShowDataSetSelected(state);
                this.getWorkspace().setDataSetListVisible(state);
            }
            // Show / hide status bar
            else if (tool == this.statusBarAction) {
                boolean isVisible = this.getViewModule().isStatusVisible();
                // The status bar is toggled, and the preferences checkbox is kept in step so both
                // show the same state.
                this.getViewModule().setStatusVisible(!isVisible);
                this.getPreferencesWindow(false).getView().setSelectedCheckboxStatusBar(!isVisible);
                // panelChanged() is called after the checkbox is set, so the panel registers the
                // new value.
                this.getPreferencesWindow(false).getView().panelChanged();
            }
            // set 2D map mode
            else if (tool == this.mapMode2dAction) {
                // Any open dataset popup is cleared before the viewport mode changes.
                if (this.dataSetPopup != null) this.dataSetPopup.clearPopup();
                getWorkspace().showMapMode2D();   
                this.getViewModule().getMeasureControlPanel().switchedViewportMode();
            }
            // set 3D map mode
            else if (tool == this.mapMode3dAction) {
                if (this.dataSetPopup != null) this.dataSetPopup.clearPopup();
                getWorkspace().showMapMode3D();
                this.getViewModule().getMeasureControlPanel().switchedViewportMode();
            }
            // set GL map mode
            else if (tool == this.mapModeGlAction) {
                if (this.dataSetPopup != null) this.dataSetPopup.clearPopup();
                getWorkspace().showMapModeGL();
                this.getViewModule().getMeasureControlPanel().switchedViewportMode();
            }
            // set layout mode
            else if (tool == this.mapModePrintAction) {
                if (this.dataSetPopup != null) this.dataSetPopup.clearPopup();
                getWorkspace().showLayoutMode();
                // Layout mode clears the viewport toggle buttons instead of notifying the measure
                // panel.
                this.getMapToolBar().clearSelectionViewportToggleButtons();
            }
            else if (tool == this.dataSetListHide) {
                this.getPreferences().setWindowUiHideShowDataSetList(false);
                this.getPreferences().savePreferences();
            }
            else if (tool == this.dataSetListShow) {
                this.getPreferences().setWindowUiHideShowDataSetList(true);
                this.getPreferences().savePreferences();
            }
            else if (tool == this.windowUiLayoutModeAction) {
                this.getPreferences().setWindowUiLayoutMode(1);
                this.getPreferences().savePreferences();
            }
            else if (tool == this.fullLayoutAction) {
                setWindowUiLayout(1);
            }
            else if (tool == this.dockingLayoutAction) {
                setWindowUiLayout(2);
            }
            // Export the current view as image
            else if (tool == this.exportViewAction) {
                UIFDesktop desktop = this.getDesktop();
                // GL is checked before 3D, and anything else is treated as 2D. Each mode uses its
                // own function manager.
                if (desktop.isViewGL()) {
                    Message.print("ActionCenter", "Export view as image (Map 3D (GL))");
                    ViewportFunctionManager functionManager = desktop.getViewportFunctionManagerGL();
                    ExportViewFunction function = (ExportViewFunction)functionManager.findFunction(ExportViewFunction.class);
                    function.getAction().doAction();
                }
                else if (desktop.isView3D()) {
                    Message.print("ActionCenter", "Export view as image (Map 3D)");
                    ViewportFunctionManager functionManager = desktop.getViewportFunctionManager3D();
                    ExportViewFunction function = (ExportViewFunction)functionManager.findFunction(ExportViewFunction.class);
                    function.getAction().doAction();
                }
                else {
                    Message.print("ActionCenter", "Export view as image (Map 2D)");
                    ViewportFunctionManager functionManager = desktop.getViewportFunctionManager2D();
                    ExportViewFunction function = (ExportViewFunction)functionManager.findFunction(ExportViewFunction.class);
                    function.getAction().doAction();
                }
            }
            // Copy the current view to the clipboard
            else if (tool == this.copyViewAction) {
                UIFDesktop desktop = this.getDesktop();
                if (desktop.isViewGL()) {
                    Message.print("ActionCenter", "Copy view to clipboard (Map 3D (GL))");
                    ViewportFunctionManager functionManager = desktop.getViewportFunctionManagerGL();
                    CopyViewFunction function = (CopyViewFunction)functionManager.findFunction(CopyViewFunction.class);
                    function.getAction().doAction();
                }
                else if (desktop.isView3D()) {
                    Message.print("ActionCenter", "Copy view to clipboard (Map 3D)");
                    ViewportFunctionManager functionManager = desktop.getViewportFunctionManager3D();
                    CopyViewFunction function = (CopyViewFunction)functionManager.findFunction(CopyViewFunction.class);
                    function.getAction().doAction();
                }
                else {
                    Message.print("ActionCenter", "Copy view to clipboard (Map 2D)");
                    ViewportFunctionManager functionManager = desktop.getViewportFunctionManager2D();
                    CopyViewFunction function = (CopyViewFunction)functionManager.findFunction(CopyViewFunction.class);
                    function.getAction().doAction();
                }
            }
            else if (tool == this.zoomToDataSetExtentAction) {
                NavigationActions.zoomToDataSetExtent(this.getDesktop());
            }
            else if (tool == this.printAction) this.getViewModule().getLayoutComponent().print();
            else if (tool == this.makeSymbolLibraryImageAction) {
                // The image tool and its window are created together once and reused, which keeps
                // thirdComponentWindow non-null on every later call.
                if (this.makeSymbolLibraryImage == null) {
                    this.makeSymbolLibraryImage = new MakeSymbolLibraryImage();
                    this.thirdComponentWindow = new ComponentWindow(this.makeSymbolLibraryImage);
                }
                this.thirdComponentWindow.getWindow().setVisible(true);
            }
            else if (tool == this.makeLegendDisplayImageAction) {
                // The same single creation applies here, and it keeps fourthComponentWindow
                // non-null.
                if (this.makeLegendDisplayImage == null) {
                    this.makeLegendDisplayImage = new MakeLegendDisplayImage();
                    this.fourthComponentWindow = new ComponentWindow(this.makeLegendDisplayImage);
                }
                this.fourthComponentWindow.getWindow().setVisible(true);
            }
        }
        catch (Exception exception) {
            Message.printError("ActionCenter", exception, "Error while processing action");
            CursorManager.clearBusyCursor();
        }
    }


}
