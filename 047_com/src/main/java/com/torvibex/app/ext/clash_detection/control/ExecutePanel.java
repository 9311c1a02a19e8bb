/*
 * Builds and runs the clash-detection execute side of the tool: three sidebar panels for analysis
 * options with start, cancel and progress; for a searchable results table with follow-up, OK and
 * classification actions; and for view toggles. The start action checks the data type, point
 * cloud, CRS, trajectories and shape, saves the options, initializes ExecuteClashDetection and
 * starts it. getClearanceObjects later tags each hit, near hit and watch-list object with type,
 * colour and distance and sorts them; setTableModel turns that array into table rows and overlay
 * objects. Status and classification edits write to the objects and through controlPanel. Every
 * component is created in init, so it must run before anything else.
 */
package com.torvibex.app.ext.clash_detection.control;

import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.execute.ExecuteClashDetection;
import com.torvibex.app.ext.clash_detection.model.Classification;
import com.torvibex.app.ext.clash_detection.model.ClearanceResult;
import com.torvibex.app.ext.clash_detection.model.ResultsCellRenderer;
import com.torvibex.app.ext.clash_detection.model.SettingsItem;
import com.torvibex.app.ext.clash_detection.overlay.ExecuteMapcanvas2DOverlay;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * One instance acts as listener for its own tool actions, buttons, menu items, checkboxes, table
 * clicks and keys; each handler tells sources apart by object identity. As a Comparator it orders
 * clearance objects by ascending distance for the Arrays.sort calls in setSavedList and
 * getClearanceObjects.
 */
public final class ExecutePanel implements ToolAction.Listener, ActionListener,
                                                                 KeyListener, MouseListener,
                                                                 Comparator<ClearanceObject> {
    /**
     * Default margin texts go into the margin fields and are also parsed with Double.parseDouble
     * as fallback margins in setProject, so they must stay valid decimal strings.
     */
    public static final String MARGIN_NEAR_HIT = "0.5";
    public static final String MARGIN_WATCH_LIST = "1.0";
    /**
     * Default cluster size, used when settings are reset or carry no stored count.
     */
    public static final int MIN_POINTS_FOR_CLUSTER = 1;
    public static final int MAX_POINTS_FOR_CLUSTER = 100000;
    /**
     * Type tags stored on each ClearanceObject by setObjectType; setTableModel compares
     * co.getType() against them with equals, so a changed tag hides those rows.
     */
    public static final String TYPE_HIT = "Hit";
    public static final String TYPE_NEAR_HIT = "Near";
    public static final String TYPE_WATCH_LIST = "Watch";
    /**
     * Overlay colours that setObjectType assigns along with the matching type tag.
     */
    public static final Color COLOR_HIT = Color.RED;
    public static final Color COLOR_NEAR_HIT = Color.ORANGE.darker();
    public static final Color COLOR_WATCH_LIST = Color.YELLOW;

    /**
     * Owner panel: supplies the data type, trajectory manager, selected shape, panorama viewer and
     * extension, and stores settings, status and classification.
     */
    private ControlPanel controlPanel;

    /**
     * Analysis options: which categories the next run computes. Only the first three are checked
     * when start is pressed.
     */
    private JCheckBox hitsCheckBox;
    private JCheckBox nearHitsCheckBox;
    private JCheckBox watchListCheckBox;
    private JCheckBox cutBottomCheckBox;
    private JCheckBox minPointsCheckBox;

    /**
     * View filters, kept apart from the analysis options: they decide which already-computed
     * objects setTableModel turns into rows and overlay objects.
     */
    private JCheckBox showHitsCheckBox;
    private JCheckBox showNearHitsCheckBox;
    private JCheckBox showWatchListCheckBox;
    private JCheckBox showFollowUpOnlyCheckBox;
    private JCheckBox showLabelsCheckBox;
    private JCheckBox highlightSelectionCheckBox;

    /**
     * Free-text margin fields. getMarginNearHit and getMarginWatchList parse them and write the
     * parsed value back.
     */
    private JTextField marginNearHitField;
    private JTextField marginWatchListField;
    private ONumericTextField minPointsField;

    /**
     * Start and cancel come from ManageProjectUtils with this as listener. updateButtonPanel shows
     * only one of their buttons at a time.
     */
    private ToolAction startAction;
    private ToolAction cancelAction;

    private ToolAction followUpAction;
    private ToolAction okAction;

    private JButton startButton;
    private JButton cancelButton;
    private JButton followUpButton;
    private JButton okButton;
    private JButton classificationButton;

    private JProgressBar progressBar;

    private JTextField searchField;

    /**
     * Replaced by a fresh instance in setTableModel and on start. Each new instance empties
     * checkResults, so table rows only live until the next rebuild.
     */
    private ResultsTableModel resultsTableModel;
    /**
     * Row indexes in this table are positions in checkResults, not in clearanceObjects.
     * getClearanceObjectAt maps them back through the sequence string.
     */
    JTable resultsTable;
    private JScrollPane resultsScrollPane;
    private ResultsCellRenderer resultsRenderer;

    private JMenuItem focusMenuItem;
    private JMenuItem followUpMenuItem;
    private JMenuItem okMenuItem;
    private JMenuItem clearStatusMenuItem;
    private JPopupMenu popupMenu;

    private JPanel buttonPanel;

    /**
     * Set only after startExecute reports success. clearExecute and the cancel action reset it.
     * While it is set, mouse clicks on the table are ignored and enabledComponents disables the
     * options.
     */
    private boolean executing;

    private JLabel nearHitPrefixLabel;
    private JLabel nearHitSuffixLabel;
    private JLabel watchListPrefixLabel;
    private JLabel watchListSuffixLabel;

    /**
     * Backing list for the table rows. The inner model reads this field on every call instead of
     * keeping its own reference, so assigning a new list here also changes what the table shows.
     */
    private ArrayList<ClearanceResult> checkResults;
    private ExecuteClashDetection executeClashDetection;
    /**
     * Full distance-sorted result set, whatever filter is active. Each object carries the sequence
     * string stamped by createResult, which links a table row back to its object.
     */
    private ClearanceObject[] clearanceObjects;
    /**
     * The subset shown in the table under the current view filters and search text.
     * getOverlayClearanceObjects exposes it.
     */
    private ArrayList<ClearanceObject> overlayObjects;

    private JPanel analyzePanel;
    private JPanel resultsPanel;
    private JPanel viewSettingsPanel;

    /**
     * At most one dialog is kept. It is rebuilt on every press of the classification button and
     * only hidden, not disposed, by setClassificationWindowInvisible.
     */
    private JDialog classificationDialog;

    /**
     * Stays null until the classification dialog is first opened. Table clicks and arrow keys
     * clear its selection so a single click can apply the same classification again.
     */
    JList<ItemHolder> classificationList;

    /**
     * Only stores the owner. No components exist until init is called.
     */
    public ExecutePanel(ControlPanel controlPanel) {
        super();
        this.controlPanel = controlPanel;
    }

    /**
     * Creates actions, components and listeners, lays out the three sidebar panels, shows the
     * start button and creates the ExecuteClashDetection. The defaults are hits checked for
     * analysis and for display, with the other categories off.
     */
    public final void init() {
        this.overlayObjects = new ArrayList<ClearanceObject>();
        // Both actions get this as listener, so actionPerformed(ToolAction) receives them and
        // tells them apart by identity.
        this.startAction = ManageProjectUtils.getStartAction(this);
        this.cancelAction = ManageProjectUtils.getCancelAction(this);
        this.followUpAction = ToolActionFactory.create("", "clash_detection.action.follow_up",
                               "Follow up", null, this);
        this.okAction = ToolActionFactory.create("", "clash_detection.action.ok",
                                    "OK", null, this);
        this.searchField = OrbitComponents.createSearchTextField();
        this.searchField.addKeyListener(this);
        // The model constructor already assigns an empty checkResults list before the table is
        // created from it.
        this.resultsTableModel = new ResultsTableModel();
        this.resultsTable = OrbitComponents.createTable(resultsTableModel);
        // The table gets both mouse and key listeners. mouseClicked handles status cycling,
        // panorama and popup; keyReleased redraws the viewers after arrow-key moves.
        this.resultsTable.addMouseListener(this);
        this.resultsTable.addKeyListener(this);
        this.resultsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Cell selection lets selectNextRow restore the column the user was on, as read through
        // getSelectedColumn in the follow-up and OK handlers.
        this.resultsTable.setCellSelectionEnabled(true);
        this.resultsRenderer = new ResultsCellRenderer(this);
        // Every column uses the one renderer, which gets this panel to read row state such as
        // isMaximumReached and getClassification.
        this.resultsTable.setDefaultRenderer(Object.class, resultsRenderer);
        this.startButton = startAction.createButton(true, false, true);
        this.cancelButton = cancelAction.createButton(true, false, true);
        this.followUpButton = followUpAction.createButton(true, false, true);
        this.okButton = okAction.createButton(true, false, true);
        String language = Settings.getLanguage(
                        "clash_detection.panel.button.classification",
                        "Classification");
        this.classificationButton = OrbitComponents.createButton(language);
        this.classificationButton.addActionListener(this);
        language = Settings.getLanguage(
                       "clash_detection.panel.menu_item.focus",
                       "Focus");
        this.focusMenuItem = OrbitComponents.createMenuItem(language);
        this.focusMenuItem.addActionListener(this);
        language = Settings.getLanguage(
                       "clash_detection.panel.menu_item.follow_up",
                       "Follow Up");
        this.followUpMenuItem = OrbitComponents.createMenuItem(language);
        this.followUpMenuItem.addActionListener(this);
        language = Settings.getLanguage(
                       "clash_detection.panel.menu_item.ok",
                       "Ok");
        this.okMenuItem = OrbitComponents.createMenuItem(language);
        this.okMenuItem.addActionListener(this);
        language = Settings.getLanguage(
                       "clash_detection.panel.menu_item.clear_status",
                       "Clear Status");
        this.clearStatusMenuItem = OrbitComponents.createMenuItem(language);
        this.clearStatusMenuItem.addActionListener(this);
        this.popupMenu = OrbitComponents.createPopupMenu();
        this.popupMenu.add(focusMenuItem);
        this.popupMenu.add(followUpMenuItem);
        this.popupMenu.add(okMenuItem);
        this.popupMenu.add(clearStatusMenuItem);
        language = Settings.getLanguage(
                           "clash_detection.panel.checkbox.hits",
                           "Hits");
        this.hitsCheckBox = OrbitComponents.createCheckBox(language);
        this.hitsCheckBox.addActionListener(this);
        // Hits start checked so a first start has at least one category and passes the
        // empty-selection check in actionPerformed.
        this.hitsCheckBox.setSelected(true);
        language = Settings.getLanguage(
                           "clash_detection.panel.checkbox.near.hits",
                           "Near hits");
        this.nearHitsCheckBox = OrbitComponents.createCheckBox(language);
        this.nearHitsCheckBox.addActionListener(this);
        language = Settings.getLanguage(
                           "clash_detection.panel.checkbox.watch.list",
                           "Watch list");
        this.watchListCheckBox = OrbitComponents.createCheckBox(language);
        this.watchListCheckBox.addActionListener(this);
        language = Settings.getLanguage("clash_detection.panel.checkbox.cut.bottom",
                                        "Ignore ground level");
        this.cutBottomCheckBox = OrbitComponents.createCheckBox(language);
        language = Settings.getLanguage("clash_detection.panel.checkbox.min_points",
                                        "Min points for cluster");
        this.minPointsCheckBox = OrbitComponents.createCheckBox(language);
        language = Settings.getLanguage("clash_detection.panel.checkbox.hits",
                                       "Hits");
        this.showHitsCheckBox = OrbitComponents.createCheckBox(language);
        this.showHitsCheckBox.addActionListener(this);
        // The display toggles mirror the analysis defaults: only hits are shown.
        this.showHitsCheckBox.setSelected(true);
        language = Settings.getLanguage("clash_detection.panel.checkbox.near.hits",
                                        "Near hits");
        this.showNearHitsCheckBox = OrbitComponents.createCheckBox(language);
        this.showNearHitsCheckBox.addActionListener(this);
        language = Settings.getLanguage("clash_detection.panel.checkbox.watch.list",
                                        "Watch list");
        this.showWatchListCheckBox = OrbitComponents.createCheckBox(language);
        this.showWatchListCheckBox.addActionListener(this);
        language = Settings.getLanguage("clash_detection.panel.checkbox.follow_up.only",
                                        "Follow up only");
        this.showFollowUpOnlyCheckBox = OrbitComponents.createCheckBox(language);
        this.showFollowUpOnlyCheckBox.addActionListener(this);
        language = Settings.getLanguage("clash_detection.panel.checkbox.show.labels",
                                              "Show labels");
        this.showLabelsCheckBox = OrbitComponents.createCheckBox(language);
        this.showLabelsCheckBox.addActionListener(this);
        language = Settings.getLanguage(
                      "clash_detection.panel.checkbox.highlight.selection",
                      "Highlight selection");
        this.highlightSelectionCheckBox = OrbitComponents.createCheckBox(language);
        this.highlightSelectionCheckBox.addActionListener(this);
        // Margin fields are plain text, not numeric fields. Invalid input is handled when the text
        // is parsed, not while typing.
        this.marginNearHitField = OrbitComponents.createTextField(2);
        this.marginNearHitField.setText(MARGIN_NEAR_HIT);
        this.marginWatchListField = OrbitComponents.createTextField(2);
        this.marginWatchListField.setText(MARGIN_WATCH_LIST);
        this.minPointsField = OrbitComponents.createNumericTextField(
                              1.0,
                              3,
                              2);
        this.progressBar = new JProgressBar();
        String nearHitPrefix = Settings.getLanguage(
                                   "clash_detection.panel.label.near.hit",
                                   "within");
        this.nearHitPrefixLabel = OrbitComponents.createLabel(nearHitPrefix);
        String nearHitSuffix = Settings.getLanguage(
                                   "clash_detection.panel.label.near.hit.meter",
                                   "m");
        this.nearHitSuffixLabel = OrbitComponents.createLabel(nearHitSuffix);
        String watchListPrefix = Settings.getLanguage(
                                   "clash_detection.panel.label.watch.list",
                                   "within");
        this.watchListPrefixLabel = OrbitComponents.createLabel(watchListPrefix);
        String watchListSuffix = Settings.getLanguage(
                                   "clash_detection.panel.label.watch.list.meter",
                                   "m");
        this.watchListSuffixLabel = OrbitComponents.createLabel(watchListSuffix);
        // The slot whose single child updateButtonPanel swaps between start and cancel. It sits
        // inside the progress panel added to the analysis panel.
        this.buttonPanel = ManageProjectUtils.getButtonPanel();
        JPanel nearHitPanel =
               OrbitComponents.createPanel(new HorizontalLayout());
        nearHitPanel.add(nearHitsCheckBox, HorizontalLayout.place(0, true));
        nearHitPanel.add(nearHitPrefixLabel, HorizontalLayout.place(2, true));
        nearHitPanel.add(marginNearHitField, HorizontalLayout.place(2, true));
        nearHitPanel.add(nearHitSuffixLabel, HorizontalLayout.place(2, true));
        JPanel watchListPanel =
               OrbitComponents.createPanel(new HorizontalLayout());
        watchListPanel.add(watchListCheckBox, HorizontalLayout.place(0, true));
        watchListPanel.add(watchListPrefixLabel, HorizontalLayout.place(2, true));
        watchListPanel.add(marginWatchListField, HorizontalLayout.place(2, true));
        watchListPanel.add(watchListSuffixLabel, HorizontalLayout.place(2, true));
        JPanel minPointsPanel =
               OrbitComponents.createPanel(new HorizontalLayout());
        minPointsPanel.add(minPointsCheckBox, HorizontalLayout.place(0, true));
        minPointsPanel.add(minPointsField, HorizontalLayout.place(2, true));
        JPanel westPanel = OrbitComponents.createPanel(
                           new HorizontalLayout());
        westPanel.add(followUpButton, HorizontalLayout.place(0));
        westPanel.add(okButton, HorizontalLayout.place(2));
        westPanel.add(classificationButton, HorizontalLayout.place(2));
        JPanel actionsPanel =
               OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        actionsPanel.add(westPanel);
        // Fixed preferred size for the results scroll pane. The horizontal scrollbar is never
        // shown, so the four columns share this width.
        Dimension resultsTableSize = new Dimension(165, 145);
        this.resultsScrollPane = OrbitComponents.createScrollPane(
                                 resultsTable,
                                 ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.resultsScrollPane.setPreferredSize(resultsTableSize);
        JPanel panelAnalyze = OrbitLookAndFeel.createSideBarPanel();
        panelAnalyze.setLayout(new VerticalLayout());
        panelAnalyze.add(hitsCheckBox, VerticalLayout.place(0, true));
        panelAnalyze.add(nearHitPanel, VerticalLayout.place(2, true));
        panelAnalyze.add(watchListPanel, VerticalLayout.place(2, true));
        panelAnalyze.add(cutBottomCheckBox, VerticalLayout.place(2, true));
        panelAnalyze.add(minPointsPanel, VerticalLayout.place(2, true));
        JPanel panel = ManageProjectUtils.getProgressPanel(buttonPanel, progressBar);
        panelAnalyze.add(panel, VerticalLayout.place(5, true));
        JPanel panelResults = OrbitLookAndFeel.createSideBarPanel();
        panelResults.setLayout(new VerticalLayout());
        panelResults.add(searchField, VerticalLayout.place(0, true));
        panelResults.add(resultsScrollPane, VerticalLayout.place(5, true));
        panelResults.add(actionsPanel, VerticalLayout.place(5, true));
        JPanel panelViewSettings = OrbitLookAndFeel.createSideBarPanel();
        panelViewSettings.setLayout(new VerticalLayout());
        panelViewSettings.add(showHitsCheckBox, VerticalLayout.place(0));
        panelViewSettings.add(showNearHitsCheckBox, VerticalLayout.place(0));
        panelViewSettings.add(showWatchListCheckBox, VerticalLayout.place(0));
        panelViewSettings.add(showFollowUpOnlyCheckBox, VerticalLayout.place(0));
        // The larger gap of 8 sets the label and highlight toggles apart from the four filter
        // toggles above them.
        panelViewSettings.add(showLabelsCheckBox, VerticalLayout.place(8));
        panelViewSettings.add(highlightSelectionCheckBox, VerticalLayout.place(0));
        // ManageProjectUtils wraps each raw sidebar panel; the getters below return the wrapped
        // panels.
        this.analyzePanel = ManageProjectUtils.getPanelAnalyze(panelAnalyze);
        this.resultsPanel = ManageProjectUtils.getPanelResults(panelResults);
        this.viewSettingsPanel = ManageProjectUtils.getBlockPanelViewSettings(panelViewSettings);
        // executing is still false here, so this places the start button.
        updateButtonPanel();
        // Replaces the list set by the model constructor. The model reads the field on each call,
        // so the table still sees this new empty list.
        this.checkResults = new ArrayList<ClearanceResult>();
        // Create the map canvas overlay.
        ExecuteMapcanvas2DOverlay overlay = new ExecuteMapcanvas2DOverlay(controlPanel);
        // Created last. Until then the executor-facing getters below fall back to false, 0 or
        // null.
        this.executeClashDetection = new ExecuteClashDetection(controlPanel);
    }

    public final JPanel getAnalyzePanel() {
        return analyzePanel;
    }

    public final JPanel getResultsPanel() {
        return resultsPanel;
    }

    public final JPanel getViewSettingsPanel() {
        return viewSettingsPanel;
    }

    public final ClashDetectionDataType getClashDetectionDataType() {
        return controlPanel.getClashDetectionDataType();
    }

    public final ControlPanel getControlPanel() {
        return controlPanel;
    }
    public final ExecuteClashDetection getExecuteClashDetection() {
        return executeClashDetection;
    }

    /**
     * Reads the executor's cut-bottom setting, not the checkbox. Returns false before init.
     */
    public final boolean cutBottomExecute() {
        if (executeClashDetection != null) {
            return executeClashDetection.cutBottom();
        }
        return false;
    }

    /**
     * Margin the executor was initialized with, which can differ from the text field until the
     * next initialize. Returns 0 before init.
     */
    public final double getMarginNearHitsExecute() {
        if (executeClashDetection != null) {
            return executeClashDetection.getMarginNearHits();
        }
        return 0;
    }

    public final double getMarginWatchListExecute() {
        if (executeClashDetection != null) {
            return executeClashDetection.getMarginWatchList();
        }
        return 0;
    }

    /**
     * Reference point on the path held by the executor. Returns null before init.
     */
    public final OPoint3D getMetricPointPathExecute() {
        if (executeClashDetection != null) {
            return executeClashDetection.getMetricPointPath();
        }
        return null;
    }

    /**
     * Ignored before init. Otherwise moves the executor's reference point on the path.
     */
    public final void setNewMetricPointPath(OPoint3D pt) {
        if (executeClashDetection != null) {
            executeClashDetection.setMetricPointPath(pt);
        }
    }

    /**
     * Not read-only: parses the field with 0.5 given to Numbers.getDouble as its fallback and then
     * writes the result back in Double.toString form. A result of 2 therefore shows as "2.0".
     * setExecute and the start action call it, so the field text is normalized on each run.
     */
    public final double getMarginNearHit() {
        double margin = 0;
        String val = marginNearHitField.getText();
        double DEF_MARGIN_NEAR_HIT = Numbers.getDouble(val, 0.5);
        margin = DEF_MARGIN_NEAR_HIT;
        marginNearHitField.setText(margin + "");
        return margin;
    }

    /**
     * Same as getMarginNearHit, with 1.0 as the fallback passed to Numbers.getDouble. The field is
     * rewritten with the parsed value.
     */
    public final double getMarginWatchList() {
        double margin = 0;
        String val = marginWatchListField.getText();
        double DEF_MARGIN_WATCH_LIST = Numbers.getDouble(val, 1.0);
        margin = DEF_MARGIN_WATCH_LIST;
        marginWatchListField.setText(margin + "");
        return margin;
    }

    /**
     * Sets enabled states for four cases, checked in order: a run in progress, position-shape
     * mode, no data type, and the normal state. Only the first three disable everything. The
     * running branch leaves start, cancel and the progress bar alone, so the cancel button shown
     * during a run keeps its state. Each branch also hides the classification dialog, because it
     * acts on table rows that are locked.
     */
    public final void enabledComponents() {
        if (isExecuting()) {
            hitsCheckBox.setEnabled(false);
            nearHitsCheckBox.setEnabled(false);
            watchListCheckBox.setEnabled(false);
            showHitsCheckBox.setEnabled(false);
            showNearHitsCheckBox.setEnabled(false);
            showWatchListCheckBox.setEnabled(false);
            showFollowUpOnlyCheckBox.setEnabled(false);
            showLabelsCheckBox.setEnabled(false);
            highlightSelectionCheckBox.setEnabled(false);
            cutBottomCheckBox.setEnabled(false);
            minPointsCheckBox.setEnabled(false);
            minPointsField.setEnabled(false);
            marginNearHitField.setEnabled(false);
            marginWatchListField.setEnabled(false);
            followUpButton.setEnabled(false);
            okButton.setEnabled(false);
            classificationButton.setEnabled(false);
            // Hidden, not disposed. A later press of the classification button disposes it and
            // builds a new one.
            setClassificationWindowInvisible();
            searchField.setEnabled(false);
            resultsTable.setEnabled(false);
            nearHitPrefixLabel.setEnabled(false);
            nearHitSuffixLabel.setEnabled(false);
            watchListPrefixLabel.setEnabled(false);
            watchListSuffixLabel.setEnabled(false);
        }
        else if (controlPanel.isModePositionShapeActivated()) {
            hitsCheckBox.setEnabled(false);
            nearHitsCheckBox.setEnabled(false);
            watchListCheckBox.setEnabled(false);
            showHitsCheckBox.setEnabled(false);
            showNearHitsCheckBox.setEnabled(false);
            showWatchListCheckBox.setEnabled(false);
            showFollowUpOnlyCheckBox.setEnabled(false);
            showLabelsCheckBox.setEnabled(false);
            highlightSelectionCheckBox.setEnabled(false);
            cutBottomCheckBox.setEnabled(false);
            minPointsCheckBox.setEnabled(false);
            minPointsField.setEnabled(false);
            marginNearHitField.setEnabled(false);
            marginWatchListField.setEnabled(false);
            startButton.setEnabled(false);
            cancelButton.setEnabled(false);
            followUpButton.setEnabled(false);
            okButton.setEnabled(false);
            classificationButton.setEnabled(false);
            setClassificationWindowInvisible();
            searchField.setEnabled(false);
            resultsTable.setEnabled(false);
            nearHitPrefixLabel.setEnabled(false);
            nearHitSuffixLabel.setEnabled(false);
            watchListPrefixLabel.setEnabled(false);
            watchListSuffixLabel.setEnabled(false);
        }
        else if (getClashDetectionDataType() == null) {
            hitsCheckBox.setEnabled(false);
            nearHitsCheckBox.setEnabled(false);
            watchListCheckBox.setEnabled(false);
            showHitsCheckBox.setEnabled(false);
            showNearHitsCheckBox.setEnabled(false);
            showWatchListCheckBox.setEnabled(false);
            showFollowUpOnlyCheckBox.setEnabled(false);
            showLabelsCheckBox.setEnabled(false);
            highlightSelectionCheckBox.setEnabled(false);
            cutBottomCheckBox.setEnabled(false);
            minPointsCheckBox.setEnabled(false);
            minPointsField.setEnabled(false);
            marginNearHitField.setEnabled(false);
            marginWatchListField.setEnabled(false);
            startButton.setEnabled(false);
            cancelButton.setEnabled(false);
            followUpButton.setEnabled(false);
            okButton.setEnabled(false);
            classificationButton.setEnabled(false);
            setClassificationWindowInvisible();
            // Only the no-data-type branch disables the progress bar; the normal branch enables it
            // again.
            progressBar.setEnabled(false);
            searchField.setEnabled(false);
            resultsTable.setEnabled(false);
            nearHitPrefixLabel.setEnabled(false);
            nearHitSuffixLabel.setEnabled(false);
            watchListPrefixLabel.setEnabled(false);
            watchListSuffixLabel.setEnabled(false);
        }
        else {
            hitsCheckBox.setEnabled(true);
            nearHitsCheckBox.setEnabled(true);
            watchListCheckBox.setEnabled(true);
            // The three category view toggles need both a path data set and a selected hit shape.
            // Without them there is nothing to filter.
            if (controlPanel.getPathComponent().getPathDataSet() != null
                    && controlPanel.getSelectedShapeHit() != null) {
                showHitsCheckBox.setEnabled(true);
                showNearHitsCheckBox.setEnabled(true);
                showWatchListCheckBox.setEnabled(true);
            }
            else {
                showHitsCheckBox.setEnabled(false);
                showNearHitsCheckBox.setEnabled(false);
                showWatchListCheckBox.setEnabled(false);
            }
            // Label, highlight and follow-up-only toggles only mean something once results exist,
            // so an empty or missing result array disables them.
            if (clearanceObjects != null && clearanceObjects.length != 0) {
                showFollowUpOnlyCheckBox.setEnabled(true);
                showLabelsCheckBox.setEnabled(true);
                highlightSelectionCheckBox.setEnabled(true);
            }
            else {
                showFollowUpOnlyCheckBox.setEnabled(false);
                showLabelsCheckBox.setEnabled(false);
                highlightSelectionCheckBox.setEnabled(false);
            }
            cutBottomCheckBox.setEnabled(true);
            minPointsCheckBox.setEnabled(true);
            minPointsField.setEnabled(true);
            marginNearHitField.setEnabled(true);
            marginWatchListField.setEnabled(true);
            startButton.setEnabled(true);
            cancelButton.setEnabled(true);
            // checkResults holds the rows currently in the table, after filtering. A search that
            // matches nothing disables the follow-up, OK and classification buttons even though
            // results exist.
            if (checkResults.size() == 0) {
                followUpButton.setEnabled(false);
                okButton.setEnabled(false);
                classificationButton.setEnabled(false);
            }
            else {
                followUpButton.setEnabled(true);
                okButton.setEnabled(true);
                classificationButton.setEnabled(true);
            }
            progressBar.setEnabled(true);
            searchField.setEnabled(true);
            resultsTable.setEnabled(true);
            nearHitPrefixLabel.setEnabled(true);
            nearHitSuffixLabel.setEnabled(true);
            watchListPrefixLabel.setEnabled(true);
            watchListSuffixLabel.setEnabled(true);
        }
    }

    /**
     * Enables menu items by selection size. Focus needs exactly one row because showPanorama reads
     * only getSelectedRow. Follow up, OK and clear status work on every selected row through
     * setStatusForSelected.
     */
    private void updateContextMenu() {
        int count = resultsTable.getSelectedRowCount();
        if (count == 0) {
            focusMenuItem.setEnabled(false);
            followUpMenuItem.setEnabled(false);
            okMenuItem.setEnabled(false);
            clearStatusMenuItem.setEnabled(false);
        }
        else if (count == 1) {
            focusMenuItem.setEnabled(true);
            followUpMenuItem.setEnabled(true);
            okMenuItem.setEnabled(true);
            clearStatusMenuItem.setEnabled(true);
        }
        else {
            focusMenuItem.setEnabled(false);
            followUpMenuItem.setEnabled(true);
            okMenuItem.setEnabled(true);
            clearStatusMenuItem.setEnabled(true);
        }
    }

    /**
     * Returns the three category view toggles in fixed order: index 0 hits, 1 near hits, 2 watch
     * list.
     */
    public final Boolean[] getSelectedCheckBoxes() {
        Boolean[] selectedCheckBoxes = new Boolean[3];
        selectedCheckBoxes[0] = showHitsCheckBox.isSelected();
        selectedCheckBoxes[1] = showNearHitsCheckBox.isSelected();
        selectedCheckBoxes[2] = showWatchListCheckBox.isSelected();
        return selectedCheckBoxes;
    }

    /**
     * With no data type, clears all results and resets every control to the defaults used by init.
     * Otherwise it copies a stored SettingsItem into the controls and initializes the executor
     * from it, or uses the defaults when no item is stored, then loads the saved results. A stored
     * entry that is null leaves its checkbox as it was, but the matching local flag stays false,
     * so the executor can then get false even though the box shows checked.
     */
    public final void setProject(SettingsItem settingsItem) {
        Message.print("ExecutePanel","Set project in this panel");
        ClashDetectionDataType datatype = getClashDetectionDataType();
        if (datatype == null) {
            Message.print("ExecutePanel","Clear this panel");
            clearanceObjects = null;
            overlayObjects.clear();
            executeClashDetection.clearClearanceObjects();
            hitsCheckBox.setSelected(true);
            nearHitsCheckBox.setSelected(false);
            watchListCheckBox.setSelected(false);
            showHitsCheckBox.setSelected(true);
            showNearHitsCheckBox.setSelected(false);
            showWatchListCheckBox.setSelected(false);
            showFollowUpOnlyCheckBox.setSelected(false);
            showLabelsCheckBox.setSelected(true);
            highlightSelectionCheckBox.setSelected(false);
            cutBottomCheckBox.setSelected(true);
            minPointsCheckBox.setSelected(true);
            // The field takes a double, so the int default is cast.
            minPointsField.setValue((double)MIN_POINTS_FOR_CLUSTER);
            marginNearHitField.setText(MARGIN_NEAR_HIT);
            marginWatchListField.setText(MARGIN_WATCH_LIST);
            refreshPanel();
        }
        else {
            Message.print("ExecutePanel","Set this panel");
            if (settingsItem != null) {
                boolean showHits = false;
                boolean showNearHits = false;
                boolean showWatchList = false;
                boolean cutBottom = false;
                int minPoints = MIN_POINTS_FOR_CLUSTER;
                // Fallback margins used when the settings item has no stored margin text.
                double marginNearHits = Double.parseDouble(MARGIN_NEAR_HIT);
                double marginWatchList = Double.parseDouble(MARGIN_WATCH_LIST);
                String settinsItem = settingsItem.getFlagAllhits();
                if (settinsItem != null) {
                    // Only the exact string "true" selects a box. Any other non-null text, such as
                    // "TRUE", clears it.
                    if (settinsItem.equals("true")) {
                        hitsCheckBox.setSelected(true);
                        showHits = true;
                    }
                    else {
                        hitsCheckBox.setSelected(false);
                    }
                }
                settinsItem = settingsItem.getIncludeNearHits();
                if (settinsItem != null) {
                    if (settinsItem.equals("true")) {
                        nearHitsCheckBox.setSelected(true);
                        showNearHits = true;
                    }
                    else {
                        nearHitsCheckBox.setSelected(false);
                    }
                }
                settinsItem = settingsItem.getIncludeWatchList();
                if (settinsItem != null) {
                    if (settinsItem.equals("true")) {
                        watchListCheckBox.setSelected(true);
                        showWatchList = true;
                    }
                    else {
                        watchListCheckBox.setSelected(false);
                    }
                }
                settinsItem = settingsItem.getShowHits();
                if (settinsItem != null) {
                    if (settinsItem.equals("true")) {
                        showHitsCheckBox.setSelected(true);
                    }
                    else {
                        showHitsCheckBox.setSelected(false);
                    }
                }
                settinsItem = settingsItem.getShowNearHits();
                if (settinsItem != null) {
                    if (settinsItem.equals("true")) {
                        showNearHitsCheckBox.setSelected(true);
                    }
                    else {
                        showNearHitsCheckBox.setSelected(false);
                    }
                }
                settinsItem = settingsItem.getShowWatchList();
                if (settinsItem != null) {
                    if (settinsItem.equals("true")) {
                        showWatchListCheckBox.setSelected(true);
                    }
                    else {
                        showWatchListCheckBox.setSelected(false);
                    }
                }
                settinsItem = settingsItem.getShowFollowUpOnly();
                if (settinsItem != null) {
                    if (settinsItem.equals("true")) {
                        showFollowUpOnlyCheckBox.setSelected(true);
                    }
                    else {
                        showFollowUpOnlyCheckBox.setSelected(false);
                    }
                }
                // Labels and highlight are not stored in settings; each project load resets them
                // to on and off.
                showLabelsCheckBox.setSelected(true);
                highlightSelectionCheckBox.setSelected(false);
                settinsItem = settingsItem.getCutBottom();
                if (settinsItem != null) {
                    if (settinsItem.equals("true")) {
                        cutBottomCheckBox.setSelected(true);
                        cutBottom = true;
                    }
                    else {
                        cutBottomCheckBox.setSelected(false);
                    }
                }
                settinsItem = settingsItem.getMinPointsForCluster();
                if (settinsItem != null) {
                    if (settinsItem.equals("true")) {
                        minPointsCheckBox.setSelected(true);
                    }
                    else {
                        minPointsCheckBox.setSelected(false);
                    }
                }
                // The stored count must be an integer string. Text such as "1.5" makes
                // Integer.parseInt throw, and nothing here catches it.
                settinsItem = settingsItem.getMinimumNumberOfPoints();
                if (settinsItem != null) {
                    minPointsField.setText(settinsItem);
                    minPoints = Integer.parseInt(settinsItem);
                }
                settinsItem = settingsItem.getMarginNearHits();
                if (settinsItem != null) {
                    marginNearHitField.setText(settinsItem);
                    marginNearHits = Double.parseDouble(settinsItem);
                }
                settinsItem = settingsItem.getMarginWatchList();
                if (settinsItem != null) {
                    marginWatchListField.setText(settinsItem);
                    marginWatchList = Double.parseDouble(settinsItem);
                }
                // This short initialize form takes only options; the run inputs (file, CRS, paths,
                // directory, progress bar) are passed only by the start action.
                executeClashDetection.initialize(showHits, showNearHits, showWatchList,
                                         cutBottom, minPoints, marginNearHits,
                                         marginWatchList);
            }
            else {
                hitsCheckBox.setSelected(true);
                nearHitsCheckBox.setSelected(false);
                watchListCheckBox.setSelected(false);
                showHitsCheckBox.setSelected(true);
                showNearHitsCheckBox.setSelected(false);
                showWatchListCheckBox.setSelected(false);
                showFollowUpOnlyCheckBox.setSelected(false);
                showLabelsCheckBox.setSelected(true);
                highlightSelectionCheckBox.setSelected(false);
                cutBottomCheckBox.setSelected(true);
                minPointsCheckBox.setSelected(true);
                minPointsField.setValue((double)MIN_POINTS_FOR_CLUSTER);
                marginNearHitField.setText(MARGIN_NEAR_HIT);
                marginWatchListField.setText(MARGIN_WATCH_LIST);
                double marginNearHits = Double.parseDouble(MARGIN_NEAR_HIT);
                double marginWatchList = Double.parseDouble(MARGIN_WATCH_LIST);
                executeClashDetection.initialize(true, false, false, true,
                                         MIN_POINTS_FOR_CLUSTER, marginNearHits,
                                         marginWatchList);
            }
            // Loads the results stored in the data type, then clears the executor's live lists so
            // the table rebuilt by refreshPanel comes from the saved array.
            setSavedList();
            executeClashDetection.clearClearanceObjects();
            refreshPanel();
            PreparePanel preparePanel = controlPanel.getPreparePanel();
            preparePanel.refreshShape();
        }
    }

    /**
     * Expects a non-null data type; setProject calls it only in that branch. The returned array is
     * sorted in place by ascending distance, so table order follows distance.
     */
    public final void setSavedList() {
        ClashDetectionDataType datatype = getClashDetectionDataType();
        clearanceObjects = datatype.getClearanceObjects();
        if (clearanceObjects != null) {
            Arrays.sort(clearanceObjects, this);
        }
    }

    /**
     * Stamps seq and n onto the object as strings before building the row. getClearanceObjectAt
     * later finds the object again by that sequence. The distance is turned into text by
     * Numbers.doubleToString with 0 as its second argument.
     */
    private static ClearanceResult createResult(ClearanceObject clearanceObject,
                                                String type, int seq, int n) {
        ArrayList list = clearanceObject.getList();
        SpatialBounds bounds = clearanceObject.getSpatialBounds();
        double dist = clearanceObject.getDistance();
        String val = Numbers.doubleToString(dist, 0);
        String status = clearanceObject.getStatus();
        clearanceObject.setSequence(seq + "");
        clearanceObject.setNumber(n + "");
        boolean maximumReached = clearanceObject.maximumIsReached();
        String classification = clearanceObject.getClassification();
        ClearanceResult clearResult = new ClearanceResult(seq + "", n + "", val, type, 
                                           status, list, bounds, maximumReached,
                                           classification);
        return clearResult;
    }

    /**
     * Rebuilds the table and overlay list from clearanceObjects, after first recomputing them from
     * the executor when getNew is true. seq and the three counters all start at 1 and step
     * together for every object, even skipped ones, so an object's number is its 1-based position
     * in the sorted array. With three objects where only the first and third are "follow up" and
     * follow-up-only is on, the rows get numbers 1 and 3. The search text is a substring test on
     * the sequence: "1" matches 1, 10, 12 and 21.
     */
    public final void setTableModel(boolean getNew) {
        overlayObjects.clear();
        // A new model empties checkResults, so the loop below starts from no rows.
        this.resultsTableModel = new ResultsTableModel();
        if (getNew) {
            clearanceObjects = getClearanceObjects();
        }
        if (clearanceObjects != null) {
            String filter = searchField.getText();
            int seq = 1;
            int h = 1, nh = 1, wl = 1;
            for (int i = 0; i < clearanceObjects.length; i++) {
                ClearanceObject co = clearanceObjects[i];
                String status = co.getStatus();
                boolean showFollowUpOnly = showFollowUpOnly();
                // getStatus must not return null here, because equals is called on it. Skipped
                // objects still use up a number, which keeps numbers stable when filters change.
                if (showFollowUpOnly && !status.equals("follow up")) {
                    seq++;
                    h++;
                    nh++;
                    wl++;
                    continue;
                }
                ClearanceResult result = null;
                String type = co.getType();
                // An object whose category view toggle is off gets no row, but the counters below
                // still move past it.
                if (type.equals(TYPE_HIT) && showHitsCheckBox.isSelected()) {
                    result = createResult(co, type, seq, h);
                }
                else if (type.equals(TYPE_NEAR_HIT) && showNearHitsCheckBox.isSelected()) {
                    result = createResult(co, type, seq, nh);
                }
                else if (type.equals(TYPE_WATCH_LIST) && showWatchListCheckBox.isSelected()) {
                    result = createResult(co, type, seq, wl);
                }
                if (result != null) {
                    // A null or blank search text shows every row that passed the filters.
                    if (filter == null) {
                        overlayObjects.add(co);
                        resultsTableModel.addCheckResult(result);
                    }
                    else if (filter.trim().length() == 0) {
                        overlayObjects.add(co);
                        resultsTableModel.addCheckResult(result);
                    }
                    else {
                        String key = result.getSequence();
                        if (key.contains(filter)) {
                            overlayObjects.add(co);
                            resultsTableModel.addCheckResult(result);
                        }
                    }
                }
                seq++;
                h++;
                nh++;
                wl++;
            }
        }
        // The table is switched to the filled model only at the end, so no row-insert events are
        // needed while rows are added.
        resultsTable.setModel(resultsTableModel);
    }

    /**
     * Only the null check on the model guards this. row must be a valid index into checkResults,
     * or ArrayList.get throws.
     */
    public final boolean isMaximumReached(int r) {
        if (resultsTableModel == null) return false;
        ClearanceResult clearanceResult = resultsTableModel.getRecord(r);
        return clearanceResult.isMaximumReached();
    }

    /**
     * Moves the executor's reference point to the trajectory's first metric point. Failures are
     * logged and do not stop the caller; the start action relies on this.
     */
    public final void setFirstPointPath() {
        try {
            OPoint3D pt = controlPanel.getTrajectManager().getFirstMetricPoint();
            executeClashDetection.setMetricPointPath(pt);
        } catch (Exception e) {
            Message.printError("ExecutePanel", e,
             "Error while set first point on path.");
        }
    }

    /**
     * Resets the panel when a run ends: clears the flag, restores the start button, zeroes
     * progress, re-evaluates enabled states through the owner and refreshes the shape in the
     * prepare panel.
     */
    public final void clearExecute() {
        executing = false;
        updateButtonPanel();
        progressBar.setValue(0);
        controlPanel.enabledComponents();
        PreparePanel preparePanel = controlPanel.getPreparePanel();
        preparePanel.refreshShape();
    }

    public final boolean isExecuting() {
        return executing;
    }

    /**
     * Saves the current options as strings through controlPanel.saveSettings; the argument order
     * must match its parameters. The three show values come from the arguments, which are the
     * analysis choices, so the stored view flags match what is being computed. Reading the margins
     * also rewrites their fields in normalized form. The view is then reset to labels on and
     * highlight off and redrawn.
     */
    public final void setExecute(boolean showHits, boolean showNearHits, boolean showWatchList) {
        String str_hitsCheckBox = "" + hitsCheckBox.isSelected();
        String str_nearHitsCheckBox = "" + nearHitsCheckBox.isSelected();
        String str_watchListCheckBox = "" + watchListCheckBox.isSelected();
        String str_showHitsCheckBox = "" + showHits;
        String str_showNearHitsCheckBox = "" + showNearHits;
        String str_showWatchListCheckBox = "" + showWatchList;
        String str_showFollowUpOnlyCheckBox = "" + showFollowUpOnlyCheckBox.isSelected();
        String str_cutBottomCheckBox = "" + cutBottomCheckBox.isSelected();
        String str_minPointsCheckBox = "" + minPointsCheckBox.isSelected();
        // The field value is read as a whole number and saved in that form.
        int minPoints = getMinPointsValue();
        String str_minPointsField = "" + minPoints;
        double marginNearHit = getMarginNearHit();
        String str_marginNearHit = "" + marginNearHit;
        double marginWatchList = getMarginWatchList();
        String str_marginWatchList = "" + marginWatchList;
        PreparePanel preparePanel = controlPanel.getPreparePanel();
        // The trajectory height adjustment and shape name come from the prepare panel, so a run's
        // saved settings also cover that panel's choices.
        double trajectoryHeightAdjustment = preparePanel.getValueTrajectoryHeightAdjustment();
        String str_trajectoryHeightAdjustment = "" + trajectoryHeightAdjustment;
        String shapeNameSelected = preparePanel.getNameSelectedShapeDataSetInList();
        controlPanel.saveSettings(str_hitsCheckBox, str_nearHitsCheckBox,
                                  str_watchListCheckBox, str_showHitsCheckBox,
                                  str_showNearHitsCheckBox, str_showWatchListCheckBox,
                                  str_showFollowUpOnlyCheckBox, str_cutBottomCheckBox,
                                  str_minPointsCheckBox, str_minPointsField,
                                  str_marginNearHit, str_marginWatchList,
                                  str_trajectoryHeightAdjustment, shapeNameSelected);
        showLabelsCheckBox.setSelected(true);
        highlightSelectionCheckBox.setSelected(false);
        executeClashDetection.renderViewers(true);
    }

    /**
     * Keeps exactly one of start or cancel in the button slot, chosen by the executing flag.
     * revalidate and repaint are needed because the children changed after layout.
     */
    private void updateButtonPanel() {
        buttonPanel.removeAll();
        if (isExecuting() == false) {
            buttonPanel.add(startButton);
        }
        else {
            buttonPanel.add(cancelButton);
        }
        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    /**
     * These accessors read live checkbox state, so any caller polling them sees the current view
     * filter at once, without a rebuild.
     */
    public final boolean showHits() {
        return showHitsCheckBox.isSelected();
    }

    public final boolean showNearHits() {
        return showNearHitsCheckBox.isSelected();
    }

    public final boolean showWatchList() {
        return showWatchListCheckBox.isSelected();
    }

    public final boolean showFollowUpOnly() {
        return showFollowUpOnlyCheckBox.isSelected();
    }

    public final boolean showLabels() {
        return showLabelsCheckBox.isSelected();
    }

    public final boolean highlightSelection() {
        return highlightSelectionCheckBox.isSelected();
    }

    /**
     * Finds the object's distance: its bounds centre in the point-cloud CRS goes to the trajectory
     * manager for a metric projection point. That point is turned into the CRS named by the espg
     * code, then into the local plane's metric frame, and measured in 3D from point. The result is
     * a straight-line distance between those two points. Returns 0 when the point-cloud CRS,
     * projection point or metric CRS is missing, or when any step throws.
     */
    private double computeDistance(LocalGeoGraphicPlane localGeoGraphicPlane,
                                   ClearanceObject clearanceObject,
                                   Coord3dDouble point) {
        double d = 0;
        try {
            String ccs = controlPanel.getPointcloudCRS();
            if (ccs == null) return 0;
            Coord3dDouble pnt = clearanceObject.getSpatialBounds().getCenter3D();
            CRSCoordinate crsCoordinate = new CRSCoordinate(ccs,pnt);
            OPoint3D mpp = controlPanel.getTrajectManager().getMetricProjectionPoint(crsCoordinate);
            if (mpp == null) return 0;
            String mcrs = controlPanel.getTrajectManager().getMetricCRS();
            if (mcrs == null) return 0;
            CRSCoordinate crsc = new CRSCoordinate(mcrs,mpp.getCoordinate());
            String espg = "4326";
            CRSCoordinate crsCoordinate_4326 = crsc.transformTo(espg);
            Coord3dDouble coord = crsCoordinate_4326.getCoordinate();
            Coord3dDouble projectedPoint = localGeoGraphicPlane.toMetric(coord);
            Coord3dDouble referencePoint = point;
            d = CoordinateUtils.distance3D(referencePoint,projectedPoint);
        } catch(Exception e) {
            Message.printError("ExecutePanel", e, "Error while get distance");
        }
        return d;
    }

    /**
     * Stamps the distance, type tag and overlay colour on the object itself. The object is changed
     * in place, so the executor's lists see these values too.
     */
    private void setObjectType(ClearanceObject clearanceObject,
                             LocalGeoGraphicPlane localGeoGraphicPlane,
                             Coord3dDouble point, String type, Color color) {
         double dist = computeDistance(localGeoGraphicPlane,
                                       clearanceObject,
                                       point);
         clearanceObject.setDistance(dist);
         clearanceObject.setType(type);
         clearanceObject.setOverlayColor(color);
    }

    /**
     * The three mark methods differ only in the type and colour they pass to setObjectType.
     */
    private void markHits(ArrayList<ClearanceObject> clearanceObjectsHit,
        LocalGeoGraphicPlane localGeoGraphicPlane, Coord3dDouble point) {
        for (int i=0; i < clearanceObjectsHit.size(); i++) {
             ClearanceObject clearanceObject = clearanceObjectsHit.get(i);
             setObjectType(clearanceObject, localGeoGraphicPlane,
                                point, TYPE_HIT, COLOR_HIT);
        }
    }

    private void markNearHits(ArrayList<ClearanceObject> clearanceObjectsNearHit,
        LocalGeoGraphicPlane localGeoGraphicPlane, Coord3dDouble point) {
        for (int i=0; i < clearanceObjectsNearHit.size(); i++) {
             ClearanceObject clearanceObject = clearanceObjectsNearHit.get(i);
             setObjectType(clearanceObject, localGeoGraphicPlane,
                       point, TYPE_NEAR_HIT, COLOR_NEAR_HIT);
        }
    }

    private void markWatchList(ArrayList<ClearanceObject> clearanceObjectsWatchList,
        LocalGeoGraphicPlane localGeoGraphicPlane, Coord3dDouble point) {
        for (int i=0; i < clearanceObjectsWatchList.size(); i++) {
             ClearanceObject clearanceObject = clearanceObjectsWatchList.get(i);
             setObjectType(clearanceObject, localGeoGraphicPlane,
                   point, TYPE_WATCH_LIST, COLOR_WATCH_LIST);
        }
    }

    /**
     * Returns a new array each call, holding the objects shown in the table after the view filters
     * and search.
     */
    public final ClearanceObject[] getOverlayClearanceObjects() {
        return overlayObjects.toArray(new ClearanceObject[0]);
    }

    /**
     * Collects the executor's hit, near-hit and watch-list objects into one array sorted by
     * distance. It builds a local geographic plane at the trajectory's first metric point after
     * transformation, takes that point in plane metric as reference, and measures every object
     * against it. Returns null if the executor is not initialized, the first point or metric CRS
     * is missing, or any step throws.
     */
    public final ClearanceObject[] getClearanceObjects() {
        try {
            boolean initialized = executeClashDetection.getInitialized();
            if (initialized == false) return null;
            OPoint3D mpp = controlPanel.getTrajectManager().getFirstMetricPoint();
            if (mpp == null) return null;
            String mcrs = controlPanel.getTrajectManager().getMetricCRS();
            if (mcrs == null) return null;
            CRSCoordinate crsc = new CRSCoordinate(mcrs,mpp.getCoordinate());
            String espg = "4326";
            CRSCoordinate crsCoordinate_4326 = crsc.transformTo(espg);
            Coord3dDouble pt = crsCoordinate_4326.getCoordinate();
            double x = pt.getX();
            double y = pt.getY();
            // The plane takes its origin from the x and y of the transformed first point, so all
            // distances share that origin.
            LocalGeoGraphicPlane localGeoGraphicPlane = new LocalGeoGraphicPlane(espg,x,y);
            Coord3dDouble point = localGeoGraphicPlane.toMetric(pt);
            ArrayList<ClearanceObject> clearanceObjectsHit = executeClashDetection.getClearanceObjectsHit();
            ArrayList<ClearanceObject> clearanceObjectsNearHit = executeClashDetection.getClearanceObjectsNearHit();
            ArrayList<ClearanceObject> clearanceObjectsWatchList = executeClashDetection.getClearanceObjectsWatchList();
            ArrayList<ClearanceObject> cos = new ArrayList<ClearanceObject>();
            // A null list is skipped, so a category that was not computed adds nothing.
            if (clearanceObjectsHit != null) {
                markHits(clearanceObjectsHit, localGeoGraphicPlane, point);
                cos.addAll(clearanceObjectsHit);
            }
            if (clearanceObjectsNearHit != null) {
                markNearHits(clearanceObjectsNearHit, localGeoGraphicPlane,
                                     point);
                cos.addAll(clearanceObjectsNearHit);
            }
            if (clearanceObjectsWatchList != null) {
                markWatchList(clearanceObjectsWatchList, localGeoGraphicPlane,
                                     point);
                cos.addAll(clearanceObjectsWatchList);
            }
            ClearanceObject[] cos2 = cos.toArray(new ClearanceObject[0]);
            // Arrays.sort on objects is stable, so objects at equal distance keep the order they
            // were added in: hits, then near hits, then watch list.
            Arrays.sort(cos2, this);
            return cos2;
        } catch (Exception e) {
            Message.printError("ExecutePanel", e, "Error while get clearance objects");
        }
        return null;
    }

    /**
     * Converts the numeric field's value with an int cast. If reading it throws, the error is
     * logged and 0 is returned, the same value the start action uses when the min-points box is
     * off.
     */
    private int getMinPointsValue() {
        int minPoints = 0;
        try {
            minPoints = (int)minPointsField.getValue();
        } catch(Exception e) {
            Message.printError("ExecutePanel", e, "Get minimum number of points");
        }
        return minPoints;
    }

    /**
     * Start checks its inputs in order (data type, at least one category, point-cloud file,
     * point-cloud CRS, trajectories, hit shape). Each failure shows an error dialog and returns
     * before any state changes. Cancel stops the executor and resets the buttons and progress.
     * Follow up and OK mark rows; with one row selected they also move to the next row and open
     * its panorama.
     */
    @Override
    public final void actionPerformed(ToolAction toolAction) {
        if (startAction == toolAction) {
            ClashDetectionDataType datatype = getClashDetectionDataType();
            if (datatype == null) {
                String message = Settings.getLanguage(
                                 "clash_detection.error.datatype",
                                 "No datatype available");
                MessageDialog.showErrorDialog(null, message,
                                  ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return;
            }
            boolean showHits = hitsCheckBox.isSelected();
            boolean showNearHits = nearHitsCheckBox.isSelected();
            boolean showWatchList = watchListCheckBox.isSelected();
            if (showHits == false && showNearHits == false &&
                                 showWatchList == false) {
                String textChooseOption = OrbitNaming.getTextChooseOption();
                MessageDialog.showErrorDialog(null, textChooseOption,
                                  ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return;
            }
            String pointCloudFileName = datatype.getOpcFileName();
            if (pointCloudFileName == null) {
                String message = Settings.getLanguage(
                                 "clash_detection.error.nopointcloud",
                                 "No pointcloud file found.");
                MessageDialog.showErrorDialog(null, message,
                                  ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return;
            }
            String pointCloudCRS = datatype.getPointCloudCRS();
            Message.print("ExecutePanel", "Pointcloud CRS : "+ pointCloudCRS);
            if (pointCloudCRS == null) {
                String message = Settings.getLanguage(
                                 "clash_detection.error.nopointcloudcrs",
                                 "No pointcloud CRS.");
                MessageDialog.showErrorDialog(null, message,
                                  ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return;
            }
            SPath[] metricSPaths = controlPanel.getTrajectManager().getMetricSPaths();
            if (metricSPaths == null || metricSPaths.length == 0) {
                String message = Settings.getLanguage(
                                 "clash_detection.error.notraject",
                                 "There is no traject available");
                MessageDialog.showErrorDialog(null, message,
                                  ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return;
            }
            SPath selectedShapeHit = controlPanel.getSelectedShapeHit();
            if (selectedShapeHit == null) {
                String message = Settings.getLanguage(
                                 "clash_detection.error.noshape",
                                 "There is no shape available");
                MessageDialog.showErrorDialog(null, message,
                                  ControlPanel.CLASH_DETECTION_DIALOG_TITLE);
                return;
            }
            File analyzeDirectory = datatype.getAnalyzeDirectory();
            Message.print("ExecutePanel", "Analyze directory : "+ analyzeDirectory);
            // From here on, old results are cleared and the new settings are saved before the
            // executor is set up.
            CursorManager.setBusyCursor();
            clearanceObjects = null;
            overlayObjects.clear();
            executeClashDetection.clearClearanceObjects();
            refreshPanel();
            setExecute(showHits, showNearHits, showWatchList);
            // An exception while initializing is logged but not rethrown, so startExecute below
            // still runs and decides whether the run starts.
            try {
                boolean cutBottom = cutBottomCheckBox.isSelected();
                boolean minPointsFlag = minPointsCheckBox.isSelected();
                double marginNearHit = getMarginNearHit();
                double marginWatchList = getMarginWatchList();
                int minPoints = 0;
                // An unchecked min-points box sends 0 to the executor instead of the field value.
                if (minPointsFlag) {
                    minPoints = getMinPointsValue();
                }
                executeClashDetection.initialize(showHits, showNearHits, showWatchList,
                                         cutBottom, minPoints, marginNearHit,
                                         marginWatchList, pointCloudFileName,
                                         pointCloudCRS, metricSPaths,
                                         analyzeDirectory, progressBar);
                setFirstPointPath();
                // The view toggles are set to the analysed categories so the new results are not
                // hidden by old view choices.
                showHitsCheckBox.setSelected(showHits);
                showNearHitsCheckBox.setSelected(showNearHits);
                showWatchListCheckBox.setSelected(showWatchList);
            } catch (Exception e) {
                Message.printError("ExecutePanel", e,
                          "Error while creating execute");
            }
            // Only a true result switches to the running state. The busy cursor is cleared either
            // way.
            boolean ok = executeClashDetection.startExecute();
            if (ok) {
                executing = true;
                updateButtonPanel();
                // The search text is cleared so incoming results are not filtered by an old query,
                // and the table is emptied until new results are loaded.
                searchField.setText("");
                this.resultsTableModel = new ResultsTableModel();
                resultsTable.setModel(resultsTableModel);
                clearanceObjects = null;
                overlayObjects.clear();
                executeClashDetection.renderViewers(true);
                controlPanel.enabledComponents();
            }
            CursorManager.clearBusyCursor();
        }
        if (cancelAction == toolAction) {
            // Does not call enabledComponents, so the controls disabled for the run keep that
            // state until something else re-evaluates them.
            executeClashDetection.stopExecute();
            executing = false;
            updateButtonPanel();
            progressBar.setValue(0);
        }
        if (followUpAction == toolAction) {
            if (resultsTable.getSelectedRowCount() == 1) {
                int row = resultsTable.getSelectedRow();
                int col = resultsTable.getSelectedColumn();
                // markFollowUp rebuilds the table through setStatusAt, and selectNextRow then
                // selects the row after it, wrapping to the first. The panorama opens on that new
                // row.
                markFollowUp(row);
                selectNextRow(row, col);
                showPanorama(false);
            }
            else {
                // The indexes are read once before the loop; each mark rebuilds the table. Marking
                // "follow up" keeps rows in place even under follow-up-only, so a forward loop
                // works.
                int[] rows = resultsTable.getSelectedRows();
                for (int i=0; i < rows.length; i++) {
                    int row = rows[i];
                    markFollowUp(row);
                }
            }
        }
        if (okAction == toolAction) {
            if (resultsTable.getSelectedRowCount() == 1) {
                int row = resultsTable.getSelectedRow();
                int col = resultsTable.getSelectedColumn();
                markOk(row);
                selectNextRow(row, col);
                showPanorama(false);
            }
            else {
                int[] rows = resultsTable.getSelectedRows();
                // Runs from the highest index down. With follow-up-only on, marking a row "ok"
                // removes it from the rebuilt table and shifts the rows after it, but the lower
                // indexes still to be processed stay correct.
                for (int i=rows.length-1; i >= 0; i--) {
                    int row = rows[i];
                    markOk(row);
                }
            }
        }
    }

    /**
     * Negative rows, as returned when nothing is selected, are ignored.
     */
    private void markOk(int row) {
        if (row < 0) return;
        setStatusAt("ok", row);
    }

    private void markFollowUp(int row) {
        if (row < 0) return;
        setStatusAt("follow up", row);
    }

    /**
     * Selects the row after row in the given column and scrolls it into view. On the last row it
     * wraps: with 5 rows, row 4 leads to row 0. Does nothing for a negative row or an empty table.
     */
    private void selectNextRow(int row, int col) {
        if (row < 0) return;
        if (resultsTable.getRowCount() == 0) return;
        int nextRow = row+1;
        if (nextRow >= resultsTable.getRowCount()) {
            nextRow = 0;
        }
        resultsTable.setRowSelectionInterval(nextRow, nextRow);
        resultsTable.setColumnSelectionInterval(col, col);
        resultsTable.scrollRectToVisible(resultsTable.getCellRect(
                                           nextRow,
                                           ResultsTableModel.ZERO,
                                           true));
        resultsTable.repaint();
    }

    public final void repaintResultsTable() {
        resultsTable.repaint();
    }

    /**
     * Rebuilds rows from the cached clearanceObjects without asking the executor again, then
     * redraws the viewers. Status, filter and classification changes all go through here.
     */
    public final void refreshPanel() {
        setTableModel(false);
        executeClashDetection.renderViewers(true);
    }

    /**
     * Handles checkboxes, context-menu items and the classification button. Sources are compared
     * by identity, and each matching block runs on its own.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // A change to any category or follow-up filter rebuilds the rows. Labels and highlight
        // only affect drawing, so they just redraw.
        if (e.getSource() == showHitsCheckBox ||
            e.getSource() == showNearHitsCheckBox ||
            e.getSource() == showWatchListCheckBox ||
            e.getSource() == showFollowUpOnlyCheckBox) {
            refreshPanel();
        }
        if (e.getSource() == showLabelsCheckBox) {
            executeClashDetection.renderViewers(true);
        }
        if (e.getSource() == highlightSelectionCheckBox) {
            executeClashDetection.renderViewers(true);
        }
        if (e.getSource() == focusMenuItem) {
            Message.print("ExecutePanel", "Menu-item 'Focus' activated");
            showPanorama(true);
        }
        if (e.getSource() == followUpMenuItem) {
            Message.print("ExecutePanel", "Menu-item 'Follow Up' activated");
            setStatusForSelected("follow up");
        }
        if (e.getSource() == okMenuItem) {
            Message.print("ExecutePanel", "Menu-item 'Ok' activated");
            setStatusForSelected("ok");
        }
        if (e.getSource() == clearStatusMenuItem) {
            Message.print("ExecutePanel", "Menu-item 'Clear Status' activated");
            // Clearing sets the status to "not defined", the same value the status column cycles
            // through.
            setStatusForSelected("not defined");
        }
        if (e.getSource() == classificationButton) {
            // Any earlier dialog is hidden and disposed first, so only one classification dialog
            // exists at a time.
            setClassificationWindowInvisible();
            if (classificationDialog != null) {
                classificationDialog.dispose();
            }
            Message.print("ExecutePanel", "Make Classification Window");
            String title = Settings.getLanguage(
                              "clash_detection.panel.dialog.classifications",
                               "Classifications");
            // A new dialog is built on each press, so its classification list reflects the
            // extension's current classifications.
            classificationDialog = OrbitComponents.createDialog(MessageDialog.getDefaultFrame(), title, false);
            String val = Settings.getLanguage(
                              "clash_detection.panel.dialog.text1",
                              "Single click to choose a classification") + " : ";
            JLabel text1 = OrbitComponents.createLabel(val);
            text1.setBorder(new EmptyBorder(5,5,0,5));
            DefaultListModel<ItemHolder> model = new DefaultListModel<ItemHolder>();
            Classification[] classifications = controlPanel.getExtension().getClassifications();
            // Each list item wraps the Classification itself, so the click handler and renderer
            // can read its name and colour.
            for (int i=0; i < classifications.length; i++) {
                Classification classification = classifications[i];
                model.addElement(new ItemHolder(classification, classification.getName()));
            }
            this.classificationList = OrbitComponents.createList(model);
            this.classificationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.classificationList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    // A single click applies the clicked classification to every selected table
                    // row and saves each one through setClassification. Does nothing when no table
                    // rows are selected.
                    if (me.getClickCount() == 1) {
                        int[] rows = resultsTable.getSelectedRows();
                        if (rows.length == 0) return;
                        ItemHolder item = classificationList.getSelectedValue();
                        Classification cls = (Classification)item.getObject();
                        String classification = cls.getName();
                        Message.print("ExecutePanel", "Chosen classification : "+classification);
                        for (int i=0; i < rows.length; i++) {
                             int row = rows[i];
                             setClassification(classification, row);
                        }
                        // refreshPanel sets a new model, which drops the table selection, so the
                        // first selected row is read before and selected again after. Only that
                        // one row is restored, even when several were selected.
                        int row = resultsTable.getSelectedRow();
                        refreshPanel();
                        if (row >= 0) {
                             resultsTable.setRowSelectionInterval(row,row);
                        }
                        resultsTable.requestFocus();
                    }
                }
            });
            // Draws each entry as an opaque label in its classification's colour. Only the
            // background changes with selection, so the colour stays readable.
            this.classificationList.setCellRenderer(new ListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value,
                                                              int index, boolean isSelected,
                                                              boolean cellHasFocus) {
                    ItemHolder item = (ItemHolder)value;
                    Classification cls = (Classification)item.getObject();
                    JLabel label = OrbitComponents.createLabel(cls.getName());
                    if (isSelected) {
                        label.setOpaque(true);
                        label.setBackground(list.getSelectionBackground());
                        label.setForeground(cls.getColor());
                    }
                    else {
                        label.setOpaque(true);
                        label.setBackground(list.getBackground());
                        label.setForeground(cls.getColor());
                    }
                    return label;
                }
            });
            JScrollPane scrollPane = OrbitComponents.createScrollPane(this.classificationList);
            scrollPane.setBackground(OrbitColor.GRAY_5);
            scrollPane.setBorder(new EmptyBorder(5,5,0,5));
            val = Settings.getLanguage(
                            "clash_detection.panel.dialog.text2",
                            "Click button belong to clear classification");
            JLabel text2 = OrbitComponents.createLabel(val);
            text2.setBorder(new EmptyBorder(5,5,0,5));
            val = Settings.getLanguage(
                            "clash_detection.panel.dialog.text3",
                            "of the selected rows in the table") + " : ";
            JLabel text3 = OrbitComponents.createLabel(val);
            text3.setBorder(new EmptyBorder(0,5,0,5));
            val = Settings.getLanguage(
                            "clash_detection.panel.dialog.button",
                            "Clear");
            JButton button = OrbitComponents.createButton(val);
            // Clears the classification of every selected table row by storing an empty string,
            // which getClassification treats as having none. The first selected row is restored
            // after the rebuild, as in the click handler.
            button.addActionListener(new ActionListener() {
                 public void actionPerformed(ActionEvent ae) {
                     int[] rows = resultsTable.getSelectedRows();
                     if (rows.length == 0) return;
                     Message.print("ExecutePanel", "Clear classification");
                     for (int i=0; i < rows.length; i++) {
                         int row = rows[i];
                         setClassification("", row);
                     }
                     int row = resultsTable.getSelectedRow();
                     refreshPanel();
                     if (row >= 0) {
                         resultsTable.setRowSelectionInterval(row,row);
                     }
                     resultsTable.requestFocus();
                 }
            });
            JPanel panelButton = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER,5,5));
            panelButton.add(button);
            JPanel panel = OrbitComponents.createPanel(new VerticalLayout());
            panel.add(text2, VerticalLayout.place(0));
            panel.add(text3, VerticalLayout.place(0));
            panel.add(panelButton, VerticalLayout.place(0, true));
            JPanel innerPanel = OrbitComponents.createPanel(new BorderLayout());
            innerPanel.add(BorderLayout.NORTH, text1);
            innerPanel.add(BorderLayout.CENTER, scrollPane);
            innerPanel.add(BorderLayout.SOUTH, panel);
            classificationDialog.getContentPane().add(innerPanel);
            classificationDialog.setSize(250,250);
            // Puts the 250-pixel-wide dialog directly left of the results scroll pane, top edges
            // aligned. getLocationOnScreen needs the pane to be showing on screen.
            Point point = resultsScrollPane.getLocationOnScreen();
            classificationDialog.setLocation(point.x-250,point.y);
            classificationDialog.setVisible(true);
        }
    }

    /**
     * Hides the dialog if it is showing but keeps it. Running, position-shape mode and a missing
     * data type all call this through enabledComponents.
     */
    public final void setClassificationWindowInvisible() {
        if (classificationDialog != null && classificationDialog.isVisible()) {
            classificationDialog.setVisible(false);
        }
    }

    /**
     * Maps a row's classification name to a Classification from the extension by exact name match.
     * A blank or missing name gives null. A name that matches none of the extension's entries
     * gives a new black Classification with that name, so rows keep a label after their
     * classification is no longer defined.
     */
    public final Classification getClassification(int row) {
        ClearanceResult clearanceResult = resultsTableModel.getRecord(row);
        if (clearanceResult == null) return null;
        String classification = clearanceResult.getClassification();
        if (classification == null || classification.trim().length() == 0) return null;
        Classification[] classifications = controlPanel.getExtension().getClassifications();
        for (int i=0; i < classifications.length; i++) {
             Classification cls = classifications[i];
             String name = cls.getName();
             if (name.equals(clearanceResult.getClassification())) return cls;
        }
        Classification classify = new Classification(classification, Color.BLACK, false);
        return classify;
    }

    /**
     * Sets the classification on the matching object and saves it through the owner, keyed by
     * sequence and type. It does not rebuild the table; the callers loop over rows first and
     * refresh once at the end.
     */
    protected final void setClassification(String classification, int row) {
        ClearanceObject co = getClearanceObjectAt(row);
        if (co == null) return;
        co.setClassification(classification);
        String sequence = co.getSequence();
        String type = co.getType();
        controlPanel.saveClassification(sequence, classification, type);
    }

    /**
     * Sets and saves one row's status, then rebuilds the table at once. Row indexes taken before
     * the call may therefore point elsewhere afterwards.
     */
    private void setStatusAt(String status, int row) {
        ClearanceObject co = getClearanceObjectAt(row);
        if (co == null) return;
        co.setStatus(status);
        String sequence = co.getSequence();
        String type = co.getType();
        controlPanel.saveStatus(sequence, status, type);
        refreshPanel();
    }

    /**
     * Batch form of setStatusAt: updates and saves every selected row first, then rebuilds once,
     * so the selected indexes stay valid for the whole loop.
     */
    private void setStatusForSelected(String status) {
        int[] rows = resultsTable.getSelectedRows();
        for (int i=0; i < rows.length; i++) {
             int row = rows[i];
             ClearanceObject co = getClearanceObjectAt(row);
             if (co != null) {
                 co.setStatus(status);
                 String sequence = co.getSequence();
                 String type = co.getType();
                 controlPanel.saveStatus(sequence, status, type);
             }
        }
        refreshPanel();
    }

    /**
     * Returns the sequence strings of the selected rows in selection order. Rows whose object
     * cannot be found are left out.
     */
    public final ArrayList<String> getSelectedClearanceObjectsInTable() {
        ArrayList<String> selected = new ArrayList<String>();
        int[] rows = resultsTable.getSelectedRows();
        for (int i=0; i < rows.length; i++) {
             int row = rows[i];
             ClearanceObject co = getClearanceObjectAt(row);
             if (co != null) {
                 String sequence = co.getSequence();
                 selected.add(sequence);
             }
        }
        return selected;
    }

    /**
     * Looks up a table row's object through its sequence string with a linear scan of
     * clearanceObjects. This works because createResult stamped the same sequence on the row and
     * the object. Returns null when the row is negative, results are missing or no sequence
     * matches. A row past the end makes getRecord throw instead.
     */
    private ClearanceObject getClearanceObjectAt(int row) {
        if (row < 0 || clearanceObjects == null) return null;
        ClearanceObject co = null;
        ResultsTableModel resultsTableModel =
         (ResultsTableModel)resultsTable.getModel();
        if (resultsTableModel == null) return null;
        ClearanceResult clearanceResult = resultsTableModel.getRecord(row);
        if (clearanceResult == null) return null;
        String sequence = clearanceResult.getSequence();
        for (int i=0; i < clearanceObjects.length; i++) {
             co = clearanceObjects[i];
             String s = co.getSequence();
             if (sequence.equals(s)) return co;
        }
        return null;
    }

    /**
     * Moves the viewers to the selected row's result. When not focusing and no photo viewer is
     * open yet, the executor is first initialized again from the stored settings and its overlay
     * set on the 3D panorama viewer. A null flag parses as false with Boolean.parseBoolean, but a
     * missing minimum-points or margin entry makes the number parsing throw.
     */
    private void showPanorama(boolean focus) {
        ResultsTableModel resultsTableModel =
         (ResultsTableModel)resultsTable.getModel();
        if (resultsTableModel == null) return;
        int row = resultsTable.getSelectedRow();
        if (row < 0) return;
        Message.print("ExecutePanel", "Selected row : "+ row);
        ClearanceResult clearanceResult = resultsTableModel.getRecord(row);
        if (clearanceResult == null) return;
        IPanoramaViewer panoramaViewer = controlPanel.getPanoramaViewer();
        if (focus == false) {
            if (panoramaViewer != null &&
                panoramaViewer.getPhotoViewerCount() == 0) {
                Message.print("ExecutePanel", "Get settings-item");
                ClashDetectionDataType datatype = getClashDetectionDataType();
                if (datatype == null) return;
                SettingsItem settingsItem = datatype.getSettingsItem();
                if (settingsItem == null) return;
                Message.print("ExecutePanel", "Create execute");
                boolean showHits = Boolean.parseBoolean(settingsItem.getFlagAllhits());
                boolean showNearHits = Boolean.parseBoolean(settingsItem.getIncludeNearHits());
                boolean showWatchList = Boolean.parseBoolean(settingsItem.getIncludeWatchList());
                boolean cutBottom = Boolean.parseBoolean(settingsItem.getCutBottom());
                int minPoints = Integer.parseInt(settingsItem.getMinimumNumberOfPoints());
                double marginNearHits = Double.parseDouble(settingsItem.getMarginNearHits());
                double marginWatchList = Double.parseDouble(settingsItem.getMarginWatchList());
                executeClashDetection.initialize(showHits, showNearHits, showWatchList,
                                         cutBottom, minPoints, marginNearHits,
                                         marginWatchList);
                executeClashDetection.setOverlayOn3DPanoViewer();
            }
        }
        // Runs for focus requests and when a viewer is already open, using whatever the executor
        // was last initialized with.
        executeClashDetection.setNewViewPosition(clearanceResult, focus);
    }

    /**
     * Ignores the table while a run is in progress. A right click opens the context menu; a double
     * click on a single selected row opens the panorama. A single click in the status column
     * cycles the status "not defined" to "ok" to "follow up" and back; any other text goes to "not
     * defined". A double click arrives after a click with count 1, so double-clicking the status
     * column also cycles it once.
     */
    @Override
    public final void mouseClicked(MouseEvent me) {
        if (me.getSource() == resultsTable) {
            if (isExecuting()) return;
            if (SwingUtilities.isRightMouseButton(me)) {
                showPopup(me.getComponent(), me.getX(), me.getY());
            }
            else {
                int clickCount = me.getClickCount();
                if (clickCount == 2) {
                    if (resultsTable.getSelectedRowCount() == 1) {
                        Message.print("ExecutePanel", "Double clicked on table");
                        showPanorama(false);
                    }
                }
                else {
                    // rowAtPoint gives -1 below the last row, so the status cell must be inside
                    // the rows for getValueAt to succeed.
                    int row = resultsTable.rowAtPoint(me.getPoint());
                    int col = resultsTable.columnAtPoint(me.getPoint());
                    if (col == ResultsTableModel.THREE) {
                        ResultsTableModel resultsTableModel =
                         (ResultsTableModel)resultsTable.getModel();
                        String status = null;
                        if (resultsTableModel != null) {
                            String value = (String)
                            resultsTableModel.getValueAt(row, ResultsTableModel.THREE);
                            if (value.equals("not defined")) {
                                status = "ok";
                            }
                            else if (value.equals("ok")) {
                                status = "follow up";
                            }
                            else {
                                status = "not defined";
                            }
                        }
                        if (status == null) return;
                        setStatusAt(status, row);
                    }
                }
                // Clearing the classification list lets a single click on the same entry apply it
                // again to the newly selected rows.
                if (classificationList != null) {
                    classificationList.clearSelection();
                }
                executeClashDetection.renderViewers(true);
            }
        }
    }

    @Override
    public final void mouseEntered(MouseEvent e) {}

    @Override
    public final void mouseExited(MouseEvent e) {}

    /**
     * Right-button presses and releases on the results table, the only component with this mouse
     * listener, also open the context menu.
     */
    @Override
    public final void mousePressed(MouseEvent me) {
        if (SwingUtilities.isRightMouseButton(me)) {
            showPopup(me.getComponent(), me.getX(), me.getY());
        }
    }

    @Override
    public final void mouseReleased(MouseEvent me) {
        if (SwingUtilities.isRightMouseButton(me)) {
            showPopup(me.getComponent(), me.getX(), me.getY());
        }
    }

    /**
     * The row data is ExecutePanel.checkResults, read again on every call, not kept in the model.
     * Building a model replaces that list with an empty one. ZERO and THREE are column indexes,
     * the type and status columns, and FOUR is the column count.
     */
    private final class ResultsTableModel extends AbstractTableModel {
        private static final int ZERO = 0;
        private static final int THREE = 3;
        private static final int FOUR = 4;

        private ExecutePanel executePanel;

        private ResultsTableModel() {
            super();
            this.executePanel = ExecutePanel.this;
            this.executePanel.checkResults = new ArrayList<ClearanceResult>();
        }

        /**
         * Appends without firing a change event; setTableModel fills the model before giving it to
         * the table, so the table reads all rows when it is set.
         */
        public final void addCheckResult(ClearanceResult clearanceResult) {
            executePanel.checkResults.add(clearanceResult);
        }

        @Override
        public final int getRowCount() {
            return executePanel.checkResults.size();
        }

        @Override
        public final int getColumnCount() {
            return FOUR;
        }

        /**
         * Fixed labels for the four columns, looked up through Settings.getLanguage. Any other
         * index shows its own number.
         */
        @Override
        public final String getColumnName(int column) {
            if (column == 0) {
                return Settings.getLanguage(
                          "clash_detection.table.model.type",
                          "Type");
            }
            else if (column == 1) {
                return Settings.getLanguage(
                          "clash_detection.table.model.sequence",
                          "Seq");
            }
            else if (column == 2) {
                return Settings.getLanguage(
                          "clash_detection.table.model.meter",
                          "@ m");
            }
            else if (column == 3) {
                return Settings.getLanguage(
                          "clash_detection.table.model.ok",
                          "OK");
            }
            else {
                return "" + column;
            }
        }

        /**
         * Maps columns to result fields: 0 type, 1 number, 2 distance text, 3 status. getValueAt
         * and getRecord both expect a row inside checkResults.
         */
        @Override
        public final Object getValueAt(int row, int column) {
            Object value = null;
            ClearanceResult result = executePanel.checkResults.get(row);
            if (column == 0) {
                value = result.getType();
            }
            else if (column == 1) {
                value = result.getNumber();
            }
            else if (column == 2) {
                value = result.getMeter();
            }
            else if (column == 3) {
                value = result.getStatus();
            }
            else {
                value = "";
            }
            return value;
        }

        public final ClearanceResult getRecord(int row) {
            return executePanel.checkResults.get(row);
        }

        /**
         * No cell is editable; status changes go through clicks, menu items and the follow-up and
         * OK actions.
         */
        @Override
        public final boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    @Override
    public final void keyPressed(KeyEvent e) {

    }

    /**
     * Up and down arrow releases on the table redraw the viewers with false instead of the true
     * used elsewhere, after clearing the classification selection. Every key release in the search
     * field rebuilds the rows, so the filter applies while typing.
     */
    @Override
    public final void keyReleased(KeyEvent e) {
        if (resultsTable == e.getSource()) {
            int keyCode = e.getKeyCode();
            if (keyCode == KeyEvent.VK_DOWN ||
                keyCode == KeyEvent.VK_UP) {
                if (classificationList != null) {
                    classificationList.clearSelection();
                }
                executeClashDetection.renderViewers(false);
            }
        }
        if (searchField == e.getSource()) {
            refreshPanel();
        }
    }

    @Override
    public final void keyTyped(KeyEvent e) {

    }

    /**
     * The popup is refreshed on every opening because the enabled items depend on how many rows
     * are selected at that moment.
     */
    private void showPopup(Component compent, int x, int y) {
        // First update the context menu...
        updateContextMenu();
        popupMenu.show(compent, x, y);
    }

    /**
     * Orders by ascending distance. Because only > and < are tested, NaN distances compare equal
     * to every value, and equal distances return 0, which keeps their input order in Arrays.sort.
     */
    @Override
    public final int compare(ClearanceObject o1,
                             ClearanceObject o2) {
        double d1 = o1.getDistance();
        double d2 = o2.getDistance();
        if (d1 > d2) return 1;
        else if (d1 < d2) return -1;
        else return 0;
    }
}
