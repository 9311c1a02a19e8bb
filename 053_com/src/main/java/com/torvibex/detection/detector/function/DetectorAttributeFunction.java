package com.torvibex.detection.detector.function;

import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

/**
 * A detector attribute as an attribute function. Its value is set once from the detector
 * values (see {@link DetectorAttributeFunctionLibrary}); evaluating it returns the stored value.
 * The function name is the attribute name, its result type the attribute type and its
 * description the attribute's user name.
 */
public final class DetectorAttributeFunction implements AttributeFunction {

	// The definition of the function
	private final FunctionDefinition definition;

	// The attribute the function fills
	private final AttributeDefinition attributeDefinition;

	/**
	 * Create the function of a detector attribute.
	 *
	 * @param attributeDefinition attribute definition
	 */
	public DetectorAttributeFunction(AttributeDefinition attributeDefinition) {
		this.attributeDefinition = attributeDefinition;
		this.definition = new FunctionDefinition(attributeDefinition.getName(), attributeDefinition.getType(), false, false);
		this.definition.setDescription(attributeDefinition.getUserName());
	}

	/**
	 * Create the function from its definition.
	 *
	 * @param definition function definition
	 */
	public DetectorAttributeFunction(FunctionDefinition definition) {
		this.definition = definition;
		this.attributeDefinition = new AttributeDefinition(definition.getName(), null, definition.getResultType(), null);
		this.attributeDefinition.setUserName(definition.getDescription());
	}

	/**
	 * Get the attribute the function fills.
	 *
	 * @return attribute definition
	 */
	public AttributeDefinition getAttributeDefinition() {
		return attributeDefinition;
	}

	@Override
	public String getName() {
		return definition.getName();
	}

	@Override
	public FunctionDefinition getDefinition() {
		return definition;
	}

	@Override
	public Object[] evaluateAttribute(ModelDefinition model, SpatialInformationObject object, AttributeSetDefinition set,
			AttributeSet attributeSet, AttributeDefinition definition, int columnNumber, Object[] arguments) throws Exception {
		// The value was stored when the detector values were applied.
		return new Object[] { attributeSet.getRawObject(columnNumber) };
	}
}
