package com.torvibex.orbitx.uif.dataseteditor;

/**
 * A change that the {@link UndoManager} can undo and redo.
 */
public interface Change 
{

	/** Get the description of the change, as shown to the user. */
	public String getDescription();

	/** Get the time the change was made (milliseconds since 1970). */
	public long getTime();

	/** Undo the change. */
	public void undo(DataSetEditor editor) throws Exception;

	/** Redo the change after it was undone. */
	public void redo(DataSetEditor editor) throws Exception;

	/** Release the resources of the change; it is not undone or redone afterwards. */
	public void close(DataSetEditor editor) throws Exception;

	/** Return true if the change alters the named data set. */
	public boolean changesDataSet(DataSetEditor editor, String dataSetName);

}
