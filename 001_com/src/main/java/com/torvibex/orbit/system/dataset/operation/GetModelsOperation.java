/*
 * Describes a request to read models from one named dataset, either every model or the single
 * model whose identifier it holds, optionally limited by a view, and runs that request against a
 * dataset group. Its four fields are filled by the constructor or, when the object is rebuilt from
 * an initializer, through setPropertyValue. That method matches each incoming definition against
 * the static definitions declared here. runOperation looks the dataset up by the stored name, has
 * ModelMerger build the models, and wraps them in a GetModelsResult. getDataSetNames reports that
 * same single name.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reads models of a dataset into memory: all of them, or a single one.
 */
public final class GetModelsOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition allModelsProperty = new DataPropertyDefinition("AllModels","a","1",false);
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition viewProperty = new DataPropertyDefinition("View","v",ViewDefinition.class.getName(),false);
	/**
	 * The order here is the property order that getPropertyDefinitions reports. Each entry also
	 * needs a branch in both getPropertyValue and setPropertyValue, or that property raises
	 * PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = { dataSetNameProperty,allModelsProperty,modelIdProperty,viewProperty };

	/**
	 * These fields are not final so that setPropertyValue can fill a blank instance after
	 * construction; view may stay null.
	 */
	private String dataSetName; private boolean allModels; private long modelId; private ViewDefinition view;

	/**
	 * @param dataSetName Dataset to read
	 * @param allModels True to read every model, false to read only modelId
	 * @param modelId Model read when allModels is false
	 * @param view View limiting the objects read (null for all objects)
	 */
	public GetModelsOperation(String dataSetName, boolean allModels, long modelId, ViewDefinition view) {
		this.dataSetName = dataSetName; this.allModels = allModels; this.modelId = modelId; this.view = view;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Starts from a blank instance with allModels true, modelId 0 and no view, so any property
		// the initializer leaves unset keeps these values. For example, an initializer that gives
		// only DataSetName yields a request for every model of that dataset.
		return init.setPropertyValues(new GetModelsOperation(null,true,0L,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Definitions are compared with ==, so only the static instances declared above match; a
		// separately built definition with the same name falls through to the exception.
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else if (property==allModelsProperty) vs.setBoolean(allModels);
		else if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==viewProperty) vs.setObject(view);
		else throw new PropertyNotFoundException(property);
	}
	/**
	 * The view branch casts the getter's object, so an object of another type raises
	 * ClassCastException instead of being stored.
	 */
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else if (property==allModelsProperty) allModels = vg.getBoolean();
		else if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==viewProperty) view = (ViewDefinition)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	/**
	 * A single model that does not exist gives an empty array.
	 */
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(dataSetName);
		// When allModels is set, modelId is ignored and the view is applied to every model the
		// merger builds.
		if (allModels) return new GetModelsResult(ModelMerger.createModelsForView(dataSet,view));
		// The model definition is checked first, so an unknown identifier gives an empty result
		// and is never passed to the merger.
		if (dataSet.getModelDefinition(modelId)==null) return new GetModelsResult(new Model[0]);
		Model model = ModelMerger.createModelForView(dataSet,modelId,view);
		// A null from the merger also becomes an empty array, so a single-model request returns
		// either zero or one model and never a null entry.
		return new GetModelsResult((model==null) ? new Model[0] : new Model[] { model });
	}
}
