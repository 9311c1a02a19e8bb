package com.torvibex.orbit.core.functions.attribute;

import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.message.Message;

import java.util.Date;

/**
 * The ModifyDateTime function updates the date-time of the most recent modify
 * with the current system date-time.
 */
public final class ModifyDateTimeFunction implements AttributeFunction 
{

	/**
	 * StandardAttributeFunctions matches this name, ignoring case, when it recognises or creates
	 * this function.
	 */
	static final FunctionDefinition definition =
			new FunctionDefinition("ModifyDateTime", 8, false, false);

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
		Object arguments[]) throws Exception {
		
		// Evaluation computes no date-time. It returns the value already stored in the column,
		// which setModifyDateTime writes during the one-time checks.
		return new Object[] {attributeSet.getRawObject(columnNumber)};
	}

	/**
	 * Set the modify date-time, or generate an error.
	 * @param object Object being edited and on which number is being set.
	 * @param set Attribute set in which number is being set.
	 * @param number Attribute number.
	 * @exception Exception if an error occurs.
	 */
	static void setModifyDateTime(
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
			Message.printError("ModifyDateTimeFunction", null,
				"Cannot generate date for non-string attribute " +
				definition);
			return;
		}

		// The date has a default format.
		String time = AttributeContentTypes.getDateTimeFormat().format(new Date());

		// Set the date on all attribute sets with the same definition.
		for (int i = 0; i < object.getAttributeSetCount(); ++i) {
			AttributeSet attributeSet = object.getAttributeSetAt(i);
			// An object may hold several attribute sets with this definition. Each match gets the
			// same date-time string, which is formatted once before the loop.
			if (attributeSet.getSetDefinitionId() == set.getId()) {
				// The formatted string is converted to the attribute's declared type before it is
				// stored.
				Object d = AttributeValue.convert(
					time, definition.getType(), null);
				attributeSet.setObject(set, number, d);
				Message.print("ModifyDateTimeFunction",
					"Generated date-time " + time + " for object " + 
					object.getObjectId());
			}
		}
	}

}
