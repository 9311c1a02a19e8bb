/*
 * Edits a point selection on the primary point cloud dataset from a Swing side-bar panel, holding
 * the current selection in a temporary work file whose existence means a selection exists.
 * Rectangle, area and index picks from the viewers become view-selection formulas, which
 * applySelection either writes as a new work file or merges with the current one through AND, OR
 * and NOT formulas. Before each merge, saveUndoState rotates the work file into numbered undo
 * copies, and undo and redo shuffle those copies and a matching set of redo copies. The file menu,
 * the drop targets and the viewing-manager callbacks copy selections between the work file and a
 * remembered save file, which setAndSavePointCloudSelection refreshes after each edit when
 * auto-save is on. updateEnabledState gates every control on three things: a primary dataset, an
 * existing work file, and whether the ground or export background actions are busy.
 */
package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.listeners.DetectorParameterListener;
import com.torvibex.detection.listeners.DetectorParameterUpdater;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.detection.util.point_cloud.ConvertPointCloudToObject;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.formula.LogicalAnd;
import com.torvibex.orbitx.pointcloud.formula.LogicalNot;
import com.torvibex.orbitx.pointcloud.formula.LogicalOr;
import com.torvibex.orbitx.pointcloud.formula.ViewSelection;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.util.Export;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.tool_pointcloud.tin.CreateTINDialog;
import com.torvibex.orbitx.tool_pointcloud.tin.CreateTINPanel;
import com.torvibex.orbitx.uif.datasetlist.ClassificationItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.clip.SliceView;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;
import com.torvibex.toolx.license.engine.StandardValidation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The selection panel.
 */
public final class PointCloudSelectionPanel implements DetectorParameterListener, FileOptionsMenuSideBar.Context,
        ViewingPointCloudSelectionListener, ToolAction.Listener, DropTextField.TargetListener, OColorButton.EditListener,
        ChangeListener{

    /** An attribute to store selected points. */
    private final static PointAttribute selectionAttribute = new PointAttribute("Selection", "", 1, AttributeValue.FALSE);
    
    /** The local desktop. */
    private UIFDesktop desktop;
    /** Side bar for handling select files, displays... */
    private FileOptionsMenuSideBar fileOptionsSideBar;
    /** Export action. */
    private ToolAction exportAction;
    /** Convert selection. */
    private ToolAction convertSelectionAction;
    /** Convert to objects. */
    private ToolAction convertToObjectsAction;
    /** Export TIN action. */
    private ToolAction exportTinAction;
    /** Merge by selecting files to ADD. */
    private ToolAction openAddAction;
    /** Merge by selecting files to INTERSECT. */
    private ToolAction openIntersectAction;
    /** Merge by selecting files to REMOVE. */
    private ToolAction openRemoveAction;
    /** Clear selection action. */
    private ToolAction clearAllAction;
    /** Action to "delete" now. */
    private ToolAction deleteAction;
    /** The delete button. */
    private JButton deleteButton;
    /** Action to remove or keep the ground points. */
    private ToolAction clearGroundAction;
    /** The button that applies the clear ground action. */
    private JButton clearGroundButton;
    /** Action to cancel clearing of ground points. */
    private ToolAction cancelGroundAction;
    /** The button that applies the cancel action. */
    private JButton cancelGroundButton;

    /**
     * Undo and redo actions. updateUndoRedoState enables them only while a ".undo1" or ".redo1"
     * copy of the work file exists on disk, so their state always follows the files rather than a
     * counter.
     */
    private ToolAction undoAction;
    private ToolAction redoAction;
    private JButton undoButton;
    private JButton redoButton;
    /**
     * Row holding the undo and redo buttons, placed under the action buttons in the selection
     * panel.
     */
    private JPanel undoRedoPanel;

    /** The create TIN/DEM dialog. */
    private CreateTINDialog tinDialog;
    /** Action to generate no-ground selection. */
    private RemoveGroundAction removeGroundAction;
    /** Action to export selection files in selected classes. */
    private ExportSelectionsAction exportSelectionsAction;

    /** The group of "3D" functions. */
    private BasicFunctionGroup functionGroup;
    /** Function for rectangle-based selection. */
    private SelectFunction selectFunction;
    /** The brush function. */
    private BrushFunction brushFunction;

    /** The distances slider. */
    private JSlider clipDistanceSlider;
    /** The label for the distances. */
    private JLabel clipDistanceLabel;
    /** The value for the distances. */
    private JLabel clipDistanceValueLabel;
    /** The line-width slider. */
    private JSlider lineSizeSlider;
    /** The label for the line-width. */
    private JLabel lineSizeLabel;
    /** The value for the line-width. */
    private JLabel lineSizeValueLabel;
    /** The panel holding the line-width control. */
    private JPanel lineSizePanel;
    /** The brush-size slider. */
    private JSlider brushSizeSlider;
    /** The label for the brush-size. */
    private JLabel brushSizeLabel;
    /** The value for the brush-size. */
    private JLabel brushSizeValueLabel;
    /** The panel holding the brush-size control. */
    private JPanel brushSizePanel;

    /** Action to replace the current selection. */
    private ToolAction replaceAction;
    /** Action to add to the current selection. */
    private ToolAction addAction;
    /** Action to intersect the current selection. */
    private ToolAction intersectAction;
    /** Action to remove from the current selection. */
    private ToolAction removeAction;
    /** The label for selection creation. */
    private JLabel mergeModeLabel;
    /** Radio button for the replaceAction. */
    private JRadioButton replaceRadio;
    /** Radio button for the addAction. */
    private JRadioButton addRadio;
    /** Radio button for the intersectAction. */
    private JRadioButton intersectRadio;
    /** Radio button for the removeAction. */
    private JRadioButton removeRadio;

    /** Highlight selection points. */
    private ToolAction highlightAction;
    /** Show selection points as normal. */
    private ToolAction normalAction;
    /** Hide selection points. */
    private ToolAction hiddenAction;
    /** Show points from the original data, that are outside the current selection, normally. */
    private ToolAction outsideNormalAction;
    /** Show points from the original data, that are outside the current selection, in a dimmed colour. */
    private ToolAction outsideDimmedAction;
    /** Hide points from the original data, that are outside the current selection. */
    private ToolAction outsideHiddenAction;

    /**
     * Captions above the two display radio groups. updateEnabledState enables them only while a
     * work file exists, because there is nothing to style before that.
     */
    private JLabel selectionDisplayLabel;
    private JLabel outsideDisplayLabel;

    /**
     * Radios choosing how selected points are drawn. They share one ButtonGroup, and
     * setPointCloudSelection maps the chosen one to the style names "SelectHighlight",
     * "SelectNormal" or "SelectHidden".
     */
    private JRadioButton highlightRadio;
    private JRadioButton normalRadio;
    private JRadioButton hiddenRadio;

    /**
     * Radios choosing how the points outside the selection are drawn. They form their own
     * ButtonGroup, mapped to "OutsideNormal", "OutsideDimmed" or "OutsideHidden"; with both groups
     * on hidden, the visualization is cleared instead.
     */
    private JRadioButton outsideNormalRadio;
    private JRadioButton outsideDimmedRadio;
    private JRadioButton outsideHiddenRadio;

    /**
     * Colour pickers for highlighted and dimmed points. This panel is their edit listener, so any
     * change re-runs setPointCloudSelection with both current colours.
     */
    private OColorButton selectionColorButton;
    private OColorButton outsideColorButton;

    /** The panel. */
    private JPanel rootPanel;

    /**
     * Container rebuilt by updateActionButtons. It shows Clear All, Clear Ground and Delete when
     * idle, and a cancel button with a progress bar while the ground action runs.
     */
    private JPanel actionButtonPanel;

    /**
     * Container rebuilt by updateExportButtons. It swaps the Start button for a cancel button and
     * a progress bar while the export-selections action is busy.
     */
    private JPanel exportButtonPanel;
    /** Text field for export directory. */
    private JTextField exportDirectoryField;
    /** Action to browse for export directory. */
    private ToolAction browseAction;
    /** Start export button. */
    private ToolAction startExportAction;
    /**
     * Created once and re-added each time updateExportButtons rebuilds the export row.
     */
    private JButton startExportButton;
    /** Cancel export button. */
    private ToolAction cancelExportAction;
    /**
     * Shown only while exporting; its action stays enabled in the busy branch of
     * updateEnabledState.
     */
    private JButton cancelExportButton;

    /** Toolprogress bar to show ground/keep action progress. */
    private ToolProgressBar groundProgressBar;
    /** Toolprogress bar to show export selections progress. */
    private ToolProgressBar exportProgressBar;

    /** The path to the work selection file. */
    private String workFilePath;
    /** <code>true</code> if the selection is auto-saved/restored. */
    private boolean autoSaveEnabled;
    
    /**
     * Read once in the constructor. It decides whether the TIN/DEM export is among the side bar's
     * extra actions, so every boolean array later passed to enabledMenuItems must have three
     * entries when true and two when false.
     */
    private boolean inhouse;

    /** Constructor. */
    public PointCloudSelectionPanel(UIFDesktop desktop) {
        // Every other component reads the viewing manager, dataset list and viewers through this
        // desktop reference.
        this.desktop = desktop;
        // Set before the side bar is built because the side bar constructor receives its negation
        // as one of its flags.
        this.autoSaveEnabled = true;
        
        // The in-house flag is evaluated once, so the menu layout chosen below stays fixed for the
        // panel's lifetime.
        this.inhouse = StandardValidation.isInhouse();

        // Create the sub-viewer functions.
        this.functionGroup = new BasicFunctionGroup(this.desktop.getViewportFunctionManager3D(), "PointCloudSelectionFunctions");
        // Associate this functions with the 3D viewer, to allow their activation/desactivation with the "Function" button.
        this.selectFunction = new SelectFunction(this, this.getViewer3D());
        // Both functions are bound to the default 3D viewer. Other map and slice viewers get fresh
        // instances from activateFunctionSubViewers instead.
        this.brushFunction = new BrushFunction(this, this.getViewer3D());

        // Create the actions.
        this.openAddAction = ToolAction.create("", "torvibex.tools.pointcloud.merge.add", "Open (add)...", null, this);
        // Each action registers this panel as its listener, so triggering it lands in
        // actionPerformed, which tells actions apart by reference comparison, not by key.
        this.openIntersectAction = ToolAction.create("", "torvibex.tools.pointcloud.merge.intersect", "Open (intersect)...", null, this);
        this.openRemoveAction = ToolAction.create("", "torvibex.tools.pointcloud.merge.remove", "Open (remove)...", null, this);
        this.exportAction = ToolAction.create("", "torvibex.tools.pointcloud.export", "Export...", null, this);
        this.convertSelectionAction = ToolAction.create("", "torvibex.tools.pointcloud.export", "Export...", null, this);
        this.convertToObjectsAction = ToolAction.create("", "torvibex.tools.pointcloud.convert_to_objects", "Convert to Objects...", null, this);
        this.exportTinAction = ToolAction.create("", "torvibex.tools.pointcloud.export.tin", "Export TIN/DEM...", null, this);
        this.clearAllAction = ToolAction.create("", "torvibex.tools.pointcloud.clear", "Clear All", null, this);
        this.deleteAction = ToolAction.create("", "torvibex.tools.pointcloud.delete", "Delete", null, this);
        this.clearGroundAction = ToolAction.create("", "torvibex.tools.pointcloud.remove.ground", "Clear Ground", null, this);
        this.cancelGroundAction = ToolAction.create("", "torvibex.tools.pointcloud.remove.ground.cancel", "Cancel", null, this);

        // The undo and redo actions use their own keys and tooltip texts; their buttons are built
        // with createButton(false, true, true) so they can sit side by side in undoRedoPanel.
        this.undoAction = ToolAction.create("dataseteditor_undo", "dataseteditor_undo.undo",
        /* */"Undo", "Undo changes that were made", this);
        this.redoAction = ToolAction.create("dataseteditor_redo", "dataseteditor_undo.redo",
        /* */"Redo", "Redo changes that have been undone", this);
        // The buttons must exist before updateUndoRedoState runs, since that method toggles the
        // actions they are bound to.
        this.undoButton = this.undoAction.createButton(false, true, true);
        this.redoButton = this.redoAction.createButton(false, true, true);

        // Update the undo and redo button state.
        this.updateUndoRedoState();

        // Create the side bar component.
        ToolAction[] extraActions = null;
        // An explorer desktop gets no extra menu actions (extraActions stays null), so conversions
        // and the TIN export are unavailable there.
        if (!this.desktop.isExplorer()) {
            // The order of these actions must match the boolean arrays built in
            // updateEnabledState: convert selection, then TIN export only when in-house, then
            // convert to objects.
            if(this.inhouse){
                extraActions = new ToolAction[] { this.convertSelectionAction, this.exportTinAction, this.convertToObjectsAction };
            } else {
                extraActions = new ToolAction[] { this.convertSelectionAction, this.convertToObjectsAction };
            }
            
        }
        // The side bar supplies the New, Open, Save, Save As and Close entries that call back into
        // the FileOptionsMenuSideBar.Context methods of this panel.
        this.fileOptionsSideBar = new FileOptionsMenuSideBar(
        /*                                 */this, true, true, !this.autoSaveEnabled, true, false, extraActions);
        // Add "Open (add)...", "Open (intersect)..." and "Open (remove)..." actions to this panel popup menu.
        this.fileOptionsSideBar.getMenuButton().getPopupMenu().insert(this.openAddAction.createMenuItem(null, true, false, true), 3);
        // The three merge entries go into popup slots 3, 4 and 5. Inserting in this order keeps
        // them consecutive, because each insert shifts the later items down by one.
        this.fileOptionsSideBar.getMenuButton().getPopupMenu().insert(this.openIntersectAction.createMenuItem(null, true, false, true), 4);
        this.fileOptionsSideBar.getMenuButton().getPopupMenu().insert(this.openRemoveAction.createMenuItem(null, true, false, true), 5);
        // The selection file name field is read-only.
        this.fileOptionsSideBar.setTextFieldNotEditable();
        // Accept dropping in the text field.
        new DropTextField(this.fileOptionsSideBar.getTextField(), this);

        // Main body of the selection tools: function buttons, sliders, merge mode radios, action
        // buttons and undo/redo.
        JPanel panel = OrbitLookAndFeel.createSideBarPanel();
        // A vertical layout with 0.5 alignment centres each row horizontally.
        panel.setLayout(new VerticalLayout(0, 0.5f));

        // The internal select and brush functions buttons.
        JPanel functionButtonsPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        // The select function contributes a popup component, presumably for its modes, while the
        // brush offers a plain button.
        functionButtonsPanel.add(this.selectFunction.createPopupComponent(), HorizontalLayout.place(0));
        functionButtonsPanel.add(this.brushFunction.getButton(), HorizontalLayout.place(10));
        panel.add(functionButtonsPanel);

        // The clip depth slider.
        this.clipDistanceSlider = OrbitComponents.createSliderWithOffsetHeight(0, 300);
        // The range is 0 to 300, and 300 means no depth limit. getClipRange turns a value v below
        // 300 into 10^(v/100) metres, so 100 gives 10 m and 200 gives 100 m.
        this.clipDistanceSlider.setValue(300);
        // Each slider's height is matched to a label's preferred height so the rows line up with
        // their text.
        this.clipDistanceSlider.setPreferredSize(new Dimension(100,OrbitComponents.createLabel("Size").getPreferredSize().height));
        this.clipDistanceSlider.addChangeListener(this);
        this.clipDistanceLabel = OrbitComponents.createLabel(Settings.getLanguage(
        /* */"torvibex.tools.pointcloud.clip.distance", "Depth"));
        // The label is created with placeholder text and then set to the infinity sign, which
        // matches the initial slider value of 300.
        this.clipDistanceValueLabel = OrbitComponents.createLabel("300 m");
        this.clipDistanceValueLabel.setText("∞");

        // Line size runs from 1 to 50 pixels and starts at 5; the label is built from the slider
        // value so the two agree from the start.
        this.lineSizeSlider = OrbitComponents.createSliderWithOffsetHeight(1, 50);
        this.lineSizeSlider.setValue(5);
        this.lineSizeSlider.setPreferredSize(new Dimension(100,OrbitComponents.createLabel("Size").getPreferredSize().height));
        this.lineSizeSlider.addChangeListener(this);
        this.lineSizeLabel = OrbitComponents.createLabel(Settings.getLanguage(
        /* */"torvibex.tools.pointcloud.line.size", "Line Size"));
        // The " p" suffix marks pixels; stateChanged rewrites this text whenever the slider moves.
        this.lineSizeValueLabel = OrbitComponents.createLabel(this.lineSizeSlider.getValue() + " p");

        // Brush size runs from 5 to 100 pixels and starts at 30. The literal "30 p" label below
        // must be kept in step with this default.
        this.brushSizeSlider = OrbitComponents.createSliderWithOffsetHeight(5, 100);
        this.brushSizeSlider.setValue(30);
        this.brushSizeSlider.setPreferredSize(new Dimension(100,OrbitComponents.createLabel("Size").getPreferredSize().height));
        this.brushSizeSlider.addChangeListener(this);
        this.brushSizeLabel = OrbitComponents.createLabel(Settings.getLanguage(
       /* */"torvibex.tools.pointcloud.brush.size", "Brush Size"));
        this.brushSizeValueLabel = OrbitComponents.createLabel("30 p");

        // Each slider row is label, slider, value label; the value label is placed with the extra
        // flags so it keeps its own width at the row's end.
        JPanel clipDistancePanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        clipDistancePanel.add(this.clipDistanceLabel);
        clipDistancePanel.add(this.clipDistanceSlider, HorizontalLayout.place(5));
        clipDistancePanel.add(this.clipDistanceValueLabel, HorizontalLayout.place(5, false, true));
        panel.add(clipDistancePanel, VerticalLayout.place(5, true));

        // The line-size and brush-size rows occupy the same place in the panel and are shown
        // alternately by setLineSizeVisible and showBrushSizeControls.
        this.lineSizePanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        this.lineSizePanel.add(this.lineSizeLabel);
        this.lineSizePanel.add(this.lineSizeSlider, HorizontalLayout.place(5));
        this.lineSizePanel.add(this.lineSizeValueLabel, HorizontalLayout.place(5, false, true));
        panel.add(this.lineSizePanel, VerticalLayout.place(5, true));

        this.brushSizePanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        this.brushSizePanel.add(this.brushSizeLabel);
        this.brushSizePanel.add(this.brushSizeSlider, HorizontalLayout.place(5));
        this.brushSizePanel.add(this.brushSizeValueLabel, HorizontalLayout.place(5, false, true));
        panel.add(this.brushSizePanel, VerticalLayout.place(5, true));

        // Merge mode actions. Their radios are read by applySelection only when a selection is
        // made without modifier keys.
        this.replaceAction = ToolAction.create("", "torvibex.tools.pointcloud.option.replace", "Replace", null, this);
        this.addAction = ToolAction.create("", "torvibex.tools.pointcloud.option.add", "Add", null, this);
        this.intersectAction = ToolAction.create("", "torvibex.tools.pointcloud.option.intersect", "Intersect", null, this);
        this.removeAction = ToolAction.create("", "torvibex.tools.pointcloud.option.remove", "Remove", null, this);

        // The create label panel.
        this.mergeModeLabel = OrbitComponents.createLabel(Settings.getLanguage(
       /* */"torvibex.tools.pointcloud.merge.mode", "Merge mode") + " : ");
        // The create radio buttons.
        this.replaceRadio = this.replaceAction.createRadioButton(true);
        // The 5-pixel left inset indents each radio under its caption.
        this.replaceRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.addRadio = this.addAction.createRadioButton(false);
        this.addRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.intersectRadio = this.intersectAction.createRadioButton(false);
        this.intersectRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.removeRadio = this.removeAction.createRadioButton(false);
        this.removeRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        // Group the radios.
        ButtonGroup mergeGroup = new ButtonGroup();
        // The ButtonGroup guarantees exactly one merge mode; Replace starts selected.
        mergeGroup.add(this.replaceRadio);
        mergeGroup.add(this.addRadio);
        mergeGroup.add(this.intersectRadio);
        mergeGroup.add(this.removeRadio);
        // Display the merge options.
        panel.add(this.mergeModeLabel, VerticalLayout.place(10));
        // The caption gets a 10-pixel gap above it to separate the merge options from the sliders;
        // the radios follow with small 5 and 2 pixel gaps.
        panel.add(this.replaceRadio, VerticalLayout.place(5));
        panel.add(this.addRadio, VerticalLayout.place(2));
        panel.add(this.intersectRadio, VerticalLayout.place(2));
        panel.add(this.removeRadio, VerticalLayout.place(2));

        // Create buttons.
        this.groundProgressBar = new ToolProgressBar();
        // These buttons are built once and reused on every rebuild of actionButtonPanel; keeping
        // the Clear Ground button as a field lets updateGroundLabel relabel it.
        this.clearGroundButton = this.clearGroundAction.createButton();
        this.cancelGroundButton = this.cancelGroundAction.createButton();
        this.deleteButton = this.deleteAction.createButton();
        // Button panels.
        this.actionButtonPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        // Top inset of 10 pixels separates the action buttons from the merge radios.
        this.actionButtonPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
        panel.add(this.actionButtonPanel);

        // Undo is placed at offset 0 and redo 5 pixels to its right.
        this.undoRedoPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        this.undoRedoPanel.add(this.undoButton, HorizontalLayout.place(0));
        this.undoRedoPanel.add(this.redoButton, HorizontalLayout.place(5));
        panel.add(this.undoRedoPanel);

        // The export panel under "Generate Selections".
        this.exportDirectoryField = OrbitComponents.createTextField();
        // The directory field is read-only. It changes only through Browse, a drop handled by
        // dropText, or updateFileFields.
        this.exportDirectoryField.setEditable(false);
        // Registering the field as a drop target routes dropped paths to dropText, which accepts
        // only existing directories.
        new DropTextField(this.exportDirectoryField, this);
        // The browse action comes from a shared helper but still reports to this panel's
        // actionPerformed, where it opens a directory chooser.
        this.browseAction = ManageProjectUtils.getBrowseAction(this);
        JPanel exportDirectoryPanel = ManageProjectUtils.fileSelectionPanel(/**/this.exportDirectoryField, this.browseAction);
        // Start and Cancel drive exportSelectionsAction; Start stays disabled until
        // getExportDirectory returns a valid directory.
        this.startExportAction = ToolAction.create("", "torvibex.tools.pointcloud.export.selections.start", "Start", null, this);
        this.cancelExportAction = ToolAction.create("", "torvibex.tools.pointcloud.export.selections.cancel", "Cancel", null, this);
        this.startExportButton = this.startExportAction.createButton();
        this.cancelExportButton = this.cancelExportAction.createButton();
        // Progress bar whose monitor is handed to the export action and also used to request
        // cancellation.
        this.exportProgressBar = new ToolProgressBar();
        this.exportButtonPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        this.exportButtonPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
        // Content for the "Generate Selection from Classification" titled section.
        JPanel panelGenerateSelections = OrbitLookAndFeel.createSideBarPanel();
        panelGenerateSelections.setLayout(new VerticalLayout(0, 0.5f));
        panelGenerateSelections.add(exportDirectoryPanel, VerticalLayout.place(0, true));
        panelGenerateSelections.add(this.exportButtonPanel);

        // View settings.
        this.highlightAction = ToolAction.create("", "torvibex.tools.pointcloud.display.highlight", "Highlight", null, this);
        this.normalAction = ToolAction.create("", "torvibex.tools.pointcloud.display.normal", "Normal", null, this);
        this.hiddenAction = ToolAction.create("", "torvibex.tools.pointcloud.display.hidden", "Hidden", null, this);

        // The outside actions reuse the "normal" and "hidden" language keys for their labels; they
        // are told apart from the inside ones only by reference in actionPerformed.
        this.outsideNormalAction = ToolAction.create("", "torvibex.tools.pointcloud.display.normal", "Normal", null, this);
        this.outsideDimmedAction = ToolAction.create("", "torvibex.tools.pointcloud.display.dimmed", "Dimmed", null, this);
        this.outsideHiddenAction = ToolAction.create("", "torvibex.tools.pointcloud.display.hidden", "Hidden", null, this);

        this.selectionDisplayLabel = OrbitComponents.createLabel(Settings.getLanguage(
      /* */"torvibex.tools.pointcloud.display.selection", "Selection") + " : ");
        this.outsideDisplayLabel = OrbitComponents.createLabel(Settings.getLanguage(
       /* */"torvibex.tools.pointcloud.display.outside", "Data Outside Selection") + " : ");

        // Defaults are Highlight for the selection and Normal for outside points, which are also
        // the fallback style names in setPointCloudSelection.
        this.highlightRadio = this.highlightAction.createRadioButton(true);
        this.highlightRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.normalRadio = this.normalAction.createRadioButton(false);
        this.normalRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.hiddenRadio = this.hiddenAction.createRadioButton(false);
        this.hiddenRadio.setBorder(new EmptyBorder(0, 5, 0, 0));

        this.outsideNormalRadio = this.outsideNormalAction.createRadioButton(true);
        this.outsideNormalRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.outsideDimmedRadio = this.outsideDimmedAction.createRadioButton(false);
        this.outsideDimmedRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.outsideHiddenRadio = this.outsideHiddenAction.createRadioButton(false);
        this.outsideHiddenRadio.setBorder(new EmptyBorder(0, 5, 0, 0));
        // Group the radios.
        ButtonGroup displayGroup = new ButtonGroup();
        // Two separate groups, so one choice is made for the selection and one for the outside
        // points.
        displayGroup.add(this.highlightRadio);
        displayGroup.add(this.normalRadio);
        displayGroup.add(this.hiddenRadio);
        ButtonGroup outsideGroup = new ButtonGroup();
        outsideGroup.add(this.outsideNormalRadio);
        outsideGroup.add(this.outsideDimmedRadio);
        outsideGroup.add(this.outsideHiddenRadio);

        // Initial colours come from the selection parameters' defaults; passing this panel makes
        // colorChanged fire on edits.
        this.selectionColorButton = new OColorButton(this, PointCloudSelectionParameters.DEFAULT_SELECT_COLOR);
        this.outsideColorButton = new OColorButton(this, PointCloudSelectionParameters.DEFAULT_OUTSIDE_COLOR);

        // Create the view settings sub panel.
        JPanel panelHighlight = OrbitComponents.createPanel(new HorizontalLayout());
        // Each colour button sits beside the radio whose style uses it: Highlight uses the
        // selection colour, Dimmed the outside colour.
        panelHighlight.add(this.highlightRadio, HorizontalLayout.place(0));
        panelHighlight.add(this.selectionColorButton.getComponent(), HorizontalLayout.place(10));

        JPanel panelDimmed = OrbitComponents.createPanel(new HorizontalLayout());
        panelDimmed.add(this.outsideDimmedRadio, HorizontalLayout.place(0));
        panelDimmed.add(this.outsideColorButton.getComponent(), HorizontalLayout.place(10));

        // View settings section: a caption and three radios for the selection, then a caption and
        // three radios for the outside points.
        JPanel panelViewSettings = OrbitLookAndFeel.createSideBarPanel();
        panelViewSettings.setLayout(new VerticalLayout());
        panelViewSettings.add(this.selectionDisplayLabel, VerticalLayout.place(5));
        panelViewSettings.add(panelHighlight, VerticalLayout.place(3));
        panelViewSettings.add(this.normalRadio, VerticalLayout.place(0));
        panelViewSettings.add(this.hiddenRadio, VerticalLayout.place(0));
        panelViewSettings.add(this.outsideDisplayLabel, VerticalLayout.place(5));
        panelViewSettings.add(this.outsideNormalRadio, VerticalLayout.place(3));
        panelViewSettings.add(panelDimmed, VerticalLayout.place(0));
        panelViewSettings.add(this.outsideHiddenRadio, VerticalLayout.place(0));

        // Create the panel.
        this.rootPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        // Top-down layout: file side bar, selection tools, classification export section, view
        // settings.
        this.rootPanel.add(this.fileOptionsSideBar.getComponent(), VerticalLayout.place(0, true));
        // The helper wraps the tools panel, presumably in a titled or collapsible section, before
        // it is added.
        this.rootPanel.add(ManageProjectUtils.getPanelSelection(panel), VerticalLayout.place(2, true));
        JPanel panelGroundSidebar = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
      /* */"torvibex.tools.pointcloud.label.generate", "Generate Selection from Classification"),
        /* */new JComponent[] { panelGenerateSelections });
        // Gap of 2 pixels between the titled sections, each stretched to full width.
        this.rootPanel.add(panelGroundSidebar, VerticalLayout.place(2, true));
        this.rootPanel.add(ManageProjectUtils.getPanelViewSettings(panelViewSettings), VerticalLayout.place(2, true));

        // Create the "remove ground" action.
        this.removeGroundAction = new RemoveGroundAction(this);
        // Create the "export selections" action.
        this.exportSelectionsAction = new ExportSelectionsAction(this);

        // Initialise panel elements.
        this.setLineSizeVisible(false);
        // These initial updates need both background actions to exist, because updateActionButtons
        // and updateExportButtons ask them whether they are busy.
        this.updateGroundLabel();
        this.updateActionButtons();
        this.updateExportButtons();

        // Reserve a temp file name for the work file.
        try {
            // createTempFile reserves a unique name, and the file is deleted right after. Only the
            // path is kept, because an existing work file is what marks a selection as present
            // throughout the panel.
            this.workFilePath = File.createTempFile("orbit.opc.selection.", ".tmp").getPath();
        } catch (IOException ex) {
            // When this fails, workFilePath stays null; the undo and redo helpers check for that.
            Message.printError("PointCloudSelectionPanel", ex, "Error while creating temp file");
        }
        // Delete it.
        new File(this.workFilePath).delete();

        // Logs the chosen path so the temporary work file can be found on disk.
        Message.print("PointCloudSelectionPanel", "Using selection work file '" + this.workFilePath + "'");

        // The first enable pass runs only after every component and action above exists, since it
        // touches nearly all of them.
        this.updateEnabledState();

        // Now register as a detector-parameter listener, to update the "keep ground" gui.
        DetectorParameterUpdater.addDetectorParameterListener(this);
        // Register as a pc selection listener.
        this.desktop.getViewingManager().addPointCloudSelectionListener(this);
    }

    /**
     * Update enabled state of dependent methods.
     */
    private void updateEnabledState() {
        // Two modes: while either background action is busy, everything is locked except the
        // cancel button of the running action; otherwise controls follow the data state.
        if (this.removeGroundAction.busy() || this.exportSelectionsAction.busy()) {
            // Busy performing some action.
            boolean[] bs;
            // The array length must match the number of extra actions given to the side bar: three
            // when in-house, two otherwise.
            if(inhouse){
                bs = new boolean[] { false, false, false };
            }else{
                bs = new boolean[] { false, false };
            }
            // The five leading flags are the side bar's standard menu entries, all disabled during
            // a background action.
            this.fileOptionsSideBar.enabledMenuItems(false, false, false, false, false, bs);
            this.fileOptionsSideBar.getMenuButton().getButton().setEnabled(false);
            this.openAddAction.setEnabled(false);
            this.openIntersectAction.setEnabled(false);
            this.openRemoveAction.setEnabled(false);
            
            this.selectFunction.setEnabled(false);
            this.selectFunction.getSelectAction().setEnabled(false);
            this.brushFunction.getAction().setEnabled(false);
            this.lineSizeLabel.setEnabled(false);
            this.lineSizeValueLabel.setEnabled(false);
            this.lineSizeSlider.setEnabled(false);
            this.brushSizeLabel.setEnabled(false);
            this.brushSizeValueLabel.setEnabled(false);
            this.brushSizeSlider.setEnabled(false);
            this.clearAllAction.setEnabled(false);
            this.deleteAction.setEnabled(false);
            this.clearGroundAction.setEnabled(false);
            // Cancel stays usable only for the ground action that is actually running; the export
            // cancel below follows the same rule.
            this.cancelGroundAction.setEnabled(this.removeGroundAction.busy());
            this.undoAction.setEnabled(false);
            this.redoAction.setEnabled(false);
            this.mergeModeLabel.setEnabled(false);
            this.replaceAction.setEnabled(false);
            this.addAction.setEnabled(false);
            this.intersectAction.setEnabled(false);
            this.removeAction.setEnabled(false);
            
            this.clipDistanceLabel.setEnabled(false);
            this.clipDistanceValueLabel.setEnabled(false);
            this.clipDistanceSlider.setEnabled(false);

            this.selectionColorButton.enabled(false);
            this.outsideColorButton.enabled(false);
            this.selectionDisplayLabel.setEnabled(false);
            this.outsideDisplayLabel.setEnabled(false);
            this.highlightAction.setEnabled(false);
            this.normalAction.setEnabled(false);
            this.hiddenAction.setEnabled(false);
            this.outsideNormalAction.setEnabled(false);
            this.outsideDimmedAction.setEnabled(false);
            this.outsideHiddenAction.setEnabled(false);

            this.exportDirectoryField.setEnabled(false);
            this.browseAction.setEnabled(false);
            this.startExportAction.setEnabled(false);
            // Return early so the normal enable rules below cannot re-enable controls during a
            // background action.
            this.cancelExportAction.setEnabled(this.exportSelectionsAction.busy());

            return;
        }

        PointCloudSelectionPanel self = this;
        // Not performing workFile modifying actions yet.
        boolean primaryDataset = this.desktop.getViewingManager().getPrimaryPointCloudFile() != null;
        PointCloudSelectionPanel other = this;
        // mergeFile is true only when a primary dataset exists and the work file is on disk, i.e.
        // a selection is present to save, export, delete or style.
        boolean mergeFile = primaryDataset && FileSystem.exists(other.workFilePath);
        // Option::Save ok if selection file set.
        PointCloudSelectionPanel workFile = this;
        // Save is offered only when a selection exists and a save target was already chosen;
        // otherwise Save As is the route.
        boolean saveFileSet = mergeFile && workFile.desktop.getViewingManager().getSavePointCloudSelectionFile() != null;

        // Convert to objects needs a work file and registered listeners.
        boolean availableConvert = mergeFile && ConvertPointCloudToObject.hasListeners();
        // Entries line up with the extra actions: convert selection needs a selection, TIN export
        // needs only a primary dataset, convert to objects needs a selection and registered
        // listeners.
        boolean[] bsTruePrimaryDateset;
        if(this.inhouse){
            bsTruePrimaryDateset = new boolean[] { mergeFile, primaryDataset, availableConvert };
        }else{
            bsTruePrimaryDateset = new boolean[] { mergeFile, availableConvert };
        }
        // Flags in order: New and Open need a primary dataset, Save needs a save file, Save As
        // needs a selection, and the fifth menu item is always off.
        this.fileOptionsSideBar.enabledMenuItems(
        /* */primaryDataset, primaryDataset, saveFileSet, mergeFile, false, bsTruePrimaryDateset);
        // The whole menu button is disabled without a primary dataset, so none of its entries can
        // be reached then.
        this.fileOptionsSideBar.getMenuButton().getButton().setEnabled(primaryDataset);
        // Merge ok if have a primary dataset.
        this.openAddAction.setEnabled(primaryDataset);
        // Merging from files is offered with just a primary dataset; mergeSelectionFiles itself
        // returns early when no work file exists yet.
        this.openIntersectAction.setEnabled(primaryDataset);
        this.openRemoveAction.setEnabled(primaryDataset);

        // Selecting needs only a primary dataset; the first selection creates the work file.
        this.selectFunction.setEnabled(primaryDataset);
        this.selectFunction.getSelectAction().setEnabled(primaryDataset);
        this.brushFunction.getAction().setEnabled(primaryDataset);

        // Size sliders follow the same primary-dataset rule as the select and brush functions they
        // configure.
        this.lineSizeLabel.setEnabled(primaryDataset);
        this.lineSizeValueLabel.setEnabled(primaryDataset);
        this.lineSizeSlider.setEnabled(primaryDataset);
        this.brushSizeLabel.setEnabled(primaryDataset);
        this.brushSizeValueLabel.setEnabled(primaryDataset);
        this.brushSizeSlider.setEnabled(primaryDataset);

        // Clear All is enabled with just a primary dataset; clearSelection does nothing when no
        // work file exists.
        this.clearAllAction.setEnabled(primaryDataset);
        // Delete and Clear Ground act on existing selected points, so they require the work file.
        this.deleteAction.setEnabled(mergeFile);
        this.clearGroundAction.setEnabled(mergeFile);
        // Outside the busy branch no ground action runs, so there is nothing to cancel.
        this.cancelGroundAction.setEnabled(false);
        // Undo and redo are derived from the presence of the numbered copies rather than set to
        // one shared flag.
        this.updateUndoRedoState();
        this.mergeModeLabel.setEnabled(primaryDataset);
        this.replaceAction.setEnabled(primaryDataset);
        this.addAction.setEnabled(primaryDataset);
        this.intersectAction.setEnabled(primaryDataset);
        this.removeAction.setEnabled(primaryDataset);

        this.clipDistanceLabel.setEnabled(primaryDataset);
        this.clipDistanceValueLabel.setEnabled(primaryDataset);
        this.clipDistanceSlider.setEnabled(primaryDataset);

        // Style controls only make sense once a selection exists to be drawn.
        this.selectionColorButton.enabled(mergeFile);
        this.outsideColorButton.enabled(mergeFile);
        this.selectionDisplayLabel.setEnabled(mergeFile);
        this.outsideDisplayLabel.setEnabled(mergeFile);
        this.highlightAction.setEnabled(mergeFile);
        this.normalAction.setEnabled(mergeFile);
        this.hiddenAction.setEnabled(mergeFile);
        this.outsideNormalAction.setEnabled(mergeFile);
        this.outsideDimmedAction.setEnabled(mergeFile);
        this.outsideHiddenAction.setEnabled(mergeFile);

        // NOTE export selections is enabled only if primary dataset has classifications.
        if (!this.hasClassifications()) {
            this.exportDirectoryField.setEnabled(false);
            this.browseAction.setEnabled(false);
            this.startExportAction.setEnabled(false);
        } else {
            // Start also needs a valid directory. A blank field, or a path that names a file,
            // makes getExportDirectory return null and keeps Start disabled.
            this.exportDirectoryField.setEnabled(primaryDataset);
            this.browseAction.setEnabled(primaryDataset);
            this.startExportAction.setEnabled(primaryDataset && this.getExportDirectory() != null);
        }
        // Export cancel is only usable in the busy branch above.
        this.cancelExportAction.setEnabled(false);
    }

    /** Get primary pc dataset has classifications. */
    private boolean hasClassifications() {
        // Returns true only when the primary dataset is in the dataset list with at least one
        // classification item; a missing primary or list entry yields false.
        PointCloudSelectionPanel self = this;
        String primaryPointCloudFile = this.desktop.getViewingManager().getPrimaryPointCloudFile();
        if (primaryPointCloudFile != null) {
            // Find it in the dataset list.
            DataSetItem dataSetItem = this.desktop.getDataSetList().find(primaryPointCloudFile);
            if (dataSetItem != null) {
                // Check for any classification.
                ClassificationItem[] classificationItems = dataSetItem.getClassificationItems();
                // Any classification counts, visible or not; visibility matters only in
                // getVisibleClassCodes.
                if (classificationItems.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Get visible classifications of primary pc dataset. */
    private ArrayList<Integer> getVisibleClassCodes() {
        // Returns an empty list when there is no primary dataset, it is not listed, or no class is
        // visible; codes keep the order of the classification items.
        ArrayList<Integer> codes = new ArrayList<Integer>();

        PointCloudSelectionPanel self = this;
        String primaryPointCloudFile = this.desktop.getViewingManager().getPrimaryPointCloudFile();
        if (primaryPointCloudFile != null) {
            // Find it in the dataset list.
            DataSetItem dataSetItem = this.desktop.getDataSetList().find(primaryPointCloudFile);
            if (dataSetItem != null) {
                // Compose list of visible classification codes.
                ClassificationItem[] classificationItems = dataSetItem.getClassificationItems();
                for (int i = 0; i < classificationItems.length; i++) {
                    ClassificationItem classificationItem = classificationItems[i];
                    // Only visible classes are exported, so hiding a class in the dataset list
                    // leaves it out of the export.
                    if (classificationItem.isVisible()) {
                        codes.add(classificationItem.getClassCode());
                    }
                }
            }
        }

        return codes;
    }

    /** Get export directory. */
    private String getExportDirectory() {
        // Null, empty or whitespace-only text yields null, e.g. "   " after trim has length 0.
        String directory = this.exportDirectoryField.getText();
        if (directory != null && directory.trim().length() > 0) {
            // Check directory is valid.
            if (new File(directory).isDirectory()) {
                return directory;
            }
        }

        return null;
    }

    /** Update clear ground action label. */
    private void updateGroundLabel() {
        // Both detector settings must be on for the "Keep Ground" label; otherwise the action's
        // own label is restored. detectorParameterChanged calls this when either setting changes.
        if (ParametersUtils.advancedSettings() && ParametersUtils.keepGround()) {
            // Only the button text changes; the same clearGroundAction starts the background
            // action in both cases.
            this.clearGroundButton.setText(Settings.getLanguage(
         /* */"torvibex.tools.pointcloud.keep.ground", "Keep Ground"));
        } else {
            this.clearGroundButton.setText(this.clearGroundAction.getLabel());
        }
    }

    /** Update action button panel. */
    private void updateActionButtons() {
        // The panel is cleared and rebuilt each call, so the caller must invoke this after the
        // busy state of the ground action changes.
        this.actionButtonPanel.removeAll();
        if (this.removeGroundAction.busy()) {
            JPanel panelCancel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            panelCancel.add(this.cancelGroundButton);
            JPanel progressPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
            progressPanel.add(panelCancel, VerticalLayout.place(0, true));
            progressPanel.add(this.groundProgressBar.getComponent(), VerticalLayout.place(2, true));
            this.actionButtonPanel.add(progressPanel, HorizontalLayout.place(0, true, true));
        } else {
            // A new Clear All button is created on each rebuild, while the Clear Ground and Delete
            // buttons are the stored ones.
            this.actionButtonPanel.add(this.clearAllAction.createButton(), HorizontalLayout.place(0));
            this.actionButtonPanel.add(this.clearGroundButton, HorizontalLayout.place(5));
            this.actionButtonPanel.add(this.deleteButton, HorizontalLayout.place(5));
        }
        // revalidate and repaint are needed because children were replaced after the panel was
        // laid out.
        this.actionButtonPanel.revalidate();
        this.actionButtonPanel.repaint();
    }

    /** Update export action button panel. */
    private void updateExportButtons() {
        // Same rebuild pattern as updateActionButtons, keyed on the export action's busy state.
        this.exportButtonPanel.removeAll();
        if (this.exportSelectionsAction.busy()) {
            // Show the cancel button and progress.
            JPanel panelCancel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            panelCancel.add(this.cancelExportButton);
            JPanel progressPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
            progressPanel.add(panelCancel, VerticalLayout.place(0, true));
            progressPanel.add(this.exportProgressBar.getComponent(), VerticalLayout.place(2, true));
            this.exportButtonPanel.add(progressPanel, HorizontalLayout.place(0, true, true));
        } else {
            this.exportButtonPanel.add(this.startExportButton, HorizontalLayout.place(0));
        }
        this.exportButtonPanel.revalidate();
        this.exportButtonPanel.repaint();
    }

    /** Called by the remove-ground action after it begins to start and finish. */
    public final void refreshPanelForRemoveGroundAction() {
        // Buttons are rebuilt first so the enable pass that follows sees the new cancel button in
        // place.
        this.updateActionButtons();
        this.updateEnabledState();
    }

    /** Called by the export selections action after it begins to start and finish. */
    public final void refreshPanelForExportSelectionsAction() {
        // Refreshes the export row and the locking of other controls when the export action starts
        // or finishes.
        this.updateExportButtons();
        this.updateEnabledState();
    }

    /** Get the 3D function group. */
    final ViewportFunctionGroup getFunctionGroup() {
        // Shared with the select and brush functions, which belong to the 3D function group
        // created in the constructor.
        return this.functionGroup;
    }

    /** Get the default 3D viewer. */
    private Viewer getViewer3D() {
        // The viewer of the desktop's 3D component; the panel's own select and brush functions are
        // bound to it.
        return this.desktop.getViewerComponent3D().getViewer();
    }

    /** Get an array of the sub viewers.
     *
     * @return The map viewers of the supplied desktop other than the GL and 3D canvases, and the slice viewers.
     */
    private static Viewer[] getAllViewers(UIFDesktop desktop) {
        // Collects every map viewer except those with ids "mapCanvasGL" and "mapCanvas3D", plus
        // each slice view's viewer, so callers can treat them the same way.
        ArrayList<Viewer> viewerList = new ArrayList<Viewer>();

        // Add the map viewers, except the GL and 3D canvases.
        MapViewer[] viewers = desktop.getViewingManager().getViewerGroup().getViewers();
        for (int i = 0; i < viewers.length; i++) {
            MapViewer viewer = viewers[i];
            String viewerId = viewer.getViewerId();
            // A null id is kept; only those two exact ids are skipped.
            if (viewerId != null && viewerId.equals("mapCanvasGL")) {
                continue;
            }
            if (viewerId != null && viewerId.equals("mapCanvas3D")) {
                continue;
            }
            // Each map viewer is cast to Viewer so map and slice viewers fit in one list.
            viewerList.add((Viewer) viewer);
        }

        // Add the slice view viewers.
        SliceView[] sliceViews = desktop.getSliceViewManager().getSliceViews();
        // Slice viewers follow the map viewers in the returned array.
        for (int i = 0; i < sliceViews.length; i++) {
            SliceView sliceView = sliceViews[i];
            viewerList.add(sliceView.getSliceViewer());
        }

        // Return as an array.
        return viewerList.toArray(new Viewer[0]);
    }

    /** Called to create the view component. */
    public final JComponent getComponent() {
        // Root panel assembled in the constructor; the same instance is returned on each call.
        return this.rootPanel;
    }

    /**
     * The parameter controls only the line-size row; the brush-size row is hidden in every case.
     */
    final void setLineSizeVisible(boolean enabled) {
        this.lineSizePanel.setVisible(enabled);
        this.brushSizePanel.setVisible(false);
    }

    /**
     * Shows the brush-size row in place of the line-size row.
     */
    final void showBrushSizeControls() {
        this.lineSizePanel.setVisible(false);
        this.brushSizePanel.setVisible(true);
    }

    /**
     * Read live from the slider, so callers get the current value in pixels (1 to 50).
     */
    final int getLineSize() {
        return this.lineSizeSlider.getValue();
    }

    /**
     * Brush size in pixels, 5 to 100.
     */
    final int getBrushSize() {
        return this.brushSizeSlider.getValue();
    }

    /** Get the current mouse local position from the supplied viewer.
     *
     * @return The mouse position or <code>null</code> if it can't be determined.
     */
    final Point getMousePosition2(Viewer viewer) {
        // Tries the viewer's own cursor first. When that has no position, it falls back to the
        // viewing manager's point, but only if the mouse is over this viewer's component;
        // otherwise it returns null.
        Point position = viewer.getViewCursor().getMousePosition();
        if (position != null) {
            return position;
        }

        // Fall back to the viewing manager's mouse point if this viewer's component holds the mouse.
        Component viewerComponent = viewer.getViewComponent().getComponent();
        PointCloudSelectionPanel self = this;
        // Comparing components ensures the fallback point belongs to this viewer and not to
        // another one under the mouse.
        if (viewerComponent == self.desktop.getViewingManager().getMouseComponent()) {
            PointCloudSelectionPanel panel = this;
            return panel.desktop.getViewingManager().getMousePoint(viewerComponent);
        }

        return null;
    }

    /**
     * Delete a file.
     *
     * @return True if the file was deleted, false if not.
     */
    private static boolean deleteFile(String filePath) {
        // A missing file counts as success, so callers can clear slots that may not exist. Returns
        // false only when an existing file could not be deleted.
        File file = new File(filePath);
        if (file.exists()) {
            try {
                // The file monitor is asked to release the path first; a failure there is logged
                // and deletion is still attempted.
                FileMonitor.releaseFile(filePath);
            } catch (Exception ex) {
                Message.printError("PointCloudSelectionPanel", ex, "Error while releasing file '" + filePath + "'");
            }
            // Callers such as the menu actions stop when this fails, so they never copy over a
            // file that is still present.
            boolean success = file.delete();
            if (!success) {
                Message.printError("PointCloudSelectionPanel", "Failed to delete file '" + filePath + "'");
                return false;
            }
            Message.print("PointCloudSelectionPanel", "Deleted file '" + filePath + "'");
        }
        return true;
    }

    /**
     * Shows element 1 of Files.split3 of the save path in the read-only name field, or an empty
     * string when no save file is set.
     */
    private void updateFileFields() {
        PointCloudSelectionPanel self = this;
        String saveFilePath = this.desktop.getViewingManager().getSavePointCloudSelectionFile();
        String fileName = "";
        if (saveFilePath != null) {
            // Element 1 of the three-part split is displayed, presumably the bare file name.
            String[] parts = Files.split3(saveFilePath);
            fileName = parts[1];
        }

        this.fileOptionsSideBar.getTextField().setText(fileName);

        if (this.hasClassifications()) {
            PointCloudSelectionPanel panel = this;
            String primaryPointCloudFile = panel.desktop.getViewingManager().getPrimaryPointCloudFile();
            if (primaryPointCloudFile != null) {
                panel = this;
                // With classifications present, the export directory is reset to the primary
                // dataset's parent folder, replacing any directory chosen earlier.
                String sourceDirectory = FileSystem.getParentFile(primaryPointCloudFile);
                this.exportDirectoryField.setText(sourceDirectory);
            } else {
                this.exportDirectoryField.setText("");
            }
        } else {
            this.exportDirectoryField.setText("");
        }
    }

    // ========================================================
    // FileOptionsMenuSideBar.Context
    public final void newMenuAction() {
        // Clear the undo and redo files.
        this.clearUndoRedoFiles();
        // delete the old work selection file.
        if (!deleteFile(this.workFilePath)) {
            // If the old work file cannot be deleted, the method stops before forgetting the save
            // file, so the panel keeps showing the selection still on disk.
            return;
        }
        // Logs that a new, empty selection was started.
        Message.print("PointCloudSelectionPanel", "New selection");
        PointCloudSelectionPanel workFile = this;
        // Forgetting the save file means the next Save goes through Save As, and auto-save stops
        // writing anywhere.
        workFile.desktop.getViewingManager().setSavePointCloudSelectionFile(null);
        // With the work file gone, the visualization is reapplied so the old selection disappears
        // from the viewers.
        this.setPointCloudSelection();
        this.updateFileFields();
        this.updateEnabledState();
    }

    /**
     * Opens an ".ops" file by copying it over the work file, so later edits touch only the copy
     * until it is saved or auto-saved.
     */
    public final void openMenuAction() {
        // Sanity check.
        PointCloudSelectionPanel self = this;
        String primaryPointCloudFile = this.desktop.getViewingManager().getPrimaryPointCloudFile();
        // Opening is refused without a primary dataset, since a selection file is applied against
        // it.
        if (primaryPointCloudFile == null) {
            Message.printError("PointCloudSelectionPanel", "No primary point cloud dataset has been selected");
            return;
        }
        // Start from the current save file, or next to the primary dataset.
        PointCloudSelectionPanel workFile = this;
        // The dialog starts at the current save file when there is one.
        String referenceFile = workFile.desktop.getViewingManager().getSavePointCloudSelectionFile();
        if (referenceFile == null) {
            // Otherwise it starts at the primary dataset path with its extension replaced by
            // "ops".
            referenceFile = Files.replaceExtension(primaryPointCloudFile, "ops");
        }

        // Display the open dialog.
        String selectedFile = FileSelection.selectReadFile(null, this.desktop.getDataSetList().getComponent(),
                referenceFile, new String[] { "ops" }, new String[] { "Orbit Point Cloud Selection" });
        // A cancelled dialog returns null and leaves everything unchanged.
        if (selectedFile == null) {
            return;
        }

        // Paths that do not exist or lack the "ops" extension are ignored silently, before any
        // state is touched.
        if (!(FileSystem.exists(selectedFile) && Files.hasExtension(selectedFile, "ops"))) {
            return;
        }

        // Clear the undo and redo files.
        this.clearUndoRedoFiles();
        // delete the old work selection file.
        if (!deleteFile(this.workFilePath)) {
            // The undo history is cleared before the work file is replaced, because it belongs to
            // the previous selection.
            return;
        }
        // Copy to work selection file.
        try {
            // The opened file is copied, not renamed, so the original stays in place as the save
            // file.
            Files.copyFile(new File(selectedFile), new File(this.workFilePath), null);
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while copying file");
            return;
        }

        Message.print("PointCloudSelectionPanel", "Open selection file '" + selectedFile + "'");
        
        PointCloudSelectionPanel self2 = this;
        // The opened file becomes the save target, so auto-save writes later edits back into it.
        self2.desktop.getViewingManager().setSavePointCloudSelectionFile(selectedFile);
        this.setPointCloudSelection();
        this.updateFileFields();
        this.updateEnabledState();
    }

    /**
     * Without a save file this falls through to Save As; otherwise it replaces the save file with
     * a copy of the work file.
     */
    public final void saveMenuAction() { // Get the selection file name.
        PointCloudSelectionPanel self = this;
        String saveFilePath = this.desktop.getViewingManager().getSavePointCloudSelectionFile();
        if (saveFilePath == null) {
            this.saveAsMenuAction();
            return;
        }

        // Sanity
        PointCloudSelectionPanel pointCloudSelectionPanel = this;
        String primaryPointCloudFile = pointCloudSelectionPanel.desktop.getViewingManager().getPrimaryPointCloudFile();
        // Nothing is saved without a primary dataset or without an existing work file.
        if (primaryPointCloudFile == null) {
            return;
        }
        // An absent work file means no selection, so there is nothing to write.
        if (!FileSystem.exists(this.workFilePath)) {
            return;
        }

        Message.print("PointCloudSelectionPanel", "Save selection file '" + saveFilePath + "'");

        // Delete the old file.
        if (!deleteFile(saveFilePath)) {
            // The old save file is deleted before copying; if it cannot be removed the save is
            // abandoned.
            return;
        }
        // Copy to work selection file.
        try {
            // A copy keeps the work file in place for further edits and the undo files.
            Files.copyFile(new File(this.workFilePath), new File(saveFilePath), null);
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while copying file");
            return;
        }

        // Refreshes the name field from the current save path.
        this.updateFileFields();
    }

    /**
     * Asks for a new ".ops" target, records it as the save file and copies the work file there.
     */
    public final void saveAsMenuAction() {
        // Sanity.
        PointCloudSelectionPanel self = this;
        String primaryPointCloudFile = this.desktop.getViewingManager().getPrimaryPointCloudFile();
        if (primaryPointCloudFile == null) {
            return;
        }
        if (!FileSystem.exists(this.workFilePath)) {
            return;
        }

        // The dialog is seeded with the primary dataset path with its extension replaced by "ops".
        String referenceFile = Files.replaceExtension(primaryPointCloudFile, "ops");

        // Display the save file dialog.
        String selectedFile = FileSelection.selectWriteFile(null, this.desktop.getDataSetList().getComponent(),
                referenceFile, new String[] { "ops" }, new String[] { "Orbit Point Cloud Selection" });
        // A cancelled dialog leaves the save file unchanged.
        if (selectedFile == null) {
            return;
        }

        // Check the file name doesn't already exist or doesn't have the correct extension.
        if (FileSystem.exists(selectedFile) || !Files.hasExtension(selectedFile, "ops")) {
            // An existing file is not overwritten, and a name without the "ops" extension is
            // rejected; both cases return silently.
            return;
        }

        // Logs the chosen target before it is recorded and written.
        Message.print("PointCloudSelectionPanel", "SaveAs selection file '" + selectedFile + "'");
        
        PointCloudSelectionPanel self2 = this;
        // The save target is recorded before the copy, so auto-save writes to it afterwards.
        self2.desktop.getViewingManager().setSavePointCloudSelectionFile(selectedFile);
        // Delete the old file.
        if (!deleteFile(selectedFile)) {
            return;
        }
        // Copy to work selection file.
        try {
            Files.copyFile(new File(this.workFilePath), new File(selectedFile), null);
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while copying file");
            return;
        }
        // The visualization and the name field are refreshed once the copy is in place.
        this.setPointCloudSelection();
        this.updateFileFields();
    }

    /**
     * Only the save target is forgotten; the work file and undo history stay, so the selection
     * remains visible and editable.
     */
    public final void closeMenuAction() {
        Message.print("PointCloudSelectionPanel", "Close selection");
        PointCloudSelectionPanel self = this;
        self.desktop.getViewingManager().setSavePointCloudSelectionFile(null);
        // The visualization is reapplied and the emptied name field shown.
        this.setPointCloudSelection();
        this.updateFileFields();
        this.updateEnabledState();
    }

    // Clear All action.
    private void clearSelection() {
        // Any failure inside is caught and logged, so callers such as deleteSelectedPoints cannot
        // be interrupted by it.
        try {
            Message.print("PointCloudSelectionPanel", "Clearing selection");
            // Sanity.
            if (!FileSystem.exists(this.workFilePath)) {
                // Without a work file there is no selection to clear, and the save file is kept.
                return;
            }
            // Clear the undo and redo files.
            this.clearUndoRedoFiles();
            // Delete.
            deleteFile(this.workFilePath);
            PointCloudSelectionPanel self = this;
            // Clearing also forgets the save file, so a later selection is not auto-saved over the
            // file just cleared.
            self.desktop.getViewingManager().setSavePointCloudSelectionFile(null);
            this.setPointCloudSelection();
            this.updateFileFields();
            this.updateEnabledState();
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while clearing selection");
        }
    }

    // Delete action.
    private void deleteSelectedPoints() {
        // Removes the selected points from the primary dataset itself, not just from the
        // selection, then clears the selection.
        try {
            Message.print("PointCloudSelectionPanel", "Deleting selection");
            // Sanity.
            PointCloudSelectionPanel self = this;
            String primaryPointCloudFile = this.desktop.getViewingManager().getPrimaryPointCloudFile();
            // Both the primary dataset and the work file must exist, or nothing is deleted.
            if (primaryPointCloudFile == null) {
                return;
            }
            // Without a work file there are no selected points to delete.
            if (!FileSystem.exists(this.workFilePath)) {
                return;
            }

            // Delete the selected points.
            OPCFile.deletePoints(primaryPointCloudFile, this.workFilePath, null);
            // Clear the selection.
            this.clearSelection();
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while deleting selection");
        }
    }

    /** Creates a reader on the primary pc data. If selected this is clipped to the selection. */
    private PointCloudReaderMR createSelectionReader() throws Exception {
        // Create a reader on the data clipped to selection.
        PointCloudSelectionPanel workFile = this;
        // The caller owns the returned reader and must close it. With no work file the reader
        // covers the whole dataset unclipped.
        PointCloudReaderMR reader = (PointCloudReaderMR) OPCFile
                .createReader(workFile.desktop.getViewingManager().getPrimaryPointCloudFile());
        if (FileSystem.exists(this.workFilePath)) {
            // Clipping wraps the reader using the selection parameters built from the work file.
            reader = reader.clipToSelection(new PointCloudSelectionParameters(this.workFilePath));
        }
        return reader;
    }

    /**
     * Combines the current work selection S with the new selection N: add+remove gives S AND N,
     * add gives S OR N, remove gives S AND NOT N, neither gives N alone.
     */
    private void mergeSelection(AttributeFormula sourceSelectionFormula, boolean isMultiSelectAdd, boolean isMultiSelectRemove) throws Exception {
        // Create the merged file name.
        String mergedFileName = this.workFilePath + ".merged";
        // The result goes to "<work file>.merged" first, because the merge formula still reads the
        // work file.
        Message.print("PointCloudSelectionPanel", "Merging selection to file '" + mergedFileName + "'");
        // The two flags are logged under their modifier-key names, shift for add and control for
        // remove.
        Message.print("PointCloudSelectionPanel", "Shift down? " + isMultiSelectAdd);
        Message.print("PointCloudSelectionPanel", "Control down? " + isMultiSelectRemove);

        // Open the work file.
        AttributeFormula currentSelectionFormula = OPCFile.openSelectionFile(this.workFilePath);
        // Create the merged selection formula, depending on multi select key combination.
        AttributeFormula formula;
        // Both flags together mean intersect. For example, a point selected in S but outside N is
        // kept by the OR case, dropped by the AND case and kept by the AND NOT case.
        if (isMultiSelectAdd && isMultiSelectRemove) {
            // Intersection.
            formula = new LogicalAnd(currentSelectionFormula, sourceSelectionFormula);
        } else if (isMultiSelectAdd) {
            // Addition.
            formula = new LogicalOr(currentSelectionFormula, sourceSelectionFormula);
        } else if (isMultiSelectRemove) {
            // Subtraction (AND with NOT).
            formula = new LogicalAnd(currentSelectionFormula, new LogicalNot(sourceSelectionFormula));
        } else {
            // Replacement with the new selection.
            formula = sourceSelectionFormula;
        }

        // Write the merged selection file.
        PointCloudSelectionPanel panel = this;
        // The selection file is built against the primary dataset's points.
        String inputDataSetFileName = panel.desktop.getViewingManager().getPrimaryPointCloudFile();

        // The current selection formula is closed in finally whether or not writing the merged
        // file fails, so the work file is not left held open.
        try {
            // Written to the separate merged file because the work file is still being read
            // through the current selection formula.
            OPCFile.createSelectionFile(inputDataSetFileName, mergedFileName, selectionAttribute, formula, null);
        } finally {
            // Close the work file formula.
            currentSelectionFormula.close();
        }

        // Rename the merged files to the work file.
        Message.print("PointCloudSelectionPanel", "Deleting the original file '" + this.workFilePath + "'");
        // saveUndoState moves the work file into slot ".undo1" and drops the redo copies; it must
        // run after the merged file is written, since the merge reads the work file.
        this.saveUndoState();

        Message.print("PointCloudSelectionPanel", "Renaming the merged file to '" + this.workFilePath + "'");
        // Renaming puts the merged result at the work path, which saveUndoState has just vacated.
        boolean success = FileSystem.renameFile(mergedFileName, this.workFilePath);
        if (!success) {
            Message.printError("PointCloudSelectionPanel", "Unable to rename '" + mergedFileName + "' to '" + this.workFilePath + "'");
            return;
        }
        // Logged only when the merged file has taken the work file's place.
        Message.print("PointCloudSelectionPanel", "Rename successfull");
    }

    /**
     * The flag pairs from actionPerformed are: Open (add) true/false, Open (intersect) true/true
     * and Open (remove) false/true.
     */
    private void mergeSelectionFiles(boolean isMultiSelectAdd, boolean isMultiSelectRemove) {
        try {
            // Sanity.
            PointCloudSelectionPanel self = this;
            String primaryPointCloudFile = this.desktop.getViewingManager().getPrimaryPointCloudFile();
            if (primaryPointCloudFile == null) {
                return;
            }
            // Merging from files needs an existing work file; the first selection must come from
            // the viewers or the Open entry.
            if (!FileSystem.exists(this.workFilePath)) {
                return;
            }

            // Prompt the user to select the source files.
            String referenceFile = Files.replaceExtension(primaryPointCloudFile, "ops");

            // Query and if none given, return.
            String[] sourceFileNames = FileSelection.selectReadFiles(null, this.desktop.getDataSetList().getComponent(),
                    referenceFile, new String[] { "ops" }, new String[] { "Orbit Point Cloud Selection" });
            // Both null and an empty array mean the dialog was cancelled.
            if (sourceFileNames == null) {
                return;
            }
            if (sourceFileNames.length == 0) {
                return;
            }

            // The busy cursor is cleared after the try/catch, so it is also reset when a merge
            // throws.
            CursorManager.setBusyCursor();

            // Process the selected files.
            for (String sourceFileName : sourceFileNames) {
                // Ignore bad file paths.
                if (!FileSystem.exists(sourceFileName) || !Files.hasExtension(sourceFileName, "ops")) {
                    // Missing files and files without the "ops" extension are skipped while the
                    // rest are still merged.
                    continue;
                }

                // Open the source selection file.
                AttributeFormula sourceSelectionFormula = OPCFile.openSelectionFile(sourceFileName);

                try {
                    // Files are merged one after another, each with its own undo step; three files
                    // give three steps, of which at most five are kept.
                    this.mergeSelection(sourceSelectionFormula, isMultiSelectAdd, isMultiSelectRemove);
                } finally {
                    // Close the source formula
                    sourceSelectionFormula.close();
                }
            }

            // Drawing and auto-save run once after all files, not after each merge.
            this.setAndSavePointCloudSelection();
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while merging selection files");
        }
        CursorManager.clearBusyCursor();
    }

    // =================================================================
    // ToolAction.Listener

    public final void actionPerformed(ToolAction action) {
        // Export first checks for a primary dataset and a selection, then writes the clipped
        // points in a format chosen by the user.
        if (action == this.exportAction) {
            try {
                PointCloudSelectionPanel self = this;
                String primaryPointCloudFileName = this.desktop.getViewingManager().getPrimaryPointCloudFile();
                if (primaryPointCloudFileName == null) {
                    return;
                }
                if (!FileSystem.exists(this.workFilePath)) {
                    return;
                }

                // Get list of savable extension, depending on the license type.
                String[] exts = Export.getFileExtensions();
                // The display names line up index by index with the extensions used as dialog
                // filters.
                String[] names = Export.getFileExtensionDescriptions();
                // Licenses with export restrictions are limited to ".opc" output.
                final boolean restricted = Resources.hasExportRestrictions(Resources.getLicenseType());
                if (restricted) {
                    exts = new String[] { "opc" };
                    names = new String[] { ".opc" };
                }

                // Get the exportFile name for the selected format.
                String exportFileName = FileSelection.selectWriteFile(null, this.desktop.getDataSetList().getComponent(),
                        null, exts, names, false);
                // A cancelled dialog ends the export before the busy cursor is set.
                if (exportFileName == null) {
                    return;
                }

                Message.print("PointCloudSelectionPanel", "Exporting selection to '" + exportFileName + "'");

                // Only export pod into metric CRS.
                if (Files.hasExtension(exportFileName, "pod")) {
                    // A ".pod" export is refused unless the primary dataset's CRS uses metres,
                    // with a warning dialog and an error message.
                    PointCloudSelectionPanel panel = this;
                    String srs = panel.desktop.getViewingManager().getPrimaryPointCloudCRS();
                    // Checked before any reader is opened, so refusing leaves nothing to close.
                    if (!CRS.isMetricCRS(srs)) {
                        Message.printError("PointCloudSelectionPanel", "Pod files only support CRS with units in meters");
                        MessageDialog.showWarningDialog(null,
                                Settings.getLanguage("torvibex.tools.pointcloud.export.warning.message",
                                        "Pod files only support CRS with units in meters!"),
                                Settings.getLanguage("torvibex.tools.pointcloud.export.warning.title", "Export"));
                        return;
                    }
                }

                // The busy cursor is cleared after the catch, so it is also reset when the export
                // throws.
                CursorManager.setBusyCursor();

                // Create a reader on the data clipped to selection.
                PointCloudReaderMR reader = this.createSelectionReader();

                // If the primary file is an opc file and the export file is an opc file, create a write options file
                // for the export if not already existing.
                File writeOptionsFile = null;
                // For ".opc" to ".opc" exports, a write-options file next to the target passes the
                // source's level-0 tile cell size (Z) as "block.size". It is only created when
                // none exists, and only one created here is deleted afterwards.
                if (Files.hasExtension(primaryPointCloudFileName, "opc") && Files.hasExtension(exportFileName, "opc")) {
                    // Create the Orbit Options file name.
                    String optionsFileName = Files.replaceExtension(exportFileName, ".write.options.ini");
                    boolean exists = new File(optionsFileName).exists();
                    Message.print("PointCloudSelectionPanel",
                            "Checking export write-options file '" + optionsFileName + "' (exists? " + exists + ")");
                    if (!exists) {
                        // Create a reader on the source file.
                        PointCloudReaderMR orbitReader = (PointCloudReaderMR) StandardReaders
                                .getReader(primaryPointCloudFileName);
                        // Get the cell size of level 0.
                        double tileSize = orbitReader.getLevelTileGrid(0).getCellSizeZ();
                        // This second reader is used only to read the tile size and is closed
                        // right away.
                        orbitReader.close();

                        /*---------------------------------------------*/
                        /*- Create orbit options file for export file -*/
                        /*-------------------------------------------*/
                        Properties properties = new Properties();
                        // The double is turned into text by concatenation, e.g. 25.0 becomes
                        // "25.0".
                        properties.setProperty("block.size", "" + tileSize);
                        writeOptionsFile = new File(optionsFileName);
                        com.torvibex.tool.resource.Resources.setProperties(writeOptionsFile.getPath(), properties,
                                "Orbit Write Options");
                    }
                }

                // Export receives an empty property set; the block size reaches it only through
                // the options file written beside the target.
                Properties properties = new Properties();
                PointCloudSelectionPanel work = this;
                try {
                    // The CRS is passed so the writer can tag or convert the output.
                    Export.export(reader, work.desktop.getViewingManager().getPrimaryPointCloudCRS(), exportFileName, properties, null);
                } finally {
                    // The reader is closed and any options file created above is removed even when
                    // the export throws.
                    reader.close();

                    // Delete the write-options file.
                    if (writeOptionsFile != null) {
                        boolean deleted = writeOptionsFile.delete();
                        Message.print("PointCloudSelectionPanel", "Delete write-options file : " + deleted);
                    }
                }

                // Logged only once Export.export has returned without throwing.
                Message.print("PointCloudSelectionPanel", "Exported selection to '" + exportFileName + "'");
            } catch (Exception ex) {
                Message.printError("PointCloudSelectionPanel", ex, "Error while exporting");
            }
            CursorManager.clearBusyCursor();
        } else if (action == this.convertSelectionAction) {
            // Conversion is handed to the application's "convertSelectionFile" action with the
            // primary dataset and work file paths.
            try {
                PointCloudSelectionPanel self = this;
                String primaryPointCloudFileName = this.desktop.getViewingManager().getPrimaryPointCloudFile();
                if (primaryPointCloudFileName == null) {
                    return;
                }
                if (!FileSystem.exists(this.workFilePath)) {
                    return;
                }

                // Perform export to GUI via IO action.
                PointCloudSelectionPanel panel = this;
                // The work file path, not the save file, is passed, so unsaved edits are converted
                // too.
                panel.desktop.getObjectInspector().getApplication().doAction("convertSelectionFile",
                        new Object[] { primaryPointCloudFileName, this.workFilePath });
            } catch (Exception ex) {
                Message.printError("PointCloudSelectionPanel", ex, "Error while converting");
            }
        } else if (action == this.convertToObjectsAction) {
            // Hands both paths to the object converter; it does nothing without a primary dataset
            // or a selection.
            PointCloudSelectionPanel self = this;
            String primaryPoitnCloudFileName = this.desktop.getViewingManager().getPrimaryPointCloudFile();
            if (primaryPoitnCloudFileName != null) {
                if (FileSystem.exists(this.workFilePath)) {
                    ConvertPointCloudToObject.setPointCloudSelectionFile(primaryPoitnCloudFileName, this.workFilePath);
                }
            }
        } else if (action == this.exportTinAction) {
            // The TIN/DEM dialog is created on first use and reused afterwards, fed with a reader
            // clipped to the selection.
            try {
                PointCloudSelectionPanel self = this;
                String primaryPointCloudFile = this.desktop.getViewingManager().getPrimaryPointCloudFile();
                if (primaryPointCloudFile != null) {
                    // Make sure the create TIN/DEM panel is in place.
                    if (this.tinDialog == null) {
                        // The panel is built against this desktop once and reused by later TIN
                        // exports.
                        this.tinDialog = new CreateTINDialog(new CreateTINPanel(this.desktop));
                    }

                    // Create a reader on the data clipped to selection.
                    PointCloudReaderMR reader = this.createSelectionReader();

                    // Make sure the create TIN/DEM panel is initialised.
                    CreateTINPanel createTinPanel = this.tinDialog.getPanel();
                    PointCloudSelectionPanel panel = this;
                    // The panel receives the dataset path, its CRS and the clipped reader; the
                    // reader is closed right after the dialog is shown.
                    createTinPanel.setPointCloud(primaryPointCloudFile,
                            panel.desktop.getViewingManager().getPrimaryPointCloudCRS(), reader);

                    // Show the panel.
                    this.tinDialog.show(this.rootPanel);
                    // And finally, close the dataset.
                    reader.close();
                }
            } catch (Exception ex) {
                Message.printError("PointCloudSelectionPanel", ex, "Error while exporting");
            }
        } else if (action == this.openAddAction) {
            // Add merge: the OR of the current selection and each chosen file.
            this.mergeSelectionFiles(true, false);
        } else if (action == this.openIntersectAction) {
            // Intersect merge: the AND of the current selection and each chosen file.
            this.mergeSelectionFiles(true, true);
        } else if (action == this.openRemoveAction) {
            // Remove merge: the current selection AND NOT each chosen file.
            this.mergeSelectionFiles(false, true);
        } else if (action == this.clearAllAction) {
            // Discards the selection, its undo history and the save file link.
            this.clearSelection();
        } else if (action == this.deleteAction) {
            // Permanently removes the selected points from the primary dataset.
            this.deleteSelectedPoints();
        } else if (action == this.clearGroundAction) {
            // Starts the ground action on the primary dataset and work file with the ground
            // progress monitor; the panel locks while the action reports busy.
            PointCloudSelectionPanel self = this;
            // Start clearing/keep of ground points into new selection file.
            this.removeGroundAction.startAction(this.desktop.getViewingManager().getPrimaryPointCloudFile(), this.workFilePath,
                    this.getViewer3D(), this.groundProgressBar.getMonitor());
        } else if (action == this.cancelGroundAction) {
            // Cancel the ground removal.
            this.groundProgressBar.getMonitor().requestCancel();
            // Cancellation is only requested through the monitor; the button is disabled so the
            // request is not sent twice while the action winds down.
            this.cancelGroundAction.setEnabled(false);
        } else if (action == this.browseAction) {
            // Browse for directory.
            String directory = FileSelection.selectWriteDirectory(null, this.rootPanel, this.getExportDirectory());
            // The chooser starts at the current valid directory, or null when there is none;
            // cancelling leaves the field unchanged.
            if (directory != null) {
                this.exportDirectoryField.setText(directory);
                // Start can become enabled now that the directory may be valid.
                this.updateEnabledState();
            }
        } else if (action == this.startExportAction) {
            // Get the visibly selected classifications.
            ArrayList<Integer> codeList = this.getVisibleClassCodes();
            // The list may be empty when every class is hidden; it is still passed on, as an empty
            // array.
            Message.print("PointCloudSelectionPanel", "Export selections with " + codeList.size() + " classifications");
            // Export.
            String targetDirectory = this.getExportDirectory();
            PointCloudSelectionPanel self = this;
            // A null target directory is possible only if the field changed since the last enable
            // pass, because Start is otherwise disabled.
            this.exportSelectionsAction.startAction(this.desktop.getViewingManager().getPrimaryPointCloudFile(),
                    codeList.toArray(new Integer[0]), targetDirectory, this.exportProgressBar.getMonitor());
        } else if (action == this.cancelExportAction) {
            // Cancel the export.
            this.exportProgressBar.getMonitor().requestCancel();
            // Same single-request pattern as the ground cancel.
            this.cancelExportAction.setEnabled(false);
        } else if (action == this.highlightAction || action == this.normalAction || action == this.hiddenAction
                || action == this.outsideNormalAction || action == this.outsideDimmedAction || action == this.outsideHiddenAction) {
            // Any display choice re-reads both radio groups and both colours rather than applying
            // just the one that changed.
            this.setPointCloudSelection();
        } else if (action == this.undoAction) {
            // Restores the previous selection from ".undo1" and auto-saves it.
            this.undo();
        } else if (action == this.redoAction) {
            // Reapplies the last undone selection from ".redo1" and auto-saves it.
            this.redo();
        }
    }

    /** Activate the select or brush function on all slice viewers and map canvas viewers.
     *
     * @param isBrushFunction <code>true</code> to activate the brush function, otherwise the select function.
     * @param mode The mode to start the select function with.
     */
    public final void activateFunctionSubViewers(boolean isBrushFunction, int mode) {
        // New function instances are created per viewer on each call, bound to this panel so their
        // selections come back through the select methods below.
        Viewer[] viewers = getAllViewers(this.desktop);
        for (int i = 0; i < viewers.length; i++) {
            Viewer viewer = viewers[i];

            if (isBrushFunction) {
                // The brush is started through its action, while select is started with the given
                // mode.
                BrushFunction brushFunction = new BrushFunction(this, viewer);
                brushFunction.getAction().doAction();
            } else {
                SelectFunction selectFunction = new SelectFunction(this, viewer);
                // The mode is passed straight through to the select function's startAction.
                selectFunction.startAction(mode);
            }
        }
    }

    // =================================
    // Adding/Removing to/from selection

    private void applySelection(AttributeFormula formula, boolean isMultiSelectAdd, boolean isMultiSelectRemove)
            throws Exception {
        // Without modifier keys, determine the multi select mode from the merge mode radios.
        if (!isMultiSelectAdd && !isMultiSelectRemove) {
            // Modifier keys take priority. With none pressed the radios set the flags: Add gives
            // true/false, Intersect true/true, Remove false/true, and Replace leaves both false.
            if (this.addRadio.isSelected()) {
                isMultiSelectAdd = true;
            }
            if (this.intersectRadio.isSelected()) {
                isMultiSelectAdd = true;
                isMultiSelectRemove = true;
            }
            if (this.removeRadio.isSelected()) {
                isMultiSelectRemove = true;
            }
        }

        // See whether the current work file exists.
        if (!FileSystem.exists(this.workFilePath)) {
            // With no work file, the formula is written directly as the first selection whatever
            // the merge mode, and no undo copy is made.
            Message.print("PointCloudSelectionPanel", "Creating selection file '" + this.workFilePath + "'");

            // Create the selection file.
            PointCloudSelectionPanel self = this;
            OPCFile.createSelectionFile(this.desktop.getViewingManager().getPrimaryPointCloudFile(), this.workFilePath,
                    selectionAttribute, formula, null);

            // The enable state is refreshed here because the new work file turns on everything
            // that needs a selection.
            this.updateEnabledState();
        } else {
            // With a selection present, the merge also records an undo step.
            Message.print("PointCloudSelectionPanel", "Updating selection file '" + this.workFilePath + "'");
            // Merge the new selection with the current selection into the work selection file.
            this.mergeSelection(formula, isMultiSelectAdd, isMultiSelectRemove);
        }

        // Initialise the rendered selection.
        this.setAndSavePointCloudSelection();
    }

    /** The clip distance: 0 = no clip distance specified, anything else is meters.
     *
     * @param viewer The viewer to get the clip distance for
     * @return 0 for no distance, otherwise user defined value.
     */
    private double getClipRange(Viewer viewer) {
        // Returns 0 for no depth limit. A slider limit and a style limit are combined; if only one
        // exists it is used alone.
        try {
            double delta = 0.0;

            // From slider.
            int value = this.clipDistanceSlider.getValue();
            // Values below 300 map to 10^(v/100) metres, e.g. 150 gives about 31.6 m and 0 gives 1
            // m. A value of 300 leaves delta at 0.
            if (value < 300) {
                delta = Math.pow(10, value / 100.0);
            }
            
            // From style

            Double clip = this.desktop.getMappingManager().getClipDistance(viewer);
            // When the mapping manager has no clip distance for this viewer, the distance is read
            // from a legend file (".olg") beside the primary dataset, if one exists.
            if(clip == null){
                PointCloudSelectionPanel panel = this;
                String inputPath = panel.desktop.getViewingManager().getPrimaryPointCloudFile();
                if(inputPath != null){
                    String olgPath = Files.replaceExtension(inputPath,"olg");
                    if(FileSystem.fileExists(olgPath)){
                        // The legend is turned into render parameters, whose distance becomes the
                        // clip value.
                        Legend style = LegendStore.readLegend(olgPath);
                        PointCloudLayer.RenderParameters rp = PointCloudStyle.createParameters(style);
                        clip = rp.getDistance();
                    }
                }
                
            }

            // A style distance of 0 is treated as none. If the slider gave no limit, the style
            // value is used alone; otherwise the two are merged by RenderModes.combineViewDepths.
            if(clip != null && clip.doubleValue() != 0.0){
                if(delta == 0){
                    delta = clip;
                }else{
                    delta = RenderModes.combineViewDepths(delta, clip);
                }
            }
                
            // The result is in metres and is passed as the depth of the view selection.
            return delta;
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while get clip distance.");
        }
        // Any error falls back to 0, which means no depth limit.
        return 0;
    }

    /**
     * Turns a screen rectangle in the given viewer into a view-selection formula and applies it
     * with the flags or the merge radios.
     */
    final void selectInRectangle(Viewer viewer, Rectangle rectangle, boolean isMultiSelectAdd, boolean isMultiSelectRemove) {
        try {
            // Sanity check.
            PointCloudSelectionPanel self = this;
            String inputDataSetFileName = this.desktop.getViewingManager().getPrimaryPointCloudFile();
            if (inputDataSetFileName == null) {
                return;
            }

            // The busy cursor is cleared after the catch; the early return above happens before it
            // is set.
            CursorManager.setBusyCursor();

            // Get the current view definition and the view's CRS.
            ViewDefinition viewDefinition = viewer.getViewComponent().getDisplayViewDefinition();
            // The selection uses the dataset CRS together with the viewer's own view definition,
            // so points are projected the same way the viewer draws them.
            PointCloudSelectionPanel panel = this;
            String dataSetCRS = panel.desktop.getViewingManager().getPrimaryPointCloudCRS();
            
            // Get the depth of view.
            double clipDistance = getClipRange(viewer);
            // Logs the CRSs, projection, rectangle and depth used for the selection.
            Message.print("PointCloudSelectionPanel", "Creating view selection");
            Message.print("PointCloudSelectionPanel", "View CRS is " + viewDefinition.getCRS());
            Message.print("PointCloudSelectionPanel", "Point cloud CRS is " + dataSetCRS);
            Message.print("PointCloudSelectionPanel", "View projection is " + viewDefinition.getProjection());
            Message.print("PointCloudSelectionPanel", "Rectangle is " + rectangle);
            Message.print("PointCloudSelectionPanel", "ClipRange is " + clipDistance);

            // Create the view-based selection formula.
            AttributeFormula formula = new ViewSelection(dataSetCRS, viewDefinition, rectangle, clipDistance);
            // Exceptions from creating or merging are caught below and logged.
            this.applySelection(formula, isMultiSelectAdd, isMultiSelectRemove);
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while selecting in point cloud");
        }
        CursorManager.clearBusyCursor();
    }
    
    /**
     * Same flow as selectInRectangle, but the screen region is an arbitrary Area shape.
     */
    final void selectInArea(Viewer viewer, Area area, boolean isMultiSelectAdd, boolean isMultiSelectRemove) {
        try {
            // Sanity check.
            PointCloudSelectionPanel self = this;
            String inputDataSetFileName = this.desktop.getViewingManager().getPrimaryPointCloudFile();
            if (inputDataSetFileName == null) {
                return;
            }

            CursorManager.setBusyCursor();

            // Get the current view definition and the view's CRS.
            ViewDefinition viewDefinition = viewer.getViewComponent().getDisplayViewDefinition();
            PointCloudSelectionPanel panel = this;
            String dataSetCRS = panel.desktop.getViewingManager().getPrimaryPointCloudCRS();
            
            // Get the depth of view.
            double clipDistance = getClipRange(viewer);
            Message.print("PointCloudSelectionPanel", "Creating view selection");
            Message.print("PointCloudSelectionPanel", "View CRS is " + viewDefinition.getCRS());
            Message.print("PointCloudSelectionPanel", "Point cloud CRS is " + dataSetCRS);
            Message.print("PointCloudSelectionPanel", "View projection is " + viewDefinition.getProjection());
            Message.print("PointCloudSelectionPanel", "Area is " + area);

            // Create the view-based selection formula.
            AttributeFormula formula = new ViewSelection(dataSetCRS, viewDefinition, area, clipDistance);
            // Applied with the same flags or merge radio rules.
            this.applySelection(formula, isMultiSelectAdd, isMultiSelectRemove);
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while selecting in point cloud");
        }
        CursorManager.clearBusyCursor();
    }

    /**
     * Same flow with a formula built from an index array instead of a screen shape.
     */
    final void selectByIndices(Viewer viewer, int[] indices, boolean isMultiSelectAdd, boolean isMultiSelectRemove) {
        try {
            // Sanity check.
            PointCloudSelectionPanel self = this;
            String inputDataSetFileName = this.desktop.getViewingManager().getPrimaryPointCloudFile();
            if (inputDataSetFileName == null) {
                return;
            }

            CursorManager.setBusyCursor();

            // Get the current view definition and the view's CRS.
            ViewDefinition viewDefinition = viewer.getViewComponent().getDisplayViewDefinition();
            PointCloudSelectionPanel panel = this;
            String dataSetCRS = panel.desktop.getViewingManager().getPrimaryPointCloudCRS();
            
            // compute the clip distance.
            double clipDistance = getClipRange(viewer);
            Message.print("PointCloudSelectionPanel", "Creating view selection");
            Message.print("PointCloudSelectionPanel", "View CRS is " + viewDefinition.getCRS());
            Message.print("PointCloudSelectionPanel", "Point cloud CRS is " + dataSetCRS);
            Message.print("PointCloudSelectionPanel", "View projection is " + viewDefinition.getProjection());

            // Create the view-based selection formula.
            AttributeFormula formula = new ViewSelection(dataSetCRS, viewDefinition, indices, clipDistance);
            // Applied like the shape-based selections.
            this.applySelection(formula, isMultiSelectAdd, isMultiSelectRemove);
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while selecting in point cloud");
        }
        CursorManager.clearBusyCursor();
    }

    // ========================
    // Style settings.

    /** Set the selection parameters for the primary dataset.
     *
     * Can be called in the following scenarios:
     * - the panel intialises
     * - the primary pc dataset is changed in the objects list
     * - the fileOptions side bar open, close or save as is pressed.
     */
    protected final void setPointCloudSelection() {
        // Pushes the work file path and the chosen styles and colours to the viewing manager. It
        // also runs when no work file exists.
        PointCloudSelectionPanel self = this;
        String primaryPointCloudFile = this.desktop.getViewingManager().getPrimaryPointCloudFile();
        if (primaryPointCloudFile == null) {
            PointCloudSelectionPanel panel = this;
            // Without a primary dataset there is nothing to overlay, so any selection rendering is
            // removed.
            panel.desktop.getViewingManager().clearPointCloudVisualization();
            return;
        }

        // With both groups on Hidden, the visualization is cleared rather than configured to draw
        // nothing.
        if (this.hiddenRadio.isSelected() && this.outsideHiddenRadio.isSelected()) {
            // Both hidden -> clear the selection visualisation.
            PointCloudSelectionPanel panel = this;
            panel.desktop.getViewingManager().clearPointCloudVisualization();
            return;
        }

        // Compose the selection style reference.
        String selectionStyle = "SelectHighlight";
        // The ButtonGroup allows only one of these to be selected; "SelectHighlight" also covers
        // the case where none is.
        if (this.highlightRadio.isSelected()) {
            selectionStyle = "SelectHighlight";
        }
        if (this.normalRadio.isSelected()) {
            selectionStyle = "SelectNormal";
        }
        if (this.hiddenRadio.isSelected()) {
            selectionStyle = "SelectHidden";
        }

        // Compose the other points style style reference.
        String otherStyle = "OutsideNormal";
        // Same mapping for outside points, with "OutsideNormal" as the default.
        if (this.outsideNormalRadio.isSelected()) {
            otherStyle = "OutsideNormal";
        }
        if (this.outsideDimmedRadio.isSelected()) {
            otherStyle = "OutsideDimmed";
        }
        if (this.outsideHiddenRadio.isSelected()) {
            otherStyle = "OutsideHidden";
        }

        // Both colours are passed each time; each style decides whether it uses them.
        Color selectionColor = this.selectionColorButton.getColor();
        Color outsideColor = this.outsideColorButton.getColor();

        PointCloudSelectionPanel panel = this;
        // The style names here must match the ones changeSelection accepts from stored view
        // settings.
        panel.desktop.getViewingManager().setPointCloudVisualization(this.workFilePath,
                selectionStyle, otherStyle, selectionColor, outsideColor);
    }

    /** Call setPointCloudSelection and checks if auto save was set for the selection file and auto saves selection-file. */
    protected final void setAndSavePointCloudSelection() {
        // The visualization is always refreshed. The copy to the save file happens only with
        // auto-save on, a save file set, a primary dataset and an existing work file.
        this.setPointCloudSelection();

        PointCloudSelectionPanel self = this;
        if (this.autoSaveEnabled) {
            // If a saveFilePath has been set, and the workFilePath is a file: copy from work file to save file.
            PointCloudSelectionPanel panel = this;
            String saveFilePath = panel.desktop.getViewingManager().getSavePointCloudSelectionFile();
            if (saveFilePath != null) {
                // Sanity
                PointCloudSelectionPanel self2 = this;
                String primaryPointCloudFile = this.desktop.getViewingManager().getPrimaryPointCloudFile();
                if (primaryPointCloudFile != null) {
                    // Guards against a failed temp-file setup, where workFilePath is null.
                    if (this.workFilePath == null) {
                        return;
                    }
                    // An absent work file means no selection, so the save file is left untouched.
                    if (!FileSystem.exists(this.workFilePath)) {
                        return;
                    }

                    // Logs each copy made to the save file.
                    Message.print("PointCloudSelectionPanel", "Auto-Save selection file '" + saveFilePath + "'");

                    // Delete the old file.
                    if (!deleteFile(saveFilePath)) {
                        // If the old save file cannot be deleted, nothing is copied.
                        return;
                    }
                    // Copy to save file.
                    try {
                        // Copying keeps the work file in place for more edits and the undo chain.
                        Files.copyFile(new File(this.workFilePath), new File(saveFilePath), null);
                    } catch (Exception ex) {
                        Message.printError("PointCloudSelectionPanel", ex, "Error while copying file");
                        return;
                    }
                }
            }
        }
    }

    // ========================================================
    // Interface: OColorButton.EditListener

    public final void colorChanged(OColorButton component, Color color) {
        // The button and colour arguments are ignored; both colours are re-read from the buttons.
        this.setPointCloudSelection();
    }

    // =========================================================
    // Interface: ChangeListener

    @Override
    public final void stateChanged(ChangeEvent e) {
        // Updates the value label. At 300 the label shows infinity; below that it shows 10^(v/100)
        // truncated to whole metres, e.g. 150 shows "31 m" while getClipRange uses about 31.6.
        if (e.getSource() == this.clipDistanceSlider) {
            int value = this.clipDistanceSlider.getValue();
            if (value >= 300) {
                this.clipDistanceValueLabel.setText("∞");
            } else {

                int delta = (int) Math.pow(10, value / 100.0);
                this.clipDistanceValueLabel.setText(delta + " m");
            }
        } else if (e.getSource() == this.lineSizeSlider) {
            // Size labels show the raw slider value in pixels.
            this.lineSizeValueLabel.setText(this.lineSizeSlider.getValue() + " p");
        } else if (e.getSource() == this.brushSizeSlider) {
            this.brushSizeValueLabel.setText(this.brushSizeSlider.getValue() + " p");
        }
    }

    // =========================================================
    // Interface: ViewingPointCloudSelectionListener

    /** Change the selection of the primary point cloud with the supplied selection file. */
    public final boolean changeSelection(String pointCloudPath, String selectionFilePath) {
        // Merges a selection file into the current selection using the merge radios. It refuses
        // while a background action runs or when the path is not the primary dataset.
        try {
            if (this.removeGroundAction.busy()) {
                Message.printWarning("PointCloudSelectionPanel", "Busy with 'remove ground' action!");
                return false;
            }
            if (this.exportSelectionsAction.busy()) {
                Message.printWarning("PointCloudSelectionPanel", "Busy with 'export selections' action!");
                return false;
            }

            // Check the selection file is set and exists.
            if (selectionFilePath == null || !FileSystem.exists(selectionFilePath)) {
                // A missing or null selection file is rejected before any state changes.
                Message.printError("PointCloudSelectionPanel", "No selection file available!");
                return false;
            }

            // Get the primary point cloud file path. Fail if not set, or set differently.
            PointCloudSelectionPanel work = this;
            String primaryPointCloudFile = work.desktop.getViewingManager().getPrimaryPointCloudFile();
            if (primaryPointCloudFile == null) {
                Message.printError("PointCloudSelectionPanel", "No primary point cloud dataset active!");
                return false;
            }
            // The paths must match as exact strings; the same file written differently is refused.
            if (pointCloudPath == null || !primaryPointCloudFile.equals(pointCloudPath)) {
                Message.printError("PointCloudSelectionPanel", "Point cloud file '" + pointCloudPath
                        + "' is not the same as primary point cloud '" + primaryPointCloudFile + "'!");
                return false;
            }

            Message.print("PointCloudSelectionPanel", "Change selection with file '" + selectionFilePath + "'");
            PointCloudSelectionPanel self = this;
            // The given file becomes the save file before applying it. The auto-save after the
            // file is closed therefore writes the merged result back to selectionFilePath.
            self.desktop.getViewingManager().setSavePointCloudSelectionFile(selectionFilePath);
            // The name field and enable state are refreshed before the merge so the panel already
            // shows the new save file.
            this.updateFileFields();
            this.updateEnabledState();

            // The formula is closed in finally whether or not the merge succeeds.
            AttributeFormula sourceSelectionFormula = OPCFile.openSelectionFile(selectionFilePath);
            boolean autoSave = this.autoSaveEnabled;
            // Auto-save is switched off during the merge so the save file, whose formula is still
            // open, is not overwritten; the previous flag is restored in finally.
            this.autoSaveEnabled = false;
            try {
                // With both flags false, the merge mode comes from the merge radios.
                this.applySelection(sourceSelectionFormula, false, false);
            } finally {
                this.autoSaveEnabled = autoSave;
                sourceSelectionFormula.close();
            }
            // Auto-save once the selection file is closed.
            this.setAndSavePointCloudSelection();

            // Reached only when the merge and the auto-save copy finished without an exception.
            return true;
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while change the selection in point cloud selection panel");
        }
        return false;
    }

    /** Change which data set is the main primary dataset
     *  Then: transfer the selection to this sidebar,
     *  And: update the viewerBox settings.
     *  No save-as is done.
     */
    public final boolean changeSelection(I_DataSet dataSet, String selectionFilePath,
                                         ViewingPointCloudSelectionSettings pcsSettings) {
        // Replaces the selection with a copy of the given file, making its dataset primary if
        // needed. It can also set the display radios and colours from the given settings.
        try {
            if (this.removeGroundAction.busy()) {
                Message.printWarning("PointCloudSelectionPanel", "Busy with 'remove ground' action!");
                return false;
            }
            if (this.exportSelectionsAction.busy()) {
                Message.printWarning("PointCloudSelectionPanel", "Busy with 'export selections' action!");
                return false;
            }

            // A null dataset resets the panel (work file, undo history, save file link) and still
            // returns false.
            if (dataSet == null) {
                Message.print("PointCloudSelectionPanel", "Clear this sidebar");
                this.clearUndoRedoFiles();
                // The result is ignored here, unlike the menu actions.
                deleteFile(this.workFilePath);
                PointCloudSelectionPanel panel = this;
                panel.desktop.getViewingManager().setSavePointCloudSelectionFile(null);
                this.setPointCloudSelection();
                this.updateFileFields();
                this.updateEnabledState();
                return false;
            }

            // Check the selection file is set and exists.
            if (selectionFilePath == null || !FileSystem.exists(selectionFilePath)) {
                Message.printError("PointCloudSelectionPanel", "No selection file available");
                return false;
            }
            // Get the primary point cloud file path. Fail if not set, or set differently.
            PointCloudSelectionPanel self = this;
            // The dataset name is used as the file path compared with the primary path.
            String fileLocation = dataSet.getDataSetName();
            if (fileLocation == null) {
                Message.printError("PointCloudSelectionPanel", "No point cloud filename available");
                return false;
            }
            // Make sure this dataset is the primary point cloud dataset.
            PointCloudSelectionPanel work = this;
            String primaryPointCloudFile = work.desktop.getViewingManager().getPrimaryPointCloudFile();
            // When the dataset is not primary, the dataset list is asked to make it so; the result
            // is checked by re-reading the primary path.
            if (primaryPointCloudFile == null || !primaryPointCloudFile.equals(fileLocation)) {
                // Try to make it the primary pc dataset.
                work = this;
                work.desktop.getDataSetList().setPrimaryPointCloudDataSet(fileLocation);
            }
            // If there is still no primary, fail the change.
            PointCloudSelectionPanel pointCloudSelectionPanel = this;
            // Re-read because the request above may not have made any dataset primary.
            primaryPointCloudFile = pointCloudSelectionPanel.desktop.getViewingManager().getPrimaryPointCloudFile();
            if (primaryPointCloudFile == null) {
                Message.printError("PointCloudSelectionPanel", "No primary point cloud dataset has been selected");
                return false;
            }

            Message.print("PointCloudSelectionPanel", "Set new selection '" + selectionFilePath + "' in this sidebar");

            // Clear the undo and redo files.
            this.clearUndoRedoFiles();
            // Clear the work file.
            if (!deleteFile(this.workFilePath)) {
                // If the old work file cannot be removed, the new one is not copied in.
                return false;
            }
            // Copy selected selection to work work file.
            Files.copyFile(new File(selectionFilePath), new File(this.workFilePath), null);

            PointCloudSelectionPanel workFile = this;
            // The given file becomes the save target, so auto-save writes later edits back to it.
            workFile.desktop.getViewingManager().setSavePointCloudSelectionFile(selectionFilePath);

            // Get the view settings to apply to the interface: just set the radio and colours.
            if (pcsSettings != null && pcsSettings.setTheViewSettings()) {
                // Selection, with default highlight style.
                String selectionStyle = pcsSettings.getSelectionMethod();
                // An unknown or null style name falls back to Highlight, matching the panel's
                // default.
                if (selectionStyle == null || selectionStyle.equals("SelectHighlight")) {
                    this.highlightRadio.setSelected(true);
                } else if (selectionStyle.equals("SelectNormal")) {
                    this.normalRadio.setSelected(true);
                } else if (selectionStyle.equals("SelectHidden")) {
                    this.hiddenRadio.setSelected(true);
                } else {
                    this.highlightRadio.setSelected(true);
                }
                // Outside selection, with default normal style.
                String outsideStyle = pcsSettings.getOutsideMethod();
                // Outside style falls back to Normal the same way.
                if (outsideStyle == null || outsideStyle.equals("OutsideNormal")) {
                    this.outsideNormalRadio.setSelected(true);
                } else if (outsideStyle.equals("OutsideDimmed")) {
                    this.outsideDimmedRadio.setSelected(true);
                } else if (outsideStyle.equals("OutsideHidden")) {
                    this.outsideHiddenRadio.setSelected(true);
                } else {
                    this.outsideNormalRadio.setSelected(true);
                }

                // Set the colours.
                Color selectionColor = pcsSettings.getSelectionColor();
                // Null colours leave the buttons' current colours unchanged.
                if (selectionColor != null) {
                    this.selectionColorButton.setColor(selectionColor);
                }
                Color outsideColor = pcsSettings.getOutsideColor();
                if (outsideColor != null) {
                    this.outsideColorButton.setColor(outsideColor);
                }
            }

            // Set the new selection.
            this.setPointCloudSelection();
            // The display is refreshed after the radios are set, so the new style is used for the
            // new selection.
            this.updateFileFields();
            this.updateEnabledState();
            return true;
        } catch (Exception ex) {
            Message.printError("PointCloudSelectionPanel", ex, "Error while change the selection in point cloud selection panel");
        }
        return false;
    }

    // ========================================================
    // DetectorParameterListener

    /** Called when the ground/keep detector parameter changes. */
    public final void detectorParameterChanged(String featureType, String parameter) {
        // Only the two ground settings that affect the Clear/Keep Ground label are handled; other
        // parameters are ignored.
        if (featureType.equals(DetectorManager.FEATURETYPE_GROUND)) {
            if (parameter.equals("grounddetector.keep_ground") || parameter.equals("grounddetector.advanced_settings")) {
                this.updateGroundLabel();
            }
        }
    }

    /**
     * A primary dataset change starts a fresh selection with newMenuAction, then resets any viewer
     * running the select or brush function to its default function.
     */
    public final void changedPrimaryPointCloudDataSet() {
        // New in the file options menu works.
        this.newMenuAction();

        // Modify 3D and slice view, renderer active functions: deactivate select and brush.
        PointCloudSelectionPanel panel = this;
        // getAllViewers skips the map viewers with ids "mapCanvasGL" and "mapCanvas3D", so the
        // default 3D viewer is checked here on its own.
        Viewer viewer3D = this.getViewer3D();
        if (viewer3D != null) {
            ViewportFunction activeFunction = viewer3D.getActiveFunction();
            // The instanceof check covers both the panel's own function instances and the
            // per-viewer ones from activateFunctionSubViewers.
            if (activeFunction instanceof SelectFunction || activeFunction instanceof BrushFunction) {
                // Inactivate select and brush.
                viewer3D.setActiveFunction(viewer3D.getDefaultFunction());
            }
        }

        // Same reset for the remaining map viewers and the slice viewers.
        Viewer[] viewers = getAllViewers(panel.desktop);
        for (int i = 0; i < viewers.length; i++) {
            Viewer viewer = viewers[i];
            ViewportFunction activeFunction = viewer.getActiveFunction();
            // Only select and brush are replaced; any other active function stays.
            if (activeFunction instanceof SelectFunction || activeFunction instanceof BrushFunction) {
                viewer.setActiveFunction(viewer.getDefaultFunction());
            }
        }
    }
    
    /** Selection parameters are not refreshed by this panel. */
    public final void refreshPointCloudSelectionParameters(String str, PointCloudSelectionParameters parameters) {
    }

    // =========================================================
    // DropTextField.TargetListener

    public final boolean dropText(JTextField field) {
        // Drops are refused while a background action runs, like the other selection-changing
        // entry points.
        if (this.removeGroundAction.busy()) {
            return false;
        }
        if (this.exportSelectionsAction.busy()) {
            return false;
        }

        PointCloudSelectionPanel panel = this;
        String primaryPointCloudFile = panel.desktop.getViewingManager().getPrimaryPointCloudFile();
        // Without a primary dataset, neither drop target is accepted.
        if (primaryPointCloudFile == null) {
            // Ignore when no primary point cloud dataset.
            return false;
        }
        // Decode the selection file...
        if (this.fileOptionsSideBar.getTextField() == field) {
            // A dropped ".ops" file in the name field replaces the selection through
            // changeSelection with null settings, so the current display radios and colours are
            // kept.
            String file = field.getText();
            File selectionFile = new File(file);
            if (!selectionFile.isFile()) {
                // Not a file.
                return false;
            }
            if (!Files.hasExtension(file, "ops")) {
                // Not a selection file.
                return false;
            }
            PointCloudSelectionPanel self = this;
            DataSetItem dataSetItem = this.desktop.getDataSetList().find(primaryPointCloudFile);
            // The primary dataset must also be listed, because changeSelection needs its dataset
            // object.
            if (dataSetItem == null) {
                // Not in data set list.
                return false;
            }
            // The dataset's own object is passed, so changeSelection finds it already primary.
            I_DataSet dataSet = dataSetItem.getDataSet();
            // Change.
            this.changeSelection(dataSet, file, null);
        } else if (this.exportDirectoryField == field) {
            // Ignore if this field is disabled.
            if (!this.exportDirectoryField.isEnabled()) {
                // A disabled field (no classifications or no primary dataset) rejects the drop.
                return false;
            }
            // Check this is a directory.
            String path = field.getText();
            // Only a path naming an existing directory is accepted.
            File file = new File(path);
            if (!file.isDirectory()) {
                // Not a directory.
                return false;
            }
            // Ok.
            this.updateEnabledState();
        } else {
            // Unknown field..
            return false;
        }

        // True marks the drop as accepted for either field.
        return true;
    }

    // ========================================================
    // Undo and redo
    
    /** Rename a selection file.
     * @return false if an existing file could not be renamed.
     */
    private static boolean renameSelectionFile(String originalName, String newName) {
        // Delete the target first, then rename.
        deleteFile(newName);
        // The target was deleted first because File.renameTo may fail when the target exists. A
        // missing source returns true, so rotating a partly filled chain works: with only ".undo1"
        // and ".undo2", the moves 4→5 and 3→4 do nothing.
        File file = new File(originalName);
        if (FileSystem.exists(originalName)) {
            try {
                FileMonitor.releaseFile(originalName);
            } catch (Exception ex) {
                Message.printError("PointCloudSelectionPanel", ex, "Error while releasing file '" + originalName + "'");
            }
            // A failed rename is only a warning; callers in the rotation loops do not check the
            // result.
            boolean success = file.renameTo(new File(newName));
            if (!success) {
                Message.printWarning("PointCloudSelectionPanel", "Failed to rename '" + originalName + "' to '" + newName + "'");
            }
            return success;
        }
        return true;
    }
    
    /** Update the undo and redo state. */
    private void updateUndoRedoState() {
        // Re-run after each rotation, clear or change, since the file slots are the only record of
        // history.
        this.undoAction.setEnabled(this.canUndo());
        this.redoAction.setEnabled(this.canRedo());
    }
    
    /** Save the work file to the undo list. This file is processed before a change in the selection, so that the
     * redo files can be removed and un-doing the change is possible. */
    private boolean saveUndoState() {
        // Returns true in every case, including when workFilePath is null.
        Message.print("PointCloudSelectionPanel", "Do change, work file '" + this.workFilePath + "'");
        if (this.workFilePath == null) {
            return true;
        }
        
        // Rename .undoN files. Works backwards from 4. Discard the oldest: overwrite via renaming.
        String undoBaseName = this.workFilePath + ".undo";
        // Shifts the chain up one slot: i=4 moves ".undo4" to ".undo5" (replacing the oldest),
        // then 3→4, 2→3 and 1→2, leaving ".undo1" free. At most five steps are kept.
        for (int i=4; i>0; --i) {
            renameSelectionFile(undoBaseName + i, undoBaseName + (i + 1));
        }
        
        // Rename work file to .undo1.
        Message.print("PointCloudSelectionPanel", "Adding change");
        // Moving the work file, rather than copying it, frees the work path for the merged file
        // that the caller renames in next.
        renameSelectionFile(this.workFilePath, undoBaseName + "1");
        
        // Delete redo files.
        String redoBaseName = this.workFilePath + ".redo";
        // A new change invalidates everything redo could restore, so all five redo slots are
        // cleared.
        for (int i=1; i<=5; ++i) {
            deleteFile(redoBaseName + i);
        }
        
        // Update the interface.
        this.updateUndoRedoState();
        
        return true;
    }

    /** Check for undo files. */
    private boolean canUndo() {
        // Only ".undo1" is checked; the rotations keep the chain filled from slot 1 upward.
        if (this.workFilePath == null) {
            return false;
        }
        String undoBaseName = this.workFilePath + ".undo";
        File undoFile = new File(undoBaseName + "1");
        return undoFile.exists();
    }
    
    /** Undo the last change, including creation. */
    private void undo() {
        // Example: with work W, ".undo1"=A and ".undo2"=B, after undo the work file is A, ".undo1"
        // is B and ".redo1" is W.
        Message.print("PointCloudSelectionPanel", "Do undo");
        if (this.workFilePath == null) {
            return;
        }
        
        // Rename .redoN files. Works backwards from 4. Discard the oldest: overwrite via renaming.
        String redoBaseName = this.workFilePath + ".redo";
        // The redo chain is shifted up first so ".redo1" is free for the current work file.
        for (int i=4; i>0; --i) {
            renameSelectionFile(redoBaseName + i, redoBaseName + (i + 1));
        }
        
        // Rename work file to .redo1.
        renameSelectionFile(this.workFilePath, redoBaseName + "1");
        
        // Rename .undo1 to the work file.
        String undoBaseName = this.workFilePath + ".undo";
        // If ".undo1" is missing, the rename does nothing and the work file stays absent, which
        // shows as no selection.
        renameSelectionFile(undoBaseName + "1", this.workFilePath);
        
        // Rename .undoN to undoN-1.
        for (int i=1; i<5; ++i) {
            // Closes the gap left at ".undo1" by moving slots 2 to 5 down one each.
            renameSelectionFile(undoBaseName + (i + 1), undoBaseName + i);
        }
        
        // Update the interface.
        this.updateUndoRedoState();
        
        // The restored file is then drawn and auto-saved to the save file, if one is set.
        Message.print("PointCloudSelectionPanel", "Did undo");
        
        // Apply the work selection.
        this.setAndSavePointCloudSelection();
    }

    /** Check for redo files. */
    private boolean canRedo() {
        // Mirror of canUndo for the redo chain.
        if (this.workFilePath == null) {
            return false;
        }
        String redoBaseName = this.workFilePath + ".redo";
        File redoFile = new File(redoBaseName + "1");
        return redoFile.exists();
    }
    
    /** Redo the last undo, including creation. */
    private void redo() {
        // Mirror of undo: the current work file goes onto the undo chain and ".redo1" becomes the
        // work file.
        Message.print("PointCloudSelectionPanel", "Do redo");
        if (this.workFilePath == null) {
            return;
        }
        
        // Rename .undoN files. Works backwards from 4. Discard the oldest: overwrite via renaming.
        String undoBaseName = this.workFilePath + ".undo";
        // Shifting the undo chain first frees ".undo1" for the current work file.
        for (int i=4; i>0; --i) {
            renameSelectionFile(undoBaseName + i, undoBaseName + (i + 1));
        }
        
        // Rename work file to .undo1.
        renameSelectionFile(this.workFilePath, undoBaseName + "1");
        
        // Rename .redo1 to the work file.
        String redoBaseName = this.workFilePath + ".redo";
        // The most recently undone state returns to the work path.
        renameSelectionFile(redoBaseName + "1", this.workFilePath);
        
        // Rename .redo2 to redo1 ... 
        for (int i=1; i<5; ++i) {
            // The remaining redo slots move down one each to close the gap at ".redo1".
            renameSelectionFile(redoBaseName + (i + 1), redoBaseName + i);
        }
        
        // Update the interface.
        this.updateUndoRedoState();
        
        // As with undo, the result is drawn and auto-saved next.
        Message.print("PointCloudSelectionPanel", "Did redo");
        
        // Apply the work selection.
        this.setAndSavePointCloudSelection();
    }

    /**
     * Deletes all ten slots, ".undo1" to ".undo5" and ".redo1" to ".redo5". It is called by the
     * paths that discard or replace the work file wholesale, so old history cannot be applied to a
     * different selection.
     */
    private void clearUndoRedoFiles() {
        if (this.workFilePath == null) {
            return;
        }
        // Delete undo files.
        String undoBaseName = this.workFilePath + ".undo";
        // Missing slots count as deleted, since deleteFile treats an absent file as success.
        for (int i=1; i<=5; ++i) {
            deleteFile(undoBaseName + i);
        }
        
        // Delete redo files.
        String redoBaseName = this.workFilePath + ".redo";
        // The redo slots are removed the same way.
        for (int i=1; i<=5; ++i) {
            deleteFile(redoBaseName + i);
        }
        
        // Update the interface.
        this.updateUndoRedoState();
        
        // The buttons were updated just before, so both are now disabled.
        Message.print("PointCloudSelectionPanel", "Cleared undo and redo");
    }

}
