package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.orbit.core.dataset.AbstractDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.dataset.DefaultDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.RestrictedModel;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.AddObject;
import com.torvibex.orbit.system.dataset.operation.change.AddObjects;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeException;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObject;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObjects;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Properties;

/**
 * The dataset of a spatial database: one model a spatial table, read from the tables on each
 * request. Changes of objects are written to the tables as far as their update modes allow.
 */
public final class SpatialDataSet extends AbstractDataSet {
  private static final Code UNKNOWN_MODEL = new Code(1,"No table for the model");

  private final String             resourceName;
  private final SpatialDatabase    database;
  private DataSetDescription       description;
  private Legend                   legend;
  private boolean                  closed;
  /* Per model: {last change of its table, object count, bounds}, read after each change. */
  private final HashMap<Long,Object[]> tableValues = new HashMap<Long,Object[]>();
  /* Per model: name of its object-id column, "" for a composite key. */
  private final HashMap<Long,String>   idColumns   = new HashMap<Long,String>();

  /**
   * @param resourceName name of the resource (the database configuration file)
   * @param database the open database, closed with the dataset
   */
  public SpatialDataSet(String resourceName, SpatialDatabase database) {
    this.resourceName = resourceName;
    this.database     = database;
    this.description  = new DataSetDescription(resourceName);
    this.description.setStorageFormat("ODB");
  }

  /** @return the database */
  public SpatialDatabase getDatabase() {
    return database;
  }

  /* The table of a model, or null. */
  private SpatialTable findTable(long modelId) {
    return database.findTable(modelId);
  }

  public String getDataSetName() {
    return description.getDataSetName();
  }

  public DataSetDescription getDataSetDescription() {
    return description;
  }

  public void setDataSetDescription(DataSetDescription description) {
    checkClosed();
    if(description == null) throw new IllegalArgumentException("SpatialDataSet : The description is null");
    this.description = description;
  }

  /** Objects can be changed when a table is not read-only; the table structure cannot. */
  public DataSetPermissions getDataSetPermissions() {
    return new DataSetPermissions(false,canApplyChanges(),true);
  }

  public ModelDefinition[] getModelDefinitions() {
    SpatialTable[] tables = database.getTables();
    ModelDefinition[] definitions = new ModelDefinition[tables.length];
    for(int i=0; i<tables.length; i++) definitions[i] = tables[i].getModelDefinition();
    return definitions;
  }

  public long getObjectCount() throws Exception {
    long count = 0;
    for(SpatialTable table:database.getTables()) count += getModelObjectCount(table.getModelId());
    return count;
  }

  public long getModelObjectCount(long modelId) throws Exception {
    SpatialTable table = findTable(modelId);
    return (table == null) ? -1 : ((Integer)getTableValues(table)[1]).longValue();
  }

  public SpatialBounds getBounds() throws Exception {
    SpatialBounds bounds = new SpatialBounds();
    for(SpatialTable table:database.getTables()) bounds.add(getModelBounds(table.getModelId()));
    return bounds;
  }

  public SpatialBounds getModelBounds(long modelId) throws Exception {
    SpatialTable table = findTable(modelId);
    return (table == null) ? null : ((SpatialBounds)getTableValues(table)[2]).copy();
  }

  /**
   * Object count and bounds of a table, read from the table again after a change: the bounds
   * are the extremes of the plugin's bounds columns over the rows of the table.
   */
  private Object[] getTableValues(SpatialTable table) throws Exception {
    checkClosed();
    long lastChange = database.getMonitor(table).getLastChange();
    synchronized(tableValues) {
      Object[] values = tableValues.get(table.getModelId());
      if(values != null && ((Long)values[0]).longValue() == lastChange) return values;
      String[] b = table.getSpatialPlugin().getBoundsColumns();
      StringBuilder query = new StringBuilder("SELECT MIN(" + b[0] + "),MAX(" + b[1] + "),MIN(" + b[2] + "),MAX(" + b[3] + ") FROM " + table.getTableName());
      ArrayList<String> restrictions = new ArrayList<String>();
      table.addFixedRestrictions(restrictions);
      SpatialTable.addWhere(query,restrictions);
      SpatialBounds bounds = new SpatialBounds();
      ResultSet rs = table.executeQuery(query.toString(),0);
      try {
        if(rs.next()) {
          double minX = rs.getDouble(1);
          if(!rs.wasNull()) bounds = SpatialBounds.fromXY(minX,rs.getDouble(3),rs.getDouble(2),rs.getDouble(4));
        }
      }
      finally {
        table.closeQuery(rs);
      }
      values = new Object[] { Long.valueOf(lastChange), Integer.valueOf(table.countObjects()), bounds };
      tableValues.put(table.getModelId(),values);
      return values;
    }
  }

  public ModelIterator getModel(long modelId, ViewDefinition view, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
    return getModel(modelId,null,SpatialRestriction.create(view),null,spatial,attributes,attributeNames);
  }

  /**
   * Reads the rows of the table of a model; the restrictions are tested on each object read,
   * so the columns they need are read too.
   */
  public ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
      AttributeRestriction attributeRestriction, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
    checkClosed();
    SpatialTable table = findTable(modelId);
    if(table == null) return null;
    spatialRestriction = SpatialRestriction.checkQuerySpatialRestriction(spatialRestriction,description);
    Model model = readModel(table,objectIdRestriction,spatial || spatialRestriction != null,attributes || attributeRestriction != null,
        (attributeRestriction == null) ? attributeNames : null);
    ModelIterator iterator = new SingleModelIterator(model);
    if(spatialRestriction == null && attributeRestriction == null) return iterator;
    return new RestrictedModel(this,iterator,null,spatialRestriction,attributeRestriction);
  }

  /* Reads the objects of a table with the given identifiers (null for all). */
  private Model readModel(SpatialTable table, ObjectIdRestriction objectIdRestriction, boolean spatial, boolean alpha, AttributeNameList attributeNames) throws Exception {
    AttributeSetDefinition definitions = table.getAttributeDefinitions();
    boolean[] mask = AttributeNameList.getAttributeMask(definitions,attributeNames);
    String query = table.createSelectQuery(spatial,alpha,mask,new ArrayList<String>());
    Model model = Model.create(table.getModelDefinition());
    ResultSet rs = table.executeQuery(query,0);
    try {
      while(rs.next()) {
        SpatialInformationObject object = ObjectReader.a(table,rs,null,spatial,objectIdRestriction,alpha,definitions,mask);
        if(object != null) model.addObject(object,false);
      }
    }
    finally {
      table.closeQuery(rs);
    }
    return model;
  }

  public SpatialInformationObject[] getObjects(long modelId, AttributeRestriction attributeRestriction, ViewDefinition view) throws Exception {
    return DefaultDataSet.getObjects(this,modelId,null,SpatialRestriction.create(view),attributeRestriction);
  }

  /** Reads the objects row by row; identifiers without a row are left out. */
  public SpatialInformationObject[] getObjects(long modelId, long[] objectIds, ViewDefinition view) throws Exception {
    checkClosed();
    SpatialTable table = findTable(modelId);
    ArrayList<SpatialInformationObject> list = new ArrayList<SpatialInformationObject>();
    if(table == null) return new SpatialInformationObject[0];
    SpatialRestriction restriction = SpatialRestriction.checkQuerySpatialRestriction(SpatialRestriction.create(view),description);
    for(long objectId:objectIds) {
      SpatialInformationObject object = table.getObject(objectId,true,true);
      if(object == null) continue;
      if(restriction != null && !restriction.checkObject(this,table.getModelDefinition(),object)) continue;
      list.add(object);
    }
    return list.toArray(new SpatialInformationObject[0]);
  }

  public SpatialInformationObject[] getObjects(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
      AttributeRestriction attributeRestriction) throws Exception {
    return DefaultDataSet.getObjects(this,modelId,objectIdRestriction,spatialRestriction,attributeRestriction);
  }

  /** @return true when a table is not read-only */
  public boolean canApplyChanges() {
    for(SpatialTable table:database.getTables()) {
      if(table.getUpdateMode() != UpdateMode.READONLY) return true;
    }
    return false;
  }

  /**
   * Applies changes of objects, one after the other, to the tables of their models. Each change
   * runs on the objects it names, read from the table (on the whole table when it names none);
   * objects it adds, changes or removes are then inserted, updated or deleted.
   * @return the changes undoing them, in the order of the changes
   */
  public DataSetChangeList applyChanges(DataSetChangeList changes, boolean applyToRemote, StatusList status) throws Exception {
    checkClosed();
    ArrayList<DataSetChange> undo = new ArrayList<DataSetChange>();
    for(DataSetChange change:changes.list()) {
      if(change.isStructureChange() || !change.isContentChange()) {
        throw new DataSetChangeException("SpatialDataSet : The change '" + change.getDescription() + "' cannot be applied to the tables of '" + getDataSetName() + "'");
      }
      DataSetChange u = applyChange(change);
      if(u != null) undo.add(u);
    }
    return DataSetChangeList.fromArray(undo.toArray(new DataSetChange[0]));
  }

  /* Applies one change of the objects of a model. */
  private DataSetChange applyChange(DataSetChange change) throws Exception {
    Object modelId = getProperty(change,"ModelId");
    SpatialTable table = (modelId instanceof Long) ? findTable(((Long)modelId).longValue()) : null;
    if(table == null) throw new DataSetChangeException("SpatialDataSet : No table for the model of change '" + change.getDescription() + "' in '" + getDataSetName() + "'");
    int mode = table.getUpdateMode();
    if(mode == UpdateMode.READONLY) throw new DataSetChangeException("SpatialDataSet : Table '" + table.getTableName() + "' is read-only");
    boolean adding = (change instanceof AddObject) || ((change instanceof AddObjects) && !Boolean.TRUE.equals(getProperty(change,"KeepIds")));

    /* The objects named by the change, as they are in the table. */
    LinkedHashSet<Long> objectIds = new LinkedHashSet<Long>();
    Object value;
    if((value = getProperty(change,"ObjectId")) instanceof Long) objectIds.add((Long)value);
    if((value = getProperty(change,"ObjectIds")) instanceof Object[]) for(Object id:(Object[])value) objectIds.add((Long)id);
    if((value = getProperty(change,"Object")) instanceof SpatialInformationObject) objectIds.add(((SpatialInformationObject)value).getObjectId());
    if((value = getProperty(change,"Objects")) instanceof Object[]) for(Object o:(Object[])value) objectIds.add(((SpatialInformationObject)o).getObjectId());
    Model model;
    if(adding) model = Model.create(table.getModelDefinition());
    else if(objectIds.isEmpty()) model = readModel(table,null,true,true,null);
    else {
      model = Model.create(table.getModelDefinition());
      for(Long objectId:objectIds) {
        SpatialInformationObject object = table.getObject(objectId.longValue(),true,true);
        if(object != null) model.addObject(object,false);
      }
    }
    HashMap<Long,Object[]> before = new HashMap<Long,Object[]>();
    for(int i=0; i<model.getObjectCount(); i++) {
      SpatialInformationObject object = model.getObject(i);
      before.put(object.getObjectId(),new Object[] { AttributeSet.copyList(object.listAttributeSets()), object.getSpatialObject() });
    }

    /* Run the change, then check and write what it did: new objects, changed objects, objects gone. */
    DataSetUnit unit = new DataSetUnit(description,new Model[] { model },legend);
    DataSetChange u = change.change(unit,this,null);
    Model after = unit.findModel(table.getModelId());
    ArrayList<SpatialInformationObject> inserts = new ArrayList<SpatialInformationObject>();
    ArrayList<SpatialInformationObject> updates = new ArrayList<SpatialInformationObject>();
    ArrayList<Boolean> attributeUpdates = new ArrayList<Boolean>();
    for(int i=0; i<after.getObjectCount(); i++) {
      SpatialInformationObject object = after.getObject(i);
      Object[] previous = before.remove(object.getObjectId());
      if(previous == null) {
        inserts.add(object);
        continue;
      }
      boolean attributesChanged = !AttributeSet.sameLists((AttributeSet[])previous[0],object.listAttributeSets());
      if(!attributesChanged && previous[1] == object.getSpatialObject()) continue;
      if(attributesChanged && !UpdateMode.canUpdateAttributes(mode)) throw new DataSetChangeException("SpatialDataSet : Only the geometry of objects of table '" + table.getTableName() + "' can be changed");
      updates.add(object);
      attributeUpdates.add(Boolean.valueOf(attributesChanged));
    }
    if((inserts.size() > 0 || before.size() > 0) && !UpdateMode.canInsertDelete(mode)) {
      throw new DataSetChangeException("SpatialDataSet : Objects cannot be added to or removed from table '" + table.getTableName() + "'");
    }
    ArrayList<Long> insertedIds = new ArrayList<Long>();
    for(SpatialInformationObject object:inserts) insertedIds.add(insertObject(table,object,!adding));
    for(int i=0; i<updates.size(); i++) updateObject(table,updates.get(i),attributeUpdates.get(i).booleanValue());
    for(Long objectId:before.keySet()) {
      table.executeDelete(table.getObjectIdRestriction(objectId.longValue()));
      database.getMonitor(table).changed();
    }

    /* Added objects are removed by the identifiers the table gave them. */
    if(!adding) return u;
    if(change instanceof AddObject) return new RemoveObject(table.getModelId(),insertedIds.get(0).longValue());
    long[] ids = new long[insertedIds.size()];
    for(int i=0; i<ids.length; i++) ids[i] = insertedIds.get(i).longValue();
    return new RemoveObjects(table.getModelId(),ids);
  }

  /**
   * Inserts an object as a row.
   * @param keepId true to store the object under its identifier, false to let the table give one
   * @return the identifier of the row
   */
  private long insertObject(SpatialTable table, SpatialInformationObject object, boolean keepId) throws Exception {
    ArrayList<String> columns = new ArrayList<String>();
    ArrayList<Object> values  = new ArrayList<Object>();
    setObjectValues(table,object,true,columns,values);
    String idColumn = getObjectIdColumn(table);
    for(int i=columns.size()-1; i>=0; i--) {
      if(columns.get(i).equalsIgnoreCase(idColumn)) { columns.remove(i); values.remove(i); }
    }
    if(keepId) SpatialTable.setValue(columns,values,idColumn,Long.valueOf(object.getObjectId()));
    long objectId = table.executeInsert(columns,values);
    database.getMonitor(table).changed();
    return objectId;
  }

  /* Updates the row of an object: its geometry, and its attributes when asked. */
  private void updateObject(SpatialTable table, SpatialInformationObject object, boolean attributes) throws Exception {
    ArrayList<String> columns = new ArrayList<String>();
    ArrayList<Object> values  = new ArrayList<Object>();
    setObjectValues(table,object,attributes,columns,values);
    table.executeUpdate(columns,values,table.getObjectIdRestriction(object.getObjectId()));
    database.getMonitor(table).changed();
  }

  /* The column values of an object: stored attributes with a column of the table, and the spatial columns. */
  private static void setObjectValues(SpatialTable table, SpatialInformationObject object, boolean attributes, ArrayList<String> columns, ArrayList<Object> values) throws Exception {
    if(attributes) {
      AttributeSetDefinition definitions = table.getAttributeDefinitions();
      AttributeSet[] sets = object.filterAttributeSetId(definitions.getId());
      AttributeSet set = (sets == null || sets.length == 0) ? null : sets[0];
      for(int i=0; i<definitions.size(); i++) {
        AttributeDefinition a = definitions.get(i);
        if(a.getExpression() != null || table.findColumn(a.getName()) == null) continue;
        Object value = (set == null || i >= set.size()) ? null : AttributeValue.convert(set.getRawObject(i),a.getType(),null);
        SpatialTable.setValue(columns,values,a.getName(),value);
      }
    }
    table.getSpatialPlugin().setSpatialValues(object.getSpatialObject(),columns,values);
  }

  /* The single object-id column of a table (the first column its queries read), "" for a composite key. */
  private String getObjectIdColumn(SpatialTable table) throws Exception {
    synchronized(idColumns) {
      String column = idColumns.get(table.getModelId());
      if(column == null) {
        ArrayList<String> restrictions = new ArrayList<String>();
        restrictions.add("(1=0)");
        ResultSet rs = table.executeQuery(table.createSelectQuery(false,false,new boolean[0],restrictions),0);
        try {
          column = (rs.getMetaData().getColumnCount() == 1) ? rs.getMetaData().getColumnName(1) : "";
        }
        finally {
          table.closeQuery(rs);
        }
        idColumns.put(table.getModelId(),column);
      }
      return column;
    }
  }

  /* Reads a property of a change by its name, null when the change has none. */
  private static Object getProperty(I_DataObject object, String name) throws Exception {
    for(DataPropertyDefinition definition:object.getPropertyDefinitions().getDefinitions()) {
      if(!definition.getName().equals(name)) continue;
      final Object[] value = new Object[1];
      object.getPropertyValue(definition,new I_PropertyValueSetter() {
        public void setBoolean(boolean v) { value[0] = Boolean.valueOf(v); }
        public void setByte(byte v) { value[0] = Byte.valueOf(v); }
        public void setInt(int v) { value[0] = Integer.valueOf(v); }
        public void setLong(long v) { value[0] = Long.valueOf(v); }
        public void setDouble(double v) { value[0] = Double.valueOf(v); }
        public void setString(String v) { value[0] = v; }
        public void setStrings(String[] v) { value[0] = v; }
        public void setObject(I_DataObject v) { value[0] = v; }
        public void setObjects(Object[] v) { value[0] = v; }
        public void setVariant(Object v) { value[0] = v; }
        public void setVariants(Object[] v) { value[0] = v; }
      });
      return value[0];
    }
    return null;
  }

  /** @return true: the rows of the tables can be replaced */
  public boolean canSetContent() {
    return true;
  }

  /**
   * Replaces, or with append adds to, the rows of the tables by the objects of the models of
   * another dataset, each model going to the table of the same model id. Replaced rows keep the
   * object identifiers; appended rows get new ones.
   */
  public void setContent(DataSet dataSet, boolean append, StatusList status) throws Exception {
    checkClosed();
    Model[] models = ModelMerger.createModels(dataSet);
    if(!checkContent(models,status)) throw new RuntimeException("SpatialDataSet : The models of '" + dataSet.getDataSetName() + "' do not fit the tables of '" + getDataSetName() + "'");
    for(Model model:models) {
      SpatialTable table = findTable(model.getId());
      if(!UpdateMode.canInsertDelete(table.getUpdateMode())) throw new RuntimeException("SpatialDataSet : The rows of table '" + table.getTableName() + "' cannot be replaced");
      if(!append) {
        StringBuilder delete = new StringBuilder("DELETE FROM " + table.getTableName());
        ArrayList<String> restrictions = new ArrayList<String>();
        table.addFixedRestrictions(restrictions);
        SpatialTable.addWhere(delete,restrictions);
        table.getDatabase().getConnection().executeDelete(delete.toString(),true);
        database.getMonitor(table).changed();
      }
      for(int i=0; i<model.getObjectCount(); i++) insertObject(table,model.getObject(i),!append);
      Message.print("SpatialDataSet","Wrote " + model.getObjectCount() + " objects to table '" + table.getTableName() + "'");
    }
  }

  /**
   * Checks that every model has a table here.
   * @param models the models to write
   * @param status receives a status for each model without a table
   * @return true when all models have a table
   */
  boolean checkContent(Model[] models, StatusList status) {
    boolean fits = true;
    for(Model model:models) {
      if(findTable(model.getId()) == null) {
        status.add(new Status(UNKNOWN_MODEL,"No table for model " + model.getId() + " ('" + model.getDefinition().getName() + "')"));
        fits = false;
      }
    }
    return fits;
  }

  /** @return the legend set, or null for a default legend */
  public Legend getLegend() {
    return legend;
  }

  public void setLegend(Legend legend) {
    this.legend = legend;
  }

  public String getResourceName() {
    return resourceName;
  }

  /** @return the connection ("Connection") and the tables ("Tables", separated by commas) */
  public Properties getResourceInfo() {
    Properties info = new Properties();
    info.setProperty("Connection",database.getConnection().getConnectionName());
    StringBuilder tables = new StringBuilder();
    for(SpatialTable table:database.getTables()) tables.append((tables.length() > 0) ? "," : "").append(table.getTableName());
    info.setProperty("Tables",tables.toString());
    return info;
  }

  public ResourceDescriptor getResourceDescriptor() {
    return database.getResourceDescriptor();
  }

  public AttributeTableManager getAttributeTableManager() {
    return LocalAttributeTableManager.getInstance();
  }

  /** Closes the database. */
  public void close() {
    if(closed) return;
    closed = true;
    SpatialDatabase.closeDatabase(database);
  }

  public boolean isClosed() {
    return closed;
  }
}
