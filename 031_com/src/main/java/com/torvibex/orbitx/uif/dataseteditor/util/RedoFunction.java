package com.torvibex.orbitx.uif.dataseteditor.util;

import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;

import javax.swing.JButton;

/**
 * Redo the most recently undone change of the dataset editor of a function group. The action is enabled while the group
 * enables it and the undo manager has a change to redo.
 */
public final class RedoFunction extends AbstractFunction implements ToolAction.Listener, UndoManager.Listener 
{

	/** The name of the function within its group */
	public static final String NAME = "RedoFunction";

	private ViewportFunctionGroup group;
	private ToolAction action;
	private boolean enabled = true;

	/**
	 * @param group the group of the function; its dataset editor holds the changes
	 */
	public RedoFunction(ViewportFunctionGroup group)
	{
		this.group = group;
		action = ToolActionFactory.create("", "function.redo", this);
		DataSetEditor editor = group.getDataSetEditor();
		if (editor != null)
			editor.getUndoManager().addListener(this);
		if (group.getManager() != null)
			group.getManager().getKeyboardManager().add(action);
		updateEnabled();
	}

	@Override
	public final ViewportFunctionGroup getGroup()
	{ return group; }

	@Override
	public final String getName()
	{ return NAME; }

	@Override
	public final ToolAction getAction()
	{ return action; }

	/** Create a button (icon and tool tip) for the action. */
	public final JButton getButton()
	{ return action.createButton(false, true, true); }

	@Override
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		updateEnabled();
	}

	private void updateEnabled()
	{
		DataSetEditor editor = group.getDataSetEditor();
		action.setEnabled(enabled && editor != null && editor.getUndoManager().canRedo());
	}

	/** See {@link ToolAction.Listener#actionPerformed(ToolAction)}: redoes the change. */
	@Override
	public final void actionPerformed(ToolAction action)
	{
		DataSetEditor editor = group.getDataSetEditor();
		if (editor == null)
			return;
		try
		{
			CursorManager.setBusyCursor();
			editor.getUndoManager().redo();
		}
		finally
		{ CursorManager.clearBusyCursor(); }
	}

	@Override
	public final void modifiedChanges(UndoManager undoManager)
	{ updateEnabled(); }

	@Override
	public final void undoneChange(UndoManager undoManager)
	{ updateEnabled(); }

	@Override
	public final void redoneChange(UndoManager undoManager)
	{ updateEnabled(); }

	@Override
	public final void close()
	{
		DataSetEditor editor = group.getDataSetEditor();
		if (editor != null)
			editor.getUndoManager().removeListener(this);
	}

}
