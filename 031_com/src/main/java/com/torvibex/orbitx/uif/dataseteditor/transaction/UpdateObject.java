/*
 * Wraps one existing dataset object for a transaction: the original stays as the read-only object,
 * edits go to a copy made on first request by getUpdateableObject, and two flags record whether it
 * was updated or deleted. close drops all state, and after it every checked getter throws.
 * Transaction builds these from wrappers and reads the flags at commit.
 */
package com.torvibex.orbitx.uif.dataseteditor.transaction;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

public final class UpdateObject 
{

	private I_DataSet dataSet;
	private ModelDefinition modelDefinition;
	private SpatialInformationObject readOnlyObject;
	private SpatialInformationObject updateableObject;
	private boolean updated;
	private boolean deleted;
	private boolean closed;

	public UpdateObject(I_DataSet dataSet, ModelDefinition modelDefinition, SpatialInformationObject obj)
	{
		if (dataSet == null)
			throw new IllegalArgumentException("UpdateObject : Dataset is null");
		if (modelDefinition == null)
			throw new IllegalArgumentException("UpdateObject : Model definition is null");
		if (obj == null)
			throw new IllegalArgumentException("UpdateObject : Object is null");

		this.dataSet = dataSet;
		this.modelDefinition = modelDefinition;
		this.readOnlyObject = obj;
	}

	public UpdateObject(ObjectWrapper wrapper)
	{ this(wrapper.getDataSet(), wrapper.getModelDefinition(), wrapper.getObject()); }

	public final void close()
	{
		closed = true;
		dataSet = null;
		modelDefinition = null;
		readOnlyObject = null;
		updateableObject = null;
		updated = false;
	}

	public final boolean isClosed()
	{ return closed; }

	private void checkNotClosed()
		throws RuntimeException
	{
		if (closed)
			throw new RuntimeException("UpdateObject : This update object has been closed");
	}

	public final I_DataSet getDataSet()
	{
		checkNotClosed();
		return dataSet;
	}

	public final String getDataSetName()
	{ return getDataSet().getDataSetName(); }

	public final ModelDefinition getModelDefinition()
	{
		checkNotClosed();
		return modelDefinition;
	}

	public final long getModelId()
	{ return getModelDefinition().getId(); }

	public final SpatialInformationObject getReadOnlyObject()
	{
		checkNotClosed();
		return readOnlyObject;
	}

	public final long getObjectId()
	{ return getReadOnlyObject().getObjectId(); }

	public final ObjectReference getReference()
	{ return new ObjectReference(getDataSetName(), getModelId(), getObjectId()); }

	/**
	 * Throws after close, because getReadOnlyObject runs its check before the wrapper is built.
	 */
	public final ObjectWrapper getWrapper()
	{ return new ObjectWrapper(dataSet, modelDefinition, getReadOnlyObject()); }

	public final SpatialInformationObject getUpdateableObject()
	{
		checkNotClosed();

		// The copy is made on the first call only, so repeated calls return the same editable
		// object.
		if (updateableObject == null)
			updateableObject = readOnlyObject.copy(true);

		return updateableObject;
	}

	public final boolean isUpdated()
	{
		checkNotClosed();
		return updated;
	}

	/**
	 * Callers must set this after editing the updateable object, because commit ignores objects
	 * that are neither updated nor deleted.
	 */
	public final void setUpdated()
	{
		checkNotClosed();
		updated = true;
	}

	public final boolean isDeleted()
	{
		checkNotClosed();
		return deleted;
	}

	public final void setDeleted()
	{
		checkNotClosed();
		deleted = true;
	}

	/**
	 * Builds one UpdateObject per wrapper in order; an empty array gives an empty result, and a
	 * wrapper without a dataset, model definition or object throws IllegalArgumentException.
	 */
	static UpdateObject[] createUpdateObjects(ObjectWrapper[] wrappers)
		throws Exception
	{
		UpdateObject[] updateObjects = new UpdateObject[wrappers.length];
		for (int i = 0; i < wrappers.length; i++)
			updateObjects[i] = new UpdateObject(wrappers[i]);
		return updateObjects;
	}

}
