/*
 * Records one committed transaction as per-dataset undoable changes for the undo manager. redo
 * applies each dataset's forward changes and, when the dataset returns one result per change sent,
 * stores those results as the undo changes; undo applies the stored undo changes. Both scan what
 * the datasets return for RemoveObject entries and turn their references into wrappers, which
 * Transaction.commit passes into its CommitResult. The time is taken when the object is built.
 */
package com.torvibex.orbitx.uif.dataseteditor.transaction;

import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObject;
import com.torvibex.orbitx.uif.dataseteditor.Change;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.util.UndoableDataSetChange;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.util.ArrayList;

/*
 * transactional wrapper for undo/redo
 */
final class TransactionChanges implements Change 
{
    /**
     * The orbit client for undo and redo comes from this stored editor, not from the editor
     * parameter those methods receive.
     */
    private DataSetEditor editor;
    private String description;
    private UndoableDataSetChange[] changes;
    private long time;
    private ObjectWrapper[] wrappers;
    
    TransactionChanges(DataSetEditor editor, String description, UndoableDataSetChange[] changes)
    {
        if (editor == null)
            throw new IllegalArgumentException("TransactionChanges : Dataset editor is null");
        if (description == null)
            throw new IllegalArgumentException("TransactionChanges : Description is null");

        this.editor = editor;
        this.description = description;
        this.changes = changes;
        this.time = System.currentTimeMillis();
        // Stays empty until redo or undo runs, and each run replaces it rather than adding to it.
        this.wrappers = new ObjectWrapper[0];
    }
    
    final ObjectWrapper[] getWrappers()
    { return wrappers; }

    @Override
    public final String getDescription()
    { return description; }

    @Override
    public final long getTime()
    { return time; }
   
    /**
     * Turns each RemoveObject in a dataset's returned change list into a reference carrying that
     * dataset's name; a null list adds nothing.
     */
    private static void collectRemovedReferences(String modelName, DataSetChangeList modelChanges, ArrayList<ObjectReference> collect)
    {
        if (modelChanges == null)
            return;
        for (int i = 0; i < modelChanges.size(); i++)
        {
            DataSetChange change = modelChanges.get(i);
            if (change instanceof RemoveObject)
            {
                RemoveObject removeObject = (RemoveObject)change;
                collect.add(new ObjectReference(modelName, removeObject.getModelId(), removeObject.getObjectId()));
            }
        }
    }

    @Override
    public final void undo(DataSetEditor editor)
            throws Exception 
    {
        ArrayList<ObjectReference> removedReferences = new ArrayList<ObjectReference>();
        for (int i = 0; i < changes.length; i++)
        {
            UndoableDataSetChange change = changes[i];
            DataSetChange[] undoChanges = change.getUndoChanges();
            // Datasets with no stored undo changes are skipped, so only datasets whose redo
            // returned one result per change take part in undo.
            if (undoChanges != null)
            {
                I_DataSet dataSet = change.getDataSet();
                DataSetChangeList removedChangeList = dataSet.change(DataSetChangeList.fromArray(undoChanges), false);
                collectRemovedReferences(dataSet.getDataSetName(), removedChangeList, removedReferences);
            }
        }
        ObjectReference[] removedReferencesArray = removedReferences.toArray(new ObjectReference[0]);
        wrappers = ObjectWrapper.create(this.editor.getOrbitClient(), removedReferencesArray);
    }

    @Override
    public final void redo(DataSetEditor editor)
            throws Exception 
    {
        ArrayList<ObjectReference> removedReferences = new ArrayList<ObjectReference>();
        for (int i = 0; i < changes.length; i++)
        {
            UndoableDataSetChange change = changes[i];
            DataSetChange[] changesArray = change.getChanges();
            I_DataSet dataSet = change.getDataSet();
            DataSetChangeList redoChangeList = dataSet.change(DataSetChangeList.fromArray(changesArray), false);
            collectRemovedReferences(dataSet.getDataSetName(), redoChangeList, removedReferences);
            // Undo data is kept only on a one-to-one result, e.g. three changes sent and two
            // returned leave the stored undo changes untouched, so commit may not register the
            // transaction.
            if (redoChangeList.size() == changesArray.length)
                change.setUndoChanges(redoChangeList.list());
        }
        ObjectReference[] removedReferencesArray = removedReferences.toArray(new ObjectReference[0]);
        wrappers = ObjectWrapper.create(this.editor.getOrbitClient(), removedReferencesArray);
    }

    @Override
    public final void close(DataSetEditor editor)
            throws Exception 
    {
        // nothing to release
    }

    /**
     * True when any dataset in this transaction has the given name; an empty change array gives
     * false.
     */
    @Override
    public final boolean changesDataSet(DataSetEditor editor, String dataSetName)
    {
        for (int i = 0; i < changes.length; i++)
        {
            I_DataSet dataSet = changes[i].getDataSet();
            if (dataSet.getDataSetName().equals(dataSetName))
                return true;
        }
        return false;
    }

}
