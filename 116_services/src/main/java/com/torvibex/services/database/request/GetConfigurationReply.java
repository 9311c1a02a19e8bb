/*
 * Carries the driver and data source arrays of the configuration as a data object with two
 * properties. One constructor takes the arrays directly, and the other hands the new object to an
 * initializer to fill. getPropertyValue and setPropertyValue match the definition they receive by
 * identity against the two static definitions, so only the instances listed by
 * getPropertyDefinitions are recognized.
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

/**
 * Reply to a {@link GetConfigurationRequest}: the database drivers and data sources.
 */
public final class GetConfigurationReply implements I_DataObject {
    /**
     * These definitions are static and shared, which the identity comparisons in getPropertyValue
     * and setPropertyValue depend on.
     */
    private static final DataPropertyDefinition driversDefinition = new DataPropertyDefinition("Drivers", "d", DataSourceDriver.class.getName(), true);
    private static final DataPropertyDefinition dataSourcesDefinition = new DataPropertyDefinition("DataSources", "s", DataSource.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{driversDefinition, dataSourcesDefinition};

    private DataSourceDriver[] drivers;
    private DataSource[] dataSources;

    /**
     * Creates a reply.
     */
    public GetConfigurationReply(DataSourceDriver[] drivers, DataSource[] dataSources) {
        // The arrays are stored as given, not copied.
        this.drivers = drivers;
        this.dataSources = dataSources;
    }

    /**
     * Constructor for data object readers.
     */
    public GetConfigurationReply(I_DataObjectInitializer initializer) throws Exception {
        // The initializer fills the fields through this object's property methods.
        initializer.setPropertyValues(this);
    }

    /**
     * Return the drivers
     */
    public final DataSourceDriver[] getDrivers() {
        return drivers;
    }

    /**
     * Return the data sources
     */
    public final DataSource[] getDataSources() {
        return dataSources;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list is made on each call, wrapping the same static definitions.
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // Any definition other than the two static ones throws PropertyNotFoundException.
        if (definition == driversDefinition)
            setter.setObjects(drivers);
        else if (definition == dataSourcesDefinition)
            setter.setObjects(dataSources);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == driversDefinition) {
            I_DataObject[] objects = getter.getObjects();
            // Arrays.copyOf with DataSourceDriver[].class turns the generic I_DataObject[] into a
            // typed array. For example, two drivers give a new DataSourceDriver[2]. A null array
            // stays null, and an element of another class throws ArrayStoreException.
            drivers = (objects == null) ? null : Arrays.copyOf(objects, objects.length, DataSourceDriver[].class);
        } else if (definition == dataSourcesDefinition) {
            I_DataObject[] objects = getter.getObjects();
            // Same conversion as for the drivers, with DataSource[].class as the target type.
            dataSources = (objects == null) ? null : Arrays.copyOf(objects, objects.length, DataSource[].class);
        } else
            throw new PropertyNotFoundException(definition);
    }
}
