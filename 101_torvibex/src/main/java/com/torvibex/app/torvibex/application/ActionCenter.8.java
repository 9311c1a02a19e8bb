package com.torvibex.app.torvibex.application;
import com.torvibex.app.torvibex.sidebar.ToolsOtherContext;
import com.torvibex.app.torvibex.tool.clipextract.ModuleStarter;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesMainPanel;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.querybuilder.QueryBuilderWindow;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.MoveToCoordinatePanel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

/**
 * Central holder of the application's tool actions and of its listener callbacks.
 */
public final class ActionCenter implements ToolsOtherContext, EventManager.Listener, LayerUseContext, I_DataSetListener, ViewportListener, DataSetEditor.Holder, UndoManager.Listener, DataSetPropertiesView.Listener, ButtonWindow.ButtonListener, ISliceViewExport,
        ToolAction.Listener {

    // main module of the application
    private MainModule mainModule;

    /**
     * This manager is used by processEvent to switch to the pan function when event id 1 arrives.
     */
    private ViewportFunctionManager viewportFunctionManager;

    // The main viewport function group
    private StandardFunctionGroup standardFunctionGroup;

    // FILE Actions
    private ToolAction selectionTool, logoffAction, measureTool, loadPositionsAction, dataSetCountAction, editTool, dataSetOpenAction, dataSetCloseAction, closeWorkspace, exportTool, dataSetRemoveAction;

    // EDIT Actions
    private ToolAction panTool, printAction, printSeriesAction, advancedToolsAction, preferencesAction, showStartUpConfiguration;
    private ToolAction identifyTool, findObjectsAction;
    private ToolAction magnifyAction, rotateTool;

    // DATASET Actions
    private ToolAction addResource, createAssetResourceAction, createGenericVectorDatabaseAction, createGenericVectorFileAction, createMappingResourceAction, connectGenericWebFileAction, connectGenericVectorDatabaseAction, addMappingResourcesAction,
            datasetPropertiesAction, datasetLabelsAction, datasetChartsAction, datasetLegendAction, datasetInspectAction, datasetMetadataAction, datasetTableViewAction, datasetStructureAction, importGeocodeAction, newSymbolDatasetAction;


    // VIEW Actions
    private ToolAction showAnnotationToolBar, showCircleToolBar, showConstructionToolBar, showEditToolBar, showFenceToolBar, enterOrigin, enterScale, defineDataSetCRS, refresh, panLeft, panRight, panUp, panDown, backgroundColor, openMap2DHere, openMap3DHere, openMapGLHere;
    private ToolAction openGoogleMaps, openOpenStreetMap, openGoogleEarth, openGoogleEarthPro;

    // Close Actions
    private ToolAction catalogAddAction, catalogRemoveAction, catalogRefreshAction, catalogOpenAction;

    // DataSet Actions
    private ToolAction saveDataSet, meshToolAction, exportDataSet, exportThemeAction, dataSetSaveAsAction, closeAllDataSets, rasterToolAction, showInOverviewAction, rasterExportAction, soloSafeAction, legendAddAction, legendRemoveAction, mappingAction, applyChangesAction, convertDatasetCrsAction, setDataSetQuery, addDatasetToCatalogAction, openAssetInventoryThemeAction, importAsAssetAction, insertToAssetAction;
    private ToolAction setAllLegendDisplaysVisible, hideAllLegendDisplaysAction, setAllDataSetsVisible, setAllDataSetsInvisible;
    private ToolAction addDataSetListView, listViewAction, renameDataSetListView, moveDatasetFirst, moveDatasetLast, moveDatasetUp, moveDatasetDown;

    // Selection Function Actions
    private ToolAction activatePan;

    // Measure and Library Actions
    private ToolAction helpContentsAction, aboutAction;

    // Sidebar and ConfigHUD
    private ToolAction showTools, extensionsToolbarAction, manageToolbarAction, extractToolbarAction, queryToolbarAction, inspectorToolbarAction, configureDatasetListAction, autoFoldingAction;

    // Map Overlays
    private ToolAction showMapOverlays;

    // Status Bar
    private ToolAction toggleStatusbar;

    // Viewing
    private ToolAction showViewing;

    // Help, License and Website
    private ToolAction showLocalHelp, clientAction, openFrontPageAction, logAction;


    // other fields
    private MoveToCoordinatePanel coordinatePanel;
    /**
     * This window hosts coordinatePanel. buttonPressed recognises its presses by comparing the
     * window's content by identity.
     */
    private ComponentWindow componentWindow;
    private DataSetPropertiesView dataSetPropertiesView;
    /**
     * This window holds the dataset properties view. Both the metadata and the structure methods
     * show this same window.
     */
    private ComponentWindow componentWindow2;

    /**
     * This field is returned by getQueryBuilder, which calls createQueryBuilder first.
     */
    private QueryBuilderWindow queryBuilderWindow;

    /**
     * This field is returned by getExtractAreaModule, which calls createExtractAreaModule first.
     */
    private ModuleStarter extractAreaModuleStarter;



    public final void showDataSetMetadataWindow() {

        // The busy cursor is set before any lookup, so every exit from this method has to clear
        // it. The early return clears it before the error dialog opens, so the dialog does not
        // show a busy cursor.
        CursorManager.setBusyCursor();

        // try to update the selected dataSet
        updateSelectedDataSet();

        // The selection is read again after updateSelectedDataSet, so a null here means no usable
        // dataset is selected even after the refresh. The dialog texts come from Settings, and the
        // English strings are only the fallbacks when no translation exists.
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

    public final void showDataSetStructureWindow(boolean showStructurePanel, boolean openAllModelsInTree) {

        // Same busy-cursor rule as showDataSetMetadataWindow: both the early return and the normal
        // end must clear it.
        CursorManager.setBusyCursor();

        // try to update the selected dataSet
        updateSelectedDataSet();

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
        DataSetList dataSetList = getDesktop().getDataSetList();

        for (int i = 0; i < dataSetList.size(); i++) {
            // Each item has its own try block, so an exception on one dataset is logged and the
            // loop goes on with the next one. A single bad item does not leave the rest unchanged.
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
        DataSetList dataSetList = getDesktop().getDataSetList();

        // Each dataset is handled inside its own try block. A failure is logged and does not stop
        // the others from getting the new visibility. An empty list simply does nothing.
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

        // Only event id 1 is handled here. Every other id is silently ignored. The pan function is
        // taken from the desktop's standard function group, but it is activated through the
        // viewportFunctionManager field.
        switch (eventId) {

            case 1:
                viewportFunctionManager.setActiveFunction(getDesktop().getStandardFunctionGroup().getPanFunction());
                break;

            default:
                break;

        }
    }

    public final void openedDataSet(I_DataSet dataSet) {

        // if the dataset is a point cloud dataset, then check the clip value distance
        if (ResourceUtils.isPointCloudDataSet(dataSet)) {
            try {
                PointCloudStyle.checkClipDistance(dataSet, dataSet.getLegend());
            } catch (Exception e) {
                // A failed clip check is only logged. The dataset stays open, and update() below
                // still runs.
                Message.printError("ActionCenter",e,"Error while check the distance of the point cloud dataset.");

            }
        }

        update();
    }

    /**
     * Closing and copying need no reaction here. Only opening, closing and changing a dataset
     * trigger an update.
     */
    public final void closingDataSet(I_DataSet dataSet) {

    }

    public final void closedDataSet(String dataSetName) {
        update();
    }

    public final void copiedDataSet(I_DataSet original, I_DataSet copy) {

    }

    public final void changedDataSet(I_DataSet dataSet) {
        // The save action follows the currently selected dataset, not the dataset passed in. A
        // change to an unselected dataset therefore re-evaluates the selected one. Nothing happens
        // while there is no selection or before the save action exists.
        I_DataSet selected = getSelectedDataSet();
        if (selected != null && saveDataSet != null) {
            saveDataSet.setEnabled(selected.hasChanged());
        }
    }


    /**
     * Triggers an update after the changes of the undo manager were modified.
     *
     * @param undoManager the undo manager
     */
    public final void modifiedChanges(UndoManager undoManager) {
        // Every undo manager notification, whether modified, undone or redone, goes through the
        // same update(), so the action states are recomputed the same way in all three cases.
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
     * Only the coordinate window is handled; the content is compared by identity. Presses from any
     * other ButtonWindow fall through, and false is returned for every press.
     */
    public final boolean buttonPressed(ButtonWindow content, int buttonId) {
        if (content == componentWindow.getContent()) {
            // ok clicked
            if (buttonId == 0) {
                Coordinate viewportCoordinate = coordinatePanel.getViewportCoordinate();

                // move ViewPort position
                I_Viewport viewport = mainModule.getViewModule().getViewportComponent().getViewport();
                // Only the centre point is replaced. Scale and orientation are carried over from
                // the current definition. The definition is set back on the viewport afterwards so
                // the viewport applies the change.
                ViewDefinition currentViewDefinition = viewport.getViewDefinition();
                currentViewDefinition.setPointSystemArea(viewportCoordinate.getX(), viewportCoordinate.getY(), currentViewDefinition.getScale(), currentViewDefinition.getOrientation());
                viewport.setViewDefinition(currentViewDefinition);
            }
            // The window is hidden after OK as well as after any other button of this window.
            componentWindow.getWindow().setVisible(false);
        }
        return false;
    }


    public final QueryBuilderWindow getQueryBuilder() {
        // createQueryBuilder runs on every request, before the field is returned.
        createQueryBuilder();
        return queryBuilderWindow;
    }

    public final ModuleStarter getExtractAreaModule() {
        // createExtractAreaModule runs on every request, before the field is returned.
        createExtractAreaModule();
        return extractAreaModuleStarter;
    }

    /**
     * Both render hooks are empty. Rendering does not change any state of this class.
     */
    public final void viewportPostRender(I_Viewport viewport) {
    }

    public final void viewportPreRender(I_Viewport viewport) {

    }

    public final ToolAction getExit() {
        return selectionTool;
    }

    public final ToolAction getLogout() {
        return logoffAction;
    }

    public final ToolAction getSaveWindowPositions() {
        return measureTool;
    }

    public final ToolAction getLoadWindowPositions() {
        return loadPositionsAction;
    }

    public final ToolAction getNewWorkspace() {
        return dataSetCountAction;
    }

    public final ToolAction getOpenWorkspace() {
        return editTool;
    }

    public final ToolAction getSaveWorkspace() {
        return dataSetOpenAction;
    }

    public final ToolAction getSaveWorkspaceAs() {
        return dataSetCloseAction;
    }

    public final ToolAction getCloseWorkspace() {
        return closeWorkspace;
    }

    public final ToolAction getOpenOCR() {
        return exportTool;
    }

    public final ToolAction getSaveAsOCR() {
        return dataSetRemoveAction;
    }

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
        return advancedToolsAction;
    }

    public final ToolAction getShowPreferences() {
        return preferencesAction;
    }

    public final ToolAction getShowStartUpConfiguration() {
        return showStartUpConfiguration;
    }

    public final ToolAction getShowMapOverview() {
        // Always returns null, so callers must handle the case where this entry has no action.
        return null;
    }

    public final ToolAction getShowMapMagnify() {
        return magnifyAction;
    }

    public final ToolAction getToggleDataSetList() {
        return rotateTool;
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
        return catalogAddAction;
    }

    public final ToolAction getCloseMappingResource() {
        return catalogRemoveAction;
    }

    public final ToolAction getCloseTheme() {
        return catalogRefreshAction;
    }

    public final ToolAction getCloseAssetResource() {
        return catalogOpenAction;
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
        return meshToolAction;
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
        return dataSetSaveAsAction;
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
        return rasterToolAction;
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
        return rasterExportAction;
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
        return legendAddAction;
    }

    /**
     * Return the legendRemoveAction
     *
     * @return the legendRemoveAction
     */
    public final ToolAction getSetAsSmallest() {
        return legendRemoveAction;
    }

    /**
     * Return the mappingAction
     *
     * @return the mappingAction
     */
    public final ToolAction getRemoveScaleLimits() {
        return mappingAction;
    }


    /**
     * Return the applyChangesAction
     *
     * @return the applyChangesAction
     */
    public final ToolAction getConvertToViewCRS() {
        return applyChangesAction;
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
        return listViewAction;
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

        // The GL check comes first, so GL mode wins if the desktop reports both GL and 3D.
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
            // In 2D mode the select function's own action is run instead of setting it directly on
            // a manager. This uses the standardFunctionGroup field, not the desktop's group.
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

        // This follows the same mode order as doActivateSelect: GL first, then 3D, and 2D
        // otherwise.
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
            // In 2D mode the group is taken from the desktop on each call, not from the
            // standardFunctionGroup field. The pan action is then run through its own action.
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
        return this.helpContentsAction;
    }

    /**
     * Return the show library
     *
     * @return the show library
     */
    public final ToolAction getShowLibrary() {
        return this.aboutAction;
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

    public final ToolAction getToggleMagnify() {
        // Always returns null, so callers must handle the case where there is no magnify toggle
        // action.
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
        return this.clientAction;
    }

    public final ToolAction getShowWebsiteFrontpage() {
        return this.openFrontPageAction;
    }

    public final ToolAction getShowWebsiteHelp() {
        return this.logAction;
    }


}
