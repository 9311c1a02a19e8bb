package com.torvibex.app.torvibex.application;
import com.torvibex.app.torvibex.sidebar.ToolsOtherContext;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.start.Start;

import javax.swing.Icon;

/**
 * Final, so it cannot be subclassed. One instance fills every role listed here, including
 * ToolAction.Listener. Every action the constructor builds is handed this same instance as its
 * last argument, so all of them report back to one object.
 */
public final class ActionCenter implements ToolsOtherContext,
	EventManager.Listener, LayerUseContext,
    I_DataSetListener,
    ViewportListener, DataSetEditor.Holder, UndoManager.Listener, DataSetPropertiesView.Listener,
    ButtonWindow.ButtonListener, ISliceViewExport, ToolAction.Listener {

    /**
     * Each field holds one action and is assigned once, in the constructor, and nowhere else in
     * this class. None is final. A field added here without a matching create call in the
     * constructor stays null.
     */
    private ToolAction exitAction;
    private ToolAction logoffAction;
    private ToolAction savePositionsAction;
    private ToolAction loadPositionsAction;
    private ToolAction newWorkspace;
    private ToolAction openWorkspace;
    private ToolAction saveWorkspace;
    private ToolAction saveWorkspaceAs;
    private ToolAction closeWorkspace;
    private ToolAction openOcrAction;
    private ToolAction saveAsOcrAction;
    private ToolAction printAction;
    private ToolAction printSeriesAction;
    private ToolAction findObjectsAction;
    private ToolAction queryObjectsAction;
    private ToolAction preferencesAction;
    private ToolAction showStartUpConfiguration;
    private ToolAction magnifyAction;
    private ToolAction toggleDataSetList;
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
    private ToolAction showCircleToolBar;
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
    private ToolAction closeDataSetAction;
    private ToolAction closeMappingResourceAction;
    private ToolAction closeThemeAction;
    private ToolAction closeAssetResourceAction;
    private ToolAction saveDataSet;
    private ToolAction saveDataSetAs;
    private ToolAction exportDataSet;
    private ToolAction exportThemeAction;
    private ToolAction saveAllDataSets;
    private ToolAction closeAllDataSets;
    private ToolAction showLegendDisplayAction;
    private ToolAction showInOverviewAction;
    private ToolAction soloViewAction;
    private ToolAction soloSafeAction;
    private ToolAction setAsLargestAction;
    private ToolAction setAsSmallestAction;
    private ToolAction removeLimitsAction;
    private ToolAction convertDatasetCrsToMapCanvasAction;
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
    private ToolAction removeDataSetListView;
    private ToolAction renameDataSetListView;
    private ToolAction moveDatasetFirst;
    private ToolAction moveDatasetLast;
    private ToolAction moveDatasetUp;
    private ToolAction moveDatasetDown;
    private ToolAction moveSelectionUpAction;
    private ToolAction moveSelectionDownAction;
    private ToolAction activatePan;
    private ToolAction convertTool;
    private ToolAction optimizeTool;
    private ToolAction georeferenceTool;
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
    private ToolAction createBufferAction;
    private ToolAction contextSceneImportTool;
    private ToolAction convert2dTo3dAction;
    private ToolAction clusterObjectsAction;
    private ToolAction showStripAttributes;
    private ToolAction createGridAction;
    private ToolAction createCenterlineAction;
    private ToolAction createAreasAroundLineAction;
    private ToolAction createAreasAction;
    private ToolAction measureToolbarAction;
    private ToolAction libraryToolbarAction;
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
    private ToolAction licenseManagerAction;
    private ToolAction openFrontPageAction;
    private ToolAction onlineHelpAction;
    private ToolAction cloudUploadStartupInfoAction;
    private ToolAction productsStartupInfoAction;
    private ToolAction showEulaAction;
    private ToolAction thirdPartyLicenseAction;
    private ToolAction showAbout;
    private ToolAction openLogfile;
    private ToolAction maximizeMap;
    private ToolAction maximizeTabs;
    private ToolAction exportViewAsImage;
    private ToolAction copyViewAction;
    private ToolAction zoomToDataSetExtent;

    /**
     * Package-private, so only code in this package can build the action center. The unfinished
     * object is passed to the factory on every call. Anything the factory does with it during a
     * call sees every field assigned further down as still null. Creation order therefore matters,
     * but only in that respect; declaration order above plays no part.
     */
    ActionCenter() {
	// Every call of this shape has the same six arguments. First comes an empty string, then a
	// dotted id. The third argument is short menu text, and the fourth is empty or a longer
	// sentence. Then come the icon and the listener. The toolbar actions in this first group all
	// get empty text.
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

    // This toggle is kept apart from the separate hide and show actions below. All three have
    // their own ids.
    toggleDataSetList = ToolActionFactory.create("",
	"action.datasetlist",
	"Toggle DataSet List",
	"", (Icon) null, this);

    toggleStatusbar = ToolActionFactory.create("",
	"action.statusbar",
	"Toggle Statusbar",
	"", (Icon) null, this);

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

    exitAction = ToolActionFactory.create("",
	"action.exit", "Exit",
	"", (Icon) null,
	this);

    // Uses the String overload, so the icon is named by file rather than passed as an Icon. The
    // only other call that does this is the metadata action.
    logoffAction = ToolActionFactory.create("",
        "action.logoff", "Logoff",
        "", "logoff.png", this);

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

    preferencesAction = ToolActionFactory.create("",
	"torvibex.menu.preferences",
	"Preferences",
        "", (Icon) null, this);

    showStartUpConfiguration = ToolActionFactory.create("",
	"torvibex.menu.startup_config",
	"Startup Configuration ...",
        "", (Icon) null, this);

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

    enterOrigin = ToolActionFactory.create("",
	"action.moveto.zoom", "Move To",
	"", (Icon) null,
	this);

    enterScale = ToolActionFactory.create("",
	"action.set.scale", "Set Scale",
	"", (Icon) null,
	this);

    defineDataSetCRS = ToolActionFactory.create("",
	"action.set.crs", "Define Dataset CRS...",
	"", (Icon) null,
	this);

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

    // A three-argument overload taking two ids and the listener, with no text or icon slots. It is
    // the only call here with that shape.
    backgroundColor = ToolActionFactory.create("action.background.color", "function.backgroundcolor", this);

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

    dataSetListHide = ToolActionFactory.create("",
	"torvibex.action.datasetlist.hide",
	"DataSetList Hide",
	"", (Icon) null, this);

    dataSetListShow = ToolActionFactory.create("",
	"torvibex.action.datasetlist.show",
	"DataSetList Show",
	"", (Icon) null, this);

    // The id is spelled as it stands. Any code that looks the action up by id must use the same
    // spelling.
    fullScreenMapCanvasAction = ToolActionFactory.create("",
        "torvibex.action.mapvancas.screen.full",
        "Mapcanvas Full Screen",
        "", (Icon) null, this);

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

    exportViewAsImage = ToolActionFactory.create("",
	 "torvibex.action.export_view",
	 "Export view as image",
	 "", (Icon) null, this);

    copyViewAction = ToolActionFactory.create("",
	 "torvibex.action.copy_view",
	 "Copy view to clipboard",
	 "", (Icon) null, this);

    zoomToDataSetExtent = ToolActionFactory.create("",
 	 "torvibex.action.zoom_to_dataset_extent",
 	 "Zoom to Dataset extent",
 	 "Zoom the map to Dataset extent", (Icon) null, this);

    // There is one action per map mode: 2D, 3D, GL and the layout mode. Their ids differ only in
    // the last segment.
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

    addResource = ToolActionFactory.create("",
	"action.add_resource",
	"Add Resource",
	"", (Icon) null, this);

    createAssetResourceAction = ToolActionFactory.create("",
     "action.create_asset_resource",
     "Create Asset Resource",
     "Open the procedure 'Create Asset Resource'", (Icon) null, this);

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

    connectGenericWebFileAction = ToolActionFactory.create("",
	"action.connect_generic_resource.web_file",
	"Connect Generic Resource - Web File",
	"", (Icon) null, this);

    connectGenericVectorDatabaseAction = ToolActionFactory.create("",
	"action.connect_generic_resource.vector_database",
	"Connect Generic Resource - Vector Database",
	"", (Icon) null, this);

    addMappingResourcesAction = ToolActionFactory.create("",
	"action.add_mapping_resources",
	"Add multiple Mapping Resources",
	"", (Icon) null, this);

    // The four close actions are the only ones in this group with a filled fourth argument. Each
    // sentence names removal from both the dataset list and the workspace.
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

    saveDataSet = ToolActionFactory.create("",
	"action.save.dataset",
	"Save",
	"", (Icon) null,
	this);

    saveDataSetAs = ToolActionFactory.create("",
	"action.saveas.dataset",
	"Save As...",
	"", (Icon) null, this);

    // This one and the theme export below carry a sentence in the fourth slot, while the save
    // actions around them leave it empty.
    exportDataSet = ToolActionFactory.create("",
	"torvibex.action.exportdataset",
	"Export Dataset",
	"Export this dataset to new file, different storage format",
	(Icon) null, this);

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

    closeAllDataSets = ToolActionFactory.create("",
	"action.alldatasets.close",
	"Close All",
	"", (Icon) null, this);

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

    autoFoldingAction = ToolActionFactory.create("",
	     "torvibex.datasetlist.autofold",
	     "Auto Folding",
	     "", (Icon) null, this);

    showMapOverlays = ToolActionFactory.create("",
	     "torvibex.map.showoverlays",
	     "Show Overlays",
	     "", (Icon) null, this);

    addDataSetListView = ToolActionFactory.create( "",
	 "action.datasetlist.add",
	"Add List",
	"", (Icon) null, this);

    removeDataSetListView = ToolActionFactory.create("",
	 "action.datasetlist.remove",
	 "Remove List",
	 "", (Icon) null, this);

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

    // Uses the String-icon overload, like the logoff action, so no cast is needed here.
    datasetMetadataAction = ToolActionFactory.create("",
    	"datasetproperties.item.metadata",
    	"Metadata",
    	"", "datasetprops_dsp_metadata.png", this);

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
	 "",
	 "Move Up", (Icon) null, this);

    moveDatasetDown = ToolActionFactory.create("",
	 "menu.dataset.move.down",
	 "Move Down",
	 "", (Icon) null, this);

    moveSelectionUpAction = ToolActionFactory.create("",
	 "menu.dataset.moveselection.up",
	 "Move Selection Up",
	 "", (Icon) null, this);

    moveSelectionDownAction = ToolActionFactory.create("",
	 "menu.dataset.moveselection.down",
	 "Move Selection Down",
	 "", (Icon) null, this);

    showLegendDisplayAction = ToolActionFactory.create("",
	 "action.legend.display",
	 "Show Legend Display",
	 "", (Icon) null, this);

    showInOverviewAction = ToolActionFactory.create("",
	 "action.useinoverview",
	 "Show in Overview",
	 "", (Icon) null, this);

    soloViewAction = ToolActionFactory.create("",
	 "action.use.soloview",
	 "Soloview",
	 "", (Icon) null, this);

    soloSafeAction = ToolActionFactory.create("",
	 "action.use.solosafe",
	 "Solo Safe",
	 "", (Icon) null, this);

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

    addDatasetToCatalogAction = ToolActionFactory.create("",
	 "torvibex.add.to.catalog",
	 "Add Dataset to Catalog",
	 "Add dataset to the catalog extension",
	 (Icon) null, this);

    openAssetInventoryThemeAction = ToolActionFactory.create("",
	"torvibex.open.theme",
	"Open Asset Inventory Theme 1.0",
	"Display the procedure to open a Theme 1.0",
	(Icon) null, this);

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

    findObjectsAction = ToolActionFactory.create("",
	"action.findobjects",
	"Find Objects...",
	"", (Icon) null,
	this);

    importGeocodeAction = ToolActionFactory.create("",
	"action.import_geocode",
	"Import & Geocode Generic Vector Resource",
	"", (Icon) null, this);

    newSymbolDatasetAction = ToolActionFactory.create("",
	"action.prepareforsymbols",
	"New Symbol Dataset...",
	"", (Icon) null,
		this);

    queryObjectsAction = ToolActionFactory.create("",
	"action.query",
	"Query Objects...",
	"", (Icon) null, this);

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

    // This and several other tool actions that follow pass empty text in both text slots, matching
    // the toolbar actions at the top.
    makeSymbolLibraryImageAction = ToolActionFactory.create("",
	"torvibex.tool.makesymbollibraryimage",
	"", "", (Icon) null,
	this);

    makeLegendDisplayImageAction = ToolActionFactory.create("",
	"torvibex.tool.makelegenddisplayimage",
	"",
	"", (Icon) null, this);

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

    showViewing = ToolActionFactory.create("",
        "torvibex.action.viewing",
        "Viewing",
        "", (Icon) null, this);

    // This is the only action here whose icon comes from a method call rather than null or a file
    // name. Start.getToolbarIcon() therefore runs every time an ActionCenter is built. If it
    // throws, the constructor fails and the object is never handed out.
    showLocalHelp = ToolActionFactory.create("",
        "torvibex.action.showlocalhelp",
        "Help",
        "", Start.getToolbarIcon(), this);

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

    // This and the next action show the same text, "Startup Information ...". Only their ids tell
    // them apart, so those ids must stay distinct.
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

    // Created last. Until this call returns, printAction is still null during every factory call
    // above.
    printAction = ToolActionFactory.create("",
        "action.print",
        "Print",
        "", (Icon) null, this);
    }
}
