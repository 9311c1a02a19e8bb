package com.torvibex.orbitx.interactive.path3D;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.fence.DrawFenceOn2DMap;
import com.torvibex.orbitx.interactive.path3D.fence.DrawFenceOn3DMap;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.publics.IFenceListener;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Panel to set a fence (an area that limits a process): draw it on the 2D map or a 3D viewer,
 * take the area selected on a map, import it from a file, add the selected area, the first area
 * of the active dataset or the fence drawn with the fence tools, or clear it. The fence is kept
 * as a dataset in the fence directory; the listener is told when it changes.
 */
public final class FenceComponent implements ActionListener, ObjectListListener, I_ViewportOverlay {

    private final ControlManager controlManager;
    private final RangeOfInterestComponent rangeOfInterest;
    private final String dialogTitle;
    private I_OrbitClient orbitClient;
    private final JPanel mainPanel;

    private boolean draw2DVisible;
    private boolean draw3DVisible;
    private boolean select2DVisible;
    private boolean select3DVisible;
    private boolean importVisible;
    private boolean addSelectionVisible;
    private boolean addDatasetVisible;
    private boolean clearVisible;

    private final JToggleButton toggleDrawOn2DMap;
    private final JToggleButton toggleDrawOn3DMap;
    private final JToggleButton toggleSelectOn2DMap;
    private final JToggleButton toggleSelectOn3DMap;
    private final JButton buttonImport;
    private final JButton buttonAddFence;
    private final JButton buttonAddSelection;
    private final JButton buttonAddDataset;
    private final JButton buttonClear;

    private String textDrawOn2DMap;
    private String textStopDrawOn2DMap;
    private String textDrawOn3DMap;
    private String textStopDrawOn3DMap;

    private DrawFenceOn2DMap drawOn2DMapTool;
    private DrawFenceOn3DMap drawOn3DMapTool;

    private File fenceDirectory;
    private String fenceFileName;
    private File pointCloudFile;
    private DataSet pointCloudDataSet;
    private double extraZValue;
    private String suffixName;
    private IFenceListener fenceListener;
    private boolean enabled;
    private boolean showFenceDataSetInDataSetList;
    private boolean showFenceAsOverlay;

    /**
     * Create a fence component whose add buttons follow the reference option of a range of
     * interest: drawing on the 2D and 3D map and Clear are offered.
     * @param application the application
     * @param rangeOfInterest range of interest (may be null)
     * @param title title of the messages
     */
    public FenceComponent(Application application, RangeOfInterestComponent rangeOfInterest, String title) {
        this(application, rangeOfInterest, title, true, true, false, false, false, false, false, true);
    }

    /**
     * Create a fence component without range of interest.
     * @param application the application
     * @param title title of the messages
     * @param draw2DVisible show drawing on the 2D map
     * @param draw3DVisible show drawing on the 3D map
     * @param select2DVisible show taking the area selected on the 2D map
     * @param select3DVisible show taking the area selected on the 3D map
     * @param importVisible show importing from a file
     * @param addSelectionVisible show adding the selected area
     * @param addDatasetVisible show adding the first area of the active dataset
     * @param clearVisible show Clear
     */
    public FenceComponent(Application application, String title, boolean draw2DVisible, boolean draw3DVisible,
                          boolean select2DVisible, boolean select3DVisible, boolean importVisible,
                          boolean addSelectionVisible, boolean addDatasetVisible, boolean clearVisible) {
        this(application, null, title, draw2DVisible, draw3DVisible, select2DVisible, select3DVisible,
                importVisible, addSelectionVisible, addDatasetVisible, clearVisible);
    }

    private FenceComponent(Application application, RangeOfInterestComponent rangeOfInterest, String title,
                           boolean draw2DVisible, boolean draw3DVisible, boolean select2DVisible,
                           boolean select3DVisible, boolean importVisible, boolean addSelectionVisible,
                           boolean addDatasetVisible, boolean clearVisible) {
        this.rangeOfInterest = rangeOfInterest;
        this.dialogTitle = title;
        this.draw2DVisible = draw2DVisible;
        this.draw3DVisible = draw3DVisible;
        this.select2DVisible = select2DVisible;
        this.select3DVisible = select3DVisible;
        this.importVisible = importVisible;
        this.addSelectionVisible = addSelectionVisible;
        this.addDatasetVisible = addDatasetVisible;
        this.clearVisible = clearVisible;
        this.enabled = true;
        this.showFenceDataSetInDataSetList = true;

        /* Private client for the point cloud and for fences kept out of the dataset list. */
        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        } catch (Exception ex) {
            Message.printError("FenceComponent", ex, "Error while open orbit client");
        }

        controlManager = new ControlManager(application, null, this);

        textDrawOn2DMap = Settings.getLanguage("interactive.path3d.togglebutton.draw.2d.map", "Map 2D");
        textStopDrawOn2DMap = Settings.getLanguage("interactive.path3d.togglebutton.stop.draw.2d.map", "Stop");
        textDrawOn3DMap = Settings.getLanguage("interactive.path3d.togglebutton.draw.3d.map", "Map 3D");
        textStopDrawOn3DMap = Settings.getLanguage("interactive.path3d.togglebutton.stop.draw.3d.map", "Stop");
        if (rangeOfInterest != null) {
            textDrawOn2DMap = OrbitNaming.getStartText();
            textDrawOn3DMap = OrbitNaming.getStartText();
        }
        toggleDrawOn2DMap = createToggle(textDrawOn2DMap);
        toggleDrawOn3DMap = createToggle(textDrawOn3DMap);
        toggleSelectOn2DMap = createToggle(Settings.getLanguage("interactive.path3d.togglebutton.select.2d.object", "Objects (2D)"));
        toggleSelectOn3DMap = createToggle(Settings.getLanguage("interactive.path3d.togglebutton.select.3d.object", "Objects (3D)"));
        buttonImport = createButton(OrbitNaming.getTextImport(), Settings.getLanguage("interactive.path3d.button.import.fence.tooltip", "Import the fence from an area dataset on disk"));
        buttonAddFence = createButton(OrbitNaming.getTextAdd(), Settings.getLanguage("interactive.path3d.button.add_fence.tooltip", "Add the fence drawn with the fence tools"));
        buttonAddSelection = createButton(OrbitNaming.getTextAdd(), Settings.getLanguage("interactive.path3d.button.add_selection.area.tooltip", "Add selected object from area dataset"));
        buttonAddDataset = createButton(OrbitNaming.getTextAdd(), Settings.getLanguage("interactive.path3d.button.add_dataset.area.tooltip", "Add first object from selected area dataset in Dataset List"));
        buttonClear = createButton(OrbitNaming.getTextClear(), Settings.getLanguage("interactive.path3d.button.clear.fence.tooltip", "Clear the fence"));

        mainPanel = OrbitComponents.createPanel(new HorizontalLayout());

        try {
            drawOn2DMapTool = new DrawFenceOn2DMap(controlManager);
            drawOn3DMapTool = new DrawFenceOn3DMap(controlManager);
        } catch (Exception ex) {
            Message.printError("FenceComponent", ex, "Error while create the drawing tools");
        }
        controlManager.getObjectList().addListener(this);
        rebuildToolbar();
    }

    private JToggleButton createToggle(String text) {
        JToggleButton button = OrbitComponents.createToggleButton(text);
        button.addActionListener(this);
        return button;
    }

    private JButton createButton(String text, String toolTip) {
        JButton button = OrbitComponents.createButton(text);
        button.setToolTipText(toolTip);
        button.addActionListener(this);
        return button;
    }

    /** Get the panel. */
    public JComponent getComponent() {
        return mainPanel;
    }

    /** Rebuild the panel, stop the drawing and update the buttons. */
    public void updateComponent() {
        clearPanel();
    }

    /**
     * Show the buttons of a reference option: drawing, adding the selection or adding the active
     * dataset. The toggles are cleared and the drawing stopped.
     */
    public void refreshComponent(boolean draw, boolean addSelection, boolean addDataset) {
        draw2DVisible = draw;
        draw3DVisible = draw;
        select2DVisible = false;
        select3DVisible = false;
        importVisible = false;
        addSelectionVisible = addSelection;
        addDatasetVisible = addDataset;
        clearPanel();
    }

    /** Stop the tools, clear the toggles and rebuild the panel. */
    public void clearPanel() {
        if (drawOn2DMapTool != null && drawOn2DMapTool.isActivated()) {
            controlManager.setPanFunction();
        }
        if (drawOn3DMapTool != null && drawOn3DMapTool.isDrawing()) {
            drawOn3DMapTool.stop();
        }
        clearAllToggleButtons(true, true, true, true);
        setToggleButtonDrawOn2DMap();
        setToggleButtonDrawOn3DMap();
        rebuildToolbar();
    }

    private void rebuildToolbar() {
        mainPanel.removeAll();
        boolean view3D = controlManager.isView3D();
        boolean draw = rangeOfInterest == null || RangeOfInterest.isReferenceOptionDraw(rangeOfInterest.getReferenceOption());
        boolean selection = rangeOfInterest == null ? addSelectionVisible
                : RangeOfInterest.isReferenceOptionAddSelection(rangeOfInterest.getReferenceOption());
        boolean dataset = rangeOfInterest == null ? addDatasetVisible
                : RangeOfInterest.isReferenceOptionAddActive(rangeOfInterest.getReferenceOption());
        int margin = 0;
        if (draw && draw2DVisible && !view3D) {
            mainPanel.add(toggleDrawOn2DMap, HorizontalLayout.place(margin));
            mainPanel.add(buttonAddFence, HorizontalLayout.place(5));
            margin = 5;
        }
        if (draw && draw3DVisible && view3D) {
            mainPanel.add(toggleDrawOn3DMap, HorizontalLayout.place(margin));
            margin = 5;
        }
        if (select2DVisible && !view3D) {
            mainPanel.add(toggleSelectOn2DMap, HorizontalLayout.place(margin));
            margin = 5;
        }
        if (select3DVisible && view3D) {
            mainPanel.add(toggleSelectOn3DMap, HorizontalLayout.place(margin));
            margin = 5;
        }
        if (importVisible) {
            mainPanel.add(buttonImport, HorizontalLayout.place(margin));
            margin = 5;
        }
        if (selection) {
            mainPanel.add(buttonAddSelection, HorizontalLayout.place(margin));
            margin = 5;
        }
        if (dataset) {
            mainPanel.add(buttonAddDataset, HorizontalLayout.place(margin));
            margin = 5;
        }
        if (clearVisible) {
            mainPanel.add(buttonClear, HorizontalLayout.place(margin));
        }
        updateButtonsEnabled();
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /** Enable or disable the buttons (they stay disabled without a fence directory). */
    public void enabledComponents(boolean enabled) {
        this.enabled = enabled;
        updateButtonsEnabled();
    }

    private void updateButtonsEnabled() {
        boolean on = enabled && fenceDirectory != null && fenceDirectory.exists();
        AbstractButton[] buttons = {toggleDrawOn2DMap, toggleDrawOn3DMap, toggleSelectOn2DMap, toggleSelectOn3DMap,
                buttonImport, buttonAddSelection, buttonAddDataset};
        for (AbstractButton button : buttons) {
            button.setEnabled(on);
        }
        enabledAddFenceButton();
        File fenceFile = FenceController.getFenceFile(fenceDirectory, fenceFileName);
        buttonClear.setEnabled(on && fenceFile != null && fenceFile.exists());
    }

    /** Enable the button that adds the fence drawn with the fence tools when there is one. */
    public void enabledAddFenceButton() {
        boolean on = enabled && fenceDirectory != null && fenceDirectory.exists();
        buttonAddFence.setEnabled(on && controlManager.getFenceController().getFencePath() != null);
    }

    /** Clear the given toggle buttons (draw 2D, draw 3D, select 2D, select 3D). */
    public void clearAllToggleButtons(boolean draw2D, boolean draw3D, boolean select2D, boolean select3D) {
        if (draw2D) {
            toggleDrawOn2DMap.setSelected(false);
        }
        if (draw3D) {
            toggleDrawOn3DMap.setSelected(false);
        }
        if (select2D) {
            toggleSelectOn2DMap.setSelected(false);
        }
        if (select3D) {
            toggleSelectOn3DMap.setSelected(false);
        }
    }

    /** Set the text of the draw-on-2D-map toggle from its state. */
    public void setToggleButtonDrawOn2DMap() {
        toggleDrawOn2DMap.setText(toggleDrawOn2DMap.isSelected() ? textStopDrawOn2DMap : textDrawOn2DMap);
    }

    /** Set the text of the draw-on-3D-map toggle from its state. */
    public void setToggleButtonDrawOn3DMap() {
        toggleDrawOn3DMap.setText(toggleDrawOn3DMap.isSelected() ? textStopDrawOn3DMap : textDrawOn3DMap);
    }

    /** Set the start and stop texts of the draw-on-2D-map toggle (null keeps a text). */
    public void setTextToggleButtonDrawOn2DMap(String textStart, String textStop) {
        if (textStart != null) {
            textDrawOn2DMap = textStart;
        }
        if (textStop != null) {
            textStopDrawOn2DMap = textStop;
        }
        setToggleButtonDrawOn2DMap();
    }

    /** Set the start and stop texts of the draw-on-3D-map toggle (null keeps a text). */
    public void setTextToggleButtonDrawOn3DMap(String textStart, String textStop) {
        if (textStart != null) {
            textDrawOn3DMap = textStart;
        }
        if (textStop != null) {
            textStopDrawOn3DMap = textStop;
        }
        setToggleButtonDrawOn3DMap();
    }

    /** Set the listener told when the fence changes (replaces the previous one). */
    public void addFenceListener(IFenceListener listener) {
        this.fenceListener = listener;
    }

    /**
     * Tell the listener that the fence changed, and update the buttons.
     * @param changed true when a new fence was set
     */
    public void informFenceListener(boolean changed) {
        if (fenceListener != null) {
            fenceListener.changedDataSet(this, getFenceDataSet(), changed);
        }
        updateButtonsEnabled();
        controlManager.getViewportComponent2D().render(false);
    }

    /**
     * Set the directory and file name of the fence and open the fence.
     * @param fenceDirectory directory (null for no fence)
     * @param fenceFileName file name (null for "fence.ovf")
     */
    public void setFenceDirectory(File fenceDirectory, String fenceFileName) {
        this.fenceDirectory = fenceDirectory;
        this.fenceFileName = fenceFileName;
        controlManager.getFenceController().setDataSetVisible(showFenceDataSetInDataSetList);
        controlManager.getFenceController().setDataSet();
        clearPanel();
    }

    /** Get the fence directory (may be null). */
    public File getFenceDirectory() {
        return fenceDirectory;
    }

    /** Get the fence file name (null for the default). */
    public String getFenceFileName() {
        return fenceFileName;
    }

    /** Get the fence dataset (null when there is no fence). */
    public I_DataSet getFenceDataSet() {
        return controlManager.getFenceController().getFenceDataSet();
    }

    /**
     * Get the client of the fence dataset: the one of the application when the fence is shown
     * in the dataset list, else a private one.
     */
    public I_OrbitClient getOrbitClient() {
        return showFenceDataSetInDataSetList ? controlManager.getOrbitClient() : orbitClient;
    }

    /** Show the fence dataset in the dataset list (default) or keep it out. */
    public void setShowFenceDataSetInDataSetList(boolean show) {
        this.showFenceDataSetInDataSetList = show;
        controlManager.getFenceController().setDataSetVisible(show);
    }

    /** Draw the fence as an overlay on the 2D map. */
    public void setShowFenceAsOverlay(boolean show) {
        if (show == showFenceAsOverlay) {
            return;
        }
        showFenceAsOverlay = show;
        if (show) {
            controlManager.getViewportComponent2D().addOverlay(this);
        } else {
            controlManager.getViewportComponent2D().removeOverlay(this);
        }
    }

    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> properties) {
        SPath fence = FenceController.getFence(getFenceDataSet());
        if (fence == null || !view.hasSystemArea()) {
            return;
        }
        try {
            String crs = getFenceDataSet().getDataSetDescription().getCRS();
            OverlayDrawUtils.draw2D(g, view, OverlayDrawUtils.getListDrawObjects(new CRSSpatialObject(crs, new SpatialArea(fence))),
                    OverlayDrawUtils.FENCE_COLOR, 2.0f, 1.0f);
        } catch (Exception e) {
            Message.printError("FenceComponent", e, "Error while render the fence");
        }
    }

    /**
     * Set the point cloud the fence is draped on (null for none).
     */
    public void setPointCloudFile(File pointCloudFile) {
        try {
            if (pointCloudDataSet != null) {
                orbitClient.closeDataSet(this.pointCloudFile.getPath());
                this.pointCloudFile = null;
                pointCloudDataSet = null;
            }
            if (pointCloudFile != null) {
                this.pointCloudFile = pointCloudFile;
                pointCloudDataSet = orbitClient.openDataSet(pointCloudFile.getPath());
            }
        } catch (Exception ex) {
            Message.printError("FenceComponent", ex, "Error while set point cloud file");
        }
    }

    /** Get the point cloud dataset (may be null). */
    public DataSet getPointCloudDataSet() {
        return pointCloudDataSet;
    }

    /** Get the CRS of the point cloud, the CRS the fence is drawn in (null without one). */
    public String getReferenceCRS() {
        try {
            if (pointCloudDataSet != null && pointCloudDataSet.getDataSetDescription() != null) {
                return pointCloudDataSet.getDataSetDescription().getCRS();
            }
        } catch (Exception ex) {
            throw new RuntimeException("FenceComponent : Unable to get reference CRS");
        }
        return null;
    }

    /** Set the height added to the draped fence. */
    public void setExtraZValue(double extraZValue) {
        this.extraZValue = extraZValue;
    }

    /** Get the height added to the draped fence. */
    public double getExtraZValue() {
        return extraZValue;
    }

    /** Set the suffix of the name of the fence dataset. */
    public void setSuffixName(String suffixName) {
        this.suffixName = suffixName;
    }

    /** Get the suffix of the name of the fence dataset (may be null). */
    public String getSuffixName() {
        return suffixName;
    }

    /** Zoom to the fence when it changes on the 2D map (default on). */
    public void setZoomToDataSet(boolean zoom) {
        controlManager.getFenceController().setZoomToDataSet(zoom);
    }

    /** Zoom (or centre when zoom is false) the current map on a dataset. */
    public void zoomToDataSet(I_DataSet dataSet, boolean zoom) throws Exception {
        if (!controlManager.isView3D()) {
            ControlManager.zoomToDataSetOn2DMap(controlManager.getViewportComponent(), dataSet, zoom);
        } else {
            ControlManager.zoomToDataSetOn3DMap(controlManager.getMap3DViewer(), dataSet, zoom);
        }
    }

    /** Zoom (or centre when zoom is false) the current map on bounds. */
    public void zoomToBounds(CRSSpatialBounds bounds, boolean zoom) throws Exception {
        if (!controlManager.isView3D()) {
            ControlManager.zoomToBoundsOn2DMap(controlManager.getViewportComponent(), bounds, zoom);
        } else {
            ControlManager.zoomToBoundsOn3DMap(controlManager.getMap3DViewer(), bounds, zoom);
        }
    }

    /** Show an error of the fence controller (null means success). */
    private void showResult(String error) {
        if (error != null) {
            Message.printWarning("FenceComponent", error);
            MessageDialog.showWarningDialog(null, error, dialogTitle);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        FenceController controller = controlManager.getFenceController();
        if (source == toggleDrawOn2DMap) {
            if (toggleDrawOn2DMap.isSelected()) {
                controlManager.getViewportFunctionManager2D().setActiveFunction(drawOn2DMapTool);
            } else {
                controlManager.setPanFunction();
            }
            setToggleButtonDrawOn2DMap();
        } else if (source == toggleDrawOn3DMap) {
            if (toggleDrawOn3DMap.isSelected()) {
                drawOn3DMapTool.start();
            } else {
                drawOn3DMapTool.stop();
            }
            setToggleButtonDrawOn3DMap();
        } else if (source == toggleSelectOn2DMap) {
            if (toggleSelectOn2DMap.isSelected()) {
                controlManager.setSelectFunction();
            } else {
                controlManager.setPanFunction();
            }
        } else if (source == toggleSelectOn3DMap) {
            if (toggleSelectOn3DMap.isSelected()) {
                controlManager.setPanFunction3D();
            }
        } else if (source == buttonImport) {
            String path = FileSelection.selectReadFile(null, mainPanel, null, new String[] {"ovf"},
                    new String[] {"Orbit Vector File"});
            if (path != null) {
                importFence(path);
            }
        } else if (source == buttonAddFence) {
            controller.addFence();
            informFenceListener(true);
        } else if (source == buttonAddSelection) {
            showResult(controller.addObjectFromObjectList(controlManager.getObjectList()));
        } else if (source == buttonAddDataset) {
            DataSetListItem item = controlManager.getDataSetList().getSelected();
            if (item == null || item.getDataSet() == null) {
                showResult(Settings.getLanguage("interactive.path3d.message.add_dataset.area", "First select one area dataset in Dataset List!"));
                return;
            }
            showResult(controller.addObjectFromActiveDataSet(item.getDataSet()));
        } else if (source == buttonClear) {
            clearPanel();
            File fenceFile = FenceController.getFenceFile(fenceDirectory, fenceFileName);
            if (fenceFile != null && fenceFile.exists()) {
                fenceFile.delete();
                controller.setDataSet();
            }
            informFenceListener(true);
        }
    }

    /** Take the first area of a dataset file as fence. */
    private void importFence(String path) {
        try {
            I_DataSet dataSet = orbitClient.openDataSet(path);
            try {
                showResult(controlManager.getFenceController().addObjectFromActiveDataSet(dataSet));
            } finally {
                orbitClient.closeDataSet(path);
            }
        } catch (Exception ex) {
            Message.printError("FenceComponent", ex, "Error while import fence");
        }
    }

    @Override
    public void changedObjects(ObjectList objectList) {
        boolean select2D = toggleSelectOn2DMap.isSelected() && !controlManager.isView3D();
        boolean select3D = toggleSelectOn3DMap.isSelected() && controlManager.isView3D();
        if ((select2D || select3D) && objectList != null && objectList.size() == 1) {
            String error = controlManager.getFenceController().addObjectFromObjectList(objectList);
            if (error == null) {
                clearAllToggleButtons(false, false, true, true);
            }
        }
    }

    @Override
    public void changedActiveObject(ObjectList objectList) {
        updateButtonsEnabled();
    }
}
