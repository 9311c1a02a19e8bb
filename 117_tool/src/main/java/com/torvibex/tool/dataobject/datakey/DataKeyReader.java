package com.torvibex.tool.dataobject.datakey;

import com.torvibex.tool.dataobject.DataObjectFactory;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PrimitiveTypes;
import com.torvibex.tool.dataobject.PropertyValue;
import com.torvibex.tool.datakey.DataKey;

import java.util.ArrayList;

/**
 * Creates data objects from DataKey trees written by {@link DataKeyWriter}, or written by hand in
 * the same layout. Property children are matched by name, ignoring case. A property that is not
 * present is not set, except that a missing array property is set to an empty array.
 */
public final class DataKeyReader {
    private DataKeyReader() {
    }

    /**
     * Creates an object from a key whose children are its properties.
     * @param key the key
     * @param className the class to create, or null to take the class name from the key's value
     * @return the object, or null when neither gives a class name
     * @throws Exception when the object cannot be created or a value is invalid
     */
    public static I_DataObject create(DataKey key, String className) throws Exception {
        String name = (className == null || className.length() == 0) ? key.getValue() : className;
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        return DataObjectFactory.create(DataObjectFactory.loadClass(name.trim()), new KeyInitializer(key));
    }

    /**
     * Sets the properties of an object from the children of a key.
     */
    private static final class KeyInitializer implements I_DataObjectInitializer {
        private final DataKey key;

        KeyInitializer(DataKey key) {
            this.key = key;
        }

        public I_DataObject setPropertyValues(I_DataObject object) {
            DataPropertyDefinitionList list = object.getPropertyDefinitions();
            ArrayList<DataPropertyDefinition> definitions = new ArrayList<DataPropertyDefinition>();
            for (DataPropertyDefinition d : list.getDefinitions()) {
                definitions.add(d);
            }
            for (DataPropertyDefinition d : list.getReadOnlyDefinitions()) {
                definitions.add(d);
            }
            for (DataPropertyDefinition definition : definitions) {
                try {
                    DataKey[] keys = key.getChildren(definition.getName());
                    if (definition.isArray()) {
                        Object[] values = DataObjectFactory.newArray(definition, keys.length);
                        for (int i = 0; i < keys.length; i++) {
                            values[i] = readValue(definition, keys[i]);
                        }
                        object.setPropertyValue(definition, new PropertyValue(values));
                    } else if (keys.length > 0) {
                        object.setPropertyValue(definition, new PropertyValue(readValue(definition, keys[0])));
                    }
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException("DataKeyReader : Cannot set property '" + definition.getName()
                        + "' of '" + object.getClass().getName() + "'", e);
                }
            }
            return object;
        }
    }

    /* The value of one key: parsed text for primitives, a nested object otherwise. */
    private static Object readValue(DataPropertyDefinition definition, DataKey key) throws Exception {
        String text = key.getValue();
        if (definition.isPrimitive()) {
            String type = definition.getType();
            boolean isText = type.equals(PrimitiveTypes.STRING) || type.equals(PrimitiveTypes.CHAR);
            if (text == null || (!isText && text.trim().length() == 0)) {
                return null;
            }
            try {
                return PrimitiveTypes.fromString(type, text);
            } catch (RuntimeException e) {
                throw new InvalidPropertyValueException(definition, "'" + text + "' (" + e.getMessage() + ")");
            }
        }
        if (text == null && key.getChildCount() == 0) {
            return null;
        }
        String className = (text == null || text.trim().length() == 0) ? definition.getType() : text.trim();
        return DataObjectFactory.create(DataObjectFactory.loadClass(className), new KeyInitializer(key));
    }
}
