package com.torvibex.app.ext.clearance_checker.tab;

import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the cells of the projects tab: "true"/"false" as a check mark or a dash, other text
 * centred, and the row of the opened project in bold.
 */
public final class ClearanceCheckerCellRenderer implements TableCellRenderer {

    private final ClearanceCheckerTab tab;
    private final SortedTableModel sortedModel;

    /**
     * @param tab The tab of the table.
     * @param sortedModel The sorted model the table shows.
     */
    public ClearanceCheckerCellRenderer(ClearanceCheckerTab tab, SortedTableModel sortedModel) {
        this.tab = tab;
        this.sortedModel = sortedModel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String text = value == null ? "" : value.toString();
        if ("true".equals(text)) text = "\u2713";
        else if ("false".equals(text)) text = "-";
        JLabel label = OrbitComponents.createLabel();
        label.setText(text);
        label.setHorizontalAlignment(column < 2 ? JLabel.LEFT : JLabel.CENTER);
        label.setOpaque(isSelected);
        label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        /* The project column names the project; its row is bold when it is the one opened. */
        Object projectName = sortedModel.getValueAt(row, 0);
        if (projectName != null && tab.isProjectOpened(projectName.toString())) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        return label;
    }
}
