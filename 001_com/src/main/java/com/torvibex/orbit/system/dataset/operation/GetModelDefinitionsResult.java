/*
 * Returns a dataset's model definitions as a data object with one array property.
 * GetModelDefinitionsOperation fills it through the constructor. newDataObject starts from an
 * empty array, so a rebuilt result whose property is never set returns a zero-length array rather
 * than null from getModelDefinitions.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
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
 * Result of a {@link GetModelDefinitionsOperation}.
 */
public final class GetModelDefinitionsResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition modelDefinitionsProperty = new DataPropertyDefinition("ModelDefinitions","m",ModelDefinition.class.getName(),true);
	private static final DataPropertyDefinition[] propertyDefinitions = { modelDefinitionsProperty };

	/**
	 * The constructor keeps the caller's array reference and getModelDefinitions returns that same
	 * reference, so a change to its elements by either side is seen by both.
	 */
	private ModelDefinition[] modelDefinitions;

	/**
	 * @param modelDefinitions Value carried by the result
	 */
	public GetModelDefinitionsResult(ModelDefinition[] modelDefinitions) {
		this.modelDefinitions = modelDefinitions;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new GetModelDefinitionsResult(new ModelDefinition[0]));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Only this static definition matches by reference; any other throws
		// PropertyNotFoundException.
		if (property==modelDefinitionsProperty) vs.setObjects(modelDefinitions);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// Types.getTypedArray receives vg.getObjects() and a new ModelDefinition array of
		// vg.getCount() elements; for example, a count of 3 gives a three-element target. The new
		// array replaces the empty one set by newDataObject.
		if (property==modelDefinitionsProperty) modelDefinitions = Types.getTypedArray(vg.getObjects(),new ModelDefinition[vg.getCount()]);
		else throw new PropertyNotFoundException(property);
	}

	/** @return Value carried by the result */
	public final ModelDefinition[] getModelDefinitions() { return modelDefinitions; }
}
