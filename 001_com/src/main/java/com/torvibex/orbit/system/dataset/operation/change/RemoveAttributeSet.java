/*
 * Removes an attribute set definition from a model together with every matching attribute set held
 * by the model's objects. change() finds the model and the set through StructureChanges, strips
 * the matching sets from each object, and only then removes the definition from the model
 * definition. The undo is an AddAttributeSet built from the removed definition object.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Removes an attribute set definition from a model, with the attribute sets of the objects.
 */
public final class RemoveAttributeSet implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition attributeSetNameProperty = new DataPropertyDefinition("AttributeSetName","s","9",false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,attributeSetNameProperty
	};

	/**
	 * Not final, so that setPropertyValue can fill a blank instance made by newDataObject.
	 */
	private long modelId; private String attributeSetName;

	/**
	 * @param modelId Model to change
	 * @param attributeSetName Attribute set to remove
	 */
	public RemoveAttributeSet(long modelId, String attributeSetName) {
		this.modelId = modelId; this.attributeSetName = attributeSetName;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The placeholder values stay for any property the initializer does not set.
		return init.setPropertyValues(new RemoveAttributeSet(0,null));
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
		else if (property==attributeSetNameProperty) vs.setString(attributeSetName);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==attributeSetNameProperty) attributeSetName = vg.getString();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Removing attributeset '"+attributeSetName+"' from model "+modelId; }
	/**
	 * Only a structure change is reported, although the loop in change() also drops attribute sets
	 * from objects.
	 */
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return false; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model or set is missing. The undo adds the
	 * definition back, without the values.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		Model model = StructureChanges.findModel("RemoveAttributeSet",unit,dataset,modelId);
		ModelDefinition definition = model.getDefinition();
		AttributeSetDefinition set = StructureChanges.findSet("RemoveAttributeSet",definition,attributeSetName);
		// The objects are cleared before the definition is removed, so at no point does an object
		// hold a set whose definition is gone from the model.
		for (int i=0;i<model.getObjectCount();i++) {
			SpatialInformationObject object = model.getObject(i);
			// Runs from the last index down, so a removal at s can shift only entries that have
			// already been checked.
			for (int s=object.getAttributeSetCount()-1;s>=0;s--) {
				// Sets are matched by definition id, so every matching set on an object is
				// removed, not only the first one.
				if (object.getAttributeSetAt(s).getSetDefinitionId()==set.getId()) object.removeAttributeSet(s);
			}
		}
		definition.removeAttributeSet(set);
		// The definition object itself is handed to the undo; the values that were stripped above
		// are not kept.
		return new AddAttributeSet(modelId,set);
	}
}
