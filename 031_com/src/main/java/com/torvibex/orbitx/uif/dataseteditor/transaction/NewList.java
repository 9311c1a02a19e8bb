package com.torvibex.orbitx.uif.dataseteditor.transaction;

import java.util.ArrayList;

/**
 * The objects a {@link Transaction} adds. Once closed, the list can no longer be used.
 */
public final class NewList 
{

	private Transaction transaction;
	private ArrayList<NewObject> objects;

	NewList(Transaction transaction)
	{
		this.transaction = transaction;
		this.objects = new ArrayList<NewObject>();
	}

	private void checkNotClosed()
	{
		if (objects == null)
			throw new RuntimeException("NewList : This list has been closed");
	}

	/** Get the transaction of this list. */
	public final Transaction getTransaction()
	{ return transaction; }

	/** Add an object to create. */
	public final void add(NewObject object)
	{
		checkNotClosed();
		if (object == null)
			throw new IllegalArgumentException("NewList : Object is null");
		objects.add(object);
	}

	public final int size()
	{
		checkNotClosed();
		return objects.size();
	}

	public final NewObject get(int index)
	{
		checkNotClosed();
		return objects.get(index);
	}

	final void close()
	{
		objects = null;
		transaction = null;
	}

}
