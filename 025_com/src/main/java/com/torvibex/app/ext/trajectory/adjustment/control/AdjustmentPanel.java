/*
 * Builds and runs the Swing side panel for adjusting trajectory segments. It lays out a segment
 * menu and four blocks (adjustment settings, process, analyze and view settings) and sends every
 * button, menu item, checkbox and path-component callback to the ControlCenterAdjustment and
 * ExecuteTrajectoryAdjustment it holds. The current segment is always read from
 * controlCenter.getTrajectoryDataType(), and a null value there means no segment is open; most
 * enable and disable branches turn on that. Two flags, executing and analyzing, swap the
 * Adjust/Remove and Analyze buttons for cancel buttons, and part selection (trajectorySelected or
 * the control center's graph selection) disables most editing. Adjust and remove go through
 * executeAdjustment, while analysis runs on a background thread that hands its final UI reset back
 * to the event thread.
 */
package com.torvibex.app.ext.trajectory.adjustment.control;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.panorama.util.MissingProjectData;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.adjustment.execute.ExecuteTrajectoryAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.manager.OpenListManager;
import com.torvibex.app.ext.trajectory.adjustment.model.CalculatedVolume;
import com.torvibex.app.ext.trajectory.adjustment.model.TrajectoryResult;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.JScrollMenu;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.RecentItemsManager;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel for the trajectory adjustment.
 */
public final class AdjustmentPanel implements IPathListener, ITrajectoryListener, RecentItemsManager.Listener, ToolAction.Listener, ActionListener, MouseListener {

    /*Constant*/
    public static final String CONTENT_POINTCLOUD = "Point Cloud";
    /**
     * These four content tags, together with CONTENT_POINTCLOUD above, are stored in each
     * TrajectoryResult. updateResultsList compares them with equals to decide which count label a
     * result feeds, so the strings must stay distinct.
     */
    public static final String CONTENT_PANORAMAS = "Panoramas";
    public static final String CONTENT_PLANARS = "Planars";
    public static final String CONTENT_TRAJECTORY = "Trajectory";

    /*Panel*/
    private ControlCenterAdjustment controlCenter;
    /**
     * Root component returned by getComponent. From top to bottom it holds the segment sidebar,
     * then the adjustment, process, analyze and view-settings blocks, in the order they are added
     * at the end of the constructor.
     */
    private JPanel mainPanel;

    /*Segment*/
    private FileOptionsMenuSideBar optionsSideBar;
    private JTextField segmentNameField;
    private JMenuItem newSegmentItem;
    private JMenuItem openSegmentItem;
    private JMenuItem closeSegmentItem;
    private JMenuItem deleteSegmentItem;
    private JScrollMenu openSegmentMenu;

    /**
     * The popup of this menu is filled by recentItemsManager, not by this class. Its enabled state
     * depends on whether the manager holds any entries.
     */
    private JScrollMenu openRecentMenu;
    /**
     * Fills openSegmentMenu's popup. Its size() decides whether that submenu is enabled when no
     * segment is open, and whether the show-all-segments box is enabled in enabledViewSettings.
     */
    private OpenListManager openListManager;
    /**
     * Holds at most 10 recent segment names under the key ext_trajectory_adjustment. Its listener
     * callback recentItemSelected reopens a chosen entry.
     */
    private RecentItemsManager recentItemsManager;

    /*Action button*/
    private ToolAction adjustAction;
    /**
     * actionPerformed(ToolAction) compares the clicked action against these five fields by
     * identity, in the order adjust, remove, cancel execute, analyze, cancel analyze.
     */
    private ToolAction cancelExecuteAction;
    private ToolAction removeAction;
    private ToolAction analyzeAction;
    private ToolAction cancelAnalyzeAction;

    /*Button*/
    private JButton adjustButton;
    private JButton cancelExecuteButton;
    private JButton removeButton;
    private JButton analyzeButton;
    private JButton cancelAnalyzeButton;

    /*GUI path component*/
    private PathComponent pathComponent;
    /**
     * Plain button shown in pathPanel only while no segment is open. It stands in for the path
     * component's own draw toggles.
     */
    private JButton drawTrajectoryButton;
    private JButton selectGraphButton;
    /**
     * True while the user is picking a part in the graph. Only selectGraphButton's handler changes
     * it, and the button's caption follows it.
     */
    private boolean selectingPart;
    /**
     * Left empty by the constructor and rebuilt on every enabledPathComponent call. It holds
     * either the draw and graph buttons (no segment) or the path component and graph button
     * (segment open).
     */
    private JPanel pathPanel;

    /*Process*/
    private ToolProgressBar executeProgressBar;
    private ToolProgressBar analyzeProgressBar;
    /**
     * Shown inside executeButtonPanel while executing is false, and swapped for
     * cancelExecuteButton while an execution runs.
     */
    private JPanel adjustRemovePanel;
    private JPanel executeButtonPanel;
    /**
     * Set only after executor.startExecute reports that it started. It is cleared by
     * refreshAfterExecuting, by the cancel action and by setPanel with no segment. While it is
     * true, updateResultsList keeps the existing result list instead of replacing it.
     */
    private boolean executing;
    private JPanel analyzeButtonPanel;
    /**
     * True from the start of startAnalysis until the event-thread task posted by the worker's
     * finally block runs. While it is true, another click on analyze or its cancel only requests
     * cancellation.
     */
    private boolean analyzing;

    /**
     * Enabled only when the control center reports trajectories. Clicking its label toggles it
     * through mouseClicked.
     */
    private JCheckBox showTrajectoryCheckBox;
    private JLabel showTrajectoryLabel;
    private JCheckBox previewAdjustedCheckBox;
    private JCheckBox changesOnlyCheckBox;
    private JCheckBox highlightChangesCheckBox;
    private JCheckBox showAllSegmentsCheckBox;
    private JCheckBox showOpenedSegmentCheckBox;
    private JCheckBox processPreviewCheckBox;
    private JCheckBox scanPhotoCheckBox;
    private JCheckBox scanPointCloudCheckBox;
    /**
     * Value in seconds, passed to MissingProjectData as the waiting time. startAnalysis rejects
     * values below 1, and setPanel loads it from the configuration file when no segment is open.
     */
    private ONumericTextField minimumSizeField;
    /**
     * Value in meters, passed unchanged into createNewTrajectoryDataTypesWhenAnalyzing for every
     * range found. It is reset to 0 when no segment is open.
     */
    private ONumericTextField gapSizeField;
    private JRadioButton showOriginalRadio;
    private JRadioButton showAdjustedRadio;
    /**
     * Groups the original and adjusted radios so that selecting one clears the other. setPanel
     * clears the group before it reselects the original radio.
     */
    private ButtonGroup viewGroup;

    /**
     * Together the three gcp labels read as done / total. All three are blank when no segment or
     * no run GCP data set is open.
     */
    private JLabel trajectoryLengthLabel;
    private JLabel gcpDoneLabel;
    private JLabel gcpSeparatorLabel;
    private JLabel gcpTotalLabel;

    private JLabel lengthLabel;
    private JLabel gcpLabel;
    private JLabel imagesCountLabel;
    private JLabel pointcloudCountLabel;

    private JLabel imagesLabel;
    private JLabel pointcloudLabel;

    private JLabel segmentStartLabel;
    private JLabel segmentEndLabel;
    private JLabel interpolationLabel;

    private JLabel minimumLabel;
    private JLabel secondsLabel;
    private JLabel metersLabel;

    /**
     * Each combo item carries a string key as its object. actionPerformed casts the selected
     * item's object to String and passes it on unchanged.
     */
    private JComboBox<ItemHolder> startCapCombo;
    private JComboBox<ItemHolder> endCapCombo;
    private JComboBox<ItemHolder> interpolationCombo;

    /**
     * Pairs of original and adjusted files, one per content kind. updateResultsList rebuilds it,
     * and executeAdjustment hands the current list to the executor on each adjust or remove.
     */
    private ArrayList<TrajectoryResult> trajectoryResults;
    /**
     * Created last in the constructor. Any call that reaches it before then would find it null.
     */
    private ExecuteTrajectoryAdjustment executor;

    /**
     * Set by selectTrajectory when the user selects a trajectory in the map. Together with
     * controlCenter.isSelectPartSelected it makes up isPartSelectionActive.
     */
    private boolean trajectorySelected;


    /**
     * Standard constructor should be called to create this adjustment panel
     *
     * @param controlCenter ControlCenterAdjustment
     */
   public AdjustmentPanel(ControlCenterAdjustment controlCenter) {

        // Every component is built in one pass. The executor is created only at the end, so
        // nothing earlier in the constructor may call enabledComponents(true) or
        // enabledViewSettings, both of which can reach it.
        this.controlCenter = controlCenter;

        /*Action button*/
        adjustAction = ToolActionFactory.create("", "trajectory.action.adjust", "Adjust", "", this);
        // The analyze start action and both cancel actions come from ManageProjectUtils, while
        // adjust and remove are built here with their language keys. All five report to this panel
        // as their listener.
        cancelExecuteAction = ManageProjectUtils.getCancelAction(this);
        removeAction = ToolActionFactory.create("", "trajectory.action.remove", "Remove", "", this);
        analyzeAction = ManageProjectUtils.getStartAction(this);
        cancelAnalyzeAction = ManageProjectUtils.getCancelAction(this);

       trajectoryResults = new ArrayList<>();

        // The path component reports path edits through changedDataSet, and trajectory selection
        // and time checks through the ITrajectoryListener methods further down. The boolean
        // arguments configure it as given.
        pathComponent = new PathComponent(this.controlCenter.getApplication(), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE, false, false, false, false, false, true, false, false, false, false);
        pathComponent.setSuffixName("Trajectory Adjustment");
        pathComponent.setUsingButton(true);

       // The same two captions go to the 2D and 3D draw toggles, so both views read the same.
       // drawTrajectoryButton below copies the 2D toggle's text.
       String drawTrajectoryText = Settings.getLanguage("trajectory.panel.button.path.draw.trajectory", "Select on map");
       String stopDrawTrajectoryText = Settings.getLanguage("trajectory.panel.button.path.stop.trajectory", "Cancel");
       pathComponent.setTextToggleButtonDrawTrajectory2DMap(drawTrajectoryText, stopDrawTrajectoryText);
       pathComponent.setTextToggleButtonDrawTrajectory3DMap(drawTrajectoryText, stopDrawTrajectoryText);

        pathComponent.setGPSTimes(true);
        pathComponent.addPathListener(this);
        pathComponent.setTrajectoryListener(this);
        pathComponent.setNoChoicePanel(true, true, true, true, true, true, true, true, true, true);

        // drawTrajectoryButton is a separate plain button. Its handler creates a segment and then
        // clicks the real 2D or 3D toggle inside the path component.
        drawTrajectoryButton = OrbitComponents.createButton(pathComponent.getToggleButtonDrawTrajectory2DMap().getText());
        drawTrajectoryButton.addActionListener(this);
        selectGraphButton = OrbitComponents.createButton(Settings.getLanguage("trajectory.panel.button.select.graph", "Select in graph"));
        selectGraphButton.addActionListener(this);

        // Each button is built from its action, so the actions must exist first. A click reaches
        // actionPerformed(ToolAction) through the action, not through an ActionListener here.
        adjustButton = adjustAction.createButton(true, false, true);
        cancelExecuteButton = cancelExecuteAction.createButton(true, false, true);
        removeButton = removeAction.createButton(true, false, true);
        analyzeButton = analyzeAction.createButton(true, false, true);
        cancelAnalyzeButton = cancelAnalyzeAction.createButton(true, false, true);

        // The checkbox and its label are wired separately. A checkbox click reaches
        // actionPerformed and calls showTrajectory with null, while a label click goes through
        // mouseClicked with an explicit new state.
        showTrajectoryCheckBox = OrbitComponents.createCheckBox();
        showTrajectoryCheckBox.addActionListener(this);
        showTrajectoryLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.checkbox.show_trajectory", "Show trajectory"));
        showTrajectoryLabel.addMouseListener(this);
        JPanel trajectoryLinePanel = OrbitComponents.createPanel(new HorizontalLayout());
        trajectoryLinePanel.add(showTrajectoryCheckBox, HorizontalLayout.place(0));
        trajectoryLinePanel.add(showTrajectoryLabel, HorizontalLayout.place(5));

        // Both preview boxes re-render the viewers when toggled. Their enabled state is decided by
        // enabledCheckBoxPreview.
        previewAdjustedCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("trajectory.panel.checkbox.preview.adjusted.trajectory", "Show adjusted trajectory"));
        previewAdjustedCheckBox.addActionListener(this);
        processPreviewCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("trajectory.panel.checkbox.preview.adjustment", "Process Preview"));
        processPreviewCheckBox.addActionListener(this);

        // These two scan flags are read once when an analysis starts. setPanel defaults them to
        // photos on and point cloud off.
        scanPhotoCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("trajectory.panel.checkbox.scan.photo_positions", "Scan Photo positions"));
        scanPointCloudCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("trajectory.panel.checkbox.scan.point_cloud", "Scan Point Cloud"));

       // Both numeric fields start at 0.0 with the widths and decimal places given. setPanel sets
       // their real defaults when no segment is open.
       minimumSizeField = OrbitComponents.createNumericTextField(0.0d, 6, 3);
        gapSizeField = OrbitComponents.createNumericTextField(0.0d, 6, 3);

        // actionPerformed passes the keys CURVED and LINEAR on as interpolationMethod. setPanel
        // selects index 0 for curve and index 1 otherwise, so this order must stay.
        DefaultComboBoxModel<ItemHolder> interpolationModel = new DefaultComboBoxModel<>();
        interpolationModel.addElement(new ItemHolder("CURVED", Settings.getLanguage("trajectory.panel.adjustment.settings.curved", "Curved")));
        interpolationModel.addElement(new ItemHolder("LINEAR", Settings.getLanguage("trajectory.panel.adjustment.settings.linear", "Linear")));
        interpolationCombo = OrbitComponents.createComboBox(interpolationModel);

       // Start and end each get their own model from createCapModel, so their selections stay
       // independent. Index 0 is CAP_TO_ZERO and index 1 is CAP_EXTEND_NEAREST, which matches the
       // 0/1 cap modes setPanel reads.
       startCapCombo = OrbitComponents.createComboBox(createCapModel());
        endCapCombo = OrbitComponents.createComboBox(createCapModel());

       // Separate progress bars for execution and analysis. The analyze bar's monitor is also the
       // cancel channel while analyzing.
       executeProgressBar = new ToolProgressBar();
        analyzeProgressBar = new ToolProgressBar();

       // These value labels start blank. setSegmentInformation, setSegmentInformationOfGCPs and
       // updateResultsList fill them.
       trajectoryLengthLabel = OrbitComponents.createLabel("");
        gcpDoneLabel = OrbitComponents.createLabel("");
        gcpSeparatorLabel = OrbitComponents.createLabel("");
        gcpTotalLabel = OrbitComponents.createLabel("");
        imagesCountLabel = OrbitComponents.createLabel("");
        pointcloudCountLabel = OrbitComponents.createLabel("");

        // The length caption comes from ManageProjectUtils. The other captions are built here,
        // with a trailing colon.
        lengthLabel = ManageProjectUtils.getLabelLength();
        gcpLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.label.adjustment.gcps", "GCP's") + " : ");
        imagesLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.label.process.images", "Images") + " : ");
        pointcloudLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.label.process.pointcloud", "Pointcloud") + " : ");

        interpolationLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.label.adjustment.interpolation", "Interpolation"));
        segmentStartLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.label.adjustment.segment_start", "Segment Start"));
        segmentEndLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.label.adjustment.segment_end", "Segment End"));

        minimumLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.label.minimum.size", "Minimum") + " : ");
        secondsLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.label.second", "s"));
        metersLabel = OrbitComponents.createLabel(Settings.getLanguage("trajectory.panel.label.meter", "m"));

        // The radios pick which data set the viewers show. applyViewSettings passes the adjusted
        // radio's state to the segment's resource mapper.
        showOriginalRadio = OrbitComponents.createRadioButton(Settings.getLanguage("trajectory.panel.radiobutton.adjustment.show.original.data", "Show Original data"));
        showOriginalRadio.addActionListener(this);
        showAdjustedRadio = OrbitComponents.createRadioButton(Settings.getLanguage("trajectory.panel.radiobutton.adjustment.show.adjusted.data", "Show Adjusted data"));
        showAdjustedRadio.addActionListener(this);
        // Only setPanel and enabledViewSettings reset the selection. Selecting adjusted can clear
        // the change check boxes in actionPerformed.
        viewGroup = new ButtonGroup();
        viewGroup.add(showOriginalRadio);
        viewGroup.add(showAdjustedRadio);
        highlightChangesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("trajectory.panel.checkbox.highlight.changes", "Highlight Changes"));
        highlightChangesCheckBox.addActionListener(this);
        changesOnlyCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("trajectory.panel.checkbox.changes.only", "Changes Only"));
        changesOnlyCheckBox.addActionListener(this);

        // Both show boxes start selected. Their handlers move the segment overlay to the front and
        // re-render.
        showAllSegmentsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("trajectory.panel.checkbox.show.all.segments", "Show all segments"));
        showAllSegmentsCheckBox.addActionListener(this);
        showAllSegmentsCheckBox.setSelected(true);

        showOpenedSegmentCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("trajectory.panel.checkbox.show.opened.segment", "Show opened segment"));
        showOpenedSegmentCheckBox.addActionListener(this);
        showOpenedSegmentCheckBox.setSelected(true);

        /*Adjust and remove panel*/
        adjustRemovePanel = OrbitComponents.createPanel(new HorizontalLayout());
        // This panel, not the two buttons one by one, is swapped in and out of executeButtonPanel
        // by updateExecuteButtonPanel.
        adjustRemovePanel.add(adjustButton, HorizontalLayout.place(0));
        adjustRemovePanel.add(removeButton, HorizontalLayout.place(5));

       /*Process panel*/
        executeButtonPanel = ManageProjectUtils.getButtonPanel();
        /*Analyze*/
        analyzeButtonPanel = ManageProjectUtils.getButtonPanel();

        // Length row: caption and value label side by side, filled by setSegmentInformation.
        JPanel lengthPanel = OrbitComponents.createPanel(new HorizontalLayout());
        lengthPanel.add(lengthLabel, HorizontalLayout.place(0));
        lengthPanel.add(trajectoryLengthLabel, HorizontalLayout.place(2));

        // The GCP row is split over three labels so that the separator can be blanked together
        // with the numbers when no data is available.
        JPanel gcpPanel = OrbitComponents.createPanel(new HorizontalLayout());
        gcpPanel.add(gcpLabel, HorizontalLayout.place(0));
        gcpPanel.add(gcpDoneLabel, HorizontalLayout.place(2));
        gcpPanel.add(gcpSeparatorLabel, HorizontalLayout.place(2));
        gcpPanel.add(gcpTotalLabel, HorizontalLayout.place(2));

        JPanel infoPanel = OrbitComponents.createPanel(new VerticalLayout());
        infoPanel.add(lengthPanel, VerticalLayout.place(2));
        infoPanel.add(gcpPanel, VerticalLayout.place(2));

        // pathPanel is filled on demand by enabledPathComponent. The centered flow wrapper below
        // keeps it at its preferred size.
        pathPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));

        JPanel pathWrapperPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pathWrapperPanel.add(pathPanel);

        JPanel segmentInfoPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
        segmentInfoPanel.add(pathWrapperPanel, VerticalLayout.place(2, true));
        segmentInfoPanel.add(infoPanel, VerticalLayout.place(2, true));

        OMenuButton optionMenuButton = OrbitLookAndFeel.createOptionsMenuButton();
        // The sidebar shows the segment name in a field the user cannot edit, and carries the
        // options menu button that receives the segment menu items added below.
        optionsSideBar = new FileOptionsMenuSideBar(Settings.getLanguage("trajectory.panel.label.adjustment.segment", "Segment"), optionMenuButton, segmentInfoPanel);
        segmentNameField = optionsSideBar.getTextFieldNotEditable();

        newSegmentItem = new JMenuItem(Settings.getLanguage("trajectory.menu.item.segment.new", "New Segment"));
        newSegmentItem.addActionListener(this);
        openSegmentItem = new JMenuItem(Settings.getLanguage("trajectory.menu.item.segment.open", "Open Segment"));
        openSegmentItem.addActionListener(this);
        // Recent entries are directory names, capped at 10. The manager fills openRecentMenu's
        // popup itself and calls recentItemSelected on this panel.
        recentItemsManager = RecentItemsManager.createDirectoryNameManager("ext_trajectory_adjustment", 10);
        openRecentMenu = new JScrollMenu(Settings.getLanguage("trajectory.menu.item.segment.open.recent.segment", "Open Recent"));
        recentItemsManager.addManagedPopup(openRecentMenu.getPopupMenu());
        recentItemsManager.addListener(this);
        closeSegmentItem = new JMenuItem(Settings.getLanguage("trajectory.menu.item.segment.close", "Close Segment"));
        closeSegmentItem.addActionListener(this);
        openSegmentMenu = new JScrollMenu(Settings.getLanguage("trajectory.menu.item.segment.open.segment", "Open Segment"));
        // Builds the open-segment submenu from the control center. setPanel and
        // updateOpenListManager call createList again to refresh it.
        openListManager = new OpenListManager(this.controlCenter);
        openListManager.addManagedPopup(openSegmentMenu.getPopupMenu());
        deleteSegmentItem = new JMenuItem(Settings.getLanguage("trajectory.menu.item.segment.delete", "Delete Segment"));
        deleteSegmentItem.addActionListener(this);

        // Menu order: new, open submenu, open recent, close, delete. openSegmentItem is created
        // and listened to but is not added here.
        optionMenuButton.add(newSegmentItem);
        optionMenuButton.add(openSegmentMenu);
        optionMenuButton.add(openRecentMenu);
        optionMenuButton.add(closeSegmentItem);
        optionMenuButton.add(deleteSegmentItem);

        // Two-column table: each caption is followed by its combo, one row per setting.
        JPanel segmentFieldsPanel = OrbitComponents.createPanel(new TableLayout(2));
        segmentFieldsPanel.add(interpolationLabel);
        segmentFieldsPanel.add(interpolationCombo);
        segmentFieldsPanel.add(segmentStartLabel);
        segmentFieldsPanel.add(startCapCombo);
        segmentFieldsPanel.add(segmentEndLabel);
        segmentFieldsPanel.add(endCapCombo);

        JPanel imagesPanel = OrbitComponents.createPanel(new HorizontalLayout());
        imagesPanel.add(imagesLabel, HorizontalLayout.place(0));
        imagesPanel.add(imagesCountLabel, HorizontalLayout.place(2));

        JPanel pointcloudPanel = OrbitComponents.createPanel(new HorizontalLayout());
        pointcloudPanel.add(pointcloudLabel, HorizontalLayout.place(0));
        pointcloudPanel.add(pointcloudCountLabel, HorizontalLayout.place(2));

        JPanel adjustmentSideBar = OrbitLookAndFeel.createSideBarPanel();
        adjustmentSideBar.setLayout(new VerticalLayout());
        adjustmentSideBar.add(segmentFieldsPanel, VerticalLayout.place(0, true));

        // Process block: preview box, the execute button panel with its progress bar, then the
        // images and point cloud count rows.
        JPanel processSideBar = OrbitLookAndFeel.createSideBarPanel();
        processSideBar.setLayout(new VerticalLayout());
        processSideBar.add(processPreviewCheckBox, VerticalLayout.place(0, true));
        processSideBar.add(ManageProjectUtils.getProgressPanel(executeButtonPanel, executeProgressBar), VerticalLayout.place(5, true));
        processSideBar.add(imagesPanel, VerticalLayout.place(5, true));
        processSideBar.add(pointcloudPanel, VerticalLayout.place(2, true));

        // One row holds both analyze limits: the minimum in seconds, then the gap in meters.
        JPanel minimumPanel = OrbitComponents.createPanel(new HorizontalLayout());
        minimumPanel.add(minimumLabel, HorizontalLayout.place(0));
        minimumPanel.add(minimumSizeField, HorizontalLayout.place(0));
        minimumPanel.add(secondsLabel, HorizontalLayout.place(1));
        minimumPanel.add(gapSizeField, HorizontalLayout.place(5));
        minimumPanel.add(metersLabel, HorizontalLayout.place(1));

        // Analyze block: scan flags, limits row, then the analyze button panel with its progress
        // bar.
        JPanel analyzeSideBar = OrbitLookAndFeel.createSideBarPanel();
        analyzeSideBar.setLayout(new VerticalLayout());
        analyzeSideBar.add(scanPhotoCheckBox, VerticalLayout.place(0, true));
        analyzeSideBar.add(scanPointCloudCheckBox, VerticalLayout.place(2, true));
        analyzeSideBar.add(minimumPanel, VerticalLayout.place(2, true));
        analyzeSideBar.add(ManageProjectUtils.getProgressPanel(analyzeButtonPanel, analyzeProgressBar), VerticalLayout.place(10, true));

        // View block: segment visibility, trajectory line, adjusted preview, the original/adjusted
        // radios and the two change options.
        JPanel viewSideBar = OrbitLookAndFeel.createSideBarPanel();
        viewSideBar.setLayout(new VerticalLayout());
        viewSideBar.add(showOpenedSegmentCheckBox, VerticalLayout.place(0, true));
        viewSideBar.add(showAllSegmentsCheckBox, VerticalLayout.place(0, true));
        viewSideBar.add(trajectoryLinePanel, VerticalLayout.place(10, true));
        viewSideBar.add(previewAdjustedCheckBox, VerticalLayout.place(0, true));
        viewSideBar.add(showOriginalRadio, VerticalLayout.place(10, true));
        viewSideBar.add(showAdjustedRadio, VerticalLayout.place(0, true));
        viewSideBar.add(changesOnlyCheckBox, VerticalLayout.place(0, true));
        viewSideBar.add(highlightChangesCheckBox, VerticalLayout.place(0, true));

        // Blocks are stacked in the order they are added here, each filling the width.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        mainPanel.add(optionsSideBar.getComponent(), VerticalLayout.place(0, true));
        JPanel adjustmentTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("trajectory.panel.label.adjustment.adjustment", "Adjustment"), new JComponent[]{adjustmentSideBar});
        mainPanel.add(adjustmentTitledPanel, VerticalLayout.place(2, true));
        JPanel panelProcess = ManageProjectUtils.getPanelProcess(processSideBar);
        mainPanel.add(panelProcess, VerticalLayout.place(2, true));
        JPanel panelAnalyze = ManageProjectUtils.getPanelAnalyze(analyzeSideBar);
        mainPanel.add(panelAnalyze, VerticalLayout.place(2, true));
        JPanel blockPanelViewSettings = ManageProjectUtils.getBlockPanelViewSettings(viewSideBar);
        mainPanel.add(blockPanelViewSettings, VerticalLayout.place(2, true));


       // The executor is created last and gets the same control center as this panel.
       executor = new ExecuteTrajectoryAdjustment(this.controlCenter);
    }

    /**
     * Add the panorama listeners of the executor.
     */
    public final void addPanoramaListeners() {
        // The constructor does not call this, so the owner must call it for the executor's
        // panorama listeners to be attached.
        executor.addPanoramaListeners();
    }

    /**
     * Get a model of a JComboBox which shows the possible cap modes at the beginning and end of a segment.
     *
     * @return DefaultComboBoxModel
     */
    private static DefaultComboBoxModel<ItemHolder> createCapModel() {
        // Returns a new model on each call so that each combo keeps its own selection. The key
        // order must match the index choice in setPanel.
        DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<>();
        model.addElement(new ItemHolder("CAP_TO_ZERO", Settings.getLanguage("trajectory.panel.adjustment.settings.interpolate", "Interpolate")));
        model.addElement(new ItemHolder("CAP_EXTEND_NEAREST", Settings.getLanguage("trajectory.panel.adjustment.settings.extend", "Extend")));
        return model;
    }

    /**
     * Get the main component
     *
     * @return JComponent
     */
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Get the controlCenter
     *
     * @return ControlCenterAdjustment
     */
    public final ControlCenterAdjustment getControlCenterAdjustment() {
        return controlCenter;
    }

    /**
     * Get the path component
     *
     * @return PathComponent
     */
    public final PathComponent getPathComponent() {
        return pathComponent;
    }

    /**
     * Method sets the trajectory result list and the buttons and checkboxes after the adjusted and/or removed data of a segment are deleted.
     */
    public final void setPanelAfterDeleteAdjustedData() {
        // Results are rebuilt before enable states are recomputed, so the count labels match the
        // remaining data.
        updateResultsList();
        enabledComponents();
    }

    /**
     * Update the name of the toggle button of the graph panel after clicking.
     */
    private void updateSelectGraphButtonText() {
        // The caption follows selectingPart: the select text while idle, the cancel text while a
        // selection runs.
        if (!selectingPart) {
            selectGraphButton.setText(Settings.getLanguage("trajectory.panel.button.select.graph", "Select in graph"));
        } else {
            selectGraphButton.setText(Settings.getLanguage("trajectory.panel.button.select.graph.cancel", "Cancel"));
        }
    }

    /**
     * Is the button selection a part of the graph selected ?
     *
     * @return boolean
     */
    public final boolean isSelectPartSelected() {
        return selectingPart;
    }

    /**
     * Enable/disable the button selection a part of the graph.
     *
     * @param enabled Enable the button selecting a part of the graph
     */
    public final void enabledToggleButtonSelectPart(boolean enabled) {
        // Changes only the enabled flag. selectingPart and the caption stay as they are.
        selectGraphButton.setEnabled(enabled);
    }

    /**
     * Click on the button selection a part of the graph.
     */
    public final void doClickSelectPart() {
        // doClick fires the button's action listener, so this toggles selectingPart exactly as a
        // user click would.
        selectGraphButton.doClick();
    }

    /**
     * Sets the components on the panel.
     */
    public final void setPanel() {
        // Resets the whole panel to the current segment, or to a blank state when none is open.
        // Both branches end with enabledComponents so that enable states follow the new values.
        TrajectoryDataType type = controlCenter.getTrajectoryDataType();

        if (type != null) {

            segmentNameField.setText(type.getNameSegment());

            // On every segment change, the view options fall back to original data with no change
            // highlighting.
            previewAdjustedCheckBox.setSelected(false);

            // The group is cleared first and the original radio then selected, so the group ends
            // with the original radio on even if adjusted was on before.
            viewGroup.clearSelection();
            showOriginalRadio.setSelected(true);
            showAdjustedRadio.setSelected(false);

            highlightChangesCheckBox.setSelected(false);
            changesOnlyCheckBox.setSelected(false);

            // Results and segment info come before the open list is refreshed, and the list before
            // enabling, because enabledMenuItems and enabledViewSettings read
            // openListManager.size().
            updateResultsList();
            setSegmentInformation();

            openListManager.createList();
            executeProgressBar.resetTask();

            // Process preview is selected only for a segment that is neither a selected nor a
            // missing segment and has an adjusted OPS file. For example, a missing segment that
            // has an adjusted file still leaves it off.
            if (type.isSelectedSegment()) {
                processPreviewCheckBox.setSelected(false);
            } else {
                if (type.isMissingSegment()) {
                    processPreviewCheckBox.setSelected(false);
                } else {
                    if (type.getAdjustedOPSFile() == null) {
                        processPreviewCheckBox.setSelected(false);
                    } else {
                        processPreviewCheckBox.setSelected(true);
                    }
                }
            }

            // Index 0 of capModes is the start and index 1 the end. Value 1 selects Extend (combo
            // index 1), any other value selects Interpolate (index 0).
            Integer[] capModes = ControlCenterAdjustment.getCapModes(type);
            if (capModes[0].intValue() == 1) {
                startCapCombo.setSelectedIndex(1);
            } else {
                startCapCombo.setSelectedIndex(0);
            }

            // Same rule for the end cap: 1 selects Extend, anything else Interpolate.
            if (capModes[1].intValue() == 1) {
                endCapCombo.setSelectedIndex(1);
            } else {
                endCapCombo.setSelectedIndex(0);
            }

            // Only the exact string curve selects Curved (index 0). Any other returned value
            // selects Linear.
            String interpolationMethod = ControlCenterAdjustment.getInterpolationMethod(type);
            if (interpolationMethod.equals("curve")) {
                interpolationCombo.setSelectedIndex(0);
            } else {
                interpolationCombo.setSelectedIndex(1);
            }

        } else {

            // With no segment every value label is blanked, so no figures from a closed segment
            // remain.
            segmentNameField.setText("");
            trajectoryLengthLabel.setText("");
            gcpDoneLabel.setText("");
            gcpSeparatorLabel.setText("");
            gcpTotalLabel.setText("");
            imagesCountLabel.setText("");
            pointcloudCountLabel.setText("");

            previewAdjustedCheckBox.setSelected(false);

            // Both running flags are cleared and the Adjust/Remove and Analyze buttons restored,
            // so closing a segment leaves no cancel button showing.
            executing = false;
            updateExecuteButtonPanel();
            analyzing = false;
            setAnalyzePanel();
            updateResultsList();

            viewGroup.clearSelection();
            showOriginalRadio.setSelected(true);

            changesOnlyCheckBox.setSelected(false);
            highlightChangesCheckBox.setSelected(false);

            openListManager.createList();

            ExecuteTrajectoryAdjustment.clearPointcloudParameters(controlCenter.getTrajectoryDataType());

            executeProgressBar.resetTask();
            processPreviewCheckBox.setSelected(false);

            startCapCombo.setSelectedIndex(0);
            endCapCombo.setSelectedIndex(0);
            interpolationCombo.setSelectedIndex(0);

            // Analyze defaults: photos on, point cloud off, the minimum taken from the
            // configuration file, the gap set to 0.
            scanPhotoCheckBox.setSelected(true);
            scanPointCloudCheckBox.setSelected(false);

            double maxWaitingTime = controlCenter.getTrajectoryExtension().getMinimumGapSizeFromConfigurationFile();
            minimumSizeField.setValue(maxWaitingTime);
            gapSizeField.setValue(0.0d);
        }

        /*enabled components*/
        enabledComponents();
    }

    /**
     * Clears the path component.
     */
    public final void clearPathComponent() {
        pathComponent.clearPanel();
    }

    /**
     * Updates the trajectory OpenListManager.
     */
    public final void updateOpenListManager() {
        openListManager.createList();
    }

    /**
     * This method should be called when a segment is successfully opened or created.
     *
     * @param nameSegment String
     */
    public final void addSegmentToRecentManager(String nameSegment) {
        // touchItem records the name as the most recent entry. Call it after a segment opens or is
        // created successfully.
        recentItemsManager.touchItem(nameSegment);
    }

    /**
     * This method should be called when deleting a segment.
     *
     * @param nameSegment String
     */
    public final void removeSegmentFromRecentManager(String nameSegment) {
        // recentItemSelected also uses this when a stored name no longer resolves to a file.
        recentItemsManager.removeItem(nameSegment);
    }

    /**
     * Fill a list with trajectory results.
     */
    private void updateResultsList() {
        // Rebuilds trajectoryResults from the segment's folders unless an execution is running,
        // then recomputes the images and point cloud labels from whichever list is current. Any
        // exception is logged, and the list may then be only partly filled.
        try {

            // While an execution runs, the list handed to the executor is kept as it is, and only
            // the labels below are refreshed.
            if (!executing) {

                // A new list is assigned rather than the old one cleared, so a list already passed
                // to the executor is not changed by this rebuild.
                trajectoryResults = new ArrayList<>();

                TrajectoryDataType type = controlCenter.getTrajectoryDataType();

                if (type != null) {

                    /*Panorama*/
                    ArrayList<File> panoramaAdjustedFolders = type.getAdjustedPanoramaFolders();
                    // For each adjusted panorama folder, the run folder is looked up by the same
                    // folder name. A pair is added only when both the run folder and its original
                    // locations file are non-null; the adjusted path may be null.
                    for (int i = 0; i < panoramaAdjustedFolders.size(); i++) {
                        File panoramaAdjustedFolder = panoramaAdjustedFolders.get(i);
                        File panoramaRunFolder = type.getRunLocationsDirectory(panoramaAdjustedFolder.getName());
                        // A folder with no matching run directory is skipped without a message.
                        if (panoramaRunFolder != null) {
                            File adjustedPath = TrajectoryDataType.getAdjustedLocationsFile(panoramaAdjustedFolder);
                            File originalPath = TrajectoryDataType.getOriginalLocationsFile(panoramaRunFolder);
                            if (originalPath != null) {
                                TrajectoryResult result = new TrajectoryResult(originalPath, adjustedPath, CONTENT_PANORAMAS);
                                trajectoryResults.add(result);
                            }
                        }
                    }

                    /*Planar*/
                    ArrayList<File> planarAdjustedFolders = type.getAdjustedPlanarFolders();
                    // Same pairing as for panoramas, tagged CONTENT_PLANARS.
                    for (int i = 0; i < planarAdjustedFolders.size(); i++) {
                        File planarAdjustedFolder = planarAdjustedFolders.get(i);
                        File planarRunFolder = type.getRunLocationsDirectory(planarAdjustedFolder.getName());
                        if (planarRunFolder != null) {
                            File adjustedPath = TrajectoryDataType.getAdjustedLocationsFile(planarAdjustedFolder);
                            File originalPath = TrajectoryDataType.getOriginalLocationsFile(planarRunFolder);
                            if (originalPath != null) {
                                TrajectoryResult result = new TrajectoryResult(originalPath, adjustedPath, CONTENT_PLANARS);
                                trajectoryResults.add(result);
                            }
                        }
                    }

                    /*Pointcloud*/
                    if (type.isRemovedSegment()) {
                        // A removed segment records only the original OPC file, with a null
                        // adjusted location. The label loop below skips point cloud results for
                        // removed segments.
                        File originalPath = type.getOriginalOPCFile();
                        if (originalPath != null) {
                            TrajectoryResult result = new TrajectoryResult(originalPath, null, CONTENT_POINTCLOUD);
                            trajectoryResults.add(result);
                        }
                    } else {
                        // For an adjusted segment a pair needs the adjusted point cloud folder,
                        // the run point cloud directory and the original OPC file to be non-null.
                        // The adjusted file itself may be null.
                        File pointcloudAdjustedFolder = type.getAdjustedPointCloudFolder();
                        if (pointcloudAdjustedFolder != null) {
                            File pointcloudRunFolder = type.getRunPointCloudDirectory();
                            if (pointcloudRunFolder != null) {
                                File adjustedPath = type.getAdjustedOPCFile(); /*output adjusted pointcloud folder and file name*/
                                File originalPath = type.getOriginalOPCFile(); /*Project pointcloud folder and file*/
                                if (originalPath != null) {
                                    TrajectoryResult result = new TrajectoryResult(originalPath, adjustedPath, CONTENT_POINTCLOUD);
                                    trajectoryResults.add(result);
                                }
                            }
                        }
                    }

                    /*Trajectory*/
                    File trajectoryAdjustedFolder = type.getAdjustedTrajectoryFolder();
                    // The trajectory pair needs the adjusted trajectory folder, the run trajectory
                    // directory and an original trajectory file found in that run directory.
                    if (trajectoryAdjustedFolder != null) {
                        File runTrajectoryFolder = type.getRunTrajectoryDirectory();
                        if (runTrajectoryFolder != null) {
                            File adjustedPath = type.getAdjustedTrajectoryFile();
                            File originalPath = type.getOriginalTrajectoryFile(runTrajectoryFolder);
                            if (originalPath != null) {
                                TrajectoryResult result = new TrajectoryResult(originalPath, adjustedPath, CONTENT_TRAJECTORY);
                                trajectoryResults.add(result);
                            }
                        }
                    }
                }
            }

            // Labels are blanked first. If several results of one kind are present, the last one
            // whose file exists sets the text.
            imagesCountLabel.setText("");
            pointcloudCountLabel.setText("");

            TrajectoryDataType type = controlCenter.getTrajectoryDataType();
            if (type != null) {

                // The segment is read again here because the rebuild above is skipped while
                // executing.
                for (int i = 0; i < trajectoryResults.size(); i++) {
                    TrajectoryResult result = trajectoryResults.get(i);
                    String content = result.getContent();

                    // Point cloud label: only for a segment that is not removed, and only when the
                    // adjusted file exists on disk.
                    if (content.equals(CONTENT_POINTCLOUD)) {
                        if (type.isRemovedSegment()) {
                            /*No point cloud label for a removed segment*/
                        } else {
                            File adjustedPointCloudFile = result.getAdjustedLocation();
                            if (adjustedPointCloudFile != null) {
                                if (adjustedPointCloudFile.exists()) {
                                    String text = CalculatedVolume.getLabelPointcloud(adjustedPointCloudFile);
                                    pointcloudCountLabel.setText(text);
                                }
                            }
                        }
                    } else {
                        // For a removed segment the adjusted location itself is counted. Otherwise
                        // the counted file is getAdjustedLocationsFile2 in the adjusted file's
                        // parent folder, and both files must exist.
                        if (content.equals(CONTENT_PANORAMAS)) {

                            if (type.isRemovedSegment()) {
                                File dataFile = result.getAdjustedLocation();
                                if (dataFile != null) {
                                    if (dataFile.exists()) {
                                        String text = CalculatedVolume.getLabelImages(dataFile);
                                        imagesCountLabel.setText(text);
                                    }
                                }
                            } else {
                                File adjustedPath = result.getAdjustedLocation();
                                if (adjustedPath != null) {
                                    if (adjustedPath.exists()) {
                                        File locationFile = TrajectoryDataType.getAdjustedLocationsFile2(adjustedPath.getParentFile());
                                        if (locationFile != null) {
                                            if (locationFile.exists()) {
                                                String text = CalculatedVolume.getLabelImages(locationFile);
                                                imagesCountLabel.setText(text);
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            // Planars follow the same two paths as panoramas and write to the same
                            // images label, so a later planar result overwrites a panorama count.
                            if (content.equals(CONTENT_PLANARS)) {

                                if (type.isRemovedSegment()) {
                                    File adjustedPath = result.getAdjustedLocation();
                                    if (adjustedPath != null) {
                                        if (adjustedPath.exists()) {
                                            String text = CalculatedVolume.getLabelImages(adjustedPath);
                                            imagesCountLabel.setText(text);
                                        }
                                    }
                                } else {
                                    File adjustedPath = result.getAdjustedLocation();
                                    if (adjustedPath != null) {
                                        if (adjustedPath.exists()) {
                                            File locationFile = TrajectoryDataType.getAdjustedLocationsFile2(adjustedPath.getParentFile());
                                            if (locationFile != null) {
                                                if (locationFile.exists()) {
                                                    String text = CalculatedVolume.getLabelImages(locationFile);
                                                    imagesCountLabel.setText(text);
                                                }
                                            }
                                        }
                                    }
                                }

                            } else {
                                // Trajectory results produce no label text.
                                if (content.equals(CONTENT_TRAJECTORY)) {
                                    /*No label for the trajectory*/
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Message.printError("AdjustmentPanel", ex, "Error while creating the list with trajectory results");
        }
    }

    /**
     * Sets the information of the selected trajectory in the trajectory panel.
     */
    public final void setSegmentInformation() {
        // Below 1000 the length is shown in whole meters, otherwise in kilometers with one
        // decimal. For example 842 gives 842 m and 12300 gives 12.3 km.
        double trajectoryLength = controlCenter.getTrajectoryLength();
        String text = null;
        // Exactly 1000.0 falls into the kilometer branch and reads 1.0 km.
        if (trajectoryLength < 1000.0d) {
            text = Numbers.doubleToString(trajectoryLength, 0) + " m";
        } else {
            text = Numbers.doubleToString(trajectoryLength / 1000.0d, 1) + " km";
        }
        trajectoryLengthLabel.setText(text);

        /*Set the information of the ground control points*/
        setSegmentInformationOfGCPs();
    }

    /**
     * Is a trajectory selected or the select part panel selected ?
     *
     * @return boolean
     */
    private boolean isPartSelectionActive() {

        // True when a trajectory is selected in the map or the control center reports a graph part
        // selection. Most enable methods check this first and turn their controls off while it
        // holds.
        if (trajectorySelected) {
            return true;
        }

        if (controlCenter.isSelectPartSelected()) {
            return true;
        }

        return false;
    }

    /**
     * Enabled/disable the check boxes previewAdjustedCheckBox and processPreviewCheckBox.
     */
    public final void enabledCheckBoxPreview() {
        // Both boxes start disabled and are turned on step by step. Process preview needs no part
        // selection, an open segment and a path data set; adjusted preview also needs the segment
        // to be neither a selected nor a missing segment.
        previewAdjustedCheckBox.setEnabled(false);
        processPreviewCheckBox.setEnabled(false);

        if (isPartSelectionActive()) {
            return;
        }

        TrajectoryDataType type = controlCenter.getTrajectoryDataType();
        if (type == null) {
            return;
        }

        I_DataSet dataSet = pathComponent.getPathDataSet();
        if (dataSet == null) {
            return;
        }

        // From here on the process preview stays enabled even when the checks below return early.
        processPreviewCheckBox.setEnabled(true);

        if (type.isSelectedSegment()) {
            return;
        }

        if (type.isMissingSegment()) {
            return;
        }

        previewAdjustedCheckBox.setEnabled(true);
    }

    /**
     * Enabled/disable the check box showTrajectoryCheckBox.
     */
    public final void enabledCheckBoxShowTrajectory() {
        // Checkbox and label are disabled first and turned on together only when the control
        // center reports trajectories.
        showTrajectoryCheckBox.setEnabled(false);
        showTrajectoryLabel.setEnabled(false);

        boolean hasTrajectories = controlCenter.hasTrajectories();
        if (hasTrajectories) {
            showTrajectoryCheckBox.setEnabled(true);
            showTrajectoryLabel.setEnabled(true);
        }
    }

    /**
     * Write or clear the text of the labels gcpDoneLabel, gcpSeparatorLabel and gcpTotalLabel.
     */
    public final void setSegmentInformationOfGCPs() {
        // Three outcomes: blank labels when no segment or no run GCP data set is open, 0 / 0 when
        // the control center returns no info, otherwise done and total from indices 0 and 1. For
        // example {3, 7} shows 3 / 7.
        try {
            TrajectoryDataType type = controlCenter.getTrajectoryDataType();
            if (type == null) {

                gcpDoneLabel.setText("");
                gcpSeparatorLabel.setText("");
                gcpTotalLabel.setText("");

                return;
            }

            // Without a run GCP data set the labels stay blank rather than showing 0 / 0.
            I_DataSet rgcpDataSet = controlCenter.getRunGcpDataSet();
            if (rgcpDataSet == null) {

                gcpDoneLabel.setText("");
                gcpSeparatorLabel.setText("");
                gcpTotalLabel.setText("");

                return;
            }

            Integer[] gcpInfo = controlCenter.getSegmentInformation(type);
            if (gcpInfo == null) {

                gcpDoneLabel.setText("0");
                gcpSeparatorLabel.setText("/");
                gcpTotalLabel.setText("0");

                return;
            }

            // Concatenating with an empty string turns each count into its decimal text.
            gcpDoneLabel.setText("" + gcpInfo[0].intValue());
            gcpSeparatorLabel.setText("/");
            gcpTotalLabel.setText("" + gcpInfo[1].intValue());

        } catch (Exception ex) {
            Message.printError("AdjustmentPanel", ex, "Error while set segment information of the GCP's");
        }
    }

    /**
     * Enabled/Disable the panel. When enabling the panel, the components will be enabled/disabled according to the settings in the panel.
     *
     * @param enabled Enabled the panel
     */
    public final void enabledComponents(boolean enabled) {
        // With false, every editing control is disabled directly, without looking at panel state,
        // and the segment's point cloud parameters are cleared. With true, each control's state is
        // recomputed by enabledComponents() and the viewers are then prepared.
        if (!enabled) {

            newSegmentItem.setEnabled(false);
            openSegmentItem.setEnabled(false);
            closeSegmentItem.setEnabled(false);
            openSegmentMenu.setEnabled(false);
            openRecentMenu.setEnabled(false);
            deleteSegmentItem.setEnabled(false);

            adjustButton.setEnabled(false);
            removeButton.setEnabled(false);
            analyzeButton.setEnabled(false);

            processPreviewCheckBox.setEnabled(false);

            previewAdjustedCheckBox.setEnabled(false);

            changesOnlyCheckBox.setEnabled(false);
            highlightChangesCheckBox.setEnabled(false);
            showOriginalRadio.setEnabled(false);
            showAdjustedRadio.setEnabled(false);

            // Only the path component is disabled here; drawTrajectoryButton and selectGraphButton
            // keep their states, which is why the analyzing helpers handle them separately.
            pathComponent.enabledComponents(false);

            startCapCombo.setEnabled(false);
            endCapCombo.setEnabled(false);
            interpolationCombo.setEnabled(false);

            ExecuteTrajectoryAdjustment.clearPointcloudParameters(controlCenter.getTrajectoryDataType());

            scanPhotoCheckBox.setEnabled(false);
            scanPointCloudCheckBox.setEnabled(false);
            minimumLabel.setEnabled(false);
            secondsLabel.setEnabled(false);
            metersLabel.setEnabled(false);
            minimumSizeField.setEnabled(false);
            gapSizeField.setEnabled(false);

        } else {

            /*Enabled components*/
            enabledComponents();

            /*Update viewer contents*/
            executor.prepareViewers(controlCenter.getTrajectoryDataType());
        }
    }

    /**
     * Enable/disable the different components in the AdjustmentPanel.
     */
    protected final void enabledComponents() {
        // Both branches call the same helper methods. Whether a segment is open only decides the
        // labels, combos, cancel button and progress bar set directly here. Path and analyze
        // components are refreshed last in either case.
        TrajectoryDataType type = controlCenter.getTrajectoryDataType();
        if (type == null) {

            enabledMenuItems();
            enabledExecuteRemoveButton();

            // With no segment the execute cancel button is off; with one it is on, even while it
            // is not placed in the panel.
            cancelExecuteButton.setEnabled(false);

            executeProgressBar.getComponent().setEnabled(false);

            enabledCheckBoxPreview();
            enabledViewSettings();

            trajectoryLengthLabel.setEnabled(false);
            gcpDoneLabel.setEnabled(false);
            gcpSeparatorLabel.setEnabled(false);
            gcpTotalLabel.setEnabled(false);
            imagesCountLabel.setEnabled(false);
            pointcloudCountLabel.setEnabled(false);

            lengthLabel.setEnabled(false);
            gcpLabel.setEnabled(false);
            imagesLabel.setEnabled(false);
            pointcloudLabel.setEnabled(false);

            startCapCombo.setEnabled(false);
            endCapCombo.setEnabled(false);
            interpolationCombo.setEnabled(false);

            segmentStartLabel.setEnabled(false);
            segmentEndLabel.setEnabled(false);
            interpolationLabel.setEnabled(false);

        } else {

            enabledMenuItems();
            enabledExecuteRemoveButton();

            cancelExecuteButton.setEnabled(true);

            executeProgressBar.getComponent().setEnabled(true);

            enabledCheckBoxPreview();
            enabledViewSettings();

            trajectoryLengthLabel.setEnabled(true);
            gcpDoneLabel.setEnabled(true);
            gcpSeparatorLabel.setEnabled(true);
            gcpTotalLabel.setEnabled(true);
            imagesCountLabel.setEnabled(true);
            pointcloudCountLabel.setEnabled(true);

            lengthLabel.setEnabled(true);
            gcpLabel.setEnabled(true);
            imagesLabel.setEnabled(true);
            pointcloudLabel.setEnabled(true);

            startCapCombo.setEnabled(true);
            endCapCombo.setEnabled(true);
            interpolationCombo.setEnabled(true);

            segmentStartLabel.setEnabled(true);
            segmentEndLabel.setEnabled(true);
            interpolationLabel.setEnabled(true);
        }

        // These two run in both cases. enabledPathComponent also rebuilds pathPanel's contents.
        enabledPathComponent();
        enabledAnalyzeComponents();
    }

    /**
     * Enable/disable the components in the panel in certain situations when analyzing.
     */
    protected final void enabledPathComponentWhenAnalyzing() {
        // While analyzing, both path buttons are forced off, since enabledComponents(false) does
        // not touch them. Otherwise the normal path rules apply.
        if (analyzing) {
            drawTrajectoryButton.setEnabled(false);
            selectGraphButton.setEnabled(false);
        } else {
            enabledPathComponent();
        }
    }

    /**
     * Enable/disable the different components in PathComponent.
     */
    public final void enabledPathComponent() {
        // During part selection only the draw button and path component are disabled, and
        // pathPanel is left unchanged. selectGraphButton is not touched, so it keeps its current
        // state.
        if (isPartSelectionActive()) {

            drawTrajectoryButton.setEnabled(false);
            pathComponent.enabledComponents(false);
            return;
        }

        // The panel is emptied and refilled on every call, so components are never added twice.
        pathPanel.removeAll();

        TrajectoryDataType type = controlCenter.getTrajectoryDataType();
        // With no segment the draw and graph buttons are offered, enabled only when a project file
        // is open, and the path component stays disabled.
        if (type == null) {

            String momaProjectFile = controlCenter.getMomaProjectFile();
            if (momaProjectFile == null) {
                drawTrajectoryButton.setEnabled(false);
                selectGraphButton.setEnabled(false);
            } else {
                drawTrajectoryButton.setEnabled(true);
                selectGraphButton.setEnabled(true);
            }
            pathComponent.enabledComponents(false);

            pathPanel.add(drawTrajectoryButton, HorizontalLayout.place(0));
            pathPanel.add(selectGraphButton, HorizontalLayout.place(5));

        } else {

            // With a segment the path component takes the draw button's place. It is enabled only
            // when a project file is open, while the graph button is always enabled here.
            drawTrajectoryButton.setEnabled(false);

            String momaProjectFile = controlCenter.getMomaProjectFile();
            if (momaProjectFile == null) {
                pathComponent.enabledComponents(false);
            } else {
                pathComponent.enabledComponents(true);
            }
            selectGraphButton.setEnabled(true);

            pathPanel.add(pathComponent.getComponent(), HorizontalLayout.place(0));
            pathPanel.add(selectGraphButton, HorizontalLayout.place(5));
        }

        // The caption is refreshed because selectingPart may have changed since the last layout.
        updateSelectGraphButtonText();

        // Children were replaced, so layout and paint must be redone for the change to show.
        pathPanel.revalidate();
        pathPanel.repaint();
    }

    /**
     * Enable/disable the panel in certain situations when analyzing.
     */
    protected final void enabledMenuItemsWhenAnalyzing() {
        // While analyzing, every segment menu entry is off. Otherwise the normal menu rules apply.
        if (analyzing) {

            newSegmentItem.setEnabled(false);
            openSegmentMenu.setEnabled(false);
            openSegmentItem.setEnabled(false);
            closeSegmentItem.setEnabled(false);
            openRecentMenu.setEnabled(false);
            deleteSegmentItem.setEnabled(false);

        } else {
            enabledMenuItems();
        }
    }

    /**
     * Enable/disable the menu items in the trajectory panel.
     */
    public final void enabledMenuItems() {

        // During part selection all six segment entries are off, so no segment can be opened,
        // created, closed or deleted mid-selection.
        if (isPartSelectionActive()) {

            newSegmentItem.setEnabled(false);
            openSegmentMenu.setEnabled(false);
            openSegmentItem.setEnabled(false);
            closeSegmentItem.setEnabled(false);
            openRecentMenu.setEnabled(false);
            deleteSegmentItem.setEnabled(false);
            return;
        }

        // With no segment, new and open need a project file. The open submenu also needs at least
        // one entry in openListManager, and close and delete stay off.
        TrajectoryDataType type = controlCenter.getTrajectoryDataType();
        if (type == null) {

            /*New*/
            String momaProjectFile = controlCenter.getMomaProjectFile();
            if (momaProjectFile == null) {
                newSegmentItem.setEnabled(false);
                openSegmentMenu.setEnabled(false);
                openSegmentItem.setEnabled(false);
            } else {
                newSegmentItem.setEnabled(true);
                // For example, a project with no listed segments enables New and Open but leaves
                // the submenu disabled.
                if (openListManager.size() > 0) {
                    openSegmentMenu.setEnabled(true);
                } else {
                    openSegmentMenu.setEnabled(false);
                }
                openSegmentItem.setEnabled(true);
            }

            /*Close*/
            closeSegmentItem.setEnabled(false);

            /*Open recent*/
            if (recentItemsManager.getRecentItems().length == 0) {
                openRecentMenu.setEnabled(false);
            } else {
                openRecentMenu.setEnabled(true);
            }

            /*Delete*/
            deleteSegmentItem.setEnabled(false);

        } else {

            /*New*/
            newSegmentItem.setEnabled(true);

            /*Open*/
            openSegmentItem.setEnabled(true);

            /*Close*/
            closeSegmentItem.setEnabled(true);

            /*Open segment*/
            openSegmentMenu.setEnabled(true);

            /*Open recent*/
            if (recentItemsManager.getRecentItems().length == 0) {
                openRecentMenu.setEnabled(false);
            } else {
                openRecentMenu.setEnabled(true);
            }

            /*Delete*/
            deleteSegmentItem.setEnabled(true);
        }
    }

    /**
     * Enable/disable the adjustButton and removeButton.
     */
    public final void enabledExecuteRemoveButton() {
        // Adjust and remove share one rule: no part selection, an open segment, and a path data
        // set in the path component.
        if (isPartSelectionActive()) {

            adjustButton.setEnabled(false);
            removeButton.setEnabled(false);
            return;
        }

        TrajectoryDataType type = controlCenter.getTrajectoryDataType();
        if (type == null) {
            adjustButton.setEnabled(false);
            removeButton.setEnabled(false);
            return;
        }

        // The path data set exists only once a path has been drawn or built in the path component.
        I_DataSet dataSet = pathComponent.getPathDataSet();
        if (dataSet == null) {

            adjustButton.setEnabled(false);
            removeButton.setEnabled(false);
            return;
        }

        adjustButton.setEnabled(true);
        removeButton.setEnabled(true);
    }

    /**
     * Enable/disable the analyze components.
     */
    public final void enabledAnalyzeComponents() {

        // Depends only on whether a run project exists, not on the open segment or the analyzing
        // flag. cancelAnalyzeButton is switched together with the rest.
        Project moMaRun = controlCenter.getMoMaRun();

        /*Mapping*/
        if (moMaRun == null) {
            analyzeButton.setEnabled(false);
            cancelAnalyzeButton.setEnabled(false);
            scanPhotoCheckBox.setEnabled(false);
            scanPointCloudCheckBox.setEnabled(false);
            minimumLabel.setEnabled(false);
            secondsLabel.setEnabled(false);
            metersLabel.setEnabled(false);
            minimumSizeField.setEnabled(false);
            gapSizeField.setEnabled(false);
        } else {
            analyzeButton.setEnabled(true);
            cancelAnalyzeButton.setEnabled(true);
            scanPhotoCheckBox.setEnabled(true);
            scanPointCloudCheckBox.setEnabled(true);
            minimumLabel.setEnabled(true);
            secondsLabel.setEnabled(true);
            metersLabel.setEnabled(true);
            minimumSizeField.setEnabled(true);
            gapSizeField.setEnabled(true);
        }
    }

    /**
     * Enable/disable the view settings panel.
     */
    public final void enabledViewSettings() {

        // Enables the view controls in stages and, only if no early return is taken, tells the
        // executor to prepare viewers for the segment. Show-all needs a run and at least one
        // listed segment.
        Project moMaRun = controlCenter.getMoMaRun();
        if (moMaRun != null) {
            if (openListManager.size() > 0) {
                showAllSegmentsCheckBox.setEnabled(true);
            } else {
                showAllSegmentsCheckBox.setEnabled(false);
            }
        } else {
            showAllSegmentsCheckBox.setEnabled(false);
        }

        // Show-opened needs an open segment. The trajectory checkbox is decided just below,
        // independently of the checks after it.
        TrajectoryDataType type = controlCenter.getTrajectoryDataType();
        if (type == null) {
            showOpenedSegmentCheckBox.setEnabled(false);
        } else {
            showOpenedSegmentCheckBox.setEnabled(true);
        }

        /*Trajectories*/
        enabledCheckBoxShowTrajectory();
        /*Trajectories - end*/

        if (isPartSelectionActive()) {

            changesOnlyCheckBox.setEnabled(false);
            highlightChangesCheckBox.setEnabled(false);
            showOriginalRadio.setEnabled(false);
            showAdjustedRadio.setEnabled(false);
            return;
        }

        if (type == null) {

            changesOnlyCheckBox.setEnabled(false);
            highlightChangesCheckBox.setEnabled(false);
            showOriginalRadio.setEnabled(false);
            showAdjustedRadio.setEnabled(false);
            return;
        }

        // Without a path data set the change options and radios are off and the segment's point
        // cloud parameters are cleared.
        I_DataSet dataSet = pathComponent.getPathDataSet();
        if (dataSet == null) {

            changesOnlyCheckBox.setEnabled(false);
            highlightChangesCheckBox.setEnabled(false);
            showOriginalRadio.setEnabled(false);
            showAdjustedRadio.setEnabled(false);

            ExecuteTrajectoryAdjustment.clearPointcloudParameters(type);
            return;
        }

        // A segment that is not adjusted forces the original view and clears both change options;
        // the selections are reset as well as disabled.
        if (!type.isAdjusted()) {

            changesOnlyCheckBox.setEnabled(false);
            highlightChangesCheckBox.setEnabled(false);
            showOriginalRadio.setEnabled(false);
            showAdjustedRadio.setEnabled(false);

            showOriginalRadio.setSelected(true);
            changesOnlyCheckBox.setSelected(false);
            highlightChangesCheckBox.setSelected(false);

        } else {

            // The radios are always offered for an adjusted segment. The change options also need
            // an adjusted OPS file.
            showOriginalRadio.setEnabled(true);
            showAdjustedRadio.setEnabled(true);

            String adjustedPointcloudFile = type.getAdjustedOPSFile();
            if (adjustedPointcloudFile == null) {

                changesOnlyCheckBox.setEnabled(false);
                highlightChangesCheckBox.setEnabled(false);

            } else {

                // A removed segment viewed as adjusted offers no change options.
                if (type.isRemovedSegment() && showAdjustedRadio.isSelected()) {

                    changesOnlyCheckBox.setEnabled(false);
                    highlightChangesCheckBox.setEnabled(false);

                } else {

                    changesOnlyCheckBox.setEnabled(true);

                    // Changes-only is offered, and highlight only while viewing original data with
                    // changes-only unchecked. For example, original plus changes-only checked
                    // leaves highlight disabled.
                    if (!showAdjustedRadio.isSelected() && !changesOnlyCheckBox.isSelected()) {
                        highlightChangesCheckBox.setEnabled(true);
                    } else {
                        highlightChangesCheckBox.setEnabled(false);
                    }
                }
            }
        }

        /*Update viewer contents*/
        executor.prepareViewers(type);
    }

    /**
     * Refresh some components after executing the adjustment or remove method.
     *
     * @param type          The adjusted trajectory
     * @param fillInResults Must the result list be updated ?
     */
    public final void refreshAfterExecuting(TrajectoryDataType type, boolean fillInResults) {

        /*Refresh affected layers*/
        applyViewSettings(type);

        /*Update the view panel*/
        enabledViewSettings();

        /*Process*/
        executing = false;
        // executing is already false here, so the panel shows Adjust/Remove again, and a following
        // updateResultsList rebuilds the list instead of keeping it.
        updateExecuteButtonPanel();

        // With false, the current result list and count labels are kept.
        if (fillInResults) {
            updateResultsList();
        }
    }

    /**
     * Apply panorama view settings.
     *
     * @param type TrajectoryDataType
     */
    private void applyViewSettings(TrajectoryDataType type) {
        // Passes the adjusted-radio and changes-only states to the segment's resource mapper for
        // the panorama viewer. A null segment is ignored.
        if (type != null) {
            type.setResourceMapper(controlCenter.getPanoramaViewer(), showAdjustedData(), changesOnly());
        }
    }

    /**
     * Is the check box for showing the adjusted trajectory selected ?
     *
     * @return boolean
     */
    public final boolean isPreviewAdjustedTrajectory() {
        return previewAdjustedCheckBox.isSelected();
    }

    /**
     * Is the check box for the process preview selected ?
     *
     * @return boolean
     */
    public final boolean isPreviewAdjustment() {
        return processPreviewCheckBox.isSelected();
    }

    /**
     * Get string containing the setting of the radiobutton for the original data.
     *
     * @return String
     */
    public final String getShowOriginalData() {
        // Returns the radio state as the text true or false. The other getShow and get methods
        // below follow the same pattern for their controls.
        String settings = "" + showOriginalRadio.isSelected();
        return settings;
    }

    /**
     * Should the original data be shown in the viewers ?
     *
     * @return boolean
     */
    public final boolean showOriginalData() {
        return showOriginalRadio.isSelected();
    }

    /**
     * Get string containing the setting of the radiobutton for the adjusted data.
     *
     * @return String
     */
    public final String getShowAdjustedData() {
        String settings = "" + showAdjustedRadio.isSelected();
        return settings;
    }

    /**
     * Should the adjusted data be shown in the viewers ?
     *
     * @return boolean
     */
    public final boolean showAdjustedData() {
        return showAdjustedRadio.isSelected();
    }

    /**
     * Get string containing the setting of the HighlightChanges checkbox.
     *
     * @return String
     */
    public final String getHighlightChanges() {
        String settings = "" + highlightChangesCheckBox.isSelected();
        return settings;
    }

    /**
     * Should the changes be highlighted in the viewers ?
     *
     * @return boolean
     */
    public final boolean highlightChanges() {
        return highlightChangesCheckBox.isSelected();
    }

    /**
     * Should the opened segment be shown in the viewers ?
     *
     * @return boolean
     */
    public final boolean showOpenedSegmentOnMapcanvas() {
        // Read by the map canvas side together with showAllSegmentsOnMapcanvas to decide which
        // overlays to draw.
        return showOpenedSegmentCheckBox.isSelected();
    }

    /**
     * Should all segments be shown in the viewers ?
     *
     * @return boolean
     */
    public final boolean showAllSegmentsOnMapcanvas() {
        return showAllSegmentsCheckBox.isSelected();
    }

    /**
     * Get string containing the setting of the ChangesOnly checkbox.
     *
     * @return String
     */
    public final String getChangesOnly() {
        String settings = "" + changesOnlyCheckBox.isSelected();
        return settings;
    }

    /**
     * Should only the changes be shown in the viewer ?
     *
     * @return boolean
     */
    public final boolean changesOnly() {
        return changesOnlyCheckBox.isSelected();
    }

    /**
     * Is the toggle button for drawing the trajectory on the current map selected ?
     *
     * @return boolean
     */
    public final boolean isSelectTrajectoryPartSelected() {

        // Only the toggle of the current view counts: the 3D toggle in 3D view, otherwise the 2D
        // one.
        if (controlCenter.isView3D()) {
            return pathComponent.isToggleButtonDrawTrajectory3DMapSelected();
        }
        return pathComponent.isToggleButtonDrawTrajectory2DMapSelected();
    }

    /**
     * Is the trajectory being adjusted (or removed) ?
     *
     * @return boolean
     */
    public final boolean isExecute() {
        return executing;
    }

    /**
     * Sets a panel with the button 'execute' or a 'cancel' button
     */
    private void updateExecuteButtonPanel() {
        // Shows adjustRemovePanel while idle and the cancel button while executing, then redoes
        // layout since the child changed.
        executeButtonPanel.removeAll();
        if (!executing) {
            executeButtonPanel.add(adjustRemovePanel);
        } else {
            executeButtonPanel.add(cancelExecuteButton);
        }
        executeButtonPanel.revalidate();
        executeButtonPanel.repaint();
    }

    /**
     * Is the trajectory being analyzed ?
     *
     * @return boolean
     */
    public final boolean isAnalyze() {
        return analyzing;
    }

    /**
     * Sets a panel with the button 'analyze' or a 'cancel' button
     */
    protected final void setAnalyzePanel() {
        // Same swap for analysis: the analyze button while idle, the cancel button while
        // analyzing.
        analyzeButtonPanel.removeAll();
        if (!analyzing) {
            analyzeButtonPanel.add(analyzeButton);
        } else {
            analyzeButtonPanel.add(cancelAnalyzeButton);
        }
        analyzeButtonPanel.revalidate();
        analyzeButtonPanel.repaint();
    }

    /**
     * Method should be called if the option item Close is selected in the menu popup of the file options menu.
     */
    public final void closeMenuAction() {
        try {

            // Errors from the control center are logged and not rethrown, so the menu click always
            // returns.
            controlCenter.closeTrajectoryDataType();

        } catch (Exception ex) {
            Message.printError("AdjustmentPanel", ex, "Error while close project");
        }
    }

    /**
     * Method should be called if the option item New is selected in the menu popup of the file options menu.
     */
    public final void newMenuAction() {
        try {

            // Creates a new segment through the control center. drawTrajectoryButton's handler
            // also relies on this.
            controlCenter.createNewTrajectoryDataType();

        } catch (Exception ex) {
            Message.printError("AdjustmentPanel", ex, "Error while create new project");
        }
    }

    /**
     * Method should be called if the option item Open is selected in the menu popup of the file options menu.
     */
    public final void openMenuAction() {
        try {

            // Opens from the trajectory adjustment directory derived from the project file.
            // Nothing happens when there is no project file or the directory resolves to null.
            String momaProjectFile = controlCenter.getMomaProjectFile();
            if (momaProjectFile != null) {
                File file = new File(momaProjectFile);
                File projectLocation = TrajectoryDataType.getTrajectoryAdjustmentDirectory(file);
                if (projectLocation != null) {
                    controlCenter.openTrajectoryDataTypeWithDirectoryLocation(projectLocation);
                }
            }

        } catch (Exception ex) {
            Message.printError("AdjustmentPanel", ex, "Error while open project");
        }
    }

    /**
     * Method should be called if the option item Delete is selected in the menu popup of the file options menu.
     */
    public final void saveDeleteAction() {
        try {

            // Deletes the current segment through the control center. Any exception is logged.
            controlCenter.deleteTrajectoryDataType();

        } catch (Exception ex) {
            Message.printError("AdjustmentPanel", ex, "Error while delete project");
        }
    }

    /**
     * Method should be called if the button 'adjust' is clicked for precision adjustments of the trajectory or when the button 'remove' is clicked for the removing of a trajectory part.
     *
     * @param type                 The adjusted trajectory
     * @param adjustmentMode       String
     * @param startCapMode         String
     * @param endCapMode           String
     * @param interpolationMethod String
     */
    private void executeAdjustment(TrajectoryDataType type, String adjustmentMode, String startCapMode, String endCapMode, String interpolationMethod) {
        // Checks preconditions in order: path data set, time range, adjusted OPC file, non-empty
        // adjustments, and at least one GCP in adjust mode. The first failure shows a dialog and
        // returns. Only after all pass are the settings stored, the old adjusted data deleted and
        // the executor started.
        try {

            /*test*/
            I_DataSet dataSet = pathComponent.getPathDataSet();
            // This check comes before the reader is fetched, so the early return has no reader to
            // close.
            if (dataSet == null) {

                Message.print("AdjustmentPanel", "No trajectory path created!");
                String errorMessage = Settings.getLanguage("trajectory.execute.dialog.message0", "No trajectory path created!");
                MessageDialog.showInfoDialog(controlCenter.getComponent(), errorMessage, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);

                return;
            }
            /*test - end*/

            PointCloudReaderMR pointcloudReader = controlCenter.getOriginalPointCloudReader();
            // A missing reader is only logged. The run continues and the executor receives null.
            if (pointcloudReader == null) {
                Message.print("AdjustmentPanel", "No point cloud reader available.");
            }

            /*test*/
            double[] timeRange = controlCenter.getSelectedTimeRange();
            // Each early return from here on closes the reader if one was opened.
            if (timeRange == null) {

                if (pointcloudReader != null) {
                    pointcloudReader.close();
                }

                Message.print("AdjustmentPanel", "No time range!");
                String errorMessage = Settings.getLanguage("trajectory.execute.dialog.message2", "No time range!");
                MessageDialog.showInfoDialog(controlCenter.getComponent(), errorMessage, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);

                return;
            }
            /*Test - end*/

            File adjustedPointCloudFile = type.getAdjustedOPCFile();
            // Only the adjusted file's path string is later passed to the executor.
            if (adjustedPointCloudFile == null) {

                if (pointcloudReader != null) {
                    pointcloudReader.close();
                }

                Message.print("AdjustmentPanel", "The clipped point cloud file can't found!");
                String errorMessage = Settings.getLanguage("trajectory.execute.dialog.message3", "The clipped point cloud file can't found!");
                MessageDialog.showInfoDialog(controlCenter.getComponent(), errorMessage, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);

                return;
            }

            /*Start adjustments*/
            controlCenter.clearAdjustments();

            /*Create adjustments and cap modes*/
            // Cap modes come from the selected startCapMode and endCapMode (1: extend nearest),
            // which are only stored on the segment further down.
            Integer[] capModes = new Integer[] {TrajectoryDataType.CAP_MODE_EXTEND_NEAREST.equals(startCapMode) ? 1 : 0,
                    TrajectoryDataType.CAP_MODE_EXTEND_NEAREST.equals(endCapMode) ? 1 : 0};
            // The combo key (CURVED or LINEAR) is converted by the control center before the
            // adjustments are built.
            String interpolation = ControlCenterAdjustment.getInterpolationMethod(interpolationMethod);

            // The control center converts the mode from the string Adjusted or Removed. A null or
            // empty array stops the run with a dialog.
            TAdjustment[] groundControlPoints = controlCenter.getAdjustments(ControlCenterAdjustment.getAdjustmentMode(adjustmentMode), capModes, interpolation);
            if (groundControlPoints == null || groundControlPoints.length == 0) {

                if (pointcloudReader != null) {
                    pointcloudReader.close();
                }

                Message.print("AdjustmentPanel", "No adjustments to execute");
                String errorMessage = Settings.getLanguage("trajectory.execute.dialog.message4", "No adjustments to execute.");
                MessageDialog.showInfoDialog(controlCenter.getComponent(), errorMessage, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);

                return;
            }

            /*Get the adjustment group from the GCP's*/
            TAdjustment adjustment = groundControlPoints[0];
            // Only groundControlPoints[0] is used from here on. horizontalAdjustments stays null
            // in remove mode.
            TAdjustments adjustments = null;
            TAdjustments horizontalAdjustments = null;
            // Remove mode is recognised only by the exact string Removed, which the remove action
            // passes.
            boolean removedSegment = adjustmentMode.equals("Removed");
            Message.print("AdjustmentPanel", "Removed segment ? " + removedSegment);

            if (!removedSegment) {
                // In adjust mode the first adjustment must contain at least one GCP; a count of 0
                // stops with a dialog.
                int adjustmentCount = adjustment.size();

                Message.print("AdjustmentPanel", "Number of ground control points : " + adjustmentCount);

                if (adjustmentCount == 0) {

                    if (pointcloudReader != null) {
                        pointcloudReader.close();
                    }

                    Message.print("AdjustmentPanel", "No ground control points to execute");
                    String errorMessage = Settings.getLanguage("trajectory.execute.dialog.message5", "No ground control points to execute");
                    MessageDialog.showInfoDialog(controlCenter.getComponent(), errorMessage, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);

                    return;
                }

                // Two adjustment sets are derived from the same adjustment and cap modes: one with
                // true stored as adjustments, one with false stored as horizontalAdjustments.
                adjustments = controlCenter.getAdjustedAdjustments(adjustment, true, capModes);
                horizontalAdjustments = controlCenter.getAdjustedAdjustments(adjustment, false, capModes);
            } else {
                adjustments = controlCenter.getRemovedAdjustments(adjustment);
            }

            /*Store settings for reproducing*/
            type.setSubType(adjustmentMode);
            // The raw combo keys, such as CAP_EXTEND_NEAREST and CURVED, are stored on the segment
            // together with the mode.
            type.setCapModes(startCapMode, endCapMode);
            type.setInterpolationMethod(interpolationMethod);

            // After this, old adjusted point cloud segments are cleared, previous adjusted data
            // deleted (passing true), and new segments created, in that order, before the executor
            // is initialised.
            File pointCloudDest = type.getAdjustedPointcloudSelectionFile();

            /*Log*/
            String login = controlCenter.getApplication().getUserLoginName();
            // The run project is used without a null check, so an execution needs an open run
            // project.
            Project moMaRun = controlCenter.getMoMaRun();
            if (removedSegment) {
                MappingUtil.writeInProcessLogObject(moMaRun.getProjectDirectory(), login, "remove_part");
            } else {
                MappingUtil.writeInProcessLogObject(moMaRun.getProjectDirectory(), login, "adjust_part");
            }

            /*Set the adjusted point cloud segments to null*/
            controlCenter.clearAdjustedPointCloudSegments();

            /*Remove previous adjusted data*/
            type.deleteAdjustedData(controlCenter.getPanoramaViewer(), true);

            /*Create new adjusted point cloud segments*/
            controlCenter.createAdjustedPointCloudSegments();


            /*Initialize adjustment*/
            executor.initialize(processPreviewCheckBox.isSelected(), pointcloudReader, timeRange, pointCloudDest, adjustedPointCloudFile.getPath(), adjustment, adjustments, horizontalAdjustments, trajectoryResults, executeProgressBar);

            /*Execute adjustment*/
            boolean managed = executor.startExecute();
            // Only an execution that started changes the panel. executing is set before the
            // results refresh, so updateResultsList keeps the list just handed to the executor and
            // only refreshes labels. The control center is then disabled and the graph button
            // turned off.
            if (managed) {

                /*Process*/
                executing = true;

                /*Update execute panel*/
                updateExecuteButtonPanel();

                /*Update available results*/
                updateResultsList();

                /*Disabled components*/
                controlCenter.enabledComponents(false);

                enabledToggleButtonSelectPart(false);
            }

            // The reader is closed once the start attempt returns, whether or not the execution
            // started.
            if (pointcloudReader != null) {
                pointcloudReader.close();
            }

        } catch (Exception ex) {
            Message.printError("AdjustmentPanel", ex, "Error while creating execute");
        }
    }

    /**
     * Method should be called if the button 'start' is clicked for the start of an analysis.
     */
    private void startAnalysis() {
        // Works as a toggle. While analyzing it only requests cancellation on the analyze monitor.
        // Otherwise it checks run project, trajectories, timestamps and a minimum of at least 1
        // second, closes any open segment, disables the panel and scans on a new thread.
        try {

            // The cancel request is only a flag; the worker checks it before each range.
            if (analyzing) {
                analyzeProgressBar.getMonitor().requestCancel();
                return;
            }

            /*Mapping project*/
            final Project project = controlCenter.getMoMaRun();
            // Each failed check is logged and returns without changing analyzing or the panel.
            if (project == null) {
                Message.printError("AdjustmentPanel", "The data structure of the opened mobile Mapping Resource is outdated and cannot be used for trajectory adjustments.");
                return;
            }

            // Without trajectories there is nothing to scan.
            boolean hasTrajectory = controlCenter.hasTrajectories();
            if (!hasTrajectory) {
                Message.printError("AdjustmentPanel", "No trajectory available in the opened mobile Mapping Resource.");
                return;
            }

            /*Do the project have an Orbit point cloud file*/
            String pointCloudFile = controlCenter.getPointCloudFile();
            // A missing point cloud file is logged but does not stop the analysis.
            if (pointCloudFile == null) {
                Message.print("AdjustmentPanel", "The mobile Mapping Resource have no Orbit point cloud file.");
            }

            /*Do the trajectory files in the project have timestamps or timestamps in the ommta-files ?*/
            boolean hasTimestamp = controlCenter.checkTimestamp(project);
            // Every resource of the run needs timestamps, because the scan works on time ranges.
            if (!hasTimestamp) {
                Message.printError("AdjustmentPanel", "Missing timestamps in one of the resources of the opened mobile Mapping Resource.");
                return;
            }

            /*Test minimum time between two selected segments*/
            final double maxWaitingTime = minimumSizeField.getDouble();
            // For example 0.5 is rejected and 1.0 passes.
            if (maxWaitingTime < 1.0d) {
                Message.printError("AdjustmentPanel", "Mimimum size (second) must be greater or equal than 1.");
                return;
            }

            /*Close the current selected segment*/
            TrajectoryDataType type = controlCenter.getTrajectoryDataType();
            // Any open segment is closed before scanning, so no segment stays open while new ones
            // are created.
            if (type != null) {
                controlCenter.closeTrajectoryDataType();
            }

            /*Process*/
            analyzing = true;

            /*Update execute panel*/
            setAnalyzePanel();

            /*Disable all components before analyze*/
            enabledComponents(false);

            // enabledComponents(false) leaves the draw and graph buttons alone; with analyzing
            // true, these two calls switch them and the menu entries off.
            enabledPathComponentWhenAnalyzing();
            enabledMenuItemsWhenAnalyzing();

            /*Execute*/
            final Project fmoMaRun = project;
            // fmaxWaitingTime holds the gap field in meters, separate from maxWaitingTime above,
            // which holds the minimum in seconds. All values are read here on the event thread and
            // captured as finals, so the worker reads no field or check box itself.
            final double fmaxWaitingTime = gapSizeField.getDouble();
            final boolean scanPhotoPoints = scanPhotoCheckBox.isSelected();
            final boolean scanPointCloud = scanPointCloudCheckBox.isSelected();
            final DefaultProgressMonitor analyzeProgressMonitor = analyzeProgressBar.getMonitor();
            // This local name shadows the field and refers to the control center's path component.
            final PathComponent pathComponent = controlCenter.getPathComponent();

            // The worker scans and creates segments off the event thread. Every UI reset is posted
            // back with invokeLater from finally, so it runs even after an exception or a cancel.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        /*Get the list of all existing ommta-files in the RUN directory*/
                        ArrayList ommtaFiles = ControlCenterAdjustment.getOmmtaFilesOfTheCurrentRun(fmoMaRun.getProjectFile());

                        Message.print("AdjustmentPanel", " *** Number of existing ommta-files : " + ommtaFiles.size());

                        /*Scan photo or point files*/
                        Message.print("AdjustmentPanel", "Scanning...");
                        // MissingProjectData scans with the minimum seconds and the two scan flags
                        // and reports progress to the analyze monitor. The time ranges it returns
                        // drive segment creation.
                        MissingProjectData xdata = new MissingProjectData(fmoMaRun, maxWaitingTime, scanPhotoPoints, scanPointCloud, analyzeProgressMonitor);
                        MissingProjectData.TimeRange[] timeRanges = xdata.getTimeRanges();

                        /*Create new trajectory data types*/
                        int count = timeRanges.length;
                        // For each range the start is logged as GPS time, together with its
                        // length.
                        Message.print("AdjustmentPanel", " *** Found " + count + " ranges : ");

                        String login = Settings.getLanguage("trajectory.analyze.dialog.message", "Create new segments");
                        // The monitor is restarted as a new task of count steps, one per range.
                        analyzeProgressMonitor.newTask(login, 0.0, count);

                        for (int i = 0; i < count; i++) {

                            MissingProjectData.TimeRange range = timeRanges[i];

                            // Cancellation is checked before each range, so a range already being
                            // created finishes first and the remaining ones are skipped.
                            if (analyzeProgressMonitor.shouldCancel()) {
                                Message.print("AdjustmentPanel", "Cancelling...");
                                break;
                            }

                            // Progress is the index of the range about to be created, so it reads
                            // 0 for the first of them.
                            analyzeProgressMonitor.position(i);

                            /*Time range*/
                            double startRange = range.getStartTime();
                            double endRange = range.getEndTime();

                            /*The result*/
                            double timeSpan = (endRange - startRange);
                            // timeSpan is only logged. For example, start 100.0 and end 160.0 log
                            // 60.0.
                            Message.print("AdjustmentPanel", "*  Start : " + StandardAttributes.formatGPSTime(startRange) + " --> " + timeSpan);

                            // Each range becomes new segment data types, using the gap value and
                            // the shared ommta list.
                            ControlCenterAdjustment.createNewTrajectoryDataTypesWhenAnalyzing(pathComponent, fmoMaRun, startRange, endRange, ommtaFiles, fmaxWaitingTime);
                        }

                        Message.print("AdjustmentPanel", "Scan done");

                    } catch (Exception ex) {
                        Message.printError("AdjustmentPanel", ex, "Error during analyzing");
                    } finally {

                        // Runs on the event thread whatever happened in the worker, so the panel
                        // never stays locked in analyzing mode.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {

                                /*Process*/
                                analyzing = false;

                                // finishTask and resetCancel clear the monitor, so the next
                                // analysis starts without a pending cancel.
                                analyzeProgressMonitor.finishTask();
                                analyzeProgressMonitor.resetCancel();

                                /*Update execute panel*/
                                setAnalyzePanel();

                                /*Enabled components after analyze*/
                                enabledComponents(true);

                                // analyzing is already false here, so these fall back to the
                                // normal enable rules.
                                enabledPathComponentWhenAnalyzing();
                                enabledMenuItemsWhenAnalyzing();

                                /*Create new AdjustedOPSFile for the new created trajectory objects*/
                                controlCenter.clearAdjustedPointCloudSegments();
                                // Adjusted point cloud segments are cleared and then recreated for
                                // the new segments, after which graph and map are repainted.
                                controlCenter.createAdjustedPointCloudSegments();

                                /*Repaint the graph*/
                                controlCenter.repaintGraph();
                                controlCenter.repaintMapcanvas();
                            }
                        });
                    }
                }
            });

            thread.start();

        } catch (Exception ex) {
            Message.printError("AdjustmentPanel", ex, "Error while analyze");
        }
    }

    /**
     * Method should be called if the button 'adjust', 'remove' or 'cancel execute' is clicked
     *
     * @param action ToolAction
     */
    public final void actionPerformed(ToolAction action) {

        // Each action is matched by identity. Adjust reads the three combo keys and passes them
        // with the mode Adjusted.
        if (adjustAction == action) {
            try {

                // type may be null; executeAdjustment then fails on it and the exception is logged
                // there.
                TrajectoryDataType type = controlCenter.getTrajectoryDataType();

                ItemHolder startcapHolder = (ItemHolder) startCapCombo.getSelectedItem();
                String startCapMode = (String) startcapHolder.getObject();

                ItemHolder endcapHolder = (ItemHolder) endCapCombo.getSelectedItem();
                String endCapMode = (String) endcapHolder.getObject();

                ItemHolder interpolationHolder = (ItemHolder) interpolationCombo.getSelectedItem();
                String interpolationMethod = (String) interpolationHolder.getObject();

                executeAdjustment(type, "Adjusted", startCapMode, endCapMode, interpolationMethod);

            } catch (Exception ex) {
                Message.printError("AdjustmentPanel", ex, "Error while adjusting");
            }
        }

        // Remove ignores the combos and always passes CAP_TO_ZERO for both caps and CURVED for
        // interpolation.
        if (removeAction == action) {
            try {

                TrajectoryDataType type = controlCenter.getTrajectoryDataType();
                String startcapMode = "CAP_TO_ZERO";
                String endcapMode = "CAP_TO_ZERO";
                String interpolationMethod = "CURVED";

                executeAdjustment(type, "Removed", startcapMode, endcapMode, interpolationMethod);

            } catch (Exception ex) {
                Message.printError("AdjustmentPanel", ex, "Error while removing");
            }
        }

        // After the executor call returns, executing is cleared, so the Adjust/Remove panel comes
        // back and updateResultsList rebuilds the list from the segment's folders.
        if (cancelExecuteAction == action) {
            try {

                executor.startExecute();

                /*Process*/
                executing = false;
                updateExecuteButtonPanel();
                updateResultsList();

            } catch (Exception ex) {
                Message.printError("AdjustmentPanel", ex, "Error while cancelling execute");
            }
        }

        // Start and cancel analyze both call startAnalysis, which cancels while analyzing is true
        // and starts a new scan otherwise.
        if (analyzeAction == action) {
            try {

                startAnalysis();

            } catch (Exception ex) {
                Message.printError("AdjustmentPanel", ex, "Error while analyzing");
            }
        }

        // The cancel path therefore depends on analyzing still being true when the click arrives.
        if (cancelAnalyzeAction == action) {
            try {

                startAnalysis();

            } catch (Exception ex) {
                Message.printError("AdjustmentPanel", ex, "Error while cancelling analyze");
            }
        }
    }

    /**
     * Show one of the 3D viewer panels.
     *
     * @param selectedTabComponent I_DataSet
     */
    public final void show3DViewer(I_DataSet selectedTabComponent) {
        // Delegated unchanged to the executor.
        executor.show3DViewer(selectedTabComponent);
    }

    /**
     * Set the camera of the 3D panel to top view.
     */
    public final void open3DViewerOnTopView() {
        // Needs a path data set; without one nothing is opened.
        I_DataSet dataSet = pathComponent.getPathDataSet();
        if (dataSet == null) {
            return;
        }

        executor.open3DViewerOnTopView(dataSet);
    }

    /**
     * Method should be called if one of the GUI components in the PathComponent or one of the components located in this panel is selected.
     *
     * @param ae ActionEvent
     */
    @Override
    public final void actionPerformed(ActionEvent ae) {

        /*drawTrajectoryButton*/
        if (ae.getSource() == drawTrajectoryButton) {

            // Draw acts only when no segment is open. It creates one through newMenuAction and
            // then clicks the path component's toggle for the current view.
            TrajectoryDataType type = controlCenter.getTrajectoryDataType();
            if (type == null) {

                newMenuAction();

                if (controlCenter.isView3D()) {
                    pathComponent.getToggleButtonDrawTrajectory3DMap().doClick();
                } else {
                    pathComponent.getToggleButtonDrawTrajectory2DMap().doClick();
                }
            }
        }

        /*selectGraphButton*/
        if (ae.getSource() == selectGraphButton) {

            // Ending a selection: when the control center has no path lines, the path component
            // builds its data set from its saved lines and the segment info is refreshed;
            // otherwise the control center re-applies the current data set. Both paths re-enable
            // the panel.
            if (selectingPart) {

                selectingPart = false;

                // A null list is treated the same as an empty one.
                ArrayList<DataSetPathLine> dataSetPathLines = controlCenter.getDataSetPathLines();

                if (dataSetPathLines == null || dataSetPathLines.size() == 0) {

                    /*Create the path*/
                    pathComponent.createPathDataSetWithSavedDataSetPathLines();

                    /*sets the information*/
                    setSegmentInformation();

                    enabledComponents(true);

                } else {
                    // The data set comes from the control center's path component, which may
                    // differ from this panel's field.
                    controlCenter.setItemsWhenChangeDataset(controlCenter.getPathComponent().getPathDataSet());

                    /*Enable the gui components*/
                    enabledComponents(true);
                }

            } else {

                /*Test*/
                TrajectoryDataType segment = controlCenter.getTrajectoryDataType();
                // Starting a selection needs a segment. One is created if none is open, and the
                // click is ignored if creation leaves none.
                if (segment == null) {

                    // This calls the control center's newMenuAction, not this panel's own method.
                    controlCenter.newMenuAction();

                    segment = controlCenter.getTrajectoryDataType();
                    if (segment == null) {
                        return;
                    }
                }
                /*Test - end*/

                selectingPart = true;

                /*Show the graph tab*/
                controlCenter.showGraphTab();

                /*Disabled the gui components*/
                enabledComponents(false);
            }


            // Caption and graph are refreshed after either branch; the graph repaint is given
            // false here.
            updateSelectGraphButtonText();

            /*Repaint the graph*/
            getControlCenterAdjustment().getGraphTab().repaintGraph(false);
        }

        /*previewAdjustedCheckBox*/
        if (ae.getSource() == previewAdjustedCheckBox) {

            // Only re-renders; no settings are passed to the segment.
            executor.renderViewers();
        }

        /*processPreviewCheckBox*/
        if (ae.getSource() == processPreviewCheckBox) {

            // Switching process preview resets the execute progress bar before re-rendering.
            executeProgressBar.resetTask();

            executor.renderViewers();
        }

        /*showOriginalRadio*/
        if (ae.getSource() == showOriginalRadio) {

            // Check boxes and view settings are recomputed first, because enabledViewSettings may
            // reset selections. The result is then applied to the mapper and the viewers are
            // prepared.
            enabledCheckBoxPreview();
            enabledViewSettings();

            TrajectoryDataType type = controlCenter.getTrajectoryDataType();
            applyViewSettings(type);

            prepareViewers(type);
        }

        /*showAdjustedRadio*/
        if (ae.getSource() == showAdjustedRadio) {

            // type is used without a null check; the radio is only enabled while a segment is
            // open.
            TrajectoryDataType type = controlCenter.getTrajectoryDataType();

            // Selecting adjusted data on a removed segment clears both change options. On an
            // adjusted segment only highlight is cleared, since highlight is offered only for
            // original data.
            if (type.isRemovedSegment()) {
                if (showAdjustedRadio.isSelected()) {
                    changesOnlyCheckBox.setSelected(false);
                    highlightChangesCheckBox.setSelected(false);
                }
            } else {
                if (showAdjustedRadio.isSelected()) {
                    highlightChangesCheckBox.setSelected(false);
                }
            }

            enabledCheckBoxPreview();
            enabledViewSettings();

            applyViewSettings(type);

            prepareViewers(type);
        }

        /*changesOnlyCheckBox*/
        if (ae.getSource() == changesOnlyCheckBox) {

            // Changes-only and highlight exclude each other: checking changes-only unchecks
            // highlight, and enabledViewSettings then disables it.
            if (changesOnlyCheckBox.isSelected()) {
                highlightChangesCheckBox.setSelected(false);
            }

            enabledViewSettings();

            TrajectoryDataType type = controlCenter.getTrajectoryDataType();
            applyViewSettings(type);

            prepareViewers(type);
        }

        /*highlightChangesCheckBox*/
        if (ae.getSource() == highlightChangesCheckBox) {

            // Highlight changes nothing else in the panel, so only the mapper and viewers are
            // updated.
            TrajectoryDataType type = controlCenter.getTrajectoryDataType();
            applyViewSettings(type);

            prepareViewers(type);
        }

        /*showAllSegmentsCheckBox*/
        if (ae.getSource() == showAllSegmentsCheckBox) {

            // Both segment visibility boxes bring the segment overlay to the front before
            // re-rendering.
            controlCenter.moveSegmentMapcanvasOverlayToFront();

            executor.renderViewers();
        }

        /*showOpenedSegmentCheckBox*/
        if (ae.getSource() == showOpenedSegmentCheckBox) {

            controlCenter.moveSegmentMapcanvasOverlayToFront();

            executor.renderViewers();
        }

        /*New item in the file options menu*/
        if (ae.getSource() == newSegmentItem) {

            newMenuAction();
        }

        /*Open item in the file options menu*/
        if (ae.getSource() == openSegmentItem) {

            openMenuAction();
        }

        /*Close item in the file options menu*/
        if (ae.getSource() == closeSegmentItem) {

            closeMenuAction();
        }

        /*Delete project item in the file options menu*/
        if (ae.getSource() == deleteSegmentItem) {

            saveDeleteAction();
        }

        // The checkbox passes null, while a click on the label in mouseClicked passes an explicit
        // Boolean.
        if (ae.getSource() == showTrajectoryCheckBox) {
            showTrajectory(null);
        }
    }

    /**
     * Prepare the viewers.
     * This method should be called when the selection of the original data, adjusted data, changes only or highlight changes check box changes.
     *
     * @param type TrajectoryDataType
     */
    private void prepareViewers(TrajectoryDataType type) {
        // Thin wrapper so each view handler ends with the same executor call.
        executor.prepareViewers(type);
    }

    /**
     * Show the travelled location of the adjusted or removed trajectory in the viewer.
     *
     * @param selected Boolean
     */
    private void showTrajectory(Boolean selected) {
        // Visibility is set on the control center first, then the viewers are re-rendered to show
        // it. Errors are logged.
        try {

            /*Show or hide the trajectory*/
            controlCenter.visibleTrajectory(selected);

            /*Render the viewers*/
            executor.renderViewers();

        } catch (Exception ex) {
            Message.printError("AdjustmentPanel", ex, "Error while show trajectory");
        }
    }

    /**
     * Exposes the checkbox so the control center can read or set it directly.
     */
    public final JCheckBox getCheckBoxShowTrajectory() {
        return showTrajectoryCheckBox;
    }

    /**
     * setSelected does not fire the checkbox's action listener, so this changes the box without
     * calling showTrajectory.
     */
    public final void selectCheckBoxShowTrajectory(boolean selected) {
        showTrajectoryCheckBox.setSelected(selected);
    }

    @Override
    public final void mouseClicked(MouseEvent me) {

        // The label acts as part of the checkbox: a click on the enabled label flips the box and
        // shows or hides the trajectory with the new state.
        if (showTrajectoryLabel == me.getSource()) {

            if (!showTrajectoryLabel.isEnabled()) {
                return;
            }

            // The new state is computed from the box, not the label, so label and box cannot drift
            // apart.
            boolean selected = !showTrajectoryCheckBox.isSelected();
            selectCheckBoxShowTrajectory(selected);
            showTrajectory(selected);
        }
    }

    /**
     * The other MouseListener methods are empty; only clicks on the label matter.
     */
    @Override
    public final void mouseEntered(MouseEvent me) {
    }

    @Override
    public final void mouseExited(MouseEvent me) {
    }

    @Override
    public final void mousePressed(MouseEvent me) {
    }

    @Override
    public final void mouseReleased(MouseEvent me) {
    }

    /**
     * This method should be called if a recent item is selected in the list with the recent displayed items.
     *
     * @param recentItemsManager RecentItemsManager
     * @param nameSegment        String
     */
    public final void recentItemSelected(RecentItemsManager recentItemsManager, String nameSegment) {

        // Other managers are ignored. The method asks the control center whether another segment
        // may be opened, resolves the name to an ommta file, drops and reports names that no
        // longer resolve, refuses a segment already open, and otherwise opens it.
        if (recentItemsManager == this.recentItemsManager) {
            try {

                // When the control center refuses, the method returns silently.
                boolean openSegment = controlCenter.canOpenOtherSegment();
                if (!openSegment) {
                    return;
                }

                // A name that does not resolve is removed from the recent list before the dialog
                // is shown.
                File ommtaFile = TrajectoryDataType.getPathOmmtaFile(nameSegment);
                if (ommtaFile == null) {
                    Message.print("AdjustmentPanel", "Can't open this recent segment");
                    removeSegmentFromRecentManager(nameSegment);
                    String errorMessage = Settings.getLanguage("trajectory.recent.dialog.message1", "Can't open this recent segment!");
                    MessageDialog.showInfoDialog(controlCenter.getComponent(), errorMessage, ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
                    enabledMenuItems();
                    return;
                }

                /*Test*/
                boolean sameOmmtaFile = controlCenter.sameOmmtaFile(ommtaFile);
                // Reopening the segment already open is refused with a dialog instead of reloading
                // it.
                if (sameOmmtaFile) {

                    Message.print("AdjustmentPanel", "Segment already open");
                    String errorMessage = Settings.getLanguage("trajectory.recent.dialog.message2", "Segment already open!");
                    MessageDialog.showInfoDialog(controlCenter.getComponent(), errorMessage, ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
                    return;
                }
                /*Test - end*/

                /*Open recent segment*/
                controlCenter.openTrajectoryDataType(ommtaFile);

            } catch (Exception ex) {
                Message.printError("AdjustmentPanel", ex, "Error while open recent segment");
            }
        }
    }

    /**
     * Nothing to do when the list changes; menu states are recomputed by the enable methods.
     */
    public final void recentItemsChanged(RecentItemsManager recentItemsManager) {
    }

    /**
     * Method is called when a trajectory is selected by the user.
     *
     * @param source   PathComponent
     * @param selected boolean
     */
    public final void selectTrajectory(PathComponent source, boolean selected) {

        // The flag feeds isPartSelectionActive, so the next enable pass locks or unlocks editing.
        trajectorySelected = selected;

        // The graph is repainted with true after every selection change.
        getControlCenterAdjustment().getGraphTab().repaintGraph(true);
    }

    /**
     * Is the trajectory selected in the map component ?
     *
     * @return boolean
     */
    public final boolean isSelectTrajectory() {
        return trajectorySelected;
    }

    /**
     * Checks the time range of the current trajectory selection against the opened segment or the unprocessed segments.
     *
     * @param source    PathComponent
     * @param startTime Start time of the current trajectory selection
     * @param endTime   End time of the current trajectory selection
     * @return boolean
     */
    public final boolean checkTimestamp(PathComponent source, double startTime, double endTime) {

        // The range is accepted when the open segment contains it. Otherwise the control center
        // checks the unprocessed segments, which is also the only check when no segment is open.
        TrajectoryDataType currentDataType = controlCenter.getTrajectoryDataType();
        if (currentDataType != null) {

            boolean containedInTimeRange = currentDataType.checkTimestamp(startTime, endTime);
            if (containedInTimeRange) {
                return true;
            }
        }

        // For example, with no segment open the result depends only on the unprocessed segments.
        return controlCenter.checkTimestampUnprocessedSegments(startTime, endTime);
    }

    /**
     * Method is called from PathComponent if something in the trajectory path has been changed by the user.
     *
     * @param source             PathComponent
     * @param dataSet            I_DataSet
     * @param dataSetChanged     The path trajectory has changed
     * @param sphereVectorLength double
     */
    public final void changedDataSet(PathComponent source, I_DataSet dataSet, boolean dataSetChanged, double sphereVectorLength) {

        // When dataSetChanged is false, only info and enable states are refreshed and the graph
        // button is turned off. When true, the old adjusted data is deleted, segments rebuilt and
        // the graph prepared, the graph button turned on, and finally the control center receives
        // the new data set.
        if (!dataSetChanged) {
            /*Sets the information*/
            setSegmentInformation();
            /*Disable the button selectGraphButton*/
            enabledToggleButtonSelectPart(false);
            /*Enabled components*/
            enabledMenuItems();
            enabledExecuteRemoveButton();
            enabledCheckBoxPreview();
            enabledViewSettings();
            return;
        }

        /*Set the adjusted point cloud segments to null*/
        controlCenter.clearAdjustedPointCloudSegments();

        /*Remove previous adjusted data*/
        controlCenter.getTrajectoryDataType().deleteAdjustedData(controlCenter.getPanoramaViewer(), false);
        // The segment is used without a check, so a changed data set needs an open segment.
        // Deletion here passes false, where executeAdjustment passes true.
        controlCenter.setPanelsAfterDeleteAdjustedData();

        /*Create new adjusted point cloud segments*/
        controlCenter.createAdjustedPointCloudSegments();

        // The control center is cleared only after the adjusted segments are recreated.
        controlCenter.clear();

        /*Prepare graph*/
        controlCenter.getGraphTab().processViewport();

        /*Sets the information*/
        setSegmentInformation();
        /*Enabled the button selectGraphButton*/
        enabledToggleButtonSelectPart(true);
        /*Enabled components*/
        enabledMenuItems();
        enabledExecuteRemoveButton();
        enabledCheckBoxPreview();
        enabledViewSettings();

        // Runs last, after every panel state has been refreshed for the new path.
        controlCenter.setItemsWhenChangeDataset(dataSet);
    }

    /**
     * Get an ArrayList with all adjusted or removed data set path lines of the trajectories.
     *
     * @param simplify Simplify The DataSetPathLines
     * @return ArrayList
     */
    public final ArrayList<DataSetPathLine> getDataSetPathLines(boolean simplify) {

        // The control center is given 2.2 and its result becomes z for every path line.
        double z = controlCenter.getHeightAdjustment(2.2);

        // All trajectories are used; the null argument adds no further filter in this call.
        Trajectory[] trajectories = controlCenter.getTrajectories();
        ArrayList<DataSetPathLine> results = SimplifiedTrajectory.getDataSetPathLines(trajectories, null, simplify, z);

        return results;
    }

    /**
     * Does the Mobile Mapping Resource have trajectory medadata ?
     *
     * @return boolean
     */
    public final boolean hasTrajectories() {
        // Delegates to MoMaDataType using the current panorama viewer.
        IPanoramaViewer panoramaViewer = controlCenter.getPanoramaViewer();
        return MoMaDataType.hasTrajectories(panoramaViewer);
    }

    /**
     * Get the area trajectories in the project if available.
     *
     * @return ArrayList, or null if there is no panorama viewer
     */
    public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {
        // Returns null, not an empty list, when there is no panorama viewer, so callers must check
        // for it.
        IPanoramaViewer panoramaViewer = controlCenter.getPanoramaViewer();
        if (panoramaViewer == null) {
            return null;
        }

        // Read from the viewer's project each time; nothing is cached here.
        ArrayList<AreaTrajectoryObject> segments = AreaTrajectory.getAreaTrajectoryObjects(panoramaViewer.getProject());

        return segments;
    }

    /**
     * Does the current project have area trajectories ?
     *
     * @return boolean
     */
    public final boolean hasAreaTrajectoryObjects() {

        // Without a panorama viewer the answer is false.
        IPanoramaViewer panoramaViewer = controlCenter.getPanoramaViewer();
        if (panoramaViewer == null) {
            return false;
        }

        // Checked on the viewer's project each time it is called.
        return AreaTrajectory.hasAreaTrajectoryObjects(panoramaViewer.getProject());
    }
}
