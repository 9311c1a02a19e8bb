package com.torvibex.app.torvibex.application;
import com.torvibex.app.torvibex.preferencepanel.PreferencesWindow;
import com.torvibex.app.torvibex.preferencepanel.UIFPreferenceManager;
import com.torvibex.app.torvibex.sidebar.TinPanel;
import com.torvibex.app.torvibex.sidebar.ToolsOtherContext;
import com.torvibex.app.torvibex.tool.clipextract.ModuleStarter;
import com.torvibex.app.torvibex.ui.DataSetPopup;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.uif.about.AboutWindow;
import com.torvibex.orbitx.uif.about.InfoPanel;
import com.torvibex.orbitx.uif.about.SplashImagesPanel;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesModus;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.objectfinder.ObjectFinder;
import com.torvibex.orbitx.uif.objectfinder.ObjectFinderWindow;
import com.torvibex.orbitx.uif.querybuilder.QueryBuilderWindow;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.UserLevel;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Dimension;
import javax.swing.JPopupMenu;

/**
 * Central owner of the application's tool actions and of the lazily built auxiliary windows:
 * about, preferences, object finder, query builder and data set properties. It also listens to
 * data set, viewport, editor and event changes.
 */
public final class ActionCenter implements ToolsOtherContext, EventManager.Listener, LayerUseContext, I_DataSetListener, ViewportListener, DataSetEditor.Holder, UndoManager.Listener, DataSetPropertiesView.Listener, ButtonWindow.ButtonListener, ISliceViewExport, ToolAction.Listener {


    private MainModule mainModule;
    private ViewportFunctionManager viewportFunctionManager;
    private StandardFunctionGroup standardFunctionGroup;

    private ToolAction
            selectionTool, logoffAction, measureTool,
            loadPositionsAction, dataSetCountAction, editTool, dataSetOpenAction,
            dataSetCloseAction, closeWorkspace, exportTool, dataSetRemoveAction,
            printAction, printSeriesAction,
            findObjectsAction, advancedToolsAction, preferencesAction,
            showStartUpConfiguration,
            magnifyAction,
            rotateTool, addResource, createAssetResourceAction, createGenericVectorDatabaseAction, createGenericVectorFileAction, createMappingResourceAction, connectGenericWebFileAction, connectGenericVectorDatabaseAction, addMappingResourcesAction, datasetPropertiesAction, datasetLabelsAction, datasetChartsAction, datasetLegendAction, datasetInspectAction,
            datasetMetadataAction, datasetTableViewAction, datasetStructureAction, importGeocodeAction, newSymbolDatasetAction, showAnnotationToolBar, showSnapToolBar, showConstructionToolBar, showEditToolBar, showFenceToolBar, enterOrigin, enterScale, defineDataSetCRS, refresh,
            panLeft, panRight, panUp, panDown, backgroundColor,
            mapMode2dAction, mapMode3dAction, mapModeGlAction, mapModePrintAction,
            dataSetListHide, dataSetListShow, fullScreenMapCanvasAction, openMap2DHere, openMap3DHere, openMapGLHere, openGoogleMaps, openOpenStreetMap, openGoogleEarth, openGoogleEarthPro,
            catalogAddAction, catalogRemoveAction, catalogRefreshAction, catalogOpenAction,
            saveDataSet, meshToolAction, exportDataSet, exportThemeAction, dataSetSaveAsAction, closeAllDataSets,
            rasterToolAction, showInOverviewAction, rasterExportAction, soloSafeAction, legendAddAction, legendRemoveAction, mappingAction, applyChangesAction, convertDatasetCrsAction, setDataSetQuery,
            addDatasetToCatalogAction, openAssetInventoryThemeAction, importAsAssetAction, insertToAssetAction,
            setAllLegendDisplaysVisible, hideAllLegendDisplaysAction, setAllDataSetsVisible, setAllDataSetsInvisible,
            addDataSetListView, listViewAction, renameDataSetListView,
            moveDatasetFirst, moveDatasetLast, moveDatasetUp, moveDatasetDown,
            moveSelectionUpAction, moveSelectionDownAction,
            activatePan, convertToolAction, optimizeTool, georeferencePointCloudTool,
            makeSymbolLibraryImageAction, makeLegendDisplayImageAction,
            mergeDatasetsAction,
            showSplitDataSets, showSpatialJoin, kernelDensityAction, createDemAction, createTinAction, createSegmentsAction, createTileMapAction,
            contentEditAction, contextSceneImportTool, convert2dTo3dAction, clusterObjectsAction, showStripAttributes,
            createGridAction, createCenterlineAction, createAreasAroundLineAction, createAreasAction,
            helpContentsAction, aboutAction, showTools,
            extensionsToolbarAction, manageToolbarAction, extractToolbarAction, queryToolbarAction, inspectorToolbarAction,
            configureDatasetListAction, autoFoldingAction, showMapOverlays, toggleStatusbar, showViewing,
            showLocalHelp,
            clientAction, openFrontPageAction, logAction, importUploadAction, importLocalAction,
            showEulaAction, licenseAction,
            showAbout, openLogfile, maximizeMap, maximizeTabs, exportViewAsImage, copyViewAction,
            extraViewAction;

    private DataSetPropertiesView dataSetPropertiesView;
    private PointCloudLayerControlPanel pointCloudLayerControlPanel;
    private TinPanel tinPanel;
    private ComponentWindow componentWindow2;
    private AboutWindow aboutWindow;
    private ObjectFinder objectFinder;
    private ObjectFinderWindow objectFinderWindow;
    private QueryBuilderWindow queryBuilderWindow;
    private PreferencesWindow preferencesWindow;

    // set once the preferences window has been centered on the main frame
    private boolean isActive;
    private DataSetEditor dataSetEditor;

    private ModuleStarter extractAreaModuleStarter;
    private DataSetPopup dataSetPopup;


    /**
     * Wires the actions to keyboard managers, then registers this instance as a listener with the
     * event manager, the client and the viewport.
     */
    protected final void initialize(MainModule mainModule) {

        this.mainModule = mainModule;
        // Cleared on every initialize, so the first centered request for the preferences window
        // after it centers again.
        isActive = false;
        this.viewportFunctionManager = getDesktop().getViewportFunctionManager();
        this.standardFunctionGroup = (StandardFunctionGroup) viewportFunctionManager.findFunctionGroup("StandardFunctionGroup");

        // viewportFunctionManager must already be assigned at this point, because registerShortcut
        // adds to it; moving these calls above that assignment would throw a NullPointerException.
        ActionCenter actionCenter = this;
        actionCenter.registerShortcut(actionCenter.helpContentsAction);
        actionCenter.registerShortcut(actionCenter.aboutAction);
        actionCenter.registerShortcut(actionCenter.showTools);
        actionCenter.registerShortcut(actionCenter.inspectorToolbarAction);
        actionCenter.registerShortcut(actionCenter.queryToolbarAction);
        actionCenter.registerShortcut(actionCenter.extensionsToolbarAction);
        actionCenter.registerShortcut(actionCenter.manageToolbarAction);
        actionCenter.registerShortcut(actionCenter.extractToolbarAction);
        actionCenter.registerShortcut(actionCenter.rotateTool);
        actionCenter.registerShortcut(actionCenter.toggleStatusbar);
        actionCenter.registerShortcut(actionCenter.configureDatasetListAction);
        actionCenter.registerShortcut(actionCenter.dataSetCountAction);
        actionCenter.registerShortcut(actionCenter.editTool);
        actionCenter.registerShortcut(actionCenter.dataSetOpenAction);
        actionCenter.registerShortcut(actionCenter.dataSetCloseAction);
        actionCenter.registerShortcut(actionCenter.closeWorkspace);
        actionCenter.registerShortcut(actionCenter.exportTool);
        actionCenter.registerShortcut(actionCenter.dataSetRemoveAction);
        actionCenter.registerShortcut(actionCenter.printSeriesAction);
        actionCenter.registerShortcut(actionCenter.selectionTool);
        actionCenter.registerShortcut(actionCenter.logoffAction);
        actionCenter.registerShortcut(actionCenter.activatePan);
        actionCenter.registerShortcut(actionCenter.showConstructionToolBar);
        actionCenter.registerShortcut(actionCenter.showEditToolBar);
        actionCenter.registerShortcut(actionCenter.preferencesAction);
        actionCenter.registerShortcut(actionCenter.showStartUpConfiguration);
        actionCenter.registerShortcut(actionCenter.measureTool);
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
        actionCenter.registerShortcut(actionCenter.extraViewAction);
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
        actionCenter.registerShortcut(actionCenter.catalogAddAction);
        actionCenter.registerShortcut(actionCenter.catalogRemoveAction);
        actionCenter.registerShortcut(actionCenter.catalogRefreshAction);
        actionCenter.registerShortcut(actionCenter.catalogOpenAction);
        actionCenter.registerShortcut(actionCenter.saveDataSet);
        actionCenter.registerShortcut(actionCenter.meshToolAction);
        actionCenter.registerShortcut(actionCenter.exportDataSet);
        actionCenter.registerShortcut(actionCenter.exportThemeAction);
        actionCenter.registerShortcut(actionCenter.dataSetSaveAsAction);
        actionCenter.registerShortcut(actionCenter.closeAllDataSets);
        actionCenter.registerShortcut(actionCenter.setAllLegendDisplaysVisible);
        actionCenter.registerShortcut(actionCenter.hideAllLegendDisplaysAction);
        actionCenter.registerShortcut(actionCenter.setAllDataSetsVisible);
        actionCenter.registerShortcut(actionCenter.setAllDataSetsInvisible);
        actionCenter.registerShortcut(actionCenter.autoFoldingAction);
        actionCenter.registerShortcut(actionCenter.showMapOverlays);
        actionCenter.registerShortcut(actionCenter.addDataSetListView);
        actionCenter.registerShortcut(actionCenter.listViewAction);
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
        actionCenter.registerShortcut(actionCenter.rasterToolAction);
        actionCenter.registerShortcut(actionCenter.showInOverviewAction);
        actionCenter.registerShortcut(actionCenter.rasterExportAction);
        actionCenter.registerShortcut(actionCenter.soloSafeAction);
        actionCenter.registerShortcut(actionCenter.legendAddAction);
        actionCenter.registerShortcut(actionCenter.legendRemoveAction);
        actionCenter.registerShortcut(actionCenter.mappingAction);
        actionCenter.registerShortcut(actionCenter.applyChangesAction);
        actionCenter.registerShortcut(actionCenter.convertDatasetCrsAction);
        actionCenter.registerShortcut(actionCenter.setDataSetQuery);
        actionCenter.registerShortcut(actionCenter.addDatasetToCatalogAction);
        actionCenter.registerShortcut(actionCenter.openAssetInventoryThemeAction);
        actionCenter.registerShortcut(actionCenter.importAsAssetAction);
        actionCenter.registerShortcut(actionCenter.insertToAssetAction);
        actionCenter.registerShortcut(actionCenter.findObjectsAction);
        actionCenter.registerShortcut(actionCenter.importGeocodeAction);
        actionCenter.registerShortcut(actionCenter.newSymbolDatasetAction);
        actionCenter.registerShortcut(actionCenter.advancedToolsAction);
        actionCenter.registerShortcut(actionCenter.showAnnotationToolBar);
        actionCenter.registerShortcut(actionCenter.showSnapToolBar);
        actionCenter.registerShortcut(actionCenter.showFenceToolBar);
        actionCenter.registerShortcut(actionCenter.convertToolAction);
        actionCenter.registerShortcut(actionCenter.optimizeTool);
        actionCenter.registerShortcut(actionCenter.georeferencePointCloudTool);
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
        actionCenter.registerShortcut(actionCenter.contentEditAction);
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
        actionCenter.registerShortcut(actionCenter.clientAction);
        actionCenter.registerShortcut(actionCenter.openFrontPageAction);
        actionCenter.registerShortcut(actionCenter.logAction);
        actionCenter.registerShortcut(actionCenter.importUploadAction);
        actionCenter.registerShortcut(actionCenter.importLocalAction);
        actionCenter.registerShortcut(actionCenter.showEulaAction);
        actionCenter.registerShortcut(actionCenter.licenseAction);
        actionCenter.registerShortcut(actionCenter.showAbout);
        actionCenter.registerShortcut(actionCenter.openLogfile);
        actionCenter.registerShortcut(actionCenter.printAction);

        // the selection move actions are also registered with the view module's keyboard manager
        actionCenter.mainModule.getViewModule().getViewportFunctionManager().getKeyboardManager().add(actionCenter.moveSelectionUpAction);
        actionCenter.mainModule.getViewModule().getViewportFunctionManager().getKeyboardManager().add(actionCenter.moveSelectionDownAction);


        // The resource browser starts hidden.
        showResourceBrowser(false);
        // Only called for its effect; the returned editor is not kept here.
        getDataSetEditor();
        dataSetPopup = new DataSetPopup(this.mainModule.getApplication());
        // The event is fired only after this instance is registered with the EventManager, the
        // client's data set listeners and the viewport.
        EventManager.addListener(this);
        this.mainModule.getViewModule().getOrbitClient().addDataSetListener(this);
        this.mainModule.getViewModule().getViewport().addListener(this);
        EventManager.fireEvent(this, 1, null);

        initLibrary();

        // Registered last, after the library is initialized.
        getDesktop().getSliceViewManager().addSliceViewExport(this);
    }



    /**
     * Adds to the desktop's viewport function manager captured in initialize, so it must not be
     * called before initialize.
     */
    private void registerShortcut(ToolAction action){
        this.viewportFunctionManager.getKeyboardManager().add(action);
    }

    private void showAboutWindow() {
        if (aboutWindow == null) {
            // If the AboutWindow constructor throws, aboutWindow stays null and the next call
            // retries. If a later step throws, the field is already set, so later calls skip the
            // whole setup.
            try {
                aboutWindow = new AboutWindow(mainModule.getFrame());
                // Three candidate image names are handed to the splash panel.
                String[] ss = {"splash.jpg", "splash.gif", "splash.png"};
                aboutWindow.getAbout().addTab(Settings.getLanguage("torvibex.about.title", "About"), new SplashImagesPanel(ss));
                aboutWindow.getAbout().addTab(Settings.getLanguage("torvibex.about.info.title", "Info"), new InfoPanel());
                // Fixed 800 by 600 size, set before centering so the centering uses the final
                // size.
                aboutWindow.getWindow().setSize(800, 600);
                Components.centerOn(mainModule.getFrame(), aboutWindow.getWindow().getWindow());
            } catch (RuntimeException ev) {
                Message.printError("ActionCenter", ev, "Error while loading splash screen image.");
            }
        }
    }

    /**
     * Returns the shared preferences window and builds it on first use. centerOnScreen requests a
     * one-time centering on the main frame.
     */
    public final PreferencesWindow getPreferencesWindow(boolean centerOnScreen) {
        // The window is built once and reused; the snap, application and construction preferences
        // it receives are taken only at that first build.
        if (preferencesWindow == null) {
            final ActionCenter actionCenter = this;
            UIFDesktop desktop = getDesktop();
            // The 2D manager must hold a ConstructionFunctionGroup under this name when the window
            // is first built, since its preferences are read below; any other type fails the cast.
            ConstructionFunctionGroup constructionFunctionGroup = (ConstructionFunctionGroup) desktop.getViewportFunctionManager2D().findFunctionGroup("ConstructionFunctionGroup");

            actionCenter.preferencesWindow = new PreferencesWindow(desktop, actionCenter.preferencesAction,
                    desktop.getViewportFunctionManager2D().getSnapManager().getPreferences(),
                    actionCenter.getPreferences(),
                    constructionFunctionGroup.getPreferences(),
                    actionCenter.mainModule.getFrame());
        }
        // Centering happens at most once per initialize. A call with centerOnScreen false neither
        // centers nor sets the flag, so a later call with true still centers the window.
        if (centerOnScreen && !isActive) {
            isActive = true;
            preferencesWindow.centerOnWindow(this.mainModule.getFrame());
        }
        return preferencesWindow;
    }

    public final UIFPreferenceManager getPreferences() {
        return mainModule.getPreferences();
    }

    /**
     * Creates the preferences window without centering it, so a later centered request still
     * centers it.
     */
    public final JPopupMenu getPreferencesPopupMenu() {
        return getPreferencesWindow(false).getPopupMenu();
    }

    /**
     * Like getPreferencesPopupMenu, this may build the preferences window first, without centering
     * it.
     */
    public final void setFontPreferencesPopupMenu(JPopupMenu menu) {
        getPreferencesWindow(false).setFontPopupMenu(menu);
    }

    /**
     * Shows the point cloud layer panel for the given data set.
     */
    private void showPointCloudPanel(I_DataSet dataSet) {
        // With no data set the call does nothing and no panel is created or shown.
        if (dataSet == null) {
            return;
        }


        String dataSetName = dataSet.getDataSetName();
        // A single point cloud panel is kept. Later requests retarget it by data set name instead
        // of creating a new panel.
        if (pointCloudLayerControlPanel == null) {
            pointCloudLayerControlPanel = PointCloudLayerControlPanel.createForDataSet(dataSetName, this, mainModule.getFrame());
        } else {
            pointCloudLayerControlPanel.switchToDataSet(dataSetName);
        }
        pointCloudLayerControlPanel.setVisible(true);
    }

    private void showTinPanel(I_DataSet dataSet) {
        if (dataSet == null) {
            return;
        }

        // The data set is checked only for null. The same TinPanel is reused whatever data set is
        // passed.
        if (tinPanel == null) {
            tinPanel = new TinPanel(getDesktop());
        }
        tinPanel.setVisible(true);
    }

    private void showDataSetPropertiesWindow() {
        // All setup, including the initial selection and the centering, runs only on the first
        // call. Later calls change nothing, so the selection is not refreshed here.
        if (dataSetPropertiesView == null) {
            UIFDesktop desktop = this.getDesktop();
            dataSetPropertiesView = new DataSetPropertiesView(desktop, new DataSetPropertiesModus(UserLevel.getUserLevel()));
            dataSetPropertiesView.addListener(this);
            componentWindow2 = new ComponentWindow(dataSetPropertiesView, "");
            if (this.dataSetEditor == null) {
                dataSetEditor = getDataSetEditor();
            }

            dataSetPropertiesView.setParentWindow(componentWindow2.getWindow());
            dataSetPropertiesView.setSelection(getSelectedDataSet());
            Components.centerOn(mainModule.getFrame(), componentWindow2.getWindow());
        }
    }

    public final JPopupMenu getAssetsPopupMenu() {
        return this.mainModule.getMainPanel().getWizardTree().getPopupMenu();
    }

    public final void setFontAndEnabledAssetsPopupMenu(JPopupMenu popupMenu) {
        this.mainModule.getMainPanel().getWizardTree().setFontAndEnabledPopupMenu(popupMenu);
    }

    public final String getViewportMode() {
        return mainModule.getMainPanel().getViewportMode();
    }

    /**
     * Returns the shared object finder; results go to the "FindResults" list.
     */
    public final ObjectFinder getObjectFinder() {
        // The finder and its window are created together on the first call. Every later call
        // returns the same finder without repositioning the window.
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
     * Builds the query builder window once; later calls do nothing.
     */
    public final void createQueryBuilder() {
        if (queryBuilderWindow == null) {
            UIFDesktop desktop = this.getDesktop();

            // This builds its own "QueryResults" list and its own ObjectFinder; it does not share
            // the finder that getObjectFinder creates.
            final ObjectList objectList = ObjectList.forDesktop("QueryResults", desktop
                    , null, null);
            ObjectFinder objectFinder = new ObjectFinder(objectList
                    , this.mainModule.getApplication()
                    , desktop.getSelectedObjectList());
            queryBuilderWindow = new QueryBuilderWindow(this.mainModule.getFrame()
                    , this.mainModule.getViewModule().getOrbitClient()
                    , objectFinder);
            // Only the preferred size is set, 450 by 600 pixels; the window is centered on the
            // main frame but not shown here.
            queryBuilderWindow.getWindow().setPreferredSize(new Dimension(450, 600));

            Components.centerOn(this.mainModule.getFrame(), queryBuilderWindow.getWindow());
        }
    }

    public final void createExtractAreaModule() {
        // Created once per instance; repeated calls keep the existing starter.
        if (this.extractAreaModuleStarter == null) {
            this.extractAreaModuleStarter = new ModuleStarter(this.mainModule.getApplication());
        }
    }





}
