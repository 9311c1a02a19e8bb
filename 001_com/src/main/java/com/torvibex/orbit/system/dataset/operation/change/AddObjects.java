package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Adds objects to a model.
 */
public final class AddObjects implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition objectsProperty = new DataPropertyDefinition("Objects","o",SpatialInformationObject.class.getName(),true);
	private static final DataPropertyDefinition keepIdsProperty = new DataPropertyDefinition("KeepIds","k","1",false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,objectsProperty,keepIdsProperty
	};

	private long modelId; private SpatialInformationObject[] objects; private boolean keepIds;

	/**
	 * The objects get new identifiers, following the highest one of the model.
	 * @param modelId Model to add to
	 * @param objects Objects to add
	 */
	public AddObjects(long modelId, SpatialInformationObject[] objects) {
		this(modelId,objects,false);
	}

	/**
	 * @param keepIds True to keep the identifiers of the objects, as when removed objects are restored
	 */
	AddObjects(long modelId, SpatialInformationObject[] objects, boolean keepIds) {
		this.modelId = modelId; this.objects = objects; this.keepIds = keepIds;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new AddObjects(0,new SpatialInformationObject[0],false));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==objectsProperty) vs.setObjects(objects);
		else if (property==keepIdsProperty) vs.setBoolean(keepIds);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==objectsProperty) objects = Types.getTypedArray(vg.getObjects(),new SpatialInformationObject[vg.getCount()]);
		else if (property==keepIdsProperty) keepIds = vg.getBoolean();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Adding "+objects.length+" objects to model "+modelId; }
	public final boolean isStructureChange() { return false; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model is missing, or when an object restored with
	 * its own identifier is already present; nothing is added then. The undo removes the objects
	 * by their final identifiers.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		String dsn = dataset.getDataSetName();
		Model model = unit.findModel(modelId);
		if (model==null) throw new DataSetChangeException("AddObjects : Model "+modelId+" not found in dataset '"+dsn+"'");
		if (keepIds) {
			for (int i=0;i<objects.length;i++) {
				if (model.findObjectIndex(objects[i].getObjectId())>=0)
					throw new DataSetChangeException("AddObjects : Object "+objects[i].getObjectId()+" is already in model "+modelId+" of dataset '"+dsn+"'");
			}
		}
		long[] objectIds = new long[objects.length];
		for (int i=0;i<objects.length;i++) {
			SpatialInformationObject object = objects[i];
			// New identifiers follow the highest identifier of the model, one by one
			if (!keepIds) object.setObjectId(Numbers.addLong(model.getMaxObjectId(),1L));
			AttributeFunctionManager.checkOneTimeFunctions(dataset,model.getDefinition(),model,object);
			model.addObject(object,true);
			objectIds[i] = object.getObjectId();
		}
		return new RemoveObjects(modelId,objectIds);
	}
}
