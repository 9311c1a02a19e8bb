package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.stappen.Attribuut;
import com.torvibex.orbitx.uif.util.SelectionTable;
import com.torvibex.tool.Numbers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the search table: empty for null values, a check mark for true boolean attributes,
 * numbers aligned right.
 */
public class InventarisatieCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final SelectionTable selectionTable;

	/**
	 * @param selectionTable the table whose model gives the attribute types
	 */
	public InventarisatieCellRenderer(SelectionTable selectionTable) {
		this.selectionTable = selectionTable;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
			int row, int column) {
		/* Type of the attribute of the model column. */
		int type = Attribuut.TYPE_TEXT;
		if (selectionTable.getTableModel() instanceof InventarisatieTableModel) {
			int modelColumn = table.convertColumnIndexToModel(column);
			type = ((InventarisatieTableModel) selectionTable.getTableModel()).getAttributeForColumn(modelColumn).getType();
		}
		Object shown = value;
		if (value == null)
			shown = "";
		else if (type == Attribuut.TYPE_BOOLEAN)
			shown = Numbers.getBoolean(value.toString(), false) ? "\u2713" : "";
		Component c = super.getTableCellRendererComponent(table, shown, selected, focus, row, column);
		setHorizontalAlignment((type == Attribuut.TYPE_INTEGER || type == Attribuut.TYPE_DOUBLE)
				? SwingConstants.RIGHT : SwingConstants.LEFT);
		return c;
	}
}
