package com.torvibex.orbitx.pointcloud.model;

import java.util.ArrayList;

/**
 * Definition of a point attribute: name, description, value type and default value.
 * Type codes: 1 boolean, 2 one-byte integer, 3 two-byte integer, 4 four-byte integer,
 * 5 eight-byte integer, 6 float, 7 double, 8 packed RGB color.
 */
public final class PointAttribute {

    /** Attribute name. */
    private String name;

    /** Attribute description. */
    private final String description;

    /** Attribute type code. */
    private final int type;

    /** Default value (may be null). */
    private final AttributeValue defaultValue;

    /** Creates an attribute definition. */
    public PointAttribute(String name, String description, int type, AttributeValue defaultValue) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    /** Renames the attribute (such as an attribute read from a file under another name). */
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public int getType() { return type; }
    public AttributeValue getDefaultValue() { return defaultValue; }

    /** True if the attribute has the given name (case insensitive). */
    public boolean hasName(String name) {
        return this.name.equalsIgnoreCase(name);
    }

    /** The byte size of a stored value of this attribute. */
    public int getTypeByteSize() {
        return getTypeByteSize(type);
    }

    /** The byte size of a stored value of the given type. */
    static int getTypeByteSize(int type) {
        switch (type) {
            case 1: case 2: return 1;
            case 3: return 2;
            case 5: case 7: return 8;
            default: return 4;
        }
    }

    /** True for the attributes every point has (color and intensity). */
    public boolean isStandardAttribute() {
        return hasName(StandardAttributes.COLOR.getName()) || hasName(StandardAttributes.INTENSITY.getName());
    }

    /** Index of the attribute with the given name, or -1. */
    public static int indexOfName(PointAttribute[] attributes, String name) {
        if (attributes == null) return -1;
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i].hasName(name)) return i;
        }
        return -1;
    }

    /** Index of the attribute with the name of the given one, or -1. */
    public static int indexOf(PointAttribute[] attributes, PointAttribute attribute) {
        return indexOfName(attributes, attribute.getName());
    }

    /** True if an attribute with the given name is in the list. */
    public static boolean listHasAttributeName(ArrayList<PointAttribute> attributes, String name) {
        for (PointAttribute attribute : attributes) {
            if (attribute.hasName(name)) return true;
        }
        return false;
    }

    /** True if an attribute with the given name is in the array. */
    public static boolean hasAttributeName(PointAttribute[] attributes, String name) {
        return indexOfName(attributes, name) >= 0;
    }

    /** True if an attribute with the name and type of the given one is in the list. */
    public static boolean hasAttribute(PointAttribute[] attributes, PointAttribute attribute) {
        int index = indexOfName(attributes, attribute.getName());
        return index >= 0 && attributes[index].getType() == attribute.getType();
    }

    @Override
    public String toString() {
        return name + " (type " + type + ")";
    }
}
