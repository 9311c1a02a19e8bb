package com.torvibex.orbitx.uif.objectinspector;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the coordinate view of the object viewer. Only its last column, which holds the
 * focus button of a row, is editable, and only while the viewer shows the view the model is
 * made for.
 */
final class ViewerTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    private final ObjectViewer viewer;
    private final int editableView;

    /**
     * @param viewer the viewer showing the table
     * @param editableView the view of the viewer in which the button column is editable
     * @param columnNames the column names
     */
    ViewerTableModel(ObjectViewer viewer, int editableView, String[] columnNames) {
        super(columnNames, 0);
        this.viewer = viewer;
        this.editableView = editableView;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == getColumnCount() - 1 && viewer.getView() == editableView;
    }
}
