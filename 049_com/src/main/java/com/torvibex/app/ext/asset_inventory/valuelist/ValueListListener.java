package com.torvibex.app.ext.asset_inventory.valuelist;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;

/**
	 * ActionListener for the ValueList step.
	 *
	 */
public interface ValueListListener
{
	/**
	 * Called by ValueList's OK action with the definition being edited, which may be null.
	 */
	void updateAttribute(AttributeDefinition attribute);
}
