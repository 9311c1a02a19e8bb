/*
 * Carries a dataset description back from GetDataSetDescriptionOperation as a data object with a
 * single object property. runOperation fills it through the constructor. A copy rebuilt from
 * property values starts empty in newDataObject and receives the description through
 * setPropertyValue. After that, getDescription returns whichever value was stored last.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Result of a {@link GetDataSetDescriptionOperation}.
 */
public final class GetDataSetDescriptionResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition descriptionProperty = new DataPropertyDefinition("Description","d",DataSetDescription.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = { descriptionProperty };

	private DataSetDescription description;

	/**
	 * @param description Value carried by the result
	 */
	public GetDataSetDescriptionResult(DataSetDescription description) {
		this.description = description;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// A null description is the starting state; it stays null if the initializer never sets
		// the property.
		return init.setPropertyValues(new GetDataSetDescriptionResult(null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Compared by reference, so only the static definition matches; any other throws
		// PropertyNotFoundException.
		if (property==descriptionProperty) vs.setObject(description);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// The cast throws ClassCastException if the getter yields an object of another type; if
		// getObject returns null the field becomes null, since casting null never fails.
		if (property==descriptionProperty) description = (DataSetDescription)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	/** @return Value carried by the result */
	public final DataSetDescription getDescription() { return description; }
}
