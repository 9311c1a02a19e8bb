/*
 * Carries the text found by GetMapTipOperation as a single string property. That operation stores
 * value.toString() of the first overlapping object's attribute. It stores null when every model is
 * skipped or no object gives a value, so a null map tip means nothing was found.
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
 * Result of a {@link GetMapTipOperation}: the text found, or null.
 */
public final class GetMapTipResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition mapTipProperty = new DataPropertyDefinition("MapTip","t","9",false);
	private static final DataPropertyDefinition[] propertyDefinitions = { mapTipProperty };

	/**
	 * Null when no text was found; otherwise a string produced by toString on an attribute value.
	 */
	private String mapTip;

	/**
	 * @param mapTip Value carried by the result
	 */
	public GetMapTipResult(String mapTip) {
		this.mapTip = mapTip;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new GetMapTipResult(null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Reference comparison: any definition other than this static one throws
		// PropertyNotFoundException.
		if (property==mapTipProperty) vs.setString(mapTip);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// Sets the text when the result is rebuilt from property values after newDataObject,
		// replacing the null it starts with.
		if (property==mapTipProperty) mapTip = vg.getString();
		else throw new PropertyNotFoundException(property);
	}

	/** @return Value carried by the result */
	public final String getMapTip() { return mapTip; }
}
