package com.torvibex.app.ext.clearance_checker.control;

import com.torvibex.app.ext.clearance_checker.ClearanceCheckerExtension;
import com.torvibex.app.ext.clearance_checker.analyze.AnalyzeClearanceChecker;
import com.torvibex.app.ext.clearance_checker.datatype.ClearanceCheckerDataType;
import com.torvibex.app.ext.clearance_checker.manager.HitsManager;
import com.torvibex.app.ext.clearance_checker.model.ClearanceDetector;
import com.torvibex.app.ext.clearance_checker.model.ClearanceResult;
import com.torvibex.app.ext.clearance_checker.model.ResultsCellRenderer;
import com.torvibex.app.ext.clearance_checker.model.ResultsTableModel;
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
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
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
import com.torvibex.orbitx.interactive.path3D.FenceComponent;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.areas.IAreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.lines.ILinesOfInterest;
import com.torvibex.orbitx.interactive.path3D.lines.LinesOfInterest;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.publics.IFenceListener;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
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
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults2DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults3DOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsContext;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResultsGLOverlay;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/*
Control panel of the clearance checker extension.
 */
public final class ControlPanel
        implements DetectorParameterExtListener, IParameterListener,
                   IAreasOfInterest, ILinesOfInterest, IFenceListener, IOverlayDrawContext,
                   IPathListener, ITrajectoryListener, IRangeOfInterest, IDelegateJobListener, ITaskListener,
                   IManageProject, DrawIntermediateResultsContext, PreferenceManager.ChangeListener, ActionListener, ItemListener,
                   KeyListener, MouseListener {
    /**
     Title for dialogs for the clearance checker.
     */
    public static final String CLEARANCE_CHECKER_DIALOG_TITLE =
            Settings.getLanguage( "clearance_checker.dialog.title", "Clearance Checker");
    /**
     Label to be used when a datatype label must be displayed for clearance checkers.
     */
    public static final String CLEARANCE_CHECKER_LABEL =
            Settings.getLanguage( "clearance_checker.label", "Clearances");
    /**
     Name for clearance checkers.
     */
    public static final String CLEARANCE_CHECKER_NAME =
            Settings.getLanguage( "clearance_checker.name", "Clearance Checker");
    /**
     Reference to the extension.
     */
    private ClearanceCheckerExtension extension;
    /**
     The panel for managing the project.
     */
    private ManageProjectPanel projectPanel;
    /**
     Component for the fence (area) definition.
     */
    private FenceComponent fenceComponent;
    /**
     Component for the path (line) definition.
     */
    private PathComponent pathComponent;
    /**
     Component for the trajectory definition.
     */
    private PathComponent trajectoryComponent;
    /**
     Component for the areas of interest.
     */
    private AreasOfInterest areasOfInterest;
    /**
     Component for the lines of interest.
     */
    private LinesOfInterest linesOfInterest;
    /**
     Component for the range of interest.
     */
    private RangeOfInterestComponent rangeComponent;
    /**
     Reference to the currently opened project of the control panel.
     */
    private ClearanceCheckerDataType dataType;
    /**
     Instance of the analysis process.
     */
    private AnalyzeClearanceChecker analyze;
    /**
     Main panel.
     */
    private JPanel mainPanel;
    /**
     Radio button for grouping clearance checks by cluster.
     */
    private JRadioButton clustersButton;
    /**
     Radio button for grouping clearance checks by range.
     */
    private JRadioButton rangesButton;
    /**
     Radio button for ground reference by point cloud lowest Z value.
     */
    private JRadioButton lowestZButton;
    /**
     Radio button for ground reference by point cloud Z below trajectory value.
     */
    private JRadioButton trajectoryBelowButton;
    /**
     Radio button for ground reference by trajectory offset.
     */
    private JRadioButton trajectoryOffsetButton;
    /**
     Radio button for fixed height ground reference.
     */
    private JRadioButton fixedHeightButton;
    /**
     Radio button for 'use paths'.
     */
    private JRadioButton usePathsButton;
    /**
     Label for the surface of the area.
     */
    private JLabel fenceSurfaceLabel;
    /**
     Label to show the full area value.
     */
    private JLabel fenceValueLabel;
    /**
     Label for the path length.
     */
    private JLabel pathLengthLabel;
    /**
     Label to show the full path value.
     */
    private JLabel pathValueLabel;
    /**
     Check box to show the trajectory.
     */
    private JCheckBox trajectoryCheckBox;
    /**
     Label for the reference combo box.
     */
    private JLabel referenceLabel;
    /**
     Combo box to choose one of the different references.
     */
    private JComboBox referenceComboBox;
    /**
     Label for the trajectory length.
     */
    private JLabel trajectoryLengthLabel;
    /**
     Label to show the full trajectory value.
     */
    private JLabel trajectoryValueLabel;
    /**
     Progress bar to show the analysis execution progress.
     */
    private ToolProgressBar progressBar;
    /**
     Button to show the point cloud selection of the selected result.
     */
    private JButton showSelectionButton;
    /**
     Button to clear the point cloud selection panel.
     */
    private JButton clearSelectionButton;
    /**
     Label for the number of hits.
     */
    private JLabel hitsLabel;
    /**
     Label to show the number of hits.
     */
    private JLabel hitsCountLabel;
    /**
     Check box to show the results, the hits.
     */
    private JCheckBox resultsCheckBox;
    /**
     Button to open the window to manage all parameters.
     */
    private JButton allParametersButton;
    /**
     Button to open the window to manage all parameters with text.
     */
    private JButton allParametersTextButton;
    /**
     Window for the management of all parameters.
     */
    private DetectorAllParametersWindow parametersWindow;
    /**
     Border panel used when filling the parameter panel.
     */
    private JPanel borderPanel;
    /**
     Label for the surface of the areas.
     */
    private JLabel areasSurfaceLabel;
    /**
     Label to show the full areas value.
     */
    private JLabel areasValueLabel;
    /**
     Label for the length of the lines.
     */
    private JLabel linesLengthLabel;
    /**
     Label to show the full lines value.
     */
    private JLabel linesValueLabel;
    /**
     Model for the clearance checker results, the hits.
     */
    private ResultsTableModel resultsModel;
    /**
     Table to show the results.
     */
    private JTable resultsTable;
    /**
     Scroll panel to manage the result table.
     */
    private JScrollPane resultsScrollPane;
    /**
     Cell renderer for the clearance results table.
     */
    private ResultsCellRenderer cellRenderer;
    /**
     Menu item for the focus of the result item.
     */
    private JMenuItem focusMenuItem;
    /**
     Popup menu for the results table.
     */
    private JPopupMenu popupMenu;
    /**
     Panel containing the parameters controlling the Detector.
     */
    private JPanel parametersSidebar;
    /**
     Panel containing the trajectory components.
     */
    private JPanel trajectoryPanel;
    /**
     Panel containing the all parameters components.
     */
    private JPanel parametersPanel;
    /**
     Reference to the task manager of the desktop.
     */
    private TaskManager taskManager;

    /**
     Constructor of the control panel.
     @param this_extension Reference to the extension.
     */
    public ControlPanel( ClearanceCheckerExtension this_extension) {
        this.extension = this_extension;
        // close removes this task listener again.
        this.taskManager = this.getDesktop().getTaskManager();
        this.taskManager.addTaskListener( this);
        this.projectPanel = new ManageProjectPanel( this.getDesktop(), this,
                "ext_clearance_checker", null, null, false, OrbitNaming.getTextSource());
        RangeOfInterestObject rangeObject = new RangeOfInterestObject( CLEARANCE_CHECKER_LABEL);
        rangeObject.setOptionMultipleAreasAvailable();
        rangeObject.setOptionMultiplePathsAvailable();
        rangeObject.setOptionAreaAvailable();
        rangeObject.setOptionPathAvailable();
        // The range component is created before the fence, path, areas and lines components, since
        // each of them takes it in its constructor.
        this.rangeComponent = new RangeOfInterestComponent(
                rangeObject, this);
        this.fenceComponent = new FenceComponent(
                this.getApplication(), this.rangeComponent, CLEARANCE_CHECKER_DIALOG_TITLE);
        this.fenceComponent.setSuffixName( "Clearance Checker");
        this.fenceComponent.setShowFenceDataSetInDataSetList( false);
        this.fenceComponent.addFenceListener( this);
        JPanel fencePanel = OrbitComponents.createPanel( new FlowLayout( FlowLayout.CENTER, 0, 0));
        fencePanel.add( this.fenceComponent.getComponent());
        this.fenceSurfaceLabel = ManageProjectUtils.getLabelSurface();
        this.fenceValueLabel = OrbitComponents.createLabel( "");
        this.pathComponent = new PathComponent(
                this.getApplication(), this.rangeComponent, CLEARANCE_CHECKER_DIALOG_TITLE);
        this.pathComponent.setSuffixName( "Clearance Checker");
        this.pathComponent.setShowPathDataSetInDataSetList( false);
        this.pathComponent.addPathListener( this);
        JPanel pathPanel = OrbitComponents.createPanel( new FlowLayout( FlowLayout.CENTER, 0, 0));
        pathPanel.add( this.pathComponent.getComponent());
        this.pathLengthLabel = ManageProjectUtils.getLabelLength();
        this.pathValueLabel = OrbitComponents.createLabel( "");
        this.trajectoryComponent = new PathComponent(
                this.getApplication(), CLEARANCE_CHECKER_DIALOG_TITLE,
                true, true, false, false, false, false, true, false, false, true, true);
        this.trajectoryComponent.setTextToggleButtonDrawOn2DMap( OrbitNaming.getStartText(), null);
        this.trajectoryComponent.setTextToggleButtonDrawOn3DMap( OrbitNaming.getStartText(), null);
        this.trajectoryComponent.setTextToggleButtonDrawTrajectory2DMapFast( OrbitNaming.getSelectText(), null);
        this.trajectoryComponent.setTextToggleButtonDrawTrajectory3DMapFast( OrbitNaming.getSelectText(), null);
        this.trajectoryComponent.setSuffixName( "Clearance Checker");
        this.trajectoryComponent.setShowPathDataSetInDataSetList( false);
        this.trajectoryComponent.setZoomToDataSet( false);
        this.trajectoryComponent.addPathListener( this);
        this.trajectoryComponent.setTrajectoryListener( this);
        JPanel trajectoryComponentPanel = OrbitComponents.createPanel( new FlowLayout( FlowLayout.CENTER, 0, 0));
        trajectoryComponentPanel.add( this.trajectoryComponent.getComponent());
        this.trajectoryLengthLabel = ManageProjectUtils.getLabelLength();
        this.trajectoryValueLabel = OrbitComponents.createLabel( "");
        this.areasOfInterest = new AreasOfInterest( this.getDesktop(), this.rangeComponent, this, CLEARANCE_CHECKER_DIALOG_TITLE, false);
        JPanel areasPanel = OrbitComponents.createPanel( new FlowLayout( FlowLayout.CENTER, 0, 0));
        areasPanel.add( this.areasOfInterest.getComponent());
        this.areasSurfaceLabel = ManageProjectUtils.getLabelSurface();
        this.areasValueLabel = OrbitComponents.createLabel( "");
        this.linesOfInterest = new LinesOfInterest( this.getDesktop(), this.rangeComponent, this, CLEARANCE_CHECKER_DIALOG_TITLE, false);
        JPanel linesPanel = OrbitComponents.createPanel( new FlowLayout( FlowLayout.CENTER, 0, 0));
        linesPanel.add( this.linesOfInterest.getComponent());
        this.linesLengthLabel = ManageProjectUtils.getLabelLength();
        this.linesValueLabel = OrbitComponents.createLabel( "");
        this.clustersButton = OrbitComponents.createRadioButton(
                Settings.getLanguage( "clearance_checker.radiobutton.clusters", "Clusters"));
        // Action commands are stored in the project as the group-by value. Only 'ranges' is tested
        // for when reading them back.
        this.clustersButton.setActionCommand( "clusters");
        // Each button group starts with a selection, matching the defaults restored by
        // updateComponentValues when no project is open.
        this.clustersButton.setSelected( true);
        this.clustersButton.addActionListener( this);
        this.rangesButton = OrbitComponents.createRadioButton(
                Settings.getLanguage( "clearance_checker.radiobutton.ranges", "Ranges"));
        this.rangesButton.setActionCommand( "ranges");
        this.rangesButton.addActionListener( this);
        ButtonGroup groupByGroup = new ButtonGroup();
        groupByGroup.add( this.clustersButton);
        groupByGroup.add( this.rangesButton);
        this.lowestZButton = OrbitComponents.createRadioButton(
                Settings.getLanguage( "clearance_checker.radiobutton.by_pointcloud", "Point Cloud lowest Z"));
        this.lowestZButton.setActionCommand( "by_pointcloud");
        this.lowestZButton.setSelected( true);
        this.lowestZButton.addActionListener( this);
        this.trajectoryBelowButton = OrbitComponents.createRadioButton(
                Settings.getLanguage( "clearance_checker.radiobutton.by_pointcloud_and_trajectory", "Point Cloud Z below trajectory"));
        this.trajectoryBelowButton.setActionCommand( "by_pointcloud_and_trajectory");
        this.trajectoryBelowButton.addActionListener( this);
        this.trajectoryOffsetButton = OrbitComponents.createRadioButton(
                Settings.getLanguage( "clearance_checker.radiobutton.by_trajectory", "Trajectory offset"));
        this.trajectoryOffsetButton.setActionCommand( "by_trajectory");
        this.trajectoryOffsetButton.addActionListener( this);
        this.fixedHeightButton = OrbitComponents.createRadioButton(
                Settings.getLanguage( "clearance_checker.radiobutton.by_fixed_height", "Fixed height"));
        this.fixedHeightButton.setActionCommand( "by_fixed_height");
        this.fixedHeightButton.addActionListener( this);
        this.usePathsButton = OrbitComponents.createRadioButton(
                Settings.getLanguage( "clearance_checker.radiobutton.by_use_paths", "Use paths"));
        // The action command, not the label key, is what is stored as the ground reference. It
        // must stay equal to the strings tested in updateComponentValues, getTextGroundReference
        // and getGroundReferenceCommand.
        this.usePathsButton.setActionCommand( "by_lines_of_interest");
        this.usePathsButton.addActionListener( this);
        ButtonGroup groundReferenceGroup = new ButtonGroup();
        groundReferenceGroup.add( this.lowestZButton);
        groundReferenceGroup.add( this.trajectoryBelowButton);
        groundReferenceGroup.add( this.trajectoryOffsetButton);
        groundReferenceGroup.add( this.fixedHeightButton);
        groundReferenceGroup.add( this.usePathsButton);
        this.trajectoryCheckBox = ManageProjectUtils.getCheckBoxTrajectory(this);
        this.resultsCheckBox = ManageProjectUtils.getCheckBoxResults(this);
        // Progress bar
        this.progressBar = new ToolProgressBar();
        this.showSelectionButton = ManageProjectUtils.getShowSelectionButton(this);
        this.clearSelectionButton = ManageProjectUtils.getClearSelectionButton(this);
        this.hitsLabel = ManageProjectUtils.getLabelHits();
        this.hitsCountLabel = OrbitComponents.createLabel( "");
        this.referenceLabel = OrbitComponents.createLabel( OrbitNaming.getTextReference() + " : ");
        this.referenceComboBox = RangeOfInterestComponent.getReferenceComboBox(
                this, true, true, false);
        JPanel referencePanel = OrbitComponents.createPanel( new HorizontalLayout());
        referencePanel.add( this.referenceLabel, HorizontalLayout.place(0));
        referencePanel.add( this.referenceComboBox, HorizontalLayout.place(0));
        this.resultsModel = new ResultsTableModel();
        this.resultsTable = OrbitComponents.createTable( this.resultsModel);
        this.resultsTable.addMouseListener( this);
        this.resultsTable.addKeyListener( this);
        // Several rows can be selected. Actions on a single result check that exactly one row is
        // selected.
        this.resultsTable.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.resultsTable.setCellSelectionEnabled( true);
        this.cellRenderer = new ResultsCellRenderer(this);
        this.resultsTable.setDefaultRenderer( Object.class, this.cellRenderer);
        this.focusMenuItem = OrbitComponents.createMenuItem( OrbitNaming.getTextFocus());
        this.focusMenuItem.addActionListener( this);
        this.popupMenu = OrbitComponents.createPopupMenu();
        this.popupMenu.add( this.focusMenuItem);
        // panel for selecting the grouping of the clearances
        JPanel groupByPanel = OrbitLookAndFeel.createSideBarPanel();
        groupByPanel.add( this.clustersButton, VerticalLayout.place(0));
        groupByPanel.add( this.rangesButton, VerticalLayout.place(0));
        // panel for the ground reference
        JPanel groundReferencePanel = OrbitLookAndFeel.createSideBarPanel();
        groundReferencePanel.add( this.lowestZButton, VerticalLayout.place(0));
        groundReferencePanel.add( this.trajectoryBelowButton, VerticalLayout.place(0));
        groundReferencePanel.add( this.trajectoryOffsetButton, VerticalLayout.place(0));
        groundReferencePanel.add( this.fixedHeightButton, VerticalLayout.place(0));
        groundReferencePanel.add( this.usePathsButton, VerticalLayout.place(0));
        // panel to show the fence
        JPanel fenceRow = OrbitComponents.createPanel( new HorizontalLayout());
        fenceRow.add( this.fenceSurfaceLabel, HorizontalLayout.place(0));
        fenceRow.add( this.fenceValueLabel, HorizontalLayout.place(0));
        JPanel fenceReferencePanel = OrbitComponents.createPanel( new VerticalLayout());
        fenceReferencePanel.add( fencePanel, VerticalLayout.place(0, true, true));
        fenceReferencePanel.add( fenceRow, VerticalLayout.place(0, true, true));
        this.rangeComponent.setReferencePanelArea( fenceReferencePanel);
        // panel to show the path or line
        JPanel pathRow = OrbitComponents.createPanel( new HorizontalLayout());
        pathRow.add( this.pathLengthLabel, HorizontalLayout.place(0));
        pathRow.add( this.pathValueLabel, HorizontalLayout.place(0));
        JPanel pathReferencePanel = OrbitComponents.createPanel( new VerticalLayout());
        pathReferencePanel.add( pathPanel, VerticalLayout.place(0, true, true));
        pathReferencePanel.add( pathRow, VerticalLayout.place(0, true, true));
        this.rangeComponent.setReferencePanelPath( pathReferencePanel);
        // panel to show the trajectory
        JPanel trajectoryRow = OrbitComponents.createPanel( new HorizontalLayout());
        trajectoryRow.add( this.trajectoryLengthLabel, HorizontalLayout.place(0));
        trajectoryRow.add( this.trajectoryValueLabel, HorizontalLayout.place(0));
        JPanel trajectorySidebar = OrbitLookAndFeel.createSideBarPanel();
        trajectorySidebar.add( referencePanel, VerticalLayout.place( 0, true, true));
        trajectorySidebar.add( trajectoryComponentPanel, VerticalLayout.place( 0, true, true));
        trajectorySidebar.add( trajectoryRow, VerticalLayout.place( 0, true, true));
        // panel to show the areas
        JPanel areasRow = OrbitComponents.createPanel( new HorizontalLayout());
        areasRow.add( this.areasSurfaceLabel, HorizontalLayout.place(0));
        areasRow.add( this.areasValueLabel, HorizontalLayout.place(0));
        JPanel areasReferencePanel = OrbitComponents.createPanel( new VerticalLayout( 0, 0f));
        areasReferencePanel.add( areasPanel, VerticalLayout.place( 0, true, true));
        areasReferencePanel.add( areasRow, VerticalLayout.place( 0, true, true));
        this.rangeComponent.setReferencePanelMultipleAreas( areasReferencePanel);
        // panel to show the lines
        JPanel linesRow = OrbitComponents.createPanel( new HorizontalLayout());
        linesRow.add( this.linesLengthLabel, HorizontalLayout.place(0));
        linesRow.add( this.linesValueLabel, HorizontalLayout.place(0));
        JPanel linesReferencePanel = OrbitComponents.createPanel( new VerticalLayout( 0, 0f));
        linesReferencePanel.add( linesPanel, VerticalLayout.place( 0, true, true));
        linesReferencePanel.add( linesRow, VerticalLayout.place( 0, true, true));
        this.rangeComponent.setReferencePanelMultiplePaths( linesReferencePanel);
        this.allParametersButton = OrbitComponents.createAllParameterButton( this);
        this.allParametersTextButton = OrbitComponents.createAllParameterButtonWithText( this);
        this.parametersSidebar = OrbitLookAndFeel.createSideBarPanel();
        this.borderPanel = OrbitComponents.createPanel( new BorderLayout());
        JPanel delegatePanelContainer = OrbitComponents.createPanel(
                new VerticalLayout());
        JPanel delegateJobPanel = getTaskManager().getDelegateJobPanel(
                this, this.progressBar, true,
                delegatePanelContainer, true, true);
        JPanel hitsPanel = OrbitComponents.createPanel( new HorizontalLayout());
        hitsPanel.add( this.hitsLabel, HorizontalLayout.place(0));
        hitsPanel.add( this.hitsCountLabel, HorizontalLayout.place(0));
        this.resultsScrollPane = OrbitComponents.createScrollPane(
                this.resultsTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Preferred size 165 by 120 pixels. Horizontal scrolling is off, so the columns share that
        // width.
        this.resultsScrollPane.setPreferredSize( new Dimension( 165, 120));
        JPanel resultsSidebar = OrbitLookAndFeel.createSideBarPanel();
        resultsSidebar.add( hitsPanel, VerticalLayout.place( 0, true));
        resultsSidebar.add( this.resultsScrollPane, VerticalLayout.place( 2, true));
        JPanel selectionPanel = OrbitComponents.createPanel( new HorizontalLayout( ));
        selectionPanel.add( this.showSelectionButton, HorizontalLayout.place(0));
        selectionPanel.add( this.clearSelectionButton, HorizontalLayout.place(5));
        JPanel selectionPanelCentered = OrbitComponents.createPanel(
                new FlowLayout( FlowLayout.CENTER, 0, 0));
        selectionPanelCentered.add( selectionPanel);
        JPanel viewSettingsPanel = OrbitLookAndFeel.createSideBarPanel();
        viewSettingsPanel.setLayout( new VerticalLayout( 0, 0.5f));
        viewSettingsPanel.add( this.rangeComponent.getPanelViewSettingCheckBoxes(),
                VerticalLayout.place( 0, true, true));
        viewSettingsPanel.add( this.trajectoryCheckBox, VerticalLayout.place( 0, true, true));
        viewSettingsPanel.add( this.resultsCheckBox, VerticalLayout.place( 0, true, true));
        viewSettingsPanel.add( selectionPanelCentered, VerticalLayout.place( 5, true, true));
        this.mainPanel = OrbitComponents.createPanel( new VerticalLayout( 0, 0.5f));
        this.mainPanel.add( this.projectPanel.getComponent(),
                VerticalLayout.place( 0, true));
        this.mainPanel.add( this.rangeComponent.getComponent(),
                VerticalLayout.place( 2, true));
        String supplementText = OrbitNaming.getTextSupplement(
                Settings.getLanguage( "clearance_checker.label.group_by", "Group By"));
        JPanel groupByBlockPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                supplementText, new JComponent[]{ groupByPanel});
        this.mainPanel.add( groupByBlockPanel, VerticalLayout.place( 2, true));
        JPanel groundReferenceBlockPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage( "clearance_checker.label.ground_reference", "Ground Reference"),
                new JComponent[]{ groundReferencePanel});
        this.mainPanel.add( groundReferenceBlockPanel, VerticalLayout.place( 2, true));
        this.trajectoryPanel = ManageProjectUtils.getPanelTrajectory(trajectorySidebar);
        this.mainPanel.add( this.trajectoryPanel, VerticalLayout.place( 2, true));
        this.parametersPanel = ManageProjectUtils.getPanelParameters(this.parametersSidebar);
        this.mainPanel.add( this.parametersPanel, VerticalLayout.place( 2, true));
        JPanel analyzePanel = ManageProjectUtils.getPanelAnalyze(delegateJobPanel);
        this.mainPanel.add( analyzePanel, VerticalLayout.place( 2, true));
        JPanel resultsPanel = ManageProjectUtils.getPanelResults(resultsSidebar);
        this.mainPanel.add( resultsPanel, VerticalLayout.place( 2, true));
        JPanel blockViewSettingsPanel = ManageProjectUtils.getBlockPanelViewSettings(viewSettingsPanel);
        this.mainPanel.add( blockViewSettingsPanel, VerticalLayout.place( 2, true));
        // The analysis object must exist before refreshAll runs below, because busyAnalyze, which
        // refreshAll reaches through updateComponentValues and enabledComponents, reads it.
        this.analyze = new AnalyzeClearanceChecker( this);
        // The overlays get this panel as drawing context. No reference to them is kept here.
        new Mapcanvas2DOverlay( this);
        new Mapcanvas3DOverlay( this);
        new MapcanvasGLOverlay( this);
        new DrawIntermediateResults2DOverlay( this);
        new DrawIntermediateResults3DOverlay( this);
        new DrawIntermediateResultsGLOverlay( this);
        this.refreshAll(); // After everything is constructed
        // The trajectory component's initial state follows the item preselected in the combo box.
        // A selected item is required.
        this.refreshReferenceComponents();
        this.getPreferenceManager().addChangeListener( this);
        // Receives detector parameter changes made elsewhere; see detectorParameterExtChanged.
        DetectorParameterExtUpdater.addDetectorParameterListener( this);
    }

    /**
     Access to the extension directory.
     @return Reference to the extension directory.
     */
    public final File getExtensionDirectory() {
        return this.extension.getExtensionDirectory();
    }

    /**
     Access to the range of interest component.
     @return Reference to the range of interest component.
     */
    public final RangeOfInterestComponent getRangeOfInterestComponent() {
        return this.rangeComponent;
    }

    /**
     Close the clearance checker control panel.
     */
    public final void close() {
        // Removes the task, preference and detector parameter listeners added in the constructor.
        // The open project is not closed here.
        this.taskManager.removeTaskListener( this);
        this.getPreferenceManager().removeChangeListener( this);
        DetectorParameterExtUpdater.removeDetectorParameterListener( this);
    }

    /**
     Access to the component that renders the sidebar of the control panel.
     @return Main component of the control panel.
     */
    public final JComponent getComponent() {
        return this.mainPanel;
    }

    /**
     Access to the application.
     @return Application of orbit.
     */
    public final Application getApplication() {
        return this.extension.getApplication();
    }

    /**
     Get the orbit client.
     @return Orbit client.
     */
    public final I_OrbitClient getOrbitClient() {
        return this.getApplication().getOrbitClient();
    }

    /**
     Access to the desktop, that is an object to manage the main GUI.
     @return Desktop of the extension.
     */
    public final UIFDesktop getDesktop() {
        return this.extension.getDesktop();
    }

    /**
     Access to the dataset list contained in the desktop.
     @return Dataset list of the desktop.
     */
    public final DataSetList getDataSetList() {
        return this.getDesktop().getDataSetList();
    }

    /**
     Access to the properties of the extension.
     @return Properties of the extension.
     */
    public final DataKey getProperties() {
        return this.extension.getProperties();
    }

    /**
     Access to the 2D viewport component contained in the desktop.
     @return Viewport component used to render elements in 2D.
     */
    public final I_ViewportComponent getViewportComponent2D() {
        return this.getDesktop().getViewportComponent2D();
    }

    /**
     Access to the 3D viewer component contained in the desktop.
     @return Viewer component used to render elements in 3D.
     */
    public final ViewerComponent getViewerComponent3D() {
        return this.getDesktop().getViewerComponent3D();
    }

    /**
     Access to the opengl viewer component contained in the desktop.
     @return Viewer component used to render elements in opengl.
     */
    public final ViewerComponent getViewerComponentGL() {
        return this.getDesktop().getViewerComponentGL();
    }

    /**
     Access to the slice view manager of the desktop.
     @return Reference to the slice view manager.
     */
    public final SliceViewManager getSliceViewManager() {
        return this.getDesktop().getSliceViewManager();
    }

    /**
     Access to the viewer group of the viewing manager of the desktop.
     @return Viewer group used by the desktop.
     */
    public final ViewerGroup getViewerGroup() {
        return this.getDesktop().getViewingManager().getViewerGroup();
    }

    /**
     Access to the preference manager for the desktop.
     @return Preference manager.
     */
    public final PreferenceManager getPreferenceManager() {
        return this.getDesktop().getPreferenceManager();
    }

    /**
     Determine whether this panel is visible in the sidebar.
     @return True if this panel is visible in the sidebar.
     */
    public final boolean isThisPanelVisibleInSidebar() {
        return this.extension.isThisPanelVisibleInSidebar();
    }

    /**
     Refresh the tab of the extension with the dataset selected in the project panel.
     */
    public final void refreshTab() {
        this.extension.refreshTab( this.projectPanel.getSelectedDataSet());
    }

    /**
     Get the task manager of the clearance checker process.
     @return Task manager of this process.
     */
    public final TaskManager getTaskManager() {
        return this.taskManager;
    }

    /**
     Access to the clearance checker data type.
     @return Clearance checker data type.
     */
    public final ClearanceCheckerDataType getDataType() {
        return this.dataType;
    }

    /**
     Recreates a clearance checker data type to manage a new one.
     */
    private void recreateDataType() {
        // The previous project is closed first, releasing its modifiers and parameter window. The
        // new data type is not open yet: callers must call openProject and close it again on
        // failure.
        this.closeDataType();
        this.dataType = new ClearanceCheckerDataType(this);
    }

    /**
     Close the current clearance checker data type.
     */
    private void closeDataType() {
        if ( this.dataType != null) {
            // The clearance modifiers are removed from the point cloud before the project closes,
            // while the data type can still supply its modifier set.
            this.updateClearanceModifiers(
                    null, this.dataType.getModifierSetPointCloud());
            this.dataType.closeProject();
            this.renderViewers(true);
            // Close the all parameters window, if it is open.
            if ( this.parametersWindow != null && this.parametersWindow.isVisible()) {
                // Only a visible window is closed and forgotten here. A hidden one keeps its
                // reference until the all-parameters button clears it.
                this.parametersWindow.close();
                this.parametersWindow = null;
            }
        }
        // After every call dataType is null, so callers can recreate the project or refresh
        // without further checks.
        this.dataType = null;
    }

    /**
     Close the clearance checker data type and refresh the control panel.
     */
    private void closeProjectAndRefresh() {
        this.closeDataType();
        this.refreshAll();
    }

    /**
     Refresh the viewers in 2D and 3D.
     @param refresh2D If true, the 2D viewer is rendered with the refresh flag.
     */
    private void renderViewers( boolean refresh2D) {
        // The 3D viewer is always rendered with the refresh flag. Only the 2D viewport's flag
        // depends on the argument.
        this.getViewerComponent3D().render( true);
        if ( refresh2D)
            this.getViewportComponent2D().render( true);
        else
            this.getViewportComponent2D().render();
    }

    /**
     Refresh all elements of the control panel.
     */
    private void refreshAll() {
        // Order matters here. Component values come first, because the panel visibility reads the
        // radio buttons they set. The parameter panel is refilled before enabledComponents touches
        // the detector's components.
        this.updateComponentValues();
        this.updateTrajectoryPanelVisibility();
        this.updateParameterPanel();
        this.enabledComponents();
        this.updateAreaLabel();
        this.updateLineLabel();
        this.updateAreasLabel();
        this.updateLinesLabel();
        this.updateTrajectoryLabel();
        this.setResultsPanel();
        this.updateProjectName();
        this.projectPanel.updateOpenListManager();
        this.refreshTab();
    }

    /**
     Update the visibility of the trajectory panel and the parameters panel.
     */
    private void updateTrajectoryPanelVisibility() {
        // The update of the trajectory panel visibility must be called after 'updateComponentValues'.
        if ( this.dataType == null) {
            this.trajectoryPanel.setVisible( false);
            this.parametersPanel.setVisible( false);
            return;
        }
        // The trajectory panel is displayed if 'Trajectory offset' or 'Point Cloud Z below trajectory'
        // is selected.
        boolean withTrajectory = false;
        if ( this.trajectoryBelowButton.isSelected() || this.trajectoryOffsetButton.isSelected())
            withTrajectory = true;
        this.trajectoryPanel.setVisible( withTrajectory);
        // However, the parameters panel must be always displayed.
        this.parametersPanel.setVisible( true);
    }

    /**
     Update the panel parameters.
     */
    private void updateParameterPanel() {
        JPanel parametersPanel = null;
        if ( this.dataType != null) {
            ClearanceDetector detector = this.dataType.getDetector();
            parametersPanel = detector.getParameterPanel();
        }
        PropertiesUtils.fillParameters( this.parametersSidebar, this.borderPanel, parametersPanel, this.allParametersButton, this.allParametersTextButton);
    }

    /**
     Determine whether the analysis is running.
     @return True if the analysis is running.
     */
    public final boolean busyAnalyze() {
        // Busy when the task manager is processing this panel or the in-panel analysis is running.
        // Either case locks the inputs.
        if ( this.getTaskManager().isProcessing( this) || this.analyze.busy())
            return true;
        return false;
    }

    /**
     Determine whether the named project is opened.
     @param folderName Name of the project.
     @return True if the project is opened.
     */
    public final boolean isProjectOpened( String folderName) {
        boolean opened = false;
        if ( this.dataType != null)
            opened = this.dataType.isProjectOpened( folderName);
        return opened;
    }

    /**
     Refresh the trajectory component based on the selected item of the reference combo box.
     */
    private void refreshReferenceComponents() {
        boolean draw2D = false;
        boolean draw3D = false;
        boolean drawFastFixed = false;
        boolean drawTrajectory = false;
        // The combo box items hold Integer reference options. The first matching test wins, and an
        // option that matches none leaves all four flags false.
        ItemHolder item = (ItemHolder)this.referenceComboBox.getSelectedItem();
        int option = (Integer)item.getObject();
        if ( RangeOfInterest.isReferenceOptionDraw( option))
            draw2D = true;
        else if ( RangeOfInterest.isReferenceOptionAddSelection( option))
            draw3D = true;
        else if ( RangeOfInterest.isReferenceOptionAddActive( option))
            drawFastFixed = true;
        else if ( RangeOfInterest.isReferenceOptionTrajectory( option))
            drawTrajectory = true;
        this.trajectoryComponent.refreshComponent( draw2D, draw3D, drawFastFixed, drawTrajectory);
    }

    /**
     Update the values of the components of the clearance checker control panel.
     This method must be called after the datatype has been opened or closed.
     */
    private void updateComponentValues() {
        // Nothing is reloaded while an analysis runs, so the inputs and parameters stay as they
        // were when it started.
        if ( this.busyAnalyze())
            return;
        if ( this.dataType == null) {
            this.rangeComponent.setOptionArea();
            this.clustersButton.setSelected( true);
            this.lowestZButton.setSelected( true);
            this.fenceComponent.setFenceDirectory( null, null);
            this.fenceComponent.setPointCloudFile( null);
            this.pathComponent.setPathDirectory( null);
            this.pathComponent.setPointCloudFile( null);
            this.fenceValueLabel.setText( "");
            this.pathValueLabel.setText( "");
            this.areasValueLabel.setText( "");
            this.linesValueLabel.setText( "");
            this.trajectoryComponent.setPathDirectory( null);
            this.trajectoryComponent.setPointCloudFile( null);
            this.trajectoryValueLabel.setText( "");
            ManageProjectUtils.clearProgressMonitor( this.progressBar);
            this.rangeComponent.selectViewSettingCheckBoxes();
            this.rangeComponent.refreshReferencePanels();
            this.trajectoryCheckBox.setSelected( true);
            this.resultsCheckBox.setSelected( true);
            this.setResultsPanel();
            return;
        }
        //- At this point, the dataType is not null.
        String groupBy = this.dataType.getGroupBy();
        // Buttons are restored with setSelected, which fires no ActionEvent. So loading the
        // project values does not reach actionPerformed and save the project again. Any value
        // other than 'ranges' falls back to clusters.
        if ( groupBy.equals( "ranges"))
            this.rangesButton.setSelected( true);
        else
            this.clustersButton.setSelected( true);
        // Unknown or unlisted ground references fall back to the lowest-Z button.
        String groundReference = this.dataType.getGroundReference();
        if ( groundReference.equals( "by_pointcloud_and_trajectory"))
            this.trajectoryBelowButton.setSelected( true);
        else if ( groundReference.equals( "by_trajectory"))
            this.trajectoryOffsetButton.setSelected( true);
        else if ( groundReference.equals( "by_fixed_height"))
            this.fixedHeightButton.setSelected( true);
        else if ( groundReference.equals( "by_lines_of_interest"))
            this.usePathsButton.setSelected( true);
        else
            this.lowestZButton.setSelected( true);
        // Each component first loads its dataset from the project directory, and the data type
        // then takes the dataset the component opened. The same holds for the path and trajectory
        // below, so each pair must keep this order.
        this.fenceComponent.setFenceDirectory( this.dataType.getAreaDirectory(), null);
        this.fenceComponent.setPointCloudFile( this.dataType.getPointCloudFile());
        this.dataType.setArea( this.fenceComponent.getFenceDataSet());
        this.pathComponent.setPathDirectory( this.dataType.getLineDirectory());
        this.pathComponent.setPointCloudFile( this.dataType.getPointCloudFile());
        this.dataType.setLine( this.pathComponent.getPathDataSet());
        this.trajectoryComponent.setPathDirectory( this.dataType.getTrajectDirectory());
        this.trajectoryComponent.setPointCloudFile( this.dataType.getPointCloudFile());
        this.dataType.setTrajectory( this.trajectoryComponent.getPathDataSet());
        this.dataType.setAreasOfInterest();
        this.dataType.setLinesOfInterest();
        ManageProjectUtils.clearProgressMonitor( this.progressBar);
        // Load the parameters file.
        this.dataType.getDetector().setParametersAndComponentsWithFile( this.dataType.getParametersFile());
        this.rangeComponent.refreshReferencePanels();
    }

    /**
     Get the label that is displayed for the selected group by method.
     @param groupBy Group by method.
     @return Label that is displayed.
     */
    public final String getTextGroupBy( String groupBy) {
        // Null and unknown values map to the clusters label, the same fallback
        // updateComponentValues uses.
        if ( groupBy == null)
            return this.clustersButton.getText();
        else if ( groupBy.equals( "ranges"))
            return this.rangesButton.getText();
        else
            return this.clustersButton.getText();
    }

    /**
     Get the label that is displayed for the selected reference method.
     @param referenceMethod Reference method.
     @return Label that is displayed.
     */
    public final String getTextGroundReference( String referenceMethod) {
        // Null and unknown values map to the lowest-Z label, the same fallback
        // updateComponentValues uses.
        if ( referenceMethod == null)
            return this.lowestZButton.getText();
        else if ( referenceMethod.equals( "by_pointcloud_and_trajectory"))
            return this.trajectoryBelowButton.getText();
        else if ( referenceMethod.equals( "by_trajectory"))
            return this.trajectoryOffsetButton.getText();
        else if ( referenceMethod.equals( "by_fixed_height"))
            return this.fixedHeightButton.getText();
        else if ( referenceMethod.equals( "by_lines_of_interest"))
            return this.usePathsButton.getText();
        else
            return this.lowestZButton.getText();
    }

    /**
     Get the selected ground reference command.
     @return Selected ground reference command.
     */
    private String getGroundReferenceCommand() {
        // Returns the action command of the selected ground-reference button, i.e. the value
        // stored in the project. It returns null only when no button of the group is selected.
        if ( this.lowestZButton.isSelected())
            return "by_pointcloud";
        else if ( this.trajectoryBelowButton.isSelected())
            return "by_pointcloud_and_trajectory";
        else if ( this.trajectoryOffsetButton.isSelected())
            return "by_trajectory";
        else if ( this.fixedHeightButton.isSelected())
            return "by_fixed_height";
        else if ( this.usePathsButton.isSelected())
            return "by_lines_of_interest";
        else
            return null;
    }

    /**
     Get the reference option key.
     @return Reference option key.
     */
    private String getReferenceOptionKey() {
        // Maps the range option to the key the detector uses to enable its parameter components. A
        // single path and multiple paths share the lines-of-interest key, and with no option
        // chosen the key is null.
        if ( this.rangeComponent.optionArea() || this.rangeComponent.optionPath()) {
            if ( this.rangeComponent.optionArea())
                return "road_clearances.cluster_of_points";
            else // Option path
                return "road_clearances.lines_of_interest";
        } else if ( this.rangeComponent.optionMultipleAreas())
            return "road_clearances.areas_of_interest";
        else if ( this.rangeComponent.optionMultiplePaths())
            return "road_clearances.lines_of_interest";
        return null;
    }

    /**
     Enable or disable the components depending on the analysis execution, if any.
     */
    public final void enabledComponents() {
        // There are three states. While an analysis runs, every input is locked but the task
        // manager's controls stay enabled. Without a project, everything is disabled. With a
        // project, the inputs are enabled, and the task manager's controls are enabled only when
        // the reference geometry of the current option exists, plus a trajectory when the ground
        // reference needs one.
        if ( this.busyAnalyze()) {
            this.projectPanel.enabledMenuItems( true);
            this.fenceComponent.enabledComponents( false);
            this.pathComponent.enabledComponents( false);
            this.trajectoryComponent.enabledComponents( false);
            this.areasOfInterest.enabledComponents( false);
            this.linesOfInterest.enabledComponents( false);
            this.getTaskManager().enabledComponents( this, true);
            this.rangeComponent.enabledComponents( false);
            this.clustersButton.setEnabled( false);
            this.rangesButton.setEnabled( false);
            this.lowestZButton.setEnabled( false);
            this.trajectoryBelowButton.setEnabled( false);
            this.trajectoryOffsetButton.setEnabled( false);
            this.fixedHeightButton.setEnabled( false);
            this.usePathsButton.setEnabled( false);
            this.rangeComponent.disabledViewSettingCheckBoxes();
            this.trajectoryCheckBox.setEnabled( false);
            this.resultsCheckBox.setEnabled( false);
            this.fenceSurfaceLabel.setEnabled( false);
            this.fenceValueLabel.setEnabled( false);
            this.pathLengthLabel.setEnabled( false);
            this.pathValueLabel.setEnabled( false);
            this.areasSurfaceLabel.setEnabled( false);
            this.areasValueLabel.setEnabled( false);
            this.linesLengthLabel.setEnabled( false);
            this.linesValueLabel.setEnabled( false);
            this.trajectoryLengthLabel.setEnabled( false);
            this.trajectoryValueLabel.setEnabled( false);
            this.referenceComboBox.setEnabled( false);
            this.showSelectionButton.setEnabled( false);
            this.clearSelectionButton.setEnabled( false);
            this.hitsLabel.setEnabled( false);
            this.hitsCountLabel.setEnabled( false);
            this.resultsTable.setEnabled( false);
            this.allParametersButton.setEnabled( false);
            this.allParametersTextButton.setEnabled( false);
            // Detector components may be in the sidebar panel or in the all-parameters window, so
            // both are disabled.
            if ( this.dataType != null)
                this.dataType.getDetector().disabledComponents();
            if ( this.parametersWindow != null)
                this.parametersWindow.disabledParameterComponentsInThisWindow();

        } else {
            this.projectPanel.enabledMenuItems( false);
            if ( this.dataType == null) {
                this.fenceComponent.enabledComponents( false);
                this.pathComponent.enabledComponents( false);
                this.trajectoryComponent.enabledComponents( false);
                this.areasOfInterest.enabledComponents( false);
                this.linesOfInterest.enabledComponents( false);
                this.getTaskManager().enabledComponents( this, false);
                this.rangeComponent.enabledComponents( false);
                this.clustersButton.setEnabled( false);
                this.rangesButton.setEnabled( false);
                this.lowestZButton.setEnabled( false);
                this.trajectoryBelowButton.setEnabled( false);
                this.trajectoryOffsetButton.setEnabled( false);
                this.fixedHeightButton.setEnabled( false);
                this.usePathsButton.setEnabled( false);
                this.rangeComponent.disabledViewSettingCheckBoxes();
                this.trajectoryCheckBox.setEnabled( false);
                this.resultsCheckBox.setEnabled( false);
                this.fenceSurfaceLabel.setEnabled( false);
                this.fenceValueLabel.setEnabled( false);
                this.pathLengthLabel.setEnabled( false);
                this.pathValueLabel.setEnabled( false);
                this.areasSurfaceLabel.setEnabled( false);
                this.areasValueLabel.setEnabled( false);
                this.linesLengthLabel.setEnabled( false);
                this.linesValueLabel.setEnabled( false);
                this.trajectoryLengthLabel.setEnabled( false);
                this.trajectoryValueLabel.setEnabled( false);
                this.referenceLabel.setEnabled( false);
                this.referenceComboBox.setEnabled( false);
                this.showSelectionButton.setEnabled( false);
                this.clearSelectionButton.setEnabled( false);
                this.hitsLabel.setEnabled( false);
                this.hitsCountLabel.setEnabled( false);
                this.resultsTable.setEnabled( false);
                this.allParametersButton.setEnabled( false);
                this.allParametersTextButton.setEnabled( false);
            } else { // dataType != null
                this.fenceComponent.enabledComponents( true);
                this.pathComponent.enabledComponents( true);
                this.trajectoryComponent.enabledComponents( true);
                this.areasOfInterest.enabledComponents( true);
                this.linesOfInterest.enabledComponents( true);
                // Area.
                if ( this.rangeComponent.optionArea()) {
                    if ( !this.dataType.hasArea()) {
                        this.getTaskManager().enabledComponents( this, false);
                    }
                    else if ( this.dataType.isTrajectoryNecessary() && !this.dataType.hasTrajectory()) {
                        this.getTaskManager().enabledComponents( this, false);
                    }
                    else {
                        this.getTaskManager().enabledComponents( this, true);
                    }
                }
                // Path.
                else if ( this.rangeComponent.optionPath()) {
                    if ( !this.dataType.hasLine()) {
                        this.getTaskManager().enabledComponents( this, false);
                    }
                    else if ( this.dataType.isTrajectoryNecessary() && !this.dataType.hasTrajectory()) {
                        this.getTaskManager().enabledComponents( this, false);
                    }
                    else {
                        this.getTaskManager().enabledComponents( this, true);
                    }
                }
                // Multiple areas.
                else if ( this.rangeComponent.optionMultipleAreas()) {
                    if ( !this.dataType.hasAreasOfInterest()) {
                        this.getTaskManager().enabledComponents( this, false);
                    }
                    else if ( this.dataType.isTrajectoryNecessary() && !this.dataType.hasTrajectory()) {
                        this.getTaskManager().enabledComponents( this, false);
                    }
                    else {
                        this.getTaskManager().enabledComponents( this, true);
                    }
                }
                // Multiple lines.
                else if ( this.rangeComponent.optionMultiplePaths()) {
                    if ( !this.dataType.hasLinesOfInterest()) {
                        this.getTaskManager().enabledComponents( this, false);
                    }
                    else if ( this.dataType.isTrajectoryNecessary() && !this.dataType.hasTrajectory()) {
                        this.getTaskManager().enabledComponents( this, false);
                    }
                    else {
                        this.getTaskManager().enabledComponents( this, true);
                    }
                }
                else {
                    this.getTaskManager().enabledComponents( this, false);
                }
                this.rangeComponent.enabledComponents( true);
                this.clustersButton.setEnabled( true);
                this.rangesButton.setEnabled( true);
                this.lowestZButton.setEnabled( true);
                this.trajectoryBelowButton.setEnabled( true);
                this.trajectoryOffsetButton.setEnabled( true);
                this.fixedHeightButton.setEnabled( true);
                // 'Use paths' needs path geometry, so it is offered only with the path and
                // multiple-paths options. methodOptionChanged moves the selection away when those
                // options are left.
                this.usePathsButton.setEnabled( this.rangeComponent.optionPath() || this.rangeComponent.optionMultiplePaths());
                // Only the view-setting check box for the current option is enabled, and only when
                // its geometry exists. The first argument is for the path, the third for the area,
                // the fourth for multiple areas and the fifth for multiple paths. The second is
                // always false here.
                if ( this.rangeComponent.optionArea())
                    this.rangeComponent.enabledViewSettingCheckBoxes( false, false, this.dataType.hasArea(), false, false);
                else if ( this.rangeComponent.optionPath())
                    this.rangeComponent.enabledViewSettingCheckBoxes( this.dataType.hasLine(), false, false, false, false);
                else if ( this.rangeComponent.optionMultipleAreas())
                    this.rangeComponent.enabledViewSettingCheckBoxes( false, false, false, this.dataType.hasAreasOfInterest(), false);
                else if ( this.rangeComponent.optionMultiplePaths())
                    this.rangeComponent.enabledViewSettingCheckBoxes( false, false, false, false, this.dataType.hasLinesOfInterest());
                else
                    this.rangeComponent.disabledViewSettingCheckBoxes();
                this.trajectoryCheckBox.setEnabled( this.dataType.isTrajectoryNecessary() && this.dataType.hasTrajectory());
                this.resultsCheckBox.setEnabled( this.dataType.hasClearanceResults());
                this.fenceSurfaceLabel.setEnabled( true);
                this.fenceValueLabel.setEnabled( true);
                this.pathLengthLabel.setEnabled( true);
                this.pathValueLabel.setEnabled( true);
                this.areasSurfaceLabel.setEnabled( true);
                this.areasValueLabel.setEnabled( true);
                this.linesLengthLabel.setEnabled( true);
                this.linesValueLabel.setEnabled( true);
                this.trajectoryLengthLabel.setEnabled( true);
                this.trajectoryValueLabel.setEnabled( true);
                this.referenceLabel.setEnabled( true);
                this.referenceComboBox.setEnabled( true);
                // Showing or clearing the selection requires exactly one selected row whose result
                // has an OPS file.
                boolean hasSelection = false;
                ClearanceResult clearanceResult = this.getSelectedClearanceResultInTable();
                if ( clearanceResult != null) {
                    String idLong = clearanceResult.getIdLong();
                    hasSelection = this.dataType.hasOPSFile( idLong);
                    this.showSelectionButton.setEnabled( hasSelection);
                    this.clearSelectionButton.setEnabled( hasSelection);
                } else {
                    this.showSelectionButton.setEnabled( false);
                    this.clearSelectionButton.setEnabled( false);
                }
                this.hitsLabel.setEnabled( this.dataType.hasClearanceResults());
                this.hitsCountLabel.setEnabled( this.dataType.hasClearanceResults());
                this.resultsTable.setEnabled( this.dataType.hasClearanceResults());
                this.allParametersButton.setEnabled( true);
                this.allParametersTextButton.setEnabled( true);
                // The linked components of the parameters are located either in this panel, or in the window if it has been created.
                this.dataType.getDetector().enabledComponents(
                        this.getGroundReferenceCommand(), this.getReferenceOptionKey());
                if ( this.parametersWindow != null) {
                    this.parametersWindow.enabledParameterComponentsInThisWindow(
                            this.getGroundReferenceCommand(), this.getReferenceOptionKey());
                }
            }
        }
    }

    /**
     Clear the point cloud selection panel.
     */
    public final void clearPointCloudSelectionPanel() {
        try {
            Message.print( "ControlPanel", "Clear the point cloud selection panel");
            Application application = this.extension.getApplication();
            application.doAction( "changePointCloudSelectionPanel");
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while clear point cloud selection panel");
        }
    }

    /**
     Add or remove the clearance modifiers of the point cloud.
     If attribute parameters are given, the clearance modifiers are added to the modifier set,
     otherwise they are removed from it.
     @param pcParameters Point cloud attribute parameters, or null to remove the modifiers.
     @param modifierSet Modifier set of the point cloud.
     */
    private static void updateClearanceModifiers(
            PointCloudAttributeParameters pcParameters, ModifierSet modifierSet) {
        if ( pcParameters != null) {
            if ( modifierSet != null) {
                Message.print( "ControlPanel", "- Add pointcloud clearance modifiers");
                PointCloudStyle.addClearanceModifiers( pcParameters, modifierSet);
            }
        } else {
            if ( modifierSet != null) {
                Message.print( "ControlPanel", "- Remove pointcloud clearance modifiers");
                PointCloudStyle.removeClearanceModifiers( modifierSet);
            }
        }
    }

    /**
     Update the project name.
     */
    private void updateProjectName() {
        if ( this.dataType == null)
            this.projectPanel.setTextFieldNameProject( null);
        else {
            String nameProject = this.dataType.getNameProject();
            this.projectPanel.setTextFieldNameProject( nameProject);
        }
    }

    /**
     Select the dataset in the combo box when the sidebar is opened for the first time
     and no project is open.
     */
    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
        if ( this.dataType == null)
            this.projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
    }

    /**
     Update the label for the area.
     */
    private void updateAreaLabel() {
        if ( this.dataType == null)
            this.fenceValueLabel.setText( "");
        else
            this.fenceValueLabel.setText( this.dataType.getArea());
    }

    /**
     Update the label for the line.
     */
    private void updateLineLabel() {
        if ( this.dataType == null)
            this.pathValueLabel.setText( "");
        else
            this.pathValueLabel.setText( this.dataType.getLine());
    }

    /**
     Update the label for the areas of interest.
     */
    private void updateAreasLabel() {
        if ( this.dataType == null)
            this.areasValueLabel.setText( "");
        else
            this.areasValueLabel.setText( this.dataType.getAreas());
    }

    /**
     Update the label for the lines of interest.
     */
    private void updateLinesLabel() {
        if ( this.dataType == null)
            this.linesValueLabel.setText( "");
        else
            this.linesValueLabel.setText( this.dataType.getLines());
    }

    /**
     Update the label for the trajectory.
     */
    private void updateTrajectoryLabel() {
        if ( this.dataType == null)
            this.trajectoryValueLabel.setText( "");
        else
            this.trajectoryValueLabel.setText( this.dataType.getTrajectory());
    }

    /**
     Update the results panel with the hits of the clearance checker.
     */
    public final void setResultsPanel() {
        // Reset the table
        if ( this.dataType == null) {
            this.hitsCountLabel.setText( "");
            // A fresh model on every call drops the table selection, so no result stays
            // highlighted.
            this.resultsModel = new ResultsTableModel();
            this.resultsTable.setModel( this.resultsModel);
        }
        else {
            ArrayList<ClearanceResult> results = this.dataType.getClearanceResults();
            // A null result list shows '-', while an empty list shows 0.
            if ( results == null)
                this.hitsCountLabel.setText( "-");
            else
                this.hitsCountLabel.setText( ""+results.size());
            this.resultsModel = new ResultsTableModel();
            if ( results != null) {
                for ( int i = 0; i < results.size(); i++)
                    this.resultsModel.addResult( results.get( i));
            }
            // The new model has no selection, so the point cloud modifiers of the previously
            // selected result are removed too.
            this.resultsTable.setModel( this.resultsModel);
            // Remove the clearance modifiers of the point cloud.
            this.updateClearanceModifiers(null, this.dataType.getModifierSetPointCloud());
        }
        // Modify the sizes of the columns after the setting of the results model.
        if ( this.dataType != null) {
            // Attribute the width to the first column.
            this.resultsTable.getColumnModel().getColumn(0).setPreferredWidth( 40);
            // With preferred, minimum and maximum width all 40, column 0 stays 40 pixels wide.
            // setModel rebuilds the columns, so the widths are applied again after every model
            // change.
            this.resultsTable.getColumnModel().getColumn(0).setMinWidth( 40);
            this.resultsTable.getColumnModel().getColumn(0).setMaxWidth( 40);
        }
    }

    /**
     Zoom to the selected reference.
     @param panTo Not used.
     */
    private void zoomToReference( boolean panTo) {
        try {
            if ( this.dataType == null)
                return;
            // Option AREA.
            if ( this.rangeComponent.optionArea()) {
                I_DataSet dataSet = this.fenceComponent.getFenceDataSet();
                if ( dataSet == null)
                    return;
                this.fenceComponent.zoomToDataSet( dataSet, true);
            }
            // Option PATH.
            else if ( this.rangeComponent.optionPath()) {
                I_DataSet dataSet = this.pathComponent.getPathDataSet();
                if ( dataSet == null)
                    return;
                this.pathComponent.zoomToDataSet( dataSet, true);
            }
            // Option MULTIPLE AREAS.
            else if ( this.rangeComponent.optionMultipleAreas()) {
                CRSSpatialBounds bounds = this.dataType.getBoundsAreasOfInterest();
                if ( bounds == null)
                    return;
                this.fenceComponent.zoomToBounds( bounds, true);
            }
            // Option MULTIPLE PATHS.
            else if ( this.rangeComponent.optionMultiplePaths()) {
                CRSSpatialBounds bounds = this.dataType.getBoundsLinesOfInterest();
                if ( bounds == null)
                    return;
                this.pathComponent.zoomToBounds( bounds, true);
            }
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while zoom to area");
        }
    }

    /**
     Determine whether the trajectory is shown.
     @return True if the trajectory is shown.
     */
    public final boolean showTrajectory() {
        return this.trajectoryCheckBox.isSelected();
    }

    /**
     Determine whether the results are shown.
     @return True if the results are shown.
     */
    public final boolean showHits() {
        return this.resultsCheckBox.isSelected();
    }

    /**
     Listener method. Called whenever a user is acting.
     @param event Action event of the control panel.
     */
    @Override
    public final void actionPerformed( ActionEvent event) {
        // Group-by and ground-reference changes are written to the project file at once. Without a
        // project, only the panel state follows the button.
        if ( event.getSource() == this.clustersButton) {
            if ( this.dataType != null) {
                this.dataType.setGroupBy( this.clustersButton.getActionCommand());
                this.dataType.saveProjectFile( false);
                this.refreshTab();
            }
        }
        else if ( event.getSource() == this.rangesButton) {
            if ( this.dataType != null) {
                this.dataType.setGroupBy( this.rangesButton.getActionCommand());
                this.dataType.saveProjectFile( false);
                this.refreshTab();
            }
        }
        else if ( event.getSource() == this.lowestZButton) {
            if ( this.dataType != null) {
                this.dataType.setGroundReference( this.lowestZButton.getActionCommand());
                this.dataType.saveProjectFile( false);
                this.refreshTab();
            }
            // This runs even without a project, since the trajectory panel and the enabled state
            // depend on the selected ground reference.
            this.updateTrajectoryPanelVisibility();
            this.enabledComponents();
            this.renderViewers( false);
        }
        else if ( event.getSource() == this.trajectoryBelowButton) {
            if ( this.dataType != null) {
                this.dataType.setGroundReference( this.trajectoryBelowButton.getActionCommand());
                this.dataType.saveProjectFile( false);
                this.refreshTab();
            }
            this.updateTrajectoryPanelVisibility();
            this.enabledComponents();
            this.renderViewers( false);
        }
        else if ( event.getSource() == this.trajectoryOffsetButton) {
            if ( this.dataType != null) {
                this.dataType.setGroundReference( this.trajectoryOffsetButton.getActionCommand());
                this.dataType.saveProjectFile( false);
                this.refreshTab();
            }
            this.updateTrajectoryPanelVisibility();
            this.enabledComponents();
            this.renderViewers( false);
        }
        else if ( event.getSource() == this.fixedHeightButton) {
            if ( this.dataType != null) {
                this.dataType.setGroundReference( this.fixedHeightButton.getActionCommand());
                this.dataType.saveProjectFile( false);
                this.refreshTab();
            }
            this.updateTrajectoryPanelVisibility();
            this.enabledComponents();
            this.renderViewers( false);
        }
        else if ( event.getSource() == this.usePathsButton) {
            if ( this.dataType != null) {
                this.dataType.setGroundReference( this.usePathsButton.getActionCommand());
                this.dataType.saveProjectFile( false);
                this.refreshTab();
            }
            this.updateTrajectoryPanelVisibility();
            this.enabledComponents();
            this.renderViewers( false);
        }

        else if ( event.getSource() == this.trajectoryCheckBox)
            this.renderViewers( false);

        else if ( event.getSource() == this.resultsCheckBox)
            this.renderViewers( false);

        else if ( event.getSource() == this.showSelectionButton) {
            String id = null;
            // Requires exactly one selected row. Nothing happens with none or several.
            ClearanceResult clearanceResult = this.getSelectedClearanceResultInTable();
            if ( clearanceResult != null) {
                id = clearanceResult.getIdLong();
                try {
                    if ( this.dataType != null) {
                        File opsFile = this.dataType.getOPSFile( id);
                        if ( opsFile != null) {
                            // In order to display the selection, it is necessary to indicate the dataset containing
                            // the point cloud.
                            I_DataSet dataSet = this.dataType.getPointCloudDataSet();
                            String opsFileName = opsFile.getPath();
                            ViewingPointCloudSelectionSettings settings =
                                    new ViewingPointCloudSelectionSettings( true);
                            settings.setDefaultViewSettings();
                            Application application = this.extension.getApplication();
                            application.doAction(
                                    "changePointCloudSelectionPanel", dataSet, opsFileName, settings);
                        }
                    }
                } catch (Exception ex) {
                    Message.printError( "ControlPanel", ex, "Error while change point cloud selection panel");
                }
                this.enabledComponents();
            }
        }

        else if ( event.getSource() == this.clearSelectionButton) {
            this.clearPointCloudSelectionPanel();
            this.enabledComponents();
        }

        else if ( event.getSource() == this.focusMenuItem) {
            Message.print( "ControlPanel", "Menu-item 'Focus' activated");
            if ( this.dataType == null)
                return;
            boolean is3D = this.getDesktop().isView3D();
            // In 2D the viewport zooms to zero-size bounds at the result's coordinate in the view
            // CRS. Nothing happens unless exactly one row is selected and the viewport has a CRS.
            if ( !is3D) {
                ClearanceResult clearanceResult = this.getSelectedClearanceResultInTable();
                if ( clearanceResult != null) {
                    I_ViewportComponent viewportComponent = this.getViewportComponent2D();
                    if ( viewportComponent != null) {
                        ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
                        if ( viewDefinition != null) {
                            String viewCRS = viewDefinition.getCRS();
                            if ( viewCRS != null) {
                                Coordinate coordinate = clearanceResult.getCoordinate( viewCRS);
                                SpatialBounds bounds = SpatialBounds.fromCoordinate( coordinate, 0d, 0d, 0d);
                                CRSSpatialBounds crsBounds = new CRSSpatialBounds( viewCRS, bounds);
                                ZoomBoundsAction.zoomToBounds( this.getDesktop(), crsBounds);
                             }
                        }
                    }
                }
            } else {
                ClearanceResult clearanceResult = this.getSelectedClearanceResultInTable();
                if ( clearanceResult != null) {
                    ViewerComponent viewerComponent = this.getViewerComponent3D();
                    Viewer viewer = viewerComponent.getViewer();
                    if ( viewer != null) {
                        String viewCRS = viewer.getViewCRS();
                        if ( viewCRS != null) {
                            // The 3D camera is placed along the trajectory only when the ground
                            // reference uses a trajectory.
                            if ( this.dataType.isTrajectoryNecessary()) {
                                SpatialLine spatialTrajectory = this.dataType.getSpatialTrajectory();
                                if ( spatialTrajectory != null) {
                                    String trajectoryCRS = this.dataType.getTrajectoryCRS();
                                    SpatialBounds trajectoryBounds = spatialTrajectory.getBounds();
                                    // Metric CRS.
                                    String localCRS = LocalGeoGraphicPlane.createMetricCRS(
                                            trajectoryCRS, trajectoryBounds.getCenter3D());
                                    Message.print( "ControlPanel", "Use local metric CRS : " + localCRS);
                                    // The segment search and the distance need metres, so the
                                    // result and the trajectory are both expressed in a local
                                    // metric CRS centred on the trajectory bounds. That CRS is
                                    // dropped again below, whether or not a segment is found.
                                    Coordinate limitCoordinate = clearanceResult.getCoordinate( localCRS);
                                    OPoint3D limitPoint = OPoint3D.fromCoordinate( limitCoordinate, false);
                                    SPath trajectoryPath = spatialTrajectory.getPath();
                                    SPath trajectoryPathLocal = ControlManager.contourTo(
                                            trajectoryPath, trajectoryCRS, localCRS);
                                    OLine3D segment = ControlPanel.findNearestSegment(
                                            trajectoryPathLocal, limitPoint);
                                    // No segment is found when the point does not project onto the trajectory.
                                    if ( segment != null) {
                                        OPoint3D nearestPoint = segment.getProjectionPoint( limitPoint);
                                        // Starting the line at the projected point rather than at
                                        // point 0 makes distances along it start at the result's
                                        // projection on the trajectory.
                                        OLine3D nearestSegment = new OLine3D(
                                                nearestPoint, segment.getPoint1(), false);
                                        double clearanceRange = clearanceResult.getZRange();
                                        // The camera is moved back by twice the clearance's Z
                                        // range from the projected point. For example, a Z range
                                        // of 1.5 gives a distance of 3.0 in the local metric
                                        // units.
                                        double distance = clearanceRange * 2.0;
                                        Message.print( "ControlPanel", "Distance : " + distance);
                                        // Negative distance.
                                        OPoint3D viewPoint = nearestSegment.getPointAtDistance( -distance);
                                        OLine3D directionLine = new OLine3D(
                                                viewPoint, nearestPoint, false);
                                        OPoint3D direction = directionLine.getDirection();
                                        double panAngle = ViewProjection.getPanAngle( direction);
                                        double tiltAngle = ViewProjection.getTiltAngle( direction);
                                        // Free moving.
                                        OPoint3D viewPosition = new OPoint3D(
                                                viewPoint.getX(), viewPoint.getY(), viewPoint.getZ(), true);
                                        // Only the position is transformed into the viewer CRS.
                                        // Pan and tilt stay as they were computed in the local
                                        // metric frame.
                                        CRSCoordinate crsCoordinate = new CRSCoordinate(
                                                localCRS, viewPosition.getCoordinate());
                                        // Transform the coordinate into the viewer CRS.
                                        CRSCoordinate crsTransformCoordinate = crsCoordinate.transformTo( viewCRS);
                                        Coordinate orbitCoordinate = crsTransformCoordinate.getCoordinate();
                                        OPoint3D orbitPoint = OPoint3D.fromCoordinate( orbitCoordinate, false);
                                        viewPosition.set( orbitPoint);
                                        Message.print( "ControlPanel", "Set view position : " + viewPosition + " (free moving)");
                                        viewer.setViewPosition( viewCRS, viewPosition, panAngle, tiltAngle);
                                        viewer.getViewComponent().render( true);
                                    }
                                    // Remove the local metric CRS.
                                    LocalGeoGraphicPlane.dropLocalCRS( CRSFactory.findCRS( localCRS), true);
                                    // If the view position has been set, the control must exit this block.
                                    if ( segment != null)
                                        return;
                                }
                            }
                            // This is the fallback when no trajectory is needed, none is loaded,
                            // or the result does not project onto any trajectory segment. The
                            // desktop viewport zooms to the result, with the point bounds extended
                            // by a fraction of 0.2.
                            ViewDefinition viewDefinition = this.getDesktop().getViewportComponent().getViewDefinition();
                            String viewportCRS = viewDefinition.getCRS();
                            Coordinate clearanceCoordinate = clearanceResult.getCoordinate( viewportCRS);
                            SpatialBounds bounds = SpatialBounds.fromCoordinate(
                                    clearanceCoordinate, 0d, 0d, 0d);
                            // Extend the bounds to enlarge the zoom scale.
                            bounds.extendFraction( 0.2d, false);
                            CRSSpatialBounds crsBounds = new CRSSpatialBounds( viewportCRS, bounds);
                            ZoomBoundsAction.zoomToBounds( this.getDesktop(), crsBounds);
                        }
                    }
                }
            }
        }

        else if ( ( event.getSource() == this.allParametersButton)
                || ( event.getSource() == this.allParametersTextButton)) {
            // A visible window is closed; in any case the reference is erased.
            if ( this.parametersWindow != null) {
                // The buttons toggle the window. A click while it is visible closes it and
                // returns. Otherwise any hidden leftover reference is dropped and a new window is
                // built.
                if ( this.parametersWindow.isVisible()) {
                    this.parametersWindow.close();
                    this.parametersWindow = null;
                    return;
                }
                else {
                    this.parametersWindow = null;
                }
            }
            if ( this.dataType != null) {
                File parametersFile = this.dataType.getParametersFile();
                // The window is built from the saved parameters file, so nothing opens until that
                // file exists.
                if ( parametersFile.exists()) {
                    FeatureDetector featureDetector = this.dataType.getDetector().getFeatureDetector();
                    ArrayList detectorParameters =
                            this.dataType.getDetector().getAllParameters();
                    PreferenceManager preferenceManager = this.getDesktop().getPreferenceManager();
                    this.parametersWindow = new DetectorAllParametersWindow(
                            preferenceManager, parametersFile, this.getApplication().getFrame(), featureDetector,
                            "clearance",
                            detectorParameters, this.parametersSidebar, null);
                    // The new window starts with its components enabled for the current ground
                    // reference and range option, as the sidebar components are in
                    // enabledComponents.
                    this.parametersWindow.enabledParameterComponentsInThisWindow( this.getGroundReferenceCommand(), this.getReferenceOptionKey());
                }
            }
        }
    }

    /**
     Find the nearest line segment in a path based on a limit point.
     @param path Path containing the line segments to perform the search.
     @param limitPoint Limit point used to find the nearest segment.
     @return Nearest line segment present in the path, or null if no nearest line segment could be found.
     */
    private static OLine3D findNearestSegment( SPath path, OPoint3D limitPoint) {
        // Scans every segment of every part and keeps the one whose perpendicular foot from the
        // limit point lies on the segment and is closest to it in 3D. Example: for the segment
        // (0,0,0)-(10,0,0) and limit point (4,3,0), the foot is (4,0,0), the projection is 0.4 and
        // the distance is 3. A later segment replaces it only if its distance is below 3.
        OLine3D nearestSegment = null;
        double distance = 0d;
        int numParts = path.getPartCount();
        for ( int i = 0; i < numParts; i++) {
            SPart part = path.getPart( i);
            LineSegment[] segments = LineSegmentIterator.getPartSegments( part);
            for ( int j = 0; j < segments.length; j++) {
                LineSegment segment = segments[j];
                OLine3D oLine3D = OLine3D.fromCoordinates( segment.getPoint0(), segment.getPoint1());
                OPoint3D nearestPoint = oLine3D.getProjectionPoint( limitPoint);
                // Test whether the nearest point is located in the segment.
                double projection = oLine3D.getProjection( nearestPoint);
                // The projection is the foot's position along the segment: 0 at point 0 and 1 at
                // point 1. The value 1 is excluded, so a foot on a vertex shared by two segments
                // counts only for the following segment. A foot before or beyond the segment skips
                // it, so a limit point that falls past both path ends returns null.
                if ( !( projection >= 0d && projection < 1d))
                    continue;
                // Test whether this segment is the nearest or not.
                if ( nearestSegment == null) {
                    // No segment has been found yet, so the first qualifying segment is always
                    // taken.
                    nearestSegment = oLine3D;
                    Coordinate pointCoordinate = nearestPoint.getCoordinate();
                    Coordinate limitCoordinate = limitPoint.getCoordinate();
                    distance = CoordinateUtils.distance3D(
                            pointCoordinate, limitCoordinate);
                } else {
                    Coordinate pointCoordinate = nearestPoint.getCoordinate();
                    Coordinate limitCoordinate = limitPoint.getCoordinate();
                    double distCurrent = CoordinateUtils.distance3D(
                            pointCoordinate, limitCoordinate);
                    if ( distCurrent < distance) {
                        nearestSegment = oLine3D;
                        distance = distCurrent;
                    }
                }
            }
        }
        return nearestSegment;
    }

    /**
     Access to the point cloud dataset selected in the project panel.
     @return Dataset containing the point cloud.
     */
    public final I_DataSet getPointCloudDataSet() {
        return this.projectPanel.getSelectedDataSet();
    }

    /**
     Add a project to the recent manager.
     @param projectFileName Recent file name of the project.
     */
    private void addRecentProject( String projectFileName) {
        this.projectPanel.addProjectToRecentManager( projectFileName);
    }

    /**
     Set the point cloud dataset and open its project.
     @param pointCloudDataSet Point cloud dataset to set to the control panel.
     */
    public final void setPointCloudDataSet( I_DataSet pointCloudDataSet) {
        try {
            // Ignored during an analysis, so the project in use is not closed under it.
            if ( this.busyAnalyze())
                return;
            // The tab follows the given dataset even when the project below stays unchanged.
            this.extension.refreshTab( pointCloudDataSet);
            // Without a dataset, the project is closed.
            if ( pointCloudDataSet == null) {
                this.closeProjectAndRefresh();
                return;
            }
            // Nothing to do when the project of this dataset is already open.
            if ( this.dataType != null) {
                // Projects are matched by dataset name. Selecting again the dataset of the open
                // project keeps it open without reloading.
                String pointCloudDataSetName = this.dataType.getPointCloudDataSetName();
                if ( pointCloudDataSetName != null) {
                    if ( pointCloudDataSetName.equals( pointCloudDataSet.getDataSetName()))
                        return;
                }
            }
            // From here the old project is closed. If opening fails, no project remains open.
            this.recreateDataType();
            // Open the project from the point cloud dataset.
            boolean opened = this.dataType.openProject( pointCloudDataSet, this, true);
            if ( !opened) {
                this.closeDataType();
                this.refreshAll();
                return;
            }
            String occFileName = this.dataType.getRecentFileName();
            this.addRecentProject( occFileName);
            this.refreshAll();
            // Only a project that opened successfully moves the view.
            this.zoomToReference( true);
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while set point cloud dataset");
        }
    }

    /**
     Open a clearance checker datatype with an occ-file.
     @param occFile Occ file to open the project.
      */
    public final void openDataType( File occFile) {
        // A null or missing file shows an error dialog and leaves the current project open.
        if ( occFile == null || !occFile.exists()) {
            ManageProjectUtils.showErrorNoProjectFile( CLEARANCE_CHECKER_DIALOG_TITLE);
            return;
        }
        Message.print( "ControlPanel", "Open clearance checker datatype with occ-file '" + occFile.getPath() + "'");
        // From here the current project is closed, even if the new one fails to open.
        this.recreateDataType();
        String sourceFileName = ClearanceCheckerDataType.getSourceFile( occFile);
        boolean opened = this.dataType.openProject( occFile, sourceFileName, this);
        if ( !opened) {
            this.closeDataType();
            this.refreshAll();
            return;
        }
        // Select the source dataset in the dataset list.
        ManageProjectUtils.selectDataSetInDatasetList( this.getDesktop().getDataSetList(), sourceFileName);
        this.addRecentProject( this.dataType.getRecentFileName());
        this.refreshAll();
        this.zoomToReference( true);
    }

    /**
     Process when the analysis has finished.
     */
    public final void finishedAnalyzing() {
        // Every outcome, success included, updates the progress bar and then calls cancelProcess
        // for this panel.
        ManageProjectUtils.finishedAnalyzing( this.progressBar);
        this.getTaskManager().cancelProcess( this);
    }

    /**
     Process when the analysis has failed.
     */
    public final void failedAnalyzing() {
        ManageProjectUtils.failedAnalyzing( this.progressBar);
        this.getTaskManager().cancelProcess( this);
    }

    /**
     Process when the analysis has been cancelled.
     */
    public final void cancelledAnalyzing() {
        ManageProjectUtils.cancelledAnalyzing( this.progressBar);
        this.getTaskManager().cancelProcess( this);
    }

    /**
     Process when the analysis has been stopped .
     */
    public final void stoppedAnalyzing() {
        ManageProjectUtils.stoppedAnalyzing( this.progressBar);
        this.getTaskManager().cancelProcess( this);
    }

    /**
     Close a dataset from its file.
     @param dataSetFile Dataset file.
     */
    public final void closeDataSet( File dataSetFile) {
        try {
            // A missing file, or a dataset the client does not have open, is ignored. Errors are
            // logged, not thrown.
            if ( dataSetFile.exists()) {
                I_DataSet dataSet = this.getOrbitClient().findDataSet( dataSetFile.getPath());
                if ( dataSet != null)
                    this.getOrbitClient().closeDataSet( dataSetFile.getPath());
            }
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while close dataset.");
        }
    }

    /**
     Open a dataset from its file.
     @param dataSetFile Dataset file.
     @param selectDataset If true select the dataset.
     */
    public final void openDataSet( File dataSetFile, boolean selectDataset) {
        try {
            if ( dataSetFile.exists()) {
                I_DataSet dataSet = this.getOrbitClient().openDataSet( dataSetFile.getPath());
                // When selected, the item is also made visible and the list is redrawn.
                if ( selectDataset && dataSet != null) {
                    DataSetList dsList = this.getDesktop().getDataSetList();
                    DataSetItem dsItem = dsList.find( dataSet);
                    if ( dsItem != null) {
                        Message.print( "ControlPanel", "Set dataset item : " + dsItem.getDataSetName());
                        dsList.setSelected( dsItem);
                        dsItem.setVisible( true);
                        dsList.refreshDisplay();
                    }
                }
            }
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while open dataset.");
        }
    }

    /**
     Determine whether the intermediate results can be rendered.
     @return True if the intermediate results can be rendered.
     */
    public final boolean canRenderIntermediateResults() {
        if ( this.dataType != null)
            return true;
        return false;
    }

    /**
     Draw the intermediate results while the analysis is running.
     @param g2D Graphics2D container for the drawing.
     @param viewDefinition View definition of the drawn view.
     */
    public final void drawIntermediateResults( Graphics2D g2D, ViewDefinition viewDefinition) {
        // Drawn only while an analysis runs. canRenderIntermediateResults checks only that a
        // project is open.
        if ( this.busyAnalyze())
            this.analyze.drawIntermediateResults( g2D, viewDefinition);
    }

    /**
     Access to the main OCC-file associated to the project.
     @return Main OCC-file associated to the project.
     */
    public final File getProjectFile() {
        if ( this.dataType == null)
            return null;
        return this.dataType.getOCCFile();
    }

    /**
     Check the folder and returns the occ-file.
     @param projectFolder Project folder associated to the OCC-file.
     @return Occ-file in the project folder.
     */
    public final File checkProjectFile( String projectFolder) {
        return ClearanceCheckerDataType.getPathOccFile( projectFolder);
    }

    /**
     Access the project files from the project folder.
     @param projectFolder Project folder used to browse for the project files.
     @return List of project files.
     */
    public final ArrayList<OpenProject> getProjectFiles( String projectFolder) {
        return ClearanceCheckerDataType.getOccFiles( projectFolder);
    }

    /**
     Determine whether a datatype is defined and open.
     @return True if a datatype is open.
     */
    public final boolean hasProject() {
        if ( this.dataType == null)
            return false;
        return true;
    }

    /**
     Determine whether the OCC file is open in the tool.
     @param occFile OCC-file.
     @return True if the file is open in the tool.
     */
    public final boolean isProjectFileOpen( File occFile) {
        if ( this.dataType != null) {
            return this.dataType.sameOccFile( occFile);
        }
        return false;
    }

    /**
     New menu action.
     */
    public final void newMenuAction() {
        try {
            // Without a project, a new one is created for the dataset chosen in the project panel.
            // With one, it is replaced by a new project on its own point cloud dataset. Either
            // way, a failed open leaves no project.
            if ( this.dataType == null) {
                I_DataSet dataSet = this.projectPanel.getSelectedDataSet();
                if ( dataSet == null)
                    return;
                this.recreateDataType();
                boolean opened = this.dataType.openProject( dataSet, this, false);
                if ( !opened) {
                    this.closeDataType();
                } else {
                    String occFileName = this.dataType.getRecentFileName();
                    this.addRecentProject( occFileName);
                }
                this.refreshAll();
            } else {
                I_DataSet dataSet = this.dataType.getPointCloudDataSet();
                if ( dataSet == null)
                    return;
                this.recreateDataType();
                boolean opened = this.dataType.openProject( dataSet, this, false);
                if ( !opened) {
                    this.closeDataType();
                } else {
                    String occFileName = this.dataType.getRecentFileName();
                    this.addRecentProject( occFileName);
                }
                this.refreshAll();
            }
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while create new project");
        }
    }

    /**
     Delete menu action.
     */
    public final void deleteMenuAction() {
        try {
            // Ensure that a project is open.
            if ( this.dataType == null)
                return;
            // Ask the question for deleting the project. The project is closed and deleted after.
            boolean delete = ManageProjectUtils.showQuestionDeleteProject(
                    this.mainPanel, CLEARANCE_CHECKER_DIALOG_TITLE);
            if ( !delete)
                return;
            // Save the values.
            File projectDirectory = this.dataType.getProjectDirectory();
            // The directory and the recent name are read before closeDataType sets dataType to
            // null.
            String occFileName = this.dataType.getRecentFileName();
            // Remove the OCC-file from the recent manager.
            this.projectPanel.removeProjectFromRecentManager( occFileName);
            // Close the datatype.
            this.closeDataType();
            // Delete the project directory and its contents.
            DetectionUtils.deleteProjectDirectory( projectDirectory);
            this.refreshAll();
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while delete project");
        }
    }

    /**
     Close menu action.
     */
    public final void closeMenuAction() {
        try {
            this.closeProjectAndRefresh();
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while close project");
        }
    }

    /**
     Open a project from an OCC-file.
     @param occFile Occ-file.
     */
    public final void openProject( File occFile) {
        this.openDataType( occFile);
    }

    /**
     Open a project with a dataset.
     @param dataSet Dataset containing the point cloud.
     */
    public final void openProjectWithDataSet( I_DataSet dataSet) {
        this.setPointCloudDataSet( dataSet);
    }

    /**
     Access to the name of the point cloud dataset.
     @return Name of the point cloud dataset.
     */
    public final String getSelectedDataSetName() {
        if ( this.dataType == null)
            return null;
        else
            return this.dataType.getPointCloudDataSetName();
    }

    /**
     Access to the label of the project.
     @return Label of the project.
     */
    public final String getLabelProject() {
        if ( this.dataType == null)
            return null;
        File occFile = this.dataType.getProjectFile();
        return ManageProjectUtils.getLabelProject( occFile);
    }

    /**
     Write the label of the project.
     @param label Label to save.
     */
    public final void writeLabelProject( String label) {
        if ( this.dataType == null)
            return;
        File occFile = this.dataType.getProjectFile();
        ManageProjectUtils.writeLabelProject( occFile, label, "Orbit Clearance Checker");
        this.refreshTab();
    }

    /**
     Access to a list of dataset names that should not be displayed in the dataset list.
     @return Always null.
     */
    public final ArrayList<String> getBlackListDataSets() {
        return null;
    }

    /**
     Get the label of the task that is processed.
     @param task Task to be processed.
     @return Label of the task.
     */
    public final String getLabel( ProcessTask task) {
        try {
            String taskType = task.getTaskType();
            // Only tasks of type 'ClearanceChecker', the type written by delegateTo, get a label.
            // Other types return null.
            if ( !taskType.equals( "ClearanceChecker")) {
                return null;
            }
            ImportTask importTask = task.getImportTask();
            if ( importTask == null)
                return null;
            String fileName = importTask.getLocation();
            // The checks run in order: a blank location gives MESSAGE_1, a missing file MESSAGE_2,
            // a missing main project file MESSAGE_3, and otherwise MESSAGE_4.
            if ( fileName == null || fileName.trim().length() == 0)
                return TaskSeriesManager.MESSAGE_1;
            File file = new File( fileName);
            if ( !file.exists())
                return TaskSeriesManager.MESSAGE_2;
            File occFile = ClearanceCheckerDataType.getProjectMainFileWithProjectFile( file);
            if ( !occFile.exists())
                return TaskSeriesManager.MESSAGE_3;
            else
                return TaskSeriesManager.MESSAGE_4;
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while get label 'ClearanceChecker'");
            return null;
        }
    }

    /**
     Process an import task. The task indicates the OCC-file of the project.
     @param task Task to be processed.
     */
    public final void processTask( ProcessTask task) {
        String taskType = task.getTaskType();
        if ( !taskType.equals( "ClearanceChecker"))
            return;
        Message.print( "ControlPanel", "Process Task : " + taskType);
        ImportTask importTask = task.getImportTask();
        if ( importTask == null)
            return; // This case should not happen.
        I_OrbitClient client = null;
        try {
            File occFile = importTask.getLocationFile();
            // The task runs on its own data type and its own opened client, independent of the
            // project open in the panel.
            ClearanceCheckerDataType dataType = new ClearanceCheckerDataType(this);
            client = OrbitClientFactory.create();
            client.open();
            boolean opened = dataType.openProjectFromTaskManager( client, occFile);
            boolean done = false;
            if ( opened) {
                // Get the parameters of the analysis.
                File paramsFile = dataType.getParametersFile();
                String path = paramsFile.getPath();
                // Parameters come from the saved parameters file, the same source startNow uses.
                TreeMap parameters = PropertiesUtils.getSavedParameters( path);
                // Write the important parameters to the project.
                ClearanceCheckerDataType.writeImportantParameters( dataType, parameters);
                done = AnalyzeClearanceChecker.analyze( this, dataType, parameters, task.getProgressMonitor());
                // The result is READY when the analysis reports success, and FAILED when it
                // reports failure or the project cannot be opened. The catch below sets ERROR on
                // an exception.
                if ( done)
                    task.setProgress( TaskSeriesManager.PROGRESS_READY);
                else
                    task.setProgress( TaskSeriesManager.PROGRESS_FAILED);
            } else {
                task.setProgress( TaskSeriesManager.PROGRESS_FAILED);
            }
        } catch (Exception ex) {
            Message.printError( "ControlPanel", ex, "Error while process task 'ClearanceChecker'");
            task.setProgress( TaskSeriesManager.PROGRESS_ERROR);
        } finally {
            if ( client != null) {
                try {
                    client.close();
                } catch (Exception error) {
                    Message.printError( "ControlPanel", error, "Error while close client.");
                }
            }
        }
    }

    /**
     Remove a task. Nothing is done.
     @param task Task to be removed.
     */
    public final void removeTask( ProcessTask task) {
        String taskType = task.getTaskType();
        if ( !taskType.equals( "ClearanceChecker"))
            return;
    }

    /**
     Delegate a clearance checker process to the task manager.
     @return True if a clearance checker datatype exists.
     */
    @Override
    public final boolean delegateTo() {
        Message.print( "ControlPanel", "Save Clearance Checker Action");
        if ( this.dataType == null)
            return false;
        // The saved task holds the extension directory name, the OCC file path, the point cloud
        // dataset name and the type 'ClearanceChecker', which getLabel, processTask and removeTask
        // test for.
        String extensionName = this.dataType.getExtensionDirectory().getName();
        String occFileName = this.dataType.getOCCFile().getPath();
        String dataSetName = this.dataType.getPointCloudDataSetName();
        TaskManager taskManager = this.getTaskManager();
        taskManager.saveTask(
                extensionName, "ClearanceChecker", occFileName, dataSetName, new Date());
        return true;
    }

    /**
     Start the clearance checker process.
     @return True if the clearance checker process has been started.
     */
    @Override
    public final boolean startNow() {
        Message.print( "ControlPanel", "Start Clearance Checker Action");
        if ( this.dataType == null)
            return false;
        // The analysis reads its parameters from the saved file, not from the detector in memory.
        // Edits therefore reach it only through change(), which passes them to that file.
        ManageProjectUtils.clearProgressMonitor( this.progressBar);
        ViewerComponent viewerComponent3D = this.getViewerComponent3D();
        I_ViewportComponent viewportComponent2D = this.getViewportComponent2D();
        File parametersFile = this.dataType.getParametersFile();
        String path = parametersFile.getPath();
        TreeMap parameters = PropertiesUtils.getSavedParameters( path);
        // Write the important parameters to the project.
        ClearanceCheckerDataType.writeImportantParameters( this.dataType, parameters);
        // The attributes must be set before startAnalyze is called.
        this.analyze.setAttributes( this.dataType, viewerComponent3D, viewportComponent2D,
                parameters, this.progressBar.getMonitor());
        this.analyze.startAnalyze();
        return true;
    }

    /**
     Cancel the clearance checker process.
     @return True if the clearance checker process can be cancelled.
     */
    @Override
    public final boolean cancelNow() {
        Message.print( "ControlPanel", "Cancel Clearance Checker Action");
        if ( this.dataType == null)
            return false;
        // Returns true once the request is posted to the monitor, not when the analysis has ended.
        this.progressBar.getMonitor().requestCancel();
        return true;
    }

    /**
     Stop the clearance checker process.
     @return True if the clearance checker process can be stopped.
     */
    @Override
    public final boolean stopNow() {
        Message.print( "ControlPanel", "Stop Clearance Checker Action");
        if ( this.dataType == null)
            return false;
        this.progressBar.getMonitor().requestStop();
        return true;
    }

    /**
     Determine whether the process can be delegated or started now.
     @return Always true.
     */
    @Override
    public final boolean canDelegateToOrStartNow() {
        return true;
    }

    /**
     * Manage the area dataset changes.
     * @param fenceComponent Fence component.
     * @param newDataSet New dataset.
     * @param animated Not used.
     */
    @Override
    public final void changedDataSet( FenceComponent fenceComponent, I_DataSet newDataSet, boolean animated) {
        // A new area invalidates all results. The datasets are closed, the analyze directory
        // cleared and empty results created before the new area is stored.
        if ( this.dataType != null) {
            this.dataType.closeDataSets();
            // Clear the analyze directory and reset the clearance results.
            DetectionUtils.clearAnalyzeDirectory( this.dataType.getAnalyzeDirectory());
            this.dataType.createClearanceResults();
            this.dataType.setArea( newDataSet);
        }
        ManageProjectUtils.clearProgressMonitor( this.progressBar);
        this.updateAreaLabel();
        this.setResultsPanel();
        this.refreshTab();
        this.enabledComponents();
        this.renderViewers( false);
    }

    /**
     Manage the trajectory or line dataset changes.
     @param pathComponent Path component.
     @param newDataSet New dataset.
     @param defaultLine Not used.
     @param meanSquareError Not used.
     */
    @Override
    public final void changedDataSet( PathComponent pathComponent, I_DataSet newDataSet, boolean defaultLine, double meanSquareError) {
        // One method serves both path components, and they are told apart by identity. Any other
        // component is ignored.
        if ( this.trajectoryComponent == pathComponent) {
            if ( this.dataType != null) {
                this.dataType.closeDataSets();
                // Clear the analyze directory and reset the clearance results.
                DetectionUtils.clearAnalyzeDirectory( this.dataType.getAnalyzeDirectory());
                this.dataType.createClearanceResults();
                this.dataType.setTrajectory( newDataSet);
            }
            ManageProjectUtils.clearProgressMonitor( this.progressBar);
            this.updateTrajectoryLabel();
            this.setResultsPanel();
            this.refreshTab();
            this.enabledComponents();
            this.renderViewers( false);
        }
        else if ( this.pathComponent == pathComponent) {
            if ( this.dataType != null) {
                this.dataType.closeDataSets();
                // Clear the analyze directory and reset the clearance results.
                DetectionUtils.clearAnalyzeDirectory( this.dataType.getAnalyzeDirectory());
                this.dataType.createClearanceResults();
                this.dataType.setLine( newDataSet);
            }
            ManageProjectUtils.clearProgressMonitor( this.progressBar);
            this.updateLineLabel();
            this.setResultsPanel();
            this.refreshTab();
            this.enabledComponents();
            this.renderViewers( false);
        }
    }

    /**
     Check a timestamp on the trajectory.
     Do nothing.
     @param pathComponent Path component.
     @param location Not used.
     @param moveTo Not used.
     @return Always false.
     */
    @Override
    public final boolean checkTimestamp(
            PathComponent pathComponent, double location, double moveTo) {
        return false;
    }

    /**
     Manage the trajectory selection.
     Do nothing.
     @param pathComponent Path component.
     @param selected True if the trajectory is selected.
     */
    @Override
    public final void selectTrajectory( PathComponent pathComponent, boolean selected) {}

    /**
     Save a changed parameter of the clearance checker.
     @param parameterName Parameter name.
     */
    @Override
    public final void change( String parameterName) {
        // Writes the changed parameter to the parameters file and mirrors it into the
        // all-parameters window if that window exists.
        if ( this.dataType != null) {
            TreeMap parameters = this.dataType.getDetector().getParameters();
            File parametersFile = this.dataType.getParametersFile();
            PropertiesUtils.changeParameter( parametersFile, parameters, parameterName);
            if ( this.parametersWindow != null)
                this.parametersWindow.setOneParameterAndComponents( parameterName);
        }
    }

    /**
     Enable all linked graphical components of the parameters that depend of a parameter name.
     @param parameterName Name of the parameter.
     */
    @Override
    public final void enabledComponentsWithDependentParameterNames( String parameterName) {
        if ( this.dataType != null) {
            this.dataType.getDetector().enabledComponentsWithDependentParameterNames(
                    this.dataType.getParametersFile(), parameterName,
                    this.getGroundReferenceCommand(), this.getReferenceOptionKey());
        }
    }

    /**
     Select all linked graphical components of the parameters that depend of a parameter name.
     @param parameterName Name of the parameter.
     */
    @Override
    public final void selectComponentsWithDependentParameterNames( String parameterName) {
        if ( this.dataType != null) {
            this.dataType.getDetector().selectComponentsWithDependentParameterNames( parameterName);
        }
    }

    /**
     Get the selected clearance result in the table, if exactly one row is selected.
     @return Selected clearance result, or null.
     */
    public final ClearanceResult getSelectedClearanceResultInTable() {
        ClearanceResult selectedResult = null;
        int[] selectedRows = this.resultsTable.getSelectedRows();
        // Returns null for zero or several selected rows. Row indexes go straight to the model,
        // which relies on the table being neither sorted nor filtered.
        if ( selectedRows != null && selectedRows.length == 1) {
            selectedResult = this.resultsModel.getRecord( selectedRows[0]);
        }
        return selectedResult;
    }

    /**
     Get the ids of the selected clearance results in the table.
     @return Ids of the selected clearance results.
     */
    public final ArrayList<String> getSelectedClearanceResultsInTable() {
        ArrayList<String> selectedResults = new ArrayList<>();
        int[] selectedRows = this.resultsTable.getSelectedRows();
        // Never null. The list holds the long ids and is empty when nothing is selected.
        if ( selectedRows != null) {
            for ( int i = 0; i < selectedRows.length; i++)
                selectedResults.add( this.resultsModel.getRecord( selectedRows[i]).getIdLong());
        }
        return selectedResults;
    }

    /**
     Show the popup menu to manage the result table.
     @param component Component associated to the popup.
     @param x X coordinate to show the popup.
     @param y Y coordinate to show the popup.
     */
    private void showPopup( Component component, int x, int y) {
        // The focus is only available when exactly one row is selected.
        int length = 0;
        // The focus item is enabled only when exactly one row is selected and no analysis runs.
        // The popup itself is always shown.
        if ( !this.busyAnalyze()
                && ( length = this.resultsTable.getSelectedRowCount()) != 0 && length == 1)
            this.focusMenuItem.setEnabled( true);
        else
            this.focusMenuItem.setEnabled( false);
        this.popupMenu.show( component, x, y);
    }

    /**
     Process when a key is pressed.
     @param keyEvent Key event.
     */
    @Override
    public final void keyPressed( KeyEvent keyEvent) {}

    /**
     Process when a key is released.
     @param keyEvent Key event.
     */
    @Override
    public final void keyReleased( KeyEvent keyEvent) {
        if ( this.resultsTable == keyEvent.getSource()) {
            int code = keyEvent.getKeyCode();
            // Arrow keys move the table selection, so the viewers are redrawn and the overlay
            // highlight follows. Unlike a click, no point cloud modifiers are applied.
            if ( code == KeyEvent.VK_DOWN || code == KeyEvent.VK_UP) {
                this.renderViewers( false);
                return;
            }
        }
    }

    /**
     Process when a key is typed.
     @param keyEvent Key event.
     */
    @Override
    public final void keyTyped( KeyEvent keyEvent) {}

    /**
     Process when a mouse is clicked.
     @param mouseEvent Mouse event.
     */
    @Override
    public final void mouseClicked( MouseEvent mouseEvent) {
        if ( mouseEvent.getSource() == this.resultsTable) {
            // Clicks on the table are ignored during an analysis.
            if ( this.busyAnalyze())
                return;
            if ( SwingUtilities.isRightMouseButton( mouseEvent)) {
                this.showPopup( mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
                return;
            }
            // A double click with exactly one selected row pans the desktop viewport to the
            // result, without zooming.
            int clicks = mouseEvent.getClickCount();
            // Pan to the result on a double click.
            if ( clicks == 2 && this.resultsTable.getSelectedRowCount() == 1) {
                Message.print( "ControlPanel", "Double clicked on table");
                ResultsTableModel resultsModel = (ResultsTableModel)this.resultsTable.getModel();
                if ( resultsModel != null) {
                    int row = this.resultsTable.getSelectedRow();
                    if ( row >= 0) {
                        Message.print( "ControlPanel", "Selected row : " + row);
                        ClearanceResult selectedResult = resultsModel.getRecord( row);
                        if ( selectedResult != null) {
                            ViewDefinition viewDefinition = this.getDesktop().getViewportComponent().getViewDefinition();
                            String viewportCRS = viewDefinition.getCRS();
                            Coordinate clearanceCoordinate = selectedResult.getCoordinate( viewportCRS);
                            SpatialBounds bounds = SpatialBounds.fromCoordinate( clearanceCoordinate, 0d, 0d, 0d);
                            CRSSpatialBounds crsBounds = new CRSSpatialBounds( viewportCRS, bounds);
                            ZoomBoundsAction.panToBounds( this.getDesktop(), crsBounds);
                        }
                    }
                }
            }
            // Add the clearance modifiers with the attribute file of the selected result.
            try {
                // Every click, single or double, colours the point cloud with the OPA attributes
                // of the selected result. Without a single selection or an OPA file, the current
                // modifiers stay.
                if ( this.dataType != null) {
                    ClearanceResult clearanceResult = this.getSelectedClearanceResultInTable();
                    if ( clearanceResult != null) {
                        String idLong = clearanceResult.getIdLong();
                        File opaFile = this.dataType.getOPAFile( idLong);
                        // Nothing is done when the OPA file is not found.
                        if ( opaFile != null && opaFile.exists()) {
                            String pointCloudAttributesFileName = opaFile.getPath();
                            Message.print( "ControlPanel", "Set attribute file name : " + pointCloudAttributesFileName);
                            PointCloudAttributeParameters pcParameters =
                                    new PointCloudAttributeParameters( pointCloudAttributesFileName);
                            this.updateClearanceModifiers(
                                    pcParameters, this.dataType.getModifierSetPointCloud());
                        }
                    }
                }
            } catch (Exception ex) {
                Message.printError( "ControlPanel", ex, "Error while change point cloud attribute file");
            }
            // The viewers are redrawn after every click, even when nothing changed above, so the
            // overlay highlight follows the selection.
            this.renderViewers(true);
            this.enabledComponents();
        }
    }

    /**
     Process when the mouse is entered.
     @param mouseEvent Mouse event.
     */
    @Override
    public final void mouseEntered( MouseEvent mouseEvent) {}

    /**
     Process when the mouse is exited.
     @param mouseEvent Mouse event.
     */
    @Override
    public final void mouseExited( MouseEvent mouseEvent) {}

    /**
     Process when the mouse is pressed.
     @param mouseEvent Mouse event.
     */
    @Override
    public final void mousePressed( MouseEvent mouseEvent) {
        // The popup is offered on right-button press, release and click, each time at the event
        // position.
        if ( SwingUtilities.isRightMouseButton( mouseEvent)) {
            this.showPopup( mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
            return;
        }
    }

    /**
     Process when the mouse is released.
     @param mouseEvent Mouse event.
     */
    @Override
    public final void mouseReleased( MouseEvent mouseEvent) {
        if ( SwingUtilities.isRightMouseButton( mouseEvent)) {
            this.showPopup( mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
            return;
        }
    }

    /**
     Process when a package is added.
     @param preferenceManager Manager of the preferences.
     @param packageName Package name.
     */
    @Override
    public final void packageAdded( PreferenceManager preferenceManager, String packageName) {}

    /**
     Process when a package is changed.
     @param preferenceManager Manager of the preferences.
     @param packageName Package name.
     */
    @Override
    public final void packageChanged( PreferenceManager preferenceManager, String packageName) {
        // Refresh the value labels when the user interface package changes.
        if ( packageName != null && packageName.equals( "uif")) {
            // Only the area, line and trajectory labels are refreshed when the 'uif' package
            // changes.
            this.updateAreaLabel();
            this.updateLineLabel();
            this.updateTrajectoryLabel();
        }
    }

    /**
     Process when a parameter is changed.
     @param preferenceManager Manager of the preferences.
     @param packageName Package name.
     @param keyName Key name.
     */
    @Override
    public final void packageKeyChanged(
            PreferenceManager preferenceManager, String packageName, String keyName) {}

    /**
     Process when a package is removed.
     @param preferenceManager Manager of the preferences.
     @param packageName Package name.
     */
    @Override
    public final void packageRemoved( PreferenceManager preferenceManager, String packageName) {}

    /**
     Determine whether the data type is defined when using the areas of interest.
     @return True if the data type is defined.
     */
    @Override
    public final boolean hasDataTypeWhenAreasOfInterestUsed() {
        if ( this.dataType != null)
            return true;
        return false;
    }

    /**
     Determine whether there is a list of areas of interest associated with the project.
     @return True if there is a list of areas of interest associated with the project.
     */
    @Override
    public final boolean hasListAreasOfInterest() {
        if ( this.dataType == null)
            return false;
        return this.dataType.hasAreasOfInterest();
    }

    /**
     Refresh the areas of interest.
     */
    @Override
    public final void refreshAreasOfInterest() {
        if ( this.dataType != null) {
            this.dataType.closeDataSets();
            // Clear the analyze directory and reset the clearance results.
            DetectionUtils.clearAnalyzeDirectory( this.dataType.getAnalyzeDirectory());
            this.dataType.createClearanceResults();
        }
        ManageProjectUtils.clearProgressMonitor( this.progressBar);
        this.updateAreasLabel();
        this.setResultsPanel();
        this.refreshTab();
        this.enabledComponents();
        this.renderViewers( false);
    }

    /**
     Add the areas of interest to the project.
     @param objectList Objects defining the areas of interest.
     @return Result of the data type.
     */
    @Override
    public final String addAreasOfInterest( ObjectList objectList) {
        // Requires an open project, since dataType is used without a check. The same holds for the
        // other add and remove methods below.
        return this.dataType.addAreasOfInterest( objectList);
    }

    /**
     Add the areas of interest to the project.
     @param dataSetDir File defining the areas of interest.
     @return Result of the data type.
     */
    @Override
    public final String addAreasOfInterest( File dataSetDir) {
        return this.dataType.addAreasOfInterest( dataSetDir);
    }

    /**
     Remove the areas of interest from the project.
     */
    @Override
    public final void removeAreasOfInterest() {
        this.dataType.removeAreasOfInterest();
    }

    /**
     Determine whether the data type is defined when using the lines of interest.
     @return True if the data type is defined.
     */
    @Override
    public final boolean hasDataTypeWhenLinesOfInterestUsed() {
        if ( this.dataType != null)
            return true;
        return false;
    }

    /**
     Determine whether there is a list of lines of interest associated with the project.
     @return True if there is a list of lines of interest associated with the project.
     */
    @Override
    public final boolean hasListLinesOfInterest() {
        if ( this.dataType == null)
            return false;
        return this.dataType.hasLinesOfInterest();
    }

    /**
     Refresh the lines of interest.
     */
    @Override
    public final void refreshLinesOfInterest() {
        if ( this.dataType != null) {
            this.dataType.closeDataSets();
            // Clear the analyze directory and reset the clearance results.
            DetectionUtils.clearAnalyzeDirectory( this.dataType.getAnalyzeDirectory());
            this.dataType.createClearanceResults();
        }
        ManageProjectUtils.clearProgressMonitor( this.progressBar);
        this.updateLinesLabel();
        this.setResultsPanel();
        this.refreshTab();
        this.enabledComponents();
        this.renderViewers( false);
    }

    /**
     Add the lines of interest to the project.
     @param objectList Objects defining the lines of interest.
     @return Result of the data type.
     */
    @Override
    public final String addLinesOfInterest( ObjectList objectList) {
        return this.dataType.addLinesOfInterest( objectList);
    }

    /**
     Add the lines of interest to the project.
     @param dataSetDir File defining the lines of interest.
     @return Result of the data type.
     */
    @Override
    public final String addLinesOfInterest( File dataSetDir) {
        return this.dataType.addLinesOfInterest( dataSetDir);
    }

    /**
     Remove the lines of interest from the project.
     */
    @Override
    public final void removeLinesOfInterest() {
        this.dataType.removeLinesOfInterest();
    }

    /**
     Get the simplified trajectories of the panorama viewer of the point cloud.
     @param getBounds Flag passed to the simplified trajectories.
     @return List of data set path lines.
     */
    @Override
    public final ArrayList<DataSetPathLine> getDataSetPathLines( boolean getBounds) {
        if ( this.dataType == null)
            return null;
        // Trajectories come from the panorama viewer that has the project's point cloud file.
        // Returns null without a project.
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
                this.getApplication(), this.dataType.getPointCloudFile());
        ArrayList<DataSetPathLine> trajectories = SimplifiedTrajectory.getDataSetPathLines(
                MoMaDataType.getTrajectories( panoramaViewer), null, getBounds,
                MoMaDataType.getHeightAdjustment( panoramaViewer, 2.2d));
        return trajectories;
    }

    /**
     Determine whether there are trajectories for the selected point cloud dataset.
     @return True if there are trajectories.
     */
    @Override
    public final boolean hasTrajectories() {
        if ( this.dataType == null)
            return false;
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
                this.getApplication(), this.dataType.getPointCloudFile());
        boolean traj = MoMaDataType.hasTrajectories( panoramaViewer);
        return traj;
    }

    /**
     Get the area trajectory objects of the panorama viewer of the point cloud.
     @return Area trajectories.
     */
    @Override
    public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {
        if ( this.dataType == null)
            return null;
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
                this.getApplication(), this.dataType.getPointCloudFile());
        // Returns null when no panorama viewer has the point cloud file.
        if ( panoramaViewer == null)
            return null;
        ArrayList<AreaTrajectoryObject> areaTrajectories = AreaTrajectory.getAreaTrajectoryObjects(
                panoramaViewer.getProject());
        return areaTrajectories;
    }

    /**
     Determine whether there are area trajectories for the selected point cloud dataset.
     @return True if there are trajectories.
     */
    @Override
    public final boolean hasAreaTrajectoryObjects() {
        if ( this.dataType == null)
            return false;
        IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getPanoramaViewerWithPointCloudFile(
                this.getApplication(), this.dataType.getPointCloudFile());
        if ( panoramaViewer == null)
            return false;
        boolean areaTraj = AreaTrajectory.hasAreaTrajectoryObjects( panoramaViewer.getProject());
        return areaTraj;
    }

    /**
     Determine whether the elements used by the overlays of the clearance checker can be drawn.
     @return True if there are drawn elements for an overlay.
     */
    @Override
    public final boolean canRenderOverlay() {
        if ( this.dataType != null)
            return true;
        return false;
    }

    /**
     Determine whether there are paths to be drawn.
     @return List of drawn objects.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasPaths() {
        // The arraylist is never null.
        ArrayList<OverlayDrawObject> drawObjects = new ArrayList<>();
        // The trajectory is drawn only when its check box is on and the ground reference needs it.
        if ( this.showTrajectory() && this.dataType.isTrajectoryNecessary()) {
            SpatialLine trajectory = this.dataType.getSpatialTrajectory();
            if ( trajectory != null) {
                String trajectoryCRS = this.dataType.getTrajectoryCRS();
                OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject(
                        trajectory, trajectoryCRS);
                drawObjects.add( drawObject);
            }
        }
        // Path geometry is drawn only for the matching range option with its view setting on.
        if ( this.rangeComponent.optionPath() && this.rangeComponent.showPaths()) {
            SpatialLine spatialLine = this.dataType.getSpatialLine();
            if ( spatialLine != null) {
                String lineCRS = this.dataType.getLineCRS();
                OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject(
                        spatialLine, lineCRS);
                drawObjects.add( drawObject);
            }
        }
        if ( this.rangeComponent.optionMultiplePaths() && this.rangeComponent.showPaths()) {
            // Draw the lines of interest.
            ArrayList spatialLines = this.dataType.getLinesOfInterest();
            for ( int i = 0; i < spatialLines.size(); i++) {
                CRSSpatialObject spatialLine = (CRSSpatialObject)spatialLines.get( i);
                OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject( spatialLine);
                drawObjects.add( drawObject);
            }
        }
        return drawObjects;
    }

    /**
     Determine whether there are shapes to be drawn.
     @return List of drawn objects.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasShapes() {
        return null;
    }

    /**
     Determine whether there are bands to be drawn.
     @return Trajectory trim manager for the drawn objects.
     */
    @Override
    public final TrajectoryTrimManager hasBands() {
        return null;
    }

    /**
     Determine whether there are fences to be drawn.
     @return List of drawn objects.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasFences() {
        ArrayList<OverlayDrawObject> drawObjects = new ArrayList<>();
        // Area geometry is drawn only for the matching range option with its view setting on.
        if ( this.rangeComponent.optionArea() && this.rangeComponent.showAreas()) {
            SpatialArea spatialArea = this.dataType.getSpatialArea();
            if ( spatialArea != null) {
                String areaCRS = this.dataType.getAreaCRS();
                OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject(
                        spatialArea, areaCRS);
                drawObjects.add( drawObject);
            }
        }
        if ( this.rangeComponent.optionMultipleAreas() && this.rangeComponent.showAreas()) {
            // Draw the areas of interest.
            ArrayList spatialRegions = this.dataType.getAreasOfInterest();
            for ( int i = 0; i < spatialRegions.size(); i++) {
                CRSSpatialObject spatialRegion = (CRSSpatialObject)spatialRegions.get( i);
                OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject( spatialRegion);
                drawObjects.add( drawObject);
            }
        }
        return drawObjects;
    }

    /**
     Determine whether there are points of interest to be drawn.
     @return List of drawn objects.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasPointsOfInterest() {
        return null;
    }

    /**
     Determine whether the ground plane needs to be drawn.
     @return Drawn objects to help draw the ground plane.
     */
    @Override
    public final OverlayDrawObject hasGroundPlane() {
        return null;
    }

    /**
     Determine whether overlay results are to be drawn.
     The lines of the selected results are drawn with their z-range as text, and the hits
     are drawn when they are shown.
     @return List of drawn objects, or null if there are no clearance results.
     */
    @Override
    public final ArrayList<OverlayDrawObject> hasResults() {
        // Returns null, not an empty list, when the results are null.
        ArrayList<ClearanceResult> clearanceResults = this.dataType.getClearanceResults();
        if ( clearanceResults != null) {
            ArrayList<OverlayDrawObject> drawObjects = new ArrayList<>();
            // Get the selected items of the table and draw them with a different colour
            ArrayList<String> selectedResults = this.getSelectedClearanceResultsInTable();
            for ( int i = 0; i < clearanceResults.size(); i++) {
                ClearanceResult clearanceResult = clearanceResults.get( i);
                // A selected result is drawn as its line in the overlay colour, plus a text label
                // with its Z range at the midpoint of the first part.
                if ( selectedResults.contains( clearanceResult.getIdLong())) {
                    CRSSpatialObject spatialObject = clearanceResult.getSpatialLine();
                    if ( spatialObject != null) {
                        OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject(
                                spatialObject);
                        drawObject.setColor( HitsManager.getColorOverlay());
                        drawObjects.add( drawObject);
                        // Label the middle of the line with the z-range.
                        SpatialLine spatialLine = (SpatialLine)spatialObject.getObject();
                        SPath spath = spatialLine.getPath();
                        SPart part = spath.getPart( 0);
                        // The label sits on the straight line from start to end of part 0. For
                        // (0,0,0) to (0,0,4) the midpoint is (0,0,2).
                        OLine3D line3d = OLine3D.fromCoordinates( part.getStartCoordinate(), part.getEndCoordinate());
                        // Get the point in the middle.
                        Coord3dDouble middleCoordinate = line3d.getPoint( 0.5d).getCoordinate();
                        SpatialPoint spatialPoint = new SpatialPoint(
                                CoordinateModel.CM_3D, new Coordinate[]{ middleCoordinate});
                        OverlayDrawObject textDrawObject = OverlayDrawUtils.getDrawObject(
                                spatialPoint, spatialObject.getCRS());
                        textDrawObject.setText( clearanceResult.getZ_Range());
                        textDrawObject.setPositionText( new Integer[]{-12, 15});
                        // Only the text is drawn.
                        textDrawObject.setImage( null);
                        drawObjects.add( textDrawObject);
                    }
                }
                // Show the hit point.
                if ( this.showHits()) {
                    // Hits are drawn for every result, selected or not, with the hit image and the
                    // short id.
                    OverlayDrawObject drawObject = OverlayDrawUtils.getDrawObject( clearanceResult.getSpatialPoint());
                    drawObject.setImage( HitsManager.getImageOverlay());
                    drawObject.setText( clearanceResult.getIdShort());
                    drawObjects.add( drawObject);
                }
            }
            return drawObjects;
        }
        return null;
    }

    /**
     Process when a detector parameter is changed.
     @param parameterName Name of the feature type.
     @param parameterValue Name of the changed parameter.
     */
    @Override
    public final void detectorParameterExtChanged( String parameterName, String parameterValue) {
        if ( this.dataType == null)
            return;
        // Applied only when the first argument names this detector's feature type. The second is
        // passed on together with the parameters file.
        if ( this.dataType.getDetector().isFeatureType( parameterName)) {
            this.dataType.getDetector().setOneParameterAndComponents(
                    this.dataType.getParametersFile(), parameterValue);
        }
    }

    /**
     Determine whether the reference panels can be displayed.
     @return True if the reference panels can be displayed.
     */
    @Override
    public final boolean canDisplayReferencePanels() {
        if ( this.dataType != null)
            return true;
        return false;
    }

    /**
     Called when the method option has been changed.
     */
    @Override
    public final void methodOptionChanged() {
        if ( this.dataType != null) {
            // A new range option invalidates the results. The datasets are closed, the results
            // cleared and the project saved before the datasets for the new option are opened and
            // empty results are created.
            this.dataType.closeDataSets();
            this.dataType.clearClearanceResults();
            this.dataType.saveProjectFile( false);
            this.dataType.openDataSets();
            this.dataType.createClearanceResults();
            // The update must be done before updating the visibility of the trajectory panel.
            if ( this.dataType != null) {
                // When the new option has no paths, 'Use paths' falls back to lowest Z.
                // setSelected fires no action, so the project value is set and saved here
                // directly.
                if ( !this.rangeComponent.optionPath() && !this.rangeComponent.optionMultiplePaths()) {
                    // 'Use paths' is only available with paths, so fall back to the point cloud reference.
                    if ( this.usePathsButton.isSelected()) {
                        this.lowestZButton.setSelected( true);
                        this.dataType.setGroundReference( this.lowestZButton.getActionCommand());
                        this.dataType.saveProjectFile( false);
                    }
                }
            }
            this.updateTrajectoryPanelVisibility();
            this.setResultsPanel();
            this.refreshTab();
            this.enabledComponents();
            this.renderViewers( false);
        }
    }

    /**
     Called when the reference option has been changed.
     */
    public final void referenceOptionChanged() {
        // Each component is checked for null because the range component is created first, with
        // this panel, before the others exist.
        if ( this.fenceComponent != null)
            this.fenceComponent.updateComponent();
        if ( this.pathComponent != null)
            this.pathComponent.updateComponent();
        if ( this.areasOfInterest != null)
            this.areasOfInterest.updateComponent();
        if ( this.linesOfInterest != null)
            this.linesOfInterest.updateComponent();
    }

    /**
     Called when a view setting has been changed.
     */
    @Override
    public final void viewSettingChanged() {
        if ( this.dataType != null) {
            this.renderViewers( false);
        }
    }

    /**
     Determine whether the reference combo box can be disabled.
     @return Always false.
     */
    @Override
    public final boolean disableReferenceComboBox() {
        return false;
    }

    /**
     Process when an item state has been changed.
     @param itemEvent Item event.
     */
    @Override
    public final void itemStateChanged( ItemEvent itemEvent) {
        // A combo box change fires DESELECTED for the old item and SELECTED for the new one. Only
        // the latter is handled, so the refresh runs once.
        if ( itemEvent.getStateChange() == ItemEvent.DESELECTED)
            return;
        if ( itemEvent.getSource() == this.referenceComboBox) {
            this.refreshReferenceComponents();
        }
    }
}
