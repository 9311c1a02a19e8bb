package com.torvibex.orbitx.driver.fme.generic;

import COM.safe.fmeobjects.IFMEFeature;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbitx.driver.fme.common.FMECommonReader;
import com.torvibex.orbitx.driver.fme.common.FMEDisplayAttributes;
import com.torvibex.orbitx.driver.fme.common.FMEObjectTypes;
import com.torvibex.orbitx.driver.fme.common.FMESpatialObject;
import com.torvibex.tool.message.Message;

/**
* Generic FME reader, without format specific attributes.
*/
public final class FMEReader
	extends FMECommonReader
{

	// FMECommonReader functions ------------------------------------------------------------------

	/**
	* Create a set of attributes for this filter.
	* <br>
	* The generic reader has no format attributes.
	*/
	@Override
	protected final AttributeSetDefinition createFormatAttributes()
	{
		// Null means this reader adds no format attribute set.
		return null;
	}

	/**
	* This function determines the type of an object to import.
	* <br>
	* Returns the FMEObjectTypes type of the object, or 0 if the object is not supported.
	*/
	@Override
	protected final int checkType(IFMEFeature fmefeat, IFMEFeature fmetext, boolean verbose)
		throws Exception
	{
		// Compute the feature type
		int type = FMEObjectTypes.checkFMEType(fmetext);
		// A type of 0 marks the object as unsupported. In verbose mode the geometry kind and all
		// attributes are printed to show why it was rejected.
		if (type == FMEObjectTypes.NONE)
		{
			if (verbose)
			{
				Message.print(FMEReader.class.getSimpleName(), "Object has no FME type : " +
					"(geometry is " +
					FMESpatialObject.getGeometryDescription(fmetext.getGeometryType()) + ")");
				FMEObjectTypes.printAttributes(fmetext);
			}
			return 0;
		}

		// There is special cases for labels (type 4). If there is no label, the type is unknown
		if (type == FMEObjectTypes.TEXT &&
			fmetext.getStringAttribute("fme_text_string").length() == 0)
			return 0;

		return type;
	}

	/**
	* Add format specific attributes to the read object
	*/
	@Override
	protected final void addFormatAttributes(int type, SpatialInformationObject so,
		IFMEFeature fmefeat, IFMEFeature fmetext, boolean verbose)
		throws Exception
	{
	}

	/**
	* Add display attributes to the read object
	*/
	@Override
	protected final void addDisplayAttributes(int type, SpatialInformationObject so,
		IFMEFeature fmefeat, IFMEFeature fmetext, boolean verbose)
		throws Exception
	{
		// Only default display attributes are set, using the colour taken from the text feature
		// and a fixed 1.0 value.
		FMEDisplayAttributes.addDefaultAttributes(type, so, fmetext, true,
			FMEDisplayAttributes.getColor(fmetext), 1.0, null);
	}

}
