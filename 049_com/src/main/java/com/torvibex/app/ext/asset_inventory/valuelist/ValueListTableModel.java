/*
 * Holds a value list as two parallel lists of values and labels, shown with one extra empty row at
 * the bottom where new entries are typed. Each cell edit goes through setValueAt, which adds,
 * replaces or removes entries and then has the owning ValueList write the lists back to its
 * attribute. Listeners hear of changes only when fireUpdate is called.
 */
package com.torvibex.app.ext.asset_inventory.valuelist;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Table model for a value list.
 */
public class ValueListTableModel
        implements TableModel {
    private String[] columnNames;

    /**
     * Index i in names and index i in values form one row, and adding or removing a row always
     * changes both lists together.
     */
    private List<String> names = new ArrayList<String>();
    private List<Object> values = new ArrayList<Object>();

    private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
    private ValueList valueList;

    public ValueListTableModel(String[] columnNames, ValueList valueList) {
        this.valueList = valueList;
        this.columnNames = columnNames;
    }

    /**
     * Add a new row.
     *
     * @param value   New value
     * @param display Displayed value
     */
    public void addRow(Object value, String display) {
        // Values must be non-null and unique by equals; for example, with values [1, 2], addRow(2,
        // "x") is logged and ignored.
        if (values.indexOf(value) != -1 || value == null) {
            Message.printError("ValueListTableModel", "Value invalid or not unique.");
            return;
        }
        names.add(display);
        values.add(value);
    }

    public void addRow() {
        addRow("", null);
    }

    protected void fireUpdate() {
        for (int i = 0; i < listeners.size(); i++) {
            TableModelListener tml = listeners.get(i);
            // An event that carries only the source marks the whole table as changed, row count
            // included.
            tml.tableChanged(new TableModelEvent(this));
        }
    }

    public void removeRow(int idx) {
        // An index at or past the end, such as the spare input row, is ignored.
        if (idx >= names.size()) {
            return;
        }
        names.remove(idx);
        values.remove(idx);
    }


    public void clear() {
        names.clear();
        values.clear();
    }

    public String[] getNames() {
        return names.toArray(new String[0]);
    }

    public Object[] getValues() {
        return values.toArray(new Object[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class getColumnClass(int columnIndex) {
        return Object.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // An edit in the spare row appends a new entry, and the table then shows a fresh spare row
        // below it. For an existing row, with values [5, 7], setting row 1 to 5 finds 5 at index 0
        // and removes row 1, while setting row 1 to 7 finds 7 at its own index and simply stores
        // it.
        if (rowIndex >= names.size()) {
            // A new value is added (the table will automatically add a new row at the bottom)
            if (columnIndex == 0) {
                addRow(aValue, "");
            } else {
                addRow(null, aValue.toString());
            }
        } else if ((columnIndex == 0) && (values.indexOf(aValue) != -1) && (values.indexOf(aValue) != rowIndex)) {
            // Value is not unique, delete the row
            values.remove(rowIndex);
            names.remove(rowIndex);
        } else if (columnIndex == 0) {
            values.set(rowIndex, aValue);
        } else {
            names.set(rowIndex, aValue.toString());
        }
        // Every edit is pushed to the attribute at once, but the view is not refreshed here.
        valueList.updateFromTable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount() {
        if (names == null) {
            return 0;
        }
        // The count is one more than the number of entries, to make room for the empty input row.
        return names.size() + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object ret = null;
        if (rowIndex >= names.size()) {
            // The spare row shows empty cells in both columns.
            return ret;
        }
        if (columnIndex == 0) {
            ret = values.get(rowIndex);
        } else {
            ret = names.get(rowIndex);
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
    }

}
