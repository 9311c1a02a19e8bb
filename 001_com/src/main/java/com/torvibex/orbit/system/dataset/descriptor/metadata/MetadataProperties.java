package com.torvibex.orbit.system.dataset.descriptor.metadata;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.setting.MetaMappings;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Free metadata of a dataset (system, vehicle, driver...), as name and value pairs. A dataset
 * description holds one; as a resource operation it stores them in the resource descriptor, one
 * child key for each pair.
 */
public final class MetadataProperties implements I_DataObject, ResourceOperation {

	private static final DataPropertyDefinition NAMES = new DataPropertyDefinition("Names", "n", "9", true);
	private static final DataPropertyDefinition VALUES = new DataPropertyDefinition("Values", "v", "9", true);
	private static final DataPropertyDefinition[] PROPERTIES = new DataPropertyDefinition[] {NAMES, VALUES};

	private Properties properties = new Properties();

	/** Key read from a descriptor; null until initialize is called. */
	private DataKey dataKey;

	private MetaMappings metaMappings;

	/**
	 * Creates empty metadata.
	 */
	public MetadataProperties() {
	}

	public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
		return initializer.setPropertyValues(new MetadataProperties());
	}

	// Data object ---------------------------------------------------------

	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, PROPERTIES, null, null);
	}

	public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		// Names are sorted, and the values follow them index by index.
		String[] names = new TreeSet<String>(properties.stringPropertyNames()).toArray(new String[0]);
		if (definition == NAMES) {
			setter.setStrings(names);
		}
		else if (definition == VALUES) {
			String[] values = new String[names.length];
			for (int i = 0; i < names.length; i++) values[i] = properties.getProperty(names[i]);
			setter.setStrings(values);
		}
		else {
			throw new PropertyNotFoundException(definition);
		}
	}

	public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (definition == NAMES) {
			// The names come first: each gets an empty value until the values are set.
			properties = new Properties();
			String[] names = getter.getStrings();
			for (int i = 0; (names != null) && (i < names.length); i++) properties.setProperty(names[i], "");
		}
		else if (definition == VALUES) {
			String[] names = new TreeSet<String>(properties.stringPropertyNames()).toArray(new String[0]);
			String[] values = getter.getStrings();
			for (int i = 0; (values != null) && (i < values.length) && (i < names.length); i++) {
				if (values[i] != null) properties.setProperty(names[i], values[i]);
			}
		}
		else {
			throw new PropertyNotFoundException(definition);
		}
	}

	/**
	 * Replaces the metadata pairs.
	 * @param properties New pairs (null clears them)
	 */
	public final void setProperties(Properties properties) {
		this.properties = new Properties();
		if (properties != null) this.properties.putAll(properties);
	}

	/**
	 * Gets the metadata pairs.
	 * @return A copy of the pairs
	 */
	public final Properties getProperties() {
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	// Resource operation ----------------------------------------------------

	@Override
	public final String getName() {
		return "MetadataProperties";
	}

	@Override
	public final boolean acceptsName(String name) {
		return Strings.equalsIgnoreCase(name, getName());
	}

	@Override
	public final void initialize(DataKey dataKey, MetaMappings metaMappings) {
		this.dataKey = dataKey;
		this.metaMappings = metaMappings;
	}

	@Override
	public final DataKey getAllProperties() {
		return dataKey;
	}

	@Override
	public final boolean isDataSetOperation(DataSetDescription dataSetDescription) {
		return true;
	}

	@Override
	public final boolean isModelOperation(ModelDefinition modelDefinition) {
		return false;
	}

	@Override
	public final void run(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
		// A null description makes this a no-op. Each child key is one pair.
		if (dataSetDescription != null) {
			Properties read = new Properties();
			DataKey[] children = dataKey.listChildren();
			for (DataKey child : children) {
				String value = metaMappings.process(child.getValue());
				read.setProperty(child.getName(), (value == null) ? "" : value);
			}
			dataSetDescription.getMetadataProperties().setProperties(read);
		}
	}

	@Override
	public final DataKey[] getProperties(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
		MetadataProperties metadata = dataSetDescription.getMetadataProperties();
		if ((metadata == null) || metadata.properties.isEmpty()) return null;
		DataKey key = new DataKey("MetadataProperties", "");
		for (String name : new TreeSet<String>(metadata.properties.stringPropertyNames())) {
			key.addChild(new DataKey(name, metadata.properties.getProperty(name)));
		}
		return new DataKey[] {key};
	}

	@Override
	public final void offsetModelIds(long offset) {
	}
}
