package com.torvibex.orbitx.uif.tableview;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.JTable;

/**
 * Exports the rows of a table view to a CSV file chosen by the user: the selected rows when
 * there are some, else all rows, with the columns in the order shown.
 */
final class ExportTable {

    private ExportTable() {
    }

    /**
     * Asks for a CSV file and writes the table to it.
     *
     * @param lastPath the file of the previous export (proposed again), or null
     * @param table the table
     * @param definition the attribute set shown (names the proposed file), or null
     * @return the file written, or null when cancelled or failed
     */
    static String export(String lastPath, JTable table, AttributeSetDefinition definition) {
        String proposed = lastPath;
        if (proposed == null && definition != null) {
            proposed = definition.getName() + ".csv";
        }
        String fileName = FileSelection.selectWriteFile(
                Settings.getLanguage("tableview.export.title", "Export Table"), table, proposed,
                new String[] { "csv" }, new String[] { "CSV File" });
        if (fileName == null) {
            return null;
        }
        try {
            write(table, new File(fileName));
            Message.print("ExportTable", "Table exported to " + fileName);
            return fileName;
        } catch (IOException e) {
            Message.printError("ExportTable", e, "Error while exporting the table");
            MessageDialog.showErrorDialog(table, "Cannot write " + fileName, "Error");
            return null;
        }
    }

    /* Writes the header and the rows (";" separated, quoted where needed). */
    private static void write(JTable table, File file) throws IOException {
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            rows = new int[table.getRowCount()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i;
            }
        }
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < table.getColumnCount(); c++) {
                line.append((c > 0) ? ";" : "").append(quote(table.getColumnName(c)));
            }
            out.println(line);
            for (int r = 0; r < rows.length; r++) {
                line.setLength(0);
                for (int c = 0; c < table.getColumnCount(); c++) {
                    Object value = table.getValueAt(rows[r], c);
                    line.append((c > 0) ? ";" : "").append(quote((value == null) ? "" : value.toString()));
                }
                out.println(line);
            }
        }
    }

    /* Quotes a field holding a separator, a quote or a line break. */
    private static String quote(String text) {
        if (text.indexOf(';') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0) {
            return text;
        }
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }
}
