package com.torvibex.app.ext.template_extraction.model;

import com.torvibex.app.ext.template_extraction.control.ControlPanel;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the cells of the results table of a template extraction: the number of a result
 * centred, its match score right aligned. A result without a score ("/") is shown in the dimmed
 * color of the panel; selected results are shown in its highlight color while the panel
 * highlights the selection.
 */
public final class ResultsCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private final ControlPanel controlPanel;

    /**
     * @param controlPanel the panel whose colors and selection mode are used
     */
    public ResultsCellRenderer(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                                   int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        label.setHorizontalAlignment((table.convertColumnIndexToModel(column) == 0) ? SwingConstants.CENTER : SwingConstants.RIGHT);
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        /* No score: dimmed; a selected row in the highlight color. */
        if ("/".equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), 1))) {
            label.setForeground(controlPanel.getDimmedColor());
        } else if (!isSelected) {
            label.setForeground(table.getForeground());
        }
        if (isSelected && controlPanel.highlightSelection()) {
            label.setBackground(controlPanel.getHighlightColor());
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        return label;
    }
}
