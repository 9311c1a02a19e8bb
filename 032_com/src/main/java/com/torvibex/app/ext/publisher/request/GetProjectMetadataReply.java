/*
 * Carries one project metadata object as the property "ProjectMetadata" in answer to a metadata
 * request. It is built either directly around the metadata or empty by an initializer. The data
 * object layer then reads the value out with getPropertyValue and writes it back with
 * setPropertyValue, both matched against one static definition.
 */
package com.torvibex.app.ext.publisher.request;

import com.torvibex.app.ext.publisher.config.ProjectMetadata;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to GetProjectMetadataRequest message.
 */
public class GetProjectMetadataReply implements I_DataObject {
	/**
	 * Shared by all instances and compared by reference, so only this definition object selects
	 * the metadata field.
	 */
	private static final DataPropertyDefinition metadataProperty = new DataPropertyDefinition("ProjectMetadata", "r", ProjectMetadata.class.getName(), false); 
	private static final DataPropertyDefinition[] propertyDefinitions = { metadataProperty };

	/**
	 * Null until set by the first constructor or by setPropertyValue.
	 */
	private ProjectMetadata metadata;

	/**
	 * Get the project metadata.
	 * @return Project metadata.
	 */
	public ProjectMetadata getMetadata() {
		// Returns the held reference, not a copy; null if the initializer never set the property.
		return metadata;
	}

	/**
	 * Constructor.
	 * @param metadata Project metadata.
	 */
	public GetProjectMetadataReply(ProjectMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Data object initializer constructor.
	 * @param initializer Initializer.
	 * @throws Exception Exception.
	 */
	public GetProjectMetadataReply(I_DataObjectInitializer initializer) throws Exception {
		// The metadata field is only filled if the initializer calls setPropertyValue with
		// metadataProperty.
		initializer.setPropertyValues(this);
	}
	
	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		// A new list object each call, built over the shared static array.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		if (propertyDefinition == metadataProperty) {
			// Passes the single object through setObject; a null metadata is handed on unchanged.
			valueSetter.setObject(metadata);
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == metadataProperty) {
			// Throws ClassCastException if the getter returns a non-ProjectMetadata object; a null
			// result clears the field.
			metadata = (ProjectMetadata)valueGetter.getObject();
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
}
