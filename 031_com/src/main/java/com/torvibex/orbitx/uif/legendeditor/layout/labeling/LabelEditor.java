package com.torvibex.orbitx.uif.legendeditor.layout.labeling;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.render.style.LabelSeparators;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Editor of the Attribute and Separator columns of the label table
 */

final class LabelEditor extends DefaultCellEditor implements ItemListener {

    /** The panel who contain this editor */
    private LabelingPanel panel;

    /** The current column index */
    private int column;

    /** The current row index */
    private int row;

    /**
     * Creation of a new CellEditor
     * @param panel The panel who contain this editor
     */
    LabelEditor(LabelingPanel panel) {
        // This combo only serves the constructor. Each edit builds its own combo.
        super(OrbitComponents.createComboBox());
        this.panel = panel;
    }

    /**
    * Get the index of the attribute in the JComboBox from the unique name of the attribute
    *
    * @param box The Combo Box
    * @param attributeName The text to find
    * @return the index of the attribute
    */
    private static int findAttributeIndex(JComboBox box, String attributeName) {
        if (attributeName != null) {
            DefaultComboBoxModel comboModel = (DefaultComboBoxModel) (box.getModel());
            for (int j = 0; j < comboModel.getSize(); j++) {
                ItemHolder ih = (ItemHolder) comboModel.getElementAt(j);
                // Entries holding no definition are skipped.
                AttributeDefinition ad = (AttributeDefinition) ih.getObject();
                if (ad != null && attributeName.equals(ad.getName())) {
                    return j;
                }
            }
        }
        // Falls back to the first entry when the name is null or not found.
        return 0;
    }

    /**
     * Get the index of the separator in the JComboBox
     *
     * @param box The Combo Box
     * @param separator The text to find
     * @return the index of the separator
     */
    private static int findSeparatorIndex(JComboBox box, String separator) {
        if (separator != null) {
            DefaultComboBoxModel cbm = (DefaultComboBoxModel) (box.getModel());
            for (int i = 0; i < cbm.getSize(); i++) {
                ItemHolder ih = (ItemHolder) cbm.getElementAt(i);
                String sp = (String) ih.getObject();
                if (sp != null && separator.equals(sp)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Get the cell editor component.
     *
     * @param table the table that's editor part is to be returned
     * @param value the value of the cell to be edited.
     * @param isSelected a boolean value
     * @param row the row index of the cell in the table
     * @param column the column index of the cell in the table
     * @return A Component to edit this object.
     */
    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {
        this.column = column;
        this.row = row;

        LabelData style = panel.getSelectedLabelData(this.row);
        if (style == null) {
            // Without a LabelData for the row there is no editor component.
            return null;
        }
        JComboBox combo;
        if (this.column == LabelTableModel.INDEX_ATTRIBUTE) {
            combo = OrbitComponents.createComboBox(panel.getModelAttributes());
        } else if (this.column == LabelTableModel.INDEX_SEPARATOR) {
            DefaultComboBoxModel cbm = new DefaultComboBoxModel();
            String labelMessage = " " + Settings.getLanguage(
                    "uif.attributeselection.choose", "-choose-") + " ";
            // The placeholder holds a null object. It sits at index 0, where findSeparatorIndex
            // falls back, and choosing it passes a null separator to the panel.
            cbm.addElement(new ItemHolder(null, labelMessage));
            for (int i = 0; i < LabelSeparators.SEPARATORS.length; i++) {
                String sep = LabelSeparators.SEPARATORS[i];
                String descr = LabelSeparators.getSeparatorDescription(sep);
                cbm.addElement(new ItemHolder(sep, descr));
            }
            combo = OrbitComponents.createComboBox(cbm);
        } else {
            combo = OrbitComponents.createComboBox();
        }

        // An empty combo gets no selection, because setSelectedIndex(0) would throw on an empty
        // model.
        if (combo.getModel().getSize()>0) {
            if (this.column == LabelTableModel.INDEX_ATTRIBUTE) {
                int index = findAttributeIndex(combo, style.getAttributeName());
                combo.setSelectedIndex(index);
                // The listener is added after the initial selection, so preselecting the current
                // value does not push an update back to the panel.
                combo.addItemListener(this);
            } else if (this.column == LabelTableModel.INDEX_SEPARATOR) {
                int index = findSeparatorIndex(combo, style.getAttributeSeparator());
                combo.setSelectedIndex(index);
                combo.addItemListener(this);
            }
        }

        // This replaces DefaultCellEditor's own field with the new combo. getCellEditorValue and
        // itemStateChanged both read it, so they always act on the combo of the current edit.
        editorComponent = combo;
        editorComponent.setBorder(BorderFactory.createLineBorder(Color.orange));
        return editorComponent;
    }

    /**
     * Push the value selected in the combobox to the panel
     *
     * @return Always null
     */
    @Override
    public final Object getCellEditorValue() {
        // The selection is written to the panel here, and null is returned.
        JComboBox combo = (JComboBox) (editorComponent);
        ItemHolder ih = (ItemHolder) (combo.getSelectedItem());
        if (ih == null) {
            return null;
        }

        if (column == LabelTableModel.INDEX_ATTRIBUTE) {
            AttributeDefinition ad = (AttributeDefinition) ih.getObject();
            panel.updateAttributeInTable(row, ad);
        } else if (column == LabelTableModel.INDEX_SEPARATOR) {
            String sp = (String) ih.getObject();
            panel.updateSeparatorInTable(row, sp);
        }
        return null;
    }

    /**
     * Update the table when the value of the combobox has changed
     *
     * @param e An EventObject
     */
    @Override
    public final void itemStateChanged(ItemEvent e) {
        int sc = e.getStateChange();
        // Each change fires DESELECTED for the old item and SELECTED for the new one. Only
        // SELECTED is handled, so the panel is updated once.
        if (sc == ItemEvent.DESELECTED) {
            // No need to process this.
            return;
        }
        // A combo from an earlier edit may still have this listener. Its events are ignored once
        // editorComponent points to a newer combo.
        if (editorComponent == e.getSource()) {
            JComboBox combo = (JComboBox) (editorComponent);
            ItemHolder ih = (ItemHolder) (combo.getSelectedItem());
            if (ih == null) {
                return;
            }
            if (column == LabelTableModel.INDEX_ATTRIBUTE) {
                AttributeDefinition ad = (AttributeDefinition) ih.getObject();
                panel.updateAttributeInTable(row, ad);
            } else if (column == LabelTableModel.INDEX_SEPARATOR) {
                String sp = (String) ih.getObject();
                panel.updateSeparatorInTable(row, sp);
            }
        }
    }
}
