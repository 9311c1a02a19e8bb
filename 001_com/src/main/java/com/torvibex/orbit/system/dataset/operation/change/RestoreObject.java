/*
 * Puts a previously removed object back into a model, keeping the id the object already carries.
 * It returns a RemoveObject for that id as its own undo step. RemoveObject produces this change as
 * its undo, so remove and restore can follow each other back and forth. Unlike AddObject, it
 * assigns no new id and refuses to run while an object with that id is present.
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

/** Restores an object in model.
 */
public final class RestoreObject implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition objectProperty = new DataPropertyDefinition("Object","o",SpatialInformationObject.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,objectProperty
	};
	
	/**
	 * object keeps the id it had when it was removed, and change adds this same instance back to
	 * the model.
	 */
	private long modelId; private SpatialInformationObject object;
	public RestoreObject(long modelId, SpatialInformationObject object) {
		this.modelId = modelId; this.object = object;
	}

	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Zero and null are only initial values for the initializer to replace; getDescription and
		// change both dereference object.
		I_DataObject newObj = new RestoreObject(0,null);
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
	/**
	 * The object arrives untyped and is cast, so a value of another type fails with
	 * ClassCastException.
	 */
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==objectProperty) object = (SpatialInformationObject)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Restoring object "+object.getObjectId()+" to model "+modelId; }
	public final boolean isStructureChange() { return false; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * ds is used only for its name in messages; the object goes into the unit's model, not
	 * directly into the dataset.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet ds, DataSetGroup group) throws Exception {
		// Logged before any check, so the message appears even when the restore then fails.
		Message.print("RestoreObject","Restoring object "+object.getObjectId()+" to model "+modelId);
		String dsn = ds.getDataSetName();
		// Find the model
		Model model = unit.findModel(modelId);
		// A missing model stops the whole ChangeDataSetOperation run, since its apply loop does
		// not catch this exception.
		if (model==null) throw new DataSetChangeException("RestoreObject : Model "+modelId+" not found in dataset '"+dsn+"'");
		// Object should not be present (restore will fail if the object is encountered)
		if (model.findObjectIndex(object.getObjectId())>=0) {
			// The id must be absent from the model; an object already holding it aborts the
			// restore with this exception before addObject is called.
			throw new DataSetChangeException("RestoreObject : Object "+object.getObjectId()+" in model "
				+modelId+" of dataset '"+ds.getDataSetName()+"' should have been removed");
		}
		// Restore the object
		model.addObject(object,true);
		// Return the undo operation
		return new RemoveObject(modelId,object.getObjectId());
	}
}
