package com.torvibex.script.model;

/**
 * A Boolean script value.
 */
public final class ObjectBoolean extends ObjectModel {

    /** The two Boolean values. */
    public static final ObjectBoolean TRUE = new ObjectBoolean(true), FALSE = new ObjectBoolean(false);

    private static final GenericClassName TYPE = new GenericClassName(GenericClassName.BOOLEAN);

    private final boolean value;

    private ObjectBoolean(boolean value) {
        this.value = value;
    }

    /**
     * @param value a Java boolean
     * @return the matching script value
     */
    public static ObjectBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    /**
     * @return the Java value
     */
    public boolean get() {
        return value;
    }

    @Override
    public GenericClassName getType() {
        return TYPE;
    }

    @Override
    public String asString() {
        return Boolean.toString(value);
    }
}
