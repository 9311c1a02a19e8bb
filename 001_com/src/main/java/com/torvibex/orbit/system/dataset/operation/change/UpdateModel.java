/*
 * Swaps the definition of one model in a dataset unit while keeping its objects, as a reversible
 * dataset change. change() finds the model through StructureChanges, keeps its current definition
 * and lets replaceDefinition put a new Model in the unit. The returned UpdateModel carries the
 * previous definition so it can be swapped back.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Replaces the definition of a model, keeping its objects.
 */
public final class UpdateModel implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition modelDefinitionProperty = new DataPropertyDefinition("ModelDefinition","d",ModelDefinition.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,modelDefinitionProperty
	};

	/**
	 * Not final, since setPropertyValue assigns them after newDataObject has built an instance.
	 */
	private long modelId; private ModelDefinition modelDefinition;

	/**
	 * @param modelId Model to change
	 * @param modelDefinition New definition of the model
	 */
	public UpdateModel(long modelId, ModelDefinition modelDefinition) {
		this.modelId = modelId; this.modelDefinition = modelDefinition;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// These are placeholders until the initializer sets both properties.
		return init.setPropertyValues(new UpdateModel(0,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==modelDefinitionProperty) vs.setObject(modelDefinition);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==modelDefinitionProperty) modelDefinition = (ModelDefinition)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Updating model "+modelId; }
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return false; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model is missing.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		Model model = StructureChanges.findModel("UpdateModel",unit,dataset,modelId);
		// Read before the swap, because afterwards the unit's models array holds a new Model in
		// this one's place.
		ModelDefinition previous = model.getDefinition();
		// replaceDefinition builds a new Model holding the same object instances in the same order
		// and stores it in a copy of the unit's models array. Objects keep their attribute sets as
		// they are; no values are converted to the new definition.
		StructureChanges.replaceDefinition(unit,model,modelDefinition);
		// The undo is keyed on the new definition's id rather than on modelId, and carries the
		// previous definition.
		return new UpdateModel(modelDefinition.getId(),previous);
	}
}
