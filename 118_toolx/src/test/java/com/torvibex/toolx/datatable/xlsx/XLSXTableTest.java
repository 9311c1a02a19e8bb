package com.torvibex.toolx.datatable.xlsx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.table.I_QueryResult;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cells keep their sheet columns, an insert after a blank row keeps the rows already there, and an
 * insert that cannot be written fails.
 */
class XLSXTableTest {
	@TempDir
	Path dir;

	@Test
	void emptyCellsAndBlankRows() throws Exception {
		Path file = dir.resolve("sheet.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			XSSFSheet sheet = workbook.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("a");
			sheet.getRow(0).createCell(2).setCellValue("c");
			// Row 1 is blank, and row 2 is wider than the first row.
			sheet.createRow(2).createCell(0).setCellValue("x");
			sheet.getRow(2).createCell(3).setCellValue("w");
			workbook.write(out);
		}
		XLSXTable table = new XLSXTable(file.toString());
		table.insert(new Object[] { "new" });
		table.close();

		table = new XLSXTable(file.toString());
		I_QueryResult result = table.query(0, null, null, null);
		assertTrue(result.next());
		assertArrayEquals(new Object[] { "a", null, "c", null }, result.getObjects());
		assertTrue(result.next());
		assertArrayEquals(new Object[] { "x", null, null, "w" }, result.getObjects());
		assertTrue(result.next());
		assertArrayEquals(new Object[] { "new", null, null, null }, result.getObjects());
		assertFalse(result.next());
		table.close();
	}

	@Test
	void insertThatCannotBeWrittenFails() throws Exception {
		// The file cannot be made: its folder is a plain file.
		Path folder = Files.createFile(dir.resolve("folder"));
		XLSXTable table = new XLSXTable(folder.resolve("sheet.xlsx").toString());
		assertThrows(IOException.class, () -> table.insert(new Object[] { "lost" }));
		table.close();
	}
}
