package com.torvibex.tool.dataobject.datakey;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyValue;
import com.torvibex.tool.datakey.DataKey;

/**
 * Writes data objects as DataKey trees: the object's key holds its class name as value and one
 * child per property value, named by the property; array properties give one child per element.
 * A property whose value is not set is left out. {@link DataKeyReader} reads the tree back.
 */
public final class DataKeyWriter {
    private DataKeyWriter() {
    }

    /**
     * Returns a key, named by the object's simple class name, holding the object.
     * @param object the object
     * @return the key
     * @throws Exception when a property cannot be read
     */
    public static DataKey getProperties(I_DataObject object) throws Exception {
        String name = object.getClass().getSimpleName();
        DataKey key = new DataKey(name.length() == 0 ? "Object" : name, null);
        addProperties(object, key);
        return key;
    }

    /**
     * Stores an object in an existing key: sets the key's value to the class name and adds the
     * properties as children.
     * @param object the object
     * @param key the key
     * @throws Exception when a property cannot be read
     */
    public static void addProperties(I_DataObject object, DataKey key) throws Exception {
        key.setValue(object.getClass().getName());
        for (DataPropertyDefinition definition : object.getPropertyDefinitions().getDefinitions()) {
            PropertyValue value = new PropertyValue();
            object.getPropertyValue(definition, value);
            if (!value.isSet()) {
                continue;
            }
            Object v = value.getValue();
            if (!definition.isArray()) {
                key.addChild(valueKey(definition, v));
            } else if (v != null) {
                Object[] elements = (v instanceof Object[]) ? (Object[]) v : new Object[] { v };
                for (Object e : elements) {
                    key.addChild(valueKey(definition, e));
                }
            }
        }
    }

    /* A key for one value: text for primitives, a nested object key otherwise; null stays null. */
    private static DataKey valueKey(DataPropertyDefinition definition, Object value) throws Exception {
        if (definition.isPrimitive()) {
            return new DataKey(definition.getName(), PrimitiveTypes.toString(definition.getType(), value));
        }
        DataKey key = new DataKey(definition.getName(), null);
        if (value != null) {
            addProperties((I_DataObject) value, key);
        }
        return key;
    }
}
