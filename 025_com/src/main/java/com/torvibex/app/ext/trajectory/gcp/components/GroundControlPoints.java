package com.torvibex.app.ext.trajectory.gcp.components;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.trajectory.TrajectoryExtension;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.adjustment.model.TimestampControl;
import com.torvibex.app.ext.trajectory.gcp.calibrate.CalibratePositions;
import com.torvibex.app.ext.trajectory.gcp.control.ControlCenterGCP;
import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.app.ext.trajectory.gcp.model.PointTableCellRenderer;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlPanel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * The GroundControlPoints is a class to display GroundControlPoints. It
 * supports the following operations: <li>Open an existing dataset to display
 * ground control points</li> <li>Display (colored) deviation for each point</li>
 * <li>Measure position</li> <li>Compute time difference</li> <li>Show points in
 * 2D/3D-view and panoramic view</li>
 */
public final class GroundControlPoints implements
        FileOptionsMenuSideBar.Context, ViewerGroupListener, MeasureListener,
        ToolAction.Listener, ActionListener, KeyListener, MouseListener,
        Comparator<ControlPoint>, ChangeListener {

    // module member's ======================================================
    /**
     * The default value for the table model.
     */
    public static final String DEFAULT_VALUE_EXPORT = "";
    /**
     * The default label value for the deviations.
     */
    public static final String DEFAULT_VALUE_LABELS = "0.000";

    /**
     * The number of digits in the number string.
     */
    public static final int DEFAULT_VALUE_NUMBERS_TO_STRING = 3;
    // ================================= members of the trajectory point panel

    private ControlCenterGCP controlCenter;
    private CalibratePositions calibratePositions; // auto detection
    private Application application; // the application of the trajectory extension
    private MeasureManager measureManager; // reference to the measure manager

    // ==================================================== tool actions
    private ToolAction exportAction; // action to export the points
    private ToolAction copyAction; // action to copy points to clipboard
    private ToolAction clearAllAction; // action to clear all the points
    private ToolAction measureAction; // action to start measure
    private JButton measureButton;
    private ToolAction timeAction; // action to start auto calculate
    private JButton timeButton;
    private ToolAction focusAction; // action to focus on point
    private JButton focusButton;
    private ToolAction clearAction; // action to clear measurements
    private JButton clearButton;
    private ToolAction removeAction; // action to remove point in current file
    private JButton removeButton;
    private ToolAction detectAction; // action to auto detect all points
    private JButton detectButton;

    // ==================================================== components
    private JTable pointTable; // the table to display the points
    private JPanel mainPanel; // main component
    private JTextField searchField; // search field to search in table
    private JSlider toleranceSlider; // slider controlling the tolerance
    private JLabel toleranceValueLabel;
    private JLabel deviationXValue; // label to display the deviation in x
    private JLabel deviationYValue; // label to display the deviation in y
    private JLabel deviationZValue; // label to display the deviation in z
    private JLabel deviationXYValue; // label to display the deviation in xy
    private JLabel deviationXYZValue; // label to display the deviation in x, y
    // and z
    private JLabel stdDevXValue;
    private JLabel stdDevYValue;
    private JLabel stdDevZValue;
    private JLabel stdDevXYValue;
    private JLabel stdDevXYZValue;
    private JLabel headerX;
    private JLabel headerY;
    private JLabel headerZ;
    private JLabel headerXY;
    private JLabel headerXYZ;
    private JLabel deviationHeader;
    private JLabel stdDevHeader;
    private JLabel toleranceLabel;
    private JLabel minToleranceLabel;
    private JLabel maxToleranceLabel;
    private FileOptionsMenuSideBar fileMenuSideBar; // reference to the file
    // menu sidebar
    private JButton addButton;
    private JButton removeAllButton;
    private JLabel idsWithTimestampCountLabel;
    private JLabel idsWithoutTimestampCountLabel;
    private JLabel timestampCountLabel;
    private JLabel measuredCountLabel;
    private JLabel idsWithTimestampLabel;
    private JLabel idsWithoutTimestampLabel;
    private JLabel timestampsLabel;
    private JLabel measuredLabel;
    private JRadioButton allGcpsRadio;
    private JRadioButton allMeasuredRadio;
    private JRadioButton outsideToleranceRadio;
    private JRadioButton noneRadio;

    // ==================================================== data for point panel
    private String gcpFileName; // file name of the open ground control points
    /**
     * The last file chosen by the user. It is the starting point of the file dialogs and of the
     * default export name.
     */
    private String filePath;
    /**
     * Holds the same ControlPoint instances as allPoints, filtered by the search text. Both lists
     * are kept sorted by name.
     */
    private ArrayList<ControlPoint> displayedPoints; // the displayed points in
    // the point table
    private ArrayList<ControlPoint> allPoints; // all points in this file
    /**
     * Set by startMeasure and cleared when a measured position has been applied.
     */
    private boolean awaitingMeasure; // the point panel measures for a point when
    // true
    private Model model;
    private String crs;
    private JDialog autoDetectDialog; // dialog to auto detect all points

    // ====================================================

    /**
     * Creates a ground control points panel.
     *
     * @param controlCenter the controlCenter that uses this class.
     */
    public GroundControlPoints(ControlCenterGCP controlCenter) {
        this.controlCenter = controlCenter;
        // controlCenter must be assigned first, because getTrajectoryExtension reads it.
        this.application = getTrajectoryExtension().getApplication();
        this.displayedPoints = new ArrayList<ControlPoint>();
        this.allPoints = new ArrayList<ControlPoint>();
        // calibratePositions must exist before enabledComponents runs at the end of the
        // constructor, because that method asks it whether a calibration is running.
        this.calibratePositions = new CalibratePositions(this);

        this.exportAction = ToolActionFactory.create("",
                "trajectory.action.export", "Export...", "", this);
        this.copyAction = ToolActionFactory.create("",
                "trajectory.action.copy.to.clipboard", "Copy to clipboard", "",
                this);
        // action to measure position
        this.measureAction = ToolActionFactory
                .create("", "trajectory.action.measure", "Measure", "", this);
        // action to auto calculate time
        this.timeAction = ToolActionFactory.create("",
                "trajectory.action.time", "Time", "", this);
        // action to focus on point
        this.focusAction = ToolActionFactory.create("",
                "trajectory.action.focus", "Focus", "", this);
        // action to clear measurements
        this.clearAction = ToolActionFactory.create("",
                "trajectory.action.clear", "Clear", "", this);
        this.clearAllAction = ToolActionFactory.create("",
                "trajectory.action.clear.all", "Clear All", "", this);
        // action to remove point
        this.removeAction = ToolActionFactory.create("",
                "trajectory.action.remove", "Remove", "", this);
        // action to auto detect all points
        this.detectAction = ToolActionFactory.create("",
                "trajectory.action.detect", "Auto Detect", "", this);

        pointTable = OrbitComponents.createTable(new PointTableModel());
        PointTableCellRenderer renderer = new PointTableCellRenderer(this);
        pointTable.setDefaultRenderer(Object.class, renderer);
        pointTable.addMouseListener(this);
        pointTable.addKeyListener(this);

        searchField = OrbitComponents.createSearchTextField();
        searchField.addKeyListener(this);

        // configure the tolerance slider
        toleranceSlider = OrbitComponents.createSlider(0, 100);
        // Ticks of 1 with snapping keep the slider on whole values 0 to 100.
        toleranceSlider.setMajorTickSpacing(1);
        toleranceSlider.setSnapToTicks(true);
        toleranceSlider.getModel().setValue(50);
        toleranceSlider.addChangeListener(this);

        // Labels sit at slider positions 0, 50 and 100. The one at 50 is replaced with the live
        // value in stateChanged.
        Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
        minToleranceLabel = new JLabel("0.01");
        minToleranceLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
        labels.put(0, minToleranceLabel);
        toleranceValueLabel = new JLabel("0.50");
        toleranceValueLabel.setForeground(Color.GRAY);
        // The slider value must be set before this line, because getTolerance reads it. The label
        // shows 2 decimals (3 - 1), so value 50 gives "0.50" and replaces the literal used to
        // create the label.
        toleranceValueLabel.setText(Numbers.doubleToString(getTolerance(),
                DEFAULT_VALUE_NUMBERS_TO_STRING - 1));
        toleranceValueLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
        labels.put(50, toleranceValueLabel);
        maxToleranceLabel = new JLabel(">1");
        maxToleranceLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
        labels.put(100, maxToleranceLabel);
        toleranceSlider.setLabelTable(labels);
        toleranceSlider.setPaintLabels(true);
        Components.setPreferredWidth(toleranceSlider, 110);

        /**
         * Create the labels to show the deviations
         */
        deviationXValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        deviationXValue.setBorder(new EmptyBorder(0, 15, 0, 0));

        deviationYValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        deviationYValue.setBorder(new EmptyBorder(0, 15, 0, 0));

        deviationZValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        deviationZValue.setBorder(new EmptyBorder(0, 15, 0, 0));

        deviationXYValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        deviationXYValue.setBorder(new EmptyBorder(0, 15, 0, 0));

        deviationXYZValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        deviationXYZValue.setBorder(new EmptyBorder(0, 15, 0, 0));

        /**
         * Create the labels to show the standard deviations
         */
        stdDevXValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        stdDevXValue.setBorder(new EmptyBorder(0, 20, 0, 0));

        stdDevYValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        stdDevYValue.setBorder(new EmptyBorder(0, 20, 0, 0));

        stdDevZValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        stdDevZValue.setBorder(new EmptyBorder(0, 20, 0, 0));

        stdDevXYValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        stdDevXYValue.setBorder(new EmptyBorder(0, 20, 0, 0));

        stdDevXYZValue = OrbitComponents.createLabel(DEFAULT_VALUE_EXPORT);
        stdDevXYZValue.setBorder(new EmptyBorder(0, 20, 0, 0));

        fileMenuSideBar = new FileOptionsMenuSideBar(this, false, false, false, false, false,
                new ToolAction[]{exportAction,copyAction,clearAllAction});

        addButton = OrbitComponents.createButton(Settings.getLanguage("trajectory.points.button.add", "Add" ));
        addButton.addActionListener(this);
        removeAllButton = OrbitComponents.createButton(Settings.getLanguage("trajectory.points.button.remove", "Remove" ));
        removeAllButton.addActionListener(this);

        idsWithTimestampCountLabel = OrbitComponents
                .createLabel("xx");
        idsWithoutTimestampCountLabel = OrbitComponents
                .createLabel("xx");
        timestampCountLabel = OrbitComponents
                .createLabel("xx");
        measuredCountLabel = OrbitComponents
                .createLabel("xx");
        idsWithTimestampLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.points.label.unique.ids", "ID's with timestamp"));
        idsWithoutTimestampLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.points.label.unused.ids", "ID's without timestamp"));
        timestampsLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.points.label.timestamps", "timestamps"));
        measuredLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.points.label.measured", "measured"));

        /**
         * Create buttons that use tool actions.
         */
        clearButton = clearAction.createButton(true, false, true);
        removeButton = removeAction.createButton(true, false, true);
        detectButton = detectAction.createButton(true, false, true);
        focusButton = focusAction.createButton(true, false, true);
        measureButton = measureAction.createButton(true, false, true);
        timeButton = timeAction.createButton(true, false, true);
        allGcpsRadio = OrbitComponents.createRadioButton(Settings.getLanguage("trajectory.view.radiobutton.all.gcps","All GCP's"));
        allGcpsRadio.addActionListener(this);
        allMeasuredRadio = OrbitComponents.createRadioButton(Settings.getLanguage("trajectory.view.radiobutton.all.measured.gcps","All measured GCP's"));
        allMeasuredRadio.addActionListener(this);
        outsideToleranceRadio = OrbitComponents.createRadioButton(Settings.getLanguage("trajectory.view.radiobutton.all.gcps.outside","GCP's outisde tolerance"));
        outsideToleranceRadio.addActionListener(this);
        noneRadio = OrbitComponents.createRadioButton(Settings.getLanguage("trajectory.view.radiobutton.none","None"));
        noneRadio.addActionListener(this);
        ButtonGroup group = new ButtonGroup();
        group.add(allGcpsRadio);
        group.add(allMeasuredRadio);
        group.add(outsideToleranceRadio);
        group.add(noneRadio);
        allGcpsRadio.setSelected(true);

        // add the components to panels.
        JPanel panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER,5,5));
        panel.add(addButton);
        panel.add(removeAllButton);
        JPanel idsWithTimestampPanel = OrbitComponents.createPanel(new HorizontalLayout());
        idsWithTimestampPanel.add(idsWithTimestampCountLabel, HorizontalLayout.place(5));
        idsWithTimestampPanel.add(idsWithTimestampLabel, HorizontalLayout.place(5));
        JPanel idsWithoutTimestampPanel = OrbitComponents.createPanel(new HorizontalLayout());
        idsWithoutTimestampPanel.add(idsWithoutTimestampCountLabel, HorizontalLayout.place(5));
        idsWithoutTimestampPanel.add(idsWithoutTimestampLabel, HorizontalLayout.place(5));
        JPanel timestampPanel = OrbitComponents.createPanel(new HorizontalLayout());
        timestampPanel.add(timestampCountLabel, HorizontalLayout.place(5));
        timestampPanel.add(timestampsLabel, HorizontalLayout.place(5));
        JPanel measuredPanel = OrbitComponents.createPanel(new HorizontalLayout());
        measuredPanel.add(measuredCountLabel, HorizontalLayout.place(5));
        measuredPanel.add(measuredLabel, HorizontalLayout.place(5));

        // build deviationPanel with components.
        JPanel deviationPanel = OrbitComponents.createPanel(new TableLayout(3,0));

        // content for deviationPanel.
        JLabel emptyLabel = OrbitComponents.createLabel("");
        deviationHeader = OrbitComponents.createLabel(Settings.getLanguage("trajectory.deviation.label", "Deviation"));
        stdDevHeader = OrbitComponents.createLabel(Settings.getLanguage("trajectory.standard.deviation.label", "Std. Dev."));
        deviationPanel.add(emptyLabel);
        deviationPanel.add(deviationHeader);
        deviationPanel.add(stdDevHeader);

        headerX = OrbitComponents.createLabel(Settings.getLanguage("trajectory.deviation.label.x", "X"));
        headerX.setBorder(new EmptyBorder(0,5,0,0));
        deviationPanel.add(headerX);
        deviationPanel.add(deviationXValue);
        deviationPanel.add(stdDevXValue);
        headerY = OrbitComponents.createLabel(Settings.getLanguage("trajectory.deviation.label.y", "Y"));
        headerY.setBorder(new EmptyBorder(0,5,0,0));
        deviationPanel.add(headerY);
        deviationPanel.add(deviationYValue);
        deviationPanel.add(stdDevYValue);
        headerZ = OrbitComponents.createLabel(Settings.getLanguage("trajectory.deviation.label.z", "Z"));
        headerZ.setBorder(new EmptyBorder(0,5,0,0));
        deviationPanel.add(headerZ);
        deviationPanel.add(deviationZValue);
        deviationPanel.add(stdDevZValue);
        headerXY = OrbitComponents.createLabel(Settings.getLanguage("trajectory.deviation.label.xy", "XY"));
        headerXY.setBorder(new EmptyBorder(0,5,0,0));
        deviationPanel.add(headerXY);
        deviationPanel.add(deviationXYValue);
        deviationPanel.add(stdDevXYValue);
        headerXYZ = OrbitComponents.createLabel(Settings.getLanguage("trajectory.deviation.label.xyz", "XYZ"));
        headerXYZ.setBorder(new EmptyBorder(0,5,0,0));
        deviationPanel.add(headerXYZ);
        deviationPanel.add(deviationXYZValue);
        deviationPanel.add(stdDevXYZValue);

        // build searchFieldWithMenuButton
        JPanel searchFieldPanel = OrbitComponents.createPanel(new BorderLayout());
        searchFieldPanel.add(searchField, BorderLayout.CENTER);
        searchFieldPanel.add(fileMenuSideBar.getMenuButton().getComponent(),BorderLayout.EAST);

        // get left and right button together
        JPanel focusTimePanel = OrbitComponents.createPanel(new TableLayout(2,new Insets(0, 0, 0, 0),5,0));
        focusTimePanel.add(focusButton);
        focusTimePanel.add(timeButton);
        JPanel measureDetectPanel = OrbitComponents.createPanel(new TableLayout(2,new Insets(0, 0, 0, 0),5,0));
        measureDetectPanel.add(measureButton);
        measureDetectPanel.add(detectButton);
        JPanel clearRemovePanel = OrbitComponents.createPanel(new TableLayout(2,new Insets(0, 0, 0, 0),5,0));
        clearRemovePanel.add(clearButton);
        clearRemovePanel.add(removeButton);
        // set both on one line
        JPanel focusTimePanelWrapper = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        focusTimePanelWrapper.add(focusTimePanel);
        JPanel measureDetectPanelWrapper = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        measureDetectPanelWrapper.add(measureDetectPanel);
        JPanel clearRemovePanelWrapper = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        clearRemovePanelWrapper.add(clearRemovePanel);
        // 3 lines of buttons in a vertical layout
        JPanel buttonsGCP = OrbitComponents.createPanel(new BorderLayout());
        buttonsGCP.add(focusTimePanelWrapper,BorderLayout.NORTH);
        buttonsGCP.add(measureDetectPanelWrapper, BorderLayout.CENTER);
        buttonsGCP.add(clearRemovePanelWrapper,BorderLayout.SOUTH);

        JPanel viewSettingsPanel = OrbitComponents.createPanel(new VerticalLayout());
        viewSettingsPanel.add(allGcpsRadio,VerticalLayout.place(0));
        viewSettingsPanel.add(allMeasuredRadio,VerticalLayout.place(0));
        viewSettingsPanel.add(outsideToleranceRadio,VerticalLayout.place(0));
        viewSettingsPanel.add(noneRadio, VerticalLayout.place(0));

        toleranceLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.tolerance.label","Accurancy Tolerance"));

        // build main panel
        mainPanel = OrbitComponents.createPanel(new VerticalLayout());

        // build points panel.
        JPanel pointsPanel = OrbitLookAndFeel.createSideBarPanel();
        pointsPanel.add(panel, VerticalLayout.place(0, true, false));
        pointsPanel.add(idsWithTimestampPanel, VerticalLayout.place(2, true, false));
        pointsPanel.add(idsWithoutTimestampPanel, VerticalLayout.place(2, true, false));
        pointsPanel.add(timestampPanel, VerticalLayout.place(2, true, false));
        pointsPanel.add(measuredPanel, VerticalLayout.place(2, true, false));
        mainPanel.add(ManageProjectUtils.getPanelPoints(pointsPanel), VerticalLayout.place(0, true, false));

        // build measure deviation panel.
        JPanel measurePanel = OrbitLookAndFeel.createSideBarPanel();
        JScrollPane scrollPane = OrbitComponents.createScrollPane(pointTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(165, 150));
        measurePanel.add(searchFieldPanel, VerticalLayout.place(0, true, false));
        measurePanel.add(scrollPane, VerticalLayout.place(5, true, false));
        measurePanel.add(buttonsGCP, VerticalLayout.place(5, true, false));
        measurePanel.add(deviationPanel, VerticalLayout.place(10, true, false));
        mainPanel.add(
            OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("trajectory.measure.title", "Measure Deviation"),
            new JComponent[]{measurePanel}
        ), VerticalLayout.place(5, true, false));

        // build MeasurePreferences panel.
       mainPanel.add(MeasureControlPanel.getBlockPanelMeasurePreferences(getTrajectoryExtension().getDesktop()),
            VerticalLayout.place(5, true, false));
       // build ViewPreferences panel.
        JPanel viewPanel = OrbitLookAndFeel.createSideBarPanel();
        viewPanel.add(toleranceLabel, VerticalLayout.place(0, true, false));
        viewPanel.add(toleranceSlider, VerticalLayout.place(2, true, false));
        viewPanel.add(viewSettingsPanel, VerticalLayout.place(10, true, false));
        mainPanel.add(ManageProjectUtils.getBlockPanelViewSettings(viewPanel), VerticalLayout.place(5, true, false));
        // setComponents and enabledComponents touch every label and button, so they run only after
        // all components are created.
        setComponents();// set the texts of the labels.
        enabledComponents();// set the elements are enable or not.
    }

    /**
     * Get the trajectory extension.
     * @return the trajectory extension.
     */
    public TrajectoryExtension getTrajectoryExtension(){
        return this.controlCenter.getTrajectoryExtension();
    }

    /**
     * Add users and mouse listeners.
     */
    public void addListeners(){
        // The overlays are attached to the application views, to the 2D viewport component and to
        // the 3D viewer. Each of them reads its points through this object.
        GCPOverlay.addOverlayToApplication(this,this.application);
        GCPOverlay.addApplicationGroupListeners(this, this.application);
        // add a user overlay to the viewport component to show the measure
        // results
        I_ViewportComponent vpComponent = controlCenter
                .getViewportComponent();
        vpComponent
                .addOverlay(new GroundControlPointsOverlay(this, false));
        // add this user overlay to the viewer(3D view
        // component)
        GCPOverlay.addOverlay(this,controlCenter.getViewerComponent().getViewer(),true);

    }

    /**
     * Get the main point panel component.
     *
     * @return the mainPanel.
     */
    public JComponent getComponent() {
        return this.mainPanel;
    }

    /**
     * enable / disable components.
     */
    public void enabledComponents() {
        // While calibrating, everything is disabled. updateButtonStates below also disables the
        // buttons in this state.
        if (calibratePositions.isCalibrating()) {
            fileMenuSideBar.enabledMenuItems(false, false, false, false, false, new boolean[]{false,false,false});
            pointTable.setEnabled(false);
            searchField.setEnabled(false);
            toleranceSlider.setEnabled(false);
            deviationXValue.setEnabled(false);
            deviationYValue.setEnabled(false);
            deviationZValue.setEnabled(false);
            deviationXYValue.setEnabled(false);
            deviationXYZValue.setEnabled(false);
            stdDevXValue.setEnabled(false);
            stdDevYValue.setEnabled(false);
            stdDevZValue.setEnabled(false);
            stdDevXYValue.setEnabled(false);
            stdDevXYZValue.setEnabled(false);
            addButton.setEnabled(false);
            removeAllButton.setEnabled(false);
            idsWithTimestampCountLabel.setEnabled(false);
            idsWithoutTimestampCountLabel.setEnabled(false);
            timestampCountLabel.setEnabled(false);
            measuredCountLabel.setEnabled(false);
            idsWithTimestampLabel.setEnabled(false);
            idsWithoutTimestampLabel.setEnabled(false);
            timestampsLabel.setEnabled(false);
            measuredLabel.setEnabled(false);
            headerX.setEnabled(false);
            headerY.setEnabled(false);
            headerZ.setEnabled(false);
            headerXY.setEnabled(false);
            headerXYZ.setEnabled(false);
            deviationHeader.setEnabled(false);
            stdDevHeader.setEnabled(false);
            toleranceLabel.setEnabled(false);
            minToleranceLabel.setEnabled(false);
            maxToleranceLabel.setEnabled(false);
            updateButtonStates();
            allGcpsRadio.setEnabled(false);
            allMeasuredRadio.setEnabled(false);
            outsideToleranceRadio.setEnabled(false);
            noneRadio.setEnabled(false);
            return;
        }
        Project moMaRun = controlCenter.getMoMaRun();
        if(moMaRun == null){
            fileMenuSideBar.enabledMenuItems(false, false, false, false, false, new boolean[]{false,false,false});
            pointTable.setEnabled(false);
            searchField.setEnabled(false);
            toleranceSlider.setEnabled(false);
            deviationXValue.setEnabled(false);
            deviationYValue.setEnabled(false);
            deviationZValue.setEnabled(false);
            deviationXYValue.setEnabled(false);
            deviationXYZValue.setEnabled(false);
            stdDevXValue.setEnabled(false);
            stdDevYValue.setEnabled(false);
            stdDevZValue.setEnabled(false);
            stdDevXYValue.setEnabled(false);
            stdDevXYZValue.setEnabled(false);
            addButton.setEnabled(false);
            removeAllButton.setEnabled(false);
            idsWithTimestampCountLabel.setEnabled(false);
            idsWithoutTimestampCountLabel.setEnabled(false);
            timestampCountLabel.setEnabled(false);
            measuredCountLabel.setEnabled(false);
            idsWithTimestampLabel.setEnabled(false);
            idsWithoutTimestampLabel.setEnabled(false);
            timestampsLabel.setEnabled(false);
            measuredLabel.setEnabled(false);
            headerX.setEnabled(false);
            headerY.setEnabled(false);
            headerZ.setEnabled(false);
            headerXY.setEnabled(false);
            headerXYZ.setEnabled(false);
            deviationHeader.setEnabled(false);
            stdDevHeader.setEnabled(false);
            toleranceLabel.setEnabled(false);
            minToleranceLabel.setEnabled(false);
            maxToleranceLabel.setEnabled(false);
            updateButtonStates();
            allGcpsRadio.setEnabled(false);
            allMeasuredRadio.setEnabled(false);
            outsideToleranceRadio.setEnabled(false);
            noneRadio.setEnabled(false);
        }
        else{
            pointTable.setEnabled(true);
            searchField.setEnabled(true);
            toleranceSlider.setEnabled(true);
            deviationXValue.setEnabled(true);
            deviationYValue.setEnabled(true);
            deviationZValue.setEnabled(true);
            deviationXYValue.setEnabled(true);
            deviationXYZValue.setEnabled(true);
            stdDevXValue.setEnabled(true);
            stdDevYValue.setEnabled(true);
            stdDevZValue.setEnabled(true);
            stdDevXYValue.setEnabled(true);
            stdDevXYZValue.setEnabled(true);
            addButton.setEnabled(true);
            // model is only a file.
            if(model == null){
                fileMenuSideBar.enabledMenuItems(false, false, false, false, false, new boolean[]{false, false, false});
                removeAllButton.setEnabled(false);
            }
            else{
                fileMenuSideBar.enabledMenuItems(false, false, false, false, false, new boolean[]{true, true, true});
                // Remove All is offered only when the open model holds at least one object.
                if(model.getObjectCount() == 0)removeAllButton.setEnabled(false);
                else removeAllButton.setEnabled(true);

            }
            idsWithTimestampCountLabel.setEnabled(true);
            idsWithoutTimestampCountLabel.setEnabled(true);
            timestampCountLabel.setEnabled(true);
            measuredCountLabel.setEnabled(true);
            idsWithTimestampLabel.setEnabled(true);
            idsWithoutTimestampLabel.setEnabled(true);
            timestampsLabel.setEnabled(true);
            measuredLabel.setEnabled(true);
            headerX.setEnabled(true);
            headerY.setEnabled(true);
            headerZ.setEnabled(true);
            headerXY.setEnabled(true);
            headerXYZ.setEnabled(true);
            deviationHeader.setEnabled(true);
            stdDevHeader.setEnabled(true);
            toleranceLabel.setEnabled(true);
            minToleranceLabel.setEnabled(true);
            maxToleranceLabel.setEnabled(true);
            updateButtonStates();
            allGcpsRadio.setEnabled(true);
            allMeasuredRadio.setEnabled(true);
            outsideToleranceRadio.setEnabled(true);
            noneRadio.setEnabled(true);
        }
    }

    /**
     * Set the labels on the GCP dialog.
     */
    public void setComponents(){
        if (this.model == null) {
            deviationXValue.setText(DEFAULT_VALUE_EXPORT);
            deviationYValue.setText(DEFAULT_VALUE_EXPORT);
            deviationZValue.setText(DEFAULT_VALUE_EXPORT);
            deviationXYValue.setText(DEFAULT_VALUE_EXPORT);
            deviationXYZValue.setText(DEFAULT_VALUE_EXPORT);
            stdDevXValue.setText(DEFAULT_VALUE_EXPORT);
            stdDevYValue.setText(DEFAULT_VALUE_EXPORT);
            stdDevZValue.setText(DEFAULT_VALUE_EXPORT);
            stdDevXYValue.setText(DEFAULT_VALUE_EXPORT);
            stdDevXYZValue.setText(DEFAULT_VALUE_EXPORT);
            idsWithTimestampCountLabel.setText("xx");
            idsWithoutTimestampCountLabel.setText("xx");
            timestampCountLabel.setText("xx");
            measuredCountLabel.setText("xx");
            searchField.setText("");
            return;
        }
        ArrayList<String> pointIds = new ArrayList<String>(); // unique point id's
        ArrayList<String> noPointIds = new ArrayList<String>();
        int timestampCount = 0;// number of timestamps
        int measuredCount = 0;// number of measured positions
        for (int i = 0; i < this.allPoints.size(); i++) {
            ControlPoint point = this.allPoints.get(i);
            if (point == null)
                continue;
            String id = point.getName();
            // get the total number of control points with and not with timestamps.
            if (point.hasTrajectoryPoint()) {
                timestampCount++;
                if (!pointIds.contains(id))
                    pointIds.add(id);
            }
            else{
                if (!noPointIds.contains(id))
                    noPointIds.add(id);
            }
            if (point.getMeasuredPosition() != null)
                measuredCount++;
        }
        // get the maximum number of digits of the 4 counts.
        int totalDigits = 0;
        // The decimal string of an int is at least one character long, so totalDigits always
        // starts from the first count. The three checks below raise it to the widest count.
        // Example: counts 8, 12, 104 and 0 have 1, 2, 3 and 1 digits, so totalDigits is 3.
        int countPointId = ( pointIds.size() + "").length();
        int countNoPoint = ( noPointIds.size() + "").length();
        int countTimeStamp = ( timestampCount + "").length();
        int countMeasured = ( measuredCount + "").length();
        if(countPointId > 0) totalDigits = countPointId;
        if(totalDigits < countNoPoint) totalDigits = countNoPoint;
        if(totalDigits < countTimeStamp) totalDigits = countTimeStamp;
        if(totalDigits < countMeasured) totalDigits = countMeasured;
        // pad the number in each label to the maximum number of digits.
        idsWithTimestampCountLabel.setText(padNumber(pointIds.size(),totalDigits));
        idsWithoutTimestampCountLabel.setText(padNumber(noPointIds.size(),totalDigits));
        // set the padding of number in each label.
        timestampCountLabel.setText(padNumber(timestampCount,totalDigits));
        measuredCountLabel.setText(padNumber(measuredCount,totalDigits));
    }

	/**
	 * A method to pad a number with leading null characters.
	 * @param number the number to be formatted
	 * @param length the length to pad
     * @return a formatted number.
	 */
	private static String padNumber(int number, int length){
		String result = "";
		// Pads with (char) 0 characters, not spaces or '0' digits. Example: number 7 with length 3
		// gives two NUL characters followed by "7". If the number already has length or more
		// digits, it is returned unchanged. For a negative number the '-' sign counts as a digit.
		for(int i = (number+"").length(); i<length; i++){
			result += (char)00;
		}
		result += number;
		return result;
	}

    /**
     * Check if the deviations in the measure overlay have to be shown.
     *
     * @return true, to show, false otherwise.
     */
    public boolean showGroundControlPointsOnOverlay() {
        return this.getTrajectoryExtension().showGroundControlPointsOnOverlay();
    }

    /**
     * Check if the adjusted data is shown.
     *
     * @return true, if the adjusted data is shown, false otherwise.
     */
    public boolean showAdjustedData() {
        return controlCenter.showAdjustedData();
    }

    /**
     * Get the measure manager of the desktop and register this class as
     * listener on first use.
     *
     * @return the measure manager.
     */
    public MeasureManager getMeasureManager() {
        // The listener is registered once, on first use, so measuredPositions receives callbacks
        // only after something has called this method.
        if (measureManager == null) {
            measureManager = controlCenter.getDesktop().getMeasureManager();
            measureManager.addMeasureListener(this);
        }
        return measureManager;
    }

    /**
     * Get the displayedPoints list.
     *
     * @return the point list.
     */
    public ArrayList<ControlPoint> getPointList() {
        return this.displayedPoints;
    }

    /**
     * Get the selected control point.
     *
     * @return the selected control point or null if no point is selected.
     */
    public ControlPoint getSelectedControlPoint() {
        // Any selection other than exactly one row gives null, so focus, measure and time actions
        // need a single selection.
        if (pointTable.getSelectedRowCount() != 1)
            return null;
        int dataIndex = getSelectedRowModelIndex();
        if (dataIndex < 0)
            return null;
        ControlPoint result = getPointList().get(dataIndex);
        return result;
    }

    /**
     * Get the CRS of the control points.
     *
     * @return the CRS in which the control points are defined.
     */
    public String getSelectedCRS() {
        return this.crs;
    }

    /**
     * Get the selected tolerance value. When a measured point has a deviation
     * below this value, its color is green, otherwise its color is red.
     *
     * @return the tolerance value within [0,1]
     */
    private double getTolerance() {
        // the slider value 0 <= x <= 100 is mapped to [0 .. 1]
        double t = 0.0 + 1.0 * (((double) toleranceSlider.getValue()) / 100.0);
        return t;
    }

    /**
     * Check if a point is fine or not, based on the tolerance setting.
     *
     * @param point the point to check.
     * @return true or false.
     */
    public boolean isPointOK(ControlPoint point) {
        // The comparison is strict, so a deviation exactly equal to the tolerance counts as not
        // OK. Example: deviation 0.50 with the slider at 50 returns false.
        if (point.getDeviation() < getTolerance())
            return true;
        return false;
    }

    /**
     * Check if the point with the given id is currently selected.
     *
     * @param pointId the point id to check.
     * @return true, if the point is selected.
     */
    public boolean isPointSelected(String pointId) {
        ControlPoint selected = getSelectedControlPoint();
        if (selected == null)
            return false;
        String id = selected.getId();
        return id.equals(pointId);
    }

    /**
     * Check if a point with the given id is in the current list of displayed
     * points.
     *
     * @param pointId the point id to check
     * @return true, if the point is contained in the list.
     */
    public boolean isPointInList(String pointId) {
        ArrayList<ControlPoint> pointList = getPointList();
        for (int i = 0; i < pointList.size(); i++) {
            ControlPoint point = pointList.get(i);
            String id = point.getId();
            if (id.equals(pointId))
                return true;
        }
        return false;
    }

    /**
     * Get the first model of the given dataSet.
     *
     * @param dataSet The dataset for which the model must be returned
     * @return The model or null if no model can be found
     */
    public static Model getModel(I_DataSet dataSet) {
        Model model = null;
        if (dataSet == null)
            return null;
        try {
            // Only the first model definition of the dataset is used.
            ModelDefinition[] modelDefList = dataSet.getModelDefinitions();
            if (modelDefList == null)
                return null;
            if (modelDefList.length == 0)
                return null;
            model = dataSet.getModel(modelDefList[0].getId());
        } catch (Exception ex) {
            Message.printError("GroundControlPoints", ex, "Error while get first model");
        }
        return model;
    }

    /**
     * Get control points defined in the given dataSet.
     *
     * @param dataSet the dataSet to read in
     * @return a list of control points with their deviations.
     */
    public static ArrayList<ControlPoint> getControlPoints(I_DataSet dataSet) {
        try {
            Model model = getModel(dataSet);
            if (model == null) {
                // Any failure returns null. The reason is only logged.
                Message.printError("GroundControlPoints", "Point file '" + dataSet.getDataSetName()
                        + "' has no point-model");
                return null;
            }
            String crs = DataSetCRS.getResourceCRS(dataSet.getDataSetName());
            if (crs == null) {
                Message.printError("GroundControlPoints", "Point file '" + dataSet.getDataSetName()
                        + "' has no CRS");
                return null;
            }
            // Spatial object type 1 marks point models. Other types are rejected.
            int spatialType = model.getDefinition().getSpatialObjectType();
            // spatial object type 1: points
            if (spatialType != 1) {
                Message.printError("GroundControlPoints", "File '" + dataSet.getDataSetName()
                        + "' does not have points");
                return null;
            }
            // check how many points in the model.
            Message.print("GroundControlPoints", model.getObjectCount() + " control points and CRS '"
                    + crs + "'");
            ArrayList<ControlPoint> result = new ArrayList<ControlPoint>();
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject objectPoint = model.getObject(i);
                // set a name if no exists one.
                String name = getPointName(model, objectPoint);
                // set a id if no exists one.
                String id = GroundControlPoints.getId(model, objectPoint);
                // check if the objectPoint is a trajectory point
                boolean hasTrajectoryPoint = isTrajectoryPoint(model, objectPoint);
                // get the timestamp value if it exists.
                double timestamp = getTimestamp2(model, objectPoint);
                // The cast is valid only because type 1 was checked above. Only the first
                // coordinate of each point is used.
                SpatialPoint pointInfo = (SpatialPoint) objectPoint
                        .getSpatialObject();
                Coordinate coordinate = pointInfo.getCoordinate(0);
                Coord3dDouble pointPosition = Coord3dDouble.fromCoordinate(coordinate);
                CRSCoordinate point3D = new CRSCoordinate(crs, pointPosition);
                ControlPoint controlPoint = new ControlPoint(objectPoint.getObjectId(), name, id,
                        hasTrajectoryPoint, timestamp, point3D);
                boolean hasMeasured = hasMeasuredPosition(model, objectPoint);
                if (hasMeasured) {
                    double measured_x = getMeasuredValue(model, objectPoint, "measured_x");
                    double measured_y = getMeasuredValue(model, objectPoint, "measured_y");
                    double measured_z = getMeasuredValue(model, objectPoint, "measured_z");
                    // A measured position is kept only if all three components are non-zero. A
                    // zero or unparseable component, which getMeasuredValue returns as 0, drops
                    // the measured position and falls back to the stored 'deviation'. Example:
                    // measured_x "0" with measured_y "5.2" yields no measured position.
                    if (measured_x == 0 || measured_y == 0 || measured_z == 0) {
                        // add deviation, if no measured values are available
                        String deviation = getDeviation(model, objectPoint);
                        if (deviation != null)
                            controlPoint.setDeviation(deviation);
                    } else {
                        Coord3dDouble pos = new Coord3dDouble(measured_x, measured_y, measured_z);
                        CRSCoordinate measuredPos = new CRSCoordinate(crs, pos);
                        controlPoint.setMeasuredPosition(measuredPos);
                    }
                } else {
                    // add deviation, if no measured values are available
                    String deviation = getDeviation(model, objectPoint);
                    if (deviation != null)
                        controlPoint.setDeviation(deviation);
                }
                // show a quality value, if it is defined.
                String quality = getQuality(model, objectPoint);
                if (quality != null)
                    controlPoint.setQuality(quality);
                result.add(controlPoint);
            }
            return result;
        } catch (Exception ex) {
            Message.printError("GroundControlPoints", ex, "Error while get control points with dataset");
        }
        return null;
    }

    /**
     * Add a dataset of points to this panel.
     */
    private void addPointFile() {
        try {
            String title = Settings.getLanguage("trajectory.add.file.title", "Select File");
            String pathName = FileSelection.selectReadFile("Add", this.mainPanel,
                    this.filePath, new String[] { "shp", "ovf"},
                    title);
            CursorManager.setBusyCursor();
            if (pathName != null) {
                try {
                    this.filePath = pathName;
                    Message.print("GroundControlPoints", "Reading point file '" + pathName + "'");
                    I_OrbitClient client = OrbitClientFactory.create();
                    client.open();
                    I_DataSet dataSet = client.openDataSet(pathName);
                    Model model;
                    try {
                        ModelDefinition[] modelDefList = dataSet.getModelDefinitions();
                        // A file with no model definition throws here. The exception is caught below
                        // and logged as an error while adding the dataset.
                        model = dataSet.getModel(modelDefList[0].getId());
                    } finally {
                        dataSet.close();
                        client.close();
                    }
                    if (model == null) {
                        Message.printError("GroundControlPoints", "Point file '" + pathName
                                + "' has no point-model");
                    } else {
                        String crs = DataSetCRS.getResourceCRS(pathName);
                        if (crs == null) {
                            Message.printError("GroundControlPoints", "Point file '" + pathName
                                    + "' has no CRS");
                        } else if (model.getDefinition().getSpatialObjectType() != 1) {
                            Message.printError("GroundControlPoints", "File '" + pathName
                                    + "' does not have points");
                        } else {
                            // The filter is cleared, so the appended points show in the table.
                            this.searchField.setText("");
                            // add new model.
                            Message.print("GroundControlPoints", "Adding "
                                    + model.getObjectCount() + " control points");
                            for (int i = 0; i < model.getObjectCount(); i++) {
                                SpatialInformationObject pointInfoObj = model.getObject(i);
                                // set a name if no exists one.
                                String name = GroundControlPoints.getPointName(model, pointInfoObj);
                                // check if 'name' has been added.
                                boolean addNew = true;
                                // Names are checked only against this.model. Points taken earlier
                                // in this loop are added to the lists but not to this.model, so
                                // two objects with the same name inside the added file are both
                                // taken.
                                for (int j = 0; j < this.model.getObjectCount(); j++) {
                                    SpatialInformationObject point = this.model.getObject(j);
                                    String name2 = GroundControlPoints.getPointName(this.model,
                                            point);
                                    if (name2.equals(name)) {
                                        addNew = false;
                                        break;
                                    }
                                }
                                // name has been added, jump ahead
                                if (!addNew) {
                                    Message.printWarning("GroundControlPoints", "GCP with name '" + name + "' already exists!");
                                    continue;
                                }
                                String id = GroundControlPoints.getId(model, pointInfoObj);
                                // check if the objectPoint is a trajectory point
                                boolean hasTrajectoryPoint = isTrajectoryPoint(model, pointInfoObj);
                                // get the timestamp value if it exists.
                                double timestamp = getTimestamp2(model,pointInfoObj);
                                SpatialPoint pointInfo = (SpatialPoint) pointInfoObj.getSpatialObject();
                                Coordinate coordinate = pointInfo.getCoordinate(0);
                                Coord3dDouble pointPosition = Coord3dDouble.fromCoordinate(coordinate);
                                // transform to the crs of the currently opened gcp file.
                                if (!this.crs.equals(crs)) {
                                    Message.print("GroundControlPoints", "CRS transformation ('" + crs
                                            + "' to '" + this.crs + "')");
                                    CRSTransform ct = new CRSTransform(crs, this.crs);
                                    pointPosition = ct.transform(pointPosition);
                                }
                                CRSCoordinate point3D = new CRSCoordinate(this.crs, pointPosition);
                                ControlPoint controlPoint = new ControlPoint(pointInfoObj.getObjectId(), name, id, hasTrajectoryPoint, timestamp,point3D);
                                boolean hasMeasured = hasMeasuredPosition(model, pointInfoObj);
                                if (hasMeasured) {
                                    double measured_x = getMeasuredValue(model, pointInfoObj, "measured_x");
                                    double measured_y = getMeasuredValue(model, pointInfoObj, "measured_y");
                                    double measured_z = getMeasuredValue(model, pointInfoObj, "measured_z");
                                    if (measured_x == 0 || measured_y == 0 || measured_z == 0) {
                                        // add deviation, if no measured values are available
                                        String deviation = getDeviation(model, pointInfoObj);
                                        if (deviation != null)
                                            controlPoint.setDeviation(deviation);
                                    } else {
                                        Coord3dDouble pos = new Coord3dDouble(measured_x, measured_y, measured_z);
                                        CRSCoordinate measuredPos = new CRSCoordinate(this.crs, pos);
                                        controlPoint.setMeasuredPosition(measuredPos);
                                    }
                                } else {
                                    // add deviation, if no measured values are available
                                    String deviation = getDeviation(model, pointInfoObj);
                                    if (deviation != null)
                                        controlPoint.setDeviation(deviation);
                                }
                                // show a quality value, if it is defined.
                                String quality = getQuality(model, pointInfoObj);
                                if (quality != null)
                                    controlPoint.setQuality(quality);
                                this.displayedPoints.add(controlPoint);
                                this.allPoints.add(controlPoint);
                            }
                            Message.print("GroundControlPoints", "Number of saved point list (add) = " + this.allPoints.size());
                            // Both lists are sorted by name, so displayedPoints keeps the order of
                            // allPoints.
                            Collections.sort(this.displayedPoints, this);
                            Collections.sort(this.allPoints, this);
                            refreshTableModel();
                            updateLabels();
                            getMeasureManager().stop();
                            this.mainPanel.repaint();
                            repaintOverlay();
                            // The adjustment view is refreshed before the run file is reread
                            // below.
                            controlCenter.refreshControlCenterAdjustment(true);
                            // openDataSet clears both point lists and rebuilds them from the
                            // control center's GCP run file. After this call the table shows what
                            // that file holds, not the merged list built in the loop above.
                            openDataSet(); // refresh calibration list.
                            enabledComponents();
                        }
                    }
                } catch (Exception ex) {
                    Message.printError("GroundControlPoints", ex, "Error while adding selected dataset");
                }
            }
            CursorManager.clearBusyCursor();
        } catch (Exception ex) {
            Message.printError("GroundControlPoints", ex, "Error while adding point-file");
        }
    }

    /**
     * Open the GCP run file of the control center as ground control points
     * dataSet and display its content.
     */
    public void openDataSet() {
        try {
            // State is reset before reading, so any early return leaves empty lists. In that case
            // gcpFileName may stay set while model is null, and refreshTable and
            // removeSelectedPoints then log "has no point-model". crs is not reset here.
            this.gcpFileName = null;
            this.model = null;
            this.displayedPoints.clear();
            this.allPoints.clear();
            refreshTableModel();
            // read the gcp file of the control center.
            String pathName = this.controlCenter.getGCPRunFileName();
            if (pathName == null)
                return;
            this.gcpFileName = pathName;
            Message.print("GroundControlPoints", "Reading point file '" + pathName + "'");
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet dataSet = client.openDataSet(pathName);
            ModelDefinition[] modelDefList = dataSet.getModelDefinitions();
            this.model = dataSet.getModel(modelDefList[0].getId());
            dataSet.close();
            client.close();
            // error massages. if the column is not correct.
            if (this.model == null) {
                Message.printError("GroundControlPoints", "Point file '" + pathName
                        + "' has no point-model");
                return;
            }
            this.crs = DataSetCRS.getResourceCRS(pathName);
            // crs is the model crs.
            if (this.crs == null) {
                Message.printError("GroundControlPoints", "Point file '" + pathName
                        + "' has no CRS");
                return;
            }
            if (this.model.getDefinition().getSpatialObjectType() != 1) {
                Message.printError("GroundControlPoints", "File '" + pathName
                        + "' does not have points");
                return;
            }
            // check how many points in the model.
            Message.print("GroundControlPoints", "Adding " + this.model.getObjectCount() + " control points (open datset)");
            for (int i = 0; i < this.model.getObjectCount(); i++) {
                SpatialInformationObject pointInfoObj = this.model.getObject(i);
                // set a name if no exists one.获取一个名字，如果不存在一个。
                String name = GroundControlPoints.getPointName(this.model, pointInfoObj);
                // set a id if no exists one.获取一个id，如果不存在一个。
                String id = GroundControlPoints.getId(this.model, pointInfoObj);
                // check if the objectPoint is a trajectory point 检查是否是有效的轨迹点。
                boolean hasTrajectoryPoint = isTrajectoryPoint(this.model, pointInfoObj);
                // get the timestamp value if it exists. 获取一个时间戳。
                double timestamp = getTimestamp2(this.model,pointInfoObj);
                SpatialPoint pointInfo = (SpatialPoint) pointInfoObj.getSpatialObject();
                Coordinate coordinate = pointInfo.getCoordinate(0);
                Coord3dDouble pointPosition = Coord3dDouble.fromCoordinate(coordinate);
                CRSCoordinate point3D = new CRSCoordinate(this.crs, pointPosition); // the position in the model-crs.
                // The model object id is kept in the ControlPoint, because detection results are
                // matched back by it.
                ControlPoint controlPoint = new ControlPoint(pointInfoObj.getObjectId(),name,id,hasTrajectoryPoint,timestamp,point3D);
                boolean hasMeasured = hasMeasuredPosition(this.model, pointInfoObj);
                if (hasMeasured) {
                    double measured_x = getMeasuredValue(this.model, pointInfoObj,"measured_x");
                    double measured_y = getMeasuredValue(this.model,pointInfoObj, "measured_y");
                    double measured_z = getMeasuredValue(this.model, pointInfoObj,"measured_z");
                    if (measured_x == 0 || measured_y == 0 || measured_z == 0) {
                        // add deviation, if no measured values are available
                        String deviation = getDeviation(this.model, pointInfoObj);
                        if (deviation != null)
                            controlPoint.setDeviation(deviation);
                    } else {
                        Coord3dDouble pos = new Coord3dDouble(measured_x,measured_y, measured_z);
                        CRSCoordinate measuredPos = new CRSCoordinate(this.crs,pos);
                        controlPoint.setMeasuredPosition(measuredPos);
                    }
                } else {
                    // add deviation, if no measured values are available
                    String deviation = getDeviation(this.model, pointInfoObj);
                    if (deviation != null)
                        controlPoint.setDeviation(deviation);
                }
                // show a quality value, if it is defined.
                String quality = getQuality(this.model, pointInfoObj);
                if (quality != null)
                    controlPoint.setQuality(quality);

                this.displayedPoints.add(controlPoint);
                this.allPoints.add(controlPoint);
            }
            Collections.sort(this.displayedPoints, this);
            Collections.sort(this.allPoints, this);
            refreshTableModel();
            updateLabels();
            getMeasureManager().stop();
            this.mainPanel.repaint();
            repaintOverlay();
            // refresh TrajectoryControl panel- timestamp table.
            this.controlCenter.refreshControlCenterAdjustment(false);
            setComponents();
        } catch (Exception ex) {
            Message.printError("GroundControlPoints", ex, "Error while opening selected dataset");
        }
    }

    /**
     * Check if the column trajectory and timestamp are exists
     * in the given dataSet.
     *
     * @param dataSet the dataSet to check
     * @return true, if column trajectory and timestamp exists.
     */
    public static boolean hasColumnsTrajectoryAndTimestamp(I_DataSet dataSet) {
        try {
            Model model = getModel(dataSet);
            if (model == null)
                return false;
            // Only the first attribute set is checked for both columns.
            int countAttributeSet = model.getDefinition().getAttributeSetCount();
            if (countAttributeSet <= 0)
                return false;
            AttributeSetDefinition attributeSetDef = model.getDefinition().getAttributeSet(0);
            //get every column index.
            int indexTra = attributeSetDef.indexOf("trajectory");
            int indexTim = attributeSetDef.indexOf("timestamp");
            //Check if important columns are here.
            if (indexTra < 0 || indexTim < 0)
                return false;
        } catch (Exception ex) {
            Message.printError("GroundControlPoints", ex, "Error while check columns 'trajectory' and 'timestamp'");
            return false;
        }
        return true;
    }

    /**
     * get the timestamp from the GCP according to the id.
     *
     * @param model the GCP model
     * @param id the id of the GCP
     * @return the timestamp, if the GCP is a trajectory point, otherwise null.
     */
    public static Double getTimestampGCP(Model model,String id) {
        if(model == null)return null;
        try{
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject pointInfoObj = model.getObject(i);
                int countAttributeSet = model.getDefinition().getAttributeSetCount();
                AttributeSetDefinition attributeSetDef = null;
                if (countAttributeSet > 0) {
                    attributeSetDef = model.getDefinition().getAttributeSet(0);
                }
                String idGCP = "";
                if (attributeSetDef != null) {
                    idGCP = getId(attributeSetDef, pointInfoObj);
                }
                // Matches the stored 'id' attribute only. A match that is not a trajectory point
                // does not end the search, so a later object with the same id can still supply the
                // timestamp. null when no trajectory match exists.
                if(idGCP.equals(id)){
                boolean isTrajectoryPoint = false;
                if (attributeSetDef != null) {
                    AttributeSet at = pointInfoObj.getAttributeSetAt(0);
                    isTrajectoryPoint = at.getBoolean(pointInfoObj,attributeSetDef, "trajectory", isTrajectoryPoint);
                }
                //The point is a valid trajectory point.
                if (isTrajectoryPoint) {
                    double timestamp = 0.0;
                    if (attributeSetDef != null) {
                        AttributeSet at = pointInfoObj.getAttributeSetAt(0);
                        timestamp = at.getFloat8(pointInfoObj, attributeSetDef, "timestamp", timestamp);
                        }
                    return timestamp;
                    }
                }
            }
            }catch(Exception ex){
                Message.printError("GroundControlPoints", ex, "Error while get timestamp with id of the GCP");
            }
        return null;
    }

    /**
     * Refresh the content of the table point table model.
     */
    private void refreshTableModel() {
        PointTableModel tm = (PointTableModel) this.pointTable.getModel();
        tm.fireTableDataChanged();
        // Every table refresh switches auto time calculation off. A timeAction that turned it on
        // is therefore ended by any later reload, filter, measure or selection refresh.
        setAutoCalculate(false);
    }

    /**
     * Refresh a single row of the point table model.
     *
     * @param rowIndex    the row index to refresh.
     * @param columnIndex is not used.
     */
    private void refreshRowCell(int rowIndex, int columnIndex) {
        PointTableModel tm = (PointTableModel) this.pointTable.getModel();
        // columnIndex is ignored; only the deviation cell in column 1 of the given row is
        // refreshed. Like refreshTableModel, this also switches auto time calculation off.
        tm.fireTableCellUpdated(rowIndex, 1);// change the column index => 1.
        setAutoCalculate(false);
    }

    /**
     * Get the data model row index of the selected table row.
     *
     * @return the data model row index.
     */
    private int getSelectedRowModelIndex() {
        // update the internal data model from the user selection
        int modelIndex = this.pointTable.convertRowIndexToModel(this.pointTable
                .getSelectedRow());
        return modelIndex;
    }

	/**
	 * Create the attribute set definition for the control points. The attribute
	 * set definition is used by the exporter.
	 *
	 * @return the attribute set definition
	 */
	private static AttributeSetDefinition createAttributeSetDefinition() {
        // attribute types: 1 = boolean, 7 = double, 8 = string
        AttributeSetDefinition asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,"Attributes");
        // These column names are shared with exportAsText, createAttributeSet and computeStdDev.
        // Renaming one means changing all users, or indexOf returns a negative index.
        asd.add(new AttributeDefinition("name", null, 8, null));
        asd.add(new AttributeDefinition("id", null, 8, null));
        // if trajectory is true value must be defined for this point.
        asd.add(new AttributeDefinition("trajectory", null, 1, null));
        asd.add(new AttributeDefinition("timestamp", null, 7, null));
        // the deviation is not defined if only a point file is open.
        asd.add(new AttributeDefinition("deviation", null, 8, null));
        asd.add(new AttributeDefinition("gcp_x", null, 8, null));
        asd.add(new AttributeDefinition("gcp_y", null, 8, null));
        asd.add(new AttributeDefinition("gcp_z", null, 8, null));
        // if deviation or measured values are not defined, keep the cell empty.
        asd.add(new AttributeDefinition("measured_x", null, 8, null));
        asd.add(new AttributeDefinition("measured_y", null, 8, null));
        asd.add(new AttributeDefinition("measured_z", null, 8, null));
        asd.add(new AttributeDefinition("deviation_x", null, 8, null));
        asd.add(new AttributeDefinition("deviation_y", null, 8, null));
        asd.add(new AttributeDefinition("deviation_z", null, 8, null));
        asd.add(new AttributeDefinition("deviation_xy", null, 8, null));
        asd.add(new AttributeDefinition("deviation_xyz", null, 8, null));
        // Standard deviation of control point.
        asd.add(new AttributeDefinition("st_dev_x", null, 8, null));
        asd.add(new AttributeDefinition("st_devn_y", null, 8, null));
        asd.add(new AttributeDefinition("st_dev_z", null, 8, null));
        asd.add(new AttributeDefinition("st_dev_xy", null, 8, null));
        asd.add(new AttributeDefinition("st_dev_xyz", null, 8, null));
        // Quality of measured position show, if it is available.
        asd.add(new AttributeDefinition("quality", null, 8, null));
        return asd;
    }

    /**
     * Export the point list as a text stringbuffer.
     *
     * @return the string buffer.
     */
    private StringBuffer exportAsText() {
        StringBuffer buf = new StringBuffer(300);
        try {
            // add attribute names in the first line.
            buf.append("name\t");
            buf.append("id\t");
            buf.append("trajectory\t");
            buf.append("timestamp\t");
            buf.append("deviation\t");
            buf.append("gcp_x\t");
            buf.append("gcp_y\t");
            buf.append("gcp_z\t");
            buf.append("measured_x\t");
            buf.append("measured_y\t");
            buf.append("measured_z\t");
            buf.append("deviation_x\t");
            buf.append("deviation_y\t");
            buf.append("deviation_z\t");
            buf.append("deviation_xy\t");
            buf.append("deviation_xyz\t");
            buf.append("quality");
            // Lines end with CR LF, and the last column has no trailing tab.
            buf.append("\r\n");
            for (int i = 0; i < this.allPoints.size(); i++) {
                ControlPoint controlPoint = this.allPoints.get(i);
                String name = controlPoint.getName();// name
                String id = controlPoint.getId();// id
                // get trajectory
                boolean trajectory = controlPoint.hasTrajectoryPoint();
                double timestamp = controlPoint.getTimestamp();
                String deviation = controlPoint.getDeviationExport();
                double gcp_x = controlPoint.getPosition().getCoordinate().getX();
                double gcp_y = controlPoint.getPosition().getCoordinate().getY();
                double gcp_z = controlPoint.getPosition().getCoordinate().getZ();
                CRSCoordinate measurePosition = controlPoint.getMeasuredPosition();
                String measured_x = "";
                String measured_y = "";
                String measured_z = "";
                if (measurePosition != null) {
                    // Measured positions are written in the CRS of the open file. Gcp coordinates
                    // are written as stored.
                    CRSCoordinate measuredTr = measurePosition.transformTo(this.crs);
                    measured_x = measuredTr.getCoordinate().getX() + "";
                    measured_y = measuredTr.getCoordinate().getY() + "";
                    measured_z = measuredTr.getCoordinate().getZ() + "";
                }
                String deviation_x = controlPoint.getDeviationX();
                String deviation_y = controlPoint.getDeviationY();
                String deviation_z = controlPoint.getDeviationZ();
                String deviation_xy = controlPoint.getDeviationXY();
                String deviation_xyz = controlPoint.getDeviationXYZ();
                String quality = controlPoint.getQuality();
                buf.append(name + "\t");
				buf.append(id + "\t");
                buf.append(trajectory + "\t");
                buf.append(timestamp + "\t");
                buf.append(deviation + "\t");
                buf.append(gcp_x + "\t");
                buf.append(gcp_y + "\t");
                buf.append(gcp_z + "\t");
                buf.append(measured_x + "\t");
                buf.append(measured_y + "\t");
                buf.append(measured_z + "\t");
                buf.append(deviation_x + "\t");
                buf.append(deviation_y + "\t");
                buf.append(deviation_z + "\t");
                buf.append(deviation_xy + "\t");
                buf.append(deviation_xyz + "\t");
                buf.append(quality);
                buf.append("\r\n");
            }
        } catch (Exception ex) {
            // On an exception the lines built so far are still returned.
            Message.printError("GroundControlPoints", ex, "Error while export the parameters");
        }
        return buf;
    }

    /**
     * Create the attribute set with the control points attributes.
     *
     * If the id of the point contains no '_' and count is not 0, the id is
     * built from the point name plus '_' and the count.
     *
     * For each GroundControlPoint create a new AttributeSet based on the new AttributeSetDefinition.
     *
     * @param asd
     *            the attset set definition
     * @param point
     *            the control point
     * @param crsCode
     *            the CRS of the measured position values
     * @param hasTrajectoryPoint
     *            the value of the 'trajectory' attribute
     * @param timestamp
     *            the value of the 'timestamp' attribute
     * @param count
     *            the number appended to the id
     * @return an instance of an attribute set
     */
    public static AttributeSet createAttributeSet(AttributeSetDefinition asd,
                                                  ControlPoint point, String crsCode, boolean hasTrajectoryPoint,
                                                  double timestamp, int count) {

        String name = point.getName();// name
        String id = point.getId();// id
        // Ids that already contain '_' are kept, as is every id when count is 0. Otherwise the id
        // is rebuilt from the point name, not from the old id, with a two-digit suffix below 10.
        // Example: name "cal 1" with count 5 gives "cal 1_05", and with count 12 gives "cal 1_12".
        if (id.contains("_") || count == 0) {
            // keep the id unchanged -> has a timestamp value or without.
        } else {
            // ID with connection. e.g. "cal 1_05"
            if (count <= 9)
                id = name + "_0" + count;
            else
                id = name + "_" + count;
        }
        String deviation = point.getDeviationExport();
        String gcp_x = point.getPosition().getCoordinate().getX() + "";
        String gcp_y = point.getPosition().getCoordinate().getY() + "";
        String gcp_z = point.getPosition().getCoordinate().getZ() + "";
        CRSCoordinate measurePosition = point.getMeasuredPosition();
        String measured_x = "";
        String measured_y = "";
        String measured_z = "";
        if (measurePosition != null) {
            CRSCoordinate measuredTr = measurePosition.transformTo(crsCode);
            measured_x = measuredTr.getCoordinate().getX() + "";
            measured_y = measuredTr.getCoordinate().getY() + "";
            measured_z = measuredTr.getCoordinate().getZ() + "";
        }
        String deviation_x = point.getDeviationX();
        String deviation_y = point.getDeviationY();
        String deviation_z = point.getDeviationZ();
        String deviation_xy = point.getDeviationXY();
        String deviation_xyz = point.getDeviationXYZ();
        String quality = point.getQuality();
        AttributeSet as = new AttributeSet(asd.getId(), AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, new Object[asd.size()]);
        as.setObject(asd, asd.indexOf("name"), name);
        as.setObject(asd, asd.indexOf("id"), id);
        as.setObject(asd, asd.indexOf("trajectory"), hasTrajectoryPoint);
        as.setObject(asd, asd.indexOf("timestamp"), timestamp);
        as.setObject(asd, asd.indexOf("deviation"), deviation);
        as.setObject(asd, asd.indexOf("gcp_x"), gcp_x);
        as.setObject(asd, asd.indexOf("gcp_y"), gcp_y);
        as.setObject(asd, asd.indexOf("gcp_z"), gcp_z);
        as.setObject(asd, asd.indexOf("measured_x"), measured_x);
        as.setObject(asd, asd.indexOf("measured_y"), measured_y);
        as.setObject(asd, asd.indexOf("measured_z"), measured_z);
        as.setObject(asd, asd.indexOf("deviation_x"), deviation_x);
        as.setObject(asd, asd.indexOf("deviation_y"), deviation_y);
        as.setObject(asd, asd.indexOf("deviation_z"), deviation_z);
        as.setObject(asd, asd.indexOf("deviation_xy"), deviation_xy);
        as.setObject(asd, asd.indexOf("deviation_xyz"), deviation_xyz);
        int qualityIndex = asd.indexOf("quality");
        if (qualityIndex >= 0)
            as.setObject(asd, asd.indexOf("quality"), quality);
        return as;
    }

    /**
     * Find the spatial information object with a given id in the model. If not
     * found, null is returned.
     *
     * @param model The model to scan.
     * @param id    The id to find.
     * @return the spatial object with the given id, or null if not found.
     */
    private static SpatialInformationObject findObjectById(Model model, String id) {
        if (model == null)
            return null;
        AttributeSetDefinition attributeSetDef = model.getDefinition().getAttributeSet(0);
        for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject pointInfoObj = model.getObject(i);
            String id2 = getId(attributeSetDef, pointInfoObj);
            if (id2.equals(id))
                return pointInfoObj;
        }
        return null;
    }

    /**
     * Create the GCP model. Points already in the GCP run file are copied,
     * other points get one object for each timestamp within the time window.
     * 检查哪个控制点在特定的时间窗口内甚至多余的窗口，创建timestamp，创建相应的新id。(ID:name + "_" count)
     *
     * @param file      the GCP run file.
     * @param trajList  the loaded trajectory lines
     * @param startTime Start time.
     * @param endTime   End time.
     * @return the GCP model.
     */
    private Model createGcpModel(File file,
                                 ArrayList<TrajectoryLine> trajList, double startTime,
                                 double endTime) {
		Model model = null;
		try{
			// create the gcp model
	        ModelDefinition modelDef = new ModelDefinition(1, "Model",
	                CoordinateModel.CM_3D, 1, 0);
	        model = Model.create(modelDef);
	        AttributeSetDefinition attributeSetDef = GroundControlPoints.createAttributeSetDefinition();
	        modelDef.addAttributeSet(attributeSetDef);
			// if the GCP file already exists, add ids for the additional GCP's.
			// check if the gcp run file exists
	    	File gcpRunFile = TrajectoryDataType.getRunGroundControlPointFile(file);
	    	Model gcpRunModel = null;
	        if(gcpRunFile.exists()){
	        	I_OrbitClient client = OrbitClientFactory.create();
	            client.open();
	            I_DataSet dataSet = client.openDataSet(gcpRunFile.getPath());
	    		gcpRunModel = dataSet.getModel(dataSet.getModelDefinitions()[0].getId()).copy();
	            dataSet.close();
	            client.close();
	        }
	        for (int i = 0; i < this.allPoints.size(); i++){
	        	ControlPoint point = this.allPoints.get(i);
				String pointId = point.getId();
				// do not double count
				SpatialInformationObject pointInfoObj = findObjectById(gcpRunModel,pointId);
	        	if(pointInfoObj != null){
                        Message.printWarning("GroundControlPoints", "- GCP with ID " + pointId + " already in GCP-dataset");
                        AttributeSet attributeSet = pointInfoObj.getAttributeSetAt(0);
                        // A point already present in the run file is copied with its stored
                        // attributes and a fresh object id (max + 1). Its timestamps are not
                        // recomputed from trajList, so its window is whatever the file recorded.
                        model.addObject(SpatialInformationObject.create(model.getMaxObjectId()+1, pointInfoObj.getSpatialObject(), attributeSet), false);
	        	}
	        	else{
	            // One exported object per timestamp of this point within [startTime, endTime].
	            // Each object's id gets the running count as suffix, starting at _01.
	            TimestampControl[] controls = ControlCenterAdjustment.getTimeControlPoint(trajList, point, startTime, endTime);
                Message.print("GroundControlPoints", "- GCP with ID " + pointId + " have " + controls.length + " timestamps");
	            if (controls.length == 0) {
	            	// export all ground control points even without a timestamp
	            	SpatialPoint pt3d = SpatialPoint.create(CoordinateModel.CM_3D, point.getCoord());
	                SpatialInformationObject pointInfoObj2 = new SpatialInformationObject(model.getMaxObjectId() + 1, pt3d, null);
	                double timestamp = 0;
	                // A point without any timestamp is still passed count 1. Unless its id
	                // contains '_', it is therefore exported as name + "_01", with 'trajectory'
	                // false and timestamp 0. Example: name "P7" becomes id "P7_01".
	                AttributeSet attributeSet2 = createAttributeSet(attributeSetDef, point, this.crs, false, timestamp,1);
	                pointInfoObj2.addAttributeSet(attributeSet2);
	                model.addObject(pointInfoObj2, false);
	            }
				else {
					// create objects and id = e.g. "pt_1_02"
					int count = 1;
	                for (int j = 0; j < controls.length; j++) {
	                    TimestampControl timeControl = controls[j];
	                    double timestamp = timeControl.getTimestamp();
	                    
	                    SpatialPoint pt3d = SpatialPoint.create(CoordinateModel.CM_3D, point.getCoord());
	                    SpatialInformationObject pointInfoObj2 = new SpatialInformationObject(model.getMaxObjectId() + 1, pt3d, null);
	                    AttributeSet attributeSet2 = createAttributeSet(attributeSetDef, point, this.crs, true, timestamp,count);
	                    count++;
	                    pointInfoObj2.addAttributeSet(attributeSet2);
	                    model.addObject(pointInfoObj2, false);
	                }
	            }
        	}
	        }
		}catch(Exception ex){
			// On an exception the model built so far, or null, is returned.
			Message.printError("GroundControlPoints", ex, "Error while export the parameters");
		}
		return model;
    }
    
    /**
     * Create the export model with all control points.
     * 
     * @return the export model.
     */
    private Model createExportModel() {
    	Model model = null;
    	try{
            // create the gcp model
            ModelDefinition modelDef = new ModelDefinition(1, "Model", CoordinateModel.CM_3D, 1, 0);
            model = Model.create(modelDef);
            AttributeSetDefinition attributeSetDef = GroundControlPoints.createAttributeSetDefinition();
            modelDef.addAttributeSet(attributeSetDef);
            
            for (int i = 0; i < this.allPoints.size(); i++) {
                ControlPoint point = this.allPoints.get(i);
                boolean hasPoint = point.hasTrajectoryPoint();
                double timestamp = point.getTimestamp();
                SpatialPoint pt3d = SpatialPoint.create(CoordinateModel.CM_3D, point.getCoord());
                // Object ids are 1-based list positions. Count 0 keeps every id unchanged.
                SpatialInformationObject pointInfoObj = new SpatialInformationObject(i + 1, pt3d, null);
                AttributeSet attributeSet = createAttributeSet(attributeSetDef, point, this.crs, hasPoint, timestamp,0);
                pointInfoObj.addAttributeSet(attributeSet);
                model.addObject(pointInfoObj, true);
            }
    	}catch(Exception ex){
			Message.printError("GroundControlPoints", ex, "Error while export the parameters");
		}
        return model;
    }


    /**
     * Get the model from a list of control points. The control
     * points have a specific coordinate system. The x, y, z values are
     * taken from the control point position. The measured positions are
     * transformed to the parameter crs.
     *
     * @param controlList The list of control points to add.
     * @param crs The CRS to transform the measured positions to.
     * @return The model
     */
    public Model getGcpModel(ArrayList<ControlPoint> controlList, String crs) {
        Model model = null;
        try {
            // create the gcp model
            ModelDefinition modelDef = new ModelDefinition(1, "Model",
                    CoordinateModel.CM_3D, 1, 0);
            model = Model.create(modelDef);
            AttributeSetDefinition attributeSetDef = GroundControlPoints
                    .createAttributeSetDefinition();
            modelDef.addAttributeSet(attributeSetDef);

            for (int i = 0; i < controlList.size(); i++) {
                ControlPoint point = controlList.get(i);
                boolean hasPoint = point.hasTrajectoryPoint();
                double timestamp = point.getTimestamp();
                SpatialPoint pt3d = SpatialPoint.create(
                        CoordinateModel.CM_3D, point.getCoord());
                SpatialInformationObject pointInfoObj = new SpatialInformationObject(
                        i + 1, pt3d, null);
                // Measured positions go to the given crs, while the gcp_x, gcp_y and gcp_z values
                // keep the coordinates of the control point.
                AttributeSet attributeSet = createAttributeSet(attributeSetDef,
                        point, crs, hasPoint, timestamp,0);
                pointInfoObj.addAttributeSet(attributeSet);
                model.addObject(pointInfoObj, true);
            }
        } catch (Exception ex) {
            Message.printError("GroundControlPoints", ex,
                    "Error while get model with control points");
        }
        return model;
    }

	/**
	 * Get a model of the GCP's with an object for each timestamp within the
	 * time constraints (ids get the suffix _01, _02,...).
	 * 
	 * @param file
	 *            : path to gcp
	 * @param trajList
	 *            : the loaded trajectory lines
	 * @param startTime
	 *            : time start
	 * @param endTime
	 *            : time stop
	 * @return a model in OrbitClient format, or null if there are no points
	 */
	public Model getGcpModel(File file, ArrayList<TrajectoryLine> trajList,
			double startTime, double endTime) {
		Model model = null;
		try {
			// If there are no gcp do not create gcp model, return null
			if(allPoints.size() == 0) return null;
			model = createGcpModel(file,trajList, startTime, endTime);
		} catch (Exception ex) {
			Message.printError("GroundControlPoints", ex, "Error while get GCP model");
		}
		return model;
	}

    /**
     * Refresh the table model with the points. Only points matching the search
     * string are added to the table model.
     *
     * @param search The search string to match
     */
    private void refreshTable(String search) {
        try {
            // do nothing, if no file is available to display
            if (this.gcpFileName == null)
                return;
            if (this.model == null) {
                Message.printError("GroundControlPoints", "Point file '"
                        + this.gcpFileName + "' has no point-model");
                return;
            }
            if (this.crs == null) {
                Message.printError("GroundControlPoints", "Point file '"
                        + this.gcpFileName + "' has no CRS");
                return;
            }
            if (this.model.getDefinition().getSpatialObjectType() != 1) {
                Message.printError("GroundControlPoints", "File '"
                        + this.gcpFileName + "' does not have points");
                return;
            }
            this.displayedPoints.clear();
            for (int i = 0; i < this.allPoints.size(); i++) {
                ControlPoint point = this.allPoints.get(i);
                String pointName = point.getId();
                // The search matches a case-sensitive substring of the point id, not of the name,
                // despite the variable name. A null, empty or blank search text shows all points
                // in the sorted order of allPoints.
                if (search == null || search.trim().length() == 0
                        || pointName.contains(search)) {
                    this.displayedPoints.add(point);
                }
            }
            refreshTableModel();
            updateLabels();
            getMeasureManager().stop();
            this.mainPanel.repaint();
        } catch (Exception ex) {
            Message.printError("GroundControlPoints", ex, "Error while refreshing the table");
        }
    }

    /**
     * Show (highlight) the control point with the given id. If the control
     * point with that id is not found, nothing happens.
     *
     * @param point The control point to show. Use the id for identification.
     * @param switchToPointsPanel True, to bring the panoramic viewer to front.
     * @param focus True, to focus the panoramic viewer on the point.
     */
    public void showControlPoint(ControlPoint point,
                                 boolean switchToPointsPanel, boolean focus) {
        if (point == null)
            return;
        if (this.model == null)
            return;
        Message.print("GroundControlPoints", "Show GCP with id '" + point.getId() + "'");
        // find the control point with given id.
        if (this.displayedPoints.size() == 0)
            return;
        for (int i = 0; i < this.displayedPoints.size(); i++) {
            ControlPoint curPoint = this.displayedPoints.get(i);
            String id = curPoint.getId();
            if (id.equals(point.getId())) {
                // Row i of displayedPoints is selected as view row i. This hits the right row only
                // while the table shows its rows in the order of displayedPoints.
                this.pointTable.setColumnSelectionInterval(0, 0);
                this.pointTable.setRowSelectionInterval(i, i);
                this.pointTable.scrollRectToVisible(new Rectangle(this.pointTable
                        .getCellRect(i, 0, true)));
                focusSelectedPoint(switchToPointsPanel, focus);
                updateLabels();
                setAutoCalculate(false);
                return;
            }
        }
    }

    /**
     * Show ALL control points in the table.
     */
    public void showControlPoints() {
        // Rereads the run file, so measured positions changed in memory and not yet saved are
        // replaced by the file's content.
        openDataSet();
    }

    /**
     * Start the measure function for the currently selected point.
     */
    private void startMeasure() {
        // JTable.getSelectedRow returns the first selected row, so a multi-row selection still
        // starts a measure here. measuredPositions, however, ignores the result until exactly one
        // row is selected, because getSelectedControlPoint returns null otherwise.
        int dataIndex = getSelectedRowModelIndex();
        if (dataIndex < 0)
            return;
        // Only measurements that arrive while this flag is set are applied to a control point.
        this.awaitingMeasure = true;
        // update the GUI and start measurement.
        getMeasureManager().start(1);
    }

    /**
     * Enable / disable automatic calculation of points time.
     *
     * @param autoCalculate Set autoCalculate mode to true or false.
     */
    private void setAutoCalculate(boolean autoCalculate) {
        this.controlCenter.setAutoCalculateTime(autoCalculate);
    }

    /**
     * Update the labels (deviation, number of points) and others dependent on
     * the table content. Updates are triggered after changing of selection.
     */
    private void updateLabels() {
        updateDeviationLabels();
        updateButtonStates();
        repaintOverlay();
        this.controlCenter.repaintGraph(); // update for point selection.
    }

    /**
     * Update the deviation labels. If no point is selected, clears the labels
     * and the time filter reference.
     */
    private void updateDeviationLabels() {
        // reset the labels.
        this.deviationXValue.setText(DEFAULT_VALUE_EXPORT);
        this.deviationYValue.setText(DEFAULT_VALUE_EXPORT);
        this.deviationZValue.setText(DEFAULT_VALUE_EXPORT);
        this.deviationXYValue.setText(DEFAULT_VALUE_EXPORT);
        this.deviationXYZValue.setText(DEFAULT_VALUE_EXPORT);

        this.stdDevXValue.setText(DEFAULT_VALUE_EXPORT);
        this.stdDevYValue.setText(DEFAULT_VALUE_EXPORT);
        this.stdDevZValue.setText(DEFAULT_VALUE_EXPORT);
        this.stdDevXYValue.setText(DEFAULT_VALUE_EXPORT);
        this.stdDevXYZValue.setText(DEFAULT_VALUE_EXPORT);

        ControlPoint point = getSelectedControlPoint();
        if (point == null) {
            // With no single selection, the deviation labels stay empty and the time filter
            // reference in the control center is cleared.
            controlCenter.clearTimeFilterReference();
            return;
        }
        String dX = point.getD_X();
        // A missing component shows "0.000". A present one is parsed as a double and shown with 3
        // decimals.
        if (dX == null)
            this.deviationXValue.setText(DEFAULT_VALUE_LABELS);
        else {
            double value = Double.parseDouble(dX);
            dX = Numbers.doubleToString(value,DEFAULT_VALUE_NUMBERS_TO_STRING);
            this.deviationXValue.setText(dX);
        }
        String dY = point.getD_Y();
        if (dY == null)
            this.deviationYValue.setText(DEFAULT_VALUE_LABELS);
        else {
            double value = Double.parseDouble(dY);
            dY = Numbers.doubleToString(value,DEFAULT_VALUE_NUMBERS_TO_STRING);
            this.deviationYValue.setText(dY);
        }
        String dZ = point.getD_Z();
        if (dZ == null)
            this.deviationZValue.setText(DEFAULT_VALUE_LABELS);
        else {
            double value = Double.parseDouble(dZ);
            dZ = Numbers.doubleToString(value, DEFAULT_VALUE_NUMBERS_TO_STRING);
            this.deviationZValue.setText(dZ);
        }
        String dXY = point.getD_XY();
        if (dXY == null)
            this.deviationXYValue.setText(DEFAULT_VALUE_LABELS);
        else {
            double value = Double.parseDouble(dXY);
            dXY = Numbers.doubleToString(value, DEFAULT_VALUE_NUMBERS_TO_STRING);
            this.deviationXYValue.setText(dXY);
        }
        String dXYZ = point.getD_XYZ();
        if (dXYZ == null)
            this.deviationXYZValue.setText(DEFAULT_VALUE_LABELS);
        else {
            double value = Double.parseDouble(dXYZ);
            dXYZ = Numbers.doubleToString(value, DEFAULT_VALUE_NUMBERS_TO_STRING);
            this.deviationXYZValue.setText(dXYZ);
        }
        // Standard deviations are taken over allPoints, not only the displayed or selected ones.
        // They are computed only when exactly one point is selected.
        double x = computeStdDev("st_dev_x");
        dX = Numbers.doubleToString(x, DEFAULT_VALUE_NUMBERS_TO_STRING);
        this.stdDevXValue.setText(dX);

        // "st_devn_y" must be spelled as in computeStdDev, which dispatches on these exact names.
        // Any other name returns the statistics of an empty list.
        double y = computeStdDev("st_devn_y");
        dY = Numbers.doubleToString(y, DEFAULT_VALUE_NUMBERS_TO_STRING);
        stdDevYValue.setText(dY);

        double z = computeStdDev("st_dev_z");
        dZ = Numbers.doubleToString(z, DEFAULT_VALUE_NUMBERS_TO_STRING);
        stdDevZValue.setText(dZ);

        double xy = computeStdDev("st_dev_xy");
        dXY = Numbers.doubleToString(xy, DEFAULT_VALUE_NUMBERS_TO_STRING);
        stdDevXYValue.setText(dXY);

        double xyz = computeStdDev("st_dev_xyz");
        dXYZ = Numbers.doubleToString(xyz, DEFAULT_VALUE_NUMBERS_TO_STRING);
        stdDevXYZValue.setText(dXYZ);
    }

	/**
	 * Update the enabled states of the control buttons.
	 */
	private void updateButtonStates() {
		// While calibrating, every button is disabled regardless of selection.
		if (this.calibratePositions.isCalibrating()) {
			this.clearButton.setEnabled(false);
			this.removeButton.setEnabled(false);
			this.detectButton.setEnabled(false);
            this.focusButton.setEnabled(false);
            this.measureButton.setEnabled(false);
			this.timeButton.setEnabled(false);
			return;
		}

        this.clearButton.setEnabled(false);
        this.removeButton.setEnabled(false);
        this.detectButton.setEnabled(false);
        this.focusButton.setEnabled(false);
        this.measureButton.setEnabled(false);
        this.timeButton.setEnabled(false);
        // Clear and Remove work on any number of selected rows. Focus, Measure and Time need
        // exactly one, because getSelectedControlPoint returns null for several.
        if (this.pointTable.getSelectedRowCount() > 0) {
            this.clearButton.setEnabled(true);
            this.removeButton.setEnabled(true);
            ControlPoint point = getSelectedControlPoint();

            if (point != null) {
                this.focusButton.setEnabled(true);
                this.measureButton.setEnabled(true);
                this.timeButton.setEnabled(true);
            }
        }
        // Detect depends on the visible rows, so a search that filters out every point disables
        // it.
        if (this.pointTable.getRowCount() > 0) {
            this.detectButton.setEnabled(true);
        }
	}

    /**
     * Focus on the currently selected point.
     *
     * @param selectBoth           True, to bring the panoramic viewer to front.
     * @param selectPanoramicPanel True, to focus also the panoramic viewer.
     */
    private void focusSelectedPoint(boolean selectBoth, boolean selectPanoramicPanel) {
        ControlPoint point = getSelectedControlPoint();
        if (point == null)
            return;
        focusOnPoint(point, selectBoth, selectPanoramicPanel);
    }

    /**
     * Focus the given 3D coordinate
     *
     * @param point                The point to focus on
     * @param selectBoth           True, to bring the panoramic viewer to front.
     * @param selectPanoramicPanel True, to focus also the panoramic viewer.
     *                             选择焦点的点：根据gcp和focusPanorama().
     */
    private void focusOnPoint(ControlPoint point, boolean selectBoth, boolean selectPanoramicPanel) {
        // 3D focus on the control point
        CRSCoordinate pt3d = point.getPosition();
        if (controlCenter.isView3D()) {
            ViewerComponent vc = controlCenter.getViewerComponent();
            // With no view CRS the point is used in the CRS of the control points without
            // transformation.
            String viewCRS = vc.getViewDefinition().getCRS();
            if (viewCRS != null) {
                // Transform point to view crs
                pt3d = pt3d.transformTo(viewCRS);
            }
            Coordinate coord = pt3d.getCoordinate();
            OPoint3D point3d = new OPoint3D(coord.getX(), coord.getY(), coord
                    .getZ(), false);
            ViewProjection vp = controlCenter.getViewerComponent().getDisplayViewProjection();
            OPoint3D dest = OPoint3D.create();
            // If the point cannot be projected to a pixel, for example because it is outside the
            // view, the view angles are left as they are and only a repaint happens.
            boolean success = vp.worldToPixel(point3d, dest);
            if (success) {
                double pan = vp.getPanAt(dest.getX(), dest.getY());
                double tilt = vp.getTiltAt(dest.getX(), dest.getY());
                double fov = vc.getViewer().getViewFOV();
                vc.getViewer().setViewAngles(pan, tilt, fov);
            }
            vc.getComponent().repaint();
        } else {
            // 2D focus on the control point
            I_ViewportComponent vc = controlCenter.getViewportComponent();
            String viewCRS = vc.getViewDefinition().getCRS();
            if (viewCRS != null) {
                // Transform point to view crs
                pt3d = pt3d.transformTo(viewCRS);
            }
            I_Viewport viewport = vc.getViewport();
            ViewDefinition vd = viewport.getViewDefinition();
            Coordinate coord = pt3d.getCoordinate();
            double scale = vd.getScale();
            double rotation = vd.getOrientation();
            // Only the centre moves; the current scale and rotation are reused, so the 2D zoom
            // level is kept.
            vd.setPointSystemArea(coord.getX(), coord.getY(), scale, rotation);
            // The changed view definition is set back on the viewport for the new centre to take
            // effect.
            viewport.setViewDefinition(vd);
            vc.getComponent().repaint();
        }
        // pt3d has already been transformed into the view CRS above, so the panorama receives the
        // point in that CRS.
        if (selectPanoramicPanel) {
            focusPanorama(pt3d, point.getTimestamp(), selectBoth);
        }
    }

    /**
     * Move panoramic viewer to a given position
     *
     * @param pt3d           The coordinate to show in the panoramic viewer.
     * @param time           The timestamp of the point, used if greater than 0.
     * @param selectBoth     When true, the panoramic viewer is brought to front.
     */
    private void focusPanorama(CRSCoordinate pt3d, double time,
                               boolean selectBoth) {
        IPanoramaViewer viewer = this.controlCenter.getPanoramaViewer();
        if (viewer == null) {
            Message.printWarning("GroundControlPoints", "No panorama viewer.");
            return;
        }
        if (selectBoth) {
            viewer.toFront();
        }
        double maxDistance = this.controlCenter.getTrajectoryExtension().getMaximumDistanceGCP();
        Double timeValue = null;
        // A timestamp of 0 or below is passed as null, which means a point without trajectory time
        // is not constrained in time. Example: 0.0 gives null, and 1234.5 is passed as is.
        if (time > 0.0) {
            timeValue = time;
        }
        Message.print("GroundControlPoints", "The GCP-timestamp is : " + timeValue);
        viewer.focusPanoViewerToPosition(pt3d, timeValue, null, maxDistance, false, false, null);
    }

    /**
     * Get the name attribute of the point.
     * If the point name is empty, the id is used, and if that is empty too,
     * the object id.
     *
     * @param model            the model
     * @param pointInfoObj        the point object
     * @return the name attribute
     */
    private static String getPointName(Model model,
                                       SpatialInformationObject pointInfoObj) {
        // Fallback chain: the 'name' attribute, then the 'id' attribute, then the object id.
        // Example: empty name, empty id and object id 42 give "42".
        String name = "";
        int countAttributeSet = model.getDefinition().getAttributeSetCount();
        AttributeSetDefinition attributeSetDef = null;
        AttributeSet at = null;
        if (countAttributeSet > 0) {
            attributeSetDef = model.getDefinition().getAttributeSet(0);
            if (attributeSetDef != null) {
                at = pointInfoObj.getAttributeSetAt(0);
                name = at.getString(pointInfoObj, attributeSetDef, "name", name);
            }
        }
        // The point is not named, so try to use the ID as a name.
        if (countAttributeSet > 0 && name.length() == 0) {
            attributeSetDef = model.getDefinition().getAttributeSet(0);
            if (attributeSetDef != null) {
                name = GroundControlPoints.getId(attributeSetDef, pointInfoObj);
            }
        }
        // The point ID is empty, display the object id instead.
        if (name.length() == 0)
            name = pointInfoObj.getObjectId() + "";
        return name;
    }

    /**
     * Get the ID attribute of the point or an empty string if not found.
     *
     * @param attributeSetDef the attribute set definition
     * @param pointInfoObj    the point object
     * @return the id attribute
     */
    public static String getId(AttributeSetDefinition attributeSetDef,
                               SpatialInformationObject pointInfoObj) {
        AttributeSet at = pointInfoObj.getAttributeSetAt(0);
        // Returns "" when the object has no 'id' value. Unlike getId(Model, ...), there is no
        // object-id fallback.
        return at.getString(pointInfoObj, attributeSetDef, "id", "");
    }

    /**
     * Get the ID attribute of the point or the object id if not found.
     *
     * @param model           the model
     * @param pointInfoObj    the point object
     * @return the id attribute
     */
    protected static String getId(Model model, SpatialInformationObject pointInfoObj) {
        String id = "";
        int countAttributeSet = model.getDefinition().getAttributeSetCount();
        AttributeSetDefinition attributeSetDef = null;
        if (countAttributeSet > 0) {
            // get the 'attribute set definition' for the  'pointInfoObj'.
            attributeSetDef = model.getDefinition().getAttributeSet(0);
            if (attributeSetDef != null) {
                id = getId(attributeSetDef, pointInfoObj);
            }
        }
        // The point ID is empty, display the object id instead.
        if (id.length() == 0)
            id = pointInfoObj.getObjectId() + "";
        return id;
    }

    /**
     * Check if the spatial information object is a trajectory point.
     *
     * @param model           the model
     * @param pointInfoObj    the spatial information object
     * @return the   'trajectory' attribute
     */
    private static boolean isTrajectoryPoint(Model model, SpatialInformationObject pointInfoObj) {
        boolean hasPoint = false;
        int countAttributeSet = model.getDefinition().getAttributeSetCount();
        AttributeSetDefinition attributeSetDef = null;
        AttributeSet at = null;
        if (countAttributeSet > 0) {
            attributeSetDef = model.getDefinition().getAttributeSet(0);
            if (attributeSetDef != null) {
                at = pointInfoObj.getAttributeSetAt(0);
                // Without an attribute set, or without a 'trajectory' value, the point is not a
                // trajectory point.
                hasPoint = at.getBoolean(pointInfoObj, attributeSetDef, "trajectory", hasPoint);
            }
        }
        return hasPoint;
    }

    /**
     * Get the 'timestamp' attribute of the point.
     *
     * @param model           the model
     * @param pointInfoObj    the spatial information object
     * @return the 'timestamp' attribute
     */
    private static double getTimestamp2(Model model, SpatialInformationObject pointInfoObj) {
        double timestamp = 0;
        int countAttributeSet = model.getDefinition().getAttributeSetCount();
        AttributeSetDefinition attributeSetDef = null;
        AttributeSet at = null;
        if (countAttributeSet > 0) {
            attributeSetDef = model.getDefinition().getAttributeSet(0);
            if (attributeSetDef != null) {
                at = pointInfoObj.getAttributeSetAt(0);
                // Without an attribute set, or without a 'timestamp' value, the timestamp is 0.
                timestamp = at.getFloat8(pointInfoObj, attributeSetDef, "timestamp", timestamp);
            }
        }
        return timestamp;
    }

    /**
     * Test if the given string represents a numeric value
     *
     * @param string the string to test
     * @return True, if the string represents a number.
     */
    private static boolean isNumeric(String string) {
        try {
            // Double.parseDouble ignores leading and trailing whitespace and also accepts "NaN",
            // "Infinity", exponents such as "1e3" and suffixes such as "2d". A null string throws
            // NullPointerException, which is caught here and reported as not numeric.
            Double.parseDouble(string);
        } catch (Exception end) {
            return false;
        }
        return true;
    }

    /**
     * Get the 'deviation' attribute of the control point
     *
     * @param model the model
     * @param pointInfoObj the point
     * @return the deviation attribute, or null if it is not numeric
     */
    private static String getDeviation(Model model,
                                       SpatialInformationObject pointInfoObj) {
        String deviation = null;
        int countAttributeSet = model.getDefinition().getAttributeSetCount();
        AttributeSetDefinition attributeSetDef = null;
        AttributeSet at = null;
        if (countAttributeSet > 0) {
            attributeSetDef = model.getDefinition().getAttributeSet(0);
            if (attributeSetDef != null) {
                at = pointInfoObj.getAttributeSetAt(0);
                // A 'deviation' value that does not parse as a number is treated as absent.
                deviation = at.getString(pointInfoObj, attributeSetDef,"deviation", null);
                if (deviation != null) {
                    boolean isNumber = isNumeric(deviation);
                    if (!isNumber)
                        deviation = null;
                }
            }
        }
        return deviation;
    }

    /**
     * Get a quality attribute of the control point.
     *
     * @param model the model
     * @param pointInfoObj the point
     * @return a quality value, or null if it is not numeric
     */
    private static String getQuality(Model model,
                                     SpatialInformationObject pointInfoObj) {
        String quality = null;
        int countAttributeSet = model.getDefinition().getAttributeSetCount();
        AttributeSetDefinition attributeSetDef = null;
        AttributeSet at = null;
        if (countAttributeSet > 0) {
            attributeSetDef = model.getDefinition().getAttributeSet(0);
            if (attributeSetDef != null) {
                at = pointInfoObj.getAttributeSetAt(0);
                // A 'quality' value that does not parse as a number is treated as absent.
                quality = at.getString(pointInfoObj, attributeSetDef, "quality", null);
                if (quality != null) {
                    boolean isNumber = isNumeric(quality);
                    if (!isNumber)
                        quality = null;
                }
            }
        }
        return quality;
    }

    /**
     * Check if the point has all three "measured_" attributes.
     */
    private static boolean hasMeasuredPosition(Model model,
                                               SpatialInformationObject pointInfoObj) {
        String gcp_x = null;
        String gcp_y = null;
        String gcp_z = null;
        int countAttributeSet = model.getDefinition().getAttributeSetCount();
        AttributeSetDefinition attributeSetDef = null;
        AttributeSet at = null;
        if (countAttributeSet > 0) {
            attributeSetDef = model.getDefinition().getAttributeSet(0);
            if (attributeSetDef != null) {
                at = pointInfoObj.getAttributeSetAt(0);
                gcp_x = at.getString(pointInfoObj, attributeSetDef, "measured_x", null);
                gcp_y = at.getString(pointInfoObj, attributeSetDef, "measured_y", null);
                gcp_z = at.getString(pointInfoObj, attributeSetDef, "measured_z", null);
                // Only presence is checked. An empty string counts as present, and the value
                // checks happen later in getMeasuredValue and the zero test of the callers.
                if (gcp_x != null && gcp_y != null && gcp_z != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * Get one of the "measured_" values in the point. These values are
     * retrieved as String and converted to a double.
     *
     * @param name The name of the value, e.g. measured_x, measured_y or
     *             measured_z
     * @return The value or 0 if the parameter is not found.
     */
    private static double getMeasuredValue(Model model,
                                           SpatialInformationObject pointInfoObj, String name) {
        String value = null;
        int countAttributeSet = model.getDefinition().getAttributeSetCount();
        AttributeSetDefinition attributeSetDef = null;
        AttributeSet at = null;
        if (countAttributeSet > 0) {
            attributeSetDef = model.getDefinition().getAttributeSet(0);
            if (attributeSetDef != null) {
                at = pointInfoObj.getAttributeSetAt(0);
                value = at.getString(pointInfoObj, attributeSetDef, name, null);
            }
        }
        // 0 means absent, which is why callers treat a zero component as no measurement.
        if (value == null)
            return 0;
        return Numbers.getDouble(value, 0);
    }

    /**
     * Check if the attribute set definition contains an attribute with a given name.
     *
     * @param model         the model
     * @param attributeSetDef the attribute set definition object
     * @param attributeName The name of the attribute
     * @return True, if the attribute exists, false otherwise.
     */
    private static boolean hasAttribute(Model model,
                                        AttributeSetDefinition attributeSetDef, String attributeName) {
        boolean hasAttribute = false;
        int countAttributeSet = model.getDefinition().getAttributeSetCount();
        if (countAttributeSet > 0) {
            // The model is only used to check that an attribute set exists. The lookup itself goes
            // to attributeSetDef.
            AttributeDefinition ad = attributeSetDef.find(attributeName);//the column name: name, id, deviation...
            if (ad != null) {
                hasAttribute = true;
            }
        }
        return hasAttribute;
    }

	/**
	 * Set an attribute into a point, if the model has an attribute set.
	 *
	 * @param model
	 *            : The model
	 * @param attributeSetDef
	 *            : The attribute set definition object
	 * @param pointInfoObj
	 *            : The object where to set the attribute
	 * @param name
	 *            : the name of the attribute, e.g. deviation, measured_x or
	 *            quality
	 * @param value
	 *            : The value.
	 */
	private static void setAttributeValue(Model model,
			AttributeSetDefinition attributeSetDef,
			SpatialInformationObject pointInfoObj, String name, Object value) {
		int countAttributeSet = model.getDefinition().getAttributeSetCount();
		if (countAttributeSet > 0) {
			// indexOf gives a negative index when the attribute is missing. The save methods
			// therefore check hasAttribute before calling this.
			int index = attributeSetDef.indexOf(name);
			AttributeSet as = pointInfoObj.getAttributeSetAt(0);
			as.setObject(attributeSetDef, index, value);
		}
	}

    /**
     * Reload the points from the model without their measurements.
     * This method starts if the user pressed the 'Clear All' button.
     */
    private void reloadPoints() {
		try {
			// Rebuilds the lists from the in-memory model, not from the file. Only name, id,
			// trajectory flag, timestamp and position are read, so measured positions, deviations
			// and qualities are all dropped.
			this.displayedPoints.clear();
			this.allPoints.clear();
			refreshTableModel();
			this.searchField.setText("");
			// do nothing, if no file is available to display
			if (this.gcpFileName == null)
				return;
			if (this.model == null) {
				Message.printError("GroundControlPoints", "Point file '"
						+ this.gcpFileName + "' has no point-model");
				return;
			}
			if (this.crs == null) {
				Message.printError("GroundControlPoints", "Point file '"
						+ this.gcpFileName + "' has no CRS");
				return;
			}
			if (this.model.getDefinition().getSpatialObjectType() != 1) {
				Message.printError("GroundControlPoints", "File '"
						+ this.gcpFileName + "' does not have points");
				return;
			}
			for (int i = 0; i < this.model.getObjectCount(); i++) {
				SpatialInformationObject pointInfoObj = this.model.getObject(i);
				// set a name if no exists one.
				String name = GroundControlPoints.getPointName(this.model,
						pointInfoObj);
				// set a id if no exists one.
				String id = GroundControlPoints.getId(this.model, pointInfoObj);
				// check if the objectPoint is a trajectory point
				boolean hasPoint = isTrajectoryPoint(this.model, pointInfoObj);
				// get the timestamp value if it exists.
				double timestamp = getTimestamp2(this.model, pointInfoObj);
				SpatialPoint pointInfo = (SpatialPoint) pointInfoObj
						.getSpatialObject();
				Coordinate coordinate = pointInfo.getCoordinate(0);
				Coord3dDouble pointPosition = Coord3dDouble
						.fromCoordinate(coordinate);
				CRSCoordinate point3D = new CRSCoordinate(this.crs,
						pointPosition);
				ControlPoint controlPoint = new ControlPoint(
						pointInfoObj.getObjectId(), name, id, hasPoint,
						timestamp, point3D);
				this.displayedPoints.add(controlPoint);
				this.allPoints.add(controlPoint);
			}
			Collections.sort(this.displayedPoints, this);
			Collections.sort(this.allPoints, this);
			refreshTableModel();
			updateLabels();
			getMeasureManager().stop();
			this.mainPanel.repaint();
			repaintOverlay();
			// All points are reported as changed, because every measurement has been cleared.
			this.controlCenter.changingControlPoints(this.allPoints);
			this.controlCenter.refreshControlCenterAdjustment(false);
			setComponents();
		} catch (Exception ex) {
			Message.printError("GroundControlPoints", ex,
					"Error while refreshing the table");
		}
	}

	/**
	 * Remove the measurements (red flagged) for the selected points in the
	 * table.
	 */
	private void clearSelectedMeasurements() {
		try {
			ArrayList<ControlPoint> updateList = new ArrayList<ControlPoint>();
			int[] selectedRows = this.pointTable.getSelectedRows();
			for (int i = 0; i < selectedRows.length; i++) {
				int selectedRow = selectedRows[i];
				// convert the view row index to the model index, the display may be sorted.
				int dataIndex = this.pointTable.convertRowIndexToModel(selectedRow);
				if (dataIndex < 0)
					continue;
				ControlPoint cp = getPointList().get(dataIndex);
				if (cp == null)
					continue;
				cp.setMeasuredPosition(null);
				cp.setQuality(null);
				// Each cleared row is refreshed on its own, without a full table reload.
				refreshRowCell(dataIndex, 1);
				updateList.add(cp);
			}
			updateLabels();
			getMeasureManager().stop();
			this.mainPanel.repaint();
			repaintOverlay();
			// Only the points whose measurements were cleared are reported.
			this.controlCenter.changingControlPoints(updateList);
			this.controlCenter.refreshControlCenterAdjustment(false);
			setComponents();
		} catch (Exception ex) {
			Message.printError("GroundControlPoints", ex, "Error while clearing selected GCP");
		}
	}

	/**
	 * Remove the selected control points from the point table and from the model.
	 */
	private void removeSelectedPoints() {
		try {
			// can not remove points, if there is no file, model, crs or points.
			if (this.gcpFileName == null)
				return;
			if (this.model == null) {
				Message.printError("GroundControlPoints", "Point file '"
						+ this.gcpFileName + "' has no point-model");
				return;
			}
			if (this.crs == null) {
				Message.printError("GroundControlPoints", "Point file '"
						+ this.gcpFileName + "' has no CRS");
				return;
			}
			if (this.model.getDefinition().getSpatialObjectType() != 1) {
				Message.printError("GroundControlPoints", "File '"
						+ this.gcpFileName + "' does not have points");
				return;
			}
			
			// points are added as removed, only if the point has been removed from the model.
			ArrayList<ControlPoint> removedPoints = new ArrayList<ControlPoint>();
			int[] selectedRows = this.pointTable.getSelectedRows();
			for (int i = 0; i < selectedRows.length; i++) {//all rows selected
				int selectedRow = selectedRows[i];//next target row.
				int dataIndex = this.pointTable.convertRowIndexToModel(selectedRow);
				if (dataIndex < 0)
					continue;
				ControlPoint point1 = getPointList().get(dataIndex);
				if (point1 == null)
					continue;
				// find the user selected object in the model
				String id = point1.getId();
				for (int j = 0; j < this.model.getObjectCount(); j++) {
					SpatialInformationObject pointInfoObj2 = this.model.getObject(j);
					String id2 = getId(this.model, pointInfoObj2);
					if (id.equals(id2)) {
						// remove point from model
						this.model.removeObject(pointInfoObj2);
						removedPoints.add(point1);
						break;
					}
				}
			}
			// remove the point from table and allPoints list.
			for (int i = 0; i < removedPoints.size(); i++) {
				ControlPoint point1 = removedPoints.get(i);
				// Removal from both lists works on the same instances taken from displayedPoints.
				// allPoints holds these same objects because refreshTable and the loaders add one
				// instance to both lists.
				this.displayedPoints.remove(point1);
				this.allPoints.remove(point1);
			}
			// Removal keeps the order, so this sort only reasserts the name order.
			Collections.sort(this.displayedPoints, this);
			Collections.sort(this.allPoints, this);
			refreshTableModel();
			updateLabels();
			getMeasureManager().stop();
			this.mainPanel.repaint();
			repaintOverlay(); // repaint the overlay if some points are removed from the GCP-model.
			// inform controlCenter-Adjustment about changing control-points.
			this.controlCenter.removingControlPoints(removedPoints);
			this.controlCenter.refreshControlCenterAdjustment(false);
			setComponents();
			enabledComponents();
		} catch (Exception ex) {
			Message.printError("GroundControlPoints", ex, "Error while removing selected GCP");
		}
	}

    /**
     * Find a DetectedFeature with a given object id in the list of detected features.
     *
     * @param featureList The list of detected features.
     * @param objectId    The object id of the feature to return.
     * @return The Detected feature or null if not found.
     */
    private static DetectedFeature findDetectedFeature(
            List<DetectedFeature> featureList, long objectId) {
        DetectedFeature feature = null;
        SpatialInformationObject sio = null;
        for (int i = 0; i < featureList.size(); i++) {
            feature = featureList.get(i);
            sio = feature.getObject();
            if (sio.getObjectId() == objectId) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Set the components on the dialog after the automatic detection is ready.
     * Set the measured positions and qualities of the detected points.
     *
     * @param featureList List of found locations with their quality.
     */
    public void setComponentsAfterAutoDetection(List<DetectedFeature> featureList) {
        // An empty or null result changes nothing; the error is only logged.
        if (featureList == null || featureList.size() == 0) {
            Message.printError("GroundControlPoints", "No features detected!");
            return;
        }
        Message.print("GroundControlPoints", "Number of detected features : " + featureList.size());

        this.searchField.setText("");
        // The filter is reset so that every point is in the table. The loop below walks table
        // rows, so filtered-out points would otherwise receive no detection result.
        refreshTable("");//reset the tableModel, keep the same calibratePoints.

        ArrayList<ControlPoint> changedPointList = new ArrayList<ControlPoint>();
        // loop through displayed points list.
        for (int i = 0; i < this.pointTable.getRowCount(); i++) {

            int dataIndex = this.pointTable.convertRowIndexToModel(i);
            if (dataIndex < 0)
                continue;
            ControlPoint controlPoint = getPointList().get(dataIndex);
            if (controlPoint == null)
                continue;
            // clear the existed quality value for this controlPoint.
            // the detected feature will fill it later.
            controlPoint.setQuality(null);
            // Features are matched by the model object id of the point, not by its 'id' attribute.
            // Example: object id 12 matches only the feature whose object has id 12.
            DetectedFeature selectedFeature = findDetectedFeature(
                    featureList, controlPoint.getObjectId());
            if (selectedFeature == null) {
                Message.printWarning("GroundControlPoints", "No detected feature found for name : " + controlPoint.getName());
                // do not change calculated controlPoint
                continue;
            }
            double calculatedQuality = selectedFeature.getQuality();
            Message.print("GroundControlPoints", "Quality '" + calculatedQuality + "' for object-id : " + controlPoint.getObjectId());
            controlPoint.setCalculatedQuality(calculatedQuality);
            SpatialPoint point = (SpatialPoint) selectedFeature.getObject().getSpatialObject();
            Coordinate c = point.getCoordinate(0);
            // The measured position keeps the CRS reported by the feature, which may differ from
            // this.crs. Export and save transform it with transformTo.
            CRSCoordinate cc = new CRSCoordinate(selectedFeature.getObjectCRS(), c);
            controlPoint.setMeasuredPosition(cc);

            // refresh the table row of controlPoint, to show the measurements for the data-index.
            refreshRowCell(dataIndex, 1);
            changedPointList.add(controlPoint);
        }
        updateLabels();
        getMeasureManager().stop();
        this.mainPanel.repaint();
        repaintOverlay();
        // inform controlCenter-Adjustment about changing control-points.
        this.controlCenter.changingControlPoints(changedPointList);
        this.controlCenter.refreshControlCenterAdjustment(false);
        setComponents();
    }

    /**
     * Start the automated detection for all points in the table.
     *
     * @param markWidth                Expected width of the markers.
     * @param markHeight               Expected height of the markers.
     * @param neighborhood             Search radius
     * @param minReflectivity          Minimum reflectivity expected
     * @param refNumbersPointsInside   To filter out noise or too small field.
     * @param progressMonitor          the progress monitor (if available)
     */
    protected void startAutoDetection(Double markWidth, Double markHeight,
                                      Double neighborhood, Integer minReflectivity,
                                      Integer refNumbersPointsInside,
                                      ProgressMonitor progressMonitor) {
        try {
            Message.print("GroundControlPoints", "- Start auto detection with calibrate positions -");
            // Detection needs both the point-cloud file of the adjustment and the GCP run file.
            // Either one missing stops before calibration starts.
            String pcFileName = this.getTrajectoryExtension().getControlCenterAdjustment().getPointCloudFile();
            if (pcFileName == null){
                Message.printError("GroundControlPoints", "No Point Cloud path!");
                return;
            }
            Message.print("GroundControlPoints", "Point Cloud path : " + pcFileName);
            String gcpFileName = this.controlCenter.getGCPRunFileName();
            if (gcpFileName == null){
                Message.printError("GroundControlPoints", "No Calibration Points path!");
                return;
            }
            Message.print("GroundControlPoints", "Calibration Points path : " + gcpFileName);
            Message.print("GroundControlPoints", "Mark width : " + markWidth);
            Message.print("GroundControlPoints", "Mark height : " + markHeight);
            Message.print("GroundControlPoints", "Neighborhood : " + neighborhood);
            Message.print("GroundControlPoints", "Reflectivity threshold : " + minReflectivity);
            Message.print("GroundControlPoints", "Reference number points inside : " + refNumbersPointsInside);
            this.calibratePositions.setParameters(pcFileName, gcpFileName, markWidth, markHeight, neighborhood,
                    minReflectivity, refNumbersPointsInside, progressMonitor);
            // locate all points in the point-cloud
            this.calibratePositions.startCalibrate();
            Message.print("GroundControlPoints","- Auto detection is started -");
        } catch (Exception ex) {
            Message.printError("GroundControlPoints", ex, "Error while starting auto detection.");
        }
    }

    /**
     * Set the visibility of the autoDetect-dialog to false.
     */
    public void setAutoDetectionWindowInvisible(){
        // The dialog is hidden only when calibration has finished, so a running detection keeps it
        // visible.
        if(this.autoDetectDialog != null &&
            this.autoDetectDialog.isVisible() &&
            !calibratePositions.isCalibrating()){
            this.autoDetectDialog.setVisible(false);
        }
    }

    @Override
    public void measuredPoint(MeasureManager sender,
                              ViewerMeasurement measurement) {
        // nothing has to be done here.
    }

    /**
     * Save the automatically calculated timestamp for the selected point and
     * clear its measurement.
     *
     * @param timestamp the calculated timestamp
     */
    public void saveTimestampAutoCalculate(double timestamp) {
        ControlPoint point = getSelectedControlPoint();
        if (point == null)
            return;
        // A new timestamp also clears the measured position and quality of the point.
        point.setTimestamp(timestamp);
        point.setTrajectoryPoint(true);
        point.setMeasuredPosition(null);
        point.setQuality(null);
        // update the allPoints.
        String selectedPoint = point.getId();
        // allPoints normally holds the same instance as the selection, so this loop usually writes
        // onto the same object again.
        for (int i = 0; i < this.allPoints.size(); i++) {
            ControlPoint currentPoint = this.allPoints.get(i);
            if (selectedPoint.equals(currentPoint.getId())) {
                currentPoint.setTimestamp(point.getTimestamp());
                currentPoint.setTrajectoryPoint(true);
                currentPoint.setMeasuredPosition(null);
                currentPoint.setQuality(null);
                break;
            }
        }
        refreshRowCell(getSelectedRowModelIndex(), 1);
        updateLabels();
        repaintOverlay();
        ArrayList<ControlPoint> changedPoints = new ArrayList<ControlPoint>();
        changedPoints.add(point);
        this.controlCenter.changingControlPoints(changedPoints);
        this.controlCenter.refreshControlCenterAdjustment(false);
        setComponents();
        this.pointTable.repaint();
    }

    @Override
    public void measuredPositions(MeasureManager sender) {
        if (!this.awaitingMeasure)
            return;
        MeasureObject mObject = getMeasureManager().getMeasurePosition();
        if (mObject == null)
            return;
        ControlPoint point = getSelectedControlPoint();
        if (point == null)
            return;

        // The flag is cleared only once a measure object and a single selected point exist. If the
        // selection was lost or widened to several rows, the flag stays set and the next
        // measurement is applied to whatever single point is then selected.
        this.awaitingMeasure = false;

        // Set the measured position for this point
        point.setMeasuredPosition(mObject.getCRSCoordinate());
        point.setQuality(null);
        // update the allPoints.
        ControlPoint changedPoint = point;
        GroundControlPoints controlPoints = this;
        String selectedPoint = changedPoint.getId();
        for (int i = 0; i < controlPoints.allPoints.size(); i++) {
            ControlPoint currentPoint = controlPoints.allPoints.get(i);
            if (selectedPoint.equals(currentPoint.getId())) {
                // set new parameters for the current point.
                currentPoint.setMeasuredPosition(changedPoint.getMeasuredPosition().copy());
                currentPoint.setQuality(null);
                break;
            }
        }

        // update the display
        int modelIndex = getSelectedRowModelIndex();
        refreshRowCell(modelIndex, 1);
        updateLabels();
        // The measure function ends after one point, so each measurement needs a new Measure
        // action.
        getMeasureManager().stopMeasureFunction();
        repaintOverlay();

        // inform ControlCenter-Adjustment about measured control points.
        ArrayList<ControlPoint> changedPoints = new ArrayList<ControlPoint>();
        changedPoints.add(point);
        this.controlCenter.changingControlPoints(changedPoints);
        this.controlCenter.refreshControlCenterAdjustment(false);
        setComponents();
    }

    @Override
    public void replaceMeasure(MeasureManager sender) {
    }

    @Override
    public void stoppedMeasure(MeasureManager sender) {
           // nothing has to be done here.
	}

    @Override
    public void deactivatingMeasureFunction(MeasureManager measureManager) {
    }

    @Override
    public void measuredObject(MeasureManager sender) {
        // nothing has to be done here.
    }

    @Override
    public void startedMeasure(MeasureManager sender) {
    }

    @Override
    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager sender) {
        return true;
    }

    /**
     * Compute the standard deviation of one deviation component over all points.
     *
     * @param col the name of the standard deviation column
     * @return the standard deviation, 0 if there are no points.
     */
    private double computeStdDev(String col) {
        if (this.allPoints.size() == 0)
            return 0;
        ArrayList<Double> dList = new ArrayList<Double>();
        for (int i = 0; i < this.allPoints.size(); i++) {
            ControlPoint point = this.allPoints.get(i);
            if (col.equals("st_dev_x")) {
                String dX = point.getD_X();
                if (dX != null) {
                    double d = Double.parseDouble(dX);
                    dList.add(d);
                }
            } else if (col.equals("st_devn_y")) {
                String dY = point.getD_Y();
                if (dY != null) {
                    double d = Double.parseDouble(dY);
                    dList.add(d);
                }
            } else if (col.equals("st_dev_z")) {
                String dZ = point.getD_Z();
                if (dZ != null) {
                    double d = Double.parseDouble(dZ);
                    dList.add(d);
                }
            } else if (col.equals("st_dev_xy")) {
                String dXY = point.getD_XY();
                if (dXY != null) {
                    double d = Double.parseDouble(dXY);
                    dList.add(d);
                }
            } else if (col.equals("st_dev_xyz")) {
                String dXYZ = point.getD_XYZ();
                if (dXYZ != null) {
                    double d = Double.parseDouble(dXYZ);
                    dList.add(d);
                }
            }

        }
        // If no point has a value for this component, the array is empty. Statistics then divides
        // 0.0 by a size of 0, which gives NaN rather than 0. Only an empty allPoints list returns
        // 0 above.
        Double[] doubleArray = dList.toArray(new Double[0]);
        Statistics stats = new Statistics(doubleArray);
        double stdDev = stats.standardDeviation();
        return stdDev;
    }

    /**
     * Table model for the points table
     */
    private final class PointTableModel extends AbstractTableModel {

        private GroundControlPoints owner;

        /**
         * Create the pointsTableModel.
         */
        private PointTableModel() {
            this.owner = GroundControlPoints.this;
        }

        @Override
        public int getRowCount() {
            // Rows are displayedPoints, the search-filtered view of allPoints.
            return this.owner.displayedPoints.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {
            if (col == 0){
                return Settings.getLanguage("trajectory.table.model.name", "Name" );
            }
            else if (col == 1) {
                return Settings.getLanguage("trajectory.table.model.deviation", "Deviation" );
            }
            // return a default column name for additional columns.
            return col + "";
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ControlPoint point = this.owner.displayedPoints.get(rowIndex);
            String value = DEFAULT_VALUE_EXPORT;
            if (columnIndex == 0) {
                // Column 0, headed "Name", shows the point id. Columns beyond 1 show "".
                value = point.getId();
            }
            if (columnIndex == 1) {
                value = point.getDeviation2();
            }
            return value;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }

    }

    /**
     * Class to calculate the variance and standard deviation.
     */
    static final class Statistics {

        private Double[] data;
        private double size;

        public Statistics(Double[] data) {
            this.data = data;
            size = data.length;
        }

        private double variance() {
            double sum = 0.0;
            for (double a : data)
                sum += a;
            // Population statistics. Example: data {1, 3} gives mean 2, squared differences 1 + 1
            // = 2, variance 2 / 2 = 1 and standard deviation 1. With an empty array, mean and
            // variance are 0.0 / 0.0, which is NaN.
            double mean = sum / size;

            double sumDiffsSquared = 0.0;
            for (double a : data) {
                double diff = mean - a;
                sumDiffsSquared += diff * diff;
            }
            // Division by size, not size - 1, gives the population deviation.
            return sumDiffsSquared / size;// this by "size" not "size-1"
        }

        final double standardDeviation() {
            return Math.sqrt(variance());
        }

    }

    // ======================================== Callbacks of the buttons, menu items, ToolActions.
    @Override
    public void actionPerformed(ToolAction action) {
        // ----------------------------------------------------------- export as
        if (action == this.exportAction) {
            try {
                if (this.allPoints.size() == 0) {
                    String title = Settings.getLanguage("trajectory.export.dialog.title", "Export");
                    String message = Settings.getLanguage("trajectory.export.dialog.message", "No export data found.");
                    MessageDialog.showWarningDialog(getComponent(),message,title);
                    return;
                }
                String exportFile = null;
                if (this.filePath != null) {
                    File file = new File(this.filePath);
                    if (file.exists()) {
                        String trajectoryTxt = Settings.getLanguage("trajectory.export.file.name", "export.txt");
                        // The default export name is placed in the directory of the last used
                        // file, and only if that file still exists.
                        exportFile = file.getParentFile().getPath() + "/" + trajectoryTxt;
                    }
                }
                String[] extensions = new String[]{"txt", "shp", "ovf"};
                String[] descriptions = new String[]{"Ascii Text format", "ESRI Shape format", "Orbit Vector File"};
                String pathName = FileSelection.selectWriteFile("Open", this.mainPanel, exportFile, extensions, descriptions);
                if (pathName != null) {
                    this.filePath = pathName;
                    // Only the exact lower-case endings ".txt", ".shp" and ".ovf" are handled. Any
                    // other name writes nothing, but still becomes filePath.
                    if (pathName.endsWith(".txt")) {
                        StringBuffer buf = exportAsText();
                        BufferedWriter bufw = new BufferedWriter(new FileWriter(pathName));
                        bufw.write(buf.toString());
                        bufw.close();
                    } else if (pathName.endsWith(".shp") || pathName.endsWith(".ovf")) {

                        Model model = createExportModel();
                        if (model != null) {
                            I_OrbitClient client = OrbitClientFactory.create();
                            client.open();
                            File file = new File(pathName);
                            I_DataSet outputDataSet = client.openDataSet(file.getPath());
                            DataSetDescription ds = new DataSetDescription(pathName);
                            ds.setUserName(Settings.getLanguage("trajectory.export.dataset.username","Ground Contol Points"));
                            if (this.crs != null)
                                ds.setCRS(this.crs);
                            outputDataSet.setDataSetDescription(ds);
                            outputDataSet.setModels(new Model[]{model});
                            outputDataSet.save();
                            outputDataSet.close();
                            client.close();
                            // A resource descriptor with the same base name and extension "ord" is
                            // written next to the exported file.
                            String ordFile = Files.replaceExtension(pathName,"ord");
                            ModelDefinition[] modelDefinitions = new ModelDefinition[]{model.getDefinition()};
                            ResourceDescriptor.writeFile(ordFile, ds, modelDefinitions);

                            // export the olg interpretation file if it exists
                            String sysFileName = "<SYSTEMPATH>/ext/trajectory/resource/gcp.olg";
                            String name = Settings.replaceMetaMappings(sysFileName);
                            File olgInputFile = new File(name);
                            // The interpretation file is copied next to the export only if it
                            // exists under the system path.
                            if (olgInputFile.exists()) {
                                String olgFile2 = Files.replaceExtension(pathName, "olg");
                                File olgOutputFile = new File(olgFile2);
                                Files.copyFile(olgInputFile, olgOutputFile, null);
                            }
                        }
                    }// end if ( shp || ovf )
                }// end --> name != null
            } catch (Exception ex) {
                Message.printError("GroundControlPoints", ex, "Error while exporting point file");
            }
        }//end --> export as

        // ---------------------------------------------------- copy to clip board
        if (action == this.copyAction) {
            try {
                if (this.allPoints.size() == 0) {
                    String title = Settings.getLanguage("trajectory.copy.to.clipboard.dialog.title", "Copy to clipboard");
                    String message = Settings.getLanguage("trajectory.copy.to.clipboard.dialog.message", "No data found for copy to clipboard.");
                    MessageDialog.showWarningDialog(getComponent(),message,title);
                    return;
                }
                StringBuffer buf = exportAsText();
                ClipboardUtil.setString(buf.toString());
            } catch (Exception ex) {
                Message.printError("GroundControlPoints", ex, "Error while exporting point file");
            }
        }
        // ---------------------------------------------------- start measure action.
        if (action == this.measureAction) {
            startMeasure();
            setAutoCalculate(false);
        }
        // ------------------------------------------- start auto calculate action.
        if (action == this.timeAction) {
            setAutoCalculate(true);
        }
        // ---------------------------------------------------- focus on the point.
        if (action == this.focusAction) {
            focusSelectedPoint(true, true);
            setAutoCalculate(false);
        }
        // ------------------------------------------- clear the selected measurements.
        if (action == this.clearAction) {
            clearSelectedMeasurements();
        }
        // ------------------------------------------- remove the selected GPC.
        if (action == this.removeAction) {
            removeSelectedPoints();
        }// end for remove
        // ----------- reload the GCP's without measurements.
        if (action == this.clearAllAction) {
            reloadPoints();
        }
        // ------------------------------------------- auto detect action.
        if (action == this.detectAction) {
            try {
                // The dialog is built once and reused, so the field values entered earlier remain
                // on later openings.
                if (this.autoDetectDialog == null) {
                    Message.print("GroundControlPoints", "Make Detection Window");
                    String title = Settings.getLanguage("trajectory.panel.dialog.detect", "Auto Detect" );
                    this.autoDetectDialog = OrbitComponents.createDialog(
                            MessageDialog.getDefaultFrame(), title,
                            false);
                    // Final copies for use inside the anonymous listeners below.
                    final JDialog dialog = this.autoDetectDialog;
                    final GroundControlPoints controlPoints2 = this;

                    // Add components to the dialog
                    JLabel label = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.dialog.text","Set the options and start automated detection") + " : ");
                    label.setBorder(new EmptyBorder(5, 5, 5, 5));
                    JLabel markWidthLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.dialog.text1","Mark Width") + " : ");
                    JLabel markHeightLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.dialog.text2","Mark Length") + " : ");
                    JLabel neighborhoodLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.dialog.text3","Neighborhood") + " : ");
                    JLabel signalLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.dialog.text4","Min. Reflectivity") + " : ");
                    JLabel refPointsLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.dialog.text5","Ref. Number Points Inside") + " : ");
                    final ONumericTextField markWidthField = OrbitComponents.createNumericTextField(0.5, 6, 5);
                    final ONumericTextField markHeightField = OrbitComponents.createNumericTextField(1.0, 6, 5);
                    final ONumericTextField neighborhoodField = OrbitComponents.createNumericTextField(1.0, 6, 5);
                    final ONumericTextField reflectivityField = OrbitComponents.createNumericTextField(20000.0, 3, 5);
                    final ONumericTextField refNumberPointsField = OrbitComponents.createNumericTextField(200.0, 3, 5);
                    JPanel detailsPanel = OrbitComponents.createPanel(new TableLayout(2));
                    detailsPanel.add(markWidthLabel);
                    detailsPanel.add(markWidthField);
                    detailsPanel.add(markHeightLabel);
                    detailsPanel.add(markHeightField);
                    detailsPanel.add(neighborhoodLabel);
                    detailsPanel.add(neighborhoodField);
                    detailsPanel.add(signalLabel);
                    detailsPanel.add(reflectivityField);
                    detailsPanel.add(refPointsLabel);
                    detailsPanel.add(refNumberPointsField);
                    JPanel detailsSideBarPanel = OrbitLookAndFeel.createSideBarPanel();
                    detailsSideBarPanel.add(detailsPanel, VerticalLayout.place(0, true, false));
                    // progress bar of the detection task
                    final ToolProgressBar progressBar = new ToolProgressBar();
                    JButton runButton = OrbitComponents.createButton(Settings.getLanguage("trajectory.panel.dialog.button.start","Start"));
                    runButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ev) {
                            // Field values are read when Start is pressed, not when the dialog is
                            // built.
                            Double markWidth = markWidthField.getValue();
                            Double markHeight = markHeightField.getValue();
                            Double neighborhood = neighborhoodField.getValue();
                            Integer refPoints = refNumberPointsField.getIntegerValue();
                            Integer reflectivity = reflectivityField.getIntegerValue();
                            controlPoints2.startAutoDetection(markWidth, markHeight, neighborhood, reflectivity, refPoints, progressBar.getMonitor());
                        }
                    });// end of 'run' button.

                    JButton cancelButton = OrbitComponents.createButton(Settings.getLanguage("trajectory.panel.dialog.button.cancel","Cancel"));
                    cancelButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ev) {
                            // Cancel stops the progress bar's task and hides the dialog. The
                            // dialog is kept for reuse.
                            progressBar.cancel();
                            dialog.setVisible(false);
                        }
                    });// end of 'cancel' button.
                    JPanel progressPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER,2,2));
                    progressPanel.add(runButton);
                    progressPanel.add(cancelButton);
                    JPanel panel2 = OrbitComponents.createPanel(new BorderLayout());
                    panel2.add(progressPanel,BorderLayout.NORTH);
                    panel2.add(progressBar.getComponent(),BorderLayout.CENTER);
                    JPanel centerPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER,5,5));
                    centerPanel.add(panel2);
                    JPanel runSourcePanel = OrbitComponents.createPanel(
                            new BorderLayout());
                    runSourcePanel.add(BorderLayout.NORTH, label);
                    runSourcePanel.add(BorderLayout.CENTER, detailsSideBarPanel);
                    runSourcePanel.add(BorderLayout.SOUTH, centerPanel);
                    dialog.getContentPane().add(runSourcePanel);
                    dialog.setSize(300, 250);
                }// end of autoPointDetection.

                // getLocationOnScreen throws IllegalComponentStateException if the search field is
                // not showing. That exception is caught below and logged.
                Point location = this.searchField.getLocationOnScreen();
                // The dialog is 300 pixels wide, so this places it just left of the search field.
                this.autoDetectDialog.setLocation(location.x - 300, location.y);
                this.autoDetectDialog.setVisible(true);
            } catch (Exception ex) {
                Message.printError("GroundControlPoints", ex, "Error while auto detection all GCP's");
            }
        }// end -->autoDetectAction

    }// end -->actionPerformed ToolAction

    // ================================= implementation of listeners.
    @Override
    public void keyTyped(KeyEvent e) {
        // nothing has to be done here
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // nothing has to be done here
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // updates in the search textfield
        if (e.getSource() == this.searchField) {
            // The filter is reapplied on every key release, so each typed character reloads the
            // table.
            refreshTable(this.searchField.getText());
            repaintOverlay();
        }
        // updates in the table
        if (e.getSource() == this.pointTable) {
            // Arrow-key navigation in the table changes the selection, so the labels are updated
            // here.
            updateLabels();
        }
    }

    /**
     * Repaint the overlay attached to the GIS view.
     */
    private void repaintOverlay() {
        // refresh / repaint the overlay with the new details.
        GCPOverlay.renderApplication(this, this.application);
        // Only the main viewport is repainted here; the 3D viewer overlay is rendered through
        // GCPOverlay.
        this.application.getDesktop().getViewportComponent().getComponent().repaint();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // updates in the maxSlider
        if (e.getSource() == this.toleranceSlider) {
            // update only when the user has finished adjusting, because the updates can be time intensive.
            if (!this.toleranceSlider.getValueIsAdjusting()) {
				repaintOverlay(); // refresh / repaint the overlay with the new details.
				// The moving label shows 2 decimals but stays at slider position 50 in the label
				// table.
				this.toleranceValueLabel.setText(Numbers.doubleToString
                        (getTolerance(),DEFAULT_VALUE_NUMBERS_TO_STRING-1));
            }
        }
    }

    /**
     * 
     * @return true if "all measured GCP's" is selected.
     */
    public boolean showAllMeasuredGCPs(){
    	return this.allMeasuredRadio.isSelected();
    }
    
    
    /**
     * 
     * @return true if "GCP's outside tolerance" is selected.
     */
    public boolean showGCPsOutsideTolerance(){
    	return this.outsideToleranceRadio.isSelected();
    }
    
    
    /**
     * 
     * @return true if "none" is selected
     */
    public boolean showNoneGCPs(){
    	return this.noneRadio.isSelected();
    }
    
    // ===================================== callbacks of the radio buttons and the add / remove buttons.
    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == this.allGcpsRadio){
            repaintOverlay();
            this.controlCenter.repaintGraph();
        }
        if(e.getSource() == this.allMeasuredRadio){
            repaintOverlay();
            this.controlCenter.repaintGraph();
        }
        if(e.getSource() == this.outsideToleranceRadio){
            repaintOverlay();
            this.controlCenter.repaintGraph();
        }
        if(e.getSource() == this.noneRadio){
            repaintOverlay();
            this.controlCenter.repaintGraph();
        }
        // import a point file if no model is open, otherwise add the points of a file.
        if (e.getSource() == this.addButton) {
            // Without an open model the chosen file replaces everything (import). With one, its
            // points are merged into the current lists.
            if (this.model == null){
                addAction();
                setComponents();
                enabledComponents();
            }
            else{
                addPointFile();
                setComponents();
                enabledComponents();
            }
        }
        if (e.getSource() == this.removeAllButton) {
            // Without a model and CRS there is no valid open file and nothing to remove.
            if(this.model == null || this.crs == null)return; // if there is not model and crs, then means dont has valid File.
            Message.print("GroundControlPoints", "Remove all GCP's");
            String title = Settings.getLanguage("trajectory.show.question.dialog.remove.all.title", "Ground Control Points");
            String message1 = Settings.getLanguage("trajectory.show.question.dialog.remove.all.message1", "You are about to remove all ground control points and measurements.");
            String message2 = Settings.getLanguage("trajectory.show.question.dialog.remove.all.message2", "Do you want to proceed?");
            String message = message1+"\n"+message2;
            int result = MessageDialog.showQuestionDialog(this.mainPanel, message, title, 1);
            if(result == 1){
                //-----------------------------------------------------------removeAll-------
                try {
                    if (this.gcpFileName != null) {
                        if (this.model == null) {
                            Message.printError("GroundControlPoints", "Point file '"
                                    + this.gcpFileName + "' has no point-model");
                        } else if (this.model.getDefinition().getSpatialObjectType() != 1) {
                            Message.printError("GroundControlPoints", "File '"
                                    + this.gcpFileName + "' does not have points");
                        } else {
                            this.searchField.setText("");
                            // Only the in-memory model is cleared; nothing is written to the file
                            // here.
                            this.model.clearObjects(); // remove all the from the model
                            this.displayedPoints.clear(); // clear the tables
                            this.allPoints.clear();
                            refreshTableModel();
                            updateLabels();
                            getMeasureManager().stop();
                            this.mainPanel.repaint();
                            repaintOverlay();
                            this.controlCenter.removingControlPoints();
                            this.controlCenter.refreshControlCenterAdjustment(true);
                        }
                    }
                }catch (Exception ex) {
                    Message.printError("GroundControlPoints", ex, "Error while removing all GCP's");
                }
                setComponents();
                enabledComponents();
                //-----------------------------------------------------------end removeAll-
            }
        }
    }

    // mouseListener.
    @Override
    public void mouseClicked(MouseEvent e) {
        // nothing has to be done here
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // nothing has to be done here
    }

    @Override
    public void mouseReleased(MouseEvent e) {
		if (e.getSource() == this.pointTable) {
			// Only an exact double click acts. A triple click, with count 3, falls into the
			// single-click branch.
			int clickCount = e.getClickCount();
			if (clickCount == 2) { // a double click
				int column = this.pointTable.getSelectedColumn();
				if (column < 0)
					return;
				if (column == 0) {
					ControlPoint point1 = getSelectedControlPoint();
					if (point1 != null) {
						// The panorama is focused without bringing it to front, unlike the Focus
						// action.
						focusOnPoint(point1, false, true);
						this.controlCenter.centerGCPLine(point1.getId());
						this.controlCenter.setTimeFilterReference(point1.getTimestamp());
						repaintOverlay();
						this.controlCenter.repaintGraph(); // update for double click on point.
					}
				} else if (column == 1) {
					// A double click on the deviation column starts a measure for the selected
					// point.
					startMeasure(); // A double click on the measured position.
				}
			} else {
				updateLabels(); // update for point selection.
			}
			// Any click on the table ends auto time calculation.
			setAutoCalculate(false);
		}
	}

    @Override
    public void mouseEntered(MouseEvent e) {
        // nothing has to be done here
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // nothing has to be done here
    }

	// ================================================ Viewer listener ============
	@Override
	public void addedViewer(ViewerGroup group, MapViewer viewer) {
	}

	@Override
	public void changedViewers(ViewerGroup group) {
		// Viewers may have been replaced, so the overlay is added to the current set again.
		GCPOverlay.addOverlayToApplication(this,this.application);
	}

	@Override
	public void removedViewer(ViewerGroup group, MapViewer viewer) {
	}


    //  Action for the side bar menu functions  ======================================================================================================

	/**
	 * Import a point file when no model is open.
     */
	private void addAction() {
        try {
            String title = Settings.getLanguage("trajectory.import.file.title", "Select File");
            String pathName = FileSelection.selectReadFile("Import", this.mainPanel,this.filePath, new String[] { "shp","ovf"},title);
            CursorManager.setBusyCursor();
            try {
                // Everything is reset before reading, so a failed import leaves an empty panel.
                this.gcpFileName = null;
                this.model = null;
                this.displayedPoints.clear();
                this.allPoints.clear();
                refreshTableModel();
                if (pathName != null) {
                    this.filePath = pathName;
                    Message.print("GroundControlPoints", "Reading point file '"+ pathName + "'");
                    I_OrbitClient client = OrbitClientFactory.create();
                    client.open();
                    I_DataSet dataSet = client.openDataSet(pathName);
                    Model model;
                    try {
                        ModelDefinition[] modelDefList = dataSet.getModelDefinitions();
                        model = dataSet.getModel(modelDefList[0].getId());
                    } finally {
                        dataSet.close();
                        client.close();
                    }
                    if (model == null) {
                        Message.printError("GroundControlPoints", "Point file '"+ pathName + "' has no point-model");
                    } else {
                        // crs is set before the checks below, so it stays set even when the file
                        // turns out to have no points.
                        this.crs = DataSetCRS.getResourceCRS(pathName);
                        if (this.crs == null) {
                            Message.printError("GroundControlPoints", "Point file '"+ pathName + "' has no CRS");
                        } else if (model.getDefinition().getSpatialObjectType() != 1) {
                            Message.printError("GroundControlPoints", "File '"+ pathName + "' does not have points");
                        } else {
                            this.searchField.setText("");
                            // add new model.
                            Message.print("GroundControlPoints", "Importing "+ model.getObjectCount() + " control points");
                            for (int i = 0; i < model.getObjectCount(); i++) {
                                SpatialInformationObject pointInfoObj = model.getObject(i);
                                // set a name if no exists one.
                                String name = GroundControlPoints.getPointName(model, pointInfoObj);
                                // set a id if no exists one.
                                String id = GroundControlPoints.getId(model, pointInfoObj);
                                // check if the objectPoint is a trajectory point
                                boolean hasPoint = isTrajectoryPoint(model, pointInfoObj);
                                // get the timestamp value if it exists.
                                double timestamp = getTimestamp2(model, pointInfoObj);
                                SpatialPoint pointInfo = (SpatialPoint) pointInfoObj.getSpatialObject();
                                Coordinate coordinate = pointInfo.getCoordinate(0);
                                Coord3dDouble pointPosition = Coord3dDouble.fromCoordinate(coordinate);
                                CRSCoordinate point3D = new CRSCoordinate(this.crs, pointPosition);
                                ControlPoint controlPoint = new ControlPoint(pointInfoObj.getObjectId(), name, id, hasPoint, timestamp, point3D);
                                boolean hasMeasured = hasMeasuredPosition(model, pointInfoObj);
                                if (hasMeasured) {
                                    double measured_x = getMeasuredValue(model, pointInfoObj, "measured_x");
                                    double measured_y = getMeasuredValue(model, pointInfoObj, "measured_y");
                                    double measured_z = getMeasuredValue(model, pointInfoObj, "measured_z");
                                    if (measured_x == 0 || measured_y == 0|| measured_z == 0) {
                                        // add deviation, if no measured values are available
                                        String deviation = getDeviation(model, pointInfoObj);
                                        if (deviation != null)
                                            controlPoint.setDeviation(deviation);
                                    } else {
                                        Coord3dDouble pos = new Coord3dDouble(measured_x, measured_y, measured_z);
                                        CRSCoordinate measuredPos = new CRSCoordinate(this.crs, pos);
                                        controlPoint.setMeasuredPosition(measuredPos);
                                    }
                                } else {
                                    // add deviation, if no measured values are available
                                    String deviation = getDeviation(model, pointInfoObj);
                                    if (deviation != null)
                                        controlPoint.setDeviation(deviation);
                                }
                                // show a quality value, if it is defined.
                                String quality = getQuality(model, pointInfoObj);
                                if (quality != null)
                                    controlPoint.setQuality(quality);
                                this.displayedPoints.add(controlPoint);
                                this.allPoints.add(controlPoint);
                            }
                            Message.print("GroundControlPoints", "Number of saved point list (import) = " + this.allPoints.size());
                            Collections.sort(this.displayedPoints, this);
                            Collections.sort(this.allPoints, this);
                            refreshTableModel();
                            updateLabels();
                            getMeasureManager().stop();
                            this.mainPanel.repaint();
                            repaintOverlay();
                            this.controlCenter.refreshControlCenterAdjustment(true);
                            // openDataSet clears both point lists and rebuilds them from the
                            // control center's GCP run file. After this call the table shows that
                            // file's content, not the points just imported from pathName.
                            openDataSet(); // refresh calibration list.
                            // enable all the components.
                            enabledComponents();
                        }
                    }
                }// end if name != null
            } catch (Exception ex) {
                Message.printError("GroundControlPoints", ex,"Error while importing selected dataset");
            }
            CursorManager.clearBusyCursor();
        } catch (Exception ex) {
            Message.printError("GroundControlPoints", ex, "Error while importing point-file");
        }
    }// end addAction

	@Override
	public void saveMenuAction() {
		try {
			if (this.allPoints.size() == 0) {
				// if no points do not write
				return;
			}
			if (this.gcpFileName == null) {
				// if no file do not write
				return;
			}

			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			I_DataSet dataSet = client.openDataSet(this.gcpFileName);
			Model model = getModel(dataSet);
			if (model != null) {
				// change all changed point information in model according to
				// allPoints.
				AttributeSetDefinition attributeSetDef = model.getDefinition()
						.getAttributeSet(0);
				// Only attributes of objects that already exist in the file are updated. Objects
				// are never added or removed here, so points removed or cleared in the panel stay
				// in the file. Points of allPoints with no matching id are not written.
				for (int i = 0; i < model.getObjectCount(); i++) {
					SpatialInformationObject pointInfoObj = model.getObject(i);
					// set a id if no exists one.
					String id = GroundControlPoints.getId(this.model, pointInfoObj);
					// loop through all points to find point with same id.
					for (int j = 0; j < this.allPoints.size(); j++) {
						ControlPoint point = this.allPoints.get(j);
						if (point == null)
							continue;
						String compareId = point.getId();
						if (!compareId.equals(id))
							continue;
						// get information from 'point'.
						String deviation = point.getDeviationExport();
						CRSCoordinate measurePosition = point.getMeasuredPosition();
						String measured_x = "";
						String measured_y = "";
						String measured_z = "";
						if (measurePosition != null) {
							CRSCoordinate measuredTr = measurePosition.transformTo(this.crs);
							measured_x = measuredTr.getCoordinate().getX() + "";
							measured_y = measuredTr.getCoordinate().getY() + "";
							measured_z = measuredTr.getCoordinate().getZ() + "";
						}
						String deviation_x = point.getDeviationX();
						String deviation_y = point.getDeviationY();
						String deviation_z = point.getDeviationZ();
						String deviation_xy = point.getDeviationXY();
						String deviation_xyz = point.getDeviationXYZ();
						String quality = point.getQuality();
						// find attribute index, if true save to the model.
						boolean wrtieAttributes = hasAttribute(model, attributeSetDef, "deviation");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "deviation", deviation);
						wrtieAttributes = hasAttribute(model, attributeSetDef, "measured_x");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "measured_x", measured_x);
						wrtieAttributes = hasAttribute(model, attributeSetDef, "measured_y");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "measured_y", measured_y);
						wrtieAttributes = hasAttribute(model, attributeSetDef, "measured_z");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "measured_z", measured_z);
						wrtieAttributes = hasAttribute(model, attributeSetDef, "deviation_x");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "deviation_x", deviation_x);
						wrtieAttributes = hasAttribute(model, attributeSetDef, "deviation_y");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "deviation_y", deviation_y);
						wrtieAttributes = hasAttribute(model, attributeSetDef, "deviation_z");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "deviation_z", deviation_z);
						wrtieAttributes = hasAttribute(model, attributeSetDef, "deviation_xy");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "deviation_xy", deviation_xy);
						wrtieAttributes = hasAttribute(model, attributeSetDef, "deviation_xyz");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "deviation_xyz", deviation_xyz);
						wrtieAttributes = hasAttribute(model, attributeSetDef, "quality");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef, pointInfoObj, "quality", quality);
						break;
					}// end for loop trough this.allPoints.size()
				}
				dataSet.save();
			}
			dataSet.close();
			client.close();
			return;
		} catch (Exception ex) {
			Message.printError("GroundControlPoints", ex, "Error while saving point file");
		}
	}// end -->saveMenuAction

	@Override
	public void saveAsMenuAction() {
		try {
			if (this.allPoints.size() == 0) {
				// if no points do not write
				return;
			}
			if (this.gcpFileName == null) {
				// if no file do not write
				return;
			}
			String[] extensions2 = new String[] { "shp","ovf"};
			String[] descriptions2 = new String[] { "ESRI Shape format","Orbit Vector File" };
			String pathName = FileSelection.selectWriteFile("Save As",
					this.mainPanel, this.filePath, extensions2, descriptions2);
			if (pathName == null) {
				return;
			}
			String ext = Files.getExtension(pathName);
			// A name without an extension is saved as an Orbit vector file.
			if (ext.length() == 0) {
				pathName = pathName + ".ovf";
			}
			this.filePath = pathName;
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			// Save As reopens the current run file from disk and applies allPoints to it, then
			// writes the result to pathName. gcpFileName is not changed, so later saves and
			// reloads still use the run file.
			I_DataSet dataSet = client.openDataSet(this.gcpFileName);
			Model model = getModel(dataSet);
			if (model != null) {
				// change all changed point information in model according to
				// allPoints.
				AttributeSetDefinition attributeSetDef = model.getDefinition()
						.getAttributeSet(0);
				for (int i = 0; i < model.getObjectCount(); i++) {
					SpatialInformationObject pointInfoObj = model.getObject(i);

					// set a id if no exists one.
					String id = GroundControlPoints.getId(this.model, pointInfoObj);
					// loop through all points to find point with same id.
					for (int j = 0; j < this.allPoints.size(); j++) {
						ControlPoint point = this.allPoints.get(j);
						if (point == null)
							continue;
						String compareId = point.getId();
						if (!compareId.equals(id))
							continue;
						// get information from 'point'.
						String deviation = point.getDeviationExport();
						CRSCoordinate measurePosition = point.getMeasuredPosition();
						String measured_x = "";
						String measured_y = "";
						String measured_z = "";
						if (measurePosition != null) {
							CRSCoordinate measuredTr = measurePosition.transformTo(this.crs);
							measured_x = measuredTr.getCoordinate().getX() + "";
							measured_y = measuredTr.getCoordinate().getY() + "";
							measured_z = measuredTr.getCoordinate().getZ() + "";
						}
						String deviation_x = point.getDeviationX();
						String deviation_y = point.getDeviationY();
						String deviation_z = point.getDeviationZ();
						String deviation_xy = point.getDeviationXY();
						String deviation_xyz = point.getDeviationXYZ();
						String quality = point.getQuality();
						// find attribute index, if true save to the model.
						boolean wrtieAttributes = hasAttribute(model,
								attributeSetDef, "deviation");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "deviation", deviation);
						wrtieAttributes = hasAttribute(model, attributeSetDef,
								"measured_x");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "measured_x", measured_x);
						wrtieAttributes = hasAttribute(model, attributeSetDef,
								"measured_y");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "measured_y", measured_y);
						wrtieAttributes = hasAttribute(model, attributeSetDef,
								"measured_z");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "measured_z", measured_z);
						wrtieAttributes = hasAttribute(model, attributeSetDef,
								"deviation_x");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "deviation_x", deviation_x);
						wrtieAttributes = hasAttribute(model, attributeSetDef,
								"deviation_y");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "deviation_y", deviation_y);
						wrtieAttributes = hasAttribute(model, attributeSetDef,
								"deviation_z");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "deviation_z", deviation_z);
						wrtieAttributes = hasAttribute(model, attributeSetDef,
								"deviation_xy");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "deviation_xy", deviation_xy);
						wrtieAttributes = hasAttribute(model, attributeSetDef,
								"deviation_xyz");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "deviation_xyz", deviation_xyz);
						wrtieAttributes = hasAttribute(model, attributeSetDef,
								"quality");
						if (wrtieAttributes)
							setAttributeValue(model, attributeSetDef,
									pointInfoObj, "quality", quality);
						break;
					}// end for loop trough this.allPoints.size()
				}

				// write the changed model to the new dataset.
				String dataFileName = pathName;
				Message.print("GroundControlPoints", "Save new DataSet : "
						+ dataFileName);
				I_OrbitClient client2 = OrbitClientFactory.create();
				client2.open();
				I_DataSet dataSet2 = client2.openDataSet(dataFileName);
				DataSetDescription ds = new DataSetDescription(dataFileName);
				ds.setUserName(Settings.getLanguage("trajectory.export.dataset.username","Ground Contol Points"));
				if (this.crs != null)
					ds.setCRS(this.crs);
				dataSet2.setDataSetDescription(ds);
				dataSet2.setModels(new Model[] { model });
				dataSet2.save();
				dataSet2.close();
				client2.close();
				String ordFile = Files.replaceExtension(dataFileName,"ord");
				ModelDefinition[] modelDefinitions = new ModelDefinition[] { model.getDefinition() };
				ResourceDescriptor.writeFile(ordFile, ds, modelDefinitions);
			}
			dataSet.close();
			client.close();
		} catch (Exception ex) {
			Message.printError("GroundControlPoints", ex, "Error while saving as point file");
		}// end try
	}// end -->saveAsAction

	@Override
	public void openMenuAction() {
	}

	@Override
	public void newMenuAction() {
	}

	@Override
	public void closeMenuAction() {
		try {
			this.gcpFileName = null;
			this.model = null;
			// Closing also resets crs, unlike openDataSet, so a following add goes through the
			// import branch.
			this.crs = null;
			this.displayedPoints.clear();
			this.allPoints.clear();
			refreshTableModel();// refresh tableModel.
			getMeasureManager().stop();
			updateLabels();// refresh gcp-labels.
			this.mainPanel.repaint();
			repaintOverlay();
			this.controlCenter.refreshControlCenterAdjustment(false);
			setComponents();
		} catch (Exception ex) {
			Message.printError("GroundControlPoints", ex, "Error while closing point file");
		}
		setComponents();
	}

    /**
     * This comparator is used to sort the control points by name.
     *
     * @param first the first control point to compare
     * @param second the second control point to compare
     * @return the result of comparing the names of first and second.
     */
	@Override
	public int compare(ControlPoint first, ControlPoint second) {
		String n0 = first.getName();
		String n1 = second.getName();
		// Case-sensitive String.compareTo on names, so "P10" sorts before "P2" and "Z" sorts
		// before "a". The comparator is used for both lists so they keep the same order.
		int result = n0.compareTo(n1);
		return result;
	}

}
