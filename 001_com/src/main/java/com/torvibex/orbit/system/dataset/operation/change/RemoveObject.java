/*
 * Deletes the object with a given id from a model in a DataSetUnit. It returns a RestoreObject
 * holding the removed instance, so the undo step puts back the same object with the same id. It
 * stores only the model id and object id, both readable and writable as long properties. If the
 * model or the object is missing, it throws DataSetChangeException, which ends the surrounding
 * ChangeDataSetOperation run.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

/** Removes an object with the specified object id.
 */
public final class RemoveObject implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition objectIdProperty = new DataPropertyDefinition("ObjectId","o","5",false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,objectIdProperty
	};
	
	/**
	 * Both ids are plain longs; unlike AddObject and RestoreObject, no object reference is held
	 * until change runs.
	 */
	private long modelId; private long objectId;
	public RemoveObject(long modelId, long objectId) {
		this.modelId = modelId; this.objectId = objectId;
	}

	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Zero ids are only initial values for the initializer to replace.
		I_DataObject newObj = new RemoveObject(0,0);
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
		else if (property==objectIdProperty) vs.setLong(objectId);
		else throw new PropertyNotFoundException(property);
	}
	/**
	 * Both properties are read as longs, so no cast is involved here.
	 */
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==objectIdProperty) objectId = vg.getLong();
		else throw new PropertyNotFoundException(property);
	}

	// Accessors ---------------------------------------------
	public final long getModelId() { return modelId; }
	public final long getObjectId() { return objectId; }

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Removing object "+objectId+" from model "+modelId; }
	public final boolean isStructureChange() { return false; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * The order is: find the model, find the object's index, keep a reference to the object, then
	 * remove it. The reference must be taken before removeObjectAt, or the undo step would have no
	 * object to restore.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		// Logged before any check, so this line appears even when the removal then fails.
		Message.print("RemoveObject","Removing object "+objectId+" from model "+modelId);
		String dsn = dataset.getDataSetName();
		// Find the model
		Model model = unit.findModel(modelId);
		// A missing model stops the whole run, since nothing in ChangeDataSetOperation's loop
		// catches this exception.
		if (model==null) throw new DataSetChangeException("RemoveObject : Model "+modelId+" not found in dataset '"+dsn+"'");
		// A negative index means no object has the id; it is checked before removeObjectAt is ever
		// called.
		int objectIndex = model.findObjectIndex(objectId);
		// Find the object (remove will fail if the object is not found)
		if (objectIndex<0) {
			throw new DataSetChangeException("RemoveObject : Unable to find object "+objectId+" in model "
				+modelId+" of dataset '"+dataset.getDataSetName()+"'");
		}
		// Keep the object for undo
		SpatialInformationObject object = model.getObject(objectIndex);
		// Remove the object
		model.removeObjectAt(objectIndex);
		// Return the undo operation
		return new RestoreObject(modelId,object);
	}
}
