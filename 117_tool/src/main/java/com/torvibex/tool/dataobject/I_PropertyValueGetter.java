package com.torvibex.tool.dataobject;

import java.util.ArrayList;

/**
 * Provides the stored value of one property to {@link I_DataObject#setPropertyValue}.
 */
public interface I_PropertyValueGetter {
    /** @return true when the stored value is null */
    boolean isNull();

    /** @return the value as a boolean; false for null */
    boolean getBoolean();

    /** @return the value as a byte; 0 for null */
    byte getByte();

    /** @return the value as an int; 0 for null */
    int getInt();

    /** @return the value as a long; 0 for null */
    long getLong();

    /** @return the value as a double; 0 for null */
    double getDouble();

    /** @return the value as text, or null */
    String getString();

    /** @return the array value as text, or null */
    String[] getStrings();

    /** @return the array value as a list of text, or null */
    ArrayList<String> getStringList();

    /** @return the object value, or null */
    I_DataObject getObject();

    /** @return the array of objects, typed as the property's class where it is known, or null */
    I_DataObject[] getObjects();

    /** @return the number of values of an array property; 0 for null */
    int getCount();

    /** @return the variant value: a boxed primitive, Character or String, or null */
    Object getVariant();

    /** @return the array of variant values, or null */
    Object[] getVariants();
}
