/*
 * Routes every menu, toolbar and shortcut action of the desktop to the code that does the work,
 * and keeps those actions enabled or disabled to match the current state. The constructor creates
 * the ToolAction objects with this instance as their listener. initialize then registers them with
 * the keyboard manager and the map right-click menus, builds the dataset editor and subscribes to
 * dataset, viewport, undo and application events. actionPerformed matches a fired action by
 * reference and calls the workspace, view module, wizards, dialogs or tool sidebars. update
 * recomputes the enabled flags from the selected dataset, product permissions and view state, and
 * most listener callbacks call it again. Windows, wizards, side bars and the editor are built on
 * first use and cached in fields, so initialize must run before any action fires.
 */
package com.torvibex.app.torvibex.application;

import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.torvibex.preferencepanel.PreferencesView;
import com.torvibex.app.torvibex.preferencepanel.PreferencesWindow;
import com.torvibex.app.torvibex.preferencepanel.UIFPreferenceManager;
import com.torvibex.app.torvibex.sidebar.LibrarySideBar;
import com.torvibex.app.torvibex.sidebar.TinPanel;
import com.torvibex.app.torvibex.sidebar.ToolsOther;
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
import com.torvibex.app.torvibex.tool.image.ImageBlackList;
import com.torvibex.app.torvibex.tool.image.MakeLegendDisplayImage;
import com.torvibex.app.torvibex.tool.image.MakeSymbolLibraryImage;
import com.torvibex.app.torvibex.ui.DataSetListToolBar;
import com.torvibex.app.torvibex.ui.DataSetPopup;
import com.torvibex.app.torvibex.ui.MainMenu;
import com.torvibex.app.torvibex.ui.MainToolBar;
import com.torvibex.app.torvibex.ui.MapToolBar;
import com.torvibex.app.torvibex.ui.ResourcesMenu;
import com.torvibex.app.torvibex.util.DataFile;
import com.torvibex.app.torvibex.util.DataStore;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.app.torvibex.util.OpenMappingManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionGroup;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.uif.about.AboutWindow;
import com.torvibex.orbitx.uif.about.InfoPanel;
import com.torvibex.orbitx.uif.about.SplashImagesPanel;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.catalog.manager.CatalogManager;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UIManager;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.dataseteditor.util.RedoFunction;
import com.torvibex.orbitx.uif.dataseteditor.util.UndoFunction;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesMainPanel;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesModus;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.datasetproperties.create.CreateWizard;
import com.torvibex.orbitx.uif.datasetproperties.create.symbol.SymbolWizard;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.mapping.ThemeInventoryManager;
import com.torvibex.orbitx.uif.objectfinder.ObjectFinder;
import com.torvibex.orbitx.uif.objectfinder.ObjectFinderWindow;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspectorOptions;
import com.torvibex.orbitx.uif.querybuilder.QueryBuilderWindow;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserRegistry;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserWindow;
import com.torvibex.orbitx.uif.resourcebrowser.browser.BrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.node.server.ServerConnectionList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceFilter;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.InputDialog;
import com.torvibex.orbitx.uif.util.MoveToCoordinatePanel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.UserLevel;
import com.torvibex.orbitx.uif.util.WindowPlacementManager;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerMenuItem;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewer.annotation.AnnotationControlPanel;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.orbitx.uif.viewer.clip.SliceView;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.orbitx.uif.viewport.standard.CopyViewFunction;
import com.torvibex.orbitx.uif.viewport.standard.ExportViewFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.wizard2.WizardDialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * One instance acts as listener for tool actions, application events, dataset open, close and
 * change notices, viewport renders, undo and redo changes, button-window presses and slice-view
 * export requests. The state-changing callbacks call update, so the enabled flags follow the
 * selection and the data. Some callbacks, such as closingDataSet and the viewport render hooks,
 * have empty bodies.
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
     * Set by initialize and never replaced afterwards. Every lookup of the view module, workspace,
     * frame, preferences and product permissions goes through it, so nearly every method throws if
     * it runs before initialize.
     */
    private MainModule mainModule;

    /**
     * Stored by initialize from the desktop. registerShortcut adds actions to its keyboard
     * manager, the dataset editor is built on it, the undo and redo actions are found through it,
     * and the scale-limit branches re-render its viewport component.
     */
    private ViewportFunctionManager viewportFunctionManager;
    /**
     * Found by name in initialize and cast to StandardFunctionGroup. The dataset editor's UI
     * manager receives it, and doActivateSelect uses its select function in 2D mode.
     */
    private StandardFunctionGroup standardFunctionGroup;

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

    /**
     * Not created in the constructor. getDataSetEditor assigns it the action of the UndoFunction
     * in EditFunctionGroup, so it is null until the editor exists. actionPerformed treats it as
     * undo, update enables it only while the undo list has entries, and getUndo returns it.
     */
    private ToolAction panTool;
    /**
     * Assigned next to panTool in getDataSetEditor from the RedoFunction in EditFunctionGroup. It
     * drives redo in actionPerformed and is enabled only while the redo list has entries.
     */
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
     * Built on the first Move To action together with componentWindow. buttonPressed reads the
     * entered coordinate from this panel when the OK button of that window is pressed.
     */
    private MoveToCoordinatePanel coordinatePanel;
    /**
     * Button window that wraps coordinatePanel with buttons 0 and 1 and this object as button
     * listener. buttonPressed compares a pressed window's content against it to tell Move To
     * presses apart.
     */
    private ComponentWindow componentWindow;
    private ObjectInspector objectInspector;
    private ResourceBrowser resourceBrowser;
    private ResourceBrowserWindow resourceBrowserWindow;
    private DataSetPropertiesView dataSetPropertiesView;
    private PointCloudLayerControlPanel pointCloudLayerControlPanel;
    private TinPanel tinPanel;
    /**
     * Window that hosts dataSetPropertiesView. initDataSetPropertiesView creates both together, so
     * a non-null view means this window exists too. The properties, labels, charts, inspect,
     * metadata, table, structure and legend paths show it, and setSelectedDataSet hides it when
     * nothing is selected.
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
     * Reset to false by initialize and set on the first centered request in getPreferencesWindow.
     * The preferences window is therefore centered on the frame only the first time it is asked
     * for centered, and later requests keep the user's placement.
     */
    private boolean isActive;

    /**
     * Created once by getDataSetEditor, which initialize calls. It owns the undo manager this
     * object listens to, and the function groups for annotation, construction, editing, fences and
     * the object inspector.
     */
    private DataSetEditor dataSetEditor;

    /**
     * Built on first request by createExtractAreaModule and then reused by getExtractAreaModule.
     */
    private ModuleStarter extractAreaModuleStarter;

    /**
     * Built by the first createLibraryResourceBrowser call and shared by every library side panel
     * created after it, so all panels browse the same favorite, recent, workspace, local and
     * server lists.
     */
    private ResourceBrowserRegistry resourceBrowserRegistry;

    /**
     * Each wizard dialog field below is filled on the wizard's first use and kept. Later uses show
     * the same dialog and call start on its wizard again instead of opening a new window.
     */
    private WizardDialog<SymbolWizard> symbolWizardDialog;
    private WizardDialog<DatabaseResourceWizard> resourceWizardDialog;
    private WizardDialog<CreateWizard> createWizardDialog;
    private WizardDialog<WebConnectionWizard> webConnectionWizardDialog;
    private WizardDialog<DatabaseConnectionWizard> databaseConnectionWizardDialog;
    private WizardDialog<GeocodeWizard> geocodeWizardDialog;

    /**
     * Menus and toolbars are built lazily by their getters from the application and cached, so
     * every caller gets the same instance.
     */
    private MainMenu mainMenu;
    private ResourcesMenu resourcesMenu;

    private MainToolBar mainToolBar;
    private DataSetListToolBar dataSetListToolBar;
    private MapToolBar mapToolBar;

    /**
     * Created in initialize. The map-mode branches of actionPerformed clear it before switching
     * views.
     */
    private DataSetPopup dataSetPopup;

    private MakeSymbolLibraryImage makeSymbolLibraryImage;
    /**
     * Hosts makeSymbolLibraryImage. Both are created on the first use of
     * makeSymbolLibraryImageAction and the window is shown again on later uses.
     */
    private ComponentWindow thirdComponentWindow;
    private MakeLegendDisplayImage makeLegendDisplayImage;
    /**
     * Hosts makeLegendDisplayImage. Both are created together on first use, like the symbol
     * library pair.
     */
    private ComponentWindow fourthComponentWindow;

    private ToolAction exitAction;
    private ToolAction savePositionsAction;
    private ToolAction newWorkspace;
    private ToolAction openWorkspace;
    private ToolAction saveWorkspace;
    private ToolAction saveWorkspaceAs;
    private ToolAction openOcrAction;
    private ToolAction saveAsOcrAction;
    private ToolAction queryObjectsAction;
    private ToolAction toggleDataSetList;
    private ToolAction showCircleToolBar;
    private ToolAction closeDataSetAction;
    private ToolAction closeMappingResourceAction;
    private ToolAction closeThemeAction;
    private ToolAction closeAssetResourceAction;
    private ToolAction saveDataSetAs;
    private ToolAction saveAllDataSets;
    private ToolAction showLegendDisplayAction;
    private ToolAction soloViewAction;
    private ToolAction setAsLargestAction;
    private ToolAction setAsSmallestAction;
    private ToolAction removeLimitsAction;
    private ToolAction convertDatasetCrsToMapCanvasAction;
    private ToolAction removeDataSetListView;
    private ToolAction convertTool;
    private ToolAction georeferenceTool;
    private ToolAction createBufferAction;
    private ToolAction measureToolbarAction;
    private ToolAction libraryToolbarAction;
    private ToolAction licenseManagerAction;
    private ToolAction onlineHelpAction;
    private ToolAction cloudUploadStartupInfoAction;
    private ToolAction productsStartupInfoAction;
    private ToolAction thirdPartyLicenseAction;
    private ToolAction zoomToDataSetExtent;

    /**
     * Creates each action through ToolActionFactory with this object as listener, so every firing
     * comes back to actionPerformed. In these calls the second argument holds a dotted key and the
     * third and fourth hold readable text, often empty, and most pass a null Icon. Only the fields
     * assigned here, plus the undo and redo actions added later by getDataSetEditor, hold action
     * objects that update and actionPerformed can work with.
     */
    ActionCenter() {
	// The first eight actions drive the sidebar and toolbar toggles handled in actionPerformed,
	// such as measure, library, tools and the extension groups. They carry only a key, with empty
	// text and no icon.
	measureToolbarAction = ToolActionFactory.create("",
	 "torvibex.toolbar.measure",
	 "",
	 "", (Icon) null, this);

    libraryToolbarAction = ToolActionFactory.create("",
	"torvibex.toolbar.library",
	"",
	"", (Icon) null, this);

    showTools = ToolActionFactory.create("",
	"torvibex.toolbar.tools",
	"",
	"", (Icon) null, this);

    inspectorToolbarAction = ToolActionFactory.create("",
	"torvibex.toolbar.inspector",
	"",
	"", (Icon) null, this);

    queryToolbarAction = ToolActionFactory.create("",
	"torvibex.toolbar.query",
	"",
	"", (Icon) null, this);

    extensionsToolbarAction = ToolActionFactory.create("",
	"torvibex.toolbar.extensions",
	"",
	"", (Icon) null, this);

    manageToolbarAction = ToolActionFactory.create("",
	"torvibex.toolbar.manage",
	"",
	"", (Icon) null, this);

    extractToolbarAction = ToolActionFactory.create("",
	"torvibex.toolbar.extract",
	"",
	"", (Icon) null, this);

    // Fired from the map toolbar. actionPerformed reads the toolbar's show-dataset state, stores
    // it in the preferences, saves them and applies the same state to the workspace.
    toggleDataSetList = ToolActionFactory.create("",
	"action.datasetlist",
	"Toggle DataSet List",
	"", (Icon) null, this);

    // actionPerformed flips the status bar visibility and mirrors the new state in the status bar
    // checkbox of the preferences window.
    toggleStatusbar = ToolActionFactory.create("",
	"action.statusbar",
	"Toggle Statusbar",
	"", (Icon) null, this);

    // actionPerformed opens the dataset list panel of the preferences view without centering the
    // preferences window.
    configureDatasetListAction = ToolActionFactory.create("",
	"torvibex.datasetlist.configure",
	"Configure List...",
	"", (Icon) null, this);

    // The five workspace actions share the "torvibex.workspace." prefix and all pass empty text in
    // both text slots.
    newWorkspace = ToolActionFactory.create("",
	"torvibex.workspace.new", "",
	"", (Icon) null,
	this);

    // Handled in actionPerformed with a file chooser limited to the two workspace extensions. The
    // display layout and extensions are restored only when the chosen file opened successfully.
    openWorkspace = ToolActionFactory.create("",
	"torvibex.workspace.open",
	"",
	"", (Icon) null,
	this);

    saveWorkspace = ToolActionFactory.create("",
	"torvibex.workspace.save",
	"",
	"", (Icon) null, this);

    saveWorkspaceAs = ToolActionFactory.create("",
	"torvibex.workspace.saveas",
	"",
	"", (Icon) null, this);

    // Closing hides the dataset properties window and clears the desktop's detail component before
    // the main module resets the workspace. update enables it only while at least one dataset is
    // open.
    closeWorkspace = ToolActionFactory.create("",
	"torvibex.workspace.close",
	"",
	"", (Icon) null, this);

    openOcrAction = ToolActionFactory.create("",
	"action.open.ocr",
	"Open CRS",
	"", (Icon) null, this);

    saveAsOcrAction = ToolActionFactory.create("",
	"action.saveas.ocr",
	"Save As OCR",
	"", (Icon) null, this);

    printSeriesAction = ToolActionFactory.create("",
	"action.open.printseries",
	"Print Series",
	"", (Icon) null, this);

    // actionPerformed asks the main module to close the application. The action is also exposed
    // through getExit for the menus.
    exitAction = ToolActionFactory.create("",
	"action.exit", "Exit",
	"", (Icon) null,
	this);

    // Created with an icon file name instead of an Icon object. update enables it only while the
    // main module has a server login, and actionPerformed closes the current session through the
    // session manager.
    logoffAction = ToolActionFactory.create("",
        "action.logoff", "Logoff",
        "", "logoff.png", this);

    // actionPerformed forwards it to doActivatePan, which picks the pan function for the current
    // 2D, 3D or GL view.
    activatePan = ToolActionFactory.create("",
	"action.pan", "Pan",
	"", (Icon) null, this);

    showConstructionToolBar = ToolActionFactory.create("",
	"action.show.construction.toolbar",
	"Constructions...",
	"", (Icon) null, this);

    showEditToolBar = ToolActionFactory.create("",
	"action.show.edit.toolbar",
	"Edit...",
	"", (Icon) null, this);

    // Passed into the PreferencesWindow constructor by getPreferencesWindow. Firing it shows that
    // window, centered on the frame the first time.
    preferencesAction = ToolActionFactory.create("",
	"torvibex.menu.preferences",
	"Preferences",
        "", (Icon) null, this);

    showStartUpConfiguration = ToolActionFactory.create("",
	"torvibex.menu.startup_config",
	"Startup Configuration ...",
        "", (Icon) null, this);

    // Save and load use files with the odp extension. Loading reads window placements into the
    // WindowPlacementManager singleton and then signals an external update so open windows pick up
    // the stored positions.
    savePositionsAction = ToolActionFactory.create("",
	"action.desktoppositions.save",
	"Save Positions...",
	"", (Icon) null, this);

    loadPositionsAction = ToolActionFactory.create("",
	"action.desktoppositions.load",
	"Load Positions...",
	"", (Icon) null, this);

    magnifyAction = ToolActionFactory.create("",
	"action.magnifying", "Magnify",
	"", (Icon) null,
	this);

    // Opens the Move To coordinate window. Pressing OK moves the view's system area to the entered
    // x and y while keeping the current scale and orientation.
    enterOrigin = ToolActionFactory.create("",
	"action.moveto.zoom", "Move To",
	"", (Icon) null,
	this);

    enterScale = ToolActionFactory.create("",
	"action.set.scale", "Set Scale",
	"", (Icon) null,
	this);

    // actionPerformed opens a CRS chooser seeded with the selected dataset's CRS and stores a new,
    // different choice on the dataset before re-rendering. update enables it only for a local
    // selected dataset.
    defineDataSetCRS = ToolActionFactory.create("",
	"action.set.crs", "Define Dataset CRS...",
	"", (Icon) null,
	this);

    // Refresh and the four pan actions are enabled by update only while the viewport definition
    // has a system area. The pan actions call the matching method of the standard group's pan
    // function.
    refresh = ToolActionFactory.create("",
	"action.refresh",
	"Refresh",
	"", (Icon) null, this);

    panLeft = ToolActionFactory.create("",
	"action.pan.left",
	"Pan Left",
	"", (Icon) null, this);

    panRight = ToolActionFactory.create("",
		"action.pan.right",
		"Pan Right",
		"", (Icon) null, this);

    panUp = ToolActionFactory.create("",
	"action.pan.up",
	"Pan Up",
	"", (Icon) null, this);

    panDown = ToolActionFactory.create("",
	"action.pan.down",
	"Pan Down",
	"", (Icon) null, this);

    // Uses the shorter factory form with two keys. actionPerformed does no colour work itself; it
    // runs the action of the BackgroundColorFunction found in the desktop's viewport function
    // manager, and does nothing if that function is missing.
    backgroundColor = ToolActionFactory.create("action.background.color", "function.backgroundcolor", this);

    // The three open-here actions sit in the right-click menus of the other maps. Each moves the
    // named map to the point under the mouse in the map where the menu was used; update enables
    // them only with a system area.
    openMap2DHere = ToolActionFactory.create("",
	"action.open.map2d.here",
	"Open Map 2D here",
	"", (Icon) null, this);

    openMap3DHere = ToolActionFactory.create("",
	"action.open.map3d.here",
	"Open Map 3D here",
	"", (Icon) null, this);

    openMapGLHere = ToolActionFactory.create("",
		"action.open.mapgl.here",
		"Open Map 3D (GL) here",
		"", (Icon) null, this);

    // The four web map actions are added to every map's right-click menu by addOpenHereMenuItems,
    // where their visibility follows a preference each. When fired, they hand the coordinate from
    // getMouseCoordinate to OpenMappingManager.
    openGoogleMaps = ToolActionFactory.create("",
	"action.open.google_maps.here",
	"Open Google Maps",
	"", (Icon) null, this);

    openOpenStreetMap = ToolActionFactory.create("",
	"action.open.openstreetmap.here",
	"Open OpenStreetMap",
	"", (Icon) null, this);

    openGoogleEarth = ToolActionFactory.create("",
	"action.open.google_earth.here",
	"Open Google Earth",
	"", (Icon) null, this);

    openGoogleEarthPro = ToolActionFactory.create("",
	"action.open.google_earth_pro.here",
	"Open Google Earth Pro",
	"", (Icon) null, this);

    // Hide and show only write the dataset-list preference and save it. Unlike toggleDataSetList
    // they do not touch the toolbar or the workspace directly.
    dataSetListHide = ToolActionFactory.create("",
	"torvibex.action.datasetlist.hide",
	"DataSetList Hide",
	"", (Icon) null, this);

    dataSetListShow = ToolActionFactory.create("",
	"torvibex.action.datasetlist.show",
	"DataSetList Show",
	"", (Icon) null, this);

    // Sets the window layout mode to 1 and saves it, without the toggle-back that maximizeMap gets
    // from setWindowUiLayout.
    fullScreenMapCanvasAction = ToolActionFactory.create("",
        "torvibex.action.mapvancas.screen.full",
        "Mapcanvas Full Screen",
        "", (Icon) null, this);

    // maximizeMap and maximizeTabs go through setWindowUiLayout with modes 1 and 2. Firing the
    // same one twice therefore returns the layout to mode 0.
    maximizeMap = ToolActionFactory.create("",
	"torvibex.action.maximizemap",
	"Maximize map",
	"", (Icon) null,
	this);

    maximizeTabs = ToolActionFactory.create("",
	"torvibex.action.maximizetabs",
	"Maximize tabs",
	"", (Icon) null,
	this);

    // Export and copy look for the ExportViewFunction or CopyViewFunction in the function manager
    // of the active view. GL is checked first, then 3D, and 2D is the fallback.
    exportViewAsImage = ToolActionFactory.create("",
	 "torvibex.action.export_view",
	 "Export view as image",
	 "", (Icon) null, this);

    copyViewAction = ToolActionFactory.create("",
	 "torvibex.action.copy_view",
	 "Copy view to clipboard",
	 "", (Icon) null, this);

    // actionPerformed hands the whole desktop to NavigationActions.zoomToDataSetExtent rather than
    // computing an extent here.
    zoomToDataSetExtent = ToolActionFactory.create("",
 	 "torvibex.action.zoom_to_dataset_extent",
 	 "Zoom to Dataset extent",
 	 "Zoom the map to Dataset extent", (Icon) null, this);

    // Switching map mode first clears the dataset popup and then asks the workspace for the new
    // mode. The three map modes tell the measure panel the viewport changed, while layout mode
    // instead clears the map toolbar's viewport toggle buttons.
    mapMode2dAction = ToolActionFactory.create("",
	 "torvibex.action.mapmode.map2d",
	 "Map 2D",
	 "", (Icon) null, this);

    mapMode3dAction = ToolActionFactory.create("",
	 "torvibex.action.mapmode.map3d",
	 "Map 3D",
	 "", (Icon) null, this);

    mapModeGlAction = ToolActionFactory.create("",
	 "torvibex.action.mapmode.mapgl",
	 "Map 3D (GL)",
	 "", (Icon) null, this);

    mapModePrintAction = ToolActionFactory.create("",
	 "torvibex.action.mapmode.print",
	 "Layout",
	 "", (Icon) null, this);

    // Opens a file chooser and passes the chosen path to the view module's dropFile. Cancelling
    // the chooser does nothing.
    addResource = ToolActionFactory.create("",
	"action.add_resource",
	"Add Resource",
	"", (Icon) null, this);

    // Like the other asset and mapping wizards, it is enabled by update only while the workspace
    // has no wizard.
    createAssetResourceAction = ToolActionFactory.create("",
     "action.create_asset_resource",
     "Create Asset Resource",
     "Open the procedure 'Create Asset Resource'", (Icon) null, this);

    // Starts the database resource wizard. update disables it and the vector file wizard whenever
    // the selected dataset belongs to a mapping project; otherwise it needs legend editing, a
    // local dataset and a dataset that is not a mixed reality mesh.
    createGenericVectorDatabaseAction = ToolActionFactory.create("",
	"action.create_generic_resource.vector_database",
	"Create Generic Resource - Vector Database",
	"", (Icon) null, this);

    createGenericVectorFileAction = ToolActionFactory.create("",
	"action.create_generic_resource.vector_file",
	"Create Generic Resource - Vector File",
	"", (Icon) null, this);

    createMappingResourceAction = ToolActionFactory.create("",
	"action.create_mapping_resource",
	"Create Mapping Resource",
	"", (Icon) null, this);

    // The two connect wizards need both advanced tools and structure editing in the product, as
    // checked in update.
    connectGenericWebFileAction = ToolActionFactory.create("",
	"action.connect_generic_resource.web_file",
	"Connect Generic Resource - Web File",
	"", (Icon) null, this);

    connectGenericVectorDatabaseAction = ToolActionFactory.create("",
	"action.connect_generic_resource.vector_database",
	"Connect Generic Resource - Vector Database",
	"", (Icon) null, this);

    // Opens the mapping manager's wizard for adding several mapping resources. update enables it
    // only while the workspace has no wizard.
    addMappingResourcesAction = ToolActionFactory.create("",
	"action.add_mapping_resources",
	"Add multiple Mapping Resources",
	"", (Icon) null, this);

    // The four close actions share one branch in actionPerformed and are enabled together from
    // isCatalogEditable in update. The mapping type, theme and asset checks in that branch decide
    // how the close is done or whether it is refused.
    closeDataSetAction = ToolActionFactory.create("",
	"action.close.dataset",
	"Close Dataset",
	"Remove active dataset from dataset list and workspace",
        (Icon) null, this);

    closeMappingResourceAction = ToolActionFactory.create("",
	"action.close.mapping_resource",
	"Close Mapping Resource",
	"Remove active Mapping Resource from dataset list and workspace",
	(Icon) null, this);

    closeThemeAction = ToolActionFactory.create("",
	"action.close.theme",
	"Close Theme",
	"Remove active theme from dataset list and workspace",
	(Icon) null, this);

    closeAssetResourceAction = ToolActionFactory.create("",
	"action.close.asset",
	"Close Asset Resource",
	"Remove active asset resource from dataset list and workspace",
	(Icon) null, this);

    // Enabled only with content editing for a local, changed dataset. Both update and
    // changedDataSet apply that rule, so the state follows edits without a full update.
    saveDataSet = ToolActionFactory.create("",
	"action.save.dataset",
	"Save",
	"", (Icon) null,
	this);

    // update enables it except for mixed reality meshes outside the GL view, and .obj meshes are
    // always allowed.
    saveDataSetAs = ToolActionFactory.create("",
	"action.saveas.dataset",
	"Save As...",
	"", (Icon) null, this);

    // Export does not write a file itself. actionPerformed opens the tools sidebar with the
    // convert or optimize panel filled in for the kind of the selected dataset.
    exportDataSet = ToolActionFactory.create("",
	"torvibex.action.exportdataset",
	"Export Dataset",
	"Export this dataset to new file, different storage format",
	(Icon) null, this);

    // Enabled only for theme items outside the print layout, and only when the theme inventory
    // manager can open its export wizard.
    exportThemeAction = ToolActionFactory.create("",
	"torvibex.action.exporttheme",
	"Export Theme",
	"Export this theme via procedure",
	(Icon) null, this);

    saveAllDataSets = ToolActionFactory.create("",
	"torvibex.action.alldatasets.save",
	"Save All",
	"", (Icon) null,
	this);

    // update enables Close All only while at least one dataset is open, and actionPerformed
    // delegates to the view module.
    closeAllDataSets = ToolActionFactory.create("",
	"action.alldatasets.close",
	"Close All",
	"", (Icon) null, this);

    // The four bulk visibility actions need advanced tools and at least one open dataset. Legend
    // actions skip point cloud datasets, while dataset visibility applies to every list item.
    setAllLegendDisplaysVisible = ToolActionFactory.create("",
	"action.alldatasets.showlegend",
	"Show Legend Displays",
	"", (Icon) null, this);

    hideAllLegendDisplaysAction = ToolActionFactory.create("",
	"action.alldatasets.hidelegend",
	"Hide Legend Displays",
	"", (Icon) null, this);

    setAllDataSetsVisible = ToolActionFactory.create("",
	"action.alldatasets.visible",
	"Set All Visible",
	"", (Icon) null, this);

    setAllDataSetsInvisible = ToolActionFactory.create("",
	"action.alldatasets.invisible",
	"Set All Invisible",
	"", (Icon) null, this);

    // actionPerformed reads the auto-folding toggle from the dataset list toolbar and applies it
    // to the dataset list.
    autoFoldingAction = ToolActionFactory.create("",
	     "torvibex.datasetlist.autofold",
	     "Auto Folding",
	     "", (Icon) null, this);

    showMapOverlays = ToolActionFactory.create("",
	     "torvibex.map.showoverlays",
	     "Show Overlays",
	     "", (Icon) null, this);

    // Adding creates a list named List and enables removal at once. update keeps removal disabled
    // while the container holds at most one list.
    addDataSetListView = ToolActionFactory.create( "",
	 "action.datasetlist.add",
	"Add List",
	"", (Icon) null, this);

    removeDataSetListView = ToolActionFactory.create("",
	 "action.datasetlist.remove",
	 "Remove List",
	 "", (Icon) null, this);

    // Asks for a new name through an input dialog whose validator rejects names that already
    // exist.
    renameDataSetListView = ToolActionFactory.create("",
	"action.datasetlist.rename",
	"Rename List",
	"", (Icon) null,
	this);

    // The ids in this group use the "datasetproperties." prefix rather than "action." or
    // "torvibex.". Keep that prefix if more of these actions are added.
    datasetPropertiesAction = ToolActionFactory.create("",
	"datasetproperties.category.properties",
	"Dataset Properties",
	"", (Icon) null, this);

    // Labels, charts and legend are enabled only when the selected dataset's permissions report
    // display editing. Properties, inspect and metadata need only an open selected dataset.
    datasetLabelsAction = ToolActionFactory.create("",
	"datasetproperties.item.legend_labeling",
	"Labels",
	"", (Icon) null, this);

    datasetChartsAction = ToolActionFactory.create("",
	"datasetproperties.item.legend_charts",
	"Charts",
	"", (Icon) null, this);

    datasetInspectAction = ToolActionFactory.create("",
	"datasetproperties.item.general",
	"Inspect",
	"", (Icon) null, this);

    datasetMetadataAction = ToolActionFactory.create("",
    	"datasetproperties.item.metadata",
    	"Metadata",
    	"", "datasetprops_dsp_metadata.png", this);

    // The attribute table is disabled for point cloud, TIN, image and mesh datasets, since those
    // have no table to show.
    datasetTableViewAction = ToolActionFactory.create("",
	"datasetproperties.item.tableview",
	"Attribute Table",
	"", (Icon) null, this);

    datasetStructureAction = ToolActionFactory.create("",
    	"datasetproperties.item.structure",
    	"Structure",
    	"", (Icon) null, this);

    datasetLegendAction = ToolActionFactory.create("",
	"datasetproperties.category.legend",
	"Legend",
	"", (Icon) null, this);

    // The four move actions reorder the desktop dataset list by removing the selected item and
    // inserting it at the new index, then reselect it and refresh the view.
    moveDatasetFirst = ToolActionFactory.create("",
	 "menu.dataset.move.first",
	 "Move First",
	 "", (Icon) null, this);

    moveDatasetLast = ToolActionFactory.create("",
	 "menu.dataset.move.last",
	 "Move Last",
	 "", (Icon) null, this);

    moveDatasetUp = ToolActionFactory.create("",
	 "menu.dataset.move.up",
	 "Move Up",
	 "", (Icon) null, this);

    moveDatasetDown = ToolActionFactory.create("",
	 "menu.dataset.move.down",
	 "Move Down",
	 "", (Icon) null, this);

    // Also registered with the view module's keyboard manager in initialize. They only move the
    // selection, and only while the browser is visible.
    moveSelectionUpAction = ToolActionFactory.create("",
	 "menu.dataset.moveselection.up",
	 "Move Selection Up",
	 "", (Icon) null, this);

    moveSelectionDownAction = ToolActionFactory.create("",
	 "menu.dataset.moveselection.down",
	 "Move Selection Down",
	 "", (Icon) null, this);

    // Toggles the legend display of the selected item, skipping point clouds. update disables it
    // for point cloud, TIN, image and mesh datasets.
    showLegendDisplayAction = ToolActionFactory.create("",
	 "action.legend.display",
	 "Show Legend Display",
	 "", (Icon) null, this);

    showInOverviewAction = ToolActionFactory.create("",
	 "action.useinoverview",
	 "Show in Overview",
	 "", (Icon) null, this);

    // Solo view switches the dataset list's solo flag. Solo safe toggles a flag on the selected
    // item, and both are disabled for mixed reality meshes.
    soloViewAction = ToolActionFactory.create("",
	 "action.use.soloview",
	 "Soloview",
	 "", (Icon) null, this);

    soloSafeAction = ToolActionFactory.create("",
	 "action.use.solosafe",
	 "Solo Safe",
	 "", (Icon) null, this);

    // The largest and smallest actions store the rounded reciprocal of the current view scale as a
    // limit in the dataset description, and Remove Limits clears both. Each then saves the
    // resource descriptor and re-renders.
    setAsLargestAction = ToolActionFactory.create("",
	 "action.set.largest",
	 "Set as Largest",
	 "", (Icon) null, this);

    setAsSmallestAction = ToolActionFactory.create("",
	 "action.set.smallest",
	 "Set as Smallest",
	 "", (Icon) null, this);

    removeLimitsAction = ToolActionFactory.create("",
	 "action.remove.limits",
	 "Remove Limits",
	 "", (Icon) null, this);

    // Two CRS conversions share the "torvibex.dataset.crs." prefix and differ only in the last
    // segment.
    convertDatasetCrsToMapCanvasAction = ToolActionFactory.create("",
	   "torvibex.dataset.crs.mapcanvas",
	   "Convert Dataset CRS to MapCanvas CRS",
	   "",
	   (Icon) null, this);

    // Converting to the dataset's own CRS needs a dataset CRS, a view CRS and a local dataset. It
    // is disabled for point clouds, TINs, images, meshes, remote resources and datasets whose
    // changes cannot be applied.
    convertDatasetCrsAction = ToolActionFactory.create("",
	   "torvibex.dataset.crs.dataset",
	   "Convert Dataset CRS",
	   "",
	   (Icon) null, this);

    setDataSetQuery = ToolActionFactory.create("",
	"torvibex.dataset.setquery",
	"Set Query...",
	"", (Icon) null,
	this);

    // update enables it only for a local dataset that has no mapping type and is not an asset
    // item. addDataSetToCatalog repeats the asset check itself.
    addDatasetToCatalogAction = ToolActionFactory.create("",
	 "torvibex.add.to.catalog",
	 "Add Dataset to Catalog",
	 "Add dataset to the catalog extension",
	 (Icon) null, this);

    // Opens the theme inventory manager's open-theme wizard. update enables it only while the
    // workspace has no wizard.
    openAssetInventoryThemeAction = ToolActionFactory.create("",
	"torvibex.open.theme",
	"Open Asset Inventory Theme 1.0",
	"Display the procedure to open a Theme 1.0",
	(Icon) null, this);

    // Import and insert hand the selected dataset's list item to the asset inventory wizards. They
    // need a vector dataset and no active workspace wizard.
    importAsAssetAction = ToolActionFactory.create("",
	"torvibex.import.asset",
	"Import as Asset Resource",
	"Open the procedure 'Import as Asset Resource'",
	(Icon) null, this);

    insertToAssetAction = ToolActionFactory.create("",
	"torvibex.insert.asset",
	"Insert to Asset Resource",
	"Open the procedure 'Insert to Asset Resource'",
	(Icon) null, this);

    // Always enabled by update. actionPerformed builds the object finder and its window on first
    // use and then shows the window.
    findObjectsAction = ToolActionFactory.create("",
	"action.findobjects",
	"Find Objects...",
	"", (Icon) null,
	this);

    // Each use restarts the geocode wizard before its window is made visible. update enables it
    // only with advanced tools.
    importGeocodeAction = ToolActionFactory.create("",
	"action.import_geocode",
	"Import & Geocode Generic Vector Resource",
	"", (Icon) null, this);

    // The symbol wizard is built once with the dataset list, the dataset editor and saveDataSet.
    // It needs structure editing, a local dataset and a system area.
    newSymbolDatasetAction = ToolActionFactory.create("",
	"action.prepareforsymbols",
	"New Symbol Dataset...",
	"", (Icon) null,
		this);

    // Opens the query builder, whose object finder and result list are separate from those of Find
    // Objects.
    queryObjectsAction = ToolActionFactory.create("",
	"action.query",
	"Query Objects...",
	"", (Icon) null, this);

    // The construction, edit and circle toolbars need content editing and a system area. The
    // annotation and fence toolbars need only the system area.
    showAnnotationToolBar = ToolActionFactory.create("",
	"action.show.annotation.toolbar",
	"Annotation Toolbar...",
	"", (Icon) null, this);

    showCircleToolBar = ToolActionFactory.create("",
	"action.show.circle.toolbar",
	"Circle Toolbar...",
	"", (Icon) null, this);

    showFenceToolBar = ToolActionFactory.create("",
	"action.show.fence.toolbar",
	"Draw Fence...",
	"", (Icon) null, this);

    // Besides being fired, convertTool, optimizeTool and georeferenceTool are passed to
    // ToolsOther.setItem to choose the panel the tools sidebar shows, so the same instances must
    // be kept.
    convertTool = ToolActionFactory.create("",
        "torvibex.tool.convert",
        "Convert",
        "", (Icon) null, this);

    optimizeTool = ToolActionFactory.create("",
        "torvibex.tool.optimize",
        "Optimize",
        "", (Icon) null, this);

	georeferenceTool = ToolActionFactory.create("",
			"torvibex.tool.georeference",
			"Georeference",
			"", (Icon) null, this);

    // The two image makers open their own component windows from actionPerformed and are not tied
    // to the selected dataset.
    makeSymbolLibraryImageAction = ToolActionFactory.create("",
	"torvibex.tool.makesymbollibraryimage",
	"", "", (Icon) null,
	this);

    makeLegendDisplayImageAction = ToolActionFactory.create("",
	"torvibex.tool.makelegenddisplayimage",
	"",
	"", (Icon) null, this);

    // These tool actions are only created, registered and exposed through getters. actionPerformed
    // has no branch for them, so their work happens wherever the receiving menus and side bars
    // handle them.
    mergeDatasetsAction = ToolActionFactory.create("",
	"torvibex.tool.mergedatasets",
	"", "", (Icon) null,
	this);

    showSplitDataSets = ToolActionFactory.create("",
	"torvibex.tool.splitdatasets",
	"",
	"", (Icon) null, this);

    showSpatialJoin = ToolActionFactory.create("",
	"torvibex.tool.spatialjoin",
	"Spatial Join",
	"", (Icon) null, this);

    kernelDensityAction = ToolActionFactory.create("",
        "torvibex.tool.kernel_density",
        "Kernel Density",
        "", (Icon) null, this);

    createDemAction = ToolActionFactory.create("",
	"torvibex.tool.create_dem",
	"Create DEM",
	"", (Icon) null, this);

    createTinAction = ToolActionFactory.create("",
	"torvibex.tool.create_tin",
	"Create TIN",
	"", (Icon) null, this);

    createSegmentsAction = ToolActionFactory.create("",
    "torvibex.tool.create_segments",
    "Create Segments",
    "", (Icon) null, this);

    createTileMapAction = ToolActionFactory.create("",
        "torvibex.tool.create_tile_map",
        "Create Tile Map",
        "", (Icon) null, this);

    // The buffer action is enabled by update only when the product allows content editing.
    createBufferAction = ToolActionFactory.create("",
        "torvibex.tool.create_buffer",
        "",
        "", (Icon) null, this);

	contextSceneImportTool = ToolActionFactory.create("",
		"torvibex.tool.context_scene",
		"ContextScene to Objects",
		"", (Icon) null, this);

	convert2dTo3dAction = ToolActionFactory.create("",
		"torvibex.tool.convert_2d_to_3d",
		"Convert 2D to 3D",
		"", (Icon) null, this);

	clusterObjectsAction = ToolActionFactory.create("",
		"torvibex.tool.cluster_objects",
		"Cluster Objects",
		"", (Icon) null, this);

	showStripAttributes = ToolActionFactory.create("",
			"torvibex.tool.strip_attributes",
			"Strip Attributes",
			"", (Icon) null, this);

    createGridAction = ToolActionFactory.create("",
        "torvibex.tool.grid_datasets",
        "Create Grid",
        "", (Icon) null, this);

    createCenterlineAction = ToolActionFactory.create("",
        "torvibex.tool.create_centerline",
        "Create Centerline",
        "", (Icon) null, this);

    createAreasAroundLineAction = ToolActionFactory.create("",
        "torvibex.tool.create_areas_around_line",
        "Create Areas around Line",
        "", (Icon) null, this);

    createAreasAction = ToolActionFactory.create("",
        "torvibex.tool.create_areas",
        "Create Areas from Line Objects",
        "", (Icon) null, this);

    // Opens the viewing manager's viewing window.
    showViewing = ToolActionFactory.create("",
        "torvibex.action.viewing",
        "Viewing",
        "", (Icon) null, this);

    // The only action here whose icon comes from Start.getToolbarIcon. Firing it opens the
    // document named by the system.localhelp setting after meta mappings are replaced, and does
    // nothing when that setting is missing.
    showLocalHelp = ToolActionFactory.create("",
        "torvibex.action.showlocalhelp",
        "Help",
        "", Start.getToolbarIcon(), this);

    // update enables the license manager only when the main module's isOrbitClient returns false.
    // Firing it calls editLicenses on the launch context.
    licenseManagerAction = ToolActionFactory.create("",
        "torvibex.action.showlicense",
        "License Manager...",
        "", (Icon) null, this);

    openFrontPageAction = ToolActionFactory.create("",
        "torvibex.action.website.frontpage",
        "Acme Mapping Ltd ...",
        "", (Icon) null, this);

    onlineHelpAction = ToolActionFactory.create("",
        "torvibex.action.website.help",
        "Online Help ...",
        "", (Icon) null, this);

    // update enables exactly one of the two startup information actions. The cloud upload one is
    // enabled when the desktop is in import-upload mode, the products one otherwise.
    cloudUploadStartupInfoAction = ToolActionFactory.create("",
        "torvibex.action.cloud_upload.startup_info",
        "Startup Information ...",
        "", (Icon) null, this);

    productsStartupInfoAction = ToolActionFactory.create("",
        "torvibex.action.products.startup_info",
        "Startup Information ...",
        "", (Icon) null, this);

    showEulaAction = ToolActionFactory.create("",
        "torvibex.action.eula",
        "License Agreement ...",
        "", (Icon) null, this);

    thirdPartyLicenseAction = ToolActionFactory.create("",
        "torvibex.action.license_legal",
        "3rd Party License Doc ...",
        "", (Icon) null, this);

    showAbout = ToolActionFactory.create("",
        "torvibex.action.about",
        "About ...",
        "", (Icon) null, this);

    openLogfile = ToolActionFactory.create("",
        "torvibex.action.open_logfile",
        "Open Logfile ...",
        "", (Icon) null, this);

    // Prints through the view module's layout component.
    printAction = ToolActionFactory.create("",
        "action.print",
        "Print",
        "", (Icon) null, this);
    }

    private ToolAction extraViewAction;


    /**
     * Wires the constructor's actions into the running desktop and must be called once, after the
     * main module has its view module and before any action fires. The order matters. The viewport
     * function manager is stored first because registerShortcut and getDataSetEditor read it. The
     * dataset editor is built before the listeners are added, so update, which reads the undo and
     * redo actions from it, never runs first. The event listener is added before event 1 is fired,
     * so processEvent here receives it and activates panning.
     */
    protected final void initialize(MainModule mainModule) {

        this.mainModule = mainModule;
        // Clearing the flag lets the next centered request in getPreferencesWindow center the
        // window again.
        isActive = false;
        this.viewportFunctionManager = getDesktop().getViewportFunctionManager();
        // Looked up by name and cast without a check, so the group registered under that name must
        // be a StandardFunctionGroup or a ClassCastException ends initialization.
        this.standardFunctionGroup = (StandardFunctionGroup) viewportFunctionManager.findFunctionGroup("StandardFunctionGroup");

        // Each action registered below can be triggered through the keyboard manager of the main
        // viewport function manager. An action added to the constructor gets a shortcut only once
        // it is also registered here.
        ActionCenter actionCenter = this;
        actionCenter.registerShortcut(actionCenter.measureToolbarAction);
        actionCenter.registerShortcut(actionCenter.libraryToolbarAction);
        actionCenter.registerShortcut(actionCenter.showTools);
        actionCenter.registerShortcut(actionCenter.inspectorToolbarAction);
        actionCenter.registerShortcut(actionCenter.queryToolbarAction);
        actionCenter.registerShortcut(actionCenter.extensionsToolbarAction);
        actionCenter.registerShortcut(actionCenter.manageToolbarAction);
        actionCenter.registerShortcut(actionCenter.extractToolbarAction);
        actionCenter.registerShortcut(actionCenter.toggleDataSetList);
        actionCenter.registerShortcut(actionCenter.toggleStatusbar);
        actionCenter.registerShortcut(actionCenter.configureDatasetListAction);
        actionCenter.registerShortcut(actionCenter.newWorkspace);
        actionCenter.registerShortcut(actionCenter.openWorkspace);
        actionCenter.registerShortcut(actionCenter.saveWorkspace);
        actionCenter.registerShortcut(actionCenter.saveWorkspaceAs);
        actionCenter.registerShortcut(actionCenter.closeWorkspace);
        actionCenter.registerShortcut(actionCenter.openOcrAction);
        actionCenter.registerShortcut(actionCenter.saveAsOcrAction);
        actionCenter.registerShortcut(actionCenter.printSeriesAction);
        actionCenter.registerShortcut(actionCenter.exitAction);
        actionCenter.registerShortcut(actionCenter.logoffAction);
        actionCenter.registerShortcut(actionCenter.activatePan);
        actionCenter.registerShortcut(actionCenter.showConstructionToolBar);
        actionCenter.registerShortcut(actionCenter.showEditToolBar);
        actionCenter.registerShortcut(actionCenter.preferencesAction);
        actionCenter.registerShortcut(actionCenter.showStartUpConfiguration);
        actionCenter.registerShortcut(actionCenter.savePositionsAction);
        actionCenter.registerShortcut(actionCenter.loadPositionsAction);
        actionCenter.registerShortcut(actionCenter.magnifyAction);
        actionCenter.registerShortcut(actionCenter.enterOrigin);
        actionCenter.registerShortcut(actionCenter.enterScale);
        actionCenter.registerShortcut(actionCenter.defineDataSetCRS);
        actionCenter.registerShortcut(actionCenter.refresh);
        actionCenter.registerShortcut(actionCenter.panLeft);
        actionCenter.registerShortcut(actionCenter.panRight);
        actionCenter.registerShortcut(actionCenter.panUp);
        actionCenter.registerShortcut(actionCenter.panDown);
        actionCenter.registerShortcut(actionCenter.backgroundColor);
        actionCenter.registerShortcut(actionCenter.openMap2DHere);
        actionCenter.registerShortcut(actionCenter.openMap3DHere);
        actionCenter.registerShortcut(actionCenter.openMapGLHere);
        actionCenter.registerShortcut(actionCenter.openGoogleMaps);
        actionCenter.registerShortcut(actionCenter.openOpenStreetMap);
        actionCenter.registerShortcut(actionCenter.openGoogleEarth);
        actionCenter.registerShortcut(actionCenter.openGoogleEarthPro);
        actionCenter.registerShortcut(actionCenter.dataSetListHide);
        actionCenter.registerShortcut(actionCenter.dataSetListShow);
        actionCenter.registerShortcut(actionCenter.fullScreenMapCanvasAction);
        actionCenter.registerShortcut(actionCenter.maximizeMap);
        actionCenter.registerShortcut(actionCenter.maximizeTabs);
        actionCenter.registerShortcut(actionCenter.exportViewAsImage);
        actionCenter.registerShortcut(actionCenter.copyViewAction);
        actionCenter.registerShortcut(actionCenter.mapMode2dAction);
        actionCenter.registerShortcut(actionCenter.mapMode3dAction);
        actionCenter.registerShortcut(actionCenter.mapModeGlAction);
        actionCenter.registerShortcut(actionCenter.mapModePrintAction);
        actionCenter.registerShortcut(actionCenter.addResource);
        actionCenter.registerShortcut(actionCenter.createAssetResourceAction);
        actionCenter.registerShortcut(actionCenter.createGenericVectorDatabaseAction);
        actionCenter.registerShortcut(actionCenter.createGenericVectorFileAction);
        actionCenter.registerShortcut(actionCenter.createMappingResourceAction);
        actionCenter.registerShortcut(actionCenter.connectGenericWebFileAction);
        actionCenter.registerShortcut(actionCenter.connectGenericVectorDatabaseAction);
        actionCenter.registerShortcut(actionCenter.addMappingResourcesAction);
        actionCenter.registerShortcut(actionCenter.closeDataSetAction);
        actionCenter.registerShortcut(actionCenter.closeMappingResourceAction);
        actionCenter.registerShortcut(actionCenter.closeThemeAction);
        actionCenter.registerShortcut(actionCenter.closeAssetResourceAction);
        actionCenter.registerShortcut(actionCenter.saveDataSet);
        actionCenter.registerShortcut(actionCenter.saveDataSetAs);
        actionCenter.registerShortcut(actionCenter.exportDataSet);
        actionCenter.registerShortcut(actionCenter.exportThemeAction);
        actionCenter.registerShortcut(actionCenter.saveAllDataSets);
        actionCenter.registerShortcut(actionCenter.closeAllDataSets);
        actionCenter.registerShortcut(actionCenter.setAllLegendDisplaysVisible);
        actionCenter.registerShortcut(actionCenter.hideAllLegendDisplaysAction);
        actionCenter.registerShortcut(actionCenter.setAllDataSetsVisible);
        actionCenter.registerShortcut(actionCenter.setAllDataSetsInvisible);
        actionCenter.registerShortcut(actionCenter.autoFoldingAction);
        actionCenter.registerShortcut(actionCenter.showMapOverlays);
        actionCenter.registerShortcut(actionCenter.addDataSetListView);
        actionCenter.registerShortcut(actionCenter.removeDataSetListView);
        actionCenter.registerShortcut(actionCenter.renameDataSetListView);
        actionCenter.registerShortcut(actionCenter.datasetPropertiesAction);
        actionCenter.registerShortcut(actionCenter.datasetLabelsAction);
        actionCenter.registerShortcut(actionCenter.datasetChartsAction);
        actionCenter.registerShortcut(actionCenter.datasetInspectAction);
        actionCenter.registerShortcut(actionCenter.datasetMetadataAction);
        actionCenter.registerShortcut(actionCenter.datasetTableViewAction);
        actionCenter.registerShortcut(actionCenter.datasetStructureAction);
        actionCenter.registerShortcut(actionCenter.datasetLegendAction);
        actionCenter.registerShortcut(actionCenter.moveDatasetFirst);
        actionCenter.registerShortcut(actionCenter.moveDatasetLast);
        actionCenter.registerShortcut(actionCenter.moveDatasetUp);
        actionCenter.registerShortcut(actionCenter.moveDatasetDown);
        actionCenter.registerShortcut(actionCenter.moveSelectionUpAction);
        actionCenter.registerShortcut(actionCenter.moveSelectionDownAction);
        actionCenter.registerShortcut(actionCenter.showLegendDisplayAction);
        actionCenter.registerShortcut(actionCenter.showInOverviewAction);
        actionCenter.registerShortcut(actionCenter.soloViewAction);
        actionCenter.registerShortcut(actionCenter.soloSafeAction);
        actionCenter.registerShortcut(actionCenter.setAsLargestAction);
        actionCenter.registerShortcut(actionCenter.setAsSmallestAction);
        actionCenter.registerShortcut(actionCenter.removeLimitsAction);
        actionCenter.registerShortcut(actionCenter.convertDatasetCrsToMapCanvasAction);
        actionCenter.registerShortcut(actionCenter.convertDatasetCrsAction);
        actionCenter.registerShortcut(actionCenter.setDataSetQuery);
        actionCenter.registerShortcut(actionCenter.addDatasetToCatalogAction);
        actionCenter.registerShortcut(actionCenter.openAssetInventoryThemeAction);
        actionCenter.registerShortcut(actionCenter.importAsAssetAction);
        actionCenter.registerShortcut(actionCenter.insertToAssetAction);
        actionCenter.registerShortcut(actionCenter.findObjectsAction);
        actionCenter.registerShortcut(actionCenter.importGeocodeAction);
        actionCenter.registerShortcut(actionCenter.newSymbolDatasetAction);
        actionCenter.registerShortcut(actionCenter.queryObjectsAction);
        actionCenter.registerShortcut(actionCenter.showAnnotationToolBar);
        actionCenter.registerShortcut(actionCenter.showFenceToolBar);
        actionCenter.registerShortcut(actionCenter.convertTool);
        actionCenter.registerShortcut(actionCenter.optimizeTool);
        actionCenter.registerShortcut(actionCenter.georeferenceTool);
        actionCenter.registerShortcut(actionCenter.makeSymbolLibraryImageAction);
        actionCenter.registerShortcut(actionCenter.makeLegendDisplayImageAction);
        actionCenter.registerShortcut(actionCenter.mergeDatasetsAction);
        actionCenter.registerShortcut(actionCenter.showSplitDataSets);
        actionCenter.registerShortcut(actionCenter.showSpatialJoin);
        actionCenter.registerShortcut(actionCenter.kernelDensityAction);
        actionCenter.registerShortcut(actionCenter.createDemAction);
        actionCenter.registerShortcut(actionCenter.createTinAction);
        actionCenter.registerShortcut(actionCenter.createSegmentsAction);
        actionCenter.registerShortcut(actionCenter.createTileMapAction);
        actionCenter.registerShortcut(actionCenter.createBufferAction);
        actionCenter.registerShortcut(actionCenter.contextSceneImportTool);
        actionCenter.registerShortcut(actionCenter.convert2dTo3dAction);
        actionCenter.registerShortcut(actionCenter.clusterObjectsAction);
        actionCenter.registerShortcut(actionCenter.showStripAttributes);
        actionCenter.registerShortcut(actionCenter.createGridAction);
        actionCenter.registerShortcut(actionCenter.createCenterlineAction);
        actionCenter.registerShortcut(actionCenter.createAreasAroundLineAction);
        actionCenter.registerShortcut(actionCenter.createAreasAction);
        actionCenter.registerShortcut(actionCenter.showViewing);
        actionCenter.registerShortcut(actionCenter.showLocalHelp);
        actionCenter.registerShortcut(actionCenter.licenseManagerAction);
        actionCenter.registerShortcut(actionCenter.openFrontPageAction);
        actionCenter.registerShortcut(actionCenter.onlineHelpAction);
        actionCenter.registerShortcut(actionCenter.cloudUploadStartupInfoAction);
        actionCenter.registerShortcut(actionCenter.productsStartupInfoAction);
        actionCenter.registerShortcut(actionCenter.showEulaAction);
        actionCenter.registerShortcut(actionCenter.thirdPartyLicenseAction);
        actionCenter.registerShortcut(actionCenter.showAbout);
        actionCenter.registerShortcut(actionCenter.openLogfile);
        actionCenter.registerShortcut(actionCenter.printAction);

        // the selection move actions are also registered with the view module's keyboard manager
        actionCenter.mainModule.getViewModule().getViewportFunctionManager().getKeyboardManager().add(actionCenter.moveSelectionUpAction);
        actionCenter.mainModule.getViewModule().getViewportFunctionManager().getKeyboardManager().add(actionCenter.moveSelectionDownAction);
        // Builds the right-click items of the maps; the 3D and GL viewers must already exist in
        // the view module, since a viewer that is null gets no items.
        addOpenHereMenuItems();


        // Builds the resource browser now and hands it to the desktop, without sizing or centering
        // its window. A failure is logged and leaves the field null, so getResourceBrowser can try
        // again later.
        showResourceBrowser(false);
        // Builds the dataset editor so the undo and redo fields hold actions before any listener
        // can call update.
        getDataSetEditor();
        // The dataset popup is created here rather than lazily, so the map-mode branches only need
        // a null check for safety.
        dataSetPopup = new DataSetPopup(this.mainModule.getApplication());
        // Registered before the event below is fired, so processEvent here handles event 1.
        EventManager.addListener(this);
        // Dataset open, close and change notices start calling update and changedDataSet from here
        // on.
        this.mainModule.getViewModule().getOrbitClient().addDataSetListener(this);
        this.mainModule.getViewModule().getViewport().addListener(this);
        // Event 1 makes processEvent set the standard pan function as active, so the map starts in
        // pan mode.
        EventManager.fireEvent(this, 1, null);

        // Ensures the library side bar exists before anything asks for it through getLibrary.
        initLibrary();

        // Registers this object so slice view export requests reach exportSliceView and
        // exportParentView.
        getDesktop().getSliceViewManager().addSliceViewExport(this);
    }



    /**
     * Adds the action to the keyboard manager of the function manager stored in initialize, so it
     * can only be called after that field is set.
     */
    private void registerShortcut(ToolAction action){
        this.viewportFunctionManager.getKeyboardManager().add(action);
    }

    /**
     * Puts the actions that open another map or a web map at the place clicked in the right-click
     * menus of the 2D, 3D and GL maps; a web map's item shows only while its preference is on.
     */
    private void addOpenHereMenuItems() {
        // The two lists are parallel: the index of an action in webActions picks its preference
        // test in webShown. Both must keep the same order, so openOpenStreetMap at index 1 is
        // paired with getEnableOpenOpenStreetMap.
        List<ToolAction> webActions = List.of(openGoogleMaps, openOpenStreetMap, openGoogleEarth, openGoogleEarthPro);
        List<Predicate<UIFPreferenceManager>> webShown = List.of(UIFPreferenceManager::getEnableOpenGoogleMaps,
                UIFPreferenceManager::getEnableOpenOpenStreetMap, UIFPreferenceManager::getEnableOpenGoogleEarth,
                UIFPreferenceManager::getEnableOpenGoogleEarthPro);
        /* The 2D map opens the 3D and GL maps, the 3D and GL maps open the 2D map and each other. */
        Viewer[] viewers = { null, getViewerMap3D(), getViewerMapGL() };
        // Row m lists the map actions for viewer m. Row 0 belongs to the 2D map and offers 3D and
        // GL, row 1 the 3D viewer and row 2 the GL viewer.
        ToolAction[][] mapActions = { { openMap3DHere, openMapGLHere }, { openMap2DHere, openMapGLHere }, { openMap2DHere, openMap3DHere } };
        // Slot 0 stands for the 2D map, whose items go to the 2D function manager, so its null
        // entry in viewers is expected. Only the 3D and GL slots are skipped when their viewer is
        // missing.
        for (int m = 0; m < viewers.length; m++) {
            if (m > 0 && viewers[m] == null) {
                continue;
            }
            // Copied into an ArrayList because the list from List.of cannot grow and addAll on it
            // would throw. With both viewers present each map gets 2 map items plus 4 web items.
            List<ToolAction> menuActions = new ArrayList<>(List.of(mapActions[m]));
            menuActions.addAll(webActions);
            for (ToolAction action : menuActions) {
                // A separate menu item is created per map, so hiding a web item in one map is done
                // on its own copy and each map keeps its own component.
                JMenuItem item = action.createMenuItem(null, true, true, true);
                if (m == 0) {
                    // Items for the 2D map go into the 2D viewport function manager's popup.
                    getDesktop().getViewportFunctionManager2D().addPopupMenuItem(item);
                } else {
                    // The 3D and GL viewers take their items wrapped in a ViewerMenuItem.
                    viewers[m].addPopupMenuItem(new ViewerMenuItem(item, true));
                }
                /* A web map's item follows its preference. */
                int web = webActions.indexOf(action);
                // Map actions are always visible, so only the four web items get a preference
                // listener.
                if (web < 0) {
                    continue;
                }
                // The listener reads the preference flag that matches this web action and shows or
                // hides only this map's item. web is fixed per loop pass, so each listener keeps
                // its own index.
                UIFPreferenceManager.ChangeListener shown = p -> item.setVisible(webShown.get(web).test(p));
                // Applied once at creation so the item's visibility matches the saved preferences
                // before any change event arrives.
                shown.preferencesChanged(getPreferences());
                // With both viewers present this registers 3 maps times 4 web items, which is 12
                // listeners, and all of them stay registered for the preference manager's
                // lifetime.
                getPreferences().addChangeListener(shown);
            }
        }
    }

    /**
     * Builds the about window only on the first call, with a splash tab and an info tab. A
     * RuntimeException during setup is logged. Once the field is set it is not rebuilt, even if a
     * later setup step failed.
     */
    private void showAboutWindow() {
        if (aboutWindow == null) {
            try {
                aboutWindow = new AboutWindow(mainModule.getFrame());
                // Candidate splash image file names handed to SplashImagesPanel as they stand.
                String[] ss = {"splash.jpg", "splash.gif", "splash.png"};
                aboutWindow.getAbout().addTab(Settings.getLanguage("torvibex.about.title", "About"), new SplashImagesPanel(ss));
                aboutWindow.getAbout().addTab(Settings.getLanguage("torvibex.about.info.title", "Info"), new InfoPanel());
                // Initial size of 800 by 600. The showAbout branch of actionPerformed resizes the
                // window to 800 by 800 each time it is shown.
                aboutWindow.getWindow().setSize(800, 600);
                Components.centerOn(mainModule.getFrame(), aboutWindow.getWindow().getWindow());
            } catch (RuntimeException ev) {
                Message.printError("ActionCenter", ev, "Error while loading splash screen image.");
            }
        }
    }

    /**
     * Builds the preferences window on first call from the snap, application and construction
     * preferences and returns the cached one afterwards. centerOnScreen centers it only on the
     * first centered request, as tracked by isActive.
     */
    public final PreferencesWindow getPreferencesWindow(boolean centerOnScreen) {
        if (preferencesWindow == null) {
            final ActionCenter actionCenter = this;
            UIFDesktop desktop = getDesktop();
            // The construction group is found by name in the 2D function manager because its
            // preferences must be shown and edited in the same window.
            ConstructionFunctionGroup constructionFunctionGroup = (ConstructionFunctionGroup) desktop.getViewportFunctionManager2D().findFunctionGroup("ConstructionFunctionGroup");

            actionCenter.preferencesWindow = new PreferencesWindow(desktop, actionCenter.preferencesAction,
                    desktop.getViewportFunctionManager2D().getSnapManager().getPreferences(),
                    actionCenter.getPreferences(),
                    constructionFunctionGroup.getPreferences(),
                    actionCenter.mainModule.getFrame());
        }
        // Once isActive is true, centered requests leave the window where the user placed it.
        if (centerOnScreen && !isActive) {
            isActive = true;
            preferencesWindow.centerOnWindow(this.mainModule.getFrame());
        }
        return preferencesWindow;
    }

    /**
     * Preferences are owned by the main module, and this getter only forwards to it.
     */
    public final UIFPreferenceManager getPreferences() {
        return mainModule.getPreferences();
    }

    /**
     * Both popup helpers build the preferences window when needed, with centering off, so asking
     * for a menu never moves the window.
     */
    public final JPopupMenu getPreferencesPopupMenu() {
        return getPreferencesWindow(false).getPopupMenu();
    }

    public final void setFontPreferencesPopupMenu(JPopupMenu menu) {
        getPreferencesWindow(false).setFontPopupMenu(menu);
    }

    /**
     * A null dataset does nothing. The panel is created for the first point cloud shown and later
     * switched by dataset name, so there is only one panel instance.
     */
    private void showPointCloudPanel(I_DataSet dataSet) {
        if (dataSet == null) {
            return;
        }


        String dataSetName = dataSet.getDataSetName();
        if (pointCloudLayerControlPanel == null) {
            pointCloudLayerControlPanel = PointCloudLayerControlPanel.createForDataSet(dataSetName, this, mainModule.getFrame());
        } else {
            pointCloudLayerControlPanel.switchToDataSet(dataSetName);
        }
        pointCloudLayerControlPanel.setVisible(true);
    }

    /**
     * A null dataset does nothing. The TIN panel is built from the desktop alone and is not given
     * the dataset here; setSelectedDataSet passes it the dataset while it is visible.
     */
    private void showTinPanel(I_DataSet dataSet) {
        if (dataSet == null) {
            return;
        }

        if (tinPanel == null) {
            tinPanel = new TinPanel(getDesktop());
        }
        tinPanel.setVisible(true);
    }


    /*************************************************************
     *************** dataSet PROPERTIES METHODS *******************
     *************************************************************/

    /**
     * Shows the dataSet properties view of the selected dataSet.
     */
    public final void showDataSetPropertiesWindow() {
        // Show busy cursor
        CursorManager.setBusyCursor();
        // Creates the properties view when needed and passes it the current selection before the
        // null check below.
        prepareDataSetSelection();

        // getSelectedDataSet also returns null for a closed dataset, so closed selections get the
        // error dialog too. The busy cursor is cleared before the dialog so it does not stay on
        // while the dialog is open.
        if (getSelectedDataSet() == null) {
            CursorManager.clearBusyCursor();
            String msgString = "There is no proper selected dataSet";
            Message.printError("ActionCenter", msgString);
            String titleError = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
            String messageError = Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.");
            MessageDialog.showErrorDialog(null, messageError, titleError);
        } else {
            // Switches the view to its properties page before the hosting window is made visible.
            dataSetPropertiesView.goToDataSetProperties();
            componentWindow2.getWindow().setVisible(true);
            CursorManager.clearBusyCursor();
        }
    }

    /**
     * The assets popup belongs to the wizard tree of the main panel, and this class only forwards
     * to it.
     */
    public final JPopupMenu getAssetsPopupMenu() {
        return this.mainModule.getMainPanel().getWizardTree().getPopupMenu();
    }

    public final void setFontAndEnabledAssetsPopupMenu(JPopupMenu popupMenu) {
        this.mainModule.getMainPanel().getWizardTree().setFontAndEnabledPopupMenu(popupMenu);
    }

    /**
     * Read from the main panel, while getToolsPopupMenu reads the mode from the workspace.
     */
    public final String getViewportMode() {
        return mainModule.getMainPanel().getViewportMode();
    }

    /**
     * Builds the finder, its result list named FindResults and its window on the first call,
     * centered on the frame. It returns only the finder; findObjectsAction calls this first and
     * then shows objectFinderWindow directly.
     */
    public final ObjectFinder getObjectFinder() {
        if (objectFinderWindow == null) {
            if (objectFinder == null) {
                UIFDesktop desktop = this.getDesktop();

                final ObjectList objectList = ObjectList.forDesktop("FindResults", desktop
                        , null, null);
                ActionCenter actionCenter = this;
                actionCenter.objectFinder = new ObjectFinder(objectList
                        , actionCenter.mainModule.getApplication()
                        , desktop.getSelectedObjectList());

                actionCenter.objectFinderWindow = new ObjectFinderWindow(actionCenter.mainModule.getFrame(), actionCenter.objectFinder);
                Components.centerOn(actionCenter.mainModule.getFrame(), this.objectFinderWindow.getWindow().getWindow());
            }
        }
        return objectFinder;
    }

    /**
     * Builds the query builder once with its own ObjectFinder and a result list named
     * QueryResults, separate from the Find Objects finder. The window's preferred size is 450 by
     * 600, centered on the frame.
     */
    public final void createQueryBuilder() {
        if (queryBuilderWindow == null) {
            UIFDesktop desktop = this.getDesktop();

            final ObjectList objectList = ObjectList.forDesktop("QueryResults", desktop
                    , null, null);
            ObjectFinder objectFinder = new ObjectFinder(objectList
                    , this.mainModule.getApplication()
                    , desktop.getSelectedObjectList());
            queryBuilderWindow = new QueryBuilderWindow(this.mainModule.getFrame()
                    , this.mainModule.getViewModule().getOrbitClient()
                    , objectFinder);
            queryBuilderWindow.getWindow().setPreferredSize(new Dimension(450, 600));

            Components.centerOn(this.mainModule.getFrame(), queryBuilderWindow.getWindow());
        }
    }

    /**
     * Creates the extract area starter once from the application.
     */
    public final void createExtractAreaModule() {
        if (this.extractAreaModuleStarter == null) {
            this.extractAreaModuleStarter = new ModuleStarter(this.mainModule.getApplication());
        }
    }

    /**
     * Creates a new library side panel for the given key each call, sharing one registry. The
     * filter lists the read formats of the resource drivers the client reports, so only readable
     * resources appear. Any exception from these lookups goes to the caller.
     */
    public final ResourceBrowserSidePanel createLibraryResourceBrowser(String id) throws Exception {
        ResourceDriverInfo[] driverInfo = mainModule.getViewModule().getOrbitClient().getResourceDriverInfo();
        ResourceFilter filter = new ResourceFilter(ResourceDriverManager.getReadFormats(driverInfo));

        // set up or reuse registry
        ResourceBrowserRegistry registry;
        // The registry maps the panel keys to the view module's resource, location and server
        // lists. It is built only once, so later panels see the same live lists.
        if (resourceBrowserRegistry == null) {
            // creation
            Map<String, ResourceList> resources = new HashMap<String, ResourceList>();
            // LIBRARY_RESOURCE_FAVORITES appears both here and in the location map, because
            // favorites hold resources and folder locations.
            resources.put("LIBRARY_RESOURCE_FAVORITES", mainModule.getViewModule().getFavoriteResources());
            resources.put("LIBRARY_RESOURCE_RECENTS", mainModule.getViewModule().getRecentResources());
            resources.put("LIBRARY_RESOURCE_WORKSPACE", mainModule.getViewModule().getWorkspaceResources());

            Map<String, ResourceLocationList> local = new HashMap<String, ResourceLocationList>();
            local.put("LIBRARY_RESOURCE_FILES", ResourceBrowser.getLocalResourceLocations());
            local.put("LIBRARY_RESOURCE_FAVORITES", mainModule.getViewModule().getFavoriteLocations());

            Map<String, ServerConnectionList> server = new HashMap<String, ServerConnectionList>();
            server.put("LIBRARY_RESOURCE_SERVER", mainModule.getViewModule().getServerConnections());
            server.put("LIBRARY_RESOURCE_WEB", mainModule.getViewModule().getWebServerConnections());
            resourceBrowserRegistry = new ResourceBrowserRegistry(resources, local, server);
        }
        registry = resourceBrowserRegistry;

        // create resource browser
        ResourceBrowserSidePanel c;
        // The panel gets the client, the dataset list and the format filter, so it can open
        // resources into the current workspace.
        c = new ResourceBrowserSidePanel(id, registry, mainModule.getViewModule().getOrbitClient(),
                mainModule.getViewModule().getDataSetList(), filter);
        BrowserSidePanel browser = c.getBrowser();

        // The key picks the topic. The server key shows EOS servers, the web key shows WMS, WFS
        // and WMTS servers, and every other key, such as LIBRARY_RESOURCE_FILES, uses the plain
        // topic set up by setupTopic.
        if (id.equals("LIBRARY_RESOURCE_SERVER")) {
            browser.setupServerTopic(new String[]{"EOS"});
        } else if (id.equals("LIBRARY_RESOURCE_WEB")) {
            browser.setupServerTopic(new String[]{"WMS", "WFS", "WMTS"});
        } else {
            browser.setupTopic();
        }

        // init runs after the topic is set up and before the topic node is selected, so the
        // selection lands on a built tree.
        browser.init();
        browser.selectTopicNode();

        return c;
    }

    /**
     * Builds the stand-alone resource browser with workspace, local, server, web server, favorite
     * and recent topics. Its read-format filter is the same as the library panels'. Recently used
     * is selected last so the browser opens on that topic.
     */
    private ResourceBrowser createResourceBrowser() throws Exception {
        // get resource stores
        String eos = Settings.getLanguage("torvibex.resourcebrowser.eos", "EOS");
        String ogc = Settings.getLanguage("torvibex.resourcebrowser.ogc", "OGC");

        ResourceList wres;
        wres = mainModule.getViewModule().getWorkspaceResources();
        ResourceLocationList fres = ResourceBrowser.getLocalResourceLocations();
        ServerConnectionList sgeo = mainModule.getViewModule().getServerConnections();
        ServerConnectionList ssup = mainModule.getViewModule().getWebServerConnections();
        ResourceList fav = mainModule.getViewModule().getFavoriteResources();
        ResourceLocationList sfav = mainModule.getViewModule().getFavoriteLocations();
        ResourceList last = mainModule.getViewModule().getRecentResources();

        // load read formats
        ResourceDriverInfo[] driverInfo = mainModule.getViewModule().getOrbitClient().getResourceDriverInfo();
        ResourceFilter filter = new ResourceFilter(ResourceDriverManager.getReadFormats(driverInfo));

        // create resource browser
        ResourceBrowser browser;
        browser = new ResourceBrowser(mainModule.getViewModule().getOrbitClient(), mainModule.getViewModule().getDataSetList(), filter);
        browser.getBrowser().addWorkspaceTopic(wres);
        browser.getBrowser().addLocalTopic(fres);
        browser.getBrowser().addServerTopic(eos, new String[]{"EOS"}, sgeo);
        browser.getBrowser().addServerTopic(ogc, new String[]{"WMS", "WFS"}, ssup);
        browser.getBrowser().addFavoritesTopic(fav, sfav);
        browser.getBrowser().addRecentlyUsedTopic(last);
        browser.getBrowser().selectRecentlyUsed();

        return browser;
    }

    private ViewModule getViewModule() {
        return mainModule.getViewModule();
    }

    /**
     * The desktop belongs to the view module, so every getDesktop call depends on initialize
     * having set mainModule.
     */
    public final UIFDesktop getDesktop() {
        return mainModule.getViewModule().getDesktop();
    }

    private TorviBexWorkspace getWorkspace() {
        return mainModule.getWorkspace();
    }

    private I_OrbitClient getOrbitClient() {
        return mainModule.getViewModule().getOrbitClient();
    }


    public final Viewer getViewerMap3D() {
        return mainModule.getViewModule().getViewer3D();
    }

    public final Viewer getViewerMapGL() {
        return mainModule.getViewModule().getViewerGL();
    }

    // ---------------------------------
    // Menus / ToolBars api
    // ---------------------------------

    public final MainToolBar getMainToolBar() {
        // Each toolbar and menu getter below builds its component from the application on the
        // first call and returns the same instance afterwards.
        if (mainToolBar == null) {
            mainToolBar = new MainToolBar(mainModule.getApplication());
        }
        return mainToolBar;
    }

    public final MainMenu getMainMenu() {
        if (mainMenu == null) {
            mainMenu = new MainMenu(mainModule.getApplication());
        }
        return mainMenu;
    }

    public final ResourcesMenu getResourcesMenu() {
        if (resourcesMenu == null) {
            resourcesMenu = new ResourcesMenu(mainModule.getApplication());
        }
        return resourcesMenu;
    }

    public final DataSetListToolBar getDataSetListToolBar() {
        if (dataSetListToolBar == null) {
            dataSetListToolBar = new DataSetListToolBar(mainModule.getApplication());
        }
        return dataSetListToolBar;
    }

    public final MapToolBar getMapToolBar() {
        if (mapToolBar == null) {
            mapToolBar = new MapToolBar(mainModule.getApplication());
        }
        return mapToolBar;
    }

    /**
     * Create the tool types and tool side bars if not yet created
     */
    private void initTools() {
        // toolsTypes is built first because all three side bars take it in their constructors.
        // Each piece is created only when missing, so repeated calls are cheap.
        if (toolsTypes == null) {
            toolsTypes = new ToolsTypes(mainModule, this);
        }

        if (toolsSideBar2D == null) {
            toolsSideBar2D = new ToolsSideBar2D(toolsTypes);
        }

        if (toolsSideBar3D == null) {
            toolsSideBar3D = new ToolsSideBar3D(toolsTypes);
        }

        if (toolsSideBarGL == null) {
            toolsSideBarGL = new ToolsSideBarGL(toolsTypes);
        }
    }

    /**
     * Returns the popup of the side bar for the workspace's viewport mode. Layout mode uses the
     * layout component's popup, and any other mode string returns null, which callers must handle.
     */
    public final JPopupMenu getToolsPopupMenu() {
        initTools();
        String mode = mainModule.getWorkspace().getViewportMode();
        if (mode.equals("viewportMap2d")) {
            return toolsSideBar2D.getPopupMenu();
        } else if (mode.equals("viewportMap3d")) {
            return toolsSideBar3D.getPopupMenu();
        } else if (mode.equals("viewportMapGL")) {
            return toolsSideBarGL.getPopupMenu();
        } else if (mode.equals("viewportPrintLayout")) {
            return mainModule.getViewModule().getLayoutComponent().getPopupMenu();
        } else {
            return null;
        }
    }

    /**
     * Tool routing such as export, optimize and convert goes through this object, and initTools
     * guarantees it exists first.
     */
    public final ToolsOther getToolsOther() {
        initTools();
        return toolsTypes.getOtherTools();
    }

    public final AnnotationControlPanel getAnnotationControlPanel() {
        initTools();
        return toolsTypes.getAnnotationControlPanel();
    }

    public final ToolsSideBar2D getTools2D() {
        initTools();
        return toolsSideBar2D;
    }

    public final ToolsSideBar3D getTools3D() {
        initTools();
        return toolsSideBar3D;
    }

    public final ToolsSideBarGL getToolsGL() {
        initTools();
        return toolsSideBarGL;
    }

    /**
     * Builds the library side bar once from the application.
     */
    private void initLibrary() {
        if (librarySideBar == null) {
            librarySideBar = new LibrarySideBar(mainModule.getApplication());
        }
    }

    public final LibrarySideBar getLibrary() {
        initLibrary();
        return librarySideBar;
    }

    /* ------------------------------------------------
   * ------------------------------------------------
   *
   * UI resources
   *
   * ------------------------------------------------
   * ------------------------------------------------ */


    private void startGeocodeWizard() {
        // The dialog is built and centered only once, but start runs on every call, so
        // getGeocodeWizardWindow also restarts the wizard.
        if (geocodeWizardDialog == null) {
            GeocodeWizard w = new GeocodeWizard(mainModule.getViewModule().getDesktop());
            geocodeWizardDialog = new WizardDialog<GeocodeWizard>(mainModule.getFrame(), w);
            Components.centerOn(mainModule.getFrame(), geocodeWizardDialog.getWindow());
        }
        geocodeWizardDialog.getWizard().start();
    }

    public final WizardDialog<GeocodeWizard> getGeocodeWizardWindow() {
        startGeocodeWizard();
        return geocodeWizardDialog;
    }


    /**
     * Does nothing once the browser exists. On first creation the desktop gets the browser before
     * it is wrapped in a window titled Resource Browser. updateVisibility only decides whether
     * that window is sized to 800 by 600 and centered, and it does not show the window.
     */
    private void showResourceBrowser(boolean updateVisibility) {
        if (resourceBrowser == null) {
            try {
                resourceBrowser = createResourceBrowser();
                // provide resource browser to the Desktop
                getDesktop().setResourceBrowser(resourceBrowser);
                // wrap in a window
                resourceBrowserWindow = new ResourceBrowserWindow(resourceBrowser, "Resource Browser",
                        0, null);

                // size and center the window if required
                if (updateVisibility) {
                    resourceBrowserWindow.getWindow().setSize(800, 600);
                    Components.centerOn(mainModule.getFrame(), resourceBrowserWindow.getWindow());
                }
            } catch (Exception e) {
                // Any failure is logged and the field is reset, so the next call tries to build
                // the browser again.
                Message.printError("ActionCenter", e, "Error while creating resource browser component.");
                // reset in case of error
                resourceBrowser = null;
            }
        }
    }

    /**
     * Builds the browser with sizing and centering on when initialize did not succeed in creating
     * it. It can still return null if creation fails again.
     */
    public final ResourceBrowser getResourceBrowser() {
        if (resourceBrowser == null) {
            try {
                showResourceBrowser(true);
            } catch (Exception e) {
                Message.printError("ActionCenter", e, "Error while creating resource browser");
            }
        }
        return resourceBrowser;
    }

    /**
     * Get selected dataset from the dataset list. This method is silent and
     * does not send {@link Message}.
     *
     * @return dataset or null if has been closed or none item selected
     */
    private I_DataSet getSelectedDataSet() {
        DataSetListItem item = getSelectedItem();
        if (item == null) {
            return null;
        } else {
            I_DataSet set = item.getDataSet();
            // do not provide closed datasets to window
            if (set.isClosed()) {
                return null;
            }
            return set;
        }
    }

    /**
     * Get selected item from the dataset list.
     *
     * @return selected item, or null if there is no selection
     */
    private DataSetListItem getSelectedItem() {
        // Reads the selection of the view module's dataset list, which may be null.
        return mainModule.getViewModule().getDataSetList().getSelected();
    }

    /* ------------------------------------------------
    * Panels: Properties view
    * ------------------------------------------------ */

    final DataSetPropertiesView getDataSetPropertiesView() {
        // Callers that need the view, for example after a CRS conversion, get it created on
        // demand.
        initDataSetPropertiesView();
        return dataSetPropertiesView;
    }

    /**
     * Builds the properties view once with a mode derived from the user level, registers this
     * object as its listener and wraps it in componentWindow2. It makes sure the dataset editor
     * exists, sets the parent window and current selection, and centers the window. Later calls do
     * nothing.
     */
    private void initDataSetPropertiesView() {
        if (dataSetPropertiesView == null) {
            UIFDesktop desktop = this.getDesktop();
            dataSetPropertiesView = new DataSetPropertiesView(desktop, new DataSetPropertiesModus(UserLevel.getUserLevel()));
            dataSetPropertiesView.addListener(this);
            componentWindow2 = new ComponentWindow(dataSetPropertiesView, "");
            // The editor normally already exists from initialize. This keeps the view usable if
            // that order ever changes.
            if (this.dataSetEditor == null) {
                dataSetEditor = getDataSetEditor();
            }

            dataSetPropertiesView.setParentWindow(componentWindow2.getWindow());
            dataSetPropertiesView.setSelection(getSelectedDataSet());
            Components.centerOn(mainModule.getFrame(), componentWindow2.getWindow());
        }
    }

    /**
     * Creates the properties view and its window when needed and hands it the current selection.
     */
    private void prepareDataSetSelection() {
        // initDataSetPropertiesView sets the selection only when it first builds the view, so this
        // call refreshes it every time.
        initDataSetPropertiesView();
        dataSetPropertiesView.setSelection(getSelectedDataSet());
    }

    /**
     * Returns the view without creating it, which may be null.
     */
    final DataSetPropertiesView getDataSetPropertiesViewIfCreated() {
        return dataSetPropertiesView;
    }

    /* ------------------------------------------------
     * Internal
     * ------------------------------------------------ */

    private boolean isCrsDefined() {
        try {
            I_DataSet set = getSelectedDataSet();
            if (set == null) {
                return false;
            } else if (set.isClosed()) {
                return false;
            } else {
                DataSetDescription desc = set.getDataSetDescription();
                if (desc == null) {
                    return false;
                } else {
                    String crs = desc.getCRS();
                    return crs != null;
                }
            }
        } catch (Exception e) {
            Message.printError("ActionCenter", e, "Error while check CRS dataset");
            return false;
        }
    }

  private ToolAction logoutAction;
  private ToolAction openWorkspaceAction;
  private ToolAction saveWorkspaceAction;
  private ToolAction createVectorDatabaseAction;
  private ToolAction createVectorFileAction;
  private ToolAction showLayoutToolBar;
  private ToolAction saveAllDataSetsAction;
  private ToolAction reprojectDataSetAction;

  /**
   * Recomputes the enabled flag of the actions from one snapshot of the selection, product
   * permissions and view state. Dataset open and close, undo changes and several actions call it.
   * Any exception is logged and leaves the flags already set in place, so the calls after the
   * failing one are skipped, including the extension refresh at the end.
   */
  public final void update()
  {
    try
    {
      // Read once, so every flag below refers to the same selected dataset even if the selection
      // changes meanwhile.
      I_DataSet selectedDataSet = getSelectedDataSet();
      boolean noDataSetsSelected = selectedDataSet == null;

      // True when the client reports no open datasets. It gates save all, close all, workspace
      // save and close, and the bulk visibility actions.
      boolean noXDataSets = getOrbitClient().getDataSetCount() <= 0;

      // Without a system area the view has nothing to navigate, so pan, refresh, Move To,
      // open-here and the editing toolbars are disabled.
      boolean hasSystemArea = this.mainModule.getViewModule().getViewport().getViewDefinition().hasSystemArea();
      // oneDataSet is true when the dataset list container holds at most one list, which keeps
      // removal of a list disabled.
      boolean oneDataSet = this.mainModule.getViewModule().getDataSetListViewContainer().getLists().length <= 1;
      // getSelectedDataSet already returns null for closed datasets, so this is true exactly when
      // a selection exists.
      boolean isOneActiveDataSetSelected = (!noDataSetsSelected) && (!selectedDataSet.isClosed());

      // The && short-circuits, so permission, locality and change state are read only for an open
      // selected dataset and are false otherwise.
      boolean isHavingDataSetPermission = (isOneActiveDataSetSelected) && (selectedDataSet.getDataSetPermissions().isDisplayEditable());
      boolean isDataSetLocal = (isOneActiveDataSetSelected) && (selectedDataSet.isLocal());
      boolean dataSetChanged = (isOneActiveDataSetSelected) && (selectedDataSet.hasChanged());
      boolean isImageBlackList = ImageBlackList.isImageBlackList(selectedDataSet);

      // Product permissions from the main module. Advanced tools, structure editing, content
      // editing and legend editing each gate different groups of actions.
      boolean isAdvanced = this.mainModule.productAllowsAdvancedTools();
      boolean isStructEditing = this.mainModule.productAllowsStructEditing();
      boolean isPresentEditing = this.mainModule.productAllowsContentEditing();
      boolean isLegendEditing = this.mainModule.productAllowsLegendEditing();
      // hasCRS is false when the view definition or its CRS is missing, which disables converting
      // a dataset to its own CRS.
      boolean hasCRS = true;
      ViewDefinition viewDefinition = this.mainModule.getViewModule().getViewport().getViewDefinition();
      if ((viewDefinition == null) || (viewDefinition.getCRS() == null)) {
        hasCRS = false;
      }
      boolean hasDataSetCRS = isCrsDefined();
      boolean isPointCloudDataSet = ResourceUtils.isPointCloudDataSet(selectedDataSet);
      boolean isTin = ResourceUtils.isTinDemDataSet(selectedDataSet);
      boolean isImageResource = ResourceUtils.isImageDataSet(selectedDataSet);
      boolean canApplyChanges = ResourceUtils.canApplyChanges(selectedDataSet);
      boolean activeResource = ResourceUtils.isRemoteResource(selectedDataSet);
      boolean isMeshDataSet = ResourceUtils.isMeshDataSet(selectedDataSet);
      boolean isMixedRealityMesh = ResourceUtils.isMixedRealityMesh(selectedDataSet);
      boolean isVectorDataSet = ResourceUtils.isVectorDataSet(selectedDataSet);
      // isWizard is true when the workspace currently has no wizard. The mapping and asset
      // inventory actions are enabled only then.
      boolean isWizard = this.mainModule.getWorkspace().getWizard() == null;

      // a non-local dataset served by the current login server keeps the catalog actions disabled
      boolean isCatalogEditable = isOneActiveDataSetSelected;
      // remoteDataset is true for a non-local dataset whose server location equals the location of
      // the current server login. Such datasets keep the four close actions disabled.
      boolean remoteDataset = (selectedDataSet != null) && (!isDataSetLocal) && (this.mainModule.getServerLogin() != null) && (this.mainModule.getServerLogin().getServerLocation().equals(selectedDataSet.getDataSetServer().getLocation().getLocation()));
      if (remoteDataset) isCatalogEditable = false;

      // When the selected dataset belongs to a mapping project, creating generic resources and
      // removing limits are disabled regardless of the other flags.
      File mappingProject = MappingManager.getMappingProjectFile(getDesktop(), selectedDataSet);
      if (mappingProject != null)
      {
        this.createGenericVectorDatabaseAction.setEnabled(false);
        this.createGenericVectorFileAction.setEnabled((false));
        this.removeLimitsAction.setEnabled(false);
      }
      else
      {
        this.createGenericVectorDatabaseAction.setEnabled(((!isMixedRealityMesh) && (isLegendEditing) && (isDataSetLocal)));
        this.createGenericVectorFileAction.setEnabled(((!isMixedRealityMesh) && (isLegendEditing) && (isDataSetLocal)));
        this.removeLimitsAction.setEnabled(((!isMixedRealityMesh) && (isLegendEditing) && (isDataSetLocal)));
      }

      this.logoffAction.setEnabled((this.mainModule.getServerLogin() != null));

      // Construction, edit and circle toolbars need content editing and a system area. Annotation
      // and fence toolbars need only the system area.
      this.showConstructionToolBar.setEnabled(isPresentEditing && hasSystemArea);
      this.showEditToolBar.setEnabled(isPresentEditing && hasSystemArea);
      this.showCircleToolBar.setEnabled(isPresentEditing && hasSystemArea);
      this.showAnnotationToolBar.setEnabled(hasSystemArea);
      this.showFenceToolBar.setEnabled(hasSystemArea);
      // Undo and redo follow the editor's lists. After one edit the undo list has 1 entry and redo
      // has 0, so undo is enabled and redo disabled.
      this.panTool.setEnabled((isPresentEditing) && (getDesktop().getDataSetEditor().getUndoManager().getUndoList().size() > 0));
      this.identifyTool.setEnabled((isPresentEditing) && (getDesktop().getDataSetEditor().getUndoManager().getRedoList().size() > 0));


      this.createMappingResourceAction.setEnabled(isWizard);

      this.connectGenericWebFileAction.setEnabled((isAdvanced) && (isStructEditing));
      this.connectGenericVectorDatabaseAction.setEnabled((isAdvanced) && (isStructEditing));
      this.addMappingResourcesAction.setEnabled(isWizard);

      // Save needs content editing, a local dataset and unsaved changes. changedDataSet applies
      // the same rule between updates.
      this.saveDataSet.setEnabled((isPresentEditing) && (isDataSetLocal) && (dataSetChanged));

      this.saveAllDataSets.setEnabled((isPresentEditing) && (!noXDataSets));
      this.closeAllDataSets.setEnabled(!noXDataSets);

      // Save As is normally enabled. For a mixed reality mesh it needs the GL view, unless the
      // dataset name ends with .obj, so a mesh named scan.obj stays enabled in the 2D view.
      boolean enableAction = true;
      if (isMixedRealityMesh) {
        enableAction = getDesktop().isViewGL();
        if ((selectedDataSet != null) && (Strings.endsWith(selectedDataSet.getDataSetName(), ".obj"))) enableAction = true;
      }
      this.saveDataSetAs.setEnabled(enableAction);

      // Point clouds, TINs, images, meshes and remote resources are excluded from converting to
      // the map canvas CRS, which also needs advanced tools and a local dataset.
      boolean advancedStuffEnabled = (!isPointCloudDataSet) && (!isTin) && (!isImageResource) && (!isMeshDataSet) &&
        (!activeResource);
      this.convertDatasetCrsToMapCanvasAction.setEnabled((advancedStuffEnabled) && (isAdvanced) && (isDataSetLocal));

      // Export is off in the print layout. Otherwise it needs advanced tools and a local dataset
      // that is not a TIN, a remote resource or on the image black list.
      boolean enableAdvancedFunction;
      if (this.mainModule.getWorkspace().isPrintLayoutVisible()) {
        enableAdvancedFunction = false;
      } else {
        enableAdvancedFunction = (!isTin) && (!activeResource) && (isAdvanced) &&
          (isDataSetLocal) && (!isImageBlackList);
        if ((enableAdvancedFunction) && (selectedDataSet != null)) {
          DataSetItem item = getDesktop().getDataSetList().find(selectedDataSet.getDataSetName());
          // A mapping item keeps export enabled only while a file with the dataset's name exists
          // on disk.
          if ((item != null) && (item.isMappingItem())) {
            enableAdvancedFunction = FileSystem.exists(selectedDataSet.getDataSetName());
          }
        }
        // Point clouds served online or in unpacked form cannot be exported, so export is switched
        // off for them.
        if ((enableAdvancedFunction) && (selectedDataSet != null) && ((isPointCloudDataSet))) {
          if (MeshUtils.isOnlineServiceDataSet(selectedDataSet)) enableAdvancedFunction = false;
          else if (MeshUtils.isUnpackedDataSet(selectedDataSet)) enableAdvancedFunction = false;
        }
      }
      this.exportDataSet.setEnabled(enableAdvancedFunction);

      // Theme export starts disabled and is enabled only outside the print layout, for a theme
      // item whose manager can open the export wizard.
      boolean enableAdvancedThemeFunction = false;
      if (!this.mainModule.getWorkspace().isPrintLayoutVisible()) {
        if (selectedDataSet != null) {
          DataSetItem item = getDesktop().getDataSetList().find(selectedDataSet.getDataSetName());
          if ((item != null) && (item.isThemeItem())) {
            enableAdvancedThemeFunction = getDesktop().getThemeInventoryManager().canOpenExportThemeWizard();
          }
        }
      }
      this.exportThemeAction.setEnabled(enableAdvancedThemeFunction);

      this.newSymbolDatasetAction.setEnabled((isStructEditing) && (isDataSetLocal) && (hasSystemArea));

      this.datasetPropertiesAction.setEnabled(isOneActiveDataSetSelected);
      this.datasetInspectAction.setEnabled(isOneActiveDataSetSelected);
      this.datasetMetadataAction.setEnabled(isOneActiveDataSetSelected);

      // enableTable is true for point cloud, TIN, image and mesh datasets, which disables the
      // attribute table.
      boolean enableTable = (isPointCloudDataSet) || (isTin) || (isImageResource) || (isMeshDataSet);
      this.datasetTableViewAction.setEnabled((!enableTable) && (isOneActiveDataSetSelected));
      this.datasetStructureAction.setEnabled((!isMixedRealityMesh) && (isOneActiveDataSetSelected));
      this.importGeocodeAction.setEnabled(isAdvanced);
      this.createBufferAction.setEnabled(isPresentEditing);

      this.datasetChartsAction.setEnabled(isHavingDataSetPermission);
      this.datasetLabelsAction.setEnabled(isHavingDataSetPermission);
      this.datasetLegendAction.setEnabled(isHavingDataSetPermission);
      this.queryObjectsAction.setEnabled(isAdvanced);
      this.findObjectsAction.setEnabled(true);
      // The legend display toggle is disabled for the same four dataset kinds.
      boolean enableRasterTool = (isPointCloudDataSet) || (isTin) || (isImageResource) || (isMeshDataSet);
      this.showLegendDisplayAction.setEnabled((!enableRasterTool) && (isOneActiveDataSetSelected));
      this.soloViewAction.setEnabled((!isMixedRealityMesh) && (isOneActiveDataSetSelected));
      this.soloSafeAction.setEnabled((!isMixedRealityMesh) && (isOneActiveDataSetSelected));
      this.showInOverviewAction.setEnabled((isAdvanced) && (isOneActiveDataSetSelected));
      // enableRasterTool is reused and widened to include remote resources and datasets whose
      // changes cannot be applied. It must be reassigned only after the legend and solo flags
      // above have used the narrower value.
      enableRasterTool = (isPointCloudDataSet) || (isTin) || (isImageResource) || (isMeshDataSet) || (activeResource) || (!canApplyChanges);
      // Converting needs both a dataset CRS and a view CRS.
      this.convertDatasetCrsAction.setEnabled((!enableRasterTool) && (hasDataSetCRS) && (hasCRS) && (isDataSetLocal));
      this.defineDataSetCRS.setEnabled((isDataSetLocal));
      // The four close actions share isCatalogEditable: an open selection that is not a remote
      // dataset of the logged-in server.
      this.closeDataSetAction.setEnabled(isCatalogEditable);
      this.closeMappingResourceAction.setEnabled(isCatalogEditable);
      this.closeThemeAction.setEnabled(isCatalogEditable);
      this.closeAssetResourceAction.setEnabled(isCatalogEditable);
      this.openAssetInventoryThemeAction.setEnabled(isWizard);
      this.createAssetResourceAction.setEnabled(isWizard);
      this.importAsAssetAction.setEnabled((isWizard) && (isVectorDataSet));
      this.insertToAssetAction.setEnabled((isWizard) && (isVectorDataSet));

      // Adding to the catalog starts from the dataset being local. It is then switched off for
      // datasets with a mapping type and for asset items.
      boolean enableAddDataSetToCatalog = false;
      if (selectedDataSet != null) {
        enableAddDataSetToCatalog = isDataSetLocal;
        if (MappingManager.getMappingType(getDesktop(), selectedDataSet.getDataSetName()) != null) {
          enableAddDataSetToCatalog = false;
        } else {
          DataSetItem item = getDesktop().getDataSetList().find(selectedDataSet.getDataSetName());
          if ((item != null) && (item.isAssetItem())) {
            enableAddDataSetToCatalog = false;
          }
        }
      }

      this.addDatasetToCatalogAction.setEnabled(enableAddDataSetToCatalog);

      this.setAllLegendDisplaysVisible.setEnabled((isAdvanced) && (!noXDataSets));
      this.hideAllLegendDisplaysAction.setEnabled((isAdvanced) && (!noXDataSets));
      this.setAllDataSetsVisible.setEnabled((isAdvanced) && (!noXDataSets));
      this.setAllDataSetsInvisible.setEnabled((isAdvanced) && (!noXDataSets));
      // Workspace save, save as and close need at least one open dataset.
      this.saveWorkspace.setEnabled(!noXDataSets);
      this.saveWorkspaceAs.setEnabled(!noXDataSets);
      this.saveAsOcrAction.setEnabled(!noXDataSets);
      this.closeWorkspace.setEnabled(!noXDataSets);
      this.removeDataSetListView.setEnabled(!oneDataSet);
      // Every navigation and open-here action needs a system area in the view definition.
      this.panLeft.setEnabled(hasSystemArea);
      this.panRight.setEnabled(hasSystemArea);
      this.panUp.setEnabled(hasSystemArea);
      this.panDown.setEnabled(hasSystemArea);
      this.enterOrigin.setEnabled(hasSystemArea);
      this.enterScale.setEnabled(hasSystemArea);
      this.refresh.setEnabled(hasSystemArea);
      this.activatePan.setEnabled(hasSystemArea);
      this.enterOrigin.setEnabled(hasSystemArea);
      this.openMap2DHere.setEnabled(hasSystemArea);
      this.openMap3DHere.setEnabled(hasSystemArea);
      this.openMapGLHere.setEnabled(hasSystemArea);
      this.openGoogleMaps.setEnabled(hasSystemArea);
      this.openOpenStreetMap.setEnabled(hasSystemArea);
      this.openGoogleEarth.setEnabled(hasSystemArea);
      this.openGoogleEarthPro.setEnabled(hasSystemArea);

      // The sidebar toggles, open OCR and online help are always enabled here.
      this.measureToolbarAction.setEnabled(true);
      this.libraryToolbarAction.setEnabled(true);
      this.extensionsToolbarAction.setEnabled(true);
      this.manageToolbarAction.setEnabled(true);
      this.extractToolbarAction.setEnabled(true);
      this.openOcrAction.setEnabled(true);
      this.saveAsOcrAction.setEnabled(!noXDataSets);
      this.licenseManagerAction.setEnabled(!this.mainModule.isOrbitClient());
      this.onlineHelpAction.setEnabled(true);
      this.cloudUploadStartupInfoAction.setEnabled(getDesktop().isImportUpload());
      this.productsStartupInfoAction.setEnabled(!getDesktop().isImportUpload());
      // Enabled only when Start reports a path for the third party license file.
      this.thirdPartyLicenseAction.setEnabled(Start.getLicenseLegalFile() != null);

      // Lets the view module's extensions react to the new selection. It is reached only when
      // nothing above threw.
      this.mainModule.getViewModule().refreshDataSetInExtensions();
    }
    catch (Exception e)
    {
      Message.printError("ActionCenter", e, "Error while update the actions (setEnabled)");
    }
  }

  /**
   * Shortcut that applies the current selection to the panels without running update.
   */
  public final void setSelectedDataSet()
  {
    setSelectedDataSet(false, getSelectedDataSet());
  }

  /**
   * Runs update first when updateStatus is set, then shows or hides the point cloud and TIN panels
   * to match the dataset's kind. A point cloud hides the TIN panel and retargets the point cloud
   * panel only if it is visible. A TIN does the opposite, and other kinds hide both. A null
   * dataset also hides the properties window, while a non-null one updates the properties view
   * only if that view was created.
   */
  public final void setSelectedDataSet(boolean updateStatus, I_DataSet dataSet)
  {
    if (updateStatus) {
      update();
    }
    if (dataSet != null)
    {
      if (ResourceUtils.isPointCloudDataSet(dataSet))
      {
        if (this.tinPanel != null) this.tinPanel.setVisible(false);

        if ((this.pointCloudLayerControlPanel != null) && (this.pointCloudLayerControlPanel.isVisible()))
        {
          this.pointCloudLayerControlPanel.switchToDataSet(dataSet.getDataSetName());
        }
        if (this.dataSetPropertiesView != null) this.dataSetPropertiesView.setSelection(dataSet);
      }
      else if (ResourceUtils.isTinDemDataSet(dataSet))
      {
        if (this.pointCloudLayerControlPanel != null) this.pointCloudLayerControlPanel.setVisible(false);

        if ((this.tinPanel != null) && (this.tinPanel.isVisible()))
        {
          this.tinPanel.setDataSet(dataSet);
        }
        if (this.dataSetPropertiesView != null) this.dataSetPropertiesView.setSelection(dataSet);
      }
      else
      {
        if (this.tinPanel != null) this.tinPanel.setVisible(false);

        if (this.pointCloudLayerControlPanel != null) {
          this.pointCloudLayerControlPanel.setVisible(false);
        }
        if (this.dataSetPropertiesView != null) this.dataSetPropertiesView.setSelection(dataSet);
      }
    }
    else
    {
      if (this.componentWindow2 != null) this.componentWindow2.getWindow().setVisible(false);

      if (this.tinPanel != null) this.tinPanel.setVisible(false);

      if (this.pointCloudLayerControlPanel != null) this.pointCloudLayerControlPanel.setVisible(false);
    }
  }


  /**
   * Builds the dataset editor once on the main viewport function manager. It registers the editor
   * on the desktop, listens to its undo manager, configures its UI manager, and adds the
   * annotation, construction, edit, fence and object inspector function groups. The undo and redo
   * actions are read last because they live in EditFunctionGroup.
   */
  public final DataSetEditor getDataSetEditor()
  {
    if (this.dataSetEditor == null)
    {
      this.dataSetEditor = new DataSetEditor(this.viewportFunctionManager);
      getDesktop().setDataSetEditor(this.dataSetEditor);
      // Undo manager callbacks make modifiedChanges, undoneChange and redoneChange call update, so
      // the undo and redo actions follow the lists.
      this.dataSetEditor.getUndoManager().addListener(this);
      // The editor's dialogs are parented to the main frame and to the component of the current
      // viewport.
      this.dataSetEditor.getUIManager().setParentWindow(this.mainModule.getFrame(), (JComponent) this.mainModule.getViewModule().getViewportComponent().getComponent());
      this.dataSetEditor.getUIManager().setDataSetList(getDesktop().getDataSetList());
      this.dataSetEditor.getUIManager().setStandardFunctionGroup(this.standardFunctionGroup);
      this.dataSetEditor.getUIManager().setSelectionManager(getDesktop().getSelectionManager());

      this.dataSetEditor.getFunctionManager().add(new AnnotationFunctionGroup(this.dataSetEditor));

      this.dataSetEditor.getFunctionManager().add(new ConstructionFunctionGroup(getDesktop(), this.dataSetEditor));
      // Catches Error rather than Exception, so a group that cannot be created or added is logged
      // and the rest of the editor is still built.
      try {
        this.dataSetEditor.getFunctionManager().add(new EditFunctionGroup(this.dataSetEditor));
      } catch (Error error) {
        Message.printError("ActionCenter", error, "Error while adding edit function group");
      }


      FenceFunctionGroup fenceFunctionGroup = new FenceFunctionGroup(this.dataSetEditor, 0);
      fenceFunctionGroup.getToolBar();
      try {
        this.dataSetEditor.getFunctionManager().add(fenceFunctionGroup);
      } catch (Error error) {
        Message.printError("ActionCenter", error, "Error while adding fence function group");
      }

      // The object inspector is created only once, even though this block runs only with a new
      // editor. Its options take the content editing permission and the preference for showing
      // system attributes.
      if (this.objectInspector == null) {
        this.objectInspector = new ObjectInspector(new ObjectInspectorOptions(this.mainModule.productAllowsContentEditing(), getPreferences().getSelectionObjectInspectorDisplaySystemAttributes()),
          getDesktop().getSelectedObjectList(), this.mainModule.getApplication());

        this.objectInspector.getObjectViewer().setView(2);
        getDesktop().setObjectInspector(this.objectInspector);
        // Explorer and import-upload products turn off editing in the inspector regardless of the
        // content editing permission.
        if ((this.mainModule.isExplorer()) || (this.mainModule.isImportUpload())) {
          this.objectInspector.getOptions().setEditingAllowed(false);
        }
      }

      try
      {
        // Adds the inspector's object viewer function group to the editor, guarded like the other
        // groups.
        this.dataSetEditor.getFunctionManager().add(this.objectInspector.getObjectViewer().getFunctionGroup(this.dataSetEditor));
      } catch (Error error) {
        Message.printError("ActionCenter", error, "Error while adding object-inspector function group");
      }


      // Looked up through the main function manager by group and function name after
      // EditFunctionGroup has been added. If the edit group failed to load above, these lookups
      // run without it.
      this.panTool = ((UndoFunction) (Object) this.viewportFunctionManager.findFunction("EditFunctionGroup", "UndoFunction")).getAction();
      this.identifyTool = ((RedoFunction) (Object) this.viewportFunctionManager.findFunction("EditFunctionGroup", "RedoFunction")).getAction();
    }
    return this.dataSetEditor;
  }

  /**
   * Ensures the editor exists, then finds the annotation group registered in it by name.
   */
  public final AnnotationFunctionGroup getAnnotationFunctionGroup()
  {
    getDataSetEditor();
    return (AnnotationFunctionGroup) this.dataSetEditor.getFunctionManager().findFunctionGroup("AnnotationFunctionGroup");
  }

  /**
   * A null dataset is ignored. Asset items are refused with a warning. Otherwise the catalog
   * manager adds the resource by dataset name and user name, and open is passed through unchanged.
   */
  public final void addDataSetToCatalog(I_DataSet dataSet, boolean open)
  {
    if (dataSet != null) {
      DataSetItem item = this.mainModule.getViewModule().getDataSetList().find(dataSet);
      if ((item != null) && (item.isAssetItem())) {
        Message.printWarning("ActionCenter", "Can't add dataset to catalog because we have an Asset Resource!");
        return;
      }
      CatalogManager catalogManager = this.mainModule.getViewModule().getDesktop().getCatalogManager();
      catalogManager.addResourceToCatalog(dataSet.getDataSetName(), dataSet.getUserName(), open);
    }
  }
    private ToolAction closeApplicationAction, saveWindowPlacementsAction, resetWorkspaceAction, newWorkspaceAction, closeDetailsAction, viewportRefreshAction, viewportSecondaryAction, undoAction, redoAction, objectFinderAction, queryBuilderAction, startupPreferencesAction, showDataSetListAction, geocodeWizardAction, symbolWizardAction, windowUiLayoutModeAction, saveDataSetAction, refreshDataSetListAction, toggleLegendDisplayAction, updateAction, toggleBrowserAction, setLargestScaleAction, setSmallestScaleAction, resetScaleLimitsAction, convertToViewCrsAction, convertToDataSetCrsAction, transformToViewCrsAction, openThemeAction, measureSidebarAction, showLibrarySidebarAction, showToolsSidebarAction, defaultExtensionsAction, manageExtensionsAction, extractExtensionsAction, objectInspectorAction, preferencesPanelAction, statusBarAction, viewingWindowAction, localHelpAction, showClientAction, websiteAction, legalFileAction, logFileAction, fullLayoutAction, dockingLayoutAction, exportViewAction, zoomToDataSetExtentAction;
    

    /**
     * Dispatches by reference identity, so only the exact action objects stored in these fields
     * match, and the first matching branch wins. All branches run inside one try: any Exception is
     * logged and the busy cursor is cleared, so a branch that set the busy cursor and then failed
     * does not leave it on.
     */
    public final void actionPerformed(ToolAction tool) {
        try {
            // Fetched once up front for the four pan branches.
            StandardFunctionGroup standardFunctions = getDesktop().getStandardFunctionGroup();

            // Workspace
            if (tool == resetWorkspaceAction) this.mainModule.resetWorkspace();
            else if (tool == this.newWorkspace) this.mainModule.newWorkspace();
            else if (tool == saveWorkspace) this.mainModule.saveWorkspace();
            else if (tool == saveWorkspaceAs) this.mainModule.saveWorkspaceAs();
            else if (tool == this.openWorkspace) {
                // The chooser accepts the two workspace extensions. The layout and extensions are
                // restored only when a file was chosen and openWorkspace reports success.
                MainModule module = this.mainModule;
                String fileName = FileSelection.selectReadFile(null, module.getFrame(), null, new String[] { "ogw", "oew" },
                        new String[] { "Orbit GIS Workspace", "Orbit Explorer Workspace" });
                if (fileName != null && module.openWorkspace(fileName)) {
                    module.setDiplayLayoutAndExtensionsAfterLoadingWorkspace();
                }
            }
            else if (tool == viewportRefreshAction) this.getViewModule().refreshViewport();
            else if (tool == this.viewportSecondaryAction) this.getViewModule().refreshSecondaryViewport();
            else if (tool == closeWorkspace) {
                // Hides the properties window before the reset. The view and componentWindow2 are
                // created together, so checking the view is enough.
                if (this.dataSetPropertiesView != null) this.componentWindow2.getWindow().setVisible(false);
                // Clears the detail component, if any, before the workspace is reset.
                if (this.getDesktop().getDetailComponent() != null) this.getDesktop().getDetailComponent().clear();
                this.mainModule.resetWorkspace();
            }
            // Browse. Add a new resource (dataset) to the environment
            else if (tool == this.addResource) {
                // A cancelled chooser returns null and ends the action. The chosen path goes to
                // the view module's dropFile.
                String selectionTitle = Settings.getLanguage("actioncenter.browse.add_resource.title", "Add Resource");
                String fileName = FileSelection.selectReadFile(selectionTitle, this.mainModule.getFrame(), null, null);
                if (fileName == null) return;
                this.mainModule.getViewModule().dropFile(fileName);
            }
            // Add Resource. Start the catalog resource wizard for creating a new or adding an existing database resource
            else if (tool == this.createGenericVectorDatabaseAction) {
                // Create the wizard if it isn't already initialized
                if (this.resourceWizardDialog == null) {
                    // The wizard is built once with the client, dataset list, desktop and the
                    // properties action. It is parented to its own dialog window and centered.
                    DatabaseResourceWizard wizard = new DatabaseResourceWizard(this.getOrbitClient(),
                            this.getViewModule().getDataSetList(), this.getDesktop(), this.datasetPropertiesAction);
                    this.resourceWizardDialog = new WizardDialog<DatabaseResourceWizard>(this.mainModule.getFrame(), wizard);
                    wizard.setParentComponent(resourceWizardDialog.getWindow());
                    Components.centerOn(this.mainModule.getFrame(), this.resourceWizardDialog.getWindow());
                }
                // Open the wizard window and start the wizard
                this.resourceWizardDialog.show();
                this.resourceWizardDialog.getWizard().start();
                this.update();
            }
            // Add Resource. Start the wizard for creating a new file resource
            else if (tool == this.createGenericVectorFileAction) {
                // Create the wizard if it isn't already initialized
                if (this.createWizardDialog == null) {
                    CreateWizard wizard = new CreateWizard(this.getOrbitClient(),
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
                // Mapping resource creation is handled entirely by the desktop's mapping manager.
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
                    // Same build-once pattern as the database resource wizard, for the web
                    // connection wizard.
                    WebConnectionWizard wizard = new WebConnectionWizard(this.getOrbitClient(),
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
                    // Same build-once pattern for the database connection wizard.
                    DatabaseConnectionWizard wizard = new DatabaseConnectionWizard(this.getOrbitClient(),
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
            else if (tool == this.libraryToolbarAction) {
                // open decides whether the sidebar mode is cleared or set to SidebarLibrary.
                // updateSideBar then applies the library key without the flag being set.
                boolean open = (this.getWorkspace().getSideBarMode() == "SidebarLibrary");
                this.getWorkspace().setSideBarMode(open ? null : "SidebarLibrary");
                this.getWorkspace().updateSideBar("library", false);
            }
            // Toggle the tools side bar
            else if (tool == this.showTools) {
                // Same decision as the library branch, for the tools side bar.
                boolean open = (this.getWorkspace().getSideBarMode() == "SidebarTools");
                this.getWorkspace().setSideBarMode(open ? null : "SidebarTools");
                this.getWorkspace().updateSideBar("tools", false);
            }
            else if (tool == this.extensionsToolbarAction) {
                // When the main toolbar reports the default extension toggle as selected, the
                // sidebar mode is cleared; otherwise it becomes SidebarExtensions. The manage and
                // extract branches below follow the same rule with their own keys.
                if (this.getMainToolBar().extensionToggleSelected("default"))
                    this.getWorkspace().setSideBarMode(null);
                else
                    this.getWorkspace().setSideBarMode("SidebarExtensions");
                this.getWorkspace().updateSideBar("default", false);
            }
            else if (tool == this.manageToolbarAction) {
                if (this.getMainToolBar().extensionToggleSelected("manage"))
                    this.getWorkspace().setSideBarMode(null);
                else
                    this.getWorkspace().setSideBarMode("SidebarExtensions");
                this.getWorkspace().updateSideBar("manage", false);
            }
            else if (tool == this.extractToolbarAction) {
                if (this.getMainToolBar().extensionToggleSelected("extract"))
                    this.getWorkspace().setSideBarMode(null);
                else
                    this.getWorkspace().setSideBarMode("SidebarExtensions");
                this.getWorkspace().updateSideBar("extract", false);
            }
            // Toggle the measure side bar
            else if (tool == this.measureToolbarAction) {
                // Same decision as the library branch, for the measure side bar.
                boolean open = (this.getWorkspace().getSideBarMode() == "SidebarMeasure");
                this.getWorkspace().setSideBarMode(open ? null : "SidebarMeasure");
                this.getWorkspace().updateSideBar("measure", false);
            }
            // Open the object inspector
            else if (tool == this.inspectorToolbarAction) {
                // Only makes the object inspector area visible; the inspector itself was built
                // with the dataset editor.
                this.getWorkspace().setVisibility("torvibex_objectinspector", true);
            }
            // Open the properties for the datasetlist panel
            else if (tool == this.configureDatasetListAction) {
                // The preferences window is created without centering before its view jumps to the
                // dataset list panel.
                PreferencesView view = getPreferencesWindow(false).getView();
                view.showPanelDataSetList();
            }
            // Close the selected dataset
            else if (tool == this.closeDataSetAction
                    || tool == this.closeMappingResourceAction
                    || tool == this.closeThemeAction
                    || tool == this.closeAssetResourceAction) {
                // A missing or closed selection ends the action. A dataset with a mapping type is
                // closed through the mapping manager, which closes the run of that mapping type
                // and stops here.
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) return;
                String catalogType = MappingManager.getMappingType(this.getDesktop(), dataSet.getDataSetName());
                if (catalogType != null) {
                    MappingManager mappingManager = this.getViewModule().getDesktop().getMappingManager();
                    mappingManager.closeRunOfCertainMappingType(catalogType);
                    return;
                }
                // Themes and asset resources may refuse to be closed
                DataSetList datasetList = getDesktop().getDataSetList();
                DataSetItem dataSetItem = datasetList.find(dataSet);

                if (dataSetItem != null && dataSetItem.isThemeItem()) {
                    ThemeInventoryManager themeBrowserManager = this.getViewModule().getDesktop().getThemeInventoryManager();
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
            else if (tool == this.saveDataSet) {
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) return;

                // Logs the dataset name before asking the view module to save it.
                Message.print("ActionCenter", "Saving current dataset '" + dataSet.getDataSetName() + "'");
                getViewModule().saveDataSet(dataSet);
            }
            else if (tool == this.exportDataSet) {
                // Picks the tools panel from the selected dataset's kind. Images use the image
                // convert panel, point clouds the point cloud convert panel, meshes the optimize
                // panel and everything else the vector convert panel. The tools area is made
                // visible first and navigateToTools opens the panel in the current view.
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) {
                    Message.print("ActionCenter", "No current dataset selected");
                    return;
                }

                String fileName = dataSet.getDataSetName();
                Message.print("ActionCenter", "Exporting current dataset '" + fileName + "'");

                boolean toolsVisible = this.getWorkspace().getVisibility("torvibex_tools");
                if (!toolsVisible)
                    this.getWorkspace().setVisibility("torvibex_tools", true);
                
                // vectorData is simply true for every dataset that is not an image dataset.
                boolean vectorData = !ResourceUtils.isImageDataSet(dataSet);
                Message.print("ActionCenter", "Active non-image dataset : " + vectorData);

                if (vectorData) {
                    if (ResourceUtils.isPointCloudDataSet(dataSet)) {
                        
                        getToolsOther().setItem(this.convertTool);
                        getToolsOther().setConvertPointCloudDataSet(dataSet, null, null);
                        
                        this.navigateToTools();
                    }
                    else if (ResourceUtils.isMeshDataSet(dataSet)) {
                        
                        // A mesh file name with a placeholder is expanded by GLUtils before it
                        // becomes the optimize source file.
                        if (GLUtils.endsWithPlaceholder(fileName))
                            fileName = GLUtils.replacePlaceHolder(fileName);

                        getToolsOther().setItem(this.optimizeTool);
                        getToolsOther().setOptimizeMeshSourceFile(fileName);
                        
                        this.navigateToTools();
                    }
                    else {
                        
                        getToolsOther().setItem(this.convertTool);
                        getToolsOther().setConvertVectorDataDataSet(dataSet);
                        
                        this.navigateToTools();
                    }
                    
                }
                else {
                    getToolsOther().setItem(this.convertTool);
                    getToolsOther().setConvertImageDataSet(dataSet);
                    
                    this.navigateToTools();
                }
                return;
            }
            else if (tool == this.exportThemeAction) {
                // Opens the theme export wizard only when the selected dataset's list item is a
                // theme. Otherwise nothing happens.
                I_DataSet dataSet = getSelectedDataSet();
                if (dataSet == null) {
                    Message.print("ActionCenter", "No current theme selected");
                    return;
                }
                DataSetItem dataSetItem = this.getDesktop().getDataSetList().find(dataSet.getDataSetName());
                if (dataSetItem != null && dataSetItem.isThemeItem()) {
                    ThemeInventoryManager themeBrowserManager = this.getViewModule().getDesktop().getThemeInventoryManager();
                    themeBrowserManager.openExportThemeWizard(dataSet.getDataSetName());
                }
                return;
            }
            else if (tool == this.refreshDataSetListAction) {
                // The list is refreshed first and its display redrawn afterwards, so the display
                // shows the refreshed items.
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
                // Reads the auto-folding toggle from the dataset list toolbar field and applies it
                // to the view module's dataset list.
                boolean autoFolding = this.dataSetListToolBar.useAutoFolding();
                this.getViewModule().getDataSetList().setUseAutoFolding(autoFolding);
            }
            else if (tool == this.addDataSetListView) {
                // A new list named List always leaves at least two lists, so removal is enabled at
                // once instead of waiting for update.
                DataSetListContainer dataSetListContainer = this.getViewModule().getDataSetListViewContainer();
                dataSetListContainer.addList("List", false);
                this.removeDataSetListView.setEnabled(true);
            }
            // Remove selected list
            else if (tool == this.removeDataSetListView) {
                DataSetListContainer dataSetListContainer = this.getViewModule().getDataSetListViewContainer();
                // Removes the list that is selected in the container, identified by its name.
                dataSetListContainer.removeList(dataSetListContainer.getSelectedList().getName());
            }
            // Rename selected list
            else if (tool == this.renameDataSetListView) {
                final DataSetListContainer container = this.getViewModule().getDataSetListViewContainer();
                String name = container.getSelectedList().getName();
                // Rejects null input and any name already used by a list. The current name counts
                // as taken as well, so confirming the name unchanged is rejected.
                InputDialog.InputValidator inputValidator = new InputDialog.InputValidator() {
                    @Override
                    public boolean validateInput(Object object) {
                        if (object == null) return false;
                        if (container.findListByName(object.toString()) == null) return true;
                        return false;
                    }

                    @Override
                    public String getStandardExplanation() {
                        return Settings.getLanguage("action.datasetlist.rename.dialog.invalid", "A DataSet List with that name already exists,\nplease try another name.");
                    }
                
                };

                // The dialog is seeded with the current name. A null result, for example on
                // cancel, leaves the list unchanged.
                String newName = (String)InputDialog.showSimpleInput(
                        Settings.getLanguage("action.datasetlist.rename.dialog.title", "Rename Dataset List"), 
                        Settings.getLanguage("action.datasetlist.rename.dialog.message", "Please provide a new dataset name."), 
                        name, true, inputValidator);

                if (newName != null) {
                    container.renameList(name, newName);
                }
            }
            // Exit TorviBex
            else if (tool == this.exitAction) this.mainModule.closeApplication();
            // Logoff TorviBex
            else if (tool == this.logoffAction) {
                Message.print("ActionCenter", "The user wants to logout");
                // Logs the request, then asks the session manager to close the current session.
                this.mainModule.getSessionManager().closeSession(false, true);
            }
            // Open the object finder window
            else if (tool == this.findObjectsAction) {
                // The call builds the finder and its window on first use; only the window is shown
                // here.
                this.getObjectFinder();
                this.objectFinderWindow.getWindow().getWindow().setVisible(true);
            }
            else if (tool == this.importGeocodeAction) {
                // Restarts the geocode wizard and then makes its window visible.
                this.startGeocodeWizard();
                this.geocodeWizardDialog.getWindow().setVisible(true);
            }
            else if (tool == this.newSymbolDatasetAction) {
                // Create the wizard if it isn't already initialized
                if (this.symbolWizardDialog == null) {
                    // The symbol wizard receives saveDataSet so it can use the save action. Like
                    // the other wizards, it is built once and restarted on each use.
                    SymbolWizard symbolWizard = new SymbolWizard(this.getViewModule().getDataSetList(),
                            this.getDataSetEditor(), this.saveDataSet);
                    this.symbolWizardDialog = new WizardDialog<SymbolWizard>(this.mainModule.getFrame(), symbolWizard);
                    Components.centerOn(this.mainModule.getFrame(), this.symbolWizardDialog.getWindow());
                }
                // Open the wizard window and start the wizard
                this.symbolWizardDialog.show();
                this.symbolWizardDialog.getWizard().start();
            }
            // Open the system preference window
            else if (tool == this.preferencesAction) {
                // Asks for a centered window, which is centered only the first time.
                this.getPreferencesWindow(true).setWindowVisible(true);
            }
            // Open the preference window at the startup section
            else if (tool == this.showStartUpConfiguration) {
                // Opens the startup item in the system preference group through the application.
                this.mainModule.getApplication().openPreferenceItem(DefaultPreferencePanel.PREFERENCE_GROUP_SYSTEM,
                        "startup");
            }
            else if (tool == this.defineDataSetCRS) {
                // Works on the list's selected item without the closed-dataset filter used
                // elsewhere. Only a new CRS that differs from the old one is stored on the dataset
                // and triggers a re-render, and the resource descriptor is then written to file
                // with the dataset's model definitions.
                DataSetList dataSetList = this.getViewModule().getDataSetList();
                DataSetListItem dataSetItem = dataSetList.getSelected();
                if (dataSetItem != null) {
                    I_DataSet dataSet = dataSetItem.getDataSet();
                    DataSetDescription resourceDescriptor = dataSet.getDataSetDescription();
                    String oldCRS = resourceDescriptor.getCRS();
                    String newCRS = CRSChooser.editCRS(this.getDesktop(), this.mainModule.getFrame(), oldCRS);
                    if ((newCRS != null) && !newCRS.equals(oldCRS)) {
                        resourceDescriptor.setCRS(newCRS);
                        dataSet.setDataSetDescription(resourceDescriptor);
                        this.getViewModule().getViewportComponent().render(true);
                    }
                    Message.print("ActionCenter", "Writing resource descriptor of '" + dataSet.getDataSetName() + "'");
                    ResourceDescriptor.writeFile(dataSet.getDataSetName(), dataSet.getDataSetDescription(), dataSet.getModelDefinitions());
                }
            }
            // Load workspace positions
            else if (tool == this.loadPositionsAction) {
                // Cancelling the chooser ends the action. Placements are loaded into the singleton
                // manager, and signalExternalUpdate tells open windows to apply them.
                String fileName = FileSelection.selectReadFile("", this.mainModule.getFrame(), null, new String[] { "odp" }, new String[] { "Orbit Desktop Postions" });
                if (fileName == null) return;
                DataFile file = DataFile.read(fileName);
                DataStore.loadWindowPlacements(file, WindowPlacementManager.getInstance());
                WindowPlacementManager.getInstance().signalExternalUpdate();
            }
            else if (tool == this.savePositionsAction) {
                // Writes the current window placements to a new data file under the chosen name.
                String fileName = FileSelection.selectWriteFile("", this.mainModule.getFrame(), null, new String[] { "odp" }, new String[] { "Orbit Desktop Postions" });
                if (fileName == null) return;
                DataFile file = new DataFile(fileName);
                DataStore.saveWindowPlacements(file, WindowPlacementManager.getInstance());
                file.write("Orbit Desktop Postions");
            }
            // Enter origin
            else if (tool == this.enterOrigin) {
                try {
                    // The panel and its window with buttons 0 and 1 are built once. The panel is
                    // reinitialized on every use, so it starts from the current view each time.
                    if (this.componentWindow == null) {
                        String title = Settings.getLanguage("coordinatedialog.title", "Enter Coordinate");
                        I_Viewport viewport = this.getDesktop().getViewport();
                        DataSetList dataSetList = this.getDesktop().getDataSetList();
                        this.coordinatePanel = new MoveToCoordinatePanel(dataSetList, viewport);
                        this.componentWindow = ButtonWindow.addButtons(this.mainModule.getFrame(),
                                this.coordinatePanel, title, new int[]{0, 1}, this, false);
                    }

                    this.coordinatePanel.initialize();
                    this.componentWindow.getWindow().setVisible(true);
                } catch (RuntimeException runEx) {
                    Message.printError("ActionCenter", runEx, "Error while moving to co-ordinates");
                }
            }
            // Move dataset item to top of list
            else if (tool == this.moveDatasetFirst) {
                // Resolves the selected dataset to its list item, removes it and reinserts it at
                // index 0. For items [A, B, C] with C selected the list becomes [C, A, B], with C
                // still selected.
                DataSetList dataSetList = this.getDesktop().getDataSetList();
                I_DataSet dataSet = dataSetList.getSelected().getDataSet();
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
                // Inserting at size after the removal places the item last, so [A, B, C] with A
                // selected becomes [B, C, A].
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
                // The first item cannot move up, so index 0 ends the action. Otherwise the item at
                // index 3 moves to index 2.
                if (idx == 0)
                    return;
                DataSetItem item = dataSetList.get(idx);
                dataSetList.remove(idx);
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
                // The last item cannot move down. For 5 items, index 4 ends the action and index 2
                // moves to 3.
                if (idx+1 == dataSetList.size())
                    return;
                DataSetItem item = dataSetList.get(idx);
                dataSetList.remove(idx);
                dataSetList.add(idx+1, item);
                dataSetList.setSelected(item);
                this.getViewModule().refreshView();
            }
            // Move selection one item to the top
            else if (tool == this.moveSelectionUpAction) {
                DataSetList dataSetList = this.getViewModule().getDataSetList();
                // Only moves the selection while the browser is visible. The index stops at 0, so
                // the first item stays selected when moving up.
                if (this.getViewModule().isBrowserVisible()) {
                    DataSetItem item = (DataSetItem) dataSetList.getSelected();
                    if (item == null) return;
                    int idx = dataSetList.indexOf(item);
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
                    // The index grows only while a next item exists, so with 5 items and index 4
                    // the selection stays on the last item.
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
                // The four pan branches call the standard group's pan function, which moves the 2D
                // view one step in the named direction.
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
                // Does nothing when the function manager has no background colour function.
                BackgroundColorFunction function = (BackgroundColorFunction) desktop.getViewportFunctionManager().findFunction(BackgroundColorFunction.class);
                if (function != null) function.getAction().doAction();
            }
            // Open viewer 2D at specific location defined by mouse coordinate
            else if (tool == this.openMap2DHere) {
                // The source is the GL viewer in GL view and the 3D viewer otherwise. The 2D map
                // is shown before the checks, so it appears even if no position can be computed.
                Viewer viewer;
                if (getDesktop().isViewGL())
                    viewer = this.getViewerMapGL();
                else 
                    viewer = this.getViewerMap3D();
                this.getWorkspace().setVisibility("torvibex_map2D", true);
                if (viewer == null) return;
                Point screenPoint = this.getDesktop().getViewingManager().getMousePoint(viewer.getViewComponent().getComponent());
                if (screenPoint == null) return;
                // The mouse point in the source viewer is turned into a 3D position in that
                // viewer's CRS.
                ViewCursorPosition cursorPosition = viewer.getViewCursor().calculatePosition(screenPoint.x, screenPoint.y);
                if (cursorPosition == null) return;
                
                OPoint3D viewPosition = cursorPosition.getPosition();
                CRSCoordinate position = new CRSCoordinate(viewer.getViewCRS(), viewPosition.getCoordinate());
                
                I_Viewport viewport = this.getViewModule().getViewportComponent2D().getViewport();
                ViewDefinition viewDefinition = viewport.getViewDefinition();
                String crs = viewDefinition.getCRS();
                if (crs == null) return;
                
                // Transformed into the 2D view's CRS. Only x and y become the new origin, so
                // height is dropped.
                position = position.transformTo(crs);
                viewDefinition.setOrigin(position.getCoordinate().getX(), position.getCoordinate().getY());
                viewport.setViewDefinition(viewDefinition);
                
            }
            // Open viewer 3D at specific location defined by mouse coordinate
            else if (tool == this.openMap3DHere) {

                // From the GL view, the 3D camera is placed at the GL camera position and turned
                // towards the point under the mouse. Both points are transformed into the 3D
                // viewer's CRS.
                if (getDesktop().isViewGL()) {
                    this.getWorkspace().setVisibility("torvibex_map3D", true);
                    
                    Viewer viewer3D = this.getViewerMap3D();
                    if (viewer3D == null) return;
                    // Only a free-moving 3D viewer can be repositioned; otherwise the action ends
                    // after showing the map.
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
                    CRSCoordinate position = new CRSCoordinate(sourceCRS, viewPosition.getCoordinate()).transformTo(crs3d);
                    
                    OPoint3D origin = OPoint3D.fromCoordinate(position.getCoordinate(), true);
                    
                    // Look from the GL view position towards the point under the mouse
                    CRSCoordinate sourceViewPosition = new CRSCoordinate(sourceCRS, viewPositionGL.getCoordinate());
                    OPoint3D sourceOrigin = OPoint3D.fromCoordinate(sourceViewPosition.transformTo(crs3d).getCoordinate(), true);
                    OLine3D line = OLine3D.fromPoints(sourceOrigin, origin);
                    OPoint3D direction = line.getDirection();
                    
                    // Pan and tilt are derived from the direction from the GL camera to the mouse
                    // point. Roll and field of view stay as they are in the 3D viewer.
                    double pan = ViewProjection.getPanAngle(direction);
                    double tilt = ViewProjection.getTiltAngle(direction);
                    
                    viewer3D.setViewPositionAndAngles(crs3d, sourceOrigin, pan, tilt, viewer3D.getViewRoll(), viewer3D.getViewFOV(), true);
                }
                else {
                    // From the 2D view, the mouse point goes from screen to viewport to system
                    // coordinates in the 2D CRS. The height is taken from the 3D viewer's current
                    // position.
                    this.getWorkspace().setVisibility("torvibex_map3D", true);
                    
                    Viewer viewer3D = this.getViewerMap3D();
                    if (viewer3D == null) return;
                    if (!viewer3D.isFreeMoving()) return;

                    String crs3d = viewer3D.getViewCRS();
                    if (crs3d == null) return;
                    
                    OPoint3D viewPosition3D = viewer3D.getViewPosition();
                    if (viewPosition3D == null) return;
                    
                    I_ViewportComponent component2D = this.getViewModule().getViewportComponent2D();
                    if (component2D == null) return;
                    
                    Point screenPoint = this.getDesktop().getViewingManager().getMousePoint(component2D.getComponent());
                    if (screenPoint == null) return;
                    
                    // Screen point -> viewport point -> system coordinate
                    Point2D.Double pos = new Point2D.Double(screenPoint.getX(), screenPoint.getY());
                    // Component pixels become viewport coordinates through the component's
                    // transform.
                    Point2D workPoint = component2D.getComponentToViewportTransform().transform(pos, null);
                    
                    I_Viewport viewport2D = component2D.getViewport();
                    ViewDefinition viewDefinition2D = viewport2D.getViewDefinition();
                    
                    // The work set's render-to-system transform yields map coordinates in the 2D
                    // view's CRS.
                    Point2D sysPoint = viewDefinition2D.getWorkSet().getRenderToSystemTransform().transform(workPoint, null);
                    
                    String crs = viewDefinition2D.getCRS();
                    if (crs == null) return;
                    CRSCoordinate position2D = new CRSCoordinate(crs, 
                            new Coord3dDouble(sysPoint.getX(), sysPoint.getY(), viewPosition3D.getZ()));
                    CRSCoordinate position3D = position2D.transformTo(crs3d);
                    Coordinate coordinate3D = position3D.getCoordinate();
                    
                    viewer3D.setViewPosition(crs3d, new OPoint3D(coordinate3D.getX(), coordinate3D.getY(), coordinate3D.getZ(), true));
                    // A tilt of -90 makes the 3D camera look straight down like the 2D map.
                    viewer3D.setViewTilt(-90.0);
                    double orientationRad = viewDefinition2D.getOrientation();
                    // The 2D orientation is in radians and the viewer pan in degrees, so an
                    // orientation of pi/2 becomes a pan of 90.
                    double orientationDeg = Angles.radToDeg(orientationRad);
                    viewer3D.setViewPan(orientationDeg);
                }
            }
            // Center the GL view on the mouse position
            else if (tool == this.openMapGLHere) {
                // Positioning the GL view is done in syncMapGLToCursor.
                this.syncMapGLToCursor();
            }
            // Open up in google maps
            else if (tool == this.openGoogleMaps) {
                // All four web map branches pass the coordinate under the mouse in the active
                // view's CRS, as computed by getMouseCoordinate.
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
                    // The properties window path is shared with other callers through
                    // showDataSetPropertiesWindow.
                    showDataSetPropertiesWindow();                
            }
            // Set up labels properties for a selected DataSet
            else if (tool == this.datasetLabelsAction) {
                // Labels, charts, inspect and attribute table follow one pattern: busy cursor,
                // refresh the properties view's selection, then open the matching tab or show the
                // no-selection error. The cursor is cleared on both paths before any dialog opens.
                CursorManager.setBusyCursor();
                prepareDataSetSelection();

                // Show the properties window
                I_DataSet dataToUse = this.getSelectedDataSet();
                if (dataToUse != null) {
                    this.dataSetPropertiesView.setToLabelsTab();
                    this.componentWindow2.getWindow().setVisible(true);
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
                    this.componentWindow2.getWindow().setVisible(true);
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
                    this.componentWindow2.getWindow().setVisible(true);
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
                    // Metadata uses the shared method, which follows the same busy-cursor pattern.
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
                    this.componentWindow2.getWindow().setVisible(true);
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
                // Opens the structure tab without expanding all models and without showing the
                // structure panel.
                this.showDataSetStructureWindow(false, false);
            }
            // Set up legend properties for a selected DataSet
            else if (tool == this.datasetLegendAction) {
                // The legend editor depends on the dataset kind. Point clouds open the point cloud
                // panel, TIN and DEM datasets the TIN panel, and everything else the legend tab of
                // the properties window.
                I_DataSet selectedDataSet = getSelectedDataSet();
                if (selectedDataSet == null) {
                    Message.print("ActionCenter", "There is no proper selected dataSet");
                    String title = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
                    MessageDialog.showErrorDialog(null
                            , Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.")
                        , title);
                }
                else if (ResourceUtils.isPointCloudDataSet(selectedDataSet)) {
                    this.showPointCloudPanel(selectedDataSet);
                }
                else if (ResourceUtils.isTinDemDataSet(selectedDataSet)) {
                    this.showTinPanel(selectedDataSet);
                }
                else {
                    CursorManager.setBusyCursor();
                    prepareDataSetSelection();

                    this.dataSetPropertiesView.setSelection(selectedDataSet);
                    this.dataSetPropertiesView.setToLegendTab();
                    this.componentWindow2.getWindow().setVisible(true);
                    CursorManager.clearBusyCursor();
                }
            }
            // Activate pan mode
            else if (tool == this.activatePan) {
                this.doActivatePan();
            }
            // Open up query builder
            else if (tool == this.queryObjectsAction) {
                createQueryBuilder();
                this.queryBuilderWindow.showWindow();
            }
            // Undo the last edit
            else if (tool == this.panTool) {
                // Undo runs through the UI manager on the first function of EditFunctionGroup. The
                // finally block clears the busy cursor even if the undo throws.
                try {
                    CursorManager.setBusyCursor();
                    ViewportFunctionGroup editFunctions = getDataSetEditor().getFunctionManager().findFunctionGroup("EditFunctionGroup");
                    UIManager.undo(editFunctions.getFunctions()[0]);
                } finally {
                    CursorManager.clearBusyCursor();
                }
            }
            // Redo the last undone edit
            else if (tool == this.identifyTool) {
                // Redo mirrors undo on the same first function.
                try {
                    CursorManager.setBusyCursor();
                    ViewportFunctionGroup editFunctions = getDataSetEditor().getFunctionManager().findFunctionGroup("EditFunctionGroup");
                    UIManager.redo(editFunctions.getFunctions()[0]);
                } finally {
                    CursorManager.clearBusyCursor();
                }
            }
            // Convert the dataset to the view CRS
            else if (tool == this.convertDatasetCrsToMapCanvasAction) {
                // After converting, the properties view, created on demand, reloads its properties
                // so it shows the new CRS.
                this.getViewModule().convertDataSetToViewCRS();
                this.getDataSetPropertiesView().setProperties();
            }
            // Convert the dataset to its own CRS
            else if (tool == this.convertDatasetCrsAction) {
                this.getViewModule().convertDataSetToDataSetCRS();
                this.getDataSetPropertiesView().setProperties();
            }            
            // Convert the dataset to the view CRS
            else if (tool == this.transformToViewCrsAction) {
                this.getViewModule().convertDataSetToViewCRS();
                this.getDataSetPropertiesView().setProperties();
            }       
            else if (tool == this.addDatasetToCatalogAction) {
                // Asks for the catalog entry to be opened as well.
                this.addDataSetToCatalog(this.getSelectedDataSet(), true);
            }
            else if (tool == this.openAssetInventoryThemeAction) {
                // The asset inventory wizards are run by the desktop's theme and asset managers;
                // these branches only pick the manager and pass the list item where needed.
                ThemeInventoryManager themeBrowserManager = this.getViewModule().getDesktop().getThemeInventoryManager();
                themeBrowserManager.showOpenThemeWizard();
            }
            else if (tool == this.createAssetResourceAction) {
                AssetInventoryManager assetInventoryManager = this.getViewModule().getDesktop().getAssetInventoryManager();
                assetInventoryManager.showCreateAssetResourceWizard(null);
            }
            else if (tool == this.importAsAssetAction) {
                // Nothing happens when there is no open selection or its list item cannot be found
                // by name.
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
            else if (tool == this.showLegendDisplayAction) {
                // Flips the legend display of the selected item unless it is a point cloud.
                // Showing the display collapses the item, while hiding it expands only
                // single-model datasets. update runs in both cases.
                ViewModule module = this.getViewModule();
                DataSetItem selectedItem = (DataSetItem)module.getDataSetList().getSelected();
                I_DataSet dataSet = selectedItem.getDataSet();
                if (!ResourceUtils.isPointCloudDataSet(dataSet)) {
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
                // Flips the browser visibility, refreshes the action states and redraws the view.
                boolean vis = !module.isBrowserVisible();
                module.setBrowserVisible(vis);
                this.update();
                this.getViewModule().redraw();
            }
            else if (tool == this.soloViewAction) {
                DataSetList dataSetList = this.getViewModule().getDataSetList();
                // Flips solo view on the whole list.
                dataSetList.setSoloView(!dataSetList.isSoloView());
                // Clearing the updating flag tells the listeners of the list that its items
                // changed, so the map takes the layers of the solo view.
                dataSetList.setUpdating(false);
                this.update();
            }
            else if (tool == this.soloSafeAction) {
                // Solo safe is a flag on the selected item, flipped here, followed by a state
                // refresh and a redraw.
                getSelectedItem().setSoloSafe(!getSelectedItem().isSoloSafe());
                this.update();
                this.getViewModule().redraw();
            }
            else if (tool == this.updateAction) {
                // Sets the busy cursor and recomputes the action states.
                CursorManager.setBusyCursor();

                this.update();
            }
            // Use the current scale as largest scale limit
            else if (tool == this.setAsLargestAction) {
                // Stores the current scale as the dataset's largest scale limit, saves the
                // descriptor, refreshes the states and re-renders. Any failure is logged and
                // reported in a dialog naming the dataset.
                try {
                    I_DataSet selectedDataSet = this.getSelectedDataSet();
                    if (selectedDataSet != null) {
                        DataSetDescription resourceDescriptor = selectedDataSet.getDataSetDescription();
                        ScaleRange scl = resourceDescriptor.getScaleLimits();
                        // The limit is the reciprocal of the view scale rounded to a whole number,
                        // so a view scale of 0.0004 stores 2500.
                        scl.setLargestScale(new Double(java.lang.Math.round(1.0/this.getViewModule().getScale())));
                        Message.print("ActionCenter", "Largest scale set to " + scl.getLargestScale());
                        this.getDataSetPropertiesView();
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
            else if (tool == this.setAsSmallestAction) {
                try {
                    I_DataSet selectedDataSet = this.getSelectedDataSet();
                    if (selectedDataSet != null) {
                        DataSetDescription resourceDescriptor = selectedDataSet.getDataSetDescription();
                        ScaleRange scl = resourceDescriptor.getScaleLimits();
                        // Same computation as the largest limit; a view scale of 0.0001 stores
                        // 10000 as the smallest scale.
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
            else if (tool == this.removeLimitsAction) {
                try {
                    I_DataSet selectedDataSet = this.getSelectedDataSet();
                    if (selectedDataSet != null) {
                        DataSetDescription resourceDescriptor = selectedDataSet.getDataSetDescription();
                        ScaleRange scl = resourceDescriptor.getScaleLimits();
                        // Setting both limits to null leaves the dataset with no scale range.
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
            else if (tool == this.showViewing) {
                this.getDesktop().getViewingManager().showWindowViewing();
            }
            // Open up offline manual
            else if (tool == this.showLocalHelp) {
                // Meta mappings in the setting are replaced before the document is opened. Without
                // the setting nothing happens.
                String localHelpSetting = Settings.get("system.localhelp");
                if (localHelpSetting != null) {
                    Document.openDocument(Settings.replaceMetaMappings(localHelpSetting));
                }
            }
            // Open the website front page
            else if (tool == this.openFrontPageAction) {
                String homepageURL = Start.getWebsiteFrontpage();
                Document.openDocument(homepageURL);
            }
            // Open up online manual
            else if (tool == this.onlineHelpAction) {
                // The help address comes from the system.help.home setting, with a default when
                // that setting is missing.
                String onlinemanual = Settings.get("system.help.home", "https://kb.vendor.example/");
                Document.openDocument(onlinemanual);
            }    
            // Open the licence manager of the application licence
            else if (tool == this.licenseManagerAction) {
                this.mainModule.getLaunchContext().editLicenses();
            }
            // Open up end user licence agreement file
            else if (tool == this.showEulaAction) {
                // The agreement path comes from a language setting whose default begins with the
                // SYSTEMPATH token. That token is expanded by replaceMetaMappings, and the path is
                // made absolute before being opened.
                String licenseLegal = Settings.getLanguage("action.license.location", "<SYSTEMPATH>/doc/Orbit_EULA.htm");
                licenseLegal = Settings.replaceMetaMappings(licenseLegal);
                licenseLegal = new File(licenseLegal).getAbsolutePath();
                Document.openDocument(licenseLegal);
            }
            // Open up open source legal file
            else if (tool == this.thirdPartyLicenseAction) {
                String moreLegal = Start.getLicenseLegalFile();
                if (moreLegal != null) {
                    Document.openDocument(moreLegal);
                }
            }
            // Show the about screen
            else if (tool == this.showAbout) {
                this.showAboutWindow();
                // Resized to 800 by 800 on every show, overriding the 800 by 600 set at creation.
                this.aboutWindow.getWindow().getWindow().setSize(800, 800);
                this.aboutWindow.getWindow().setVisible(true);
            }
            // Open latest log file
            else if (tool == this.openLogfile) {
                String latestLogFilename = Start.getLogFileName();
                if (latestLogFilename != null) {
                    Document.openDocument(latestLogFilename);
                }
            }
            // Show / hide Dataset List
            else if (tool == this.toggleDataSetList) {
                // The toolbar's state is the source of truth. It is saved to preferences, written
                // back to the toolbar and applied to the workspace's dataset list.
                boolean state = this.getMapToolBar().getShowDataSetSelected();
                this.getPreferences().setWindowUiHideShowDataSetList(state);
                this.getPreferences().savePreferences();
                this.getMapToolBar().setShowDataSetSelected(state);
                this.getWorkspace().setDataSetListVisible(state);
            }
            // Show / hide status bar
            else if (tool == this.toggleStatusbar) {
                // Inverts the status bar and mirrors the new state in the preferences view's
                // checkbox. panelChanged is then called on that view.
                boolean isVisible = this.getViewModule().isStatusVisible();
                this.getViewModule().setStatusVisible(!isVisible);
                this.getPreferencesWindow(false).getView().setSelectedCheckboxStatusBar(!isVisible);
                this.getPreferencesWindow(false).getView().panelChanged();
            }
            // set 2D map mode
            else if (tool == this.mapMode2dAction) {
                // The dataset popup is cleared before every mode switch so no popup from the old
                // view stays open.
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
                // Layout mode has no measure panel update; it clears the map toolbar's viewport
                // toggle buttons instead.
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
            else if (tool == this.fullScreenMapCanvasAction) {
                // Sets mode 1 directly, so repeated use keeps the full-screen layout instead of
                // toggling it.
                this.getPreferences().setWindowUiLayoutMode(1);
                this.getPreferences().savePreferences();
            }
            else if (tool == this.maximizeMap) {
                setWindowUiLayout(1);
            }
            else if (tool == this.maximizeTabs) {
                setWindowUiLayout(2);
            }
            // Export the current view as image
            else if (tool == this.exportViewAsImage) {
                UIFDesktop desktop = this.getDesktop();
                // GL is tested before 3D, and 2D is the fallback. The function found in the chosen
                // manager is cast without a check and its action does the export.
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
                // Same view selection as the export branch, for the copy function.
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
            else if (tool == this.zoomToDataSetExtent) {
                NavigationActions.zoomToDataSetExtent(this.getDesktop());
            }
            else if (tool == this.printAction) this.getViewModule().getLayoutComponent().print();
            else if (tool == this.makeSymbolLibraryImageAction) {
                // The symbol library image tool and its window are built on first use and shown on
                // each use.
                if (this.makeSymbolLibraryImage == null) {
                    this.makeSymbolLibraryImage = new MakeSymbolLibraryImage();
                    this.thirdComponentWindow = new ComponentWindow(this.makeSymbolLibraryImage);
                }
                this.thirdComponentWindow.getWindow().setVisible(true);
            }
            else if (tool == this.makeLegendDisplayImageAction) {
                if (this.makeLegendDisplayImage == null) {
                    this.makeLegendDisplayImage = new MakeLegendDisplayImage();
                    this.fourthComponentWindow = new ComponentWindow(this.makeLegendDisplayImage);
                }
                this.fourthComponentWindow.getWindow().setVisible(true);
            }
        }
        catch (Exception exception) {
            // Clearing the busy cursor here covers branches that set it and failed before clearing
            // it themselves.
            Message.printError("ActionCenter", exception, "Error while processing action");
            CursorManager.clearBusyCursor();
        }
    }

    private ToolAction firstToolAction;
    private ToolAction secondToolAction;
    private ToolAction thirdToolAction;
    private ToolAction fourthToolAction;
    private ToolAction fifthToolAction;
    private ToolAction sixthToolAction;
    private ToolAction seventhToolAction;

    /**
     * Open a Plugin into the extensions sidebar, select by inter name.
     */
    public final void openExtensionsSidebarWithInternName(String pluginInterName, boolean setLastVisibility) {
        PluginPanel extensionItem = mainModule.getWorkspace().getSidebarArea().findPluginPanelByInternName(pluginInterName);
        if (extensionItem == null) {
            return;
        }
        if (setLastVisibility) {
            mainModule.getWorkspace().getSidebarArea().showPanel(extensionItem);
            boolean currentVisibiltyMode = mainModule.getWorkspace().getVisibility("torvibex_extension");
            if (!currentVisibiltyMode) {
                mainModule.getWorkspace().setVisibility("torvibex_extension", true);
            }
        } else {
            mainModule.getWorkspace().getSidebarArea().activatedPanel(extensionItem);
        }
    }

    /**
     * Returns true when a Plugin with the given inter name is available in the sidebar.
     */
    public final boolean isPluginPanelAvailableByCheckInternName(String pluginInterName) {
        return mainModule.getWorkspace().getSidebarArea().findPluginPanelByInternName(pluginInterName) != null;
    }

    /**
     * Close the sidebar menu.
     */
    public final void closeSidebar() {
        // Hides the area stored under the torvibex_tool visibility key.
        mainModule.getWorkspace().setVisibility("torvibex_tool", false);
    }

    /**
     * Returns true when the parameter is equal to the intern name of the visible Plugin, otherwise false is returned.
     */
    public final boolean isSidebarPanelVisible(String pluginInternName) {
        // False when no panel is visible, so a null panel never reaches equals.
        PluginPanel visiblePanel = mainModule.getWorkspace().getSidebarArea().getVisiblePanel();
        return visiblePanel != null && visiblePanel.getInternName().equals(pluginInternName);
    }

    /**
     * Opens the tools sidebar.
     */
    public final void openToolsSidebar() {
        // Visibility is changed only when the tools area is currently hidden.
        boolean currentVisibiltyMode = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibiltyMode) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
    }

    /**
     * Opens the extensions sidebar
     */
    public final void openExtensionsSidebar() {
        boolean currentVisibiltyMode = mainModule.getWorkspace().getVisibility("torvibex_extension");
        if (!currentVisibiltyMode) {
            mainModule.getWorkspace().setVisibility("torvibex_extension", true);
        }
    }

    /**
     * Shows the map GL viewer and moves it to the position under the mouse in the current 3D or 2D view.
     */
    private void syncMapGLToCursor() {
        // In the 3D view the GL camera is placed at the 3D camera's position and turned towards
        // the point under the mouse. Otherwise the GL camera moves above the 2D mouse point and
        // looks straight down. The GL map is shown before the checks, so it appears even when a
        // step returns early.
        if (getDesktop().isView3D()) {
            mainModule.getWorkspace().setVisibility("torvibex_mapGL", true);

            // The viewer to show
            Viewer viewer2 = getViewerMapGL();
            if (viewer2 == null) {
                return;
            }
            if (!viewer2.isFreeMoving()) {
                return;
            }

            // The current CRS of map GL
            String newCRS = viewer2.getViewCRS();
            if (newCRS == null) {
                return;
            }

            // The current target point
            Viewer viewer = getViewerMap3D();
            if (viewer == null) {
                return;
            }
            String oldTargetCRS = viewer.getViewCRS();
            if (oldTargetCRS == null) {
                return;
            }
            OPoint3D oldTargetPoint = viewer.getViewPosition();
            if (oldTargetPoint == null) {
                return;
            }

            // Get the coordinate of the mouse position
            Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewer.getViewComponent().getComponent());
            if (mousePoint == null) {
                return;
            }

            // Calculate the position of that point
            ViewCursorPosition viewPos = viewer.getViewCursor().calculatePosition(mousePoint.x, mousePoint.y);
            if (viewPos == null) {
                return;
            }
            OPoint3D mousePos = viewPos.getPosition();

            // Get the start and end point of the new viewer and transform it to the new CRS
            CRSCoordinate startPoint2 = new CRSCoordinate(oldTargetCRS, oldTargetPoint.getCoordinate());
            // Both the 3D camera position and the mouse point are transformed from the 3D viewer's
            // CRS into the GL viewer's CRS before the direction between them is taken.
            startPoint2 = startPoint2.transformTo(newCRS);
            OPoint3D startPoint = OPoint3D.fromCoordinate(startPoint2.getCoordinate(), true);
            CRSCoordinate endPoint2 = new CRSCoordinate(oldTargetCRS, mousePos.getCoordinate());
            endPoint2 = endPoint2.transformTo(newCRS);
            OPoint3D endPoint = OPoint3D.fromCoordinate(endPoint2.getCoordinate(), true);

            // Calculate the new start point and pan/tilt direction
            OLine3D line = OLine3D.fromPoints(startPoint, endPoint);
            OPoint3D lineDirection = line.getDirection();
            // Pan and tilt come from the line direction; roll and field of view are kept from the
            // GL viewer.
            double newOrientation = ViewProjection.getPanAngle(lineDirection);
            double newTilt = ViewProjection.getTiltAngle(lineDirection);

            // Zoom to the defined point
            viewer2.setViewPositionAndAngles(newCRS, startPoint, newOrientation, newTilt, viewer2.getViewRoll(), viewer2.getViewFOV(), true);

        } else { // View 2D
            // The 2D branch keeps the GL camera's height and replaces only its horizontal position
            // with the mouse point in the 2D view.
            mainModule.getWorkspace().setVisibility("torvibex_mapGL", true);

            // The viewer to show
            Viewer viewer21 = getViewerMapGL();
            if (viewer21 == null) {
                return;
            }
            if (!viewer21.isFreeMoving()) {
                return;
            }

            // The current CRS of map GL
            String newCRS = viewer21.getViewCRS();
            if (newCRS == null) {
                return;
            }

            // Calculate the target position in the world coordinate system
            OPoint3D oldPoint = viewer21.getViewPosition();
            if (oldPoint == null) {
                return;
            }

            // Get the 2D map and use that as target
            I_ViewportComponent viewport2 = mainModule.getViewModule().getViewportComponent2D();
            if (viewport2 == null) {
                return;
            }
            // Get the mouse point and calculate the screen to world position
            Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewport2.getComponent());
            if (mousePoint == null) {
                return;
            }
            Point2D mousePoint2 = new Point2D.Double(mousePoint.getX(), mousePoint.getY());
            // Component pixels go to viewport coordinates and then through the work set's
            // render-to-system transform into the 2D view's CRS.
            Point2D viewportPoint = viewport2.getComponentToViewportTransform().transform(mousePoint2, null);
            I_Viewport iViewport = viewport2.getViewport();
            ViewDefinition viewDefinition = iViewport.getViewDefinition();
            Point2D mousePos = viewDefinition.getWorkSet().getRenderToSystemTransform().transform(viewportPoint, null);

            // Get the new point
            String newPointCRS = viewDefinition.getCRS();
            if (newPointCRS == null) {
                return;
            }
            // The height comes from the GL viewer's current position, so only the horizontal
            // position changes.
            CRSCoordinate oldCRSCoord = new CRSCoordinate(newPointCRS, new Coord3dDouble(mousePos.getX(), mousePos.getY(), oldPoint.getZ()));
            CRSCoordinate newCRSCoord = oldCRSCoord.transformTo(newCRS);
            Coordinate csC = newCRSCoord.getCoordinate();
            OPoint3D absolutePositionInAnotherCRS = new OPoint3D(csC.getX(), csC.getY(), csC.getZ(), true);

            viewer21.setViewPosition(newCRS, absolutePositionInAnotherCRS);
            // A tilt of -90 points the camera straight down.
            viewer21.setViewTilt(-90.0);
            // The viewer rotation must match the 2D map rotation
            viewer21.setViewPan(Angles.radToDeg(viewDefinition.getOrientation()));
        }
    }

    /**
     * Returns the current mouse position as a {@link CRSCoordinate} or null if no position is marked.
     */
    private CRSCoordinate getMouseCoordinate() {
        // The GL viewer is read only when the desktop reports both 3D and GL. In the other 3D case
        // the 3D viewer is used, and every other case uses the 2D viewport. Each step that cannot
        // produce a value returns null.
        if (getDesktop().isView3D()) {
            if (getDesktop().isViewGL()) {
                // The current target point
                Viewer viewer2 = getViewerMapGL();
                if (viewer2 == null) {
                    return null;
                }
                String targetCRS = viewer2.getViewCRS();
                if (targetCRS == null) {
                    return null;
                }

                // Get the coordinate of the mouse position
                Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewer2.getViewComponent().getComponent());
                if (mousePoint == null) {
                    return null;
                }

                // Calculate the position of that point
                ViewCursorPosition viewPos = viewer2.getViewCursor().calculatePosition(mousePoint.x, mousePoint.y);
                if (viewPos == null) {
                    return null;
                }
                OPoint3D mousePos = viewPos.getPosition();
                // The coordinate stays in the viewer's own CRS; the callers transform it if they
                // need another one.
                return new CRSCoordinate(targetCRS, mousePos.getCoordinate());

            } else {
                // The current target point
                Viewer viewer = getViewerMap3D();
                if (viewer == null) {
                    return null;
                }
                String targetCRS = viewer.getViewCRS();
                if (targetCRS == null) {
                    return null;
                }

                // Get the coordinate of the mouse position
                Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewer.getViewComponent().getComponent());
                if (mousePoint == null) {
                    return null;
                }

                // Calculate the position of that point
                ViewCursorPosition viewPos = viewer.getViewCursor().calculatePosition(mousePoint.x, mousePoint.y);
                if (viewPos == null) {
                    return null;
                }
                OPoint3D mousePos = viewPos.getPosition();
                return new CRSCoordinate(targetCRS, mousePos.getCoordinate());
            }
        } else { // ViewMode == 2D
            // Get the 2D map and use that as target
            I_ViewportComponent viewport2 = mainModule.getViewModule().getViewportComponent2D();
            if (viewport2 == null) {
                return null;
            }

            // Get the mouse point and calculate the screen to world position
            Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewport2.getComponent());
            if (mousePoint == null) {
                return null;
            }

            I_Viewport iViewport = viewport2.getViewport();
            ViewDefinition viewDefinition = iViewport.getViewDefinition();
            String viewForMapCRS = viewDefinition.getCRS();
            if (viewForMapCRS == null) {
                return null;
            }

            Point2D mousePoint2 = new Point2D.Double(mousePoint.getX(), mousePoint.getY());
            Point2D viewportPoint = viewport2.getComponentToViewportTransform().transform(mousePoint2, null);
            Point2D mousePos = viewDefinition.getWorkSet().getRenderToSystemTransform().transform(viewportPoint, null);

            // The 2D path returns a two-dimensional coordinate in the 2D view's CRS, so it carries
            // no height.
            return new CRSCoordinate(viewForMapCRS, new Coord2dDouble(mousePos.getX(), mousePos.getY()));
        }
    }

    /**
     * Sets and saves the window UI layout mode; selecting the current mode again resets it to 0.
     */
    public final void setWindowUiLayout(int newLayoutMode) {
        // Selecting the mode already in effect resets to 0. With the old mode 1, asking for 1
        // stores 0, while asking for 2 stores 2, and the result is always saved.
        int oldLayoutMode = getPreferences().getWindowUiLayoutMode();

        int mode = 0;
        if (oldLayoutMode != newLayoutMode) {
            mode = newLayoutMode;
        }
        getPreferences().setWindowUiLayoutMode(mode);
        getPreferences().savePreferences();
    }

    /**
     * Shows the tools sidebar and sets the optimize vector tool panel as tool.
     */
    public final void showAndSetOptimizeVectorSidebar(String pathToVector) {
        // Does nothing in the print layout. The tools area is shown in any other mode, but the
        // optimize vector panel is filled and opened only in the 2D, 3D or GL map modes.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(optimizeTool);
            getToolsOther().setOptimizeVectorSourceFile(pathToVector);
            navigateToTools();
        }
    }

    /**
     * Shows the tools sidebar and sets the convert vector tool panel as tool.
     */
    public final void showAndSetConvertVectorSidebar(String pathToVector) {
        // Same guard and mode check as the optimize variants, selecting the convert panel with a
        // vector source file.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(convertTool);
            getToolsOther().setConvertVectorSourceFile(pathToVector);
            navigateToTools();
        }
    }


    /**
     * Shows the tools sidebar and sets the optimize image tool panel as tool.
     */
    public final void showAndSetOptimizeImageSidebar(String pathToImage) {
        // Same pattern, selecting the optimize panel with an image source file.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(optimizeTool);
            getToolsOther().setOptimizeImageSourceFile(pathToImage);
            navigateToTools();
        }
    }


    /**
     * Shows the tools sidebar and sets the optimize point cloud tool panel as tool.
     */
    public final void showAndSetOptimizePointCloudSidebar(String pathToPointCloud) {
        // Same pattern, selecting the optimize panel with a point cloud source file.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(optimizeTool);
            getToolsOther().setOptimizePointCloudSourceFile(pathToPointCloud);
            navigateToTools();
        }
    }

    /**
     * Shows the tools sidebar and sets the optimize mesh tool panel as tool.
     */
    public final void showAndSetOptimizeMeshSidebar(String pathDae) {
        // Same pattern, selecting the optimize panel with a mesh source file.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(optimizeTool);
            getToolsOther().setOptimizeMeshSourceFile(pathDae);
            navigateToTools();
        }
    }

    /**
     * Shows the tools sidebar and sets the georeferenced point cloud tool panel as tool,
     * if needed map 3d viewer is set as active viewer.
     */
    public final void navigateToGeoreferencePointCloudSidebar() {
        // Does nothing in the print layout. The georeference tab lives in the 3D tools, so the map
        // 3D mode button is clicked when another mode is active.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        // Change the viewer to Map 3D
        if (!d.equals("viewportMap3d")) {
            mainModule.getActionCenter().getMapToolBar().getButtonModeMap3D().doClick();
        }
        // Reads the mode again because the button click may not have switched it. The tab is
        // opened only if the 3D mode is now active.
        d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap3d")) {
            getToolsOther().setItem(georeferenceTool);
            getToolsOther().navigateToGeoreferencePointCloudTab();
            navigateToTools();
        }
    }

    /**
     * Shows the tools sidebar and sets the strip attributes tool panel as tool.
     */
    public final void showAndSetStripAttributesSidebar(String pathToStrip) {
        // Strip attributes are offered only in the 2D and 3D map modes, not in GL.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d")) {
            getToolsOther().setItem(showStripAttributes);
            getToolsOther().setStripAttributes(pathToStrip);
            navigateToTools();
        }
    }

    /**
     * Sets the context scene as import file on the
     * context scene import panel and shows it.
     */
    public final void setContextSceneFileAsImport(String path) {
        // The context scene import panel, like strip attributes, is opened only in the 2D and 3D
        // map modes.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d")) {
            getToolsOther().setItem(contextSceneImportTool);
            getToolsOther().setContextSceneFileAsImport(path);
            navigateToTools();
        }
    }


    /**
     * Forwards to the 3D tools side bar, building it when needed.
     */
    public final boolean setNewSelectionInPointCloudSelectionSidebar(String originFilePath, String originFileInterName) {
        return getTools3D().setNewSelectionInPointCloudSelectionSidebar(originFilePath, originFileInterName);
    }

    /**
     * Returns false in the print layout. A null root clears the selection side bar. When the
     * settings ask for the side bar, the 3D map and tools area are made visible and navigated to
     * before the new selection is applied.
     */
    public final boolean changeSelectionInPointCloudSelectionSidebar(I_DataSet pcRoot, String pcInterName, ViewingPointCloudSelectionSettings settings) {
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return false;
        }
        if (pcRoot == null) {
            Message.printWarning("ActionCenter", "Clear point cloud selection sidebar");
            return getTools3D().changeSelectionInPointCloudSelectionSidebar(null, null, null);
        }

        if (settings != null &&  settings.showPointCloudSelectionSidebar()) {
            String d = mainModule.getWorkspace().getViewportMode();
            if (!d.equals("viewportMap3d")) {
                mainModule.getWorkspace().setVisibility("torvibex_map3D", true);
            }
            boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
            if (!currentVisibilityMap) {
                mainModule.getWorkspace().setVisibility("torvibex_tools", true);
            }
            navigateToTools();
        }
        Message.printWarning("ActionCenter", "Set point cloud selection sidebar");
        return getTools3D().changeSelectionInPointCloudSelectionSidebar(pcRoot, pcInterName, settings);
    }



    /**
     * Same busy-cursor and no-selection handling as showDataSetPropertiesWindow, then opens the
     * metadata tab.
     */
    public final void showDataSetMetadataWindow() {

        CursorManager.setBusyCursor();

        // try to update the selected dataSet
        prepareDataSetSelection();

        if (getSelectedDataSet() == null) {
            CursorManager.clearBusyCursor();
            Message.print("ActionCenter", "There is no proper selected dataSet");
            String title = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
            String descri = Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.");
            MessageDialog.showErrorDialog(null, descri, title);
            return;
        }

        // activate the tab
        dataSetPropertiesView.setToMetadataTab();

        // set the window visible
        componentWindow2.getWindow().setVisible(true);

        CursorManager.clearBusyCursor();
    }

    /**
     * Same pattern, opening the structure tab. The two flags optionally expand all models in the
     * tree and show the structure panel through the view's dataset editor.
     */
    public final void showDataSetStructureWindow(boolean showStructurePanel, boolean openAllModelsInTree) {

        CursorManager.setBusyCursor();

        // try to update the selected dataSet
        prepareDataSetSelection();

        if (getSelectedDataSet() == null) {
            CursorManager.clearBusyCursor();
            Message.print("ActionCenter", "There is no proper selected dataSet");
            String title = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
            String descri = Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.");
            MessageDialog.showErrorDialog(null, descri, title);
            return;
        }

        // activate the tab
        DataSetPropertiesMainPanel comp = (DataSetPropertiesMainPanel) dataSetPropertiesView.getComponent();
        comp.setToStructureTab();

        // open all models in tree
        if (openAllModelsInTree) {
            dataSetPropertiesView.getDataSetEditor().openAllModelsInTree();
        }

        // show the structure panel
        if (showStructurePanel) {
            dataSetPropertiesView.getDataSetEditor().showStructurePanel();
        }

        // set the window visible
        componentWindow2.getWindow().setVisible(true);

        CursorManager.clearBusyCursor();
    }


    public final void clearPathEditorWidget() {
        getDesktop().getViewportWidgetContainer();
    }

    /**
     * Set all available legendDisplays visible or invisible, skipping point cloud datasets.
     */
    private void setAllLegendsVisibleOrCollapsed(boolean visibleOrCollapsed) {
        // Applies the same flag to collapsed and to legend display visibility for each item,
        // skipping point clouds. Each item has its own try, so one failing item is logged and the
        // rest are still processed.
        DataSetList dataSetList = getDesktop().getDataSetList();

        for (int i = 0; i < dataSetList.size(); i++) {
            try {
                DataSetItem dataSetItem = dataSetList.get(i);
                if (!ResourceUtils.isPointCloudDataSet(dataSetItem.getDataSet())) {
                    dataSetItem.setCollapsed(visibleOrCollapsed);
                    dataSetItem.setLegendDisplayVisible(visibleOrCollapsed);
                }
            } catch (Exception e) {
                Message.printError("ActionCenter",e,"Error while setting legend display");
            }
        }
    }


    /**
     * Set all availables datasets visible or invisible under same manner.
     *
     * @param visible the dataset visibility state
     */
    protected final void setVisibleAllDataSets(boolean visible) {
        // Sets every list item's visibility. Each item has its own try, so a failure on one is
        // logged without stopping the loop.
        DataSetList dataSetList = getDesktop().getDataSetList();

        for (int i = 0; i < dataSetList.size(); i++) {
            try {
                DataSetItem dataSetItem = dataSetList.get(i);
                dataSetItem.setVisible(visible);
            } catch (Exception e) {
                Message.printError("ActionCenter", e, "Error while set all datasets visible or invisible");
            }

        }

    }


    /**
     * Handles application events; event 1 activates the pan function.
     *
     * @param source  the source
     * @param eventId the event identifier
     * @param args    the args
     */
    @Override
    public final void processEvent(Object source, int eventId, Object[] args) throws Exception {

        // Only event 1 is handled; it activates the standard pan function on the main function
        // manager whatever view is shown. Every other id is ignored.
        switch (eventId) {

            case 1:
                viewportFunctionManager.setActiveFunction(getDesktop().getStandardFunctionGroup().getPanFunction());
                break;

            default:
                break;

        }
    }

    /**
     * Point clouds get their legend's clip distance checked when opened, with failures only
     * logged. update runs for every opened dataset.
     */
    public final void openedDataSet(I_DataSet dataSet) {

        // if the dataset is a point cloud dataset, then check the clip value distance
        if (ResourceUtils.isPointCloudDataSet(dataSet)) {
            try {
                PointCloudStyle.checkClipDistance(dataSet, dataSet.getLegend());
            } catch (Exception e) {
                Message.printError("ActionCenter",e,"Error while check the distance of the point cloud dataset.");

            }
        }

        update();
    }

    public final void closingDataSet(I_DataSet dataSet) {

    }

    /**
     * Refreshes the action states because the closed dataset may have been the selection or the
     * last open dataset.
     */
    public final void closedDataSet(String dataSetName) {
        update();
    }

    public final void copiedDataSet(I_DataSet original, I_DataSet copy) {

    }

    /**
     * Re-evaluates only the save action, using the same rule as update. It uses the current
     * selection rather than the changed dataset passed in.
     */
    public final void changedDataSet(I_DataSet dataSet) {
        I_DataSet selected = getSelectedDataSet();
        if (selected != null && saveDataSet != null) {
            saveDataSet.setEnabled(mainModule.productAllowsContentEditing() && selected.isLocal() && selected.hasChanged());
        }
    }


    /**
     * Triggers an update after the changes of the undo manager were modified.
     *
     * @param undoManager the undo manager
     */
    public final void modifiedChanges(UndoManager undoManager) {
        update();
    }

    /**
     * Triggers an update after a change was undone.
     *
     * @param undoManager the undo manager
     */
    public final void undoneChange(UndoManager undoManager) {
        update();
    }

    /**
     * Triggers an update after a change was redone.
     *
     * @param undoManager the undo manager
     */
    public final void redoneChange(UndoManager undoManager) {
        update();
    }

    /**
     * Reacts only to the Move To window. Button 0, OK, moves the system area to the entered x and
     * y with the current scale and orientation, and every button hides the window. It always
     * returns false.
     */
    public final boolean buttonPressed(ButtonWindow content, int buttonId) {
        if (content == componentWindow.getContent()) {
            // ok clicked
            if (buttonId == 0) {
                Coordinate viewportCoordinate = coordinatePanel.getViewportCoordinate();

                // move ViewPort position
                I_Viewport viewport = mainModule.getViewModule().getViewportComponent().getViewport();
                ViewDefinition currentViewDefinition = viewport.getViewDefinition();
                // Only x and y of the entered coordinate are used.
                currentViewDefinition.setPointSystemArea(viewportCoordinate.getX(), viewportCoordinate.getY(), currentViewDefinition.getScale(), currentViewDefinition.getOrientation());
                viewport.setViewDefinition(currentViewDefinition);
            }
            componentWindow.getWindow().setVisible(false);
        }
        return false;
    }


    /**
     * Builds the query builder when missing and returns it.
     */
    public final QueryBuilderWindow getQueryBuilder() {
        createQueryBuilder();
        return queryBuilderWindow;
    }

    public final ModuleStarter getExtractAreaModule() {
        createExtractAreaModule();
        return extractAreaModuleStarter;
    }

    public final void viewportPostRender(I_Viewport viewport) {
    }

    public final void viewportPreRender(I_Viewport viewport) {

    }

    /**
     * The getters below hand these exact action objects to menus and toolbars. Because
     * actionPerformed matches by identity, callers must add these instances, not copies.
     */
    public final ToolAction getExit() {
        return exitAction;
    }

    public final ToolAction getLogout() {
        return logoffAction;
    }

    public final ToolAction getSaveWindowPositions() {
        return savePositionsAction;
    }

    public final ToolAction getLoadWindowPositions() {
        return loadPositionsAction;
    }

    public final ToolAction getNewWorkspace() {
        return newWorkspace;
    }

    public final ToolAction getOpenWorkspace() {
        return openWorkspace;
    }

    public final ToolAction getSaveWorkspace() {
        return saveWorkspace;
    }

    public final ToolAction getSaveWorkspaceAs() {
        return saveWorkspaceAs;
    }

    public final ToolAction getCloseWorkspace() {
        return closeWorkspace;
    }

    public final ToolAction getOpenOCR() {
        return openOcrAction;
    }

    public final ToolAction getSaveAsOCR() {
        return saveAsOcrAction;
    }

    /**
     * Returns the undo action from the dataset editor, which initialize creates before anyone asks
     * for it.
     */
    public final ToolAction getUndo() {
        return panTool;
    }

    public final ToolAction getRedo() {
        return identifyTool;
    }

    public final ToolAction getShowPrint() {
        return printAction;
    }

    public final ToolAction getShowPrintSeries() {
        return this.printSeriesAction;
    }

    public final ToolAction getShowObjectFinder() {
        return findObjectsAction;
    }

    public final ToolAction getShowObjectQuery() {
        return queryObjectsAction;
    }

    public final ToolAction getShowPreferences() {
        return preferencesAction;
    }

    public final ToolAction getShowStartUpConfiguration() {
        return showStartUpConfiguration;
    }

    /**
     * Always returns null, so callers get no overview action.
     */
    public final ToolAction getShowMapOverview() {
        return null;
    }

    public final ToolAction getShowMapMagnify() {
        return magnifyAction;
    }

    public final ToolAction getToggleDataSetList() {
        return toggleDataSetList;
    }

    public final ToolAction getAddResource() {
        return addResource;
    }

    public final ToolAction getShowCreateAssetResourceWizard() {
        return createAssetResourceAction;
    }

    public final ToolAction getShowCreateGenericResourceVectorDatabaseWizard() {
        return createGenericVectorDatabaseAction;
    }

    public final ToolAction getShowCreateGenericResourceVectorFileWizard() {
        return createGenericVectorFileAction;
    }

    public final ToolAction getShowCreateMappingResourceWizard() {
        return createMappingResourceAction;
    }

    public final ToolAction getShowConnectGenericResourceWebFileWizard() {
        return connectGenericWebFileAction;
    }

    public final ToolAction getShowConnectGenericResourceVectorDatabaseWizard() {
        return connectGenericVectorDatabaseAction;
    }

    public final ToolAction getShowAddMappingResourcesWizard() {
        return addMappingResourcesAction;
    }

    /**
     * Return the action for showing the property table
     *
     * @return the action for showing the property table
     */
    public final ToolAction getShowDataSetProperties() {
        return datasetPropertiesAction;
    }


    /**
     * Return the action for showing the legend labling
     *
     * @return the action for showing the legend labling
     */
    public final ToolAction getShowDataSetLegendLabeling() {
        return datasetLabelsAction;
    }


    /**
     * Return the action for showing the legend charts
     *
     * @return the action for showing the legend charts
     */
    public final ToolAction getShowDataSetLegendCharts() {
        return datasetChartsAction;
    }


    /**
     * Return the action for showing the legend editor
     *
     * @return the action for showing the legend editor
     */
    public final ToolAction getShowDataSetLegendEditor() {
        return datasetLegendAction;
    }


    /**
     * Return the action for showing the Inspect window
     *
     * @return the action for showing the Inspect window
     */
    public final ToolAction getShowDataSetInspect() {
        return datasetInspectAction;
    }


    /**
     * Return the action for showing the metadata
     *
     * @return the action for showing the metadata
     */
    public final ToolAction getShowDataSetMetadata() {
        return datasetMetadataAction;
    }


    /**
     * Return the action for showing the attribute table
     *
     * @return the action for showing the attribute table
     */
    public final ToolAction getShowDataSetAttributeTable() {
        return datasetTableViewAction;
    }

    /**
     * Return the action for showing the structure action
     *
     * @return the action for showing the structure action
     */
    public final ToolAction getShowDataSetStructure() {
        return datasetStructureAction;
    }


    /**
     * Return the action for entering a origin
     *
     * @return the action for entering a origin
     */
    public final ToolAction getEnterOrigin() {
        return enterOrigin;
    }


    /**
     * Return the action for entering a scale
     *
     * @return the action for entering a scale
     */
    public final ToolAction getEnterScale() {
        return enterScale;
    }

    /**
     * Returns the action for defining a dataset CRS.
     *
     * @return the action for defining dataset CRS
     */
    public final ToolAction getDefineDataSetCRS() {
        return defineDataSetCRS;
    }


    /**
     * Return the action for refresh all.
     *
     * @return the action for refresh all
     */
    public final ToolAction getRefresh() {
        return refresh;
    }

    /**
     * Return the action for panning the view in west direction
     *
     * @return the action for panning the view in west direction
     */
    public final ToolAction getPanLeft() {
        return panLeft;
    }

    /**
     * Return the action for panning the view in east direction
     *
     * @return the action for panning the view in east direction
     */
    public final ToolAction getPanRight() {
        return panRight;
    }

    /**
     * Return the action for panning the view in north direction
     *
     * @return the action for panning the view in north direction
     */
    public final ToolAction getPanUp() {
        return panUp;
    }

    /**
     * Return the action for panning the view in south direction
     *
     * @return the action for panning the view in south direction
     */
    public final ToolAction getPanDown() {
        return panDown;
    }

    /**
     * Return the action for selecting the background color
     *
     * @return the action for selecting the background color
     */
    public final ToolAction getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Return the action for opening the map here in 2d mode
     *
     * @return the action for opening the map here in 2d mode
     */
    public final ToolAction getOpenMap2DHere() {
        return openMap2DHere;
    }

    /**
     * Return the action for opening the map here in 3d mode
     *
     * @return the action for opening the map here in 3d mode
     */
    public final ToolAction getOpenMap3DHere() {
        return openMap3DHere;
    }

    /**
     * Return the action for opening the map here in OpenGL mode
     *
     * @return the action for opening the map here in gl mode
     */
    public final ToolAction getOpenMapGLHere() {
        return openMapGLHere;
    }

    /**
     * Return the action for opening the map in google maps
     *
     * @return the action for opening the map in google maps
     */
    public final ToolAction getOpenGoogleMaps() {
        return openGoogleMaps;
    }

    /**
     * Return the action for opening the map in open streep map
     *
     * @return the action for opening the map in open streep map
     */
    public final ToolAction getOpenOpenStreetMap() {
        return openOpenStreetMap;
    }

    /**
     * Return the action for opening the map in the google earth web viewer
     *
     * @return the action for opening the map in the google earth web viewer
     */
    public final ToolAction getOpenGoogleEarth() {
        return openGoogleEarth;
    }

    /**
     * Return the action for opening the map in the google earth desktop viewer
     *
     * @return the action for opening the map in the google earth desktop viewer
     */
    public final ToolAction getOpenGoogleEarthPro() {
        return openGoogleEarthPro;
    }

    public final ToolAction getCloseDataSet() {
        return closeDataSetAction;
    }

    public final ToolAction getCloseMappingResource() {
        return closeMappingResourceAction;
    }

    public final ToolAction getCloseTheme() {
        return closeThemeAction;
    }

    public final ToolAction getCloseAssetResource() {
        return closeAssetResourceAction;
    }

    /**
     * Return the action for saving the dataSet.
     *
     * @return the save action
     */
    public final ToolAction getSaveDataSet() {
        return saveDataSet;
    }

    /**
     * Return the saveAs action
     *
     * @return the saveAs action
     */
    public final ToolAction getSaveAsDataSet() {
        return saveDataSetAs;
    }

    public final ToolAction getExportDataSet() {
        return exportDataSet;
    }

    /**
     * Return the exportThemeAction
     *
     * @return the exportThemeAction
     */
    public final ToolAction getExportTheme() {
        return exportThemeAction;
    }

    /**
     * Return the dataSetSaveAsAction
     *
     * @return the dataSetSaveAsAction
     */
    public final ToolAction getSaveAllDataSets() {
        return saveAllDataSets;
    }

    /**
     * Return the closeAllDataSets
     *
     * @return the closeAllDataSets
     */
    public final ToolAction getCloseAllDataSets() {
        return closeAllDataSets;
    }

    /**
     * Return the rasterToolAction
     *
     * @return the rasterToolAction
     */
    public final ToolAction getToggleLegendDisplayVisible() {
        return showLegendDisplayAction;
    }

    /**
     * Return the showInOverviewAction
     *
     * @return the showInOverviewAction
     */
    public final ToolAction getToggleVisibleInOverview() {
        return showInOverviewAction;
    }

    /**
     * Return the rasterExportAction
     *
     * @return the rasterExportAction
     */
    public final ToolAction getToggleSoloView() {
        return soloViewAction;
    }

    /**
     * Return the soloSafeAction
     *
     * @return the soloSafeAction
     */
    public final ToolAction getToggleSoloSafe() {
        return soloSafeAction;
    }

    /**
     * Return the legendAddAction
     *
     * @return the legendAddAction
     */
    public final ToolAction getSetAsLargest() {
        return setAsLargestAction;
    }

    /**
     * Return the legendRemoveAction
     *
     * @return the legendRemoveAction
     */
    public final ToolAction getSetAsSmallest() {
        return setAsSmallestAction;
    }

    /**
     * Return the mappingAction
     *
     * @return the mappingAction
     */
    public final ToolAction getRemoveScaleLimits() {
        return removeLimitsAction;
    }


    /**
     * Return the applyChangesAction
     *
     * @return the applyChangesAction
     */
    public final ToolAction getConvertToViewCRS() {
        return convertDatasetCrsToMapCanvasAction;
    }

    /**
     * Return the convertDatasetCrsAction
     *
     * @return the convertDatasetCrsAction
     */
    public final ToolAction getConvertToDataSetCRS() {
        return convertDatasetCrsAction;
    }

    /**
     * Return the setDataSetQuery action
     *
     * @return the setDataSetQuery action
     */
    public final ToolAction getSetDataSetQuery() {
        return setDataSetQuery;
    }

    /**
     * Return the addDatasetToCatalogAction
     *
     * @return the addDatasetToCatalogAction
     */
    public final ToolAction getAddToCatalog() {
        return addDatasetToCatalogAction;
    }


    /**
     * Return the open theme wizard action.
     *
     * @return the open theme wizard
     */
    public final ToolAction getShowOpenThemeWizard() {
        return openAssetInventoryThemeAction;
    }

    public final ToolAction getOpenImportAssetResourceWizard() {
        return importAsAssetAction;
    }

    /**
     * Return the insert asset resource wizard action.
     *
     * @return the insert asset resource wizard
     */
    public final ToolAction getOpenInsertAssetResourceWizard() {
        return insertToAssetAction;
    }

    /**
     * Return the setAllLegendDisplaysVisible
     *
     * @return the setAllLegendDisplaysVisible
     */
    public final ToolAction getSetAllLegendDisplaysVisible() {
        return setAllLegendDisplaysVisible;
    }

    /**
     * Return the hideAllLegendDisplaysAction
     *
     * @return the hideAllLegendDisplaysAction
     */
    public final ToolAction getSetAllLegendDisplaysInvisible() {
        return hideAllLegendDisplaysAction;
    }

    /**
     * Return the setAllDataSetsVisible
     *
     * @return the setAllDataSetsVisible
     */
    public final ToolAction getSetAllDataSetsVisible() {
        return setAllDataSetsVisible;
    }

    /**
     * Return the setAllDataSetsInvisible
     *
     * @return the setAllDataSetsInvisible
     */
    public final ToolAction getSetAllDataSetsInvisible() {
        return setAllDataSetsInvisible;
    }

    /**
     * Return the AddDataSetListView
     *
     * @return the AddDataSetListView
     */
    public final ToolAction getAddDataSetListView() {
        return addDataSetListView;
    }

    /**
     * Return the listViewAction
     *
     * @return the listViewAction
     */
    public final ToolAction getRemoveDataSetListview() {
        return removeDataSetListView;
    }

    /**
     * Return the renameDataSetListview
     *
     * @return the renameDataSetListview
     */
    public final ToolAction getRenameDataSetListView() {
        return renameDataSetListView;
    }

    /**
     * Return the moveDatasetFirst
     *
     * @return the moveDatasetFirst
     */
    public final ToolAction getMoveDatasetFirst() {
        return moveDatasetFirst;
    }

    /**
     * Return the moveDatasetLast
     *
     * @return the moveDatasetLast
     */
    public final ToolAction getMoveDatasetLast() {
        return moveDatasetLast;
    }

    /**
     * Return the moveDatasetUp
     *
     * @return the moveDatasetUp
     */
    public final ToolAction getMoveDatasetUp() {
        return moveDatasetUp;
    }

    /**
     * Return the moveDatasetDown
     *
     * @return the moveDatasetDown
     */
    public final ToolAction getMoveDatasetDown() {
        return moveDatasetDown;
    }

    /**
     * A method for activating select function.
     */
    public final void doActivateSelect() {

        UIFDesktop desktop = getDesktop();

        if (desktop.isViewGL()) {

            // get the viewport manager for gl mode
            ViewportFunctionManager functionManager = desktop.getViewportFunctionManagerGL();

            // get the selction function
            SelectFunction3D selectFunction = (SelectFunction3D) functionManager.findFunction(SelectFunction3D.class);

            // Set the select function
            if (selectFunction != null) {
                functionManager.setActiveFunction(selectFunction);
            }

        } else if (desktop.isView3D()) {

            // get the viewport manager for 3d mode
            ViewportFunctionManager functionManager = desktop.getViewportFunctionManager3D();

            // get the selction function
            SelectFunction3D selectFunction = (SelectFunction3D) functionManager.findFunction(SelectFunction3D.class);

            // Set the function
            if (selectFunction != null) {
                functionManager.setActiveFunction(selectFunction);
            }

        } else {
            standardFunctionGroup.getSelectFunction().getAction().doAction();
        }

    }

    public final ToolAction getActivatePan() {
        return activatePan;
    }

    /**
     * A method for activating pan function.
     */
    public final void doActivatePan() {

        UIFDesktop desktop = getDesktop();

        if (desktop.isViewGL()) {

            // get the viewport manager for gl mode
            ViewportFunctionManager functionManager = desktop.getViewportFunctionManagerGL();

            // get the pan function
            PanFunction3D panFunction = (PanFunction3D) functionManager.findFunction(PanFunction3D.class);

            // Set the pan function
            if (panFunction != null) {
                functionManager.setActiveFunction(panFunction);
            }

        } else if (desktop.isView3D()) {

            // get the viewport manager for 3d mode
            ViewportFunctionManager functionManager = desktop.getViewportFunctionManager3D();

            // get the pan function
            PanFunction3D panFunction = (PanFunction3D) functionManager.findFunction(PanFunction3D.class);

            // Set the function
            if (panFunction != null) {
                functionManager.setActiveFunction(panFunction);
            }

        } else {
            StandardFunctionGroup funcs = desktop.getStandardFunctionGroup();
            funcs.getPanFunction().getAction().doAction();
        }
    }


    /**
     * Return the importGeocodeAction
     *
     * @return the importGeocodeAction
     */
    public final ToolAction getShowImportGeocodeWizard() {
        return importGeocodeAction;
    }


    /**
     * Return the newSymbolDatasetAction
     *
     * @return the newSymbolDatasetAction
     */
    public final ToolAction getShowPrepareSymbols() {
        return this.newSymbolDatasetAction;
    }

    /**
     * Return the showAnnotationToolBar action
     *
     * @return the showAnnotationToolBar action
     */
    public final ToolAction getShowAnnotationToolBar() {
        return this.showAnnotationToolBar;
    }

    /**
     * Return the showCircleToolBar action
     *
     * @return the showCircleToolBar action
     */
    public final ToolAction getShowCircleToolBar() {
        return this.showCircleToolBar;
    }

    /**
     * Return the showConstructionToolBar action
     *
     * @return the showConstructionToolBar action
     */
    public final ToolAction getShowConstructionToolBar() {
        return this.showConstructionToolBar;
    }

    /**
     * Return the showEditToolBar action
     *
     * @return the showEditToolBar action
     */
    public final ToolAction getShowEditToolBar() {
        return this.showEditToolBar;
    }

    /**
     * Return the showFenceToolBar action
     *
     * @return the showFenceToolBar action
     */
    public final ToolAction getShowFenceToolBar() {
        return this.showFenceToolBar;
    }

    /**
     * Return the show measure action
     *
     * @return the show measure action
     */
    public final ToolAction getShowMeasure() {
        return measureToolbarAction;
    }

    /**
     * Return the show library
     *
     * @return the show library
     */
    public final ToolAction getShowLibrary() {
        return libraryToolbarAction;
    }

    /**
     * Return the show tools action
     *
     * @return the show tools action
     */
    public final ToolAction getShowTools() {
        return this.showTools;
    }

    public final ToolAction getShowExtensions() {
        return this.extensionsToolbarAction;
    }

    public final ToolAction getShowManage() {
        return this.manageToolbarAction;
    }

    public final ToolAction getShowExtract() {
        return this.extractToolbarAction;
    }

    public final ToolAction getShowQuery() {
        return this.queryToolbarAction;
    }

    public final ToolAction getShowInspector() {
        return this.inspectorToolbarAction;
    }

    /**
     * Return the show config hud
     *
     * @return the show config hud
     */
    public final ToolAction getShowDataSetConfigHUD() {
        return this.configureDatasetListAction;
    }

    /**
     * Return the dataset list auto folding action
     *
     * @return the dataset list auto folding action
     */
    public final ToolAction getDSLUseAutoFolding() {
        return this.autoFoldingAction;
    }


    /**
     * Return the showMapOverlays
     *
     * @return the showMapOverlays
     */
    public final ToolAction getShowMapOverlays() {
        return this.showMapOverlays;
    }

    /**
     * Always returns null, so callers get no magnify toggle.
     */
    public final ToolAction getToggleMagnify() {
        return null;
    }

    /**
     * Return the toggleStatusBar
     *
     * @return the toggleStatusBar
     */
    public final ToolAction getToggleStatusbar() {
        return this.toggleStatusbar;
    }


    /**
     * Return the showViewing
     *
     * @return the showViewing
     */
    public final ToolAction getShowViewing() {
        return this.showViewing;
    }

    public final ToolAction getShowLocalHelp() {
        return this.showLocalHelp;
    }

    public final ToolAction getShowLicenseEditor() {
        return licenseManagerAction;
    }

    public final ToolAction getShowWebsiteFrontpage() {
        return this.openFrontPageAction;
    }

    public final ToolAction getShowWebsiteHelp() {
        return onlineHelpAction;
    }
    private ToolAction primaryAction;
    private ToolAction secondaryAction;
    private ToolAction tertiaryAction;

    public final ToolAction getShowCloudUploadStartupInfo() {
        return cloudUploadStartupInfoAction;
    }

    public final ToolAction getShowProductsStartupInfo() {
        return productsStartupInfoAction;
    }

    public final ToolAction getShowLicenseAgreement() {
        return showEulaAction;
    }

    public final ToolAction getShowLicenseLegal() {
        return thirdPartyLicenseAction;
    }

    public final ToolAction getShowAbout() {
        return showAbout;
    }

    public final ToolAction getOpenLogfile() {
        return openLogfile;
    }

    public final ToolAction getShowConvert() {
        return convertTool;
    }

    public final ToolAction getShowOptimize() {
        return optimizeTool;
    }

    public final ToolAction getShowGeoreference() {
        return georeferenceTool;
    }

    public final ToolAction getShowCreateBuffer() {
        return createBufferAction;
    }

    public final ToolAction getShowMakeSymbolLibraryImage() {
        return makeSymbolLibraryImageAction;
    }

    public final ToolAction getShowMakeLegendDisplayImage() {
        return makeLegendDisplayImageAction;
    }

    public final ToolAction getShowMergeDataSets() {
        return mergeDatasetsAction;
    }

    public final ToolAction getShowSplitDataSets() {
        return showSplitDataSets;
    }

    public final ToolAction getShowSpatialJoin() {
        return showSpatialJoin;
    }

    public final ToolAction getShowKernelDensity() {
        return kernelDensityAction;
    }

    public final ToolAction getShowCreateDEM() {
        return createDemAction;
    }

    public final ToolAction getShowCreateTIN() {
        return createTinAction;
    }

    public final ToolAction getShowCreateSegments() {
        return createSegmentsAction;
    }

    public final ToolAction getShowCreateTileMap() {
        return createTileMapAction;
    }

    public final ToolAction getShowContextScene() {
        return contextSceneImportTool;
    }

    public final ToolAction getShowConvert2dTo3d() {
        return convert2dTo3dAction;
    }

    public final ToolAction getShowClusterObjects() {
        return clusterObjectsAction;
    }

    public final ToolAction getShowStripAttributes() {
        return showStripAttributes;
    }

    public final ToolAction getShowGridDataSets() {
        return createGridAction;
    }

    public final ToolAction getShowCreateCenterline() {
        return createCenterlineAction;
    }

    public final ToolAction getShowCreateAreasAroundLine() {
        return createAreasAroundLineAction;
    }

    public final ToolAction getShowCreateAreas() {
        return createAreasAction;
    }

    public final ToolAction getViewportModeMap2D() {
        return mapMode2dAction;
    }

    public final ToolAction getViewportModeMap3D() {
        return mapMode3dAction;
    }

    public final ToolAction getViewportModeMapGL() {
        return mapModeGlAction;
    }

    public final ToolAction getViewportModePrint() {
        return mapModePrintAction;
    }

    public final ToolAction getDataSetListHide() {
        return dataSetListHide;
    }

    public final ToolAction getDataSetListShow() {
        return dataSetListShow;
    }

    public final ToolAction getMapcanvasScreen() {
        return fullScreenMapCanvasAction;
    }

    public final ToolAction getMaximizeMap() {
        return maximizeMap;
    }

    public final ToolAction getMaximizeTabs() {
        return maximizeTabs;
    }

    public final ToolAction getExportViewAsImage() {
        return exportViewAsImage;
    }

    public final ToolAction getCopyViewToClipboard() {
        return copyViewAction;
    }

    public final ToolAction getZoomToDataSetExtent() {
        return zoomToDataSetExtent;
    }

    // <editor-fold defaultstate="collapsed" desc="Point Cloud Legend Actions">

    public final void changedLayer(Layer sender) {
        try {
            if (pointCloudLayerControlPanel == null) {
                return;
            }
            I_DataSet dataSet = getSelectedDataSet();
            if (dataSet == null) {
                return;
            }
            if (!pointCloudLayerControlPanel.getDialog().isVisible()) {
                return;
            }
            if (!ResourceUtils.isPointCloudDataSet(dataSet)) {
                return;
            }
            Legend legend = pointCloudLayerControlPanel.createLegend(
                    dataSet.getModelDefinitions(), dataSet.getLegend());
            Message.print("ActionCenter", "Saving point cloud legend file");
            LegendStore.writeLegend(
                    Files.replaceExtension(dataSet.getDataSetName(), "olg"),
                    "Point Cloud Legend", legend, false);
            dataSet.setLegend(legend);
            getDesktop().getViewportComponent().render(true);
            getDesktop().getSliceViewManager().renderSliceViewers();
        } catch (Exception ex) {
            Message.printError("ActionCenter", ex, "Error while changing legend");
        }
    }

    /**
     * Opens the point cloud panel for the current selection; a null selection does nothing.
     */
    public final void showPointCloudLegendEditor() {
        final I_DataSet dataSet = getSelectedDataSet();
        showPointCloudPanel(dataSet);
    }

    /**
     * Opens the TIN panel for the current selection; a null selection does nothing.
     */
    public final void showTinDemLegendEditor() {
        final I_DataSet dataSet = getSelectedDataSet();
        showTinPanel(dataSet);
    }

    /**
     * Makes the tools area visible through the visibility settings, then fills the point cloud
     * convert panel. Callers pass either a box or a file path and leave the other null.
     */
    private void convertPointCloud(
            final I_DataSet dataSet,
            final SpatialBox box,
            final String filePath) {

        boolean showTools = mainModule.getVisibilitySettings().getVisibility("torvibex_tools");

        if (!showTools) {
            mainModule.getVisibilitySettings().setVisibility("torvibex_tools", true);
        }

        getToolsOther().setItem(convertTool);
        getToolsOther().setConvertPointCloudDataSet(dataSet, box, filePath);

        navigateToTools();
    }

    /**
     * A null name or file, or a dataset name not in the list, does nothing. Failures are logged.
     */
    public final void convertSelectionFile(
            final String dataSetName,
            final String fileName) {

        if (dataSetName == null) {
            return;
        }
        if (fileName == null) {
            return;
        }

        try {
            DataSetItem item = getDesktop().getDataSetList().find(dataSetName);
            if (item == null) {
                return;
            }

            I_DataSet dataSet = item.getDataSet();
            if (dataSet == null) {
                return;
            }

            convertPointCloud(dataSet, null, fileName);
        } catch (Exception ex) {
            Message.printError("ActionCenter", ex, "Error while convert selection file.");
        }
    }

    /**
     * Uses the first point cloud dataset in the desktop list, not the selection. Without one, or
     * without a box, nothing happens.
     */
    private void exportSpatialBox(
            final SpatialBox box) {

        if (box == null) {
            return;
        }

        try {
            I_DataSet dataSet = ResourceUtils.getFirstPointCloudDataSet(
                    getDesktop().getDataSetList());
            if (dataSet == null) {
                return;
            }

            convertPointCloud(dataSet, box, null);
        } catch (Exception ex) {
            Message.printError("ActionCenter", ex, "Error while export spatial box.");
        }
    }

    /**
     * Only box clips can be exported. Another clip type or a missing clip ends the request after
     * the log line.
     */
    public final void exportSliceView(
            final SliceView sender) {
        Message.print("ActionCenter", "Export slice view");

        if (sender == null) {
            return;
        }

        ViewClip clip = sender.getSliceViewer().getViewClip();
        if (clip == null) {
            return;
        }

        if (!((Object) clip instanceof ViewClipBox)) {
            return;
        }

        ViewClipBox clipBox = (ViewClipBox) (Object) clip;
        exportSpatialBox(clipBox.getBox());
    }

    /**
     * The parent view's box is exported directly, with the same first-point-cloud rule.
     */
    public final void exportParentView(
            final ViewClipBox sender) {
        Message.print("ActionCenter", "Export parent view");

        if (sender == null) {
            return;
        }

        exportSpatialBox(sender.getBox());
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Navigations">
    @Override
    public final void navigateToTools() {
        Message.print("ActionCenter", "Navigate to Tools");
        if (getDesktop().isViewGL()) {
            getToolsGL().navigateToTools();
        } else if (getDesktop().isView3D()) {
            getTools3D().navigateToTools();
        } else {
            getTools2D().navigateToTools();
        }
    }

    // </editor-fold>

}
