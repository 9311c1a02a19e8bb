/*
 * Paints each results-table cell as a new, centred, read-only-looking text field that shows the
 * cell value's text. When the cell's row is among the table's selected rows, the field is opaque
 * and uses the selection colours. Otherwise it is transparent and uses the table's normal colours.
 */
package com.torvibex.app.ext.rutting.model;

import com.torvibex.app.ext.rutting.control.ControlPanel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public final class ResultsCellRenderer  implements TableCellRenderer
{
	private ControlPanel controlPanel;

	public ResultsCellRenderer(ControlPanel controlPanel)
	{
		this.controlPanel = controlPanel;
	}

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JTextField renderer = OrbitComponents.createTextField();
		renderer.setHorizontalAlignment(JTextField.CENTER);
		// The value must be non-null, because toString is called on it directly.
		renderer.setText(value.toString());

		boolean visible = false;

		// Scans the selected row indexes one by one. A single match is enough to mark the row as
		// selected.
		for(int rowIndex : table.getSelectedRows())
		{
			if(rowIndex == row)
			{
				visible = true;

				break;
			}
		}

		if(visible)
		{
			renderer.setOpaque(true);
			renderer.setBackground(table.getSelectionBackground());
			renderer.setForeground(table.getSelectionForeground());
		}
		else
		{
			renderer.setOpaque(false);
			renderer.setBackground(table.getBackground());
			renderer.setForeground(table.getForeground());
		}

		return renderer;
	}
}
