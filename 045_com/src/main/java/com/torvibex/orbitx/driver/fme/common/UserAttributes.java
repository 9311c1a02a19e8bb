package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.IFMEFeature;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Holds the user attribute values of one feature. The names and values lists are parallel: the
 * value at index i belongs to the name at index i.
 */
final class UserAttributes
{

	// Fields -------------------------------------------------------------------------------------

	private ArrayList<String> names;

	private ArrayList<Object> values;

	// Constructor --------------------------------------------------------------------------------

	UserAttributes()
	{
		super();
		names = new ArrayList<String>();
		values = new ArrayList<Object>();
	}

	// Package methods ----------------------------------------------------------------------------

	/**
	* Convert this set of user attributes into an Orbit attribute set.
	*
	* @param def the attributeset definition to build
	*/
	final AttributeSet toAttributeSet(AttributeSetDefinition def)
	{
		// Values are placed in the order of the definition, not the order of this object. A name
		// this feature lacks gets null. indexOf finds the first matching name.
		Object[] values = new Object[def.size()];
		for (int i = 0; i < values.length; i++)
		{
			String name = def.get(i).getName();
			int index = names.indexOf(name);
			values[i] = (index < 0) ? null : this.values.get(index);
		}
		return new AttributeSet(def.getId(), 0L, values);
	}

	// Static fabric methods ----------------------------------------------------------------------

	/**
	* Create a set of user attributes from the given feature.
	*
	* @param fmefeat The FME geometry (NativeFrom part)
	* @param fmetext The FME feature (NativeText part)
	* @param uadefs The definitions of the user attributes
	*
	* @return The set of user attributes, or null if there is none
	*/
	static UserAttributes fromFeatures(IFMEFeature fmefeat, IFMEFeature fmetext,
		UserAttributeDefinitions uadefs) throws Exception
	{
		// Stays null until the first value is added, so a feature with no readable user attribute
		// gives null.
		UserAttributes uats = null;

		// Get FME attributes names
		ArrayList<String> attnames = new ArrayList<String>();
		// Names come from the geometry feature, and types come from the same-named attribute of
		// the text feature.
		fmefeat.getAllAttributeNames(attnames);

		// Fill the set of user attributes
		for (int i = 0; i < attnames.size(); i++)
		{
			try
			{
				// Is this a user attribute ?
				String atname = attnames.get(i);
				if (!uadefs.isUserAttribute(atname))
					continue;

				// Get the FME type of this attribute from the attribute of the same
				// name in the text feature, if it exists
				String atttype = null;
				if (fmetext.attributeExists(atname))
					atttype = fmetext.getStringAttribute(atname);

				// Create or get the user attribute definition
				// This also make sure that all user attributes that are properly stored
				// into the attribute definition collection, even if they have no value
				AttributeDefinition atdef = uadefs.getOrCreateDefinition(atname, atttype);
				Object value = null;

				// Create the appropriate data type
				switch (atdef.getType())
				{
					case 1 :
						value = new Boolean(fmefeat.getBooleanAttribute(atname));
						break;

					case 3 :
						value = new Short(fmefeat.getShortAttribute(atname));
						break;

					case 4 :
						value = new Integer(fmefeat.getIntAttribute(atname));
						break;

					case 6 :
						value = new Float(fmefeat.getFloatAttribute(atname));
						break;

					case 7 :
						value = new Double(fmefeat.getDoubleAttribute(atname));
						break;

					case 8 :
						value = fmefeat.getStringAttribute(atname);
						break;

					// Any other type leaves the value null, so the attribute is not added to this
					// feature.
					default :
						break;
				}

				// Add this value
				if (value != null)
				{
					if (uats == null)
						uats = new UserAttributes();
					uats.names.add(atname);
					uats.values.add(value);
				}
			}
			catch (Exception e)
			{
				Message.printError("UserAttributes", e, "Error while creating user attribute");
			}
		}

		return uats;
	}

}
