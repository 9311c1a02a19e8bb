package com.torvibex.orbitx.ogc_wms.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request data object of the get configuration request.
 */
public final class GetConfigurationRequest
  implements I_DataObject 
{
  /** The array of property definitions. */
  private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS = 
    {};

  /**
   * Creates a new data object.
   * @param initializer The initializer that will initialize the 
   *        new data object.
   * @return The new data object.
   */
  public static I_DataObject newDataObject(
    I_DataObjectInitializer initializer) 
  {
    // The object has no properties, so an initializer that tries to set any of them gets
    // PropertyNotFoundException.
    GetConfigurationRequest tmp = new GetConfigurationRequest();
    return initializer.setPropertyValues(tmp);
  }

  /**
   * Returns the property definitions of this data object.
   * @return The property definitions of this data object.
   */
  public final DataPropertyDefinitionList getPropertyDefinitions() {
    // The definition array is empty, so this request carries no data at all.
    return new DataPropertyDefinitionList(0, PROPERTY_DEFINITIONS, null, null);
  }

  /**
   * Returns the value of the specified property of this data object.
   * @param property The property.
   * @param target The interface that receives the property value.
   * @throws PropertyNotFoundException If an invalid property is specified.
   */
  public final void getPropertyValue(
    DataPropertyDefinition property, 
    I_PropertyValueSetter target) 
    throws PropertyNotFoundException
  {
    // The definition list is empty, so every property asked for is unknown.
    throw new PropertyNotFoundException(property);
  }

  /**
   * Sets the value of the specified property of this data object.
   * @param property The property.
   * @param source The interface that provides the property value.
   * @throws PropertyNotFoundException If an invalid property is specified.
   * @throws InvalidPropertyValueException If an invalid property value is specified.
   */
  public final void setPropertyValue(
    DataPropertyDefinition property, 
    I_PropertyValueGetter source) 
    throws PropertyNotFoundException, InvalidPropertyValueException
  {
    // No property can be set, because the definition list is empty.
    throw new PropertyNotFoundException(property);
  }
}
