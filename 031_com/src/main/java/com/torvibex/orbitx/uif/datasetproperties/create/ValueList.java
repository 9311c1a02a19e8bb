/*
 * Holds the allowed values of one attribute in a two-column table of value and label. updateTable
 * fills the table from the attribute's value list, and the Add and Remove buttons edit its rows.
 * On OK, actionPerformed ends any open cell edit and parses each value text by the attribute's
 * type, skipping nulls and repeated values. It then stores the new list on the attribute and hands
 * the attribute to AttributeEditor2.updateAttribute. The attribute is kept in a field between
 * updateTable and OK, and OK is only enabled after updateTable received a non-null attribute.
 */
package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the list of values allowed for an attribute: a value and an optional label a row. OK
 * hands the list to the attribute editor.
 */
final class ValueList implements ActionListener {

    private final AttributeEditor2 editor;
    private final DefaultTableModel model;
    private final JTable table;
    private final JButton addButton;
    private final JButton removeButton;
    private final JButton okButton;
    private final JPanel panel;
    /**
     * The attribute whose values are shown; when it is null, updateTable disables all three
     * buttons, so OK can't reach it.
     */
    private AttributeDefinition definition;

    /**
     * @param editor the attribute editor the list is handed to
     */
    ValueList(AttributeEditor2 editor) {
        this.editor = editor;
        model = new DefaultTableModel(new Object[] {
            Settings.getLanguage("uif.createwizard.valuelist.value", "Value"),
            Settings.getLanguage("uif.createwizard.valuelist.label", "Label") }, 0);
        table = OrbitComponents.createTable();
        table.setModel(model);
        // Makes a cell being edited commit when the table loses focus, so a typed value is kept
        // when the user clicks elsewhere.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        addButton = OrbitComponents.createButton(Settings.getLanguage("uif.createwizard.valuelist.add", "Add"));
        addButton.addActionListener(this);
        removeButton = OrbitComponents.createButton(Settings.getLanguage("uif.createwizard.valuelist.remove", "Remove"));
        removeButton.addActionListener(this);
        okButton = OrbitComponents.createButton(Settings.getLanguage("uif.createwizard.valuelist.ok", "OK"));
        okButton.addActionListener(this);

        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(okButton);
        panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
    }

    /** Get the component of the list. */
    JComponent getComponent() {
        return panel;
    }

    /**
     * Edit the allowed values of an attribute (its type decides how values are read); null
     * clears the list.
     */
    void updateTable(AttributeDefinition definition) {
        this.definition = definition;
        // Drops the rows of the previous attribute before the new ones are added.
        model.setRowCount(0);
        AttributeValueList values = (definition == null) ? null : definition.getAllowedValues();
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                String label = values.getLabel(i);
                // A null value shows as an empty cell, and a label equal to the value's text shows
                // as empty; e.g. value 3 with label "3" gives the row 3 and "".
                model.addRow(new Object[] { value == null ? "" : value.toString(),
                    (label == null || label.equals(String.valueOf(value))) ? "" : label });
            }
        }
        boolean editable = definition != null;
        addButton.setEnabled(editable);
        removeButton.setEnabled(editable);
        okButton.setEnabled(editable);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == addButton) {
            model.addRow(new Object[] { "", "" });
        } else if (e.getSource() == removeButton) {
            int row = table.getSelectedRow();
            if (row >= 0) {
                model.removeRow(row);
            }
        } else if (e.getSource() == okButton) {
            // Commits a cell still in edit; otherwise its typed text is not yet in the model and
            // the loop below would read the old content.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            AttributeValueList values = new AttributeValueList();
            for (int row = 0; row < model.getRowCount(); row++) {
                String text = String.valueOf(model.getValueAt(row, 0));
                // Labels are trimmed, so a label of only spaces is stored as no label (null)
                // below.
                String label = String.valueOf(model.getValueAt(row, 1)).trim();
                Object value;
                try {
                    value = AttributeTypes.valueFromString(definition.getType(), text);
                } catch (RuntimeException ex) {
                    MessageDialog.showWarningDialog(panel, Settings.getLanguage("uif.createwizard.valuelist.invalid",
                            "Invalid value") + " '" + text + "'", Settings.getLanguage(
                            "uif.createwizard.makeattributelist.editor.dialog.warning.title", "Warning"));
                    return;
                }
                // Rows that parse to null are dropped, and a value the list already contains keeps
                // the label of its first row; e.g. rows 5/"low" and 5/"five" give one value 5
                // labelled "low".
                if (value != null && !values.contains(value)) {
                    values.add(value, label.length() == 0 ? null : label);
                }
            }
            definition.setAllowedValues(values);
            // Passes the changed attribute back to the editor so it can take the new allowed
            // values.
            editor.updateAttribute(definition);
        }
    }

}
