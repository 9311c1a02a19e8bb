/*
 * Builds the side bar of the trees extension and keeps its controls, its project and its analysis
 * runs in step. The constructor builds the area, path and seed-point reference blocks around one
 * RangeOfInterestComponent. It registers this object with the task manager, the preference manager
 * and the detector parameter updater, and hands it to six overlays as their drawing context.
 * Project changes (open, new, close, delete) end in refreshAll, and reference edits update their
 * own labels; both then run enabledComponents, which gates every control on isBusy and on whether
 * the chosen reference has data. An analysis either runs in place through AnalyzeTrees with the
 * panel's progress bar, or is saved as a "Trees" task that processTask later runs against its own
 * data type and client. Callers must call close to undo the registrations made by the constructor.
 */
package com.torvibex.app.ext.trees.control;

import com.torvibex.app.ext.trees.TreesExtension;
import com.torvibex.app.ext.trees.analyze.AnalyzeTrees;
import com.torvibex.app.ext.trees.datatype.TreesDataType;
import com.torvibex.app.ext.trees.model.TreeDetector;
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
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.FenceComponent;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.points.IPointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.points.PointsOfInterest;
import com.torvibex.orbitx.interactive.path3D.publics.IFenceListener;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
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
 * Side bar panel of the trees extension: the project (a point cloud with its area, path or seed
 * points), the detector parameters, the test, the analyze and its results. It holds at most one
 * open project in dataType, which is null when none is open.
 */
public final class ControlPanel implements DetectorParameterExtListener, IParameterListener, IPointsOfInterest,
        IFenceListener, IOverlayDrawContext, IPathListener, ITrajectoryTrimListener,
        IRangeOfInterest, ITestController, IDelegateJobListener, ITaskListener, IManageProject,
        DrawIntermediateResultsContext, PreferenceManager.ChangeListener, ActionListener {

    /** Title of the dialogs of the extension. */
    public static final String TREES_DIALOG_TITLE = Settings.getLanguage("trees.dialog.title",
            "Trees");

    /** Label of the trees in the reference choice. */
    public static final String TREES_LABEL = Settings.getLanguage("trees.label",
            "Trees");

    /** Name of the side bar panel. */
    public static final String TREES_NAME = Settings.getLanguage("trees.name",
            "Trees Analysis");

    /**
     * Source of the application, desktop, properties and extension directory; every one of those
     * getters below delegates through this field.
     */
    private TreesExtension extension;

    private ManageProjectPanel projectPanel;

    private FenceComponent fenceComponent;

    private PathComponent pathComponent;

    private PointsOfInterest pointsComponent;

    private TestController testController;

    private RangeOfInterestComponent rangeComponent;

    /**
     * Replaced only by recreateDataType and cleared only by closeDataType, so every path that
     * opens or drops a project goes through those two methods. Nearly every callback returns early
     * or answers false or null when it is null.
     */
    private TreesDataType dataType;

    /**
     * Created once in the constructor and never replaced; it runs both the in-place analysis and
     * the test, and its busy state is half of isBusy.
     */
    private AnalyzeTrees analyzer;

    private JPanel mainPanel;

    private JLabel labelDetected;

    private JLabel valueDetected;

    private JLabel labelCandidates;

    private JLabel valueCandidates;

    /**
     * Progress of the in-place analysis started by startNow; cancelNow and stopNow signal its
     * monitor. Each reference change clears it, so a stale percentage does not outlive the data it
     * measured.
     */
    private ToolProgressBar progressBar;

    private JButton allParametersButton;

    private JButton allParametersButtonWithText;

    /**
     * Window listing all detector parameters; null while none has been opened, and set back to
     * null when it is closed through the toggle button or by closeDataType.
     */
    private DetectorAllParametersWindow parametersWindow;

    /**
     * Holder into which fillParameters places the detector's own parameter panel, or nothing when
     * no project is open.
     */
    private JPanel parametersHolder;

    private JLabel labelSurface;

    private JLabel valueArea;

    private JLabel labelTrajectory;

    private JLabel valueLength;

    private JLabel labelPoints;

    private JLabel valuePoints;

    private TrajectoryTrimComponent trimComponent;

    /**
     * Parameter block of the side bar; updateParametersPanelVisibility shows it only while a
     * project is open and one reference option is chosen.
     */
    private JPanel parametersPanel;

    /**
     * Shared container passed to getPanelParameters, fillParameters and the all-parameters window,
     * so all three act on the same side bar panel.
     */
    private JPanel sideBarPanel;

    /**
     * Kept in a field so that close removes the task listener from the same task manager the
     * constructor added it to.
     */
    private TaskManager taskManager;

    /**
     * Build the panel of an extension, with no project open.
     *
     * @param aExtension the trees extension
     */
    public ControlPanel(TreesExtension aExtension) {
        // Must be assigned first: getDesktop and getApplication, used on the following lines, both
        // read this field.
        extension = aExtension;
        // From here on this panel receives task notifications until close removes it.
        taskManager = getDesktop().getTaskManager();
        taskManager.addTaskListener(this);

        // The project panel gets this object as its IManageProject callback, so its menu and
        // select box end up in newMenuAction, deleteMenuAction, closeMenuAction, openProject and
        // openProjectWithDataSet below.
        projectPanel = new ManageProjectPanel(getDesktop(), this, "ext_trees", null, null, false, OrbitNaming.getTextSource());

        //surfaces, paths and/or points of interest
        RangeOfInterestObject rangeOfInterestObject = new RangeOfInterestObject(TREES_LABEL);
        // All three reference kinds are offered; whichever one is current decides parameter
        // visibility, which job controls are enabled, where zoomToDataSet pans and which overlay
        // lists are returned.
        rangeOfInterestObject.setOptionPathAvailable();
        rangeOfInterestObject.setOptionAreaAvailable();
        rangeOfInterestObject.setOptionSeedPointsAvailable();
        // Built before the fence, path and points components because each of them takes this range
        // component in its constructor.
        rangeComponent = new RangeOfInterestComponent(rangeOfInterestObject, this);

        // 3D area    
        fenceComponent = new FenceComponent(getApplication(), rangeComponent, TREES_DIALOG_TITLE);
        // The suffix and the hidden dataset-list entry keep the fence dataset made for this
        // extension out of the user's dataset list.
        fenceComponent.setSuffixName("Trees");
        fenceComponent.setShowFenceDataSetInDataSetList(false);
        // Fence edits arrive in changedDataSet(FenceComponent, ...), which clears old results and
        // stores the new area.
        fenceComponent.addFenceListener(this);

        JPanel panelFence = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panelFence.add(fenceComponent.getComponent());

        labelSurface = ManageProjectUtils.getLabelSurface();
        valueArea = OrbitComponents.createLabel("");

        // path
        pathComponent = new PathComponent(getApplication(), rangeComponent, TREES_DIALOG_TITLE);
        pathComponent.setSuffixName("Trees");
        pathComponent.setShowPathDataSetInDataSetList(false);
        pathComponent.setZoomToDataSet(false);
        // Path edits arrive in changedDataSet(PathComponent, ...); zooming is off here because
        // zoomToDataSet does its own panning after a project opens.
        pathComponent.addPathListener(this);

        JPanel panelPath = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panelPath.add(pathComponent.getComponent());

        labelTrajectory = ManageProjectUtils.getLabelLength();
        valueLength = OrbitComponents.createLabel("");

        // The trim component calls back changedTrimSlider, focusedTrimSlider, getTrimDetection and
        // refreshTrajectoryBands on this panel.
        trimComponent = new TrajectoryTrimComponent(0, this);

        // points of interest
        pointsComponent = new PointsOfInterest(getDesktop(), rangeComponent, this, TREES_DIALOG_TITLE, false);
        
        // Seed-point controls; their changes come back through refreshPointsOfInterest and the
        // addPointsOfInterest and removePointsOfInterest methods.
        JPanel panelPoints = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panelPoints.add(pointsComponent.getComponent());

        labelPoints = ManageProjectUtils.getLabelPoints();
        valuePoints = OrbitComponents.createLabel("");

        // tests
        testController = new TestController(getDesktop(), this);

        // progress bar
        progressBar = new ToolProgressBar();

        // result detected objects
        labelDetected = ManageProjectUtils.getLabelDetected();
        valueDetected = OrbitComponents.createLabel("");

        // result candidate objects
        labelCandidates = ManageProjectUtils.getLabelCandidates();
        valueCandidates = OrbitComponents.createLabel("");

        // Reference-panel: area
        JPanel panelArea = OrbitComponents.createPanel(new HorizontalLayout());
        panelArea.add(labelSurface, HorizontalLayout.place(0));
        panelArea.add(valueArea, HorizontalLayout.place(0));

        JPanel panelReferenceArea = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        panelReferenceArea.add(panelFence, VerticalLayout.place(0, true, true));
        panelReferenceArea.add(panelArea, VerticalLayout.place(0, true, true));
        // Each of the three reference blocks is handed to the range component, which holds one
        // block per reference kind: area here, path and seed points below.
        rangeComponent.setReferencePanelArea(panelReferenceArea);

        // Reference-panel: trajectory
        JPanel panelTrajectory = OrbitComponents.createPanel(new HorizontalLayout());
        panelTrajectory.add(labelTrajectory, HorizontalLayout.place(0));
        panelTrajectory.add(valueLength, HorizontalLayout.place(0));

        // The trim controls are laid into the panel the trim component supplies, with a gap of 5,
        // and that panel becomes the third row of the path block.
        JPanel panelTime = TrajectoryTrimComponent.getPanelToUse();
        trimComponent.addComponents(panelTime, 5);

        JPanel panelReferencePath = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        panelReferencePath.add(panelPath, VerticalLayout.place(0, true, true));
        panelReferencePath.add(panelTrajectory, VerticalLayout.place(0, true, true));
        panelReferencePath.add(panelTime, VerticalLayout.place(5, true, true));
        rangeComponent.setReferencePanelPath(panelReferencePath);

        // Reference-panel: points of interest
        JPanel panelPointsOfInterest = OrbitComponents.createPanel(new HorizontalLayout());
        panelPointsOfInterest.add(labelPoints, HorizontalLayout.place(0));
        panelPointsOfInterest.add(valuePoints, HorizontalLayout.place(0));

        JPanel panelPointsOfInterests = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        panelPointsOfInterests.add(panelPoints, VerticalLayout.place(0, true, true));
        panelPointsOfInterests.add(panelPointsOfInterest, VerticalLayout.place(0, true, true));
        rangeComponent.setReferencePanelSeedPoints(panelPointsOfInterests);

        // Create all parameter buttons
        allParametersButton = OrbitComponents.createAllParameterButton(this);
        allParametersButtonWithText = OrbitComponents.createAllParameterButtonWithText(this);

        // Built before the parameter buttons are used by fillParameters and before
        // getPanelParameters wraps it below.
        sideBarPanel = OrbitLookAndFeel.createSideBarPanel();

        // Parameters-Panel
        parametersHolder = OrbitComponents.createPanel(new BorderLayout());

        // The job panel gets this object as its IDelegateJobListener and shares the same progress
        // bar, so delegateTo, startNow, cancelNow and stopNow below serve its controls.
        JPanel delegateJobPanel = getTaskManager().getDelegateJobPanel(this, progressBar, true, null, true, true);

        // Results-Panel
        JPanel panelDetected = OrbitComponents.createPanel(new HorizontalLayout());
        panelDetected.add(labelDetected, HorizontalLayout.place(0));
        panelDetected.add(valueDetected, HorizontalLayout.place(0));

        JPanel panelCandidates = OrbitComponents.createPanel(new HorizontalLayout());
        panelCandidates.add(labelCandidates, HorizontalLayout.place(0));
        panelCandidates.add(valueCandidates, HorizontalLayout.place(0));

        JPanel resultPanel = OrbitLookAndFeel.createSideBarPanel();
        resultPanel.add(panelDetected, VerticalLayout.place(0, true));
        resultPanel.add(panelCandidates, VerticalLayout.place(2, true));

        // View-Settings-Panel
        JPanel viewSettingsPanel = OrbitLookAndFeel.createSideBarPanel();
        viewSettingsPanel.setLayout(new VerticalLayout(0, 0.5F));
        viewSettingsPanel.add(rangeComponent.getPanelViewSettingCheckBoxes(), VerticalLayout.place(0, true, true));

        // Blocks are stacked in a fixed order: project, reference, parameters, test, analyze,
        // results, view settings; only the first uses a gap of 0.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5F));
        mainPanel.add(projectPanel.getComponent(), VerticalLayout.place(0, true));

        mainPanel.add(rangeComponent.getComponent(), VerticalLayout.place(2, true));

        parametersPanel = ManageProjectUtils.getPanelParameters(sideBarPanel);
        mainPanel.add(parametersPanel, VerticalLayout.place(2, true));

        mainPanel.add(testController.getComponent(), VerticalLayout.place(2, true));

        mainPanel.add(ManageProjectUtils.getPanelAnalyze(delegateJobPanel), VerticalLayout.place(2, true));

        mainPanel.add(ManageProjectUtils.getPanelResults(resultPanel), VerticalLayout.place(2, true));

        // View-Settings-Panel
        mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(viewSettingsPanel), VerticalLayout.place(2, true));

        // Created after all components exist and before refreshAll, because isBusy, which
        // refreshAll reaches, calls analyzer.busy().
        analyzer = new AnalyzeTrees(this);

        // Draw Overlay!
        new Mapcanvas2DOverlay(this);
        // None of the six overlays is stored; each gets this panel as its context and asks it
        // through canRenderOverlay, hasPaths, hasFences and the other overlay methods below what
        // to draw.
        new Mapcanvas3DOverlay(this);
        new MapcanvasGLOverlay(this);

        // These three draw analysis progress through canRenderIntermediateResults and
        // drawIntermediateResults, which forward to the analyzer only while busy.
        new DrawIntermediateResults2DOverlay(this);
        new DrawIntermediateResults3DOverlay(this);
        new DrawIntermediateResultsGLOverlay(this);

        // With dataType still null this puts every control into the no-project state and clears
        // all value labels.
        refreshAll();

        // the last step: add listener to this extension 
        this.getPreferenceManager().addChangeListener(this);
        // Registered last, after all fields are set, so a preference or parameter callback never
        // finds a half-built panel; close removes both of these again.
        DetectorParameterExtUpdater.addDetectorParameterListener(this);
    }

    /** @return the directory of the extension */
    public File getExtensionDirectory() {
        return extension.getExtensionDirectory();
    }

    /** @return the choice of the reference (area, path or seed points) */
    public RangeOfInterestComponent getRangeOfInterestComponent() {
        return rangeComponent;
    }

    /**
     * This undoes the listener registrations made in the constructor and closes the test
     * controller.
     */
    public void close() {
        // Undoes, one for one, the three registrations made in the constructor and then closes the
        // test controller; the overlays are left as they are.
        taskManager.removeTaskListener(this);
        this.getPreferenceManager().removeChangeListener(this);
        DetectorParameterExtUpdater.removeDetectorParameterListener(this);
        testController.close();
    }

    /** @return the component shown in the side bar */
    public JComponent getComponent() {
        return mainPanel;
    }

    /** @return the trim mode of the trajectory */
    public int getTrajectoryTrimMode() {
        return trimComponent.getMode();
    }

    /** @return the trim type of the trajectory */
    public int getTrajectoryTrimType() {
        return trimComponent.getType();
    }

    /** @return the application */
    public Application getApplication() {
        return extension.getApplication();
    }

    /** @return the client of the application */
    public I_OrbitClient getOrbitClient() {
        return getApplication().getOrbitClient();
    }

    /** @return the dataset list of the desktop */
    public DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    /** @return the desktop of the application */
    public UIFDesktop getDesktop() {
        return extension.getDesktop();
    }

    /** @return the properties of the extension */
    public DataKey getProperties() {
        return extension.getProperties();
    }

    /** @return the 2D map */
    public I_ViewportComponent getViewportComponent2D() {
        return getDesktop().getViewportComponent2D();
    }

    /** @return the 3D viewer */
    public ViewerComponent getViewerComponent3D() {
        return getDesktop().getViewerComponent3D();
    }

    /** @return the GL viewer */
    @Override
    public ViewerComponent getViewerComponentGL() {
        return getDesktop().getViewerComponentGL();
    }

    /** @return the slice views of the desktop */
    @Override
    public SliceViewManager getSliceViewManager() {
        return getDesktop().getSliceViewManager();
    }

    /** @return the viewers of the desktop, where the overlays draw */
    @Override
    public ViewerGroup getViewerGroup() {
        return getDesktop().getViewingManager().getViewerGroup();
    }

    /** @return the preferences of the desktop */
    public PreferenceManager getPreferenceManager() {
        return getDesktop().getPreferenceManager();
    }

    /** @return the task manager of the desktop */
    public TaskManager getTaskManager() {
        return taskManager;
    }

    /** @return the open project, null when none is open */
    public TreesDataType getDataType() {
        return dataType;
    }

    /**
     * Closes any open project first so its viewers are re-rendered and its parameter window
     * closed; the new data type is empty until openProject is called, and callers close it again
     * when that fails.
     */
    private void recreateDataType() {
        closeDataType();
        dataType = new TreesDataType(this);
    }

    /**
     * The field is nulled in both branches; the project is closed and both viewers are rendered at
     * once so the old point cloud and reference shapes disappear immediately.
     */
    private void closeDataType() {
        if (dataType != null) {
            dataType.closeProject();
            renderViewers(true);
            // A parameter window that exists but is hidden is kept here; actionPerformed drops and
            // rebuilds such a window on the next click.
            if (parametersWindow != null && parametersWindow.isVisible()) {
                parametersWindow.close();
                parametersWindow = null;
            }
        }
        dataType = null;
    }

    /**
     * Full close: the project is dropped and refreshAll brings every control to the no-project
     * state.
     */
    private void resetDataType() {
        closeDataType();
        refreshAll();
    }

    /**
     * The 3D viewer is always rendered with true; the 2D map uses render(true) only when
     * directlyBool is set, and render() otherwise, which the reference callbacks use.
     */
    private void renderViewers(boolean directlyBool) {
        getViewerComponent3D().render(true);// for pointcloud
        if (directlyBool) {
            getViewportComponent2D().render(true);// for fence, path and points of interest
        } else {
            getViewportComponent2D().render();
        }
    }

    /**
     * Order matters: updateComponentsFromDataType stores the fence and path datasets into dataType
     * before updateAreaLabel and updateTrajectoryLabel read the area and length back, and the
     * parameter panel is filled before enabledComponents enables its controls.
     */
    private void refreshAll() {
        updateComponentsFromDataType();
        updateParametersPanelVisibility();
        fillParameters();
        enabledComponents();

        // write OTR-information
        updateAreaLabel();
        updateTrajectoryLabel();
        updatePointsLabel();

        // OTR-information read from analyze folder
        setDetectedObjectsLabel();
        setCandidateObjectsLabel();

        // the name of the project
        updateProjectNameField();

        // refresh select-box
        projectPanel.updateOpenListManager();
    }

    /**
     * All three option branches show the panel, so it is visible exactly when a project is open
     * and one of area, path or seed points is chosen.
     */
    private void updateParametersPanelVisibility() {
        // Visible parameters only when selector 'area', 'path' or 'seed points' been selected
        if (dataType != null) {
            if (rangeComponent.optionArea()) {
                parametersPanel.setVisible(true);
            } else if (rangeComponent.optionPath()) {
                parametersPanel.setVisible(true);
            } else if (rangeComponent.optionSeedPoints()) {
                parametersPanel.setVisible(true);
            } else {
                parametersPanel.setVisible(false);
            }
        } else {
            parametersPanel.setVisible(false);
        }
    }

    // Busy while a task is processing or the analyzer is running
    private boolean isBusy() {
        // True while the task manager processes a job of this panel or the in-place analyzer runs;
        // most refresh, label and test methods consult it.
        return (getTaskManager().isProcessing(this) || analyzer.busy());
    }

    /**
     * Returns without touching anything while busy, so a refresh during an analysis leaves the
     * reference components on the data being analyzed.
     */
    private void updateComponentsFromDataType() {
        if (isBusy()) {
            return;
        }

        // No project: the reference falls back to the path option, the fence and path components
        // lose their directories and point cloud, all value labels are blanked and the progress
        // bar is cleared.
        if (dataType == null) {
            rangeComponent.setOptionPath();
            // 3D Area
            fenceComponent.setFenceDirectory(null, null);
            fenceComponent.setPointCloudFile(null);
            valueArea.setText("");
            // Trajectory
            pathComponent.setPathDirectory(null);
            pathComponent.setPointCloudFile(null);
            valueLength.setText("");
            trimComponent.setComponents();
            // clear progress
            ManageProjectUtils.clearProgressMonitor(progressBar);
            // activate one reference checkbox AND one view setting checkbox and refresh reference panels
            rangeComponent.selectViewSettingCheckBoxes();
            rangeComponent.refreshReferencePanels();
            // results
            valueDetected.setText("");
            valueCandidates.setText("");
            // points of interest          
            valuePoints.setText("");
            return;
        }

        // 3D Area        
        fenceComponent.setFenceDirectory(dataType.getAreaDirectory(), null);
        // The component gets its directory and point cloud before its fence dataset is read back
        // into the project; reading it first would store the previous project's fence.
        fenceComponent.setPointCloudFile(dataType.getPointCloudFile());
        dataType.setArea(fenceComponent.getFenceDataSet());

        // Trajectory
        pathComponent.setPathDirectory(dataType.getTrajectDirectory());
        pathComponent.setPointCloudFile(dataType.getPointCloudFile());
        // The same order as for the fence: directory and point cloud first, then the path dataset
        // is stored with the current show-paths setting.
        dataType.setTraject(pathComponent.getPathDataSet(), rangeComponent.showPaths());
        trimComponent.setComponents();

        // points of interest of detection
        dataType.setPointsOfInterest();
        
        // clear progress
        ManageProjectUtils.clearProgressMonitor(progressBar);
        // parameters
        dataType.getDetector().setParametersAndComponentsWithFile(dataType.getParametersFile());

        // refresh reference panels
        rangeComponent.refreshReferencePanels();
    }

    /** Refresh the test controls. */
    public void setTestComponents() {
        testController.setComponents();
    }

    /**
     * Sets three states. Busy: reference, result and parameter controls are disabled. No project:
     * the same controls are disabled. Project open and idle: they are enabled, and the job
     * controls follow the chosen reference. Example: path chosen with no trajectory loaded gives
     * hasTraject false, so the job controls and the path view checkbox stay off.
     */
    public void enabledComponents() {
        if (isBusy()) {
            projectPanel.enabledMenuItems(true);
            if (dataType != null) {
                dataType.getDetector().disabledComponents();
            }

            // While busy the task manager's controls get true only when a task of this panel is
            // processing; when only the in-place analyzer or a test runs they get false.
            if (getTaskManager().isProcessing(this)) {
                getTaskManager().enabledComponents(this, true);
            } else {
                getTaskManager().enabledComponents(this, false);
            }
            rangeComponent.enabledComponents(false);
            fenceComponent.enabledComponents(false);
            labelSurface.setEnabled(false);
            valueArea.setEnabled(false);
            pathComponent.enabledComponents(false);
            labelTrajectory.setEnabled(false);
            valueLength.setEnabled(false);
            trimComponent.enabledComponents(false);
            rangeComponent.disabledViewSettingCheckBoxes();
            labelDetected.setEnabled(false);
            valueDetected.setEnabled(false);
            labelCandidates.setEnabled(false);
            valueCandidates.setEnabled(false);
            allParametersButton.setEnabled(false);
            allParametersButtonWithText.setEnabled(false);
            pointsComponent.enabledComponents(false);
            labelPoints.setEnabled(false);
            valuePoints.setEnabled(false);
            // The test controller receives true in this branch and in the no-project branch, and
            // false only when a project is open and idle.
            testController.enabledComponents(true);
            // Update parameter
            if (parametersWindow != null) {
                parametersWindow.disabledParameterComponentsInThisWindow();
            }
            return;
        }
        projectPanel.enabledMenuItems(false);
        if (dataType == null) {//case dataType = null
            rangeComponent.enabledComponents(false);
            fenceComponent.enabledComponents(false);
            labelSurface.setEnabled(false);
            valueArea.setEnabled(false);
            pathComponent.enabledComponents(false);
            labelTrajectory.setEnabled(false);
            valueLength.setEnabled(false);
            trimComponent.enabledComponents(false);
            allParametersButton.setEnabled(false);
            allParametersButtonWithText.setEnabled(false);
            rangeComponent.disabledViewSettingCheckBoxes();
            labelDetected.setEnabled(false);
            valueDetected.setEnabled(false);
            labelCandidates.setEnabled(false);
            valueCandidates.setEnabled(false);
            pointsComponent.enabledComponents(false);
            labelPoints.setEnabled(false);
            valuePoints.setEnabled(false);
            testController.enabledComponents(true);
            return;
        }
        // Project open and not busy: every reference component is enabled; which analysis controls
        // can be used is decided further down by the chosen option.
        rangeComponent.enabledComponents(true);
        fenceComponent.enabledComponents(true);
        // 3D Area         
        labelSurface.setEnabled(true);
        valueArea.setEnabled(true);
        // paths
        pathComponent.enabledComponents(true);
        labelTrajectory.setEnabled(true);
        valueLength.setEnabled(true);
        trimComponent.enabledComponents(true);
        // etc
        dataType.getDetector().enabledComponents();
        allParametersButton.setEnabled(true);
        allParametersButtonWithText.setEnabled(true);
        if (rangeComponent.optionArea()) {
            getTaskManager().enabledComponents(this, dataType.hasArea());
            // The five flags of enabledViewSettingCheckBoxes are path, seed points, area and two
            // that are false in every branch; each option enables only its own checkbox, and only
            // when that data exists.
            rangeComponent.enabledViewSettingCheckBoxes(false, false, dataType.hasArea(), false, false);
        } else if (rangeComponent.optionPath()) {
            getTaskManager().enabledComponents(this, dataType.hasTraject());
            rangeComponent.enabledViewSettingCheckBoxes(dataType.hasTraject(), false, false, false, false);
        } else if (rangeComponent.optionSeedPoints()) {
            getTaskManager().enabledComponents(this, dataType.hasPointsOfInterest());
            rangeComponent.enabledViewSettingCheckBoxes(false, dataType.hasPointsOfInterest(), false, false, false);
        } else {
            getTaskManager().enabledComponents(this, false);
            rangeComponent.disabledViewSettingCheckBoxes();
        }
        pointsComponent.enabledComponents(true);
        labelPoints.setEnabled(true);
        valuePoints.setEnabled(true);
        // Each result label is enabled only when its file exists in the project, independently of
        // the other; a project with a detected file but no candidates file shows one enabled and
        // one greyed row.
        if (dataType.hasDetectedFile()) {
            labelDetected.setEnabled(true);
            valueDetected.setEnabled(true);
        } else {
            labelDetected.setEnabled(false);
            valueDetected.setEnabled(false);
        }
        if (dataType.hasCandidatesFile()) {
            labelCandidates.setEnabled(true);
            valueCandidates.setEnabled(true);
        } else {
            labelCandidates.setEnabled(false);
            valueCandidates.setEnabled(false);
        }
        testController.enabledComponents(false);
        // Update parameter
        if (parametersWindow != null) {
            // Re-enables the window's parameter controls after the busy branch disabled them with
            // disabledParameterComponentsInThisWindow.
            parametersWindow.enabledParameterComponentsInThisWindow(null, null);
        }
    }

    private void updateProjectNameField() {
        if (dataType == null) {
            projectPanel.setTextFieldNameProject(null);
        } else {
            projectPanel.setTextFieldNameProject(dataType.getNameProject());
        }
    }

    /** Select a dataset in the project choice when the panel is first shown and no project is open. */
    public void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
        if (dataType == null) {
            projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }

    private void updateAreaLabel() {
        if (dataType == null) {
            this.valueArea.setText("");
        } else {
            this.valueArea.setText(dataType.getArea());
        }
    }

    private void updateTrajectoryLabel() {
        if (dataType == null) {
            valueLength.setText("");
        } else {
            valueLength.setText(dataType.getTraject());
        }
    }

    private void updatePointsLabel() {
        if (dataType == null) {
            valuePoints.setText("");
        } else {
            // Converted by string concatenation, so a project without seed points shows "0" rather
            // than a blank label.
            int numberOfPointsOfInterest = dataType.getNumberOfPointsOfInterest();
            valuePoints.setText("" + numberOfPointsOfInterest);
        }
    }

    /**
     * Blank with no project and also while busy, so no count from an earlier run is shown during
     * an analysis; otherwise the text comes from the project as a string.
     */
    public void setDetectedObjectsLabel() {
        if (dataType == null) {
            valueDetected.setText("");
        } else if (isBusy()) {
            valueDetected.setText("");
        } else {
            valueDetected.setText(dataType.getNumberOfDetectedObjects());
        }
    }

    public void setCandidateObjectsLabel() {
        if (dataType == null) {
            valueCandidates.setText("");
        } else if (isBusy()) {
            valueCandidates.setText("");
        } else {
            valueCandidates.setText(dataType.getNumberOfCandidateObjects());
        }
    }

    /**
     * Pans to the fence dataset, the path dataset or the bounds of the seed points, by the chosen
     * option; with no option nothing moves, and any exception is only logged so opening a project
     * still completes.
     */
    private void zoomToDataSet() {
        try {
            if (dataType == null) {
                return;
            }
            if (rangeComponent.optionArea()) {
                I_DataSet fenceDataSet = fenceComponent.getFenceDataSet();
                ControlManager.panToProject(getDesktop(), fenceDataSet);
            } else if (rangeComponent.optionPath()) {
                I_DataSet pathDataSet = pathComponent.getPathDataSet();
                ControlManager.panToProject(getDesktop(), pathDataSet);
            } else if (rangeComponent.optionSeedPoints()) {
                // Get bounds of all points of interest
                CRSSpatialBounds pointsOfInterest = dataType.getBoundsPointsOfInterest();
                ControlManager.panToProject(getDesktop(), pointsOfInterest);
            }
        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while zoom to dataset");
        }
    }

    /**
     * Show or close all parameters window.
     *
     * @param evt Action event
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Both parameter buttons act as one toggle. A visible window is closed and dropped; a
        // window the user closed but that is still referenced is dropped and rebuilt; with no
        // window a new one is built.
        if ((evt.getSource() == allParametersButton) || (evt.getSource() == allParametersButtonWithText)) {
            if (parametersWindow != null) {
                // Close window when exists
                if (parametersWindow.isVisible()) {
                    parametersWindow.close();
                    parametersWindow = null;
                    return;
                }
                parametersWindow = null;
            }
            // Window with all parameters
            if (dataType != null) {
                File parametersFile = dataType.getParametersFile();
                // The window is built only when the project already has its parameters file;
                // otherwise the click does nothing and the field stays null.
                if (parametersFile.exists()) {
                    FeatureDetector featureDetector = dataType.getDetector().getFeatureDetector();
                    // Only the parameters of the "automated" group are listed, and the same group
                    // name is passed to the window.
                    String groupName = "automated";
                    ArrayList<String> allFeatureParameters = dataType.getDetector().getAllParameters(groupName);
                    parametersWindow = new DetectorAllParametersWindow(getDesktop().getPreferenceManager(), parametersFile, getApplication().getFrame(), featureDetector, groupName, allFeatureParameters, sideBarPanel, null);
                }
            }
        }
    }

    /**
     * With no project the detector panel stays null, so fillParameters receives null for it along
     * with the two parameter buttons.
     */
    private void fillParameters() {
        JPanel parameterPanel = null;
        if (dataType != null) {
            TreeDetector detector = dataType.getDetector();
            parameterPanel = detector.getParameterPanel();
        }
        PropertiesUtils.fillParameters(sideBarPanel, parametersHolder, parameterPanel, allParametersButton, allParametersButtonWithText);
    }

    private void addRecentProject(String fileName) {
        projectPanel.addProjectToRecentManager(fileName);
    }

    // -------------------------------------------------------------------------
    // Set or open dataset and/or project file (OTR-file) in .analyze-folder
    // -------------------------------------------------------------------------
    /**
     * Open the project of a point cloud (made beside it when it has none); null closes the project.
     * Nothing changes while an analysis runs or when the point cloud is the open one.
     *
     * @param pointCloudDataSet the point cloud
     */
    public void setPointCloudDataSet(I_DataSet pointCloudDataSet) {
        // Busy check first, so choosing another dataset during an analysis changes nothing. Null
        // closes the project; otherwise the open one is kept when its point cloud has the same
        // dataset name.
        try {
            if (isBusy()) {
                return;
            }

            if (pointCloudDataSet == null) {
                resetDataType();
                return;
            }

            // Same name as already open?
            if (dataType != null) {
                String openDataSetName = dataType.getPointCloudDataSetName();
                if (openDataSetName != null) {
                    // Names are compared exactly: with "cloud_a" open, choosing "cloud_a" again
                    // returns at once, and choosing "cloud_b" opens a new project.
                    boolean sameName = openDataSetName.equals(pointCloudDataSet.getDataSetName());
                    if (sameName) {
                        return;
                    }
                }
            }

            // The old project is closed before the new one is tried, so a failed open leaves no
            // project at all rather than the previous one.
            recreateDataType();
            // The third argument is true here and false in newMenuAction.
            boolean ok = dataType.openProject(pointCloudDataSet, this, true);
            if (!ok) {
                closeDataType();
                refreshAll();
                return;
            }

            // The project is added to the recent list only after a successful open.
            addRecentProject(dataType.getRecentFileName());

            refreshAll();

            // Zoom comes last, after refreshAll has loaded the fence and path datasets that it
            // pans to.
            zoomToDataSet();

        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while set point cloud dataset");
        }
    }

    /**
     * Opens a saved project file; the dataset name is read from the file, and after success that
     * dataset is also selected in the desktop's dataset list. A null or missing file only shows an
     * error dialog.
     */
    public void openDataType(File projectFile) {
        if (projectFile != null && projectFile.exists()) {
            Message.print(ControlPanel.class.getSimpleName(), "Open trees datatype with otr-file '" + projectFile.getPath() + "'");
            // Open project file
            recreateDataType();
            String dataSetName = TreesDataType.getSourceFile(projectFile);
            boolean ok = dataType.openProject(projectFile, dataSetName, this);
            if (!ok) {
                closeDataType();
                refreshAll();
                return;
            }

            // select dataset in dataset-list
            ManageProjectUtils.selectDataSetInDatasetList(getDataSetList(), dataSetName);
            addRecentProject(dataType.getRecentFileName());
            refreshAll();
            zoomToDataSet();
        } else {
            // Show message
            ManageProjectUtils.showErrorNoProjectFile(TREES_DIALOG_TITLE);
        }
    }

    // -------------------------------------------------------------------------
    // Call back from analyze class
    // -------------------------------------------------------------------------
    /** The analysis ended well. */
    public void finishedAnalyzing() {
        // Each of the four analysis callbacks sets its own end state on the progress bar and then
        // calls cancelProcess for this panel on the task manager.
        ManageProjectUtils.finishedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    /** The analysis failed. */
    public void failedAnalyzing() {
        ManageProjectUtils.failedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    /** The analysis was cancelled. */
    public void cancelledAnalyzing() {
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    /** The analysis was stopped. */
    public void stoppedAnalyzing() {
        ManageProjectUtils.stoppedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    // -------------------------------------------------------------------------
    // Draw overlays - not only when analyzing but also with OTR-files
    // -------------------------------------------------------------------------
    @Override
    public boolean canRenderIntermediateResults() {
        return dataType != null;
    }

    @Override
    public void drawIntermediateResults(Graphics2D g2, ViewDefinition viewDefinition) {
        // Intermediate results are drawn only while busy; an idle open project draws nothing here
        // even though canRenderIntermediateResults is true.
        if (isBusy()) {
            analyzer.drawIntermediateResults(g2, viewDefinition);
        }
    }

    // -------------------------------------------------------------------------
    // DataType-methods callback methods
    // -------------------------------------------------------------------------
    @Override
    public File getProjectFile() {
        // Returns the open project's OTR file, or null with no project.
        if (dataType == null) {
            return null;
        }
        return dataType.getOTRFile();
    }

    @Override
    public File checkProjectFile(String otrFileName) {
        return TreesDataType.getPathOtrFile(otrFileName);
    }

    @Override
    public ArrayList<OpenProject> getProjectFiles(String selectedDataSetName) {
        return TreesDataType.getOtrFiles(selectedDataSetName);
    }

    @Override
    public boolean hasProject() {
        return dataType != null;
    }

    @Override
    public boolean isProjectFileOpen(File projectFile) {
        // With no project every file counts as not open; otherwise the project decides through
        // sameOtrFile.
        if (dataType != null) {
            return dataType.sameOtrFile(projectFile);
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Menu-methods callback methods
    // -------------------------------------------------------------------------
    @Override
    public void newMenuAction() {

        // Two cases. No project: a new project is made for the dataset selected in the project
        // panel, if any. A project is open: a new one is made for the same point cloud, replacing
        // it. The third argument to openProject is false in both, and neither case zooms.
        try {
            if (dataType == null) {
                I_DataSet pointCloudDataSet = projectPanel.getSelectedDataSet();
                if (pointCloudDataSet == null) {
                    return;
                }
                // Open file
                recreateDataType();
                boolean ok = dataType.openProject(pointCloudDataSet, this, false);
                if (!ok) {
                    closeDataType();
                }
                else {
                    addRecentProject(dataType.getRecentFileName());
                }
                refreshAll();
                return;
            }

            // Reopen now!
            I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
            // The point cloud is read before recreateDataType, which closes the current project
            // and nulls the field.
            if (pointCloudDataSet == null) {
                return;
            }
            recreateDataType();
            boolean ok = dataType.openProject(pointCloudDataSet, this, false);
            if (!ok) {
                closeDataType();
            }
            else {
                addRecentProject(dataType.getRecentFileName());
            }
            refreshAll();
        } catch (Exception e) {
            Message.printError(ControlPanel.class.getSimpleName(), e, "Error while create new project");
        }
    }

    @Override
    public void deleteMenuAction() {

        // Nothing to delete without a project; with one, the user is asked first and a negative
        // answer leaves everything as it is.
        try {
            if (dataType == null) {
                return;
            }

            // Show question and depending on answer delete project directory
            boolean deleteProjectBool = ManageProjectUtils.showQuestionDeleteProject(this.mainPanel, TREES_DIALOG_TITLE);
            if (deleteProjectBool) {
                // The directory and recent-file name are read before closeDataType, which nulls
                // dataType; the project is closed before its directory is deleted.
                File projectDir = dataType.getProjectDirectory();
                String projectFileName = dataType.getRecentFileName();
                projectPanel.removeProjectFromRecentManager(projectFileName);
                closeDataType();
                DetectionUtils.deleteProjectDirectory(projectDir);
                refreshAll();
            }
        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while delete project");
        }
    }

    @Override
    public void closeMenuAction() {

        try {
            // Failures while closing are logged rather than thrown back to the project panel.
            resetDataType();
        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while close project");
        }
    }

    // -------------------------------------------------------------------------
    // Select-box-methods supplied from interface callback methods
    // -------------------------------------------------------------------------
    @Override
    public void openProject(File projectFile) {
        openDataType(projectFile);
    }

    @Override
    public void openProjectWithDataSet(I_DataSet pointCloudDataSet) {
        setPointCloudDataSet(pointCloudDataSet);
    }

    @Override
    public String getSelectedDataSetName() {
        // Null with no project, else the point cloud name of the open project.
        if (dataType == null) {
            return null;
        }
        return dataType.getPointCloudDataSetName();
    }

    // -------------------------------------------------------------------------
    // The following methods supply the extension to delegate-jobs with this extension
    // -------------------------------------------------------------------------
    @Override
    public String getLabelProject() {
        // The label is read from the project file of the open project; null with no project.
        if (dataType == null) {
            return null;
        }
        return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
    }

    @Override
    public void writeLabelProject(String label) {
        if (dataType == null) {
            return;
        }
        ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), label, TreesDataType.NAME);
    }

    @Override
    public ArrayList<String> getBlackListDataSets() {
        // Null is returned for the black list.
        return null;
    }

    /**
     * Only "Trees" tasks get a label; every other type, and any exception, yields null. The
     * checks run in a fixed order: a blank location gives MESSAGE_1, a missing file gives
     * MESSAGE_2, a project without a detected file gives MESSAGE_3, and anything else gives
     * MESSAGE_4.
     */
    @Override
    public String getLabel(ProcessTask processTask) {
        try {

            String typeName = processTask.getTaskType();
            if (typeName.equals("Trees")) {

                ImportTask importTask = processTask.getImportTask();
                if (importTask == null) {
                    return null;
                }

                String projectFileName = importTask.getLocation();
                // Blank counts as missing: a location of "  " trims to length 0 and gives
                // MESSAGE_1 before the file is checked.
                if (projectFileName == null || projectFileName.trim().length() == 0) {
                    return TaskSeriesManager.MESSAGE_1;
                }

                File projectFile = new File(projectFileName);
                if (!projectFile.exists()) {
                    return TaskSeriesManager.MESSAGE_2;
                }

                // Existence alone gives MESSAGE_3 until the project also has its detected file;
                // only then is MESSAGE_4 returned.
                if (!TreesDataType.hasDetectedFileWithProjectFile(projectFile)) {
                    return TaskSeriesManager.MESSAGE_3;
                }

                return TaskSeriesManager.MESSAGE_4;

            }

        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while get label 'Trees'");
        }

        return null;
    }

    /**
     * The task runs against its own TreesDataType and a newly created OrbitClient,
     * independent of any project open in this panel. Parameters come from the saved parameters
     * file. Progress ends as READY when something is detected, FAILED when the project cannot be
     * opened or nothing is detected, and ERROR on an exception.
     */
    @Override
    public void processTask(ProcessTask processTask) {
        // A null task type throws here, since equals is called on it; this method does not catch
        // that.
        String typeName = processTask.getTaskType();
        if (!typeName.equals("Trees")) {
            return;
        }
        Message.print(ControlPanel.class.getSimpleName(), "Process Task : " + typeName);

        ImportTask importTask = processTask.getImportTask();
        if (importTask == null) {
            return;
        }
        // Declared outside the try so the finally block can close it; it stays null if create
        // throws, and then there is nothing to close.
        I_OrbitClient orbitClient = null;
        try {

            // Open project file with analyze
            File projectFile = importTask.getLocationFile();

            // Load project file and start now
            TreesDataType newDataType = new TreesDataType(this);

            // A separate client is created and opened for each task and closed in finally on
            // success, failure or error alike.
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            boolean ok = newDataType.openProjectFromTaskManager(orbitClient, projectFile);

            if (ok) {
                // Send to datatype
                File propertiesFile = newDataType.getParametersFile();
                // Parameters come from the saved file, so unsaved edits in the side bar do not
                // reach a queued task.
                TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(propertiesFile.getPath());
                ProgressMonitor progressMonitor = processTask.getProgressMonitor();

                // Run analyze
                boolean detected = AnalyzeTrees.analyze(this, newDataType, parameters, progressMonitor);
                if (detected) {
                    processTask.setProgress(TaskSeriesManager.PROGRESS_READY);
                } else {
                    processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                }
            } else {
                processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            }
        } catch (Exception ex) {
            Message.printError(ControlPanel.class.getSimpleName(), ex, "Error while process task 'Trees'");
            // The return leaves from inside catch; the finally block still closes the client.
            processTask.setProgress(TaskSeriesManager.PROGRESS_ERROR);
            return;
        } finally {
            if (orbitClient != null) {
                try {
                    orbitClient.close();
                } catch (Exception error) {
                    Message.printError(ControlPanel.class.getSimpleName(), error, "Error while close client.");
                }
            }
        }
    }

    @Override
    public void removeTask(ProcessTask processTask) {
        String typeName = processTask.getTaskType();
        if (!typeName.equals("Trees")) {
            return;
        }
    }

    /**
     * This queues the open project as a task under the "Trees" type. processTask, getLabel
     * and removeTask act only on tasks whose type equals that exact string, so the three must stay
     * in sync. It returns false with no project.
     */
    @Override
    public boolean delegateTo() {
        // The task is saved under the name of the extension directory with the OTR file path and
        // the point cloud name of the open project, stamped with the current time.
        Message.print(ControlPanel.class.getSimpleName(), "Save Trees");
        if (dataType != null) {
            String extensionName = dataType.getExtensionDirectory().getName();
            String projectPath = dataType.getOTRFile().getPath();
            String dataSetName = dataType.getPointCloudDataSetName();
            Date now = new Date();
            // The type passed here must equal the literal compared in getLabel, processTask and
            // removeTask.
            getTaskManager().saveTask(extensionName, "Trees", projectPath, dataSetName, now);
            return true;
        }
        return false;
    }

    @Override
    public boolean startNow() {
        Message.print(ControlPanel.class.getSimpleName(), "Start Trees");
        if (dataType != null) {
            // Save project file before analyzing
            dataType.saveProjectFile(true);

            // clear progress              
            ManageProjectUtils.clearProgressMonitor(progressBar);

            // The project file is saved and the progress bar cleared before these lines; the
            // analysis then gets the viewers, the saved parameters and the panel's own progress
            // monitor.
            ViewerComponent viewerComponent3D = getViewerComponent3D();
            I_ViewportComponent viewportComponent2D = getViewportComponent2D();
            File propertiesFile = dataType.getParametersFile();
            TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(propertiesFile.getPath());
            analyzer.setAttributes(dataType, viewerComponent3D, viewportComponent2D, parameters, progressBar.getMonitor());
            // Returns true as soon as the analysis has been started; the end is reported through
            // finishedAnalyzing, failedAnalyzing, cancelledAnalyzing or stoppedAnalyzing.
            analyzer.startAnalyze();
            return true;
        }
        return false;
    }

    @Override
    public boolean cancelNow() {
        Message.print(ControlPanel.class.getSimpleName(), "Cancel Trees");
        if (dataType != null) {
            // Cancel and stop only post a request to the panel's monitor, the one startNow gave
            // the analyzer, and report true; with no project nothing is requested and the result
            // is false.
            progressBar.getMonitor().requestCancel();
            return true;
        }
        return false;
    }

    @Override
    public boolean stopNow() {
        Message.print(ControlPanel.class.getSimpleName(), "Stop Trees");
        if (dataType != null) {
            progressBar.getMonitor().requestStop();
            return true;
        }
        return false;
    }

    @Override
    public boolean canDelegateToOrStartNow() {
        // The answer is true whatever the state of the panel.
        return true;
    }

    // -------------------------------------------------------------------------
    // Callback methods for notification about changes in parameters fields
    // -------------------------------------------------------------------------
    @Override
    public void change(String nameInDatakey) {
        // A changed field writes the detector's current parameter map to the parameters file for
        // that one key, then the open parameter window reloads the same key so both views agree.
        if (dataType != null) {
            // Save changes in DataKey
            TreeMap<String, Object> parameters = dataType.getDetector().getParameters();
            File parametersFile = dataType.getParametersFile();
            PropertiesUtils.changeParameter(parametersFile, parameters, nameInDatakey);

            // Update in parameter window all parameter concerned
            if (parametersWindow != null) {
                parametersWindow.setOneParameterAndComponents(nameInDatakey);
            }
        }
    }

    @Override
    public void enabledComponentsWithDependentParameterNames(String nameInDatakey) {
        if (dataType != null) {
            // Dependent parameters are enabled from the values saved in the parameters file, not
            // from unsaved field contents.
            dataType.getDetector().enabledComponentsWithDependentParameterNames(dataType.getParametersFile(), nameInDatakey);
        }
    }

    @Override
    public void selectComponentsWithDependentParameterNames(String nameInDatakey) {
        if (dataType != null) {
            dataType.getDetector().selectComponentsWithDependentParameterNames(nameInDatakey);
        }
    }

    // -------------------------------------------------------------------------
    // Callback methods about changes in the fence component
    // -------------------------------------------------------------------------
    @Override
    public void changedDataSet(FenceComponent component, I_DataSet newDataSet, boolean newDataSetSelected) {
        // A new fence makes earlier results invalid: the project's datasets are closed and its
        // analyze directory cleared before the new area is stored. Labels, enabling and a
        // non-immediate render follow even with no project.
        if (dataType != null) {
            dataType.closeDataSets();
            // Detected and candidate counts read afterwards come from the cleared directory, so
            // the result labels refresh to match.
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());
            dataType.setArea(newDataSet);
        }
        // clear progress
        ManageProjectUtils.clearProgressMonitor(progressBar);
        updateAreaLabel();
        setDetectedObjectsLabel();
        setCandidateObjectsLabel();
        enabledComponents();
        renderViewers(false);
    }

    // -------------------------------------------------------------------------
    // Callback methods about changes in the path component
    // -------------------------------------------------------------------------
    @Override
    public void changedDataSet(PathComponent component, I_DataSet newDataSet, boolean newDataSetSelected, double timeDiff) {
        // Mirrors the fence callback: datasets closed, analyze directory cleared, then the new
        // path stored with the current show-paths setting; timeDiff is not used.
        if (dataType != null) {
            dataType.closeDataSets();
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());
            dataType.setTraject(newDataSet, rangeComponent.showPaths());
        }
        // clear progress
        ManageProjectUtils.clearProgressMonitor(progressBar);
        updateTrajectoryLabel();
        setDetectedObjectsLabel();
        setCandidateObjectsLabel();
        enabledComponents();
        renderViewers(false);
    }

    @Override
    public boolean checkTimestamp(PathComponent component, double minT, double maxT) {
        return false;
    }

    @Override
    public void selectTrajectory(PathComponent component, boolean automaticMergePointCloudFiles) {
    }

    // -------------------------------------------------------------------------
    // Callback methods about changes in the region of interest component
    // -------------------------------------------------------------------------
    @Override
    public boolean hasDataTypeWhenPointsOfInterestUsed() {
        return dataType != null;
    }

    @Override
    public boolean hasListPointsOfInterest() {
        if (dataType == null) {
            return false;
        }
        return dataType.hasPointsOfInterest();
    }

    @Override
    public void refreshPointsOfInterest() {
        // Seed points are already stored by the project before this is called; only old results
        // are cleared and the point count, result labels and enabling refreshed.
        if (dataType != null) {
            dataType.closeDataSets();
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());
        }
        // clear progress
        ManageProjectUtils.clearProgressMonitor(progressBar);
        updatePointsLabel();
        setDetectedObjectsLabel();
        setCandidateObjectsLabel();
        enabledComponents();
        renderViewers(false);
    }

    @Override
    public String addPointsOfInterest(ObjectList objectList) {
        // These three calls pass straight to the open project, and the text from
        // addPointsOfInterest is returned as the project gives it.
        return dataType.addPointsOfInterest(objectList);
    }

    @Override
    public String addPointsOfInterest(File otrFile) {
        return dataType.addPointsOfInterest(otrFile);
    }

    @Override
    public void removePointsOfInterest() {
        dataType.removePointsOfInterest();
    }

    // -------------------------------------------------------------------------
    // ITrajectoryTrimComponent_trim methods
    // -------------------------------------------------------------------------
    @Override
    public void changedTrimSlider(TrajectoryTrimComponent component, String id) {
        // Moves the band focus to the slider's id in the project, then redraws so the highlighted
        // band follows the slider.
        if (dataType == null) {
            return;
        }

        // Change focus in TrajectoryTrimObject
        dataType.setBandFocus(id);

        // Refresh viewers
        renderViewers(false);
    }

    @Override
    public void focusedTrimSlider(TrajectoryTrimComponent component, String id) {
        if (dataType == null) {
            return;
        }

        // Change focus in TrajectoryTrimObject
        dataType.setFocusGained(id);

        // Refresh viewers
        renderViewers(false);
    }

    @Override
    public TrimDetection getTrimDetection(TrajectoryTrimComponent component) {
        if (dataType == null) {
            return null;
        }
        return dataType.getTrimDetection();
    }

    @Override
    public void refreshTrajectoryBands(TrajectoryTrimComponent component, String id) {
        if (dataType == null) {
            return;
        }

        // Save trim detection
        dataType.saveTrimDetection();

        // The trim detection is saved first, then the bands for the id are rebuilt and the viewers
        // redrawn.
        dataType.refreshTrajectoryBands(id);

        // Refresh viewers
        renderViewers(false);
    }

    // -------------------------------------------------------------------------
    // Listen to changes over property class and especially language ...
    // -------------------------------------------------------------------------
    @Override
    public void packageAdded(PreferenceManager preferenceManager, String name) {
    }

    @Override
    public void packageChanged(PreferenceManager preferenceManager, String name) {
        // Only a change to the "uif" package counts; then the area and trajectory labels are read
        // again from the project, while point count and result labels are left untouched.
        if (name != null && name.equals("uif")) {
            updateAreaLabel();
            updateTrajectoryLabel();
        }
    }

    @Override
    public void packageKeyChanged(PreferenceManager preferenceManager, String name, String key) {
    }

    @Override
    public void packageRemoved(PreferenceManager preferenceManager, String name) {
    }

    // -------------------------------------------------------------------------
    // Overlay-method
    // -------------------------------------------------------------------------
    @Override
    public boolean canRenderOverlay() {
        return dataType != null;
    }

    @Override
    public ArrayList<OverlayDrawObject> hasPaths() {
        // A path overlay is returned only when the path option is chosen, paths are shown and the
        // project has a trajectory line; otherwise null.
        if (rangeComponent.optionPath() && rangeComponent.showPaths()) {
            SpatialLine trajectoryLine = dataType.getTrajectoryLine();
            if (trajectoryLine != null) {
                return OverlayDrawUtils.getListDrawObjects(trajectoryLine, dataType.getTrajectoryCRS());
            }
        }
        return null;
    }

    @Override
    public ArrayList<OverlayDrawObject> hasShapes() {
        return null;
    }

    @Override
    public TrajectoryTrimManager hasBands() {
        // The bands map is only tested for null; what is returned is the project's trim manager.
        if (rangeComponent.optionPath() && rangeComponent.showPaths()) {
            HashMap<?, ?> bands = dataType.getBands();
            if (bands != null) {
                return dataType.getTrajectoryTrimManager();
            }
        }
        return null;
    }

    @Override
    public ArrayList<OverlayDrawObject> hasFences() {
        // Same pattern for areas: the area option, show areas and an existing spatial area are all
        // needed, drawn in the area's CRS.
        if (rangeComponent.optionArea() && rangeComponent.showAreas()) {
            SpatialArea spatialArea = dataType.getSpatialArea();
            if (spatialArea != null) {
                return OverlayDrawUtils.getListDrawObjects(spatialArea, dataType.getAreaCRS());
            }
        }
        return null;
    }

    @Override
    public ArrayList<OverlayDrawObject> hasPointsOfInterest() {
        if (rangeComponent.optionSeedPoints() && rangeComponent.showSeedPoints()) {
            ArrayList<CRSSpatialObject> pointsOfInterest = dataType.getPointsOfInterest();
            // An empty list of seed points returns null, the same as when the option or its
            // checkbox is off.
            if (pointsOfInterest.size() > 0) {
                return OverlayDrawUtils.getListDrawObjects(pointsOfInterest);
            }
        }
        return null;
    }

    @Override
    public OverlayDrawObject hasGroundPlane() {
        // No ground plane and no result objects are supplied, so these two overlay layers get
        // null.
        return null;
    }

    @Override
    public ArrayList<OverlayDrawObject> hasResults() {
        return null;
    }

    // -------------------------------------------------------------------------
    // Test-Manager
    // -------------------------------------------------------------------------
    @Override
    public boolean canGetTestCoordinate() {
        // A test coordinate can be taken only with a project open and no analysis running.
        return dataType != null && !isBusy();
    }

    @Override
    public boolean hasTestCoordinate() {
        if (dataType == null) {
            return false;
        }
        return dataType.hasTestCoordinate();
    }

    @Override
    public void setTestCoordinate(CRSCoordinate crsCoordinate) {
        if (dataType == null) {
            return;
        }
        dataType.setTestCoordinate(crsCoordinate);
        // enabledComponents runs again after the coordinate is stored in the project.
        enabledComponents();
    }

    @Override
    public boolean startTestService(ProgressMonitor progressMonitor) {
        // Unlike startNow the project file is not saved first, and the analyzer gets the caller's
        // monitor and no viewers; parameters again come from the saved file.
        if (dataType != null) {
            // clear progress              
            ManageProjectUtils.clearProgressMonitor(progressBar);
            File propertiesFile = dataType.getParametersFile();
            TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(propertiesFile.getPath());
            analyzer.setAttributes(dataType, parameters, progressMonitor);
            analyzer.startTest();
            return true;
        }
        return false;
    }

    @Override
    public boolean testServiceRunning() {
        // Checked because this can be asked before the constructor has created the analyzer.
        if (analyzer == null) {
            return false;
        }
        return analyzer.busyTest();
    }

    // -------------------------------------------------------------------------
    // Callback methods about changes the parameter properties
    // -------------------------------------------------------------------------
    @Override
    public void detectorParameterExtChanged(String extensionLabel, String propertyName) {
        if (dataType == null) {
            return;
        }

        // A parameter change is applied only when the label names this project's detector type;
        // the value is read from the project's parameters file.
        if (dataType.getDetector().isFeatureType(extensionLabel)) {
            dataType.getDetector().setOneParameterAndComponents(dataType.getParametersFile(), propertyName);
        }
    }

    // -------------------------------------------------------------------------
    // Callback methods to remember reference and view settings to open datatype
    // -------------------------------------------------------------------------
    @Override
    public boolean canDisplayReferencePanels() {
        // True whenever a project is open, busy or not.
        return dataType != null; // always even when analyze is running...
    }

    @Override
    public void methodOptionChanged() { // Call when method to analyze point cloud is changed!
        // A changed analysis method is written into the project file right away, then parameter
        // visibility and contents are rebuilt and the progress bar cleared before controls are
        // re-enabled.
        if (dataType != null) { // save in OTR-project file
            dataType.saveProjectFile(false);
            updateParametersPanelVisibility();
            fillParameters();
            // clear progress
            ManageProjectUtils.clearProgressMonitor(progressBar);
            enabledComponents();
        }
    }

    @Override
    public void referenceOptionChanged() {
        // The fence, path and points components are assigned after rangeComponent in the
        // constructor, so each is checked for null before it is updated.
        if (this.fenceComponent != null) {
            fenceComponent.updateComponent();
        }
        if (this.pathComponent != null) {
            pathComponent.updateComponent();
        }
        if (this.pointsComponent != null) {
            pointsComponent.updateComponent();
        }
    }

    @Override
    public void viewSettingChanged() {
        // A view setting change only redraws when a project is open, and not immediately.
        if (dataType != null) {
            renderViewers(false);
        }
    }

    @Override
    public boolean disableReferenceComboBox() {
        // False is returned, so the reference choice is not disabled.
        return false;
    }
}
