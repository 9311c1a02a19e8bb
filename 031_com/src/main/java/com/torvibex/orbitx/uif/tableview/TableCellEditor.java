/*
 * Swing cell editor that builds a new editor component each time editing starts, then reads the
 * edited value back from whichever component it built. A Double value gets a left-aligned
 * NumericJTextField holding that number, and any other value gets a plain text field showing its
 * string form. getCellEditorValue depends on getTableCellEditorComponent having run first for the
 * current edit.
 */
package com.torvibex.orbitx.uif.tableview;

import com.torvibex.orbitx.uif.util.textfield.NumericJTextField;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TableCellEditor extends DefaultCellEditor {	
	public TableCellEditor() {
		// The text field passed to DefaultCellEditor is only the initial editor, because every
		// call to getTableCellEditorComponent replaces editorComponent.
		super(OrbitComponents.createTextField());
	}
	
	public Component getTableCellEditorComponent(JTable aTable, Object aValue, boolean value, int row, int column) {
		/* replace editor component with a numeric textfield if value is a double */
		if(aValue!=null) {
			// Only Double takes the numeric branch, so an Integer or Long value is edited as plain
			// text.
			if(aValue instanceof Double) {
				NumericJTextField t = new NumericJTextField(0.0,6,0);
				t.setHorizontalAlignment(SwingConstants.LEFT);
				t.setValue(((Number)aValue).doubleValue());
				editorComponent = t;
			}
			else {
				editorComponent = OrbitComponents.createTextField(""+aValue);
			}
		}
		else {
			// String concatenation turns a null value into the text "null", so an empty cell opens
			// showing that word.
			editorComponent = OrbitComponents.createTextField(""+aValue);
		}
		return editorComponent;
    }
	
	public Object getCellEditorValue() {
		// A text field returns its text as a String, and any other component is cast to
		// NumericJTextField and returns its value.
		if(editorComponent instanceof JTextField) {
			JTextField t = (JTextField)editorComponent;
	        return t.getText();
	    }
	    else {
			NumericJTextField t = (NumericJTextField)editorComponent;
	        return t.getValue();
	    }
    }
}
