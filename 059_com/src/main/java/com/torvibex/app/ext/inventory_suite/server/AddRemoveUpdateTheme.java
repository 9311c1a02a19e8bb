/*
 * Keeps the database side of inventory themes for each connection: a registry table with one row
 * per theme, keyed by TABLE_NAME, and one data table per theme whose first column is the object
 * id. addTheme creates the registry when it is missing, builds the data table from the object id,
 * the table-type columns and the model's attribute set, and then inserts the registry row.
 * updateTheme drops and adds data-table columns and refreshes DRAWING_PATH, while removeTheme
 * deletes the row, the data table and an ODB file. Reads go through getRegistration, which also
 * records in the static CONNECTIONS map which connection serves a database name. updateTheme finds
 * its connection only in that map, so it throws for a database name until getRegistration,
 * addTheme or removeTheme has recorded that name in this process; TableManager.deleteLinkTables
 * uses the same map as a fallback.
 */
package com.torvibex.app.ext.inventory_suite.server;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.thema.WorkspaceObject;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Adds, changes and removes the database side of a theme: a row in the registry table {@link #REGISTRY} of the
 * connection and the theme's data table (one column per attribute).
 */
public final class AddRemoveUpdateTheme {

    /** Registry table of the themes of a connection. */
    public static final String REGISTRY = "INVENTORY_THEMES";
    /** Registry columns, in order. */
    public static final String[] COLUMNS = {"TABLE_NAME", "DATABASE_NAME", "GROUP_NAME", "DATA_TABLE", "METADATA", "ODB_PATH",
        "TABLE_TYPE", "PERMISSIONS", "DRAWING_PATH", "SOURCE", "STYLE", "CATEGORY", "MODEL_THEME", "CREATOR", "MODIFIER",
        "REMARK", "NOTE", "OBJECT_ID_COLUMN"};

    /** database name -> connection id, learned from the calls with a connection */
    private static final Map<String, String> CONNECTIONS = new HashMap<>();

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private AddRemoveUpdateTheme() {
    }

    static String connectionOf(String dataBaseName) {
        // Every read and write locks the map itself, because HashMap gives no thread safety on its
        // own; the result is null when no call in this process has recorded the name.
        synchronized (CONNECTIONS) {
            return CONNECTIONS.get(dataBaseName);
        }
    }

    private static void remember(String dataBaseName, String connectionID) {
        // A null database name is not recorded. A later call with the same name replaces the
        // connection id, so the most recent read or change wins.
        if (dataBaseName != null) {
            synchronized (CONNECTIONS) {
                CONNECTIONS.put(dataBaseName, connectionID);
            }
        }
    }

    /**
     * Creates the registry on first use. METADATA, ODB_PATH, DRAWING_PATH, REMARK, NOTE and
     * OBJECT_ID_COLUMN (positions 4, 5, 8 and 15 to 17) get VARCHAR(1024), and the other twelve
     * columns get VARCHAR(255). TABLE_NAME is the primary key, so a theme name appears at most
     * once per connection.
     */
    private static void ensureRegistry(DatabaseConnection db) throws Exception {
        if (ConnectionManager.tableExists(db, REGISTRY)) {
            return;
        }
        ArrayList<String> types = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            types.add(db.getColumnTypeName(Types.VARCHAR, i == 4 || i == 5 || i == 8 || i >= 15 ? 1024 : 255));
        }
        db.execute(db.getCreateTable(REGISTRY, Arrays.asList(COLUMNS), types, "TABLE_NAME", "PK_" + REGISTRY), true);
    }

    /** @return the registered values of a theme by column name, or null when it is not registered */
    static Map<String, String> getRegistration(String connectionID, String tableName) throws Exception {
        DatabaseConnection db = ConnectionManager.openShared(connectionID);
        // Returns null rather than throwing when the connection is unknown or has no registry yet,
        // so callers treat both cases as not registered.
        if (db == null || !ConnectionManager.tableExists(db, REGISTRY)) {
            return null;
        }
        // Selects the columns in COLUMNS order, so row index i maps to COLUMNS[i]. The name is
        // bound as a parameter, and only the first row is read, which is the only one because
        // TABLE_NAME is the primary key.
        List<Object[]> rows = TableManager.query(db, "SELECT " + String.join(",", COLUMNS) + " FROM " + REGISTRY
                + " WHERE TABLE_NAME = ?", Arrays.asList(tableName));
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        // Values become strings and SQL NULL stays null. A present key with a null value therefore
        // differs from an unregistered theme, which gives a null map.
        for (int i = 0; i < COLUMNS.length; i++) {
            Object v = rows.get(0)[i];
            out.put(COLUMNS[i], v == null ? null : v.toString());
        }
        // Each successful read records the theme's database name for this connection, which is
        // what lets updateTheme find the connection later.
        remember(out.get("DATABASE_NAME"), connectionID);
        return out;
    }

    private static String registered(String connectionID, String tableName, String column) throws Exception {
        // Works like getRegistration, except that an unregistered theme raises
        // IllegalArgumentException; a registered theme with an empty column still returns null.
        Map<String, String> reg = getRegistration(connectionID, tableName);
        if (reg == null) {
            throw new IllegalArgumentException("Theme not registered in " + connectionID + ": " + tableName);
        }
        return reg.get(column);
    }

    /** The workspaces (theme groups) registered in all connections. */
    public static WorkspaceObject[] getWorkspaces(I_ServiceContainer container) throws Exception {
        // Collects the distinct GROUP_NAME values of every connection's registry. The seen set
        // drops repeats across connections, so a group found in two connections is reported once,
        // with the first connection in ConnectionManager.list() order. Null group names are
        // skipped.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayList<WorkspaceObject> out = new ArrayList<>();
        for (String connectionID : ConnectionManager.list()) {
            try {
                DatabaseConnection db = ConnectionManager.openShared(connectionID);
                if (db == null || !ConnectionManager.tableExists(db, REGISTRY)) {
                    continue;
                }
                for (Object[] row : TableManager.query(db, "SELECT DISTINCT GROUP_NAME FROM " + REGISTRY, null)) {
                    String name = row[0] == null ? null : row[0].toString();
                    if (name != null && seen.add(name)) {
                        out.add(new WorkspaceObject(name, connectionID));
                    }
                }
            } catch (Exception e) {
                // A connection that fails to open or query is logged and skipped, so one failing
                // connection does not hide the workspaces of the others.
                Message.printWarning("AddRemoveUpdateTheme", "Cannot read workspaces of " + connectionID + ": " + e.getMessage());
            }
        }
        return out.toArray(new WorkspaceObject[0]);
    }

    public static String getDataBaseName(I_ServiceContainer container, String connectionID, String tableName) throws Exception {
        // Throws IllegalArgumentException when the theme is not registered in that connection.
        return registered(connectionID, tableName, "DATABASE_NAME");
    }

    /** @return the data table of a theme */
    public static String getTableName(I_ServiceContainer container, String connectionID, String tableName) throws Exception {
        // addTheme stores tableName itself as DATA_TABLE, so for themes registered there this
        // returns the theme name.
        return registered(connectionID, tableName, "DATA_TABLE");
    }

    private static String sqlType(DatabaseConnection db, int type) throws Exception {
        // Maps the type codes the callers pass: 7 to DOUBLE, 4 to INTEGER, 1 to SMALLINT, and
        // anything else to VARCHAR(255). Callers pass 0 when they have no code. The concrete type
        // name comes from the connection.
        switch (type) {
            case 7: return db.getColumnTypeName(Types.DOUBLE, 0);
            case 4: return db.getColumnTypeName(Types.INTEGER, 0);
            case 1: return db.getColumnTypeName(Types.SMALLINT, 0);
            default: return db.getColumnTypeName(Types.VARCHAR, 255);
        }
    }

    private static AttributeSetDefinition attributes(ModelDefinition model) {
        // A null model gives null, which addTheme treats as having no model attributes.
        return model == null ? null : model.findAttributeSetId(InventorySuiteClient.ATTRIBUTESET_ID);
    }

    /** Registers a theme and creates its data table: the object id, the table-type columns and the model attributes. */
    public static void addTheme(I_ServiceContainer container, String connectionID, String tableName, String metadata, String odbPath,
                                String dataBaseName, String group, ModelDefinition model, int[] attributeTypes, String ogid,
                                String tableType, String[] tableAttributes, String permissions, String drawingPath,
                                String source, String style, String category, String modelTheme, Legend legend,
                                String creator, String modifier, String remark, String note) throws Exception {
        // open throws for an unknown connection. The identifier call only validates tableName, so
        // a bad name fails before the registry or any table is touched.
        DatabaseConnection db = TableManager.open(connectionID);
        TableManager.identifier(tableName);
        ensureRegistry(db);
        // An already registered theme is refused. The check runs after ensureRegistry, so a
        // freshly created registry simply has no row.
        if (getRegistration(connectionID, tableName) != null) {
            throw new IllegalStateException("Theme exists already: " + tableName);
        }
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        // The object id column comes first, as VARCHAR(64), and becomes the primary key of the
        // data table.
        names.add(TableManager.identifier(ogid));
        types.add(db.getColumnTypeName(Types.VARCHAR, 64));
        // Table-type columns are VARCHAR(4000). A name already in the list is skipped, so a
        // duplicate does not produce a second column.
        if (tableAttributes != null) {
            for (String a : tableAttributes) {
                if (!names.contains(a)) {
                    names.add(TableManager.identifier(a));
                    types.add(db.getColumnTypeName(Types.VARCHAR, 4000));
                }
            }
        }
        // Model attributes take their SQL type from attributeTypes at the same position in the
        // attribute set. A null or shorter array gives 0 and therefore VARCHAR(255). For example,
        // attributes [HEIGHT, NAME] with types {7} give DOUBLE for HEIGHT and VARCHAR(255) for
        // NAME. A skipped duplicate still uses up its position.
        AttributeSetDefinition set = attributes(model);
        if (set != null) {
            for (int i = 0; i < set.size(); i++) {
                String a = set.get(i).getName();
                if (a != null && !names.contains(a)) {
                    names.add(TableManager.identifier(a));
                    types.add(sqlType(db, attributeTypes != null && i < attributeTypes.length ? attributeTypes[i] : 0));
                }
            }
        }
        // An existing data table is kept as it is, with no column check, and the theme is still
        // registered on it.
        if (!ConnectionManager.tableExists(db, tableName)) {
            db.execute(db.getCreateTable(tableName, names, types, ogid, "PK_" + tableName), true);
        }
        // Holds one value per registry column in COLUMNS order. DATA_TABLE gets tableName and
        // OBJECT_ID_COLUMN gets ogid.
        Object[] values = {tableName, dataBaseName, group, tableName, metadata, odbPath, tableType, permissions, drawingPath,
            source, style, category, modelTheme, creator, modifier, remark, note, ogid};
        StringBuilder q = new StringBuilder();
        // Builds one placeholder per registry column, eighteen in all, as '?,?,...'.
        for (int i = 0; i < COLUMNS.length; i++) {
            q.append(i == 0 ? "?" : ",?");
        }
        TableManager.update(db, "INSERT INTO " + REGISTRY + " (" + String.join(",", COLUMNS) + ") VALUES (" + q + ")",
                Arrays.asList(values));
        remember(dataBaseName, connectionID);
    }

    /**
     * Changes the data table of a theme: drops the removed attributes and adds the new ones.
     * The connection is the one that registered the database name.
     */
    public static void updateTheme(String drawingPath, ModelDefinition model, String labelOld, String dataBaseName, String dataTable,
                                   String[] removedAttributes, ArrayList<AttributeDefinition> addedAttributes,
                                   Integer[] attributeTypes) throws Exception {
        // The connection comes only from the in-memory map, so this throws until the database name
        // has been recorded in this process.
        String connectionID = connectionOf(dataBaseName);
        if (connectionID == null) {
            throw new IllegalStateException("No connection known for database " + dataBaseName);
        }
        DatabaseConnection db = TableManager.open(connectionID);
        TableManager.identifier(dataTable);
        // Each removed attribute is dropped in its own statement. A name that fails the identifier
        // check throws after the earlier drops have already run.
        for (String a : removedAttributes) {
            db.execute(db.getDropColumnTable(dataTable, TableManager.identifier(a)), true);
        }
        // All new columns are added in one statement. attributeTypes runs parallel to
        // addedAttributes, and a missing or null entry gives VARCHAR(255).
        if (!addedAttributes.isEmpty()) {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> types = new ArrayList<>();
            for (int i = 0; i < addedAttributes.size(); i++) {
                names.add(TableManager.identifier(addedAttributes.get(i).getName()));
                types.add(sqlType(db, i < attributeTypes.length && attributeTypes[i] != null ? attributeTypes[i] : 0));
            }
            db.execute(db.getAddColumnsTable(dataTable, names, types), true);
        }
        // Refreshes DRAWING_PATH only on the registry row that matches both the data table and the
        // database name.
        TableManager.update(db, "UPDATE " + REGISTRY + " SET DRAWING_PATH = ? WHERE DATA_TABLE = ? AND DATABASE_NAME = ?",
                Arrays.asList(drawingPath, dataTable, dataBaseName));
    }

    /** Unregisters a theme, drops its data table and deletes its ODB file in pathODB. */
    public static void removeTheme(I_ServiceContainer container, String connectionID, String tableName, String pathODB,
                                   String dataBaseName, String label) throws Exception {
        DatabaseConnection db = TableManager.open(connectionID);
        // Falls back to tableName when the theme is not registered, so a table of that name is
        // still dropped.
        String dataTable = getRegistration(connectionID, tableName) == null ? tableName
                : registered(connectionID, tableName, "DATA_TABLE");
        if (ConnectionManager.tableExists(db, REGISTRY)) {
            TableManager.update(db, "DELETE FROM " + REGISTRY + " WHERE TABLE_NAME = ?", Arrays.asList(tableName));
        }
        // The data table name must pass the identifier check before the drop; the registry row has
        // already been deleted by this point.
        if (ConnectionManager.tableExists(db, TableManager.identifier(dataTable))) {
            db.execute(db.getDropTable(dataTable), true);
        }
        if (pathODB != null) {
            // The file is '<pathODB>/<tableName>.odb'. A missing file is ignored, and a failed
            // delete only logs a warning, so the database removal stands.
            File odb = new File(pathODB, tableName + ".odb");
            if (odb.isFile() && !odb.delete()) {
                Message.printWarning("AddRemoveUpdateTheme", "Cannot delete " + odb.getPath());
            }
        }
        // Records the database name for this connection even after the removal, so connectionOf
        // still finds it.
        remember(dataBaseName, connectionID);
    }
}
