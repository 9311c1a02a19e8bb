/*
 * Holds an immutable long as a script value with the shared Int64 type; Binary gives one back
 * whenever either operand is Int64, so Int32 3 plus Int64 4 gives Int64 7.
 */
package com.torvibex.script.model;

/**
 * A 64 bit integer script value.
 */
public final class ObjectInt64 extends ObjectModel {

    private static final GenericClassName TYPE = new GenericClassName(GenericClassName.INT64);

    private final long value;

    /**
     * @param value the Java value
     */
    public ObjectInt64(long value) {
        this.value = value;
    }

    /**
     * @return the Java value
     */
    public long get() {
        return value;
    }

    @Override
    public GenericClassName getType() {
        return TYPE;
    }

    @Override
    public String asString() {
        return Long.toString(value);
    }

    /**
     * Only another Int64 compares equal: Int32 5 and Int64 5 differ here.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectInt64 && ((ObjectInt64) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
