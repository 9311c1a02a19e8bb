package com.torvibex.orbit.core.object.attribute;

import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.functions.Expression;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.model.definition.join.JoinDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;

/**
 * A set of attribute values.
 */
public class AttributeSet
	implements I_DataObject {

	private static final DataPropertyDefinition setDefinitionIdProperty = new DataPropertyDefinition("SetDefinitionId", "d", "5", false);
	private static final DataPropertyDefinition setIdProperty = new DataPropertyDefinition("SetId", "i", "5", false);
	private static final DataPropertyDefinition attributeValueProperty = new DataPropertyDefinition("AttributeValue", "a", "10", true);

	private static final DataPropertyDefinition[] propertyDefinitions = {
		setDefinitionIdProperty,
		setIdProperty,
		attributeValueProperty
	};

	private long setDefinitionId;
	private long setId;
	private Object[] attributeValues;

	/**
	 * Create an attribute set.
	 * @param setDefinitionId Set definition ID.
	 * @param setId Set ID.
	 * @param attributeValues Attribute values.
	 */
	public AttributeSet(long setDefinitionId, long setId, Object[] attributeValues) {
		this.setDefinitionId = setDefinitionId;
		this.setId = setId;
		this.attributeValues = attributeValues;
	}

	/**
	 * Create an attribute set with default values.
	 * @param definition Definition of set.
	 * @param setId ID of set.
	 * @return New attribute set.
	 */
	public static AttributeSet createDefault(AttributeSetDefinition definition, long setId) {
		// One default is created per raw attribute, which is the length resolveValue requires when
		// given this definition.
		Object[] values = new Object[definition.getRawAttributeCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = definition.get(i).getDefaultValue();
		}
		return new AttributeSet(definition.getId(), setId, values);
	}

	/**
	 * Create an attribute set.
	 * @param definition Definition of set.
	 * @param setId ID of set.
	 * @param values Attribute values.
	 * @param check If true, the values are verified.
	 * @return New attribute set.
	 */
	public static AttributeSet create(AttributeSetDefinition definition, long setId, Object[] values, boolean check) {
		if (definition == null) {
			throw new IllegalArgumentException("AttributeSet : Attribute set definition is null");
		}
		if (values == null) {
			throw new IllegalArgumentException("AttributeSet : Attribute values are null");
		}
		// The values array is kept by reference. Later setObject, setRawObject and cached
		// expression results write into the caller's array.
		AttributeSet set = new AttributeSet(definition.getId(), setId, values);
		// Without check, neither size nor types are verified here.
		if (check) {
			set.checkDefinition(definition);
		}
		return set;
	}

	/**
	 * Create an empty attribute set for objects.
	 * @param initializer Object wrapper.
	 * @return New AttributeSet object.
	 */
	public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
		// The values array is null here. Until the AttributeValue property is set, size(),
		// getSize(), toString() and getByteSize() throw.
		return initializer.setPropertyValues(new AttributeSet(0L, 0L, null));
	}

	/**
	 * Return the property definitions of this object.
	 * @return Property definitions.
	 */
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	/**
	 * Return a property value.
	 * @param definition Property definition.
	 * @param setter Object setter.
	 * @exception PropertyNotFoundException If the property is not part of this object's definition.
	 */
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
		throws PropertyNotFoundException {
		// Properties are matched by identity. Only the static definitions listed in
		// getPropertyDefinitions() are recognized; any other instance throws
		// PropertyNotFoundException.
		if (definition == setDefinitionIdProperty) {
			setter.setLong(this.setDefinitionId);
		}
		else if (definition == setIdProperty) {
			setter.setLong(this.setId);
		}
		else if (definition == attributeValueProperty) {
			setter.setVariants(this.attributeValues);
		}
		else {
			throw new PropertyNotFoundException(definition);
		}
	}

	/**
	 * Set the value of a property.
	 * @param definition Property definition.
	 * @param getter Object getter.
	 * @exception PropertyNotFoundException If the property is not part of this object's definition.
	 * @exception InvalidPropertyValueException If the value is not acceptable for this object.
	 */
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
		throws PropertyNotFoundException, InvalidPropertyValueException {
		// The same identity match applies as in getPropertyValue.
		if (definition == setDefinitionIdProperty) {
			this.setDefinitionId = getter.getLong();
		}
		else if (definition == setIdProperty) {
			this.setId = getter.getLong();
		}
		else if (definition == attributeValueProperty) {
			this.attributeValues = getter.getVariants();
		}
		else {
			throw new PropertyNotFoundException(definition);
		}
	}

	/**
	 * Verify that the values match the size and types of the set definition.
	 * @param definition Set definition.
	 */
	private void checkDefinition(AttributeSetDefinition definition)
		throws RuntimeException {
		// The size is compared with getAttributeCount(false, false). createDefault and
		// resolveValue use getRawAttributeCount() instead.
		int count = definition.getAttributeCount(false, false);
		if (count != this.attributeValues.length) {
			throw new IllegalArgumentException("AttributeSet : Attribute set size " + this.attributeValues.length + " differs from set definition size " + definition);
		}
		for (int i = 0; i < count; i++) {
			Object value = this.attributeValues[i];
			// Values are checked in definition order, so the first incompatible one is the one
			// reported.
			if (!definition.get(i).isTypeCompatible(value)) {
				String valueClassName = Strings.getClassName(value);
				throw new RuntimeException("AttributeSet : Attribute value '" + this.attributeValues[i] + "' (" + valueClassName + ") not type compatible with definition " + definition.get(i));
			}
		}
	}

	/**
	 * Return the ID of the definition of this set.
	 * @return Set definition ID.
	 */
	public long getSetDefinitionId() {
		return this.setDefinitionId;
	}

	/**
	 * Set the ID of the definition of this set.
	 * @param definition Set definition.
	 */
	public void setSetDefinitionId(AttributeSetDefinition definition) {
		// The values are verified against the new definition before its ID is taken. A mismatch
		// throws and leaves the old ID in place.
		checkDefinition(definition);
		this.setDefinitionId = definition.getId();
	}

	/**
	 * Return the ID of the set.
	 * @return Set ID.
	 */
	public long getSetId() {
		return this.setId;
	}

	/**
	 * Set the ID of the set.
	 * @param setId Set ID.
	 */
	public void setSetId(long setId) {
		this.setId = setId;
	}

	/**
	 * Return the row ID.
	 * @return Row ID.
	 */
	public long getRowId() {
		// The row ID is the set ID, so setting either one changes both.
		return this.setId;
	}

	/**
	 * Set the row ID.
	 * @param rowId New row ID.
	 */
	public void setRowId(long rowId) {
		this.setId = rowId;
	}

	/**
	 * Return the number of attribute in the set.
	 * @return Set size.
	 */
	public int size() {
		return this.attributeValues.length;
	}

	/**
	 * Return the number of attribute in the set.
	 * @return Set size.
	 */
	public int getSize() {
		return this.attributeValues.length;
	}

	/**
	 * Resolve an attribute value, evaluating its expression if any, converting it to the
	 * requested type (0 means no conversion) and falling back to the default value.
	 */
	private Object resolveValue(SpatialInformationObject object, AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition, int index,
		int attrType, Object defaultValue) {
		// This check runs only when a set definition is given. The stored array must then hold
		// exactly getRawAttributeCount() values, as createDefault builds it. Otherwise every read
		// through this method throws, whatever the index.
		if (setDefinition != null && setDefinition.getRawAttributeCount() != this.attributeValues.length) {
			throw new RuntimeException("AttributeSet : Attribute set definition size " + setDefinition.getRawAttributeCount() + " does not match the " + this.attributeValues.length + " attribute values");
		}
		Object value;
		// An index outside the stored values, with an attribute definition, means a computed
		// attribute. It is evaluated from its expression, or read as a meta value when it has
		// none. With a null attributeDefinition the index must lie inside the array.
		if ((index < 0
			|| index >= this.attributeValues.length)
			&& attributeDefinition != null) {
			String expression = attributeDefinition.getExpression();
			if (expression != null) {
				try {
					Expression parsedExpr = attributeDefinition.getParsedExpression();
					Object[] values = parsedExpr.evaluateAttribute(null, object, setDefinition, this, attributeDefinition, index);
					// Only the first result of the expression is used. A null or empty result
					// gives null, which later falls back to defaultValue.
					value = (values == null || values.length == 0) ? null : values[0];
					if (!attributeDefinition.isTypeCompatible(value)) {
						value = AttributeValue.convert(value, attributeDefinition.getType(), null);
					}
				}
				catch (Exception e) {
					Message.printError("AttributeSet", e, "Error while evaluating expression '" + attributeDefinition.getExpression() + "'");
					value = defaultValue;
				}
			}
			else {
				value = AttributeSetDefinition.getMetaValue(object, setDefinition, attributeDefinition, this);
			}
		}
		else {
			// Stored-value path. When object, setDefinition and attributeDefinition are all given
			// and the attribute has a parsed expression, the stored value is replaced by the
			// evaluated one and written back into the array. Later raw reads therefore see the
			// computed value. A throw is logged and leaves the array unchanged.
			value = this.attributeValues[index];
			if (object != null && setDefinition != null && attributeDefinition != null) {
				try {
					Expression parsedExpr = attributeDefinition.getParsedExpression();
					if (parsedExpr != null) {
						Object[] values = parsedExpr.evaluateAttribute(null, object, setDefinition, this, attributeDefinition, index);
						value = (values == null || values.length == 0) ? null : values[0];
						if (!attributeDefinition.isTypeCompatible(value)) {
							value = AttributeValue.convert(value, attributeDefinition.getType(), null);
						}
						//cache
						this.attributeValues[index] = value;
					}
				}
				catch (Exception e) {
					Message.printError("AttributeSet", e, "Error while evaluating expression '" + attributeDefinition.getExpression() + "'");
				}
			}
		}
		// Conversion is skipped for null and for type code 0, the code getObjectAt passes.
		// getObjectAt therefore returns values in their stored or evaluated class.
		if (value != null && attrType != 0) {
			value = AttributeValue.convert(value, attrType, defaultValue);
		}
		// This is reached both for a missing value and for a null coming out of conversion.
		// defaultValue can be null only through getObjectAt and getStringAt, so the boxed getters
		// never receive null.
		if (value == null) {
			value = defaultValue;
		}
		return AttributeValue.getPrimitive(value);
	}

	/**
	 * Get a boolean attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeDefinition Attribute to get value for.
	 * @param index Index of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public boolean getBooleanAt(SpatialInformationObject object,
		AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition,
		int index,
		boolean defaultValue) {
		// The cast relies on resolveValue returning a Boolean for type code 1. The default is
		// boxed first, so a missing value cannot yield null here.
		Boolean value = (Boolean)resolveValue(object, setDefinition, attributeDefinition, index,
			1,
			defaultValue ? Boolean.TRUE : Boolean.FALSE);
		return value.booleanValue();
	}

	/**
	 * Get a boolean attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeName Name of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public boolean getBoolean(SpatialInformationObject object,
		AttributeSetDefinition setDefinition, String attributeName,
		boolean defaultValue) {
		// setDefinition must not be null. An unknown name returns defaultValue directly, without
		// evaluating any expression.
		int index = setDefinition.indexOf(attributeName);
		if (index < 0) {
			return defaultValue;
		}
		return this.getBooleanAt(object, setDefinition, setDefinition.get(index), index, defaultValue);
	}

	/**
	 * Get an int1 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeDefinition Attribute to get value for.
	 * @param index Index of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public byte getInt1At(SpatialInformationObject object,
		AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition,
		int index,
		byte defaultValue) {
		// Type code 2 is paired with the Byte cast, in the same way as getBooleanAt.
		Byte value = (Byte)resolveValue(object, setDefinition, attributeDefinition, index,
			2,
			Byte.valueOf(defaultValue));
		return value.byteValue();
	}

	/**
	 * Get an int1 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeName Name of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public byte getInt1(SpatialInformationObject object,
		AttributeSetDefinition setDefinition, String attributeName,
		byte defaultValue) {
		int index = setDefinition.indexOf(attributeName);
		if (index < 0) {
			return defaultValue;
		}
		return this.getInt1At(object, setDefinition, setDefinition.get(index), index, defaultValue);
	}

	/**
	 * Get an int2 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeDefinition Attribute to get value for.
	 * @param index Index of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public short getInt2At(SpatialInformationObject object,
		AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition,
		int index,
		short defaultValue) {
		// Type code 3 is paired with the Short cast.
		Short value = (Short)resolveValue(object, setDefinition, attributeDefinition, index,
			3,
			Short.valueOf(defaultValue));
		return value.shortValue();
	}

	/**
	 * Get an int2 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeName Name of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public short getInt2(SpatialInformationObject object,
		AttributeSetDefinition setDefinition, String attributeName,
		short defaultValue) {
		int index = setDefinition.indexOf(attributeName);
		if (index < 0) {
			return defaultValue;
		}
		return this.getInt2At(object, setDefinition, setDefinition.get(index), index, defaultValue);
	}

	/**
	 * Get an int4 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeDefinition Attribute to get value for.
	 * @param index Index of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public int getInt4At(SpatialInformationObject object,
		AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition,
		int index,
		int defaultValue) {
		// Type code 4 is paired with the Integer cast.
		Integer value = (Integer)resolveValue(object, setDefinition, attributeDefinition, index,
			4,
			Integer.valueOf(defaultValue));
		return value.intValue();
	}

	/**
	 * Get an int4 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeName Name of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public int getInt4(SpatialInformationObject object,
		AttributeSetDefinition setDefinition, String attributeName,
		int defaultValue) {
		int index = setDefinition.indexOf(attributeName);
		if (index < 0) {
			return defaultValue;
		}
		return this.getInt4At(object, setDefinition, setDefinition.get(index), index, defaultValue);
	}

	/**
	 * Get an int8 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeDefinition Attribute to get value for.
	 * @param index Index of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public long getInt8At(SpatialInformationObject object,
		AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition,
		int index,
		long defaultValue) {
		// Type code 5 is paired with the Long cast.
		Long value = (Long)resolveValue(object, setDefinition, attributeDefinition, index,
			5,
			new Long(defaultValue));
		return value.longValue();
	}

	/**
	 * Get an int8 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeName Name of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public long getInt8(SpatialInformationObject object,
		AttributeSetDefinition setDefinition, String attributeName,
		long defaultValue) {
		int index = setDefinition.indexOf(attributeName);
		if (index < 0) {
			return defaultValue;
		}
		return this.getInt8At(object, setDefinition, setDefinition.get(index), index, defaultValue);
	}

	/**
	 * Get a float4 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeDefinition Attribute to get value for.
	 * @param index Index of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public float getFloat4At(SpatialInformationObject object,
		AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition,
		int index,
		float defaultValue) {
		// Type code 6 is paired with the Float cast.
		Float value = (Float)resolveValue(object, setDefinition, attributeDefinition, index,
			6,
			Float.valueOf(defaultValue));
		return value.floatValue();
	}

	/**
	 * Get a float4 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeName Name of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public float getFloat4(SpatialInformationObject object,
		AttributeSetDefinition setDefinition, String attributeName,
		float defaultValue) {
		int index = setDefinition.indexOf(attributeName);
		if (index < 0) {
			return defaultValue;
		}
		return this.getFloat4At(object, setDefinition, setDefinition.get(index), index, defaultValue);
	}

	/**
	 * Get a float8 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeDefinition Attribute to get value for.
	 * @param index Index of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public double getFloat8At(SpatialInformationObject object,
		AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition,
		int index,
		double defaultValue) {
		// Type code 7 is paired with the Double cast.
		Double value = (Double)resolveValue(object, setDefinition, attributeDefinition, index,
			7,
			Double.valueOf(defaultValue));
		return value.doubleValue();
	}

	/**
	 * Get a float8 attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeName Name of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public double getFloat8(SpatialInformationObject object,
		AttributeSetDefinition setDefinition, String attributeName,
		double defaultValue) {
		int index = setDefinition.indexOf(attributeName);
		if (index < 0) {
			return defaultValue;
		}
		return this.getFloat8At(object, setDefinition, setDefinition.get(index), index, defaultValue);
	}

	/**
	 * Get a String attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeDefinition Attribute to get value for.
	 * @param index Index of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public String getStringAt(SpatialInformationObject object,
		AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition,
		int index,
		String defaultValue) {
		// Type code 8 is paired with the String cast. The result is null when both the value and
		// defaultValue are null.
		String value = (String)resolveValue(object, setDefinition, attributeDefinition, index,
			8,
			defaultValue);
		return value;
	}

	/**
	 * Get a String attribute value.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeName Name of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public String getString(SpatialInformationObject object,
		AttributeSetDefinition setDefinition, String attributeName,
		String defaultValue) {
		int index = setDefinition.indexOf(attributeName);
		if (index < 0) {
			return defaultValue;
		}
		return this.getStringAt(object, setDefinition, setDefinition.get(index), index, defaultValue);
	}

	/**
	 * Get an attribute value by index or definition.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeDefinition Attribute to get value for.
	 * @param index Index of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public Object getObjectAt(SpatialInformationObject object,
		AttributeSetDefinition setDefinition,
		AttributeDefinition attributeDefinition,
		int index,
		Object defaultValue) {
		// Type code 0 requests no conversion. The value comes back as stored or evaluated, or as
		// defaultValue.
		Object value = this.resolveValue(object, setDefinition, attributeDefinition, index, 0, defaultValue);
		return value;
	}

	/**
	 * Get an attribute value by name.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set.
	 * @param attributeName Name of attribute to get.
	 * @param defaultValue Default value.
	 * @return Attribute value.
	 */
	public Object getObject(SpatialInformationObject object,
		AttributeSetDefinition setDefinition, String attributeName,
		Object defaultValue) {
		int index = setDefinition.indexOf(attributeName);
		if (index < 0) {
			return defaultValue;
		}
		return this.getObjectAt(object, setDefinition, setDefinition.get(index), index, defaultValue);
	}

	public Object[] getObjects(SpatialInformationObject object,
		AttributeSetDefinition setDefinition) {
		// The result is sized by setDefinition.size(), not by the stored array. Positions at or
		// past the stored values are resolved through the computed-attribute path of resolveValue.
		// Missing values come back as null.
		Object[] values = new Object[setDefinition.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = this.getObjectAt(object, setDefinition, setDefinition.get(i), i, null);
		}
		return values;
	}

	/**
	 * Set the value of an attribute.
	 * @param setDefinition Attribute set definition.
	 * @param index Index of attribute to set.
	 * @param value Value to set.
	 */
	public void setObject(AttributeSetDefinition setDefinition,
		int index, Object value) {
		AttributeDefinition attributeDefinition = setDefinition.get(index);
		// The type check runs before the write. index must lie inside the stored array even when
		// the value is valid.
		if (!attributeDefinition.isTypeCompatible(value)) {
			throw new IllegalArgumentException("AttributeSet : Value '" + value + "' (class:" + Strings.getClassName(value)
				+ ") is not type compatible with " + attributeDefinition);
		}
		this.attributeValues[index] = value;
	}

	/**
	 * Get the raw value of an attribute.
	 * @param index Index of attribute.
	 * @return Attribute raw value.
	 */
	public Object getRawObject(int index) {
		// There is no type check. The value returned may be a cached expression result rather than
		// what was originally stored.
		return this.attributeValues[index];
	}

	/**
	 * Set the value of an attribute.
	 * <b>Warning</b> This members does not check the value type.
	 * @param index Index of attribute.
	 * @param value Value of attribute.
	 */
	public void setRawObject(int index, Object value) {
		this.attributeValues[index] = value;
	}

	public Object[] getRawObjects() {
		// This returns the live array, so writes to it change this set.
		return this.attributeValues;
	}

	/**
	 * Evaluate the value of the attributes then discard the result.
	 * @param object Object containing attributes.
	 * @param setDefinition Attribute set definition.
	 */
	public void validate(SpatialInformationObject object,
		AttributeSetDefinition setDefinition) {
		// Evaluating an expression attribute with a non-null object also caches the result into
		// the array, so this refreshes computed values in place. The loop runs over the stored
		// values, so setDefinition must have at least that many attributes. Errors are logged per
		// attribute and the loop continues.
		for (int i = 0; i < this.attributeValues.length; i++) {
			try {
				Expression parsedExpr = setDefinition.get(i).getParsedExpression();
				if (parsedExpr != null) {
					this.getObjectAt(object, setDefinition, setDefinition.get(i), i, null);
				}
			}
			catch (Exception e) {
				Message.printError("AttributeSet", e, "Error while validating attribute");
			}
		}
	}

	public boolean same(AttributeSet other) {
		// other must not be null. Both IDs, the length and every value must match, with values
		// compared by AttributeValue.sameValue.
		if (other.setDefinitionId != this.setDefinitionId) {
			return false;
		}
		if (other.setId != this.setId) {
			return false;
		}
		if (other.attributeValues.length != this.attributeValues.length) {
			return false;
		}
		for (int i = 0; i < this.attributeValues.length; i++) {
			if (!AttributeValue.sameValue(this.attributeValues[i], other.attributeValues[i])) {
				return false;
			}
		}
		return true;
	}

	public static boolean sameLists(AttributeSet[] set1, AttributeSet[] set2) {
		// Two null lists are equal. Otherwise order matters and every element must be non-null.
		if (set1 == null) {
			if (set2 == null) {
				return true;
			}
			return false;
		}
		if (set2 == null) {
			return false;
		}
		if (set1.length != set2.length) {
			return false;
		}
		for (int i = 0; i < set1.length; i++) {
			AttributeSet attributeSet1 = set1[i];
			AttributeSet attributeSet2 = set2[i];
			if (!attributeSet1.same(attributeSet2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Populate the attributeSet using the values of attributeSetRef, matched by name and/or index.
	 * @param setDefinition Definition of the set to populate.
	 * @param attributeSet Set to populate.
	 * @param object Object containing the reference attributes.
	 * @param setDefinition2 Definition of the reference set.
	 * @param attributeSetRef Reference attribute set.
	 * @param bySourceAttributeName Assign the value of the reference attribute which has the same name.
	 * @param byIndex Assign the value of the reference attribute which has the same index, if none matched by name.
	 */
	public static void convert(AttributeSetDefinition setDefinition, AttributeSet attributeSet, SpatialInformationObject object,
		AttributeSetDefinition setDefinition2, AttributeSet attributeSetRef, boolean bySourceAttributeName,
		boolean byIndex) {
		for (int i = 0; i < setDefinition.size(); i++) {
			AttributeDefinition attributeDefinition = setDefinition.get(i);
			String exp = attributeDefinition.getExpression();
			//ignore expressions and system attributes
			if (exp == null && !SystemAttributes.isSystemAttributeDefinition(attributeDefinition)) {
				AttributeDefinition attributeDefinitionRef = null;
				int index = -1;
				if (bySourceAttributeName) {
					// The name is tried first, then the user name. The index comes from the same
					// lookup as the definition, so both refer to the same reference attribute.
					attributeDefinitionRef = setDefinition2.find(attributeDefinition.getName());
					index = setDefinition2.indexOf(attributeDefinition.getName());
					if (attributeDefinitionRef == null) {
						attributeDefinitionRef = setDefinition2.find(attributeDefinition.getUserName());
						index = setDefinition2.indexOf(attributeDefinition.getUserName());
					}
				}
				// Position matching applies only when no name matched and the reference set has an
				// attribute at this position.
				if (byIndex && attributeDefinitionRef == null && i < setDefinition2.size()) {
					attributeDefinitionRef = setDefinition2.get(i);
					index = i;
				}
				if (attributeDefinitionRef != null) {
					Object refValue = attributeSetRef.getObjectAt(object, setDefinition2, attributeDefinitionRef, index, null);
					// A null reference value, or a conversion giving null, leaves the target's
					// current value untouched.
					if (refValue != null) {
						Object val = AttributeValue.convert(refValue, attributeDefinition.getType(), null);
						if (val != null) {
							AttributeValueList allowedValues = attributeDefinition.getAllowedValues();
							if (allowedValues != null && allowedValues.size() > 0) {
								// A value outside a non-empty allowed list is replaced by the
								// first allowed value. For example, a source "X" against allowed
								// {"A","B"} stores "A".
								if (!allowedValues.contains(val)) {
									//fall back to the first allowed value
									val = allowedValues.get(0);
								}
							}
							// setObject throws if the converted value is still not type compatible
							// with the target attribute.
							attributeSet.setObject(setDefinition, i, val);
						}
					}
				}
			}
		}
	}

	/**
	 * Create a new AttributeSet from the referenceSet by taking the value of attributes which have the same name or
	 * index.
	 * @param setDefinition Definition of the new set.
	 * @param attributeObject Object containing the reference attributes.
	 * @param refDefinition Definition of the reference set.
	 * @param refAttributeSet Reference attribute set.
	 * @param bySourceName Assign the source values from reference values if the name of the attributes are equals
	 * @param byIndex Assign the source values from reference values if the index of the attributes are equals
	 * @return New attribute set.
	 */
	public static AttributeSet convertToNew(AttributeSetDefinition setDefinition, SpatialInformationObject attributeObject,
		AttributeSetDefinition refDefinition, AttributeSet refAttributeSet, boolean bySourceName,
		boolean byIndex) {
		// The new set takes its set ID from the reference set and starts from default values.
		// Attributes that match nothing keep their defaults.
		AttributeSet as = AttributeSet.createDefault(setDefinition, refAttributeSet.getSetId());
		convert(setDefinition, as, attributeObject, refDefinition, refAttributeSet, bySourceName, byIndex);
		return as;
	}

	/**
	 * Copy all attribute values from source object to the target one.
	 * @param targetSetDefinition Model definition of the target object.
	 * @param targetAttributeObject Target object.
	 * @param targetFieldDefinition Data set used to read the source attribute sets.
	 * @param sourceSetDefinition Model definition of the source object.
	 * @param sourceAttributeObject Source object.
	 * @param overwrite If true, the target sets are replaced, else they are added.
	 * @throws Exception If the attribute sets cannot be read or written.
	 */
	public static void copyAllAttributes(ModelDefinition targetSetDefinition, SpatialInformationObject targetAttributeObject, DataSet targetFieldDefinition,
		ModelDefinition sourceSetDefinition, SpatialInformationObject sourceAttributeObject, boolean overwrite
	) throws Exception {
		for (int i = 0; i < targetSetDefinition.getAttributeSetCount(); i++) {
			AttributeSetDefinition targetAttsetDefinition = targetSetDefinition.getAttributeSet(i);
			// Joined attribute sets are skipped. The source set is matched by name, then by user
			// name. A target set without a source is left as is.
			if (!JoinDefinition.isJoined(targetSetDefinition, targetAttsetDefinition.getName())) {
				AttributeSetDefinition sourceAttsetDefinition = sourceSetDefinition.findAttributeSet(targetAttsetDefinition.getName());
				if (sourceAttsetDefinition == null) {
					sourceAttsetDefinition = sourceSetDefinition.findAttributeSet(targetAttsetDefinition.getUserName());
				}
				if (sourceAttsetDefinition != null) {
					AttributeSet[] sourceAttsetList = sourceAttributeObject.getAttributeSets(targetFieldDefinition,
						sourceSetDefinition, sourceAttsetDefinition);
					for (int j = 0; j < sourceAttsetList.length; j++) {
						AttributeSet sourceAttset = sourceAttsetList[j];
						// One target set is built per source set and shares its set ID. The
						// existing target set with that ID can then be found and, with overwrite,
						// replaced.
						AttributeSet targetAttset = AttributeSet.createDefault(targetAttsetDefinition, sourceAttset.getSetId());
						//read the existing values for expressions
						AttributeSet existingAttSetTarget = targetAttributeObject.findAttributeSet(sourceAttset.getSetId());
						if (existingAttSetTarget != null) {
							for (int k = 0; k < targetAttsetDefinition.size(); k++) {
								AttributeDefinition targetAttDef = targetAttsetDefinition.get(k);
								Object val = null;
								String attName;
								if (targetAttDef.getExpression() != null) {
									attName = targetAttDef.getName();
									val = existingAttSetTarget.getObject(targetAttributeObject, targetAttsetDefinition, attName, null);
									if (val != null) {
										Message.print("AttributeSet", "Set existing target value '" + val + "' from formula '" + attName + "'");
										targetAttset.setObject(targetAttsetDefinition, targetAttsetDefinition.indexOf(attName), val);
									}
								}
								else if (SystemAttributes.isSystemAttributeDefinition(targetAttDef)) {
									attName = targetAttDef.getName();
									val = existingAttSetTarget.getObject(targetAttributeObject, targetAttsetDefinition, attName, null);
									if (val != null) {
										Message.print("AttributeSet", "Set existing target value '" + val + "' from system attribute '" + attName + "'");
										targetAttset.setObject(targetAttsetDefinition, targetAttsetDefinition.indexOf(attName), val);
									}
								}
							}
						}
						// Matching is by name only here; index matching is off.
						convert(targetAttsetDefinition, targetAttset, sourceAttributeObject, sourceAttsetDefinition, sourceAttset, true, false);
						if (overwrite) {
							targetAttributeObject.replaceAttributeSet(targetAttset);
						}
						else {
							targetAttributeObject.addAttributeSet(targetAttset);
						}
					}
				}
			}
		}
	}

	/**
	 * Copy the attribute set.
	 * @return The new attribute set.
	 */
	public AttributeSet copy() {
		// The new set keeps the same IDs, and its values come from AttributeValue.copyValues.
		return new AttributeSet(setDefinitionId, setId,
			AttributeValue.copyValues(this.attributeValues));
	}

	/**
	 * Copy an array of attribute sets.
	 * @param list List of attribute sets.
	 * @return Copy of the list of attribute sets.
	 */
	public static AttributeSet[] copyList(AttributeSet[] list) {
		// A null list gives null. Elements must be non-null.
		if (list == null) {
			return null;
		}
		AttributeSet[] newList = new AttributeSet[list.length];
		for (int i = 0; i < list.length; i++) {
			newList[i] = list[i].copy();
		}
		return newList;
	}

	public long getByteSize() {
		// The estimate adds the object header, 16 bytes for the two long fields (2 × 8), one
		// reference for the array, the array itself, then each value's size.
		long size = MemoryUse.getObjectSize();
		size = Numbers.addLong(size, Numbers.intToLong(16));
		size = Numbers.addLong(size, MemoryUse.getPointerSize());
		size = Numbers.addLong(size, MemoryUse.getArraySize(this.attributeValues.length));
		for (int i = 0; i < this.attributeValues.length; i++) {
			size = Numbers.addLong(size, MemoryUse.getByteSize(this.attributeValues[i]));
		}
		return size;
	}

	@Override
	public String toString() {
		StringBuffer sbText = new StringBuffer();
		sbText.append("[AttributeSet:");
		sbText.append("definitionId=");
		sbText.append(this.setDefinitionId);
		sbText.append(",");
		sbText.append("size=");
		sbText.append(this.attributeValues.length);
		sbText.append(",");
		sbText.append("attributes=");
		for (int i = 0; i < this.attributeValues.length; i++) {
			if (i > 0) {
				sbText.append(",");
			}
			sbText.append(Strings.toString(attributeValues[i]));
		}
		sbText.append("]");
		return sbText.toString();
	}
}
