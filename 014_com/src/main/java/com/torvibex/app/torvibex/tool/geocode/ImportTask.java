/*
 * Reads every row of a table and turns it into spatial objects of a new model: single points,
 * points merged by identical coordinate, polylines split by a key column, or 3D boxes. runTask
 * first asks the table for its row count to set up the progress monitor. buildModel then derives
 * the attribute schema and the coordinate model from the table columns. Only after that are rows
 * streamed through addRow, which parses coordinates with fetchCoordinate and, depending on
 * importType, either adds an object at once or accumulates per-run state in an ImportState. After
 * the last row, runTask flushes whatever is still pending, and the result is read through
 * getGeneratedModel and getProblematicRows.
 */
package com.torvibex.app.torvibex.tool.geocode;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBoxUtil;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.join.TableUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ImportTask implements Task {

    public static final String MODULE = "ImportTask";

    /**
     * Import modes passed to the constructor. isPointType accepts the two point constants and
     * isBoxType only TYPE_BOX; any other value, including both polygon constants, takes the
     * polyline branch in buildModel, addRow and runTask.
     */
    public static final int TYPE_POINT = 10;
    public static final int TYPE_POINT_UNIQUE = 20;
    public static final int TYPE_POLYGON_ONEQUALS = 30;
    public static final int TYPE_POLYGON_ONCHANGE = 40;
    public static final int TYPE_BOX = 50;

    private I_Table table;

    private String tableName;
    private String sourceCRS;

    /**
     * Zero-based indices into the converted record array. A zColumn of -1 selects a 2D coordinate
     * model and a Z of 0.0, and the three box columns are read only in box mode.
     */
    private int xColumn, yColumn, zColumn, boxXColumn, boxYColumn, boxZColumn;
    private int importType;
    /**
     * Compared with the text of the key column in TYPE_POLYGON_ONEQUALS mode; a match makes that
     * row start a new line.
     */
    private String matchValue;

    private boolean hasHeader;

    private Model model;

    private AttributeSetDefinition attributeDefinitions;
    private CoordinateModel coordinateModel;

    /**
     * Indices of rows whose handling threw; it is created afresh at the start of runTask, so it is
     * null before the first run.
     */
    private ArrayList<Integer> problematicRows;

    private int keyColumn;

    /**
     * failed is set only when preparation (row count or model building) fails. running is true for
     * the whole of runTask. stopRequested is raised by requestStop or by the progress monitor and
     * ends the row loop.
     */
    private boolean failed = false;
    private boolean running = false;
    private boolean stopRequested = false;

    private ProgressMonitor progressMonitor;

    public ImportTask(I_Table table, String tableName, String sourceCRS, int importType, int xColumn, int yColumn, int zColumn, int boxXColumn, int boxYColumn, int boxZColumn, int keyColumn, String matchValue, boolean hasHeader, ProgressMonitor progressMonitor) {
        this.table = table;
        this.tableName = tableName;
        this.sourceCRS = sourceCRS;
        this.importType = importType;
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.zColumn = zColumn;
        this.boxXColumn = boxXColumn;
        this.boxYColumn = boxYColumn;
        this.boxZColumn = boxZColumn;
        this.keyColumn = keyColumn;
        this.matchValue = matchValue;
        this.hasHeader = hasHeader;
        this.progressMonitor = progressMonitor;

    }

    public String getTableName() {
        return tableName;
    }

    public String getSourceCRS() {
        return sourceCRS;
    }

    public int getImportType() {
        return importType;
    }


    public boolean isFailed() {
        return failed;
    }

    public boolean isRunning() {
        return running;
    }


    public void requestStop() {
        stopRequested = true;
    }

    // ################################################
    // ################################################
    // Helpers and model construction
    // ################################################
    // ################################################

    // Loop through the attribute set to find the first free numbered name
    private static String uniqueAttributeName(String baseName, AttributeSetDefinition attributeSetDefinition) {
        // Appends a space and a counter to baseName and returns the first candidate not yet
        // defined; e.g. a third column named X, when X and X 1 already exist, fails on X 1 and
        // gets X 2.
        String prefix = baseName + " ";
        int postfix = 1;
        while (attributeSetDefinition.find(prefix + postfix) != null) {
            postfix++;
        }
        return prefix + postfix;
    }


    /**
     * Must run before any row is added, because addRow reads coordinateModel, attributeDefinitions
     * and model. One attribute definition is made per table column, in column order, so record
     * indices line up with attribute positions.
     */
    private void buildModel() throws Exception {
        // Get CoordinateModel
        if (zColumn == -1) {
            coordinateModel = CoordinateModel.CM_2D;
        } else {
            coordinateModel = CoordinateModel.CM_3D;
        }

        attributeDefinitions = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

        ColumnDefinition[] columnDefinitions = table.getColumnDefinitions();
        // With hasHeader set, attributes are numbered Attribute 1, Attribute 2 and so on, and
        // runTask feeds the column names in as the first row; otherwise the table's own column
        // names become the attribute names.
        if (hasHeader) {
            // Give each attribute generic names
            for (int i = 0; i < columnDefinitions.length; i++) {
                ColumnDefinition cd = columnDefinitions[i];
                attributeDefinitions.add(new AttributeDefinition("Attribute " + (i + 1), "", TableUtil.toOrbitAttributeType(cd), null));
            }

        } else {
            // Preserve header names
            for (int i = 0; i < columnDefinitions.length; i++) {
                ColumnDefinition cd = columnDefinitions[i];

                // If a name is duplicate, append a counter postfix
                String name = cd.getName();
                // A repeated column name would clash within the attribute set, so each later
                // duplicate gets a numbered variant from uniqueAttributeName.
                if (attributeDefinitions.find(cd.getName()) != null) {
                    name = uniqueAttributeName(cd.getName(), attributeDefinitions);
                }

                attributeDefinitions.add(new AttributeDefinition(name, "", TableUtil.toOrbitAttributeType(cd), null));
            }

        }

        ModelDefinition modelDef;

        // The model definition is chosen per geometry family: one for both point modes, one for
        // boxes, and one shared by both polygon modes.
        if (isPointType(importType)) {
            modelDef = new ModelDefinition(1, "Model", coordinateModel, 1, 0);
        } else if (isBoxType(importType)) {
            modelDef = new ModelDefinition(1, "Model", coordinateModel, 6, 2);
        } else {
            modelDef = new ModelDefinition(1, "Model", coordinateModel, 5, 1);
        }

        modelDef.addAttributeSet(attributeDefinitions);

        // Create
        this.model = Model.create(modelDef);
    }


    private static boolean isPointType(int val) {
        if (val == TYPE_POINT) {
            return true;
        }
        if (val == TYPE_POINT_UNIQUE) {
            return true;
        }
        return false;
    }

    private static boolean isBoxType(int val) {
        if (val == TYPE_BOX) {
            return true;
        }
        return false;
    }

    // ################################################
    // ################################################
    // Helpers
    // ################################################
    // ################################################

    public static double fetchCoordinate(Object o) throws Exception {

        // Strings are trimmed and every comma becomes a dot before parsing, so "12,5" yields 12.5.
        // Numbers are widened to double, and any other type, including null, raises
        // NumberFormatException, which the row loop in runTask records as a problematic row.
        if (o instanceof String) {

            String string = (String) o;

            string = string.trim();

            // Enforce English Locale, with Dot Decimal separator
            string = string.replace(",", ".");

            return Double.parseDouble(string);
        }

        if (o instanceof Number) {
            Number n = (Number) o;
            return n.doubleValue();
        }

        throw new NumberFormatException("Invalid object type for coordinate ordinal!");
    }

    // ##############################################
    // Iteration State
    // ##############################################

    /**
     * State holder for iteration.
     */
    class ImportState {

        /**
         * Per-run mutable state shared by runTask and addRow. nextObjectId numbers objects only in
         * TYPE_POINT mode; the other modes use the model's object count plus one.
         */
        int nextObjectId = 1;

        /**
         * Zero-based index of the row being handled. It counts the header row when hasHeader is
         * set, and it is the value recorded in problematicRows and reported as the processed
         * total.
         */
        int rowIndex = 0;

        /**
         * Key column text of the previous row, used only in TYPE_POLYGON_ONCHANGE; it is null
         * until the first row.
         */
        String lastKey;

        /**
         * Path of the polyline under construction; null means the next row starts a new path with
         * moveTo.
         */
        SPath currentPath = null;

        /**
         * Both maps are keyed by the coordinate's toString, so two rows count as the same point
         * exactly when their coordinates print identically.
         */
        private HashMap<String, List<AttributeSet>> attributeSetsByKey;
        private HashMap<String, Coordinate> coordinatesByKey;

        /**
         * Attribute sets of the rows belonging to the object being built. Point and box modes
         * empty it after every row, while polyline mode keeps one entry per row of the current
         * line.
         */
        List<AttributeSet> pendingAttributeSets = new ArrayList<AttributeSet>();

        public ImportState() {
            attributeSetsByKey = new HashMap<String, List<AttributeSet>>();
            coordinatesByKey = new HashMap<String, Coordinate>();
        }

        public List<AttributeSet> getAttributeSets(String key) {
            return attributeSetsByKey.get(key);
        }

        public Coordinate getCoordinate(String key) {
            return coordinatesByKey.get(key);
        }

        /**
         * Replaces any existing entry for the key with a new one-element list. addRow calls it
         * only when the key is absent, and otherwise appends to the list it gets back.
         */
        public void putAttributeSet(String key, AttributeSet as, Coordinate c) {
            List<AttributeSet> l = new ArrayList<AttributeSet>();
            l.add(as);

            attributeSetsByKey.put(key, l);
            coordinatesByKey.put(key, c);
        }

        public Set<String> getKeySet() {
            return attributeSetsByKey.keySet();
        }

    }

    @Override
    public void runTask() {
        // Reset on every run so a second call does not carry over earlier row indices.
        problematicRows = new ArrayList<Integer>();
        running = true;
        try {

            I_QueryResult res;

            try {
                // Get row count to set and update progress monitor if available
                res = table.query(2, null, null, null);
                if (res.next()) {
                    // Set row count on the progress monitor
                    int tableRows = (Integer) res.getObject(1);
                    if (progressMonitor != null) {
                        progressMonitor.newTask("Importing " + tableRows + " rows...", 0, tableRows);
                    }

                } else {
                    failed = true;
                    throw new RuntimeException("Failed to get rowcount!");
                }

                // Build the Orbit model template
                buildModel();
            } catch (Exception e) {
                Message.printError(MODULE, e, "Error while preparing import!");
                failed = true;
                // Returning here still runs the outer finally, so running is cleared and the
                // monitor is finished.
                return;
            }

            int[] xyColumns;
            // Only the unique-point mode passes the X and Y columns to the query; every other mode
            // passes null.
            if (importType == TYPE_POINT_UNIQUE) {
                xyColumns = new int[]{this.xColumn + 1, this.yColumn + 1};
            } else {
                xyColumns = null;
            }

            // The query expects 1-based column indices
            res = table.query(0, null, null, xyColumns);

            Object[] objects;
            ImportState importState = new ImportState();

            // Before we start, do we need to generate data for the header?
            // If so, generate the first row. Header is generated dynamically, and ignores the input
            if (hasHeader) {
                try {

                    // Create data
                    objects = new Object[res.getColumnDefinitions().length];
                    int j = 0;
                    for (ColumnDefinition cd : res.getColumnDefinitions()) {
                        objects[j++] = cd.getName();
                    }

                    addRow(importState, TableUtil.toOrbitRecord(objects, res.getColumnDefinitions()));

                } catch (Exception e) {
                    Message.printError(MODULE, e, "Error while parsing row. RowIndex = " + importState.rowIndex);
                    problematicRows.add(importState.rowIndex);
                } finally {
                    importState.rowIndex++;
                }
            }

            // The progress monitor is checked first. A true result from position marks a stop and
            // throws, so the current row is logged as problematic before the loop breaks. Any
            // other row that throws is logged and skipped, and the loop carries on.
            while (res.next() && !stopRequested) {
                try {

                    if (progressMonitor != null) {
                        if (progressMonitor.position(importState.rowIndex)) {
                            stopRequested = true;
                            throw new Exception("Task interrupted by user.");
                        }
                    }

                    objects = res.getObjects();
                    Object[] record = TableUtil.toOrbitRecord(objects, res.getColumnDefinitions());
                    addRow(importState, record);

                } catch (Exception e) {
                    Message.printError(MODULE, e, "Error while parsing row. RowIndex = " + importState.rowIndex);
                    problematicRows.add(importState.rowIndex);
                }

                // Breaking before the increment leaves rowIndex at the stopped row, so the final
                // message counts only the rows before it.
                if (stopRequested) {
                    break;
                }

                importState.rowIndex++;
            }

            // All rows have been iterated.

            // ##############################################
            // Post processing depending on type
            // ##############################################

            if (isPointType(importType)) {
                // Add objects
                if (importType == TYPE_POINT_UNIQUE) {

                    // One point object is made per distinct coordinate, carrying every attribute
                    // set collected for it. Object order follows HashMap iteration order, not row
                    // order.
                    for (String key : importState.getKeySet()) {

                        List<AttributeSet> listAs = importState.getAttributeSets(key);
                        Coordinate c = importState.getCoordinate(key);

                        CoordinateModel cm = coordinateModel;
                        AttributeSet[] array = listAs.toArray(new AttributeSet[0]);


                        SpatialPoint point;
                        SpatialInformationObject pointObject;

                        if (c != null) {
                            point = SpatialPoint.create(cm, c);
                            pointObject = new SpatialInformationObject(model.getObjectCount() + 1, point, array);
                            model.addObject(pointObject, true);
                        }
                    }

                }
            } else if (isBoxType(importType)) {
                // do nothing
            } else {

                // Add last object
                addLineObject(importState.currentPath, importState.pendingAttributeSets.toArray(new AttributeSet[0]));
            }


            Message.print(MODULE, "Processed " + importState.rowIndex + " rows as " + model.getObjectCount() + " objects.");

        } catch (Exception e) {
            Message.printError(MODULE, e, "Error during execution or iteration of query result.");
        } finally {
            running = false;
            if (progressMonitor != null) {
                progressMonitor.finishTask();
            }
        }

    }

    /**
     * This logic is shared for all row-handlers.
     *
     * @param importState importState
     * @param record      record
     */
    private void addRow(ImportState importState, Object[] record) throws Exception {

        // String values are trimmed in place, both for coordinate parsing and for the attribute
        // values. X, Y and Z are parsed before any state is touched, so a row with an unparsable
        // coordinate throws without changing pending data.
        for (int i = 0; i < record.length; i++) {
            if (record[i] instanceof String) {
                String string = (String) record[i];
                record[i] = string.trim();
            }
        }


        double x = fetchCoordinate(record[xColumn]);
        double y = fetchCoordinate(record[yColumn]);

        double z;
        if (zColumn < 0) {
            z = 0.0;
        } else {
            z = fetchCoordinate(record[zColumn]);
        }


        //
        // Point Handling
        //

        if (isPointType(importType)) {
            if (importType == TYPE_POINT) {

                // Each row becomes its own object; pendingAttributeSets carries only this row's
                // set and is cleared right after.
                importState.pendingAttributeSets.add(AttributeSet.create(attributeDefinitions, 0, record, true));

                // Add new object
                SpatialPoint point = SpatialPoint.create(coordinateModel, coordinateModel.createXYZ(x, y, z));


                SpatialInformationObject pointObject = new SpatialInformationObject(importState.nextObjectId++, point,
                        importState.pendingAttributeSets.toArray(new AttributeSet[0]));

                model.addObject(pointObject, true);

                importState.pendingAttributeSets.clear();

            } else if (importType == TYPE_POINT_UNIQUE) {


                // Rows with the same printed coordinate share one entry; e.g. two rows at (1, 2)
                // give one list of two attribute sets, which becomes a single point after the
                // loop.
                Coordinate c = coordinateModel.createXYZ(x, y, z);

                List<AttributeSet> set = importState.getAttributeSets(c.toString());

                if (set != null) {
                    AttributeSet as = AttributeSet.create(attributeDefinitions, 0, record, true);
                    set.add(as);
                } else {
                    AttributeSet as = AttributeSet.create(attributeDefinitions, 0, record, true);
                    importState.putAttributeSet(c.toString(), as, c);
                }


            }

            //
            // Box handling
            //
        } else if (isBoxType(importType)) {

            // The opposite corner comes from the three box columns, so boxZColumn has to be a
            // valid index even when zColumn is -1, in which case the first corner's Z is 0.0.
            double boxX = fetchCoordinate(record[boxXColumn]);
            double boxY = fetchCoordinate(record[boxYColumn]);
            double boxZ = fetchCoordinate(record[boxZColumn]);

            boolean ok = true;
            // Equal Z values would give a flat box, so a warning is printed and no object is built
            // for the row; its attribute set is not kept either.
            if (ok && boxZ == z) {
                ok = false;
                Message.printWarning(MODULE, "Z values of the box are the same!");
            }

            if (ok) {
                double sz1 = z, ez1 = boxZ;
                double sx1 = x, sy1 = y;
                double ex1 = boxX, ey1 = boxY;
                // Corners are swapped as whole triples so the start corner has the lower Z; e.g.
                // (0,0,10) and (5,5,2) are passed as start (5,5,2) and end (0,0,10).
                if (sz1 > ez1) {
                    sz1 = boxZ;
                    ez1 = z;

                    sx1 = boxX;
                    ex1 = x;

                    sy1 = boxY;
                    ey1 = y;
                }


                importState.pendingAttributeSets.add(AttributeSet.create(attributeDefinitions, 0, record, true));

                SpatialArea boxObject = SpatialBoxUtil.getNewSpatialBoxXYZ(coordinateModel, sx1, sy1, sz1, ex1, ey1, ez1);

                AttributeSet[] array1 = importState.pendingAttributeSets.toArray(new AttributeSet[0]);
                // When SpatialBoxUtil returns null, the row is dropped with a warning and no
                // object id is used.
                if (boxObject != null) {

                    SpatialInformationObject sio = new SpatialInformationObject(model.getObjectCount() + 1, boxObject, array1);

                    model.addObject(sio, true);

                } else {
                    Message.printWarning(MODULE, "Dropped illegal box.");
                }

            }

            // Cleared whether or not a box was built, so no attribute set leaks into the next row.
            importState.pendingAttributeSets.clear();


        } else {

            // Build up list of AttributeSets
            importState.pendingAttributeSets.add(AttributeSet.create(attributeDefinitions, 0, record, true));


            // Polygon building
            boolean newPoly = false;
            // A row whose key text equals matchValue starts a new line; e.g. with matchValue
            // START, the keys START, a, b, START give one three-row line before the fourth row
            // begins another. When the first row matches, the null path is flushed and ignored.
            if (importType == TYPE_POLYGON_ONEQUALS) {
                Object o1 = record[keyColumn];
                String piece = o1.toString();
                newPoly = matchValue.equals(piece);
            } else if (importType == TYPE_POLYGON_ONCHANGE) {
                // A line starts whenever the key text differs from the previous row's. The first
                // row always counts as a change, which flushes the still-null path without effect.
                // The keys A, A, B give a two-row line, and a new line begins at B.
                Object o1 = record[keyColumn];
                String piece = o1.toString();
                if (importState.lastKey == null) {
                    newPoly = true;
                } else {
                    newPoly = !importState.lastKey.equals(piece);
                }

                Message.print(MODULE, importState.lastKey + " ?= " + piece);

                importState.lastKey = piece;
            }

            // Add polygon between assignments,
            //   so code can be shared for the first or last poly
            if (newPoly) {
                // Create polygon from the previous rows; the current row starts the next one.

                AttributeSet set = importState.pendingAttributeSets.get(importState.pendingAttributeSets.size() - 1);
                // The current row belongs to the next line, so its set is taken off before the
                // previous line is built and then put back as the first set of the new list.
                // currentPath is reset so that this row's coordinate becomes the moveTo of the new
                // path.
                importState.pendingAttributeSets.remove(set);

                addLineObject(importState.currentPath, importState.pendingAttributeSets.toArray(new AttributeSet[0]));

                importState.pendingAttributeSets.clear();
                importState.pendingAttributeSets.add(set);
                importState.currentPath = null;
            }

            // Build up polygon
            if (importState.currentPath == null) {
                importState.currentPath = new SPath(coordinateModel);
                importState.currentPath.moveTo(coordinateModel.createXYZ(x, y, z));
            } else {
                importState.currentPath.lineTo(coordinateModel.createXYZ(x, y, z));
            }
        }
    }


    /**
     * Builds one line object from a path and the attribute sets of its rows, using the model's
     * object count plus one as the id.
     */
    private void addLineObject(SPath currentPath, AttributeSet[] attributeSets) {
        // If a polygon contains only one point, it is not valid - then simply ignore the rows
        if (currentPath == null || currentPath.getCoordinateCount() <= 1) {
            if (currentPath != null) {
                Message.printWarning(MODULE, "Dropped illegal polygon containing only one point.");
            }
            return;
        }

        SpatialInformationObject poly = new SpatialInformationObject(model.getObjectCount() + 1, new SpatialLine(currentPath), attributeSets);
        model.addObject(poly, true);
    }

    /**
     * Null until runTask starts. Indices use the same numbering as the progress monitor, with the
     * header row as 0 when hasHeader is set.
     */
    public List<Integer> getProblematicRows() {
        return problematicRows;
    }


    /**
     * Stays null if preparation failed; otherwise it holds every object added so far, including
     * after a stop.
     */
    public Model getGeneratedModel() {
        return model;
    }
}
