package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDoubleM;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDoubleM;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.tool.sql.OrbitSQL;
import com.torvibex.tool.Strings;
import com.torvibex.tool.connection.Column;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.toolx.jdsa.JDSAConfiguration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

/**
* A spatial table.
**/
public final class SpatialTable {
  /** READONLY mode name. */
  public static final String NAME_READONLY                   = "READONLY";
  /** ONLY_UPDATES mode name. */
  public static final String NAME_ONLY_UPDATES               = "ONLY_UPDATES";
  /** ONLY_SPATIAL_UPDATES mode name. */
  public static final String NAME_ONLY_SPATIAL_UPDATES       = "ONLY_SPATIAL_UPDATES";
  /** FULL_CONTROL mode name. */
  public static final String NAME_FULL_CONTROL               = "FULL_CONTROL";

  private com.torvibex.orbitx.driver.spatialsql.SpatialDatabase database;
  private DataKey                             configuration;
  private String                              tableName;
  private ArrayList<Column>                   tableColumns;
  private FixedFieldList                      fixedFields;
  private FixedConditionList                  fixedConditions;
  /**
   * After construction exactly one of objectIdColumn and objectKeyMap is set. Every id-related
   * method branches on objectKeyMap != null.
   */
  private String                              objectIdColumn;
  private ObjectKeyMap                        objectKeyMap;
  private SpatialPlugin                       spatialPlugin;
  private AttributeSetDefinition              attributeDefinitions;
  private ModelDefinition                     modelDefinition;
  private int                                 updateMode;
  private LastChangeMonitor                   lastChangeMonitor;
  /**
   * Inserts, updates and deletes through this table are serialized on this lock; queries are not.
   */
  private Object                              lock               = new Object();



  /**
  * Creates a new table from the fields found in the given key.
  **/
  SpatialTable(com.torvibex.orbitx.driver.spatialsql.SpatialDatabase database, DataKey configuration) throws Exception {
    this.database      = database;
    this.configuration = configuration;
    this.tableName     = configuration.getChild("TABLENAME").getValue().trim();
    Message.print("SpatialTable","Opening spatial table '" + this.tableName + "' with " + configuration);

    // Find name of objectId column
    String keyColumn;
    // A non-empty OBJECTID_COLUMN takes precedence; the database primary key is read only when it
    // is empty.
    if((keyColumn = configuration.getChild("OBJECTID_COLUMN").getValue()).length() > 0) {
      // "KEY(A,B)" strips the first four characters and the last character, giving "A,B". The last
      // character is dropped whatever it is.
      if(keyColumn.toUpperCase().startsWith("KEY(")) {
        String[] columnNames = com.torvibex.tool.Strings.split(keyColumn.substring(4,keyColumn.length()-1),",");
        Message.print("SpatialTable","Using ObjectId map of columns '" + keyColumn.substring(4,keyColumn.length()-1) + "'");
        objectKeyMap = new ObjectKeyMap(tableName,columnNames);
      }
      else {
        Message.print("SpatialTable","Using ObjectId column '" + keyColumn + "'");
        objectIdColumn = keyColumn;
      }
    }
    else {
      String[] primaryKeys;
      // No key columns is an error, one column gives a simple id column, and several give a
      // composite key.
      if((primaryKeys = readPrimaryKey(database.getConnection(),tableName)).length == 0) {
        throw new RuntimeException("SpatialTable : No primary key has been defined for table '" + tableName + "'");
      }
      else if(primaryKeys.length == 1) {
        Message.print("SpatialTable","Using ObjectId column '" + primaryKeys[0] + "'");
        objectIdColumn = primaryKeys[0];
      }
      else { // several columns forming primary key
        Message.print("SpatialTable","Using composite ObjectId");
        objectKeyMap = new ObjectKeyMap(tableName,primaryKeys);
      }
    }

    // Define ModelDefinition object from arguments and key
    DataKey      spatialConfiguration = configuration;
    long         modelId;
    String       modelName;
    int          spatialGeometry;            // 0 point, 1 line, 2 area
    int          spatialObjectType;          // 1 point, 5 line, 6 area
    String       text;
    CoordinateModel coordinateModel;

    // ID defaults to 1; a non-numeric value throws NumberFormatException.
    modelId = Long.parseLong(configuration.getChildValue("ID","1"));
    modelName = spatialConfiguration.getChildValue("NAME","");
    // An empty NAME falls back to the untrimmed TABLENAME.
    if(modelName.length() == 0) {
      modelName = spatialConfiguration.getChild("TABLENAME").getValue();
    }
    text = spatialConfiguration.getChild("TYPE").getValue().trim();
    if(text.equalsIgnoreCase("POINT")) {
      spatialGeometry = 0;
    }
    else if(text.equalsIgnoreCase("LINE")) {
      spatialGeometry = 1;
    }
    else if(text.equalsIgnoreCase("AREA")) {
      spatialGeometry = 2;
    }
    else {
      throw new RuntimeException("SpatialTable : Invalid spatial geometry '" + text + "'");
    }
    if(text.equalsIgnoreCase("POINT")) {
      spatialObjectType = 1;
    }
    else if(text.equalsIgnoreCase("LINE")) {
      spatialObjectType = 5;
    }
    else if(text.equalsIgnoreCase("AREA")) {
      spatialObjectType = 6;
    }
    else {
      throw new RuntimeException("SpatialTable : Invalid spatial geometry '" + text + "'");
    }
    // Unlike TYPE, this value is compared without trimming.
    text = spatialConfiguration.getChild("COORDINATEMODEL").getValue();
    if(text.equalsIgnoreCase("2D")) {
      coordinateModel = CoordinateModel.CM_2D;
    }
    else if(text.equalsIgnoreCase("2DM")) {
      coordinateModel = CoordinateModel.CM_2DM;
    }
    else if(text.equalsIgnoreCase("3D")) {
      coordinateModel = CoordinateModel.CM_3D;
    }
    else if(text.equalsIgnoreCase("3DM")) {
      coordinateModel = CoordinateModel.CM_3DM;
    }
    else {
      throw new RuntimeException("SpatialTable : Invalid coordinate model '" + text + "'");
    }
    modelDefinition = new ModelDefinition(modelId,modelName,coordinateModel,spatialObjectType,spatialGeometry);

    // Create spatial plugin and register spatial columns
    spatialPlugin = SpatialPlugin.a(configuration.getChild("SPATIALTYPE").getValue(),this,modelDefinition);
    Message.print("SpatialTable","Created spatial plugin '" + spatialPlugin.getClass().getName() + "'");

    // Transfer all table columns to model definition
    String       attributeNames[] = null;
    ArrayList<AttributeDefinition> attributeList;
    // With ATTRIBUTES empty, attributeNames stays null and every non-spatial column with a
    // mappable type becomes an attribute.
    if((text = configuration.getChildValue("ATTRIBUTES","").trim()).length() > 0) {
      attributeNames = com.torvibex.tool.Strings.split(text,",;");
    }
    Message.print("SpatialTable","Adding attributes");
    // createAttributeList asks the spatial plugin which columns are spatial, so the plugin must
    // already exist. It also fills tableColumns, which findColumn relies on.
    attributeList    = createAttributeList(attributeNames);
    attributeDefinitions  = AttributeSetDefinition.create(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,"Attributes",null,attributeList);
    modelDefinition.addAttributeSet(attributeDefinitions);

    // apply resource descriptor
    ResourceDescriptor ord = database.getResourceDescriptor();
    ModelDefinition    md  = modelDefinition;
    // A failure while applying the resource descriptor is only logged; the table still opens with
    // the unadjusted model.
    if(ord != null)  try{
      Message.print("SpatialTable","Applying ORD to model " + md.getId());
      ord.processModelDefinition(md,false);
    }
    catch(Exception e) {
      Message.printError("SpatialTable",e,"Error while adjusting model definition");
    }

    // fixed fields/conditions
    fixedFields     = FixedFieldList.parse(this,configuration.getChildValue("FIXED_FIELDS",""));
    fixedConditions = FixedConditionList.a(configuration.getChild("FIXED_CONDITIONS"));

    lastChangeMonitor = new LastChangeMonitor(this);
    updateMode = UpdateMode.a(configuration.getChild("UPDATEMODE").getValue());
    Message.print("SpatialTable","Update mode is '" + UpdateMode.a(updateMode) + "'");

    Message.print("SpatialTable","Created model " + this.modelDefinition.getId() + " (" + ModelDefinition.getGeometryDescription(this.modelDefinition.getSpatialGeometry()) + "," + SpatialObjectUtil.describeType(this.modelDefinition.getSpatialObjectType()) + ")");
    // Start checks run last, once columns, attributes, fixed fields and the update mode are all
    // set.
    spatialPlugin.doStartChecks();
  }



  // identifying columns

  /**
  * Find the primary key for the given table.
  **/
  private static String[] readPrimaryKey(DatabaseConnection connection, String tableName) throws Exception {
    ArrayList<String>   list = new ArrayList<String>();
    Connection          conn;
    DatabaseMetaData    meta;
    ResultSet           pkrs;
    String              tname;
    String              keyColumn;
    int                 keySequence;
    Message.print("SpatialTable","Reading primary key of table '" + tableName + "'");
    String              schemaName = null;
    String              tableName2 = tableName;
    int                 pos;
    if((pos = tableName2.indexOf(".")) >= 0) { schemaName = tableName2.substring(0,pos); tableName2 = tableName2.substring(pos+1); }
    conn = connection.requestConnection();
    pkrs = null;
    try {
    meta = conn.getMetaData();
    pkrs = meta.getPrimaryKeys(null,schemaName,tableName2);
    while(pkrs.next()) {
      tname = pkrs.getString("TABLE_NAME");
      // Only rows whose TABLE_NAME equals the requested name, ignoring case, contribute key
      // columns.
      if(tname.equalsIgnoreCase(tableName2) == false) continue; // skip rows of other tables
      keyColumn   = pkrs.getString("COLUMN_NAME");
      keySequence = pkrs.getInt("KEY_SEQ");
      // KEY_SEQ is 1-based, and rows may arrive in any order. The list is padded with empty
      // strings up to the sequence number, then the slot is filled. For example, KEY_SEQ 2 for "B"
      // gives ["","B"], and KEY_SEQ 1 for "A" then gives ["A","B"].
      while(list.size() < keySequence) {
        list.add("");
      }
      list.set(keySequence-1,keyColumn);
      Message.print("SpatialTable","Adding column '" + keyColumn + "' at sequence " + keySequence);
    }
    }
    finally {
      try {
        if(pkrs != null) pkrs.close();
      }
      finally {
        connection.releaseConnection(conn,false);
      }
    }
    for(String key:list) {
      // A slot still empty after all rows means a KEY_SEQ was never reported. In that case the
      // whole key is rejected rather than returned with a gap.
      if(key.length() == 0) {
        throw new RuntimeException("SpatialTable : Invalid primary key (size " + list.size() + ") of table '" + tableName + "'");
      }
    }
    Message.print("SpatialTable","Found " + list.size() + " columns in primary key");
    return list.toArray(new String[0]);
  }

  /**
  * Goes through all columns in the database and return those which
  * represent an attribute.
  * @param attributeNames; null or list of attribute names to include
  **/
  private ArrayList<AttributeDefinition> createAttributeList(String[] attributeNames) throws Exception {
    Column c;
    int    len;
    String schemaName = null;
    String tableName2;
    int    pos;
    tableName2 = getTableName();
    // A name like "GIS.ROADS" is split at the first dot into schema "GIS" and table "ROADS".
    // Without a dot the schema stays null.
    if((pos = tableName2.indexOf(".")) >= 0) { schemaName = tableName2.substring(0,pos); tableName2 = tableName2.substring(pos+1); }
    Message.print("SpatialTable","Getting columns of scheme '" + schemaName + "', table '" + tableName2 + "'");
    Column cols[] = database.getConnection().getColumns(null,schemaName,tableName2,null);
    Message.print("SpatialTable","Found " + cols.length + " columns");
    tableColumns = new ArrayList<Column>();
    Message.print("SpatialTable","Adding attribute columns of table '" + getTableName() + "'");
    boolean exists;
    ArrayList<AttributeDefinition> attributeList = new ArrayList<AttributeDefinition>();
    for(int i=0; i<cols.length; i++) {
      c = cols[i];
      // Every column, including spatial and skipped ones, goes into tableColumns, so findColumn
      // can see all of them.
      tableColumns.add(c);
      if(getSpatialPlugin().isSpatialColumn(c.getName())) {
        Message.print("SpatialTable","Skipping spatial column " + c + " (" + (i+1) + "/" + cols.length + ")");
        continue;
      }
      // An explicit attribute list is matched ignoring case; columns not in it are skipped.
      if(attributeNames != null) {
        exists = false;
        for(String attributeName:attributeNames) {
         if(attributeName.equalsIgnoreCase(c.getName())) { exists = true; break; }
        }
        if(exists == false) {
          Message.print("SpatialTable","Skipped column " + c + " (" + (i+1) + "/" + cols.length + ")");
          continue;
        }
      }
      // -1 marks an unmappable type. A RuntimeException from getOrbitType is logged and the column
      // is skipped rather than aborting the table.
      len = -1;
      try {
        len = OrbitSQL.getOrbitType(c); // throws exception if type not appropriate
      }
      catch(RuntimeException e) {
        Message.printError("SpatialTable","Datatype error [" + e.getMessage() + "] on column " + c);
      }
      if(len >= 0) { // datatype valid
        String contentType = OrbitSQL.getOrbitContentType(c);
        AttributeDefinition a;
        // Only the first column of a given name, compared ignoring case, becomes an attribute;
        // later ones are skipped.
        exists = false;
        for(AttributeDefinition x:attributeList) {
          a = x;
          if(a.getName().equalsIgnoreCase(c.getName())) {
            exists = true;
            break;
          }
        }
        if(exists == true) {
          Message.print("SpatialTable","Column " + c + " (" + (i+1) + "/" + cols.length + ") name has already been added");
          continue;
        }
        a = new AttributeDefinition(c.getName(),null,len,null);
        if(contentType != null) a.setContentType(contentType);
        attributeList.add(a);
        Message.print("SpatialTable","Added attribute '" + a.getName() + "' (" + a.getTypeDescription() + "," + contentType + ") for " + c + " (" + (i+1) + "/" + cols.length + ")");
      }
      else {
        Message.print("SpatialTable","Column " + c + " (" + (i+1) + "/" + cols.length + ") has no mapping to an Orbit datatype");
      }
    }
    return attributeList;
  }



  // getter methods

  /**
  * Return the originating database connection.
  **/
  public final com.torvibex.orbitx.driver.spatialsql.SpatialDatabase getDatabase()   { return database; }

  /**
  * Return the configuration that was used to create this table.
  **/
  public final DataKey getConfiguration() { return configuration; }

  /**
  * Return the database table name of this spatial table.
  **/
  public final String getTableName() { return tableName; }

  /**
  * Return additional fixed/predefined fields.
  **/
  public final FixedFieldList getFixedFields() { return fixedFields; }

  /**
  * Return additional fixed/predefined conditions.
  **/
  public final FixedConditionList getFixedConditions() { return fixedConditions; }

  /**
  * Add fixed/predefined restrictions to the given restriction list.
  **/
  public final void addFixedRestrictions(ArrayList<String> restrictions) {
    getFixedFields().addRestrictions(restrictions);
    getFixedConditions().addRestrictions(restrictions);
  }

  // column access

  /**
  * Finds a column in this table.
  * Returns the column if found, or null if the column has not been found.
  * @return the column or null
  **/
  public final Column findColumn(String columnName) {
    for(Column c:tableColumns) {
      if(c.getName().equalsIgnoreCase(columnName)) return c;
    }
    return null;
  }

  /**
  * Finds a column in this table.
  * @return the column, never null
  **/
  public final Column getColumn(String columnName) {
    Column c;
    if((c = findColumn(columnName)) == null) {
      throw new RuntimeException("SpatialTable : Column '" + columnName + "' not found in table '" + getTableName() + "'");
    }
    return c;
  }

  /**
  * Returns the list of columns for the given column names.
  **/
  public final ArrayList<Column> getColumns(ArrayList<String> columnNames) {
    ArrayList<Column> columns = new ArrayList<Column>(columnNames.size());
    for(int i=0; i<columnNames.size(); i++) {
      columns.add(getColumn(columnNames.get(i)));
    }
    return columns;
  }

  /**
  * Returns an SQL restriction which identifies a single database row using a given ObjectId.
  **/
  public final String getObjectIdRestriction(long objectId) throws Exception {
    // For id column "FID" and id 42 this yields "(FID=42)".
    if(objectKeyMap != null) return objectKeyMap.a(this,objectId);
    else return "(" + objectIdColumn + "=" + objectId + ")";
  }

  /**
  * Read an object identifier from a ResultSet.
  * If a simple attribute value is used then the next column value is read.
  * Otherwise the object key map reads the key columns.
  **/
  final long readObjectId(ResultSet rs, MInteger i) throws Exception {
    long objectId;
    if(objectKeyMap != null) return objectKeyMap.a(rs,i);
    else {
      // i is the 1-based JDBC column index. It is advanced past the consumed column so the caller
      // continues with the next field.
      objectId = rs.getLong(i.get());
      i.increase();
      return objectId;
    }
  }

  /**
  * Returns the attribute definitions of the whole row.
  **/
  public final AttributeSetDefinition getAttributeDefinitions() { return attributeDefinitions; }

  /**
  * Returns the model-id.
  **/
  public final long getModelId() { return modelDefinition.getId(); }

  /**
  * Returns the model definition.
  **/
  public final ModelDefinition getModelDefinition() { return modelDefinition; }

  /**
  * Return the spatial plugin object which is responsible for reading and writing the spatial columns.
  **/
  public final SpatialPlugin getSpatialPlugin() { return spatialPlugin; }

  /**
  * Return the update mode to update columns.
  **/
  final int getUpdateMode() { return updateMode; }



  // low-level database access and methods

  public static void addWhere(StringBuilder query, ArrayList<String> restrictions) {
    // An empty list adds nothing. ["A=1","B=2"] gives " WHERE A=1 AND B=2". Entries are joined
    // without added brackets, so an entry containing OR must bracket itself.
    if(restrictions.size() > 0) {
      query.append(" WHERE ");
      query.append(restrictions.get(0));
      for(int i=1; i<restrictions.size(); i++) {
        query.append(" AND " + restrictions.get(i));
      }
    }
  }

  /**
  * Returns the number of objects (rows) in this table.
  * Returns -1 if the count could not be found.
  **/
  final int countObjects() throws Exception {
    Message.print("SpatialTable","Finding object count of model " + getModelId());
    int  count = -1;
    StringBuilder query  = new StringBuilder("SELECT COUNT(*) FROM " + getTableName());
    ArrayList<String> restrictions = new ArrayList<String>();
    addFixedRestrictions(restrictions);
    addWhere(query,restrictions);
    ResultSet       rs = executeQuery(query.toString(),0);
    // -1 is returned only when the count query yields no row.
    if(rs.next()) {
      count = rs.getInt(1);
    }
    closeQuery(rs);
    return count;
  }

  /**
  * Create a query to select object-id columns, attributes and optional spatial columns.
  * @param restrictions; additional restrictions, the fixed restrictions are added to this list
  **/
  final String createSelectQuery(boolean spatial, boolean alpha, boolean[] attributeMask, ArrayList<String> restrictions) throws Exception {
    // Field order is fixed: object-id columns first, then masked attributes in definition order,
    // then spatial columns. readObjectId and the row reader consume columns in this order.
    ArrayList<String> fields = new ArrayList<String>();
    // add object-id columns
    if(objectKeyMap != null) {
      objectKeyMap.a(fields);
    }
    else {
      fields.add(objectIdColumn);
    }
    // add attribute columns
    if(alpha == true) {
      // The mask is indexed like attributeDefinitions, so its length must not exceed the attribute
      // count.
      for(int i=0; i<attributeMask.length; i++) {
        if(attributeMask[i] == false) continue;
        fields.add(attributeDefinitions.get(i).getName());
      }
    }
    // add spatial columns
    if(spatial == true) {
      getSpatialPlugin().addFieldsToObjectQuery(fields);
    }
    // construct query
    StringBuilder query  = new StringBuilder();
    query.append("SELECT ");
    for(int i=0; i<fields.size(); i++) {
      if(i > 0) query.append(",");
      query.append(fields.get(i));
    }
    query.append(" FROM " + getTableName());
    // add restrictions
    addFixedRestrictions(restrictions);
    addWhere(query,restrictions);
    return query.toString();
  }

  /**
  * Get all information of an object from the database.
  * Returns null if the object could not be found.
  **/
  final SpatialInformationObject getObject(long objectId, boolean spatial, boolean alpha)
    throws Exception {
    SpatialInformationObject o = null;
    AttributeSetDefinition attributeDefinitions = getAttributeDefinitions();
    boolean[] mask = AttributeNameList.getAttributeMask(attributeDefinitions,null);
    ArrayList<String> fields = new ArrayList<String>(1);
    fields.add(getObjectIdRestriction(objectId));
    String selectStatement = createSelectQuery(spatial,alpha,mask,fields);
    ResultSet          rs = executeQuery(selectStatement,1);
    try {
      // Only the first matching row is read.
      if(rs.next()) {
        o = ObjectReader.a(this,rs,null,spatial,null,alpha,attributeDefinitions,mask);
      }
    }
    finally {
      closeQuery(rs);
    }
    return o;
  }



  /**
  * Generates a new object identifier for a single-column ObjectId.
  * If the value '0' is explicitely used then an id is generated.
  **/
  private long generateObjectId(ArrayList<String> columns, ArrayList<Object> values) throws Exception {
    int       pos;
    String    col;
    Object    val;
    long      objectId = 0;
    boolean   objectIdGiven = false;
    if(objectKeyMap != null) {
      throw new RuntimeException("SpatialTable : Cannot generate an object identifier for spatial table '" + getTableName() + "' because it has an composite object-id key");
    }
    // The id counts as given only when an entry named like objectIdColumn, ignoring case, has a
    // non-null value. Its text form must parse as a long. If the name appears twice, the last
    // entry wins.
    for(pos=0; pos<columns.size(); pos++) { // check if objectId is specified
      col = columns.get(pos);
      val = values.get(pos);
      if(col.equalsIgnoreCase(objectIdColumn)) if(val != null) {
        objectId = Long.parseLong(val + "");
        objectIdGiven = true;
      }
    }
    // An explicit 0 counts as "not given" and leads to MAX+1 generation. A non-zero value is used
    // only if no row already has it.
    if((objectIdGiven) && (objectId == 0)) objectIdGiven = false;
    if(objectIdGiven) {
      // make sure that this object-id is really unique
      int    id_count;
      String query;
      ResultSet rs;
      query = "SELECT COUNT(*) FROM " + getTableName() + " WHERE (" + objectIdColumn + "=" + objectId + ")";
      rs = executeQuery(query,0);
      id_count = rs.next() ? rs.getInt(1) : 0;
      closeQuery(rs);
      if(id_count > 0) { // exists
        throw new RuntimeException("SpatialTable : The predefined object-identifier " + objectId + " (" + objectIdColumn + ") already exists in table '" + getTableName() + "'");
      }
      Message.print("SpatialTable","Using predefined object identifier '" + objectId + "'");
    }
    else { // column not in insert statement -> create new id
      String query;
      ResultSet rs;
      query = "SELECT MAX(" + objectIdColumn + ")" + " FROM " + getTableName();
      rs = executeQuery(query,0);
      // On an empty table MAX yields SQL NULL, which JDBC getLong reads as 0, so the first
      // generated id is 1. Otherwise it is MAX+1, e.g. 41 becomes 42.
      objectId = rs.next() ? rs.getLong(1) : 0;
      closeQuery(rs);
      Message.print("SpatialTable","Created new object identifier '" + (objectId+1) + "'");
      objectId++;
    }
    return objectId;
  }

  /**
  * Add a name/value pair to the given list.
  * If the same name already exists the old value is overwritten.
  **/
  public static void setValue(ArrayList<String> names, ArrayList<Object> values, String name, Object value) {
    // Names match ignoring case, so "FID" replaces the value stored under "fid".
    for(int i=0; i<names.size(); i++) {
      if(names.get(i).equalsIgnoreCase(name)) { values.set(i,value); return; }
    }
    names.add(name);
    values.add(value);
  }

  /**
  * Executes an INSERT statement for the given row values.
  * @return the object-id of the inserted row
  **/
  public final long executeInsert(ArrayList<String> columns, ArrayList<Object> values) throws Exception {
    if(objectKeyMap != null) {
      throw new RuntimeException("SpatialTable : Cannot insert a row in spatial table '" + getTableName() + "' because it does not have an object-id column");
    }
    // objectIdColumn must be a column of this table; findColumn returns null otherwise.
    Column column = findColumn(objectIdColumn);
    fixedFields.setInsertValues(columns,values);
    DatabaseConnection connection;
    connection = database.getConnection();
    long objectId = 0;
    // Holding the lock across id generation and the INSERT keeps two inserts through this object
    // from computing the same MAX+1 value.
    synchronized(lock) {
      String[] returnColumns = null;
      // For auto-increment columns no id is written. The column name is passed as a return column
      // so the generated key comes back in returnValues[0].
      if(column.isAutoIncrement()) {
        Message.print("SpatialTable","Using auto-increment object identifier '" + objectIdColumn + "'");
        returnColumns = new String[] { objectIdColumn };
      }
      else {
        objectId = generateObjectId(columns,values);
        // setValue replaces an existing id entry, including an explicit 0, or appends one, so the
        // INSERT always carries the chosen id.
        setValue(columns,values,objectIdColumn,new Long(objectId));
      }
      // getColumn throws for any name not in the table, before any SQL is sent.
      ArrayList<Column> inscols = getColumns(columns);
      Object[] returnValues = connection.executeInsert(getTableName(),inscols,values,returnColumns,true);
      if(column.isAutoIncrement()) {
        Object retval;
        if(returnValues == null) {
          throw new RuntimeException("SpatialTable : The ObjectId column '" + objectIdColumn + "' did not generate a key");
        }
        else if((retval = returnValues[0]) == null) {
          throw new RuntimeException("SpatialTable : The ObjectId column '" + objectIdColumn + "' generated a NULL key");
        }
        else {
          // The key is parsed from its text, so any numeric return type works, e.g. "42" gives 42.
          // Text that is not a plain integer, such as "42.0", throws NumberFormatException.
          objectId = new Long(retval.toString());
          Message.print("SpatialTable","The ObjectId column '" + objectIdColumn + "' generated identifier '" + objectId + "'");
        }
      }
    }
    return objectId;
  }

  /**
  * Update an existing row.
  **/
  public final void executeUpdate(ArrayList<String> names, ArrayList<Object> values, String idRestrictions) throws Exception {
    // With no columns to change, no statement is issued.
    if(names.size() == 0) {
      return;
    }
    DatabaseConnection connection;
    connection = database.getConnection();
    synchronized(lock) {
      ArrayList<Column> cols = getColumns(names);
      connection.executeUpdate(getTableName(),cols,values,idRestrictions,true);
    }
  }

  /**
  * Delete a row.
  **/
  public final void executeDelete(String idRestrictions) throws Exception {
    DatabaseConnection connection;
    connection = database.getConnection();
    synchronized(lock) {
      connection.executeDelete("DELETE FROM " + getTableName() + " WHERE " + idRestrictions,true);
    }
  }

  /**
  * Executes a query statement.
  **/
  public final ResultSet executeQuery(String query, int application) throws Exception {
    DatabaseConnection connection;
    connection = database.getConnection();
    return connection.executeQuery(query);
  }

  /**
  * Closes a ResultSet after executeQuery.
  **/
  public final void closeQuery(ResultSet rs) {
    DatabaseConnection connection;
    connection = database.getConnection();
    connection.closeQuery(rs,true);
  }

  /**
  * Creates a table for a geometry model.
  * The ModelDefinition must only have one single AttributeSetDefinition
  * whose all attributes are considered to be attributes of the table.
  *
  * @param database; spatial database
  * @param modelDefinition; model to be saved
  * @param attributeStringLengths; length of strings (0 for CLOB, >0 for VARCHAR)
  * @param tableName; name of the database table to create
  * @param objectIdColumn; name of the column to store the object identifier
  * @param spatialPluginType; "SpatialCLOB" for example
  * @param spatialColumn; name of the spatial column(s), 2 for pointXY and 3 for pointXYZ
  * @param updateMode; update mode name
  * @return; a connected spatial table object
  **/
  public static SpatialTable createTable(SpatialDatabase database, ModelDefinition modelDefinition, int[] attributeStringLengths, String tableName, String objectIdColumn, String spatialPluginType, String spatialColumn[], String updateMode) throws Exception {
    // The table is always created, with the object-id column as its primary key.
    return createTable(database,true,modelDefinition,attributeStringLengths,tableName,objectIdColumn,objectIdColumn,spatialPluginType,spatialColumn,updateMode);
  }

  /**
  * Creates a table for a geometry model.
  * The ModelDefinition must only have one single AttributeSetDefinition
  * whose all attributes are considered to be attributes of the table.
  * @param createTable; if true, create the table. If false, the table is not created
  * @param database; spatial database
  * @param modelDefinition; model to be saved
  * @param attributeStringLengths; length of strings (0 for CLOB, >0 for VARCHAR)
  * @param tableName; name of the database table to create
  * @param objectIdColumn; name of the column to store the object identifier
  * @param primaryKeyColumn; primary key passed to the CREATE TABLE statement
  * @param spatialPluginType; "SpatialCLOB" for example
  * @param spatialColumn; name of the spatial column(s), 2 for pointXY and 3 for pointXYZ
  * @param updateMode; update mode name
  * @return; a connected spatial table object
  **/
  public static SpatialTable createTable(SpatialDatabase database, boolean createTable, ModelDefinition modelDefinition, int[] attributeStringLengths, String tableName, String objectIdColumn, String primaryKeyColumn, String spatialPluginType, String spatialColumn[], String updateMode) throws Exception {
    DataKey      tableKey;
    DataKey      mKey;
    ArrayList<String> sqlColumns;
    ArrayList<String> sqlTypeNames;
    int    sqlType;
    String sqlStatement;
    String columnType;
    // Exactly one attribute set is accepted. attributeStringLengths is parallel to it by index.
    if(modelDefinition.getAttributeSetCount() != 1) {
      throw new RuntimeException("SpatialTable : The model " + modelDefinition + " can only have a single attribute table");
    }
    AttributeSetDefinition attributeSet;
    if((attributeSet = modelDefinition.getAttributeSet(0)).size() != attributeStringLengths.length) {
      throw new RuntimeException("SpatialTable : The number of attributes " + attributeSet.size() + " does not match the column length count " + attributeStringLengths.length);
    }

    // Create SpatialTable
    tableKey = new DataKey("MODEL","");
    // TABLENAME and OBJECTID_COLUMN
    tableKey.addChild(new DataKey("TABLENAME", tableName));
    tableKey.addChild(new DataKey("OBJECTID_COLUMN", objectIdColumn));
    tableKey.addChild(new DataKey("UPDATEMODE", updateMode));
    // SPATIALTYPE
    com.torvibex.toolx.jdsa.JDSAConfiguration jdsa;
    com.torvibex.tool.connection.DataSource dataSource;
    com.torvibex.tool.connection.DataSourceDriver driver;
    boolean isOracle = false;
    DatabaseConnection connection = database.getConnection();
    jdsa        = com.torvibex.toolx.jdsa.JDSAConfiguration.getInstance();
    dataSource  = jdsa.getDataSource(connection.getConnectionName());
    // Oracle is detected only by an exact driver class name match. It replaces just the
    // SPATIALTYPE entry; the column layout below still follows spatialPluginType.
    if((dataSource != null) && ((driver = jdsa.getDriver(dataSource.getDriverName())) != null)) {
      String dc = driver.getClassName();
      if(dc.equals("oracle.jdbc.OracleDriver")) isOracle = true;
    }
    Message.print("SpatialTable","Is Oracle database connection? " + isOracle);
    if(isOracle) { // all Oracle tables use Oracle Spatial
      tableKey.addChild(new DataKey("SPATIALTYPE", "com.torvibex.orbitx.driver.spatialsql.oracle11.TypeOracleSpatial"));
    }
    else {
      tableKey.addChild(new DataKey("SPATIALTYPE", spatialPluginType));
    }
    // MODEL
    mKey = tableKey;
    mKey.addChild(new DataKey("ID", modelDefinition.getId() + ""));
    mKey.addChild(new DataKey("NAME", modelDefinition.getName()));
    // Maps the object-type codes 1, 5 and 6 back to the TYPE names the constructor parses.
    switch(modelDefinition.getSpatialObjectType()) {
      case 1:
       mKey.addChild(new DataKey("TYPE", "POINT")); break;
      case 5:
       mKey.addChild(new DataKey("TYPE", "LINE")); break;
      case 6:
       mKey.addChild(new DataKey("TYPE", "AREA")); break;
     default: throw new RuntimeException("SpatialTable : Invalid spatial-object type " + modelDefinition.getSpatialObjectType());
    }
    // The coordinate model is identified from a sample coordinate it creates.
    Coordinate coordinate = modelDefinition.getCoordinateModel().create();
    if(coordinate instanceof Coord2dDouble) mKey.addChild(new DataKey("COORDINATEMODEL", "2D"));
    else if(coordinate instanceof Coord2dDoubleM) mKey.addChild(new DataKey("COORDINATEMODEL", "2DM"));
    else if(coordinate instanceof Coord3dDouble) mKey.addChild(new DataKey("COORDINATEMODEL", "3D"));
    else if(coordinate instanceof Coord3dDoubleM) mKey.addChild(new DataKey("COORDINATEMODEL", "3DM"));
    else throw new RuntimeException("SpatialTable : Invalid coordinate model '" + coordinate.getClass().getName() + "'");
    // An empty ATTRIBUTES value makes the constructor take all mappable columns.
    mKey.addChild(new DataKey("ATTRIBUTES", "")); // all attributes

    // Describe database table
    fldontfirst:
    {
      sqlColumns   = new ArrayList<String>();
      sqlTypeNames = new ArrayList<String>();
      // ObjectId column
      sqlColumns.add(objectIdColumn);
      sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.INTEGER,0));
      // Spatial column type
      if(spatialPluginType.equalsIgnoreCase("PointXY")) { // SPATIAL_COLUMN_X, SPATIAL_COLUMN_Y
        if(spatialColumn.length != 2) throw new IllegalArgumentException("SpatialTable : Spatial plugin type '" + spatialPluginType + "' requires 2 spatial columns, not " + spatialColumn.length);
        sqlColumns.add(spatialColumn[0]);
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        sqlColumns.add(spatialColumn[1]);
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        tableKey.addChild(new DataKey("SPATIAL_COLUMN_X",spatialColumn[0]));
        tableKey.addChild(new DataKey("SPATIAL_COLUMN_Y",spatialColumn[1]));
      }
      else if(spatialPluginType.equalsIgnoreCase("PointXYZ")) { // SPATIAL_COLUMN_X, SPATIAL_COLUMN_Y, SPATIAL_COLUMN_Z
        if(spatialColumn.length != 3) throw new IllegalArgumentException("SpatialTable : Spatial plugin type '" + spatialPluginType + "' requires 3 spatial columns, not " + spatialColumn.length);
        sqlColumns.add(spatialColumn[0]);
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        sqlColumns.add(spatialColumn[1]);
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        sqlColumns.add(spatialColumn[2]);
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        tableKey.addChild(new DataKey("SPATIAL_COLUMN_X",spatialColumn[0]));
        tableKey.addChild(new DataKey("SPATIAL_COLUMN_Y",spatialColumn[1]));
        tableKey.addChild(new DataKey("SPATIAL_COLUMN_Z",spatialColumn[2]));
      }
      else if(spatialPluginType.equalsIgnoreCase("SpatialBLOB")) { // BLOB, MinX, MaxX, MinY, MaxY
        if(spatialColumn.length != 1) throw new IllegalArgumentException("SpatialTable : Spatial plugin type '" + spatialPluginType + "' requires 1 spatial column, not " + spatialColumn.length);
        sqlColumns.add(spatialColumn[0]);
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.BLOB,0));
        sqlColumns.add(spatialColumn[0] + "MinX");
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        sqlColumns.add(spatialColumn[0] + "MaxX");
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        sqlColumns.add(spatialColumn[0] + "MinY");
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        sqlColumns.add(spatialColumn[0] + "MaxY");
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        tableKey.addChild(new DataKey("SPATIAL_COLUMN", spatialColumn[0]));
      }
      else if(spatialPluginType.equalsIgnoreCase("SpatialCLOB")) { // CLOB, MinX, MaxX, MinY, MaxY
        if(spatialColumn.length != 1) throw new IllegalArgumentException("SpatialTable : Spatial plugin type '" + spatialPluginType + "' requires 1 spatial column, not " + spatialColumn.length);
        sqlColumns.add(spatialColumn[0]);
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.CLOB,0));
        sqlColumns.add(spatialColumn[0] + "MinX");
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        sqlColumns.add(spatialColumn[0] + "MaxX");
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        sqlColumns.add(spatialColumn[0] + "MinY");
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        sqlColumns.add(spatialColumn[0] + "MaxY");
          sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.DOUBLE,0));
        tableKey.addChild(new DataKey("SPATIAL_COLUMN", spatialColumn[0]));
      }
      else throw new RuntimeException("SpatialTable : Not a standard spatial plugin type '" + spatialPluginType + "'");
    }
    // Table columns
    for(int i=0; i<attributeSet.size(); i++) {
      AttributeDefinition a;
      String name;
      a = attributeSet.get(i);
      name = a.getName();
      // An attribute named like the id column is not declared a second time. The index i still
      // selects its length, so the arrays stay aligned.
      if(name.equalsIgnoreCase(objectIdColumn)) continue; // skip name/object-id column
      sqlType = OrbitSQL.getSQLType(a);
      // An alphanumeric attribute with length 0 becomes a CLOB; otherwise the length is passed
      // into the column type name.
      if((a.isAlphaNumeric()) && (attributeStringLengths[i] == 0)) sqlType = Types.CLOB;
      sqlColumns.add(name);
      columnType = database.getConnection().getColumnTypeName(sqlType,attributeStringLengths[i]);
      sqlTypeNames.add(columnType);
    }
    // With createTable false no DDL runs, and the constructor opens a table that must already
    // exist.
    if(createTable) {
      sqlStatement = database.getConnection().getCreateTable(tableName,sqlColumns,sqlTypeNames,primaryKeyColumn,null); // last param tableOptions
      Message.print("SpatialTable","Creating table '" + tableName + "', sql = '" + sqlStatement + "'");
      database.getConnection().execute(sqlStatement,true);
    }
    // The constructor reads the columns back from the database. Because OBJECTID_COLUMN is set,
    // the primary key is not looked up unless objectIdColumn is empty.
    SpatialTable table = new SpatialTable(database,tableKey);
    database.a(table);
    return table;
  }

  /**
  * Creates a user-table according to the given model definition.
  * The ModelDefinition must have a single AttributeSetDefinition.
  * @param database; spatial database
  * @param modelDefinition; model to be saved
  * @param attributeStringLengths; length of strings (0 for CLOB, >0 for VARCHAR)
  * @param tableName; name of the database table to create
  * @param keyColumn; name of the key column or null
  * @param tableOptions; options passed to the CREATE TABLE statement
  **/
  public static void createTable(SpatialDatabase database, ModelDefinition modelDefinition, int attributeStringLengths[], String tableName, String keyColumn, String tableOptions) throws Exception {
    AttributeDefinition  a;
    int    sqlType;
    ArrayList<String> sqlColumns;
    ArrayList<String> sqlTypeNames;
    String columnType;
    String sqlStatement;
    if(modelDefinition.getAttributeSetCount() != 1) {
      throw new RuntimeException("SpatialTable : The model " + modelDefinition + " can only have a single attribute table");
    }
    AttributeSetDefinition attributeSet;
    if((attributeSet = modelDefinition.getAttributeSet(0)).size() != attributeStringLengths.length) {
      throw new RuntimeException("SpatialTable : The number of attributes " + attributeSet.size() + " does not match the column length count " + attributeStringLengths.length);
    }
    fldontfirst:
    {
      sqlColumns   = new ArrayList<String>();
      sqlTypeNames = new ArrayList<String>();
      // With keyColumn null no key column is declared, and equalsIgnoreCase(null) is false, so no
      // attribute is skipped.
      if(keyColumn != null) {
        sqlColumns.add(keyColumn);
        sqlTypeNames.add(database.getConnection().getColumnTypeName(Types.INTEGER,0));
      }
    }
    // Table columns
    for(int i=0; i<attributeSet.size(); i++) {
      String name;
      a = attributeSet.get(i);
      name = a.getName();
      if(name.equalsIgnoreCase(keyColumn)) continue; // skip key column
      sqlType = OrbitSQL.getSQLType(a);
      if((a.isAlphaNumeric()) && (attributeStringLengths[i] == 0)) sqlType = Types.CLOB;
      sqlColumns.add(name);
      columnType = database.getConnection().getColumnTypeName(sqlType,attributeStringLengths[i]);
      sqlTypeNames.add(columnType);
    }
    sqlStatement = database.getConnection().getCreateTable(tableName,sqlColumns,sqlTypeNames,keyColumn,tableOptions);
    Message.print("SpatialTable","Creating table '" + tableName + "', sql = '" + sqlStatement + "'");
    database.getConnection().execute(sqlStatement,true);
  }

  /**
  * Drops a user-table.
  **/
  public static void dropTable(SpatialDatabase database, String tableName) throws Exception {
    String sqlStatement = database.getConnection().getDropTable(tableName);
    Message.print("SpatialTable","Dropping table '" + tableName + "', sql = '" + sqlStatement + "'");
    database.getConnection().execute(sqlStatement,true);
  }

  /**
  * Drops a column of a user-table.
  **/
  public static void dropColumnTable(SpatialDatabase database, String tableName, String columnName) throws Exception {
    String sqlStatement = database.getConnection().getDropColumnTable(tableName,columnName);
    Message.print("SpatialTable","Dropping column-table '" + tableName + "', sql = '" + sqlStatement + "'");
    database.getConnection().execute(sqlStatement,true);
  }

  /**
  * Adds columns for the given attributes to a user-table.
  **/
  public static void addColumnsTable(SpatialDatabase database, String tableName, ArrayList<AttributeDefinition> attributes, int[] attributeStringLengths) throws Exception {
    // attributeStringLengths is parallel to attributes by index.
    if(attributes.size() != attributeStringLengths.length) {
      throw new RuntimeException("SpatialTable : The number of attributes " + attributes.size() + " does not match the column length count " + attributeStringLengths.length);
    }
    ArrayList<String> sqlColumnNames;
    ArrayList<String> sqlColumnTypes;
    sqlColumnNames   = new ArrayList<String>();
    sqlColumnTypes = new ArrayList<String>();
    String columnName;
    String tableType;
    int    sqlType;
    AttributeDefinition a;
    for(int i = 0; i < attributes.size(); i++) {
        a = attributes.get(i);
        columnName = a.getName();
        sqlType = OrbitSQL.getSQLType(a);
        if((a.isAlphaNumeric()) && (attributeStringLengths[i] == 0)) sqlType = Types.CLOB;
        tableType = database.getConnection().getColumnTypeName(sqlType, attributeStringLengths[i]);
        sqlColumnNames.add(columnName);
        sqlColumnTypes.add(tableType);
    }
    String sqlStatement = database.getConnection().getAddColumnsTable(tableName, sqlColumnNames, sqlColumnTypes);
    Message.print("SpatialTable","Adding table-columns '" + tableName + "', sql = '" + sqlStatement + "'");
    database.getConnection().execute(sqlStatement,true);
  }
}
