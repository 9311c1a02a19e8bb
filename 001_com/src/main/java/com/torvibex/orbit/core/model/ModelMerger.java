package com.torvibex.orbit.core.model;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.InsertOrderObjectList;
import com.torvibex.orbit.core.render.ViewDefinition;

import java.util.ArrayList;

/**
 * ModelMerger provides static functions to merge data model blocks in a single
 * data model.
 * 
 */
public final class ModelMerger {

	/**
	 * No constructor. This is a static function class.
	 */
	private ModelMerger() {
	}

	
	/**
	 * Create a model with all objects loaded from a given iterator.
	 * This function may be memory consuming for model using streaming
	 * to iterate over data models.
	 * 
	 * @param iterator model iterator to merge.
	 * @param objectCount initial object count collection size. Won't be exact but an order of. Must be greater than 0 or a default value will be used.
	 * @return 
	 * @throws Exception
     */
	public static Model mergeModelIterator(final ModelIterator iterator, final int objectCount) throws Exception {
		// A null iterator yields a null model rather than an empty one.
		if (iterator == null) {
			return null;
		}
		// A single-block iterator's only block is returned as it is, without copying its objects
		// into a new list.
		if (iterator instanceof SingleModelIterator) {
			return iterator.nextBlock();
		} else {
			final int initialSize;
			// The count only sizes the list up front, so a zero or negative hint falls back to
			// 1000 rather than failing.
			if (objectCount <= 0) {
				initialSize = 1000;
			} else {
				initialSize = objectCount;
			}
			Model block;
			final ArrayList objects = new ArrayList(initialSize);
			// Reads blocks until the iterator returns null, so every object of every block is held
			// in memory at once.
			while ((block = iterator.nextBlock()) != null) {
				final int blockCount = block.getObjectCount();
				for (int i = 0; i < blockCount; i++) {
					objects.add(block.getObject(i));
				}
			}
			// The merged model keeps block order, and within each block the object order, and
			// takes its definition from the iterator.
			return new Model(iterator.getModelDefinition(), new InsertOrderObjectList(objects), null);
		}
	}
	
	
	/**
	 * Create a model using a data set object.
	 * All objects will be loaded in memory nearly at the same time.
	 * This use may use a lot of memory if data set is big.
	 * This function should be used only to create small models.
	 * 
	 * @param dataSet
	 * @param id model id.
	 * @param viewDefinition view to load; built from the data set bounds when null.
	 * @return 
	 * @throws Exception
     */
	public static Model createModelForView(final DataSet dataSet, final long id, ViewDefinition viewDefinition) throws Exception {
		if (dataSet == null) {
			return null;
		}
		// With no view and no description, null is passed on as the view.
		if (viewDefinition == null && dataSet.getDataSetDescription()!=null) {
			viewDefinition = ViewDefinition.createForBounds(dataSet.getBounds(), dataSet.getDataSetDescription().getCRS());
		}
		final ModelIterator modelIterator = dataSet.getModel(id, viewDefinition, true, true, null);
		if (modelIterator == null) {
			return null;
		}
		// A negative count selects the default initial list size.
		final Model model;
		try {
			model = mergeModelIterator(modelIterator, -1);
		} finally {
			// The iterator is closed once the merge ends, even when reading a block fails.
			modelIterator.close();
		}
		return model;
	}
	
	
	/**
	 * Create a model using a data set object.
	 * All objects will be loaded in memory nearly at the same time.
	 * This use may use a lot of memory if data set is big.
	 * This function should be used only to create small models.
	 * 
	 * @param dataSet
	 * @param id model id.
	 * @return 
	 * @throws Exception
     */
	public static Model createModel(final DataSet dataSet, final long id) throws Exception {
		return createModelForView(dataSet, id, null);
	}

	
	/**
	 * Create several models using a data set object.
	 * All objects will be loaded in memory nearly at the same time.
	 * This use may use a lot of memory if data set is big.
	 * This function should be used only to create small models.
	 * 
	 * @param dataSet
	 * @param view
	 * @return 
	 * @throws Exception
     */
	public static Model[] createModelsForView(final DataSet dataSet, final ViewDefinition view) throws Exception {
		// Builds one model per definition, in definition order; an entry is null when its iterator
		// could not be obtained.
		final ModelDefinition[] defs = dataSet.getModelDefinitions();
		final Model[] models = new Model[defs.length];
		for (int i = 0; i < models.length; i++) {
			models[i] = createModelForView(dataSet, defs[i].getId(), view);
		}
		return models;
	}
	
	
	/**
	 * Create several models using a data set object.
	 * All objects will be loaded in memory nearly at the same time.
	 * This use may use a lot of memory if data set is big.
	 * This function should be used only to create small models.
	 * 
	 * @param dataSet
	 * @return 
	 * @throws Exception
     */
	public static Model[] createModels(final DataSet dataSet) throws Exception {
		return createModelsForView(dataSet, null);
	}
	
}
