package com.torvibex.app.ext.cc_insight.model;

import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the cells of the detectors table: the selected row in the selection colours, and the
 * detectors CC Insight does not support greyed.
 */
public final class DetectorsCellRenderer implements TableCellRenderer {

    private final SortedTableModel sortedTableModel;
    private final DetectorsTableModel detectorsTableModel;

    /**
     * @param sortedTableModel    the sorted model the table shows
     * @param detectorsTableModel the model of the detectors under it
     */
    public DetectorsCellRenderer(SortedTableModel sortedTableModel, DetectorsTableModel detectorsTableModel) {
        this.sortedTableModel = sortedTableModel;
        this.detectorsTableModel = detectorsTableModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        /* The row of the detectors model under the sorted view row. */
        int modelRow = sortedTableModel.getUnsortedRowIndex(row);
        DetectorData data = detectorsTableModel.getRecord(modelRow);

        JLabel label = OrbitComponents.createLabel(value == null ? "" : value.toString());
        label.setOpaque(isSelected);
        if (isSelected) {
            label.setBackground(table.getSelectionBackground());
            label.setForeground(table.getSelectionForeground());
        } else {
            label.setBackground(table.getBackground());
            label.setForeground(data != null && !data.isSupported() ? Color.GRAY : table.getForeground());
        }
        return label;
    }
}
