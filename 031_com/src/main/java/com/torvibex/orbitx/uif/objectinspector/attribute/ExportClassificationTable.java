package com.torvibex.orbitx.uif.objectinspector.attribute;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Exports the classification table of the attribute component to a CSV file chosen by the user.
 */
public final class ExportClassificationTable {

    private ExportClassificationTable() {
    }

    /**
     * Asks for a CSV file and writes the table to it (a header line of column names, then one
     * line per row, in the order shown).
     *
     * @param parent the component the file dialog is shown over (may be null)
     * @param table the classification table
     * @param attribute the classified attribute (names the default file)
     */
    public static void export(Component parent, JTable table, AttributeDefinition attribute) {
        String name = ((attribute != null) ? attribute.getName() : "classification") + ".csv";
        String fileName = FileSelection.selectWriteFile(
                Settings.getLanguage("objectinspector.classification.export.title", "Export Classification"),
                parent, name, new String[] { "csv" }, new String[] { "CSV File" });
        if (fileName == null) {
            return;
        }
        try {
            write(table, new File(fileName));
            Message.print("ExportClassificationTable", "Classification exported to " + fileName);
        } catch (IOException e) {
            Message.printError("ExportClassificationTable", e, "Error while exporting the classification");
            MessageDialog.showErrorDialog(parent, "Cannot write " + fileName, "Error");
        }
    }

    /* Writes the table as CSV (";" separated, quoted where needed). */
    private static void write(JTable table, File file) throws IOException {
        TableModel model = table.getModel();
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file),
                StandardCharsets.UTF_8))) {
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < table.getColumnCount(); c++) {
                line.append((c > 0) ? ";" : "").append(quote(table.getColumnName(c)));
            }
            out.println(line);
            for (int r = 0; r < table.getRowCount(); r++) {
                line.setLength(0);
                for (int c = 0; c < table.getColumnCount(); c++) {
                    Object value = model.getValueAt(table.convertRowIndexToModel(r), table.convertColumnIndexToModel(c));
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
