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
 * The CreationDate function stores the date of creation once, when the object is created: a
 * value already stored is kept.
 */
public final class CreationDateFunction implements AttributeFunction {

	static final FunctionDefinition definition =
		new FunctionDefinition("CreationDate", 8, false, false);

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
		// The value is the one stored by the one-time check.
		return new Object[] { attributeSet.getRawObject(columnNumber) };
	}

	static void setCreationDate(
		SpatialInformationObject object,
		AttributeSetDefinition set,
		int number) throws Exception {
		AttributeDefinition definition = set.get(number);
		// Only text attributes can hold the value.
		if (!definition.isAlphaNumeric()) {
			Message.printError("CreationDateFunction", null,
				"Cannot generate date for non-string attribute " + definition);
			return;
		}
		String value = AttributeContentTypes.getDateFormat().format(new Date());

		// Sets without a value get it; a stored value is the creation value and stays.
		for (int i = 0; i < object.getAttributeSetCount(); ++i) {
			AttributeSet attributeSet = object.getAttributeSetAt(i);
			if (attributeSet.getSetDefinitionId() != set.getId())
				continue;
			Object current = attributeSet.getRawObject(number);
			if (current != null && current.toString().length() > 0)
				continue;
			attributeSet.setObject(set, number, AttributeValue.convert(value, definition.getType(), null));
			Message.print("CreationDateFunction", "Set date " + value + " for object " + object.getObjectId());
		}
	}
}
