package com.torvibex.orbitx.uif.util.table;

import com.torvibex.tool.action.ToolAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A table cell showing a button of a tool action; as editor, a click on the button runs the
 * action (for the row being edited, which is then the selected row).
 */
public class ToolActionCell extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

	private static final long serialVersionUID = 1L;

	private final ToolAction action;
	private final JButton rendererButton;
	private final JButton editorButton;
	private Object value = null;

	/**
	 * @param action the action of the button
	 * @param withText show the label of the action
	 * @param withIcon show the icon of the action
	 * @param withToolTip show the tool tip of the action
	 * @param borderPainted paint the border of the button
	 */
	public ToolActionCell(ToolAction action, boolean withText, boolean withIcon, boolean withToolTip,
			boolean borderPainted) {
		this.action = action;
		rendererButton = action.createButton(withText, withIcon, withToolTip);
		rendererButton.setBorderPainted(borderPainted);
		editorButton = action.createButton(withText, withIcon, withToolTip);
		editorButton.setBorderPainted(borderPainted);
		editorButton.addActionListener(this);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		rendererButton.setEnabled(action.isEnabled());
		rendererButton.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return rendererButton;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;
		table.getSelectionModel().setSelectionInterval(row, row);
		editorButton.setEnabled(action.isEnabled());
		return editorButton;
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The action has run through the button; the edit ends after it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				fireEditingStopped();
			}
		});
	}
}
