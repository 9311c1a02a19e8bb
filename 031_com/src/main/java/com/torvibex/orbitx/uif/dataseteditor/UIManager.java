package com.torvibex.orbitx.uif.dataseteditor;

import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;

import java.awt.Window;

import javax.swing.JComponent;

/**
 * Gives the edit functions of a dataset editor access to the user interface around them: the
 * viewport, the dataset list, the selection manager, the parent window and the handle boxes.
 */
public final class UIManager 
{

	private DataSetEditor editor;
	private Window parentWindow;
	private JComponent parentComponent;
	private DataSetList dataSetList;
	private StandardFunctionGroup standardFunctionGroup;
	private SelectionManager selectionManager;

	UIManager(DataSetEditor editor)
	{ this.editor = editor; }

	/** Get the function manager of the viewport the editor works on. */
	public final ViewportFunctionManager getViewportFunctionManager()
	{ return editor.getFunctionManager(); }

	/** Get the viewport component the editor works on. */
	public final I_ViewportComponent getViewportComponent()
	{ return getViewportFunctionManager().getViewportComponent(); }

	/** Get the viewport the editor works on. */
	public final I_Viewport getViewport()
	{ return getViewportComponent().getViewport(); }

	/**
	 * Set the window and component dialogs of the edit functions are shown over.
	 */
	public final void setParentWindow(Window window, JComponent component)
	{
		parentWindow = window;
		parentComponent = component;
	}

	/** Get the window dialogs of the edit functions are shown over (may be null). */
	public final Window getParentWindow()
	{ return parentWindow; }

	/** Get the component dialogs of the edit functions are shown over (may be null). */
	public final JComponent getParentComponent()
	{ return parentComponent; }

	public final void setDataSetList(DataSetList dataSetList)
	{ this.dataSetList = dataSetList; }

	/** Get the dataset list the edited data sets are chosen from (may be null). */
	public final DataSetList getDataSetList()
	{ return dataSetList; }

	public final void setStandardFunctionGroup(StandardFunctionGroup group)
	{ standardFunctionGroup = group; }

	/**
	 * Get the standard function group of the viewport: the one set, else the one registered at
	 * the function manager (may be null).
	 */
	public final StandardFunctionGroup getStandardFunctionGroup()
	{
		if (standardFunctionGroup == null)
		{
			ViewportFunctionGroup group = getViewportFunctionManager().findFunctionGroup(StandardFunctionGroup.NAME);
			if (group instanceof StandardFunctionGroup)
				return (StandardFunctionGroup)group;
		}
		return standardFunctionGroup;
	}

	public final void setSelectionManager(SelectionManager selectionManager)
	{ this.selectionManager = selectionManager; }

	/** Get the selection manager whose selection is edited (may be null). */
	public final SelectionManager getSelectionManager()
	{ return selectionManager; }

	/**
	 * Rebuild the handle boxes of every function group of the viewport, for instance after the
	 * edited objects changed.
	 */
	public final void resetHandleBoxes()
	{
		for (ViewportFunctionGroup group : getViewportFunctionManager().list())
		{
			if (group.getHandleBoxManager() != null)
				group.getHandleBoxManager().resetHandleBoxes();
		}
	}

	/**
	 * Undo the most recent change of the editor of a function's group.
	 */
	public static void undo(ViewportFunction function)
	{
		DataSetEditor editor = function.getGroup().getDataSetEditor();
		if (editor != null)
			editor.getUndoManager().undo();
	}

	/**
	 * Redo the most recently undone change of the editor of a function's group.
	 */
	public static void redo(ViewportFunction function)
	{
		DataSetEditor editor = function.getGroup().getDataSetEditor();
		if (editor != null)
			editor.getUndoManager().redo();
	}

}
