/*
 * Groups edits to dataset objects: an update list wraps existing objects, by default the editor's
 * selection, and a new list holds objects to add. commit turns new objects and deleted or changed
 * update objects into per-dataset change arrays, applies them through TransactionChanges.redo, and
 * registers them with the undo manager when undo data was produced. It then closes the transaction
 * and refreshes the viewport. After commit or cancel, getUpdateList, getNewList and commit throw,
 * so a transaction is used once.
 */
package com.torvibex.orbitx.uif.dataseteditor.transaction;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.AddObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObject;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.util.UndoableDataSetChange;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashMap;

public final class Transaction 
{

    private DataSetEditor editor;
    private String description;
    private UpdateList updateList;
    private NewList newList;
    private boolean closed;

    public Transaction(DataSetEditor editor, String description, ObjectWrapper[] wrappers)
        throws Exception
    {
        if (editor == null)
            throw new IllegalArgumentException("Transaction : Dataset editor is null");
        if (description == null)
            throw new IllegalArgumentException("Transaction : Description is null");

        this.editor = editor;
        this.description = description;
        updateList = new UpdateList(this, UpdateObject.createUpdateObjects(wrappers));
        newList = new NewList(this);
    }

    /**
     * Uses the editor's current selection as the objects to update; the editor must be non-null
     * here because it is dereferenced before the main constructor's checks run.
     */
    public Transaction(DataSetEditor editor, String description)
        throws Exception
    { this(editor, description, editor.getSelectedObjects().list()); }

    public final DataSetEditor getDataSetEditor()
    { return editor; }

    public final String getDescription()
    { return description; }

    private void checkNotClosed()
        throws RuntimeException
    {
        if (closed)
            throw new RuntimeException("Transaction : This transaction has been closed");
    }

    public final UpdateList getUpdateList()
    {
        checkNotClosed();
        return updateList;
    }

    public final NewList getNewList()
    {
        checkNotClosed();
        return newList;
    }

    public final boolean hasChanges()
    {
        return ((newList.size() > 0) ||
            updateList.hasUpdates() ||
            updateList.hasDeletes());
    }

    /**
     * Returns the change list for a dataset name, creating and storing an empty one on first use,
     * so all changes for one dataset end up in a single list.
     */
    private static ArrayList<DataSetChange> getOrCreateChanges(HashMap<String, ArrayList<DataSetChange>> changes,
        String dataSetName)
    {
        ArrayList<DataSetChange> changeList = changes.get(dataSetName);
        if (changeList == null)
        {
            changeList = new ArrayList<DataSetChange>();
            changes.put(dataSetName, changeList);
        }
        return changeList;
    }

    public final CommitResult commit()
        throws Exception
    {
        checkNotClosed();

        // build dataset name -> changes map
        HashMap<String, ArrayList<DataSetChange>> dataSetChanges = new HashMap<String, ArrayList<DataSetChange>>();

        int numChanges = 0;

        // Every new object becomes an AddObject in its dataset's list; numChanges only feeds the
        // log message.
        for (int i = 0; i < newList.size(); i++)
        {
            NewObject newObject = newList.get(i);
            ArrayList<DataSetChange> modelChanges = getOrCreateChanges(dataSetChanges, newObject.getDataSetName());
            modelChanges.add(new AddObject(newObject.getModelId(), newObject.getObject()));
            numChanges++;
        }

        for (int i = 0; i < updateList.size(); i++)
        {
            UpdateObject updateObject = updateList.get(i);
            // Untouched update objects add nothing; a deleted object yields a RemoveObject even if
            // it was also updated, otherwise ChangeDetection decides and a null result adds
            // nothing.
            if (updateObject.isUpdated() || updateObject.isDeleted())
            {
                ArrayList<DataSetChange> modelChanges = getOrCreateChanges(dataSetChanges, updateObject.getDataSetName());

                if (updateObject.isDeleted())
                {
                    modelChanges.add(new RemoveObject(updateObject.getModelId(), updateObject.getObjectId()));
                    numChanges++;
                }
                else
                {
                    DataSetChange change = ChangeDetection.detectChange(updateObject);
                    if (change != null)
                    {
                        modelChanges.add(change);
                        numChanges++;
                    }
                }
            }
        }

        // One UndoableDataSetChange per dataset name, e.g. two adds in dataset A and one removal
        // in B give two entries, A holding two changes and B holding one.
        String[] changedModelNames = dataSetChanges.keySet().toArray(new String[0]);
        UndoableDataSetChange[] changes = new UndoableDataSetChange[changedModelNames.length];
        for (int i = 0; i < changedModelNames.length; i++)
        {
            String changedModelName = changedModelNames[i];
            I_DataSet dataSet = editor.getOrbitClient().findDataSet(changedModelName);
            ArrayList<DataSetChange> modelChanges = dataSetChanges.get(changedModelName);
            DataSetChange[] array = modelChanges.toArray(new DataSetChange[0]);
            changes[i] = new UndoableDataSetChange(dataSet, array);
        }

        TransactionChanges undoableChanges = new TransactionChanges(editor, description, changes);
        ObjectWrapper[] wrappers = new ObjectWrapper[0];

        // With no changes nothing is applied or registered, and the result carries an empty
        // wrapper array.
        if (changes.length > 0)
        {
            Message.print("Transaction", "Applying " + numChanges + " object changes");
            undoableChanges.redo(editor);

            wrappers = undoableChanges.getWrappers();

            // The transaction is registered for undo if any dataset got undo changes; redo sets
            // them only when a dataset returned as many results as changes were sent.
            boolean saveUndoableChanges = false;
            for (int i = 0; i < changes.length; i++)
            {
                DataSetChange[] undoChanges = changes[i].getUndoChanges();
                if (undoChanges != null)
                    saveUndoableChanges = true;
            }

            if (saveUndoableChanges)
                editor.getUndoManager().add(undoableChanges);
        }

        // keep the editor, cancel() clears it
        DataSetEditor ed = editor;
        // Closing here stops a second commit, since checkNotClosed now throws.
        cancel();

        // update viewport
        ed.getUIManager().getViewport().invalidate();
        // The viewport is refreshed even when no change was applied.
        ed.getUIManager().resetHandleBoxes();
        ed.getUIManager().getViewportComponent().getComponent().repaint();

        // return the result
        return new CommitResult(wrappers);
    }

    /**
     * Sets closed first so the accessors throw, then closes and drops both lists and the editor; a
     * second call does no more because the null checks skip the lists already dropped.
     */
    public final void cancel()
        throws Exception
    {
        closed = true;

        if (updateList != null)
            updateList.close();
        updateList = null;

        if (newList != null)
            newList.close();
        newList = null;

        editor = null;
        description = null;
    }

    @Override
    public final String toString()
    {
        if (closed)
            return "[Transaction:closed]";
        else
            return "[Transaction:description='" + description + "']";
    }

}
