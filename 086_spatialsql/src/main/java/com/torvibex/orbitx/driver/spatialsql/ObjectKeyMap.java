package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.tool.mutable.MInteger;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Object identifiers of a table whose rows are identified by several key columns: each key met
 * while reading gets the next identifier (1, 2, ...), and an identifier gives back the key of
 * its row.
 */
final class ObjectKeyMap {
	private final String[] columnNames;
	/* Key values of the identifier i+1. */
	private final ArrayList<Object[]> keys = new ArrayList<Object[]>();
	private final HashMap<List<Object>, Long> identifiers = new HashMap<List<Object>, Long>();

	/**
	 * @param tableName table, for messages
	 * @param columnNames key columns
	 */
	ObjectKeyMap(String tableName, String[] columnNames) {
		if (columnNames.length == 0) throw new IllegalArgumentException("ObjectKeyMap : No key columns for table '" + tableName + "'");
		this.columnNames = new String[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) this.columnNames[i] = columnNames[i].trim();
	}

	/**
	 * Adds the key columns to the fields of a query.
	 */
	void a(ArrayList<String> fields) {
		fields.addAll(Arrays.asList(columnNames));
	}

	/**
	 * Reads the key columns of a row, from the 1-based column given and advancing it past them.
	 * @return the object identifier of the key
	 */
	synchronized long a(ResultSet rs, MInteger column) throws Exception {
		Object[] key = new Object[columnNames.length];
		for (int i = 0; i < key.length; i++) {
			key[i] = rs.getObject(column.get());
			column.increase();
		}
		List<Object> k = Arrays.asList(key);
		Long id = identifiers.get(k);
		if (id == null) {
			keys.add(key);
			id = Long.valueOf(keys.size());
			identifiers.put(k, id);
		}
		return id.longValue();
	}

	/**
	 * Returns the SQL restriction selecting the row of an identifier, e.g. "(A=1 AND B='x')".
	 */
	synchronized String a(SpatialTable table, long objectId) {
		if (objectId < 1 || objectId > keys.size()) {
			throw new RuntimeException("ObjectKeyMap : Unknown object identifier " + objectId + " of table '" + table.getTableName() + "'");
		}
		Object[] key = keys.get((int) (objectId - 1));
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < key.length; i++) {
			if (i > 0) sb.append(" AND ");
			sb.append(columnNames[i]);
			if (key[i] == null) sb.append(" IS NULL");
			else sb.append("=").append(FixedField.toSQLLiteral(key[i]));
		}
		return sb.append(")").toString();
	}
}
