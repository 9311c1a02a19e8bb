package com.torvibex.app.ext.publisher.log;

import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.I_TableFactory;
import com.torvibex.tool.table.TableManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the publisher logging.
 *
 * There are two levels of availability for log data;
 * 1. Database logging. This is an optional level of logging that is tried
 * first when a datasource name is set.
 * 2. Local table log files. These are written to when no database is set up
 * or when writing to the database fails.
 *
 */
public class LogManager
{
        /**
         * Stays null until a directory that exists is set. new File(null, child) then resolves the
         * fallback log file against the working directory.
         */
        private File backupLogDirectory;

        /**
         * Defaults to false, so pushRecord drops every record until setEnabled(true) is called.
         */
        private boolean enabled;

        private String dataSourceName;

        /**
         * Holds table names. The getter hands out this same set, so callers can change it while
         * logging runs.
         */
        private Set<String> tableBlacklist;

        // Required table structure for each table
        private Map<String,ColumnDefinition[]> tableDefinitions
                = new HashMap<String, ColumnDefinition[]>();

        /**
         * Also serves as the lock for pushRecord and closeTables. A table is added only after a
         * successful insert into it.
         */
        private Map<String,I_Table> openTables
                = new HashMap<String, I_Table>();

        /**
         * Last id used per table. It is cleared whenever the table is closed, so the next insert
         * queries the table for its maximum again.
         */
        private Map<String,Long> maxIds = new HashMap<String, Long>();


        public LogManager()
        {
                tableBlacklist = new HashSet<String>();
        }


        /**
         *  Backup location for logging. Must be set in advance and must
         *  exist.
         *  @param backupLogDirectory The directory where log files should be
         *        written.
         */
        public void setBackupLogDirectory(File backupLogDirectory)
        {
                // A directory that does not exist leaves the previous value in place and only
                // prints a warning.
                if (!backupLogDirectory.exists())
                {
                        Message.printWarning("LogManager",
                                "Cannot set '" + backupLogDirectory + "' "
                                        + "as backup log directory!");
                        return;
                }

                this.backupLogDirectory = backupLogDirectory;
        }


        /**
         * If false, records are not logged. If true, records are logged.
         * @param enabled whether to enable or disable the logging.
         */
        public void setEnabled(boolean enabled)
        {
                this.enabled = enabled;

                // Disabling closes every table. Enabling opens nothing; tables are opened by the
                // next pushRecord.
                if (!enabled)
                {
                        closeTables();
                }
        }


        /**
         * If set, log records will be logged to this database, falling back
         * to the local log files.
         * @param dataSourceName The datasource name, should be null to disable
         * database logging.
         */
        public void setDataSourceName(String dataSourceName)
        {
                // A blank or whitespace-only name counts as null, which turns database logging
                // off.
                if (dataSourceName != null
                        && Strings.trim(dataSourceName).length() == 0)
                {
                        dataSourceName = null;
                }

                // Tables are closed only when the name actually changes. Setting the same name
                // again keeps open tables and cached ids.
                if ((this.dataSourceName == null && dataSourceName != null)
                        || (this.dataSourceName != null && dataSourceName == null)
                        || (this.dataSourceName != null && dataSourceName != null
                                && !this.dataSourceName.equals(dataSourceName)))
                {
                        this.dataSourceName = dataSourceName;
                        Message.print("LogManager",
                                "Datasource changed to '" + dataSourceName + "'");
                        closeTables();
                }
        }


        /**
         * Records for tables in this set are not logged.
         * @return an updatable table blacklist.
         */
        public Set<String> getTableBlacklist()
        {
                return tableBlacklist;
        }


        /**
         * Register a single log table. All tables must have an 'id' column as
         * an integer in order to store the id.
         * The definition for this table will be stored and used during
         * execution of queries.
         * @param tableName The name of the table to register as an allowed
         * table for querying.
         * @param columns List of columns for the table.
         */
        public void registerTable(String tableName,
                List<ColumnDefinition> columns)
        {
                // Re-registering a name replaces its definition. The list order sets the order of
                // the values passed to insert.
                tableDefinitions.put(tableName,
                        columns.toArray(new ColumnDefinition[0]));
        }


        /**
         * Get the maximum ID for lookup of the current id. This is the maximum
         * integer value used in the 'id' set for the table.
         * This function will use a cached value if one is available.
         * @param table_name The name of the table.
         * @param table The instance of an open table.
         * @return The largest used id value.
         */
        private Long getMaxId(String table_name, I_Table table)
        {
                Long id;

                // Only the first call per open table queries the table. After that, insertRecord
                // keeps this cache current.
                if ((id = maxIds.get(table_name)) != null)
                {
                        return id;
                }

                ColumnDefinition[] definitions;
                ColumnDefinition definition = null;

                // The table must be registered. pushRecord checks this before any call reaches
                // here.
                definitions = tableDefinitions.get(table_name);

                for (ColumnDefinition possibleDefinition : definitions)
                {
                        if (possibleDefinition.getName().equals("id"))
                        {
                                definition = possibleDefinition;
                                break;
                        }
                }

                // A table without an 'id' column starts from 0. After the first insert, numbering
                // continues from the cache.
                id = 0L;

                if (definition == null)
                {
                        return id;
                }

                I_QueryResult qr;

                try
                {
                        // 4 selects the maximum value of the column
                        qr = table.query(4,
                                new ColumnFilter(new ColumnDefinition[]{definition}),
                                null, null);

                        // An empty table returns no row, so the id stays 0 and the first insert
                        // gets 1. Only types 5 (long) and 4 (integer) are read; any other type
                        // leaves 0.
                        if (qr.next())
                        {
                                if (definition.getType() == 5)
                                {
                                        id = qr.getLong(1);
                                }

                                if (definition.getType() == 4)
                                {
                                        id = (long)qr.getInt(1);
                                }
                        }
                }
                catch (Exception e)
                {
                        // The error is logged and null is returned, so the insert is not attempted.
                        Message.printError("LogManager", e,
                                "Error getting maximum value for the 'id' column.");
                        return null;
                }

                return id;
        }


        /**
         * Push a new record to one of the log tables. The record is inserted
         * into the registered database if one exists and is available,
         * otherwise into a local log file.
         * @param tableName The name of the registered table.
         * @param record A map of values to store, including the keys required
         * for the datastore. The map key is the column name, the map value is
         * the value to store as a column value.
         * @return true if the value was successfully stored in either the db
         * or a local log file. False if there was an error inserting in both.
         */
        public boolean pushRecord(String tableName, Map<String,Object> record)
        {
                boolean result = false;

                // Checking, inserting and reopening all run under one lock. This keeps concurrent
                // pushes and closeTables from interleaving between reading and updating the cached
                // id.
                synchronized (openTables)
                {
                        // Returns inside the lock, so a disabled manager never prints the
                        // dropped-record message below.
                        if (!enabled)
                        {
                                return false;
                        }

                        if (!tableDefinitions.containsKey(tableName))
                        {
                                Message.print("LogManager", "Failed to push log "
                                        + "record because table '" + tableName
                                        + "' is not registered.");
                                return false;
                        }

                        if (tableBlacklist != null
                                && tableBlacklist.contains(tableName))
                        {
                                return false;
                        }

                        // Verify if there is an open table named "tableName"
                        I_Table _t;
                        // A table left open by an earlier successful insert is reused without
                        // reopening.
                        if ((_t = openTables.get(tableName)) != null)
                        {
                                result = insertRecord(tableName, _t, record);
                        }

                        // If there was no open table, or table write failed
                        // open the table again in order to continue to try
                        // logging
                        if (!result)
                        {
                                // Also runs when nothing is open. The failed close is swallowed,
                                // and the cached id is removed so it is re-read from whichever
                                // table opens next.
                                closeTable(tableName);

                                // Try to open the database table first
                                // If it fails, open a local copy instead
                                // (non-database mode)
                                for (String location
                                        : getTableLocations(tableName))
                                {
                                        Message.print("LogManager", "Trying table '"
                                                + location + "'...");

                                        // Locations are tried in order, and the first successful
                                        // insert wins. The local file is always last.
                                        result = openAndInsert(tableName,
                                                location, record);

                                        if (result)
                                        {
                                                Message.print("LogManager", "First insert "
                                                        + "was successful.");
                                                break;
                                        }
                                }
                        }
                }

                // Runs outside the lock. The record values are printed so a dropped record still
                // shows up in the message log.
                if (!result)
                {
                        Message.printError("LogManager",
                                "Dropped log record, no table available!");
                        Message.print("LogManager", record.values().toString());
                }

                return result;
        }


        /**
         * Return an ordered list of possible log file locations where logging
         * should be attempted.
         * @param tableName The name of the table.
         * @return The table locations, the database first if one is set.
         */
        private List<String> getTableLocations(String tableName)
        {
                List<String> locations = new ArrayList<>();

                // Place database first
                if (dataSourceName != null)
                {
                        // For example, datasource "logs" and table "log_mm_publisher_current_use"
                        // give "SQL:logs:log_mm_publisher_current_use".
                        locations.add("SQL:" + dataSourceName + ":"
                                + tableName);
                }

                // Fallback - local ASCII file
                locations.add("ASCII:" + new File(backupLogDirectory, tableName
                        + ".log").getPath());

                return locations;
        }


        /**
         * Open a logging table and insert the given record. The table must
         * already be registered. If the table can not be found, it will be
         * created based on the eventual table definition (definitions must be
         * the same or the insert will fail).
         * @param tableName The name of the table to open and insert on.
         * @param tableLocation The location of the table to open.
         * @param record A map of the values to insert, including any required
         * keys (like id).
         * @return true if the record was inserted without exception, otherwise
         * false.
         */
        private boolean openAndInsert(String tableName, String tableLocation,
                Map<String,Object> record)
        {
                // Every failure, including table creation, returns false so that pushRecord moves
                // on to the next location.
                try
                {
                        ColumnDefinition[] definitions
                                = tableDefinitions.get(tableName);

                        I_TableFactory factory;
                        factory = TableManager.createFactory(tableLocation);

                        // No factory means TableManager did not accept this location string.
                        if (factory == null)
                        {
                                return false;
                        }

                        I_Table table;
                        // An existing table is opened with the registered definitions; a missing
                        // one is created from them.
                        if (factory.exists(tableLocation))
                        {
                                table = factory.open(tableLocation, definitions);
                        }
                        else
                        {
                                table = factory.create(tableLocation, definitions);
                        }

                        if (table == null)
                        {
                                return false;
                        }

                        // On success, insertRecord stores the table in openTables, so later pushes
                        // reuse it.
                        if (!insertRecord(tableName, table, record))
                        {
                                table.close();
                                return false;
                        }

                        return true;
                }
                catch (Exception e)
                {
                        Message.printError("LogManager", e, "Error opening "
                                + "table '" + tableLocation + "'.");
                        return false;
                }
        }


        /**
         * Insert the given record into the table. The table must be open.
         * @param tableName The name of the table to open and insert on.
         * @param table The table, already open.
         * @param record A map of the values to insert, including any required
         * keys (like id).
         * @return true if the record was inserted without exception, otherwise
         * false.
         */
        private boolean insertRecord(String tableName, I_Table table,
                Map<String,Object> record)
        {
                ColumnDefinition[] definitions
                        = this.tableDefinitions.get(tableName);

                // Next id is the maximum plus one; a maximum of 41 gives 42.
                Long id = getMaxId(tableName, table);
                if (id == null)
                {
                        return false;
                }
                id++;

                // Changes the caller's map and replaces any id it held, such as the 0 from
                // Logging.getBasicRecord. Stored as an Integer to match the integer 'id' column of
                // the default tables.
                record.put("id", id.intValue());

                Object obj;
                // Values follow the registered column order. Keys in the record that have no
                // column are ignored.
                Object[] values = new Object[definitions.length];
                for (int i=0; i < definitions.length; i++)
                {
                        ColumnDefinition def = definitions[i];

                        obj = record.get(def.getName());

                        // Any empty or invalid value will be replaced with
                        // the default empty value.
                        if (obj == null || !def.isTypeCompatible(obj))
                        {
                                obj = def.getEmptyValue();
                        }

                        values[i] = obj;
                }

                try
                {
                        table.insert(values);
                        // The cache and open-table map change only after a successful insert, so a
                        // failed insert leaves the cached maximum as it was.
                        maxIds.put(tableName, id);
                        openTables.put(tableName, table);
                        return true;
                }
                catch(Exception e)
                {
                        // The caller closes the table after a failed insert
                        // and tries to re-open it.
                        Message.print("LogManager", "Insert for '" + tableName
                                + "' failed unexpectedly, closing table.");
                }

                return false;
        }


        /**
         * Close the given table, ignoring any exceptions that occur.
         * @param tableName The name of the table to close.
         */
        private void closeTable(String tableName)
        {
                try
                {
                        // With no open table, get returns null. The resulting exception is
                        // swallowed by the catch below.
                        openTables.get(tableName).close();
                }
                catch (Exception e)
                {
                        // Do nothing.
                }

                // Entries are removed whether or not close succeeded.
                openTables.remove(tableName);
                maxIds.remove(tableName);
        }


        /**
         * Close any open tables. This must be called before exiting.
         */
        public void closeTables()
        {
                synchronized (openTables)
                {
                        // Iterates over a copy, because closeTable removes entries from openTables
                        // during the loop.
                        for (String tableName : openTables.keySet().toArray(new String[0]))
                        {
                                closeTable(tableName);
                        }

                        openTables.clear();
                        maxIds.clear();

                        Message.print("LogManager", "Closed all logging tables.");
                }
        }
}
