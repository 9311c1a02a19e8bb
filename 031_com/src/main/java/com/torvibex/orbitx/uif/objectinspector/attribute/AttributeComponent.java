package com.torvibex.orbitx.uif.objectinspector.attribute;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.model.definition.join.JoinDefinition;
import com.torvibex.orbit.core.model.definition.join.JoinedAttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeStatistics;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.GetAttributeStatisticsOperation;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateList;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspectorOptions;
import com.torvibex.orbitx.uif.objectinspector.ObjectViewer;
import com.torvibex.orbitx.uif.objectinspector.function.EditACFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.TableColumnScrollBehaviour;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The attribute component shows the attributes of one or more selected objects.<p>
 * Depending on the selected items, the table will have one of the three possible display levels:<p>
 * <i>ATTRIBUTE_LEVEL_OBJECT_SHOW_ALL</i><br>
 * a single object is selected: the table shows the attributes of the selected attribute set
 * (with the attribute names, user names, types and values).<br>
 * The model functions (with the combo box for selection of attributes) are not visible.<br>
 * <i>ATTRIBUTE_LEVEL_ATTRIBUTE_SET_SHOW_ALL</i><br>
 * objects of a single model are selected: the table shows either statistical information
 * (minimum, maximum, sum, average and standard deviation) about all attributes of the selected
 * attribute set, or the classification of the attribute selected in the attribute combo box.<br>
 * <i>ATTRIBUTE_LEVEL_ATTRIBUTE</i><br>
 * objects of several models are selected: no attributes are shown.
 */
@SuppressWarnings("unchecked")
public final class AttributeComponent implements ToolAction.Listener, SortedTableModel.SortListener,
        ActionListener, MouseListener, MouseMotionListener {

    /**
     * Defines that the table will show the attributes of the selected attribute set of the single selected object
     * (the combo box for the selection of the attribute will not be displayed).
     */
    private final static int ATTRIBUTE_LEVEL_OBJECT_SHOW_ALL = 10;

    /**
     * Defines that the table will show all attributes of the selected attribute set on the selected objects
     * (the combo box for the selection of the attribute will be displayed).
     */
    private final static int ATTRIBUTE_LEVEL_ATTRIBUTE_SET_SHOW_ALL = 20;

    /**
     * Defines that the table will show no attributes, because objects of several models are selected
     * (all function panels are hidden).
     */
    private final static int ATTRIBUTE_LEVEL_ATTRIBUTE = 30;

    /**
     * The viewing mode.
     */
    private int attributeLevel;

    /**
     * The object viewer that holds this table.
     */
    private ObjectViewer objectViewer;

    /**
     * The combo box that contains the active object's attribute sets.
     */
    private JComboBox<ItemHolder> attributeSetCombo;

    /**
     * The name of the last attribute set name that was selected in the combo box. <p>
     * This name is used for building a new model to set this set as selected if existing.
     */
    private String selectedAttributeSetName;

    /**
     * The current model definition.
     */
    private ModelDefinition modelDefinition;

    /**
     * The combo box that contains the active object's attributes.
     */
    private JComboBox<ItemHolder> attributeCombo;

    /**
     * The current attribute set definition.
     */
    private AttributeSetDefinition attributeSetDefinition;

    /**
     * The panel that contains the combo box for the selection of the attribute set.
     */
    private JPanel tableSelectionPanel;

    /**
     * A panel to store the attribute model functions.
     */
    private JPanel modelFunctionsPanel;

    /**
     * A panel to store the options button (the main display options) attribute model functions.
     */
    private JPanel modelOptionsFunctionsPanel;

    /**
     * A panel to store the attribute functions.
     */
    private JPanel objectFunctionsPanel;

    /**
     * A panel to store the options button (the main display options) attribute functions.
     */
    private JPanel objectOptionsFunctionsPanel;

    /**
     * A toggle button for displaying the table in statistics mode (the button for the attribute table).
     */
    private JToggleButton statisticsToggleButton;

    /**
     * A toggle button for displaying the table in classification mode (the button for the attribute table).
     */
    private JToggleButton classificationToggleButton;

    /**
     * The main panel for this object.
     */
    private JPanel mainPanel;

    /**
     * The options menu button, where it is possible to specify which buttons to display in the toolbar.
     */
    private OMenuButton optionsMenuButton;

    /**
     * The action for showing/hiding the panels with all the 'static' information about the
     * object, such as the internal ID, current model etc.
     */
    private ToolAction viewObjectPanelsAction;

    /**
     * The action for showing/hiding the panels with all global functions for the attributes.
     */
    private ToolAction genericFunctionsAction;

    /**
     * The action for showing/hiding the panels for copying/pasting object attributes to the Windows clipboard.
     */
    private ToolAction clipboardAction;

    /**
     * The action for restoring the defaults for the display.
     */
    private ToolAction restoreDefaultsAction;

    /**
     * A check box menu item to show/hide the viewObjectPanels which are static information about the object.
     */
    private JCheckBoxMenuItem showToggleButtonsItem;

    /**
     * A check box menu item to show/hide the global functions panel for the attributes.
     */
    private JCheckBoxMenuItem showGenericFunctionsItem;

    /**
     * A check box menu item to show/hide the panels for copying/pasting object attributes to the clipboard.
     */
    private JCheckBoxMenuItem showClipboardItem;

    /**
     * The table model (the sort model is a decorator for this model).
     */
    private AttributeComponentModel attributeComponentModel;

    /**
     * The table itself.
     */
    private JTable attributeTable;

    /**
     * The table cell renderer.
     */
    private AttributeComponentCellRenderer cellRenderer;

    /**
     * The active edit AC function group.
     */
    private EditACFunctionGroup editACFunctionGroup;

    /**
     * The table cell editor.
     */
    private AttributeComponentCellEditor cellEditor;

    /**
     * Indicates that the combo boxes are being updated, so the listeners may be ignored.
     */
    private boolean updatingCombos;

    /**
     * The action that configures the table in statistics mode...
     */
    private ToolAction statisticsAction;

    /**
     * The action that configures the table in classification mode...
     */
    private ToolAction classificationAction;

    /**
     * The action that exports the classification table.
     */
    private ToolAction exportClassificationAction;

    /**
     * The action that sets the focus on the first row of the table.
     */
    private ToolAction startEditingAction;

    /**
     * The sort model. It is used to sort the data and to reorder
     * the table only in a graphical way. The
     * data model retains the data in its original order.
     */
    private SortedTableModel sortedTableModel;

    /**
     * An object that implements the current object DirectUse interface.
     */
    private ObjectDirectUse objectDirectUse;

    /**
     * Creates a new object.
     *
     * @param objectViewer a reference to the owner object viewer
     */
    public AttributeComponent(ObjectViewer objectViewer) {
        this.attributeLevel = ATTRIBUTE_LEVEL_OBJECT_SHOW_ALL;

        // Store a reference to the object viewer:
        this.objectViewer = objectViewer;

        // Create the actions first:
        this.exportClassificationAction = ToolActionFactory.create(
                "objectinspector_export_classification", "objectinspector.classification.export", this);

        this.statisticsAction = ToolActionFactory.create(
                "objectinspector_attribute_statistics", "uif.attribute.editor.sum", this);
        this.classificationAction = ToolActionFactory.create(
                "objectinspector_attribute_classification", "uif.attribute.editor.class", this);
        this.startEditingAction = ToolActionFactory.create(
                "", "objectinspector.start_editing",
                "Start editing",
                "", this);
        // The action is registered with the keyboard manager only when a mnemonic is defined for
        // it.
        if (startEditingAction.getMnemonic() != null) {
            objectViewer.getInspector().getApplication().getDesktop().
                    getKeyboardManager().add(startEditingAction);
        }

        viewObjectPanelsAction = ToolActionFactory.create(
                "", "objectinspector.attribute.view_object_panels",
                "Show View Object Panels",
                null, this);
        genericFunctionsAction = ToolActionFactory.create(
                "", "objectinspector.attribute.generic_functions",
                "Show Generic Functions",
                null, this);
        clipboardAction = ToolActionFactory.create(
                "", "objectinspector.attribute.clipboard",
                "Show Copy to Clipboard",
                null, this);
        restoreDefaultsAction = ToolActionFactory.create(
                "", "objectinspector.attribute.restore",
                "Restore Defaults",
                null, this);

        // Created before the table model, editor and renderer, which all share this object to
        // reach the current object.
        objectDirectUse = new ObjectDirectUse(this, objectViewer.getDataSetEditor());

        // Create the components:
        attributeSetCombo = OrbitComponents.createComboBox();
        attributeSetCombo.setToolTipText(Settings.getLanguage(
                "objectinspector.attributetabel.tooltip", "Attribute Set Selection"));
        attributeSetCombo.setEditable(false);
        attributeSetCombo.addActionListener(this);

        attributeCombo = OrbitComponents.createComboBox();
        attributeCombo.setEditable(false);
        attributeCombo.addActionListener(this);

        tableSelectionPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tableSelectionPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
        tableSelectionPanel.add(attributeSetCombo);
        tableSelectionPanel.setVisible(false); // Changes with updateSetDefCombo

        modelFunctionsPanel = OrbitComponents.createToolBar(5);
        modelFunctionsPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
        modelFunctionsPanel.setVisible(false); // Changes with setViewMode
        // Both toggle buttons are in one ButtonGroup, so exactly one mode is active.
        // changedSelection checks only the statistics button and treats everything else as
        // classification.
        statisticsToggleButton = statisticsAction.createToggleButton(true, false, true, true);
        classificationToggleButton = classificationAction.createToggleButton(false, false, true, true);
        ButtonGroup attrTypeButtonGroup = new ButtonGroup();
        attrTypeButtonGroup.add(statisticsToggleButton);
        attrTypeButtonGroup.add(classificationToggleButton);
        // Disabled until classification mode is chosen through its action.
        exportClassificationAction.setEnabled(false);

        showToggleButtonsItem = viewObjectPanelsAction.createCheckBoxMenuItem(null, false, true, false, true);
        showGenericFunctionsItem = genericFunctionsAction.createCheckBoxMenuItem(null, false, true, false, true);
        showClipboardItem = clipboardAction.createCheckBoxMenuItem(null, false, true, false, true);

        optionsMenuButton = OrbitLookAndFeel.createOptionsMenuButton();
        optionsMenuButton.add(showToggleButtonsItem);
        optionsMenuButton.add(showGenericFunctionsItem);
        optionsMenuButton.add(showClipboardItem);
        optionsMenuButton.addSeparator();
        optionsMenuButton.add(restoreDefaultsAction.createMenuItem(null, true, false, true));

        modelOptionsFunctionsPanel = OrbitComponents.createPanel(new BorderLayout());
        modelOptionsFunctionsPanel.add(optionsMenuButton.getComponent(), BorderLayout.NORTH);

        objectFunctionsPanel = OrbitComponents.createPanel(new BorderLayout());
        objectOptionsFunctionsPanel = OrbitComponents.createPanel(new BorderLayout());
        
        // Create the table model:
        attributeComponentModel = new AttributeComponentModel(this, objectDirectUse);

        // Create the table and its sort model...
        attributeTable = OrbitComponents.createTable();
        sortedTableModel = new SortedTableModel(attributeComponentModel);
        sortedTableModel.setTable(attributeTable);
        sortedTableModel.addSortListener(this);
        sortedTableModel.setEditable(false, false);
        // Reordering stays off because getValueStartColumn and getTypeColumnIndex assume the fixed
        // order: name, user name, type, then the value columns.
        attributeTable.getTableHeader().setReorderingAllowed(false);

        // Define the table cell editor and renderer for all cell objects:
        cellEditor = new AttributeComponentCellEditor(this, attributeComponentModel, sortedTableModel, objectDirectUse);
        cellRenderer = new AttributeComponentCellRenderer(this, sortedTableModel, objectDirectUse);

        // One editor and one renderer serve every column, because all cells are registered under
        // Object.class.
        attributeTable.setDefaultEditor(Object.class, cellEditor);
        attributeTable.setDefaultRenderer(Object.class, cellRenderer);

        // Single cell selection, because getSelectedAttributeColumn and getSelectedAttributeRow
        // each read one column and one row.
        attributeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        attributeTable.setCellSelectionEnabled(true);
        // Set the property that says torvibex supports the selection of an entire spreadsheet column
        // of an entire spreadsheet row in the attribute table
        attributeTable.putClientProperty("setOrbitCellSelectionEnabled", Boolean.TRUE);
        attributeTable.setModel(sortedTableModel);
        attributeTable.addMouseListener(this);
        attributeTable.addMouseMotionListener(this);
        

        // ...and show the columns:
        showColumns();

        JScrollPane scrollPane = OrbitComponents.createScrollPane(attributeTable);
        new TableColumnScrollBehaviour(attributeTable, 5);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Terminate editing when the table loses the focus:
        attributeTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // A keystroke that starts editing gives the focus to the editor component.
        attributeTable.setSurrendersFocusOnKeystroke(true);

        // Update the view depending on the initial state of the options:
        refreshToolbars();
    }

    /**
     * Gets the main component for this object.
     *
     * @return the main component
     */
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Gets the panel that contains the attribute set selection combo box.
     *
     * @return the tab selection panel
     */
    public final JComponent getTableSelectionPanel() {
        return tableSelectionPanel;
    }

    /**
     * Gets the object functions panel, which stores the attribute functions.
     *
     * @return the functions panel
     */
    public final JComponent getObjectFunctionsPanel() {
        return objectFunctionsPanel;
    }

    /**
     * Gets the object functions options panel, which stores the options button for the attribute functions.
     *
     * @return the functions options panel
     */
    public final JComponent getObjectOptionsFunctionsPanel() {
        return objectOptionsFunctionsPanel;
    }

    /**
     * Get the model functions panel, which stores the attribute model functions .
     *
     * @return the functions panel
     */
    public final JComponent getModelFunctionsPanel() {
        return modelFunctionsPanel;
    }

    /**
     * Get the model functions options panel, which stores the options button for the attribute model functions .
     *
     * @return the functions options panel
     */
    public final JComponent getModelOptionsFunctionsPanel() {
        return modelOptionsFunctionsPanel;
    }

    /**
     * Gets a reference to the corresponding object viewer.
     *
     * @return the object viewer
     */
    public final ObjectViewer getObjectViewer() {
        return objectViewer;
    }

    /**
     * Checks if this AC is editing allowed.
     *
     * @return true for editing allowed, otherwise false
     */
    public final boolean isEditingAllowed() {
        return objectViewer.getInspector().getOptions().isEditingAllowed();
    }

    /**
     * Set the viewing mode for this object.
     *
     * @param newAttributeLevel the new attribute level
     */
    private void setViewMode(int newAttributeLevel) {
        attributeLevel = newAttributeLevel;

        // At object level only the object function panels are shown. At set level only the model
        // function panels are shown, and at the third level none.
        if (attributeLevel == ATTRIBUTE_LEVEL_OBJECT_SHOW_ALL) {
            objectFunctionsPanel.setVisible(true);
            objectOptionsFunctionsPanel.setVisible(true);
            modelFunctionsPanel.setVisible(false);
            modelOptionsFunctionsPanel.setVisible(false);
        } else if (attributeLevel == ATTRIBUTE_LEVEL_ATTRIBUTE_SET_SHOW_ALL) {
            objectFunctionsPanel.setVisible(false);
            objectOptionsFunctionsPanel.setVisible(false);
            modelFunctionsPanel.setVisible(true);
            modelOptionsFunctionsPanel.setVisible(true);
        } else if (attributeLevel == ATTRIBUTE_LEVEL_ATTRIBUTE) {
            objectFunctionsPanel.setVisible(false);
            objectOptionsFunctionsPanel.setVisible(false);
            modelFunctionsPanel.setVisible(false);
            modelOptionsFunctionsPanel.setVisible(false);
        }
    }

    /**
     * Gets the column that is currently selected in the table model.
     *
     * @return the column or -1 if the currently selected table column does not contain values
     *         (or nothing is selected)
     */
    public final int getSelectedAttributeColumn() {
        int selectedModelColumn;

        selectedModelColumn = attributeTable.getSelectedColumn() - getValueStartColumn();
        if (selectedModelColumn < 0) {
            // A selected column index of -1 (nothing selected) also ends up negative here.
            return -1; // For example, selected "Name" column or nothing is selected
        } else {
            return selectedModelColumn;
        }
    }

    /**
     * Converts the column index in the view table to the column index in the model table.
     *
     * @param viewColumn the column index in the view table
     * @return the corresponding column index in the model table or -1
     */
    public final int getAttributeColumn(int viewColumn) {
        int modelColumn = viewColumn - getValueStartColumn();

        if (modelColumn < 0) {
            return -1;
        } else {
            return modelColumn;
        }
    }

    /**
     * Gets the column that is currently selected in the table model.
     *
     * @return the column or null if the currently selected table column does not contain values
     *         (or nothing is selected)
     */
    public final AttributeSet getSelectedAttributeColumnSet() {
        int att;

        att = getSelectedAttributeColumn();

        if (att < 0) {
            return null;
        } else {
            return attributeComponentModel.getAttributeSet(att);
        }
    }

    /**
     * Gets an attribute set of a specific column in the table model.
     *
     * @param column the attribute column
     * @return the AttributeSet or null
     */
    public final AttributeSet getAttributeColumnSet(int column) {
        return attributeComponentModel.getAttributeSet(column);
    }

    /**
     * Gets the row index that is currently selected in the sort model.
     *
     * @return the row index
     */
    public final int getSelectedAttributeRow() {
        // The table shows the sorted view, so the view row is converted back to the row of the
        // unsorted data model.
        return sortedTableModel.getUnsortedRowIndex(attributeTable.getSelectedRow());
    }

    /**
     * Gets the model definition.
     *
     * @return the defintion or null
     */
    public final ModelDefinition getModelDefinition() {
        return modelDefinition;
    }

    /**
     * Gets the active group of edit functions.
     * The group will be created, when it was not created before!
     *
     * @param dataSetEditor the data set editor or null
     * @return the active edit functions group
     */
    public final EditACFunctionGroup getEditACFunctionGroup(DataSetEditor dataSetEditor) {
        // Created only once. The data set editor passed in on later calls is ignored, and the
        // toolbar and options are added to the panels only at creation.
        if (editACFunctionGroup == null) {
            editACFunctionGroup = new EditACFunctionGroup(
                    dataSetEditor, objectViewer, this);
            objectViewer.getInspector().getApplication().getDesktop().
                    getViewportFunctionManager().add(editACFunctionGroup);
            objectFunctionsPanel.add(editACFunctionGroup.getACToolBar(), BorderLayout.NORTH);
            objectOptionsFunctionsPanel.add(editACFunctionGroup.getOptions(), BorderLayout.NORTH);
        }
        return editACFunctionGroup;
    }

    /**
     * Sets the active actions inside the "ACToolBar" and the state of the
     * generic functions option, and rebuilds the toolbar.
     *
     * @param cut                indicates that cut is active
     * @param copy               indicates that copy is active
     * @param paste              indicates that paste is active
     * @param undo               indicates that undo is active
     * @param redo               indicates that redo is active
     * @param delete             indicates that delete is active
     * @param setToZero          indicates that set to zero is active
     * @param setToNull          indicates that set to null is active
     * @param activateHyperlink  indicates that activate URL is active
     * @param openFile           indicates that open multimeda file is active
     * @param doSetFocusHere     indicates that setting the focus here is active
     * @param areNamesEditable   indicates that the names of the attributes are editable
     * @param showGenericFunctions indicated that generic functions is displayed
     */
    public final void setActionsActive(boolean cut,
                                       boolean copy,
                                       boolean paste,
                                       boolean undo,
                                       boolean redo,
                                       boolean delete,
                                       boolean setToZero,
                                       boolean setToNull,
                                       boolean activateHyperlink,
                                       boolean openFile,
                                       boolean doSetFocusHere,
                                       boolean areNamesEditable,
                                       boolean showGenericFunctions) {
        if (editACFunctionGroup != null) {
            editACFunctionGroup.setActionsActive(cut, copy, paste, undo, redo, delete, setToZero, setToNull,
                    activateHyperlink, openFile, doSetFocusHere, areNamesEditable);
        }

        // Set even when no edit function group exists yet.
        showGenericFunctionsItem.setSelected(showGenericFunctions);
        rebuildToolbar();
    }

    /**
     * Gets the needed infos to restore the current settings for a workspace.
     *
     * @param linkedHashMap the hash map to put the information into
     */
    public final void getSettingsForWorkspaceConfiguration(LinkedHashMap<String, Boolean> linkedHashMap) {
        if (editACFunctionGroup != null) {
            editACFunctionGroup.getSettingsForWorkspace(linkedHashMap);
        }
        // Written after the group's own settings, so it replaces any value the group stored under
        // the same key.
        linkedHashMap.put("showGenericFunctions", showGenericFunctionsItem.isSelected());
    }

    /**
     * Gets the active group of edit functions (null if it has not yet been initialized).
     *
     * @return the active edit functions group
     */
    final EditACFunctionGroup getActiveEditACFunctionGroup() {
        return editACFunctionGroup;
    }

    /**
     * Gets the attribute component model.
     *
     * @return the attribute component model
     */
    public final AttributeComponentModel getAttrComponentModel() {
        return attributeComponentModel;
    }

    /**
     * Sets the initial state of the toggle buttons option.
     *
     * @param selectOption true for selecting the option, otherwise false
     */
    public final void setShowToggleButtons(boolean selectOption) {
        showToggleButtonsItem.setSelected(selectOption);
    }

    /**
     * Sets the initial state of the clipboard option.
     *
     * @param selectOption true for selecting the option, otherwise false
     */
    public final void setShowClipboard(boolean selectOption) {
        showClipboardItem.setSelected(selectOption);
    }

    /**
     * Refreshes the toolbars.
     */
    private void refreshToolbars() {
        // Update the view of the subtoolbars...
        objectViewer.updateSubToolbars();

        // ...and the AttributeComponent's toolbar:
        rebuildToolbar();
    }

    /**
     * Completely rebuilds the toolbar.
     */
    private void rebuildToolbar() {
        // The toolbar is rebuilt from scratch. The export button is created anew each time, and
        // revalidate and repaint make the changed children visible.
        modelFunctionsPanel.removeAll();

        // The statistics and classification buttons, the attribute combo and the export button are
        // shown only when the generic functions option is selected.
        if (showGenericFunctionsItem.isSelected()) {
            modelFunctionsPanel.add(statisticsToggleButton);
            modelFunctionsPanel.add(classificationToggleButton);
            modelFunctionsPanel.add(attributeCombo);
            modelFunctionsPanel.add(exportClassificationAction.createButton());
        }

        modelFunctionsPanel.revalidate();
        modelFunctionsPanel.repaint();
    }

    /**
     * Sets and updates the new toggle button option. This method
     * will be called by the corresponding toggle button item.
     */
    private void updateToggleButtonsOption() {
        ObjectInspectorOptions options = objectViewer.getInspector().getOptions();
        options.setToggleButtonsVisible(
                showToggleButtonsItem.isSelected());

        // Requires the edit function group to exist. This method does not create it.
        editACFunctionGroup.setShowToggleButtons(showToggleButtonsItem.isSelected());
    }

    /**
     * Sets and updates the new clipboard option.
     * This method will be called by the corresponding clipboard item.
     */
    private void updateClipboardOption() {
        ObjectInspectorOptions options = objectViewer.getInspector().getOptions();
        options.setClipboardOptionVisible(
                showClipboardItem.isSelected());

        // Requires the edit function group to exist. This method does not create it.
        editACFunctionGroup.setShowClipboard(showClipboardItem.isSelected());
    }

    /**
     * Looks for the join definition of the active object's model whose target
     * attribute set is the selected attribute set.
     *
     * @return the join definition, or null if there is none
     */
    public final JoinDefinition isTableJoin() {
        // Before the edit function group exists there are no selected objects to search.
        if (editACFunctionGroup == null) {
            return null;
        }
        ObjectController objectController;
        SpatialInformationObject activeObject; 
        ObjectList activeObjs;
        ObjectWrapper activeObject1;
        I_DataSet activeDataSet;
        ModelDefinition modelDefinition1;
        JoinDefinition join;

        // Get the active objects:
        activeObjs = editACFunctionGroup.getDataSetEditor().getSelectedObjects();
        // Get the current object controller:
        objectController = editACFunctionGroup.getObjectViewer().getInspector().getObjectController();
        // Get active object:
        activeObject = objectController.getSelectedObject();
        if (activeObject == null) {
            return null;
        }

        for (int i = 0; i < activeObjs.size(); i++) {
            activeObject1 = activeObjs.get(i);
            // Only the selected wrapper that matches the inspector's data set, model and object id
            // is examined.
            if (objectController.getSelectedDataSet().getDataSetName().equals(activeObject1.getDataSetName())
                    && objectController.getSelectedModel().getId() == activeObject1.getModelId()
                    && (activeObject.getObjectId() == activeObject1.getObjectId())) {
                activeDataSet = activeObject1.getDataSet();
                try {
                    modelDefinition1 = activeDataSet.getModelDefinition(activeObject1.getModelId());
                    for (int j = 0; j < modelDefinition1.getJoinDefinitionCount(); j++) {
                        join = modelDefinition1.getJoinDefinition(j);
                        if (((AttributeSetDefinition) ((ItemHolder) attributeSetCombo.getSelectedItem())
                                .getObject()).getName().equals(join.getTargetAttributeSetName())) {
                            // The join whose target is the attribute set currently chosen in the
                            // set combo.
                            return join;
                        }
                    }
                } catch (Exception ex) {
                    // A failure for one object is logged and the search goes on. Without a match
                    // the result is null.
                    Message.printError("AttributeComponent", ex, "ERROR : Can't get Model definition !!!!");
                }
            }
        }
        return null;
    }

    /**
     * Looks for the join definition that joins the given attribute of the selected attribute set.
     *
     * @param attName attribute name
     * @return the join definition, or null if the attribute is not joined
     */
    public final JoinDefinition getLinkedJoinDefinition(String attName) {
        if (editACFunctionGroup == null) {
            return null;
        }
        ObjectController objectController;
        ObjectWrapper activeObject1;
        SpatialInformationObject activeObject;
        I_DataSet activeDataSet, dataSet;
        ModelDefinition modelDefinition1;
        AttributeSetDefinition attDef;
        String attSetName;
        JoinedAttributeDefinition[] ja;
        JoinDefinition join;
        ObjectList activeObjs;

        attDef = getSelectedAttrSetDefinition();
        attSetName = attDef.getName();

        // Get the active objects (need to act only on one!)
        activeObjs = editACFunctionGroup.getDataSetEditor().getSelectedObjects();
        // Get the current object controller:
        objectController = editACFunctionGroup.getObjectViewer().getInspector().getObjectController();

        // Get active data set:
        activeDataSet = objectController.getSelectedDataSet();
        if (activeDataSet == null) {
            return null;
        }

        // Get active model
        modelDefinition1 = objectController.getSelectedModel();
        if (modelDefinition1 == null) {
            return null;
        }

        // Get active object:
        activeObject = objectController.getSelectedObject();
        if (activeObject == null) {
            return null;
        }

        for (int i = 0; i < activeObjs.size(); i++) {
            activeObject1 = activeObjs.get(i);
            if (activeDataSet.getDataSetName().equals(activeObject1.getDataSetName())
                    && modelDefinition1.getId() == activeObject1.getModelId()
                    && (activeObject.getObjectId() == activeObject1.getObjectId())) {
                dataSet = editACFunctionGroup.getDataSetEditor().getOrbitClient().
                        findDataSet(activeObject1.getDataSetName());
                try {
                    ModelDefinition md = dataSet.getModelDefinition(activeObject1.getModelId());
                    for (int j = 0; j < md.getJoinDefinitionCount(); j++) {
                        join = md.getJoinDefinition(j);
                        ja = join.getJoinedFields();
                        for (int k = 0; k < ja.length; k++) {
                            // A join matches when one of its joined fields names both the selected
                            // set and the given attribute.
                            if (attSetName.equals(ja[k].getAttributeSetName())
                                    && attName.equals(ja[k].getAttributeName())) {
                                return join;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Message.printError("AttributeComponent", ex, "ERROR : Can't get Model definition !!!!");
                }
            }
        }
        return null;
    }

    /**
     * Gets the currently selected attribute set definition.
     *
     * @return the currently selected attribute set definition
     */
    public final AttributeSetDefinition getSelectedAttrSetDefinition() {
        ItemHolder itemHolder;

        itemHolder = (ItemHolder) attributeSetCombo.getSelectedItem();
        if (itemHolder == null) {
            return null;
        }
        return (AttributeSetDefinition) itemHolder.getObject();
    }

    /**
     * Gets the currently selected attribute definition.
     * The selected row is determined by calling getSelectedAttributeRow().
     *
     * @return the currently selected attribute definition
     */
    public final AttributeDefinition getSelectedAttrDefinition() {
        return getAttributeDefinitionAt(getSelectedAttributeRow());
    }

    /**
     * Gets the attribute definition at the specified row.
     *
     * @param row the row index
     * @return the attribute definition or null
     */
    private AttributeDefinition getAttributeDefinitionAt(int row) {
        ItemHolder itemHolder;

        if (attributeLevel == ATTRIBUTE_LEVEL_OBJECT_SHOW_ALL) {
            AttributeSetDefinition attrSet;
            // Get the selected attribute set:

            attrSet = getSelectedAttrSetDefinition();
            if (attrSet == null) {
                return null;
            }

            // At object level each row is one attribute of the selected set, so the row index is
            // the attribute index.
            return attrSet.get(row);
        } else
        if (attributeLevel == ATTRIBUTE_LEVEL_ATTRIBUTE_SET_SHOW_ALL) {
            // At set level the row is ignored and the attribute chosen in the combo is used. At
            // the third level there is no attribute, and null is returned.
            itemHolder = (ItemHolder) attributeCombo.getSelectedItem();
            if (itemHolder == null) {
                return null;
            }
            return (AttributeDefinition) itemHolder.getObject();
        }
        return null;
    }

    /**
     * Selects the indicated set in the attributeSetCombo.
     *
     * @param attributeSetName the attribute set name
     */
    private void selectAttributeSetByName(String attributeSetName) {
        ItemHolder itemHolder;
        AttributeSetDefinition attSet;

        for (int i = 0; i < attributeSetCombo.getItemCount(); i++) {
            itemHolder = attributeSetCombo.getItemAt(i);
            attSet = (AttributeSetDefinition) itemHolder.getObject();
            // The first set with a matching name wins. If none matches, the current selection is
            // left unchanged.
            if (attSet.hasName(attributeSetName)) {
                attributeSetCombo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Updates all available attribute set definitions of the model in the corresponding combobox (for selection).
     *
     * @param modelDefinition the new model definition
     * @param forceUpdate     force the update of the combo box
     */
    public final void updateSetDefCombo(ModelDefinition modelDefinition, boolean forceUpdate) {
        int idx = -1;

        // Identity comparison. The same definition instance is rebuilt only on request, which
        // keeps the user's set selection.
        if (modelDefinition == this.modelDefinition) {
            if (!forceUpdate) {
                return;
            }
            // The definition is unchanged, so the old index still points to the same attribute set
            // after the rebuild.
            idx = attributeSetCombo.getSelectedIndex();
        }
        int n = modelDefinition == null ? 0 : modelDefinition.getAttributeSetCount();

        this.modelDefinition = modelDefinition;
        ItemHolder[] itemHolders = new ItemHolder[n];
        for (int i = 0; i < n; i++) {
            AttributeSetDefinition attributeSetDefinition1 = modelDefinition.getAttributeSet(i);
            itemHolders[i] = new ItemHolder(attributeSetDefinition1, attributeSetDefinition1.getUserName());
        }

        // Both combos report to this component's actionPerformed, and setting a model or selection
        // fires action events. changedSelection itself calls this method, so without the flag
        // every rebuild would start changedSelection again.
        updatingCombos = true;

        // A DefaultComboBoxModel built from a non-empty array selects its first item. With an
        // empty array the selection is null, which callers treat as "no attribute set".
        attributeSetCombo.setModel(new DefaultComboBoxModel(itemHolders));

        if (idx >= 0) {
            attributeSetCombo.setSelectedIndex(idx);
        } else if (selectedAttributeSetName != null) {
            selectAttributeSetByName(selectedAttributeSetName);
        }

        // Cleared only after the previous selection has been restored, so the events from that
        // restore are ignored as well.
        updatingCombos = false;

        // The set selector is shown only when there is a choice, that is, more than one set.
        tableSelectionPanel.setVisible(n > 1);
    }

    /**
     * Updates all available attribute definition in corresponding combobox (for selection).
     *
     * @param attributeSetDefinition1 the new attribute set definition
     * @param forceUpdate  force the update of the combo box
     */
    public final void updateAttrDefCombo(AttributeSetDefinition attributeSetDefinition1, boolean forceUpdate) {
        int idx = -1;

        if (attributeSetDefinition1 == this.attributeSetDefinition) {
            if (!forceUpdate) {
                return;
            }
            idx = attributeCombo.getSelectedIndex();
        }
        // A null definition yields an empty combo.
        int n = attributeSetDefinition1 == null ? 0 : attributeSetDefinition1.size();

        this.attributeSetDefinition = attributeSetDefinition1;
        ItemHolder[] itemHolders = new ItemHolder[n];
        for (int i = 0; i < n; i++) {
            AttributeDefinition attDef = this.attributeSetDefinition.get(i);
            itemHolders[i] = new ItemHolder(attDef, attDef.getUserName());
        }

        // Same guard as in updateSetDefCombo: the rebuild and index restore must not call
        // changedSelection.
        updatingCombos = true;

        attributeCombo.setModel(new DefaultComboBoxModel(itemHolders));

        // Only a forced rebuild of the same set keeps the attribute choice. A new set falls back
        // to its first attribute.
        if (idx >= 0) {
            attributeCombo.setSelectedIndex(idx);
        }

        updatingCombos = false;
    }

    /**
     * Forces the cell editor to stop editing and accept any partially edited value as the value of the editor.
     */
    public final void stopCellEditing() {
        cellEditor.stopCellEditing();
    }

    /**
     * Names of the statistics. Note that the order of these names corresponds
     * to the order of the statistics values computed in changedSelection().
     *
     * @return the statistics names
     */
    static String[] getStatisticsNames() {
        return new String[]{"Min", "Max", "Sum", "Avg", "StdDev"};
    }

    /**
     * Rebuilds the table based on the selected objects and attributes.
     */
    public final void changedSelection() {
        try {
        // Get the current object controller:
        ObjectController objectController;
        objectController = objectViewer.getInspector().getObjectController();

        // Get the selected objects:
        ObjectWrapper[] objs;
        objs = objectController.getAllObjects();

        I_DataSet dataSet;
        ModelDefinition modelDefinition1;
        SpatialInformationObject object;
        AttributeSetDefinition atributeSetDefinition;
        AttributeSet[] as;

        // Object level needs both a selected object and exactly one wrapper. Everything else goes
        // to the set level or to the empty level.
        if (objectController.getSelectedObject() != null && objs.length == 1) {
            // ATTRIBUTE_LEVEL_OBJECT_SHOW_ALL
            dataSet = objectController.getSelectedDataSet();
            modelDefinition1 = objectController.getSelectedModel();
            object = objs[0].getObject();

            // Set the view mode and show the available attribute sets at the same time:
            setViewMode(ATTRIBUTE_LEVEL_OBJECT_SHOW_ALL);
            // Forced rebuild, so a new single object always gets fresh set items, and the previous
            // set index is kept when the model is the same.
            updateSetDefCombo(modelDefinition1, true);

            // Show all attributes of the current attribute set of the object:
            ItemHolder itemHolder;
            itemHolder = (ItemHolder) attributeSetCombo.getSelectedItem();
            if (itemHolder == null) {
                // Delete all currently displayed values:
                attributeComponentModel.clearAttributes();
                return;
            }
            atributeSetDefinition = (AttributeSetDefinition) itemHolder.getObject();

            // Store the currently selected in a helper object which is
            // direct accessible by the cell editors an cell renderers:
            try {
                objectDirectUse.setObject(dataSet, modelDefinition1, atributeSetDefinition, object);
            } catch (Exception ex) {
                Message.printError("AttributeComponent", ex, "Error loading legend modifiers for model " + modelDefinition1.getId());
            }

            // Set the table model:
            as = new AttributeSet[0];
            try {
                as = object.getAttributeSets(dataSet, modelDefinition1, atributeSetDefinition);
            } catch (Exception ex) {
                Message.printError("AttributeComponent", ex, "Error while getting attributes");
            }

            // Stop editing with any 'old' table field...
            stopCellEditing();

            // ...and set the new values:
                        boolean showSystemAttributes = objectViewer.getInspector().getOptions().getDisplaySystemAttributes();
                        attributeComponentModel.showAttributes(object, atributeSetDefinition, as, showSystemAttributes);

            // Try to optimize the row heights:
            int rowHeight;
            rowHeight = attributeTable.getRowHeight();

            // Resets every row to the uniform height first. Without this, rows enlarged for the
            // previous object would keep their height.
            attributeTable.setRowHeight(rowHeight);
            for (int rowIndex = 0; rowIndex < attributeComponentModel.getRowCount(); rowIndex++) {
                int myHeight;
                myHeight = attributeComponentModel.getRowHeight(rowIndex, rowHeight);
                // Rows are only ever made taller than the default, never shorter.
                if (myHeight > rowHeight) {
                    attributeTable.setRowHeight(rowIndex, myHeight);
                }
            }
        } else {
            ModelDefinition[] modelDefinitions;
            modelDefinitions = objectController.getAllModels();
            // The set level is used only when all selected objects belong to one model. With
            // several models, or none, the empty level is used.
            if (modelDefinitions.length == 1) {
                // ATTRIBUTE_LEVEL_ATTRIBUTE_SET_SHOW_ALL
                // We currently support selection of multiple objects only with one model definition
                // and only if this selection exists the AttributeComponent changes its attribute level
                // to ATTRIBUTE_LEVEL_ATTRIBUTE_SET_SHOW_ALL.
                dataSet = objectController.getAllDataSets()[0];
                modelDefinition1 = modelDefinitions[0];

                // Set the view mode:
                setViewMode(ATTRIBUTE_LEVEL_ATTRIBUTE_SET_SHOW_ALL);

                ObjectList objectList;
                SpatialInformationObject[] oArray;
                ItemHolder itemHolder;

                // Not forced. While objects of one model stay selected, the set and attribute
                // choices survive each selection change.
                updateSetDefCombo(modelDefinition1, false);
                // Must follow the set combo update, because the attribute list comes from the set
                // that is selected now.
                updateAttrDefCombo(getSelectedAttrSetDefinition(), false);
                itemHolder = (ItemHolder) attributeSetCombo.getSelectedItem();
                if (itemHolder == null) {
                    return;
                }

                // Get the currently selected attributeSetName:
                AttributeSetDefinition attrDef;
                attrDef = (AttributeSetDefinition) itemHolder.getObject();
                Object[][] values; // min, max, sum, avg, stddev
                // One row per statistic, in the order given by getStatisticsNames, with one column
                // per attribute of the set.
                values = new Object[5][attrDef.size()];

                // Get the objects on which to perform the actions:
                objectList = objectViewer.getInspector().getObjectList();
                oArray = objectList.getObjects(dataSet, modelDefinition1);

                // Calculate the statistics...
                if (statisticsToggleButton.isSelected()) {
                    // Statistics cover every attribute of the set, so the single-attribute choice
                    // is disabled.
                    attributeCombo.setEnabled(false);

                    Model model;
                    model = Model.create(modelDefinition1);
                    for (int i = 0; i < oArray.length; i++) {
                        model.addObject(oArray[i], true);
                    }

                    for (int i = 0; i < attrDef.size(); i++) {
                        AttributeDefinition ad;
                        ad = attrDef.get(i);

                        GetAttributeStatisticsOperation getAttributeStatisticsOperation;
                        getAttributeStatisticsOperation = new GetAttributeStatisticsOperation(
                                dataSet.getDataSetName(), model.getId(), attrDef.getName(), ad.getName());
                        AttributeStatistics attrStatistics;
                        attrStatistics = getAttributeStatisticsOperation.run(dataSet, modelDefinition1,
                                new SingleModelIterator(model));

                        values[0][i] = attrStatistics.getMinimum();
                        values[1][i] = attrStatistics.getMaximum();
                        // Minimum and maximum are kept for every type. Sum, average and standard
                        // deviation are left empty for non-numeric attributes and for attributes
                        // whose values are all null.
                        if (!attrStatistics.isNumeric() || attrStatistics.getNumberOfNonNullValues() <= 0) {
                            values[2][i] = null;
                            values[3][i] = null;
                            values[4][i] = null;
                            continue;
                        }

                        values[2][i] = new Double(attrStatistics.getSum());
                        // The average counts only non-null values. For the values 2, 4 and null:
                        // sum 6, count 2, average 3.
                        values[3][i] = new Double(attrStatistics.getSum() / attrStatistics.getNumberOfNonNullValues());
                        values[4][i] = new Double(attrStatistics.getStandardDeviation());
                    }

                    attributeComponentModel.showStatistics(attrDef, values);
                } else { // Calculate the classification:
                    attributeCombo.setEnabled(true);
                    itemHolder = (ItemHolder) attributeCombo.getSelectedItem();
                    if (itemHolder == null) {
                        return;
                    }

                    AttributeClassification ac;

                    // At set level getSelectedAttrDefinition reads the attribute combo, so the
                    // classification follows the attribute chosen there.
                    ac = new AttributeClassification(dataSet, modelDefinition1, getSelectedAttrSetDefinition(),
                            getSelectedAttrDefinition(), oArray);
                    attributeComponentModel.showClassification(ac);
                }
            } else {
                // ATTRIBUTE_LEVEL_ATTRIBUTE
                // Objects of several models (or none) are selected: no attributes are shown.
                setViewMode(ATTRIBUTE_LEVEL_ATTRIBUTE);

                // Empty the attribute set combo box:
                attributeSetCombo.setModel(new DefaultComboBoxModel());
                // Cleared so that the next updateSetDefCombo call rebuilds the items even for the
                // model that was shown before.
                modelDefinition = null;

                // Clean the attributes of the object viewer:
                attributeComponentModel.clearAttributes();
            }
        }
        } catch (Exception e) {
            // Any failure while rebuilding is only logged. The table then keeps whatever it showed
            // before.
            Message.printError("AttributeComponent", e, "Error while changing selection");
        }
    }

    /**
     * Invoked when an action occurs.
     *
     * @param actionEvent the action event
     */
    public final void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == attributeSetCombo) {
            // Attribute set combobox is changed:
            if (updatingCombos) {
                return;
            }

            ItemHolder itemHolder;
            itemHolder = (ItemHolder) attributeSetCombo.getSelectedItem();
            if (itemHolder == null) {
                return;
            }
            if (itemHolder.getObject() != null) {
                AttributeSetDefinition atributeSetDefinition;
                atributeSetDefinition = (AttributeSetDefinition) itemHolder.getObject();
                // Remembered so that updateSetDefCombo can select the same set by name after
                // switching to another model.
                this.selectedAttributeSetName = atributeSetDefinition.getName();
                objectDirectUse.setAttributeSet(atributeSetDefinition);
            }
            changedSelection();

            if (editACFunctionGroup != null) {
                editACFunctionGroup.setEnabled();
            }
        } else if (actionEvent.getSource() == attributeCombo) {
            // Attribute combobox is changed:
            if (updatingCombos) {
                return;
            }

            ItemHolder itemHolder;
            itemHolder = (ItemHolder) attributeCombo.getSelectedItem();
            if (itemHolder == null) {
                return;
            }
            changedSelection();
        }
    }

    /**
     * Compares two values and returns true if they are of the same type but with different content.
     * A null old value is never reported as different.
     *
     * @param oldValue the old value
     * @param newValue the new value
     * @return true if both values differ (everything else is interpreted as no differences)
     */
    private static boolean valuesDiffer(Object oldValue, Object newValue) {
        boolean differ;

        differ = false;
        try {
            // The comparison uses the old value's type. A new value of another type throws
            // ClassCastException, which is logged and counted as "no difference". A null old
            // value, or a type not listed, is never reported as different.
            if (oldValue instanceof String) {
                if (!oldValue.equals(newValue)) {
                    differ = true;
                }
            } else if (oldValue instanceof Boolean) {
                if (((Boolean) oldValue).booleanValue() != ((Boolean) newValue).booleanValue()) {
                    differ = true;
                }
            } else if (oldValue instanceof Byte) {
                if (((Byte) oldValue).byteValue() != ((Byte) newValue).byteValue()) {
                    differ = true;
                }
            } else if (oldValue instanceof Short) {
                if (((Short) oldValue).shortValue() != ((Short) newValue).shortValue()) {
                    differ = true;
                }
            } else if (oldValue instanceof Integer) {
                if (((Integer) oldValue).intValue() != ((Integer) newValue).intValue()) {
                    differ = true;
                }
            } else if (oldValue instanceof Long) {
                if (((Long) oldValue).longValue() != ((Long) newValue).longValue()) {
                    differ = true;
                }
            } else if (oldValue instanceof Float) {
                if (((Float) oldValue).floatValue() != ((Float) newValue).floatValue()) {
                    differ = true;
                }
            } else if (oldValue instanceof Double) {
                if (((Double) oldValue).doubleValue() != ((Double) newValue).doubleValue()) {
                    differ = true;
                }
            }
        } catch (ClassCastException ex) {
            Message.printError("AttributeComponent", "Error while comparing values");
            if (oldValue == null) {
                Message.printError("AttributeComponent", "Old value is null");
            } else {
                Message.printError("AttributeComponent", "Old value is '" + oldValue + "' (class " + oldValue.getClass().getName() + ")");
            }
            if (newValue == null) {
                Message.printError("AttributeComponent", "New value is null");
            } else {
                Message.printError("AttributeComponent", "New value is '" + newValue + "' (class " + newValue.getClass().getName() + ")");
            }
        }

        return differ;
    }

    /**
     * Changes the value of the attribute in the attribute set to the specified value.<p>
     * This is a helper method used by the cell editors.
     *
     * @param sio            active object (object viewer)
     * @param attrSetDef     attribute set definition
     * @param attrDef        attribute definition
     * @param newValue       new value
     * @param attributeIndex index column in the table model
     */
    public final void changeObject(SpatialInformationObject sio,
                                   AttributeSetDefinition attrSetDef, AttributeDefinition attrDef,
                                   Object newValue, int attributeIndex) {
        // An incompatible value is logged and dropped, and no transaction is started.
        if (!attrDef.isCompatible(newValue)) {
            Message.printError("AttributeComponent", "New attribute value '" + newValue + "' (" +
                    newValue.getClass().getName() + ") is not compatible with definition " + attrDef);
            return;
        }

        try {
            // Get the current object controller:
            ObjectController objectController;
            objectController = objectViewer.getInspector().getObjectController();

            if (sio != null) {
                // Start a new transaction as 'Change attribute':
                UpdateList updateList;
                Transaction transaction;
                // Requires the edit function group to exist. getEditACFunctionGroup must have been
                // called before any edit.
                transaction = new Transaction(editACFunctionGroup.getDataSetEditor(), "Change attribute");
                updateList = transaction.getUpdateList();

                // Check if active objects should be affected:
                boolean applyChangesToAllActiveObjects;
                applyChangesToAllActiveObjects = editACFunctionGroup.isApplyEditsToSelectionSelected();

                // Set the new data information:
                boolean hasChanges = false;
                for (int i = 0; i < updateList.size(); i++) {
                    // Only objects of the current data set type should be changed:
                    UpdateObject uo;
                    uo = updateList.get(i);
                    // Only update objects of the data set and model shown in the inspector are
                    // touched. All others in the transaction are skipped.
                    if (!(objectController.getSelectedDataSet().getDataSetName().equals(uo.getDataSetName()) &&
                            objectController.getSelectedModel().getId() == uo.getModelId())) {
                        continue;
                    }

                    // Without "apply to selection", only the update object with the edited
                    // object's id changes, and the loop stops after the first change.
                    if (applyChangesToAllActiveObjects ||
                            sio.getObjectId() == uo.getObjectId()) {
                        // Only update the attribute if changed, otherwise don't waste time and transation space!
                        SpatialInformationObject spatialInformationObject;
                        Object oValue;
                        AttributeSet[] attributeSets;

                        spatialInformationObject = uo.getUpdateableObject();
                        attributeSets = spatialInformationObject.getAttributeSets(uo.getDataSet(),
                                uo.getModelDefinition(), attrSetDef);

                        if (applyChangesToAllActiveObjects) {
                            // Only loop the attribute sets once and apply the changes to the
                            // respective attribute:
                            for (int j = 0; j < attributeSets.length; j++) {
                                // Only apply, when changes of attribute, otherwise
                                // will do nothing
                                int ai = attrSetDef.indexOf(attrDef.getName());
                                oValue = attributeSets[j].getObjectAt(
                                        spatialInformationObject, attrSetDef, attrDef, ai, null);
                                // A null old value is replaced by the type's empty default before
                                // comparing. An old null and a new "" (or 0, or false) therefore
                                // count as unchanged, and nothing is written.
                                if (oValue == null) {
                                    // Use default values:
                                    Message.print("AttributeComponent", "Set default value");
                                    if (newValue instanceof String) {
                                        oValue = "";
                                    }
                                    if (newValue instanceof Boolean) {
                                        oValue = Boolean.FALSE;
                                    }
                                    if (newValue instanceof Integer) {
                                        oValue = new Integer(0);
                                    }
                                    if (newValue instanceof Double) {
                                        oValue = new Double(0);
                                    }
                                }
                                if (valuesDiffer(oValue, newValue)) {
                                    // Change to value:
                                    attributeSets[j].setObject(attrSetDef, ai, newValue);
                                    uo.setUpdated();
                                    hasChanges = true;
                                }
                            }
                        } else {
                            // Only apply, when changes of attribute, otherwise
                            // will do nothing
                            int ai = attrSetDef.indexOf(attrDef.getName());
                            oValue = attributeSets[attributeIndex].getObjectAt(
                                    spatialInformationObject, attrSetDef, attrDef, ai, null);
                            if (oValue == null) {
                                // Use default values:
                                Message.print("AttributeComponent", "Set default value");
                                if (newValue instanceof String) {
                                    oValue = "";
                                }
                                if (newValue instanceof Boolean) {
                                    oValue = Boolean.FALSE;
                                }
                                if (newValue instanceof Integer) {
                                    oValue = new Integer(0);
                                }
                                if (newValue instanceof Double) {
                                    oValue = new Double(0);
                                }
                            }
                            if (valuesDiffer(oValue, newValue)) {
                                // Change to value:
                                attributeSets[attributeIndex].setObject(attrSetDef, ai, newValue);
                                uo.setUpdated();
                                hasChanges = true;
                                break;
                            }
                        }
                    }
                }

                // The apply-to-selection choice covers only this one edit and is switched off
                // afterwards, whatever the outcome.
                editACFunctionGroup.setApplyEditsToSelectionSelected(false);

                // A transaction is committed only if at least one attribute value really changed.
                // Otherwise it is cancelled.
                if (hasChanges) {
                    transaction.commit();
                } else {
                    transaction.cancel();
                }
            }
        } catch (Exception ex) {
            Message.printError("AttributeComponent", ex, "Can't change object, because a transaction failure");
        }
    }

    // Used to implement ToolAction.Listener#actionPerformed...
    public final void actionPerformed(ToolAction toolAction) {
        if (toolAction == statisticsAction || toolAction == classificationAction) {
            // Grab the current change of the attribute definition:
            changedSelection();
            // The classification table can be exported only while classification mode is active.
            exportClassificationAction.setEnabled(toolAction == classificationAction);
        } else if (toolAction == exportClassificationAction) {
            ExportClassificationTable.export(null,
                    attributeTable, getSelectedAttrDefinition());
        } else if (toolAction == startEditingAction) {
            int rowCount;
            rowCount = attributeTable.getRowCount();

            // An empty table gets neither a selection nor focus.
            if (rowCount > 0) {
                Message.print("AttributeComponent", "Set focus on the first row");
                // Select the first row:
                attributeTable.getSelectionModel().setSelectionInterval(0, 0);
                // Also select column 1, so that a single cell is selected:
                attributeTable.setColumnSelectionInterval(1, 1);
                // Now the focus can be requested on the first object row:
                attributeTable.requestFocusInWindow();
            }
        } else if (toolAction == viewObjectPanelsAction) {
            updateToggleButtonsOption();
            refreshToolbars();
        } else if (toolAction == genericFunctionsAction) {
            refreshToolbars();
        } else if (toolAction == clipboardAction) {
            updateClipboardOption();
            refreshToolbars();
        } else if (toolAction == restoreDefaultsAction) {
            // Each item is reset before its update method runs, because those methods read the
            // item state. The generic functions item has no update method; it is read by
            // rebuildToolbar.
            showToggleButtonsItem.setSelected(false);
            updateToggleButtonsOption();
            showGenericFunctionsItem.setSelected(false);
            showClipboardItem.setSelected(false);
            updateClipboardOption();
            refreshToolbars();
        }
    }

    // Used to implement SortListener#beforeSort
    // Any active cell editing is cancelled before the column is sorted.
    public final void beforeSort(int col) {
        // The editor is bound to a view row, and sorting moves the rows. Editing is cancelled, not
        // committed, so no value lands on the row that now sits at that position.
        cellEditor.cancelCellEditing();
    }

    // Used to implement SortListener#afterSort
    public final void afterSort(int col) {
        attributeTable.repaint();
    }
    
    public final void afterOneClickOnHeaderColumn(int col) {
        return;
    }

    /**
     * Shows the columns of the attribute table, according to the
     * current object inspector options.<p>
     * Usually this method is called after setting another SpatialInformationObject object.
     */
    public final void showColumns() {
        attributeTable.createDefaultColumnsFromModel();

        // Check the number of displayed columns:
        if (attributeTable.getColumnCount() < 3) {
            {
                return;
            }
        }

        // Get the column model and the single columns:
        TableColumn column0, column1, column2;
        TableColumnModel model;

        model = attributeTable.getColumnModel();
        column0 = model.getColumn(0);
        column1 = model.getColumn(1);
        column2 = model.getColumn(2);

        // Remove the columns, that are not visible due to the current settings:
        ObjectInspectorOptions ocio;
        ocio = objectViewer.getInspector().getOptions();

        if (!ocio.isNameColVisible()) {
            // Columns are removed by reference, not by index. All three were fetched before any
            // removal, so removing column 0 does not shift which column is hidden next.
            model.removeColumn(column0);
        }
        if (!ocio.isUserNameColVisible()) {
            model.removeColumn(column1);
        }
        if (!ocio.isTypeColVisible()) {
            model.removeColumn(column2);
        }
    }

    /**
     * Gets the index of the first attribute value column.
     * Depends on whether the name, user name and type columns are visible and on the number
     * of the attribute sets.
     *
     * @return the column index
     */
    public final int getValueStartColumn() {
        // The value columns are always the last ones, one per attribute set, so the first value
        // column is the visible column count minus the set count. With name, user name and type
        // visible and 2 sets, 5 - 2 = 3; with the type column hidden it is 4 - 2 = 2.
        return attributeTable.getColumnModel().getColumnCount() -
                attributeComponentModel.getAttributeSetCount();
    }

    /**
     * Should be called when the editing permission has changed.
     */
    public final void updateEditingAllowed() {
        // Reinstalls the table UI so that editors and renderers pick up the changed permission.
        attributeTable.updateUI();
    }

    /**
     * Adds a MouseListener and a KeyListener to the attribute table.
     *
     * @param ml the mouse listener
     * @param kl the key listener
     */
    public final void addTableListeners(MouseListener ml, KeyListener kl) {
        attributeTable.addMouseListener(ml);
        attributeTable.addKeyListener(kl);
    }

    /**
     * {@inheritDoc}
     */
    public final void mouseDragged(MouseEvent e) {
    }

    /**
     * {@inheritDoc}.
     */
    public final void mouseMoved(MouseEvent e) {
        // The hand cursor only appears in read-only mode, over value cells of attributes marked as
        // "url".
        if (isEditingAllowed()) {
            return;
        }

        int row;
        int col;
        AttributeDefinition attDef;
        boolean valueCol;
        boolean hasURL;

        row = attributeTable.rowAtPoint(e.getPoint());
        if (row < 0) {
            attributeTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
        }
        row = sortedTableModel.getUnsortedRowIndex(row);
        col = attributeTable.columnAtPoint(e.getPoint());
        attDef = this.getAttributeDefinitionAt(row);

        // Name, user name and type columns never show the hand cursor.
        valueCol = col - getValueStartColumn() >= 0;
        hasURL = AttributeContentTypes.hasProperty(attDef, "url");

        if (valueCol && hasURL) {
            attributeTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            attributeTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }


    /**
     * {@inheritDoc}.
     */
    public final void mouseClicked(MouseEvent e) {
        // If editing is allowed, then do nothing:
        if (isEditingAllowed()) {
            return;
        }
        // Exactly a plain left click. Clicks with Shift, Ctrl or other buttons do not open the
        // hyperlink.
        if (e.getModifiers() != InputEvent.BUTTON1_MASK) {
            return;
        }

        // Check if selected the activate URL action can be applied and if yes, do it:
        AttributeDefinition attDef;
        attDef = getSelectedAttrDefinition();
        // The cell selected by the click decides whether the hyperlink function is started.
        if (AttributeContentTypes.hasProperty(attDef, "url")) {
            editACFunctionGroup.getActivateHyperlinkFunction().activate();
        }
    }

    /**
     * {@inheritDoc}.
     */
    public final void mouseEntered(MouseEvent e) {
    }

    /**
     * {@inheritDoc}.
     */
    public final void mouseExited(MouseEvent e) {
    }

    /**
     * {@inheritDoc}.
     */
    public final void mousePressed(MouseEvent e) {
    }

    /**
     * {@inheritDoc}.
     */
    public final void mouseReleased(MouseEvent e) {
    }


    /**
     * Gets the used type column in the table (used to set cell editor, et al.).
     *
     * @return type column in the table
     */
    public final int getTypeColumnIndex() {
        // Trying to match the attribute table column id,
        // because of hiding columns and selectable columns!
        for (int columnID = 0; columnID < attributeTable.getColumnModel().getColumnCount(); columnID++) {
            String columnName;
            columnName = (String) attributeTable.getColumnModel().getColumn(columnID).getHeaderValue();
            // Model column 2 is the type column. View indices shift when the name or user name
            // column is hidden, so the column is found by its header text. The result is -1 when
            // the type column itself is hidden.
            if (columnName.equals(attributeComponentModel.getColumnName(2))) {
                return columnID;
            }
        }
        return -1;
    }
}
