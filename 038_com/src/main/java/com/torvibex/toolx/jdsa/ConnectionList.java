/*
 * Holds the driver and data source lists that JDSAConfiguration writes to and reads from the
 * connections XML file. When saving, JDSAConfiguration fills an empty instance through setDrivers
 * and setDataSources, and DataKeyWriter then reads both properties through getPropertyValue. When
 * loading, DataKeyReader builds an instance through the initializer constructor, which fills the
 * lists through setPropertyValue; the caller then copies getDataSources and getDrivers. Each
 * property is matched by reference to one of the two static definitions.
 */
package com.torvibex.toolx.jdsa;

import com.torvibex.tool.Types;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can be used to load/save the list of connections and drivers.
 */
public class ConnectionList implements I_DataObject {

	private List<DataSource> dataSources;
	private List<DataSourceDriver> drivers;
	
	/**
	 * getPropertyValue and setPropertyValue compare definitions with ==, so a caller must pass
	 * these exact instances; an equal but separate definition throws PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition SOURCE_PROPERTY = new DataPropertyDefinition("Source", "na", DataSource.class.getCanonicalName(),true);
	private static final DataPropertyDefinition DRIVER_PROPERTY = new DataPropertyDefinition("Driver", "de", DataSourceDriver.class.getCanonicalName(),true);
	
	private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS = new DataPropertyDefinition[] { SOURCE_PROPERTY, DRIVER_PROPERTY };
	
	/**
	 * Construct an empty ConnectionList object 
	 */
	public ConnectionList(){
		dataSources = new ArrayList<DataSource>();
		drivers = new ArrayList<DataSourceDriver>();
	}

	/**
	 * Construct a ConnectionList whose properties are set by the given initializer.
	 */
	public ConnectionList(I_DataObjectInitializer dataObjectInitializer) throws Exception {
		// This constructor never creates the lists, so each one stays null until the initializer
		// calls setPropertyValue for its property.
		dataObjectInitializer.setPropertyValues(this);
	}

	/* (non-Javadoc)
	 * @see com.torvibex.tool.dataobject.I_DataObject#getPropertyDefinitions()
	 */
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, PROPERTY_DEFINITIONS, null, null);
	}

	/* (non-Javadoc)
	 * @see com.torvibex.tool.dataobject.I_DataObject#getPropertyValue(com.torvibex.tool.dataobject.DataPropertyDefinition, com.torvibex.tool.dataobject.I_PropertyValueSetter)
	 */
	public void getPropertyValue(DataPropertyDefinition definition,
			I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {

		if (definition==SOURCE_PROPERTY){
			// toArray hands the setter a snapshot array, not the live list.
			valueSetter.setObjects(dataSources.toArray());
		}else if (definition==DRIVER_PROPERTY){
			valueSetter.setObjects(drivers.toArray());
		}else{
			throw new PropertyNotFoundException(definition);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.torvibex.tool.dataobject.I_DataObject#setPropertyValue(com.torvibex.tool.dataobject.DataPropertyDefinition, com.torvibex.tool.dataobject.I_PropertyValueGetter)
	 */
	public void setPropertyValue(DataPropertyDefinition definition,
			I_PropertyValueGetter valueGetter)
			throws PropertyNotFoundException, InvalidPropertyValueException {
		
		if (definition==SOURCE_PROPERTY){
			// This replaces the list outright, unlike setDataSources, which appends to it.
			dataSources = Types.getTypedList(valueGetter.getObjects(), new DataSource[0]);
		}else if (definition==DRIVER_PROPERTY){
			drivers = Types.getTypedList(valueGetter.getObjects(), new DataSourceDriver[0]);
		}else{
			throw new PropertyNotFoundException(definition);
		}

		
	}

	/**
	 * Get the data sources.
	 */
	public List<DataSource> getDataSources() {
		return dataSources;
	}

	public List<DataSourceDriver> getDrivers() {
		return drivers;
	}

	/**
	 * Add the given drivers to this list.
	 * @param value
	 */
	public void setDrivers(List<DataSourceDriver> value) {
		// The drivers are appended to the existing list rather than replacing it, so two calls
		// with 2 drivers each leave 4. JDSAConfiguration.save calls this on a fresh instance, so
		// the result there matches its own list.
		for (int i=0;i<value.size(); i++){
			drivers.add(value.get(i));
		}
	}

	/**
	 * Add the given data sources to this list.
	 * @param value
	 */
	public void setDataSources(List<DataSource> value) {
		for (int i=0;i<value.size(); i++){
			dataSources.add(value.get(i));
		}
	}
	
	
}
