/*
 * Stores any spatial object in one large-object column, either as well-known text or as the bytes
 * of the binary object writer, and keeps four bound columns beside it. Only the object column is
 * queried, while the bound columns are written on each insert or update and are returned by
 * getBoundsColumns for bounds queries. Reading and writing both convert an object whose coordinate
 * model differs from the table's, so written values are in the table's model.
 */
package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.mutable.MInteger;

import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Spatial types "SpatialCLOB" and "SpatialBLOB": the spatial object in the column SPATIAL_COLUMN,
 * as well-known text (CLOB) or as a binary data object (BLOB), with its bounds in the columns
 * named after it with "MinX", "MaxX", "MinY" and "MaxY" appended. A NULL object column means no
 * spatial object.
 */
final class TypeSpatialLOB extends SpatialPlugin {
  private static final String[] BOUND_SUFFIXES = { "MinX", "MaxX", "MinY", "MaxY" };

  private final boolean binary;
  private final String column;
  private final String[] boundsColumns = new String[4];

  TypeSpatialLOB(SpatialTable table, ModelDefinition modelDefinition, boolean binary) {
    super(table,modelDefinition);
    this.binary = binary;
    column = getConfiguredColumn("SPATIAL_COLUMN");
    // Each bound column name is the object column name with a suffix, for example "og_line" gives
    // "og_lineMinX" through "og_lineMaxY"; isSpatialColumn ignores case, so lower-case database
    // names such as "og_lineminx" also match.
    for(int i=0; i<4; i++) boundsColumns[i] = column + BOUND_SUFFIXES[i];
  }

  public boolean isSpatialColumn(String columnName) {
    if(columnName.equalsIgnoreCase(column)) return true;
    for(String b:boundsColumns) {
      if(columnName.equalsIgnoreCase(b)) return true;
    }
    return false;
  }

  /**
   * Only one field is added, so readSpatialObject advances the counter by exactly one.
   */
  public void addFieldsToObjectQuery(ArrayList<String> fields) {
    fields.add(column);
  }

  /** The object and bounds columns must exist; well-known text stores points, lines and areas. */
  public void doStartChecks() throws Exception {
    table.getColumn(column);
    for(String b:boundsColumns) table.getColumn(b);
    int type = modelDefinition.getSpatialObjectType();
    // The binary form has no type restriction; only the text form is limited to types 1, 5 and 6.
    if(!binary && type != 1 && type != 5 && type != 6) {
      throw new RuntimeException("TypeSpatialLOB : Table '" + table.getTableName() + "' cannot store spatial objects of type " + type);
    }
  }

  public SpatialObject readSpatialObject(ResultSet rs, MInteger column) throws Exception {
    SpatialObject spatialObject = null;
    if(binary) {
      byte[] bytes = rs.getBytes(column.get());
      // An empty byte array counts as no object, the same as NULL.
      if(bytes != null && bytes.length > 0) {
        spatialObject = (SpatialObject)new BinaryReader(new ByteArrayInput(bytes,0,bytes.length,table.getTableName())).readObject();
      }
    }
    else {
      // Text is read through the table's database connection, not rs.getString, and blank text
      // counts as no object.
      String text = table.getDatabase().getConnection().getString(rs,column.get());
      if(text != null && text.trim().length() > 0) spatialObject = WellKnownText.readObject2(text,null,null);
    }
    // The counter advances even for a NULL column, so the fields after it stay aligned.
    column.increase();
    CoordinateModel coordinateModel = modelDefinition.getCoordinateModel();
    // A read object in another coordinate model is changed in place to the table's model before it
    // is returned.
    if(spatialObject != null && !spatialObject.getCoordinateModel().same(coordinateModel)) spatialObject.changeCoordinateModel(coordinateModel);
    return spatialObject;
  }

  /** Stores the object in the coordinate model of the table, with its bounds. */
  public void setSpatialValues(SpatialObject spatialObject, ArrayList<String> columns, ArrayList<Object> values) throws Exception {
    Object value = null;
    SpatialBounds bounds = null;
    if(spatialObject != null) {
      CoordinateModel coordinateModel = modelDefinition.getCoordinateModel();
      if(!spatialObject.getCoordinateModel().same(coordinateModel)) {
        // The conversion works on the result of copy(), not on the object the caller passed in.
        spatialObject = spatialObject.copy();
        spatialObject.changeCoordinateModel(coordinateModel);
      }
      if(binary) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BinaryWriter(1,new OutputStreamWrapper(out,table.getTableName())).writeObject(spatialObject);
        value = out.toByteArray();
      }
      else {
        value = WellKnownText.writeObject(spatialObject.getType(),spatialObject,coordinateModel.hasComponentZ(),coordinateModel.hasComponentM());
      }
      // The bounds are taken after conversion, so they are in the table's coordinate model, the
      // same as the stored object.
      bounds = spatialObject.getBounds();
    }
    SpatialTable.setValue(columns,values,column,value);
    double[] b = (bounds == null) ? null : new double[] { bounds.getMinX(), bounds.getMaxX(), bounds.getMinY(), bounds.getMaxY() };
    // A null object writes NULL to the object column and to all four bound columns. Otherwise the
    // bounds go in MinX, MaxX, MinY, MaxY order, for example 0, 4, 0, 3 for a 4 by 3 rectangle at
    // the origin.
    for(int i=0; i<4; i++) SpatialTable.setValue(columns,values,boundsColumns[i],(b == null) ? null : Double.valueOf(b[i]));
  }

  public String[] getBoundsColumns() {
    // A clone is returned, so a caller that changes the array does not change the plugin's own
    // names.
    return boundsColumns.clone();
  }
}
