/*
 * Renders cells of a results JTable and builds a fresh component on every call. Column 3 becomes a
 * centered label whose icon is chosen from the cell text; every other column becomes a centered
 * text field showing value.toString(). For those columns the ExecutePanel supplies, by row, the
 * classification that sets color and tooltip in column 0 and the maximum-reached flag that
 * italicizes the text. Selection styling comes from the table's selected rows, not the isSelected
 * argument.
 */
package com.torvibex.app.ext.clash_detection.model;

import com.torvibex.app.ext.clash_detection.control.ClashDetectionPreferencesPanel;
import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.control.ExecutePanel;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public final class ResultsCellRenderer implements TableCellRenderer {

    /**
     * Row data source queried on each render; must not be null for any non-status column.
     */
    private ExecutePanel executePanel;

    public ResultsCellRenderer(ExecutePanel executePanel) {
        this.executePanel = executePanel;
    }

    /**
     * Is the specified row currently selected ?
     *
     * @param table JTable
     * @param row int
     * @return boolean
     */
    private static boolean isRowSelected(JTable table, int row) {
        // Linear scan of the table's selected rows; returns false when none are selected.
        boolean selected = false;
        int[] selectedRows = table.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++) {
            int selectedRow = selectedRows[i];
            if (selectedRow == row) {
                selected = true;
                break;
            }
        }

        return selected;
    }

    /**
     * Returns the component used for drawing the cell.
     *
     * @param table
     * @param value
     * @param isSelected
     * @param hasFocus
     * @param row
     * @param column
     * @return Component
     */
    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JComponent c;
        Image i;

        // Status column: only the exact, case-sensitive texts "ok" and "follow up" get an icon,
        // and the label's text is never set, so any other value renders as an empty label.
        if (column == 3) {
            JLabel statusLabel = OrbitComponents.createLabel();
            // A null cell value throws NullPointerException here, as does the same call in the
            // text-field branch.
            String labelValue = value.toString();

            if (labelValue.equals("ok")) {
                i = ControlPanel.getImageOk();
                statusLabel.setIcon(new ImageIcon(i));
            } else if (labelValue.equals("follow up")) {
                i = ControlPanel.getImageFollowUp();
                statusLabel.setIcon(new ImageIcon(i));
            }
            statusLabel.setHorizontalAlignment(JTextField.CENTER);

            // Selected rows get an opaque label so the selection colors paint; unselected rows
            // stay transparent over the table background.
            if (isRowSelected(table, row)) {
                statusLabel.setOpaque(true);
                statusLabel.setBackground(table.getSelectionBackground());
                statusLabel.setForeground(table.getSelectionForeground());
            } else {
                statusLabel.setOpaque(false);
                statusLabel.setBackground(table.getBackground());
                statusLabel.setForeground(table.getForeground());
            }
            c = statusLabel;
        } else {
            // Non-status columns start with the preferences default color; only column 0 can
            // override it, and only when a non-null Classification is returned for the row.
            Color foreground = ClashDetectionPreferencesPanel.DEFAULT_COLOR;
            String toolTip = null;
            if (column == 0) {
                Classification classification = executePanel.getClassification(row);
                if (classification != null) {
                    foreground = classification.getColor();
                    String classificationName = classification.getName();
                    // Both tooltips append " : " and the classification name to a language text,
                    // differing only in which text is chosen by isFound().
                    if (!classification.isFound()) {
                        toolTip = Settings.getLanguage("clash_detection.panel.classification.not_found", "Classification is no longer found")
                                + " : " + classificationName;
                    } else {
                        toolTip = Settings.getLanguage("clash_detection.panel.classification.found", "Classification")
                                + " : " + classificationName;
                    }

                }
            }

            JTextField textField = OrbitComponents.createTextField();
            textField.setHorizontalAlignment(JTextField.CENTER);
            textField.setText(value.toString());

            // Both branches use the computed foreground, unlike the status label, so the
            // classification color survives selection.
            if (isRowSelected(table, row)) {
                textField.setOpaque(true);
                textField.setBackground(table.getSelectionBackground());
                textField.setForeground(foreground);
            } else {
                textField.setOpaque(false);
                textField.setBackground(table.getBackground());
                textField.setForeground(foreground);
            }

            // If the maximum has been reached for this row, show the text in italic
            if (executePanel.isMaximumReached(row)) {
                Font f = textField.getFont();
                f = f.deriveFont(Font.ITALIC);
                textField.setFont(f);
            }

            // A null tooltip, as in every column but column 0 or column 0 without a
            // classification, shows no tooltip.
            textField.setToolTipText(toolTip);

            c = textField;
        }

        return c;
    }
}
