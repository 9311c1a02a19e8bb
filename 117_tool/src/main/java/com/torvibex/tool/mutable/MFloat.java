package com.torvibex.tool.mutable;

/**
 * Mutable float value.
 */
public final class MFloat extends Number implements Mutable {

    /** The value. */
    private float value;

    /**
     * Constructor.
     * @param value Initial value.
     */
    public MFloat(float value) {
        this.value = value;
    }

    /**
     * @return The value.
     */
    public float get() {
        return value;
    }

    /**
     * @param value The new value.
     */
    public void set(float value) {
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
        return value;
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
