package com.torvibex.tool.dataobject;

/**
 * Definition of one property of a data object. Data objects compare definitions by identity, so
 * each definition is created once, as a static field of its class.
 */
public final class DataPropertyDefinition {
    private final String name;
    private final String tag;
    private final String type;
    private final boolean array;

    /**
     * Creates a definition.
     * @param name property name, used in DataKey and XML form
     * @param tag short name, used in binary form; unique within the object
     * @param type a {@link PrimitiveTypes} code, or the class name of an {@link I_DataObject}
     * @param array true when the property holds an array of values
     */
    public DataPropertyDefinition(String name, String tag, String type, boolean array) {
        this.name = name;
        this.tag = tag;
        this.type = type;
        this.array = array;
    }

    /**
     * Returns the property name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the short name.
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Returns the type code or class name.
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Checks whether the property holds an array.
     * @return true for an array
     */
    public boolean isArray() {
        return array;
    }

    /**
     * Checks whether the type is a primitive type code.
     * @return true for a primitive type
     */
    public boolean isPrimitive() {
        return PrimitiveTypes.isPrimitive(type);
    }

    @Override
    public String toString() {
        return "[DataPropertyDefinition:name='" + name + "',tag='" + tag + "',type='" + type + "',array=" + array + "]";
    }
}
