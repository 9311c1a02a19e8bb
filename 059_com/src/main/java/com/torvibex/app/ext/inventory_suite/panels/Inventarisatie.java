package com.torvibex.app.ext.inventory_suite.panels;

/**
 * One inventory-object found for a theme: a record row with the values in the order of its
 * {@link InventarisatieModel}.
 */
public class Inventarisatie {

	private final InventarisatieModel model;
	private final Object[] values;

	/**
	 * @param model		the columns of the row
	 * @param values	the row values; a shorter row is filled with null
	 */
	public Inventarisatie(InventarisatieModel model, Object[] values) {
		this.model = model;
		this.values = new Object[model.getKolomCount()];
		if (values != null)
			System.arraycopy(values, 0, this.values, 0, Math.min(values.length, this.values.length));
	}

	/** @return the columns of the row */
	public InventarisatieModel getModel() {
		return model;
	}

	/**
	 * Gives a field by attribute name (case-insensitive).
	 * @param name the attribute name
	 * @return the value, or null for an unknown attribute
	 */
	public Object getField(String name) {
		int index = model.indexOf(name);
		return (index < 0) ? null : values[index];
	}

	/**
	 * @param column a column of the model
	 * @return the value of the column
	 */
	public Object getValue(int column) {
		return values[column];
	}

	@Override
	public String toString() {
		return model.getTheme() + " " + java.util.Arrays.toString(values);
	}
}
