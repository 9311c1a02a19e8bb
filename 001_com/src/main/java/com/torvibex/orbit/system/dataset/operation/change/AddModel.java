/*
 * Adds a model with no objects to a dataset unit and registers its legend setup, then returns the
 * change that removes the model again. The model identifier comes from the stored definition and
 * is checked against the unit's existing models. The unit's model array is replaced by a copy that
 * is one element longer. The legend step runs only when both a legend setup and a unit legend
 * exist.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.InsertOrderObjectList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Adds an empty model to a dataset, with its legend setup.
 */
public final class AddModel implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelDefinitionProperty = new DataPropertyDefinition("ModelDefinition","d",ModelDefinition.class.getName(),false);
	private static final DataPropertyDefinition legendSetupProperty = new DataPropertyDefinition("LegendSetup","l",LegendSetup.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelDefinitionProperty,legendSetupProperty
	};

	/**
	 * legendSetup may be null, in which case the legend step is skipped.
	 */
	private ModelDefinition modelDefinition; private LegendSetup legendSetup;

	/**
	 * @param modelDefinition Definition of the new model
	 * @param legendSetup Legend setup of the model (null for none)
	 */
	public AddModel(ModelDefinition modelDefinition, LegendSetup legendSetup) {
		this.modelDefinition = modelDefinition; this.legendSetup = legendSetup;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Both properties start as null until the initializer sets them.
		return init.setPropertyValues(new AddModel(null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Each branch passes the stored object as it is, null included.
		if (property==modelDefinitionProperty) vs.setObject(modelDefinition);
		else if (property==legendSetupProperty) vs.setObject(legendSetup);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// The casts throw ClassCastException if the getter supplies an object of another type.
		if (property==modelDefinitionProperty) modelDefinition = (ModelDefinition)vg.getObject();
		else if (property==legendSetupProperty) legendSetup = (LegendSetup)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Adding model "+modelDefinition.getId(); }
	/**
	 * Marked as a structure change that needs models read, and as neither a content change nor a
	 * display change.
	 */
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return false; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the dataset already has a model with that identifier.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		// The identifier is taken from the definition, so the definition decides where the
		// duplicate check looks.
		long modelId = modelDefinition.getId();
		// The check runs before any change, so a rejected call leaves the unit's models as they
		// were.
		if (unit.findModel(modelId)!=null)
			throw new DataSetChangeException("AddModel : Model "+modelId+" already exists in dataset '"+dataset.getDataSetName()+"'");
		Model[] models = unit.getModels();
		// The old array is copied into a new array one element longer, with the new model last;
		// for example, 3 models become 4 and the new one sits at index 3.
		Model[] added = new Model[models.length+1];
		System.arraycopy(models,0,added,0,models.length);
		// The new model gets a fresh object list from InsertOrderObjectList.create(0), so it
		// starts without objects of its own.
		added[models.length] = new Model(modelDefinition,InsertOrderObjectList.create(0),null);
		// The unit is given the new array only after it is fully built.
		unit.setModels(added);
		Legend legend = unit.getLegend();
		// Nothing is added when there is no legend setup or when the unit has no legend; the model
		// is added either way.
		if ((legendSetup!=null) && (legend!=null)) legend.add(legendSetup);
		// The inverse change needs only the model identifier.
		return new RemoveModel(modelId);
	}
}
