/*
 * Wraps one Java String as a script String value; every instance shares the same static TYPE, and
 * equality and hashing follow the wrapped text, so two values holding "a" are equal.
 */
package com.torvibex.script.model;

import java.util.Objects;

/**
 * A String script value.
 */
public final class ObjectString extends ObjectModel {

    private static final GenericClassName TYPE = new GenericClassName(GenericClassName.STRING);

    private final String value;

    /**
     * @param value the Java value
     */
    public ObjectString(String value) {
        this.value = value;
    }

    /**
     * @return the Java value
     */
    public String get() {
        return value;
    }

    @Override
    public GenericClassName getType() {
        return TYPE;
    }

    @Override
    public String asString() {
        // A null value prints as "null", since valueOf resolves to its Object overload here.
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectString && Objects.equals(((ObjectString) other).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
