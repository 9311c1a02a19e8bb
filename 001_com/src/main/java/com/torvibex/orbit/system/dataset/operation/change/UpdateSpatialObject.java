/*
 * Swaps the geometry of one object in a model while keeping its identifier and attribute sets, as
 * a reversible dataset change. Its three fields come from the constructor, or from
 * setPropertyValue after newDataObject. change() locates the model and the object, puts a rebuilt
 * object in place of the old one, and returns an UpdateSpatialObject holding the previous
 * geometry.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Replaces the geometry of an object, keeping its attributes.
 */
public final class UpdateSpatialObject implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition objectIdProperty = new DataPropertyDefinition("ObjectId","o","5",false);
	private static final DataPropertyDefinition spatialObjectProperty = new DataPropertyDefinition("SpatialObject","s",SpatialObject.class.getName(),false);
	/**
	 * getPropertyValue and setPropertyValue compare against these instances by reference; any
	 * other property throws PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,objectIdProperty,spatialObjectProperty
	};

	/**
	 * Not final, since setPropertyValue assigns them when the change is rebuilt as a data object.
	 */
	private long modelId; private long objectId; private SpatialObject spatialObject;

	/**
	 * @param modelId Model of the object
	 * @param objectId Identifier of the object
	 * @param spatialObject New geometry (null for none)
	 */
	public UpdateSpatialObject(long modelId, long objectId, SpatialObject spatialObject) {
		this.modelId = modelId; this.objectId = objectId; this.spatialObject = spatialObject;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The zero identifiers and null geometry are placeholders until the initializer sets each
		// property.
		return init.setPropertyValues(new UpdateSpatialObject(0,0,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==objectIdProperty) vs.setLong(objectId);
		else if (property==spatialObjectProperty) vs.setObject(spatialObject);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==objectIdProperty) objectId = vg.getLong();
		else if (property==spatialObjectProperty) spatialObject = (SpatialObject)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Updating the geometry of object "+objectId+" of model "+modelId; }
	public final boolean isStructureChange() { return false; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model or object is missing. The undo puts the previous
	 * geometry back.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		String dsn = dataset.getDataSetName();
		Model model = unit.findModel(modelId);
		if (model==null) throw new DataSetChangeException("UpdateSpatialObject : Model "+modelId+" not found in dataset '"+dsn+"'");
		// findObjectIndex gives a negative index when no object in the model has this id, and that
		// case is reported as a DataSetChangeException.
		int index = model.findObjectIndex(objectId);
		if (index<0) throw new DataSetChangeException("UpdateSpatialObject : Unable to find object "+objectId+" in model "+modelId+" of dataset '"+dsn+"'");
		// Kept so that its attribute sets can go into the new object and its geometry into the
		// undo.
		SpatialInformationObject previous = model.getObject(index);
		// A new object with the same identifier and attribute sets replaces the old one, so the
		// model bounds follow the new geometry
		model.removeObjectAt(index);
		// The new object receives the list that listAttributeSets returns, together with
		// spatialObject, which may be null.
		model.addObject(new SpatialInformationObject(objectId,spatialObject,previous.listAttributeSets()),true);
		// The undo carries the previous geometry under the same model and object id. Applying it
		// rebuilds the object once more with the old geometry and the same attribute sets.
		return new UpdateSpatialObject(modelId,objectId,previous.getSpatialObject());
	}
}
