package com.torvibex.app.ext.orbit.objects;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Defines a key on a model
 */
public final class AttributeKeyDefinition implements I_DataObject {
  //Static variables
  private static final DataPropertyDefinition attributeSetNameDefinition = new DataPropertyDefinition("AttributeSetName",
      "s", "9", false);
  private static final DataPropertyDefinition attributeNamesDefinition
      = new DataPropertyDefinition("AttributeNames", "a", "9", true);
  private static final DataPropertyDefinition[] propertyDefinitions = {
      attributeSetNameDefinition, attributeNamesDefinition
  };

  /**
   * A key is the values of these attributes within this one attribute set, taken in the order of
   * attributeNames.
   */
  private String attributeSetName;                      //The name of the targeted attribute set
  private String[] attributeNames;                      //The names of the Key Attributes

  /**
   * Constructor
   *
   *
   * @param attributeSetName a String
   * @param attributeNames an array of String
   */
  public AttributeKeyDefinition(String attributeSetName, String[] attributeNames){
    super();

    this.attributeSetName = attributeSetName;
    this.attributeNames = attributeNames;
  }

  /**
   * Constructor
   *
   * @param doi the I_DataObjectInitializer
   * @exception Exception raise EXCeption
   */
  public AttributeKeyDefinition(I_DataObjectInitializer doi) throws Exception{
    super();

    // Both fields are filled through setPropertyValue. A property other than the two defined here
    // throws PropertyNotFoundException.
    doi.setPropertyValues(this);
  }

  /**
   * Get the property definitions of the properties of the object
   *
   * @return a DataPropertyDefinitionList
   *
   */
  public final DataPropertyDefinitionList getPropertyDefinitions(){
    return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
  }

  /**
   * Get the value of a property
   *
   * @param propertyDefinition the DataPropertyDefinition
   * @param pvs the I_PropertyValueSetter
   *
   * @exception PropertyNotFoundException raise PropertyNotFoundException
   */
  public final void getPropertyValue(DataPropertyDefinition propertyDefinition , I_PropertyValueSetter pvs)
  throws PropertyNotFoundException{
    // Definitions are matched by identity, so only the static instances handed out by
    // getPropertyDefinitions are recognised.
    if(propertyDefinition == attributeSetNameDefinition){
      pvs.setString(attributeSetName);
    }
    else
    if(propertyDefinition == attributeNamesDefinition){
      pvs.setStrings(attributeNames);
    }
    else{
      throw new PropertyNotFoundException(propertyDefinition);
    }
  }

  /**
   * Set the value of a property
   *
   * @param propertyDefinition the DataPropertyDefinition
   * @param pvg the I_PropertyValueGetter
   *
   * @exception PropertyNotFoundException raise PropertyNotFoundException
   * @exception InvalidPropertyValueException raise InvalidPropertyValueException
   */
  public final void setPropertyValue(DataPropertyDefinition propertyDefinition , I_PropertyValueGetter pvg)
  throws PropertyNotFoundException , InvalidPropertyValueException{
    if(propertyDefinition == attributeSetNameDefinition){
      attributeSetName = pvg.getString();
    }
    else
    if(propertyDefinition == attributeNamesDefinition){
      attributeNames = pvg.getStrings();
    }
    else{
      throw new PropertyNotFoundException(propertyDefinition);
    }
  }

  /**
   * Get the AttributeSetName
   */
  public final String getAttributeSetName(){
    return attributeSetName;
  }

  /**
   * Get the AttributeNames
   */
  public final String[] getAttributeNames(){
    // The internal array itself is returned. Changing its elements changes this key definition.
    return attributeNames;
  }

  /**
   * Get the AttributeNameList
   */
  public final AttributeNameList getMask(){
    // One entry is added per key attribute, all under attributeSetName and in key order.
    AttributeNameList list = new AttributeNameList();
    for(int i = 0; i < attributeNames.length; i++){
      list.add(attributeSetName, attributeNames[i]);
    }

    return list;
  }

  /**
   * Get the key value for an object.
   *
   * @param model a ModelDefinition
   * @param obj a SpatialInformationObject
   * @return an AttributeKeyValue
   */
  public final AttributeKeyValue getKey(ModelDefinition model, SpatialInformationObject obj){
    // The attribute set and every key attribute must exist in the model. This is checked before
    // any value is read, and the exception names the missing one.
    AttributeSetDefinition asd = model.findAttributeSet(attributeSetName);
    if(asd == null){
      throw new RuntimeException("AttributeKeyDefinition : Key attributeset '" + attributeSetName +
                                 "' not found in model " + model);
    }

    //Check all key attributes exist
    for(int i = 0; i < attributeNames.length; i++){
      if(asd.indexOf(attributeNames[i]) < 0){
        throw new RuntimeException("AttributeKeyDefinition : Key attribute '" + attributeNames[i] +
                                   "' not found in model " + model);
      }
    }

    //Generate the list of attribute values
    Object[] values = new Object[attributeNames.length];
    for(int i = 0; i < values.length; i++){
      values[i] = obj.getAttribute(model, attributeSetName, attributeNames[i]);
    }

    return new AttributeKeyValue(values);
  }

  /**
   * Check if the key has a value from a given list
   *
   * @param model a ModelDefinition
   * @param objects an array of SpatialInformationObject
   * @param k a AttributeKeyValue
   * @return a boolean
   */
  public final boolean hasKey(ModelDefinition model, SpatialInformationObject[] objects, AttributeKeyValue k){
    // Linear scan that rebuilds and revalidates each object's key on every call. It returns on the
    // first match; an empty array gives false.
    for(SpatialInformationObject obj : objects){
      AttributeKeyValue v0 = getKey(model, obj);
      if(v0.same(k)){
        return true;
      }
    }

    return false;
  }
}
