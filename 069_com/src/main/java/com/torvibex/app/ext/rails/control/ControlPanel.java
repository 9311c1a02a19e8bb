/*
 * Builds the Rails sidebar and keeps it in step with the one Rails project that may be open, held
 * in dataType (null when no project is open). The constructor assembles the project, reference,
 * parameter, analyze, results and view-setting blocks, registers the overlays, and adds itself as
 * task, preference and detector-parameter listener; close() undoes these registrations. Project
 * actions (new, open, delete, close, dataset selection) replace or release dataType and then call
 * refreshAll, which rebinds the widgets and sets their enabled state from the busy flag and from
 * the project's files. An analysis runs either interactively through analyzeRails (startNow) or as
 * a saved task in processTask, which uses its own data type and client. Viewer and listener
 * callbacks read dataType and re-render the 2D and 3D views.
 */
package com.torvibex.app.ext.rails.control;

import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.rails.RailsExtension;
import com.torvibex.app.ext.rails.analyze.AnalyzeRails;
import com.torvibex.app.ext.rails.datatype.RailsDataType;
import com.torvibex.app.ext.rails.model.RailDetector;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.trim.TrimDetection;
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
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimListener;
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
 * ControlPanel is the main panel to manage Rails projects and provide synchronization with the 3D Viewer.
 */
public final class ControlPanel implements DetectorParameterExtListener, IParameterListener, IOverlayDrawContext,
        IPathListener, ITrajectoryListener, ITrajectoryTrimListener, IRangeOfInterest, IDelegateJobListener, ITaskListener,
        IManageProject, DrawIntermediateResultsContext, PreferenceManager.ChangeListener,
        ActionListener {

    /**
     * Each caption comes from Settings.getLanguage, with the key as first argument and the text
     * given as second argument; all three are read once, when the class is loaded.
     */
    public static final String RAILS_DIALOG_TITLE = Settings.getLanguage("rails.dialog.title","Rails");
    public static final String RAILS_LABEL = Settings.getLanguage("rails.label","Rails");
    public static final String RAILS_NAME = Settings.getLanguage("rails.name","Rails Analysis");
    /**
     * Owning extension; the application, desktop, properties and extension directory are all
     * reached through it on every call.
     */
    private RailsExtension extension;
    private ManageProjectPanel projectPanel;
    private PathComponent pathComponent;
    private RangeOfInterestComponent rangeOfInterestComponent;
    /**
     * The open project, or null when none is open. Only createDataType and releaseDataType assign
     * this field, and almost every handler below branches on whether it is null.
     */
    private RailsDataType dataType;
    /**
     * Runs the interactive analysis; its busy() is one of the two conditions tested by isBusy.
     */
    private AnalyzeRails analyzeRails;
    /**
     * Root panel handed out by getComponent, holding the blocks stacked in the constructor.
     */
    private JPanel component;
    
    /**
     * Each label pair shows a caption and a value; the values are written by
     * setDetectedObjectsLabel and setCandidateObjectsLabel, and the pairs are enabled only when
     * the matching result file exists.
     */
    private JLabel detectedLabel;
    private JLabel detectedValueLabel;
    private JLabel candidatesLabel;
    private JLabel candidatesValueLabel;
    
    /**
     * Its monitor is handed to the interactive analysis in startNow, receives cancel and stop
     * requests, and is cleared whenever the project, trajectory or method option changes.
     */
    private ToolProgressBar progressBar;
    /**
     * Both buttons have this panel as ActionListener, and actionPerformed treats a click on either
     * one the same way.
     */
    private JButton allParametersButton;
    private JButton allParametersTextButton;

    /**
     * Parameter window opened from the buttons; null when none has been opened. releaseDataType
     * and a second click close it, and the parameter callbacks push changes into it while it
     * exists.
     */
    private DetectorAllParametersWindow parametersWindow;
    /**
     * Both panels are handed to PropertiesUtils.fillParameters in refreshParameters, which fills
     * sideBarPanel with the detector's parameter panel.
     */
    private JPanel mainPanel;
    private JLabel lengthLabel;
    private JLabel trajectoryLabel;
    /**
     * Trim controls for the trajectory; it calls back into this panel through the
     * ITrajectoryTrimListener methods.
     */
    private TrajectoryTrimComponent trimComponent;
    private JPanel sideBarPanel;
    /**
     * Cached in the constructor so that close() removes the listener from the same task manager it
     * was added to.
     */
    private TaskManager taskManager;
    
    /**
     * The build order matters: taskManager is set first because getTaskManager returns it when the
     * job panel is created, rangeOfInterestComponent exists before PathComponent receives it, and
     * analyzeRails is created before refreshAll, since refreshAll reaches isBusy, which calls
     * analyzeRails.busy(). All labels and buttons must also exist before that final refresh,
     * because refreshAll writes to them.
     */
    public ControlPanel(RailsExtension extension){
        this.extension=extension;
        //
        ControlPanel panel = this;
        //
        // Register this panel as a task listener
        //
        taskManager = panel.getDesktop().getTaskManager();
        // Paired with removeTaskListener in close(); the other listener registrations at the end
        // of the constructor are removed there as well.
        panel.taskManager.addTaskListener(panel);
        //
        panel.projectPanel = new ManageProjectPanel(panel.getDesktop(), panel, "ext_rails", null, null, false,OrbitNaming.getTextSource());
        //
        RangeOfInterestObject rangeObject = new RangeOfInterestObject(ControlPanel.RAILS_LABEL);
        // The range object offers the path option, and the component built from it uses this panel
        // as context for the IRangeOfInterest callbacks.
        rangeObject.setOptionPathAvailable();
        panel.rangeOfInterestComponent = new RangeOfInterestComponent(rangeObject,panel);
        //
        //PathComponent
        panel.pathComponent = new PathComponent(panel.getApplication(), panel.rangeOfInterestComponent, ControlPanel.RAILS_DIALOG_TITLE);
        //
        //Suffix name
        panel.pathComponent.setSuffixName("Rails");
        //
        // Do not show path dataset in DataSetList
        //
        panel.pathComponent.setShowPathDataSetInDataSetList(false);
        // The path component neither lists its dataset nor zooms to it; after a project opens,
        // zoomToProject pans the view instead.
        panel.pathComponent.setZoomToDataSet(false);
        //
        // Add this panel as a listener for trajectory listener
        //
        panel.pathComponent.addPathListener(panel);
        // Two separate hooks: addPathListener delivers changedDataSet and related calls, while
        // setTrajectoryListener installs this panel as the single trajectory listener.
        panel.pathComponent.setTrajectoryListener(panel);
        //
        JPanel pathPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        // Centers the path selector in a flow panel that has no gaps.
        pathPanel.add(panel.pathComponent.getComponent());
        //
        panel.lengthLabel = ManageProjectUtils.getLabelLength();
        // Starts empty; refreshTrajectoryLabel fills it from the project's trajectory, and
        // packageChanged refreshes it when the "uif" package changes.
        panel.trajectoryLabel = OrbitComponents.createLabel("");
        //
        panel.trimComponent = new TrajectoryTrimComponent(0, panel);
        //
        panel.progressBar = new ToolProgressBar();

        // The captions come from ManageProjectUtils; the value labels start empty until a project
        // with results is open.
        panel.detectedLabel = ManageProjectUtils.getLabelDetected();
        panel.detectedValueLabel = OrbitComponents.createLabel("");

        panel.candidatesLabel = ManageProjectUtils.getLabelCandidates();
        panel.candidatesValueLabel = OrbitComponents.createLabel("");

        //
        JPanel lengthTrajectoryPanel = OrbitComponents.createPanel(new HorizontalLayout());
        // Row showing the length caption next to the current trajectory text.
        lengthTrajectoryPanel.add(panel.lengthLabel,HorizontalLayout.place(0));
        lengthTrajectoryPanel.add(panel.trajectoryLabel,HorizontalLayout.place(0));
        //
        JPanel trimPanel = TrajectoryTrimComponent.getPanelToUse();
        // The trim controls are added into the panel supplied by
        // TrajectoryTrimComponent.getPanelToUse.
        panel.trimComponent.addComponents(trimPanel,1);
        //
        // Reference panel for the path option
        //
        JPanel referencePanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        // The reference panel stacks the path selector, the length/trajectory row and the trim
        // controls, and it becomes the panel shown for the path option.
        referencePanel.add(pathPanel,VerticalLayout.place(0, true, true));
        referencePanel.add(lengthTrajectoryPanel,VerticalLayout.place(0, true, true));

        referencePanel.add(trimPanel,VerticalLayout.place(5, true, true));
        //
        panel.rangeOfInterestComponent.setReferencePanelPath(referencePanel);
        //
        //Detection Parameters Components
        panel.allParametersButton = OrbitComponents.createAllParameterButton(panel);
        // Both are created with this panel as listener and, like the labels, are enabled only
        // while a project is open and nothing is running.
        panel.allParametersTextButton = OrbitComponents.createAllParameterButtonWithText(panel);
        //
        panel.sideBarPanel = OrbitLookAndFeel.createSideBarPanel();
        //
        panel.mainPanel = OrbitComponents.createPanel(new BorderLayout());
        //
        ///////Analyze Components
        JPanel delegateJobPanel = panel.getTaskManager().getDelegateJobPanel(panel, panel.progressBar, true, null,
                true, true);
        //
        JPanel resultsPanel;
        // Detected and candidate rows are built the same way and placed in the results sidebar
        // panel, with a gap of 2 before the candidates row.
        JPanel detectedPanel = OrbitComponents.createPanel(new HorizontalLayout());
        detectedPanel.add(panel.detectedLabel,HorizontalLayout.place(0));
        detectedPanel.add(panel.detectedValueLabel,HorizontalLayout.place(0));
        //
        JPanel candidatesPanel = OrbitComponents.createPanel(new HorizontalLayout());
        candidatesPanel.add(panel.candidatesLabel,HorizontalLayout.place(0));
        candidatesPanel.add(panel.candidatesValueLabel,HorizontalLayout.place(0));

        //
        resultsPanel = OrbitLookAndFeel.createSideBarPanel();
        //
        resultsPanel.add(detectedPanel,VerticalLayout.place(0, true));
        resultsPanel.add(candidatesPanel,VerticalLayout.place(2, true));
        ///////View Settings
        JPanel viewSettingsPanel = OrbitLookAndFeel.createSideBarPanel();
        // The view-setting checkboxes come from the range-of-interest component; enabledComponents
        // turns them on only when the project has a trajectory.
        viewSettingsPanel.setLayout(new VerticalLayout(0, 0.5f));
        viewSettingsPanel.add(panel.rangeOfInterestComponent.getPanelViewSettingCheckBoxes(),
                VerticalLayout.place(0, true, true));
        //
        //Main component
        //
        panel.component = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
        // The project panel goes first; the other blocks follow, each placed with a gap of 2.
        panel.component.add(panel.projectPanel.getComponent(), VerticalLayout.place(0, true));
        //Add Blocks for Reference Options, Parameters, Analyze, Results, View Settings
        panel.component.add(panel.rangeOfInterestComponent.getComponent(), VerticalLayout.place(2, true));
        //
        panel.component.add(ManageProjectUtils.getPanelParameters(panel.sideBarPanel),
                VerticalLayout.place(2, true));
        //
        panel.component.add(ManageProjectUtils.getPanelAnalyze(delegateJobPanel),
                VerticalLayout.place(2, true));
        //
        panel.component.add(ManageProjectUtils.getPanelResults(resultsPanel),
                VerticalLayout.place(2, true));
        //
        panel.component.add(ManageProjectUtils.getBlockPanelViewSettings(viewSettingsPanel),
                VerticalLayout.place(2, true));
        //
        //Initialize Analyze
        panel.analyzeRails = new AnalyzeRails(panel);
        //
        //Add 2D Viewer Overlay
        new Mapcanvas2DOverlay(panel);
        //
        //Add 3D Viewer Overlay
        new Mapcanvas3DOverlay(panel);
        
        //Add 3D Viewer Overlay GL
        new MapcanvasGLOverlay(panel);
        
        //Added the drawing of the intermediate results Overlay
        new DrawIntermediateResults2DOverlay(panel);
        //Added the drawing of the intermediate results 3D Overlay
        new DrawIntermediateResults3DOverlay(panel);
        //
        //Added the drawing of the intermediate results GL Overlay
        new DrawIntermediateResultsGLOverlay(panel);
        
        //
        //Refresh
        //
        panel.refreshAll();
        //
        //add change listener
        panel.getPreferenceManager().addChangeListener(panel);
        //
        DetectorParameterExtUpdater.addDetectorParameterListener(panel);
    }

    /**
     * Directory of the owning extension; the panel itself stores no files.
     */
    public final File getExtensionDirectory(){
        return extension.getExtensionDirectory();
    }
    /**
     * Exposes the range-of-interest component that was built in the constructor.
     */
    public final RangeOfInterestComponent getRangeOfInterestComponent(){
        return rangeOfInterestComponent;
    }

    /**
     * The task, preference and detector parameter listeners are removed here.
     */
    public final void close(){
        //
        // Remove this panel as a task listener
        //
        taskManager.removeTaskListener(this);
        // Undoes the constructor's preference and detector-parameter registrations; until close()
        // runs, those sources keep calling this panel.
        getPreferenceManager().removeChangeListener(this);
        DetectorParameterExtUpdater.removeDetectorParameterListener(this);
    }
    
    /**
     * Root of the panel tree assembled in the constructor.
     */
    public final JComponent getComponent() {
        return component;
    }
    
    /**
     * The trim mode and type are read from the trim component when they are requested, not stored
     * here.
     */
    public final int getTrajectoryTrimMode() {
        return trimComponent.getMode();
    }
    
    public final int getTrajectoryTrimType() {
        return trimComponent.getType();
    }
    
    /**
     * These accessors resolve through the extension or the desktop on each call; only the task
     * manager is cached.
     */
    public final Application getApplication() {
        return extension.getApplication();
    }
    
    public final I_OrbitClient getOrbitClient () {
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
    
    /**
     * Returns the instance cached in the constructor, not a fresh desktop lookup.
     */
    public final TaskManager getTaskManager () {
        return taskManager;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //Implements
    
    public final RailsDataType getDataType() {
        // Null when no project is open; callers must check for it.
        return dataType;
    }
    
    /**
     * Releases any current project first, so the old project is closed and its parameter window is
     * gone before the replacement exists. The new RailsDataType is not yet opened: every caller
     * follows with openProject and calls releaseDataType if that returns false.
     */
    private void createDataType(){
        releaseDataType();
        dataType = new RailsDataType(this);
    }
    
    /**
     * Closes the project's data, forces a 2D and 3D re-render so nothing of it stays drawn, and
     * closes a visible parameter window that belongs to its parameters file. A hidden window stays
     * referenced until actionPerformed discards it.
     */
    private void releaseDataType() {
        if (dataType != null) {
            //Remove all data
            dataType.closeProject();
            //Refresh components
            renderViews(true);
            //Close the parameters window
            if (parametersWindow!=null && parametersWindow.isVisible()) {
                // Cleared so the next button click opens a new window for whichever project is
                // current by then.
                parametersWindow.close();
                parametersWindow = null;
            }
        }
        // Set to null on every call, so calling this with no project open does nothing else.
        dataType = null;
    }
    
    /**
     * Close project, refresh and clear label Detected and Candidates
     */
    private void closeProjectAndRefresh(){
        //
        releaseDataType();
        //
        refreshAll();
    }
    
    //Force render 3D Viewer, add true to force render 2D Viewer
    private void renderViews(boolean hasShapes) {
        //
        getViewerComponent3D().render(true);
        //
        if (hasShapes) {
            // The 3D viewer is always forced; the 2D viewport is forced only when hasShapes is
            // true, otherwise it gets a plain render(). Only releaseDataType passes true.
            getViewportComponent2D().render(true);
        } else {
            getViewportComponent2D().render();
        }
    }
    
    /**
     * The order matters: refreshComponents first pushes the project's trajectory into dataType,
     * and enabledComponents and the labels then read hasTraject and the result files from that
     * updated state.
     */
    private void refreshAll() {
        refreshComponents();
        refreshParameters();
        enabledComponents();
        refreshTrajectoryLabel();
        setDetectedObjectsLabel();
        setCandidateObjectsLabel();
        //
        refreshProjectName();
        //
        //Refresh open list manager
        projectPanel.updateOpenListManager();
    }
    
    /**
     * Busy while the task manager is processing a job for this panel or while the interactive
     * analysis runs.
     */
    private boolean isBusy() {
        if (getTaskManager().isProcessing(this) || analyzeRails.busy()) {
            return true;
        }
        return false;
    }
    
    private void refreshComponents() {
        //
        if (isBusy()) {
            // While busy the widgets are left bound as they are, so the running analysis does not
            // lose its inputs; refreshAll still updates the enabled states and the labels.
            return;
        }
        //
        if (dataType == null) {
            // No project: the path option is reset, the path selector is detached from any
            // directory or point cloud, and the trim controls, progress, checkboxes and result
            // values are cleared.
            rangeOfInterestComponent.setOptionPath();
            //
            pathComponent.setPathDirectory(null);
            pathComponent.setPointCloudFile(null);
            //
            trajectoryLabel.setText("");
            //
            trimComponent.setComponents();
            //
            ManageProjectUtils.clearProgressMonitor(progressBar);
            //Clear pressed checkboxes
            rangeOfInterestComponent.selectViewSettingCheckBoxes();
            //Refresh reference panels
            rangeOfInterestComponent.refreshReferencePanels();
            //
            detectedValueLabel.setText("");
            //
            candidatesValueLabel.setText("");
            //
        } else {
            // The trajectory directory and point cloud file are set before getPathDataSet is read,
            // and that dataset is then handed back to dataType as its trajectory.
            pathComponent.setPathDirectory(dataType.getTrajectDirectory());
            //
            pathComponent.setPointCloudFile(dataType.getPointCloudFile());
            //
            dataType.setTraject(pathComponent.getPathDataSet(),
                    rangeOfInterestComponent.showPaths());
            //
            trimComponent.setComponents();
            //Update Monitor
            ManageProjectUtils.clearProgressMonitor(progressBar);
            //Parameters
            dataType.getDetector().setParametersAndComponentsWithFile(dataType.getParametersFile());
            //Refresh reference panels
            rangeOfInterestComponent.refreshReferencePanels();
        }
    }
    
    /**
     * Sets three states. While busy, the reference, parameter and result widgets are disabled, and
     * the arguments passed to projectPanel and to the task manager are true. When idle with no
     * project, everything is off and both arguments are false. When idle with a project,
     * everything is on, except that the analyze controls and view checkboxes follow hasTraject and
     * each result row follows its file.
     */
    public final void enabledComponents() {
        if (isBusy()) {
            //Project
            projectPanel.enabledMenuItems(true);
            //Parameters
            if (dataType != null){
                // Only an open project has a detector whose components can be disabled.
                dataType.getDetector().disabledComponents();
            }
            //Analyze
            getTaskManager().enabledComponents(this,true);
            //Reference
            rangeOfInterestComponent.enabledComponents(false);
            pathComponent.enabledComponents(false);
            lengthLabel.setEnabled(false);
            trajectoryLabel.setEnabled(false);
            trimComponent.enabledComponents(false);
            rangeOfInterestComponent.disabledViewSettingCheckBoxes();

            //Results
            detectedLabel.setEnabled(false);
            detectedValueLabel.setEnabled(false);

            candidatesLabel.setEnabled(false );
            candidatesValueLabel.setEnabled(false);

            //Parameters
            allParametersButton.setEnabled(false);
            allParametersTextButton.setEnabled(false);
            // An open parameter window stays visible, but its controls cannot be edited during the
            // run.
            if (parametersWindow != null) {
                parametersWindow.disabledParameterComponentsInThisWindow();
            }
        }
        else {
            //Project
            projectPanel.enabledMenuItems(false);
            //
            if (dataType == null) {
                //Reference
                rangeOfInterestComponent.enabledComponents(false);
                // Without a project, every reference, parameter, analyze and result control is
                // disabled.
                pathComponent.enabledComponents(false);
                lengthLabel.setEnabled(false);
                trajectoryLabel.setEnabled(false);
                trimComponent.enabledComponents(false);
                //Parameters
                allParametersButton.setEnabled(false);
                allParametersTextButton.setEnabled(false);
                //Analyze
                getTaskManager().enabledComponents(this,false);
                //
                rangeOfInterestComponent.disabledViewSettingCheckBoxes();

                detectedLabel.setEnabled(false);
                detectedValueLabel.setEnabled(false);
                candidatesLabel.setEnabled(false);
                candidatesValueLabel.setEnabled(false);
            } else {
                //Reference panels
                rangeOfInterestComponent.enabledComponents(true);
                //Reference options
                pathComponent.enabledComponents(true);
                lengthLabel.setEnabled(true);
                trajectoryLabel.setEnabled(true);
                //
                trimComponent.enabledComponents(true);
                //Parameters
                dataType.getDetector().enabledComponents();
                allParametersButton.setEnabled(true);
                allParametersTextButton.setEnabled(true);
                //Analyze
                getTaskManager().enabledComponents(this,dataType.hasTraject());
                //View setting check boxes
                rangeOfInterestComponent.enabledViewSettingCheckBoxes(dataType.hasTraject(),
                        false, false, false, false);
                //Results
                if (dataType.hasDetectedFile()) {
                    // A result row is enabled only when its result file exists, for example after
                    // a finished analysis.
                    detectedLabel.setEnabled(true);
                    detectedValueLabel.setEnabled(true);
                } else {
                    detectedLabel.setEnabled(false);
                    detectedValueLabel.setEnabled(false);
                }
                //Results
                if (dataType.hasCandidatesFile()) {
                    candidatesLabel.setEnabled(true );
                    candidatesValueLabel.setEnabled(true);
                } else {
                    candidatesLabel.setEnabled(false);
                    candidatesValueLabel.setEnabled(false);
                }

                if (parametersWindow != null) {
                    // Re-enables the open window's controls after a run, passing null for both
                    // arguments.
                    parametersWindow.enabledParameterComponentsInThisWindow(null, null);
                }
            }
            
        }
    }
    
    private void refreshProjectName() {
        if (dataType == null) {
            // With no project the name field receives null.
            projectPanel.setTextFieldNameProject(null);
            
        } else {
            projectPanel.setTextFieldNameProject(dataType.getNameProject());
        }
    }
    
    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
        if (dataType == null) {
            // Acts only when no project is open, so opening the sidebar does not replace the
            // current project's dataset.
            projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
    
    private void refreshTrajectoryLabel() {
        if (dataType == null) {
            trajectoryLabel.setText("");
        }
        else
        {
            // The label text is whatever getTraject returns for the open project.
            trajectoryLabel.setText(dataType.getTraject());
        }
    }
    
    /**
     * The count is blanked while busy so that a value from before the run is not shown; otherwise
     * it is the string returned by dataType.
     */
    public final void setDetectedObjectsLabel() {
        //
        if (dataType == null) {
            detectedValueLabel.setText("");
        } else {
            if (isBusy()) {
                detectedValueLabel.setText("");
            } else {
                detectedValueLabel.setText(dataType.getNumberOfDetectedObjects());
            }
        }

    }

    /**
     * Same rules as setDetectedObjectsLabel, applied to the candidate count.
     */
    public final void setCandidateObjectsLabel() {
        //
        if (dataType == null) {
            candidatesValueLabel.setText("");
        } else {
            if (isBusy()) {
                candidatesValueLabel.setText("");
            } else {
                candidatesValueLabel.setText(dataType.getNumberOfCandidateObjects());
            }
        }

    }

    /**
     * Pans the desktop to the project's path dataset. Any exception is logged and not rethrown, so
     * a failed pan does not undo a project that has just opened.
     */
    private void zoomToProject(){
        try{
            if(dataType !=null){
                I_DataSet ds = pathComponent.getPathDataSet();
                ControlManager.panToProject(getDesktop(),ds);
            }
        }catch(Exception e){
            Message.printError("ControlPanel",e,"Error while zoom to dataset");
        }
    }
    
    /**
     * Toggles the parameter window. With a visible window, a click closes it and returns. With a
     * hidden one, the stale reference is dropped and a new window opens. With none, a window opens
     * only if a project is open and its parameters file exists on disk.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        //
        if (event.getSource() == allParametersButton || event.getSource() == allParametersTextButton) {
            if (parametersWindow != null) {
                if (parametersWindow.isVisible()) {
                    parametersWindow.close();
                    parametersWindow = null;
                    return;
                } else {
                    parametersWindow = null;
                }
            }
            if (dataType != null) {
                //
                File parametersFile = dataType.getParametersFile();
                //
                if (parametersFile.exists()) {
                    // The window is built for the detector's feature detector, using the parameter
                    // categories listed under the id "semi_automated", and it shares sideBarPanel
                    // with the sidebar.
                    FeatureDetector fd = dataType.getDetector().getFeatureDetector();
                    String id = "semi_automated";
                    //
                    ArrayList categories = dataType.getDetector().getAllParameters(id);
                    //
                    parametersWindow = new DetectorAllParametersWindow(getDesktop().getPreferenceManager(),
                            parametersFile, getApplication().getFrame(), fd, id, categories, sideBarPanel, null);
                }
            }
        }
    }
    
    private void refreshParameters() {
        // Stays null with no project, so fillParameters receives no detector panel.
        JPanel inputPanel = null;
        if (dataType != null) {
            RailDetector detector = dataType.getDetector();
            inputPanel = detector.getParameterDetectorPanel();
        }
        PropertiesUtils.fillParameters(sideBarPanel, mainPanel, inputPanel, allParametersButton, allParametersTextButton);
    }
    
    private void addRecentProject(String recentFilePath){
        // Records the project in the project panel's recent list, using the file name that the
        // data type reports.
        projectPanel.addProjectToRecentManager(recentFilePath);
    }
    
    /**
     * Reacts to the dataset chosen for the point cloud. While busy it is ignored, and null closes
     * the project. A dataset whose name matches the open project's dataset is left alone, so
     * selecting "A" again while A is open changes nothing, while selecting "B" releases A and
     * opens B. The true flag passed to openProject here differs from the false used by
     * newMenuAction. Exceptions are logged.
     */
    public final void setPointCloudDataSet(I_DataSet ids) {
        //
        try {
            //
            if (isBusy()) {
                // A running analysis keeps its project; changing the dataset is refused without
                // notice.
                return;
            }
            //
            if (ids == null) {
                //
                closeProjectAndRefresh();
                //
                return;
            }
            //
            if (dataType != null) {
                //
                String pointCloudDataSetName = dataType.getPointCloudDataSetName();
                //
                if (pointCloudDataSetName != null) {
                    //
                    if (pointCloudDataSetName.equals(ids.getDataSetName())) {
                        //
                        return;
                    }
                }
            }
            //
            createDataType();
            //
            boolean success = dataType.openProject(ids, this, true);
            //
            if (!success) {
                //
                releaseDataType();
                //
                refreshAll();
                //
                return;
            } else {
                // Add to recent project
                addRecentProject(dataType.getRecentFileName());
            }
            //
            refreshAll();
            //
            //Zoom to Project
            zoomToProject();
            //
        } catch (Exception e) {
            //
            Message.printError("ControlPanel", e, "Error while set point cloud dataset");
        }
    }

    //Open dataType with ORA-file
    public final void openDataType(File oraFile) {
        // Opens a project from its ora file; a null or missing file shows the no-project-file
        // error instead.
        if (oraFile != null && oraFile.exists()) {
            Message.print("ControlPanel", "Open rails datatype with ora-file '" + oraFile.getPath() + "'");
            
            createDataType();
            
            // The input dataset name is taken from the ora file itself, not from the dataset list.
            String dataSetName = RailsDataType.getSourceFile(oraFile);
            
            // On failure the half-built data type is released and the panel refreshed, the same
            // pattern that setPointCloudDataSet and newMenuAction follow.
            boolean isOpen = dataType.openProject(oraFile, dataSetName, this);
            
            // On success the input dataset is selected in the list. If that selection reaches
            // setPointCloudDataSet, the name check there makes it return, because this project
            // already holds that dataset.
            if (!isOpen) {
                //
                releaseDataType();
                //
                refreshAll();
                //
                return;
            }
            //Select input DataSet in DataSetList
            ManageProjectUtils.selectDataSetInDatasetList(getDataSetList(), dataSetName);
             //Add to recent project
            addRecentProject(dataType.getRecentFileName());
            //
            refreshAll();
            
            //Zoom to project
            zoomToProject();
            
        } else {
            
            // Uses the Rails dialog title for the error message.
            ManageProjectUtils.showErrorNoProjectFile(RAILS_DIALOG_TITLE);
            
        }
        
    }
    ///////////////////////////////////////////////////////////////////////////
    //Implements AnalyzeRails
    
    public final void finishedAnalyzing() {
        // Each of the four end callbacks records its outcome on progressBar and then calls
        // cancelProcess for this panel on the task manager, whose isProcessing(this) is one half
        // of isBusy.
        ManageProjectUtils.finishedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }
    
    public final void failedAnalyzing() {
        // Failure is recorded on the same progress bar, then the task manager entry is released
        // like on success.
        ManageProjectUtils.failedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }
    
    public final void cancelledAnalyzing() {
        // A cancelled run ends the same way, with its own progress state.
        ManageProjectUtils.cancelledAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    public final void stoppedAnalyzing() {
        // A stopped run also releases the task manager entry for this panel.
        ManageProjectUtils.stoppedAnalyzing(progressBar);
        getTaskManager().cancelProcess(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    //Intermediate

    public final boolean canRenderIntermediateResults() {
        // Intermediate results may be drawn whenever a project is open.
        if (dataType != null) {
            return true;
        }
        return false;
    }
    
    public final void drawIntermediateResults(Graphics2D g2, ViewDefinition vd) {
        //
        if (isBusy()) {
            // Drawing is passed to analyzeRails only while busy, so intermediate shapes appear
            // only during a run.
            analyzeRails.drawIntermediateResults(g2, vd);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //Implements IManageProject
    
    public final File getProjectFile() {
        //
        if (dataType == null) {
             // Without a project there is no ora file to report.
             return null;
        }
        //
        return dataType.getORAFile();
    }
    
    /**
     * A static lookup from a dataset name, independent of the open project.
     */
    public final File checkProjectFile(String pointCloudDataSetName) {
        //
        return RailsDataType.getPathOraFile(pointCloudDataSetName);
    }
    
    /**
     * Lists the ora projects found for the dataset name, without regard to the open project.
     */
    public final ArrayList<OpenProject> getProjectFiles(String pointCloudDataSetName) {
        //
        return RailsDataType.getOraFiles(pointCloudDataSetName);
        //
    }
    
    public final boolean hasProject() {
        //
        if (dataType == null) {
            // A project counts as open exactly when dataType is not null.
            return false;
        }
        //
        return true;
        
    }
    
    /**
     * False with no project; otherwise the open data type compares the file with its own ora file.
     */
    public final boolean isProjectFileOpen(File oraFile) {
        //
        if (dataType != null)  {
            //
            return dataType.sameOraFile(oraFile);
        }
        //
        return false;
        
    }
    
    /**
     * Creates a new project. With none open, the dataset selected in the project panel is used,
     * and a null selection does nothing. With one open, a fresh project is created on the open
     * project's point cloud dataset, because createDataType releases the current one. openProject
     * gets false in both branches, and refreshAll runs whether the open succeeded or failed.
     */
    public final void newMenuAction() {
        //
        try {
            //
            ControlPanel panel = this;
            //
            I_DataSet ids;
            //
            if (panel.dataType == null) {
                //
                ids = panel.projectPanel.getSelectedDataSet();
                //
                if (ids == null) {
                    // Nothing is selected, so no data type is created.
                    return;
                }
                //
                //Create new data type
                panel.createDataType();
                //
                boolean success = panel.dataType.openProject(ids, panel, false);
                //
                if (!success) {
                    //
                    panel.releaseDataType();
                    
                } else {
                    //Add to recent project
                    panel.addRecentProject(panel.dataType.getRecentFileName());
                }
                //
                panel.refreshAll();
                //
                return;
            }
            
            
            //dataType is already set
            //Get DataSet
            ids = panel.dataType.getPointCloudDataSet();
            //
            if (ids == null) {
                // The open project has no point cloud dataset, so it is kept and no replacement is
                // created.
                return;
            }
            //
            //Create new data type
            panel.createDataType();
            //
            boolean success = panel.dataType.openProject(ids, panel, false);
            //
            if (!success) {
                //
                panel.releaseDataType();
                
            } else {
                //Add to recent project
                panel.addRecentProject(panel.dataType.getRecentFileName());
            }
            //
            panel.refreshAll();
            
        } catch (Exception e) {
            //
            Message.printError("ControlPanel", e, "Error while create new project");
            
        }
    }
    
    /**
     * Deletes the open project after the user confirms. The directory and the recent-file name are
     * read before releaseDataType, because that call sets dataType to null. The project is closed
     * before its directory is deleted, then the panel is refreshed. Exceptions are logged.
     */
    public final void deleteMenuAction() {
        //
        try {
            //
            ControlPanel panel = this;
            //
            if (panel.dataType == null) {
                // Nothing to delete with no project open.
                return;
            }
            //
            boolean deleteProject = ManageProjectUtils.showQuestionDeleteProject(panel.component, RAILS_DIALOG_TITLE);
            //
            if (!deleteProject) {
                // The user declined; the project stays open.
                return;
            }
            //
            File dirFile = panel.dataType.getProjectDirectory();
            // Removing project from RecentManager
            String recentFileName = panel.dataType.getRecentFileName();
            // The entry is removed from the recent list first, so the list does not point at a
            // deleted project.
            panel.projectPanel.removeProjectFromRecentManager(recentFileName);
            // Release the data type before deleting the project directory
            panel.releaseDataType();

            // The directory captured before the release is the one removed.
            DetectionUtils.deleteProjectDirectory(dirFile);
            //
            panel.refreshAll();

        } catch (Exception e) {
            //
            Message.printError("ControlPanel", e, "Error while delete project");
            
        }
    }
    
    /**
     * Closing releases the data type and refreshes; an exception is logged instead of reaching the
     * menu.
     */
    public final void closeMenuAction() {
        //
        try {
            //
            closeProjectAndRefresh();
            
        } catch (Exception e) {
            //
            Message.printError("ControlPanel", e, "Error while close project");
            
        }
    }
    
    public final void openProject(File oraFile) {
        // The project panel's open request goes through openDataType, including its missing-file
        // error.
        openDataType(oraFile);
    }
    
    public final void openProjectWithDataSet(I_DataSet ids) {
        // Shares setPointCloudDataSet's busy check and same-dataset check.
        setPointCloudDataSet(ids);
    }
    
    public final String getSelectedDataSetName() {
        //
        if (dataType == null) {
            // No project means no dataset name.
            return null;
        }
        //
        return dataType.getPointCloudDataSetName();
        
    }
    
    public final String getLabelProject() {
        //
        if (dataType == null) {
            // The label is read from the project file by ManageProjectUtils; null with no project.
            return null;
        }
        //
        return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
        
    }
    
    public final void writeLabelProject(String project) {
        //
        if (dataType == null) {
            return;
        }
        //
        ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), project, "Orbit Rails");
        
    }
    
    public final ArrayList<String> getBlackListDataSets() {
        //
        return null;
        
    }
    ///////////////////////////////////////////////////////////////////////////
    //TaskManager
    
    public final String getLabel(ProcessTask processTask)  {
        //
        try {
            //
            //Check if implementing tool
            String implementer = processTask.getTaskType();
            //
            if (!implementer.equals("Rails")) {
                // Only tasks of type "Rails", the type that delegateTo saves, get a label. The
                // label depends on the task location: blank or whitespace gives MESSAGE_1, a
                // missing file gives MESSAGE_2, no detected file for the project gives MESSAGE_3,
                // and otherwise MESSAGE_4. For example, a location of "  " trims to length 0 and
                // gives MESSAGE_1. Any exception is logged and gives null.
                return null;
            }
            //
            //Get the ImportTask
            ImportTask importTask = processTask.getImportTask();
            if (importTask == null) {
                return null;
            }
            //
            //Check location
            String locationPath = importTask.getLocation();
            if (locationPath == null || locationPath.trim().length() == 0) {
                // The trim makes a location of only whitespace count as blank.
                return TaskSeriesManager.MESSAGE_1;
            }
            //Check if file exists
            File locationFile = new File(locationPath);
            if (!locationFile.exists()) {
                return TaskSeriesManager.MESSAGE_2;
            }
            //
            //Check if detected file exists for the project file
            boolean hasDataSet = RailsDataType.hasDetectedFileWithProjectFile(locationFile);
            if (!hasDataSet) {
                // The location names the project file, and the check looks for the detected file
                // that belongs to it.
                return TaskSeriesManager.MESSAGE_3;
            }
            //
            return TaskSeriesManager.MESSAGE_4;
            
        } catch (Exception e) {
            //
            Message.printError("ControlPanel", e, "Error while get label 'Rails'");
            
        }
        //
        return null;
        
    }
    
    /**
     * Runs a saved "Rails" task without touching the panel's own project. The local dataType and
     * the client are created here, and the parameters come from the project's saved parameters
     * file. The outcome is written to the task as PROGRESS_READY when the analysis finishes,
     * PROGRESS_FAILED when it does not finish or the project cannot be opened, and PROGRESS_ERROR
     * when an exception is thrown.
     */
    public final void processTask(ProcessTask processTask) {
        //
        //Check if implementing tool
        String implementer = processTask.getTaskType();
        if (!implementer.equals("Rails")) {
            return;
        }
        //
        //Process
        Message.print("ControlPanel", "Process Task : " + implementer);
        //
        //Get the ImportTask
        ImportTask importTask = processTask.getImportTask();
        if (importTask == null) {
            return;
        }
        //
        I_OrbitClient client = null;
        // client stays null until the factory returns, so the finally block skips close() if
        // creating the client failed.
        try {
            //Get the Location
            File oraFile = importTask.getLocationFile();
            //
            RailsDataType dataType = new RailsDataType(this);
            //
            client = OrbitClientFactory.create();
            //
            client.open();
            //
            boolean open = dataType.openProjectFromTaskManager(client, oraFile);
            //
            if (open) {
                //
                File parametersFile = dataType.getParametersFile();

                // Reading the parameters from the saved file means the task runs with what was
                // last saved, not with edits shown in the sidebar.
                TreeMap parameters = PropertiesUtils.getSavedParameters(parametersFile.getPath());
                //
                boolean finished = AnalyzeRails.analyze(this, dataType, parameters, processTask.getProgressMonitor());
                //
                if (finished) {
                    //
                    processTask.setProgress(TaskSeriesManager.PROGRESS_READY);
                    //
                } else {
                    //
                    processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    //
                }
            } else {
                //
                processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                //
            }
            
        } catch (Exception e) {
            //
            Message.printError("ControlPanel", e, "Error while process task 'Rails'");
            //
            processTask.setProgress(TaskSeriesManager.PROGRESS_ERROR);
            
        } finally {
            // The client is closed on every path, including a failed open or an exception; a
            // failure while closing is only logged.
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
     * Returns at once for other task types; for "Rails" tasks no state is changed either.
     */
    public final void removeTask(ProcessTask processTask){
        //
        //Check if implementing tool
        String implementer = processTask.getTaskType();
        if (!implementer.equals("Rails")) {
            return;
        }
        //
        //Remove Task (not implemented)
        //
    }
    
    /**
     * Saves the open project as a "Rails" task for later processing. The service type is the name
     * of the data type's extension directory, the location is the ora file path, and the task also
     * records the point cloud dataset name and the current time. Returns false, saving nothing,
     * when no project is open.
     */
    public final boolean delegateTo() {
        //
        Message.print("ControlPanel", "Save Rails");
        //
        ControlPanel panel = this;
        //
        if (panel.dataType != null) {
            //
            String serviceType = panel.dataType.getExtensionDirectory().getName();
            //
            panel.getTaskManager().saveTask(serviceType,
                    "Rails",
                    panel.dataType.getORAFile().getPath(),
                    panel.dataType.getPointCloudDataSetName(),
                    new Date());
            //
            return true;
        }
        //
        return false;
        //
    }
    
    /**
     * Saves the project file first, then loads the parameters from the saved parameters file and
     * hands them, with the data type, both viewers and the progress monitor, to analyzeRails
     * before starting it. Returns false when no project is open.
     */
    public final boolean startNow() {
        //
        Message.print("ControlPanel", "Start Rails");
        //
        ControlPanel panel = this;
        //
        if (panel.dataType != null) {
            //
            //Save Data Type
            panel.dataType.saveProjectFile(true);
            //
            ManageProjectUtils.clearProgressMonitor(panel.progressBar);
            //Start analysis
            ViewerComponent viewerComponent3D = panel.getViewerComponent3D();
            // The viewers are passed along so that analyzeRails can render into them during the
            // run.
            I_ViewportComponent viewportComponent2D = panel.getViewportComponent2D();
            
            File parametersFile = panel.dataType.getParametersFile();

            // Loaded after the save above, so the analysis uses the values that were just written.
            TreeMap parameters = PropertiesUtils.getSavedParameters(parametersFile.getPath());
            panel.analyzeRails.setAttributes(panel.dataType, viewerComponent3D, viewportComponent2D, parameters, panel.progressBar.getMonitor());

            // setAttributes must come first, because startAnalyze relies on the data type,
            // viewers, parameters and monitor it sets.
            panel.analyzeRails.startAnalyze();
            //
            return true;
        }
        //
        return false;
        
    }
    
    /**
     * Only sets a cancel request on the progress monitor shared with startNow; nothing is stopped
     * directly here. Returns false when no project is open.
     */
    public final boolean cancelNow() {
        //
        Message.print("ControlPanel", "Cancel Rails");
        //
        ControlPanel panel = this;
        //
        if (panel.dataType != null) {
            //
            panel.progressBar.getMonitor().requestCancel();
            //
            return true;
        }
        //
        return false;
        
    }

    /**
     * Like cancelNow, but it sets the monitor's stop request instead of its cancel request.
     */
    public final boolean stopNow() {
        //
        Message.print("ControlPanel", "Stop Rails");
        //
        ControlPanel panel = this;
        //
        if (panel.dataType != null) {
            //
            panel.progressBar.getMonitor().requestStop();
            //
            return true;
        }
        //
        return false;
    }
    
    /**
     * Always true, whatever the project state.
     */
    public final boolean canDelegateToOrStartNow() {
        //
        return true;
        //
    }
    
    ///////////////////////////////
    //ParameterListener
    
    public final void change(String parameterName) {
        //
        if (dataType != null) {
            // Writes the changed parameter from the detector's current values into the parameters
            // file, then updates the same parameter in the open window so the sidebar and the
            // window agree.
            RailDetector railsDetector = dataType.getDetector();
            //
            TreeMap parameters = railsDetector.getParameters();
            PropertiesUtils.changeParameter(dataType.getParametersFile(), parameters, parameterName);
            //
            //Edit parameters window
            if (parametersWindow != null) {
                parametersWindow.setOneParameterAndComponents(parameterName);
            }
        }
    }
    
    public final void enabledComponentsWithDependentParameterNames(String parameterName) {
        //
        if (dataType != null) {
            // The parameters file is passed so that controls depending on this parameter are
            // enabled from the saved values.
            dataType.getDetector().enabledComponentsWithDependentParameterNames(dataType.getParametersFile(), parameterName);
        }
    }
    
    public final void selectComponentsWithDependentParameterNames(String parameterName) {
        //
        if (dataType != null) {
            // Only the parameter name is passed on; no file is involved.
            dataType.getDetector().selectComponentsWithDependentParameterNames(parameterName);
        }
    }

    ///////////////////////////////
    //IPathListener
    
    public final void changedDataSet(PathComponent trajectoryComponent, I_DataSet ids, boolean change, double intervalInDays) {
        //
        if (dataType != null) {
            //
            dataType.closeDataSets();

            // A new trajectory makes earlier analysis output stale: the open datasets are closed
            // first, then the analyze directory is cleared, then the new trajectory is set.
            // Labels, enabled states and views are refreshed even when no project is open.
            DetectionUtils.clearAnalyzeDirectory(dataType.getAnalyzeDirectory());

            // Whether paths are shown is taken from the range-of-interest component when the
            // trajectory is set.
            dataType.setTraject(ids, rangeOfInterestComponent.showPaths());
        }
        //
        ManageProjectUtils.clearProgressMonitor(progressBar);
        //
        refreshTrajectoryLabel();
        setDetectedObjectsLabel();
        setCandidateObjectsLabel();
        //
        enabledComponents();
        //
        //Render viewers because PathDataSet is changed
        renderViews(false);
        
    }
    
    public final boolean checkTimestamp(PathComponent trajectoryComponent, double t_day, double dt_day) {
        //
        return false;
        //
    }
    
    /**
     * Trajectory selection causes no change here.
     */
    public final void selectTrajectory(PathComponent trajectoryComponent, boolean inIntervall) {
        //
    }
    ///////////////////////////////
    //ITrajectoryTrimListener
    
    public final void changedTrimSlider(TrajectoryTrimComponent component, String bandName) {
        //
        if (dataType == null) {
            // No project, no bands: the slider change is ignored.
            return;
        }
        //
        dataType.setBandFocus(bandName);
        //
        renderViews(false);
        //
    }
    
    public final void focusedTrimSlider(TrajectoryTrimComponent component, String bandName) {
        //
        if (dataType == null) {
            // Gives the focused band to the data type, then re-renders the views.
            return;
        }
        //
        dataType.setFocusGained(bandName);
        //
        renderViews(false);
        //
    }
    
    public final TrimDetection getTrimDetection(TrajectoryTrimComponent component) {
        //
        if (dataType == null) {
            // The trim component reads its detection state from the open project, or null when
            // none is open.
            return null;
        }
        //
        return dataType.getTrimDetection();
    }
    
    public final void refreshTrajectoryBands(TrajectoryTrimComponent component,
            String unit){
        //
        if (dataType == null) {
            // The current trim detection is saved before the bands are rebuilt for the new unit,
            // so the settings in effect are on disk before the bands change.
            return;
        }
        //
        //Save Trim Detection
        dataType.saveTrimDetection();
        //Refresh new bands in trim detection object
        dataType.refreshTrajectoryBands(unit);
        //
        renderViews(false);
        //
    }
    
    // IRangeOfInterest
    ///////////////////////////////
    
    public final ArrayList<DataSetPathLine> getDataSetPathLines(boolean fromViewPoint) {
        
        //
        if (dataType == null) {
            // The trajectory lines come from the panorama viewer bound to the project's point
            // cloud file, converted through SimplifiedTrajectory with the height adjustment the
            // viewer gives for 2.2.
            return null;
        }
        //
        IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(),dataType.getPointCloudFile() );
        //
        Trajectory[] trajects = MoMaDataType.getTrajectories(viewer);
        //
        return SimplifiedTrajectory.getDataSetPathLines(trajects, null, fromViewPoint, MoMaDataType.getHeightAdjustment(viewer, 2.2));
        //
    }
    
    public final boolean hasTrajectories() {
        //
        if (dataType == null) {
            // Whether trajectories exist is decided by the panorama viewer found for the point
            // cloud file.
            return false;
        }
        //
        IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(),dataType.getPointCloudFile() );
        //
        return MoMaDataType.hasTrajectories(viewer);
        //
    }
    
    public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {
        //
        if (dataType == null) {
            return null;
        }
        // See if there are any PanoramaViewer for the input DataSet
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(),dataType.getPointCloudFile());
        //
        if (panoramaViewer == null) {
            // Without a panorama viewer for the input dataset there is no panorama project to read
            // area trajectories from.
            return null;
        }
       //
        return AreaTrajectory.getAreaTrajectoryObjects(panoramaViewer.getProject());
        //
    }
    
    public final boolean hasAreaTrajectoryObjects() {
        //
        if (dataType == null) {
            return false;
        }
        // See if there are any PanoramaViewer for the input DataSet
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(),dataType.getPointCloudFile());
        //
        if (panoramaViewer == null) {
            // The same viewer lookup as getAreaTrajectoryObjects; no viewer means no area
            // trajectories.
            return false;
        }
        //
        return AreaTrajectory.hasAreaTrajectoryObjects(panoramaViewer.getProject());
    }
    
    ///////////////////////////
    //DetectorParameterListener
    
    public final void detectorParameterExtChanged(String featureName, String parameterName) {
        // Changes to parameters of another detector extension are ignored without a project.
        if (dataType == null){
            return;
        }
        //
        //If the detector is of the same type, then refresh parameters
        if(dataType.getDetector().isFeatureType(featureName)){
            // Reloads only the named parameter from the project's parameters file, and only when
            // the change concerns this project's detector type.
            dataType.getDetector().setOneParameterAndComponents(dataType.getParametersFile(), parameterName);
        }
    }
    
    /**
     * Adding a package causes no change here.
     */
    public final void packageAdded(PreferenceManager preferenceManager,
            String name) {
    }
    
    /**
     * Only a change of the "uif" package refreshes the trajectory label; a null name is ignored.
     */
    public final void packageChanged(PreferenceManager preferenceManager,
            String name) {
        //
        //Refresh the trajectory label when the uif package changes
        if (name != null && name.equals("uif")) {
            //
            //Refresh
            refreshTrajectoryLabel();
            //
        }
    }
    
    /**
     * Key-level preference changes are not used here.
     */
    public final void packageKeyChanged(PreferenceManager preferenceManager,
            String packageName, String key) {
    }
    
    public final void packageRemoved(PreferenceManager preferenceManager,
            String name) {
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //IOverlayDrawContext methods
    //
    
    public final boolean canRenderOverlay() {
        //
        if (dataType != null) {
            // Overlays are drawn only while a project is open.
            return true;
        }
        //
        return false;
        //
    }
    
    /**
     * Returns the trajectory line as draw objects in the trajectory's coordinate system, but only
     * when paths are shown and a line exists; otherwise null.
     */
    public final ArrayList<OverlayDrawObject> hasPaths() {
        //
        SpatialLine geometryPlacemark;
        //
        if (rangeOfInterestComponent.showPaths()) {
            //
            geometryPlacemark = dataType.getTrajectoryLine();
            //
            if (geometryPlacemark != null) {
                //
                return OverlayDrawUtils.getListDrawObjects(geometryPlacemark, dataType.getTrajectoryCRS());
                //
            }
        }
        
        return null;
    }
    
    /**
     * Shapes are not supplied; the overlay receives null.
     */
    public final ArrayList<OverlayDrawObject> hasShapes() {
        //
        return null;
    }
    
    
    /**
     * The trim manager is returned only while paths are shown and the data type has a bands map;
     * otherwise null, and no bands are drawn.
     */
    public final TrajectoryTrimManager hasBands() {
        //
        //Return the data type's TrajectoryTrimManager
        //
        if (rangeOfInterestComponent.showPaths()) {
            HashMap bands = dataType.getBands();
            //
            if (bands != null) {
                //
                return dataType.getTrajectoryTrimManager();
            }
        }
        return null;
    }
    
    /**
     * This overlay draws no fences, points of interest, ground plane or results; each of these
     * methods returns null.
     */
    public final ArrayList<OverlayDrawObject> hasFences() {
        //
        return null;
    }
    
    public final ArrayList<OverlayDrawObject> hasPointsOfInterest() {
        //
        return null;
        //
    }
    
    public final OverlayDrawObject hasGroundPlane() {
        //
        return null;
        //
    }
    
    public final ArrayList<OverlayDrawObject> hasResults() {
        //
        return null;
        //
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //ReferencePane
    //
    
    public final boolean canDisplayReferencePanels() {
        // Reference panels appear only with an open project.
        if (dataType != null) {
            return true;
        }
        return false;
    }
    
    /**
     * A new method option is saved to the project file (with false, where startNow passes true),
     * then the parameter panel is rebuilt, the progress cleared and the enabled states updated.
     */
    public final void methodOptionChanged() {
        if(dataType != null){
            dataType.saveProjectFile(false);
            refreshParameters();
            ManageProjectUtils.clearProgressMonitor(progressBar);
            enabledComponents();
        }
    }
    
    public final void referenceOptionChanged() {
        // pathComponent is assigned after rangeOfInterestComponent is built in the constructor, so
        // a callback before that point finds it null.
        if(pathComponent != null){
            pathComponent.updateComponent();
        }
    }
    
    public final void viewSettingChanged() {
        if(dataType != null){
            // Without a project there is nothing to re-render.
            renderViews(false);
        }
    }
    
    public final boolean disableReferenceComboBox() {
        // The reference combo box is never disabled.
        return false;
    }
}
