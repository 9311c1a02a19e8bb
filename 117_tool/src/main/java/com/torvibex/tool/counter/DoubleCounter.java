package com.torvibex.tool.counter;

/**
 * Thread safe accumulator of double values.
 */
public final class DoubleCounter {

    /** Current value. */
    private double value;

    /**
     * Constructor.
     * @param start Start value.
     */
    public DoubleCounter(double start) {
        this.value = start;
    }

    /**
     * Adds an amount to the counter.
     * @param amount The amount.
     */
    public synchronized void add(double amount) {
        value += amount;
    }

    /**
     * @return The current value.
     */
    public synchronized double get() {
        return value;
    }
}
