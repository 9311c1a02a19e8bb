/*
 * Carries the legends of publication reference data sets as the one multi-valued property
 * "PublicationDataSetLegend". A reply is built either directly around an array or empty by the
 * initializer constructor. The array goes out whole through setObjects and is read back through
 * getObjects with a direct array cast.
 */
package com.torvibex.app.ext.publisher.request;

import com.torvibex.app.ext.publisher.model.PublicationModelLegend;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a request to get the legends of publication reference data sets.
 */
public class GetPublicationReferenceDataSetLegendReply implements I_DataObject {
	/**
	 * Its last argument is true, matching the array accessors setObjects and getObjects used
	 * below.
	 */
	private static final DataPropertyDefinition legendProperty = new DataPropertyDefinition("PublicationDataSetLegend", "r", PublicationModelLegend.class.getName(), true); 
	private static final DataPropertyDefinition[] propertyDefinitions = { legendProperty };

	/**
	 * No getter exists; the array is only reached through getPropertyValue, and it may be null.
	 */
	private PublicationModelLegend[] legends;

	/**
	 * Constructor.
	 * @param legends Data set legends.
	 */
	public GetPublicationReferenceDataSetLegendReply(PublicationModelLegend[] legends) {
		// Stores the caller's array, not a copy, so later changes to it are visible through the
		// reply.
		this.legends = legends;
	}

	/**
	 * Data object initializer constructor.
	 * @param initializer Initializer.
	 * @throws Exception Exception.
	 */
	public GetPublicationReferenceDataSetLegendReply(I_DataObjectInitializer initializer) throws Exception {
		// The legends array stays null unless the initializer sets legendProperty.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		if (propertyDefinition == legendProperty) {
			// The whole array goes out at once; a null array is passed on as null.
			valueSetter.setObjects(legends);
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == legendProperty) {
			// Unlike the other list replies, this casts the returned array directly, so the getter
			// must return an array whose runtime type is PublicationModelLegend[]; an Object[]
			// holding legends would throw ClassCastException.
			legends = (PublicationModelLegend[])valueGetter.getObjects();
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
}
