package com.torvibex.app.ext.panorama.util;

import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

/**
 * Reading of attribute values of the objects of a project.
 */
public final class Attributes {

	private Attributes() {
	}

	/**
	 * Get an attribute of an object as text.
	 *
	 * @param object        object
	 * @param setName       attribute set name (such as "Attributes")
	 * @param attributeName attribute name
	 * @param defaultValue  value when the object has no such attribute or no value
	 * @return value as text, or the default value
	 */
	public static String getAttribute(final ObjectWrapper object, final String setName, final String attributeName,
			final String defaultValue) {
		if (object == null || object.getObject() == null) return defaultValue;
		try {
			final Object value = object.getObject().getAttribute(object.getModelDefinition(), setName, attributeName);
			return value == null ? defaultValue : value.toString();
		} catch (Exception e) {
			Message.printError("Attributes", e, "Error while get attribute " + setName + "." + attributeName);
			return defaultValue;
		}
	}
}
