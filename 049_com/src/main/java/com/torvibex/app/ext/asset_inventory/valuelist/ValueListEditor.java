package com.torvibex.app.ext.asset_inventory.valuelist;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbitx.uif.util.textfield.NumericJTextField;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

/**
 * Cell editor for attribute rule - value list.
 */
public class ValueListEditor extends DefaultCellEditor
        implements KeyListener {
    /**
     * Cell being edited, set in getTableCellEditorComponent; getCellEditorValue uses column to
     * choose between the label and the value.
     */
    private int row, column;
    private ValueList valueList;
    private JTable table;

    /**
     * Creates a new ValueListEditor.
     *
     * @param valueList ValueList
     * @param table     Table to show the value list
     */
    ValueListEditor(ValueList valueList, JTable table) {
        // This initial field is replaced by a new component on each edit in
        // getTableCellEditorComponent.
        super(OrbitComponents.createTextField());
        this.table = table;
        this.valueList = valueList;
        // A single click starts editing.
        setClickCountToStart(1);
    }

    /**
     * Chop of the float part of a string of type "XX.XX".
     *
     * @param val String value
     * @return Int part
     */
    private static String integerPart(String val) {
        // Truncates without rounding: "12.75" gives "12", "-3.9" gives "-3", and "7" is returned
        // unchanged.
        int pos = val.indexOf('.');
        if (pos < 0) {
            return val;
        }
        return val.substring(0, pos);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object getCellEditorValue() {
        // Focus goes back to the table once the edit ends.
        table.requestFocus();
        AttributeDefinition attributeDefinition = valueList.getAttributeDefinition();
        if (attributeDefinition == null) {
            return null;
        }

        // se c'e' un valore allora lo prendo
        if (column == 1) {
            // caso particolare: la label
            return ((JTextField)editorComponent).getText();
        }

        // caso generale: il value

        String sVal = "";
        // Must come before the JTextField branch, because numeric fields are also cast to
        // JTextField below.
        if (editorComponent instanceof NumericJTextField) {
            // The plain text of a double is such as "42.0", which is why integer types pass
            // through integerPart.
            sVal = java.math.BigDecimal.valueOf(((NumericJTextField) editorComponent).getValue()).toPlainString();
        } else if (editorComponent instanceof JTextField) {
            sVal = ((JTextField)editorComponent).getText();
        } else if (editorComponent instanceof JComboBox) {
            sVal = (String) ((JComboBox)editorComponent).getSelectedItem();
        }

        // Empty text yields null, which ValueListTableModel.addRow rejects.
        if (sVal.length () == 0) {
            return null;
        }
        // If the attribute type is not numeric then return the string
        switch (attributeDefinition.getType()) {
            // Integer types parse only the part before the point, e.g. "42.0" gives 42;
            // out-of-range text such as "300" for a Byte throws NumberFormatException.
            case 2:
                return new Byte(integerPart(sVal));

            case 3:
                return new Short(integerPart(sVal));

            case 4:
                return new Integer(integerPart(sVal));

            case 5:
                return new Long(integerPart(sVal));

            // Floating types parse the full text, fraction included.
            case 6:

                // Try to convert to float
                return new Float(sVal);

            case 7:
                // Try to convert to double
                return new Double(sVal);

            // Any other type code returns the raw text.
            default:
                return sVal;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean stopCellEditing() {
        try {
            getCellEditorValue();
        } catch (NumberFormatException e) {
            return false;
        }
        return super.stopCellEditing();
    }


    /**
     * Returns the component that should be added to the client's
     * Component hierarchy.  Once installed in the client's hierarchy
     * this component will then be able to draw and receive user input.
     *
     * @param table      Attribute table
     * @param value      New value
     * @param isSelected Selected flag
     * @param row        Row index
     * @param column     Column index
     * @return Returns the component that should be added to the client's Component hierarchy
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        AttributeDefinition attributeDefinition = valueList.getAttributeDefinition();
        this.row = row;
        this.column = column;

        // Precondition: updateTable has set an attribute; the name is read here without a null
        // check.
        Message.print("ValueListEditor", "Editing allowed value " + row + " of attribute '" + attributeDefinition.getName() + "'");

        // For column 0 the value editor depends on the attribute's type code; type 8 and unknown
        // codes get text fields.
        if (column == 0) {
            // This is the value
            if (attributeDefinition.getType() != 8) {
                switch (attributeDefinition.getType()) {
                    case 2:
                        // Only existing Number values are copied in, as double; any other value is
                        // not loaded into the field.
                        editorComponent = new NumericJTextField(0.0, 1, 0);
                        if (value instanceof Number) {
                            ((NumericJTextField) editorComponent).setValue(((Number) value).doubleValue());
                        }
                        break;

                    case 3:
                        editorComponent = new NumericJTextField(0.0, 2, 0);
                        if (value instanceof Number) {
                            ((NumericJTextField) editorComponent).setValue(((Number) value).doubleValue());
                        }
                        break;

                    case 4:
                        editorComponent = new NumericJTextField(0.0, 3, 0);
                        if (value instanceof Number) {
                            ((NumericJTextField) editorComponent).setValue(((Number) value).doubleValue());
                        }
                        break;

                    case 5:
                        editorComponent = new NumericJTextField(0.0, 4, 0);
                        if (value instanceof Number) {
                            ((NumericJTextField) editorComponent).setValue(((Number) value).doubleValue());
                        }
                        break;

                    case 6:
                        editorComponent = new NumericJTextField(0.0, 5, 0);
                        if (value instanceof Number) {
                            ((NumericJTextField) editorComponent).setValue(((Number) value).doubleValue());
                        }
                        break;

                    case 7:
                        editorComponent = new NumericJTextField(0.0, 6, 0);
                        if (value instanceof Number) {
                            ((NumericJTextField) editorComponent).setValue(((Number) value).doubleValue());
                        }
                        break;

                    default:
                        editorComponent = OrbitComponents.createTextField();
                        if (value != null) {
                            ((JTextField)editorComponent).setText("" + value);
                        }
                        break;
                }
            } else {
                // Type 8 values are edited as left-aligned plain text.
                editorComponent = OrbitComponents.createTextField();
                ((JTextField)editorComponent).setHorizontalAlignment(SwingConstants.LEFT);
                if (value != null) {
                    ((JTextField)editorComponent).setText("" + value);
                }
            }
        } else if (column == 1) {
            // Labels are always edited as left-aligned plain text.
            editorComponent = OrbitComponents.createTextField();
            ((JTextField)editorComponent).setHorizontalAlignment(SwingConstants.LEFT);
            if (value != null) {
                ((JTextField)editorComponent).setText("" + value);
            }
        }

        ((JTextField)editorComponent).setEditable(true);

        // The last row is the blank entry row that ValueListTableModel.getRowCount adds; only that
        // row gets this listener.
        if (row == table.getRowCount() - 1) {
            // This is the last row, add a KeyListener
            editorComponent.addKeyListener(this);
        }

        // A new component is built on every edit, so the styling is applied again each time.
        editorComponent.setBorder(new EtchedBorder(Color.orange, Color.lightGray));
        editorComponent.setBackground(UIManager.getColor("Table.background"));
        editorComponent.setForeground(UIManager.getColor("Table.foreground"));
        ((JTextField)editorComponent).selectAll();
        return editorComponent;
    }


    /**
     * A KeyListener implementation
     */
    public void keyTyped(KeyEvent e) {
    }

    /**
     * A KeyListener implementation
     */
    public void keyReleased(KeyEvent e) {
    }

    /**
     * A KeyListener implementation
     */
    public void keyPressed(KeyEvent e) {
    }
}
