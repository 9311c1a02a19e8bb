package com.torvibex.orbitx.uif.dataseteditor;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.SnapManager;
import com.torvibex.orbitx.uif.viewport.TransformManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Owns its change, UI and undo managers, each created with this editor and never replaced.
 */
public final class DataSetEditor 
{

	public interface Holder 
	{
		public DataSetEditor getDataSetEditor();
	}

	public static final String NAME_EDIT_FUNCTION_GROUP = "EditFunctionGroup";

	private ViewportFunctionManager viewportFunctionManager;
	private I_OrbitClient orbitClient;
	private ObjectList selectedObjects;

	private ObjectChangeManager objectChangeManager;
	private UIManager uiManager;
	private UndoManager undoManager;
	private ArrayList<ObjectChangeListener> listeners;

	private boolean active;

	/**
	 * Constructs a dataset editor from the specified function manager. The orbit
	 * client and selected objects will be obtained from the viewport linked to the
	 * function manager.
	 *
	 * @param fm {ViewportFunctionManager}
	 */
	public DataSetEditor(ViewportFunctionManager fm)
	{
		if (fm == null)
			throw new IllegalArgumentException("DataSetEditor : The function manager is null");

		// The orbit client and selection stay null here, so their getters fall back to the
		// viewport and the selection manager.
		viewportFunctionManager = fm;
		objectChangeManager = new ObjectChangeManager(this);
		uiManager = new UIManager(this);
		undoManager = new UndoManager(this);
		listeners = new ArrayList<ObjectChangeListener>();
	}

	/**
	 * Constructs a dataset editor explicitly. An orbit client and list of selectable
	 * objects must be provided.
	 *
	 * @param fm <code>ViewportFunctionManager</code>, not null
	 * @param oc orbit client where objects can be fetched, not null
	 * @param sobj selectable objects list, not null
	 */
	public DataSetEditor(ViewportFunctionManager fm, I_OrbitClient oc, ObjectList sobj)
	{
		if (fm == null)
			throw new IllegalArgumentException("DataSetEditor : The function manager is null");
		if (oc == null)
			throw new IllegalArgumentException("DataSetEditor : The orbit client is null");
		if (sobj == null)
			throw new IllegalArgumentException("DataSetEditor : The list of selected objects is null");

		viewportFunctionManager = fm;
		orbitClient = oc;
		selectedObjects = sobj;
		// Managers are created after the fields are assigned, so they receive an editor whose
		// client and selection are already set.
		objectChangeManager = new ObjectChangeManager(this);
		uiManager = new UIManager(this);
		undoManager = new UndoManager(this);
		listeners = new ArrayList<ObjectChangeListener>();
	}

	/**
	 * Gets the function manager for this dataset editor.
	 * @return
	 */
	public final ViewportFunctionManager getFunctionManager()
	{ return viewportFunctionManager; }

	public final I_OrbitClient getOrbitClient()
	{ 
		// The fallback is looked up on every call and never stored.
		if(orbitClient == null){
			return getFunctionManager().getViewport().getOrbitClient();
		}
		return orbitClient; 
	}

	/**
	 * Gets the list of selected objects.
	 *
	 * @return
	 */
	public final ObjectList getSelectedObjects()
	{
		// As with the orbit client, the selection manager's list is fetched on each call when none
		// was given.
		if(selectedObjects==null)
			return getUIManager().getSelectionManager().getSelectedObjects();
		return selectedObjects;
	}

	/**
	 * Gets the object change manager. This instance provides methods to
	 * add/duplicate/delete objects.
	 *
	 * @return
	 */
	public final ObjectChangeManager getObjectChangeManager()
	{ return objectChangeManager; }

	/**
	 * Gets the UI manager for this dataset editor. This instance provides access
	 * to the selection manager, the viewport and the geometry handle boxes.
	 *
	 * @return
	 */
	public final UIManager getUIManager()
	{ return uiManager; }

	/**
	 * Gets the undo/redo manager for this dataset editor.
	 *
	 * @return
	 */
	public final UndoManager getUndoManager()
	{ return undoManager; }

	/**
	 * Gets the transform manager for this dataset editor.
	 *
	 * @return
	 */
	public final TransformManager getTransformManager()
	{ return viewportFunctionManager.getTransformManager(); }

	/**
	 * Gets the snap manager for this dataset editor.
	 *
	 * @return
	 */
	public final SnapManager getSnapManager()
	{ return viewportFunctionManager.getSnapManager(); }


	public final void addListener(ObjectChangeListener listener)
	{
		// Guarded by the list's own monitor. A listener added twice is notified twice.
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public final void removeListener(ObjectChangeListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private void fireObjectsDeleted(ObjectWrapper[] deletedObjects)
	{
		ObjectChangeListener[] listenersCopy;
		// Listeners are copied under the lock and called outside it. A listener may then add or
		// remove listeners without a ConcurrentModificationException, and no lock is held during
		// callbacks.
		synchronized (listeners)
		{
			listenersCopy = listeners.toArray(new ObjectChangeListener[0]);
		}
		for (ObjectChangeListener listener : listenersCopy)
			listener.objectsHaveBeenDeleted(deletedObjects);
	}


	public final void deleteObjects()
	{
		ObjectWrapper[] deletedObjects = objectChangeManager.deleteObjects();
		// Null means the delete failed and was already logged, so listeners are not told.
		if (deletedObjects != null)
			fireObjectsDeleted(deletedObjects);
	}

	/**
	 * The flag only controls notification; the objects are deleted either way. The selection is
	 * not cleared here.
	 */
	public final void deleteObjects(ObjectWrapper[] objects, boolean deleteSelectedObjects)
	{
		// delete the objects
		ObjectWrapper[] deletedObjects = objectChangeManager.deleteObjects(objects);

		// notify listeners
		if (deleteSelectedObjects && deletedObjects!=null)
			fireObjectsDeleted(deletedObjects);
	}

	/**
	 * @deprecated do not use this method
	 */
	@Deprecated
	public final void activate() 
	{ 
		// A repeated call only logs a warning and leaves the state unchanged.
		if (active)
			Message.printWarning("DataSetEditor", "The dataset editor was already actived");
		else
			active = true;
	}

	/**
	 * @deprecated do not use this method
	 */
	@Deprecated
	public final void deactivate() 
	{
		if (!active)
			Message.printWarning("DataSetEditor", "The dataset editor was already deactivated");
		else
			active = false;
	}

	/**
	 * @deprecated do not use this method
	 */
	@Deprecated
	public final boolean isActive() 
	{ return active; }

}
