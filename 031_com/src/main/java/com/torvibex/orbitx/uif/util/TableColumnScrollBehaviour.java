package com.torvibex.orbitx.uif.util;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * Lets a table fit its columns to its width while it has few columns, and scroll horizontally
 * (columns keep their width) once it has more than a number of columns.
 */
public class TableColumnScrollBehaviour implements TableColumnModelListener {

	private final JTable table;
	private final int maxFittedColumns;

	/**
	 * @param table the table (in a scroll pane)
	 * @param maxFittedColumns the most columns fitted to the width
	 */
	public TableColumnScrollBehaviour(JTable table, int maxFittedColumns) {
		this.table = table;
		this.maxFittedColumns = maxFittedColumns;
		table.getColumnModel().addColumnModelListener(this);
		table.addPropertyChangeListener("columnModel", event -> {
			table.getColumnModel().removeColumnModelListener(this);
			table.getColumnModel().addColumnModelListener(this);
			update();
		});
		update();
	}

	/** Choose the resize mode from the number of columns. */
	private void update() {
		int mode = (table.getColumnCount() > maxFittedColumns) ? JTable.AUTO_RESIZE_OFF
				: JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS;
		if (table.getAutoResizeMode() != mode) {
			table.setAutoResizeMode(mode);
		}
	}

	@Override
	public void columnAdded(TableColumnModelEvent e) {
		update();
	}

	@Override
	public void columnRemoved(TableColumnModelEvent e) {
		update();
	}

	@Override
	public void columnMoved(TableColumnModelEvent e) {
		// The number of columns is unchanged.
	}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
		// The number of columns is unchanged.
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
		// The number of columns is unchanged.
	}
}
