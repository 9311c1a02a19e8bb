package com.torvibex.orbitx.uif.dataseteditor.transaction;

import com.torvibex.orbitx.uif.selection.ObjectWrapper;

/**
 * The result of committing a {@link Transaction}: the objects it created.
 */
public final class CommitResult 
{

	private final ObjectWrapper[] newObjects;

	CommitResult(ObjectWrapper[] newObjects)
	{ this.newObjects = (newObjects == null) ? new ObjectWrapper[0] : newObjects; }

	/**
	 * Get the objects created by the transaction, as stored in their data sets (with their new
	 * object identifiers). Never null.
	 */
	public final ObjectWrapper[] getNewObjects()
	{ return newObjects; }

}
