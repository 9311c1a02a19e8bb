package com.torvibex.orbit.core.object;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.tool.Numbers;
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
 * ObjectReference is used to identify an object in a data set.
 * This reference is a triple.
 * It is composed of :
 *  - a data set name.
 *  - a model id.
 *  - an object id.
 * 
 */
public final class ObjectReference implements I_DataObject {

	/** dataSetName attribute property. */
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName", "d", "9", false);
	/** modelId attribute property. */
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId", "m", "5", false);
	/** objectId attribute property. */
	private static final DataPropertyDefinition objectIdProperty = new DataPropertyDefinition("ObjectId", "o", "5", false);
	/** Property definitions array. */
	private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[] {
		dataSetNameProperty, modelIdProperty, objectIdProperty
	};
	
	/** data set name attribute. */
	private String dataSetName;
	/** model id attribute. */
	private long modelId;
	/** object id attribute. */
	private long objectId;
	
	
	/**
	 * Create an object reference with properties.
	 * 
	 * @param dataSetName
	 * @param modelId
	 * @param objectId
	 */
	public ObjectReference(final String dataSetName, final long modelId, final long objectId) {
		this.dataSetName = dataSetName;
		this.modelId = modelId;
		this.objectId = objectId;
	}


	/**
	 * Create an empty object reference and let the initializer set its property values.
	 */
	public static I_DataObject newDataObject(final I_DataObjectInitializer init) {
		// The reference starts with a null name and zero ids until the initializer sets them.
		return init.setPropertyValues(new ObjectReference(null, 0, 0));
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.torvibex.tool.dataobject.I_DataObject#getPropertyDefinitions()
	 */
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		// A new list is built on each call over the shared definitions array.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.torvibex.tool.dataobject.I_DataObject#getPropertyValue(com.torvibex.tool.dataobject.DataPropertyDefinition, com.torvibex.tool.dataobject.I_PropertyValueSetter)
	 */
	public final void getPropertyValue(final DataPropertyDefinition propertyDefinition, final I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		// Definitions are matched by identity, so callers must pass these static instances; an
		// equal but distinct definition throws PropertyNotFoundException.
		if (propertyDefinition == dataSetNameProperty) {
			valueSetter.setString(this.dataSetName);
		} else if (propertyDefinition == modelIdProperty) {
			valueSetter.setLong(this.modelId);
		} else if (propertyDefinition == objectIdProperty) {
			valueSetter.setLong(this.objectId);
		} else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.torvibex.tool.dataobject.I_DataObject#setPropertyValue(com.torvibex.tool.dataobject.DataPropertyDefinition, com.torvibex.tool.dataobject.I_PropertyValueGetter)
	 */
	public final void setPropertyValue(final DataPropertyDefinition propertyDefinition, final I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == dataSetNameProperty) {
			this.dataSetName = valueGetter.getString();
		} else if (propertyDefinition == modelIdProperty) {
			this.modelId = valueGetter.getLong();
		} else if (propertyDefinition == objectIdProperty) {
			this.objectId = valueGetter.getLong();
		} else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
	
	
	/**
	 * @return The DataSet name
	 */
	public final String getDataSetName() {
		return dataSetName;
	}

	/**
	 * @return The model id
	 */
	public final long getModelId() {
		return modelId;
	}

	/**
	 * @return The object id
	 */
	public final long getObjectId() {
		return objectId;
	}
	
	
	/**
	 * datasetName must not be null. The ids are compared before the name.
	 */
	public final boolean sameValues(final String datasetName, final long modelId, final long objectId) {
		if (objectId != this.objectId) {
			return false;
		}
		if (!Numbers.equalsLong(modelId, this.modelId)) {
			return false;
		}
		if (!datasetName.equals(this.dataSetName)) {
			return false;
		}
		return true;
	}

	/**
	 * reference and its data set name must not be null.
	 */
	public final boolean same(final ObjectReference reference) {
		if (!Numbers.equalsLong(reference.objectId, this.objectId)) {
			return false;
		}
		if (!Numbers.equalsLong(reference.modelId, this.modelId)) {
			return false;
		}
		if (!reference.dataSetName.equals(this.dataSetName)) {
			return false;
		}
		return true;
	}

	
	/**
	 * Create a new object reference with same parameters.
	 * 
	 * @return
	 */
	public final ObjectReference copy() {
		return new ObjectReference(this.dataSetName, this.modelId, this.objectId);
	}
	
	
	/**
	 * Get a unique string describing the reference.
	 */
	public final String toString() {
		return "[ObjectReference:dataset='"+dataSetName+"',model="+modelId+",object="+objectId+"]";
	}
	
	
	/**
	 * Get the list of data set names contained in a reference list.
	 * 
	 * @param references
	 * @return
	 */
	public static String[] getDataSets(final ObjectReference[] references) {
		// Duplicates are dropped and first-seen order is kept: names A, B, A give [A, B].
		if (references == null || references.length == 0) {
			return new String[0];
		}
		final ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < references.length; i++) {
			final ObjectReference ref = references[i];
			final String name = ref.getDataSetName();
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		return names.toArray(new String[0]);
	}
	
	
	/**
	 * Get the object references composing a data set from a reference list.
	 * 
	 * @param references
	 * @param datasetName
	 * @return A new filtered ObjectReference array.
	 */
	public static ObjectReference[] listDataSet(final ObjectReference[] references, final String datasetName) {
		if (references == null || references.length == 0) {
			return new ObjectReference[0];
		}
		final ArrayList<ObjectReference> noliste = new ArrayList<ObjectReference>();
		for (int i = 0; i < references.length; i++) {
			final ObjectReference ref = references[i];
			// datasetName must not be null; a reference with a null name never matches.
			if (datasetName.equals(ref.getDataSetName())) {
				noliste.add(ref);
			}
		}
		return noliste.toArray(new ObjectReference[0]);
	}
	
	
	/**
	 * Get all model ids composing a data set from a reference list.
	 * 
	 * @param references
	 * @param datasetName
	 * @return An array of model ids.
	 */
	public static long[] getModels(final ObjectReference[] references, final String datasetName) {
		// Returns each model id of the named data set once, in first-seen order.
		if (references == null || references.length == 0) {
			return new long[0];
		}
		final ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < references.length; i++) {
			final ObjectReference ref = references[i];
			if (datasetName.equals(ref.getDataSetName())) {
				final Long id = new Long(ref.getModelId());
				if (!ids.contains(id)) {
					ids.add(id);
				}
			}
		}
		final long[] modelIds = new long[ids.size()];
		for (int i = 0; i < modelIds.length; i++) {
			modelIds[i] = ids.get(i).longValue();
		}
		return modelIds;
	}
	

	/**
	 * Get all objects ids included in a model from a reference list.
	 * 
	 * @param references
	 * @param datasetName
	 * @param modelId
	 * @return
	 */
	public static long[] getObjects(final ObjectReference[] references, final String datasetName, final long modelId) {
		// Returns each object id once for the given data set and model, in first-seen order.
		if (references == null || references.length == 0) {
			return new long[0];
		}
		final ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < references.length; i++) {
			final ObjectReference ref = references[i];
			if (datasetName.equals(ref.getDataSetName()) && ref.getModelId() == modelId) {
				final Long id = new Long(ref.getObjectId());
				if (!ids.contains(id)) {
					ids.add(id);
				}
			}
		}
		final long[] objectIds = new long[ids.size()];
		for (int i = 0; i < objectIds.length; i++) {
			objectIds[i] = ids.get(i).longValue();
		}
		return objectIds;
	}
	
	
	/**
	 * Get all objects included in a model from a list of object ids.
	 * 
	 * @param model
	 * @param objectIds
	 * @return
	 */
	public static SpatialInformationObject[] getModelObjects(final Model model, final long[] objectIds) {
		// Ids that the model does not contain are skipped, so the result may be shorter than
		// objectIds and follows its order.
		final ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>(objectIds.length);
		for (int i = 0; i < objectIds.length; i++) {
			final SpatialInformationObject ob = model.findObject(objectIds[i]);
			if (ob != null) {
				objects.add(ob);
			}
		}
		return objects.toArray(new SpatialInformationObject[0]);
	}
	
	
	/**
	 * Get all objects included in a model iterator from a list of object ids.
	 * 
	 * @param iterator
	 * @param objectIds
	 * @return
	 */
	public static SpatialInformationObject[] getModelIteratorObjects(final ModelIterator iterator, final long[] objectIds) throws Exception {
		// Every id is looked up in every block, so an object found in two blocks appears twice.
		// The iterator is consumed but not closed here.
		final ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>(objectIds.length);
		Model model;
		while ((model = iterator.nextBlock()) != null) {
			for (int i = 0; i < objectIds.length; i++) {
				final SpatialInformationObject ob = model.findObject(objectIds[i]);
				if (ob != null) {
					objects.add(ob);
				}
			}
		}
		return objects.toArray(new SpatialInformationObject[0]);
	}
	
	
	/**
	 * Returns the index of the first entry equal by same(), or -1.
	 */
	public static int indexOf(final ObjectReference[] refs, final ObjectReference ref) {
		for (int i = 0; i < refs.length; i++) {
			if (refs[i].same(ref)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when every reference of refs2 is in refs1; an empty refs2 gives true.
	 */
	public static boolean contains(final ObjectReference[] refs1, final ObjectReference[] refs2) {
		for (int i = 0; i < refs2.length; i++) {
			if (indexOf(refs1, refs2[i]) < 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Compares as sets, ignoring order and repeats: [a, a, b] equals [b, a].
	 */
	public static boolean equals(final ObjectReference[] refs1, final ObjectReference[] refs2) {
		if (contains(refs1, refs2) && contains(refs2, refs1)) {
			return true;
		}
		return false;
	}
	
}
