package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * A database holding spatial tables, reached through a named database connection. Its
 * configuration (the connection name and the MODEL key of each table) is saved to and read from
 * a spatial database file (".odb"):
 * <pre>
 * SPATIALDATABASE=
 *   CONNECTION=name
 *   MODEL=
 *     TABLENAME=...
 * </pre>
 */
public final class SpatialDatabase {
  /** Name of the root key of a configuration file. */
  private static final String KEY_DATABASE   = "SPATIALDATABASE";
  /** Name of the key holding the connection name. */
  private static final String KEY_CONNECTION = "CONNECTION";
  /** Name of the key of each table. */
  private static final String KEY_MODEL      = "MODEL";

  private final String                        connectionName;
  private final DatabaseConnection            connection;
  private final ResourceDescriptor            resourceDescriptor;
  private final ArrayList<SpatialTable>       tables   = new ArrayList<SpatialTable>();
  private final ArrayList<LastChangeMonitor>  monitors = new ArrayList<LastChangeMonitor>();

  private SpatialDatabase(String connectionName, ResourceDescriptor resourceDescriptor) throws Exception {
    this.connectionName     = connectionName;
    this.connection         = ConnectionManager.openPrivate(connectionName);
    this.resourceDescriptor = resourceDescriptor;
  }

  /**
   * Opens a database without tables on a connection of its own.
   * @param connectionName name of the database connection
   * @return the database; close it with {@link #closeDatabase(SpatialDatabase)}
   */
  public static SpatialDatabase openDatabase(String connectionName) throws Exception {
    Message.print("SpatialDatabase","Opening spatial database on connection '" + connectionName + "'");
    return new SpatialDatabase(connectionName,null);
  }

  /**
   * Opens the database of a configuration file with its tables.
   * @param fileName configuration file written by saveDatabaseConfiguration
   * @param resourceDescriptor descriptor applied to the models of the tables, or null
   * @return the database; close it with {@link #closeDatabase(SpatialDatabase)}
   */
  public static SpatialDatabase readDatabaseConfiguration(String fileName, ResourceDescriptor resourceDescriptor) throws Exception {
    DataKey root = DataKeyStore.readFile2(fileName);
    DataKey key = (root == null) ? null : root.getName().equalsIgnoreCase(KEY_DATABASE) ? root : root.getChild(KEY_DATABASE);
    if(key == null) throw new RuntimeException("SpatialDatabase : '" + fileName + "' is not a spatial database configuration");
    String name = key.getChildValue(KEY_CONNECTION,"").trim();
    if(name.length() == 0) throw new RuntimeException("SpatialDatabase : No connection given in '" + fileName + "'");
    Message.print("SpatialDatabase","Opening spatial database '" + fileName + "' on connection '" + name + "'");
    SpatialDatabase database = new SpatialDatabase(name,resourceDescriptor);
    try {
      for(DataKey model:key.getChildren(KEY_MODEL)) {
        database.a(new SpatialTable(database,model));
      }
    }
    catch(Exception e) {
      closeDatabase(database);
      throw e;
    }
    return database;
  }

  /**
   * Writes the configuration of a database and its tables to a file.
   * @param database the database
   * @param fileName the file, replaced
   */
  public static void saveDatabaseConfiguration(SpatialDatabase database, String fileName) throws Exception {
    DataKey key = new DataKey(KEY_DATABASE,"");
    key.addChild(new DataKey(KEY_CONNECTION,database.connectionName));
    for(SpatialTable table:database.getTables()) {
      key.addChild(table.getConfiguration());
    }
    DataKeyStore.writeFile2(fileName,"Spatial database",key);
    Message.print("SpatialDatabase","Saved spatial database configuration '" + fileName + "' with " + (key.getChildCount() - 1) + " tables");
  }

  /**
   * Closes the connection of a database.
   * @param database the database
   */
  public static void closeDatabase(SpatialDatabase database) {
    Message.print("SpatialDatabase","Closing spatial database on connection '" + database.connectionName + "'");
    database.connection.close();
  }

  /**
   * @return the database connection
   */
  public DatabaseConnection getConnection() {
    return connection;
  }

  /**
   * @return the descriptor applied to the models of the tables, or null
   */
  public ResourceDescriptor getResourceDescriptor() {
    return resourceDescriptor;
  }

  /**
   * Adds a table, replacing a table of the same name.
   */
  synchronized void a(SpatialTable table) {
    for(int i=0; i<tables.size(); i++) {
      SpatialTable old = tables.get(i);
      if(old.getTableName().equalsIgnoreCase(table.getTableName())) {
        for(int m=monitors.size()-1; m>=0; m--) if(monitors.get(m).getTable() == old) monitors.remove(m);
        tables.set(i,table);
        return;
      }
    }
    tables.add(table);
  }

  /**
   * @return the tables
   */
  public synchronized SpatialTable[] getTables() {
    return tables.toArray(new SpatialTable[0]);
  }

  /**
   * Finds the table of a model.
   * @return the table, or null
   */
  public synchronized SpatialTable findTable(long modelId) {
    for(SpatialTable table:tables) {
      if(table.getModelId() == modelId) return table;
    }
    return null;
  }

  /** Registers the change monitor of a table. */
  synchronized void addMonitor(LastChangeMonitor monitor) {
    monitors.add(monitor);
  }

  /**
   * @return the change monitor of a table
   */
  synchronized LastChangeMonitor getMonitor(SpatialTable table) {
    for(LastChangeMonitor monitor:monitors) {
      if(monitor.getTable() == table) return monitor;
    }
    throw new IllegalArgumentException("SpatialDatabase : Table '" + table.getTableName() + "' is not monitored");
  }

  @Override
  public String toString() {
    return "[SpatialDatabase:'" + connectionName + "'," + tables.size() + " tables]";
  }
}
