/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.torvibex.stubs.arcobjects;

import com.esri.arcgis.geometry.IGeometry;

import java.util.Date;

/**
 * One field of an in-memory feature class: a name, a type code, a default value and whether
 * rows may set it. The type codes are those the driver reads.
 */
public final class MemoryField {
    /** Type code of a short integer field. */
    public static final int SHORT = 0;
    /** Type code of an integer field. */
    public static final int INT = 1;
    /** Type code of a single precision field. */
    public static final int FLOAT = 2;
    /** Type code of a double precision field. */
    public static final int DOUBLE = 3;
    /** Type code of a text field. */
    public static final int STRING = 4;
    /** Type code of a date field. */
    public static final int DATE = 5;
    /** Type code of the object id field. */
    public static final int OBJECT_ID = 6;
    /** Type code of the shape field. */
    public static final int GEOMETRY = 7;
    /** Type code of a binary field. */
    public static final int BINARY = 8;

    private final String name;
    private final int type;
    private final Object defaultValue;
    private final boolean editable;

    MemoryField(String name, int type, Object defaultValue, boolean editable) {
        this.name = name;
        this.type = type;
        this.editable = editable;
        this.defaultValue = defaultValue == null ? null : accept(defaultValue);
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the type code.
     *
     * @return the type code
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the value a new row takes.
     *
     * @return the default value, or null
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Tells whether a row buffer may set this field; the object id field may not.
     *
     * @return true when editable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Checks a value against the field type and returns it in the type the field stores: a
     * number for a number field (narrowed to the field's width), text for a text field, a date for
     * a date field, a geometry for the shape field. Null is taken by every field.
     *
     * @param value the value
     * @return the stored value
     * @throws IllegalArgumentException when the field cannot hold the value
     */
    public Object accept(Object value) {
        if (value == null) {
            return null;
        }
        /* Each type takes one kind of value. */
        switch (type) {
            case SHORT:
                return Short.valueOf(number(value).shortValue());
            case INT:
            case OBJECT_ID:
                return Integer.valueOf(number(value).intValue());
            case FLOAT:
                return Float.valueOf(number(value).floatValue());
            case DOUBLE:
                return Double.valueOf(number(value).doubleValue());
            case STRING:
                if (value instanceof CharSequence) {
                    return value.toString();
                }
                throw refuse(value);
            case DATE:
                if (value instanceof Date) {
                    return new Date(((Date) value).getTime());
                }
                throw refuse(value);
            case GEOMETRY:
                if (value instanceof IGeometry) {
                    return value;
                }
                throw refuse(value);
            default:
                return value;
        }
    }

    private Number number(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        throw refuse(value);
    }

    private IllegalArgumentException refuse(Object value) {
        return new IllegalArgumentException("Field '" + name + "' (type " + type + ") cannot hold the "
                + value.getClass().getSimpleName() + " '" + value + "'");
    }
}
