package com.torvibex.app.torvibex.application;

import com.torvibex.app.torvibex.sidebar.ToolsOtherContext;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.orbitx.uif.viewer.clip.SliceView;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;

/**
 * Central handler for tool actions and for layer, data set, viewport, editor, undo, button and
 * slice view callbacks. It holds the tool actions and exposes them through getters.
 */
public final class ActionCenter implements ToolsOtherContext, EventManager.Listener, LayerUseContext,
        I_DataSetListener, ViewportListener, DataSetEditor.Holder, UndoManager.Listener, DataSetPropertiesView.Listener,
        ButtonWindow.ButtonListener, ISliceViewExport, ToolAction.Listener {

    private MainModule mainModule;
    private ViewportFunctionManager viewportFunctionManager;
    private ToolAction primaryAction;
    private ToolAction secondaryAction;
    private ToolAction tertiaryAction;
    private ToolAction mapMode2dAction;
    private ToolAction mapMode3dAction;
    private ToolAction mapModeGlAction;
    private ToolAction mapModePrintAction;
    private ToolAction dataSetListHide;
    private ToolAction dataSetListShow;
    private ToolAction fullScreenMapCanvasAction;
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
    private ToolAction zoomToDataSetExtentAction;

    /**
     * Some getter names differ from their fields. For example, the cloud upload startup info is
     * importUploadAction and the create buffer getter returns contentEditAction.
     */
    public final ToolAction getShowCloudUploadStartupInfo() {
        return importUploadAction;
    }

    public final ToolAction getShowProductsStartupInfo() {
        return importLocalAction;
    }

    public final ToolAction getShowLicenseAgreement() {
        return showEulaAction;
    }

    public final ToolAction getShowLicenseLegal() {
        return licenseAction;
    }

    public final ToolAction getShowAbout() {
        return showAbout;
    }

    public final ToolAction getOpenLogfile() {
        return openLogfile;
    }

    public final ToolAction getShowConvert() {
        return convertToolAction;
    }

    public final ToolAction getShowOptimize() {
        return optimizeTool;
    }

    public final ToolAction getShowGeoreference() {
        return georeferencePointCloudTool;
    }

    public final ToolAction getShowCreateBuffer() {
        return contentEditAction;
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
        return zoomToDataSetExtentAction;
    }

    // <editor-fold defaultstate="collapsed" desc="Point Cloud Legend Actions">

    public final void changedLayer(Layer sender) {
        // Each guard returns silently. A legend is rebuilt only when the panel exists, a data set
        // is selected, the panel dialog is visible and the data set is a point cloud.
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
            // The legend is written to a file beside the data set, named by replacing the data set
            // name's extension with "olg" (for example "scan.las" becomes "scan.olg"). The file is
            // written before the data set takes the legend, so a write failure jumps to the catch
            // and leaves the data set's legend unchanged.
            LegendStore.writeLegend(
                    Files.replaceExtension(dataSet.getDataSetName(), "olg"),
                    "Point Cloud Legend", legend, false);
            dataSet.setLegend(legend);
            // The main viewport and the slice viewers are re-rendered so both show the new legend.
            getDesktop().getViewportComponent().render(true);
            getDesktop().getSliceViewManager().renderSliceViewers();
        } catch (Exception ex) {
            Message.printError("ActionCenter", ex, "Error while changing legend");
        }
    }

    public final void showPointCloudLegendEditor() {
        // The selected data set may be null and is passed on unchanged.
        final I_DataSet dataSet = getSelectedDataSet();
        openPointCloudLegendEditor(dataSet);
    }

    public final void showTinDemLegendEditor() {
        final I_DataSet dataSet = getSelectedDataSet();
        openTinDemLegendEditor(dataSet);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Point Cloud Export-Actions">
    private PointCloudLayerControlPanel pointCloudLayerControlPanel;

    private void convertPointCloud(
            final I_DataSet dataSet,
            final SpatialBox box,
            final String filePath) {

        // The tools panel is made visible if it was hidden. It is never hidden again here, so
        // after a conversion it stays visible.
        boolean showTools = mainModule.getVisibilitySettings().getVisibility("torvibex_tools");

        if (!showTools) {
            mainModule.getVisibilitySettings().setVisibility("torvibex_tools", true);
        }

        // The convert tool is selected before its inputs are set, and navigation happens last.
        // Exactly one of box and filePath is null, depending on the caller: a file conversion has
        // no box, and a box export has no file path.
        getToolsOther().setItem(convertToolAction);
        getToolsOther().setConvertPointCloudDataSet(dataSet, box, filePath);

        navigateToTools();
    }

    /**
     * Converts the point cloud data set found by name in the data set list. A null name or file
     * name, an unknown data set name or an item without a data set returns silently.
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

            // A null box means the whole file selection is converted rather than a spatial clip.
            convertPointCloud(dataSet, null, fileName);
        } catch (Exception ex) {
            Message.printError("ActionCenter", ex, "Error while convert selection file.");
        }
    }

    private void exportSpatialBox(
            final SpatialBox box) {

        if (box == null) {
            return;
        }

        try {
            // The exported data set is the first point cloud in the data set list, not the
            // selected one. With no point cloud loaded, nothing happens.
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

        // Only box clips can be exported; any other clip shape returns without exporting or
        // logging. The double cast through Object is kept together with this instanceof check, so
        // change both at once.
        if (!((Object) clip instanceof ViewClipBox)) {
            return;
        }

        ViewClipBox clipBox = (ViewClipBox) (Object) clip;
        exportSpatialBox(clipBox.getBox());
    }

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
        // GL is checked before 3D, so a desktop reporting both opens the GL tools; 2D is the
        // fallback.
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
