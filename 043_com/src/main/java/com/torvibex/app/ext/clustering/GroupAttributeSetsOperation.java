package com.torvibex.app.ext.clustering;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.filter.ext.SpatialObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeException;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Change operation that copies an attribute set of an external model into every object of a target model, taking the
 * attribute sets of all external objects that pass a spatial filter built from the target object.
 */
public final class GroupAttributeSetsOperation implements DataSetChange{
  /**
   * These instances are the property keys. Get and set compare them by reference, so a definition
   * equal in value but a different object is not found.
   */
  private static final DataPropertyDefinition MODEL_ID = new DataPropertyDefinition("ModelId","m","5",false);
  private static final DataPropertyDefinition EXTERNAL_DATA_SET_NAME = new DataPropertyDefinition("ExternalDataSetName","ed","9",false);
  private static final DataPropertyDefinition EXTERNAL_MODEL_ID = new DataPropertyDefinition("ExternalModelId","em","5",false);
  private static final DataPropertyDefinition EXTERNAL_ATTRIBUTE_SET_NAME = new DataPropertyDefinition("ExternalAttributeSetName","ea","9",false);
  private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS = {
      MODEL_ID,
      EXTERNAL_DATA_SET_NAME,
      EXTERNAL_MODEL_ID,
      EXTERNAL_ATTRIBUTE_SET_NAME
  };
  private long modelId;
  private String externalDataSetName;
  private long externalModelId;
  private String externalAttributeSetName;
  /**
   * dataSetName names the source data set holding externalModelId, not the target data set.
   */
  public GroupAttributeSetsOperation(long modelId,String dataSetName,long externalModelId,String externalAttributeSetName){
    this.modelId = modelId;
    this.externalDataSetName = dataSetName;
    this.externalModelId = externalModelId;
    this.externalAttributeSetName = externalAttributeSetName;
  }
  /**
   * Builds the operation from an initializer that sets its properties. setPropertyValue accepts
   * only the four definitions above.
   */
  public GroupAttributeSetsOperation(I_DataObjectInitializer initializer) throws Exception{
    initializer.setPropertyValues(this);
  }
  /**
   * Returns the definitions of the properties.
   *
   * @return Property definitions.
   */
  @Override
  public DataPropertyDefinitionList getPropertyDefinitions(){
    return new DataPropertyDefinitionList(0,PROPERTY_DEFINITIONS,null,null);
  }
  /**
   * Returns the value of the specified property.
   *
   * @param definition Definition of the property.
   * @param setter     Target property value setter object.
   * @throws PropertyNotFoundException No property found with the specified ID.
   */
  @Override
  public void getPropertyValue(DataPropertyDefinition definition,I_PropertyValueSetter setter) throws PropertyNotFoundException{
    if(definition==MODEL_ID)
      setter.setLong(modelId);
    else if(definition==EXTERNAL_DATA_SET_NAME)
      setter.setString(externalDataSetName);
    else if(definition==EXTERNAL_MODEL_ID)
      setter.setLong(externalModelId);
    else if(definition==EXTERNAL_ATTRIBUTE_SET_NAME)
      setter.setString(externalAttributeSetName);
    else
      throw new PropertyNotFoundException(definition);
  }
  /**
   * Sets the value of the specified property.
   *
   * @param definition Definition of the property.
   * @param getter     Source property value getter object.
   * @throws PropertyNotFoundException     No property found with the specified ID.
   * @throws InvalidPropertyValueException The property value is invalid (out of range or wrong format, for example).
   */
  @Override
  public void setPropertyValue(DataPropertyDefinition definition,I_PropertyValueGetter getter) throws PropertyNotFoundException,InvalidPropertyValueException{
    if(definition==MODEL_ID)
      modelId = getter.getLong();
    else if(definition==EXTERNAL_DATA_SET_NAME)
      externalDataSetName = getter.getString();
    else if(definition==EXTERNAL_MODEL_ID)
      externalModelId = getter.getLong();
    else if(definition==EXTERNAL_ATTRIBUTE_SET_NAME)
      externalAttributeSetName = getter.getString();
    else
      throw new PropertyNotFoundException(definition);
  }
  /**
   * Returns the description of this operation.
   *
   * @return Operation description.
   */
  @Override
  public String getDescription(){
    return "Grouping external attribute sets '"+externalAttributeSetName+"' to model "+modelId;
  }
  /**
   * Indicates whether this operation changes some global model structure.
   *
   * @return True, if the structure of the data set as a whole will be changed by this operation.
   */
  @Override
  public boolean isStructureChange(){
    // True because change replaces an attribute set definition in the definition of the target
    // model.
    return true;
  }
  /**
   * Indicates whether this operation changes the content or structure of any object.
   *
   * @return True, if the content or structure of an object changes as a result of this operation.
   */
  @Override
  public boolean isContentChange(){
    // True because every target object loses and regains attribute sets.
    return true;
  }
  /**
   * Indicates whether this operation changes the display attributes.
   *
   * @return True, if the display attributes of an object are changed by this operation.
   */
  @Override
  public boolean isDisplayChange(){
    return false;
  }
  /**
   * Indicates whether this operation should be started with the read models flag.
   *
   * @return True, read models flag should be set; false otherwise.
   */
  @Override
  public boolean readModels(){
    return true;
  }
  /**
   * On one target object, replaces all attribute sets of the given definition with those from
   * source objects that pass a spatial filter built from the target's spatial object. Sets are
   * matched by definition id.
   */
  private static void copyAttributeSets(SpatialInformationObject to,AttributeSetDefinition attributeSetDefinition,DataSet dataSet,Model fromModel,DataSetGroup group) throws Exception{
    int index;
    // remove any existing attribute sets with this definition from the object
    for(index = to.getAttributeSetCount()-1 ; index>=0 ; index--){
      AttributeSet as = to.getAttributeSetAt(index);
      if(as.getSetDefinitionId()==attributeSetDefinition.getId())
        to.removeAttributeSet(index);
    }
    // find the matching objects in the source dataset by applying a spatial filter built from this object
    SpatialObjectFilter filter = new SpatialObjectFilter(to.getSpatialObject());
    // The filter is initialized against the group before any object is tested and is closed once
    // all source objects are checked.
    filter.initialize(group);
    // loop through ALL objects in the source dataset and copy the attribute sets of those passing the filter
    int objectCount = fromModel.getObjectCount();
    // Every source object is tested for every target object, so cost grows with the target count
    // times the source count.
    for(index = 0 ; index<objectCount ; index++){
      SpatialInformationObject fromObject = fromModel.getObject(index);
      // skip objects rejected by the filter
      if(filter.filterObject(dataSet,fromModel.getDefinition(),fromObject)){
        // A source object may supply zero or several sets. Sets from several matching objects
        // accumulate on the target.
        AttributeSet[] attributeSets = fromObject.getAttributeSets(dataSet,fromModel.getDefinition(),attributeSetDefinition);
        for(int i = 0 ; i<attributeSets.length ; i++){
          // add a copy of the source attribute set
          to.addAttributeSet(attributeSets[i].copy());
        }
      }
    }
    // renumber rowIDs
    long rowId = 0;
    // Row ids cover all remaining sets in list order, including those of other definitions. For
    // example, two kept sets plus three copied ones get 0 to 4.
    for(index = 0 ; index<to.getAttributeSetCount() ; index++){
      AttributeSet as = to.getAttributeSetAt(index);
      as.setRowId(rowId);
      rowId++;
    }
    filter.close();
  }
  /**
   * Performs the actual change-operation on the data set.
   *
   * @param dataSetObject Target data set object.
   * @param dataSet Target data set.
   * @param group Data set group manager.
   * @return Always null; no follow-up change is required.
   * @throws Exception Any exception that may result from executing this change-request.
   */
  @Override
  public DataSetChange change(DataSetUnit dataSetObject,DataSet dataSet,DataSetGroup group) throws Exception{
    // Read the model
    String dataSetName = dataSet.getDataSetName();
    Model target = dataSetObject.findModel(modelId);
    if(target==null)
      throw new DataSetChangeException("GroupAttributeSetsOperation : Model "+modelId+" not found in dataset '"+dataSetName+"'");
    // read the source data set
    DataSet fromDataSet = group.getDataSet(externalDataSetName);
    // The source model is built from the named data set in the group. A missing model stops the
    // change before the target is touched.
    Model fromModel = ModelMerger.createModel(fromDataSet,externalModelId);
    if(fromModel==null)
      throw new DataSetChangeException("GroupAttributeSetsOperation : Model "+externalModelId+" not found in dataset '"+externalDataSetName+"'");
    // check whether the source data set has the correct attribute set
    AttributeSetDefinition sourceAttributeSetDefinition = fromModel.getDefinition().findAttributeSet(externalAttributeSetName);
    if(sourceAttributeSetDefinition==null)
      throw new DataSetChangeException("GroupAttributeSetsOperation : AttributeSet '"+externalAttributeSetName+"' not found in model "+externalModelId+" of dataset '"+externalDataSetName+"'");
    // replace any corresponding attribute set definition in the target model by a copy of the source definition
    AttributeSetDefinition targetAttributeSetDefinition = target.getDefinition().findAttributeSetId(sourceAttributeSetDefinition.getId());
    // All checks above run before the first change to the target, so a failed check leaves it
    // unchanged. An existing target definition with the same id is removed, and the source copy is
    // added whether or not one was there.
    if(targetAttributeSetDefinition!=null)
      target.getDefinition().removeAttributeSet(targetAttributeSetDefinition);
        target.getDefinition().addAttributeSet(sourceAttributeSetDefinition.copy());
    int objectCount = target.getObjectCount();
    for(int index = 0 ; index<objectCount ; index++){
      SpatialInformationObject to = target.getObject(index);
      // Passes the source definition. copyAttributeSets compares only its id with the definition
      // id of each set.
      copyAttributeSets(to,sourceAttributeSetDefinition,fromDataSet,fromModel,group);
    }
    return null;
  }

}
