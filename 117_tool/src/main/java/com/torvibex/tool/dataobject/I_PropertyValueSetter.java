package com.torvibex.tool.dataobject;

/**
 * Receives the value of one property from {@link I_DataObject#getPropertyValue}.
 */
public interface I_PropertyValueSetter {
    /** @param value the value */
    void setBoolean(boolean value);

    /** @param value the value */
    void setByte(byte value);

    /** @param value the value */
    void setInt(int value);

    /** @param value the value */
    void setLong(long value);

    /** @param value the value */
    void setDouble(double value);

    /** @param value the value, or null */
    void setString(String value);

    /** @param values the array value, or null */
    void setStrings(String[] values);

    /** @param value the object value, or null */
    void setObject(I_DataObject value);

    /** @param values the array of objects, each an {@link I_DataObject} or null */
    void setObjects(Object[] values);

    /** @param value a boxed primitive, Character or String, or null */
    void setVariant(Object value);

    /** @param values the array of variant values, or null */
    void setVariants(Object[] values);
}
