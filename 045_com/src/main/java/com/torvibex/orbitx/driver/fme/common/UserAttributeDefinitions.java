package com.torvibex.orbitx.driver.fme.common;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Collects one definition per user attribute name, in the order names are first seen. That order
 * is the column order of the attribute set built by getAttributeSetDefinition.
 */
final class UserAttributeDefinitions
{

	// Fields -------------------------------------------------------------------------------------

	private FMEFormat format;

	private ArrayList<AttributeDefinition> definitions;

	// Constructor --------------------------------------------------------------------------------

	/**
	* Create a helper to create and store user attributes definitions
	*
	* @param format The FME format
	*/
	UserAttributeDefinitions(FMEFormat format)
	{
		this.format = format;
		this.definitions = new ArrayList<AttributeDefinition>();
	}

	// Package methods ----------------------------------------------------------------------------

	/**
	* Is this FME attribute a user attribute ?
	* <br>
	* User attributes are non empty FME attributes that do not start by "fme", by "*"
	* or by one of the format attribute prefixes.
	*/
	final boolean isUserAttribute(String attname)
	{
		// Empty names are not user attributes
		if (attname.length() == 0)
			return false;

		// Do not fetch FME attributes (start by "fme")
		if (attname.startsWith("fme"))
			return false;

		// Do not fetch internal attributes (start by "*")
		if (attname.startsWith("*"))
			return false;

		// Do not fetch format specific attributes
		String prefixes[] = format.getFormatAttributePrefixes();
		// A name is rejected as soon as it starts with any of the format's prefixes.
		for (int i = 0; i < prefixes.length; i++)
			if (attname.startsWith(prefixes[i]))
				return false;

		return true;
	}

	/**
	* Get an attribute definition by its name.
	* <br>
	* If the attribute is not found, a new one with the correct type is created and
	* added to the definition list.
	*/
	final AttributeDefinition getOrCreateDefinition(String name, String type)
	{
		// If there is an existing definition, use the existing attribute
		int n = definitions.size();
		// The first definition with this name wins. A later call with a different type gets the
		// stored definition, and that type is ignored.
		for (int i = 0; i < n; i++)
		{
			AttributeDefinition def = definitions.get(i);
			if (def.getName().equals(name))
				return def;
		}

		// Create a new attribute with the correct type
		// (1 boolean, 3 short, 4 integer, 6 float, 7 double, 8 string)
		int t = 0;

		// Type names are lowercased so matching ignores case. A null type, meaning no type
		// attribute was found, is stored as a string.
		if (type != null)
			type = type.toLowerCase();

		// Tests use startsWith, so suffixes are accepted: "int32(10)" and "char(20)" both match.
		// Every name appears with and without the "fme_" prefix.
		if (type == null) {
			t = 8;
		} else if (type.startsWith("char")) {
			t = 8;
		} else if (type.startsWith("fme_char")) {
			t = 8;
		} else if (type.startsWith("date")) {
			t = 8;
		} else if (type.startsWith("fme_date")) {
			t = 8;
		} else if (type.startsWith("decimal")) {
			t = 7;
		} else if (type.startsWith("fme_decimal")) {
			t = 7;
		} else if (type.startsWith("real32")) {
			t = 6;
		} else if (type.startsWith("fme_real32")) {
			t = 6;
		} else if (type.startsWith("real64")) {
			t = 7;
		} else if (type.startsWith("fme_real64")) {
			t = 7;
		} else if (type.startsWith("number")) {
			t = 7;
		} else if (type.startsWith("fme_number")) {
			t = 7;
		} else if (type.startsWith("int16")) {
			t = 3;
		} else if (type.startsWith("fme_int16")) {
			t = 3;
		} else if (type.startsWith("int32")) {
			t = 4;
		} else if (type.startsWith("fme_int32")) {
			t = 4;
		} else if (type.startsWith("boolean")) {
			t = 1;
		} else if (type.startsWith("fme_boolean")) {
			t = 1;
		} else {
			// Unknown types are reported and kept as strings, so the value is still read as text.
			// The error is printed only once per name, because later calls find the stored
			// definition.
			Message.printError("UserAttributeDefinitions",
				"Unknown FME user attribute type '" + type + "'");
			t = 8;
		}

		// Add the new attribute definition
		AttributeDefinition adef = new AttributeDefinition(name, null, t, null);
		definitions.add(adef);
		return adef;
	}

	// Public methods -----------------------------------------------------------------------------

	/**
	* Get the attributeset definition of all the user attributes.
	* <br>
	* This may return null if there is no user attribute to export.
	*/
	public final AttributeSetDefinition getAttributeSetDefinition()
	{
		// Returns null rather than an empty set when no user attribute was seen, so callers must
		// check for null.
		AttributeDefinition[] adefs = definitions.toArray(new AttributeDefinition[0]);
		if (adefs.length == 0)
			return null;

		AttributeSetDefinition asetdef = new AttributeSetDefinition(
			AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

		for (int i = 0; i < adefs.length; i++)
		{
			asetdef.add(adefs[i]);
		}
		return asetdef;
	}

}
