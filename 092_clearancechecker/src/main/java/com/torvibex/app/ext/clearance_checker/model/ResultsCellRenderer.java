package com.torvibex.app.ext.clearance_checker.model;

import com.torvibex.app.ext.clearance_checker.control.ControlPanel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the cells of the results table centred; the rows selected take the selection colours,
 * and the whole table is greyed while an analysis runs.
 */
public final class ResultsCellRenderer implements TableCellRenderer {

    private final ControlPanel controlPanel;

    /** @param controlPanel The control panel of the table. */
    public ResultsCellRenderer(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = OrbitComponents.createLabel();
        label.setText(value == null ? "" : value.toString());
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setOpaque(isSelected);
        label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        label.setEnabled(table.isEnabled() && !controlPanel.busyAnalyze());
        return label;
    }
}
