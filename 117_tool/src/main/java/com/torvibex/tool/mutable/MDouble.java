package com.torvibex.tool.mutable;

/**
 * Mutable double value.
 */
public final class MDouble extends Number implements Mutable {

    /** The value. */
    private double value;

    /**
     * Constructor.
     * @param value Initial value.
     */
    public MDouble(double value) {
        this.value = value;
    }

    /**
     * @return The value.
     */
    public double get() {
        return value;
    }

    /**
     * @param value The new value.
     */
    public void set(double value) {
        this.value = value;
    }

    /**
     * Increases the value by an amount.
     * @param amount The amount.
     */
    public void increase(double amount) {
        value += amount;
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
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
