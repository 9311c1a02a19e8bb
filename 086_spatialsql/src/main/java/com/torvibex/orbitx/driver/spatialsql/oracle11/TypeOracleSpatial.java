package com.torvibex.orbitx.driver.spatialsql.oracle11;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbitx.driver.spatialsql.SpatialPlugin;
import com.torvibex.orbitx.driver.spatialsql.SpatialTable;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.mutable.MInteger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Spatial type of the tables of an Oracle connection: the spatial object in the Oracle Spatial
 * (SDO_GEOMETRY) column SPATIAL_COLUMN. Objects are read as well-known text
 * (SDO_UTIL.TO_WKTGEOMETRY) and written as an SDO_GEOMETRY value given as a parameter; the
 * bounds are the minimum bounding rectangle of the column (SDO_GEOM). A NULL column means no
 * spatial object.
 */
public final class TypeOracleSpatial extends SpatialPlugin {
  /** The SQL type of the values written. */
  private static final String SDO_GEOMETRY = "MDSYS.SDO_GEOMETRY";

  private final String column;

  /**
   * @param table the spatial table, whose configuration names the SPATIAL_COLUMN
   * @param modelDefinition the model of the table
   */
  public TypeOracleSpatial(SpatialTable table, ModelDefinition modelDefinition) {
    super(table,modelDefinition);
    column = getConfiguredColumn("SPATIAL_COLUMN");
  }

  /** Only the geometry column is spatial. */
  public boolean isSpatialColumn(String columnName) {
    return columnName.equalsIgnoreCase(column);
  }

  /** The geometry column, as well-known text. */
  public void addFieldsToObjectQuery(ArrayList<String> fields) {
    fields.add("SDO_UTIL.TO_WKTGEOMETRY(" + column + ")");
  }

  /** The geometry column must exist; points, lines and areas are stored. */
  public void doStartChecks() throws Exception {
    table.getColumn(column);
    int type = modelDefinition.getSpatialObjectType();
    if(type != 1 && type != 5 && type != 6) {
      throw new RuntimeException("TypeOracleSpatial : Table '" + table.getTableName() + "' cannot store spatial objects of type " + type);
    }
  }

  public SpatialObject readSpatialObject(ResultSet rs, MInteger column) throws Exception {
    SpatialObject spatialObject = null;
    String text = table.getDatabase().getConnection().getString(rs,column.get());
    if(text != null && text.trim().length() > 0) spatialObject = WellKnownText.readObject2(text,null,null);
    column.increase();
    CoordinateModel coordinateModel = modelDefinition.getCoordinateModel();
    if(spatialObject != null && !spatialObject.getCoordinateModel().same(coordinateModel)) spatialObject.changeCoordinateModel(coordinateModel);
    return spatialObject;
  }

  /** Stores the object in the coordinate model of the table as an SDO_GEOMETRY. */
  public void setSpatialValues(SpatialObject spatialObject, ArrayList<String> columns, ArrayList<Object> values) throws Exception {
    Object value = null;
    if(spatialObject != null) {
      CoordinateModel coordinateModel = modelDefinition.getCoordinateModel();
      if(!spatialObject.getCoordinateModel().same(coordinateModel)) {
        spatialObject = spatialObject.copy();
        spatialObject.changeCoordinateModel(coordinateModel);
      }
      value = createGeometry(spatialObject,coordinateModel.hasComponentZ());
    }
    SpatialTable.setValue(columns,values,column,value);
  }

  /**
   * The SDO_GEOMETRY of an object: its geometry type (dimension, then 1 point, 2 line, 3 polygon,
   * 5 multi point, 6 multi line, 7 multi polygon), its element triplets (offset, type,
   * interpretation) and its ordinates. The first ring of an area is its exterior, the others its
   * holes; their points are given as Oracle expects them: exterior counterclockwise, holes
   * clockwise, each ring closed.
   */
  private Object createGeometry(SpatialObject spatialObject, boolean hasZ) throws Exception {
    int dimension = hasZ ? 3 : 2;
    int type = spatialObject.getType();
    ArrayList<BigDecimal> elements  = new ArrayList<BigDecimal>();
    ArrayList<BigDecimal> ordinates = new ArrayList<BigDecimal>();
    SPath path = spatialObject.getPath();
    int partCount = 0;
    /* Elements and ordinates, part by part. */
    for(int p=0; p<path.getPartCount(); p++) {
      SPart part = path.getPart(p).toLinePart(0.0);
      int count = part.getCoordinateCount();
      if(count == 0) continue;
      int elementType = (type == 1) ? 1 : (type == 5) ? 2 : elements.isEmpty() ? 1003 : 2003;
      boolean reverse = type == 6 && isCounterClockwise(part) != (elementType == 1003);
      /* A ring ends on its first point again. */
      int points = (type == 6 && !part.getCoordinate(0).isEqual2D(part.getCoordinate(count - 1))) ? count + 1 : count;
      elements.add(BigDecimal.valueOf(ordinates.size() + 1));
      elements.add(BigDecimal.valueOf(elementType));
      elements.add(BigDecimal.valueOf((type == 1) ? count : 1));
      for(int i=0; i<points; i++) {
        Coordinate c = part.getCoordinate(reverse ? count - 1 - i % count : i % count);
        ordinates.add(BigDecimal.valueOf(c.getX()));
        ordinates.add(BigDecimal.valueOf(c.getY()));
        if(hasZ) ordinates.add(BigDecimal.valueOf(c.getZ()));
      }
      partCount += (type == 1) ? count : (elementType == 2003) ? 0 : 1;
    }
    if(ordinates.size() == 0) return null;
    int geometryType = (type == 1) ? 1 : (type == 5) ? 2 : 3;
    if(partCount > 1) geometryType += 4;
    /* The value, made on the connection of the table; its arrays are converted by the driver. */
    DatabaseConnection connection = table.getDatabase().getConnection();
    Connection c = connection.requestConnection();
    try {
      return c.createStruct(SDO_GEOMETRY,new Object[] { BigDecimal.valueOf(dimension * 1000 + geometryType), null, null,
                                                       elements.toArray(new BigDecimal[0]), ordinates.toArray(new BigDecimal[0]) });
    }
    finally {
      connection.releaseConnection(c,false);
    }
  }

  /* The sign of the area of a ring. */
  private static boolean isCounterClockwise(SPart ring) {
    double area = 0;
    int count = ring.getCoordinateCount();
    for(int i=0; i<count; i++) {
      Coordinate a = ring.getCoordinate(i);
      Coordinate b = ring.getCoordinate((i + 1) % count);
      area += a.getX() * b.getY() - b.getX() * a.getY();
    }
    return area >= 0;
  }

  /** The minimum bounding rectangle of the geometry column: minimum X, maximum X, minimum Y, maximum Y. */
  public String[] getBoundsColumns() {
    return new String[] { "SDO_GEOM.SDO_MIN_MBR_ORDINATE(" + column + ",1)", "SDO_GEOM.SDO_MAX_MBR_ORDINATE(" + column + ",1)",
                          "SDO_GEOM.SDO_MIN_MBR_ORDINATE(" + column + ",2)", "SDO_GEOM.SDO_MAX_MBR_ORDINATE(" + column + ",2)" };
  }
}
