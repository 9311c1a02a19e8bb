/*
 * Carries one publisher plugin configuration as the single property "Configuration", so the data
 * object layer can read it out through getPropertyValue and rebuild it through setPropertyValue. A
 * reply is either built directly around a configuration object or created empty by the initializer
 * constructor, which fills it through that same setter.
 */
package com.torvibex.app.ext.publisher.request;

import com.torvibex.app.ext.publisher.config.PublisherPluginConfiguration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to GetConfigurationRequest message.
 */
public class GetConfigurationReply implements I_DataObject {
	/**
	 * Static and shared by every instance; both accessors match it by reference, so only this
	 * exact definition object reaches the configuration field.
	 */
	private static final DataPropertyDefinition configurationProperty = new DataPropertyDefinition("Configuration", "r", PublisherPluginConfiguration.class.getName(), false); 
	private static final DataPropertyDefinition[] propertyDefinitions = { configurationProperty };

	/**
	 * Set only by the first constructor or by setPropertyValue; null until one of them assigns it.
	 */
	private PublisherPluginConfiguration configuration;

	/**
	 * Get the configuration.
	 * @return Configuration.
	 */
	public PublisherPluginConfiguration getPanoramaConfiguration() {
		// Returns the stored reference itself, so a reply whose initializer never set the property
		// yields null.
		return configuration;
	}

	/**
	 * Constructor.
	 * @param configuration Configuration.
	 */
	public GetConfigurationReply(PublisherPluginConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Data object initializer constructor.
	 * @param initializer Initializer.
	 * @throws Exception Exception.
	 */
	public GetConfigurationReply(I_DataObjectInitializer initializer) throws Exception {
		// The field can only get a value here if the initializer calls setPropertyValue with
		// configurationProperty; otherwise it stays null.
		initializer.setPropertyValues(this);
	}
	
	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		// A new list is built on each call, but it wraps the same static definition array shared
		// by all replies.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		// Identity comparison, not a name check: another definition object also named
		// "Configuration" still falls through to the exception.
		if (propertyDefinition == configurationProperty) {
			valueSetter.setObject(configuration);
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == configurationProperty) {
			// The cast throws ClassCastException if the getter returns something other than a
			// PublisherPluginConfiguration; a null value passes the cast and clears the field.
			configuration = (PublisherPluginConfiguration)valueGetter.getObject();
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
}
