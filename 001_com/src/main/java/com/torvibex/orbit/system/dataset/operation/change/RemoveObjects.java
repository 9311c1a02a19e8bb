/*
 * Removes a list of objects from a model by identifier and returns an AddObjects that puts the
 * same objects back. change() makes two passes: the first only checks that every identifier is
 * present, and the second removes the objects and collects them for the undo. The identifiers
 * travel as variants through the data object accessors.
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

import java.util.ArrayList;

/** Removes objects from a model.
 */
public final class RemoveObjects implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition objectIdsProperty = new DataPropertyDefinition("ObjectIds","o","5",true);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,objectIdsProperty
	};

	/**
	 * Not final, so that setPropertyValue can fill a blank instance made by newDataObject.
	 */
	private long modelId; private long[] objectIds;

	/**
	 * @param modelId Model to remove from
	 * @param objectIds Identifiers of the objects to remove
	 */
	public RemoveObjects(long modelId, long[] objectIds) {
		this.modelId = modelId; this.objectIds = objectIds;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Starts with an empty identifier array, so getDescription and change() work even if the
		// initializer sets no identifiers.
		return init.setPropertyValues(new RemoveObjects(0,new long[0]));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	/**
	 * Properties are matched by identity with the static definitions; any other definition throws
	 * PropertyNotFoundException.
	 */
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==objectIdsProperty) {
			Object[] values = new Object[objectIds.length];
			// Each identifier is boxed as a Long, because the property is written as an array of
			// variants.
			for (int i=0;i<values.length;i++) values[i] = Long.valueOf(objectIds[i]);
			vs.setVariants(values);
		}
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==objectIdsProperty) {
			Object[] values = vg.getVariants();
			// A null variant array gives an empty identifier list, so no objects are removed.
			objectIds = new long[(values==null) ? 0 : values.length];
			// Each value is cast to Number, so any boxed numeric type is accepted and narrowed
			// with longValue; a value that is not a Number throws ClassCastException.
			for (int i=0;i<objectIds.length;i++) objectIds[i] = ((Number)values[i]).longValue();
		}
		else throw new PropertyNotFoundException(property);
	}

	/** @return Identifiers of the objects to remove */
	public final long[] getObjectIds() { return objectIds; }

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Removing "+objectIds.length+" objects from model "+modelId; }
	public final boolean isStructureChange() { return false; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Every object is looked up before any is removed, so a missing one throws
	 * DataSetChangeException and leaves the model as it was. The undo restores the objects with
	 * their identifiers.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		Message.print("RemoveObjects","Removing "+objectIds.length+" objects from model "+modelId);
		String dsn = dataset.getDataSetName();
		Model model = unit.findModel(modelId);
		if (model==null) throw new DataSetChangeException("RemoveObjects : Model "+modelId+" not found in dataset '"+dsn+"'");
		// This pass only checks; nothing has been removed yet when an identifier is missing.
		for (int i=0;i<objectIds.length;i++) {
			if (model.findObjectIndex(objectIds[i])<0)
				throw new DataSetChangeException("RemoveObjects : Unable to find object "+objectIds[i]+" in model "+modelId+" of dataset '"+dsn+"'");
		}
		ArrayList<SpatialInformationObject> removed = new ArrayList<SpatialInformationObject>();
		for (int i=0;i<objectIds.length;i++) {
			// The index is found again for each identifier rather than reused from the check,
			// since removing an object can move the objects after it.
			int index = model.findObjectIndex(objectIds[i]);
			// An identifier listed twice is removed once
			if (index<0) continue;
			// The object is taken before it is removed, so the undo holds the same object.
			removed.add(model.getObject(index));
			model.removeObjectAt(index);
		}
		// keepIds is true, so the undo restores the objects under their own identifiers and
		// rejects any identifier already present in the model.
		return new AddObjects(modelId,removed.toArray(new SpatialInformationObject[0]),true);
	}
}
