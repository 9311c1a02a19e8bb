package com.torvibex.toolx.datatable.dbf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;
import com.torvibex.tool.table.TableManager;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A DBF table written through the table manager reads back with the values, types and layout
 * it was written with.
 */
class DBFTableTest {
	@TempDir
	Path dir;

	private static Date day(String text) throws Exception {
		return new SimpleDateFormat("yyyyMMdd").parse(text);
	}

	@Test
	void writtenTableReadsBack() throws Exception {
		String path = dir.resolve("points.dbf").toString();
		I_Table table = TableManager.openWriteTable(path, new ColumnDefinition[] {
				new ColumnDefinition("ID", 4), new ColumnDefinition("NAME", 8, 6),
				new ColumnDefinition("VALUE", 7), new ColumnDefinition("DAY", 9) });
		table.insert(new Object[] { 1, "Alpha", 1.25, day("20240229") });
		// A long text is cut to the field; a number is rounded to the 3 decimals of the field.
		table.insert(new Object[] { 2, "Verylongname", 2.0004, null });
		table.insert(new Object[] { 3, null, null, day("19991231") });
		table.close();

		table = TableManager.openReadTable(path);
		ColumnDefinition[] columns = table.getColumnDefinitions();
		assertEquals("ID", columns[0].getName());
		// An int is stored in 11 digits and read as a long.
		assertEquals(5, columns[0].getType());
		assertEquals(8, columns[1].getType());
		assertEquals(6, columns[1].getLength());
		assertEquals(7, columns[2].getType());
		assertEquals(9, columns[3].getType());

		I_QueryResult result = table.query(0, null, null, null);
		assertTrue(result.next());
		assertArrayEquals(new Object[] { 1L, "Alpha ", 1.25, day("20240229") }, result.getObjects());
		assertTrue(result.next());
		assertArrayEquals(new Object[] { 2L, "Verylo", 2.0, null }, result.getObjects());
		assertTrue(result.next());
		// Empty numbers read as zero, an empty text as spaces.
		assertArrayEquals(new Object[] { 3L, "      ", 0.0, day("19991231") }, result.getObjects());
		assertFalse(result.next());
		result.close();

		// Filtered and sorted (descending on ID), and counted.
		RowFilter filter = new RowFilter();
		filter.addRestriction(new RowFilterRestriction("ID", ">=", new Object[] { 2L }));
		result = table.query(0, null, filter, new int[] { -1 });
		assertTrue(result.next());
		assertEquals(3L, result.getLong(1));
		assertTrue(result.next());
		assertEquals(2L, result.getLong(1));
		assertFalse(result.next());
		result = table.query(2, null, null, null);
		assertTrue(result.next());
		assertEquals(3, result.getObject(1));
		table.close();
	}

	@Test
	void valueThatDoesNotFitIsRefused() throws Exception {
		String path = dir.resolve("small.dbf").toString();
		I_Table table = TableManager.openWriteTable(path, new ColumnDefinition[] { new ColumnDefinition("N", 2), new ColumnDefinition("D", 9) });
		table.insert(new Object[] { (byte) -12, null });
		// A byte is stored in 4 characters; more digits are refused, and nothing is appended.
		assertThrows(IllegalArgumentException.class, () -> table.insert(new Object[] { 12345, null }));
		assertThrows(IllegalArgumentException.class, () -> table.insert(new Object[] { "x", null }));
		table.close();

		I_Table read = TableManager.openReadTable(path);
		I_QueryResult result = read.query(0, null, null, null);
		assertTrue(result.next());
		assertEquals(-12, result.getInt(1));
		assertNull(result.getDate(2));
		assertFalse(result.next());
		read.close();
	}
}
