/*
 * Runs an object filter over one dataset and gathers the objects it accepts. The filter is first
 * initialized with the group, then may reject the whole dataset, then each model definition, then
 * each object. Objects are read block by block from the model's iterator, optionally restricted by
 * a view. Each accepted object is wrapped with the dataset name and model id in an ObjectHolder,
 * and all of them go back in a FilterObjectsResult. The dataset name, filter and view are the
 * operation's state and also its three data object properties.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * Collects the objects of a dataset that an object filter does not reject, optionally limited to
 * the content shown in a view.
 */
public final class FilterObjectsOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition filterProperty = new DataPropertyDefinition("Filter","f",ObjectFilter.class.getName(),false);
	private static final DataPropertyDefinition viewProperty = new DataPropertyDefinition("View","v",ViewDefinition.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = { dataSetNameProperty,filterProperty,viewProperty };

	/**
	 * The filter must be set before runOperation, which calls it without a null check; the view
	 * may stay null.
	 */
	private String dataSetName; private ObjectFilter filter; private ViewDefinition view;

	/**
	 * @param dataSetName Dataset to search
	 * @param filter Filter the objects must pass
	 */
	public FilterObjectsOperation(String dataSetName, ObjectFilter filter) {
		this(dataSetName,filter,null);
	}

	/**
	 * @param dataSetName Dataset to search
	 * @param filter Filter the objects must pass
	 * @param view View limiting the objects read (null for all objects)
	 */
	public FilterObjectsOperation(String dataSetName, ObjectFilter filter, ViewDefinition view) {
		this.dataSetName = dataSetName; this.filter = filter; this.view = view;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new FilterObjectsOperation(null,null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else if (property==filterProperty) vs.setObject(filter);
		else if (property==viewProperty) vs.setObject(view);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else if (property==filterProperty) filter = (ObjectFilter)vg.getObject();
		else if (property==viewProperty) view = (ViewDefinition)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	/**
	 * The filter is asked about the dataset, then each model, then each object.
	 */
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(dataSetName);
		ArrayList<ObjectHolder> holders = new ArrayList<ObjectHolder>();
		// initialize is called on every run before any filter question, so a filter reused across
		// runs is set up again for the group at hand.
		filter.initialize(group);
		// A rejected dataset skips all reading and yields a result with an empty array, not null.
		if (filter.filterDataSet(dataSet)) {
			ModelDefinition[] definitions = dataSet.getModelDefinitions();
			for (int i=0;i<definitions.length;i++) {
				ModelDefinition definition = definitions[i];
				if (!filter.filterModel(dataSet,definition)) continue;
				ModelIterator iterator = dataSet.getModel(definition.getId(),view,false,false,null);
				// A model with no iterator contributes nothing and needs no close.
				if (iterator == null) continue;
				try {
					Model block;
					// nextBlock returns null once the model is exhausted; objects are kept in
					// model order, then block order, then index within the block.
					while ((block = iterator.nextBlock()) != null) {
						for (int j=0;j<block.getObjectCount();j++) {
							SpatialInformationObject object = block.getObject(j);
							if (filter.filterObject(dataSet,definition,object))
								holders.add(new ObjectHolder(dataSetName,definition.getId(),object));
						}
					}
				} finally {
					// Closing in finally releases the iterator even when reading or filtering
					// throws, and that exception still ends the run.
					iterator.close();
				}
			}
		}
		// The list is copied into a typed ObjectHolder array, the type FilterObjectsResult stores
		// and sends.
		return new FilterObjectsResult(holders.toArray(new ObjectHolder[0]));
	}
}
