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

/** Replaces an object of a model by a new version with the same identifier.
 */
public final class UpdateObject implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition objectProperty = new DataPropertyDefinition("Object","o",SpatialInformationObject.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,objectProperty
	};

	private long modelId; private SpatialInformationObject object;

	/**
	 * @param modelId Model of the object
	 * @param object New version of the object, carrying the identifier of the object to replace
	 */
	public UpdateObject(long modelId, SpatialInformationObject object) {
		this.modelId = modelId; this.object = object;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new UpdateObject(0,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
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

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Updating object "+object.getObjectId()+" of model "+modelId; }
	public final boolean isStructureChange() { return false; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model or object is missing. The undo puts the previous
	 * version back.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		String dsn = dataset.getDataSetName();
		Model model = unit.findModel(modelId);
		if (model==null) throw new DataSetChangeException("UpdateObject : Model "+modelId+" not found in dataset '"+dsn+"'");
		int index = model.findObjectIndex(object.getObjectId());
		if (index<0) throw new DataSetChangeException("UpdateObject : Unable to find object "+object.getObjectId()+" in model "+modelId+" of dataset '"+dsn+"'");
		SpatialInformationObject previous = model.getObject(index);
		// Removing and adding again keeps the model bounds up to date
		model.removeObjectAt(index);
		model.addObject(object,true);
		return new UpdateObject(modelId,previous);
	}
}
