/*
 * Renders each cell of the ground control point table as a newly created text field. It looks up
 * the matching ControlPoint in the panel's point list by row, uses italic text for points without
 * a trajectory point and sets a quality tooltip. Selection colours come from the table's currently
 * selected rows.
 */
package com.torvibex.app.ext.trajectory.gcp.model;

import com.torvibex.app.ext.trajectory.gcp.components.GroundControlPoints;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Display component for ground control point table
 */
public final class PointTableCellRenderer implements TableCellRenderer {

    private GroundControlPoints groundControlPoints;

    /**
     * Constructor
     * @param groundControlPoints Gcp Panel
     */
    public PointTableCellRenderer(
            GroundControlPoints groundControlPoints) {
        this.groundControlPoints = groundControlPoints;
    }

    /**
     * Return the component decorated for the table
     * @return Component
     */
    @Override public final Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        JTextField jTextField = OrbitComponents.createTextField();
        jTextField.setHorizontalAlignment(SwingConstants.LEFT);
        // value must not be null, since toString is called on it.
        jTextField.setText(value.toString());

        // The view row is used directly as an index into getPointList, so the table's row order
        // must match that list.
        ControlPoint controlPoint = groundControlPoints.getPointList()
                .get(row);
        if (!controlPoint.hasTrajectoryPoint()) {
            jTextField.setFont(jTextField.getFont().deriveFont(Font.ITALIC));
        }

        jTextField.setToolTipText("Quality : " + controlPoint
                .getQualityLabel());
        boolean isSelect = false;
        // Selection is read from table.getSelectedRows rather than from the isSelected argument.
        for (int select : table.getSelectedRows()) {
            if (select == row) {
                isSelect = true;
            }
        }
        if (isSelect) {
            jTextField.setOpaque(true);
            jTextField.setBackground(table.getSelectionBackground());
            jTextField.setForeground(table.getSelectionForeground());
        } else {
            // Unselected cells are left non-opaque.
            jTextField.setOpaque(false);
            jTextField.setBackground(table.getBackground());
            jTextField.setForeground(table.getForeground());
        }

        return jTextField;
    }
}
