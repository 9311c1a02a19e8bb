package com.torvibex.app.ext.search.query;

import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeSetHolder;
import com.torvibex.tool.identifier.LongIdentifierSet;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * The QueryTableModel class is used to format the object records that result
 * from a query so they can be displayed in a table. It is managed
 * back-to-back with the QueryContext class.
 */
public final class QueryTableModel extends AbstractTableModel {

    private QueryContext context;
    private AttributeSetHolder[] records;

    /**
     * Default constructor. A QueryTableModel is always associated with a
     * context.
     */
    public QueryTableModel(QueryContext context) {
        this.context = context;
        // Empty rather than null, so the row count is 0 before any records are set.
        records = new AttributeSetHolder[]{};
    }

    /**
     * Gets the context.
     */
    public final QueryContext getContext() {
        return context;
    }

    /**
     * Implements method of super-class.
     */
    public final int getColumnCount() {
        // Columns mirror the context's attribute set, one column per attribute position.
        return context.getAttributeSet().size();
    }

    /**
     * Implements method of super-class.
     */
    public final String getColumnName(int columnIndex) {
        return context.getAttributeSet().get(columnIndex).getUserName();
    }

    /**
     * Implements method of super-class.
     */
    public final Class getColumnClass(int columnIndex) {
        return context.getTableDisplayClass(columnIndex);
    }

    /**
     * Implements method of super-class.
     */
    public final int getRowCount() {
        return records.length;
    }

    /**
     * Implements method of super-class.
     */
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Implements method of super-class.
     */
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // Out-of-range rows yield null instead of throwing.
        if (rowIndex >= 0 && rowIndex < records.length) {
            AttributeSet attributeSet = records[rowIndex].getAttributeSet();
            return context.getTableDisplayValue(attributeSet, columnIndex);
        } else {
            return null;
        }
    }

    /**
     * Implements method of super-class.
     */
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        //Nothing to do (data is not editable).
    }

    /**
     * Gets the records that are used as cell data by this model.
     */
    public final AttributeSetHolder[] getRecords() {
        // Returns the internal array itself, not a copy.
        return records;
    }

    /**
     * Sets the records that are used as cell data by this model.
     */
    public final void setRecords(AttributeSetHolder[] records) {
        // Null is stored as an empty array. The change event makes attached tables reload.
        this.records = (records != null ? records : new AttributeSetHolder[]{});
        this.fireTableDataChanged();
    }

    /**
     * Removes the rows that are specified by a list of indices.
     */
    public final void removeRows(int[] rows) {
        // Keeps every record whose index is not listed. Unknown or duplicate indices are ignored
        // and order does not matter. For example, 4 records with rows {3, 1} keep records 0 and 2.
        ArrayList w = new ArrayList(this.records.length);
        for (int i = 0; i < this.records.length; i++) {
            boolean remove = false;
            for (int k = 0; k < rows.length; k++) {
                if (rows[k] == i) {
                    remove = true;
                    break;
                }
            }
            if (!remove) {
                w.add(this.records[i]);
            }
        }
        this.setRecords((AttributeSetHolder[]) w.toArray(new AttributeSetHolder[0]));
    }

    /**
     * Gets the object id of the data at a specified row index.
     */
    public final long getObjectId(int rowIndex) {
        // Unchecked index: an out-of-range row throws ArrayIndexOutOfBoundsException.
        return this.records[rowIndex].getObjectId();
    }

    /**
     * Gets the ids of the objects on a specified list of rows.
     */
    public final long[] getObjectIds(int[] rows) {
        // Every row index must be valid, as in getObjectId.
        LongIdentifierSet set = new LongIdentifierSet(rows.length);
        for (int i = 0; i < rows.length; i++) {
            set.add(this.records[rows[i]].getObjectId());
        }
        return set.list();
    }
}
