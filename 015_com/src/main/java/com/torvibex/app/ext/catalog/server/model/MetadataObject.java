/*
 * Wraps a Properties table as a data object with one property, "Properties", so generic data-key
 * code can write and rebuild it, as CatalogService does for metadata.xml. Reads and writes go
 * through getPropertyValue and setPropertyValue, which swap the table in and out as a
 * PropertiesDataObject.
 */
package com.torvibex.app.ext.catalog.server.model;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.standard.PropertiesDataObject;

import java.util.Properties;

/**
 * Hold the metadata of a catalog resource
 */
public final class MetadataObject implements I_DataObject {

    private Properties properties;

    /**
     * The only property definition; lookups compare against this instance by reference, so a
     * different definition object, even with the same name, is rejected.
     */
    private static final DataPropertyDefinition propertiesDefinition = new DataPropertyDefinition(
            "Properties", "p", PropertiesDataObject.class.getCanonicalName(), false);

    private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition [] {
            propertiesDefinition
    };

    /**
     * Constructor
     * @param properties Properties
     */
    public MetadataObject(Properties properties) {
        this.properties = properties;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition property,
                                 I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if(property == propertiesDefinition) {
            // Wraps the current table, which is null if the object was built with null and never
            // set.
            setter.setObject(new PropertiesDataObject(properties));
        } else {
            throw new PropertyNotFoundException(property);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if(property == propertiesDefinition) {
            // Replaces the held table with the one carried by the incoming PropertiesDataObject.
            PropertiesDataObject pdo = (PropertiesDataObject)getter.getObject();
            properties = pdo.getProperties();
        } else {
            throw new PropertyNotFoundException(property);
        }
    }

    /**
     * Constructor
     * @param initializer Initializer
     * @throws Exception Exception thrown
     */
    public MetadataObject(I_DataObjectInitializer initializer) throws Exception {
        // The field stays null unless the initializer supplies the "Properties" value through
        // setPropertyValue.
        initializer.setPropertyValues(this);
    }

    /**
     * Get the properties.
     * @return 	the properties.
     */
    public Properties getProperties() {
        return properties;
    }
}
