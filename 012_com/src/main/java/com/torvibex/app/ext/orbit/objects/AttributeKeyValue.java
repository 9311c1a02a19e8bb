package com.torvibex.app.ext.orbit.objects;

import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Contains a Key of a model
 */
public final class AttributeKeyValue implements I_DataObject{
  //Static variables
  private static final DataPropertyDefinition valueDefinition
      = new DataPropertyDefinition("Value", "v", "10", true);
  private static final DataPropertyDefinition[] propertyDefinitions = {
      valueDefinition
  };

  /**
   * The array is held as given, not copied. Changes made by whoever passed it show through here.
   */
  private Object[] value;                               //The key values

  /**
   * Constructor
   *
   * @param value an Object[]
   */
  public AttributeKeyValue(Object[] value){
    this.value = value;
  }

  /**
   * Constructor
   *
   * @param doi the I_DataObjectInitializer
   * @exception Exception raise EXCeption
   */
  public AttributeKeyValue(I_DataObjectInitializer doi) throws Exception{
    super();

    // value is set only through setPropertyValue. It stays null if the initializer supplies no
    // "Value" property.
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
    if(propertyDefinition == valueDefinition){
      pvs.setVariants(value);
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
    if(propertyDefinition == valueDefinition){
      value = pvg.getVariants();
    }
    else{
      throw new PropertyNotFoundException(propertyDefinition);
    }
  }

  /**
   * Get the value
   *
   * @return an Object[]
   */
  public final Object[] getValue(){
    return value;
  }

  /**
   * Check if the same value
   *
   * @param k the AttributeKeyValue to check
   *
   * @return a boolean
   */
  public final boolean same(AttributeKeyValue k){
    Object[] v0 = getValue();
    Object[] v1 = k.getValue();

    // A null value on either side never matches, not even another null. A key without values is
    // never the same as anything.
    if(v0 == null || v1 == null){
      return false;
    }
    
    if(v0.length != v1.length){
      return false;
    }

    for(int i = 0; i < v0.length; i++){
      // Elements are compared with AttributeValue.compare rather than equals. Any nonzero result
      // means different, and equal lengths are required first.
      if(AttributeValue.compare(v0[i], v1[i]) != 0){
        return false;
      }
    }

    return true;
  }

  /**
   * Create an array of AttributeKeyValue from an array of Object[]
   *
   * @param v an array of array of Object
   * @return an array of AttributeKeyValue
   */
  public static AttributeKeyValue[] create(Object[][] v){
    AttributeKeyValue[] values = new AttributeKeyValue[v.length];
    for(int i = 0; i < values.length; i++){
      // Each row becomes one key and is wrapped, not copied.
      values[i] = new AttributeKeyValue(v[i]);
    }

    return values;
  }

  /**
   * To string
   *
   * @param values an Object[]
   * @return a String
   */
  public static String toString(Object[] values){
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    // Elements are joined with commas in brackets; a null element prints as "null". For
    // {1,"x",null} the result is "[1,x,null]".
    for(int i = 0; i < values.length; i++){
      if(i > 0){
        sb.append(",");
      }
      sb.append("" + values[i]);
    }
    sb.append("]");

    return sb.toString();
  }
}
