/*
 * Removes one model from a dataset unit, together with the legend setup held for that model.
 * change() finds the model through StructureChanges, builds a new model array without it, sets
 * that array on the unit, and then removes the model's setup from the legend. The undo is an
 * AddModel built from the removed model's definition and the removed setup.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Removes a model from a dataset, with its objects and its legend setup.
 */
public final class RemoveModel implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty
	};

	/**
	 * Not final, so that setPropertyValue can fill a blank instance made by newDataObject.
	 */
	private long modelId;

	/**
	 * @param modelId Model to remove
	 */
	public RemoveModel(long modelId) {
		this.modelId = modelId;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The placeholder id 0 stays if the initializer does not set ModelId.
		return init.setPropertyValues(new RemoveModel(0));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	/**
	 * The single property is matched by identity; any other definition throws
	 * PropertyNotFoundException.
	 */
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Removing model "+modelId; }
	/**
	 * Both a structure and a content change, since the model's definition and its objects leave
	 * the dataset together.
	 */
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model is missing. The undo adds the model back,
	 * empty.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		Model model = StructureChanges.findModel("RemoveModel",unit,dataset,modelId);
		Model[] models = unit.getModels();
		// One slot shorter, since one entry of the array is the model being removed.
		Model[] kept = new Model[models.length-1];
		// Entries are compared by reference with the model that was found; for models [A,B,C] with
		// B removed, kept becomes [A,C].
		for (int i=0,j=0;i<models.length;i++) if (models[i]!=model) kept[j++] = models[i];
		unit.setModels(kept);
		Legend legend = unit.getLegend();
		// A unit without a legend, or a legend without a setup for this model, leaves setup null;
		// nothing is removed from the legend and the undo receives null.
		LegendSetup setup = (legend==null) ? null : legend.getForModel(modelId);
		if (setup!=null) legend.remove(setup);
		// Only the definition and the setup go into the undo; the model's objects do not.
		return new AddModel(model.getDefinition(),setup);
	}
}
