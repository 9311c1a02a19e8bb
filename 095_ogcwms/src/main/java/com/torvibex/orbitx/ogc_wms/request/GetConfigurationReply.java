package com.torvibex.orbitx.ogc_wms.request;

import com.torvibex.orbitx.ogc_wms.config.ServiceConfiguration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply data object of the get configuration request.
 */
public final class GetConfigurationReply
  implements I_DataObject 
{
  /** Property definition for the configuration property. */
  private static final DataPropertyDefinition CONFIGURATION_DEFINITION = 
    new DataPropertyDefinition(
      "Configuration", "c", ServiceConfiguration.class.getName(), false);

  /** The array of property definitions. */
  private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS = 
    { CONFIGURATION_DEFINITION, };
  
  /** The wms server configuration. */
  private ServiceConfiguration configuration;

  /** 
   * Creates a instance for of this class with the specified property values. 
   * @param configuration The configuration of the wms server. 
   */
  public GetConfigurationReply(ServiceConfiguration configuration) {
    this.configuration = configuration;  
  }

  /** 
   * Returns the configuration.
   * @return The configuration of this reply.
   */
  public final ServiceConfiguration getConfiguration() {
    return this.configuration;
  }
  
  /**
   * Creates a new data object.
   * @param initializer The initializer that will initialize the 
   *        new data object.
   * @return The new data object.
   */
  public static I_DataObject newDataObject(
    I_DataObjectInitializer initializer) 
  {
    // The null configuration is only a starting state. The initializer fills the properties
    // through setPropertyValue, and the cast expects it to return the same object it was given.
    GetConfigurationReply tmp = new GetConfigurationReply(null);
    return initializer.setPropertyValues(tmp);
  }

  /**
   * Returns the property definitions of this data object.
   * @return The property definitions of this data object.
   */
  public final DataPropertyDefinitionList getPropertyDefinitions() {
    // Built on every call from the shared static array. Its only entry must stay the same instance
    // that getPropertyValue and setPropertyValue compare by identity.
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
    // Identity comparison, not equals. Only this class's own definition matches, so an equal
    // definition built elsewhere, even with the same name, ends in PropertyNotFoundException.
    if(property == CONFIGURATION_DEFINITION) {
      target.setObject(this.configuration);
    }
    else {
      throw new PropertyNotFoundException(property);
    }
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
    if(property == CONFIGURATION_DEFINITION) {
      // A value of another type fails the cast with ClassCastException rather than
      // InvalidPropertyValueException. A null value is stored as it is.
      this.configuration = (ServiceConfiguration) source.getObject();
    }
    else {
      throw new PropertyNotFoundException(property);
    }
  }
}
