package com.torvibex.tool.mutable;

/**
 * Mutable byte value.
 */
public final class MByte extends Number implements Mutable {

    /** The value. */
    private byte value;

    /**
     * Constructor.
     * @param value Initial value.
     */
    public MByte(byte value) {
        this.value = value;
    }

    /**
     * @return The value.
     */
    public byte get() {
        return value;
    }

    /**
     * @param value The new value.
     */
    public void set(byte value) {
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
