package com.torvibex.orbit.core.model.definition;

import com.torvibex.orbit.core.functions.Expression;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

/**
 * Describes one attribute of an attribute set: its name, type (see {@link AttributeTypes}),
 * content type, user name, an optional expression computing its value, and optional allowed
 * values.
 */
public final class AttributeDefinition implements I_DataObject {
    private static final DataPropertyDefinition nameProperty = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition descriptionProperty = new DataPropertyDefinition("Description", "d", "9", false);
    private static final DataPropertyDefinition typeProperty = new DataPropertyDefinition("Type", "t", "4", false);
    private static final DataPropertyDefinition contentTypeProperty = new DataPropertyDefinition("ContentType", "c", "9", false);
    private static final DataPropertyDefinition userNameProperty = new DataPropertyDefinition("UserName", "u", "9", false);
    private static final DataPropertyDefinition expressionProperty = new DataPropertyDefinition("Expression", "e", "9", false);
    private static final DataPropertyDefinition allowedValuesProperty = new DataPropertyDefinition("AllowedValues", "av",
            AttributeValueList.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {nameProperty, descriptionProperty, typeProperty,
        contentTypeProperty, userNameProperty, expressionProperty, allowedValuesProperty};

    private String name;
    private String description;
    private int type;
    private String contentType;
    private String userName;
    private String expression;
    private AttributeValueList allowedValues;
    /* Run-time only, not stored. */
    private AttributeValueListProvider allowedValuesProvider;
    /* Run-time only: the smallest and largest value in the data, when the source knows them. */
    private Object minValue;
    private Object maxValue;
    /* Cache of the parsed expression. */
    private Expression parsedExpression;

    /**
     * @param name the attribute name
     * @param description the description, may be null
     * @param type the type code, 1 to 8
     * @param contentType the content type, may be null
     */
    public AttributeDefinition(String name, String description, int type, String contentType) {
        if (name == null)
            throw new IllegalArgumentException("AttributeDefinition : Name cannot be null");
        if (!AttributeTypes.isValidType(type))
            throw new IllegalArgumentException("AttributeDefinition : Invalid type " + type + " for attribute '" + name + "'");
        this.name = name;
        this.description = description;
        this.type = type;
        this.contentType = contentType;
    }

    /** Creates a definition filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new AttributeDefinition("Attribute", null, 8, null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == nameProperty)
            setter.setString(name);
        else if (definition == descriptionProperty)
            setter.setString(description);
        else if (definition == typeProperty)
            setter.setInt(type);
        else if (definition == contentTypeProperty)
            setter.setString(contentType);
        else if (definition == userNameProperty)
            setter.setString(userName);
        else if (definition == expressionProperty)
            setter.setString(expression);
        else if (definition == allowedValuesProperty)
            setter.setObject(allowedValues);
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameProperty)
            name = getter.getString();
        else if (definition == descriptionProperty)
            description = getter.getString();
        else if (definition == typeProperty)
            type = getter.getInt();
        else if (definition == contentTypeProperty)
            contentType = getter.getString();
        else if (definition == userNameProperty)
            userName = getter.getString();
        else if (definition == expressionProperty)
            setExpression(getter.getString());
        else if (definition == allowedValuesProperty)
            allowedValues = (AttributeValueList)getter.getObject();
        else
            throw new PropertyNotFoundException(definition);
    }

    /** @return the attribute name */
    public String getName() {
        return name;
    }

    /** @return the user name, the name when none was set */
    public String getUserName() {
        return userName == null ? name : userName;
    }

    /**
     * @param userName the user name
     * @return this definition
     */
    public AttributeDefinition setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    /** @return true when the name or the user name matches, ignoring case */
    public boolean hasName(String name) {
        return Strings.equalsIgnoreCase(this.name, name) || (userName != null && Strings.equalsIgnoreCase(userName, name));
    }

    /** @return the description, or null */
    public String getDescription() {
        return description;
    }

    /** @return the type code */
    public int getType() {
        return type;
    }

    /** @return the description of the type */
    public String getTypeDescription() {
        return AttributeTypes.getTypeDescription(type);
    }

    /** @return true for text attributes */
    public boolean isAlphaNumeric() {
        return type == 8;
    }

    /** @return true for the integer types 2 to 5 */
    public boolean isInteger() {
        return type >= 2 && type <= 5;
    }

    /** @return true for the floating point types 6 and 7 */
    public boolean isFloatingPoint() {
        return type == 6 || type == 7;
    }

    /** @return the content type, or null */
    public String getContentType() {
        return contentType;
    }

    /** @param contentType the content type, may be null */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** @return the expression computing the value, or null */
    public String getExpression() {
        return expression;
    }

    /** @param expression the expression, or null for a stored value */
    public void setExpression(String expression) {
        this.expression = expression;
        this.parsedExpression = null;
    }

    /** @return true when the value is computed by an expression */
    public boolean hasDynamicValues() {
        return expression != null;
    }

    /**
     * Parses the expression once its function is known.
     * @return the parsed expression, or null when there is none or it names an unknown function
     */
    public Expression getParsedExpression() {
        if (expression == null)
            return null;
        if (parsedExpression == null) {
            try {
                parsedExpression = Expression.parse(expression);
            } catch (IllegalArgumentException e) {
                Message.printError("AttributeDefinition", e, "Cannot parse expression of attribute '" + name + "'");
                return null;
            }
        }
        return parsedExpression;
    }

    /** @return the allowed values, or null */
    public AttributeValueList getAllowedValues() {
        return allowedValues;
    }

    /** @param allowedValues the allowed values, or null for any value */
    public void setAllowedValues(AttributeValueList allowedValues) {
        this.allowedValues = allowedValues;
    }

    /** @return the provider of allowed values, or null */
    public AttributeValueListProvider getAllowedValuesProvider() {
        return allowedValuesProvider;
    }

    /** @param provider the provider of allowed values, or null */
    public void setAllowedValuesProvider(AttributeValueListProvider provider) {
        this.allowedValuesProvider = provider;
    }

    /** @param minValue the smallest value in the data, or null when unknown */
    public void setMinValue(Object minValue) {
        this.minValue = minValue;
    }

    /** @param maxValue the largest value in the data, or null when unknown */
    public void setMaxValue(Object maxValue) {
        this.maxValue = maxValue;
    }

    /** @return the first allowed value, else the default of the type */
    public Object getDefaultValue() {
        if (allowedValues != null && allowedValues.size() > 0)
            return allowedValues.get(0);
        return AttributeTypes.getDefaultValue(type);
    }

    /** @return true when the value is null or of the Java class of the type */
    public boolean isTypeCompatible(Object value) {
        if (value == null)
            return true;
        switch (type) {
            case 1: return value instanceof Boolean;
            case 2: return value instanceof Byte;
            case 3: return value instanceof Short;
            case 4: return value instanceof Integer;
            case 5: return value instanceof Long;
            case 6: return value instanceof Float;
            case 7: return value instanceof Double;
            case 8: return value instanceof String;
            default: return false;
        }
    }

    /** @return true when the value is null, of the type, or converts to it */
    public boolean isCompatible(Object value) {
        if (isTypeCompatible(value))
            return true;
        return AttributeValue.convert(value, type, null) != null;
    }

    /** @return the value parsed from text, null for blank non-text */
    public Object valueFromString(String text) {
        return AttributeTypes.valueFromString(type, text);
    }

    /** @return the value as text, the empty text for null */
    public String valueToString(Object value) {
        if (value == null)
            return "";
        return (String)AttributeValue.convert(value, 8, "");
    }

    /** @return a copy; the allowed values are copied, the provider is shared */
    public AttributeDefinition copy() {
        AttributeDefinition copy = new AttributeDefinition(name, description, type, contentType);
        copy.userName = userName;
        copy.expression = expression;
        copy.allowedValues = allowedValues == null ? null : allowedValues.copy();
        copy.allowedValuesProvider = allowedValuesProvider;
        copy.minValue = minValue;
        copy.maxValue = maxValue;
        return copy;
    }

    @Override
    public String toString() {
        return "[AttributeDefinition:name='" + name + "',type=" + getTypeDescription() + ",username='" + userName
                + "',expression='" + expression + "']";
    }
}
