package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.Classes;
import com.torvibex.tool.mutable.MInteger;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Reads and writes the spatial columns of a spatial table. The SPATIALTYPE of the table names
 * the plugin: "PointXY", "PointXYZ", "SpatialBLOB", "SpatialCLOB", or the class name of a plugin
 * with a (SpatialTable, ModelDefinition) constructor.
 */
public abstract class SpatialPlugin {
  /** Table whose spatial columns are handled. */
  protected final SpatialTable table;
  /** Model of the table. */
  protected final ModelDefinition modelDefinition;

  /**
   * @param table the spatial table (its columns are not read yet)
   * @param modelDefinition the model of the table
   */
  protected SpatialPlugin(SpatialTable table, ModelDefinition modelDefinition) {
    this.table           = table;
    this.modelDefinition = modelDefinition;
  }

  /**
   * Creates the plugin of a spatial type.
   * @param type standard type name or plugin class name
   * @param table the spatial table
   * @param modelDefinition the model of the table
   * @return the plugin
   */
  static SpatialPlugin a(String type, SpatialTable table, ModelDefinition modelDefinition) throws Exception {
    String name = (type == null) ? "" : type.trim();
    if(name.equalsIgnoreCase("PointXY"))     return new TypePointXY(table,modelDefinition,false);
    if(name.equalsIgnoreCase("PointXYZ"))    return new TypePointXY(table,modelDefinition,true);
    if(name.equalsIgnoreCase("SpatialBLOB")) return new TypeSpatialLOB(table,modelDefinition,true);
    if(name.equalsIgnoreCase("SpatialCLOB")) return new TypeSpatialLOB(table,modelDefinition,false);
    if(name.length() == 0) throw new RuntimeException("SpatialPlugin : No spatial type given for table '" + table.getTableName() + "'");
    Class<?> c = Class.forName(Classes.checkClassName(name));
    if(!SpatialPlugin.class.isAssignableFrom(c)) throw new RuntimeException("SpatialPlugin : Class '" + name + "' is not a spatial plugin");
    return (SpatialPlugin)c.getConstructor(SpatialTable.class,ModelDefinition.class).newInstance(table,modelDefinition);
  }

  /**
   * Reads a required column name from the table configuration.
   * @param key configuration key, such as "SPATIAL_COLUMN"
   * @return the column name
   */
  protected final String getConfiguredColumn(String key) {
    String column = table.getConfiguration().getChildValue(key,"").trim();
    if(column.length() == 0) throw new RuntimeException("SpatialPlugin : No " + key + " given for table '" + table.getTableName() + "'");
    return column;
  }

  /**
   * Tells if a column holds spatial data, and so is no attribute.
   * @param columnName column name, case is ignored
   * @return true for a spatial column
   */
  public abstract boolean isSpatialColumn(String columnName);

  /**
   * Adds the columns read by {@link #readSpatialObject(ResultSet, MInteger)} to a query.
   * @param fields query fields
   */
  public abstract void addFieldsToObjectQuery(ArrayList<String> fields);

  /**
   * Checks, once the table is set up, that its spatial columns exist and fit its model.
   */
  public abstract void doStartChecks() throws Exception;

  /**
   * Reads the spatial object of a row from the columns added by addFieldsToObjectQuery.
   * @param rs the query result, on the row
   * @param column 1-based column of the first spatial field, advanced past the spatial fields
   * @return the spatial object, or null where the row has none
   */
  public abstract SpatialObject readSpatialObject(ResultSet rs, MInteger column) throws Exception;

  /**
   * Sets the values of the spatial columns storing a spatial object.
   * @param spatialObject the spatial object, or null for none
   * @param columns column names of an insert or update
   * @param values values, parallel to columns
   */
  public abstract void setSpatialValues(SpatialObject spatialObject, ArrayList<String> columns, ArrayList<Object> values) throws Exception;

  /**
   * Returns the columns giving the bounds of the rows: minimum X, maximum X, minimum Y and
   * maximum Y.
   * @return four column names
   */
  public abstract String[] getBoundsColumns();
}
