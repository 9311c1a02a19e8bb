/*
 * Builds and drives the Swing side panel of a clash detection tool. It lays out project, path,
 * shape, parameter, analysis, result and view-setting sections, keeps the single open
 * ClashDetectionDataType in dataType, and answers the callbacks of the many listener interfaces it
 * implements. Opening a project by file, by point cloud dataset or through the new-menu action
 * follows one sequence: recreateDataType, openProject on the fresh data type, then closeDataType
 * on failure or a recent-list update on success, and finally refreshAll. refreshAll and
 * enabledComponents derive text and enabled state from dataType, isProcessing and the extension's
 * shape-positioning mode, which is why most handlers end by calling them. Sliders and step buttons
 * move a reference frame along the trajectory and keep slice views and maps in step, while
 * analysis runs either inside the panel through AnalyzeClashDetection or as a queued task with its
 * own client.
 */
package com.torvibex.app.ext.clash_detection2.control;

import com.torvibex.app.ext.clash_detection2.ClashDetectionExtension;
import com.torvibex.app.ext.clash_detection2.analyze.AnalyzeClashDetection;
import com.torvibex.app.ext.clash_detection2.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection2.model.ClashDetector;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.shape.IShapeParametersListener;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.draw.SliceViewOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.View3DOverlay;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.interactive.path3D.shapes.IShapeListener;
import com.torvibex.orbitx.interactive.path3D.shapes.ShapeComponent2;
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
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceView;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults2DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults3DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsContext;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsGLOverlay;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One object serves the path, shape, range-of-interest, task, project, preference and overlay
 * frameworks at once, so every callback below reads or replaces the shared dataType field. That
 * field is null whenever no project is open, and most methods test it before doing anything else.
 */
public final class ControlPanel

        implements DetectorParameterExtListener , 
                   IParameterListener,
                   IShapeParametersListener,
                   IOverlayDrawContext,
                   IPathListener,
                   ITrajectoryListener,
                   IRangeOfInterest,
                   IShapeListener,
                   IDelegateJobListener,
                   ITaskListener,
                   IManageProject,
                   DrawIntermediateResultsContext,
                   PreferenceManager.ChangeListener,
                   ActionListener,
                   ChangeListener
{
    /**
     * Localized texts fetched from Settings by key when the class loads. The dialog title is
     * reused as the path component title and for the error and delete-confirmation dialogs.
     */
    public static final String CLASH_DETECTION_DIALOG_TITLE = Settings.getLanguage("clash_detection.dialog.title", "Clash Detection");

    /**
     * The label names the RangeOfInterestObject created in the constructor.
     */
    public static final String CLASH_DETECTION_LABEL = Settings.getLanguage("clash_detection.label", "Clashes");
    public static final String CLASH_DETECTION_NAME = Settings.getLanguage("clash_detection.name", "Clash Detection");
    
    /**
     * Owning extension. It supplies the application, the desktop, the extension and shapes
     * directories, the position-shape toggle button and the shape-positioning mode flag that
     * enabledComponents, setPointCloudDataSet and hasShapes check.
     */
    private ClashDetectionExtension extension;
    
    /**
     * Project menu, name field and recent list. It receives this panel as its IManageProject, so
     * its menu actions arrive in newMenuAction, deleteMenuAction, closeMenuAction and openProject
     * below.
     */
    private ManageProjectPanel projectPanel;

    //path panel : extract path and length of path
    private PathComponent pathComponent;
    //select a shape file
    private ShapeComponent2 shapeComponent;
    //reference panels and view setting check boxes
    private RangeOfInterestComponent rangeComponent;

    /**
     * Currently open project, or null when none is open. recreateDataType and closeDataType are
     * the only methods that assign it, so every open, close and delete passes through them.
     */
    private ClashDetectionDataType dataType;
    
    /**
     * In-panel analyzer, created after the layout because it is built with this panel. Its busy
     * flag is one half of isProcessing, and it draws intermediate results while a run is active.
     */
    private AnalyzeClashDetection analyzeClashDetection;

    private JPanel mainPanel;
    
    /**
     * Shows or hides the shape overlay. Its selection is what showShape returns, and
     * enabledComponents also uses it to decide whether the position controls are usable.
     */
    private JCheckBox shapeCheckBox;

    /**
     * Label pairs for the three result categories. The value labels are filled by
     * setDetectedObjectsLabel and blanked whenever no project is open or a run is active.
     */
    private JLabel hitsLabel;
    private JLabel hitsValueLabel;

    private JLabel nearHitsLabel;
    private JLabel nearHitsValueLabel;

    private JLabel watchListLabel;
    private JLabel watchListValueLabel;
    
    /**
     * Progress bar of the analyze section. Its monitor is handed to the in-panel analyzer in
     * startNow and receives requestCancel and requestStop from cancelNow and stopNow.
     */
    private ToolProgressBar progressBar;
    
    private JButton allParametersButton;
    private JButton allParametersTextButton;
    /**
     * Floating window listing all detector parameters, or null. The two all-parameters buttons
     * toggle it, and change mirrors single parameter edits into it while it exists.
     */
    private DetectorAllParametersWindow allParametersWindow;
    /**
     * Panel that PropertiesUtils.fillParameters receives together with the side bar in
     * updateParameters.
     */
    private JPanel parametersPanel;

    private JLabel lengthLabel;
    private JLabel trajectLabel;
    
    /**
     * Chooses the trajectory index at which the reference frame is built. It is handed to
     * setTraject together with the path dataset, and setNewShapePosition moves it from code.
     */
    private JSlider shapeSlider;
    
    /**
     * Fine offset along the path, treated as centimetres. Its value is applied during a drag and
     * the slider snaps back to 0 on release.
     */
    private JSlider positionSlider;
    private JLabel positionValueLabel;
    
    /**
     * Set while a slider value is changed from code so that stateChanged ignores the event that
     * JSlider fires synchronously inside setValue. Without it, a programmatic move would rebuild
     * the reference frame a second time.
     */
    private boolean ignoreSliderChanges;

    private JButton previousButton;
    private JButton nextButton;
    
    /**
     * Step size in centimetres for the previous and next buttons. It starts at 100, which
     * moveShape turns into a 1 metre step.
     */
    private ONumericTextField distanceField;
    
    /**
     * When selected, each shape move also calls updateViewPosition on the data type so the 2D view
     * follows the shape.
     */
    private JCheckBox syncMapsCheckBox;
    
    private JButton showSelectionButton;
    private JButton clearSelectionButton;
    
    /**
     * Side bar shared by the parameters section and the all-parameters window, filled by
     * updateParameters.
     */
    private JPanel parametersSideBar;
    
    /**
     * Task manager kept from construction, so close removes the listener from the same instance
     * that it was added to.
     */
    private TaskManager taskManager;


    /**
     * Builds every widget, assembles them into mainPanel, registers the overlays and listeners,
     * and calls refreshAll so the panel starts in the no-project state. close must be called later
     * to undo the listener registrations made here.
     */
    public ControlPanel(ClashDetectionExtension extension) {
        this.extension = extension;
        
        this.taskManager = this.getDesktop().getTaskManager();
        // Registered first, before any widget exists, so task callbacks such as getLabel and
        // processTask can arrive at any time after this point.
        this.taskManager.addTaskListener(this);

        this.projectPanel = new ManageProjectPanel(this.getDesktop(), this, "ext_clash_detection2", null, null, false, OrbitNaming.getTextSource());

        //--------------------------------------------------------------------------------------------------------------

        //panel path : extract path and length of path, select dataset with point cloud file
        RangeOfInterestObject pathPreferenceObject = new RangeOfInterestObject(CLASH_DETECTION_LABEL);
        // Enables the path option on the range object. updateComponents selects that option again
        // with setOptionPath whenever no project is open.
        pathPreferenceObject.setOptionPathAvailable();
        // The range component gets this panel as its IRangeOfInterest, so reference-panel, method
        // and view-setting changes come back through canDisplayReferencePanels,
        // methodOptionChanged, referenceOptionChanged and viewSettingChanged.
        this.rangeComponent = new RangeOfInterestComponent(pathPreferenceObject, this);

        // The path component is built after the range component and is given it, so pathComponent
        // is still null while only the range component exists.
        this.pathComponent = new PathComponent(this.getApplication(), this.rangeComponent, CLASH_DETECTION_DIALOG_TITLE);
        this.pathComponent.setSuffixName("Clash Detection");
        // The extracted path dataset is kept out of the dataset list.
        this.pathComponent.setShowPathDataSetInDataSetList(false);

        // The path component does not zoom on its own; zoomToProject pans to the path dataset only
        // after a project opens successfully.
        this.pathComponent.setZoomToDataSet(false);
        // Path changes reach changedDataSet and trajectory selection reaches selectTrajectory.
        this.pathComponent.addPathListener(this);
        this.pathComponent.setTrajectoryListener(this);

        JPanel panelPath = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panelPath.add(this.pathComponent.getComponent());
        
        // Length label from the shared project utilities, shown beside the trajectory text.
        this.lengthLabel = ManageProjectUtils.getLabelLength();
        this.trajectLabel = OrbitComponents.createLabel("");
        
        //panel shape
        this.shapeComponent = new ShapeComponent2(this);

        //----POSITION SHAPE BUTTON---------------------
        JPanel shapeButtonsPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        // The position-shape toggle belongs to the extension. While its mode is active,
        // enabledComponents locks this panel and hasShapes returns the slice shape.
        shapeButtonsPanel.add(this.extension.getToggleButtonPositionShape());

        //----------------------------------------------------
        
        JPanel panelShape0 = OrbitLookAndFeel.createSideBarPanel();
        panelShape0.setLayout(new VerticalLayout());
        panelShape0.add(this.shapeComponent.getComponent(), VerticalLayout.place(0, true));
        panelShape0.add(shapeButtonsPanel, VerticalLayout.place(5, true));
        
        // Passing this lets the checkbox report to actionPerformed, which repaints the viewers and
        // recomputes enabled state.
        this.shapeCheckBox = ManageProjectUtils.getCheckBoxShape(this);
        
        this.shapeSlider = OrbitComponents.createSlider();
        this.shapeSlider.setToolTipText(Settings.getLanguage("clash_detection.slider.shape.tooltip", "Position the shape over the entire path"));
        // Slider moves reach stateChanged, which rebuilds the reference frame at the chosen index
        // unless ignoreSliderChanges is set.
        this.shapeSlider.addChangeListener(this);
        
        // Range -500 to 500 starting at 0. Each unit counts as a centimetre, so the extremes move
        // the frame up to 5 m back or forward.
        this.positionSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, -500, 500);
        this.positionSlider.setToolTipText(Settings.getLanguage("clash_detection.slider.position.tooltip", "Move the shape forward or backward from 0 to 5 meters"));
        Components.setPreferredWidth(this.positionSlider, 110);
        this.positionSlider.setValue(0);
        this.positionSlider.addChangeListener(this);

        // Placeholder text until updatePositionLabel writes the value, or empty text when no
        // project is open.
        this.positionValueLabel = OrbitComponents.createLabel("xxx cm");
        Components.setPreferredWidth(this.positionValueLabel, 45);

        this.previousButton = OrbitComponents.createButton(
                OrbitComponents.ButtonStyle.Image, 
                ToolActionFactory.loadIcon("wiz_previous.png"), null);
        // Both step buttons are handled in actionPerformed, which calls moveShape with the
        // matching sign.
        this.previousButton.addActionListener(this);
        
        this.nextButton = OrbitComponents.createButton(
                OrbitComponents.ButtonStyle.Image, 
                ToolActionFactory.loadIcon("wiz_next.png"), null);
        this.nextButton.addActionListener(this);
        
        // Numeric step field starting at 100, read in centimetres by moveShape.
        this.distanceField = OrbitComponents.createNumericTextField(100.0, 6, 3);
        
        this.syncMapsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("clash_detection.checkbox.sync_maps", "Synchronize Map"));
        // Map sync starts switched on.
        this.syncMapsCheckBox.setSelected(true);

        //panel analyze
        this.progressBar = new ToolProgressBar();

        //panel hits, near hits, watch list
        this.hitsLabel = ManageProjectUtils.getLabelHits();
        this.hitsValueLabel = OrbitComponents.createLabel("");
        
        this.nearHitsLabel = ManageProjectUtils.getLabelNearHits();
        this.nearHitsValueLabel = OrbitComponents.createLabel("");
        
        this.watchListLabel = ManageProjectUtils.getLabelWatchList();
        this.watchListValueLabel = OrbitComponents.createLabel("");

        // Both selection buttons report to actionPerformed. They are enabled only while the
        // project has a main ops file.
        this.showSelectionButton = ManageProjectUtils.getShowSelectionButton(this);
        this.clearSelectionButton = ManageProjectUtils.getClearSelectionButton(this);
        
        //===================================================================================================================================================
        //==============ASSEMBLE PANELS======================================================================================================================
        //===================================================================================================================================================

        //Extract path and length of path, select dataset with point cloud file
        JPanel panelLength = OrbitComponents.createPanel(new HorizontalLayout());
        panelLength.add(this.lengthLabel, HorizontalLayout.place(0));
        panelLength.add(this.trajectLabel, HorizontalLayout.place(0));

        JPanel panelPathAndLength = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        panelPathAndLength.add(panelPath, VerticalLayout.place(0, true, true));
        panelPathAndLength.add(panelLength, VerticalLayout.place(0, true, true));
        
        // The range component shows this path-and-length panel as its reference panel.
        this.rangeComponent.setReferencePanelPath(panelPathAndLength);
        
        // Both parameter buttons report to actionPerformed and toggle the same window.
        // fillParameters receives both of them.
        this.allParametersButton = OrbitComponents.createAllParameterButton(this);
        this.allParametersTextButton = OrbitComponents.createAllParameterButtonWithText(this);

        this.parametersSideBar = OrbitLookAndFeel.createSideBarPanel();
        this.parametersPanel = OrbitComponents.createPanel(new BorderLayout());

        //Analyze
        boolean hasCancelButton = true;
        
        // Analyze section from the task manager, with a cancel button. This panel is passed as the
        // delegate job listener, so the section's actions are answered by delegateTo, startNow,
        // cancelNow and stopNow.
        JPanel delegatePanel2 = this.getTaskManager().getDelegateJobPanel(this, this.progressBar, true, null, true, hasCancelButton);

        JPanel panelHitsName = OrbitComponents.createPanel(new HorizontalLayout());
        panelHitsName.add(this.hitsLabel, HorizontalLayout.place(0));
        panelHitsName.add(this.hitsValueLabel, HorizontalLayout.place(0));

        JPanel panelNearHitsName = OrbitComponents.createPanel(new HorizontalLayout());
        panelNearHitsName.add(this.nearHitsLabel, HorizontalLayout.place(0));
        panelNearHitsName.add(this.nearHitsValueLabel, HorizontalLayout.place(0));

        JPanel panelWatchListName = OrbitComponents.createPanel(new HorizontalLayout());
        panelWatchListName.add(this.watchListLabel, HorizontalLayout.place(0));
        panelWatchListName.add(this.watchListValueLabel, HorizontalLayout.place(0));
        
        //Results
        JPanel panelResults = OrbitLookAndFeel.createSideBarPanel();
        // Result rows in the order hits, near hits, watch list.
        panelResults.add(panelHitsName, VerticalLayout.place(0, true));
        panelResults.add(panelNearHitsName, VerticalLayout.place(2, true));
        panelResults.add(panelWatchListName, VerticalLayout.place(2, true));

        // The offset slider and its label, followed by previous button, step field and next button
        // in one row.
        JPanel panelSlider = OrbitComponents.createPanel(new HorizontalLayout());
        panelSlider.add(this.positionSlider, HorizontalLayout.place(0));
        panelSlider.add(this.positionValueLabel, HorizontalLayout.place(2));

        panelSlider.add(this.previousButton, HorizontalLayout.place(0));
        panelSlider.add(this.distanceField, HorizontalLayout.place(0));
        panelSlider.add(this.nextButton, HorizontalLayout.place(0));
        
        JPanel selectionPanel = OrbitComponents.createPanel(new HorizontalLayout());
        selectionPanel.add(this.showSelectionButton, HorizontalLayout.place(0));
        selectionPanel.add(this.clearSelectionButton, HorizontalLayout.place(5));
        
        JPanel parFlowLayout = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        parFlowLayout.add(selectionPanel);
        
        JPanel viewSettingsPanel = OrbitComponents.createPanel(new VerticalLayout());
        
        // View settings top to bottom: the range component's checkboxes, the shape checkbox, the
        // index slider, the offset row, map sync and the selection buttons.
        viewSettingsPanel.add(this.rangeComponent.getPanelViewSettingCheckBoxes(), VerticalLayout.place(0, true, true));
        viewSettingsPanel.add(this.shapeCheckBox, VerticalLayout.place(5, true, true));

        viewSettingsPanel.add(this.shapeSlider, VerticalLayout.place(5, true));
        
        viewSettingsPanel.add(panelSlider, VerticalLayout.place(2, true));
        viewSettingsPanel.add(this.syncMapsCheckBox, VerticalLayout.place(0, true));
        
        viewSettingsPanel.add(parFlowLayout, VerticalLayout.place(10, true));
        
        JPanel viewSettingsSideBar = OrbitLookAndFeel.createSideBarPanel();
        viewSettingsSideBar.setLayout(new VerticalLayout(0, 0.5f));
        viewSettingsSideBar.add(viewSettingsPanel, VerticalLayout.place(0, true, true));
        
        // Sections are stacked top to bottom in the order they are added: project, reference,
        // shape, parameters, analyze, results and view settings.
        this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
        
        //Panel project (open project panel)
        this.mainPanel.add(this.projectPanel.getComponent(), VerticalLayout.place(
                0, //top
                true));
        
        //Panel reference : select a dataset with point cloud file as reference panel and extract path
        this.mainPanel.add(this.rangeComponent.getComponent(), VerticalLayout.place(
                2, //top
                true));
        
        this.mainPanel.add(ManageProjectUtils.getPanelShape(panelShape0), VerticalLayout.place(
                2, //top
                true));
        
        //Panel parameters
        this.mainPanel.add(ManageProjectUtils.getPanelParameters(this.parametersSideBar), VerticalLayout.place(
                2, //top
                true));
        
        //Panel analyze : process task manager
        this.mainPanel.add(ManageProjectUtils.getPanelAnalyze(delegatePanel2), VerticalLayout.place(
                2, //top
                true));
        
        //Panel results
        this.mainPanel.add(ManageProjectUtils.getPanelResults(panelResults), VerticalLayout.place(
                2, //top
                true));
        
        //Panel view settings
        this.mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(viewSettingsSideBar), VerticalLayout.place(
                2, //top
                true));

        //--------------------------------------------------------------------------------------------------------------

        this.analyzeClashDetection = new AnalyzeClashDetection(this);

        // Each overlay is built with this panel as its context and is not kept in a field. The
        // five path overlays read hasPaths, hasShapes, hasResults and the other has methods, and
        // the three intermediate overlays use canRenderIntermediateResults and
        // drawIntermediateResults.
        new Mapcanvas2DOverlay(this);
        new Mapcanvas3DOverlay(this);
        new MapcanvasGLOverlay(this);
        new SliceViewOverlay(this);
        new View3DOverlay(this);

        new DrawIntermediateResults2DOverlay(this);
        new DrawIntermediateResults3DOverlay(this);
        new DrawIntermediateResultsGLOverlay(this);

        //--------------------------------------------------------------------------------------------------------------

        this.refreshAll();

        //--------------------------------------------------------------------------------------------------------------

        this.getPreferenceManager().addChangeListener(this);

        // Registered last, once the panel is fully built. Together with the task listener added at
        // the start, these are the four registrations that close removes.
        DetectorParameterExtUpdater.addDetectorParameterListener(this);

        ShapeParameters.addShapeListener(this);
    }
    
    
    public final File getExtensionDirectory()
    {
        return this.extension.getExtensionDirectory();
    }

    public final RangeOfInterestComponent getRangeOfInterestComponent()
    {
        return this.rangeComponent;
    }

    /**
     * Undoes the four listener registrations from the constructor. It neither closes dataType nor
     * the parameters window; closeMenuAction or resetAll is needed for that.
     */
    public final void close() 
    {
        this.taskManager.removeTaskListener(this);
        this.getPreferenceManager().removeChangeListener(this);
        DetectorParameterExtUpdater.removeDetectorParameterListener(this);
        ShapeParameters.removeShapeListener(this);
    }

    public final JComponent getComponent()
    {
        return this.mainPanel;
    }

    public final Application getApplication() 
    {
        return this.extension.getApplication();
    }

    public final I_OrbitClient getOrbitClient() 
    {
        return getApplication().getOrbitClient();
    }

    /**
     * Dataset list of the desktop; openDataType selects the project's point cloud dataset in it.
     */
    public final DataSetList getDataSetList() 
    {
        return getDesktop().getDataSetList();
    }

    public final UIFDesktop getDesktop()
    {
        return this.extension.getDesktop();
    }

    public final DataKey getProperties()
    {
        return extension.getProperties();
    }

    private void setSliceComponentEnabled(boolean enable)
    {
        this.extension.enabledSliceComponent(enable);
    }

    //2D  --------------------------------------------------------------------------------------------------------------

    public final I_ViewportComponent getViewportComponent2D()
    {
        return getDesktop().getViewportComponent2D();
    }

    //3D  --------------------------------------------------------------------------------------------------------------

    public final ViewerComponent getViewerComponent3D()
    {
        return getDesktop().getViewerComponent3D();
    }

    //GL  --------------------------------------------------------------------------------------------------------------

    public final ViewerComponent getViewerComponentGL()
    {
        return getDesktop().getViewerComponentGL();
    }

    //slice view  -------------------------------------------------------------------------------------------------------

    public final SliceViewManager getSliceViewManager()
    {
        return getDesktop().getSliceViewManager();
    }

    //------------------------------------------------------------------------------------------------------------------

    public final ViewerGroup getViewerGroup()
    {
        // Viewer group reached through the desktop's viewing manager; renderViewers iterates its
        // map viewers.
        return getDesktop().getViewingManager().getViewerGroup();
    }

    public final PreferenceManager getPreferenceManager()
    {
        return getDesktop().getPreferenceManager();
    }

    /**
     * Returns the instance cached in the constructor rather than asking the desktop again.
     */
    public final TaskManager getTaskManager()
    {
        return this.taskManager;
    }

    public final ClashDetectionDataType getDataType()
    {
        return this.dataType;
    }

    
    //ATTENTION-----------------------------------------------------------------------------------------------------

    //close the current data structure and create a new one
    private void recreateDataType()
    {
        // Closing first releases the old project's selection panel, overlays and visible
        // parameters window before a new, still unopened data type replaces it. Callers must call
        // openProject on the result and call closeDataType if that fails.
        closeDataType();
        
        //create clash detection dataType data structure
        this.dataType = new ClashDetectionDataType(this);
    }
    
    //ATTENTION-----------------------------------------------------------------------------------------------------

    //close the current project and its windows
    private void closeDataType()
    {
        // Release work runs only when a project is open, but dataType is set to null in both
        // cases.
        if (this.dataType != null)
        {
            // The selection panel is cleared while the old project is still assigned, before
            // closeProject runs.
            clearPointCloudSelectionPanel();
            
            this.dataType.closeProject();
                        
            //remove all OverlayDrawObjects from 2D/3D/4D viewers
            renderViewers(true);
            
            //remove all windows
            if (this.allParametersWindow != null)
            {
                // The window is closed and dropped only while visible. A hidden window keeps its
                // reference until the next parameter button press in actionPerformed discards it.
                if (this.allParametersWindow.isVisible())
                {
                    this.allParametersWindow.close();
                    this.allParametersWindow = null;
                }
            }
        }
        
        // Null is the state that canRenderOverlay, hasProject and the other checks read as no open
        // project.
        this.dataType = null;
    }

    //reset when extension is already opened and project file is already close
    private void resetAll()
    {
        // Closing and then refreshing leaves the panel in the same state as right after
        // construction. Used for a null dataset and for the close menu item.
        closeDataType();

        refreshAll();
    }
    
    //ATTENTION-----------------------------------------------------------------------------------------------------

    //render all viewers with a view CRS, the 2D viewport and the slice viewers
    public final void renderViewers(boolean repaint)
    {        
        // Every map viewer with a view CRS is rendered, and viewers without one are skipped. The
        // 2D viewport and the slice viewers are always redrawn. The repaint flag is forwarded to
        // the map viewers and chooses render(true) or render() for the 2D viewport.
        ViewerGroup viewerGroup = this.getViewerGroup();
        MapViewer viewers[] = viewerGroup.getViewers();
        for (int ii = 0; ii < viewers.length; ii++)
        {
            MapViewer viewer = viewers[ii];
            if (viewer.getViewCRS() != null)
            {
                viewer.getViewComponent().render(repaint);
            }
        }

        if (repaint)
        {
            getViewportComponent2D().render(true);
        }
        else
        {
            getViewportComponent2D().render();
        }

        //render slice viewers
        SliceViewManager svman = getSliceViewManager();
        // The desktop may have no slice view manager, in which case only map viewers and the
        // viewport are drawn.
        if (svman != null)
        {
            svman.repaintSliceViewers();
        }
    }
    
    /**
     * Redraws only while the shape checkbox is selected, because otherwise hasShapes returns
     * nothing new to show.
     */
    public final void renderViewersWhenShapeSelected(boolean repaint)
    {
        if (showShape())
        {
            renderViewers(repaint);
        }
    }
    
    /**
     * With sendEvent false the flag is set around setValue, so stateChanged returns early and the
     * slider only displays the index without rebuilding the frame. With sendEvent true the normal
     * shapeSlider path runs. Example: setNewShapePosition(12, false) moves the knob to 12 and
     * leaves the reference frame untouched.
     */
    public final void setNewShapePosition(int index, boolean sendEvent)
    {
        if (!sendEvent)
        {
            this.ignoreSliderChanges = true;
        }
        
        this.shapeSlider.setValue(index);
        
        if (!sendEvent)
        {
            this.ignoreSliderChanges = false;
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void refreshAll()
    {
        //update components
        updateComponents();
        
        //update parameters
        updateParameters();
        
        //enabled components
        enabledComponents();

        // At this point updateComponents has loaded the project into the widgets and
        // enabledComponents has set their state. The label updates below only read dataType and
        // the offset slider.
        updateTrajectLabel();
        
        setDetectedObjectsLabel();
        
        updatePositionLabel();

        updateProjectName();
        
        this.projectPanel.updateOpenListManager();
    }
    
    /**
     * True while the task manager reports a running job for this panel or while the in-panel
     * analyzer is busy. updateComponents, enabledComponents, setDetectedObjectsLabel,
     * setPointCloudDataSet and drawIntermediateResults branch on it.
     */
    private boolean isProcessing()
    {
        if (this.getTaskManager().isProcessing(this)
                || this.analyzeClashDetection.busy())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void updateComponents()
    {
        // Widget content is left untouched while a run is active.
        if (isProcessing())
        {
            return;
        }
        
        // With no project, every input is cleared: path option selected, path directory and point
        // cloud null, shape list refilled, progress cleared, view checkboxes reset, shape overlay
        // off and result values blank.
        if (this.dataType == null)
        {
            this.rangeComponent.setOptionPath();
            this.pathComponent.setPathDirectory(null);
            this.pathComponent.setPointCloudFile(null);
            this.trajectLabel.setText("");
            this.shapeComponent.fillComboBoxShapes();
            
            ManageProjectUtils.clearProgressMonitor(this.progressBar);
            
            this.rangeComponent.selectViewSettingCheckBoxes();
            this.rangeComponent.refreshReferencePanels();
            
            this.shapeCheckBox.setSelected(false);
            this.hitsValueLabel.setText("");
            this.nearHitsValueLabel.setText("");
            this.watchListValueLabel.setText("");
            return;
        }
        
        // The path component is given the project's path directory and point cloud file before its
        // path dataset is read for setTraject, which also receives the index slider and the
        // show-paths setting.
        this.pathComponent.setPathDirectory(this.dataType.getTrajectDirectory());
        this.pathComponent.setPointCloudFile(this.dataType.getPointCloudFile());

        this.dataType.setTraject(this.pathComponent.getPathDataSet(), this.shapeSlider, this.rangeComponent.showPaths());
        
        // setShapeFile runs before the combo box is refilled. The shape component reads its
        // selection back through getSelectedShapeFile, which answers from dataType.
        this.dataType.setShapeFile();
        this.shapeComponent.fillComboBoxShapes();
        
        ManageProjectUtils.clearProgressMonitor(this.progressBar);
        
        // Detector widgets are loaded from the project's parameters file.
        this.dataType.getDetector().setParametersAndComponentsWithFile(this.dataType.getParametersFile());

        this.rangeComponent.refreshReferencePanels();
    }
    
    /**
     * Widget state follows four exclusive cases, tested in this order: running analysis,
     * shape-positioning mode, no project, open project. The first two lock almost everything. They
     * differ in that the running case passes true to the task manager's enabledComponents and
     * disables the slice component, whereas positioning mode passes false and leaves the slice
     * component as it is.
     */
    public final void enabledComponents()
    {
        if (isProcessing())
        {
            this.rangeComponent.enabledComponents(false);
            // In both blocking cases the project menu items receive true. Outside them they
            // receive false.
            this.projectPanel.enabledMenuItems(true);
            
            if (this.dataType != null)
            {
                this.dataType.getDetector().disabledComponents();
            }
            
            this.getTaskManager().enabledComponents(this, true);
            
            this.pathComponent.enabledComponents(false);
            this.shapeComponent.enabledComponents(false);
            
            setSliceComponentEnabled(false);
            
            this.shapeSlider.setEnabled(false);
            
            this.positionSlider.setEnabled(false);
            this.positionValueLabel.setEnabled(false);
            
            this.previousButton.setEnabled(false);
            this.nextButton.setEnabled(false);
            
            this.distanceField.setEnabled(false);
            
            this.syncMapsCheckBox.setEnabled(false);

            this.lengthLabel.setEnabled(false);
            this.trajectLabel.setEnabled(false);
            
            this.rangeComponent.disabledViewSettingCheckBoxes();
            
            this.shapeCheckBox.setEnabled(false);
            
            this.hitsLabel.setEnabled(false);
            this.hitsValueLabel.setEnabled(false);
            
            this.nearHitsLabel.setEnabled(false);
            this.nearHitsValueLabel.setEnabled(false);
            
            this.watchListLabel.setEnabled(false);
            this.watchListValueLabel.setEnabled(false);
            
            this.allParametersButton.setEnabled(false);
            this.allParametersTextButton.setEnabled(false);
            
            this.showSelectionButton.setEnabled(false);
            this.clearSelectionButton.setEnabled(false);
            
            if (this.allParametersWindow != null)
            {
                // The open parameters window is locked as well, so no parameter changes while a
                // run is active.
                this.allParametersWindow.disabledParameterComponentsInThisWindow();
            }

            return;
        }
        
        if (this.extension.isModePositionShapeActivated())
        {
            this.rangeComponent.enabledComponents(false);
            this.projectPanel.enabledMenuItems(true);
            
            if (this.dataType != null)
            {
                this.dataType.getDetector().disabledComponents();
            }
            
            this.getTaskManager().enabledComponents(this, false);
            
            this.pathComponent.enabledComponents(false);
            this.shapeComponent.enabledComponents(false);
            
            this.shapeSlider.setEnabled(false);

            this.positionSlider.setEnabled(false);
            this.positionValueLabel.setEnabled(false);
            
            this.previousButton.setEnabled(false);
            this.nextButton.setEnabled(false);
            
            this.distanceField.setEnabled(false);
            
            this.syncMapsCheckBox.setEnabled(false);

            this.lengthLabel.setEnabled(false);
            this.trajectLabel.setEnabled(false);
            
            this.rangeComponent.disabledViewSettingCheckBoxes();
            
            this.shapeCheckBox.setEnabled(false);
            
            this.hitsLabel.setEnabled(false);
            this.hitsValueLabel.setEnabled(false);
            
            this.nearHitsLabel.setEnabled(false);
            this.nearHitsValueLabel.setEnabled(false);
            
            this.watchListLabel.setEnabled(false);
            this.watchListValueLabel.setEnabled(false);
            
            this.allParametersButton.setEnabled(false);
            this.allParametersTextButton.setEnabled(false);
            
            this.showSelectionButton.setEnabled(false);
            this.clearSelectionButton.setEnabled(false);
            
            if (this.allParametersWindow != null)
            {
                this.allParametersWindow.disabledParameterComponentsInThisWindow();
            }
            
            return;
        }

        // Beyond the two blocking cases the project menu items always get false.
        this.projectPanel.enabledMenuItems(false);
        
        // No project: every input, slider, label and button is disabled, and the analyze section
        // gets false.
        if (this.dataType == null)
        {
            this.rangeComponent.enabledComponents(false);
            this.pathComponent.enabledComponents(false);
            this.shapeComponent.enabledComponents(false);

            setSliceComponentEnabled(false);

            this.shapeSlider.setEnabled(false);
            
            this.positionSlider.setEnabled(false);
            this.positionValueLabel.setEnabled(false);

            this.previousButton.setEnabled(false);
            this.nextButton.setEnabled(false);
            
            this.distanceField.setEnabled(false);
            
            this.syncMapsCheckBox.setEnabled(false);

            this.lengthLabel.setEnabled(false);
            this.trajectLabel.setEnabled(false);

            this.allParametersButton.setEnabled(false);
            this.allParametersTextButton.setEnabled(false);

            this.getTaskManager().enabledComponents(this, false);

            this.rangeComponent.disabledViewSettingCheckBoxes();
            
            this.shapeCheckBox.setEnabled(false);
            
            this.hitsLabel.setEnabled(false);
            this.hitsValueLabel.setEnabled(false);
            
            this.nearHitsLabel.setEnabled(false);
            this.nearHitsValueLabel.setEnabled(false);
            
            this.watchListLabel.setEnabled(false);
            this.watchListValueLabel.setEnabled(false);
            
            this.showSelectionButton.setEnabled(false);
            this.clearSelectionButton.setEnabled(false);
            
            return;
        }
        
        this.rangeComponent.enabledComponents(true);
        this.pathComponent.enabledComponents(true);
        this.shapeComponent.enabledComponents(true);

        // The slice component needs both a trajectory and a shape.
        boolean enabled = (this.dataType.hasTraject() && this.dataType.hasShape());
        setSliceComponentEnabled(enabled);
        
        // Position controls need the shape checkbox selected and an existing reference frame. For
        // example, with a shape shown but no frame built yet, both sliders, both step buttons, the
        // step field and map sync stay disabled.
        enabled = (this.shapeCheckBox.isSelected() && this.dataType.hasReferenceFrame());
        
        this.shapeSlider.setEnabled(enabled);
        
        this.positionSlider.setEnabled(enabled);
        this.positionValueLabel.setEnabled(enabled);
        
        this.previousButton.setEnabled(enabled);
        this.nextButton.setEnabled(enabled);
        
        this.distanceField.setEnabled(enabled);
        
        this.syncMapsCheckBox.setEnabled(enabled);

        this.lengthLabel.setEnabled(true);
        this.trajectLabel.setEnabled(true);

        //detector panel
        this.dataType.getDetector().enabledComponents();

        this.allParametersButton.setEnabled(true);
        this.allParametersTextButton.setEnabled(true);

        // An analysis can start only with a trajectory, a shape and visible shapes.
        enabled = (this.dataType.hasTraject() && this.dataType.hasShape() && this.dataType.hasVisibleShapes());
        this.getTaskManager().enabledComponents(this, enabled);
        
        // Only the first view-setting flag follows the project, whether it has a trajectory. The
        // other four are passed false.
        this.rangeComponent.enabledViewSettingCheckBoxes(this.dataType.hasTraject(), false, false, false, false);
        
        // The shape checkbox can only be used once the project has a shape.
        this.shapeCheckBox.setEnabled(this.dataType.hasShape());
        
        // Result rows become active only when the project has a detected file.
        if (this.dataType.hasDetectedFile())
        {
            this.hitsLabel.setEnabled(true);
            this.hitsValueLabel.setEnabled(true);

            this.nearHitsLabel.setEnabled(true);
            this.nearHitsValueLabel.setEnabled(true);

            this.watchListLabel.setEnabled(true);
            this.watchListValueLabel.setEnabled(true);
        }
        else
        {
            this.hitsLabel.setEnabled(false);
            this.hitsValueLabel.setEnabled(false);

            this.nearHitsLabel.setEnabled(false);
            this.nearHitsValueLabel.setEnabled(false);

            this.watchListLabel.setEnabled(false);
            this.watchListValueLabel.setEnabled(false);
        }

        // Showing and clearing the selection both need a main ops file.
        this.showSelectionButton.setEnabled(this.dataType.hasMainOpsFile());
        this.clearSelectionButton.setEnabled(this.dataType.hasMainOpsFile());
        
        if (this.allParametersWindow != null)
        {
            // The window's components are re-enabled with two null arguments.
            this.allParametersWindow.enabledParameterComponentsInThisWindow(null, null);
        }
    }

    private void updateProjectName()
    {
        if (this.dataType == null)
        {
            this.projectPanel.setTextFieldNameProject(null);
            return;
        }

        this.projectPanel.setTextFieldNameProject(this.dataType.getNameProject());
    }

    /**
     * Acts only when no project is open, so the project panel's dataset choice is not disturbed
     * while one is.
     */
    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime()
    {
        if (this.dataType == null)
        {
            this.projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }
    
    private void updateTrajectLabel()
    {
        if (this.dataType == null)
        {
            this.trajectLabel.setText("");
            return;
        }
        
        // The text comes from getTraject on the data type. packageChanged calls this again when
        // the uif preferences change.
        this.trajectLabel.setText(this.dataType.getTraject());
    }
    
    /**
     * Counts are read per category with the keys Hit, Near and Watch. They are blanked when no
     * project is open or while a run is active.
     */
    public final void setDetectedObjectsLabel()
    {
        if (this.dataType == null)
        {
            this.hitsValueLabel.setText("");
            this.nearHitsValueLabel.setText("");
            this.watchListValueLabel.setText("");
            return;
        }
        
        if (isProcessing())
        {
            this.hitsValueLabel.setText("");
            this.nearHitsValueLabel.setText("");
            this.watchListValueLabel.setText("");
            return;
        }
        
        this.hitsValueLabel.setText(this.dataType.getNumberOfDetectedObjects("Hit"));
        this.nearHitsValueLabel.setText(this.dataType.getNumberOfDetectedObjects("Near"));
        this.watchListValueLabel.setText(this.dataType.getNumberOfDetectedObjects("Watch"));
    }
    
    /**
     * Shows the raw slider value as centimetres, e.g. 250 becomes 250 cm. After a release the
     * slider is back at 0, so the label reads 0 cm.
     */
    private void updatePositionLabel()
    {
        if (this.dataType == null)
        {
            this.positionValueLabel.setText("");
            return;
        }
        
        int position = this.positionSlider.getValue();
        this.positionValueLabel.setText(position +" cm");
    }
    
    /**
     * Pans to the project's path dataset. Errors are logged and not rethrown, so a failed pan
     * cannot undo a project that has already opened.
     */
    private void zoomToProject()
    {
        try
        {
            if (this.dataType != null)
            {
                I_DataSet pathDataSet = this.pathComponent.getPathDataSet();
                
                ControlManager.panToProject(this.getDesktop(), pathDataSet);
            }
        }
        catch (Exception e)
        {
            Message.printError("ControlPanel", e, "Error while zoom to dataset");
        }
    }
    
    /**
     * Shape checkbox state. It gates renderViewersWhenShapeSelected and decides what hasShapes
     * returns outside positioning mode.
     */
    public final boolean showShape()
    {
        return this.shapeCheckBox.isSelected();
    }

    /**
     * The changePointCloudSelectionPanel action with an empty argument array is the clearing form.
     * The show-selection button calls the same action with dataset, file path and view settings.
     * Exceptions are logged and not rethrown.
     */
    public final void clearPointCloudSelectionPanel()
    {
        try
        {
            Message.print("ControlPanel", "Clear the point cloud selection panel");

            //remove actor from point cloud selection panel
            this.extension.getApplication().doAction(
                "changePointCloudSelectionPanel",
                new Object[]{});
        }
        catch (Exception e)
        {
            Message.printError("ControlPanel", e, "Error while clear point cloud selection panel");
        }
    }
    
    /**
     * Reads dataType without a check, so callers must ensure a project is open; stateChanged and
     * moveShape both do. Only slice viewers named vertical receive a new anchor, computed as the
     * center inside the shape and the slice normal, both in that viewer's own CRS.
     */
    private void updateSliceViews()
    {
        //update slice viewer
        SliceViewManager sliceViewManager = this.getSliceViewManager();
        if (sliceViewManager != null)
        {
            SliceView[] sliceViews = sliceViewManager.getSliceViews();
            for (int ii = 0; ii < sliceViews.length; ii++)
            {
                SliceView sliceView = sliceViews[ii];
                
                Viewer viewer = sliceView.getSliceViewer();
                String name = viewer.getName();
                
                if (name != null && name.equals("vertical"))
                {
                    String sliceViewCRS = viewer.getViewCRS();
                    
                    sliceView.updateSliceAnchorOfVerticalSliceViewer(
                            this.dataType.getCenterPointInsideTheShape(sliceViewCRS), 
                            this.dataType.getSliceNormalDirection(sliceViewCRS));
                }
            }
        }
        
        //update 2D view
        if (this.syncMapsCheckBox.isSelected())
        {
            // With map sync on, the data type moves the 2D view to the new shape position before
            // the final redraw.
            this.dataType.updateViewPosition(this);
        }
        
        //render 2DViewer, 3DViewer and sliceViewers
        renderViewers(false);
    }
    
    /**
     * Steps the shape along the path by the step field value. Example: field 100 with previous
     * pressed gives -100, so createReferenceFrameWithPosition receives -1.0. Unlike a slider drag,
     * each click commits the move at once with setNewPathPosition. A zero field, or no project,
     * does nothing.
     */
    private void moveShape(boolean negative)
    {
        if (this.dataType == null)
        {
            return;
        }
        
        double distance = this.distanceField.getDouble();
        if (distance == 0)
        {
            return;
        }
        if (negative)
        {
            distance = -distance;
        }
        
        this.dataType.createReferenceFrameWithPosition(distance / 100);
        
        this.dataType.setNewPathPosition();
        
        updateSliceViews();
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // The viewers are redrawn first so the overlay appears or disappears, and the position
        // controls are then re-evaluated because they depend on this checkbox.
        if (e.getSource() == this.shapeCheckBox)
        {
            //render 2DViewer, 3DViewer and sliceViewers
            renderViewers(false);
            enabledComponents();
        }
        else if (e.getSource() == this.previousButton)
        {
            moveShape(true);
        }
        else if (e.getSource() == this.nextButton)
        {
            moveShape(false);
        }
        else if (e.getSource() == this.allParametersButton
                || e.getSource() == this.allParametersTextButton)
        {
            // The two parameter buttons toggle the window. A visible window is closed and the
            // click ends there, while a hidden leftover is dropped and a new window is built.
            if (this.allParametersWindow != null)
            {
                if (this.allParametersWindow.isVisible())
                {
                    this.allParametersWindow.close();
                    this.allParametersWindow = null;
                    return;
                }

                this.allParametersWindow = null;
            }

            if (this.dataType != null)
            {
                File parametersFile = this.dataType.getParametersFile();
                // A window is built only when the project's parameters file exists on disk.
                // Otherwise the click leaves the field null.
                if (parametersFile.exists())
                {
                    FeatureDetector featureDetector = this.dataType.getDetector().getFeatureDetector();
                    // The sidebar title automated selects which parameter names the detector
                    // lists, and is passed on to the window.
                    String sideBarTitle = "automated";
                    ArrayList<String> nameList = this.dataType.getDetector().getAllParameters(sideBarTitle);
                    
                    this.allParametersWindow = new DetectorAllParametersWindow(
                            this.getDesktop().getPreferenceManager(),
                            parametersFile, 
                            this.getApplication().getFrame(), 
                            featureDetector,
                            sideBarTitle,
                            nameList, 
                            this.parametersSideBar, 
                            null);
                }
            }
        }
        else if (e.getSource() == this.showSelectionButton)
        {
            try
            {
                if (this.dataType != null)
                {
                    File mainOpsFile = this.dataType.getMainOpsFile();
                    // The selection is shown only when a main ops file exists on disk. The action
                    // receives the point cloud dataset, the file path and default point cloud
                    // selection view settings. Failures are logged and enabled state is recomputed
                    // either way.
                    if (mainOpsFile != null && mainOpsFile.exists())
                    {
                        I_DataSet pointCloudDataSet = this.dataType.getPointCloudDataSet();
                        String mainOpsFile_Path = mainOpsFile.getPath();
                        
                        ViewingPointCloudSelectionSettings viewing3DSettings = new ViewingPointCloudSelectionSettings(true);
                        viewing3DSettings.setDefaultViewSettings();

                        //show point cloud selection panel 
                        Application application = this.extension.getApplication();
                        application.doAction(
                                "changePointCloudSelectionPanel",
                                new Object[]
                                {
                                    pointCloudDataSet,
                                    mainOpsFile_Path,
                                    viewing3DSettings
                                });
                    }
                }
            }
            catch (Exception e2)
            {
                Message.printError("ControlPanel", e2, "Error while change point cloud selection panel");
            }
            
            enabledComponents();
        }
        else if (e.getSource() == this.clearSelectionButton)
        {
            //remove main ops actor if exists
            clearPointCloudSelectionPanel();
            
            enabledComponents();
        }
    }

    private void updateParameters()
    {
        // With no project, null is passed as the detector panel. With a project, the detector
        // supplies its own parameter panel.
        JPanel detectorDefaultPanel = null;
        if (this.dataType != null)
        {
            ClashDetector detector = this.dataType.getDetector();
            detectorDefaultPanel = detector.getParameterDetectorPanel();
        }
        
        PropertiesUtils.fillParameters(
                this.parametersSideBar, 
                this.parametersPanel, 
                detectorDefaultPanel, 
                this.allParametersButton, 
                this.allParametersTextButton);
    }

    //add the project file to the list "recent files"
    private void addProjectToRecent(String recentFileName)
    {
        this.projectPanel.addProjectToRecentManager(recentFileName);
    }
    
    /**
     * Entry point for choosing a point cloud dataset. It is ignored in positioning mode and during
     * a run. A null dataset closes the project, and choosing the dataset that is already open does
     * nothing. Example: with dataset A open, picking A returns early and picking B replaces the
     * project.
     */
    public final void setPointCloudDataSet(I_DataSet pointCloudDataSet)
    {
        try
        {
            if (this.extension.isModePositionShapeActivated())
            {
                return;
            }
            
            if (isProcessing())
            {
                return;
            }
            
            //null parameter prevents zoomToProject
            if (pointCloudDataSet == null)
            {
                this.resetAll();
                return;
            }
            
            String name1 = null;
            if (this.dataType != null)
            {
                name1 = this.dataType.getPointCloudDataSetName();
            }
            else
            {
                name1 = null;
            }

            //catch duplicate DataSets
            if (name1 != null ? name1.equals(pointCloudDataSet.getDataSetName()) : false)
            {
                return;
            }
            
            //ATTENTION----------------------------------------------------------
            //create clash detection dataType data structure
            recreateDataType();

            //ATTENTION----------------------------------------------------------------------------------
            //open project
            boolean readOk = this.dataType.openProject(pointCloudDataSet, this, true);

            // On failure the half-opened project is closed and the panel refreshed, and no zoom
            // happens.
            if (readOk == false)
            {
                //remove all OverlayDrawObjects from 2D/3D/4D viewers
                closeDataType();
                
                //prevent zoom  when PC-dataset cannot be read
                this.refreshAll();
                return;
            }

            //add the current ocd file to the top of the list "recent files"
            this.addProjectToRecent(this.dataType.getRecentFileName());

            this.refreshAll();

            //zoom to project
            this.zoomToProject();
        }
        catch (Exception e)
        {
            // Exceptions are logged and not rethrown.
            Message.printError("ControlPanel", e, "Error while set point cloud dataset");
        }
    }
    
    
    //------------------------------------------------------------------------------------------------------------------
    
    //ATTENTION-----------------------------------------------------------------------------------------------------
    
    //open project and refresh panel
    public final void openDataType(File ocdFile)
    {
        File projectFile = null;
        
        if (ocdFile != null
                && ocdFile.exists())
        {
            //final file
            projectFile = ocdFile;
        }
        
        if (projectFile == null)
        {
            ManageProjectUtils.showErrorNoProjectFile(CLASH_DETECTION_DIALOG_TITLE);
            return;
        }

        Message.print("ControlPanel", "Open clash-detection datatype with ocd-file '" +projectFile.getPath() +"'");
        
        //ATTENTION----------------------------------------------------------
        //create clash detection dataType data structure
        recreateDataType();
        
        //ATTENTION----------------------------------------------------------------------------------
        String pointCloudDateSetName = ClashDetectionDataType.getSourceFile(projectFile);
        boolean readOk = this.dataType.openProject(
                projectFile, 
                pointCloudDateSetName, 
                this);

        if (readOk == false)
        {
            //remove all OverlayDrawObjects from 2D/3D/4D viewers
            closeDataType();
            
            this.refreshAll();
            return;
        }

        ManageProjectUtils.selectDataSetInDatasetList(this.getDataSetList(), pointCloudDateSetName);

        //add the current ocd file to the top of the list "recent files"
        this.addProjectToRecent(this.dataType.getRecentFileName());

        this.refreshAll();

        //zoom to project
        this.zoomToProject();
    }
    
    //ATTENTION----------------------------------------------------------------------------------
    public final void finishedAnalyzing()
    {
        // Each of the four end-of-run handlers updates the progress bar for its outcome and then
        // calls cancelProcess for this panel on the task manager.
        ManageProjectUtils.finishedAnalyzing(this.progressBar);
        
        this.getTaskManager().cancelProcess(this);
    }
    
    //ATTENTION----------------------------------------------------------------------------------
    public final void failedAnalyzing()
    {
        ManageProjectUtils.failedAnalyzing(this.progressBar);
        
        this.getTaskManager().cancelProcess(this);
    }
    
    public final void cancelledAnalyzing()
    {
        ManageProjectUtils.cancelledAnalyzing(this.progressBar);
        
        this.getTaskManager().cancelProcess(this);
    }
    
    public final void stoppedAnalyzing()
    {
        ManageProjectUtils.stoppedAnalyzing(this.progressBar);
        
        this.getTaskManager().cancelProcess(this);
    }
    
    //------------------------------------------------------------------------------------------------------------------
    
    //DrawIntermediateResultsContext ===================================================================================
    public final boolean canRenderIntermediateResults()
    {
        // True whenever a project is open. The drawing itself happens only while isProcessing
        // holds.
        if (this.dataType != null)
        {
            return true;
        }
        
        return false;
    }

    /**
     * The analyzer draws its partial results during a run. Outside a run nothing is drawn.
     */
    public final void drawIntermediateResults(Graphics2D g, ViewDefinition viewDefinition)
    {
        if (isProcessing())
        {
            this.analyzeClashDetection.drawIntermediateResults(g, viewDefinition);
        }
    }
    
    //IManageProject ===================================================================================================
    
    public final File getProjectFile()
    {
        // Returns the project's OCD file, or null when no project is open.
        if (this.dataType == null)
        {
            return null;
        }
        
        return this.dataType.getOCDFile();
    }
    
    /**
     * Static lookups on ClashDetectionDataType, so they work without an open project.
     */
    public final File checkProjectFile(String projectDirPath)
    {
        return ClashDetectionDataType.getPathOcdFile(projectDirPath);
    }


    
    public final ArrayList<OpenProject> getProjectFiles(String projectPath)
    {
        return ClashDetectionDataType.getOcdFiles(projectPath);
    }

    //------------------------------------------------------------------------------------------------------------------
    
    public final boolean hasProject()
    {
        if (this.dataType == null)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * True only when a project is open and its OCD file matches the given one.
     */
    public final boolean isProjectFileOpen(File inspectProjectFile)
    {
        boolean isOpen;

        if (this.dataType != null)
        {
            isOpen = this.dataType.sameOcdFile(inspectProjectFile);
        }
        else
        {
            isOpen = false;
        }

        return isOpen;
    }
    
    /**
     * Without a project, a new one is started on the dataset selected in the project panel, and
     * nothing happens if none is selected. With a project, a new one is started on the current
     * project's point cloud dataset. Both paths pass false to openProject, close the data type on
     * failure, add the project to the recent list on success and refresh either way, with no zoom.
     */
    public final void newMenuAction()
    {
        try
        {
            //create new project
            if (this.dataType == null)
            {
                I_DataSet pcDataSet = null;

                pcDataSet = this.projectPanel.getSelectedDataSet();

                if (pcDataSet != null)
                {
                    //ATTENTION----------------------------------------------------------
                    //create clash detection dataType data structure
                    this.recreateDataType();

                    //ATTENTION----------------------------------------------------------------------------------
                    boolean readOk = this.dataType.openProject(pcDataSet, this, false);

                    if (readOk == false)
                    {
                        //remove all OverlayDrawObjects from 2D/3D/4D viewers
                        this.closeDataType();
                    }
                    else
                    {
                        //add the current ocd file to the top of the list "recent files"
                        this.addProjectToRecent(this.dataType.getRecentFileName());
                    }

                    this.refreshAll();
                }
            }
            else
            {
                //ATTENTION----------------------------------------------------------------------------------
                //create new project with the point cloud dataset of the current project
                I_DataSet pointCloudDataSet = null;
                boolean readOk;

                pointCloudDataSet = this.dataType.getPointCloudDataSet();

                // Without a dataset the method returns before recreateDataType, so the current
                // project stays open.
                if (pointCloudDataSet == null)
                {
                    return;
                }
                
                //ATTENTION----------------------------------------------------------
                //create clash detection dataType data structure
                this.recreateDataType();
                
                //ATTENTION----------------------------------------------------------------------------------
                readOk = this.dataType.openProject(pointCloudDataSet, this, false);

                if (readOk == false)
                {
                    //remove all OverlayDrawObjects from 2D/3D/4D viewers
                    this.closeDataType();
                }
                else
                {
                    //add the current ocd file to the top of the list "recent files"
                    this.addProjectToRecent(this.dataType.getRecentFileName());
                }

                this.refreshAll();
            }
        }
        catch (Exception e)
        {
            Message.printError("ControlPanel", e, "Error while create new project");
        }
    }
    
    public final void deleteMenuAction()
    {
        try
        {
            if (this.dataType != null)
            {
                // Only runs with an open project and after the user confirms.
                boolean doDelete = ManageProjectUtils.showQuestionDeleteProject(this.mainPanel, CLASH_DETECTION_DIALOG_TITLE);
                if (doDelete)
                {
                    // Directory and recent name must be read before closeDataType sets dataType to
                    // null. The project is then closed before its directory is deleted.
                    File projectDirectory = this.dataType.getProjectDirectory();
                    String ocdRemoveFileName = this.dataType.getRecentFileName();
                    this.projectPanel.removeProjectFromRecentManager(ocdRemoveFileName);
                    
                    //ATTENTION-----------------------------------------------------------------------------------
                    this.closeDataType();

                    //remove project directory
                    DetectionUtils.deleteProjectDirectory(projectDirectory);
                    
                    this.refreshAll();
                }
            }
        }
        catch (Exception e)
        {
            Message.printError("ControlPanel", e, "Error while delete project");
        }
    }

    
    public final void closeMenuAction() 
    {
        try
        {
            // Exceptions from closing are logged and not rethrown.
            this.resetAll();
        }
        catch (Exception e)
        {
            Message.printError("ControlPanel", e, "Error while close project");
        }
    }
    
    
    public final void openProject(File ocdFile) 
    {
        this.openDataType(ocdFile);
    }
    
    public final void openProjectWithDataSet(I_DataSet pointCloudDataSet)
    {
        this.setPointCloudDataSet(pointCloudDataSet);
    }
    
    /**
     * Name of the open project's point cloud dataset, or null. setPointCloudDataSet compares
     * against the same name.
     */
    public final String getSelectedDataSetName() 
    {
        if (this.dataType == null)
        {
            return null;
        }
        else
        {
            return this.dataType.getPointCloudDataSetName();
        }
    }
    
    public final String getLabelProject()
    {
        if (this.dataType == null)
        {
            return null;
        }
        
        return ManageProjectUtils.getLabelProject(this.dataType.getProjectFile());
    }
    
    /**
     * Label writes are skipped with no project. The fixed description is stored along with the
     * label.
     */
    public final void writeLabelProject(String labelProject)
    {
        if (this.dataType == null)
        {
            return;
        }
        
        String destDescription = "Orbit Clash Detection";
        ManageProjectUtils.writeLabelProject(this.dataType.getProjectFile(), labelProject, destDescription);
    }

    //------------------------------------------------------------------------------------------------------------------

    public final ArrayList<String> getBlackListDataSets()
    {
        // No datasets are excluded; null is returned rather than an empty list.
        return null;
    }


    //------------------------------------------------------------------------------------------------------------------
    
    public final String getLabel(ProcessTask processTask)
    {
        // Maps a queued ClashDetection task to a status message: a blank location gives MESSAGE_1,
        // a missing file MESSAGE_2, a project without a detected file MESSAGE_3, and one with a
        // detected file MESSAGE_4. Other task types, missing import tasks and exceptions yield
        // null.
        try
        {
            String taskType = processTask.getTaskType();
            
            if (!taskType.equals("ClashDetection"))
                return null;
            
            ImportTask importTask = processTask.getImportTask();
            
            if (importTask == null)
                return null;

            String location = importTask.getLocation();
            
            if (location == null
                    || location.trim().length() == 0)
            {
                return TaskSeriesManager.MESSAGE_1;
            }
            
            File ocdFile = new File(location);
            if (!ocdFile.exists())
            {
                return TaskSeriesManager.MESSAGE_2;
            }
            
            if (!ClashDetectionDataType.hasDetectedFileWithProjectFile(ocdFile))
            {
                //detected file does not exist
                return TaskSeriesManager.MESSAGE_3;
            }
            
            //ocd-file and detected file exist:
            return TaskSeriesManager.MESSAGE_4;
        }
        catch (Exception e)
        {
            Message.printError("ControlPanel", e, "Error while get label 'ClashDetection'");
            return null;
        }
    }
    
    /**
     * Runs a queued task on a separate data type and a freshly opened client, leaving dataType and
     * the panel widgets untouched. Parameters come from the project's saved parameters file. The
     * task is marked READY when analyze returns true, FAILED when opening or analysis fails, and
     * ERROR on an exception.
     */
    public final void processTask(ProcessTask processTask)
    {
        String taskType = processTask.getTaskType();
        if (!taskType.equals("ClashDetection"))
        {
            return;
        }
        Message.print("ControlPanel", "Process Task : " +taskType);
        
        ImportTask importTask = processTask.getImportTask();
        if (importTask == null)
        {
            return;
        }
        
        I_OrbitClient client = null;
        try
        {
            File ocdFile = importTask.getLocationFile();
            ClashDetectionDataType dataType1 = new ClashDetectionDataType(this);

            client = OrbitClientFactory.create();
            client.open();

            boolean readOk = dataType1.openProjectFromTaskManager(
                    client,
                    ocdFile);
            
            if (readOk)
            {
                boolean ready = AnalyzeClashDetection.analyze(
                        this, 
                        dataType1,
                        PropertiesUtils.getSavedParameters(dataType1.getParametersFile().getPath()),
                        processTask.getProgressMonitor());
                
                if (ready)
                {
                    processTask.setProgress(TaskSeriesManager.PROGRESS_READY);
                }
                else
                {
                    processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                }
            }
            else
            {
                processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
            }
        }
        catch (Exception e)
        {
            Message.printError("ControlPanel", e, "Error while process task 'ClashDetection'");
            processTask.setProgress(TaskSeriesManager.PROGRESS_ERROR);
        }
        finally
        {
            // The client is closed whenever one was created, even after a failure. Errors while
            // closing are logged only.
            if (client != null)
            {
                try
                {
                    client.close();
                }
                catch (Exception error)
                {
                    Message.printError("ControlPanel", error, "Error while close client.");
                }
            }
        }
    }
    
    /**
     * Only filters the task type; there is nothing to release for a removed task.
     */
    public final void removeTask(ProcessTask processTask)
    {
        String taskType = processTask.getTaskType();
        if (!taskType.equals("ClashDetection"))
        {
            return;
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------

    public final boolean delegateTo()
    {
        // Queues the open project as a task. The type name is the extension directory's name, the
        // location the OCD file path and the description the dataset name, stamped with the
        // current time. Returns false when no project is open.
        Message.print("ControlPanel", "Save Clash Detection");
        
        if (this.dataType != null)
        {
            String typeName = this.dataType.getExtensionDirectory().getName();
            String location = this.dataType.getOCDFile().getPath();
            String description = this.dataType.getPointCloudDataSetName();
            Date creationTime = new Date();

            this.getTaskManager().saveTask(typeName, "ClashDetection", location, description, creationTime);
            return true;
        }
        return false;
    }

    public final boolean startNow()
    {
        // The project is saved before the run, and parameters are taken from the saved parameters
        // file. change writes every widget edit to that file, so the two agree. The analyzer gets
        // the data type, both viewers, the parameter map and the progress monitor before
        // startAnalyze. Returns false when no project is open.
        Message.print("ControlPanel", "Start Clash Detection");
        
        if (this.dataType != null)
        {
            //save project
            this.dataType.saveProjectFile(true);

            ManageProjectUtils.clearProgressMonitor(this.progressBar);
            
            ViewerComponent viewerComponent3D = this.getViewerComponent3D();
            
            I_ViewportComponent viewportComponent2D = this.getViewportComponent2D();

            File parametersFile = this.dataType.getParametersFile();
            TreeMap<String, String> map = PropertiesUtils.getSavedParameters(parametersFile.getPath());
            
            this.analyzeClashDetection.setAttributes(
                    this.dataType, 
                    viewerComponent3D,
                    viewportComponent2D,
                    map,
                    this.progressBar.getMonitor());
            
            this.analyzeClashDetection.startAnalyze();
            return true;
        }
        return false;
    }

    public final boolean cancelNow()
    {
        // Cancel and stop are only requested through the progress monitor. Both return false when
        // no project is open.
        Message.print("ControlPanel", "Cancel Clash Detection");

        if (this.dataType != null)
        {
            this.progressBar.getMonitor().requestCancel();
            return true;
        }
        return false;
    }

    public final boolean stopNow()
    {
        Message.print("ControlPanel", "Stop Clash Detection");

        if (this.dataType != null)
        {
            this.progressBar.getMonitor().requestStop();
            return true;
        }
        return false;
    }

    /**
     * Always allows both delegating and starting.
     */
    public final boolean canDelegateToOrStartNow()
    {
        return true;
    }

    
    //IParameterListener ===============================================================================================

    public final void change(String parameterName)
    {
        // Handles a detector widget edit. The named entry of the detector's parameter map is
        // written to the parameters file, mirrored in the open parameters window, then broadcast
        // to other extensions with the project's feature type. detectorParameterExtChanged is the
        // receiving side of that broadcast.
        if (this.dataType != null)
        {
            //save changed parameter in file
            TreeMap<String, Object> map = this.dataType.getDetector().getParameters();
            PropertiesUtils.changeParameter(this.dataType.getParametersFile(), map, parameterName);
            
            if (this.allParametersWindow != null)
            {
                this.allParametersWindow.setOneParameterAndComponents(parameterName);
            }

            //inform also other extensions playing with the detection mode
            DetectorParameterExtUpdater.fireDetectorParameterChanged(this.dataType.getFeatureType(), parameterName);
        }
    }
    
    public final void enabledComponentsWithDependentParameterNames(String parameterName)
    {
        if (this.dataType != null)
        {
            ClashDetector detector = this.dataType.getDetector();

            // Dependency handling is forwarded to the detector. Enabling also passes the
            // parameters file, selecting does not.
            detector.enabledComponentsWithDependentParameterNames(this.dataType.getParametersFile(), parameterName);
        }
    }

    public final void selectComponentsWithDependentParameterNames(String parameterName)
    {
        if (this.dataType != null)
        {
            ClashDetector detector = this.dataType.getDetector();
            detector.selectComponentsWithDependentParameterNames(parameterName);
        }
    }
    
    
    //IPathListener ====================================================================================================

   //called when a new point cloud dataset or a new traject is changed
    public final void changedDataSet(PathComponent source, I_DataSet pathDataSet, boolean selected, double totalLength)
    {
        // A different dataset or trajectory invalidates earlier results, so the data type's
        // datasets are closed and the analyze directory is emptied before the trajectory is set
        // again with the index slider. Progress, labels, enabled state and the viewers are
        // refreshed even when no project is open.
        if (this.dataType != null)
        {
            this.dataType.closeDataSets();
            
            //delete analyze directory and files
            DetectionUtils.clearAnalyzeDirectory(this.dataType.getAnalyzeDirectory());

            this.dataType.setTraject(pathDataSet, shapeSlider, this.rangeComponent.showPaths());
        }
        
        ManageProjectUtils.clearProgressMonitor(this.progressBar);
        
        //update traject and hits because analyze directory is cleared
        updateTrajectLabel();
        setDetectedObjectsLabel();
        
        enabledComponents();
        renderViewers(false);
    }

    /**
     * Timestamps are never accepted.
     */
    public final boolean checkTimestamp(PathComponent source, double currentTime, double duration)
    {
        return false;
    }

    //ITrajectoryListener ==============================================================================================
    
    public final void selectTrajectory(PathComponent source, boolean pathLineSelected)
    {
    }
    
    //IShapeParametersListener =========================================================================================

    public final File getShapesDirectory()
    {
        return this.extension.getShapesDirectory();
    }

    /**
     * Stores the shape chosen in the shape component into the project, refills the list and
     * recomputes enabled state. The viewers are redrawn only when the shape overlay is shown. Does
     * nothing without a project.
     */
    public final void shapeChanged()
    {
        if (this.dataType == null)
        {
            return;
        }
        
        this.dataType.saveShapeFile(this.shapeComponent.getSelectedShapeFile());
        this.shapeComponent.fillComboBoxShapes();
        
        enabledComponents();
        
        //render 2DViewer, 3DViewer and sliceViewers
        renderViewersWhenShapeSelected(false);
    }
    
    public final File getSelectedShapeFile()
    {
        // Answers the shape component from the project, or null when none is open.
        if (this.dataType == null)
        {
            return null;
        }
        
        return this.dataType.getShapeFile();
    }
    
    //------------------------------------------------------------------------------------------------------------------

    public final ArrayList<DataSetPathLine> getDataSetPathLines(boolean pathLineSelected)
    {
        // Trajectories come from the panorama viewer tied to the project's point cloud file.
        // Returns null when no project is open.
        if (this.dataType == null)
        {
            return null;
        }
        
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
                this.getApplication(), 
                this.dataType.getPointCloudFile());

        return SimplifiedTrajectory.getDataSetPathLines(
                MoMaDataType.getTrajectories(panoramaViewer), 
                null, 
                pathLineSelected, 
                MoMaDataType.getHeightAdjustment(panoramaViewer, 2.2));
    }
    
    public final boolean hasTrajectories()
    {
        if (this.dataType == null)
        {
            return false;
        }
        
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
                this.getApplication(), 
                this.dataType.getPointCloudFile());

        return MoMaDataType.hasTrajectories(panoramaViewer);
    }

    /**
     * Returns null when no project is open or no panorama viewer is tied to the point cloud file.
     */
    public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects()
    {
        if (this.dataType == null)
        {
            return null;
        }
        
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
                this.getApplication(), 
                this.dataType.getPointCloudFile());
        
        if (panoramaViewer == null)
        {
            return null;
        }
        
        return AreaTrajectory.getAreaTrajectoryObjects(panoramaViewer.getProject());
    }
    
    /**
     * Returns false in the same two cases.
     */
    public final boolean hasAreaTrajectoryObjects()
    {
        if (this.dataType == null)
        {
            return false;
        }
        
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
                this.getApplication(), 
                this.dataType.getPointCloudFile());
        
        if (panoramaViewer == null)
        {
            return false;
        }
        
        return AreaTrajectory.hasAreaTrajectoryObjects(panoramaViewer.getProject());
    }

    
    //uif.PreferenceManager.ChangeListener =============================================================================
    
    public final void packageAdded(PreferenceManager source, String packageName)
    {
    }

    /**
     * Only changes to the uif package matter, and they refresh the trajectory label. Null package
     * names are ignored.
     */
    public final void packageChanged(PreferenceManager source, String packageName)
    {
        if (packageName != null)
        {
            if (packageName.equals("uif"))
            {
                updateTrajectLabel();
            }
        }
    }

    public final void packageKeyChanged(PreferenceManager source, String packageName, String packageKey)
    {
    }

    public final void packageRemoved(PreferenceManager source, String packageName)
    {
    }
    
    //OverlayDrawContext ===============================================================================================
    
    public final boolean canRenderOverlay()
    {
        // Overlays are offered only while a project is open.
        if (this.dataType != null)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * When paths are shown, dataType is read without a check, so a project must be open. Returns
     * null when paths are hidden or there is no trajectory line, and otherwise the draw objects of
     * that single line in its CRS.
     */
    public final ArrayList<OverlayDrawObject> hasPaths()
    {
        ArrayList<OverlayDrawObject> overlays = null;
        
        if (this.rangeComponent.showPaths())
        {
            //draw only one extracted trajectory in all viewers
            SpatialLine trajLine = this.dataType.getTrajectLine();
            if (trajLine != null)
            {
                overlays = OverlayDrawUtils.getListDrawObjects(
                    trajLine,
                    this.dataType.getTrajectCRS());
            }
        }
        
        return overlays;
    }
    
    /**
     * Positioning mode takes precedence and returns the slice shape. Otherwise the overlay shapes
     * are returned only while the shape checkbox is selected. Both branches read dataType without
     * a check.
     */
    public final ArrayList<OverlayDrawObject> hasShapes()
    {
        if (this.extension.isModePositionShapeActivated())
        {
            //shape for positioning in the slice viewers
            return this.dataType.getSliceShape();
        }
        
        if (showShape())
        {
            return this.dataType.getOverlayShapes();
        }
        
        return null;
    }
    
    
    
    /**
     * This panel supplies no bands, fences, points of interest or ground plane; each of these
     * returns null.
     */
    public final TrajectoryTrimManager hasBands()
    {
        return null;
    }

    public final ArrayList<OverlayDrawObject> hasFences()
    {
        return null;
    }

    public final ArrayList<OverlayDrawObject> hasPointsOfInterest()
    {
        return null;
    }

    public final OverlayDrawObject hasGroundPlane()
    {
        return null;
    }
    
    /**
     * Draw objects built from the project's overlay point, or null when no project is open.
     */
    public final ArrayList<OverlayDrawObject> hasResults()
    {
        if (this.dataType != null)
        {
            return OverlayDrawUtils.getListDrawObjects(
                this.dataType.getOverlayPoint());
        }
        
        return null;
    }
    
    
    /**
     * Refills the shape list only when the reported path equals the shapes directory itself. A
     * file inside that directory, a null file or a missing shapes directory is ignored.
     */
    public final void changeShape(File shapeFile)
    {
        if (shapeFile == null)
        {
            return;
        }
        
        File shapesDirectory = this.extension.getShapesDirectory();
        File shapesDir2 = shapesDirectory;
        if (shapesDir2 == null)
        {
            return;
        }
        
        if (shapesDir2.getAbsolutePath().equals(shapeFile.getAbsolutePath()))
        {
            Message.print("ControlPanel", "Refresh panel after changing a shape");
        
            this.shapeComponent.fillComboBoxShapes();
        }
    }
    
    @Override
    public final void stateChanged(ChangeEvent e)
    {
        // Both sliders are ignored while no project is open.
        if (this.dataType == null)
        {
            return;
        }
        
        if (e.getSource() == this.shapeSlider)
        {
            if (this.ignoreSliderChanges)
            {
                return;
            }
            
            // The index slider rebuilds the reference frame at that trajectory index, then the
            // slice views and maps follow.
            int index = this.shapeSlider.getValue();
            
            this.dataType.createReferenceFrameWithIndex(index);

            updateSliceViews();
        }
        else if (e.getSource() == this.positionSlider)
        {
            if (this.ignoreSliderChanges)
            {
                return;
            }
            
            int value = this.positionSlider.getValue();
            // A zero offset is skipped, which also covers the reset to 0 further down.
            if (value == 0)
            {
                return;
            }
            
            //slider value in cm, position in m
            double cm = ((double)value) / 100;
            
            // During a drag each event rebuilds the frame at the current offset. On release the
            // same offset is committed with setNewPathPosition and the slider is returned to 0
            // without firing this handler, so each drag starts from 0. Example: releasing at 250
            // calls createReferenceFrameWithPosition(2.5) and then setNewPathPosition.
            if (this.positionSlider.getValueIsAdjusting())
            {
                this.dataType.createReferenceFrameWithPosition(cm);
            }
            else
            {
                this.dataType.createReferenceFrameWithPosition(cm);
                this.dataType.setNewPathPosition();
            
                this.ignoreSliderChanges = true;
                this.positionSlider.setValue(0);
                this.ignoreSliderChanges = false;
            }
            
            updatePositionLabel();

            updateSliceViews();
        }
    }

    @Override
    public final void detectorParameterExtChanged(String featureType, String parameterName)
    {
        // A change broadcast by another extension is applied only when it names this project's
        // detector feature type. The detector is given the project's parameters file and the
        // parameter name.
        if (this.dataType == null)
        {
            return;
        }
        
        if (this.dataType.getDetector().isFeatureType(featureType))
        {
            //take over the parameter changed by another extension
            this.dataType.getDetector().setOneParameterAndComponents(this.dataType.getParametersFile(), parameterName);
        }
    }

    @Override
    public final boolean canDisplayReferencePanels()
    {
        // Reference panels are shown only while a project is open.
        if (this.dataType != null)
        {
            return true;
        }
        
        return false;
    }
    
    @Override
    public final void methodOptionChanged()
    {
        // A method change saves the project file with false, rebuilds the parameter panel, clears
        // progress and recomputes enabled state.
        if (this.dataType != null)
        {
            this.dataType.saveProjectFile(false);
        
            updateParameters();
            
            ManageProjectUtils.clearProgressMonitor(this.progressBar);

            enabledComponents();
        }
    }
    
    @Override
    public final void referenceOptionChanged()
    {
        //update reference panels
        if (this.pathComponent != null)
        {
            // pathComponent is created after rangeComponent, which already holds this panel, so it
            // may still be null if this callback arrives that early.
            this.pathComponent.updateComponent();
        }
    }
    
    @Override
    public final void viewSettingChanged()
    {
        // View setting changes only redraw the viewers, and only when a project is open.
        if (this.dataType != null)
        {
            renderViewers(false);
        }
    }
    
    @Override
    public final boolean disableReferenceComboBox()
    {
        // The reference combo box is never disabled.
        return false;
    }
}
