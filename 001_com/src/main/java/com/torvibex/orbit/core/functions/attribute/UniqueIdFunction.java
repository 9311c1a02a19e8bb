package com.torvibex.orbit.core.functions.attribute;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.message.Message;

/**
 * The UniqueId function gives a new object a numeric id one above the highest id stored in its
 * model; an id already stored is kept.
 */
public final class UniqueIdFunction implements AttributeFunction {

	static final FunctionDefinition definition =
		new FunctionDefinition("UniqueId", 5, false, false);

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

	static void setUniqueId(
		DataSet dataSet,
		Model model,
		SpatialInformationObject object,
		AttributeSetDefinition set,
		int number) throws Exception {
		AttributeDefinition definition = set.get(number);
		// Text attributes hold the number as text; booleans cannot hold an id.
		if (definition.getType() == 1) {
			Message.printError("UniqueIdFunction", null,
				"Cannot generate unique id for boolean attribute " + definition);
			return;
		}
		long next = -1;
		for (int i = 0; i < object.getAttributeSetCount(); ++i) {
			AttributeSet attributeSet = object.getAttributeSetAt(i);
			if (attributeSet.getSetDefinitionId() != set.getId() || !isEmpty(attributeSet.getRawObject(number)))
				continue;
			// The maximum is read once, when the first set without id is found.
			if (next < 0)
				next = getNextId(dataSet, model, object, set, definition, number);
			attributeSet.setObject(set, number, AttributeValue.convert(Long.valueOf(next), definition.getType(), null));
			Message.print("UniqueIdFunction", "Set unique id " + next + " for object " + object.getObjectId());
			next++;
		}
	}

	/* An id is missing when null, empty text or zero. */
	private static boolean isEmpty(Object value) {
		if (value == null)
			return true;
		if (value instanceof Number)
			return ((Number)value).longValue() == 0;
		return value.toString().trim().length() == 0;
	}

	/* One above the highest numeric value in the model, or 1; the object id without a model. */
	private static long getNextId(DataSet dataSet, Model model, SpatialInformationObject object,
		AttributeSetDefinition set, AttributeDefinition definition, int number) throws Exception {
		if (model == null)
			return object.getObjectId();
		Object max = model.getMaxAttribute(dataSet, set, definition, number, 0);
		Object value = AttributeValue.convert(max, 5, Long.valueOf(0));
		return ((Long)value).longValue() + 1;
	}
}
