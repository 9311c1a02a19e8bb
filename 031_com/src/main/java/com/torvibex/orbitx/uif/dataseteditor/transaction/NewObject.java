package com.torvibex.orbitx.uif.dataseteditor.transaction;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

/**
 * An object to be added to a data set model by a {@link Transaction}.
 */
public final class NewObject 
{

	private final ObjectWrapper wrapper;

	/**
	 * @param wrapper the object with the data set and model it is added to, not null
	 */
	public NewObject(ObjectWrapper wrapper)
	{
		if (wrapper == null)
			throw new IllegalArgumentException("NewObject : Object is null");
		this.wrapper = wrapper;
	}

	/** Get the name of the data set the object is added to. */
	public final String getDataSetName()
	{ return wrapper.getDataSet().getDataSetName(); }

	/** Get the identifier of the model the object is added to. */
	public final long getModelId()
	{ return wrapper.getModelDefinition().getId(); }

	/** Get the object to add. */
	public final SpatialInformationObject getObject()
	{ return wrapper.getObject(); }

}
