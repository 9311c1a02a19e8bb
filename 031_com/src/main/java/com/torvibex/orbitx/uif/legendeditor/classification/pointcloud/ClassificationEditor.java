package com.torvibex.orbitx.uif.legendeditor.classification.pointcloud;

import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Classification cell editor.
 */
final class ClassificationEditor extends DefaultCellEditor {

    /**
     * Receives the edited label through updateTable when editing stops.
     */
    private ClassificationPanel panel;

    /**
     * Remembers the edited row, because getCellEditorValue receives no row argument.
     */
    private int row;

    /**
     * Constructor
     *
     * @param panel classification panel parent.
     */
    ClassificationEditor(final ClassificationPanel panel) {
        // This initial field is replaced each time editing starts.
        super(OrbitComponents.createTextField(""));
        this.panel = panel;
    }

    /**
     * Get the editor component.
     *
     * @param table      table that contains the cell
     * @param value      value of the cell
     * @param isSelected cell selection status
     * @param row        row of the cell
     * @param column     column of the cell
     * @return Editor component.
     */
    public final Component getTableCellEditorComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final int row,
                                                       final int column) {
        // Keep the line of the cell
        this.row = row;
        // Create the editor component
        editorComponent = OrbitComponents.createTextField("" + value);
        // The orange border marks the cell being edited.
        editorComponent.setBorder(BorderFactory.createLineBorder(Color.orange));
        return editorComponent;
    }

    /**
     * Get the new cell value. This method is called when the edition
     * is stopped.
     *
     * @return New cell value.
     */
    public final Object getCellEditorValue() {
        // Get the modified value
        String newValue = ((JTextField) editorComponent).getText();
        // Update the classification label
        panel.updateTable(row, newValue);
        // Each call also writes the label through the panel, which rebuilds the table model. Any
        // call to this method therefore has that side effect.
        return newValue;
    }
}
