package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.object.MapObjectReference;

/**
 * Listener of a {@link SelectMapObjectFunction}.
 */
public interface SelectMapObjectListener {

	/**
	 * Called after a selection of map objects.
	 * @param references The map objects selected (empty when nothing was found)
	 */
	public void selectedMapObjects(MapObjectReference[] references) throws Exception;
}
