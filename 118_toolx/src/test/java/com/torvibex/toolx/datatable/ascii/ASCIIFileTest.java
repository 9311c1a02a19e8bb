/*
 * Writes small CSV files into a JUnit temporary folder and opens them through TableManager,
 * checking what the table works out from the bytes alone. One test reads a quoted, comma separated
 * file with CRLF breaks and queries it plain, filtered, distinct, counted and by maximum. The
 * other appends a row to files ending in LF and in CR and compares the bytes written.
 */
package com.torvibex.toolx.datatable.ascii;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.TableManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A CSV file opened through the table manager gives its columns from the header line and its
 * rows as text.
 */
class ASCIIFileTest {
	@TempDir
	Path dir;

	/**
	 * Fails the test when the result has no further row, so a short result is reported here rather
	 * than as a wrong array.
	 */
	private static Object[] row(I_QueryResult result) throws Exception {
		assertTrue(result.next());
		return result.getObjects();
	}

	@Test
	void csvFileReads() throws Exception {
		Path file = dir.resolve("measures.csv");
		// The header line holds the column names; the empty line between rows 1 and 2 and the
		// missing break after row 3 are the cases under test.
		Files.write(file, "\"ID\",\"NAME\",\"SIZE\"\r\n\"1\",\"north\",\"10\"\r\n\r\n\"2\",\"south\",\"7\"\r\n\"3\",\"north\",\"12\"".getBytes(StandardCharsets.ISO_8859_1));
		I_Table table = TableManager.openReadTable(file.toString());
		ColumnDefinition[] columns = table.getColumnDefinitions();
		assertEquals(3, columns.length);
		assertEquals("NAME", columns[1].getName());

		// Separator and quotes are detected, the blank line is skipped, the last line has no line break.
		I_QueryResult result = table.query(0, null, null, null);
		// Cells come back as strings with their quotes removed, numbers included.
		assertArrayEquals(new Object[] { "1", "north", "10" }, row(result));
		assertArrayEquals(new Object[] { "2", "south", "7" }, row(result));
		assertArrayEquals(new Object[] { "3", "north", "12" }, row(result));
		assertFalse(result.next());

		// Selected columns of the filtered rows.
		result = table.query(0, new ColumnFilter(new String[] { "SIZE", "ID" }), new RowFilter("NAME", new Object[] { "north" }), null);
		// Columns come back in the order the filter names them, SIZE before ID, and only the two
		// north rows pass.
		assertArrayEquals(new Object[] { "10", "1" }, row(result));
		assertArrayEquals(new Object[] { "12", "3" }, row(result));
		assertFalse(result.next());

		// Query types: distinct, count and maximum.
		result = table.query(1, new ColumnFilter(new String[] { "NAME" }), null, null);
		assertArrayEquals(new Object[] { "north" }, row(result));
		assertArrayEquals(new Object[] { "south" }, row(result));
		assertFalse(result.next());
		result = table.query(2, null, null, null);
		// Three rows are counted; the blank line is not one of them.
		assertEquals(3, row(result)[0]);
		result = table.query(4, new ColumnFilter(new String[] { "ID" }), null, null);
		// The largest ID text is "3"; -1 would show that the result had no row.
		assertEquals(3, result.next() ? result.getInt(1) : -1);
		table.close();
	}

	@Test
	void insertKeepsTheLineBreakOfTheFile() throws Exception {
		Path unix = dir.resolve("unix.csv");
		Files.write(unix, "ID;NAME\n1;north\n".getBytes(StandardCharsets.ISO_8859_1));
		I_Table table = TableManager.openReadTable(unix.toString());
		// The new row is written with the file's semicolon separator, unquoted, and ended with LF
		// like the lines before it.
		table.insert(new Object[] { "2", "south" });
		table.close();
		assertEquals("ID;NAME\n1;north\n2;south\n", new String(Files.readAllBytes(unix), StandardCharsets.ISO_8859_1));

		Path mac = dir.resolve("mac.csv");
		Files.write(mac, "ID;NAME\r1;north\r".getBytes(StandardCharsets.ISO_8859_1));
		table = TableManager.openReadTable(mac.toString());
		table.insert(new Object[] { "2", "south" });
		table.close();
		// CR-only breaks are kept too, so the inserted row ends with CR, not LF or CRLF.
		assertEquals("ID;NAME\r1;north\r2;south\r", new String(Files.readAllBytes(mac), StandardCharsets.ISO_8859_1));
	}
}
