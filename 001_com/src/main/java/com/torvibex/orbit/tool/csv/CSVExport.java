package com.torvibex.orbit.tool.csv;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.BufferedWriter;
import java.util.ArrayList;

/**
 * Exports objects as text: datasets to CSV files, and the spatial or attribute component of
 * objects to the clipboard.
 */
public final class CSVExport {

    /** Separator of the values of a CSV file. */
    private static final char SEPARATOR = ';';

    /** Separator of the values copied to the clipboard, as spreadsheets paste them. */
    private static final char CLIPBOARD_SEPARATOR = '\t';

    /**
     * Writes the objects of every model of a dataset to a CSV file separated by ';'. The header is
     * "Model;ObjectId;X;Y;Z" followed by one column "set.attribute" for each attribute of the
     * models, in order of appearance; X, Y and Z are the center of the object bounds, and an
     * attribute takes the value of the first row of its set (empty when the model has no such
     * attribute).
     * @param dataSet Dataset to export
     * @param fileName CSV file to write
     * @param monitor Progress of the export, one step per model (may be null)
     * @throws Exception If the dataset cannot be read or the file written
     */
    public static void exportObjects(DataSet dataSet, String fileName, ProgressMonitor monitor) throws Exception {
        Model[] models = ModelMerger.createModels(dataSet);
        // Attribute columns: set name and attribute name, the union over the models.
        ArrayList<String[]> columns = new ArrayList<String[]>();
        for (Model model : models) {
            for (AttributeSetDefinition set : model.getDefinition().listAttributeSets()) {
                for (AttributeDefinition attribute : set.list()) {
                    if (indexOf(columns, set.getName(), attribute.getName()) < 0) columns.add(new String[] {set.getName(), attribute.getName()});
                }
            }
        }
        if (monitor != null) monitor.newTask("Exporting '" + dataSet.getDataSetName() + "'", 0, models.length);
        BufferedWriter writer = FileSystem.writeTextFile(fileName);
        try {
            ArrayList<String> header = new ArrayList<String>();
            header.add("Model");
            header.add("ObjectId");
            header.add("X");
            header.add("Y");
            header.add("Z");
            for (String[] column : columns) header.add(column[0] + "." + column[1]);
            writeLine(writer, header, SEPARATOR);
            long count = 0;
            for (int m = 0; m < models.length; m++) {
                Model model = models[m];
                ModelDefinition definition = model.getDefinition();
                for (int i = 0; i < model.getObjectCount(); i++) {
                    SpatialInformationObject object = model.getObject(i);
                    ArrayList<String> row = new ArrayList<String>();
                    row.add(definition.getName());
                    row.add(Long.toString(object.getObjectId()));
                    SpatialObject spatialObject = object.getSpatialObject();
                    SpatialBounds bounds = (spatialObject == null) ? null : spatialObject.getBounds();
                    if ((bounds == null) || !bounds.isValid()) {
                        row.add("");
                        row.add("");
                        row.add("");
                    } else {
                        row.add(Double.toString(bounds.getCenterX()));
                        row.add(Double.toString(bounds.getCenterY()));
                        row.add(Double.toString(bounds.getCenterZ()));
                    }
                    for (String[] column : columns) {
                        Object value = (definition.findAttributeSet(column[0]) == null) ? null : object.getAttribute(definition, column[0], column[1]);
                        row.add((value == null) ? "" : value.toString());
                    }
                    writeLine(writer, row, SEPARATOR);
                    count++;
                }
                if ((monitor != null) && monitor.position(m + 1)) break;
            }
            Message.print("CSVExport", "Exported " + count + " objects of dataset '" + dataSet.getDataSetName() + "' to '" + fileName + "'");
        } finally {
            writer.close();
            if (monitor != null) monitor.finishTask();
        }
    }

    /**
     * Copies the coordinates of the geometry of objects to the clipboard, one line
     * "ObjectId, X, Y, Z" (tab separated) for each coordinate.
     * @param objects Objects to copy
     * @param withHeader True to start with a line naming the columns
     */
    public static void copySpatialComponentToClipboard(SpatialInformationObject[] objects, boolean withHeader) {
        StringBuilder text = new StringBuilder();
        if (withHeader) appendLine(text, new String[] {"ObjectId", "X", "Y", "Z"});
        for (SpatialInformationObject object : objects) {
            SpatialObject spatialObject = object.getSpatialObject();
            if (spatialObject == null) continue;
            boolean hasZ = spatialObject.getCoordinateModel().hasComponentZ();
            for (Coordinate coordinate : spatialObject.listCoordinates()) {
                appendLine(text, new String[] {Long.toString(object.getObjectId()), Double.toString(coordinate.getX()),
                    Double.toString(coordinate.getY()), hasZ ? Double.toString(coordinate.getZ()) : ""});
            }
        }
        ClipboardUtil.setString(text.toString());
    }

    /**
     * Copies the attributes of objects to the clipboard, one tab separated line for each object,
     * with a column for each attribute of each set of the model (first row of the set).
     * @param dataSet Dataset of the objects, for joined attribute tables
     * @param model Definition of the model of the objects
     * @param objects Objects to copy
     * @param withHeader True to start with a line naming the columns "set.attribute"
     * @throws Exception If the attribute values cannot be read
     */
    public static void copyAttributeComponentToClipboard(DataSet dataSet, ModelDefinition model, SpatialInformationObject[] objects,
                                                         boolean withHeader) throws Exception {
        AttributeSetDefinition[] sets = model.listAttributeSets();
        StringBuilder text = new StringBuilder();
        if (withHeader) {
            ArrayList<String> header = new ArrayList<String>();
            for (AttributeSetDefinition set : sets) {
                for (AttributeDefinition attribute : set.list()) header.add(set.getName() + "." + attribute.getName());
            }
            appendLine(text, header.toArray(new String[0]));
        }
        for (SpatialInformationObject object : objects) {
            ArrayList<String> row = new ArrayList<String>();
            for (AttributeSetDefinition set : sets) {
                for (AttributeDefinition attribute : set.list()) {
                    Object[] values = object.getNamedAttributeValues(dataSet, model, set.getName(), attribute.getName());
                    Object value = ((values == null) || (values.length == 0)) ? null : values[0];
                    row.add((value == null) ? "" : value.toString());
                }
            }
            appendLine(text, row.toArray(new String[0]));
        }
        ClipboardUtil.setString(text.toString());
    }

    private static int indexOf(ArrayList<String[]> columns, String setName, String attributeName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i)[0].equals(setName) && columns.get(i)[1].equals(attributeName)) return i;
        }
        return -1;
    }

    /**
     * Quotes a value holding the separator, a quote or a line break, doubling its quotes.
     */
    private static String quote(String value, char separator) {
        if ((value.indexOf(separator) < 0) && (value.indexOf('"') < 0) && (value.indexOf('\n') < 0) && (value.indexOf('\r') < 0)) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static void writeLine(BufferedWriter writer, ArrayList<String> values, char separator) throws Exception {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) writer.write(separator);
            writer.write(quote(values.get(i), separator));
        }
        writer.newLine();
    }

    private static void appendLine(StringBuilder text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) text.append(CLIPBOARD_SEPARATOR);
            text.append(quote(values[i], CLIPBOARD_SEPARATOR));
        }
        text.append('\n');
    }

    private CSVExport() {
    }
}
