package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.stappen.Attribuut;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of the search table of the inventory suite: the inventory-objects found, one column per
 * attribute of the theme's {@link InventarisatieModel}.
 */
public class InventarisatieTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final InventarisatieModel model;
	private final List<Inventarisatie> inventarisaties = new ArrayList<Inventarisatie>();

	/**
	 * @param model the columns; null gives a table without columns
	 */
	public InventarisatieTableModel(InventarisatieModel model) {
		this.model = (model != null) ? model : new InventarisatieModel(null, null, null, null);
	}

	/** @return the columns of the table */
	public InventarisatieModel getInventarisatieModel() {
		return model;
	}

	/**
	 * Replaces the rows.
	 * @param list the inventory-objects found, or null to empty the table
	 */
	public void setInventarisaties(List<Inventarisatie> list) {
		inventarisaties.clear();
		if (list != null)
			inventarisaties.addAll(list);
		fireTableDataChanged();
	}

	/**
	 * @param row a row
	 * @return the inventory-object of the row
	 */
	public Inventarisatie getSelectedInventarisatie(int row) {
		return inventarisaties.get(row);
	}

	/**
	 * @param column a column
	 * @return the attribute of the column
	 */
	public Attribuut getAttributeForColumn(int column) {
		return model.getAttribuut(column);
	}

	/** @return the columns shown */
	public int[] getVisibleColumns() {
		return model.getVisibleColumns();
	}

	/** @return the columns a restriction can be given for: all shown columns */
	public int[] getRestrictableColumns() {
		return model.getVisibleColumns();
	}

	/** @return the width of each shown column */
	public int[] getLengthColumns() {
		return model.getVisibleColumnWidths();
	}

	@Override
	public int getRowCount() {
		return inventarisaties.size();
	}

	@Override
	public int getColumnCount() {
		return model.getKolomCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getAttribuut(column).getTitel();
	}

	@Override
	public Object getValueAt(int row, int column) {
		return inventarisaties.get(row).getValue(column);
	}
}
