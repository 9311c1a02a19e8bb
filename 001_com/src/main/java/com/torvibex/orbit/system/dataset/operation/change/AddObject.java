/*
 * Adds one spatial object to a model in a DataSetUnit. The object gets an id one above the model's
 * current highest, and the change returns a RemoveObject for that id as its undo step. The model
 * id and object are its two properties, so it can be built from the constructor or through
 * I_DataObject initialisation. It reports itself as a content change that reads models, which
 * keeps ChangeDataSetOperation off its empty-unit path.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Adds an object to a model.
 */
public final class AddObject implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition objectProperty = new DataPropertyDefinition("Object","o",SpatialInformationObject.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,objectProperty
	};
	
	/**
	 * change overwrites object's id in place and then puts this same instance into the model, so
	 * after a run getObject and getDescription show the assigned id.
	 */
	private long modelId; private SpatialInformationObject object;
	public AddObject(long modelId, SpatialInformationObject object) {
		this.modelId = modelId; this.object = object;
	}

	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Zero and null are only initial values for the initializer to replace; getDescription and
		// change both dereference object and need it set.
		I_DataObject newObj = new AddObject(0,null);
		return init.setPropertyValues(newObj);
	}
	
	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	/**
	 * Properties match by reference against the two static definitions; any other definition
	 * raises PropertyNotFoundException.
	 */
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==objectProperty) vs.setObject(object);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==objectProperty) object = (SpatialInformationObject)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}
	
	// Accessors ---------------------------------------------
	public final long getModelId() { return modelId; }
	public final SpatialInformationObject getObject() { return object; }

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Adding object "+object.getObjectId()+" to model "+modelId; }
	public final boolean isStructureChange() { return false; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Order matters: find the model, assign the id, run the attribute-function check, then add.
	 * The returned RemoveObject carries the id assigned here.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		String dsn = dataset.getDataSetName();
		// Find the model
		Model model = unit.findModel(modelId);
		// This exception ends the whole ChangeDataSetOperation run, since nothing in its apply
		// loop catches it.
		if (model==null) throw new DataSetChangeException("AddObject : Model "+modelId+" not found in dataset '"+dsn+"'");
		// Assign object id (make it the next available integer)
		long objectId = Numbers.addLong(model.getMaxObjectId(),1L);
		object.setObjectId(objectId);
		// Add the object
		AttributeFunctionManager.checkOneTimeFunctions(dataset,model.getDefinition(),model,object);
		model.addObject(object,true);
		// Return the undo operation
		return new RemoveObject(modelId,object.getObjectId());
	}
}
