/*
 * Shows the inspector's object list as a table of data set, model name and object id, and keeps
 * the table's row selection matched with the controller's selection in both directions. The
 * controller calls changedList and changedSelection, which reload or reselect rows while updating
 * is set. That way valueChanged drops the selection events they cause instead of sending them back
 * to the controller. A selection made by the user reaches valueChanged, which maps the selected
 * rows back to their objects and passes them to the controller's setSelection.
 */
package com.torvibex.orbitx.uif.objectinspector.objectlistview;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table of the objects of the inspector's list, one row an object (data set, model, id).
 * Selecting rows selects their objects in the controller.
 */
public final class ObjectListTableView implements ObjectController.Listener, ListSelectionListener {

    private final ObjectController controller;
    private final ListModel model = new ListModel();
    private final JTable table;
    private final JComponent component;
    /** True while the table is changed by the controller, so its events are not sent back. */
    private boolean updating;

    /**
     * @param controller the controller of the inspector
     */
    public ObjectListTableView(ObjectController controller) {
        this.controller = controller;
        table = OrbitComponents.createTable();
        table.setModel(model);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getSelectionModel().addListSelectionListener(this);
        component = OrbitComponents.createScrollPane(table);
        controller.addListener(this);
        // Fills the rows at once, since the listener only hears of changes made after it was
        // added.
        changedList(controller);
    }

    /**
     * @return the component of the view
     */
    public JComponent getComponent() {
        return component;
    }

    /**
     * Reloads the rows from the list.
     */
    @Override
    public void changedList(ObjectController source) {
        ObjectList list = controller.getInspector().getObjectList();
        updating = true;
        try {
            // The new array must be in place before fireTableDataChanged, because the table reads
            // the rows during that call. The data change also clears the selection, so selectRows
            // runs afterwards to restore it.
            model.rows = list.list();
            model.fireTableDataChanged();
            selectRows();
        } finally {
            // Resetting in finally matters: if the flag stayed true after an exception, every
            // later user selection would be ignored.
            updating = false;
        }
    }

    /**
     * Selects the rows of the selected objects.
     */
    @Override
    public void changedSelection(ObjectController source) {
        updating = true;
        try {
            selectRows();
        } finally {
            updating = false;
        }
    }

    /* Selects the rows of the selected objects. */
    private void selectRows() {
        ObjectWrapper[] selection = controller.getAllObjects();
        table.clearSelection();
        for (int r = 0; r < model.rows.length; r++) {
            for (int s = 0; s < selection.length; s++) {
                // Each row is compared with every selected object through same. The break stops at
                // the first match, so a row is selected at most once even if the selection holds
                // duplicates.
                if (model.rows[r].same(selection[s])) {
                    // The model index is turned into a view index, so the right row is selected
                    // when the table's order differs from the model's.
                    int row = table.convertRowIndexToView(r);
                    table.addRowSelectionInterval(row, row);
                    break;
                }
            }
        }
    }

    /**
     * Selects the objects of the selected rows.
     */
    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Skipped while the selection is still changing, such as during a drag, so only the final
        // selection goes to the controller.
        if (updating || event.getValueIsAdjusting()) {
            return;
        }
        int[] rows = table.getSelectedRows();
        ArrayList<ObjectWrapper> selected = new ArrayList<ObjectWrapper>();
        for (int i = 0; i < rows.length; i++) {
            // Each view index is mapped back to the model index before the object is looked up.
            // With no rows selected, an empty array is sent, which clears the controller's
            // selection.
            selected.add(model.rows[table.convertRowIndexToModel(rows[i])]);
        }
        controller.setSelection(selected.toArray(new ObjectWrapper[0]));
    }

    /**
     * The rows of the table: the objects of the list.
     */
    private static final class ListModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * The column titles are read once, when the class is loaded.
         */
        private static final String[] COLUMNS = {
                Settings.getLanguage("objectinspector.table.dataset", "Dataset"),
                Settings.getLanguage("objectinspector.table.model", "Model"),
                Settings.getLanguage("objectinspector.table.id", "Id") };
        private ObjectWrapper[] rows = new ObjectWrapper[0];

        @Override
        public int getRowCount() {
            return rows.length;
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            ObjectWrapper wrapper = rows[row];
            if (column == 0) {
                return wrapper.getDataSetName();
            }
            if (column == 1) {
                ModelDefinition definition = wrapper.getModelDefinition();
                // Shows the model's user name when it has one, else its name.
                return (definition.getUserName() != null) ? definition.getUserName() : definition.getName();
            }
            // Any column other than 0 and 1 shows the object id.
            return Long.valueOf(wrapper.getObjectId());
        }
    }
}
