package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.edl.util.DataObject;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.AttributeValueListProvider;

/**
 * One attribute of a theme as the theme wizards and the inventory server exchange it: name, user
 * name, type description, allowed values and what to do with it ("add", "update" or "remove").
 */
public class ThemaAttribuut {
	/* Positions inside the data object sent to the server. */
	private static final int IDX_NAME = 0;
	private static final int IDX_USERNAME = 1;
	private static final int IDX_TYPE = 2;
	private static final int IDX_NULLABLE = 3;
	private static final int IDX_EXPRESSION = 4;
	private static final int IDX_VALUES = 5;
	private static final int IDX_ACTION = 6;
	private static final int SIZE = 7;

	private String name;
	private String username;
	private String type;
	private boolean nullable;
	private String expression;
	private AttributeValueList attributeValueList;
	/* Set at run time on the client only; never sent to the server. */
	private transient AttributeValueListProvider allowedValuesProvider;
	private String typeAttribuut;

	/**
	 * Creates an attribute.
	 * @param name				attribute (column) name
	 * @param username			name shown to the user
	 * @param type				type description (RequiredAttributes.ATTRIBUTE_TYPES_*)
	 * @param nullable			whether the attribute may be empty
	 * @param expression		expression giving the value, or null
	 * @param valueList			allowed values, or null
	 * @param provider			provider of allowed values, or null
	 * @param typeAttribuut		"add", "update" or "remove"
	 */
	public ThemaAttribuut(String name, String username, String type, boolean nullable, String expression,
			AttributeValueList valueList, AttributeValueListProvider provider, String typeAttribuut) {
		this.name = name;
		this.username = username;
		this.type = type;
		this.nullable = nullable;
		this.expression = expression;
		this.attributeValueList = valueList;
		this.allowedValuesProvider = provider;
		this.typeAttribuut = typeAttribuut;
	}

	/**
	 * Reads an attribute back from the data object made by {@link #getDataObject()}.
	 * @param input the data object
	 */
	public ThemaAttribuut(DataObject input) {
		this(input.getString(IDX_NAME), input.getString(IDX_USERNAME), input.getString(IDX_TYPE),
				input.isNull(IDX_NULLABLE) || input.getBoolean(IDX_NULLABLE), input.getString(IDX_EXPRESSION),
				(AttributeValueList) input.getIDataObject(IDX_VALUES), null, input.getString(IDX_ACTION));
	}

	/**
	 * Writes the attribute to a data object, to be sent to the inventory server.
	 * @return the data object
	 */
	public DataObject getDataObject() {
		DataObject out = new DataObject(SIZE);
		out.setString(IDX_NAME, name);
		out.setString(IDX_USERNAME, username);
		out.setString(IDX_TYPE, type);
		out.setBoolean(IDX_NULLABLE, nullable);
		out.setString(IDX_EXPRESSION, expression);
		out.setIDataObject(IDX_VALUES, attributeValueList);
		out.setString(IDX_ACTION, typeAttribuut);
		return out;
	}

	/** @return the attribute (column) name */
	public String getName() { return name; }

	/** @param name the attribute (column) name */
	public void setName(String name) { this.name = name; }

	/** @return the name shown to the user */
	public String getUsername() { return username; }

	/** @param username the name shown to the user */
	public void setUsername(String username) { this.username = username; }

	/** @return the type description */
	public String getType() { return type; }

	/** @param type the type description */
	public void setType(String type) { this.type = type; }

	/** @return whether the attribute may be empty */
	public boolean isNullable() { return nullable; }

	/** @return the expression giving the value, or null */
	public String getExpression() { return expression; }

	/** @param expression the expression giving the value */
	public void setExpression(String expression) { this.expression = expression; }

	/** @return the allowed values, or null */
	public AttributeValueList getAttributeValueList() { return attributeValueList; }

	/** @param valueList the allowed values */
	public void setAttributeValueList(AttributeValueList valueList) { this.attributeValueList = valueList; }

	/** @return the provider of allowed values, or null */
	public AttributeValueListProvider getAllowedValuesProvider() { return allowedValuesProvider; }

	/** @return what to do with the attribute: "add", "update" or "remove" */
	public String getTypeAttribuut() { return typeAttribuut; }

	/** @param typeAttribuut "add", "update" or "remove" */
	public void setTypeAttribuut(String typeAttribuut) { this.typeAttribuut = typeAttribuut; }

	@Override
	public String toString() {
		return (username != null && username.length() > 0) ? username : name;
	}
}
