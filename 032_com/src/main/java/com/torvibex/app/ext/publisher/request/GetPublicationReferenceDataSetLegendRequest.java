package com.torvibex.app.ext.publisher.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request to get the legends of publication reference data sets.
 */
public class GetPublicationReferenceDataSetLegendRequest implements I_DataObject {
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false); 
	/**
	 * Flagged true because several data set names travel together, written with setStrings and
	 * read with getStrings.
	 */
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName", "d", "9", true); 
	/**
	 * The login comes first and the data set names second. A property left out of this array is
	 * not exposed through getPropertyDefinitions.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = { loginIdentifierProperty, dataSetNameProperty };

	private String loginIdentifier;
	private String[] dataSetNames;

	/**
	 * Get the login identifier.
	 * @return Login identifier.
	 */
	public String getLoginIdentifier() {
		return loginIdentifier;
	}

	/**
	 * Get the names of the data sets to get the legend.
	 * @return Names of the data sets to get the legend.
	 */
	public String[] getDataSetNames() {
		// Returns the stored array itself, so changes made by the caller alter this request.
		return dataSetNames;
	}

	/**
	 * Constructor.
	 * @param loginIdentifier Login identifier.
	 * @param dataSetNames Names of the data sets to get the legend.
	 */
	public GetPublicationReferenceDataSetLegendRequest(String loginIdentifier, String[] dataSetNames) {
		this.loginIdentifier = loginIdentifier;
		// The names array is kept as given, not copied, and may be null or empty.
		this.dataSetNames = dataSetNames;
	}

	/**
	 * Data object initializer constructor.
	 * @param initializer Initializer.
	 * @throws Exception Exception.
	 */
	public GetPublicationReferenceDataSetLegendRequest(I_DataObjectInitializer initializer) throws Exception {
		// Both fields stay null until the initializer delivers them, and a property that is never
		// delivered keeps its null.
		initializer.setPropertyValues(this);
	}
	
	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		if (propertyDefinition == loginIdentifierProperty) {
			valueSetter.setString(loginIdentifier);
		}
		else if (propertyDefinition == dataSetNameProperty) {
			// Matched by reference. The whole names array is handed over at once, and null is
			// passed on as it is.
			valueSetter.setStrings(dataSetNames);
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == loginIdentifierProperty) {
			loginIdentifier = valueGetter.getString();
		}
		else if (propertyDefinition == dataSetNameProperty) {
			// Replaces the whole names array rather than adding to it.
			dataSetNames = valueGetter.getStrings();
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
}
