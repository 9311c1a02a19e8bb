/*
 * Reads a delimited text file of points into in-memory models, and writes datasets through
 * CSVExport. openResource only records the file name. The first readResource parses the whole file
 * under the lock: the header row is sorted into X/Y/Z, model, id and attribute columns, the
 * attribute columns are grouped into attribute sets, and each row becomes an object of the model
 * named in that row. The resulting read-only MemoryDataSet is cached until closeResource or
 * resetResource drops it. writeResource resets before exporting, so the next read parses the newly
 * written file.
 */
package com.torvibex.orbitx.driver.csv;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbit.tool.csv.CSVExport;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Resource driver of CSV files of points. The first line names the columns: "X" and "Y" (any
 * case) give the point, an optional "Z" its height, an optional "Model" the model of the row and
 * an optional "ObjectId" its id; every other column is a text attribute, "set.attribute" naming
 * its attribute set (set "Attributes" without a dot). Values are separated by ';', else ',',
 * else tabs, as found in the first line, and may be quoted with '"'. Datasets are written as
 * {@link CSVExport} does, which this driver reads back.
 */
public final class CSVDriver implements ResourceDriver {

    /** Set of the attribute columns without set name. */
    private static final String DEFAULT_SET_NAME = "Attributes";

    /**
     * Dataset given through setContext; this driver only stores it and hands it back.
     */
    private DataSet context;
    /**
     * Guards dataSet, so concurrent reads parse the file only once and a close cannot interleave
     * with a read.
     */
    private final Object lock = new Object();
    /**
     * File name from openResource, used by both reading and writing, so openResource has to be
     * called before either.
     */
    private String resourceName;
    /* Dataset read, null until the first read and after a close or reset. */
    private DataSet dataSet;

    @Override
    public DataSet getContext() {
        return context;
    }

    @Override
    public void setContext(DataSet context) {
        this.context = context;
    }

    @Override
    public ResourceDriverInfo getDriverInfo() throws Exception {
        // Declares the format's capabilities: several named models of point objects with Z,
        // several named attribute tables, and preserved object ids.
        Properties properties = FormatProperties.createDefaultProperties();
        for (String name : new String[] {"ALLOWS_MULTIPLE_MODELS", "ALLOWS_EMPTY_MODELS", "PRESERVES_MODEL_NAMES", "STORES_POINT_SPATIAL_OBJECTS",
                "STORES_Z_COORDINATE", "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", "PRESERVES_ATTRIBUTE_TABLE_NAMES", "PRESERVES_OBJECT_IDENTIFIERS",
                "ALLOWS_NO_ATTRIBUTE_ROWS"})
            FormatProperties.setBoolean(properties, name, true);
        // Read and write quality come from the settings, with 1.0f as the default passed to
        // Numbers.getFloat.
        float readQuality = Numbers.getFloat(Settings.get("driver.csv.read.quality"), 1.0f);
        float writeQuality = Numbers.getFloat(Settings.get("driver.csv.write.quality"), 1.0f);
        ResourceFormat format = new ResourceFormat("CSV", "Comma Separated Values", "1.0", "*.csv", readQuality, writeQuality, true, false,
                properties);
        return new ResourceDriverInfo(CSVDriver.class.getName(), "CSV Driver", "Orbit", Versions.CURRENT_VERSION,
                new ResourceFormat[] {format});
    }

    @Override
    public void openResource(ResourcePool pool, String name, Properties properties) throws Exception {
        // Only a plain file name is accepted; a pool is refused before any name is stored.
        if (pool != null)
            throw new RuntimeException("CSVDriver : Cannot open resource '" + name + "' from a resource pool");
        this.resourceName = name;
    }

    @Override
    public void closeResource() throws Exception {
        synchronized (lock) {
            // An error while closing is printed rather than rethrown, so the cached dataset is
            // still cleared and closeResource does not fail.
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    Message.printError("CSVDriver", e, "Error while closing dataset");
                }
            }
            dataSet = null;
        }
    }

    @Override
    public void resetResource() throws Exception {
        // Dropping the cached dataset is all a reset needs to do, because the next readResource
        // parses the file again.
        closeResource();
    }

    @Override
    public boolean hasDynamicReading() {
        // The whole file is parsed at once, so no reading happens after readResource returns.
        return false;
    }

    @Override
    public boolean canReadResource() throws Exception {
        return true;
    }

    /** The file is read once, into a dataset that cannot be edited, kept until the resource is closed. */
    @Override
    public DataSet readResource(boolean background) throws Exception {
        synchronized (lock) {
            // Only the first call parses the file. Later calls get the same object whatever the
            // background flag says.
            if (dataSet == null) {
                DataSetDescription description = new DataSetDescription(resourceName);
                description.setCRS(DataSetCRS.getResourceCRS(resourceName));
                // The models are wrapped with NO_EDITING, so the read dataset cannot be edited in
                // place; changes reach the file only through writeResource.
                dataSet = new MemoryDataSet(description, DataSetPermissions.NO_EDITING, read(resourceName), null, resourceName, null, null);
            }
            return dataSet;
        }
    }

    @Override
    public boolean canWriteResource() throws Exception {
        return true;
    }

    /** Any dataset can be written, its objects as the centres of their bounds, so checking finds no problem. */
    @Override
    public void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) throws Exception {
        // A check returns at once and adds nothing to the statuses.
        if (checkOnly)
            return;
        // The cache is dropped before exporting, so a later read parses the file just written
        // instead of returning the old models.
        resetResource();
        CSVExport.exportObjects(dataSet, resourceName, null);
    }

    /* The models of a CSV file. */
    private static Model[] read(String fileName) throws Exception {
        // The file is decoded as UTF-8. A leading byte order mark is removed so that the first
        // header name can still match "X".
        String text = new String(FileSystem.readFile(fileName), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF"))
            text = text.substring(1);
        int end = text.indexOf('\n');
        String firstLine = (end < 0) ? text : text.substring(0, end);
        char separator = firstLine.indexOf(';') >= 0 ? ';' : firstLine.indexOf(',') >= 0 ? ',' : '\t';
        ArrayList<String[]> rows = parse(text, separator);
        // Only an empty text gives no rows, because parse adds a row for every newline.
        if (rows.isEmpty())
            throw new RuntimeException("CSVDriver : File '" + fileName + "' is empty");

        /* The columns. */
        String[] header = rows.get(0);
        // Header names are trimmed and compared without case. If a name repeats, the later column
        // wins for X, Y, Z, Model and ObjectId.
        int x = -1, y = -1, z = -1, modelColumn = -1, idColumn = -1;
        ArrayList<Integer> attributeColumns = new ArrayList<Integer>();
        for (int c = 0; c < header.length; c++) {
            String name = header[c].trim();
            if (name.equalsIgnoreCase("X")) x = c;
            else if (name.equalsIgnoreCase("Y")) y = c;
            else if (name.equalsIgnoreCase("Z")) z = c;
            else if (name.equalsIgnoreCase("Model")) modelColumn = c;
            else if (name.equalsIgnoreCase("ObjectId")) idColumn = c;
            else attributeColumns.add(Integer.valueOf(c));
        }
        // Both X and Y are required. Z, Model and ObjectId are optional.
        if (x < 0 || y < 0)
            throw new RuntimeException("CSVDriver : File '" + fileName + "' has no X and Y columns");

        /* The attribute sets, in column order: set name -> definition; each column's set and index. */
        LinkedHashMap<String, AttributeSetDefinition> sets = new LinkedHashMap<String, AttributeSetDefinition>();
        AttributeSetDefinition[] columnSet = new AttributeSetDefinition[header.length];
        int[] columnIndex = new int[header.length];
        for (Integer column : attributeColumns) {
            String name = header[column].trim();
            // Only a dot after the first character splits the name. "road.width" gives set "road"
            // and attribute "width", while "width" and ".width" both go to the default set
            // unchanged.
            int dot = name.indexOf('.');
            String setName = (dot > 0) ? name.substring(0, dot) : DEFAULT_SET_NAME;
            String attributeName = (dot > 0) ? name.substring(dot + 1) : name;
            AttributeSetDefinition set = sets.get(setName);
            if (set == null)
                sets.put(setName, set = new AttributeSetDefinition(sets.size() + 1, setName));
            columnSet[column] = set;
            // The column's position in its set is taken before the attribute is added, so it
            // counts up from 0 within each set.
            columnIndex[column] = set.size();
            set.add(new AttributeDefinition(attributeName, null, 8, null));
        }

        /* The rows, a model for each value of the model column. */
        CoordinateModel coordinateModel = (z >= 0) ? CoordinateModel.CM_3D : CoordinateModel.CM_2D;
        LinkedHashMap<String, Model> models = new LinkedHashMap<String, Model>();
        for (int r = 1; r < rows.size(); r++) {
            String[] row = rows.get(r);
            // Only a fully empty line is skipped. A line such as ";;" still makes an object with
            // no point.
            if (row.length == 1 && row[0].trim().length() == 0)
                continue;
            // Without a Model column every row goes to the default model. A row too short to reach
            // the column goes to a model named by the empty string.
            String modelName = (modelColumn >= 0) ? value(row, modelColumn) : ModelDefinition.DEFAULT_MODEL_NAME;
            Model model = models.get(modelName);
            if (model == null) {
                // Model ids start at 1 in order of first appearance. Every model receives all the
                // attribute sets and the point geometry.
                ModelDefinition definition = new ModelDefinition(models.size() + 1, modelName, coordinateModel, 1, ModelDefinition.POINT);
                for (AttributeSetDefinition set : sets.values())
                    definition.addAttributeSet(set);
                models.put(modelName, model = Model.create(definition));
            }
            long id;
            SpatialPoint point = null;
            try {
                // Without an ObjectId column ids count up within each model: the third object
                // added to a model gets 3.
                id = (idColumn >= 0) ? Long.parseLong(value(row, idColumn).trim()) : model.getObjectCount() + 1;
                String xText = value(row, x).trim(), yText = value(row, y).trim();
                // An empty X or Y leaves the object without a point rather than failing. An empty
                // Z becomes 0.
                if (xText.length() > 0 && yText.length() > 0) {
                    String zText = (z >= 0) ? value(row, z).trim() : "";
                    Coordinate coordinate = (z >= 0)
                            ? coordinateModel.createXYZ(Double.parseDouble(xText), Double.parseDouble(yText), zText.length() == 0 ? 0 : Double.parseDouble(zText))
                            : coordinateModel.createXY(Double.parseDouble(xText), Double.parseDouble(yText));
                    point = SpatialPoint.create(coordinateModel, coordinate);
                }
            } catch (NumberFormatException e) {
                throw new RuntimeException("CSVDriver : Invalid number on line " + (r + 1) + " of '" + fileName + "'", e);
            }
            /* One attribute set of each definition, empty values left null. */
            ArrayList<AttributeSet> attributeSets = new ArrayList<AttributeSet>();
            // Every row gets one attribute set for each definition, even when all its values are
            // empty.
            for (AttributeSetDefinition set : sets.values()) {
                Object[] values = new Object[set.size()];
                for (Integer column : attributeColumns) {
                    String v = value(row, column);
                    // Only the columns belonging to this set fill it. An empty value stays null
                    // rather than becoming an empty string.
                    if (columnSet[column] == set && v.length() > 0)
                        values[columnIndex[column]] = v;
                }
                attributeSets.add(new AttributeSet(set.getId(), 1, values));
            }
            model.addObject(new SpatialInformationObject(id, point, attributeSets.toArray(new AttributeSet[0])), false);
        }
        // The count includes any skipped empty lines, because it is taken from the parsed rows
        // minus the header.
        Message.print("CSVDriver", "Read " + (rows.size() - 1) + " rows of '" + fileName + "' into " + models.size() + " models");
        return models.values().toArray(new Model[0]);
    }

    /**
     * A row shorter than the header gives empty strings for its missing trailing columns.
     */
    private static String value(String[] row, int column) {
        return (column < row.length) ? row[column] : "";
    }

    /* The rows of the text: values split at the separator outside quotes, "" inside quotes being a quote. */
    private static ArrayList<String[]> parse(String text, char separator) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        ArrayList<String> row = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    value.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == separator) {
                row.add(value.toString());
                value.setLength(0);
            } else if (c == '\n') {
                row.add(value.toString());
                value.setLength(0);
                rows.add(row.toArray(new String[0]));
                row.clear();
            } else if (c != '\r') {
                value.append(c);
            }
        }
        // A last line without a trailing newline is still added, while a final newline adds no
        // empty row.
        if (value.length() > 0 || !row.isEmpty()) {
            row.add(value.toString());
            rows.add(row.toArray(new String[0]));
        }
        return rows;
    }
}
