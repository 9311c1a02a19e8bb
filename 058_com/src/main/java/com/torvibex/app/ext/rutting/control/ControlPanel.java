package com.torvibex.app.ext.rutting.control;

import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.rutting.RuttingExtension;
import com.torvibex.app.ext.rutting.analyze.AnalyzeRutting;
import com.torvibex.app.ext.rutting.analyze.MergeRutting;
import com.torvibex.app.ext.rutting.datatype.RuttingDataType;
import com.torvibex.app.ext.rutting.model.ResultsCellRenderer;
import com.torvibex.app.ext.rutting.model.ResultsTableModel;
import com.torvibex.app.ext.rutting.model.RuttingDetector;
import com.torvibex.app.ext.rutting.model.RuttingResult;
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
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.areas.IAreasOfInterest;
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
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.model.PointCloudAttributeParameters;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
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
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults2DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults3DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsContext;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsGLOverlay;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Sidebar panel controlling the rutting analysis.
 */
public final class ControlPanel implements DetectorParameterExtListener,
	IParameterListener, IAreasOfInterest, IOverlayDrawContext, IPathListener,
	ITrajectoryListener, ITrajectoryTrimListener, IRangeOfInterest,
	IDelegateJobListener, ITaskListener, IManageProject,
	DrawIntermediateResultsContext, PreferenceManager.ChangeListener,
	ActionListener, KeyListener, MouseListener
{
    /** Title of the dialog */
    public static final String RUTTING_DIALOG_TITLE =
	Settings.getLanguage("rutting.dialog.title", "Rutting Analysis");

    /** Label of the range of interest object */
    public static final String RUTTING_LABEL =
	Settings.getLanguage("rutting.label", "Ruttings");

    /** Name of the rutting analysis */
    public static final String RUTTING_NAME =
	Settings.getLanguage("rutting.name", "Rutting Analysis");

    /** Rutting extension */
    private RuttingExtension extension;

    /** Panel components for managing the project */
    private ManageProjectPanel projectPanel;

    /** The panel component for the trajectory path selection */
    private PathComponent trajectoryPath;

    /** The panel component for the area path selection */
    private PathComponent areaPath;

    /** The panel component for the list of areas of interest */
    private AreasOfInterest areasOfInterest;

    /** The panel component for processing on trajectory or areas of interest */
    private RangeOfInterestComponent rangeComponent;

    /** The datatype of the current project */
    private RuttingDataType dataType;

    /** Analyzer for the rutting */
    private AnalyzeRutting analyzer;

    /** Merger for the merging projects */
    private MergeRutting merger;

    /** The main panel of this control panel */
    private JPanel mainPanel;

    /** Labels for the length of the trajectory and area path */
    private JLabel trajectoryLengthLabel, trajectoryLabel;
    private JLabel pathLengthLabel, pathLabel;

    /** Progress bar for the detection */
    private ToolProgressBar analyzeProgressBar;

    /** Hits labels */
    private JLabel hitsLabel, hitsCountLabel;

    /** Checkbox to activate the results layer */
    private JCheckBox resultsCheckBox;

    /** Parameter components for the trajectory band and ground band */
    private TrajectoryTrimComponent trajectoryTrim, pathTrim;

    /** Buttons to show and clear the rutting results on the point cloud */
    private JButton showButton, showMergeButton, clearButton;

    /** Button to show all parameters */
    private JButton allParameterButton, allParameterButtonWithText;

    /** Parameter window */
    private DetectorAllParametersWindow parametersWindow;

    /** Main panel for the parameters */
    private JPanel parametersPanel, parameterSidebar;

    /** Label with the total surface of the areas of interest */
    private JLabel surfaceLabel, areasLabel;

    /** Buttons for the point cloud selection */
    private JButton showSelectionButton, clearSelectionButton;

    /** Components for the results panel */
    private ResultsTableModel resultsModel;
    private JTable resultsTable;
    private JScrollPane resultsScroll;
    private ResultsCellRenderer cellRenderer;

    /** Menu item for the table panel */
    private JMenuItem focusMenuItem;

    /** Popup menu for the table panel */
    private JPopupMenu popupMenu;

    /** Main panel in the sidebar */
    private JPanel parametersBlock, areasBlock;

    /** Panel components for the merging process */
    private JButton startMergeButton, deleteMergeButton;
    private ToolProgressBar mergeProgressBar;

    /** Task manager */
    private TaskManager taskManager;

    /**
     * Construct the panel for the rutting extension
     * @param extension Rutting extension
     */
    public ControlPanel(RuttingExtension extension)
    {
	this.extension = extension;

	ControlPanel controlPanel = this;

	// The task manager is fetched before anything else. The delegate job panel built further down
	// reads it through getTaskManager, and close() removes this listener again.
	controlPanel.taskManager = controlPanel.getDesktop().getTaskManager();
	controlPanel.taskManager.addTaskListener(controlPanel);

	controlPanel.projectPanel = new ManageProjectPanel(controlPanel.getDesktop(),
		controlPanel, "ext_rutting", null, null, false, OrbitNaming.getTextSource());

	RangeOfInterestObject rangeObject = new RangeOfInterestObject(RUTTING_LABEL);
	rangeObject.setOptionMultipleAreasAvailable();
	rangeObject.setOptionPathAvailable();
	// The range component is created before the trajectory path and the areas list, because both
	// receive it in their constructors.
	controlPanel.rangeComponent = new RangeOfInterestComponent(
		rangeObject, controlPanel);

	controlPanel.trajectoryPath = new PathComponent(
		controlPanel.getApplication(), controlPanel.rangeComponent,
		RUTTING_DIALOG_TITLE);

	controlPanel.trajectoryPath.setSuffixName("Rutting");
	controlPanel.trajectoryPath.setShowPathDataSetInDataSetList(false);
	controlPanel.trajectoryPath.setZoomToDataSet(false);
	controlPanel.trajectoryPath.addPathListener(controlPanel);
	controlPanel.trajectoryPath.setTrajectoryListener(controlPanel);
	JPanel trajectoryPanel = OrbitComponents.createPanel(
		new FlowLayout(FlowLayout.CENTER, 0, 0));
	trajectoryPanel.add(controlPanel.trajectoryPath.getComponent());
	controlPanel.trajectoryLengthLabel = ManageProjectUtils.getLabelLength();
	controlPanel.trajectoryLabel = OrbitComponents.createLabel("");

	controlPanel.trajectoryTrim = new TrajectoryTrimComponent(
		1, controlPanel);

	controlPanel.areaPath = new PathComponent(controlPanel.getApplication(),
		RUTTING_DIALOG_TITLE, true, true,
		false, false, false, false, true, false, false, true, true);
	controlPanel.areaPath.setTextToggleButtonsDrawOnMap();
	controlPanel.areaPath.setSuffixName("Rutting");
	controlPanel.areaPath.setShowPathDataSetInDataSetList(false);
	controlPanel.areaPath.setZoomToDataSet(false);
	controlPanel.areaPath.addPathListener(controlPanel);
	JPanel areaTrajectoryPanel = OrbitComponents.createPanel(
		new FlowLayout(FlowLayout.CENTER, 0, 0));
	areaTrajectoryPanel.add(controlPanel.areaPath.getComponent());
	controlPanel.pathLengthLabel = ManageProjectUtils.getLabelLength();
	controlPanel.pathLabel = OrbitComponents.createLabel("");

	controlPanel.pathTrim = new TrajectoryTrimComponent(
		1, controlPanel);

	controlPanel.areasOfInterest = new AreasOfInterest(controlPanel.getDesktop(),
		controlPanel.rangeComponent, controlPanel, RUTTING_DIALOG_TITLE, false);
	JPanel areasOfInterestPanel = OrbitComponents.createPanel(
		new FlowLayout(FlowLayout.CENTER, 0, 0));
	areasOfInterestPanel.add(controlPanel.areasOfInterest.getComponent());
	controlPanel.surfaceLabel = ManageProjectUtils.getLabelSurface();
	controlPanel.areasLabel = OrbitComponents.createLabel("");

	controlPanel.resultsCheckBox = ManageProjectUtils.getCheckBoxResults(controlPanel);

	controlPanel.analyzeProgressBar = new ToolProgressBar();

	controlPanel.hitsLabel = OrbitComponents.createLabel(
		Settings.getLanguage("rutting.label.hits", "Hits") + " : ");
	controlPanel.hitsCountLabel = OrbitComponents.createLabel("");

	controlPanel.showButton = OrbitComponents.createButton(
		Settings.getLanguage("rutting.button.show", "Show"));
	controlPanel.showButton.addActionListener(controlPanel);
	controlPanel.showMergeButton = OrbitComponents.createButton(
		Settings.getLanguage("rutting.button.show_merge", "Show merge"));
	controlPanel.showMergeButton.addActionListener(controlPanel);
	controlPanel.clearButton = OrbitComponents.createButton(
		Settings.getLanguage("rutting.button.clear", "Clear"));
	controlPanel.clearButton.addActionListener(controlPanel);

	controlPanel.startMergeButton = OrbitComponents.createButton(
		Settings.getLanguage("rutting.button.start_merge", "Start merge"));
	controlPanel.startMergeButton.addActionListener(controlPanel);
	controlPanel.mergeProgressBar = new ToolProgressBar();
	controlPanel.deleteMergeButton = OrbitComponents.createButton(
		Settings.getLanguage("rutting.button.delete_merge", "Delete merge file"));
	controlPanel.deleteMergeButton.addActionListener(controlPanel);

	controlPanel.showSelectionButton = ManageProjectUtils.getShowSelectionButton(controlPanel);
	controlPanel.clearSelectionButton = ManageProjectUtils.getClearSelectionButton(controlPanel);

	JPanel analyzePointCloudPanel = OrbitComponents.createPanel(
		new HorizontalLayout());
	analyzePointCloudPanel.add(controlPanel.showButton, HorizontalLayout.place(0));
	// The Show merge button always exists and always has its listener, but it is placed in the
	// panel only when the merge option is on. The merge block further down follows the same
	// option.
	if(controlPanel.extension.getMergeOption())
	    analyzePointCloudPanel.add(controlPanel.showMergeButton, HorizontalLayout.place(5));
	analyzePointCloudPanel.add(controlPanel.clearButton, HorizontalLayout.place(5));

	JPanel analyzePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)); 
	analyzePanel.add(analyzePointCloudPanel);

	// The model is built with null while no project is open. setResultsPanel later replaces it
	// with one that carries the path-mode flag.
	controlPanel.resultsModel = new ResultsTableModel(null);
	controlPanel.resultsTable = OrbitComponents.createTable(controlPanel.resultsModel);
	controlPanel.resultsTable.addMouseListener(controlPanel);
	controlPanel.resultsTable.addKeyListener(controlPanel);
	controlPanel.resultsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	controlPanel.resultsTable.setCellSelectionEnabled(true);
	controlPanel.cellRenderer = new ResultsCellRenderer(controlPanel);
	controlPanel.resultsTable.setDefaultRenderer(Object.class, controlPanel.cellRenderer);
	controlPanel.focusMenuItem = OrbitComponents.createMenuItem(
		Settings.getLanguage("rutting.panel.menu_item.focus", "Focus"));
	controlPanel.focusMenuItem.addActionListener(controlPanel);
	controlPanel.popupMenu = OrbitComponents.createPopupMenu();
	controlPanel.popupMenu.add(controlPanel.focusMenuItem);

	JPanel trajectoryLengthContentsPanel = OrbitComponents.createPanel(
		new HorizontalLayout());
	trajectoryLengthContentsPanel.add(controlPanel.trajectoryLengthLabel,
		HorizontalLayout.place(0));
	trajectoryLengthContentsPanel.add(controlPanel.trajectoryLabel,
		HorizontalLayout.place(0));

	JPanel trajectoryTrimPanel = TrajectoryTrimComponent.getPanelToUse();
	controlPanel.trajectoryTrim.addComponents(trajectoryTrimPanel, 6);
	JPanel referencePanelPath = OrbitComponents.createPanel(
		new VerticalLayout(0, 0.0f));
	referencePanelPath.add(trajectoryPanel, VerticalLayout.place(
		0, true, true));
	referencePanelPath.add(trajectoryLengthContentsPanel, VerticalLayout.place(
		0, true, true));
	referencePanelPath.add(trajectoryTrimPanel, VerticalLayout.place(
		5, true, true));
	controlPanel.rangeComponent.setReferencePanelPath(referencePanelPath);

	JPanel pathLengthContentsPanel = OrbitComponents.createPanel(
		new HorizontalLayout());
	pathLengthContentsPanel.add(controlPanel.pathLengthLabel,
		HorizontalLayout.place(0));
	pathLengthContentsPanel.add(controlPanel.pathLabel,
		HorizontalLayout.place(0));

	JPanel pathTrimPanel = TrajectoryTrimComponent.getPanelToUse();
	controlPanel.pathTrim.addComponents(pathTrimPanel, 7);
	JPanel areaTrajectorySidebar = OrbitLookAndFeel.createSideBarPanel();
	areaTrajectorySidebar.add(areaTrajectoryPanel, VerticalLayout.place(
		0, true, true));
	areaTrajectorySidebar.add(pathLengthContentsPanel, VerticalLayout.place(
		0, true, true));
	areaTrajectorySidebar.add(pathTrimPanel, VerticalLayout.place(
		5, true, true));

	JPanel surfaceContentsPanel = OrbitComponents.createPanel(
		new HorizontalLayout());
	surfaceContentsPanel.add(controlPanel.surfaceLabel, HorizontalLayout.place(0));
	surfaceContentsPanel.add(controlPanel.areasLabel, HorizontalLayout.place(0));

	JPanel referencePanelAreas = OrbitComponents.createPanel(
		new VerticalLayout(0, 0.0f));
	referencePanelAreas.add(areasOfInterestPanel, VerticalLayout.place(
		0, true, true));
	referencePanelAreas.add(surfaceContentsPanel, VerticalLayout.place(
		0, true, true));

	controlPanel.rangeComponent.setReferencePanelMultipleAreas(referencePanelAreas);

	controlPanel.allParameterButton = OrbitComponents.createAllParameterButton(
		controlPanel);
	controlPanel.allParameterButtonWithText = OrbitComponents.createAllParameterButtonWithText(
		controlPanel);

	controlPanel.parameterSidebar = OrbitLookAndFeel.createSideBarPanel();
	controlPanel.parametersPanel = OrbitComponents.createPanel(new BorderLayout());
	JPanel parametersPanel2 = OrbitComponents.createPanel(new VerticalLayout());
	JPanel analyzeProgressPanel = controlPanel.getTaskManager().getDelegateJobPanel(
		controlPanel, controlPanel.analyzeProgressBar, true, parametersPanel2, true, true);

	JPanel resultsContentPanel = OrbitComponents.createPanel(new HorizontalLayout());
	resultsContentPanel.add(controlPanel.hitsLabel, HorizontalLayout.place(0));
	resultsContentPanel.add(controlPanel.hitsCountLabel, HorizontalLayout.place(0));

	controlPanel.resultsScroll = OrbitComponents.createScrollPane(
		controlPanel.resultsTable,
		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	// Preferred size is fixed at 165 by 120. Horizontal scrolling is off, so all columns share
	// this width.
	controlPanel.resultsScroll.setPreferredSize(new Dimension(165, 120));

	JPanel resultsPanel = OrbitLookAndFeel.createSideBarPanel();
	resultsPanel.add(resultsContentPanel, VerticalLayout.place(0, true));
	resultsPanel.add(controlPanel.resultsScroll, VerticalLayout.place(2, true));
	resultsPanel.add(analyzePanel, VerticalLayout.place(2, true));

	JPanel showYellowSelectionPanel = OrbitComponents.createPanel(new HorizontalLayout());
	showYellowSelectionPanel.add(controlPanel.showSelectionButton, HorizontalLayout.place(0));
	showYellowSelectionPanel.add(controlPanel.clearSelectionButton, HorizontalLayout.place(5));
	JPanel selectPanel = OrbitComponents.createPanel(
		new FlowLayout(FlowLayout.CENTER, 0, 0));
	selectPanel.add(showYellowSelectionPanel);

	JPanel viewSettingsPanel = OrbitLookAndFeel.createSideBarPanel();
	viewSettingsPanel.setLayout(new VerticalLayout(0, 0.5f));
	viewSettingsPanel.add(controlPanel.rangeComponent.getPanelViewSettingCheckBoxes(),
		VerticalLayout.place(0, true, true));
	viewSettingsPanel.add(controlPanel.resultsCheckBox,
		VerticalLayout.place(0, true, true));
	viewSettingsPanel.add(selectPanel,
		VerticalLayout.place(5, true, true));

	JPanel mergePanel = OrbitLookAndFeel.createSideBarPanel();
	mergePanel.setLayout(new VerticalLayout(0, 0.5f));

	JPanel mergePointCloudPanel = OrbitComponents.createPanel(
		new HorizontalLayout());
	mergePointCloudPanel.add(controlPanel.startMergeButton, HorizontalLayout.place(0));
	mergePointCloudPanel.add(controlPanel.deleteMergeButton, HorizontalLayout.place(5));

	JPanel mergeButtonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)); 
	mergeButtonPanel.add(mergePointCloudPanel);

	mergePanel.add(mergeButtonPanel,
		VerticalLayout.place(0, true));
	mergePanel.add(controlPanel.mergeProgressBar.getComponent(),
		VerticalLayout.place(2, true));

	controlPanel.mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
	controlPanel.mainPanel.add(controlPanel.projectPanel.getComponent(),
		VerticalLayout.place(0, true));
	controlPanel.mainPanel.add(controlPanel.rangeComponent.getComponent(),
		VerticalLayout.place(2, true));

	controlPanel.areasBlock = OrbitLookAndFeel.createSideBarTitledPanel(
		OrbitNaming.getTextSupplement(OrbitNaming.getTextPath()), 
		new JComponent[] { areaTrajectorySidebar });
	controlPanel.mainPanel.add(controlPanel.areasBlock,
		VerticalLayout.place(2, true));

	controlPanel.parametersBlock = ManageProjectUtils.getPanelParameters(controlPanel.parameterSidebar);
	controlPanel.mainPanel.add(controlPanel.parametersBlock,
		VerticalLayout.place(2, true));
	controlPanel.mainPanel.add(ManageProjectUtils.getPanelAnalyze(analyzeProgressPanel),
		VerticalLayout.place(2, true));
	controlPanel.mainPanel.add(ManageProjectUtils.getPanelResults(resultsPanel),
		VerticalLayout.place(2, true));
	if(controlPanel.extension.getMergeOption())
	    controlPanel.mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(
		    Settings.getLanguage("rutting.label.merge_projects", "Merge Projects"),
		    new JComponent[] { mergePanel }), VerticalLayout.place(
		    2, true));
	controlPanel.mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(viewSettingsPanel),
		VerticalLayout.place(2, true));

	// The analyzer and the merger must exist before refreshPanel below. refreshComponents and
	// enabledComponents call busyAnalyze and busyMerge, and those dereference both objects.
	controlPanel.analyzer = new AnalyzeRutting(controlPanel); 
	controlPanel.merger = new MergeRutting(controlPanel);

	// Draw on overlays
	new Mapcanvas2DOverlay(controlPanel);
	new Mapcanvas3DOverlay(controlPanel);
	new MapcanvasGLOverlay(controlPanel);
	// The intermediate-result overlays call drawIntermediateResults, which draws only while an
	// analysis runs.
	new DrawIntermediateResults2DOverlay(controlPanel);
	new DrawIntermediateResults3DOverlay(controlPanel);
	new DrawIntermediateResultsGLOverlay(controlPanel);

	controlPanel.refreshPanel();

	// Listeners are registered only once the panel is fully built, so a callback never finds
	// half-initialised fields. close() removes the task, preference and detector parameter listeners.
	controlPanel.getPreferenceManager().addChangeListener(controlPanel);

	DetectorParameterExtUpdater.addDetectorParameterListener(controlPanel);
    }

    /**
     * Get the extension directory for the rutting extension
     * @return Extension directory
     */
    public final File getExtensionDirectory()
    {
	return extension.getExtensionDirectory();
    }

    /**
     * Get the range of interest panel component for selection between
     * different modes: trajectory or multiple areas
     * @return Range of interest panel component
     */
    public final RangeOfInterestComponent getRangeOfInterestComponent()
    {
	return rangeComponent;
    }

    /**
     * Close the panel
     */
    public final void close()
    {
	taskManager.removeTaskListener(this);
	getPreferenceManager().removeChangeListener(this);
	DetectorParameterExtUpdater.removeDetectorParameterListener(this);
    }

    /**
     * Get the swing component to display in the analyze sidebar.
     * @return Swing component for the analyze sidebar
     */
    public final JComponent getComponent()
    {
	return mainPanel;
    }

    /**
     * Get the mode of the trajectory trim component
     * @return Mode as integer
     */
    public final int getTrajectoryTrimMode()
    {
	return trajectoryTrim.getMode();
    }

    /**
     * Get the band type of the trajectory trim component
     * @return Band type as integer
     */
    public final int getTrajectoryTrimType()
    {
	return trajectoryTrim.getType();
    }

    /**
     * Get application
     * @return Application
     */
    public final Application getApplication()
    {
	return extension.getApplication();
    }

    /** Get current client
     * @return Current client
     */
    public final I_OrbitClient getOrbitClient()
    {
	return getApplication().getOrbitClient();
    }

    /**
     * Get desktop
     * @return Desktop
     */
    public final UIFDesktop getDesktop()
    {
	return extension.getDesktop();
    }

    /**
     * Get the desktop dataset list
     * @return Dataset list
     */
    public final DataSetList getDataSetList()
    {
	return getDesktop().getDataSetList();
    }

    /**
     * Get the extension properties
     * @return Properties
     */
    public final DataKey getProperties()
    {
	return extension.getProperties();
    }

    /**
     * Get the 2D viewer component
     * @return 2D viewer
     */
    public final I_ViewportComponent getViewportComponent2D()   
    {
	return getDesktop().getViewportComponent2D();
    }

    /**
     * Get a pointer to the 3D viewer component
     * @return 3D viewer
     */
    public final ViewerComponent getViewerComponent3D()
    {
	return getDesktop().getViewerComponent3D();
    }

    /**
     * Get a pointer to the GL viewer component
     * @return GL viewer
     */
    public final ViewerComponent getViewerComponentGL()
    {
	return getDesktop().getViewerComponentGL();
    }

    /**
     * Get the slice view manager
     * @return Slice view manager
     */
    public final SliceViewManager getSliceViewManager()
    {
	return getDesktop().getSliceViewManager();
    }

    /**
     * Get the viewer group containing views map 2D and 3D
     * @return Viewer group
     */
    public final ViewerGroup getViewerGroup()
    {
	return getDesktop().getViewingManager().getViewerGroup();
    }

    /**
     * Get the preference manager
     * @return Preference manager
     */
    public final PreferenceManager getPreferenceManager()
    {
	return getDesktop().getPreferenceManager();
    }

    /**
     * Check whether this panel is really visible in the sidebar
     * @return True if this panel is visible, false otherwise.
     */
    public final boolean isThisPanelVisibleInSidebar()
    {
	return extension.isThisPanelVisibleInSidebar();
    }

    /**
     * Refresh the tab for the selected dataset
     */
    public final void refreshTab()
    {
	extension.refreshTab(projectPanel.getSelectedDataSet());
    }

    /**
     * Get task manager
     * @return Task manager
     */
    public final TaskManager getTaskManager()
    {
	return taskManager;
    }

    /**
     * Get the current datatype object
     * @return Datatype object
     */
    public final RuttingDataType getDataType()
    {
	return dataType;
    }

    /**
     * Create a new dataType for the point cloud inside
     */
    private void createDataType()
    {
	// The previous datatype is closed first, so its rutting modifiers and point cloud selection
	// are removed before the replacement exists.
	closeDataType();
	dataType = new RuttingDataType(this);
    }

    /**
     * Close current datatype object
     */
    private void closeDataType()
    {
	if(dataType != null)
	{
	    // Remove the rutting modifiers and the selection
	    clearPointCloudModifiers();
	    clearPointCloudSelectionPanel();

	    // Modifiers and selection are cleared while dataType is still set, because
	    // clearPointCloudModifiers returns at once on null. The project is closed only after that,
	    // then both viewers are fully redrawn.
	    dataType.closeProject();
	    renderViewers(true);

	    // A visible parameters window edits the closing project's parameter file, so it is closed
	    // with the project. A hidden one is left in place and discarded on the next toggle.
	    if(parametersWindow != null && parametersWindow.isVisible())
	    {
		parametersWindow.close();
		parametersWindow = null;
	    }
	}
	// This is also set when dataType was already null, so after this call no project is open.
	dataType = null;
    }

    /**
     * Close the project and refresh the panel
     */
    private void reloadProject()
    {
	closeDataType();
	refreshPanel();
    }

    /**
     * Render both viewers
     * @param fullRender True to render the corresponding map viewer(s)
     */
    public final void renderViewers(boolean fullRender)
    {
	// The 3D viewer always renders fully. The 2D viewport renders fully only when fullRender is
	// set.
	getViewerComponent3D().render(true);
	if(fullRender)
	    getViewportComponent2D().render(true);
	else
	    getViewportComponent2D().render();
    }

    /**
     * Refresh the whole panel with the current datatype
     */
    private void refreshPanel()
    {
	// refreshComponents runs first so the datatype receives its paths before the labels, the
	// results and the enabled states read them.
	refreshComponents();
	updateAreasVisibility();
	// The parameter panel is filled before enabledComponents, which enables or disables the
	// detector's components inside it.
	fillParameterPanel();
	enabledComponents();
	refreshAreasLabel();
	refreshTrajectoryLabel();
	refreshPathLabel();
	setResultsPanel();
	refreshProjectName();
	projectPanel.updateOpenListManager();
	refreshTab();
    }

    /**
     * Update areas and parameters visibility depending on whether there is a
     * datatype and whether the multiple areas mode is activated
     */
    private void updateAreasVisibility()
    {
	if(dataType == null)
	{
	    areasBlock.setVisible(false);
	    parametersBlock.setVisible(false);
	}
	else
	{
	    areasBlock.setVisible(rangeComponent.optionMultipleAreas());
	    parametersBlock.setVisible(true);
	}
    }

    /**
     * Fill parameter panel with detection parameters inside
     */
    private void fillParameterPanel()
    {
	JPanel detectorParameterPanel = null;
	if(dataType != null)
	{
	    RuttingDetector detector = dataType.getDetector();
	    detectorParameterPanel = detector.getParameterPanel();
	}

	PropertiesUtils.fillParameters(parameterSidebar, parametersPanel,
		detectorParameterPanel, allParameterButton, allParameterButtonWithText);
    }

    /**
     * Method to know if the detection process is occupied
     * @return True if busy and false otherwise.
     */
    public final boolean busyAnalyze()
    {
	// The panel is busy while the task manager processes for this panel or the analyzer itself
	// reports work.
	if(getTaskManager().isProcessing(this) || analyzer.busy())
	    return true;
	else
	    return false;
    }

    /**
     * Method to know if the merge process is occupied
     * @return True if busy and false otherwise.
     */
    public final boolean busyMerge()
    {
	return merger.isMerging();
    }

    /**
     * Check if the project file is opened currently
     */
    public final boolean isProjectOpened(String orbFileName)
    {
	if(dataType != null)
	    return dataType.isProjectOpened(orbFileName);

	return false;
    }

    /**
     * Set paths in datatype
     */
    private void updatePathsInDataType()
    {
	// Trajectory path
	if(rangeComponent.optionPath())
	{
	    trajectoryPath.setPathDirectory(
		    dataType.getTrajectDirectory());
	    trajectoryPath.setPointCloudFile(
		    dataType.getPointCloudFile());
	    dataType.setTraject(trajectoryPath.getPathDataSet(),
		    rangeComponent.showPaths());
	}
	else
	{
	    trajectoryPath.setPathDirectory(null);
	    trajectoryPath.setPointCloudFile(null);
	    dataType.setTraject(null, false);
	}

	// Each mode's path is set only while that mode is active and cleared otherwise, so the
	// datatype never holds geometry for the inactive mode. dataType must be non-null here.
	if(rangeComponent.optionMultipleAreas())
	{
	    areaPath.setPathDirectory(
		    dataType.getTrajectDirectory());
	    areaPath.setPointCloudFile(
		    dataType.getPointCloudFile());
	    dataType.setPath(areaPath.getPathDataSet(),
		    rangeComponent.showPaths());
	}
	else
	{
	    areaPath.setPathDirectory(null);
	    areaPath.setPointCloudFile(null);
	    dataType.setPath(null, false);
	}
    }

    /**
     * Refresh components with the datatype for the 
     * trajectory and areas of interest
     */
    private void refreshComponents()
    {
	// Do not refresh if the work is running
	if(busyAnalyze() || busyMerge())
	    return;

	if(dataType == null)
	{
	    // Trajectory path
	    rangeComponent.setOptionPath();
	    trajectoryPath.setPathDirectory(null);
	    trajectoryPath.setPointCloudFile(null);
	    trajectoryLabel.setText("");

	    // Area path
	    areaPath.setPathDirectory(null);
	    areaPath.setPointCloudFile(null);
	    pathLabel.setText("");

	    ManageProjectUtils.clearProgressMonitor(analyzeProgressBar);
	    rangeComponent.selectViewSettingCheckBoxes();
	    rangeComponent.refreshReferencePanels();
	    resultsCheckBox.setSelected(true);
	    setResultsPanel();
	    trajectoryTrim.setComponents();
	    pathTrim.setComponents();
	    areasLabel.setText("");
	}
	else
	{
	    updatePathsInDataType();
	    // The areas are reloaded after the paths, so areas mode sees the current path.
	    dataType.setAreasOfInterest();

	    ManageProjectUtils.clearProgressMonitor(analyzeProgressBar);

	    trajectoryTrim.setComponents();
	    pathTrim.setComponents();
	    dataType.getDetector().setParametersAndComponentsWithFile(
		    dataType.getParametersFile());

	    rangeComponent.refreshReferencePanels();
	}

	setMergeProjectsComponents();
    }

    /**
     * Set components depending of number of OPA files
     */
    public final void setMergeProjectsComponents()
    {
	I_DataSet dataSet = null;
	if(dataType == null)
	    dataSet = projectPanel.getSelectedDataSet();
	else
	    dataSet = dataType.getPointCloudDataSet();

	if(dataSet == null)
	{
	    ManageProjectUtils.clearProgressMonitor(mergeProgressBar);
	    return;
	}

	File pointCloudFile = new File(dataSet.getDataSetName());

	// The dataset name is used as the point cloud file path. For example, three OPA files show "3
	// file(s) ready".
	File[] opaFiles = RuttingDataType.getOPAFiles(
		pointCloudFile);

	String text = opaFiles.length +
	    " " + Settings.getLanguage("rutting.label.ready",
		    "file(s) ready");
	mergeProgressBar.getMonitor().setMessage(text);
    }

    /**
     * Enabled or disabled the components
     */
    public final void enabledComponents()
    {
	// There are three states: analysis running, merge running, or idle. The first two disable
	// almost every control. Idle depends on whether a project is open and which result files
	// exist.
	if(busyAnalyze())
	{
	    // Project panel
	    projectPanel.enabledMenuItems(true);

	    rangeComponent.enabledComponents(false);
	    trajectoryPath.enabledComponents(false);
	    areaPath.enabledComponents(false);
	    // Unlike the merge branch, the task manager controls for this panel stay enabled while an
	    // analysis runs.
	    getTaskManager().enabledComponents(this, true);

	    rangeComponent.disabledViewSettingCheckBoxes();
	    resultsCheckBox.setEnabled(false);

	    trajectoryLengthLabel.setEnabled(false);
	    trajectoryLabel.setEnabled(false);
	    pathLengthLabel.setEnabled(false);
	    pathLabel.setEnabled(false);

	    hitsLabel.setEnabled(false);
	    hitsCountLabel.setEnabled(false);
	    resultsTable.setEnabled(false);

	    trajectoryTrim.enabledComponents(false);
	    pathTrim.enabledComponents(false);
	    allParameterButton.setEnabled(false);
	    allParameterButtonWithText.setEnabled(false);
	    if(dataType != null)
		dataType.getDetector().disabledComponents();

	    startMergeButton.setEnabled(false);
	    deleteMergeButton.setEnabled(false);

	    showButton.setEnabled(false);
	    showMergeButton.setEnabled(false);
	    clearButton.setEnabled(false);

	    areasOfInterest.enabledComponents(false);
	    surfaceLabel.setEnabled(false);
	    areasLabel.setEnabled(false);
	    showSelectionButton.setEnabled(false);
	    clearSelectionButton.setEnabled(false);

	    if(parametersWindow != null)
		parametersWindow.disabledParameterComponentsInThisWindow();
	}
	else
	{
	    if(busyMerge())
	    {
		// Project panel
		projectPanel.enabledMenuItems(true);
	
		rangeComponent.enabledComponents(false);
		trajectoryPath.enabledComponents(false);
		areaPath.enabledComponents(false);
		getTaskManager().enabledComponents(this, false);

		rangeComponent.disabledViewSettingCheckBoxes();
		resultsCheckBox.setEnabled(false);

		trajectoryLengthLabel.setEnabled(false);
		trajectoryLabel.setEnabled(false);
		pathLengthLabel.setEnabled(false);
		pathLabel.setEnabled(false);

		hitsLabel.setEnabled(false);
		hitsCountLabel.setEnabled(false);
		resultsTable.setEnabled(false);

		trajectoryTrim.enabledComponents(false);
		pathTrim.enabledComponents(false);
		allParameterButton.setEnabled(false);
		allParameterButtonWithText.setEnabled(false);
		if(dataType != null)
		    dataType.getDetector().disabledComponents();

		startMergeButton.setEnabled(false);
		deleteMergeButton.setEnabled(false);

		showButton.setEnabled(false);
		showMergeButton.setEnabled(false);
		clearButton.setEnabled(false);

		areasOfInterest.enabledComponents(false);
		surfaceLabel.setEnabled(false);
		areasLabel.setEnabled(false);
		showSelectionButton.setEnabled(false);
		clearSelectionButton.setEnabled(false);
	
		if(parametersWindow != null)
		    parametersWindow.disabledParameterComponentsInThisWindow();
	    }
	    else
	    {
		// Project panel
		projectPanel.enabledMenuItems(false);
	
		if(dataType == null)
		{
		    rangeComponent.enabledComponents(false);
		    trajectoryPath.enabledComponents(false);
		    areaPath.enabledComponents(false);
		    getTaskManager().enabledComponents(this, false);

		    rangeComponent.disabledViewSettingCheckBoxes();
		    resultsCheckBox.setEnabled(false);

		    trajectoryLengthLabel.setEnabled(false);
		    trajectoryLabel.setEnabled(false);
		    pathLengthLabel.setEnabled(false);
		    pathLabel.setEnabled(false);

		    hitsLabel.setEnabled(false);
		    hitsCountLabel.setEnabled(false);
		    resultsTable.setEnabled(false);

		    trajectoryTrim.enabledComponents(false);
		    pathTrim.enabledComponents(false);
		    allParameterButton.setEnabled(false);
		    allParameterButtonWithText.setEnabled(false);

		    startMergeButton.setEnabled(false);
		    deleteMergeButton.setEnabled(false);

		    showButton.setEnabled(false);
		    showMergeButton.setEnabled(false);
		    clearButton.setEnabled(false);

		    areasOfInterest.enabledComponents(false);
		    surfaceLabel.setEnabled(false);
		    areasLabel.setEnabled(false);
		    showSelectionButton.setEnabled(false);
		    clearSelectionButton.setEnabled(false);
		}
		else
		{
		    // The checkbox, hit labels and table are enabled only when the project has rutting
		    // results.
		    boolean resultsOk = dataType.hasRuttingResults();
		
		    // Buttons trajectory and area
		    trajectoryPath.enabledComponents(true);
		    areaPath.enabledComponents(true);

		    rangeComponent.enabledComponents(true);
		    if(rangeComponent.optionMultipleAreas())
		    {
			// In areas mode processing needs both a path and at least one area of interest. In
			// path mode a trajectory alone is enough.
			boolean sliderOk = dataType.hasPath() &&
			    dataType.hasAreasOfInterest();
			getTaskManager().enabledComponents(this, sliderOk);
			rangeComponent.enabledViewSettingCheckBoxes(
				dataType.hasPath(),
				false, false,
				dataType.hasAreasOfInterest(), false);
		    }
		    else if(rangeComponent.optionPath())
		    {
			boolean sliderOk = dataType.hasTraject();
			getTaskManager().enabledComponents(this, sliderOk);
			rangeComponent.enabledViewSettingCheckBoxes(
				dataType.hasTraject(),
				false, false, 
				false, false);
		    }
		    else
		    {
			getTaskManager().enabledComponents(this, false);
			rangeComponent.disabledViewSettingCheckBoxes();
		    }

		    resultsCheckBox.setEnabled(resultsOk);

		    trajectoryLengthLabel.setEnabled(true);
		    trajectoryLabel.setEnabled(true);
		    pathLengthLabel.setEnabled(true);
		    pathLabel.setEnabled(true);

		    hitsLabel.setEnabled(resultsOk);
		    hitsCountLabel.setEnabled(resultsOk);
		    resultsTable.setEnabled(resultsOk);

		    trajectoryTrim.enabledComponents(true);
		    pathTrim.enabledComponents(true);
		    allParameterButton.setEnabled(true);
		    allParameterButtonWithText.setEnabled(true);

		    startMergeButton.setEnabled(true);
		    deleteMergeButton.setEnabled(true);

		    // In path mode Show always uses the whole-project OPA file, so a table selection only
		    // affects the selection buttons. In areas mode the selected result also picks the OPA
		    // file.
		    if(rangeComponent.optionPath())
		    {
			showButton.setEnabled(dataType.hasOPAFile());
			RuttingResult result = getSelectedRuttingResultInTable();
			if(result == null)
			{
			    boolean hasOPS = dataType.hasOPSFile();
			    showSelectionButton.setEnabled(hasOPS);
			    clearSelectionButton.setEnabled(hasOPS);
			}
			else
			{
			    boolean hasOPS = dataType.hasOPSFileWithId(result.getId());
			    showSelectionButton.setEnabled(hasOPS);
			    clearSelectionButton.setEnabled(hasOPS);
			}
		    }
		    else
		    {
			RuttingResult result = getSelectedRuttingResultInTable();
			if(result == null)
			{
			    showButton.setEnabled(dataType.hasOPAFile());
			    boolean hasOPS = dataType.hasOPSFile();
			    showSelectionButton.setEnabled(hasOPS);
			    clearSelectionButton.setEnabled(hasOPS);
			}
			else
			{
			    showButton.setEnabled(
				dataType.hasOPAFileWithId(result.getId()));
			    boolean hasOPS = dataType.hasOPSFileWithId(result.getId());
			    showSelectionButton.setEnabled(hasOPS);
			    clearSelectionButton.setEnabled(hasOPS);
			}
		    }
		    showMergeButton.setEnabled(dataType.hasParentOPAFile());
		    // Clear is offered only while rutting modifiers are present on the point cloud style.
		    clearButton.setEnabled(isRuttingModifierActive(dataType));

		    areasOfInterest.enabledComponents(true);
		    surfaceLabel.setEnabled(true);
		    areasLabel.setEnabled(true);
		    dataType.getDetector().enabledComponents();

		    if(parametersWindow != null)
			parametersWindow.enabledParameterComponentsInThisWindow(
				null, null);
		}

		// The merge buttons end up following the files on disk. Start needs at least one OPA file
		// for the point cloud, and delete needs an existing parent OPA file. This overrides the
		// states set above and also applies when no project is open, using the dataset chosen in
		// the project panel.
		I_DataSet dataSet = null;
		if(dataType == null)
		    dataSet = projectPanel.getSelectedDataSet();
		else
		    dataSet = dataType.getPointCloudDataSet();
		if(dataSet == null)
		{
		    startMergeButton.setEnabled(false);
		    deleteMergeButton.setEnabled(false);
		}
		else
		{
		    File pointCloudFile = new File(dataSet.getDataSetName());

		    File[] opaFiles = RuttingDataType.getOPAFiles(pointCloudFile);
		    startMergeButton.setEnabled(opaFiles.length != 0);

		    File parentFile = RuttingDataType.getExistingParentOPAFile(
			    pointCloudFile);
		    deleteMergeButton.setEnabled(parentFile != null);
		}
	    }
	}
    }

    /**
     * Clear the point cloud selection panel
     */
    public final void clearPointCloudSelectionPanel()
    {
	try
	{
	    Message.print("ControlPanel", "Clear the point cloud selection panel");
	    // Calling the action without arguments clears the selection panel. Errors are logged only.
	    extension.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while clear point cloud selection panel");
	}
    }

    /**
     * Check whether rutting modifier is active
     */
    private static boolean isRuttingModifierActive(
	    RuttingDataType dataType)
    {
	if(dataType == null)
	    return false;

	ModifierSet modifierSet = dataType.getModifierSetPointCloud();
	boolean hasRutting = PointCloudStyle.hasRuttingModifier(modifierSet);
	if(hasRutting)
	    Message.printDebug("ControlPanel", "We have rutting modifier!");

	return hasRutting;
    }

    /**
     * Change point cloud attribute parameter set
     * @param parameters Pointcloud attribute parameters. If null, then
     * remove rutting modifiers.
     * @param modifierSet Modifier set of rutting results
     */
    private static void applyRuttingModifiers(
	    PointCloudAttributeParameters parameters,
	    ModifierSet modifierSet)
    {
	// Null parameters means removal. A null modifier set makes the call a no-op in both cases.
	if(parameters != null)
	{
	    if(modifierSet != null)
	    {
		Message.print("ControlPanel", "- Add pointcloud rutting modifiers");
		PointCloudStyle.addRuttingModifiers(parameters, modifierSet);
	    }
	}
	else
	{
	    if(modifierSet != null)
	    {
		Message.print("ControlPanel", "- Remove pointcloud rutting modifiers" +
			PointCloudStyle.hasRuttingModifier(modifierSet));
		PointCloudStyle.removeRuttingModifiers(modifierSet);
	    }
	}
    }

    /**
     * Clear rutting parameters with pointcloud attribute parameters
     */
    private void clearPointCloudModifiers()
    {
	if(dataType == null)
	    return;

	ModifierSet modifierSet = dataType.getModifierSetPointCloud();
	// Passing null parameters removes the modifiers. enabledComponents then re-evaluates the Clear
	// button.
	applyRuttingModifiers(null, modifierSet);
	enabledComponents();
    }

    /**
     * Load point cloud attribute parameters into viewer.
     * @param parentFile True to use parent attribute file.
     */
    private void loadPointCloudAttributes(boolean parentFile)
    {
	try
	{
	    if(dataType == null)
		return;

	    // Get rutting file
	    File rutFile = null;
	    // Show merge loads the parent OPA file. Show loads a per-result OPA file only in areas
	    // mode with exactly one row selected; otherwise it loads the project's OPA file.
	    if(parentFile)
		rutFile = dataType.getParentOPAFile();
	    else
	    {
		// Get pointcloud result
		RuttingResult result = null;
		if(!rangeComponent.optionPath())
		    result = getSelectedRuttingResultInTable();

		if(result != null)
		    rutFile = dataType.getOPAFileWithId(
			    result.getId());
		else
		    rutFile = dataType.getOPAFile();
	    }

	    // A missing or absent file leaves the display unchanged, with no message.
	    if(rutFile == null || !rutFile.exists())
		return;

	    String ruttingFileName = rutFile.getPath();
	    Message.print("ControlPanel", "Set attribute file name : " + ruttingFileName);
	    PointCloudAttributeParameters parameters = new PointCloudAttributeParameters(ruttingFileName);

	    ModifierSet modifierSet = dataType.getModifierSetPointCloud();
	    applyRuttingModifiers(parameters, modifierSet);

	    // The Clear button is re-evaluated once the modifiers are added.
	    enabledComponents();
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while change point cloud attribute file");
	}
    }

    /**
     * Clear point cloud attribute rendering parameters.
     */
    public final void clearPointCloudAttributeRenderParameters()
    {
	clearPointCloudModifiers();
	renderViewers(true);
    }

    /**
     * Refresh the project name
     */
    private void refreshProjectName()
    {
	if(dataType == null)
	    projectPanel.setTextFieldNameProject(null);
	else
	    projectPanel.setTextFieldNameProject(dataType.getNameProject());
    }

    /**
     * Select dataset in combo box when opening the sidebar first time
     */
    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime()
    {
	if(dataType == null)
	    projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
    }

    /**
     * Refresh the trajectory label
     */
    private void refreshTrajectoryLabel()
    {
	if(dataType == null)
	    trajectoryLabel.setText("");
	else
	    trajectoryLabel.setText(dataType.getTraject());
    }

    /**
     * Refresh the total area label
     */
    private void refreshAreasLabel()
    {
	if(dataType == null)
	    areasLabel.setText("");
	else
	    areasLabel.setText(dataType.getAreas());
    }

    /**
     * Refresh the path trajectory label
     */
    private void refreshPathLabel()
    {
	if(dataType == null)
	    pathLabel.setText("");
	else
	    pathLabel.setText(dataType.getPath());
    }

    /**
     * Set the results panel: fill the table.
     */
    public final void setResultsPanel()
    {
	ArrayList<RuttingResult> results = null;

	if(dataType == null)
	{
	    hitsCountLabel.setText("");
	    // A new model is built on every refresh. Null tells it no project is open; otherwise the
	    // Boolean carries whether path mode is active.
	    resultsModel = new ResultsTableModel(null);
	}
	else
	{
	    results = dataType.getRuttingResults();

	    // Null results show "-", while an empty list shows "0".
	    if(results == null)
		hitsCountLabel.setText("-");
	    else
		hitsCountLabel.setText("" + results.size());

	    resultsModel = new ResultsTableModel(
		    new Boolean(rangeComponent.optionPath()));

	    if(results != null)
		for(int i=0; i<results.size(); i++)
		    resultsModel.addResult(
			    results.get(i));
	}

	resultsTable.setModel(resultsModel);

	if(dataType != null)
	{
	    // Better place for columns
	    int PREFERRED = 40;
	    int MIN = 40;
	    int MAX = 40;

	    if(rangeComponent.optionPath())
		PREFERRED = 40;

	    // Widths are set after setModel because JTable rebuilds its columns from a new model,
	    // which would reset any earlier widths. Column 0 is fixed at 40 pixels and column 2 at 70.
	    resultsTable.getColumnModel().getColumn(0).setPreferredWidth(PREFERRED);
	    resultsTable.getColumnModel().getColumn(0).setMinWidth(MIN);
	    resultsTable.getColumnModel().getColumn(0).setMaxWidth(MAX);

	    PREFERRED = 70;
	    MIN = 70;
	    MAX = 70;

	    resultsTable.getColumnModel().getColumn(2).setPreferredWidth(PREFERRED);
	    resultsTable.getColumnModel().getColumn(2).setMinWidth(MIN);
	    resultsTable.getColumnModel().getColumn(2).setMaxWidth(MAX);
	}
    }

    /**
     * Check if the rutting modifier is active 
     * @return True if modifier is active
     */
    public final boolean hasRuttingModifier()
    {
	return isRuttingModifierActive(dataType);
    }

    /**
     * Check whether results are showed
     * @return True to show the results layer
     */
    public final boolean showResults()
    {
	return resultsCheckBox.isSelected();
    }

    /**
     * Tell user the merging process has been successfully run
     */
    public final void finishedMerging()
    {
	Message.print("ControlPanel", "Merging finished");
	ManageProjectUtils.finishedAnalyzing(mergeProgressBar);
    }

    /**
     * Tell user the merging process has failed.
     */
    public final void failedMerging()
    {
	Message.print("ControlPanel", "Merging failed");
	ManageProjectUtils.failedAnalyzing(mergeProgressBar);
    }

    /**
     * Tell user the merging process has been cancelled.
     */
    public final void cancelledMerging()
    {
	Message.print("ControlPanel", "Merging cancelled");
	ManageProjectUtils.cancelledAnalyzing(mergeProgressBar);
    }

    /**
     * Delete file
     * @param fileName File name
     * @return False if the existing file could not be deleted, true otherwise
     */
    private static boolean deleteFile(String fileName)
    {
	File file = new File(fileName);

	// A file that does not exist counts as deleted. Releasing the file is attempted first; a
	// failure there is only logged and the delete is still tried.
	if(file.exists())
	{
	    try
	    {
		FileMonitor.releaseFile(fileName);
	    }
	    catch(Exception e)
	    {
		Message.printError("ControlPanel", e, "Error while releasing file '" + fileName + "'");
	    }

	    boolean deleted = file.delete();
	    if(!deleted)
	    {
		Message.printError("ControlPanel", "Failed to delete file '" + 
			fileName + "'");
		return false;
	    }
	    else
		Message.print("ControlPanel", "Deleted file '" + fileName + "'");
	}

	return true;
    }

    /**
     * Program the what to do when an action come from different buttons. 
     */
    @Override
    public final void actionPerformed(ActionEvent e)
    {
	if(e.getSource() == resultsCheckBox)
	    renderViewers(false);
	else if(e.getSource() == focusMenuItem)
	{
	    // Focus needs an open project and exactly one selected row. Every missing input ends the
	    // action without moving the view.
	    Message.print("ControlPanel", "Menu-item 'Focus' activated");
	    ControlPanel controlPanel = this;

	    if(controlPanel.dataType == null)
		return;

	    RuttingResult result = controlPanel.getSelectedRuttingResultInTable();
	    if(result == null)
		return;

	    if(controlPanel.getDesktop().isView3D())
	    {
		SpatialLine trajectoryLine = controlPanel.dataType.getTrajectoryLine();
		if(trajectoryLine == null)
		    return; 

		String trajectoryCRS = controlPanel.dataType.getTrajectoryCRS();
		if(trajectoryCRS == null)
		    return;

		ViewerComponent component = controlPanel.getViewerComponent3D();
		Viewer viewer = component.getViewer();
		if(viewer == null)
		    return;

		String viewCRS = viewer.getViewCRS();
		if(viewCRS == null)
		    return;

		// Create a metric CRS
		SpatialBounds globalBounds = trajectoryLine.getBounds();
		Coordinate globalCenter = globalBounds.getCenter3D();
		// This temporary metric CRS is centred on the trajectory bounds, so the projections and
		// the 5 and 2 unit offsets below are in metres. It is dropped again after use.
		String localCRS = LocalGeoGraphicPlane.createMetricCRS(
			trajectoryCRS, globalCenter);

		// Get detection coordinate position
		Coordinate point = result.getCoordinate(localCRS);
		OPoint3D detectionPoint = OPoint3D.fromCoordinate(point, false);

		// Trajectory path in the local CRS
		SPath trajectoryPath = trajectoryLine.getPath();
		// The trajectory is converted into the same local CRS as the detection point, so
		// projections and distances compare values in one system.
		trajectoryPath = ControlManager.contourTo(trajectoryPath, trajectoryCRS, localCRS);

		// Find the nearest trajectory segment to the detection point
		OLine3D nearestLine = null;
		// 0.0 marks that no candidate segment has been found yet. The first segment that qualifies
		// is taken without comparison, and later ones replace it only when strictly closer.
		double bigDistance = 0.0;
		for(int pp=0; pp<trajectoryPath.getPartCount(); pp++)
		{
		    SPart part = trajectoryPath.getPart(pp);

		    // Loop through each line segment
		    LineSegment[] segments = LineSegmentIterator.getPartSegments(part);
		    for(int pos=0; pos<segments.length; pos++)
		    {
			LineSegment segment = segments[pos];

			// Create geolinesegment
			OLine3D geoLineSegment = OLine3D.fromCoordinates(segment.getPoint0(),
				segment.getPoint1());

			// Test if the given point is in the current line segment
			OPoint3D bandPoint = geoLineSegment.getProjectionPoint(detectionPoint);
			double distanceOnLine = geoLineSegment.getProjection(bandPoint);
			// Only a segment whose projection parameter lies in [0, 1) counts, meaning the foot
			// point falls on that segment. If the detection lies beyond the ends of every segment,
			// nearestLine stays null and the view is not moved.
			if(distanceOnLine >= 0.0 && distanceOnLine < 1.0)
			{
			    if(bigDistance == 0.0)
			    {
				nearestLine = geoLineSegment;
				bigDistance = CoordinateUtils.distance3D(
					bandPoint.getCoordinate(), detectionPoint.getCoordinate());
			    }
			    else
			    {
				double currentDistance = CoordinateUtils.distance3D(
					bandPoint.getCoordinate(), detectionPoint.getCoordinate());
				if(currentDistance < bigDistance)
				{
				    nearestLine = geoLineSegment;
				    bigDistance = currentDistance;
				}
			    }
			}
		    }
		}

		if(nearestLine != null)
		{
		    // - Find the projection point at the selected line
		    OLine3D pointOnline = nearestLine;
		    OPoint3D nearestPoint = pointOnline.getProjectionPoint(detectionPoint);

		    // - Find the offset distance between the trajectory point
		    // and the center point (detection point)
		    OLine3D duplicatedPointLine = new OLine3D(nearestPoint,
			    pointOnline.getPoint1(), false);

		    // The camera sits 5 units from the detection along the nearest segment's line and 2
		    // units higher, looking back at the detection. The local CRS is metric, so these are
		    // metres. Example: 5 along and 2 up puts the camera about 5.39 m from the detection,
		    // and the sight line drops 2 for every 5 travelled.
		    double imageDistance = 5.0;
		    OPoint3D duplicatedPoint = duplicatedPointLine.getPointAtDistance(-imageDistance);

		    // Translate line : put new geopoint in right position
		    OPoint3D geoPoint = detectionPoint.add(nearestPoint.subtract(duplicatedPoint));

		    // Modify the line : translate the point to the right position
		    OPoint3D geoPoint90 = geoPoint.copy(true);
		    double extraRoadView = 2.0;
		    geoPoint90.setZ(geoPoint90.getZ() + extraRoadView);

		    // Translate the geolinesegment to the new position and calculate the direction
		    OLine3D geoLineSegment = new OLine3D(geoPoint90, detectionPoint, false);
		    OPoint3D direction = geoLineSegment.getDirection();

		    // Calculate pan and tilt angle with direction
		    double rotation = ViewProjection.getPanAngle(direction);
		    // Pan and tilt come from the camera-to-detection direction, so the view is aimed at
		    // the detection rather than along the trajectory.
		    double slope = ViewProjection.getTiltAngle(direction);

		    // Convert the coordinate to the current view CRS
		    CRSCoordinate crsCoordinate = new CRSCoordinate(localCRS, 
			    geoPoint90.getCoordinate());
		    // The position is computed in the local CRS but set in the viewer's own CRS, so it
		    // must be transformed before use.
		    crsCoordinate = crsCoordinate.transformTo(viewCRS);

		    // Calculate new view position
		    OPoint3D viewPosition = OPoint3D.fromCoordinate(crsCoordinate.getCoordinate(), true);
		
		    // Set new view position
		    Message.print("ControlPanel", "Set new view position along trajectory " +
			    "(free moving) with distance '" + imageDistance + "' and extra Z '" + 
			    extraRoadView + "'");
		    viewer.setViewPosition(viewCRS, viewPosition, rotation, slope);
		    viewer.getViewComponent().render(true);
		}

		// This runs whether or not a segment was found, so each Focus action drops the local CRS
		// it created.
		LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(localCRS), true);
	    }
	    else
	    {
		I_ViewportComponent component = controlPanel.getViewportComponent2D();
		ViewDefinition viewDefinition = controlPanel.getViewportComponent2D().getViewDefinition();

		// Get coordinate in the current view CRS
		String viewCRS = viewDefinition.getCRS();
		Coordinate coordinate = result.getCoordinate(viewCRS);

		SpatialBounds systemArea = SpatialBounds.fromCoordinate(coordinate, 
			0.0, 0.0, 0.0);
		double factor = 0.1;
		systemArea.extendFraction(factor, false);
		viewDefinition.setBoundsSystemArea(systemArea);

		double scale = 0.02;
		// The bounds centre the view on the result, and the scale then sets a fixed zoom of 0.02.
		viewDefinition.setScale(scale);
		Message.print("ControlPanel", "Set new view definition with scale '" + scale + "'");

		component.getViewport().setViewDefinition(viewDefinition);
		component.render();
	    }
	}
	else if(e.getSource() == showButton)
	{
	    // Load point cloud attribute files
	    loadPointCloudAttributes(false);
	    renderViewers(true);
	}
	else if(e.getSource() == showMergeButton)
	{
	    // Load point cloud attribute files
	    loadPointCloudAttributes(true);
	    renderViewers(true);
	}
	else if(e.getSource() == clearButton)
	{
	    // Clear point cloud attribute files
	    clearPointCloudModifiers();
	    renderViewers(true);
	}
	else if(e.getSource() == allParameterButton || e.getSource() == allParameterButtonWithText)
	{
	    // The parameter buttons toggle the window. A visible window is closed. A hidden leftover
	    // is discarded and a new window opened, but only with a project whose parameters file
	    // exists.
	    if(parametersWindow != null)
	    {
		if(parametersWindow.isVisible())
		{
		    parametersWindow.close();
		    parametersWindow = null;
		    return;
		}
		else
		    parametersWindow = null;
	    }

	    if(dataType != null)
	    {
		File propertiesFile = dataType.getParametersFile();
		if(propertiesFile.exists())
		{
		    FeatureDetector detector = dataType.getDetector().getFeatureDetector();
		    ArrayList parameters = dataType.getDetector().getAllParameters();

		    parametersWindow = new DetectorAllParametersWindow(
			    getDesktop().getPreferenceManager(),
			    propertiesFile, getApplication().getFrame(),
			    detector, "rutting", parameters, parameterSidebar, null);
		}
	    }
	}
	else if(e.getSource() == startMergeButton)
	{
	    ControlPanel controlPanel = this;

	    // Merging works on the dataset selected in the project panel.
	    I_DataSet dataSet = controlPanel.projectPanel.getSelectedDataSet();
	    if(dataSet == null)
		return;

	    ManageProjectUtils.clearProgressMonitor(controlPanel.mergeProgressBar);

	    controlPanel.merger.setParameters(dataSet,
		    controlPanel.mergeProgressBar.getMonitor());
	    controlPanel.merger.startMerge();
	}
	else if(e.getSource() == deleteMergeButton)
	{
	    ControlPanel controlPanel = this;

	    I_DataSet dataSet = controlPanel.projectPanel.getSelectedDataSet();
	    if(dataSet == null)
		return;

	    ManageProjectUtils.clearProgressMonitor(controlPanel.mergeProgressBar);

	    // Get a parent OPA file
	    File pointCloudFile = new File(dataSet.getDataSetName());
	    File parentFile = RuttingDataType.getExistingParentOPAFile(pointCloudFile);
	    if(parentFile != null)
	    {
		// The panels are refreshed whether or not the delete succeeded.
		deleteFile(parentFile.getAbsolutePath());

		controlPanel.enabledComponents();
		controlPanel.setMergeProjectsComponents();
		controlPanel.refreshTab();
		controlPanel.renderViewers(true);
	    }
	}
	else if(e.getSource() == showSelectionButton)
	{
	    ControlPanel controlPanel = this;
	    try
	    {
		if(controlPanel.dataType != null)
		{
		    File opsFile = null;
		    RuttingResult result = controlPanel.getSelectedRuttingResultInTable();
		    // With exactly one row selected that result's OPS file is shown, otherwise the
		    // project's. enabledComponents runs afterwards either way.
		    if(result != null)
			opsFile = controlPanel.dataType.getOPSFileWithId(result.getId());
		    else
			opsFile = controlPanel.dataType.getOPSFile();

		    if(opsFile != null && opsFile.exists())
		    {
			I_DataSet dataSet = controlPanel.dataType.getPointCloudDataSet();
			String fileName = opsFile.getPath();
			ViewingPointCloudSelectionSettings settings = new ViewingPointCloudSelectionSettings(true);
			settings.setDefaultViewSettings();

			controlPanel.extension.getApplication().doAction("changePointCloudSelectionPanel", 
				new Object[] { dataSet, fileName, settings });
		    }
		}
	    }
	    catch(Exception ex)
	    {
		Message.printError("ControlPanel", ex, "Error while change point cloud selection panel");
	    }

	    enabledComponents();
	}
	else if(e.getSource() == clearSelectionButton)
	{
	    ControlPanel controlPanel = this;
	    clearPointCloudSelectionPanel();
	    controlPanel.enabledComponents();
	}
    }

    /**
     * Get the current point cloud dataset
     * @return Point cloud dataset
     */
    public final I_DataSet getPointCloudDataSet()
    {
	return projectPanel.getSelectedDataSet();
    }

    /**
     * Add project to list
     * @param fileName File name
     */
    private void addRecentProject(String fileName)
    {
	projectPanel.addProjectToRecentManager(fileName);
    }

    /**
     * Pan to the trajectory or to the bounds of the areas
     * depending on the current range
     */
    private void panToProjectBounds()
    {
	try
	{
	    if(dataType == null)
		return;

	    if(rangeComponent.optionPath())
	    {
		I_DataSet dataSet = trajectoryPath.getPathDataSet();
		// Path mode pans to the trajectory dataset. Areas mode pans to the bounds of the areas of
		// interest.
		ControlManager.panToProject(getDesktop(), dataSet);
	    }
	    else
	    {
		CRSSpatialBounds bounds = dataType.getBoundsAreasOfInterest();
		ControlManager.panToProject(getDesktop(), bounds);
	    }
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while zoom to project bounds");
	}
    }

    /**
     * Set dataset
     * @param dataSet Dataset
     */
    public final void setPointCloudDataSet(I_DataSet dataSet)
    {
	try
	{
	    ControlPanel controlPanel = this;

	    // While an analysis or merge runs a new dataset selection is ignored, and the panel keeps
	    // the current project.
	    if(controlPanel.busyAnalyze())
		return;

	    if(controlPanel.busyMerge())
		return;

	    // The tab is refreshed with the new dataset even when that dataset turns out to be the one
	    // already open.
	    controlPanel.extension.refreshTab(dataSet);

	    if(dataSet == null)
	    {
		// Close the project and clear the panel
		controlPanel.reloadProject();
	    }
	    else
	    {
		// Nothing to do if the same point cloud is already open
		String currentDataSetName = null;
		if(controlPanel.dataType != null)
		    currentDataSetName = controlPanel.dataType.getPointCloudDataSetName();
		boolean sameName = currentDataSetName != null &&
		    currentDataSetName.equals(dataSet.getDataSetName());
		// Selecting the dataset already open does nothing more. A different one replaces the
		// project. If opening fails the panel is still refreshed, and panToProjectBounds returns
		// at once because dataType is null.
		if(!sameName)
		{
		    // First create datatype
		    controlPanel.createDataType();

		    // Open the dataset
		    boolean ok = controlPanel.dataType.openProject(dataSet, controlPanel, true);
		    if(!ok)
			controlPanel.closeDataType();
		    else
			controlPanel.addRecentProject(
			    controlPanel.dataType.getRecentFileName());

		    // Refresh panel
		    controlPanel.refreshPanel();

		    // Center map on the paths or areas
		    controlPanel.panToProjectBounds();
		}
	    }
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while set point cloud dataset");
	}
    }

    /**
     * Open datatype using an ort project file.
     * @param opaFile Ort project file
     */
    public final void openDataType(
	java.io.File opaFile)
    {
	if(opaFile != null && opaFile.exists())
	{
	    Message.print("ControlPanel", "Open rutting datatype with ort-file '" +
		    opaFile.getPath() + "'");

	    // First create datatype
	    createDataType();

	    String pointCloudName = RuttingDataType.getSourceFile(opaFile);
	    boolean ok = dataType.openProject(opaFile, pointCloudName, this);
	    if(!ok)
		closeDataType();

	    // On failure dataType is null here, so refreshPanel shows the empty state.
	    if(!ok)
		refreshPanel();
	    else
	    {
		// Select the pointcloud in dataset list
		ManageProjectUtils.selectDataSetInDatasetList(
			getDesktop().getDataSetList(), pointCloudName);

		addRecentProject(dataType.getRecentFileName());
		refreshPanel();
		panToProjectBounds();
	    }
	}
	else
	    ManageProjectUtils.showErrorNoProjectFile(RUTTING_DIALOG_TITLE);
    }

    /**
     * Detection has finished well : tell the user
     */
    public final void finishedAnalyzing()
    {
	ManageProjectUtils.finishedAnalyzing(analyzeProgressBar);
	// Every outcome ends with cancelProcess for this panel. Success, failure, cancel and stop
	// therefore all leave the task manager in the same state.
	getTaskManager().cancelProcess(this);
    }

    /**
     * Detection has failed : tell the user
     */
    public final void failedAnalyzing()
    {
	ManageProjectUtils.failedAnalyzing(analyzeProgressBar);
	getTaskManager().cancelProcess(this);
    }

    /**
     * Detection has been cancelled : tell the user
     */
    public final void cancelledAnalyzing()
    {
	ManageProjectUtils.cancelledAnalyzing(analyzeProgressBar);
	getTaskManager().cancelProcess(this);
    }

    /**
     * Detection has been stopped : tell the user
     */
    public final void stoppedAnalyzing()
    {
	ManageProjectUtils.stoppedAnalyzing(analyzeProgressBar);
	getTaskManager().cancelProcess(this);
    }

    /**
     * Close dataset in the Orbit client
     * @param fileName File name
     */
    public final void closeDataSet(java.io.File fileName)
    {
	try
	{
	    // Only a file that exists and is open in the client is closed. Errors are logged, not
	    // thrown.
	    if(fileName.exists())
	    {
		I_DataSet dataSet = getOrbitClient().findDataSet(fileName.getPath());
		if(dataSet != null)
		    getOrbitClient().closeDataSet(fileName.getPath());
	    }
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while close dataset.");
	}
    }

    /**
     * Open dataset in the Orbit client
     * @param fileName File name
     * @param select If true, then select the dataset in dataset list
     */
    public final void openDataSet(java.io.File fileName, boolean select)
    {
	try
	{
	    if(fileName.exists())
	    {
		I_DataSet dataSet = getOrbitClient().openDataSet(fileName.getPath());

		DataSetList list = null;
		DataSetItem item = null;
		// The dataset is selected and made visible only when select is true; otherwise it is only
		// opened.
		if(select && dataSet != null)
		{
		    list = getDesktop().getDataSetList();
		    item = list.find(dataSet);
		    if(item != null)
		    {
			Message.print("ControlPanel", "Set dataset item : " + item.getDataSetName());
			list.setSelected(item);
		    }
		}

		if(item != null)
		{
		    item.setVisible(true);
		    list.refreshDisplay();
		}
	    }
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while open dataset.");
	}
    }

    /**
     * Check whether the intermediate results can be drawn depending on project
     * @return True if the intermediate results can be drawn
     */
    public final boolean canRenderIntermediateResults()
    {
	if(dataType != null) 
	    return true;
	else
	    return false;
    }

    /**
     * Draw intermediate results into the map viewers. Show intermediate results
     * of detected objects.
     * @param g2d Graphics 2d
     * @param viewDefinition View definition
     */
    public final void drawIntermediateResults(Graphics2D g2d, ViewDefinition viewDefinition)
    {
	// Intermediate results are drawn only while an analysis is busy.
	if(busyAnalyze())
	    analyzer.drawIntermediateResults(g2d, viewDefinition);
    }

    /**
     * Get the project file
     * @return Project file
     */
    public final File getProjectFile()
    {
	if(dataType == null)
	    return null; 
	return dataType.getProjectFile();
    }

    /**
     * Check if the project file exist and return the path for the project
     * depends of the dataset.
     * @param datasetName Dataset name
     * @return Path file if the project file exist and null otherwise
     */
    public final File checkProjectFile(String datasetName)
    {
	return RuttingDataType.getPathOrtFile(datasetName);
    }

    /**
     * Get an array of project files for the current dataset
     * @param datasetName Dataset name
     * @return Array of project
     */
    public final ArrayList<OpenProject> getProjectFiles(String datasetName)
    {
	return RuttingDataType.getOrtFiles(datasetName);
    }

    /**
     * Check whether a project is open
     * @return True if project is open
     */
    public final boolean hasProject()
    {
	if(dataType == null)
	    return false;
	else
	    return true;
    }

    /**
     * Check if the current project file is 'projectFile'
     * @param projectFile Project file
     * @return True if the same project file
     */
    public final boolean isProjectFileOpen(File projectFile)
    {
	if(dataType != null)
	    return dataType.sameOrtFile(projectFile);
	else
	    return false;
    }

    /**
     * Do an action when a sub-menu item 'New' is selected.
     */
    public final void newMenuAction()
    {
	try
	{
	    ControlPanel controlPanel = this;

	    if(controlPanel.dataType == null)
	    {
		// Open the dataset tag (if any)
		I_DataSet dataSet = controlPanel.projectPanel.getSelectedDataSet();
		// With no project, New needs a dataset chosen in the project panel and does nothing
		// otherwise.
		if(dataSet == null)
		    return;

		// First create datatype
		controlPanel.createDataType();

		// Open the dataset
		boolean ok = controlPanel.dataType.openProject(dataSet, controlPanel, false);
		if(!ok)
		    controlPanel.closeDataType();
		else
		    controlPanel.addRecentProject(
			controlPanel.dataType.getRecentFileName());

		// Refresh panel
		controlPanel.refreshPanel();
	    }
	    else
	    {
		// Get pointcloud dataset
		I_DataSet dataSet = controlPanel.dataType.getPointCloudDataSet();
		if(dataSet == null)
		    return;

		// First create datatype
		controlPanel.createDataType();

		// Open the dataset
		boolean ok = controlPanel.dataType.openProject(dataSet, controlPanel, false);
		if(!ok)
		    controlPanel.closeDataType();
		else
		    controlPanel.addRecentProject(
			controlPanel.dataType.getRecentFileName());

		// Refresh panel
		controlPanel.refreshPanel();
	    }
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while create new project");
	}
    }

    /**
     * Delete current project
     */
    public final void deleteMenuAction()
    {
	try
	{
	    ControlPanel controlPanel = this;

	    if(controlPanel.dataType == null)
		return;

	    // Ask question
	    boolean ok = ManageProjectUtils.showQuestionDeleteProject(controlPanel.mainPanel, RUTTING_DIALOG_TITLE);
	    if(!ok)
		return;	

	    // Get project directory
	    File projectDirectory = controlPanel.dataType.getProjectDirectory();

	    // Get project file name
	    String fileName = controlPanel.dataType.getRecentFileName();

	    // Remove the project from the list
	    ControlPanel panel = controlPanel;
	    controlPanel.projectPanel.removeProjectFromRecentManager(fileName);

	    // Close dataset
	    controlPanel.closeDataType();

	    // Delete project
	    DetectionUtils.deleteProjectDirectory(projectDirectory);

	    // Refresh panel
	    controlPanel.refreshPanel();
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while delete project");
	}
    }

    /**
     * Do an action when a sub-menu item 'Close' is selected.
     */
    public final void closeMenuAction()
    {
	try
	{
	    ControlPanel controlPanel = this;
	    controlPanel.reloadProject();
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while close project");
	}
    }

    /**
     * Open project into the panel.
     * @param projectFile Project file
     */
    public final void openProject(File projectFile)
    {
	openDataType(projectFile);
    }

    /**
     * Open dataset into the panel. The dataset may be null for closing 
     * the current project.
     * @param pointCloudDataSet Point cloud dataset
     */
    public final void openProjectWithDataSet(I_DataSet pointCloudDataSet)
    {
	setPointCloudDataSet(pointCloudDataSet);
    }

    /**
     * Get the name of the selected dataset tag. If it's null then no project is
     * open.
     * @return Selected dataset name
     */
    public final String getSelectedDataSetName()
    {
	if(dataType == null)
	    return null;
	return dataType.getPointCloudDataSetName();
    }

    /**
     * Get the label describing the current project file
     * @return Label for the current project file
     */
    public final String getLabelProject()
    {
	if(dataType == null)
	    return null;
	return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
    }

    /**
     * Replace label in the current project file
     * @param label Label value
     */
    public final void writeLabelProject(String label)
    {
	if(dataType == null)
	    return;
	ManageProjectUtils.writeLabelProject(dataType.getProjectFile(),
		label, "Orbit Rutting");
	refreshTab();
    }

    /**
     * Get the black list of datasets
     * @return Always null
     */
    public final ArrayList<String> getBlackListDataSets()
    {
	return null;
    }

    /**
     * Get the label for a processing task
     * @param task Processing task
     * @return Label for processing task if available and null otherwise.
     */
    public final String getLabel(ProcessTask task)
    {
	try
	{
	    String taskType = task.getTaskType();
	    // Only tasks of type "Rutting" are handled. delegateTo saves tasks under the same string,
	    // so the two must match.
	    if(!taskType.equals("Rutting"))
		return null;

	    ImportTask importTask = task.getImportTask();
	    if(importTask == null)
		return null;

	    String completedFile = importTask.getLocation();
	    // The label depends on the task's files. No location gives MESSAGE_1, a missing project
	    // file MESSAGE_2, a missing results file MESSAGE_3, and results present MESSAGE_4. An
	    // exception gives null.
	    if(completedFile == null || completedFile.trim().length() == 0)
		return TaskSeriesManager.MESSAGE_1;

	    File file = new File(completedFile);
	    if(!file.exists())
		return TaskSeriesManager.MESSAGE_2;

	    File resultsFile = RuttingDataType.getResultsWithProjectFile(file);
	    if(!resultsFile.exists())
		return TaskSeriesManager.MESSAGE_3;

	    return TaskSeriesManager.MESSAGE_4;
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while get label 'Rutting'");
	}

	return null;
    }

    /**
     * Process task in background
     * @param task Processing task
     */
    public final void processTask(ProcessTask task)
    {
	String taskType = task.getTaskType();
	if(!taskType.equals("Rutting"))
	    return;

	Message.print("ControlPanel", "Process Task : " + taskType);
	ImportTask importTask = task.getImportTask();
	if(importTask == null)
	    return;

	I_OrbitClient client = null;
	try
	{
	    File completedFile = importTask.getLocationFile();

	    // A background task builds its own datatype and opens a new Orbit client. It does not
	    // touch the project open in this panel.
	    RuttingDataType dataType = new RuttingDataType(this);
	    client = OrbitClientFactory.create();
	    client.open();
	    boolean opened = dataType.openProjectFromTaskManager(client, completedFile);
	    if(opened)
	    {
		boolean ok = AnalyzeRutting.analyze(this, dataType, task.getProgressMonitor());
		// A true analysis result maps to READY and false to FAILED. A failed open also maps to
		// FAILED, and an exception maps to ERROR.
		if(ok)
		    task.setProgress(TaskSeriesManager.PROGRESS_READY);
		else
		    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
	    }
	    else
		task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
	}
	catch(Exception e)
	{
	    Message.printError("ControlPanel", e, "Error while process task 'Rutting'");
	    task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
	}
	finally
	{
	    if(client != null)
	    {
		try
		{
		    client.close();
		}
		catch(Exception error)
		{
		    Message.printError("ControlPanel", error, "Error while close client.");
		}
	    }
	}
    }

    /**
     * Remove task 
     * @param task Processing task
     */
    public final void removeTask(ProcessTask task)
    {
	String taskType = task.getTaskType();
	if(!taskType.equals("Rutting"))
	    return;
    }

    /**
     * Save task : delegate
     * @return True if the task are saved.
     */
    public final boolean delegateTo()
    {
	Message.print("ControlPanel", "Save Rutting Action");
	ControlPanel controlPanel = this;
	if(controlPanel.dataType != null)
	{
	    String extensionName = controlPanel.dataType.getExtensionDirectory().getName();
	    String projectFileName = controlPanel.dataType.getORTFile().getPath();
	    String dataSetName = controlPanel.dataType.getPointCloudDataSetName();
	    Date startDate = new Date();

	    // The type "Rutting" must match the filter in getLabel, processTask and removeTask, or
	    // saved tasks are never processed.
	    controlPanel.getTaskManager().saveTask(extensionName,
		    "Rutting", projectFileName,
		    dataSetName, startDate);
	    return true;
	}
	return false;
    }

    /**
     * Start the task in background now: delegate
     * @return True if the task is started
     */
    public final boolean startNow()
    {
	Message.print("ControlPanel", "Start Rutting Action");
	ControlPanel controlPanel = this;
	if(controlPanel.dataType != null)
	{
	    ManageProjectUtils.clearProgressMonitor(controlPanel.analyzeProgressBar);
	    ViewerComponent viewerComponent3D = controlPanel.getViewerComponent3D();
	    I_ViewportComponent viewerComponent2D = controlPanel.getViewportComponent2D();
	    // The analyzer receives the open datatype, both viewers and the cleared progress monitor
	    // before it starts.
	    controlPanel.analyzer.setAttributes(controlPanel.dataType, 
		    viewerComponent3D, viewerComponent2D, controlPanel.analyzeProgressBar.getMonitor());
	    controlPanel.analyzer.startAnalyze();
	    return true;
	}
	return false;
    }

    /**
     * Cancel the task in background now: delegate
     * @return True if the task is cancel
     */
    public final boolean cancelNow()
    {
	Message.print("ControlPanel", "Cancel Rutting Action");
	ControlPanel controlPanel = this;
	if(controlPanel.dataType != null)
	{
	    // This only raises a request on the monitor and does not wait for the job to end.
	    controlPanel.analyzeProgressBar.getMonitor().requestCancel();
	    return true;
	}
	return false;
    }

    /**
     * Stop the task in background now: delegate
     * @return True if the task is stopped
     */
    public final boolean stopNow()
    {
	Message.print("ControlPanel", "Stop Rutting Action");
	ControlPanel controlPanel = this;
	if(controlPanel.dataType != null)
	{
	    // Like cancelNow, this only raises a request on the monitor.
	    controlPanel.analyzeProgressBar.getMonitor().requestStop();
	    return true;
	}
	return false;
    }

    /**
     * Check if it's possible to save or start task now: delegate
     * @return True if it's possible to save or start task now
     */
    public final boolean canDelegateToOrStartNow()
    {
	return true;
    }

    /**
     * When the path component changed a dataset
     * @param component Panel component
     * @param dataSet Dataset
     * @param showSuccessMessage True if we show dialog messages
     * @param zThreshold Zthreshold value
     */
    public final void changedDataSet(PathComponent component,
	    I_DataSet dataSet,
	    boolean showSuccessMessage,
	    double zThreshold)
    {
	if(component == trajectoryPath)
	{
	    if(dataType != null)
	    {
		// Changing the trajectory closes the project datasets and empties the analyze directory
		// before the new trajectory is set. The results table and progress are then refreshed from
		// the changed state.
		dataType.closeDataSets();
		DetectionUtils.clearAnalyzeDirectory(
			dataType.getAnalyzeDirectory());
		dataType.setTraject(dataSet,
			rangeComponent.showPaths());
	    }
	    ManageProjectUtils.clearProgressMonitor(analyzeProgressBar);
	    refreshTrajectoryLabel();
	    setResultsPanel();
	    refreshTab();
	    setMergeProjectsComponents();
	    enabledComponents();
	    renderViewers(false);
	}
	else if(component == areaPath)
	{
	    if(dataType != null)
	    {
		// The same reset as for the trajectory applies when the area path changes.
		dataType.closeDataSets();
		DetectionUtils.clearAnalyzeDirectory(
			dataType.getAnalyzeDirectory());
		dataType.setPath(dataSet,
			rangeComponent.showPaths());
	    }

	    ManageProjectUtils.clearProgressMonitor(analyzeProgressBar);
	    refreshPathLabel();
	    setResultsPanel();
	    refreshTab();
	    setMergeProjectsComponents();
	    enabledComponents();
	    renderViewers(false);
	}
    }

    /**
     * Method to know if the pointcloud and the trajectory have the same 
     * timestamp.
     * @param component Panel component
     * @param timestamp1 First time stamp
     * @param timestamp2 Second time stamp
     * @return Always false
     */
    public final boolean checkTimestamp(PathComponent component, double timestamp1, double timestamp2)
    {
	return false;
    }

    /**
     * Select trajectory and/or pointcloud depending of time. Does nothing.
     * @param component Panel component
     * @param pointCloudSource Point cloud source flag
     */
    public final void selectTrajectory(PathComponent component, boolean pointCloudSource)
    {
    }

    /**
     * Get the detection result corresponding to the element selected in
     * the table. If no element is selected, then return null.
     * @return Detection result
     */
    public final RuttingResult getSelectedRuttingResultInTable()
    {
	int[] columns = resultsTable.getSelectedRows();

	RuttingResult result = null;
	// Only a single selected row yields a result. With none or several, callers fall back to the
	// whole-project files. The array holds row indexes.
	if(columns != null && columns.length == 1)
	{
	    int modelRow = columns[0];
	    result = resultsModel.getRecord(modelRow);
	}

	return result;
    }

    /**
     * Show the popup menu for the table
     * @param component Component
     * @param x X position
     * @param y Y position
     */
    private void showPopupMenu(Component component, int x, int y)
    {
	ControlPanel controlPanel = this;

	// Focus is offered only when nothing runs and exactly one row is selected, which matches
	// getSelectedRuttingResultInTable.
	if(controlPanel.busyAnalyze() || controlPanel.busyMerge())
	    controlPanel.focusMenuItem.setEnabled(false);
	else
	{
	    int count = controlPanel.resultsTable.getSelectedRowCount();
	    if(count == 1)
	    {
		controlPanel.focusMenuItem.setEnabled(true);
	    }
	    else
	    {
		controlPanel.focusMenuItem.setEnabled(false);
	    }
	}

	controlPanel.popupMenu.show(component, x, y);
    }

    @Override
    public final void keyPressed(KeyEvent e)
    {
    }

    /**
     * Do an action when a key is released
     */
    @Override
    public final void keyReleased(KeyEvent e)
    {
	if(resultsTable == e.getSource())
	{
	    int keyCode = e.getKeyCode();
	    // Up and down arrows change the selected row, and the viewers are redrawn after each such
	    // key.
	    if(keyCode == KeyEvent.VK_DOWN || 
		    keyCode == KeyEvent.VK_UP)
		renderViewers(false);
	}
    }

    @Override
    public final void keyTyped(KeyEvent e)
    {
    }

    /**
     * Do an action when the mouse is clicked
     */
    @Override
    public final void mouseClicked(MouseEvent e)
    {
	if(e.getSource() == resultsTable)
	{
	    // While a job runs, clicks on the table are ignored entirely, including the final
	    // enabledComponents.
	    if(busyAnalyze() || busyMerge())
		return;

	    if(SwingUtilities.isRightMouseButton(e))
		showPopupMenu(e.getComponent(), e.getX(), e.getY());
	    else
	    {
		int count = e.getClickCount();
		// A double click on a single row moves the view to that result. In 3D the result's
		// coordinate is used directly in the viewer's CRS.
		if(count == 2)
		{
		    int count2 = resultsTable.getSelectedRowCount();
		    if(count2 == 1)
		    {
			Message.print("ControlPanel", "Double clicked on table");
			ControlPanel controlPanel = this;

			ResultsTableModel tableModel = (ResultsTableModel)
			    controlPanel.resultsTable.getModel();

			if(tableModel != null)
			{
			    int modelRow = controlPanel.resultsTable.getSelectedRow();
			    if(modelRow >= 0)
			    {
				Message.print("ControlPanel", "Selected row : " + modelRow);

				// Get detection results
				RuttingResult result = tableModel.getRecord(modelRow);
				if(result != null)
				{
				    if(controlPanel.getDesktop().isView3D())
				    {
					MapViewer viewer3D = controlPanel.getViewerComponent3D().getMapViewer();
					ViewDefinition viewDefinition = controlPanel.getViewerComponent3D().getViewDefinition();

					// Get the view definition projections
					String viewCRS = viewDefinition.getCRS();

					// - Get coordinate of the band
					Coordinate coordinate = result.getCoordinate(viewCRS);

					// Set the point from global coordinates
					boolean globalMetric = true;
					OPoint3D geoPoint = OPoint3D.fromCoordinate(coordinate, globalMetric);

					double extraPersonView = 2.0;
					geoPoint.setZ(geoPoint.getZ() + extraPersonView);

					// Keep pan and roll, look straight down
					double rotation = viewer3D.getViewPan();
					// The camera looks straight down from 2 units above the result. Pan and roll
					// are kept, so only position and tilt change, and the move is animated.
					double slope = -90;
					double twist = viewer3D.getViewRoll();

					// Set new view position
					boolean animate = true;
					viewer3D.setViewPositionAndAngles(viewCRS, geoPoint, rotation, slope, twist, 0.0, animate);
				    }
				    else
				    {
					I_ViewportComponent component = controlPanel.getViewportComponent2D();

					ViewDefinition viewDefinition = controlPanel.getViewportComponent2D().getViewDefinition();

					// Get coordinate in the current view CRS
					String viewCRS = viewDefinition.getCRS();
					Coordinate coordinate = result.getCoordinate(viewCRS);

					SpatialBounds systemArea = SpatialBounds.fromCoordinate(coordinate, 
						0.0, 0.0, 0.0);
					double factor = 0.1;
					systemArea.extendFraction(factor, false);
					viewDefinition.setBoundsSystemArea(systemArea);

					component.getViewport().setViewDefinition(viewDefinition);
					component.render();
				    }
				}
			    }
			}
		    }
		}

		// This runs after every left click, so the Show and selection buttons follow the newly
		// selected row.
		enabledComponents();
	    }
	}
    }

    @Override
    public final void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public final void mouseExited(MouseEvent e)
    {
    }

    /**
     * Do an action when the mouse is pressed
     */
    @Override
    public final void mousePressed(MouseEvent e)
    {
	// The right button shows the menu on press, release and click alike. Each call shows the same
	// menu at the pointer.
	if(SwingUtilities.isRightMouseButton(e))
	    showPopupMenu(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Do an action when the mouse is released
     */
    @Override
    public final void mouseReleased(MouseEvent e)
    {
	if(SwingUtilities.isRightMouseButton(e))
	    showPopupMenu(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Defining what to do when a package is added to the preference manager.
     * Do nothing.
     * @param manager Preference manager
     * @param packageName Package name
     */
    public final void packageAdded(PreferenceManager manager, String packageName)
    {
    }

    /**
     * Defining what to do when the package is changed. Refresh trajectory and
     * path labels.
     * @param manager Preference manager
     * @param packageName Package name
     */
    public final void packageChanged(PreferenceManager manager, String packageName)
    {
	// Only a change in the "uif" preference package refreshes the trajectory and path labels.
	if(packageName != null && packageName.equals("uif"))
	{
	    refreshTrajectoryLabel();
	    refreshPathLabel();
	}
    }

    /**
     * Defining what to do when the package key is changed.
     * @param manager Preference manager
     * @param packageName Package name
     * @param key Key
     */
    public final void packageKeyChanged(PreferenceManager manager, String packageName, String key)
    {
    }

    /**
     * Defining what to do when a package is removed.
     * @param manager Preference manager
     * @param packageName Package name
     */
    public final void packageRemoved(PreferenceManager manager, String packageName)
    {
    }

    /**
     * Do an action when the trimming parameters are changed.
     */
    public final void changedTrimSlider(TrajectoryTrimComponent component, String bandType)
    {
	if(dataType == null)
	    return;
	// Both trim components drive the same band focus on the datatype.
	if(component == trajectoryTrim)
	{
	    dataType.setBandFocus(bandType);
	    renderViewers(false);
	}
	else if(component == pathTrim)
	{
	    dataType.setBandFocus(bandType);
	    renderViewers(false);
	}
    }

    /**
     * Do an action when the focus is gained (clicked) on a trimming parameter
     */
    public final void focusedTrimSlider(TrajectoryTrimComponent component, String bandType)
    {
	if(dataType == null)
	    return;

	if(component == trajectoryTrim)
	{
	    dataType.setFocusGained(bandType);
	    renderViewers(false);
	}
	else if(component == pathTrim)
	{
	    dataType.setFocusGained(bandType);
	    renderViewers(false);
	}
    }

    /**
     * Get the trim detection object depends of the trajectory trim component
     * @return Trim detection object
     */
    public final TrimDetection getTrimDetection(TrajectoryTrimComponent component)
    {
	if(dataType == null)
	    return null;

	// Both trim components share the datatype's single trim detection.
	if(component == trajectoryTrim)
	    return dataType.getTrimDetection();
	else if(component == pathTrim)
	    return dataType.getTrimDetection();
	else
	    return null;
    }

    /**
     * Refresh the trajectory overlay
     */
    public final void refreshTrajectoryBands(TrajectoryTrimComponent component, String bandType)
    {
	if(dataType == null)
	    return;
	// Only the trajectory trim also rebuilds the trajectory bands. The path trim just saves the
	// trim settings.
	if(component == trajectoryTrim)
	{
	    dataType.saveTrimDetection();
	    dataType.refreshTrajectoryBands(bandType);
	    renderViewers(false);
	}
	else if(component == pathTrim)
	{
	    dataType.saveTrimDetection();
	    renderViewers(false);
	}
    }

    /**
     * Update parameter 'parameterName' in the properties file and components.
     * @param parameterName Parameter name
     */
    public final void change(String parameterName)
    {
	if(dataType != null)
	{
	    // The parameter is written to the project's parameter file first, then an open parameters
	    // window is updated to show the new value.
	    TreeMap parameters = dataType.getDetector().getParameters();
	    PropertiesUtils.changeParameter(dataType.getParametersFile(),
		    parameters, parameterName);

	    if(parametersWindow != null)
		parametersWindow.setOneParameterAndComponents(parameterName);
	}
    }

    /**
     * Enabled dependent components with independent parameter 'parameterName' set
     * in the properties file.
     * @param parameterName Parameter name
     */
    public final void enabledComponentsWithDependentParameterNames(String parameterName)
    {
	if(dataType != null)
	    dataType.getDetector().enabledComponentsWithDependentParameterNames(
		    dataType.getParametersFile(), parameterName);
    }

    /**
     * Select dependent components with independent parameter 'parameterName'.
     * @param parameterName Parameter name
     */
    public final void selectComponentsWithDependentParameterNames(String parameterName)
    {
	if(dataType != null)
	    dataType.getDetector().selectComponentsWithDependentParameterNames(
		    parameterName);
    }

    /**
     * Check that we have dataType when areas of interest used
     */
    public final boolean hasDataTypeWhenAreasOfInterestUsed()
    {
	if(dataType != null)
	    return true;
	return false;
    }

    /**
     * Check whether the current project has areas of interest
     * @return True if there are areas of interest
     */
    public final boolean hasListAreasOfInterest()
    {
	if(dataType == null)
	    return false;
	return dataType.hasAreasOfInterest();	
    }

    /**
     * Refresh areas panels using a list of areas
     */
    public final void refreshAreasOfInterest()
    {
	ControlPanel controlPanel = this;
	if(controlPanel.dataType != null)
	{
	    controlPanel.dataType.closeDataSets();
	    DetectionUtils.clearAnalyzeDirectory(
			controlPanel.dataType.getAnalyzeDirectory());
	}
	ManageProjectUtils.clearProgressMonitor(controlPanel.analyzeProgressBar);
	controlPanel.refreshAreasLabel();
	controlPanel.setResultsPanel();
	controlPanel.refreshTab();
	controlPanel.enabledComponents();
	controlPanel.renderViewers(false);
    }

    /**
     * Add new areas using the dataset provided. Update the areas list.
     * @param fence Dataset
     * @return Message indicating why the layer could not be added. Null if 
     * successfully added.
     */
    public final String addAreasOfInterest(ObjectList fence)
    {
	// This requires an open project, because dataType is used without a null check.
	// hasDataTypeWhenAreasOfInterestUsed reports whether one is open.
	return dataType.addAreasOfInterest(fence);
    }

    /**
     * Add new areas using the dataset provided. Update the areas list.
     * @param fence File containing areas
     * @return Message indicating why the layer could not be added. Null if 
     * successfully added.
     */
    public final String addAreasOfInterest(File fence)
    {
	// Like the ObjectList variant, this requires an open project.
	return dataType.addAreasOfInterest(fence);
    }

    /**
     * Remove areas. Update the areas list.
     */
    public final void removeAreasOfInterest()
    {
	// This requires an open project.
	dataType.removeAreasOfInterest();
    }

    /**
     * Get data set path lines
     * @param labels True if show labels
     * @return Data set path lines
     */
    public final ArrayList<DataSetPathLine> getDataSetPathLines(boolean labels)
    {
	if(dataType == null)
	    return null;

	// Trajectories come from the panorama viewer linked to the project's point cloud file.
	IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
		getApplication(), dataType.getPointCloudFile());

	return SimplifiedTrajectory.getDataSetPathLines(
		MoMaDataType.getTrajectories(viewer), null, labels,
		MoMaDataType.getHeightAdjustment(viewer, 2.2));
    }

    /**
     * Check if the panorama viewer of the point cloud has trajectories.
     * @return True if we have trajectories
     */
    public final boolean hasTrajectories()
    {
	if(dataType == null)
	    return false;

	IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
		getApplication(), dataType.getPointCloudFile());
	return MoMaDataType.hasTrajectories(viewer);
    }

    /**
     * Get area trajectory objects
     * @return Area trajectory objects
     */
    public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects()
    {
	if(dataType == null)
	    return null;

	IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(), dataType.getPointCloudFile());
	// Without a panorama viewer for this point cloud there are no area trajectories, and null is
	// returned.
	if(panoramaViewer == null)
	    return null;

	ArrayList<AreaTrajectoryObject> files = AreaTrajectory.getAreaTrajectoryObjects(panoramaViewer.getProject());
	return files;
    } 

    /**
     * Check if we have area trajectory objects
     * @return True if we have area trajectory objects
     */
    public final boolean hasAreaTrajectoryObjects()
    {
	if(dataType == null)
	    return false;

	IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(getApplication(), dataType.getPointCloudFile());
	if(panoramaViewer == null)
	    return false;

	return AreaTrajectory.hasAreaTrajectoryObjects(panoramaViewer.getProject());
    }

    /**
     * Check whether overlay can be drawn.
     * @return True if the overlay can be drawn
     */
    public final boolean canRenderOverlay()
    {
	if(dataType == null)
	    return false;

	// Overlays are drawn only once the project has a project file.
	if(dataType.getProjectFile() != null)
	    return true;
	else
	    return false;
    }

    /**
     * Get paths overlay objects
     * @return Paths overlay objects
     */
    public final ArrayList<OverlayDrawObject> hasPaths()
    {
	// In path mode a missing trajectory line yields null. In areas mode a list is always returned,
	// possibly empty.
	if(rangeComponent.optionPath() &&
		rangeComponent.showPaths())
	{
	    SpatialLine trajectoryLine = dataType.getTrajectoryLine();
	    if(trajectoryLine != null)
	    {
		// Build object to draw
		ArrayList<OverlayDrawObject> listObjects = OverlayDrawUtils.getListDrawObjects(
			trajectoryLine,
			dataType.getTrajectoryCRS()
			);

		// Draw objects
		return listObjects;
	    }
	}
	else if(rangeComponent.optionMultipleAreas() &&
		rangeComponent.showPaths())
	{
	    // Create list
	    ArrayList<OverlayDrawObject> listObjects = new ArrayList<OverlayDrawObject>();

	    SpatialLine spatialLine = dataType.getPathLine();
	    if(spatialLine != null)
	    {
		// Build object to draw
		OverlayDrawObject overlayObject = OverlayDrawUtils.getDrawObject(
			spatialLine,
			dataType.getPathCRS()
			);

		// Add overlay object
		listObjects.add(overlayObject);
	    }

	    // Path with ground margin, more opaque when its ground offset has the focus
	    spatialLine = dataType.getPathLineWithGroundMargin();
	    if(spatialLine != null)
	    {
		// Build object to draw
		OverlayDrawObject geometricObject = OverlayDrawUtils.getDrawObject(
			spatialLine,
			dataType.getPathCRS()
			);

		String focusGained = dataType.getTrajectoryTrimManager().getFocusGained();
		// The ground-margin outline is drawn at 0.5 opacity instead of 0.2 while the ground offset
		// control has focus.
		if(focusGained != null && focusGained.equals(
			"GroundOffset"))
		    geometricObject.setComposite(0.5f);
		else
		    geometricObject.setComposite(0.2f);

		// Add overlay object
		listObjects.add(geometricObject);
	    }

	    // Draw objects
	    return listObjects;
	}

	return null;
    }

    /**
     * Get shapes overlay objects
     * @return Shapes overlay objects
     */
    public final ArrayList<OverlayDrawObject> hasShapes()
    {
	return null;
    }

    /**
     * Get bands overlay objects
     * @return Bands overlay objects
     */
    public final TrajectoryTrimManager hasBands()
    {
	// Bands are hidden while rutting modifiers colour the point cloud.
	if(rangeComponent.optionPath() &&
		rangeComponent.showPaths() &&
		!hasRuttingModifier())
	{
	    TrajectoryTrimManager manager = dataType.getTrajectoryTrimManager();
	    return manager;
	}
	return null;
    }

    /**
     * Get fences overlay objects
     * @return Fences overlay objects
     */
    public final ArrayList<OverlayDrawObject> hasFences()
    {
	if(rangeComponent.optionMultipleAreas() &&
		rangeComponent.showAreas())
	{
	    // Build object to draw
	    ArrayList<OverlayDrawObject> listObjects = OverlayDrawUtils.getListDrawObjects(
		    dataType.getAreasOfInterest()
		    );

	    return listObjects;
	}

	return null;
    }

    /**
     * Check whether showing points of interest is enabled
     * @return List of point objects
     */
    public final ArrayList<OverlayDrawObject> hasPointsOfInterest()
    {
	return null;
    }

    /**
     * Check whether showing ground plane is enabled
     * @return Ground plane object
     */
    public final OverlayDrawObject hasGroundPlane()
    {
	return null;
    }

    /**
     * Get result overlay objects
     * @return Result overlay objects
     */
    public final ArrayList<OverlayDrawObject> hasResults()
    {
	// Nothing is drawn when the results checkbox is off or no results exist. Each marker shows the
	// result's short id.
	if(showResults())
	{
	    // Get detection results
	    ArrayList<RuttingResult> results = dataType.getRuttingResults();
	    if(results != null)
	    {
		// Create object to draw
		ArrayList<OverlayDrawObject> listObjects = new ArrayList<OverlayDrawObject>();
		for(int i=0; i<results.size(); i++)
		{
		    RuttingResult result = results.get(i);

		    // Create geometric object
		    OverlayDrawObject geometricObject = OverlayDrawUtils.getDrawObject(
			    result.getSpatialPoint()
		    );

		    // Image and label of the result
		    geometricObject.setImage(dataType.getImageOverlay());
		    geometricObject.setText(result.getIdShort());

		    // Add overlay object
		    listObjects.add(geometricObject);
		}

		// Draw objects
		return listObjects;
	    }
	}

	return null;
    }

    /**
     * Change manually a property 'key' and value 'value' with properties file 
     * and components.
     */
    public final void detectorParameterExtChanged(String key, String value)
    {
	if(dataType == null)
	    return;

	// Only keys the detector recognises as its feature type are applied; other keys are ignored.
	if(dataType.getDetector().isFeatureType(key))
	    dataType.getDetector().setOneParameterAndComponents(dataType.getParametersFile(),
		    value);
    }

    /**
     * Check whether components can display reference panels
     */
    public final boolean canDisplayReferencePanels()
    {
	if(dataType != null)
	    return true;

	return false;
    }

    /**
     * When analyzing option changed
     */
    public final void methodOptionChanged()
    {
	if(dataType != null)
	{
	    ControlPanel controlPanel = this;

	    // Close datasets
	    controlPanel.dataType.closeDataSets();

	    // Save project file
	    controlPanel.dataType.saveProjectFile(false);

	    // Open datasets again
	    controlPanel.dataType.openDataSets();

	    // Update paths in datatype
	    controlPanel.updatePathsInDataType();
	    controlPanel.trajectoryTrim.setComponents();
	    controlPanel.pathTrim.setComponents();
	    controlPanel.updateAreasVisibility();

	    controlPanel.refreshAreasLabel();
	    controlPanel.refreshTrajectoryLabel();
	    controlPanel.refreshPathLabel();
	    controlPanel.setResultsPanel();
	    controlPanel.refreshTab();
	    controlPanel.enabledComponents();
	    controlPanel.renderViewers(false);
	}
    }

    /**
     * When the pointcloud or the trajectory reference checkbox is changed
     */
    public final void referenceOptionChanged()
    {
	if(trajectoryPath != null)
	    trajectoryPath.updateComponent();
	if(areasOfInterest != null)
	    areasOfInterest.updateComponent();
    }

    /**
     * When point cloud and map viewer view settings have changed.
     */
    public final void viewSettingChanged()
    {
	if(dataType != null)
	    renderViewers(false);
    }

    /**
     * Method to know if we disable reference combo box each time an areas or
     * auto reference changed.
     * @return True if we disable reference combo box
     */
    public final boolean disableReferenceComboBox()
    {
	return false;
    }
}
