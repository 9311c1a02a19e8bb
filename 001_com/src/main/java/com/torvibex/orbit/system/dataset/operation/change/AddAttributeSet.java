/*
 * Adds one attribute set definition to one model's definition in a dataset unit and returns the
 * change that removes it again. change finds the model through StructureChanges.findModel and
 * refuses a set whose name or identifier the model already uses. It then adds the definition
 * directly. Unlike AddAttribute, it builds no sources map and makes no replaceSet call, so only
 * the model definition is changed.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Adds an attribute set definition to a model; existing objects get no set of it.
 */
public final class AddAttributeSet implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition attributeSetDefinitionProperty = new DataPropertyDefinition("AttributeSetDefinition","d",AttributeSetDefinition.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,attributeSetDefinitionProperty
	};

	/**
	 * attributeSetDefinition supplies the name and identifier checked for clashes, and also the
	 * name passed to the inverse change.
	 */
	private long modelId; private AttributeSetDefinition attributeSetDefinition;

	/**
	 * @param modelId Model to change
	 * @param attributeSetDefinition New attribute set
	 */
	public AddAttributeSet(long modelId, AttributeSetDefinition attributeSetDefinition) {
		this.modelId = modelId; this.attributeSetDefinition = attributeSetDefinition;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Model 0 and a null definition act as placeholders until the initializer sets both
		// properties.
		return init.setPropertyValues(new AddAttributeSet(0,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Matches definitions by identity; any other definition raises PropertyNotFoundException.
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==attributeSetDefinitionProperty) vs.setObject(attributeSetDefinition);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==attributeSetDefinitionProperty) attributeSetDefinition = (AttributeSetDefinition)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Adding attributeset '"+attributeSetDefinition.getName()+"' to model "+modelId; }
	/**
	 * Marked as a structure change that needs models read, and as neither a content change nor a
	 * display change.
	 */
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return false; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model is missing, or already has a set with the same
	 * name or identifier.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		// findModel throws when the model is missing, so definition below is read from an existing
		// model.
		Model model = StructureChanges.findModel("AddAttributeSet",unit,dataset,modelId);
		ModelDefinition definition = model.getDefinition();
		// Name and identifier are checked separately, so a new set that reuses an existing
		// identifier under a new name is still rejected.
		if ((definition.findAttributeSet(attributeSetDefinition.getName())!=null) || (definition.findAttributeSetId(attributeSetDefinition.getId())!=null))
			throw new DataSetChangeException("AddAttributeSet : Attributeset '"+attributeSetDefinition.getName()+"' already exists in model "+definition);
		// The model definition is changed in place; nothing here touches the model's object list.
		definition.addAttributeSet(attributeSetDefinition);
		// The inverse change removes the set by name, which the check above made unique in the
		// model.
		return new RemoveAttributeSet(modelId,attributeSetDefinition.getName());
	}
}
