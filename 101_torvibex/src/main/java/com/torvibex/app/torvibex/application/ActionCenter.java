package com.torvibex.app.torvibex.application;

import com.torvibex.app.torvibex.preferencepanel.PreferencesWindow;
import com.torvibex.app.torvibex.sidebar.LibrarySideBar;
import com.torvibex.app.torvibex.sidebar.TinPanel;
import com.torvibex.app.torvibex.sidebar.ToolsOtherContext;
import com.torvibex.app.torvibex.sidebar.ToolsSideBar2D;
import com.torvibex.app.torvibex.sidebar.ToolsSideBar3D;
import com.torvibex.app.torvibex.sidebar.ToolsSideBarGL;
import com.torvibex.app.torvibex.sidebar.ToolsTypes;
import com.torvibex.app.torvibex.tool.clipextract.ModuleStarter;
import com.torvibex.app.torvibex.tool.create.database_connection.DatabaseConnectionWizard;
import com.torvibex.app.torvibex.tool.create.database_resource.DatabaseResourceWizard;
import com.torvibex.app.torvibex.tool.create.web_connection.WebConnectionWizard;
import com.torvibex.app.torvibex.tool.geocode.GeocodeWizard;
import com.torvibex.app.torvibex.tool.image.MakeLegendDisplayImage;
import com.torvibex.app.torvibex.tool.image.MakeSymbolLibraryImage;
import com.torvibex.app.torvibex.ui.DataSetListToolBar;
import com.torvibex.app.torvibex.ui.DataSetPopup;
import com.torvibex.app.torvibex.ui.MainMenu;
import com.torvibex.app.torvibex.ui.MainToolBar;
import com.torvibex.app.torvibex.ui.MapToolBar;
import com.torvibex.app.torvibex.ui.ResourcesMenu;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.uif.about.AboutWindow;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.datasetproperties.create.CreateWizard;
import com.torvibex.orbitx.uif.datasetproperties.create.symbol.SymbolWizard;
import com.torvibex.orbitx.uif.objectfinder.ObjectFinder;
import com.torvibex.orbitx.uif.objectfinder.ObjectFinderWindow;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.querybuilder.QueryBuilderWindow;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserRegistry;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserWindow;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.MoveToCoordinatePanel;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.wizard2.WizardDialog;

/**
 * Final, so no subclass can override the callbacks this class provides. One instance is the
 * listener for the event manager, data-set changes, viewport changes, undo changes,
 * properties-view changes, button windows and tool actions. It also serves as the tools, layer-use
 * and slice-export context, so all of those callbacks share the state in the fields below.
 */
public final class ActionCenter implements
	ToolsOtherContext,
	EventManager.Listener,
	LayerUseContext,
	I_DataSetListener,
	ViewportListener,
	DataSetEditor.Holder,
	UndoManager.Listener,
	DataSetPropertiesView.Listener, ButtonWindow.ButtonListener,
    ISliceViewExport,
    ToolAction.Listener
	{

    /**
     * None of the fields has an initializer, so every reference reads null until something assigns
     * it. Any path that can run before setup has to allow for that.
     */
    private MainModule mainModule;

    private ViewportFunctionManager viewportFunctionManager;
    private StandardFunctionGroup standardFunctionGroup;

    /**
     * Each action is its own field rather than an entry in a collection, so adding an action means
     * declaring another field here.
     */
    private ToolAction selectionTool;
    private ToolAction logoffAction;
    private ToolAction measureTool;

    private ToolAction loadPositionsAction;
    private ToolAction dataSetCountAction;

    private ToolAction editTool;
    private ToolAction dataSetOpenAction;
    private ToolAction dataSetCloseAction;
    private ToolAction closeWorkspace;
    private ToolAction exportTool;
    private ToolAction dataSetRemoveAction;

    private ToolAction panTool;
    private ToolAction identifyTool;
    private ToolAction printAction;
    private ToolAction printSeriesAction;

    private ToolAction findObjectsAction;

    private ToolAction advancedToolsAction;
    private ToolAction preferencesAction;
    private ToolAction showStartUpConfiguration;

    private ToolAction magnifyAction;

    private ToolAction rotateTool;

    private ToolAction addResource;
    private ToolAction createAssetResourceAction;
    private ToolAction createGenericVectorDatabaseAction;
    private ToolAction createGenericVectorFileAction;
    private ToolAction createMappingResourceAction;
    private ToolAction connectGenericWebFileAction;
    private ToolAction connectGenericVectorDatabaseAction;
    private ToolAction addMappingResourcesAction;

    private ToolAction datasetPropertiesAction;
    private ToolAction datasetLabelsAction;
    private ToolAction datasetChartsAction;
    private ToolAction datasetLegendAction;
    private ToolAction datasetInspectAction;
    private ToolAction datasetMetadataAction;
    private ToolAction datasetTableViewAction;
    private ToolAction datasetStructureAction;

    private ToolAction importGeocodeAction;
    private ToolAction newSymbolDatasetAction;

    private ToolAction showAnnotationToolBar;
    private ToolAction showSnapToolBar;
    private ToolAction showConstructionToolBar;
    private ToolAction showEditToolBar;
    private ToolAction showFenceToolBar;

    private ToolAction enterOrigin;
    private ToolAction enterScale;
    private ToolAction defineDataSetCRS;

    private ToolAction refresh;
    private ToolAction panLeft;
    private ToolAction panRight;
    private ToolAction panUp;
    private ToolAction panDown;

    private ToolAction backgroundColor;
    private ToolAction mapMode2dAction;
    private ToolAction mapMode3dAction;
    private ToolAction mapModeGlAction;
    private ToolAction mapModePrintAction;

    private ToolAction dataSetListHide;
    private ToolAction dataSetListShow;
    private ToolAction fullScreenMapCanvasAction;

    private ToolAction openMap2DHere;
    private ToolAction openMap3DHere;
    private ToolAction openMapGLHere;

    private ToolAction openGoogleMaps;
    private ToolAction openOpenStreetMap;
    private ToolAction openGoogleEarth;
    private ToolAction openGoogleEarthPro;

    private ToolAction catalogAddAction;
    private ToolAction catalogRemoveAction;
    private ToolAction catalogRefreshAction;
    private ToolAction catalogOpenAction;
    private ToolAction saveDataSet;
    private ToolAction meshToolAction;

    private ToolAction exportDataSet;

    private ToolAction exportThemeAction;

    private ToolAction dataSetSaveAsAction;
    private ToolAction closeAllDataSets;
    private ToolAction rasterToolAction;
    private ToolAction showInOverviewAction;
    private ToolAction rasterExportAction;
    private ToolAction soloSafeAction;
    private ToolAction legendAddAction;
    private ToolAction legendRemoveAction;
    private ToolAction mappingAction;
    private ToolAction applyChangesAction;
    private ToolAction convertDatasetCrsAction;
    private ToolAction setDataSetQuery;
    private ToolAction addDatasetToCatalogAction;

    private ToolAction openAssetInventoryThemeAction;

    private ToolAction importAsAssetAction;
    private ToolAction insertToAssetAction;

    private ToolAction setAllLegendDisplaysVisible;
    private ToolAction hideAllLegendDisplaysAction;

    private ToolAction setAllDataSetsVisible;
    private ToolAction setAllDataSetsInvisible;

    private ToolAction addDataSetListView;
    private ToolAction listViewAction;
    private ToolAction renameDataSetListView;

    private ToolAction moveDatasetFirst;
    private ToolAction moveDatasetLast;
    private ToolAction moveDatasetUp;
    private ToolAction moveDatasetDown;

    private ToolAction moveSelectionUpAction;
    private ToolAction moveSelectionDownAction;

    private ToolAction activatePan;

    private ToolAction convertToolAction;

    private ToolAction optimizeTool;
    private ToolAction georeferencePointCloudTool;

    private ToolAction makeSymbolLibraryImageAction;
    private ToolAction makeLegendDisplayImageAction;
    private ToolAction mergeDatasetsAction;
    private ToolAction showSplitDataSets;
    private ToolAction showSpatialJoin;

    private ToolAction kernelDensityAction;
    private ToolAction createDemAction;
    private ToolAction createTinAction;
    private ToolAction createSegmentsAction;

    private ToolAction createTileMapAction;

    private ToolAction contentEditAction;

    private ToolAction contextSceneImportTool;

    private ToolAction convert2dTo3dAction;
    private ToolAction clusterObjectsAction;

    private ToolAction showStripAttributes;

    private ToolAction createGridAction;
    private ToolAction createCenterlineAction;
    private ToolAction createAreasAroundLineAction;
    private ToolAction createAreasAction;

    private ToolAction helpContentsAction;
    private ToolAction aboutAction;

    private ToolAction showTools;

    private ToolAction extensionsToolbarAction;
    private ToolAction manageToolbarAction;
    private ToolAction extractToolbarAction;
    private ToolAction queryToolbarAction;
    private ToolAction inspectorToolbarAction;
    private ToolAction configureDatasetListAction;

    private ToolAction autoFoldingAction;
    private ToolAction showMapOverlays;
    private ToolAction toggleStatusbar;

    private ToolAction showViewing;

    private ToolAction showLocalHelp;
    private ToolAction clientAction;
    private ToolAction openFrontPageAction;
    private ToolAction logAction;

    private ToolAction importUploadAction;
    private ToolAction importLocalAction;
    private ToolAction showEulaAction;
    private ToolAction licenseAction;
    private ToolAction showAbout;
    private ToolAction openLogfile;
    private ToolAction maximizeMap;
    private ToolAction maximizeTabs;

    private ToolAction exportViewAsImage;
    private ToolAction copyViewAction;

    private ToolAction extraAction;

    /**
     * Panels and windows are held as single references, so this class keeps at most one of each at
     * a time. Assigning a new instance drops the reference to the previous one.
     */
    private MoveToCoordinatePanel coordinatePanel;
    private ComponentWindow componentWindow;
    private ObjectInspector objectInspector;
    private ResourceBrowser resourceBrowser;
    private ResourceBrowserWindow resourceBrowserWindow;
    private DataSetPropertiesView dataSetPropertiesView;
    private PointCloudLayerControlPanel pointCloudLayerControlPanel;
    private TinPanel tinPanel;
    /**
     * The four ComponentWindow fields are separate references. Storing a window in one of them
     * does not affect what the others hold.
     */
    private ComponentWindow componentWindow2;
    
    private ToolsTypes toolsTypes;
    private ToolsSideBar2D toolsSideBar2D;
    private ToolsSideBar3D toolsSideBar3D;
    private ToolsSideBarGL toolsSideBarGL;
    private LibrarySideBar librarySideBar;
    private AboutWindow aboutWindow;
    private ObjectFinder objectFinder;
    private ObjectFinderWindow objectFinderWindow;
    private QueryBuilderWindow queryBuilderWindow;
    private PreferencesWindow preferencesWindow;

    /**
     * A primitive boolean, so it never holds null and starts false until set.
     */
    private boolean isActive;

    /**
     * Kept alongside the DataSetEditor.Holder role declared on the class. A null here is the state
     * before any editor is assigned.
     */
    private DataSetEditor dataSetEditor;

    private ModuleStarter extractAreaModuleStarter;

    private ResourceBrowserRegistry resourceBrowserRegistry;

    /**
     * Each dialog is typed by the wizard it hosts, so putting a dialog for a different wizard type
     * into one of these fields fails to compile.
     */
    private WizardDialog<SymbolWizard> symbolWizardDialog;
    private WizardDialog<DatabaseResourceWizard> resourceWizardDialog;
    private WizardDialog<CreateWizard> createWizardDialog;
    private WizardDialog<WebConnectionWizard> webConnectionWizardDialog;
    private WizardDialog<DatabaseConnectionWizard> databaseConnectionWizardDialog;
    private WizardDialog<GeocodeWizard> geocodeWizardDialog;

    private MainMenu mainMenu;
    private ResourcesMenu resourcesMenu;

    private MainToolBar mainToolBar;
    private DataSetListToolBar dataSetListToolBar;
    private MapToolBar mapToolBar;

    private DataSetPopup dataSetPopup;

    private MakeSymbolLibraryImage makeSymbolLibraryImage;
    private ComponentWindow thirdComponentWindow;
    private MakeLegendDisplayImage makeLegendDisplayImage;
    private ComponentWindow fourthComponentWindow;

}
