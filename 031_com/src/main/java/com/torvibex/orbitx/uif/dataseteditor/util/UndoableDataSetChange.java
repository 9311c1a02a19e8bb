package com.torvibex.orbitx.uif.dataseteditor.util;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;

/**
 * The changes made to one data set, with the inverse changes that undo them once they have
 * been applied.
 */
public final class UndoableDataSetChange 
{

	private final I_DataSet dataSet;
	private final DataSetChange[] changes;
	private DataSetChange[] undoChanges;

	/**
	 * @param dataSet the data set the changes apply to
	 * @param changes the changes, in the order they are applied
	 */
	public UndoableDataSetChange(I_DataSet dataSet, DataSetChange[] changes)
	{
		if (dataSet == null)
			throw new IllegalArgumentException("UndoableDataSetChange : Dataset is null");
		if (changes == null)
			throw new IllegalArgumentException("UndoableDataSetChange : Changes are null");
		this.dataSet = dataSet;
		this.changes = changes;
	}

	public final I_DataSet getDataSet()
	{ return dataSet; }

	public final DataSetChange[] getChanges()
	{ return changes; }

	/** Get the changes that undo the applied changes, or null when none were recorded. */
	public final DataSetChange[] getUndoChanges()
	{ return undoChanges; }

	public final void setUndoChanges(DataSetChange[] undoChanges)
	{ this.undoChanges = undoChanges; }

}
