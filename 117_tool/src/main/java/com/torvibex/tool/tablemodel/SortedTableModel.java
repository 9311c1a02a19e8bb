package com.torvibex.tool.tablemodel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Table model that shows the rows of an underlying model in sorted order. A click on a column
 * header of the attached table sorts on that column; a second click on the same column reverses
 * the order. View rows map to model rows with {@link #getUnsortedRowIndex(int)} and back with
 * {@link #getSortedRowIndex(int)}.
 */
public class SortedTableModel extends AbstractTableModel {
    /**
     * Listener notified around sorts started from the table header.
     */
    public interface SortListener {
        /**
         * Called before the rows are reordered.
         * @param column the clicked view column
         */
        void beforeSort(int column);

        /**
         * Called after the rows are reordered.
         * @param column the clicked view column
         */
        void afterSort(int column);

        /**
         * Called after each click on a header column, once the sort is done.
         * @param column the clicked view column
         */
        void afterOneClickOnHeaderColumn(int column);
    }

    private final TableModel model;
    private final ArrayList<SortListener> listeners;
    /** viewToModel[viewRow] = model row. */
    private int[] viewToModel;
    /** modelToView[modelRow] = view row. */
    private int[] modelToView;
    /** Model column sorted on, or -1 while unsorted. */
    private int sortColumn;
    private boolean ascending;
    private boolean editable;
    private boolean forceEditable;
    private JTable table;

    /**
     * Creates a sorted view of a model; rows keep their model order until a column is sorted.
     * @param model the underlying model
     */
    public SortedTableModel(TableModel model) {
        this.model = model;
        listeners = new ArrayList<SortListener>();
        sortColumn = -1;
        ascending = true;
        editable = false;
        forceEditable = false;
        table = null;
        // Changes of the underlying model rebuild the row order and are passed on.
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    fireTableStructureChanged();
                } else {
                    fireTableDataChanged();
                }
            }
        });
        reindex();
    }

    /**
     * Returns the model whose rows this model sorts.
     * @return the underlying model
     */
    public final TableModel getUnderlyingTableModel() {
        return model;
    }

    /**
     * Attaches the table that shows this model: the table gets this model and its header sorts on
     * click.
     * @param table the table
     */
    public final void setTable(JTable table) {
        this.table = table;
        if (table.getModel() != this) {
            table.setModel(this);
        }
        JTableHeader header = table.getTableHeader();
        if (header != null) {
            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    headerClicked(e);
                }
            });
        }
    }

    /**
     * Sets whether cells are editable. With force false the underlying model decides (the
     * default); with force true every cell answers editable.
     * @param editable editability used when forced
     * @param force true to override the underlying model
     */
    public final void setEditable(boolean editable, boolean force) {
        this.editable = editable;
        this.forceEditable = force;
    }

    /**
     * Adds a sort listener.
     * @param listener the listener
     */
    public final void addSortListener(SortListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Converts a view row to the row of the underlying model.
     * @param sortedRow the view row
     * @return the model row; an index outside the table is returned unchanged
     */
    public final int getUnsortedRowIndex(int sortedRow) {
        checkIndex();
        if (sortedRow < 0 || sortedRow >= viewToModel.length) {
            return sortedRow;
        }
        return viewToModel[sortedRow];
    }

    /**
     * Converts a row of the underlying model to its view row.
     * @param unsortedRow the model row
     * @return the view row; an index outside the table is returned unchanged
     */
    public final int getSortedRowIndex(int unsortedRow) {
        checkIndex();
        if (unsortedRow < 0 || unsortedRow >= modelToView.length) {
            return unsortedRow;
        }
        return modelToView[unsortedRow];
    }

    /**
     * Rebuilds the row order with the current sort column, then notifies the table.
     */
    @Override
    public void fireTableDataChanged() {
        reindex();
        super.fireTableDataChanged();
    }

    /**
     * Rebuilds the row order with the current sort column, then notifies the table of new columns.
     */
    @Override
    public void fireTableStructureChanged() {
        if (sortColumn >= model.getColumnCount()) {
            sortColumn = -1;
        }
        reindex();
        super.fireTableStructureChanged();
    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(getUnsortedRowIndex(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, getUnsortedRowIndex(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (forceEditable) {
            return editable;
        }
        return model.isCellEditable(getUnsortedRowIndex(row), column);
    }

    /* Header click: sort on the clicked column, reversing on a repeated click. */
    private void headerClicked(MouseEvent e) {
        if (table == null || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        int viewColumn = table.columnAtPoint(e.getPoint());
        if (viewColumn < 0) {
            return;
        }
        int column = table.convertColumnIndexToModel(viewColumn);
        SortListener[] list = listeners.toArray(new SortListener[0]);
        for (SortListener l : list) {
            l.beforeSort(viewColumn);
        }
        ascending = (column == sortColumn) ? !ascending : true;
        sortColumn = column;
        reindex();
        super.fireTableDataChanged();
        for (SortListener l : list) {
            l.afterSort(viewColumn);
        }
        for (SortListener l : list) {
            l.afterOneClickOnHeaderColumn(viewColumn);
        }
    }

    /* Rebuild the index when the model row count changed without notice. */
    private void checkIndex() {
        if (viewToModel.length != model.getRowCount()) {
            reindex();
        }
    }

    /* Sort model rows on the sort column; ties keep model order. */
    private void reindex() {
        int count = model.getRowCount();
        Integer[] rows = new Integer[count];
        for (int i = 0; i < count; i++) {
            rows[i] = i;
        }
        if (sortColumn >= 0 && sortColumn < model.getColumnCount()) {
            final int column = sortColumn;
            final int sign = ascending ? 1 : -1;
            Arrays.sort(rows, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    return sign * compareValues(model.getValueAt(a, column), model.getValueAt(b, column));
                }
            });
        }
        viewToModel = new int[count];
        modelToView = new int[count];
        for (int i = 0; i < count; i++) {
            viewToModel[i] = rows[i];
            modelToView[rows[i]] = i;
        }
    }

    /* Nulls first, numbers by value, same-class comparables natively, the rest by text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            if (a instanceof String) {
                return ((String) a).compareToIgnoreCase((String) b);
            }
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }
}
