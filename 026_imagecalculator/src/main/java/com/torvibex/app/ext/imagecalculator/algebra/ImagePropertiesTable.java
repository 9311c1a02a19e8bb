/*
 * Table model listing the images a Formula references, one row per image name, which also owns the
 * read-only table and scroll pane that show it. ImageCalculator hands it each new Formula and
 * calls update after each revalidation, so the rows follow the current image list.
 */
package com.torvibex.app.ext.imagecalculator.algebra;

import com.torvibex.tool.Components;
import com.torvibex.tool.ui.OrbitComponents;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ImagePropertiesTable extends DefaultTableModel {
    private JScrollPane scrollPane;
    private JTable table;
    private Formula formula;

    public ImagePropertiesTable() {
        this.table = OrbitComponents.createTable(this);
        this.scrollPane = OrbitComponents.createScrollPane(this.table);
        Components.setPreferredWidth(this.scrollPane, 250);
        Components.setPreferredHeight(this.scrollPane, 100);
    }

    public JComponent getComponent() {
        return this.scrollPane;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
        this.fireTableDataChanged();
    }

    public void update() {
        this.fireTableDataChanged();
    }

    public int getRowCount() {
        // With no formula there are no rows; otherwise the count is read from the formula's image
        // list on every query.
        return this.formula == null ? 0 : this.formula.getImageNames().size();
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int col) {
        return col == 0 ? "Image" : (col == 1 ? "If NaN then.." : "");
    }

    public Object getValueAt(int row, int col) {
        // Only column 0 carries data, so the second column shows empty cells.
        return this.formula != null && col == 0 ? this.formula.getImageNames().get(row) : null;
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }
}
