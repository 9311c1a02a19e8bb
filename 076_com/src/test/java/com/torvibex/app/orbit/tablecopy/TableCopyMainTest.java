/*
 * Runs the table copy and append tools on a three-record CSV resource that is copied into a fresh
 * temporary directory before each test, then reads the resulting DBF tables back to check them.
 * Tables are named by location strings whose prefix selects the table type, such as ASCII: or
 * DBF:. Each test runs the tools either as command-line mains through ToolRun, checking the exit
 * code and output, or by constructing TableCopy or TableAppend directly and calling copy(). rows()
 * reads a whole table, and normalize() evens out number types and field padding so that rows
 * compare with plain lists.
 */
package com.torvibex.app.orbit.tablecopy;

import com.torvibex.app.orbit.ToolRun;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.TableManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The table tools copy and append the records of CSV (ASCII) tables to DBF tables, as their
 * README commands run them.
 */
class TableCopyMainTest {

    @TempDir
    Path dir;

    /** parcels.csv: ID;NAME;AREA;CODE with 1;North  ;12.5;A, 2;South;7.25;B and 3;East;3;A. */
    private String csv;

    @BeforeEach
    void copyTable() throws Exception {
        // The resource is written to a real file because the ASCII: location needs a file path.
        try (InputStream in = getClass().getResourceAsStream("/tablecopy/parcels.csv")) {
            Path file = dir.resolve("parcels.csv");
            Files.copy(in, file);
            this.csv = "ASCII:" + file;
        }
    }

    /** The rows of a table, each as its values. */
    private static List<List<Object>> rows(String location) throws Exception {
        I_Table table = TableManager.openReadTable(location);
        I_QueryResult result = table.query(0, null, null, null);
        List<List<Object>> rows = new ArrayList<List<Object>>();
        while (result.next()) rows.add(Arrays.asList(result.getObjects()));
        result.close();
        table.close();
        return rows;
    }

    @Test
    void tableCopyWritesTheFilteredSortedRowsWithRecordIds() throws Exception {
        String dbf = "DBF:" + dir.resolve("parcels.dbf");
        ToolRun run = ToolRun.run(dir.toFile(), TableCopyMain.class, "-systempath:" + dir, "-source:" + csv, "-target:" + dbf,
            "-rows:CODE=A", "-order:NAME", "-properties:type_ID=INT4;type_AREA=FLOAT8", "-recordid:RID");
        assertEquals(0, run.exitCode, run.output);

        List<List<Object>> rows = rows(dbf);
        assertEquals(2, rows.size());
        // Trace: CODE=A keeps IDs 1 (North) and 3 (East), and sorting by NAME puts East first. So
        // East gets record id 1 with its INT4 ID 3 and FLOAT8 AREA 3.0, and North gets record id
        // 2.
        assertEquals(Arrays.asList(1, 3, "East", 3.0, "A"), normalize(rows.get(0)));
        assertEquals(Arrays.asList(2, 1, "North", 12.5, "A"), normalize(rows.get(1)));
    }

    /** Whole numbers as int, other numbers as double, text without the padding of DBF fields. */
    private static List<Object> normalize(List<Object> row) {
        List<Object> values = new ArrayList<Object>();
        for (Object value : row) {
            // Long and Integer both become int, so INT4 fields and record ids compare with Integer
            // literals whichever type the reader returns.
            if (value instanceof Long || value instanceof Integer) values.add(((Number) value).intValue());
            else if (value instanceof Number) values.add(((Number) value).doubleValue());
            else values.add((value instanceof String) ? ((String) value).stripTrailing() : value);
        }
        return values;
    }

    @Test
    void tableAppendAddsTheRecordsToATableWithAsManyColumns() throws Exception {
        String dbf = "DBF:" + dir.resolve("parcels.dbf");
        new TableCopy(csv, dbf, "", "", "", new Properties()).copy();

        ToolRun run = ToolRun.run(dir.toFile(), TableAppend.class, "-systempath:" + dir, "-source:" + csv, "-target:" + dbf);
        assertEquals(0, run.exitCode, run.output);

        List<List<Object>> rows = rows(dbf);
        // The first copy writes 3 records and the append adds the same 3, so record 3 repeats
        // record 0.
        assertEquals(6, rows.size());
        assertEquals(rows.get(0), rows.get(3));
        // With no type_ properties every column is copied as text, so the numbers come back as
        // strings.
        assertEquals(Arrays.asList("1", "North", "12.5", "A"), normalize(rows.get(3)));

        // A table with another number of columns is left as it was.
        String names = "DBF:" + dir.resolve("names.dbf");
        new TableCopy(csv, names, "ID,NAME", "", "", new Properties()).copy();
        new TableAppend(csv, names).copy();
        // The source has 4 columns and this target only 2, so the append adds nothing and the 3
        // copied records remain.
        assertEquals(3, rows(names).size());
        RuntimeException e = assertThrows(RuntimeException.class, () -> new TableAppend("XYZ:none", names).copy());
        assertEquals("TableAppend : Unable to open source table 'XYZ:none'", e.getMessage());

        // Without a target the syntax is shown.
        run = ToolRun.run(dir.toFile(), TableCopyMain.class, "-systempath:" + dir, "-source:" + csv);
        // A missing -target makes the main print its syntax and exit with code 2.
        assertEquals(2, run.exitCode, run.output);
        assertTrue(run.output.contains("Application syntax : -source:TABLENAME -target:TABLENAME"), run.output);
    }

    @Test
    void columnOptionsFilterAndOrderAreChecked() throws Exception {
        String dbf = "DBF:" + dir.resolve("out.dbf");
        Properties options = new Properties();

        options.setProperty("type_NAME", "string12");
        new TableCopy(csv, dbf, "", "", "", options).copy();
        I_Table table = TableManager.openReadTable(dbf);
        // The lower-case type string12 is accepted and sets the field length to 12.
        assertEquals(12, table.getColumnDefinition("NAME").getLength());
        table.close();

        options.setProperty("type_NAME", "STRING");
        // STRING without a length fails while its missing length is parsed as a number.
        assertThrows(NumberFormatException.class, () -> new TableCopy(csv, dbf, "", "", "", options).copy());
        options.setProperty("type_NAME", "BLOB");
        RuntimeException e = assertThrows(RuntimeException.class, () -> new TableCopy(csv, dbf, "", "", "", options).copy());
        assertEquals("TableCopy : Invalid field type 'BLOB'", e.getMessage());

        // Filter and sort columns must be among the copied columns.
        e = assertThrows(RuntimeException.class, () -> new TableCopy(csv, dbf, "ID,NAME", "CODE=A", "", new Properties()).copy());
        // Only ID and NAME are copied, so a filter or sort on any other column is rejected before
        // copying.
        assertEquals("TableCopy : Row filter column 'CODE' not found", e.getMessage());
        e = assertThrows(RuntimeException.class, () -> new TableCopy(csv, dbf, "ID,NAME", "", "AREA", new Properties()).copy());
        assertEquals("TableCopy : Sort order column 'AREA' not found", e.getMessage());
    }
}
