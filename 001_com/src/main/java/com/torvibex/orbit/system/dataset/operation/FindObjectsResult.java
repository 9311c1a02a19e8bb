/*
 * Carries the object holders found by a FindObjectsOperation as a single multi-valued property, so
 * the result can be rebuilt on the receiving side. Values leave through setObjects and return
 * through getObjects, with getCount sizing the array that receives them.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Result of a {@link FindObjectsOperation}: the objects that match the restriction.
 */
public final class FindObjectsResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition objectsProperty = new DataPropertyDefinition("Objects","o",ObjectHolder.class.getName(),true);
	private static final DataPropertyDefinition[] propertyDefinitions = { objectsProperty };

	/**
	 * The array is returned by getObjects as is, so a caller that changes it changes the result.
	 */
	private ObjectHolder[] objects;

	/**
	 * @param objects Value carried by the result
	 */
	public FindObjectsResult(ObjectHolder[] objects) {
		this.objects = objects;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Starting from an empty array means an unset property reads back as zero objects instead
		// of null.
		return init.setPropertyValues(new FindObjectsResult(new ObjectHolder[0]));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==objectsProperty) vs.setObjects(objects);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// The incoming values are placed into a new ObjectHolder array of getCount elements, so a
		// result of five holders is stored as ObjectHolder[5] rather than a generic object array.
		if (property==objectsProperty) objects = Types.getTypedArray(vg.getObjects(),new ObjectHolder[vg.getCount()]);
		else throw new PropertyNotFoundException(property);
	}

	/** @return Value carried by the result */
	public final ObjectHolder[] getObjects() { return objects; }
}
