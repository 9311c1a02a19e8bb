/*
 * Maps a point to two or three floating point columns of a row and back. The constructor reads the
 * column names from the table configuration, so a table with no name configured fails when the
 * plugin is created. addFieldsToObjectQuery adds the fields in X, Y, Z order, and
 * readSpatialObject reads them in that same order, advancing the shared column counter past each.
 * Writing goes through SpatialTable.setValue, one value per coordinate column.
 */
package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.mutable.MInteger;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Spatial types "PointXY" and "PointXYZ": a point stored in the floating point columns
 * SPATIAL_COLUMN_X, SPATIAL_COLUMN_Y and, for "PointXYZ", SPATIAL_COLUMN_Z. A row with a NULL X
 * or Y has no point.
 */
final class TypePointXY extends SpatialPlugin {
  private final String columnX;
  private final String columnY;
  /* Null for "PointXY". */
  private final String columnZ;

  TypePointXY(SpatialTable table, ModelDefinition modelDefinition, boolean hasZ) {
    super(table,modelDefinition);
    columnX = getConfiguredColumn("SPATIAL_COLUMN_X");
    columnY = getConfiguredColumn("SPATIAL_COLUMN_Y");
    // columnZ is set only for "PointXYZ", and a null columnZ is the 2D flag that every other
    // method checks.
    columnZ = hasZ ? getConfiguredColumn("SPATIAL_COLUMN_Z") : null;
  }

  public boolean isSpatialColumn(String columnName) {
    return columnName.equalsIgnoreCase(columnX) || columnName.equalsIgnoreCase(columnY) || (columnZ != null && columnName.equalsIgnoreCase(columnZ));
  }

  public void addFieldsToObjectQuery(ArrayList<String> fields) {
    fields.add(columnX);
    fields.add(columnY);
    if(columnZ != null) fields.add(columnZ);
  }

  /** The coordinate columns must exist and the model must hold points. */
  public void doStartChecks() throws Exception {
    // getColumn is called for the failure it raises on an unknown column, and its result is not
    // used.
    table.getColumn(columnX);
    table.getColumn(columnY);
    if(columnZ != null) table.getColumn(columnZ);
    // Only type 1 passes, the type the error message calls points.
    if(modelDefinition.getSpatialObjectType() != 1) {
      throw new RuntimeException("TypePointXY : Table '" + table.getTableName() + "' can only store points");
    }
  }

  public SpatialObject readSpatialObject(ResultSet rs, MInteger column) throws Exception {
    double x = rs.getDouble(column.get());
    boolean missing = rs.wasNull();
    column.increase();
    double y = rs.getDouble(column.get());
    missing |= rs.wasNull();
    column.increase();
    // Z is read whenever its column was queried, even on a row with a missing X or Y, so the
    // counter always advances by the number of added fields. A NULL Z reads as 0 through getDouble
    // and does not make the point missing.
    double z = 0;
    if(columnZ != null) {
      z = rs.getDouble(column.get());
      column.increase();
    }
    if(missing) return null;
    CoordinateModel coordinateModel = modelDefinition.getCoordinateModel();
    return SpatialPoint.create(coordinateModel,coordinateModel.createXYZ(x,y,z));
  }

  /** Stores the single coordinate of a point; other spatial objects are refused. */
  public void setSpatialValues(SpatialObject spatialObject, ArrayList<String> columns, ArrayList<Object> values) {
    Coordinate coordinate = null;
    if(spatialObject != null) {
      // A point with no coordinates passes this check and is written as NULL in all columns, the
      // same as a null object.
      if(!(spatialObject instanceof SpatialPoint) || ((SpatialPoint)spatialObject).getCoordinateCount() > 1) {
        throw new IllegalArgumentException("TypePointXY : Table '" + table.getTableName() + "' can only store single points, not " + spatialObject);
      }
      if(((SpatialPoint)spatialObject).getCoordinateCount() == 1) coordinate = ((SpatialPoint)spatialObject).getCoordinate(0);
    }
    SpatialTable.setValue(columns,values,columnX,(coordinate == null) ? null : Double.valueOf(coordinate.getX()));
    SpatialTable.setValue(columns,values,columnY,(coordinate == null) ? null : Double.valueOf(coordinate.getY()));
    if(columnZ != null) SpatialTable.setValue(columns,values,columnZ,(coordinate == null) ? null : Double.valueOf(coordinate.getZ()));
  }

  public String[] getBoundsColumns() {
    // A point's bounds are its own coordinate, so the X column serves as both minimum and maximum
    // X, and the Y column likewise.
    return new String[] { columnX, columnX, columnY, columnY };
  }
}
