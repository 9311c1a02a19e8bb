/*
 * Carries a list of publication logos as the one multi-valued property "Logo", in answer to the
 * logo list request. A reply is built either directly around an array or empty by the initializer
 * constructor. The array goes out whole through setObjects and comes back through getObjects,
 * converted to a typed array before it is stored.
 */
package com.torvibex.app.ext.publisher.request;

import com.torvibex.app.ext.publisher.model.PublicationGeocodePlugin;
import com.torvibex.app.ext.publisher.model.PublicationLogo;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a request to get the list of defined publication logos.
 */
public final class GetPublicationLogosReply implements I_DataObject {
	/**
	 * Its last argument is true, as for the other array properties, matching setObjects and
	 * getObjects below.
	 */
	private static final DataPropertyDefinition logoProperty = new DataPropertyDefinition("Logo", "r", PublicationLogo.class.getName(), true); 
	private static final DataPropertyDefinition[] propertyDefinitions = { logoProperty };
	
	/**
	 * No getter exists; the array is only reached through getPropertyValue, and it may be null.
	 */
	private PublicationLogo[] logos;

	/**
	 * Constructor.
	 * @param logos List of publication logos.
	 */
	public GetPublicationLogosReply(PublicationLogo[] logos) {
		// Keeps the caller's array, not a copy, so changes made to it afterwards are seen by the
		// reply.
		this.logos = logos;
	}

	/**
	 * Data object initializer constructor.
	 * @param initializer Initializer.
	 * @throws Exception Exception.
	 */
	public GetPublicationLogosReply(I_DataObjectInitializer initializer) throws Exception {
		// The logos array stays null unless the initializer sets logoProperty.
		initializer.setPropertyValues(this);
	}
	
	@Override
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		// A new list on each call, wrapping the static array shared by all instances.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		if (propertyDefinition == logoProperty) {
			// The whole array is passed at once; a null array is passed on as null.
			valueSetter.setObjects(logos);
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	@Override
	public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == logoProperty) {
			// The empty PublicationLogo array gives Types.getTypedArray the element type, so the
			// result fits the typed field.
			logos = Types.getTypedArray(valueGetter.getObjects(), new PublicationLogo[0]);
		}
		else {
			// Only the static logoProperty instance is accepted; any other definition ends here.
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
}
