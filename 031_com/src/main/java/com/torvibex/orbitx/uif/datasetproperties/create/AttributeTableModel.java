/*
 * Adapts a list of TableAttribute rows to a read-only Swing table. The column count and titles
 * come from an AttributeModel, and each cell asks its row's TableAttribute for the value at that
 * column index. Replacing the rows fires a data-changed event so the table redraws.
 */
package com.torvibex.orbitx.uif.datasetproperties.create;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The table model of the attribute editor: one row a {@link TableAttribute}.
 */
final class AttributeTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final AttributeModel columns = new AttributeModel();
    private List<TableAttribute> rows = new ArrayList<TableAttribute>();

    /** Show other rows. */
    void setTableAttributeList(List<TableAttribute> rows) {
        // The caller's list is copied, so later changes to it do not reach the table until it is
        // set again.
        this.rows = new ArrayList<TableAttribute>(rows);
        fireTableDataChanged();
    }

    /** Get the rows at some indices; indices outside the table are left out. */
    TableAttribute[] getSelectedTableAttributes(int[] selected) {
        ArrayList<TableAttribute> result = new ArrayList<TableAttribute>();
        for (int row : selected) {
            // Indices outside the rows are skipped rather than thrown; for example, {0, 5} on
            // three rows yields only row 0.
            if (row >= 0 && row < rows.size()) {
                result.add(rows.get(row));
            }
        }
        return result.toArray(new TableAttribute[0]);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return columns.getTitle(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row).getValue(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only, so JTable never starts an editor or calls setValueAt.
        return false;
    }

}
