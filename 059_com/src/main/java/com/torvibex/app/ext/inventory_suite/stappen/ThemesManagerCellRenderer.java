package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.tool.tablemodel.SortedTableModel;
import java.awt.Component;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the themes manager table: the "available" column (0) as a check box ticked for
 * "1", the object count right-aligned, other cells as text.
 */
public class ThemesManagerCellRenderer extends DefaultTableCellRenderer {

    private final SortedTableModel model;
    private final JCheckBox checkBox = new JCheckBox();

    /**
     * @param model the sorted model the table shows
     */
    public ThemesManagerCellRenderer(SortedTableModel model) {
        this.model = model;
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        checkBox.setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        if (column == 0) {
            /* Available flag as check box. */
            checkBox.setSelected("1".equals(model.getValueAt(row, column)));
            checkBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            return checkBox;
        }
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT);
        return c;
    }
}
