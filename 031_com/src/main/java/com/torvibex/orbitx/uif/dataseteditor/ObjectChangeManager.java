/*
 * Performs add, duplicate and delete edits for the dataset editor by building a Transaction,
 * filling its new-object list or marking its update objects deleted, and committing it. Add and
 * duplicate then replace the editor's selection with the committed result's new objects, while the
 * selection-based delete clears the selection. The delete methods catch any failure, log it and
 * return null, but the add and duplicate methods pass exceptions on to the caller.
 * releaseEditedObjects releases the redo list and then the undo list of the editor's undo manager.
 */
package com.torvibex.orbitx.uif.dataseteditor;

import com.torvibex.orbitx.uif.dataseteditor.transaction.CommitResult;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

public final class ObjectChangeManager 
{

    private DataSetEditor editor;

    ObjectChangeManager(DataSetEditor editor)
    { this.editor = editor; }

    public final DataSetEditor getEditor()
    { return editor; }

    public final CommitResult addObject(ObjectWrapper newObject) throws Exception
    {
        // The empty wrapper array gives an update list with nothing in it, so the commit only
        // adds; the two-argument constructor would instead load the current selection.
        Transaction transaction = new Transaction(editor, "Added Object", new ObjectWrapper[0]);
        transaction.getNewList().add(new NewObject(newObject));
        CommitResult result = transaction.commit();
        editor.getSelectedObjects().replace(result.getNewObjects());
        return result;
    }

    public final CommitResult addObjects(ObjectWrapper[] newObjects) throws Exception
    {
        Transaction transaction = new Transaction(editor, "Added Objects", new ObjectWrapper[0]);
        for (int i = 0; i < newObjects.length; i++)
            transaction.getNewList().add(new NewObject(newObjects[i]));
        CommitResult result = transaction.commit();
        editor.getSelectedObjects().replace(result.getNewObjects());
        return result;
    }

    public final CommitResult duplicateObjects() throws Exception
    {
        // Without a wrapper array the transaction loads the current selection, and each selected
        // object's read-only version is copied into a new object with the same dataset and model
        // definition.
        Transaction transaction = new Transaction(editor, "Duplicated Objects");
        for (int i = 0; i < transaction.getUpdateList().size(); i++)
        {
            UpdateObject updateObject = transaction.getUpdateList().get(i);
            ObjectWrapper newObject = new ObjectWrapper(
                updateObject.getDataSet(),
                updateObject.getModelDefinition(),
                updateObject.getReadOnlyObject().copy(true));
            transaction.getNewList().add(new NewObject(newObject));
        }
        CommitResult result = transaction.commit();
        editor.getSelectedObjects().replace(result.getNewObjects());
        return result;
    }

    protected final ObjectWrapper[] deleteObjects()
    {
        try
        {
            // Wrappers are collected before commit because commit closes the transaction and its
            // update list; the selection is cleared only when commit did not throw.
            Transaction transaction = new Transaction(editor, "Deleted Objects");

            ArrayList<ObjectWrapper> oldObjects = new ArrayList<ObjectWrapper>();
            for (int i = 0; i < transaction.getUpdateList().size(); i++)
            {
                UpdateObject updateObject = transaction.getUpdateList().get(i);
                oldObjects.add(updateObject.getWrapper());
                updateObject.setDeleted();
            }

            transaction.commit();
            editor.getSelectedObjects().clear();

            ObjectWrapper[] oldObjectArray = oldObjects.toArray(new ObjectWrapper[0]);
            return oldObjectArray;
        }
        catch (Exception ex)
        {
            Message.printError("ObjectChangeManager", ex, "Error while deleting objects.");
            return null;
        }
    }

    protected final ObjectWrapper[] deleteObjects(ObjectWrapper[] objects)
    {
        try
        {
            // Null or empty input returns null, the same value as a failure, so DataSetEditor
            // notifies no listeners.
            if (objects == null || objects.length == 0)
                return null;

            Transaction transaction = new Transaction(editor, "Deleted Objects", objects);

            ArrayList<ObjectWrapper> oldObjects = new ArrayList<ObjectWrapper>();
            for (int i = 0; i < transaction.getUpdateList().size(); i++)
            {
                UpdateObject updateObject = transaction.getUpdateList().get(i);
                oldObjects.add(updateObject.getWrapper());
                updateObject.setDeleted();
            }

            transaction.commit();

            ObjectWrapper[] oldObjectArray = oldObjects.toArray(new ObjectWrapper[0]);
            return oldObjectArray;
        }
        catch (Exception ex)
        {
            Message.printError("ObjectChangeManager", ex, "Error while deleting objects via list.");
            return null;
        }
    }

    public final void releaseEditedObjects()
    {
            try
            {
                editor.getUndoManager().getRedoList().releaseAll();
                editor.getUndoManager().getUndoList().releaseAll();
            }
            catch (Exception ex) { Message.printError("ObjectChangeManager", ex, "Error while clearing editable object list"); }
    }

}
