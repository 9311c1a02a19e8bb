/*
 * Carries the single spatial object read by ReadObjectOperation as a data object with one
 * single-valued property. The constructor or setPropertyValue stores the object, getPropertyValue
 * hands it out under the Object definition, and getSpatialInformationObject returns the same
 * reference. A null value is stored and passed on like any other value.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Result of a {@link ReadObjectOperation}: the object read, or null if it was not found.
 */
public final class ReadObjectResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition spatialInformationObjectProperty = new DataPropertyDefinition("Object","o",SpatialInformationObject.class.getName(),false);
	/**
	 * Holds only the Object definition; getPropertyDefinitions reports this array.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = { spatialInformationObjectProperty };

	/**
	 * Null when the read found no matching object; nothing in this class replaces it with a
	 * default.
	 */
	private SpatialInformationObject spatialInformationObject;

	/**
	 * @param spatialInformationObject Value carried by the result
	 */
	public ReadObjectResult(SpatialInformationObject spatialInformationObject) {
		this.spatialInformationObject = spatialInformationObject;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Starts with null, so an initializer that sets no Object property yields a result that
		// reads as not found.
		return init.setPropertyValues(new ReadObjectResult(null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// A null field is passed to setObject as it is, so a not-found result keeps its null in
		// the property value.
		if (property==spatialInformationObjectProperty) vs.setObject(spatialInformationObject);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// The cast throws ClassCastException if the getter supplies an object that is not a
		// SpatialInformationObject.
		if (property==spatialInformationObjectProperty) spatialInformationObject = (SpatialInformationObject)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	/** @return Value carried by the result */
	public final SpatialInformationObject getSpatialInformationObject() { return spatialInformationObject; }
}
