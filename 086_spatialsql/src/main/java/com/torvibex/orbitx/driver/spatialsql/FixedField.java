package com.torvibex.orbitx.driver.spatialsql;

import java.util.ArrayList;

/**
 * A field of a spatial table that has a fixed value: rows are read only where the column holds
 * this value, and inserted rows get it.
 */
public final class FixedField {
	private final String field;
	private final Object value;

	/**
	 * Creates a fixed field.
	 * @param field column name
	 * @param value fixed value (an Integer or a String), or null for SQL NULL
	 */
	public FixedField(String field, Object value) {
		this.field = field;
		this.value = value;
	}

	/**
	 * Adds the restriction selecting the rows with the fixed value, e.g. "(KIND=3)" or
	 * "(KIND IS NULL)".
	 * @param list restrictions joined by AND
	 */
	public final void addRestriction(ArrayList<String> list) {
		if (value == null)
			list.add("(" + field + " IS NULL)");
		else
			list.add("(" + field + "=" + toSQLLiteral(value) + ")");
	}

	/**
	 * Sets the fixed value in the column/value lists of an insert, replacing a value given for
	 * the same column.
	 * @param columns column names
	 * @param values values, parallel to columns
	 */
	public final void setInsertValue(ArrayList<String> columns, ArrayList<Object> values) {
		SpatialTable.setValue(columns, values, field, value);
	}

	/**
	 * Writes a value as an SQL literal for restrictions that are passed as text: numbers as they
	 * are, booleans as TRUE/FALSE, anything else as a quoted string with quotes doubled.
	 */
	static String toSQLLiteral(Object value) {
		if (value instanceof Number)
			return value.toString();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
