package com.torvibex.tool.dataobject;

import java.util.ArrayList;

/**
 * The value of one property on its way between a data object and a reader or writer: it records
 * what the object sets and hands a stored value to the object, converting between number, text
 * and boolean forms. Array values are held as Object[] (or a subtype).
 */
public final class PropertyValue implements I_PropertyValueGetter, I_PropertyValueSetter {
    private Object value;
    private boolean set;

    /**
     * Creates an empty value, for recording what an object sets.
     */
    public PropertyValue() {
        this.value = null;
        this.set = false;
    }

    /**
     * Creates a stored value, for handing to an object.
     * @param value a boxed primitive, String, I_DataObject, array of these, or null
     */
    public PropertyValue(Object value) {
        this.value = value;
        this.set = true;
    }

    /**
     * Checks whether a setter was called.
     * @return true once a value was set
     */
    public boolean isSet() {
        return set;
    }

    /**
     * Returns the value as held.
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    private void store(Object v) {
        value = v;
        set = true;
    }

    public void setBoolean(boolean v) { store(Boolean.valueOf(v)); }

    public void setByte(byte v) { store(Byte.valueOf(v)); }

    public void setInt(int v) { store(Integer.valueOf(v)); }

    public void setLong(long v) { store(Long.valueOf(v)); }

    public void setDouble(double v) { store(Double.valueOf(v)); }

    public void setString(String v) { store(v); }

    public void setStrings(String[] v) { store(v); }

    public void setObject(I_DataObject v) { store(v); }

    public void setObjects(Object[] v) { store(v); }

    public void setVariant(Object v) { store(v); }

    public void setVariants(Object[] v) { store(v); }

    public boolean isNull() {
        return value == null;
    }

    public boolean getBoolean() {
        return value != null && PrimitiveTypes.toBoolean(value);
    }

    public byte getByte() {
        return (value == null) ? 0 : PrimitiveTypes.toNumber(value).byteValue();
    }

    public int getInt() {
        return (value == null) ? 0 : PrimitiveTypes.toNumber(value).intValue();
    }

    public long getLong() {
        return (value == null) ? 0 : PrimitiveTypes.toNumber(value).longValue();
    }

    public double getDouble() {
        return (value == null) ? 0 : PrimitiveTypes.toNumber(value).doubleValue();
    }

    public String getString() {
        return (value == null) ? null : value.toString();
    }

    public String[] getStrings() {
        if (value == null) {
            return null;
        }
        if (value instanceof String[]) {
            return (String[]) value;
        }
        Object[] a = array();
        String[] s = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            s[i] = (a[i] == null) ? null : a[i].toString();
        }
        return s;
    }

    public ArrayList<String> getStringList() {
        String[] s = getStrings();
        if (s == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>(s.length);
        for (String e : s) {
            list.add(e);
        }
        return list;
    }

    public I_DataObject getObject() {
        return (I_DataObject) value;
    }

    public I_DataObject[] getObjects() {
        if (value == null) {
            return null;
        }
        if (value instanceof I_DataObject[]) {
            return (I_DataObject[]) value;
        }
        Object[] a = array();
        I_DataObject[] o = new I_DataObject[a.length];
        for (int i = 0; i < a.length; i++) {
            o[i] = (I_DataObject) a[i];
        }
        return o;
    }

    public int getCount() {
        return (value == null) ? 0 : array().length;
    }

    public Object getVariant() {
        return value;
    }

    public Object[] getVariants() {
        return (value == null) ? null : array();
    }

    /* The value as an array; a single value is an array of one. */
    private Object[] array() {
        if (value instanceof Object[]) {
            return (Object[]) value;
        }
        return new Object[] { value };
    }
}
