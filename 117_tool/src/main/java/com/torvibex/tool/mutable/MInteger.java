package com.torvibex.tool.mutable;

/**
 * Mutable int value.
 */
public final class MInteger extends Number implements Mutable {

    /** The value. */
    private int value;

    /**
     * Constructor.
     * @param value Initial value.
     */
    public MInteger(int value) {
        this.value = value;
    }

    /**
     * @return The value.
     */
    public int get() {
        return value;
    }

    /**
     * @param value The new value.
     */
    public void set(int value) {
        this.value = value;
    }

    /**
     * Adds an amount to the value.
     * @param amount The amount.
     */
    public void add(int amount) {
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
    public void increase(int amount) {
        value += amount;
    }

    @Override
    public int intValue() {
        return value;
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
