package com.torvibex.orbitx.uif.dataseteditor.transaction;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The existing objects a {@link Transaction} may update or delete. Closing the list closes its
 * update objects.
 */
public final class UpdateList 
{

	private Transaction transaction;
	private ArrayList<UpdateObject> objects;

	UpdateList(Transaction transaction, UpdateObject[] updateObjects)
	{
		this.transaction = transaction;
		this.objects = new ArrayList<UpdateObject>(Arrays.asList(updateObjects));
	}

	private void checkNotClosed()
	{
		if (objects == null)
			throw new RuntimeException("UpdateList : This list has been closed");
	}

	/** Get the transaction of this list. */
	public final Transaction getTransaction()
	{ return transaction; }

	/** Add objects to the transaction, besides the ones it was created with. */
	public final void add(UpdateObject[] updateObjects)
	{
		checkNotClosed();
		for (UpdateObject updateObject : updateObjects)
		{
			if (updateObject == null)
				throw new IllegalArgumentException("UpdateList : Update object is null");
			objects.add(updateObject);
		}
	}

	public final int size()
	{
		checkNotClosed();
		return objects.size();
	}

	public final UpdateObject get(int index)
	{
		checkNotClosed();
		return objects.get(index);
	}

	/** Return true if an object is flagged as updated (deleted objects included). */
	public final boolean hasUpdates()
	{
		checkNotClosed();
		for (UpdateObject updateObject : objects)
		{
			if (updateObject.isUpdated())
				return true;
		}
		return false;
	}

	/** Return true if an object is flagged as deleted. */
	public final boolean hasDeletes()
	{
		checkNotClosed();
		for (UpdateObject updateObject : objects)
		{
			if (updateObject.isDeleted())
				return true;
		}
		return false;
	}

	final void close()
	{
		if (objects != null)
		{
			for (UpdateObject updateObject : objects)
				updateObject.close();
		}
		objects = null;
		transaction = null;
	}

}
