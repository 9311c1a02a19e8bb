/*
 * Holds an immutable int as a script value with the one shared Int32 type name; Binary reads it
 * through get and widens it to long for arithmetic, comparison and equality.
 */
package com.torvibex.script.model;

/**
 * A 32 bit integer script value.
 */
public final class ObjectInt32 extends ObjectModel {

    private static final GenericClassName TYPE = new GenericClassName(GenericClassName.INT32);

    private final int value;

    /**
     * @param value the Java value
     */
    public ObjectInt32(int value) {
        this.value = value;
    }

    /**
     * @return the Java value
     */
    public int get() {
        return value;
    }

    @Override
    public GenericClassName getType() {
        return TYPE;
    }

    @Override
    public String asString() {
        return Integer.toString(value);
    }

    /**
     * An Int64 holding the same number is not equal here, so Binary.same compares two integers as
     * long values instead.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectInt32 && ((ObjectInt32) other).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
