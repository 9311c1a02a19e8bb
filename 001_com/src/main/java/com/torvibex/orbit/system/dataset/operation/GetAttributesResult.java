/*
 * Carries the attribute values of a GetAttributesOperation, one slot per requested identifier in
 * request order, with null where no value was found. The array goes out through setVariants and
 * comes back through getVariants, and it is stored as is.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Result of a {@link GetAttributesOperation}: one attribute value for each requested object.
 */
public final class GetAttributesResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition attributesProperty = new DataPropertyDefinition("Attributes","a","10",true);
	private static final DataPropertyDefinition[] propertyDefinitions = { attributesProperty };

	private Object[] attributes;

	/**
	 * @param attributes Value carried by the result
	 */
	public GetAttributesResult(Object[] attributes) {
		this.attributes = attributes;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// A rebuilt result starts with an empty array, so an unset property gives zero values
		// rather than null.
		return init.setPropertyValues(new GetAttributesResult(new Object[0]));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==attributesProperty) vs.setVariants(attributes);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// The values are assigned without copying or typing, so whatever array getVariants
		// returns, with its element types, is what getAttributes hands out.
		if (property==attributesProperty) attributes = vg.getVariants();
		else throw new PropertyNotFoundException(property);
	}

	/** @return Value carried by the result */
	public final Object[] getAttributes() { return attributes; }
}
