package com.torvibex.orbitx.uif.dataseteditor;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Keeps the changes of a dataset editor that can be undone, and the undone changes that can be
 * redone. A new change clears the redo list.
 */
public final class UndoManager 
{

	/**
	 * Listener to the changes of an undo manager.
	 */
	public interface Listener 
	{
		/** The lists of the manager were modified (a change was added or the lists were cleared). */
		public void modifiedChanges(UndoManager undoManager);

		/** A change was undone. */
		public void undoneChange(UndoManager undoManager);

		/** A change was redone. */
		public void redoneChange(UndoManager undoManager);
	}

	/**
	 * A list of changes, the most recent last.
	 */
	public final class ChangeList 
	{
		private final ArrayList<Change> changes = new ArrayList<Change>();

		/** Get the number of changes. */
		public int size()
		{ return changes.size(); }

		private void add(Change change)
		{ changes.add(change); }

		private Change removeLast()
		{ return changes.remove(changes.size() - 1); }

		/**
		 * Close and remove all changes. Every change is closed, even when closing another
		 * failed; the first failure is thrown afterwards.
		 */
		public void releaseAll() throws Exception
		{
			Exception failure = null;
			for (Change change : changes)
			{
				try
				{ change.close(editor); }
				catch (Exception ex)
				{
					if (failure == null)
						failure = ex;
				}
			}
			changes.clear();
			if (failure != null)
				throw failure;
		}
	}

	private DataSetEditor editor;
	private ChangeList undoList;
	private ChangeList redoList;
	private ArrayList<Listener> listeners;

	UndoManager(DataSetEditor editor)
	{
		this.editor = editor;
		undoList = new ChangeList();
		redoList = new ChangeList();
		listeners = new ArrayList<Listener>();
	}

	/** Get the changes that can be undone, the most recent last. */
	public final ChangeList getUndoList()
	{ return undoList; }

	/** Get the changes that can be redone, the most recently undone last. */
	public final ChangeList getRedoList()
	{ return redoList; }

	public final void addListener(Listener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public final void removeListener(Listener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private Listener[] copyListeners()
	{
		synchronized (listeners)
		{
			return listeners.toArray(new Listener[0]);
		}
	}

	/**
	 * Add a change that was just made. The redo list is released, since its changes no longer
	 * follow the current state.
	 */
	public final void add(Change change)
	{
		try
		{ redoList.releaseAll(); }
		catch (Exception ex)
		{ Message.printError("UndoManager", ex, "Error while releasing the redo list"); }
		undoList.add(change);
		for (Listener listener : copyListeners())
			listener.modifiedChanges(this);
	}

	/** Return true if there is a change to undo. */
	public final boolean canUndo()
	{ return undoList.size() > 0; }

	/** Return true if there is a change to redo. */
	public final boolean canRedo()
	{ return redoList.size() > 0; }

	/**
	 * Undo the most recent change and move it to the redo list. A change that fails to undo is
	 * logged and dropped, so the lists stay consistent with the data.
	 */
	public final void undo()
	{
		if (!canUndo())
			return;
		Change change = undoList.removeLast();
		try
		{
			change.undo(editor);
			redoList.add(change);
			refreshViewport();
		}
		catch (Exception ex)
		{ Message.printError("UndoManager", ex, "Error while undoing '" + change.getDescription() + "'"); }
		for (Listener listener : copyListeners())
			listener.undoneChange(this);
	}

	/**
	 * Redo the most recently undone change and move it back to the undo list.
	 */
	public final void redo()
	{
		if (!canRedo())
			return;
		Change change = redoList.removeLast();
		try
		{
			change.redo(editor);
			undoList.add(change);
			refreshViewport();
		}
		catch (Exception ex)
		{ Message.printError("UndoManager", ex, "Error while redoing '" + change.getDescription() + "'"); }
		for (Listener listener : copyListeners())
			listener.redoneChange(this);
	}

	/** Redraw the edited data after an undo or redo, as a commit does. */
	private void refreshViewport()
	{
		UIManager uiManager = editor.getUIManager();
		uiManager.getViewport().invalidate();
		uiManager.resetHandleBoxes();
		uiManager.getViewportComponent().getComponent().repaint();
	}

	/**
	 * Release both lists, for instance after the structure of a data set changed and the
	 * recorded changes no longer apply.
	 */
	public final void clear()
	{
		try
		{
			undoList.releaseAll();
			redoList.releaseAll();
		}
		catch (Exception ex)
		{ Message.printError("UndoManager", ex, "Error while clearing the undo lists"); }
		for (Listener listener : copyListeners())
			listener.modifiedChanges(this);
	}

}
