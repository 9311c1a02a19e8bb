/*
 * Replaces a whole attribute set definition of a model with a new one and carries each object's
 * values across by attribute name, as a reversible dataset change. Once its fields are set,
 * change() finds the model and set through StructureChanges and maps each new attribute to the old
 * attribute of the same name. It hands that mapping to replaceSet, which installs the definition
 * and rebuilds the matching attribute sets of every object. The returned change puts the old
 * definition back under the new set name.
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

/** Replaces an attribute set definition of a model. Object values follow their attributes by name and are converted to the new types; new attributes get their default value.
 */
public final class UpdateAttributeSet implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition attributeSetNameProperty = new DataPropertyDefinition("AttributeSetName","s","9",false);
	private static final DataPropertyDefinition attributeSetDefinitionProperty = new DataPropertyDefinition("AttributeSetDefinition","d",AttributeSetDefinition.class.getName(),false);
	/**
	 * Properties are matched by reference in getPropertyValue and setPropertyValue; any other
	 * instance throws PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,attributeSetNameProperty,attributeSetDefinitionProperty
	};

	private long modelId; private String attributeSetName; private AttributeSetDefinition attributeSetDefinition;

	/**
	 * @param modelId Model to change
	 * @param attributeSetName Attribute set to replace
	 * @param attributeSetDefinition New definition of the set
	 */
	public UpdateAttributeSet(long modelId, String attributeSetName, AttributeSetDefinition attributeSetDefinition) {
		this.modelId = modelId; this.attributeSetName = attributeSetName; this.attributeSetDefinition = attributeSetDefinition;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The zero and nulls are placeholders until the initializer sets each property.
		return init.setPropertyValues(new UpdateAttributeSet(0,null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==attributeSetNameProperty) vs.setString(attributeSetName);
		else if (property==attributeSetDefinitionProperty) vs.setObject(attributeSetDefinition);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==attributeSetNameProperty) attributeSetName = vg.getString();
		else if (property==attributeSetDefinitionProperty) attributeSetDefinition = (AttributeSetDefinition)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Updating attributeset '"+attributeSetName+"' of model "+modelId; }
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return false; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model or set is missing, or when the new name is
	 * taken by another set.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		Model model = StructureChanges.findModel("UpdateAttributeSet",unit,dataset,modelId);
		ModelDefinition definition = model.getDefinition();
		AttributeSetDefinition set = StructureChanges.findSet("UpdateAttributeSet",definition,attributeSetName);
		// The new name may be free or may belong to the set being replaced; only a different set
		// with that name is rejected.
		AttributeSetDefinition other = definition.findAttributeSet(attributeSetDefinition.getName());
		if ((other!=null) && (other!=set))
			throw new DataSetChangeException("UpdateAttributeSet : Attributeset '"+attributeSetDefinition.getName()+"' already exists in model "+definition);
		int[] sources = new int[attributeSetDefinition.size()];
		// sources[i] is the old position of the attribute with the same name, or negative when the
		// old set has none, which replaceSet turns into the default value. Example: old [a,b,c]
		// and new [c,d,a] give [2,-1,0]; d gets its default value and the values of b are dropped.
		for (int i=0;i<sources.length;i++) sources[i] = set.indexOf(attributeSetDefinition.get(i).getName());
		// replaceSet finds the slot to overwrite by the old set's id and rebuilds only object
		// attribute sets that carry that id, tagging them with the new definition's id.
		StructureChanges.replaceSet(model,set,attributeSetDefinition,sources);
		// The undo looks the set up by its new name and restores the old definition through the
		// same name matching. Attributes dropped here therefore come back with their default
		// value, not their earlier values.
		return new UpdateAttributeSet(modelId,attributeSetDefinition.getName(),set);
	}
}
