package com.torvibex.orbitx.publisher.log;

import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.I_TableFactory;
import com.torvibex.tool.table.TableManager;
import com.torvibex.toolx.datatable.ascii.ASCIIFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Insert records into logging tables from Publisher service.
 */
public class LogManager {

    /* Maps table names to column definitions. */
    private Map<String, ColumnDefinition[]> tableColumns = new HashMap<>();

    /* Keeps a list of all open (writing) table instances so that we can re-use
     * them. This map will be blank when logging is disabled. */
    private Map<String, I_Table> openTables = new HashMap<>();

    /* Last insert id for locally known tables. */
    private Map<String, Long> lastIds = new HashMap<>();

    /* Backup log directory. */
    private File backupLogDirectory;

    /* Name of the SQL datasource to use, null/empty string to disable SQL. */
    private String dataSourceName;

    /* Logs can be disabled when not used or locks would not be appreciated. */
    private boolean enabled;

    /* Name of tables to which no records are pushed. */
    private Set<String> tableBlacklist;

    /**
     * New log manager.
     */
    public LogManager() {
        // The set is created here and never replaced, so the null check in pushRecord never fails
        // for it.
        tableBlacklist = new HashSet<>();
    }

    /**
     * Set the directory in which backup logs for some tables will be written.
     *
     * @param directory Directory.
     */
    public void setBackupLogDirectory(File directory) {
        // A missing directory keeps the previous value. That value starts as null, and a null
        // parent makes the ASCII log path a bare file name relative to the working directory.
        if(!directory.exists()) {
            Message.printWarning("LogManager", "Cannot set '" + directory +
                    "' as backup log directory!");
            return;
        }

        backupLogDirectory = directory;
    }

    /**
     * Enable or disable logging to tables.
     *
     * @param enabled Whether to log to table.
     */
    public void setEnabled(boolean enabled) {
        // Disabling closes every table and drops the cached ids. Enabling reopens nothing, so
        // tables are opened again lazily by the next pushed record.
        this.enabled = enabled;

        if(!enabled) {
            closeTables();
        }
    }

    /**
     * Set the name of the datasource to use, null/empty string to disable SQL
     * and just use ASCII tables.
     *
     * @param name Name.
     */
    public void setDataSourceName(String name) {
        // Blank names become null, so an empty string and null both mean ASCII only and count as
        // the same setting below.
        if(name != null && Strings.trim(name).length() == 0) {
            name = null;
        }

        // This is true only when the setting really changes, including between null and a name.
        // Setting the same name again keeps the open tables and cached ids.
        if(dataSourceName == null && name != null ||
                dataSourceName != null && name == null ||
                dataSourceName != null && name != null &&
                        !Strings.equals(dataSourceName, name)) {
            // Data source has changed, close existing tables and stage
            // re-opening when log push is done.

            dataSourceName = name;
            Message.print("LogManager", "Datasource changed to '" +
                    name + "'");
            // Closing also clears the cached ids, so the next insert reads the maximum id from the
            // new source.
            closeTables();
        }
    }

    /**
     * Returns the list of blacklisted tables.
     *
     * @return Blacklist.
     */
    public Set<String> getTableBlacklist() {
        // This returns the live set: names added or removed by callers take effect on the next
        // pushRecord.
        return tableBlacklist;
    }

    /**
     * Register a table into the logging system.
     *
     * This function must be called before any inserts can be made to the table.
     *
     * @param tableName Table name.
     * @param columns Table columns.
     */
    public void registerTable(String tableName, List<ColumnDefinition> columns) {
        // Registering a name again replaces its definitions. The order of the list is the column
        // order of every inserted row.
        tableColumns.put(tableName, columns.toArray(new ColumnDefinition[0]));
    }

    /**
     * Returns a list of locations in which a table may be present (Look for SQL
     * database and ASCII file.).
     *
     * @param tableName Table name to find locations.
     *
     * @return List of possible locations.
     */
    private List<String> getTableLocations(String tableName) {
        List<String> locations = new ArrayList<>();

        // SQL comes first, so the ASCII file is only tried when the data source fails.
        if(dataSourceName != null) {
            // Try to push the record to the data source.
            locations.add("SQL:" + dataSourceName + ":" + tableName);
        }

        // ASCII logging location is always added.
        locations.add("ASCII:" + new File(backupLogDirectory,
                tableName + ".log").getPath());

        return locations;
    }

    /**
     * Get the maximum value of the id column from the passed in table.
     *
     * The table passed in must have an int or long column named 'id'.
     *
     * @param tableName Name of table, used to get definitions.
     * @param table The table to get the maximum id from.
     *
     * @return Returns the maximum id that already exists in the table.
     */
    private Long getMaxId(String tableName, I_Table table) {
        Long maxId;

        // Ids are queried once per open table and then counted up in memory. closeTable and
        // closeTables clear this cache.
        if((maxId = lastIds.get(tableName)) != null) {
            // Stored in cache.
            return maxId;
        }

        ColumnDefinition[] definitions = tableColumns.get(tableName);
        ColumnDefinition idDef = null;

        // The table must be registered. pushRecord checks this before any call reaches here.
        for(ColumnDefinition d : definitions) {
            if(d.getName().equals("id")) {
                idDef = d;
                break;
            }
        }

        // Zero makes the first id 1 for an empty table or a table without an "id" column. A failed
        // query gives null, so no record is inserted with a duplicate id.
        maxId = 0L;

        if(idDef == null) {
            // Invalid table defined, could be tested earlier on.

            return maxId;
        }

        try {
            I_QueryResult result = table.query(4,
                    new ColumnFilter(new ColumnDefinition[] {idDef}), null, null);

            if(result.next()) {
                // Only types 5 and 4 are read. Any other id type leaves maxId at 0.
                if(idDef.getType() == 5) {
                    maxId = result.getLong(1);
                }

                if(idDef.getType() == 4) {
                    maxId = (long) result.getInt(1);
                }
            }
        } catch(Exception e) {
            // Query problem, maybe no id field.

            Message.printError("LogManager", e, "Error getting maximum value " +
                    "for the 'id' column.");
            return null;
        }

        return maxId;
    }

    /**
     * Push a new log record to the system.
     *
     * @param tableName Table to insert the record to.
     * @param record Record to insert into table.
     *
     * @return True on success.
     */
    public boolean pushRecord(String tableName, Map<String, Object> record) {
        if(!enabled) {
            // Disabled if not used or locks would not be appreciated.
            return false;
        }

        if(!tableColumns.containsKey(tableName)) {
            // Unknown table, cannot push.

            Message.print("LogManager", "Failed to push log record because " +
                    "table '" + tableName + "' is not registered.");
            return false;
        }

        // Lets find the table's location and other properties.
        boolean success = false;

        // The blacklist is checked after the registration check, so an unregistered name is
        // reported even when it is blacklisted.
        if(tableBlacklist != null && tableBlacklist.contains(tableName)) {
            // Table is blacklisted, the record is not pushed.
            return false;
        }

        // Pushes are serialized with closeTables on the same monitor, so an id is not read and
        // incremented by two pushes at once.
        synchronized(openTables) {
            // Try cached locations with known tables.

            success = insertRecord(tableName, null, record);

            // A failed insert on the cached table closes it and then tries each location in order.
            // The first location that accepts the record is cached by insertRecord and reused
            // until it fails.
            if(!success) {
                // Error in table instance, drop it. Attempting new location.

                closeTable(tableName);

                List<String> locations = getTableLocations(tableName);

                for(String tableLocation : locations) {
                    Message.print("LogManager", "Trying table location '" +
                            tableLocation + "'...");

                    success = insertAtLocation(tableName, tableLocation,
                            record);

                    if(success) {
                        Message.print("LogManager", "First insert was " +
                                "successful!");

                        break;
                    }
                }
            }
        }

        // If all else fails, log warning with record info.
        if(!success) {
            Message.printError("LogManager", "Dropped log record, " +
                    "table not available!");
            // The values are printed so a dropped record still appears in the message output.
            Message.print("LogManager", record.values().toString());
        }

        if(success) {
            Message.print("LogManager", "Pushed log record to '" + tableName +
                    "'");
        }

        return success;
    }

    /**
     * Insert a record into a table in the provided location.
     *
     * @param tableName Table name.
     * @param location Table location.
     * @param record Log record.
     *
     * @return True on success.
     */
    private boolean insertAtLocation(String tableName, String location,
                                     Map<String, Object> record) {
        try {
            ColumnDefinition[] definitions = tableColumns.get(tableName);
            I_TableFactory factory = TableManager.createFactory(location);

            // A location whose kind has no factory is skipped, and the next location is tried.
            if(factory == null) {
                Message.print("LogManager",
                        "Table factory was unable to open " +
                                "table location: '" + location + "'");
                return false;
            }

            I_Table table;
 
            if(factory.exists(location)) {

                // Only the login table gets the column upgrade. Other tables open with their
                // registered definitions as they are.
                if(Strings.equals(tableName, Logging.TABLE_PUBLICATION_LOGIN)) {
                    // Older login tables may lack the two concurrent session columns.
                    I_Table openTable = getTable(tableName, false);

                    // getTable(tableName, false) opens the table without definitions, so an older
                    // layout still opens. It searches every location in order, not only the one
                    // passed in.
                    if(openTable != null) {
                        if(openTable instanceof ASCIIFile) {
                            // This is an ASCII log, lets make sure that backups are kept before changing the table
                            ASCIIFile tab = (ASCIIFile) openTable;
                            // Backups are switched on before insertColumns rewrites the ASCII
                            // file.
                            tab.setKeepDMLBackups(true);
                        }

                        // Lets grab column definitions from the open table and compare with what we want, then insert
                        // both columns if needed.

                        ColumnDefinition[] tableDefs = openTable.getColumnDefinitions();
                        List<String> tableColumns = new ArrayList<>(tableDefs.length);

                        for(int i = 0; i < tableDefs.length; i++) {
                            tableColumns.add(tableDefs[i].getName());
                        }

                        // Sorting makes the signature independent of the column order in the file.
                        // The nine registered login columns sorted the same way would not match
                        // the string below.
                        tableColumns.sort(null);

                        String colSignature = Strings.join(tableColumns, ",");
                        Message.print("LogManager", "Sig: " + colSignature);

                        // This is an exact match of the seven older columns. Any other layout is
                        // left as it is.
                        if(Strings.equals(colSignature, "date_time,id,ip_address,publication_id,publication_name,timestamp,username")) {
                            // This is the column signature without the two concurrent session columns
                            // (concurrent_session_publisher and concurrent_session_publication), add them.

                            openTable.insertColumns(new ColumnDefinition[] {
                                    new ColumnDefinition("concurrent_session_publisher", 4),
                                    new ColumnDefinition("concurrent_session_publication", 4)
                            });
                        }

                        openTable.close();
                    }
                }

                // Table exists, open it.
                table = factory.open(location, definitions);
            } else {
                // Table does not exist, create it.
                Message.print("LogManager", "Table '" + tableName + "' does " +
                        "not exist yet : Creating it.");
                // New tables always get the full registered definitions, including the concurrent
                // session columns.
                table = factory.create(location, definitions);
            }

            if(table == null) {
                // Error creating the table.
                return false;
            }

            // On success insertRecord caches this table, and later pushes skip the location
            // search. On failure the table is not cached, so it is closed here.
            if(!insertRecord(tableName, table, record)) {
                table.close();
                return false;
            }

            return true;
        } catch(Exception e) {
            Message.printError("LogManager", e, "Failed to open table '" +
                    location + "'.");
            return false;
        }
    }

    /**
     * Open the table with the given name and return it.
     *
     * @param tableName The table name to open.
     * @return Table object.
     */
    public I_Table getTable(String tableName) {
        return getTable(tableName, true);
    }

    /**
     * Open the table with the given name and return it.
     *
     * Opening without definitions allows the table to be opened even when its columns differ from the registered
     * ones.
     *
     * @param tableName The table name to open.
     * @param withDefinitions Open the table with definitions (True = open with the registered column definitions,
     *                        False = open(location) with no info on columns.)
     * @return Table object.
     */
    public I_Table getTable(String tableName, boolean withDefinitions) {
        try {
            // Lets find the table's location and other properties.
            List<String> locations = getTableLocations(tableName);

            ColumnDefinition[] definitions = tableColumns.get(tableName);

            I_TableFactory factory;
            I_Table table = null;

            for(String location : locations) {
                factory = TableManager.createFactory(location);

                // The first existing location wins, so SQL is returned before the ASCII file
                // whenever both exist.
                if(factory.exists(location)) {
                    // Table exists, open it.

                    if(withDefinitions) {
                        table = factory.open(location, definitions);
                    } else {
                        table = factory.open(location);
                    }

                    if(table != null) {
                        return table;
                    }
                }
            }

            // null when the table exists at no location.
            return table;
        } catch(Exception ex) {
            Message.printError("LogManager", ex, "Failed to open table '" +
                    tableName + "'.");
            return null;
        }
    }

    /**
     * Insert this record into the table and returns whether it was successful.
     *
     * @param tableName Table name to insert into.
     * @param table Open table. If not provided, the table will be found from
     *              the open tables list.
     * @param record Record to insert.
     *
     * @return True on success.
     */
    private boolean insertRecord(String tableName, I_Table table,
                                 Map<String, Object> record) {
        ColumnDefinition[] definitions = tableColumns.get(tableName);

        if(table == null) {
            // A null table means "use the cached one". pushRecord relies on this to try the cached
            // table first.
            table = openTables.get(tableName);
        }

        if(table == null) {
            return false;
        }

        // Generate a new id.
        Long id = getMaxId(tableName, table);
        if(id == null) {
            return false;
        }
        id++;
        record.put("id", id.intValue());

        // Convert map to array, default to empty value, if type mismatch.
        Object[] record1 = new Object[definitions.length];
        // Values follow the registered column order. Keys that are not columns are ignored.
        // Missing or incompatible values get the column's empty value.
        for(int i = 0; i < definitions.length; i++) {
            ColumnDefinition def = definitions[i];

            Object value = record.get(def.getName());

            if(value == null || !def.isTypeCompatible(value)) {
                value = def.getEmptyValue();
            }

            record1[i] = value;
        }

        // Push the record and store for re-use.
        try {
            table.insert(record1);
            // The id counter moves only after a successful insert, so a failed insert does not use
            // up an id.
            lastIds.put(tableName, id);
            openTables.put(tableName, table);

            // All done!
            return true;
        } catch(Exception e) {
            Message.printError("LogManager", e, "Insert for '" + tableName +
                    "' failed unexpectedly.");
            return false;
        }
    }

    /**
     * Close a logging table.
     *
     * @param tableName Name of the table to close.
     */
    private void closeTable(String tableName) {
        // When no table is cached, get returns null and the exception is caught here. Both maps
        // are still cleared below.
        try {
            openTables.get(tableName).close();
        } catch(Exception e) {
            Message.printError("LogManager", e, "Error closing table.");
        }

        openTables.remove(tableName);
        lastIds.remove(tableName);
    }

    /**
     * Flush and close all logging tables.
     */
    public void closeTables() {
        synchronized(openTables) {
            // The keys are copied first because closeTable removes entries, and iterating the live
            // key set while removing would throw.
            String[] keys = openTables.keySet().toArray(new String[0]);

            for(String tableName : keys) {
                closeTable(tableName);
            }

            openTables.clear();
            lastIds.clear();

            Message.print("LogManager", "Closed all logging tables.");
        }
    }
}
