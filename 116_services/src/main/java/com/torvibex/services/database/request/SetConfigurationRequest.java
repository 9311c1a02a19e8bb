/*
 * Carries a login identifier plus the complete new lists of drivers and data sources. The service
 * rewrites both files from these lists, so anything left out is removed. As in the other request
 * classes, the three properties are matched by identity against static definitions, and readers
 * create the object through the initializer constructor.
 */
package com.torvibex.services.database.request;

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

import java.util.Arrays;
import java.util.List;

/**
 * Request of an administrator to replace the database drivers and data sources.
 */
public final class SetConfigurationRequest implements I_DataObject {
    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "l", "9", false);
    private static final DataPropertyDefinition driversDefinition = new DataPropertyDefinition("Drivers", "d", DataSourceDriver.class.getName(), true);
    private static final DataPropertyDefinition dataSourcesDefinition = new DataPropertyDefinition("DataSources", "s", DataSource.class.getName(), true);
    /**
     * The properties are listed in the order login identifier, drivers, data sources.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{loginIdentifierDefinition, driversDefinition, dataSourcesDefinition};

    private String loginIdentifier;
    private DataSourceDriver[] drivers;
    private DataSource[] dataSources;

    /**
     * Creates a request with the new drivers and data sources.
     */
    public SetConfigurationRequest(String loginIdentifier, List<DataSourceDriver> drivers, List<DataSource> dataSources) {
        this.loginIdentifier = loginIdentifier;
        // toArray with a zero-length typed array returns a correctly sized DataSourceDriver[]. An
        // empty list gives an empty array, which empties the drivers file, and a null list throws
        // NullPointerException.
        this.drivers = drivers.toArray(new DataSourceDriver[0]);
        // Same conversion as for the drivers.
        this.dataSources = dataSources.toArray(new DataSource[0]);
    }

    /**
     * Constructor for data object readers.
     */
    public SetConfigurationRequest(I_DataObjectInitializer initializer) throws Exception {
        // The initializer fills all three fields through setPropertyValue.
        initializer.setPropertyValues(this);
    }

    /**
     * Return the login identifier
     */
    public final String getLoginIdentifier() {
        return loginIdentifier;
    }

    /**
     * Return the drivers
     */
    public final DataSourceDriver[] getDrivers() {
        // The service writes this array to the drivers file and logs its length.
        return drivers;
    }

    /**
     * Return the data sources
     */
    public final DataSource[] getDataSources() {
        // The service writes this array to the data sources file and logs its length.
        return dataSources;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // Each of the three definitions is served by identity, and any other definition throws
        // PropertyNotFoundException.
        if (definition == loginIdentifierDefinition)
            setter.setString(loginIdentifier);
        else if (definition == driversDefinition)
            setter.setObjects(drivers);
        else if (definition == dataSourcesDefinition)
            setter.setObjects(dataSources);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == loginIdentifierDefinition)
            loginIdentifier = getter.getString();
        else if (definition == driversDefinition) {
            I_DataObject[] objects = getter.getObjects();
            // Arrays.copyOf converts the generic I_DataObject[] into a DataSourceDriver[]. A null
            // array stays null, and an element of another class throws ArrayStoreException.
            drivers = (objects == null) ? null : Arrays.copyOf(objects, objects.length, DataSourceDriver[].class);
        } else if (definition == dataSourcesDefinition) {
            I_DataObject[] objects = getter.getObjects();
            // Same conversion as for the drivers, with DataSource[].class as the target type.
            dataSources = (objects == null) ? null : Arrays.copyOf(objects, objects.length, DataSource[].class);
        } else
            throw new PropertyNotFoundException(definition);
    }
}
