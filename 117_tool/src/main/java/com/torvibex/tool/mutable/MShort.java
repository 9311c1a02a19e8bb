package com.torvibex.tool.mutable;

/**
 * Mutable short value.
 */
public final class MShort extends Number implements Mutable {

    /** The value. */
    private short value;

    /**
     * Constructor.
     * @param value Initial value.
     */
    public MShort(short value) {
        this.value = value;
    }

    /**
     * @return The value.
     */
    public short get() {
        return value;
    }

    /**
     * @param value The new value.
     */
    public void set(short value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return (long) value;
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public double doubleValue() {
        return (double) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
