/*
 * Builds and drives the sidebar for a reflector-detection extension, sitting between the UI
 * widgets, the open project held in the nullable dataType field, and the AnalyzeReflectors engine.
 * A project is opened by createDataType, which first closes any previous one, followed by
 * ReflectorsDataType.openProject; a failed open is rolled back with closeDataType. After each such
 * change, refreshAll re-derives labels, panel visibility and enabled state from dataType and the
 * busy state. Analysis runs either interactively through the analyzer (startNow, startTestService)
 * or as a saved task that processTask later replays with its own client and data type. The
 * constructor registers task, preference and detector-parameter listeners, and close removes them
 * again.
 */
package com.torvibex.app.ext.reflectors.control;

import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.reflectors.ReflectorsExtension;
import com.torvibex.app.ext.reflectors.analyze.AnalyzeReflectors;
import com.torvibex.app.ext.reflectors.datatype.ReflectorsDataType;
import com.torvibex.app.ext.reflectors.model.ReflectorDetector;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.points.IPointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.points.PointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimListener;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.interactive.path3D.test.ITestController;
import com.torvibex.orbitx.interactive.path3D.test.TestController;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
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
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One object implements every callback interface that the path, points-of-interest, trim, range,
 * test, task-manager, project-panel, overlay and preference components need. Each of those
 * components is handed this as its listener or context, so the methods below are entered from many
 * different places but all work on the same dataType and widget fields.
 */
public final class ControlPanel implements DetectorParameterExtListener, IParameterListener, IPointsOfInterest, IOverlayDrawContext, IPathListener, ITrajectoryListener, ITrajectoryTrimListener, IRangeOfInterest, ITestController, IDelegateJobListener, ITaskListener, IManageProject, DrawIntermediateResultsContext, PreferenceManager.ChangeListener, ActionListener {
    /**
     * The three display strings are looked up once through Settings.getLanguage, with the given
     * fallback text. REFLECTORS_LABEL names the range-of-interest object, and
     * REFLECTORS_DIALOG_TITLE titles dialogs, the path and points components and error prompts.
     */
    public static final String REFLECTORS_DIALOG_TITLE = Settings.getLanguage("reflectors.dialog.title", "Reflectors");
    public static final String REFLECTORS_LABEL = Settings.getLanguage("reflectors.label", "Reflectors");
    public static final String REFLECTORS_NAME = Settings.getLanguage("reflectors.name", "Reflectors Analysis");
    private ReflectorsExtension extension;
    private ManageProjectPanel projectPanel;
    private PathComponent pathComponent;
    private PointsOfInterest pointsOfInterest;
    private TestController testController;
    private RangeOfInterestComponent rangeComponent;
    /**
     * The currently open project, or null when none is open. Only createDataType and closeDataType
     * replace it. Most methods check it for null before use and fall back to an empty or disabled
     * state.
     */
    private ReflectorsDataType dataType;
    /**
     * Created once in the constructor and reused for every interactive analysis and test run. Its
     * busy state is one half of isBusy.
     */
    private AnalyzeReflectors analyzer;
    private JPanel mainPanel;
    private JLabel detectedLabel;
    private JLabel detectedValueLabel;
    private JLabel candidatesLabel;
    private JLabel candidatesValueLabel;
    private ToolProgressBar progressBar;
    private JButton allParametersButton;
    private JButton allParametersButtonWithText;
    private JButton detectorParametersButton;
    private JButton detectorParametersButtonWithText;
    /**
     * The all-parameters window for the "automated" parameter type, opened from
     * allParametersButton or its text twin. It is null when no window has been opened, and it is
     * reset to null when the window is toggled off, when the project closes, or when the method
     * option switches to seed points.
     */
    private DetectorAllParametersWindow automatedParametersWindow;
    /**
     * The all-parameters window for the "semi_automated" parameter type, opened from the detector
     * parameter buttons. It is nulled under the same rules as automatedParametersWindow, except
     * that a method-option change leaves it alone.
     */
    private DetectorAllParametersWindow detectorParametersWindow;
    private JPanel automatedWindowPanel;
    private JPanel detectorWindowPanel;
    private JLabel lengthLabel;
    private JLabel lengthValueLabel;
    private JLabel pointsLabel;
    private JLabel pointsValueLabel;
    private TrajectoryTrimComponent trimComponent;
    private JPanel parametersPanel;
    private JPanel detectorParametersPanel;
    private JPanel automatedSideBar;
    private JPanel detectorSideBar;
    /**
     * Cached from the desktop in the constructor so that close unregisters from the same instance
     * the listener was added to.
     */
    private TaskManager taskManager;

    /**
     * The construction order carries dependencies. The task manager is fetched first because the
     * delegate-job panel asks for it. rangeComponent exists before pathComponent and
     * pointsOfInterest, which both take it. analyzer is created before refreshAll, because
     * refreshAll reaches isBusy, which calls analyzer.busy().
     */
    public ControlPanel(ReflectorsExtension extension) {
        this.extension = extension;
        taskManager = getDesktop().getTaskManager();
        this.taskManager.addTaskListener(this);
        projectPanel = new ManageProjectPanel(getDesktop(), this, "ext_reflectors", null, null, false, OrbitNaming.getTextSource());
        RangeOfInterestObject object = new RangeOfInterestObject(REFLECTORS_LABEL);
        // The range object is configured before the RangeOfInterestComponent is built from it, so
        // the component starts with the path option available.
        object.setOptionPathAvailable();
        rangeComponent = new RangeOfInterestComponent(object, this);
        pathComponent = new PathComponent(getApplication(), rangeComponent, REFLECTORS_DIALOG_TITLE);
        pathComponent.setSuffixName("Reflectors");
        // The path data set is kept out of the dataset list and is not zoomed to automatically.
        // Zooming is done explicitly by zoomToDataSet after a project opens successfully.
        pathComponent.setShowPathDataSetInDataSetList(false);
        pathComponent.setZoomToDataSet(false);
        pathComponent.addPathListener(this);
        pathComponent.setTrajectoryListener(this);
        JPanel subPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        subPanel.add(pathComponent.getComponent());
        this.lengthLabel = ManageProjectUtils.getLabelLength();
        this.lengthValueLabel = OrbitComponents.createLabel("");
        // The trim component reports slider and band events back through changedTrimSlider,
        // focusedTrimSlider, getTrimDetection and refreshTrajectoryBands.
        this.trimComponent = new TrajectoryTrimComponent(2, this);
        this.pointsOfInterest = new PointsOfInterest(getDesktop(), rangeComponent, this, REFLECTORS_DIALOG_TITLE, false);
        JPanel subPanelPoints = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        subPanelPoints.add(pointsOfInterest.getComponent());
        this.pointsLabel = ManageProjectUtils.getLabelPoints();
        this.pointsValueLabel = OrbitComponents.createLabel("");
        this.testController = new TestController(getDesktop(), this);
        this.progressBar = new ToolProgressBar();
        this.detectedLabel = ManageProjectUtils.getLabelDetected();
        this.detectedValueLabel = OrbitComponents.createLabel("");
        this.candidatesLabel = ManageProjectUtils.getLabelCandidates();
        this.candidatesValueLabel = OrbitComponents.createLabel("");
        JPanel lengthPanel = OrbitComponents.createPanel(new HorizontalLayout());
        lengthPanel.add(lengthLabel, HorizontalLayout.place(0));
        lengthPanel.add(lengthValueLabel, HorizontalLayout.place(0));
        // Assembles the reference panel for the path option: the path selector, the length row and
        // the trim controls. rangeComponent receives it and decides when it is displayed.
        JPanel panelTrim = TrajectoryTrimComponent.getPanelToUse();
        this.trimComponent.addComponents(panelTrim, 1);
        JPanel referencePanelPath = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        referencePanelPath.add(subPanel, VerticalLayout.place(0, true, true));
        referencePanelPath.add(lengthPanel, VerticalLayout.place(0, true, true));
        referencePanelPath.add(panelTrim, VerticalLayout.place(5, true, true));
        rangeComponent.setReferencePanelPath(referencePanelPath);
        JPanel pointsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        pointsPanel.add(pointsLabel, HorizontalLayout.place(0));
        pointsPanel.add(pointsValueLabel, HorizontalLayout.place(0));
        // This is the matching reference panel for the seed-points option: the points-of-interest
        // selector above the points count row.
        JPanel referencePanelPoints = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        referencePanelPoints.add(subPanelPoints, VerticalLayout.place(0, true, true));
        referencePanelPoints.add(pointsPanel, VerticalLayout.place(0, true, true));
        rangeComponent.setReferencePanelSeedPoints(referencePanelPoints);

        // Each parameter family gets an icon button and an icon-with-text button that both point
        // to this listener. actionPerformed tells the families apart by comparing the event source
        // against these four fields. The side bars and window panels are filled later by
        // fillParameterPanels.
        this.allParametersButton = OrbitComponents.createAllParameterButton(this);
        this.allParametersButtonWithText = OrbitComponents.createAllParameterButtonWithText(this);
        this.automatedSideBar = OrbitLookAndFeel.createSideBarPanel();
        this.automatedWindowPanel = OrbitComponents.createPanel(new BorderLayout());
        this.detectorParametersButton = OrbitComponents.createAllParameterButton(this);
        this.detectorParametersButtonWithText = OrbitComponents.createAllParameterButtonWithText(this);
        this.detectorSideBar = OrbitLookAndFeel.createSideBarPanel();
        this.detectorWindowPanel = OrbitComponents.createPanel(new BorderLayout());

        // The delegate-job panel receives this as its IDelegateJobListener, so its controls end up
        // in delegateTo, startNow, cancelNow and stopNow. It shares progressBar with interactive
        // analysis and with the terminal-state callbacks.
        JPanel panelDelegateTo = getTaskManager().getDelegateJobPanel(this, progressBar, true, null, true, true);

        JPanel sub = OrbitComponents.createPanel(new HorizontalLayout());
        sub.add(detectedLabel, HorizontalLayout.place(0));
        sub.add(detectedValueLabel, HorizontalLayout.place(0));
        JPanel sub2 = OrbitComponents.createPanel(new HorizontalLayout());
        sub2.add(candidatesLabel, HorizontalLayout.place(0));
        sub2.add(candidatesValueLabel, HorizontalLayout.place(0));

        JPanel panelResults = OrbitLookAndFeel.createSideBarPanel();
        panelResults.add(sub, VerticalLayout.place(0, true));

        JPanel panelRefresh = OrbitLookAndFeel.createSideBarPanel();
        // The refresh block holds the range component's view-setting check boxes. Toggling them
        // reaches viewSettingChanged, which re-renders the viewers.
        panelRefresh.setLayout(new VerticalLayout(0, 0.5f));
        panelRefresh.add(rangeComponent.getPanelViewSettingCheckBoxes(), VerticalLayout.place(0, true, true));

        // Blocks are stacked top to bottom in this order: project selector, range of interest, the
        // two parameter panels (at most one is visible at a time), test controller, analyze,
        // results and view settings.
        this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));

        mainPanel.add(projectPanel.getComponent(), VerticalLayout.place(0, true));
        mainPanel.add(rangeComponent.getComponent(), VerticalLayout.place(2, true));

        parametersPanel = ManageProjectUtils.getPanelParameters(automatedSideBar);
        mainPanel.add(parametersPanel, VerticalLayout.place(2, true));
        detectorParametersPanel = ManageProjectUtils.getPanelParametersDetector(detectorSideBar);
        mainPanel.add(detectorParametersPanel, VerticalLayout.place(2, true));

        mainPanel.add(testController.getComponent(), VerticalLayout.place(2, true));

        mainPanel.add(ManageProjectUtils.getPanelAnalyze(panelDelegateTo), VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelResults(panelResults), VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(panelRefresh), VerticalLayout.place(2, true));

        // The analyzer must exist before refreshAll runs below, or isBusy would dereference a null
        // field.
        this.analyzer = new AnalyzeReflectors(this);

        // None of these overlays is stored. The map-canvas overlays receive this as their
        // IOverlayDrawContext, and the intermediate-result overlays receive it as their
        // DrawIntermediateResultsContext. In that role they query canRenderOverlay, hasPaths,
        // hasBands, hasPointsOfInterest and drawIntermediateResults.
        new Mapcanvas2DOverlay(this);
        new Mapcanvas3DOverlay(this);
        new MapcanvasGLOverlay(this);
        new DrawIntermediateResults2DOverlay(this);
        new DrawIntermediateResults3DOverlay(this);
        new DrawIntermediateResultsGLOverlay(this);

        // With dataType still null, this puts every widget into the no-project state: path option
        // selected, labels blank and controls disabled.
        refreshAll();

        // These registrations are paired with the removals in close.
        getPreferenceManager().addChangeListener(this);
        DetectorParameterExtUpdater.addDetectorParameterListener(this);
    }

    public File getExtensionDirectory() {
        return this.extension.getExtensionDirectory();
    }

    public RangeOfInterestComponent getRangeOfInterestComponent() {
        return this.rangeComponent;
    }

    /**
     * Undoes the listener registrations from the constructor and closes the test controller.
     */
    public void close() {
        // The field is used rather than getTaskManager on the desktop, so removal targets the
        // instance registered in the constructor. The open project itself is left as it is.
        this.taskManager.removeTaskListener(this);
        getPreferenceManager().removeChangeListener(this);
        DetectorParameterExtUpdater.removeDetectorParameterListener(this);
        this.testController.close();
    }

    public JComponent getComponent() {
        return this.mainPanel;
    }

    /**
     * The trim mode and trim type are read live from the trim component, so callers always see the
     * current slider state.
     */
    public int getTrajectoryTrimMode() {
        return this.trimComponent.getMode();
    }

    public int getTrajectoryTrimType() {
        return this.trimComponent.getType();
    }

    public Application getApplication() {
        return this.extension.getApplication();
    }

    public I_OrbitClient getOrbitClient() {
        return this.getApplication().getOrbitClient();
    }

    public DataSetList getDataSetList() {
        return this.getDesktop().getDataSetList();
    }

    public UIFDesktop getDesktop() {
        return this.extension.getDesktop();
    }

    public DataKey getProperties() {
        return this.extension.getProperties();
    }

    public I_ViewportComponent getViewportComponent2D() {
        return this.getDesktop().getViewportComponent2D();
    }

    public ViewerComponent getViewerComponent3D() {
        return this.getDesktop().getViewerComponent3D();
    }

    public ViewerComponent getViewerComponentGL() {
        return this.getDesktop().getViewerComponentGL();
    }

    public SliceViewManager getSliceViewManager() {
        return this.getDesktop().getSliceViewManager();
    }

    public ViewerGroup getViewerGroup() {
        return this.getDesktop().getViewingManager().getViewerGroup();
    }

    public PreferenceManager getPreferenceManager() {
        return this.getDesktop().getPreferenceManager();
    }

    public TaskManager getTaskManager() {
        return this.taskManager;
    }

    public ReflectorsDataType getDataType() {
        return dataType;
    }

    /**
     * Closing first guarantees that at most one ReflectorsDataType is open. The new instance holds
     * no project until one of its openProject overloads succeeds, and callers must roll back with
     * closeDataType on failure.
     */
    private void createDataType() {
        closeDataType();
        dataType = new ReflectorsDataType(this);
    }

    /**
     * Closes the project's own resources, then renders both viewers with the forced flag so its
     * drawings disappear. Only a parameter window that is visible is closed and nulled here. A
     * hidden window keeps its reference until actionPerformed discards it. dataType ends up null
     * even when it already was.
     */
    private void closeDataType() {
        if (dataType != null) {
            dataType.closeProject();
            renderViewers(true);
            if (this.automatedParametersWindow != null && this.automatedParametersWindow.isVisible()) {
                this.automatedParametersWindow.close();
                this.automatedParametersWindow = null;
            }
            if (this.detectorParametersWindow != null && this.detectorParametersWindow.isVisible()) {
                this.detectorParametersWindow.close();
                this.detectorParametersWindow = null;
            }
        }
        dataType = null;
    }

    /**
     * This is the shared path for closing a project and then resetting every widget to the
     * no-project state.
     */
    private void closeAndRefresh() {
        closeDataType();
        refreshAll();
    }

    /**
     * The 3D viewer is always rendered with true. The 2D viewport uses render(true) only when set
     * is true, which happens only from closeDataType. Every listener callback passes false and
     * gets the plain render() call.
     */
    private void renderViewers(boolean set) {
        getViewerComponent3D().render(true);
        if (set) {
            getViewportComponent2D().render(true);
        } else {
            getViewportComponent2D().render();
        }
    }

    /**
     * refreshProjectComponents runs first because it loads the trajectory, points of interest and
     * detector parameters from the project. The visibility, enabled-state and label steps that
     * follow read those values back from dataType.
     */
    private void refreshAll() {
        refreshProjectComponents();
        updateParametersPanels();
        fillParameterPanels();
        enabledComponents();
        refreshTrajectoryLabel();
        refreshPointsLabel();
        setDetectedObjectsLabel();
        setCandidateObjectsLabel();
        refreshProjectName();
        projectPanel.updateOpenListManager();
    }

    /**
     * With a project open, exactly one parameter panel is shown: the automated one for the path
     * option and the detector one for the seed-points option. Without a project, or with neither
     * option selected, both are hidden.
     */
    private void updateParametersPanels() {
        if (dataType != null) {
            if (rangeComponent.optionPath()) {
                parametersPanel.setVisible(true);
                detectorParametersPanel.setVisible(false);
                return;
            } else if (rangeComponent.optionSeedPoints()) {
                parametersPanel.setVisible(false);
                detectorParametersPanel.setVisible(true);
                return;
            }
        }
        parametersPanel.setVisible(false);
        detectorParametersPanel.setVisible(false);
    }

    /**
     * Busy means either the task manager is processing a job for this listener or the local
     * analyzer is running. Several refresh paths return early or blank their output while this is
     * true.
     */
    private boolean isBusy() {
        if (this.getTaskManager().isProcessing(this) || this.analyzer.busy()) {
            return true;
        }
        return false;
    }

    /**
     * While busy, nothing is reloaded, so a running analysis keeps the widgets and project state
     * it started with.
     */
    private void refreshProjectComponents() {
        if (isBusy()) //Busy -> No change
        {
            return;
        }

        // The no-project branch resets to the path option and clears the path directory, point
        // cloud, trim controls, progress bar, check boxes and every value label.
        if (dataType == null) {
            this.rangeComponent.setOptionPath();
            this.pathComponent.setPathDirectory(null);
            this.pathComponent.setPointCloudFile(null);
            this.lengthValueLabel.setText("");
            this.trimComponent.setComponents();
            ManageProjectUtils.clearProgressMonitor(progressBar);
            this.rangeComponent.selectViewSettingCheckBoxes();
            this.rangeComponent.refreshReferencePanels();
            this.detectedValueLabel.setText("");
            this.candidatesValueLabel.setText("");
            this.pointsValueLabel.setText("");
        } else {
            // The path component is pointed at the project's trajectory directory and point cloud
            // first, and the path data set it then reports is handed to dataType.setTraject.
            // Detector widgets are reloaded from the project's parameters file.
            this.pathComponent.setPathDirectory(dataType.getTrajectDirectory());
            this.pathComponent.setPointCloudFile(dataType.getPointCloudFile());
            dataType.setTraject(this.pathComponent.getPathDataSet(), rangeComponent.showPaths());
            this.trimComponent.setComponents();
            dataType.setPointsOfInterest();
            ManageProjectUtils.clearProgressMonitor(progressBar);
            dataType.getDetector().setParametersAndComponentsWithFile(dataType.getParametersFile());
            this.rangeComponent.refreshReferencePanels();
        }
    }

    public void setTestComponents() {
        this.testController.setComponents();
    }

    /**
     * Applies one of three states: busy, idle with no project, and idle with a project. In the
     * busy state every editing control is disabled, including any open parameter window.
     */
    public void enabledComponents() {
        if (this.isBusy()) {
            projectPanel.enabledMenuItems(true);
            if (dataType != null) {
                dataType.getDetector().disabledComponents();
            }
            // While busy, the task manager's controls for this listener are enabled only when the
            // task manager itself is processing it, not when only the local analyzer runs.
            if (getTaskManager().isProcessing(this)) {
                getTaskManager().enabledComponents(this, true);
            } else {
                getTaskManager().enabledComponents(this, false);
            }
            this.rangeComponent.enabledComponents(false);
            this.pathComponent.enabledComponents(false);
            this.lengthLabel.setEnabled(false);
            this.lengthValueLabel.setEnabled(false);
            this.trimComponent.enabledComponents(false);
            this.rangeComponent.disabledViewSettingCheckBoxes();
            this.detectedLabel.setEnabled(false);
            this.detectedValueLabel.setEnabled(false);
            this.candidatesLabel.setEnabled(false);
            this.candidatesValueLabel.setEnabled(false);
            this.allParametersButton.setEnabled(false);
            this.allParametersButtonWithText.setEnabled(false);
            this.detectorParametersButton.setEnabled(false);
            this.detectorParametersButtonWithText.setEnabled(false);

            this.pointsOfInterest.enabledComponents(false);
            this.pointsLabel.setEnabled(false);
            this.pointsValueLabel.setEnabled(false);
            this.testController.enabledComponents(true);

            if (this.automatedParametersWindow != null) {
                this.automatedParametersWindow.disabledParameterComponentsInThisWindow();
            }
            if (this.detectorParametersWindow != null) {
                this.detectorParametersWindow.disabledParameterComponentsInThisWindow();
            }
        } else //Not busy
        {
            projectPanel.enabledMenuItems(false);
            if (dataType == null) {
                this.rangeComponent.enabledComponents(false);
                this.pathComponent.enabledComponents(false);
                this.lengthLabel.setEnabled(false);
                this.lengthValueLabel.setEnabled(false);
                this.trimComponent.enabledComponents(false);

                this.allParametersButton.setEnabled(false);
                this.allParametersButtonWithText.setEnabled(false);
                this.detectorParametersButton.setEnabled(false);
                this.detectorParametersButtonWithText.setEnabled(false);

                getTaskManager().enabledComponents(this, false);
                this.rangeComponent.disabledViewSettingCheckBoxes();
                this.detectedLabel.setEnabled(false);
                this.detectedValueLabel.setEnabled(false);
                this.candidatesLabel.setEnabled(false);
                this.candidatesValueLabel.setEnabled(false);

                this.pointsOfInterest.enabledComponents(false);
                this.pointsLabel.setEnabled(false);
                this.pointsValueLabel.setEnabled(false);
                this.testController.enabledComponents(true);
            } else {
                this.rangeComponent.enabledComponents(true);
                this.pathComponent.enabledComponents(true);
                this.lengthLabel.setEnabled(true);
                this.lengthValueLabel.setEnabled(true);
                this.trimComponent.enabledComponents(true);

                dataType.getDetector().enabledComponents();
                this.allParametersButton.setEnabled(true);
                this.allParametersButtonWithText.setEnabled(true);
                this.detectorParametersButton.setEnabled(true);
                this.detectorParametersButtonWithText.setEnabled(true);

                // Starting analysis requires the reference that matches the selected option. For
                // example, with the path option and no trajectory loaded, hasTraject is false, so
                // the task controls and the path view check box stay disabled. With neither option
                // selected, both stay off.
                if (this.rangeComponent.optionPath()) {
                    getTaskManager().enabledComponents(this, dataType.hasTraject());
                    this.rangeComponent.enabledViewSettingCheckBoxes(dataType.hasTraject(), false, false, false, false);
                } else if (this.rangeComponent.optionSeedPoints()) {
                    getTaskManager().enabledComponents(this, dataType.hasPointsOfInterest());
                    this.rangeComponent.enabledViewSettingCheckBoxes(false, dataType.hasPointsOfInterest(), false, false, false);
                } else {
                    getTaskManager().enabledComponents(this, false);
                    this.rangeComponent.disabledViewSettingCheckBoxes();
                }

                this.pointsOfInterest.enabledComponents(true);
                this.pointsLabel.setEnabled(true);
                this.pointsValueLabel.setEnabled(true);
                // The result labels are enabled only when the corresponding result file exists in
                // the project.
                if (dataType.hasDetectedFile()) {
                    this.detectedLabel.setEnabled(true);
                    this.detectedValueLabel.setEnabled(true);
                } else {
                    this.detectedLabel.setEnabled(false);
                    this.detectedValueLabel.setEnabled(false);
                }
                if (dataType.hasCandidatesFile()) {
                    this.candidatesLabel.setEnabled(true);
                    this.candidatesValueLabel.setEnabled(true);
                } else {
                    this.candidatesLabel.setEnabled(false);
                    this.candidatesValueLabel.setEnabled(false);
                }

                this.testController.enabledComponents(false);

                // Open parameter windows are re-enabled together with the sidebar, passing null
                // for both arguments.
                if (this.automatedParametersWindow != null) {
                    this.automatedParametersWindow.enabledParameterComponentsInThisWindow(null, null);
                }
                if (this.detectorParametersWindow != null) {
                    this.detectorParametersWindow.enabledParameterComponentsInThisWindow(null, null);
                }
            }
        }
    }

    /**
     * A null name clears the project text field when nothing is open.
     */
    private void refreshProjectName() {
        if (dataType == null) {
            this.projectPanel.setTextFieldNameProject(null);
        } else {
            this.projectPanel.setTextFieldNameProject(dataType.getNameProject());
        }
    }

    /**
     * This only acts when no project is open, so an open project's dataset is not replaced by the
     * combo-box default.
     */
    public void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
        if (dataType == null) {
            this.projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }

    /**
     * getTraject supplies the length text directly. This method is also called again from
     * packageChanged when the "uif" preference package changes.
     */
    private void refreshTrajectoryLabel() {
        if (dataType == null) {
            this.lengthValueLabel.setText("");
        } else {
            this.lengthValueLabel.setText(dataType.getTraject());
        }
    }

    /**
     * The points-of-interest count is turned into label text by concatenating it with an empty
     * string.
     */
    private void refreshPointsLabel() {
        if (dataType == null) {
            this.pointsValueLabel.setText("");
        } else {
            this.pointsValueLabel.setText(dataType.getNumberOfPointsOfInterest() + "");
        }
    }

    /**
     * The count is blanked while busy, so a figure from before the running analysis is not shown
     * during it.
     */
    public void setDetectedObjectsLabel() {
        if (dataType == null) {
            this.detectedValueLabel.setText("");
        } else if (isBusy()) {
            this.detectedValueLabel.setText("");
        } else {
            this.detectedValueLabel.setText(dataType.getNumberOfDetectedObjects());
        }
    }

    /**
     * This follows the same rule as setDetectedObjectsLabel: the label is blank with no project or
     * while busy, and shows the project's candidate count otherwise.
     */
    public void setCandidateObjectsLabel() {
        if (dataType == null) {
            this.candidatesValueLabel.setText("");
        } else if (isBusy()) {
            this.candidatesValueLabel.setText("");
        } else {
            this.candidatesValueLabel.setText(dataType.getNumberOfCandidateObjects());
        }
    }

    /**
     * The target depends on the option. The path option pans to the path data set, and the
     * seed-points option pans to the bounds of the points of interest. Any exception is logged
     * rather than thrown, so a failed zoom does not undo a successful open.
     */
    private void zoomToDataSet() {
        try {
            if (dataType == null) {
                return;
            }
            if (rangeComponent.optionPath()) {
                I_DataSet dataSet = pathComponent.getPathDataSet();
                ControlManager.panToProject(getDesktop(), dataSet);
            } else if (rangeComponent.optionSeedPoints()) {
                CRSSpatialBounds bounds = dataType.getBoundsPointsOfInterest();
                ControlManager.panToProject(getDesktop(), bounds);
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while zoom to dataset");
        }
    }

    /**
     * Each button pair toggles its window. If the window reference is visible, the click closes it
     * and returns. If the reference exists but is hidden, it is dropped and a fresh window is
     * built. For example, a first click opens the window and a second click closes it. A new
     * window is created only when a project is open and its parameters file exists.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == allParametersButton || e.getSource() == allParametersButtonWithText) {
            if (this.automatedParametersWindow != null) {
                if (this.automatedParametersWindow.isVisible()) {
                    this.automatedParametersWindow.close();
                    this.automatedParametersWindow = null;
                    return;
                } else {
                    this.automatedParametersWindow = null;
                }
            }
            if (dataType != null) {
                File parametersFile = dataType.getParametersFile();
                if (parametersFile.exists()) {
                    FeatureDetector featureDetector = dataType.getDetector().getFeatureDetector();
                    // The type string selects which parameter set the detector lists and the
                    // window edits. The automated window gets no title argument, while the
                    // semi_automated one below is labelled "Detector".
                    String type = "automated";
                    ArrayList<String> allParameters = dataType.getDetector().getAllParameters(type);
                    this.automatedParametersWindow = new DetectorAllParametersWindow(getDesktop().getPreferenceManager(),
                            parametersFile, getApplication().getFrame(), featureDetector, type, allParameters,
                            automatedSideBar, null);
                }
            }
        } else if (e.getSource() == detectorParametersButton || e.getSource() == detectorParametersButtonWithText) {
            if (this.detectorParametersWindow != null) {
                if (this.detectorParametersWindow.isVisible()) {
                    this.detectorParametersWindow.close();
                    this.detectorParametersWindow = null;
                    return;
                } else {
                    this.detectorParametersWindow = null;
                }
            }
            if (dataType != null) {
                File parametersFile = dataType.getParametersFile();
                if (parametersFile.exists()) {
                    FeatureDetector featureDetector = dataType.getDetector().getFeatureDetector();
                    String type = "semi_automated";
                    ArrayList<String> allParameters = dataType.getDetector().getAllParameters(type);
                    this.detectorParametersWindow = new DetectorAllParametersWindow(getDesktop().getPreferenceManager(),
                            parametersFile, getApplication().getFrame(), featureDetector, type, allParameters,
                            detectorSideBar, "Detector");
                }
            }
        }
    }

    /**
     * The local parametersPanel shadows the field of the same name. This method only refills the
     * side bars and window panels, while the outer container field is shown or hidden by
     * updateParametersPanels. With no project, null panels are passed for both families.
     */
    private void fillParameterPanels() {
        JPanel parametersPanel = null;
        JPanel parametersDetectorPanel = null;
        if (dataType != null) {
            ReflectorDetector detector = dataType.getDetector();
            parametersPanel = detector.getParameterCandidatesPanel();
            parametersDetectorPanel = detector.getParameterDetectorPanel();
        }
        PropertiesUtils.fillParameters(this.automatedSideBar, this.automatedWindowPanel, parametersPanel,
                this.allParametersButton, this.allParametersButtonWithText);
        PropertiesUtils.fillParameters(this.detectorSideBar, this.detectorWindowPanel, parametersDetectorPanel,
                this.detectorParametersButton, this.detectorParametersButtonWithText);
    }

    /**
     * The recent-project key always comes from dataType.getRecentFileName. deleteMenuAction
     * removes the same key again.
     */
    private void addRecentProject(String fileName) {
        this.projectPanel.addProjectToRecentManager(fileName);
    }

    /**
     * This is the entry point when a point-cloud dataset is chosen. It ignores the call while
     * busy, and closes the project when the dataset is null. If the dataset has the same name as
     * the open project's dataset, nothing happens, so reselecting it does not reopen the project.
     * Otherwise the old project is replaced and, on success, recorded, refreshed and zoomed to.
     */
    public void setPointCloudDataSet(I_DataSet dataSet) {
        try {
            if (isBusy()) //Busy -> No change
            {
                return;
            }
            if (dataSet == null) {
                closeAndRefresh();
            } else {
                boolean isSame = false;
                if (dataType != null) { //Already open project
                    String ext = dataType.getPointCloudDataSetName();
                    if (ext != null) {
                        if (ext.equals(dataSet.getDataSetName())) {
                            isSame = true;
                        }
                    }
                }
                if (isSame) {
                    return;
                }

                createDataType();
                boolean success = dataType.openProject(dataSet, this, true);
                if (!success) {
                    closeDataType();
                    refreshAll();
                } else {
                    addRecentProject(dataType.getRecentFileName());
                    refreshAll();
                    zoomToDataSet();
                }
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while set point cloud dataset");
        }
    }

    /**
     * Rejects a missing or non-existent project file with an error dialog. The dataset name is
     * derived from the project file itself, and after a successful open that dataset is also
     * selected in the dataset list.
     */
    public void openDataType(File projectFile) {
        if (projectFile == null || !projectFile.exists()) {
            ManageProjectUtils.showErrorNoProjectFile(REFLECTORS_DIALOG_TITLE);
            return;
        }
        Message.print("ControlPanel", "Open reflectors datatype with ore-file '" + projectFile.getPath() + "'");
        createDataType();
        String dataSetName = ReflectorsDataType.getSourceFile(projectFile);
        boolean success = dataType.openProject(projectFile, dataSetName, this);
        if (!success) {
            closeDataType();
            refreshAll();
        } else {
            ManageProjectUtils.selectDataSetInDatasetList(getDataSetList(), dataSetName);
            addRecentProject(dataType.getRecentFileName());
            refreshAll();
            zoomToDataSet();
        }
    }

    /**
     * Each terminal analysis state updates the shared progress bar and then calls cancelProcess
     * for this listener on the task manager, including after a successful finish.
     */
    public void finishedAnalyzing() {
        ManageProjectUtils.finishedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    public void failedAnalyzing() {
        ManageProjectUtils.failedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    public void cancelledAnalyzing() {
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    public void stoppedAnalyzing() {
        ManageProjectUtils.stoppedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    /**
     * Intermediate results are offered only while a project is open. They are actually drawn only
     * while busy, as drawIntermediateResults checks.
     */
    @Override
    public boolean canRenderIntermediateResults() {
        if (dataType != null) {
            return true;
        }
        return false;
    }

    /**
     * The analyzer draws its partial results only while an analysis or task is running, so nothing
     * stale is painted once it has finished.
     */
    @Override
    public void drawIntermediateResults(Graphics2D graphics, ViewDefinition view) {
        if (isBusy()) {
            this.analyzer.drawIntermediateResults(graphics, view);
        }
    }

    /**
     * This returns the project's ORE file, or null when nothing is open.
     */
    public File getProjectFile() {
        if (dataType == null) {
            return null;
        }
        return dataType.getOREFile();
    }

    /**
     * This static lookup works from a name alone and needs no open project.
     */
    @Override
    public File checkProjectFile(String name) {
        return ReflectorsDataType.getPathOreFile(name);
    }

    /**
     * The list of ORE files for a dataset also comes from a static lookup, so the project panel
     * can list projects before one is opened.
     */
    @Override
    public ArrayList<OpenProject> getProjectFiles(String dataSetName) {
        return ReflectorsDataType.getOreFiles(dataSetName);
    }

    @Override
    public boolean hasProject() {
        if (dataType == null) {
            return false;
        }
        return true;
    }

    /**
     * An open project compares the given file with its own ORE file through sameOreFile. With
     * nothing open, no file counts as open.
     */
    @Override
    public boolean isProjectFileOpen(File projectFile) {
        if (dataType != null) {
            return dataType.sameOreFile(projectFile);
        }
        return false;
    }

    /**
     * Creates a fresh project with the flag set to false. With no project open, it uses the
     * dataset selected in the combo box and does nothing if none is selected. With a project open,
     * it reuses that project's dataset and returns early, keeping the current project, if the
     * dataset no longer exists. Unlike setPointCloudDataSet, it does not zoom.
     */
    public void newMenuAction() {
        try {
            if (dataType == null) {
                I_DataSet dataSet = this.projectPanel.getSelectedDataSet();
                if (dataSet != null) { //A dataset is selected in the combo-box
                    createDataType();
                    boolean success = dataType.openProject(dataSet, this, false);
                    if (!success) {
                        closeDataType();
                    } else {
                        addRecentProject(dataType.getRecentFileName());
                    }
                    refreshAll();
                }
            } else {
                I_DataSet dataSet = dataType.getPointCloudDataSet();
                if (dataSet == null) { //The dataset from the current project does not exist (anymore)
                    return;
                }
                createDataType();
                boolean success = dataType.openProject(dataSet, this, false);
                if (!success) {
                    closeDataType();
                } else {
                    addRecentProject(dataType.getRecentFileName());
                }
                refreshAll();
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while create new project");
        }
    }

    /**
     * The project directory and recent-file key are captured before closeDataType, which nulls
     * dataType. The project is closed before its directory is deleted, and nothing happens unless
     * the user confirms.
     */
    public void deleteMenuAction() {
        try {
            if (dataType == null) {
                return;
            }
            boolean ok = ManageProjectUtils.showQuestionDeleteProject(this.mainPanel, REFLECTORS_DIALOG_TITLE);
            if (ok) {
                File projectDirectory = dataType.getProjectDirectory();
                String fileName = dataType.getRecentFileName();
                this.projectPanel.removeProjectFromRecentManager(fileName);
                closeDataType();
                DetectionUtils.deleteProjectDirectory(projectDirectory);
                refreshAll();
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while delete project");
        }
    }

    /**
     * Errors during close are logged and not rethrown to the project panel.
     */
    public void closeMenuAction() {
        try {
            closeAndRefresh();
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while close project");
        }
    }

    /**
     * Both IManageProject open entry points forward to the methods that do the work: openDataType
     * for a project file and setPointCloudDataSet for a dataset.
     */
    public void openProject(File projectFile) {
        openDataType(projectFile);
    }

    public void openProjectWithDataSet(I_DataSet dataSet) {
        setPointCloudDataSet(dataSet);
    }

    public String getSelectedDataSetName() {
        if (dataType == null) {
            return null;
        }
        return dataType.getPointCloudDataSetName();
    }

    /**
     * The project label is read from and written to the project file. Without an open project,
     * reading returns null and writing does nothing.
     */
    public String getLabelProject() {
        if (dataType == null) {
            return null;
        }
        return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
    }

    public void writeLabelProject(String line) {
        if (dataType == null) {
            return;
        }
        ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), line, "Orbit Reflectors");
    }

    /**
     * A null result means no datasets are excluded for this extension.
     */
    public ArrayList<String> getBlackListDataSets() {
        return null;
    }

    /**
     * Only tasks of type "Reflectors" are labelled. The label is picked from four constants. An
     * empty or blank location, for example "   " after trimming, gives MESSAGE_1. A location whose
     * file is missing gives MESSAGE_2. An existing project without a detected file gives
     * MESSAGE_3, and any other case gives MESSAGE_4. Exceptions are logged and yield null.
     */
    @Override
    public String getLabel(ProcessTask process) {
        try {
            String type = process.getTaskType();
            if (!type.equals("Reflectors")) {
                return null;
            }
            ImportTask importTask = process.getImportTask();
            if (importTask == null) {
                return null;
            }
            String location = importTask.getLocation();
            if (location == null || location.trim().length() == 0) {
                return TaskSeriesManager.MESSAGE_1;
            } else {
                File projectFile = new File(location);
                if (!projectFile.exists()) {
                    return TaskSeriesManager.MESSAGE_2;
                } else if (!ReflectorsDataType.hasDetectedFileWithProjectFile(projectFile)) {
                    return TaskSeriesManager.MESSAGE_3;
                } else {
                    return TaskSeriesManager.MESSAGE_4;
                }
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while get label 'Reflectors'");
        }
        return null;
    }

    /**
     * Replays a saved "Reflectors" task apart from the sidebar. It uses a new ReflectorsDataType
     * rather than the dataType field, and a newly created client that is closed in finally on
     * every path. Parameters are read from the saved parameters file. The task ends READY after a
     * successful analysis, FAILED if opening or analysis fails, and ERROR on an exception.
     */
    @Override
    public void processTask(ProcessTask process) {
        String type = process.getTaskType();
        if (!type.equals("Reflectors")) {
            return;
        }
        Message.print("ControlPanel", "Process Task : " + type);
        ImportTask importTask = process.getImportTask();
        if (importTask == null) {
            return;
        }
        I_OrbitClient client = null;
        try {
            File projectFile = importTask.getLocationFile();
            ReflectorsDataType datatype = new ReflectorsDataType(this);

            client = OrbitClientFactory.create();
            client.open();

            boolean success = datatype.openProjectFromTaskManager(client, projectFile);
            if (success) {
                boolean success2 = false;
                File parametersFile = datatype.getParametersFile();
                TreeMap<String, Object> hashMap = PropertiesUtils.getSavedParameters(parametersFile.getPath());
                success2 = AnalyzeReflectors.analyze(this, datatype, hashMap, process.getProgressMonitor());
                if (success2) {
                    process.setProgress(TaskSeriesManager.PROGRESS_READY);
                } else {
                    process.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                }
            } else {
                process.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while process task 'Reflectors'");
            process.setProgress(TaskSeriesManager.PROGRESS_ERROR);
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

    /**
     * Removing a task needs no cleanup here; the type check is the only step.
     */
    @Override
    public void removeTask(ProcessTask process) {
        String type = process.getTaskType();
        if (!type.equals("Reflectors")) {
            return;
        }
    }

    /**
     * Records a deferred job instead of running it. The saved entry holds the extension directory
     * name, the type "Reflectors" (the string that getLabel and processTask match on), the ORE
     * file path, the dataset name and the current date. It returns false when no project is open.
     */
    @Override
    public boolean delegateTo() {
        Message.print("ControlPanel", "Save Reflectors");
        if (dataType != null) {
            String extensionDirName = dataType.getExtensionDirectory().getName();
            String projectFileName = dataType.getOREFile().getPath();
            String dataSetName = dataType.getPointCloudDataSetName();
            getTaskManager().saveTask(extensionDirName, "Reflectors", projectFileName, dataSetName, new Date());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The project file is saved before the run. Parameters come from the parameters file on disk,
     * which change keeps current because it writes each edited parameter there. The analyzer
     * receives the 3D and 2D viewers and the progress bar's monitor, which cancelNow and stopNow
     * later signal.
     */
    @Override
    public boolean startNow() {
        Message.print("ControlPanel", "Start Reflectors");
        if (dataType != null) {
            dataType.saveProjectFile(true);
            ManageProjectUtils.clearProgressMonitor(progressBar);
            ViewerComponent viewerComponent3D = getViewerComponent3D();
            I_ViewportComponent viewportComponent2D = getViewportComponent2D();

            File parametersFile = dataType.getParametersFile();
            TreeMap<String, Object> hashMap = PropertiesUtils.getSavedParameters(parametersFile.getPath());
            this.analyzer.setAttributes(this.dataType, viewerComponent3D, viewportComponent2D, hashMap, this.progressBar.getMonitor());
            this.analyzer.startAnalyze();
            return true;
        } else {
            return false;
        }
    }

    /**
     * This only sets a cancel request on the shared progress monitor. The running analysis has to
     * observe it.
     */
    @Override
    public boolean cancelNow() {
        Message.print("ControlPanel", "Cancel Reflectors");
        if (dataType != null) {
            this.progressBar.getMonitor().requestCancel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like cancelNow, this only flags the shared monitor, here with a stop request rather than a
     * cancel.
     */
    @Override
    public boolean stopNow() {
        Message.print("ControlPanel", "Stop Reflectors");
        if (dataType != null) {
            this.progressBar.getMonitor().requestStop();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canDelegateToOrStartNow() {
        return true;
    }

    /**
     * Writes the named parameter from the detector's current map into the parameters file, then
     * updates that one parameter in any open parameter window so the sidebar and windows stay in
     * step.
     */
    public void change(String parameterName) {
        if (dataType != null) {
            TreeMap<String, Object> hashMap = dataType.getDetector().getParameters();
            PropertiesUtils.changeParameter(dataType.getParametersFile(), hashMap, parameterName);
            if (this.detectorParametersWindow != null) {
                this.detectorParametersWindow.setOneParameterAndComponents(parameterName);
            }
            if (this.automatedParametersWindow != null) {
                this.automatedParametersWindow.setOneParameterAndComponents(parameterName);
            }
        }
    }

    @Override
    public void enabledComponentsWithDependentParameterNames(String parameterName) {
        if (dataType != null) {
            dataType.getDetector().enabledComponentsWithDependentParameterNames(dataType.getParametersFile(), parameterName);
        }
    }

    @Override
    public void selectComponentsWithDependentParameterNames(String parameterName) {
        if (dataType != null) {
            dataType.getDetector().selectComponentsWithDependentParameterNames(parameterName);
        }
    }

    /**
     * A new trajectory makes earlier results invalid. The project's data sets are closed and the
     * analyze directory is cleared before the new path is set. The success and length arguments
     * are not used; the label text is read back from dataType instead.
     */
    @Override
    public void changedDataSet(PathComponent source, I_DataSet pathDataSet, boolean success, double length) {
        if (dataType != null) {
            dataType.closeDataSets();
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());
            dataType.setTraject(pathDataSet, this.rangeComponent.showPaths());
        }
        ManageProjectUtils.clearProgressMonitor(progressBar);
        refreshTrajectoryLabel();
        setDetectedObjectsLabel();
        setCandidateObjectsLabel();
        enabledComponents();
        renderViewers(false);
    }

    /**
     * Always returning false means no timestamp range is accepted from the path component.
     */
    @Override
    public boolean checkTimestamp(PathComponent source, double timestampFirst, double timestampLast) {
        return false;
    }

    @Override
    public void selectTrajectory(PathComponent source, boolean selected) {
        //Do Nothing
    }

    @Override
    public boolean hasDataTypeWhenPointsOfInterestUsed() {
        if (dataType != null) {
            return true;
        }
        return false;
    }

    /**
     * With no project open there is no list, so this returns false.
     */
    public boolean hasListPointsOfInterest() {
        if (dataType == null) {
            return false;
        }
        return dataType.hasPointsOfInterest();
    }

    /**
     * The seed-points counterpart of changedDataSet. After the points change, earlier data sets
     * and analyze output are discarded, and the counts and enabled state are refreshed.
     */
    public void refreshPointsOfInterest() {
        if (dataType != null) {
            dataType.closeDataSets();
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());
        }
        ManageProjectUtils.clearProgressMonitor(progressBar);
        refreshPointsLabel();
        setDetectedObjectsLabel();
        setCandidateObjectsLabel();
        enabledComponents();
        renderViewers(false);
    }

    /**
     * Delegates straight to dataType, so it requires an open project, which
     * hasDataTypeWhenPointsOfInterestUsed reports to the points component.
     */
    public String addPointsOfInterest(ObjectList pointsList) {
        return dataType.addPointsOfInterest(pointsList);
    }

    public String addPointsOfInterest(File file) {
        return dataType.addPointsOfInterest(file);
    }

    @Override
    public void removePointsOfInterest() {
        dataType.removePointsOfInterest();
    }

    /**
     * A slider change moves the band focus and re-renders without forcing the 2D viewport.
     */
    @Override
    public void changedTrimSlider(TrajectoryTrimComponent source, String sliderName) {
        if (dataType == null) {
            return;
        }
        dataType.setBandFocus(sliderName);
        renderViewers(false);
    }

    @Override
    public void focusedTrimSlider(TrajectoryTrimComponent source, String sliderName) {
        if (dataType == null) {
            return;
        }
        dataType.setFocusGained(sliderName);
        renderViewers(false);
    }

    @Override
    public TrimDetection getTrimDetection(TrajectoryTrimComponent source) {
        if (dataType == null) {
            return null;
        }
        return dataType.getTrimDetection();
    }

    /**
     * The trim settings are saved before the bands are recomputed in the requested format, so the
     * stored settings match what is drawn.
     */
    @Override
    public void refreshTrajectoryBands(TrajectoryTrimComponent source, String format) {
        if (dataType == null) {
            return;
        }
        dataType.saveTrimDetection();
        dataType.refreshTrajectoryBands(format);
        renderViewers(false);
    }

    /**
     * The panorama viewer is found by matching the project's point cloud file. Its trajectories
     * and a height adjustment (obtained with 2.2 as the second argument) are turned into path
     * lines, optionally projected to UTM.
     */
    @Override
    public ArrayList<DataSetPathLine> getDataSetPathLines(boolean projectUTM) {
        if (dataType == null) {
            return null;
        }
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(), dataType.getPointCloudFile());
        Trajectory[] trajectories = MoMaDataType.getTrajectories(panoramaViewer);
        double heightAdjustment = MoMaDataType.getHeightAdjustment(panoramaViewer, 2.2);
        return SimplifiedTrajectory.getDataSetPathLines(trajectories, null, projectUTM, heightAdjustment);
    }

    /**
     * Whether trajectories exist is decided by the panorama viewer matched to the project's point
     * cloud file. With no project open, the answer is false.
     */
    @Override
    public boolean hasTrajectories() {
        if (dataType == null) {
            return false;
        }
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(), dataType.getPointCloudFile());
        return MoMaDataType.hasTrajectories(panoramaViewer);
    }

    /**
     * Area trajectories come from the matched panorama viewer's project. The method returns null
     * when there is no project or no matching viewer.
     */
    @Override
    public ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {
        if (dataType == null) {
            return null;
        }
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(), dataType.getPointCloudFile());
        if (panoramaViewer == null) {
            return null;
        }
        return AreaTrajectory.getAreaTrajectoryObjects(panoramaViewer.getProject());
    }

    /**
     * This follows the same lookup as getAreaTrajectoryObjects, returning false instead of null in
     * the same two cases.
     */
    @Override
    public boolean hasAreaTrajectoryObjects() {
        if (dataType == null) {
            return false;
        }
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(), dataType.getPointCloudFile());
        if (panoramaViewer == null) {
            return false;
        }
        return AreaTrajectory.hasAreaTrajectoryObjects(panoramaViewer.getProject());
    }

    @Override
    public void packageAdded(PreferenceManager source, String packageName) {

    }

    /**
     * Only the "uif" package triggers a refresh, and only the trajectory length label is updated.
     */
    @Override
    public void packageChanged(PreferenceManager source, String packageName) {
        if (packageName != null && packageName.equals("uif")) {
            refreshTrajectoryLabel();
        }
    }

    @Override
    public void packageKeyChanged(PreferenceManager source, String packageName, String key) {

    }

    @Override
    public void packageRemoved(PreferenceManager source, String packageName) {

    }

    /**
     * The map-canvas overlays draw only while a project is open.
     */
    @Override
    public boolean canRenderOverlay() {
        if (dataType != null) {
            return true;
        }
        return false;
    }

    /**
     * Paths are drawn only with the path option selected and paths shown, and dataType must be
     * non-null here. A missing trajectory line yields null, meaning nothing is drawn.
     */
    @Override
    public ArrayList<OverlayDrawObject> hasPaths() {
        if (rangeComponent.optionPath() && rangeComponent.showPaths()) {
            SpatialLine line = dataType.getTrajectoryLine();
            if (line == null) {
                return null;
            }
            return OverlayDrawUtils.getListDrawObjects(line, dataType.getTrajectoryCRS());
        }
        return null;
    }

    @Override
    public ArrayList<OverlayDrawObject> hasShapes() {
        return null;
    }

    /**
     * The bands map is only checked for null. What is returned is the trajectory trim manager,
     * which the overlay uses to draw the bands.
     */
    @Override
    public TrajectoryTrimManager hasBands() {
        if (rangeComponent.optionPath() && rangeComponent.showPaths()) {
            HashMap<?, ?> bands = dataType.getBands();
            if (bands == null) {
                return null;
            }
            return dataType.getTrajectoryTrimManager();
        }
        return null;
    }

    @Override
    public ArrayList<OverlayDrawObject> hasFences() {
        return null;
    }

    /**
     * Points are drawn only with the seed-points option selected and shown. An empty list is
     * reported as null, so the overlay draws nothing.
     */
    @Override
    public ArrayList<OverlayDrawObject> hasPointsOfInterest() {
        if (rangeComponent.optionSeedPoints() && rangeComponent.showSeedPoints()) {
            ArrayList<CRSSpatialObject> coordinateList = dataType.getPointsOfInterest();
            if (coordinateList.size() <= 0) {
                return null;
            }
            return OverlayDrawUtils.getListDrawObjects(coordinateList);
        }
        return null;
    }

    @Override
    public OverlayDrawObject hasGroundPlane() {
        return null;
    }

    @Override
    public ArrayList<OverlayDrawObject> hasResults() {
        return null;
    }

    /**
     * Test coordinates can be picked only with a project open and no analysis running.
     */
    @Override
    public boolean canGetTestCoordinate() {
        if (dataType != null && !this.isBusy()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasTestCoordinate() {
        if (dataType == null) {
            return false;
        }
        return dataType.hasTestCoordinate();
    }

    /**
     * The coordinate is stored in the project, and then enabledComponents re-evaluates every
     * control.
     */
    @Override
    public void setTestCoordinate(CRSCoordinate coord) {
        if (dataType == null) {
            return;
        }
        dataType.setTestCoordinate(coord);
        enabledComponents();
    }

    /**
     * The test run uses the monitor passed in by the test controller, not progressBar's, although
     * the bar is still cleared. It reads saved parameters from disk as startNow does, but passes
     * no viewers.
     */
    @Override
    public boolean startTestService(ProgressMonitor monitor) {
        if (dataType != null) {
            ManageProjectUtils.clearProgressMonitor(progressBar);

            File parametersFile = dataType.getParametersFile();
            TreeMap<String, Object> hashMap = PropertiesUtils.getSavedParameters(parametersFile.getPath());

            this.analyzer.setAttributes(this.dataType, hashMap, monitor);
            this.analyzer.startTest();
            return true;
        }
        return false;
    }

    /**
     * The null guard covers calls made before the constructor has created the analyzer.
     */
    @Override
    public boolean testServiceRunning() {
        if (this.analyzer == null) {
            return false;
        }
        return this.analyzer.busyTest();
    }

    /**
     * An external change is applied only when the detector recognizes the key as its feature type.
     * Only newValue is passed on, together with the parameters file.
     */
    @Override
    public void detectorParameterExtChanged(String key, String newValue) {
        if (dataType == null) {
            return;
        }
        if (dataType.getDetector().isFeatureType(key)) {
            dataType.getDetector().setOneParameterAndComponents(dataType.getParametersFile(), newValue);
        }
    }

    @Override
    public boolean canDisplayReferencePanels() {
        if (dataType != null) {
            return true;
        }
        return false;
    }

    /**
     * The project file is saved so the chosen method option persists. Switching to seed points
     * closes the automated window, because updateParametersPanels then hides the automated panel.
     * The detector window stays open on a switch to the path option.
     */
    @Override
    public void methodOptionChanged() {
        if (dataType != null) {
            dataType.saveProjectFile(false);
            if (rangeComponent.optionSeedPoints() && this.automatedParametersWindow != null) {
                if (this.automatedParametersWindow.isVisible()) {
                    this.automatedParametersWindow.close();
                }
                this.automatedParametersWindow = null;
            }
            updateParametersPanels();
            fillParameterPanels();
            ManageProjectUtils.clearProgressMonitor(progressBar);
            enabledComponents();
        }
    }

    /**
     * Each component is refreshed only if it already exists, so a callback that arrives before one
     * of them is created does nothing for it.
     */
    @Override
    public void referenceOptionChanged() {
        if (this.pathComponent != null) {
            this.pathComponent.updateComponent();
        }
        if (this.pointsOfInterest != null) {
            this.pointsOfInterest.updateComponent();
        }
    }

    /**
     * View-setting changes only need a repaint, and only while a project is open.
     */
    @Override
    public void viewSettingChanged() {
        if (dataType != null) {
            renderViewers(false);
        }
    }

    @Override
    public boolean disableReferenceComboBox() {
        return false;
    }

}
