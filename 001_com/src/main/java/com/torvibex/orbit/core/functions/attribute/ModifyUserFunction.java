package com.torvibex.orbit.core.functions.attribute;

import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

/**
 * The ModifyUser function records the username as the user creating
 * the modification.
 */
public final class ModifyUserFunction implements AttributeFunction {

	/**
	 * StandardAttributeFunctions matches this name, ignoring case, when it recognises or creates
	 * this function.
	 */
	static final FunctionDefinition definition =
		new FunctionDefinition("ModifyUser", 8, false, false);

	public final String getName()
	{ return definition.getName(); }

	public final FunctionDefinition getDefinition()
	{ return definition; }

	public final Object[] evaluateAttribute(
		ModelDefinition model,
		SpatialInformationObject object,
		AttributeSetDefinition set,
		AttributeSet attributeSet,
		AttributeDefinition definition,
		int columnNumber,
		Object arguments[])
		throws Exception {
		
		// Evaluation looks up no user. It returns the value already stored in the column, which
		// setModifyUser writes during the one-time checks.
		return new Object[] { attributeSet.getRawObject(columnNumber) };
	}

	/**
	 * Set the modify user, or generate an error.
	 * @param object Object being edited and on which number is being set.
	 * @param set Attribute set in which number is being set.
	 * @param number Attribute number.
	 * @exception Exception if an error occurs.
	 */
	static void setModifyUser(
		SpatialInformationObject object,
		AttributeSetDefinition set,
		int number)
		throws Exception
	{
		// Verify that the attribute type is alphanumeric.
		AttributeDefinition definition = set.get(number);
		// A non-string attribute is only logged and skipped. Nothing is thrown, so the caller's
		// loop goes on to the remaining attributes.
		if (!definition.isAlphaNumeric()) {
			Message.printError("ModifyUserFunction", null,
				"Cannot generate user for non-string attribute " +
				definition);
			return;
		}

		// Get the username.
		Settings.replaceMetaMappings("<USERNAME>");
		// The username is read once and written to every matching set.
		String username = Start.getUsername();

		// Set the user on all attributes sets with the same definition.
		for (int i = 0; i < object.getAttributeSetCount(); ++i) {
			AttributeSet attributeSet = object.getAttributeSetAt(i);
			// An object may hold several attribute sets with this definition, and each match gets
			// the same username.
			if (attributeSet.getSetDefinitionId() == set.getId()) {
				Object d = AttributeValue.convert(username,
					definition.getType(), null);
				attributeSet.setObject(set, number, d);
				Message.print("ModifyUserFunction",
					"Set user " + username + " for object " + 
					object.getObjectId());
			}
		}
	}

}
