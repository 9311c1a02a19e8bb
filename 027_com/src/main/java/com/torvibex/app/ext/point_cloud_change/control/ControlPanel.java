/*
 * Runs the sidebar for point cloud change detection. The constructor builds the Swing panel,
 * registers with the task manager, preference manager and detector parameter updater, and creates
 * the overlays. The class holds at most one open project in dataType, and most methods do nothing
 * or clear the display when it is null. Dataset selection, project menu actions, fence and compare
 * point cloud changes all replace or update that project and then push its state back into the
 * widgets, usually through refreshAll. Analysis runs either now through analyzer (startNow) or
 * later: delegateTo saves a task, and processTask runs it on a separate data type with its own
 * client. close undoes the three registrations made by the constructor.
 */
package com.torvibex.app.ext.point_cloud_change.control;

import com.torvibex.app.ext.point_cloud_change.PointCloudChangeExtension;
import com.torvibex.app.ext.point_cloud_change.analyze.AnalyzePointCloudChange;
import com.torvibex.app.ext.point_cloud_change.datatype.PointCloudChangeDataType;
import com.torvibex.app.ext.point_cloud_change.model.PointCloudChangeDetector;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.FenceComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.pointcloud.IPointCloudListener;
import com.torvibex.orbitx.interactive.path3D.pointcloud.PointCloudComponent;
import com.torvibex.orbitx.interactive.path3D.publics.IFenceListener;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.IManageProject;
import com.torvibex.orbitx.uif.util.project.ManageProjectPanel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults2DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults3DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsContext;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsGLOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A single instance receives the callbacks of every interface listed here: project menu, fence,
 * point cloud, range of interest, task and job events, preference changes, detector parameter
 * changes, button clicks, and overlay and intermediate-result drawing.
 */
public final class ControlPanel implements DetectorParameterExtListener, IParameterListener, IPointCloudListener, IFenceListener
        , IOverlayDrawContext, IRangeOfInterest, IDelegateJobListener, ITaskListener, IManageProject
        , DrawIntermediateResultsContext, PreferenceManager.ChangeListener, ActionListener {

    /**
     * Texts are looked up by key through Settings.getLanguage when the class loads. The dialog
     * title is also passed to the point cloud and fence components and to the error and
     * delete-confirmation dialogs.
     */
    public final static String POINT_CLOUD_CHANGE_DIALOG_TITLE = Settings.getLanguage("point_cloud_change.dialog.title", "Point Cloud Change");
    public final static String POINT_CLOUD_CHANGE_LABEL = Settings.getLanguage("point_cloud_change.label", "PC Changes");
    public final static String POINT_CLOUD_CHANGE_NAME = Settings.getLanguage("point_cloud_change.name", "Point Cloud Change Detection");

    private PointCloudChangeExtension extension;
    private ManageProjectPanel projectPanel;
    private PointCloudComponent pointCloudComponent;
    private FenceComponent fenceComponent;
    private RangeOfInterestComponent rangeComponent;
    /**
     * The open project, or null when none is open; almost every method below branches on this
     * field.
     */
    private PointCloudChangeDataType dataType;
    /**
     * Created once in the constructor and reused for every interactive run; its busy() is one half
     * of isBusy.
     */
    private AnalyzePointCloudChange analyzer;
    
    private JPanel mainPanel;
    private JLabel nameLabel;
    private JTextArea compareTextArea;
    private JLabel detectedLabel;
    private JLabel detectedValueLabel;
    private ToolProgressBar progressBar;
    private JButton allParametersButton;
    private JButton allParametersButtonWithText;

    /**
     * Holds at most one window; it is dropped on a second button click, when closeDataType finds
     * it visible, or when a new one replaces a hidden one.
     */
    private DetectorAllParametersWindow allParametersWindow;
    private JPanel referencePanel;
    private JLabel surfaceLabel;
    private JLabel areaLabel;
    private JPanel comparePanel;
    private JPanel parametersPanel;
    /**
     * Shared between fillParameterPanels and each new all-parameters window, which both receive
     * this same panel.
     */
    private JPanel parametersSideBar;
    private JPanel compareInfoPanel;
    /**
     * Cached in the constructor so that close removes the listener from the same manager it was
     * added to.
     */
    private TaskManager taskManager;

    /**
     * Order matters: rangeComponent must exist before fenceComponent, which takes it, and analyzer
     * must exist before refreshAll, because refreshAll reaches isBusy, which calls
     * analyzer.busy().
     */
    public ControlPanel(PointCloudChangeExtension pluginManager) {
        extension = pluginManager;
        taskManager = getDesktop().getTaskManager();
        taskManager.addTaskListener(this);
        projectPanel = new ManageProjectPanel(getDesktop(), this, "ext_point_cloud_change", null, null, false, OrbitNaming.getTextSource());
        // The range object carries the short label and has its area option turned on before the
        // range component is built around it with this as its listener.
        RangeOfInterestObject rof = new RangeOfInterestObject(POINT_CLOUD_CHANGE_LABEL);
        rof.setOptionAreaAvailable();
        rangeComponent = new RangeOfInterestComponent(rof, this);
        pointCloudComponent = new PointCloudComponent(getDesktop(), this, POINT_CLOUD_CHANGE_DIALOG_TITLE);
        nameLabel = ManageProjectUtils.getLabelName();
        compareTextArea = OrbitComponents.createTextArea(false);
        compareTextArea.setEditable(false);
        // Built only after rangeComponent, because the fence component is given that range
        // component.
        fenceComponent = new FenceComponent(getApplication(), rangeComponent, POINT_CLOUD_CHANGE_DIALOG_TITLE);
        fenceComponent.setSuffixName("Point Cloud Change");
        // Keeps the fence dataset out of the dataset list; the fence is drawn through hasFences
        // when the area view setting is on.
        fenceComponent.setShowFenceDataSetInDataSetList(false);
        fenceComponent.addFenceListener(this);
        JPanel panelFence = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panelFence.add(fenceComponent.getComponent());
        surfaceLabel = ManageProjectUtils.getLabelSurface();
        areaLabel = OrbitComponents.createLabel("");
        progressBar = new ToolProgressBar();
        detectedLabel = ManageProjectUtils.getLabelDetected();
        detectedValueLabel = OrbitComponents.createLabel("");

        // Left empty here; updateInfoLayout fills it with the name label and compare text area
        // each time the compare text changes.
        compareInfoPanel = OrbitComponents.createPanel(new VerticalLayout());

        /**
         * Start Create Elements GUI
         */
        // Source/Compare Point Cloud
        JPanel panelCompareDirectoryFile = OrbitLookAndFeel.createSideBarPanel();
        panelCompareDirectoryFile.add(pointCloudComponent.getComponent(), VerticalLayout.place(0, true, true));
        panelCompareDirectoryFile.add(compareInfoPanel, VerticalLayout.place(0, true, true));

        // Fence/Surface/Area
        JPanel panelSurfaceLabelArea = OrbitComponents.createPanel(new HorizontalLayout());
        panelSurfaceLabelArea.add(surfaceLabel, HorizontalLayout.place(0));
        panelSurfaceLabelArea.add(areaLabel, HorizontalLayout.place(0));

        // panel surface label and area label
        JPanel panel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        panel.add(panelFence, VerticalLayout.place(0, true, true));
        panel.add(panelSurfaceLabelArea, VerticalLayout.place(0, true, true));
        // This panel, which holds the fence picker and the surface/area labels, is handed to the
        // range component as its area reference panel.
        rangeComponent.setReferencePanelArea(panel);

        allParametersButton = 
                OrbitComponents.createAllParameterButton(this);
        allParametersButtonWithText = 
                OrbitComponents.createAllParameterButtonWithText(this);
        parametersSideBar = OrbitLookAndFeel.createSideBarPanel();

        referencePanel = OrbitComponents.createPanel(new BorderLayout());

        // Asks the task manager for the run panel around progressBar, with this passed as the job
        // listener whose startNow, delegateTo, cancelNow and stopNow appear below.
        JPanel progressPanel = getTaskManager().
                getDelegateJobPanel(this, progressBar, true, null, true, true);

        // Detected objects
        JPanel panelDetectedObjects = OrbitComponents.createPanel(new HorizontalLayout());
        panelDetectedObjects.add(detectedLabel, HorizontalLayout.place(0));
        panelDetectedObjects.add(detectedValueLabel, HorizontalLayout.place(0));
        JPanel panelResults = OrbitLookAndFeel.createSideBarPanel();
        panelResults.add(panelDetectedObjects, VerticalLayout.place(0, true));
        
        
        JPanel panelViewSettings = OrbitLookAndFeel.createSideBarPanel();
        panelViewSettings.setLayout(new VerticalLayout(0, 0.5f));
        panelViewSettings.add(rangeComponent.getPanelViewSettingCheckBoxes(), VerticalLayout.place(0, true, true));
                
        // Sections are stacked top to bottom: project, range of interest, compare point cloud,
        // parameters, analyze, results and view settings.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
        mainPanel.add(projectPanel.getComponent(), VerticalLayout.place(0, true));
        mainPanel.add(rangeComponent.getComponent(), VerticalLayout.place(2, true));
        comparePanel = OrbitLookAndFeel.createSideBarTitledPanel(
                OrbitNaming.getTextSupplement(Settings.getLanguage(
                "point_cloud_change.label.compare_point_cloud", "Compare Point Cloud")),
                new JComponent[]{panelCompareDirectoryFile});
        mainPanel.add(comparePanel, VerticalLayout.place(2, true));
        parametersPanel = ManageProjectUtils.
                getPanelParameters(parametersSideBar);
        mainPanel.add(parametersPanel, VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelAnalyze(progressPanel), VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelResults(panelResults), VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(panelViewSettings), VerticalLayout.place(2, true));

        /**
         * End Create Elements GUI
         */
        analyzer = new AnalyzePointCloudChange(this);

        // The six overlay instances are not stored. Each gets this as its context, so drawing is
        // steered by canRenderOverlay and the has methods, and by canRenderIntermediateResults and
        // drawIntermediateResults.
        new Mapcanvas2DOverlay(this);
        new Mapcanvas3DOverlay(this);
        new MapcanvasGLOverlay(this);
        new DrawIntermediateResults2DOverlay(this);
        new DrawIntermediateResults3DOverlay(this);
        new DrawIntermediateResultsGLOverlay(this);
        // At this point dataType is still null, so refreshAll clears the fields, hides the compare
        // and parameter panels and disables the controls.
        refreshAll();
        // Registered only after the first refresh, so preference and detector callbacks do not
        // arrive while the panel is still being built.
        getPreferenceManager().addChangeListener(this);
        DetectorParameterExtUpdater.addDetectorParameterListener(this);
    }

    public final File getExtensionDirectory() {
        return extension.getExtensionDirectory();
    }
    
    public final RangeOfInterestComponent getRangeOfInterestComponent() {
        return rangeComponent;
    }

    /**
     * The task, preference and detector parameter listeners are removed here.
     */
    public final void close() {
        // Uses the cached taskManager rather than a fresh lookup, so the same listener
        // registration is removed.
        taskManager.removeTaskListener(this);
        getPreferenceManager().removeChangeListener(this);
        DetectorParameterExtUpdater.removeDetectorParameterListener(this);
    }

    public final JComponent getComponent() {
        return mainPanel;
    }

    public final Application getApplication() {
        return extension.getApplication();
    }

    /**
     * This and the following getters walk extension, application and desktop on each call instead
     * of caching the result.
     */
    public final I_OrbitClient getOrbitClient() {
        return getApplication().getOrbitClient();
    }

    public final DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    public final UIFDesktop getDesktop() {
        return extension.getDesktop();
    }

    public final DataKey getProperties() {
        return extension.getProperties();
    }

    public final I_ViewportComponent getViewportComponent2D() {
        return getDesktop().getViewportComponent2D();
    }

    public final ViewerComponent getViewerComponent3D() {
        return getDesktop().getViewerComponent3D();
    }

    public final ViewerComponent getViewerComponentGL() {
        return getDesktop().getViewerComponentGL();
    }

    public final SliceViewManager getSliceViewManager() {
        return getDesktop().getSliceViewManager();
    }

    public final ViewerGroup getViewerGroup() {
        return getDesktop().getViewingManager().getViewerGroup();
    }

    public final PreferenceManager getPreferenceManager() {
        return getDesktop().getPreferenceManager();
    }

    public final TaskManager getTaskManager() {
        return taskManager;
    }

    public final PointCloudChangeDataType getDataType() {
        return dataType;
    }

    /**
     * Any open project is closed first, so at most one PointCloudChangeDataType is live. Callers
     * follow this with openProject and call closeDataType if that fails.
     */
    private void resetDataType() {
        closeDataType();
        dataType = new PointCloudChangeDataType(this);
    }

    /**
     * Safe to call when nothing is open. When a project is open it is closed, both views are fully
     * re-rendered so its overlays disappear, and the parameters window is closed only if it is
     * showing.
     */
    private void closeDataType() {
        if (dataType != null) {
            dataType.closeProject();
            renderViews(true);
            if (allParametersWindow != null && allParametersWindow.isVisible()) {
                allParametersWindow.close();
                allParametersWindow = null;
            }
        }
        // Cleared in both branches, so after this call dataType is null no matter what it held
        // before.
        dataType = null;
    }

    private void closeAndRefresh() {
        closeDataType();
        refreshAll();
    }

    /**
     * The 3D view always gets render(true); the flag only picks between render(true) and render()
     * for the 2D viewport. The GL viewer is not rendered here.
     */
    private void renderViews(boolean fullRender) {
        getViewerComponent3D().render(true);
        if (fullRender) {
            getViewportComponent2D().render(true);
        } else {
            getViewportComponent2D().render();
        }
    }

    /**
     * Update all GUI elements
     */
    private void refreshAll() {
        updateComponentsFromDataType();
        updatePanelsVisibility();
        fillParameterPanels();
        enabledComponents();
        updateComparePointCloudInfo();
        updateAreaLabel();
        setDetectedObjectsLabel();
        updateProjectNameField();
        projectPanel.updateOpenListManager();
    }

    /**
     * Hide or show main panels
     */
    private void updatePanelsVisibility() {
        // The compare and parameter sections only appear while a project is open; the project and
        // range sections stay visible.
        if (dataType == null) {
            comparePanel.setVisible(false);
            parametersPanel.setVisible(false);
        } else {
            comparePanel.setVisible(true);
            parametersPanel.setVisible(true);
        }
    }

    /**
     * True while the task manager has a process running for this panel or while the interactive
     * analyzer is running.
     */
    private boolean isBusy() {
        if (getTaskManager().isProcessing(this) || analyzer.busy()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while busy, so fence, area and parameters are not reloaded during a run. With
     * no project it clears the fence, area, progress, detected count and reference panels. With a
     * project it loads them from the project's area directory, point cloud file and parameters
     * file.
     */
    private void updateComponentsFromDataType() {
        if (isBusy()) {
            return;
        }
        if (dataType == null) {
            rangeComponent.setOptionArea();
            compareTextArea.setText("");
            fenceComponent.setFenceDirectory(null, null);
            fenceComponent.setPointCloudFile(null);
            areaLabel.setText("");
            ManageProjectUtils.clearProgressMonitor(progressBar);
            rangeComponent.selectViewSettingCheckBoxes();

            rangeComponent.refreshReferencePanels();
            detectedValueLabel.setText("");
        } else {
            fenceComponent.setFenceDirectory(dataType.getAreaDirectory(), null);
            fenceComponent.setPointCloudFile(dataType.getPointCloudFile());
            // Reads the fence dataset only after the fence directory and point cloud file have
            // been set, so the area stored on the project comes from this project's fence.
            dataType.setArea(fenceComponent.getFenceDataSet());
            ManageProjectUtils.clearProgressMonitor(progressBar);
            dataType.getDetector().setParametersAndComponentsWithFile(dataType.getParametersFile());
            rangeComponent.refreshReferencePanels();
        }
    }

    /**
     * Enable and disable GUI elements
     */
    public final void enabledComponents() {
        // There are three states. While busy, the listed controls are disabled and the task
        // manager controls get true. When idle with no project, everything is disabled. When idle
        // with a project, controls are enabled, with the exceptions handled below.
        if (isBusy()) {
            projectPanel.enabledMenuItems(true);
            if (dataType != null) {
                dataType.getDetector().disabledComponents();
            }
            getTaskManager().enabledComponents(this, true);
            rangeComponent.enabledComponents(false);
            pointCloudComponent.enabledComponents(false);
            nameLabel.setEnabled(false);
            compareTextArea.setEnabled(false);
            fenceComponent.enabledComponents(false);
            surfaceLabel.setEnabled(false);
            areaLabel.setEnabled(false);
            rangeComponent.disabledViewSettingCheckBoxes();
            detectedLabel.setEnabled(false);
            detectedValueLabel.setEnabled(false);
            allParametersButton.setEnabled(false);
            allParametersButtonWithText.setEnabled(false);
            if (allParametersWindow != null) {
                allParametersWindow.disabledParameterComponentsInThisWindow();
            }
        } else {
            projectPanel.enabledMenuItems(false);
            if (dataType == null) {
                rangeComponent.enabledComponents(false);
                pointCloudComponent.enabledComponents(false);
                nameLabel.setEnabled(false);
                compareTextArea.setEnabled(false);
                fenceComponent.enabledComponents(false);
                surfaceLabel.setEnabled(false);
                areaLabel.setEnabled(false);
                allParametersButton.setEnabled(false);
                allParametersButtonWithText.setEnabled(false);
                getTaskManager().enabledComponents(this, false);
                rangeComponent.disabledViewSettingCheckBoxes();
                detectedLabel.setEnabled(false);
                detectedValueLabel.setEnabled(false);
            } else {
                rangeComponent.enabledComponents(true);
                pointCloudComponent.enabledComponents(true);
                nameLabel.setEnabled(true);
                compareTextArea.setEnabled(true);
                fenceComponent.enabledComponents(true);
                surfaceLabel.setEnabled(true);
                areaLabel.setEnabled(true);
                dataType.getDetector().enabledComponents();
                allParametersButton.setEnabled(true);
                allParametersButtonWithText.setEnabled(true);
                // The run controls are enabled only when the project has a linked compare point
                // cloud.
                getTaskManager().enabledComponents(this, dataType.hasLinkComparePointCloud());
                // Only the third flag varies; it follows dataType.hasArea(), and the other four
                // flags are always false here.
                rangeComponent.enabledViewSettingCheckBoxes(false, false, dataType.hasArea(), false, false);
                // The detected label and its value are enabled only once the project has a
                // detected file.
                if (dataType.hasDetectedFile()) {
                    detectedLabel.setEnabled(true);
                    detectedValueLabel.setEnabled(true);
                } else {
                    detectedLabel.setEnabled(false);
                    detectedValueLabel.setEnabled(false);
                }
                if (allParametersWindow != null) {
                    allParametersWindow.enabledParameterComponentsInThisWindow(null, null);
                }
            }
        }
    }

    private void updateProjectNameField() {
        if (dataType == null) {
            projectPanel.setTextFieldNameProject(null);
        } else {
            projectPanel.setTextFieldNameProject(dataType.getNameProject());
        }
    }

    /**
     * Acts only when no project is open, so opening the sidebar again does not replace the dataset
     * of a loaded project.
     */
    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
        if (dataType == null) {
            projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }

    /**
     * Rebuilds compareInfoPanel with removeAll. Adding nameLabel and compareTextArea to a new
     * panel moves them out of the old one, because a Swing component has one parent. revalidate
     * and repaint are needed for the rebuilt panel to show.
     */
    private void updateInfoLayout() {
        compareInfoPanel.removeAll();

        // layout horizontal or vertical layout for name/text compare point cloud
        String txt = compareTextArea.getText();
        // Uses an identity transform, no anti-aliasing and no fractional metrics, so the width
        // comes from the font alone and not from the screen.
        FontRenderContext frc = new FontRenderContext(null, false, false);
        Rectangle2D bounds = compareTextArea.getFont().getStringBounds(txt, frc);
        // The cast truncates the width, so 120.9 becomes 120 and stays side by side. A name
        // measuring 200 gives 200, which is over 120, so the label is stacked above the text; 80
        // is placed beside the label.
        int w = (int) bounds.getWidth();
        if (w > 120) {
            JPanel panelText = OrbitComponents.createPanel(new VerticalLayout());
            panelText.add(nameLabel, VerticalLayout.place(0));
            panelText.add(compareTextArea, VerticalLayout.place(0, true));
            compareInfoPanel.add(panelText, VerticalLayout.place(0, true));
        } else {
            JPanel panelText = OrbitComponents.createPanel(new HorizontalLayout());
            panelText.add(nameLabel, HorizontalLayout.place(0));
            panelText.add(compareTextArea, HorizontalLayout.place(0, true, true));
            compareInfoPanel.add(panelText, VerticalLayout.place(0, true));
        }
        compareInfoPanel.revalidate();
        compareInfoPanel.repaint();
    }

    /**
     * The file path goes into the tooltip. The text turns red when the compare point cloud is not
     * linked, and otherwise takes the default foreground of a fresh label. The layout is redone
     * because the text width may have changed.
     */
    private void updateComparePointCloudInfo() {
        if (dataType == null) {
            compareTextArea.setText("");
            compareTextArea.setToolTipText(null);
            compareTextArea.setForeground(OrbitComponents.createLabel().getForeground());
        } else {
            compareTextArea.setText(dataType.getNameComparePointCloud());
            compareTextArea.setToolTipText(dataType.getFileComparePointCloud());
            if (dataType.hasLinkComparePointCloud()) {
                compareTextArea.setForeground(OrbitComponents.createLabel().getForeground());
            } else {
                compareTextArea.setForeground(Color.RED);
            }
        }
        updateInfoLayout();
    }

    private void updateAreaLabel() {
        if (dataType == null) {
            areaLabel.setText("");
        } else {
            areaLabel.setText(dataType.getArea());
        }
    }

    /**
     * Shows an empty count while a run is busy, so a count from the previous result is not shown
     * during a new analysis.
     */
    public final void setDetectedObjectsLabel() {
        if (dataType == null) {
            detectedValueLabel.setText("");
        } else if (isBusy()) {
            detectedValueLabel.setText("");
        } else {
            detectedValueLabel.setText(dataType.getNumberOfDetectedObjects());
        }
    }

    /**
     * Pans the views to the fence dataset of the open project. Any exception is only logged, so a
     * failed pan does not abort the open that called it.
     */
    private void zoomToDataSet() {
        try {
            if (dataType != null) {
                I_DataSet set = fenceComponent.getFenceDataSet();
                ControlManager.panToProject(getDesktop(), set);
            }
        } catch (Exception error) {
            Message.printError("ControlPanel", error, "Error while zoom to dataset");
        }
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == allParametersButton || e.getSource() == allParametersButtonWithText) {
            if (allParametersWindow != null) {
                if (allParametersWindow.isVisible()) {
                    allParametersWindow.close();
                    allParametersWindow = null;
                    return;
                } else {
                    allParametersWindow = null;
                }
            }
            if (dataType != null) {
                File parametersFile = dataType.getParametersFile();
                // If the file is missing, no window is created and the field stays null, so the
                // next click tries again.
                if (parametersFile.exists()) {
                    FeatureDetector featureDetector = dataType.getDetector().getFeatureDetector();
                    // The feature type is fixed to "automated" for both the parameter list and the
                    // window.
                    String featureType = "automated";
                    ArrayList parameters = dataType.getDetector().getAllParameters(featureType);
                    allParametersWindow = new DetectorAllParametersWindow(getDesktop().getPreferenceManager(), parametersFile, getApplication().getFrame(), featureDetector, featureType, parameters, parametersSideBar, null);
                }
            }
        }
    }

    /**
     * With no project, null is passed as the parameter panel, so PropertiesUtils.fillParameters
     * receives no detector panel.
     */
    private void fillParameterPanels() {
        JPanel panelParameters = null;
        if (dataType != null) {
            PointCloudChangeDetector detector = dataType.getDetector();
            panelParameters = detector.getParameterDetectorPanel();
        }
        PropertiesUtils.fillParameters(parametersSideBar, referencePanel, panelParameters, allParametersButton, allParametersButtonWithText);
    }

    private void addRecentProject(String path) {
        projectPanel.addProjectToRecentManager(path);
    }

    /**
     * This is ignored while busy. A null set closes the project. A set whose name equals the
     * current project's dataset name leaves the project as it is. Any other set replaces it; after
     * a successful open it is added to the recent list and the view zooms to it. A failed open
     * closes the new data type and refreshes.
     */
    public final void setPointCloudDataSet(I_DataSet set) {
        try {
            if (isBusy()) {
                return;
            }
            if (set == null) {
                closeAndRefresh();
            } else {
                String nameDataSet = null;
                boolean sameDataset = false;
                if (dataType != null) {
                    nameDataSet = dataType.getPointCloudDataSetName();
                    if (nameDataSet != null) {
                        // Comparison is by dataset name. If the project has no dataset name,
                        // sameDataset stays false and the project is reopened.
                        sameDataset = nameDataSet.equals(set.getDataSetName());
                    }
                }
                if (sameDataset) {
                    return;
                }
                resetDataType();
                boolean isOpen = dataType.openProject(set, this, true);
                if (!isOpen) {
                    closeDataType();
                    refreshAll();
                    return;
                }
                addRecentProject(dataType.getRecentFileName());
                refreshAll();
                zoomToDataSet();
            }
        } catch (Exception error) {
            Message.printError("ControlPanel", error, "Error while set point cloud dataset");
        }
    }

    /**
     * Opens from an opcc project file. The dataset name comes from
     * PointCloudChangeDataType.getSourceFile, and after a successful open it is selected in the
     * dataset list. A null or missing file shows an error dialog instead.
     */
    public final void openDataType(File projectFile) {
        if (projectFile != null && projectFile.exists()) {
            Message.print("ControlPanel", "Open point cloud change datatype with "
                    + "opcc-file '" + projectFile.getPath() + "'");
            resetDataType();
            String name = PointCloudChangeDataType.getSourceFile(projectFile);
            boolean isOpen = dataType.openProject(projectFile, name, this);
            if (!isOpen) {
                closeDataType();
                refreshAll();
                return;
            }
            ManageProjectUtils.selectDataSetInDatasetList(getDataSetList(), name);
            addRecentProject(dataType.getRecentFileName());
            refreshAll();
            zoomToDataSet();
        } else {
            ManageProjectUtils.showErrorNoProjectFile(POINT_CLOUD_CHANGE_DIALOG_TITLE);
        }
    }

    /**
     * Each of the four end-of-run callbacks sets the matching progress bar state, then calls
     * cancelProcess(this) on the task manager.
     */
    public final void finishedAnalyzing() {
        ManageProjectUtils.finishedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    public final void failedAnalyzing() {
        ManageProjectUtils.failedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }
    
    public final void cancelledAnalyzing() {
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    public final void stoppedAnalyzing() {
        ManageProjectUtils.stoppedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }
    
    /**
     * Reports true whenever a project is open, but drawIntermediateResults only draws while isBusy
     * holds.
     */
    @Override
    public final boolean canRenderIntermediateResults() {
        if (dataType != null) {
            return true;
        }
        return false;
    }

    @Override
    public final void drawIntermediateResults(Graphics2D graphics, ViewDefinition viewDef) {
        if (isBusy()) {
            analyzer.drawIntermediateResults(graphics, viewDef);
        }
    }

    @Override
    public final File getProjectFile() {
        if (dataType == null) {
            return null;
        }
        return dataType.getOPCCFile();
    }

    /**
     * This and getProjectFiles are static lookups by project name and do not depend on the open
     * project.
     */
    @Override
    public final File checkProjectFile(String projectName) {
        return PointCloudChangeDataType.getPathOpccFile(projectName);
    }

    @Override
    public final ArrayList<OpenProject> getProjectFiles(String projectName) {
        return PointCloudChangeDataType.getOpccFiles(projectName);
    }

    @Override
    public final boolean hasProject() {
        if (dataType == null) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean isProjectFileOpen(File projectFile) {
        if (dataType != null) {
            return dataType.sameOpccFile(projectFile);
        }
        return false;
    }

    @Override
    public final void newMenuAction() {
        try {
            if (dataType == null) {
                I_DataSet dataSet = projectPanel.getSelectedDataSet();
                if (dataSet != null) {
                    resetDataType();
                    boolean isOpen = dataType.openProject(dataSet, this, false);
                    if (!isOpen) {
                        closeDataType();
                    } else {
                        addRecentProject(dataType.getRecentFileName());
                    }
                    refreshAll();
                }
            } else {
                I_DataSet dataSet = dataType.getPointCloudDataSet();
                if (dataSet == null) {
                    return;
                }
                resetDataType();
                boolean isOpen = dataType.openProject(dataSet, this, false);
                if (!isOpen) {
                    closeDataType();
                } else {
                    addRecentProject(dataType.getRecentFileName());
                }
                refreshAll();
            }
        } catch (Exception error) {
            Message.printError("ControlPanel", error, "Error while create new project");
        }
    }

    @Override
    public final void deleteMenuAction() {
        try {
            if (dataType != null) {
                if (ManageProjectUtils.showQuestionDeleteProject(mainPanel, POINT_CLOUD_CHANGE_DIALOG_TITLE)) {
                    File directory = dataType.getProjectDirectory();
                    String recentPath = dataType.getRecentFileName();
                    this.projectPanel.removeProjectFromRecentManager(recentPath);
                    closeDataType();
                    DetectionUtils.deleteProjectDirectory(directory);
                    refreshAll();
                }
            }
        } catch (Exception error) {
            Message.printError("ControlPanel", error, "Error while delete project");
        }
    }

    @Override
    public final void closeMenuAction() {
        try {
            closeAndRefresh();
        } catch (Exception error) {
            Message.printError("ControlPanel", error, "Error while close project");
        }
    }

    @Override
    public final void openProject(File projectFile) {
        openDataType(projectFile);
    }

    @Override
    public final void openProjectWithDataSet(I_DataSet dataSet) {
        setPointCloudDataSet(dataSet);
    }

    @Override
    public final String getSelectedDataSetName() {
        if (dataType == null) {
            return null;
        }
        return dataType.getPointCloudDataSetName();
    }

    /**
     * This and writeLabelProject do nothing and return null when no project is open; otherwise the
     * label is read from or written for the project file.
     */
    @Override
    public final String getLabelProject() {
        if (dataType == null) {
            return null;
        }
        return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
    }

    @Override
    public final void writeLabelProject(String label) {
        if (dataType == null) {
            return;
        }
        ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), label, "Orbit Point Cloud Change");
    }

    @Override
    public final ArrayList<String> getBlackListDataSets() {
        return null;
    }

    /**
     * Only "Point_Cloud_Change" tasks that have an import task get a label. A blank location gives
     * MESSAGE_1; for example "  " trims to length 0. A missing file gives MESSAGE_2, a project
     * with no detected file gives MESSAGE_3, and anything else gives MESSAGE_4. An exception
     * returns null.
     */
    public final String getLabel(ProcessTask task) {
        try {
            String taskType = task.getTaskType();
            if (!taskType.equals("Point_Cloud_Change")) {
                return null;
            }
            ImportTask importTask = task.getImportTask();
            if (importTask == null) {
                return null;
            }
            String taskLocation = importTask.getLocation();
            if (taskLocation == null || taskLocation.trim().length() == 0) {
                return TaskSeriesManager.MESSAGE_1;
            }
            File inputFile = new File(taskLocation);
            if (!inputFile.exists()) {
                return TaskSeriesManager.MESSAGE_2;
            }
            if (!PointCloudChangeDataType.hasDetectedFileWithProjectFile(inputFile)) {
                return TaskSeriesManager.MESSAGE_3;
            }
            return TaskSeriesManager.MESSAGE_4;
        } catch (Exception error) {
            Message.printError("ControlPanel", error, "Error while get label 'Point_Cloud_Change'");
            return null;
        }
    }

    /**
     * Runs a saved task apart from the panel. The local dataType shadows the field, so the open
     * project is untouched. Parameters are read from the saved parameters file. Progress is READY
     * when analysis succeeds, FAILED when opening or analysis fails, and ERROR on an exception.
     */
    public final void processTask(ProcessTask task) {
        String taskType = task.getTaskType();
        if (!taskType.equals("Point_Cloud_Change")) {
            return;
        }
        Message.print("ControlPanel", "Process Task : " + taskType);
        ImportTask importTask = task.getImportTask();
        if (importTask == null) {
            return;
        }
        // Starts as null so the finally block closes the client only if create succeeded. An error
        // while closing is logged and not rethrown.
        I_OrbitClient client = null;
        try {
            File locationFile = importTask.getLocationFile();
            PointCloudChangeDataType dataType = new PointCloudChangeDataType(this);
            client = OrbitClientFactory.create();
            client.open();
            boolean success = dataType.openProjectFromTaskManager(client, locationFile);
            if (success) {
                boolean analyzed = AnalyzePointCloudChange.analyze(this, dataType, 
                        PropertiesUtils.getSavedParameters(dataType.
                        getParametersFile().getPath()), task.getProgressMonitor());
                if (analyzed) {
                    task.setProgress(TaskSeriesManager.PROGRESS_READY);
                } else {
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                }
            } else {
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            }
        } catch (Exception error) {
            Message.printError("ControlPanel", error, "Error while process task 'Point_Cloud_Change'");
            task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception error) {
                    Message.printError("ControlPanel", error, "Error while close client.");
                }
            }
        }
    }

    public final void removeTask(ProcessTask task) {
        String taskType = task.getTaskType();
        if (!taskType.equals("Point_Cloud_Change")) {
            return;
        }
    }

    @Override
    public final boolean delegateTo() {
        Message.print("ControlPanel", "Save Point Cloud Change");
        if (dataType != null) {
            String pluginType = dataType.getExtensionDirectory().getName();
            String projectPath = dataType.getOPCCFile().getPath();
            String dataSetName = dataType.getPointCloudDataSetName();
            Date date = new Date();
            getTaskManager().saveTask(pluginType, "Point_Cloud_Change",
                    projectPath, dataSetName, date);
            return true;
        }
        return false;
    }

    @Override
    public final boolean startNow() {
        Message.print("ControlPanel", "Start Point Cloud Change");
        if (dataType != null) {
            dataType.saveProjectFile(true);
            ManageProjectUtils.clearProgressMonitor(progressBar);
            ViewerComponent viewer3D = getViewerComponent3D();
            I_ViewportComponent viewer2D = getViewportComponent2D();
            File parametersFile = dataType.getParametersFile();
            TreeMap parameterValues = PropertiesUtils.getSavedParameters(parametersFile.getPath());
            analyzer.setAttributes(dataType, viewer3D, viewer2D, parameterValues, progressBar.getMonitor());
            analyzer.startAnalyze();
            return true;
        }
        return false;
    }

    @Override
    public final boolean cancelNow() {
        Message.print("ControlPanel", "Cancel Point Cloud Change");
        if (dataType != null) {
            progressBar.getMonitor().requestCancel();
            return true;
        }
        return false;
    }

    @Override
    public final boolean stopNow() {
        Message.print("ControlPanel", "Stop Point Cloud Change");
        if (dataType != null) {
            progressBar.getMonitor().requestStop();
            return true;
        }
        return false;
    }

    @Override
    public final boolean canDelegateToOrStartNow() {
        return true;
    }

    /**
     * Writes the changed parameter from the detector's current values into the parameters file. If
     * the all-parameters window exists, it updates that one parameter in the window too.
     */
    public final void change(String parameterName) {
        if (dataType != null) {
            TreeMap parameterValues = dataType.getDetector().getParameters();
            PropertiesUtils.changeParameter(dataType.getParametersFile(), parameterValues, parameterName);
            if (allParametersWindow != null) {
                allParametersWindow.setOneParameterAndComponents(parameterName);
            }
        }
    }

    public final void enabledComponentsWithDependentParameterNames(String parameterName) {
        if (dataType != null) {
            dataType.getDetector().enabledComponentsWithDependentParameterNames(dataType.getParametersFile(),
                    parameterName);
        }
    }

    public final void selectComponentsWithDependentParameterNames(String parameterName) {
        if (dataType != null) {
            dataType.getDetector().selectComponentsWithDependentParameterNames(parameterName);
        }
    }

    /**
     * Called when the fence dataset changes. With a project open, it closes the project's
     * datasets, clears the analyze directory and stores the new area, so output from the previous
     * fence is removed. The labels and enabled states are refreshed in either case.
     */
    public final void changedDataSet(FenceComponent component, I_DataSet dataSet, boolean isDataSetInList) {
        if (dataType != null) {
            dataType.closeDataSets();
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());
            dataType.setArea(dataSet);
        }
        ManageProjectUtils.clearProgressMonitor(progressBar);
        updateAreaLabel();
        setDetectedObjectsLabel();
        enabledComponents();
        renderViews(false);
    }

    @Override
    public final void packageAdded(PreferenceManager preferenceManager, String packageName) {
    }

    /**
     * Only a change to the "uif" package triggers a refresh, and only of the area label. The null
     * check comes before equals.
     */
    @Override
    public final void packageChanged(PreferenceManager preferenceManager, String packageName) {
        if (packageName != null && packageName.equals("uif")) {
            updateAreaLabel();
        }
    }

    @Override
    public final void packageKeyChanged(PreferenceManager preferenceManager,
            String packageName, String keyName) {
    }

    @Override
    public final void packageRemoved(PreferenceManager preferenceManager, String packageName) {
    }

    @Override
    public final boolean canRenderOverlay() {
        if (dataType != null) {
            return true;
        }
        return false;
    }

    @Override
    public final ArrayList<OverlayDrawObject> hasPaths() {
        return null;
    }

    @Override
    public final ArrayList<OverlayDrawObject> hasShapes() {
        return null;
    }

    @Override
    public final TrajectoryTrimManager hasBands() {
        return null;
    }

    /**
     * Returns drawable fences only when the range component's show-areas setting is on and the
     * project has a spatial area; the objects are built with the project's area CRS.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasFences() {
        if (rangeComponent.showAreas()) {
            SpatialArea area = dataType.getSpatialArea();
            if (area != null) {
                return OverlayDrawUtils.getListDrawObjects(area, dataType.getAreaCRS());
            }
        }
        return null;
    }

    @Override
    public final ArrayList<OverlayDrawObject> hasPointsOfInterest() {
        return null;
    }

    @Override
    public final OverlayDrawObject hasGroundPlane() {
        return null;
    }

    @Override
    public final ArrayList<OverlayDrawObject> hasResults() {
        return null;
    }

    public final boolean hasDataType() {
        if (dataType != null) {
            return true;
        }
        return false;
    }

    /**
     * Follows dataType.hasComparePointCloud(), not the hasLinkComparePointCloud check that
     * enabledComponents uses.
     */
    public final boolean hasLinkPointCloud() {
        if (dataType == null) {
            return false;
        }
        return dataType.hasComparePointCloud();
    }

    /**
     * Works like changedDataSet for the compare point cloud. It closes the datasets and clears
     * earlier analysis output, then refreshes the compare info instead of the area label.
     */
    public final void refreshPointCloud() {
        if (dataType != null) {
            dataType.closeDataSets();
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());
        }
        ManageProjectUtils.clearProgressMonitor(progressBar);
        updateComparePointCloudInfo();
        setDetectedObjectsLabel();
        enabledComponents();
        renderViews(false);
    }

    public final String addPointCloud(File file) {
        return dataType.addComparePointCloud(file);
    }

    public final void removePointCloud() {
        dataType.removeComparePointCloud();
    }

    /**
     * Update a parameter of the detector when it was changed for the given
     * detector type.
     *
     * @param detectorType
     * @param parameterName
     */
    public final void detectorParameterExtChanged(String detectorType, String parameterName) {
        if (dataType == null) {
            return;
        }
        if (dataType.getDetector().isFeatureType(detectorType)) {
            dataType.getDetector().setOneParameterAndComponents(dataType.getParametersFile(),
                    parameterName);
        }
    }

    public final boolean canDisplayReferencePanels() {
        if (dataType != null) {
            return true;
        }
        return false;
    }

    /**
     * Saves the project file with false and then repeats the visibility, parameter panel, progress
     * and enable steps of refreshAll, without reloading fence or compare info.
     */
    public final void methodOptionChanged() {
        if (dataType != null) {
            dataType.saveProjectFile(false);
            updatePanelsVisibility();
            fillParameterPanels();
            ManageProjectUtils.clearProgressMonitor(progressBar);
            enabledComponents();
        }
    }

    /**
     * rangeComponent receives this before fenceComponent is assigned in the constructor; the null
     * check keeps a call made in that gap from failing.
     */
    public final void referenceOptionChanged() {
        if (fenceComponent != null) {
            fenceComponent.updateComponent();
        }
    }

    public final void viewSettingChanged() {
        if (dataType != null) {
            renderViews(false);
        }
    }

    public final boolean disableReferenceComboBox() {
        return false;
    }
}
