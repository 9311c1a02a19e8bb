package com.torvibex.orbitx.uif.viewer.overlay;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

/**
 * What an {@link ObjectOverlay} asks whether to leave out objects, when its render parameters
 * restrict the overlay by attribute value.
 */
public interface ObjectOverlayContext {

	/**
	 * Determine whether an object is left out of the overlay because of an attribute value.
	 * @param model The model of the object
	 * @param attributeSetName The attribute set to read
	 * @param object The object
	 * @return True to leave the object out
	 */
	public boolean restrictByAttributeValue(ModelDefinition model, String attributeSetName, SpatialInformationObject object);
}
