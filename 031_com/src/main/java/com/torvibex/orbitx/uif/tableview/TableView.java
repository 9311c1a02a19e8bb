/*
 * Shows the objects of one model of a data set as table rows, one column per attribute of the
 * chosen attribute set, inside a panel with an upper toolbar (edit mode, delete, undo/redo, model
 * and attribute set choosers, statistics, refresh, auto-refresh) and a lower toolbar of selection
 * actions. setDataSet hands the data set to TableViewData, refills both combo boxes and calls
 * update, which reloads rows up to rowLimit and restores the selection. Row selection is pushed to
 * the shared SelectionManager when linking with the map is on, and map selection changes select
 * rows the other way. The suppressEvents flag is raised around every programmatic combo or
 * selection change so the resulting Swing events do not re-enter these handlers. A sort is
 * bracketed by beforeSort, which saves the selected ids, and afterSort, which restores them.
 */
package com.torvibex.orbitx.uif.tableview;

import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSetHolder;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.util.RedoFunction;
import com.torvibex.orbitx.uif.dataseteditor.util.UndoFunction;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetstatistics.DatasetStatisticsWindow;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.DataSetUtil;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.TableColumnScrollBehaviour;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table view of a selection in a data set viewer.
 */
public final class TableView implements I_DataSetListener,
                                        ObjectListListener,
                                        ITableView,
                                        ToolAction.Listener,
                                        PreferenceManager.ChangeListener,
                                        SortedTableModel.SortListener,
                                        ActionListener,
                                        KeyListener,
                                        ListSelectionListener,
                                        TableColumnModelListener {

    /**
     * Owner desktop.
     */
    private UIFDesktop desktop;
    
    /**
     * Desktop data set list.
     */
    private SelectionManager selectionManager;
    
    /**
     * Should the statistics button be shown?
     */
    private boolean showStatistics;
    
    /**
     * This panel uses a table model that get its data from the data set.
     */
    private TableViewData tableData;

    /**
     * JToggle button to determine if the table should be in the edit mode.
     */
    private JToggleButton editModeToggle;
    
    /**
     * JButton to delete selected object.
     */
    private JButton deleteButton;
    
    /**
     * JButton to undo the last action.
     */
    private JButton undoButton;
    
    /**
     * JButton to redo the last action.
     */
    private JButton redoButton;

    /**
     * A combo box to select the model.
     */
    private JComboBox<ItemHolder> modelComboBox;
    /**
     * A combo box to select an attribute set for the model.
     */
    private JComboBox<ItemHolder> attributeSetComboBox;
    /*
     * Statistics button
     */
    private JButton statisticsButton;
    /**
     * Window to show statistics on a column of the dataSet.
     */
    private DatasetStatisticsWindow statisticsWindow;
    
    /**
     * The refreshButton gets all selection and recalculate data.
     */
    private JButton refreshButton;
    
    /**
     * The table to display data.
     */
    private JTable table;
    
    /**
     * This label says how many objects are selected.
     */
    private JLabel selectionLabel;
    
    /**
     * Panel, the root component.
     */
    private JPanel panel;
    
    /**
     * Action to clear the table selection.
     */
    private ToolAction clearAction;
    /**
     * Action to invert the table selection.
     */
    private ToolAction invertAction;
    /**
     * Action to set the select all items.
     */
    private ToolAction selectAllAction;
    /**
     * Action to export.
     */
    private ToolAction exportAction;
    /**
     * Action to set the move up items.
     */
    private ToolAction moveUpAction;
    /**
     * A label that displays "Model".
     */
    private JLabel modelLabel;
    
    /**
     * A label that displays "Attribute Set".
     */
    private JLabel attributeSetLabel;
    
    /**
     * Maximum number of rows that should be displayed to keep things fast.
     */
    private int rowLimit;
    
    /**
     * Last saved export path.
     */
    private String lastExportPath;
    
    /**
     * Database ids of selected objects. Only used while sorting.
     * 
     * If this value is not null a sort of the model is in progress and we should restore the selection after the sort.
     */
    private long sortSelectedIds[];
    
    /**
     * Automatically refresh if the dataset is changed ?
     */
    private JCheckBox autoRefreshCheckBox;

    /**
     * If true a change event was caused by the UIF and shouldn't propagate.
     */
    private boolean suppressEvents;

    /**
     * The constructor.
     * 
     * @param desktop Owner desktop.
     * @param selectionManager Any object that contains a data set list.
     */
    public TableView(UIFDesktop desktop, SelectionManager selectionManager) {
        // Delegates with showStatistics set to true, so this form always creates the statistics
        // button.
        this(desktop, selectionManager, true);
    }
    
    /**
     * The constructor.
     * 
     * @param desktop Owner desktop.
     * @param selectionManager Any object that contains a data set list.
     * @param showStatistics Display a statistics button
     */
    public TableView(UIFDesktop desktop, SelectionManager selectionManager, boolean showStatistics) {
        this.desktop = desktop;
        this.selectionManager = selectionManager;
        this.showStatistics = showStatistics;
        // The default row cap is handed to tableData.loadData on every update; setLimit changes it
        // for the next update only.
        rowLimit = 200000;
        
        // Make toolbar.
        final TableView view = this;
        
        // Clicks on this toggle reach actionPerformed, which calls applyEditMode; isEditMode reads
        // its selected state directly, so the toggle is the single source of the edit mode.
        editModeToggle = OrbitComponents.createToggleButton(Resources.getImageIcon("pencil.png"));
        editModeToggle.setToolTipText(Settings.getLanguage("tableview.toggle.edit_mode.tooltip",
                "Toggle Attribute Table Edit Mode"));
        Components.setPreferredHeight(editModeToggle, 22);
        
        editModeToggle.addActionListener(view);
        
        
        // Delete button.
        deleteButton = OrbitComponents.createButton(Resources.getImageIcon("an_delete.gif"));
        deleteButton.setToolTipText(Settings.getLanguage("tableview.toggle.delete_objects.tooltip",
                "Delete the selected objects"));
        Components.setPreferredHeight(deleteButton, 22);
        
        deleteButton.addActionListener(view);
        // Hidden until applyEditMode shows it together with undo and redo.
        deleteButton.setVisible(false);
        
        //Undo and Redo Button
        ViewportFunctionManager viewportFunctionManager2d = desktop.getViewportFunctionManager2D();
        // Undo and redo reuse the actions of the 2D viewport's edit function group, so the table
        // buttons trigger the same functions as the viewport; both casts require those functions
        // to be registered under these names.
        UndoFunction undoFunction = (UndoFunction) viewportFunctionManager2d.findFunction("EditFunctionGroup", "UndoFunction");
        undoButton = undoFunction.getAction().createButton();
        undoButton.setVisible(false);
        
        
        RedoFunction redoFunction = (RedoFunction) viewportFunctionManager2d.findFunction("EditFunctionGroup", "RedoFunction");
        redoButton = redoFunction.getAction().createButton();
        redoButton.setVisible(false);     
        
        
        modelLabel = OrbitComponents.createLabel(Settings.getLanguage("tableview.model.label", "Model"));
        
        // Both combo boxes start empty; setDataSet fills them through tableData, and their
        // selection changes arrive in actionPerformed.
        modelComboBox = OrbitComponents.createComboBox(new ItemHolder[0]);
        modelComboBox.addActionListener(view);
        
        attributeSetLabel = OrbitComponents.createLabel(Settings.getLanguage("tableview.attributeset.label", "Attribute Set"));
        
        attributeSetComboBox = OrbitComponents.createComboBox(new ItemHolder[0]);
        attributeSetComboBox.addActionListener(view);
        
        // Table view toolbar.
        OToolBar toolbar = OrbitComponents.createToolBar(5);
        // Adds 3 pixels of space below the toolbar.
        Components.addBorder(toolbar, new EmptyBorder(0, 0, 3, 0));
        
        toolbar.addLeft(editModeToggle, 0, 0.5F);
        toolbar.addLeft(deleteButton, 5, 0.5F);
        toolbar.addLeft(undoButton, 0, 0.5F);
        toolbar.addLeft(redoButton, 0, 0.5F);
        
        toolbar.addCenter(modelLabel, 0, 0.5F);
        toolbar.addCenter(modelComboBox, 5, 0.5F);
        
        toolbar.addCenter(attributeSetLabel, 15, 0.5F);
        toolbar.addCenter(attributeSetComboBox, 5, 0.5F);
        
        // Statistics button
        if(this.showStatistics) {
            statisticsButton = OrbitComponents.createButton(Settings.getLanguage("tableview.statistics.button", "Statistics"));
            statisticsButton.addActionListener(view);
            toolbar.addRight(statisticsButton, 0, 0.5F, false);
        }
        
        // Refresh button
        refreshButton = OrbitLookAndFeel.createButtonRefresh(view, Settings.getLanguage("tableview.button.refresh.tooltip", "Refresh the table"));
        toolbar.addRight(refreshButton, 5, 0.5F, false);
        
        // Checked by default, so changedDataSet reloads the table whenever the shown data set
        // changes.
        autoRefreshCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("tableview.autorefresh.name", "Auto-Refresh"), true);
        // Switching auto-refresh on reloads at once to catch changes missed while it was off;
        // switching it off only returns focus to the table.
        autoRefreshCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if(autoRefreshCheckBox.isSelected()) {
                    view.update();
                } else {
                    view.requestFocus();
                }
            }
        });
        
        // Make actions and the next sub-toolbar.
        clearAction = ToolActionFactory.create("", "tableview.action.clear", view);
        invertAction = ToolActionFactory.create("", "tableview.action.invert", view);
        selectAllAction = ToolActionFactory.create("", "tableview.action.all", view);
        exportAction = ToolActionFactory.create("", "tableview.action.export", view);
        moveUpAction = ToolActionFactory.create("", "tableview.action.moveup", view);
        
        OToolBar lowerToolbar = OrbitComponents.createToolBar();
        // The link-with-map check box belongs to the object list viewer and may be null; it is
        // only placed in the toolbar when one is returned.
        JCheckBox linkWithMapCheckBox = desktop.getObjectInspector().getObjectListViewer().getLinkWithMapCheckBox(this);
        if(linkWithMapCheckBox != null) {
            lowerToolbar.add(linkWithMapCheckBox);
        }
        lowerToolbar.add(clearAction.createButton(false, true, true));
        lowerToolbar.add(selectAllAction.createButton(false, true, true));
        lowerToolbar.add(invertAction.createButton(false, true, true));
        lowerToolbar.add(exportAction.createButton(false, true, true));
        lowerToolbar.add(moveUpAction.createButton(false, true, true));
        
        selectionLabel = OrbitComponents.createLabel();
        lowerToolbar.addRight(selectionLabel);
        
        // Create the table.
        table = OrbitComponents.createTable();
        // The key listener provides deletion with the Delete key while in edit mode.
        table.addKeyListener(this);
        // Every row selection change reaches valueChanged, which updates the status label and,
        // when linked, copies the selection to the map.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getSelectionModel().addListSelectionListener(this);
        // Of the column model callbacks only columnSelectionChanged does work, hiding the
        // statistics window.
        table.getColumnModel().addColumnModelListener(this);
        
        // The editor and renderer apply to every column because both are registered for
        // Object.class.
        table.setDefaultEditor(Object.class, new TableCellEditor());
        table.setDefaultRenderer(Object.class, new AttributeCellRenderer());
        
        // Make the data source we use to provide table data.
        tableData = new TableViewData(view, table);
        
        // Make the panel.
        panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(toolbar, BorderLayout.NORTH);

        // Position the table.
        JScrollPane scrollPane = OrbitComponents.createScrollPane(table);
        new TableColumnScrollBehaviour(table, 8);
        panel.add(scrollPane, BorderLayout.CENTER);
        
        panel.add(lowerToolbar, BorderLayout.SOUTH);
        
        // Listen for data set events to keep the table up to date with the dataset.
        if (this.selectionManager != null) {
            this.selectionManager.getSelectedObjects().addListener(this);
            this.selectionManager.getDataSetList().getClient().addDataSetListener(this);
        }
        
        // Repaint when the preferences change.
        this.desktop.getPreferenceManager().addChangeListener(this);
    }
    
    /**
     * Root panel for the caller to place in its layout.
     */
    public JComponent getComponent() {
        return this.panel;
    }
    
    public DataSetEditor getDataSetEditor() {
        return this.desktop.getDataSetEditor();
    }

    /**
     * Get if the show in edit mode.
     * 
     * @return True if the show in edit mode.
     */
    protected boolean isEditMode() {
        return editModeToggle.isSelected();
    }
    
    /**
     * Should map and list selections be linked ?
     * 
     * @return True if they should.
     */
    protected boolean isLinkToView() {
        // Read from the object list viewer on every call, so the link check box can change at any
        // time without notifying this view.
        return desktop.getObjectInspector().getObjectListViewer().isLinkWithMap();
    }
    
    /**
     * Set the maximum number of row the list can show.
     * 
     * @param rowLimit Maximum number of rows.
     */
    public void setLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }
    
    final JTable getTable() {
        return this.table;
    }

    /**
     * Get the attribute index.
     * @param columnIndex Column index.
     * @return Attribute index.
     */
    final int getAttributeIndex(int columnIndex) {
        // Column to attribute index mapping is delegated to tableData.
        return tableData.getAttributeIndex(columnIndex);
    }
    
    /**
     * Place focus on the table.
     */
    protected void requestFocus() {
        // In edit mode the focused cell is scrolled into view and the table takes focus; otherwise
        // only the selected rows are scrolled to, using view column 0, and focus is left where it
        // is.
        if(isEditMode()) {
            Components.scrollToFocusedCell(table);
            table.requestFocus();
        } else {
            Components.scrollToSelectedRows(table, 0);
        }
    }

    /**
     * Apply the edit mode.
     */
    private void applyEditMode() {
        boolean isEditMode = isEditMode();
        if (isEditMode) {
            // The client property is set to TRUE in edit mode and cleared to null on exit; it is
            // read outside this class.
            table.putClientProperty("setOrbitCellSelectionEnabled", Boolean.TRUE);
            
            // Make the table work in cell selection mode.
            table.setCellSelectionEnabled(true);
            
            // Put the view columns back into model order.
            TableModel model = table.getModel();
            TableColumnModel columnModel = table.getColumnModel();
            // Moves each view column back to its model position by name; the last column is left
            // out because once the first n-1 are placed it is already last. Example: model A,B,C
            // shown as C,A,B; step 0 moves A from view 1 to 0 giving A,C,B, step 1 moves B from 2
            // to 1 giving A,B,C.
            for(int modelColumnIndex = 0; modelColumnIndex < model.getColumnCount() - 1; modelColumnIndex++) {
                int viewColumnIndex = columnModel.getColumnIndex(model.getColumnName(modelColumnIndex));
                columnModel.moveColumn(viewColumnIndex, modelColumnIndex);
            }
            
            // No column reordering while editing.
            table.getTableHeader().setReorderingAllowed(false);
            
            // Move-up is not offered in edit mode; clearSelectionsUp on tableData is the
            // counterpart of the selectionsUp call made by that action.
            moveUpAction.setEnabled(false);
            
            tableData.clearSelectionsUp();
            
            requestFocus();
        } else {
            // Exit edit mode.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            
            table.putClientProperty("setOrbitCellSelectionEnabled", null);
        
            // Back to whole-row selection: row selection on, column selection off.
            table.setCellSelectionEnabled(false);
            table.setRowSelectionAllowed(true);
            table.setColumnSelectionAllowed(false);

            table.getTableHeader().setReorderingAllowed(true);

            moveUpAction.setEnabled(true);
        }

        // Show the delete, undo and redo buttons only in edit mode.
        deleteButton.setVisible(isEditMode);
        undoButton.setVisible(isEditMode);
        redoButton.setVisible(isEditMode);
    }
    
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Raised while combo boxes are refilled or reselected in code, so those action events are
        // ignored instead of starting a second reload.
        if(suppressEvents) {
            return;
        }
        
        if(actionEvent.getSource() == refreshButton) {
            update();
        } else if(actionEvent.getSource() == editModeToggle) {
            applyEditMode();
        } else if(actionEvent.getSource() == modelComboBox) {
            ItemHolder comboBoxItem = (ItemHolder) modelComboBox.getSelectedItem();
            if(comboBoxItem == null) {
                return;
            }
            
            // setModelDefinition reports whether the model changed; picking the same entry again
            // does nothing.
            ModelDefinition modelDefinition = (ModelDefinition) comboBoxItem.getObject();
            
            // Only react when the model actually changed.
            if(!tableData.setModelDefinition(modelDefinition)) {
                return;
            }

            try {
                CursorManager.setBusyCursor();
                
                // The attribute set combo is refilled for the new model, and its action events
                // must not start a separate update.
                suppressEvents = true;
                
                tableData.fillAttributeSetComboBox(attributeSetComboBox);

                // Defaults to the model's first attribute set, or to none when there is no model
                // or the model has no attribute sets.
                if(modelDefinition == null || modelDefinition.getAttributeSetCount() == 0) {
                    tableData.setAttributeSetDefinition(null);
                } else {
                    tableData.setAttributeSetDefinition(modelDefinition.getAttributeSet(0));
                }
                
                update();
            } finally {
                // The finally block clears the busy cursor and the suppression flag even if the
                // reload throws.
                CursorManager.clearBusyCursor();
                
                suppressEvents = false;
            }
        } else if(actionEvent.getSource() == attributeSetComboBox) {
            ItemHolder comboBoxItem = (ItemHolder) attributeSetComboBox.getSelectedItem();
            if(comboBoxItem == null) { 
                return;
            }
            
            AttributeSetDefinition attributeSetDefinition = (AttributeSetDefinition) comboBoxItem.getObject();

            // Only react when the attribute set actually changed.
            if(!tableData.setAttributeSetDefinition(attributeSetDefinition)) {
                return;
            }

            try {
                CursorManager.setBusyCursor();

                suppressEvents = true;

                update();
            } finally {
                CursorManager.clearBusyCursor();
                
                suppressEvents = false;
            }
        } else if(actionEvent.getSource() == statisticsButton) {
            try{
                CursorManager.setBusyCursor();
                // Converts the selected view column to a model column; with no column selected
                // both calls yield -1, which is passed on to fillStatistics.
                int column = table.convertColumnIndexToModel(table.getSelectedColumn());
                // The statistics window is created on first use and centred on the table's window
                // only then; later clicks reuse it wherever it was moved.
                if(statisticsWindow == null) {
                    Window parent = Components.getParentWindow(table);
                    statisticsWindow = new DatasetStatisticsWindow(parent);
                    Components.centerOn(parent, statisticsWindow.getWindow().getWindow());
                } 
                tableData.fillStatistics(statisticsWindow.getDatasetStatistics(), column);
                
                statisticsWindow.getWindow().setVisible(true);
            } finally{
                CursorManager.clearBusyCursor();
            }
        } else if(actionEvent.getSource() == deleteButton) {
            // The button is hidden outside edit mode, and this guard also refuses deletion from
            // code paths that bypass the visibility.
            if(!isEditMode()) {
                return;
            }
            
            // deleteSelectedObjects reports whether anything was deleted; the table is reloaded
            // only in that case.
            boolean eventual = tableData.deleteSelectedObjects();
            
            Message.print("TableView", "Objects deleted? "+eventual);
            
            if(eventual) {
                // We deleted objects, better update.
                update();
            }
        }
    }

    /**
     * Change attribute holders objects to ObjectWrappers.
     * @param attributesHolder Attribute holder objects.
     * @return Array of ObjectWrappers
     */
    final ObjectWrapper[] getObjectWrappers(AttributeSetHolder[] attributesHolder){
        // Turns attribute set holders into one ObjectWrapper per distinct object id, in
        // first-occurrence order, using the model picked in the combo box. Example: holders for
        // ids 7, 7, 9 give wrappers for 7 and 9. Returns null when there is no data set, no combo
        // selection, no matching model, or when any step throws, the last case being logged.
        try{
            I_DataSet dataSet = tableData.getDataSet();
            if(dataSet == null) {
                return null;
            }

            ItemHolder comboBoxItem = (ItemHolder) modelComboBox.getSelectedItem();
            if(comboBoxItem == null) {
                return null;
            }

            ModelDefinition modelDefinition = (ModelDefinition) comboBoxItem.getObject();

            Model model = dataSet.getModel(modelDefinition.getId());
            if(model == null) {
                return null;
            }
            ArrayList<ObjectWrapper> objectWrappers = new ArrayList<>();
            ArrayList<Long> objectIds = new ArrayList<>();

            for(int i = 0; i < attributesHolder.length; i++) {
                AttributeSetHolder attributeSetHolder = attributesHolder[i];
                long objectId = attributeSetHolder.getObjectId();
                // Several holders can belong to the same object, so ids already wrapped are
                // skipped.
                if(!objectIds.contains(objectId)){
                    SpatialInformationObject objectHolder = model.findObject(objectId);
                    ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, modelDefinition, objectHolder);
                    objectWrappers.add(objectWrapper);
                    objectIds.add(objectId);
                }
            }
            return objectWrappers.toArray(new ObjectWrapper[0]);
        } catch(Exception e){
            Message.printError("TableView", e, "Error while get objects to update or delete.");
        }
        return null;
    }
    
    /**
     * Set the specified data set to be displayed in the table.
     * 
     * @param dataSet New data set for the table to display.
     */
    public void setDataSet(I_DataSet dataSet) {
        // Loads a new data set with events suppressed so that refilling the combo boxes does not
        // reach actionPerformed; passing null clears the table, as closingDataSet does.
        try {
            CursorManager.setBusyCursor();
            
            suppressEvents = true;
            
            tableData.setDataSet(dataSet);
            tableData.fillModelComboBox(modelComboBox);
            tableData.fillAttributeSetComboBox(attributeSetComboBox);

            update();
        } finally {
            CursorManager.clearBusyCursor();
            suppressEvents = false;
        }
        
        // If there is only one model select that by default.
        if(ResourceUtils.isSingleModelDataSet(dataSet)) {
            modelComboBox.setSelectedIndex(1);
        }
    }

    /**
     * Restore selection.
     */
    @Override
    public void afterSort(int viewColumn) {
        // Restores only a selection saved by beforeSort, using the view column that was sorted,
        // and then clears the saved ids so a later sort without beforeSort restores nothing.
        try {
            suppressEvents = true;
            
            if(sortSelectedIds != null) {
                restoreSelection(isEditMode(), table, sortSelectedIds, viewColumn);
            }
            sortSelectedIds = null;
        } finally {
            suppressEvents = false;
        }
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if(action == clearAction) {
            // Not suppressed, so valueChanged refreshes the status label and, when linked, clears
            // the map selection too.
            table.getSelectionModel().clearSelection();
            if(table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
        } else if(action == invertAction) {
            // Suppressed so each per-row add or remove does not update the status and the map;
            // both are done once after the loop.
            suppressEvents = true;
            
            if(table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            
            // In edit mode, remembers the last row that became selected. Example: rows 0 to 3 with
            // only row 3 selected; the loop adds 0, 1, 2 and then removes 3, leaving the lead at
            // 3, so re-adding row 2 afterwards makes it the lead again.
            int selectedRow = -1;

            int rows = table.getRowCount();
            for(int row = 0; row < rows; row++) {
                boolean selected = table.getSelectionModel().isSelectedIndex(row);
                if(selected) {
                    table.getSelectionModel().removeSelectionInterval(row, row);
                } else {
                    table.getSelectionModel().addSelectionInterval(row, row);
                    if(isEditMode()) {
                        selectedRow = row;
                    }
                }
            }
            if(selectedRow >= 0) {
                table.addRowSelectionInterval(selectedRow, selectedRow);
            }
            suppressEvents = false;
            
            updateStatus();
            
            if(isLinkToView()) {
                copySelectionToMap();
            }
            
            requestFocus();
        } else if(action == selectAllAction) {
            if(table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            
            // In cell mode with nothing selected, selectAll selects every row and column; with a
            // selection, every row is added while the current column selection is kept.
            if(isEditMode()) {
                if(table.getSelectedRowCount() == 0) {
                    table.selectAll();
                } else {
                    for(int row = 0; row < table.getRowCount(); row++) {
                        table.getSelectionModel().addSelectionInterval(row, row);
                    }
                }
            } else {
                table.selectAll();
            }
            
            requestFocus();
        } else if(action == exportAction) {
            // ExportTable.export starts at the last used path; a null result keeps the previous
            // path for next time.
            String nextExportPath = ExportTable.export(lastExportPath, table, tableData.getAttributeSetDefinition());
            if(nextExportPath != null) {
                lastExportPath = nextExportPath;
            }
        } else if(action == moveUpAction) {
            if(table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            
            // After tableData.selectionsUp the selection is set to the first rowSelections.length
            // rows, matching selected rows moved to the top. With no selected rows the interval is
            // 0 to -1, which the selection model ignores, so nothing is selected.
            int[] rowSelections = table.getSelectedRows();
            
            tableData.selectionsUp(rowSelections);
            
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().addSelectionInterval(0, rowSelections.length - 1);
            
            requestFocus();
        }
    }
    
    @Override
    public void columnAdded(TableColumnModelEvent e) {
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
        // The statistics window shows one column, so it is hidden whenever the column selection
        // changes.
        if(statisticsWindow != null) {
            statisticsWindow.getWindow().setVisible(false);
        }
    }
    
    /**
     * Link selection from map to table.
     */
    private void selectRowsFromMap() {
        // Selects the rows whose objects are selected in the shared selection manager, considering
        // only objects of the same data set name and model id as the table; does nothing without a
        // selection manager, data set or model.
        if(selectionManager == null) {
            return;
        }
        
        I_DataSet dataSet = tableData.getDataSet();
        if(dataSet == null) {
            return;
        }

        ModelDefinition modelDefinition = tableData.getModelDefinition();
        if(modelDefinition == null) {
            return;
        }
        String selectedDataSetName = dataSet.getDataSetName();
        long selectedModelId = modelDefinition.getId();      

        try {
            ObjectWrapper[] activeObjects = selectionManager.getSelectedObjects().list();
            // A TreeSet yields sorted, distinct ids, which restoreSelection needs for its binary
            // search.
            TreeSet<Long> ids = new TreeSet<>();
            for(int i = 0; i < activeObjects.length; i++) {
                ObjectWrapper o = activeObjects[i];
                String oDataSetName = o.getDataSetName();
                long oModelId = o.getModelId();
                if(oDataSetName.equals(selectedDataSetName) && oModelId == selectedModelId) {
                    ids.add(o.getObjectId());
                }
            }

            // Suppressed so the row changes made here do not reach valueChanged and get copied
            // straight back to the map.
            suppressEvents = true;

            Long[] restore = ids.toArray(new Long[0]);
            long[] r = new long[restore.length];
            for(int i = 0; i < r.length; i++) {
                r[i] = restore[i].longValue();
            }
            restoreSelection(isEditMode(), table, r, 0);

            updateStatus();
        } finally {
            suppressEvents = false;
        }
    }

    /**
     * Copy table selection to map.
     */
    private void copySelectionToMap() {
        // Replaces the shared object selection with the objects of the selected rows and pans the
        // map to them. Suppression is raised first because replace notifies changedObjects, which
        // would otherwise select rows from the map again; the early returns still pass through the
        // finally block that lowers it.
        try {
            if(selectionManager == null) {
                return;
            }
            
            suppressEvents = true;
            
            
            I_DataSet dataSet = tableData.getDataSet();
            if(dataSet == null) {
                return;
            }

            ModelDefinition modelDefinition = tableData.getModelDefinition();
            if(modelDefinition == null) {
                return;
            }

            long[] objectIds = getSelectedObjectIds(table);
            ObjectReference[] ref = new ObjectReference[objectIds.length];
            for(int i = 0; i < ref.length; i++) {
                // Each reference is built from the table's data set name, model id and the row's
                // object id.
                ref[i] = new ObjectReference(dataSet.getDataSetName(), modelDefinition.getId(), objectIds[i]);
            }
            ObjectHolder[] objectHolder = dataSet.getObjects(ref);
            // A null result from getObjects is treated as no objects, so the map selection is
            // emptied.
            if(objectHolder == null) {
                objectHolder = new ObjectHolder[0];
            }
            ObjectWrapper[] w = new ObjectWrapper[objectHolder.length];
            for(int i = 0; i < w.length; i++) {
                w[i] = ObjectWrapper.fromHolder(dataSet, objectHolder[i]);
            }
            selectionManager.getSelectedObjects().replace(w);
            selectionManager.getSelectedObjects().panTo();
        } catch (Exception e) {
            
            Message.printError("TableView", e, "Error while copying table selection to view");
        } finally {
            suppressEvents = false;
        }
    }

    @Override
    public void changedObjects(ObjectList list) {
        // Ignored while this view is itself changing the shared selection, and also while any
        // other suppressed operation is running.
        if(suppressEvents) {
            return;
        }
        
        if(isLinkToView()) {
            selectRowsFromMap();
        }
    }

    @Override
    public void changedActiveObject(ObjectList list) {
    }
    
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skipped during programmatic changes such as restoring a selection after a reload, which
        // would otherwise push the restored rows back to the map.
        if(suppressEvents) {
            return;
        }
        
        updateStatus();
        
        if(isLinkToView()) {
            copySelectionToMap();
        }
    }

    @Override
    public void openedDataSet(I_DataSet dataSet) {
    }

    @Override
    public void closingDataSet(I_DataSet dataSet) {
        // Only the data set being shown matters; clearing it empties the table and both combo
        // boxes.
        if(dataSet == tableData.getDataSet()) {
            setDataSet(null);
        }
    }

    @Override
    public void closedDataSet(String nameOfdataSet) {
    }

    @Override
    public void copiedDataSet(I_DataSet src, I_DataSet dest) {
    }

    @Override
    public void changedDataSet(I_DataSet dataSet) {
        I_DataSet tableDataSet = tableData.getDataSet();
        // With auto-refresh on, a change to the shown data set triggers a full setDataSet, which
        // refills the combo boxes and reloads the rows; with it off the change waits for the
        // refresh button.
        if(dataSet != null && DataSetUtil.same(dataSet, tableDataSet)) {
            if(autoRefreshCheckBox.isSelected()) {
                setDataSet(dataSet);
            }
        }
    }
    
    /**
     * Update the table view.
     */
    protected void update() {
        // Allow edit.
        table.setEnabled(true);
        
        // Edit mode restores selection by row and column position, because cells are selected;
        // other modes restore by object id, so the selection follows the objects if rows move.
        boolean isEditMode = isEditMode();
        if(isEditMode) {
            // Indices are captured before loadData replaces the rows. Example: rows {2, 5} with
            // column {1} and 4 rows after the reload; row 2 column 1 is reselected and row 5 is
            // dropped.
            int[] selectedColumns = table.getSelectedColumns();

            int[] selectedRows = table.getSelectedRows();

            tableData.loadData(rowLimit);

            // Restore the selected cells.
            table.getSelectionModel().setValueIsAdjusting(true);
            if(table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            table.getSelectionModel().clearSelection();
            if(table.getRowCount() > 0) {
                for(int i = 0; i < selectedRows.length; i++) {
                    int row = selectedRows[i];
                    if(row < table.getRowCount()) {
                        table.addRowSelectionInterval(row, row);
                        for(int j = 0; j < selectedColumns.length; j++) {
                            int column = selectedColumns[j];
                            table.addColumnSelectionInterval(column, column);
                        }
                    }
                }
            }
            table.getSelectionModel().setValueIsAdjusting(false);
            Components.scrollToFocusedCell(table);
            table.requestFocus();
        } else {
            long[] selectedObjectIds = getSelectedObjectIds(table);

            tableData.loadData(rowLimit);

            restoreSelection(isEditMode, table, selectedObjectIds, 0);
        }

        updateStatus();

        // Both choosers are hidden first and shown again only when there is a real choice.
        modelLabel.setVisible(false);
        modelComboBox.setVisible(false);
        attributeSetLabel.setVisible(false);
        attributeSetComboBox.setVisible(false);
        
        if(modelComboBox.getModel().getSize() >= 3) {
            // We have at least 2 or more models to chose from.
            modelLabel.setVisible(true);
            modelComboBox.setVisible(true);
        }

        // Two or more attribute set entries are needed before the attribute set chooser is shown.
        if(attributeSetComboBox.getModel().getSize() >= 2) {
            attributeSetLabel.setVisible(true);
            attributeSetComboBox.setVisible(true);
        }

        // Editing is only offered for recordable data sets with an attribute set.
        I_DataSet dataSet = tableData.getDataSet();
        // Editing needs a data set known to the desktop's data set list, marked as a recordable
        // candidate, with an attribute set chosen; any other case hides the edit toggle.
        boolean enableEditor = false;
        if(dataSet != null) {
            DataSetItem dataSetItem = desktop.getDataSetList().find(dataSet);
            if(dataSetItem == null) {
                enableEditor = false;
            } else if(!dataSetItem.isRecordableCandidate()) {
                enableEditor = false;
            } else {
                enableEditor = tableData.getAttributeSetDefinition() != null;
            }
        }
        editModeToggle.setVisible(enableEditor);
        // setSelected does not fire an action event, so applyEditMode is called directly to leave
        // edit mode when editing is no longer possible.
        if(!enableEditor && editModeToggle.isSelected()) {
            editModeToggle.setSelected(false);
            applyEditMode();
        }
        
        if(statisticsButton != null) {
            // Statistics are offered only when an attribute set gives the table attribute columns.
            statisticsButton.setVisible(tableData.getAttributeSetDefinition() != null);
        }
    }

    /**
     * Update the selected objects label.
     */
    private void updateStatus() {
        // Update the object count label.
        int selectedObjectCount = table.getSelectedRowCount();
            
        StringBuilder message = new StringBuilder();

        message.append(selectedObjectCount)
                .append(" ")
                .append(Settings.getLanguage("tableview.label.of", "of"))
                .append(" ")
                .append(table.getRowCount())
                .append(" ")
                .append(Settings.getLanguage("tableview.label.selected", "selected"));
                
        selectionLabel.setText(message.toString());
        
        deleteButton.setEnabled(selectedObjectCount > 0);
    }

    /**
     * Get object ids from selection.
     * @param table Table with selections
     * @return Object ids.
     */
    private static long[] getSelectedObjectIds(JTable table) {
        // Reads the object id as a Long from model column 0 of each selected row; the same column
        // is the key that isCellEditable refuses to edit.
        int[] selectedRows = table.getSelectedRows();
        
        // Sorted and without duplicates, as needed by the binary search in restoreSelection.
        TreeSet<Long> selectedIds = new TreeSet<Long>();
        for(int i = 0; i < selectedRows.length; i++) {
            Long id = (Long) table.getModel().getValueAt(selectedRows[i], 0);
            selectedIds.add(id.longValue());
        }
        
        long[] id = new long[selectedIds.size()];
        Long[] l = selectedIds.toArray(new Long[0]);
        for(int i = 0; i < l.length; i++) {
            id[i] = l[i].longValue();
        }
        return id;
    }
    
    /**
     * Restore a saved selection.
     * @param isEditMode True if cell selections are allowed
     * @param table A table without selections
     * @param objectIds The selected object ids
     * @param viewColumn New view column to select
     */
    private static void restoreSelection(boolean isEditMode, JTable table, long[] objectIds, int viewColumn) {
        // Selects every row whose id in column 0 is in objectIds, which must be sorted ascending
        // for Arrays.binarySearch; the search is repeated once per table row.
        table.getSelectionModel().setValueIsAdjusting(true);
        
        if(table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        
        // Only the row selection is cleared; in edit mode the column selection stays, and when it
        // is empty the first column is chosen so the selected rows show selected cells.
        table.getSelectionModel().clearSelection();

        if(isEditMode) {
            if(table.getColumnCount() > 0 && table.getSelectedColumnCount() == 0) {
            // If no column is selected select the first column.
                table.setColumnSelectionInterval(0, 0);
            }
        }
        
        for (int i = 0; i < table.getRowCount(); i++) {
            Long id = (Long) table.getModel().getValueAt(i, 0);
            boolean isSelected = Arrays.binarySearch(objectIds, id) >= 0;
            if(isSelected) {
                table.getSelectionModel().addSelectionInterval(i, i);
            }
        }
        
        table.getSelectionModel().setValueIsAdjusting(false);
        
        if(isEditMode) {
            Components.scrollToFocusedCell(table);
        } else {
            // Outside edit mode the selected rows are scrolled into view using the given view
            // column, for example the column that was just sorted.
            Components.scrollToSelectedRows(table, viewColumn);
        }                
        table.requestFocus();
    }
    
    @Override
    public void beforeSort(int viewColumn) {
        // A non-null value marks a sort in progress; afterSort restores it and resets it to null.
        sortSelectedIds = getSelectedObjectIds(table);
    }

    @Override
    public void afterOneClickOnHeaderColumn(int viewColumn) {
    }
    
    @Override
    public void keyTyped(KeyEvent evnt) {
        
    }

    /**
     * Allows you to delete rows from the keyboard.
     */
    @Override
    public void keyPressed(KeyEvent evnt) {
        // Delete only works in edit mode and follows the same path as the delete button, reloading
        // only when something was deleted.
        if(evnt.getSource() == table) {
            if(!isEditMode()) {
                return;
            }
            
            if(evnt.getKeyChar() == KeyEvent.VK_DELETE) {
                boolean eventual = tableData.deleteSelectedObjects();
                
                Message.print("TableView", "Objects deleted? "+eventual);

                if(eventual) {
                    // We deleted objects, better update.
                    update();
                }
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent evnt) {
        
    }

    /**
     * When linked, pulls the map selection into the table under a busy cursor; otherwise it only
     * returns focus to the table.
     */
    @Override
    public void doLinkFromMap() {
        Message.print("TableView", "Do Link From Map");
        if(isLinkToView()) {
            try {
                CursorManager.setBusyCursor();
                selectRowsFromMap();
            } finally {
                CursorManager.clearBusyCursor();
            }
        } else {
            requestFocus();
        }
    }

    /**
     * When linked, pushes the table selection to the map under a busy cursor; otherwise it only
     * returns focus to the table.
     */
    @Override
    public void doLinkToMap() {
        Message.print("TableView", "Do Link To Map");
        if(isLinkToView()) {
            try {
                CursorManager.setBusyCursor();
                copySelectionToMap();
            } finally {
                CursorManager.clearBusyCursor();
            }
        } else {
            requestFocus();
        }
    }

    @Override
    public void packageChanged(PreferenceManager manager, String packageName) {
        // Only changes to the "uif" preference package cause a repaint.
        if(packageName != null && packageName.equals("uif")) {
            table.repaint();
        }
    }

    @Override
    public void packageAdded(PreferenceManager manager, String packageName) {
    }

    @Override
    public void packageKeyChanged(PreferenceManager manager, String packageName, String key) {
    }

    @Override
    public void packageRemoved(PreferenceManager manager, String packageName) {
    }
    
    /**
     * Is the column editable.
     * 
     * @param modelColumnIndex Model column.
     * @return True if the column is editable.
     */
    public boolean isCellEditable(int modelColumnIndex) {
        // A column is editable only in edit mode, for a stored attribute without an expression or
        // allowed values, and not for names that SystemAttributes.isNameOgObjId accepts.
        if(!isEditMode()) {
            return false;
        }
        
        if(modelColumnIndex == 0) {
            // PK.
            return false;
        }
        
        AttributeSetDefinition attributeSetDefinition = tableData.getAttributeSetDefinition();
        if(attributeSetDefinition == null) {
            return false;
        }
        
        // Model column 0 holds the object id, so attributes start at column 1. Example: column 3
        // reads attribute 2 of the set.
        AttributeDefinition attributeDefinition = attributeSetDefinition.get(modelColumnIndex - 1);
        if(attributeDefinition == null) {
            return false;
        }
        
        if(attributeDefinition.getExpression() != null) {
            return false;
        }
        
        if(attributeDefinition.getAllowedValues() != null) {
            // Attributes with allowed values are not editable in the table.
            return false;
        }
        
        if(SystemAttributes.isNameOgObjId(attributeDefinition.getName())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Cell renderer that paints table cells as edit fields while editing.
     */
    class AttributeCellRenderer extends DefaultTableCellRenderer {

        public AttributeCellRenderer() {
            super();
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            // In edit mode a new text field is made for each painted cell, so read-only cells
            // appear disabled and grey when selected.
            if(isEditMode()) {
                // Dress up the cell as an edit field.
                JTextField editField = OrbitComponents.createTextField();
                if(value != null) {
                    if(value instanceof Double) {
                        value = Numbers.doubleToStringWithRoundCheck(((Number) value).doubleValue());
                    }
                    editField.setText(value.toString());
                }
                // The view column is passed where a model column is expected; this holds because
                // edit mode keeps columns in model order.
                boolean editEnabled = isCellEditable(column);
                editField.setEnabled(editEnabled);
                
                // Selected cells are opaque: grey when read-only, a brighter selection colour for
                // the focused cell, the plain selection colour otherwise; unselected cells are
                // transparent.
                if(selected) {
                    editField.setOpaque(true);
                    if(!editEnabled) {
                        editField.setBackground(OrbitColor.GRAY_2);
                    } else if(focused) {
                        editField.setBackground(table.getSelectionBackground().brighter());
                    } else {
                        editField.setBackground(table.getSelectionBackground());
                    }
                    editField.setForeground(table.getSelectionForeground());
                } else {
                    editField.setOpaque(false);
                    editField.setBackground(table.getBackground());
                    editField.setForeground(table.getForeground());
                }
    
                return editField;
            } else {
                // Paint only the major digits of doubles.
                if(value != null && value instanceof Double) {
                    value = Numbers.doubleToStringWithRoundCheck(((Number) value).doubleValue());
                }
                
                return super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            }
        }
    }
}
