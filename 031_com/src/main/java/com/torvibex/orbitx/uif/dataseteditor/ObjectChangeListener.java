/*
 * Callback that receives the wrappers of objects a delete has removed.
 */
package com.torvibex.orbitx.uif.dataseteditor;

import com.torvibex.orbitx.uif.selection.ObjectWrapper;

public interface ObjectChangeListener 
{

	public void objectsHaveBeenDeleted(ObjectWrapper[] deletedObjects);

}
