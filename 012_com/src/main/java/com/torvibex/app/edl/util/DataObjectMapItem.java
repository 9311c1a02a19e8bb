/*
 * Pairs a name with a value and exposes both as two properties, the name as a string and the value
 * as an I_DataObject. On output the stored value passes through DataObject.wrapValue, and on input
 * through DataObject.unwrapValue, so the field holds plain objects such as strings, boxed numbers
 * and arrays. DataObjectMap builds one item per key when its properties are read, and rebuilds its
 * map from these items when they are set.
 */
package com.torvibex.app.edl.util;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/************************************************************************
* A named item of a data object map.
*/
public final class DataObjectMapItem implements I_DataObject
{
  private String name;
  private Object value;

  private final static DataPropertyDefinition nameProperty = new DataPropertyDefinition
  (
    "Name", "n", "9", false
  );

  private final static DataPropertyDefinition valueProperty = new DataPropertyDefinition
  (
    "Value", "v", I_DataObject.class.getName(), false
  );

  /**
   * The get and set methods match a property by reference against these static instances, so a
   * different definition object with equal fields still raises PropertyNotFoundException.
   */
  private final static DataPropertyDefinition[] itemProperties = new DataPropertyDefinition[]
  {
    nameProperty, valueProperty,
  };

  /**
  * Constructor.
  */
  public DataObjectMapItem(String name, Object value)
  {
    this.name = name;
    this.value = value;
  }

  /**
  * Constructor from an initializer.
  *
  * @param initializer      Initializer.
  */
  public DataObjectMapItem(I_DataObjectInitializer initializer)
    throws Exception
  {
    // The initializer fills the fields through setPropertyValue; a field it never sets stays null.
    initializer.setPropertyValues(this);
  }

  /**
  * Gets the property definitions.
  *
  * @return         Definitions.
  */
  public final DataPropertyDefinitionList getPropertyDefinitions()
  {
    return new DataPropertyDefinitionList(0, itemProperties, null, null);
  }

  /**
  * Gets a property value.
  *
  * @param property   Property.
  * @param setter     Setter.
  */
  public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter setter)
    throws PropertyNotFoundException
  {
    if (property == nameProperty)
    {
      setter.setString(name);
    }
    else if (property == valueProperty)
    {
      // A value of a class that wrapValue does not handle throws a RuntimeException here, while a
      // null value is passed on as null.
      setter.setObject(DataObject.wrapValue(value));
    }
    else
    {
      throw new PropertyNotFoundException(property);
    }
  }

  /**
  * Sets a property value.
  *
  * @param property   Property.
  * @param getter     Getter.
  */
  public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter getter)
    throws PropertyNotFoundException, InvalidPropertyValueException
  {
    if (property == nameProperty)
    {
      name = getter.getString();
    }
    else if (property == valueProperty)
    {
      // Unwrapping turns a VariantDataObject back into its held value and array wrappers back into
      // their arrays; any other I_DataObject is kept as it is.
      value = DataObject.unwrapValue(getter.getObject());
    }
    else
    {
      throw new PropertyNotFoundException(property);
    }
  }

  /**
  * Gets the name.
  *
  * @return      Name.
  */
  public final String getName()
  {
    return name;
  }
  
  /**
  * Gets the value.
  *
  * @return      Value.
  */
  public final Object getValue()
  {
    return value;
  }
}
