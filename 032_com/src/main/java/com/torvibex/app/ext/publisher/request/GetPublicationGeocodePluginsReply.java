/*
 * Carries a list of publication geocode plugins as the one multi-valued property "GeocodePlugin",
 * in answer to the geocode plugin list request. A reply is built either around an array or empty
 * by an initializer. The array goes out whole through setObjects and comes back through
 * getObjects, converted to a typed array before it is stored.
 */
package com.torvibex.app.ext.publisher.request;

import com.torvibex.app.ext.publisher.model.PublicationGeocodePlugin;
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
 * Definition of the reply to a request to get the list of defined publication geocode plugins.
 */
public final class GetPublicationGeocodePluginsReply implements I_DataObject {
	/**
	 * Its last argument is true, unlike the single-value definitions in the requests, matching the
	 * array accessors setObjects and getObjects used below.
	 */
	private static final DataPropertyDefinition geocodePluginProperty = new DataPropertyDefinition("GeocodePlugin", "r", PublicationGeocodePlugin.class.getName(), true); 
	private static final DataPropertyDefinition[] propertyDefinitions = { geocodePluginProperty };
	
	/**
	 * The class has no getter; the array is only read through getPropertyValue.
	 */
	private PublicationGeocodePlugin[] geocodePlugins;
	
	/**
	 * Constructor.
	 * @param geocodePlugins List of publication geocode plugins.
	 */
	public GetPublicationGeocodePluginsReply(PublicationGeocodePlugin[] geocodePlugins) {
		// Stores the caller's array itself, not a copy, so later changes to that array show in the
		// reply.
		this.geocodePlugins = geocodePlugins;
	}

	/**
	 * Data object initializer constructor.
	 * @param initializer Initializer.
	 * @throws Exception Exception.
	 */
	public GetPublicationGeocodePluginsReply(I_DataObjectInitializer initializer) throws Exception {
		// If the initializer never sets geocodePluginProperty, the array stays null.
		initializer.setPropertyValues(this);
	}
	
	@Override
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		// New list each call, over the static array shared by all replies.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		if (propertyDefinition == geocodePluginProperty) {
			// Hands over the whole array at once; a null array is passed on unchanged.
			valueSetter.setObjects(geocodePlugins);
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	@Override
	public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == geocodePluginProperty) {
			// The empty PublicationGeocodePlugin array tells Types.getTypedArray which element
			// type to produce, so the result can be stored in the typed field.
			geocodePlugins = Types.getTypedArray(valueGetter.getObjects(), new PublicationGeocodePlugin[0]);
		}
		else {
			// Any definition other than the static instance, even with the same name, ends here.
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
}
