package com.torvibex.orbit.system.dataset.descriptor.attribute;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.setting.MetaMappings;

/**
 * Resource operation adding function attributes, whose values an expression computes, to the
 * attribute sets of models. The descriptor key has a "Model" child for each model (its value is
 * the model id), an "AttributeSet" child for each set (its value is the set name) and an
 * "Attribute" child for each attribute (its value is the name), holding "Type", "Expression" and
 * optionally "Description" and "ContentType".
 */
public final class AddFunctionAttribute implements ResourceOperation {

	private DataKey dataKey;

	private MetaMappings metaMappings;

	@Override
	public final String getName() {
		return "AddFunctionAttribute";
	}

	@Override
	public final boolean acceptsName(String name) {
		return Strings.equalsIgnoreCase(name, getName());
	}

	@Override
	public final void initialize(DataKey dataKey, MetaMappings metaMappings) {
		this.dataKey = dataKey;
		this.metaMappings = metaMappings;
	}

	@Override
	public final DataKey getAllProperties() {
		return dataKey;
	}

	@Override
	public final boolean isDataSetOperation(DataSetDescription dataSetDescription) {
		return false;
	}

	@Override
	public final boolean isModelOperation(ModelDefinition modelDefinition) {
		return findModelKey(modelDefinition.getId()) != null;
	}

	/** Finds the key of a model, or null. */
	private DataKey findModelKey(long modelId) {
		for (DataKey modelKey : dataKey.getChildren("Model")) {
			if (Numbers.getLong(modelKey.getValue(), -1L) == modelId) return modelKey;
		}
		return null;
	}

	/** Finds the key of an attribute; exact compares names as they are, otherwise ignoring case. */
	private DataKey findAttributeKey(long modelId, String attributeSetName, String attributeName, boolean exact) {
		DataKey modelKey = findModelKey(modelId);
		if (modelKey == null) return null;
		for (DataKey setKey : modelKey.getChildren("AttributeSet")) {
			if (!Strings.equals(setKey.getValue(), attributeSetName)) continue;
			for (DataKey attributeKey : setKey.getChildren("Attribute")) {
				String name = attributeKey.getValue();
				if (exact ? Strings.equals(name, attributeName) : Strings.equalsIgnoreCase(name, attributeName)) return attributeKey;
			}
		}
		return null;
	}

	/** Builds the attribute definition stored in an attribute key. */
	private AttributeDefinition createAttribute(DataKey attributeKey) {
		int type = attributeKey.getChildIntValue("Type", 8);
		AttributeDefinition attribute = new AttributeDefinition(attributeKey.getValue(),
				attributeKey.getChildValue("Description", null), AttributeTypes.isValidType(type) ? type : 8,
				attributeKey.getChildValue("ContentType", null));
		attribute.setExpression(metaMappings.process(attributeKey.getChildValue("Expression", null)));
		return attribute;
	}

	/**
	 * Finds a function attribute of this operation.
	 * @param modelId Model of the attribute
	 * @param attributeSetName Attribute set of the attribute
	 * @param attributeName Name of the attribute
	 * @param exact True to compare names as they are, false to ignore case
	 * @return The attribute with its expression, or null if the operation has no such attribute
	 */
	public final AttributeDefinition findAttribute(long modelId, String attributeSetName, String attributeName, boolean exact) {
		DataKey attributeKey = findAttributeKey(modelId, attributeSetName, attributeName, exact);
		return (attributeKey == null) ? null : createAttribute(attributeKey);
	}

	/**
	 * Sets the expression of a function attribute of this operation; nothing happens if the
	 * operation has no such attribute.
	 * @param modelId Model of the attribute
	 * @param attributeSetName Attribute set of the attribute
	 * @param attributeName Name of the attribute
	 * @param expression New expression
	 */
	public final void setAttribute(long modelId, String attributeSetName, String attributeName, String expression) {
		DataKey attributeKey = findAttributeKey(modelId, attributeSetName, attributeName, true);
		if (attributeKey != null) attributeKey.setChildValue("Expression", expression);
	}

	/**
	 * Adds the function attributes to the definitions of their models. A set that does not exist
	 * is created with the next free set id; an attribute that exists gets the stored expression.
	 */
	@Override
	public final void run(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
		for (ModelDefinition modelDefinition : modelDefinitions) {
			DataKey modelKey = findModelKey(modelDefinition.getId());
			if (modelKey == null) continue;
			for (DataKey setKey : modelKey.getChildren("AttributeSet")) {
				AttributeSetDefinition set = modelDefinition.findAttributeSet(setKey.getValue());
				if (set == null) {
					long id = 0;
					for (AttributeSetDefinition existing : modelDefinition.listAttributeSets()) id = Math.max(id, existing.getId());
					set = new AttributeSetDefinition(id + 1, setKey.getValue());
					modelDefinition.addAttributeSet(set);
				}
				for (DataKey attributeKey : setKey.getChildren("Attribute")) {
					AttributeDefinition attribute = createAttribute(attributeKey);
					AttributeDefinition existing = set.find(attribute.getName());
					if (existing != null) existing.setExpression(attribute.getExpression());
					else set.add(attribute);
				}
			}
		}
	}

	/**
	 * Stores every attribute of the models that an expression computes.
	 */
	@Override
	public final DataKey[] getProperties(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
		DataKey key = new DataKey("AddFunctionAttribute", "");
		for (ModelDefinition modelDefinition : modelDefinitions) {
			DataKey modelKey = new DataKey("Model", Long.toString(modelDefinition.getId()));
			for (AttributeSetDefinition set : modelDefinition.listAttributeSets()) {
				DataKey setKey = new DataKey("AttributeSet", set.getName());
				for (AttributeDefinition attribute : set.list()) {
					if (attribute.getExpression() == null) continue;
					DataKey attributeKey = new DataKey("Attribute", attribute.getName());
					attributeKey.addChild(new DataKey("Type", Integer.toString(attribute.getType())));
					attributeKey.addChild(new DataKey("Expression", attribute.getExpression()));
					if (attribute.getDescription() != null) attributeKey.addChild(new DataKey("Description", attribute.getDescription()));
					if (attribute.getContentType() != null) attributeKey.addChild(new DataKey("ContentType", attribute.getContentType()));
					setKey.addChild(attributeKey);
				}
				if (setKey.getChildCount() > 0) modelKey.addChild(setKey);
			}
			if (modelKey.getChildCount() > 0) key.addChild(modelKey);
		}
		return (key.getChildCount() == 0) ? null : new DataKey[] {key};
	}

	/**
	 * Shifts the model ids of the "Model" keys.
	 */
	@Override
	public final void offsetModelIds(long offset) {
		for (DataKey modelKey : dataKey.getChildren("Model")) {
			modelKey.setValue(Long.toString(ModelDefinition.offsetModelId(Numbers.getLong(modelKey.getValue(), 0L), offset)));
		}
	}
}
