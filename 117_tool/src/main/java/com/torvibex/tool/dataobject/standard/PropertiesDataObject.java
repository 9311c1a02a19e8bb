package com.torvibex.tool.dataobject.standard;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.Arrays;
import java.util.Properties;

/**
 * Data object holding a Properties table, stored as an array of {@link PropertyDataObject}.
 */
public final class PropertiesDataObject implements I_DataObject {
    private static final DataPropertyDefinition propertyDefinition = new DataPropertyDefinition("Property", "p", PropertyDataObject.class.getName(), true);
    private static final DataPropertyDefinition[] definitions = { propertyDefinition };

    private Properties properties;

    /**
     * Wraps a table; the table is not copied.
     * @param properties the table
     */
    public PropertiesDataObject(Properties properties) {
        this.properties = properties;
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public PropertiesDataObject(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the table.
     * @return the table, or null
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Returns the table of an object.
     * @param object the object, or null
     * @return the table, or null for a null object
     */
    public static Properties getPropertiesOf(PropertiesDataObject object) {
        return (object == null) ? null : object.getProperties();
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition != propertyDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        if (properties == null) {
            setter.setObjects(null);
            return;
        }
        String[] names = properties.stringPropertyNames().toArray(new String[0]);
        Arrays.sort(names);
        PropertyDataObject[] pairs = new PropertyDataObject[names.length];
        for (int i = 0; i < names.length; i++) {
            pairs[i] = new PropertyDataObject(names[i], properties.getProperty(names[i]));
        }
        setter.setObjects(pairs);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition != propertyDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        I_DataObject[] pairs = getter.getObjects();
        if (pairs == null) {
            properties = null;
            return;
        }
        properties = new Properties();
        for (I_DataObject o : pairs) {
            PropertyDataObject pair = (PropertyDataObject) o;
            if (pair != null && pair.getName() != null && pair.getValue() != null) {
                properties.setProperty(pair.getName(), pair.getValue());
            }
        }
    }
}
