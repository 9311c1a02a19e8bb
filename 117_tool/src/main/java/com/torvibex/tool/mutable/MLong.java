package com.torvibex.tool.mutable;

/**
 * Mutable long value.
 */
public final class MLong extends Number implements Mutable {

    /** The value. */
    private long value;

    /**
     * Constructor.
     * @param value Initial value.
     */
    public MLong(long value) {
        this.value = value;
    }

    /**
     * @return The value.
     */
    public long get() {
        return value;
    }

    /**
     * @param value The new value.
     */
    public void set(long value) {
        this.value = value;
    }

    /**
     * Adds an amount to the value.
     * @param amount The amount.
     */
    public void add(long amount) {
        value += amount;
    }

    /**
     * Increases the value by one.
     */
    public void increase() {
        value++;
    }

    /**
     * Increases the value by an amount.
     * @param amount The amount.
     */
    public void increase(long amount) {
        value += amount;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return value;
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
